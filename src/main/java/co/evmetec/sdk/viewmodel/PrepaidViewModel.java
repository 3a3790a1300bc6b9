/*
 * Exposes prepaid data from the SDK repository as LiveData: prepaid contract key-values, prepaid
 * stations and a single balance entry. Each getter fetches the repository from
 * HORavKavSdk.getInstance() and returns its LiveData unchanged.
 */
package co.evmetec.sdk.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.support.annotation.NonNull;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.database.entities.KeyValue;
import co.evmetec.sdk.database.entities.PrePaidStations;

import java.util.List;

public class PrepaidViewModel extends AndroidViewModel {
    public PrepaidViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<KeyValue>> getPrepaidContracts() {
        return HORavKavSdk.getInstance().getRepository().getPrepaidContracts();
    }

    /**
     * The Context is passed to the repository unchanged; the caller chooses which one.
     */
    public LiveData<PrePaidStations> getPrepaidCard(Context layout) {
        return HORavKavSdk.getInstance().getRepository().getPrepaidStations(layout);
    }

    public LiveData<KeyValue> getPrepaidBalance() {
        return HORavKavSdk.getInstance().getRepository().getPrepaidBalance();
    }
}
