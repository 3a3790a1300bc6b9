/*
 * Tracks network connectivity for UI code. The constructor links networkState to the repository's
 * connectivity LiveData, copying each value with setValue, which is allowed because mediator
 * callbacks run on the main thread; that source is observed only while networkState has active
 * observers.
 */
package co.evmetec.sdk.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.NonNull;

import co.evmetec.sdk.HORavKavSdk;

public class NetworkViewModel extends AndroidViewModel {
    private final MediatorLiveData<Boolean> networkState = new MediatorLiveData<>();

    public NetworkViewModel(@NonNull Application application) {
        super(application);
        MutableLiveData<Boolean> networkConnectivityStatus = HORavKavSdk.getInstance().getRepository().getNetworkConnectivity();
        networkState.addSource(networkConnectivityStatus, (Observer<Boolean>) networkState::setValue);
    }

    /**
     * Returns the repository's own LiveData, not networkState.
     */
    public LiveData<Boolean> isNetworkAvailable() {
        return HORavKavSdk.getInstance().getRepository().isNetworkAvailable();
    }

    public LiveData<Boolean> getNetworkState() {
        return networkState;
    }

}
