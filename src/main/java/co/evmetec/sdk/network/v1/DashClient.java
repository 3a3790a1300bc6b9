/*
 * Builds the Dash API proxy from the Retrofit instance prepared by BaseApiClient for the given
 * host and credentials.
 */
package co.evmetec.sdk.network.v1;

import android.content.Context;

import co.evmetec.sdk.secure.Credentials;

/**
 * Dash API client
 */

public class DashClient extends BaseApiClient {

	public DashApi dashApi;

	public DashClient(final Context context, final String host, final Credentials credentials) {
		super(context, host, credentials);
		dashApi = retrofit.create(DashApi.class);
	}
}
