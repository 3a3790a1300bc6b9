package co.evmetec.sdk.repository;

import android.arch.lifecycle.LiveData;

import co.evmetec.sdk.network.v1.AcademicProfile;
import co.evmetec.sdk.network.v1.DocumentUrls;
import co.evmetec.sdk.network.v1.TopupParameters;

public interface RavkavRepository2 {
    boolean isLinked();

    AcademicProfile getProfile();

    void clearProfile();

    /**
     * The returned LiveData is filled later, off the calling thread.
     */
    LiveData<DocumentUrls> fetchStudentProfileUploadLinks(long tagId, String token);

    void setProfile(AcademicProfile profile);

    LiveData<TopupParameters> fetchRavkavParams();

    LiveData<Boolean> uploadStudentDocument(String url, String document, String relativeDocumentPath);

}
