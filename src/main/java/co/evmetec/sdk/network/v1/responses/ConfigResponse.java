/*
 * Ties ApiResponse to a TopupToken payload, so Gson can see the type through the class.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.TopupToken;

public class ConfigResponse extends ApiResponse<TopupToken> {
}
