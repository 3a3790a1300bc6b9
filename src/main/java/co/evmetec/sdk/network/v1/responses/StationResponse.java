package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.CreditCardList;

/**
 * Concrete subclass that keeps CreditCardList as the payload type at runtime.
 */
public class StationResponse extends ApiResponse<CreditCardList> {
}
