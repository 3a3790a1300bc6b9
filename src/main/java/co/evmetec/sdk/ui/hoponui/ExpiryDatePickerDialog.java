package co.evmetec.sdk.ui.hoponui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * Month and year picker for a card's expiry: a date picker whose day field is hidden. The day
 * field is a spinner only where the style sets the spinner mode.
 */
public class ExpiryDatePickerDialog extends DatePickerDialog {

    public interface DateSetCallback extends OnDateSetListener {
    }

    public ExpiryDatePickerDialog(Context context, int style, DateSetCallback callback, int year, int month, int day) {
        super(context, style, callback, year, month, day);
        View dayField = getDatePicker().findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
        if (dayField != null) {
            dayField.setVisibility(View.GONE);
        }
    }
}
