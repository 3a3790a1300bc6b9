/*
 * Base class for API clients. The constructor builds one OkHttp client and one Retrofit instance
 * bound to the given base URL, and subclasses reach it through the public retrofit field. Each
 * request passes through an OAuthSigningInterceptor that holds the credentials, then through a
 * basic-level logger, and connections to hosts matching the wildcard pattern are pinned to a
 * SHA-256 public-key hash. setCredentials replaces the credentials on that same interceptor
 * instead of rebuilding the client.
 */
package co.evmetec.sdk.network.v1;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.aaronhe.threetengson.ThreeTenGsonAdapter;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import co.evmetec.sdk.secure.Credentials;

public abstract class BaseApiClient {
    public Retrofit retrofit;

    private OAuthSigningInterceptor interceptor;
    protected BaseApiClient(Context context, String url, @Nullable Credentials credentials) {
        // A null argument is replaced by a default Credentials object, so the interceptor is never
        // given null during construction.
        if(credentials == null) {
            credentials = new Credentials("", "1234567", null);
        }
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // request and response lines only, so credentials and card data stay out of the log
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        interceptor = new OAuthSigningInterceptor(context);
        interceptor.credentials = credentials;
        final String pin =  "sha256/21OpRIMLzSYrCA7RvQYqAECosY8wFK1paFtVNxPY76s=";
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("*.fareservice.example", pin)
                .build();
        // Interceptors run in the order they are added, so the logger sees the request after the
        // signing interceptor has run; reads may take up to 90 seconds.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(logging)
                .readTimeout(90, TimeUnit.SECONDS)
                .certificatePinner(certificatePinner)
                .build();



        retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .build();
    }

    /**
     * Registers the ThreeTen date and time type adapters on a plain GsonBuilder. It is static, so
     * other code can build a Gson with the same settings as the Retrofit converter.
     */
    public static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();
        ThreeTenGsonAdapter.registerAll(builder);
        return builder.create();
    }

    public void setCredentials(Credentials credentials) {
        if (interceptor != null) {
            interceptor.credentials = credentials;
        }
    }
}
