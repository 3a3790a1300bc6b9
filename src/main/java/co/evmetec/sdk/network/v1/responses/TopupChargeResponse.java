/*
 * Ties ApiResponse to a TopupCharge payload, so Gson can see the type through the class.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.models.TopupCharge;

public class TopupChargeResponse extends ApiResponse<TopupCharge> {
}
