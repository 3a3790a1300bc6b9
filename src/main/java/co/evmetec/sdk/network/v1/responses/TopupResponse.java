/*
 * Ties ApiResponse to a UniversityList payload, so the type is readable from the class alone.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.UniversityList;

public class TopupResponse extends ApiResponse<UniversityList> {
}
