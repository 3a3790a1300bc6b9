/*
 * Ties ApiResponse to a DocumentUrlsResponse payload, so the type is readable from the class
 * alone.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.DocumentUrlsResponse;

public class ProfileResponse extends ApiResponse<DocumentUrlsResponse> {
}
