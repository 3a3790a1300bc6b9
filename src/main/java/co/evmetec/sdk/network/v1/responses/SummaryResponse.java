/*
 * Response whose data holds a "history" object with five AmountSummary totals: daily, yesterday,
 * weekly, monthly and previous month. Each total is null when its key is missing.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.models.AmountSummary;

import com.google.gson.annotations.SerializedName;

public class SummaryResponse extends ApiResponse<SummaryResponse.SummaryData> {
    public static class SummaryData {
        @SerializedName("history")
        public SumsData history;
    }

    /**
     * Every period uses the same AmountSummary shape, so a change there alters parsing for all
     * five periods.
     */
    public static class SumsData {
        @SerializedName("daily_sum")
        public AmountSummary dailySum;

        @SerializedName("yesterday_sum")
        public AmountSummary yesterdaySum;

        @SerializedName("weekly_sum")
        public AmountSummary weeklySum;

        @SerializedName("monthly_sum")
        public AmountSummary monthlySum;

        @SerializedName("prev_monthly_sum")
        public AmountSummary prevMonthlySum;
    }
}
