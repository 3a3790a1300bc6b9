/*
 * Tests OAuthSigningInterceptor inside a real OkHttp chain and captures the request it passes on.
 * sign() adds the interceptor first and a terminal interceptor second, which stores the outgoing
 * request in the signed field and answers with an empty 200, so the local URLs are never
 * contacted. One test recomputes the HMAC-SHA1 from the header's own timestamp and compares it
 * with the header's signature; the other checks the Accept-Language header.
 */
package co.evmetec.sdk.network.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.evmetec.sdk.secure.Credentials;

import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OAuthSigningInterceptorTest {

    /**
     * Written by the chain's last link during each call, so after sign() it holds the request that
     * call produced.
     */
    private Request signed;

    // Runs the interceptor in an OkHttp chain whose last link answers without any network.
    private Request sign(Request request) throws Exception {
        OAuthSigningInterceptor interceptor = new OAuthSigningInterceptor(RuntimeEnvironment.getApplication());
        // Credentials are set on the field directly; the secret "s3cret" is reused below to
        // recompute the signature.
        interceptor.credentials = new Credentials("T0K", "s3cret", null);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(chain -> {
                    signed = chain.request();
                    return new Response.Builder().request(signed).protocol(Protocol.HTTP_1_1)
                            .code(200).message("OK").body(ResponseBody.create(null, "")).build();
                })
                .build();
        // Closing releases the response body.
        client.newCall(request).execute().close();
        return signed;
    }

    @Test
    public void signsMethodBodyTimestampAndToken() throws Exception {
        String body = "{\"card_serial\":\"123\"}";
        Request request = sign(new Request.Builder().url("http://127.0.0.1:1/v0.15/1/isr/users/me/ravkav_passenger")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build());

        // Group 1 captures the signature and group 2 the timestamp digits; the parameters must
        // appear in exactly this order.
        Matcher m = Pattern.compile("EvmeTec oauth_signature=\"([^\"]+)\",oauth_signature_method=\"HMAC-SHA1\","
                + "oauth_timestamp=\"(\\d+)\",oauth_token=\"T0K\",oauth_version=\"1.0\"")
                .matcher(request.header("Authorization"));
        // The header is the failure message, so a mismatch shows what was actually sent.
        assertTrue(request.header("Authorization"), m.matches());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("s3cret".getBytes("UTF-8"), "HmacSHA1"));
        // The signed text joins method, body, timestamp and token with '+', e.g.
        // "POST+{...}+<timestamp>+T0K", and the 20-byte MAC is Base64-encoded.
        String expected = Base64.getEncoder().encodeToString(
                mac.doFinal(("POST+" + body + "+" + m.group(2) + "+T0K").getBytes("UTF-8")));
        assertEquals(expected, m.group(1));
    }

    @Test
    public void acceptLanguageMapsLegacyCodesAndOmitsMissingCountry() throws Exception {
        // The default locale is process-wide, so it is restored in finally to keep other tests
        // unaffected.
        Locale saved = Locale.getDefault();
        try {
            // Java's legacy code "iw" must be sent as "he", with the country appended after an
            // underscore.
            Locale.setDefault(new Locale("iw", "IL"));
            assertEquals("he_IL", sign(new Request.Builder().url("http://127.0.0.1:1/kiosk").build())
                    .header("Accept-Language"));
            // "in" maps to "id", and with no country no underscore is added.
            Locale.setDefault(new Locale("in"));
            assertEquals("id", sign(new Request.Builder().url("http://127.0.0.1:1/kiosk").build())
                    .header("Accept-Language"));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
