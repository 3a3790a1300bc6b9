/*
 * Declares a contract for selection, refresh, receipts, kiosk data and setting pairs. Observable
 * state comes back as LiveData, while visibility, enabled and loading flags are changed through
 * plain setters.
 */
package co.evmetec.sdk.repository;

import android.arch.lifecycle.LiveData;
import android.support.annotation.Nullable;
import android.util.Pair;

import co.evmetec.sdk.Receipt;
import co.evmetec.sdk.database.entities.NameValue;
import co.evmetec.sdk.database.entities.SyncState;
import co.evmetec.sdk.network.v1.models.Kiosk;

import java.util.List;

public interface AccountRepository {
    void setSelectedIndex(int index);

    void refresh();

    LiveData<Boolean> isLoading();

    LiveData<Receipt> getReceipt();

    void saveReceipt(Receipt receipt);

    /**
     * Overload that takes a SyncState and returns a plain Receipt rather than LiveData.
     */
    Receipt getReceipt(SyncState ss);

    LiveData<Boolean> isVisible();

    void setVisible(boolean value);

    void setEnabled(boolean value);

    void setLoading(boolean value);

    LiveData<Kiosk> getKiosk();

    @Nullable
    Kiosk getSelectedCard();

    boolean isReady();

    LiveData<List<Pair<String, String>>> getSettingPairs(NameValue item);

}
