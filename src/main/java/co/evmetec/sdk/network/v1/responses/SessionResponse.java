/*
 * Ties ApiResponse to a TopupParametersResponse payload, so the type is readable from the class
 * alone.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.TopupParametersResponse;

public class SessionResponse extends ApiResponse<TopupParametersResponse> {
}
