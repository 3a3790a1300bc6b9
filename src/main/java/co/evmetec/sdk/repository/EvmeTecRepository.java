package co.evmetec.sdk.repository;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.support.annotation.NonNull;

import co.evmetec.sdk.api.ApiService;
import co.evmetec.sdk.database.entities.CacheEntry;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.database.entity.ContractGroup;
import co.evmetec.sdk.database.entities.CustomerProfile;
import co.evmetec.sdk.database.entities.NameValue;
import co.evmetec.sdk.database.entities.NfcSupport;
import co.evmetec.sdk.database.entities.SyncState;
import co.evmetec.sdk.hravkav.HORKProfileDate;
import co.evmetec.sdk.hravkav.TransferContract;
import co.evmetec.sdk.network.v1.NamedIdItem;
import co.evmetec.sdk.network.v1.ReformAreasResponse;
import co.evmetec.sdk.network.v1.ServerState;
import co.evmetec.sdk.network.v1.University;
import co.evmetec.sdk.network.v1.models.Card;
import co.evmetec.sdk.network.v1.models.Coupon;
import co.evmetec.sdk.network.v1.requests.CancelContractV1;
import co.evmetec.sdk.network.v1.responses.AuthResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Combines the five listed interfaces into one entry point; an implementation has to satisfy every
 * one of them.
 */
public interface EvmeTecRepository extends CardRepository, AppComponent, RavkavRepository, AccountRepository, RavkavRepository2 {

    /**
     * Read methods return LiveData so callers observe changes rather than polling. The
     * getContracts overloads differ only in which filters they take.
     */
    LiveData<List<ContractDetails>> getContracts(int profileId, int transferId);
    LiveData<List<ContractDetails>> getContracts(int profileId, int transferId, int tagType);
    LiveData<List<ContractDetails>> getContracts(int profileId, int transferId, boolean enabled);
    LiveData<List<ContractDetails>> getContracts(int transferId);
    LiveData<List<ContractDetails>> getContracts(ArrayList<HORKProfileDate> items, int type, int valueGroup, boolean enabled);
    LiveData<List<ContractDetails>> getContracts(ArrayList<HORKProfileDate> items, int type, boolean enabled);
    LiveData<List<ContractGroup>> getContractTypes(ArrayList<HORKProfileDate> items, boolean enabled);
    /**
     * This overload also takes a LifecycleOwner, unlike the other getContracts variants.
     */
    LiveData<List<ContractDetails>> getContracts(LifecycleOwner owner, ArrayList<HORKProfileDate> items, boolean enabled);

    LiveData<List<SyncState>> getSyncStates(String tag);
    LiveData<Boolean> isLoggedIn();
    LiveData<Boolean> isOnline();
    LiveData<Boolean> isSyncing();
    LiveData<CacheEntry> getCacheEntryByKey(String key);
    LiveData<List<ContractDetails>> getAllContracts();
    /**
     * Re-declares a method inherited from a parent interface; its signature must stay compatible
     * with that declaration.
     */
    @Override
    LiveData<ArrayList<Coupon>> getInstitutes(long customerId);
    LiveData<NfcSupport> getNfcSupport();
    LiveData<ContractDetails> getContract(int contractId);
    LiveData<University> getUniversity();
    LiveData<List<NamedIdItem>> observeNamedItems();
    LiveData<ProfileInfo> cancelContract(CancelContractV1 request);
    @Override
    LiveData<ContractList> getPendingCharge();
    LiveData<Boolean> isContractActive(long contractId);
    LiveData<ResultData> sendContract(ContractInfo args);
    LiveData<AuthResponse> getAuthResponse();
    LiveData<ArrayList<Card>> getCards(long customerId);
    /**
     * All three strings are marked non-null and must not be passed as null.
     */
    LiveData<FlagAndCount> getFlagAndCount(@NonNull String tag, @NonNull String flag, @NonNull String cols);
    LiveData<ReformAreasResponse> getReformAreas(int id);
    LiveData<List<NameValue>> getSettingPairs();
    LiveData<ResultData> validateContract(ContractInfo args);
    LiveData<CacheEntry> getCache(String key);
    LiveData<ContractDetails> getActiveContract();
    LiveData<List<CustomerProfile>> getCustomerProfiles();
    LiveData<ResultData> submitItem(ItemHolder item);
    LiveData<OptionState> getOptionState(@NonNull String tag, @NonNull String option);
    @Override
    LiveData<ServerState> getServerState();

    /**
     * Unlike the LiveData reads above, these return a value directly, so the caller gets a single
     * snapshot that does not update.
     */
    LiveData<List<ContractGroup>> getContractTypes();
    List<NamedIdItem> getNamedItems();
    TransactionRecord getTransactionRecord();
    co.evmetec.sdk.environment.Environment2 getEnvironment();
    String getToken();
    String getUserName();

    /**
     * Exposed as MutableLiveData, so any caller holding the repository can post new values to
     * every observer.
     */
    MutableLiveData<Boolean> getVisible();
    MutableLiveData<Boolean> getLoading();

    void setPlaceholder(Placeholder stub);
    void setApiService(ApiService service);
    void runWhenReady(Context context, Runnable action);
    void setSelectedOperator(String code);
    void saveUniversity(University data);
    void saveTransaction(TransactionRecord record);
    void updateStatus(int status, Integer valueStatus);
    void reset();
    void refresh();

    String formatBalance(long balance);

    boolean isValidOn(Date date);
    boolean isRefreshing();
    boolean isExpired(Date date);
    boolean hasNfc();
    boolean canTransfer(TransferContract data);
    boolean isReady();

    void setEnabled(boolean value);
    void runWhenLoaded(Context context, Runnable action);
}
