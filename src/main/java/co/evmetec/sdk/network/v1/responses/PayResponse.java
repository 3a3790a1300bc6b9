/*
 * Ties ApiResponse to a ContractList payload, so Gson can see the type through the class.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.ContractList;

public class PayResponse extends ApiResponse<ContractList> {
}
