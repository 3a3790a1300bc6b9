/*
 * Exposes the repository's agency authentication response as LiveData, fetching the repository
 * from HORavKavSdk.getInstance() on each call with nothing cached in the view model.
 */
package co.evmetec.sdk.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.network.v1.responses.AuthResponse;

public class AgencyViewModel extends AndroidViewModel {
    public AgencyViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<AuthResponse> getAgency() {
        return HORavKavSdk.getInstance().getRepository().fetchAgency();
    }


}
