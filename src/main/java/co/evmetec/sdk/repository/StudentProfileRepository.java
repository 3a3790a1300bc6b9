/*
 * Interface for the student-profile data: whether student mode is on, the stored academic profile
 * and clearing it, upload links, file uploads and top-up parameters. The slower calls return
 * LiveData that is filled in later.
 */
package co.evmetec.sdk.repository;

import android.arch.lifecycle.LiveData;

import co.evmetec.sdk.network.v1.AcademicProfile;
import co.evmetec.sdk.network.v1.DocumentUrls;
import co.evmetec.sdk.network.v1.TopupParameters;

public interface StudentProfileRepository {
    boolean isStudentMode();

    AcademicProfile getProfile();

    void clearStudentData();

    /**
     * The returned LiveData is filled later, off the calling thread.
     */
    LiveData<DocumentUrls> fetchUploadLinks(long tagId, String token);

    void saveStudentProfile(AcademicProfile profile);

    LiveData<TopupParameters> getRavkavParameters();

    LiveData<Boolean> uploadFile(String url, String document, String relativeDocumentPath);

}
