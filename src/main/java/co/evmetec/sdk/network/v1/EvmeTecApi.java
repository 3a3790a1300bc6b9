package co.evmetec.sdk.network.v1;

import co.evmetec.sdk.network.v1.requests.AddPreOrderRavkavRequestBody;
import co.evmetec.sdk.network.v1.requests.AddToPreOrderRequestBody;
import co.evmetec.sdk.network.v1.requests.CancelContractV1;
import co.evmetec.sdk.network.v1.requests.ChargingStatusRequestBody;
import co.evmetec.sdk.network.v1.requests.ExtendRavkavRequestBody;
import co.evmetec.sdk.network.v1.requests.PreOrderStatus;
import co.evmetec.sdk.network.v1.responses.ConfigResponse;
import co.evmetec.sdk.network.v1.responses.CouponsResponse;
import co.evmetec.sdk.network.v1.responses.HistoryResponse;
import co.evmetec.sdk.network.v1.responses.KioskResponse;
import co.evmetec.sdk.network.v1.responses.PassengerRavKavsResponse;
import co.evmetec.sdk.network.v1.responses.PayResponse;
import co.evmetec.sdk.network.v1.responses.PreordersResponse;
import co.evmetec.sdk.network.v1.responses.ProfileResponse;
import co.evmetec.sdk.network.v1.responses.RegistrationResponse;
import co.evmetec.sdk.network.v1.responses.SessionResponse;
import co.evmetec.sdk.network.v1.responses.StationResponse;
import co.evmetec.sdk.network.v1.responses.StationsResponse;
import co.evmetec.sdk.network.v1.responses.StatusEnvelope;
import co.evmetec.sdk.network.v1.responses.SummaryResponse;
import co.evmetec.sdk.network.v1.responses.TopupChargeResponse;
import co.evmetec.sdk.network.v1.responses.TopupResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * EvmeTec Web Services RESTful API interface.
 */

public interface EvmeTecApi {

	/** gets the kiosk data */
	@GET("kiosk")
	Call<KioskResponse> getKiosk();

	/** receive location information on charging stations **/
	@GET("charging_stations/locations")
	Call<StationsResponse> getChargingStationLocations();

	/** receive a list of the user's saved credit cards */
	@GET("users/me/cc")
	Call<StationResponse> getCreditCards();

	/** gets the pre-order contracts of a card */
	@GET("charging_stations/pre_order_contracts/{card_serial}")
	Call<PreordersResponse> getPreOrderContract(@Path("card_serial") Long card_serial);

	/** sends a list of contracts in order to add them to the pre order */
	@POST("charging_stations/pre_order_contracts")
	Call<StatusEnvelope> addToPreOrder(@Body AddToPreOrderRequestBody addToPreOrderRequestBody);

	/** sends a pre order status */
	@POST("charging_stations/pre_order_contracts_status")
	Call<StatusEnvelope> getPreOrderStatus(@Body PreOrderStatus preOrderStatus);

	/** gets the topup parameters */
	@GET("topupParameters")
	Call<SessionResponse> getTopupParameters();

	/** gets the passenger's RavKavs from the server */
	@GET("users/me/ravkav_passenger")
	Call<PassengerRavKavsResponse> getRavKavPassengers();

	/** adds an existing RavKav to the passenger profile for PreOrdering */
	@POST("users/me/ravkav_passenger")
	Call<StatusEnvelope> addPreOrderRavkavPassenger(
		@Body AddPreOrderRavkavRequestBody passengerRavkavRequestBody);

	/* add credit card to passengers profile  */
	@POST("users/me/cc")
	Call<StatusEnvelope> addCreditCard(@Body CreditDetailsV1 body);

	/* delete credit card from passengers profile  */
	@DELETE("users/me/cc/{ccId}")
	Call<StatusEnvelope> deleteCreditCard(@Path("ccId") String creditCardId);

	/* delete ravkav from passengers profile  */
	@DELETE("users/me/ravkav_passenger/{card_id}")
	Call<StatusEnvelope> deleteRavKavPassenger(@Path("card_id") String card_id);

	/* set credit card as default */
	@POST("users/me/cc/{ccId}")
	Call<StatusEnvelope> setDefaultCreditCard(@Path("ccId") String ccId, @Body
		DefaultCardBodyV1 body);


	/** Returns the RavKav's contracts **/
	@GET("ravkavContracts")
	Call<PayResponse> getRavKavContracts(@Query("device_manufacturer") String manufacturer,
	                                     @Query("device_model_code") String model_code,
	                                     @Query("device_model_name") String model_name, @Query(
		"addFlexibleContracts") Integer eligibility);


	/** Returns supported universities */
	@GET("universities")
	Call<TopupResponse> getUniversities();

	/** Returns the upload links for the profile documents **/
	@GET("topupProfileUploadLinks")
	Call<ProfileResponse> getProfileUploadLinks(@Query("card_serial") Long cardSerial,
	                                            @Query("academicSchoolYear") String
		                                            academicSchoolYear);


	/** Returns the RavKav's coupon **/
	@GET("ravKavCoupon")
	Call<CouponsResponse> getRavKavCoupon(@Query("card_serial") long cardSerial);

	/** Extends a RavKav profile **/
	@POST("extendRavkav")
	Call<ConfigResponse> extendRavKav(@Body ExtendRavkavRequestBody body);


	/** Buys a contract paid by credit card **/
	@POST("topupTokenPos")
	Call<ConfigResponse> buyContractWithCreditCard(@Body BuyContractWithCCRequestBody body);

	/** Buys a contract paid in cash **/
	@POST("topupTokenPos")
	Call<ConfigResponse> buyContractWithCash(@Body BuyContractWithCashRequestBody body);

	/** Buys a contract **/
	@POST("topupToken")
	Call<ConfigResponse> buyContract(@Body BuyContractRequestBody body);

	/** sends the RavKav charging state **/
	@POST("ravkavChargingState")
	Call<StatusEnvelope> getRavKavChargingState(@Body
		                                            ChargingStatusRequestBody chargingStatusRequestBody);

	/** return the reform areas of a contract **/
	@GET("ravkavReformAreas")
	Call<RegistrationResponse> getReformAreas(@Query("contract_id") int contract_id);

	/** Gets purchase history from server */
	@GET("purchase_history")
	Call<HistoryResponse> getPurchaseHistory();

	/** Gets the purchase history sum from server */
	@GET("purchase_history_sum")
	Call<SummaryResponse> getPurchaseHistorySum();

	/** Cancels a contract **/
	@POST("cancelContract")
	Call<TopupChargeResponse> cancelContract(@Body CancelContractV1 contractCancelation);
}
