/*
 * Ties ApiResponse to a ReformAreasResponse payload, so Gson can see the type through the class.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.ReformAreasResponse;

public class RegistrationResponse extends ApiResponse<ReformAreasResponse> {
}
