/*
 * OkHttp interceptor that signs each outgoing request and adds Authorization, Accept-Language and
 * User-Agent headers before passing it on. intercept builds the string
 * method+body+timestamp+token, signs it with HMAC-SHA1 under the user secret, and puts signature,
 * timestamp and token into the Authorization header. credentials must be assigned before the first
 * request passes through.
 */
package co.evmetec.sdk.network.v1;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Base64;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import co.evmetec.sdk.secure.Credentials;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

public class OAuthSigningInterceptor implements Interceptor {

	public Credentials credentials;
	/**
	 * Held weakly so the interceptor does not keep the Context alive; get() may return null.
	 */
	public WeakReference<Context> contextRef;

	private String userAgent;

	public OAuthSigningInterceptor(Context context) {
		contextRef = new WeakReference<>(context);
		// Built once per interceptor from device build fields, so every request carries the same
		// value.
		userAgent = String.format(Locale.ENGLISH, "%s %s %s; %s %d; Android %s;", Build.MANUFACTURER,
			Build.MODEL, Build.PRODUCT, "1.0.0.32",
			32, Build.VERSION.RELEASE);
	}

	/**
	 * Example: a default locale with Java's legacy code iw and country IL gives he_IL; with no
	 * country it gives just he.
	 */
	private String getAcceptLanguage() {
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		// map Java's legacy language codes to their current forms
		switch (lang) {
			case "iw":
				lang = "he";
				break;
			case "ji":
				lang = "yi";
				break;
			case "in":
				lang = "id";
				break;
		}
		String country = locale.getCountry();
		if (country.isEmpty()) {
			return lang;
		}
		return lang + "_" + country;
	}

	private String buildSignatureBase(Context context, String postBody, String httpMethod,
	                                  long timestamp, String token, String userSecret) {
		// Example: a GET with no body at timestamp 1000 and token abc gives GET++1000+abc.
		String base = httpMethod + "+" + postBody + "+" + String.valueOf(timestamp) + "+" + token;
		return hmacSha1(userSecret, base);
	}

	private static String stripNewlines(String str) {
		return str.replace("\n", "");
	}

	private static String hmacSha1(String key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm()));
			byte[] digest = mac.doFinal(data.getBytes());
			// Android's Base64.DEFAULT ends the output with a newline, which is removed so the
			// value fits in one header.
			return stripNewlines(Base64.encodeToString(digest, Base64.DEFAULT));
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

	private static String requestBodyToString(final Request request) {
		try {
			// The body is copied into a buffer and read as UTF-8 so the text sent is the text
			// signed.
			final Request copy = request.newBuilder().build();
			final Buffer buffer = new Buffer();
			copy.body().writeTo(buffer);
			return buffer.readUtf8();
		}
		catch (final IOException e) {
			return "did not work";
		}
	}

	/**
	 * Intercept HTTP calls and include (OAuth 1.0 style) authentication header.
	 */
	@Override public Response intercept(@NonNull Chain chain) throws IOException {
		Request request = chain.request();
		// Milliseconds; the same value is signed and sent as oauth_timestamp, so signature and
		// header agree.
		long currentTime = System.currentTimeMillis();
		String token = credentials.token;
		String method = request.method();
		String body = request.body() != null ? requestBodyToString(request) : "";
		Context context = contextRef.get();
		String signature = buildSignatureBase(context, body, method, currentTime, credentials.token,
			credentials.userSecret);
		String authHeader = String.format(Locale.ENGLISH, "EvmeTec " +
				"oauth_signature=\"%s\",oauth_signature_method=\"%s\",oauth_timestamp=\"%d\"," +
				"oauth_token=\"%s\",oauth_version=\"%s\"",
			signature, "HMAC-SHA1", currentTime, token, "1.0");

		Request authenticatedRequest = request.newBuilder()
			.header("Authorization", authHeader)
			.header("Accept-Language", getAcceptLanguage())
			.header("User-Agent", userAgent)
			.build();
		return chain.proceed(authenticatedRequest);
	}
}
