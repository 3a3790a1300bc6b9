/*
 * Single interface that merges five repository interfaces, AppComponent among them, and adds the
 * queries and commands the app uses. Most lookups and network-backed operations return LiveData,
 * so callers observe results as they arrive rather than blocking. A smaller set returns plain
 * values, booleans or void for direct state checks and commands. fetchCoupons and getCreditCards
 * are redeclared with @Override, so their signatures must match those inherited from the merged
 * interfaces.
 */
package co.evmetec.sdk.repository;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.support.annotation.NonNull;

import co.evmetec.sdk.database.entities.CacheEntry;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.database.entities.ContractType;
import co.evmetec.sdk.database.entities.CustomerProfile;
import co.evmetec.sdk.database.entities.NameValue;
import co.evmetec.sdk.database.entities.NfcSupport;
import co.evmetec.sdk.database.entities.SyncState;
import co.evmetec.sdk.hravkav.HORKProfileDate;
import co.evmetec.sdk.hravkav.TransferContract;
import co.evmetec.sdk.network.v1.EvmeTecApi;
import co.evmetec.sdk.network.v1.NamedIdItem;
import co.evmetec.sdk.network.v1.ReformAreasResponse;
import co.evmetec.sdk.network.v1.TopupParameters;
import co.evmetec.sdk.network.v1.University;
import co.evmetec.sdk.network.v1.models.Card;
import co.evmetec.sdk.network.v1.models.Coupon;
import co.evmetec.sdk.network.v1.requests.CancelContractV1;
import co.evmetec.sdk.ui.common.HOAnalyticManager;
import co.evmetec.sdk.network.v1.responses.AuthResponse;
import co.evmetec.sdk.stub.Placeholder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface EvmeTecRepository extends CardRepository, AppComponent, RavkavRepository, AccountRepository, StudentProfileRepository {

    /**
     * These contract queries differ only in the filters they accept; each returns a LiveData list
     * that observers receive once it is set.
     */
    LiveData<List<ContractDetails>> getContractsByEtt(int profileId, int etta);
    LiveData<List<ContractDetails>> getContractsByEtts(int profileId, int etta, int ettb);
    LiveData<List<ContractDetails>> getContractsByProfile(int profileId, int transferId, boolean enabled);
    LiveData<List<ContractDetails>> getContractsForProfile(int transferId);
    LiveData<List<ContractDetails>> getUserRelatedContracts(ArrayList<HORKProfileDate> items, int type, int valueGroup, boolean enabled);
    LiveData<List<ContractDetails>> getContractsForDates(ArrayList<HORKProfileDate> items, int type, boolean enabled);
    LiveData<List<ContractType>> getProfileContractTypes(ArrayList<HORKProfileDate> items, boolean enabled);
    LiveData<List<ContractDetails>> getContractsForDisplay(LifecycleOwner owner, ArrayList<HORKProfileDate> items, boolean enabled);

    /**
     * LiveData results must be observed rather than read at once: getValue returns null until the
     * first value is set.
     */
    LiveData<List<SyncState>> getSyncStates(String tag);
    LiveData<Boolean> getLoggedIn();
    LiveData<Boolean> getKioskStatus();
    LiveData<Boolean> getSyncing();
    LiveData<CacheEntry> fetchCacheEntry(String key);
    LiveData<List<ContractDetails>> getAllContracts();
    @Override
    LiveData<ArrayList<Coupon>> fetchCoupons(long cardSerial);
    LiveData<NfcSupport> getNfcSupport();
    LiveData<ContractDetails> fetchContract(int contractId);
    LiveData<University> fetchSelectedAcademy();
    LiveData<List<NamedIdItem>> getRavkavProfiles();
    LiveData<ProfileInfo> cancelContract(CancelContractV1 request);
    @Override
    LiveData<ContractList> getCreditCards();
    LiveData<Boolean> requestCardRenewal(long contractId);
    LiveData<ResultData> purchase(ContractPurchase args);
    LiveData<AuthResponse> fetchAgency();
    LiveData<ArrayList<Card>> fetchCards(long cardSerial);
    LiveData<FlagAndCount> verifySmsCode(@NonNull String countryCode, @NonNull String phone, @NonNull String code);
    LiveData<ReformAreasResponse> fetchReformAreas(int id);
    LiveData<List<NameValue>> getNameValues();
    LiveData<ResultData> postContractPurchase(ContractPurchase args);
    LiveData<CacheEntry> downloadFile(String key);
    LiveData<ContractDetails> fetchContractForWrite();
    LiveData<List<CustomerProfile>> getCustomerProfiles();
    LiveData<ResultData> purchasePreOrder(ItemHolder<Card> item);
    LiveData<OptionState> requestSmsCode(@NonNull String countryCode, @NonNull String phone);

    /**
     * getAllContractTypes still returns LiveData, while the five getters after it return their
     * values directly on the calling thread.
     */
    LiveData<List<ContractType>> getAllContractTypes();
    List<NamedIdItem> getCardContracts();
    TransactionRecord getEntitlement();
    co.evmetec.sdk.environment.Environment getEnvironment();
    String getReaderTag();
    String getUserName();

    /**
     * isNetworkAvailable exposes read-only LiveData, whereas the next two return MutableLiveData,
     * so any holder can set or post values that every observer of that instance then receives.
     */
    LiveData<Boolean> isNetworkAvailable();
    MutableLiveData<Boolean> getNetworkConnectivity();
    MutableLiveData<Boolean> getUnauthorized();

    /**
     * The argument's compile-time type picks among the three logEvent overloads, so passing a bare
     * null without a cast does not compile.
     */
    void logEvent(Placeholder event);
    void logEvent(StringWrapper event);
    void logEvent(HOAnalyticManager.AnalyticEvent event);
    void setApiService(EvmeTecApi service);
    void runWhenReady(Context context, Runnable action);
    void setSelectedOperator(String code);
    void setSelectedAcademy(University data);
    void saveTransaction(TransactionRecord record);
    /**
     * valueStatus is a boxed Integer and may be null, unlike the primitive status.
     */
    void sendChargingStatus(int status, Integer valueStatus);
    void reset();
    void refresh();

    String getCardCacheDir(long cardSerial);

    /**
     * Boolean checks that answer at once, with no observer needed.
     */
    boolean shouldHighlightExpiry(Date date);
    boolean isRefreshing();
    boolean shouldWarnCardExpiry(Date date, TopupParameters parameters);
    boolean hasNfc();
    boolean isMonthlyRenewalDue(TransferContract data);
    boolean isReady();

    void setEnabled(boolean value);
    void runWhenLoaded(Context context, Runnable action);

    /**
     * Members the screens and the delegates call beyond the interfaces above.
     */
    LiveData<Boolean> openRavkavTransaction();
    void completePreOrder(String preOrderId);
    LiveData<Boolean> getCashEnabled();
    void setCashEnabled(boolean enabled);
    boolean isPrePaidMode();
    void setPosMode(boolean prePaidMode);
    boolean isPosDevice();
    LiveData<Boolean> getStudentRenewalOption();
    void clearPendingRequest();
    boolean isAlternate();
    String getDefaultPosName();
    boolean isPayboxTransaction();
}
