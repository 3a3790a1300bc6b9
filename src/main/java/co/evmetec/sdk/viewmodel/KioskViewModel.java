/*
 * Passes kiosk data straight from the SDK repository to UI code: kiosk info, sync states,
 * name-value pairs and boolean flags for kiosk status, login, syncing and cash. Each getter looks
 * up the repository through HORavKavSdk.getInstance() when called and returns the repository's
 * LiveData unchanged, with no caching or transformation.
 */
package co.evmetec.sdk.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.database.entities.NameValue;
import co.evmetec.sdk.database.entities.SyncState;
import co.evmetec.sdk.network.v1.models.Kiosk;

import java.util.List;

public class KioskViewModel extends AndroidViewModel {
    public KioskViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<Kiosk> getKioskInfo() {
        return HORavKavSdk.getInstance().getRepository().getKiosk();
    }

    /**
     * version goes to getSyncStates unchecked, and the returned list is passed through as is.
     */
    public LiveData<List<SyncState>> getKioskItems(String version) {
        return HORavKavSdk.getInstance().getRepository().getSyncStates(version);
    }

    public LiveData<List<NameValue>> getKioskDevices() {
        return HORavKavSdk.getInstance().getRepository().getNameValues();
    }

    public LiveData<Boolean> getKioskStatus() {
        return HORavKavSdk.getInstance().getRepository().getKioskStatus();
    }

    public LiveData<Boolean> getLoggedIn() {
        return HORavKavSdk.getInstance().getRepository().getLoggedIn();
    }

    public LiveData<Boolean> getSyncing() {
        return HORavKavSdk.getInstance().getRepository().getSyncing();
    }

    public LiveData<Boolean> getKioskCash() {
        return HORavKavSdk.getInstance().getRepository().getCashEnabled();
    }
}
