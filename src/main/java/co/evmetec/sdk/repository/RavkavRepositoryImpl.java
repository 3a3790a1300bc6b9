/*
 * Keeps the student's AcademicProfile in memory and runs three network jobs on the shared
 * repository's networkIO executor: fetching document upload links, fetching top-up parameters and
 * uploading a JPEG document. Each public fetch or upload returns a new LiveData at once, and the
 * background job fills it later with postValue. Errors are also reported through the shared
 * repository's unauthorized and network-connectivity LiveData. Uploads use a separate service
 * built from the target URL's scheme and host rather than the shared API.
 */
package co.evmetec.sdk.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import co.evmetec.sdk.network.v1.AcademicProfile;
import co.evmetec.sdk.network.v1.DocumentUrls;
import co.evmetec.sdk.network.v1.FileUploadApi;
import co.evmetec.sdk.network.v1.ServiceFactory;
import co.evmetec.sdk.network.v1.TopupParameters;
import co.evmetec.sdk.network.v1.responses.ProfileResponse;
import co.evmetec.sdk.network.v1.responses.SessionResponse;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class RavkavRepositoryImpl implements StudentProfileRepository {


    /**
     * Null until saveStudentProfile is called and again after clearStudentData; isStudentMode
     * depends on this.
     */
    @Nullable
    private AcademicProfile profile;
    private EvmeTecRepository repository;

    public RavkavRepositoryImpl(final Context context, final EvmeTecRepository dataRepository) {
        this.repository = dataRepository;
        WeakReference<Context> contextWeakReference =new WeakReference<Context>(context);
    }

    private void loadStudentProfileUploadLinks(long tagId, String token, MutableLiveData<DocumentUrls> data) {
        try {
            // Runs synchronously with execute(), so this must only be called from a background
            // thread, as fetchUploadLinks does.
            Response<ProfileResponse> response = repository.getNetwork().api.getProfileUploadLinks(tagId, token).execute();
            if (response.isSuccessful() && response.body() != null && response.body().status != null) {
                // errorCode 0 with data delivers the URLs; errorCode 1 raises the shared
                // unauthorized flag and posts nothing to data; any other code posts null. An
                // unsuccessful HTTP response or a missing body or status posts nothing at all.
                if (response.body().status.errorCode == 0 && response.body().data != null) {
                    data.postValue(response.body().data.urls);
                } else if (response.body().status.errorCode == 1) {
                    repository.getUnauthorized().postValue(true);
                } else {
                    data.postValue(null);
                }
            }

        } catch (IOException e) {
            Log.w("DataRepository", "fetchRavkavStudentProfileUploadLinks", e);
            data.postValue(null);
            repository.getNetworkConnectivity().postValue(true);
        }
    }

    private void loadRavkavParams(MutableLiveData<TopupParameters> data) {
        Response<SessionResponse> response;
        try {
            response = repository.getNetwork().api.getTopupParameters().execute();
            // Reaching this line means the request got a response, so connectivity is reported as
            // restored before the body is examined.
            repository.getNetworkConnectivity().postValue(false);
            if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                Log.v("DataRepository", "onRequestSuccess - got ravkav parameters: academicSchoolYear = "
                        + (response).body().data.topupParameters.academicSchoolYear
                        + ", expiredDaysToRenew = "
                        + (response).body().data.topupParameters.expiredDaysToRenew
                        + ", alertDaysToRenew = "
                        + (response).body().data.topupParameters.alertDaysToRenew);
                data.postValue(response.body().data.topupParameters);
            } else if ((response).code() == 401) {
                repository.getUnauthorized().postValue(true);


            } else {
                Log.i("DataRepository", "fail fetchRavkavParams");

            }
        } catch (IOException e) {
            Log.w("DataRepository", "fetchRavkavParams", e);
            repository.getNetworkConnectivity().postValue(true);
        }
    }



    private void uploadDocumentToAws(String url, String relativeDocumentPath, String document,
                                     MutableLiveData<Boolean> data) {
        String urlForRetrofit = extractBaseUrl(url);
        String tag = "DataRepository";

        FileUploadApi fileUploadApi = ServiceFactory.createService(urlForRetrofit);
        // The path is plain concatenation, so relativeDocumentPath must end with a separator, e.g.
        // "docs/" + "identification.jpg".
        File f = new File(relativeDocumentPath + document);

        RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), f);
        // Used only in log messages. Any document name other than the two checked below is logged
        // as studentCard.
        String fileTypeLog = "studentCard";
        if (document.equals("identification.jpg")) {
            fileTypeLog = "identification";
        } else if (document.equals("academic_confirmation.jpg")) {
            fileTypeLog = "academic";
        }

        final Uri parsed = Uri.parse(url);
        // The query stays percent-encoded, so values go into queryMap exactly as they appear in
        // the URL.
        String uri = parsed.getEncodedQuery();
        HashMap<String, String> queryMap = null;
        if (uri == null) {
            Log.e(tag, "uploadStudentDocumentToAws:" + "encodedQuery == null");
            data.postValue(false);
            return;
        } else {
            // "a=1&b=2" becomes {a=1, b=2}. For a repeated key the last value wins. Every pair
            // must contain "=", because an index of -1 would make substring throw.
            String pairs[] = uri.split("&");
            queryMap = new HashMap<>();
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                queryMap.put(pair.substring(0, idx), pair.substring(idx + 1));
            }
        }
        Call callable = fileUploadApi.putFile(getPathFromUrl(url), queryMap, requestBody);

        try {
            Boolean isSuccess;
            if (callable.execute().isSuccessful()) {
                isSuccess = true;
            } else {
                // A rejected upload deletes the local file, and the log records whether the
                // deletion succeeded.
                Log.d(tag, "deleted " + fileTypeLog + " file: " + f.delete());
                isSuccess = false;
            }
            data.postValue(isSuccess);
        } catch (IOException e) {
            // A network failure deletes the local file too, flags lost connectivity and reports
            // false.
            Log.d(tag, "deleted " + fileTypeLog + " file: " + f.delete());
            repository.getNetworkConnectivity().postValue(true);
            data.postValue(false);
        }
    }

    /*
    Returns the scheme and host part of the url, ending with "/".
    */
    private static String extractBaseUrl(String url) {
        String extractedBaseURl = "";
        String[] split = url.split("/");
        for (int i = 0; i < 3; i++) {
            extractedBaseURl += split[i] + "/";
        }
        return extractedBaseURl;
    }

    private String getPathFromUrl(String s) {
        Uri uri = Uri.parse(s);
        // getPath returns the decoded path without the query, and the query is passed separately
        // as queryMap.
        return uri.getPath();
    }


    @Override
    public boolean isStudentMode() {
        // True from saveStudentProfile with a non-null value until clearStudentData.
        return profile != null;
    }

    @Override
    public AcademicProfile getProfile() {
        return profile;
    }

    @Override
    public void clearStudentData() {
        profile = null;
    }

    @Override
    public LiveData<DocumentUrls> fetchUploadLinks(long tagId, String token) {
        Log.i("DataRepository", "fetchRavkavStudentProfileUploadLinks");
        MutableLiveData<DocumentUrls> stationState = new MutableLiveData<>();
        // The LiveData is returned before the job runs, so observers receive the value once the
        // networkIO thread posts it.
        repository.getExecutors().networkIO().execute(() ->
                loadStudentProfileUploadLinks(tagId, token, stationState));
        return stationState;
    }

    @Override
    public void saveStudentProfile(final AcademicProfile profile) {
        this.profile = profile;
    }

    @Override
    public LiveData<TopupParameters> getRavkavParameters() {
        Log.i("DataRepository", "fetchRavkavParams");
        MutableLiveData<TopupParameters> stationState = new MutableLiveData<>();
        // Unlike the upload-links fetch, this job posts nothing to stationState on failure, so
        // observers see no value.
        repository.getExecutors().networkIO().execute(() -> loadRavkavParams(stationState));
        return stationState;
    }



    @Override
    public LiveData<Boolean> uploadFile(final String url, final String document,
                                                   final String relativeDocumentPath) {
        MutableLiveData<Boolean> data = new MutableLiveData<>();
        // The argument order differs from uploadFile's parameters: the path comes before the
        // document name here.
        repository.getExecutors().networkIO().execute(() ->
                uploadDocumentToAws(url, relativeDocumentPath, document, data));
        return data;
    }


}
