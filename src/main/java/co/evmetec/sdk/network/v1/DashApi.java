/*
 * Retrofit interface for the Dash service: user creation, token issue, external user creation and
 * an agency list by language. Relative paths resolve against the base URL of the Retrofit instance
 * that builds it, as DashClient does.
 */
package co.evmetec.sdk.network.v1;

import co.evmetec.sdk.network.v1.models.AuthPayload;
import co.evmetec.sdk.network.v1.models.DashPhone;
import co.evmetec.sdk.network.v1.models.DashTokenParameters;
import co.evmetec.sdk.network.v1.models.ErrorResponse;
import co.evmetec.sdk.network.v1.requests.CreateExternalUserRequestBody;
import co.evmetec.sdk.network.v1.responses.AuthResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Dash Web Services RESTful API interface.<br>
 */

public interface DashApi {
	@POST("users")
	Call<ErrorResponse> createUser(@Body DashPhone dashPhoneObject);

	@POST("tokens")
	Call<AuthPayload> createToken(@Body DashTokenParameters tokenParameters);

	@POST("usersExternal")
	Call<AuthPayload> createExternalUser(@Body CreateExternalUserRequestBody
		                                          createExternalUserRequestBody);

	/**
	 * The language argument is sent as the query parameter language; Retrofit omits it when null.
	 */
	@GET("agencies")
	Call<AuthResponse> getAgencies(@Query("language") String language);
}
