/*
 * The data is an ArrayList of Station directly, not wrapped in another object.
 */
package co.evmetec.sdk.network.v1.responses;

import co.evmetec.sdk.network.v1.ApiResponse;
import co.evmetec.sdk.network.v1.models.Station;

import java.util.ArrayList;

public class StationsResponse extends ApiResponse<ArrayList<Station>> {
}
