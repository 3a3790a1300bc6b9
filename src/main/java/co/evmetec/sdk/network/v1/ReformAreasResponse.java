/*
 * Gson response with an optional map string and list of reform areas, each area parsing its braced
 * settlements text on request.
 */
package co.evmetec.sdk.network.v1;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;

public class ReformAreasResponse {

	@SerializedName("map") @Nullable public String map;
	@SerializedName("reformAreas") @Nullable public ArrayList<ReformArea> reformAreas;

	public static class ReformArea {
		@SerializedName("id") public int id;
		@SerializedName("name") public String name;
		@SerializedName("settlements") String settlements;

		/** Splits the "{a,b,c}" settlements string into a list. */
		public ArrayList<String> getSettlements() {
			ArrayList<String> settls = new ArrayList<>();
			// Example: "{x, y}" gives "x" and " y", spaces kept; "{}" gives one empty string.
			settls.addAll(Arrays.asList(settlements.replace("{", "").replace("}", "").split(",")));
			return settls;
		}
	}
}
