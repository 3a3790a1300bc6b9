package co.evmetec.sdk.network.v1;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.DateTypeAdapter;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * {@link FileUploadApi} Factory
 */
public final class ServiceFactory {

    /**
     * Creates an {@link FileUploadApi} without an authorization header
     *
     * @param baseUrl base Url to use when contacting the server
     * @return the new instance of {@link FileUploadApi}
     */
    public static FileUploadApi createService(String baseUrl) {
        // Passing no token means no interceptor is added, so neither the Authorization header nor
        // the Accept version header is sent.
        return createService(baseUrl, null, null);
    }

    /**
     * Creates an {@link FileUploadApi}
     *
     * @param baseUrl base Url to use when contacting the server
     * @param token the authentication token to add to each request as an authorization header
     * @param scheme the authentication scheme to use in an authorization header
     * @return the new instance of {@link FileUploadApi}
     */
    public static FileUploadApi createService(String baseUrl, final String token, final String scheme) {
        // Set the logging Level; request and response lines only, so the token stays out of the log
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Create a very customized Gson object
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .disableHtmlEscaping()
                .create();

        // Set the custom client when building adapter
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES);

        // header() replaces any Accept or Authorization value already on the request instead of
        // adding a second one.
        if (token != null) {
            client.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // The Authorization value is the scheme, one space, then the token, for
                    // example "Bearer abc".
                    Request request = chain.request()
                            .newBuilder()
                            .header("Accept", "application/json;versions=1")
                            .header("Authorization", scheme + " " + token)
                            .build();

                    return chain.proceed(request);
                }
            });
        }

        // Added after the auth interceptor, so it sees the request that already carries those
        // headers.
        client.addInterceptor(interceptor);

        // Connecting may take up to 1 minute, and reads and writes up to 5 minutes each.
        OkHttpClient customClient = client.build();

        Retrofit.Builder retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(customClient)
                .addConverterFactory(GsonConverterFactory.create(gson));

        return retrofit.build().create(FileUploadApi.class);
    }

}
