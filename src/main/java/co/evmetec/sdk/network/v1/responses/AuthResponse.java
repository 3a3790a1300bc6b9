/*
 * Ties ApiResponse to an AgencyList payload, so the type is readable from the class alone.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.AgencyList;
import co.evmetec.sdk.network.v1.ApiResponse;

public class AuthResponse extends ApiResponse<AgencyList> {
}
