package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.StationDetails;

/**
 * Concrete subclass that keeps StationDetails as the payload type at runtime.
 */
public class StationResponse extends ApiResponse<StationDetails> {
}
