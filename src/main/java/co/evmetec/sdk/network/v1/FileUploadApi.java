/*
 * PUTs a request body to a caller-supplied relative path and query map; both are marked encoded,
 * so Retrofit inserts them unchanged and callers must pre-encode them.
 */
package co.evmetec.sdk.network.v1;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface FileUploadApi {
	@PUT("{url}")
	Call<ResponseBody> putFile(@Path(value = "url", encoded = true) String url,
	                           @QueryMap(encoded = true) Map<String, String> params, @Body RequestBody body);
}
