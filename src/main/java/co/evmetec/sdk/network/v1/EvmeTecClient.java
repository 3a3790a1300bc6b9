/*
 * Exposes the main web service interface, created from the Retrofit instance BaseApiClient sets up
 * for host and credentials.
 */
package co.evmetec.sdk.network.v1;

import android.content.Context;

import co.evmetec.sdk.secure.Credentials;

public class EvmeTecClient extends BaseApiClient {

	public EvmeTecApi api;

	public EvmeTecClient(final Context context, final String host, final Credentials credentials) {
		super(context, host, credentials);
		api = retrofit.create(EvmeTecApi.class);
	}
}
