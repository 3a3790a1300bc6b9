package co.evmetec.sdk.repository;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import co.evmetec.sdk.AppExecutors;
import co.evmetec.sdk.Receipt;
import co.evmetec.sdk.database.HODatabase;
import co.evmetec.sdk.database.entities.CacheEntry;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.database.entities.ContractType;
import co.evmetec.sdk.database.entities.CustomerProfile;
import co.evmetec.sdk.database.entities.KeyValue;
import co.evmetec.sdk.database.entities.NameValue;
import co.evmetec.sdk.database.entities.NfcSupport;
import co.evmetec.sdk.database.entities.PrePaidStations;
import co.evmetec.sdk.database.entities.SyncState;
import co.evmetec.sdk.environment.Environment2;
import co.evmetec.sdk.hravkav.HORKProfileDate;
import co.evmetec.sdk.hravkav.TransferContract;
import co.evmetec.sdk.network.v1.AcademicProfile;
import co.evmetec.sdk.network.v1.EvmeTecClient;
import co.evmetec.sdk.network.v1.NamedIdItem;
import co.evmetec.sdk.network.v1.ReformAreasResponse;
import co.evmetec.sdk.network.v1.TopupParameters;
import co.evmetec.sdk.network.v1.University;
import co.evmetec.sdk.network.v1.DocumentUrls;
import co.evmetec.sdk.network.v1.models.Card;
import co.evmetec.sdk.network.v1.models.Coupon;
import co.evmetec.sdk.network.v1.models.Kiosk;
import co.evmetec.sdk.network.v1.requests.CancelContractV1;
import co.evmetec.sdk.network.v1.responses.AuthResponse;
import co.evmetec.sdk.stub.Placeholder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Test double for EvmeTecRepository that wraps a real one. Only getCoupons and
 * buyRavkavWithCreditCard produce data, and both write through the wrapped repository. Every other
 * method returns null, returns false or does nothing, so callers that observe its LiveData must
 * allow for a null return.
 */
public class MockDataRepository implements EvmeTecRepository {

    private EvmeTecRepository repository;

    /**
     * repo must be non-null, because getCoupons and buyRavkavWithCreditCard dereference it without
     * a check.
     */
    public MockDataRepository(EvmeTecRepository repo) {
        this.repository = repo;
    }

    @Override
    public LiveData<StatusInfo> observeAccount(CardDetails cardDetails) {
        return null;
    }

    @Override
    public LiveData<ArrayList<Coupon>> getCoupons(long cardSn) {
        // Returns the same two coupons whatever cardSn is. The card number only labels the bundle
        // that gets saved.
        final MutableLiveData<ArrayList<Coupon>> data = new MutableLiveData<>();
        final ArrayList<Coupon> coupons = new ArrayList<>();
        final Coupon a = new Coupon();
        a.operatorId = "5";
        // 200l is the long value 200, not 2001. The second coupon differs only in value (800),
        // institute code and institute name.
        a.value = 200l;
        a.instituteCode = 1;
        a.instituteName = "InstituteName";
        coupons.add(a);

        final Coupon b = new Coupon();
        b.operatorId = "5";
        b.value = 800l;
        b.instituteCode = 2;
        b.instituteName = "InstituteName2";
        coupons.add(b);

            // Saves through the wrapped repository, because this class's own saveContractBundle is
            // empty. The save runs on the caller's thread, before the list is posted.
            repository.saveContractBundle(new ContractBundle(cardSn,coupons));
            // postValue delivers the list on the main thread later, so the returned LiveData can
            // still be empty when this method returns. Observers receive the list afterwards.
            data.postValue(coupons);



        return data;
    }

    @Override
    public void saveContractBundle(ContractBundle bundle) {

    }

    @Override
    public void setSelectedIndex(int value) {

    }

    @Override
    public LiveData<List<SyncState>> getSyncStates(String uniqueId) {
        return null;
    }

    @Override
    public void refresh() {

    }

    @Override
    public boolean isPending() {
        return false;
    }

    @Override
    public MutableLiveData<Boolean> getUpdateState() {
        return null;
    }

    @Override
    public LiveData<List<ContractType>> getContractTypes() {
        return null;
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public List<NamedIdItem> getNamedItems() {
        return null;
    }

    @Override
    public LiveData<List<NamedIdItem>> observeNamedItems() {
        return null;
    }

    @Override
    public LiveData<ContractDetails> getCurrentContract() {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public LiveData<ContractDetails> getContract(int cardSN) {
        return null;
    }

    @Override
    public boolean isValidEndDate(Date date) {
        return false;
    }

    @Override
    public MutableLiveData<Boolean> getRefreshState() {
        return null;
    }

    @Override
    public LiveData<List<ContractDetails>> getContracts() {
        return null;
    }

    @Override
    public void clear() {

    }

    @Override
    public void selectCard(String uniqueId) {

    }

    /**
     * Like the other boolean stubs in this class, this returns false on every call.
     */
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    @Nullable
    public Kiosk getSelectedCard() {
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public LiveData<DocumentUrls> getDocumentUrls(long contractSerialNumber, String remarks) {
        return null;
    }

    @Override
    public LiveData<List<CustomerProfile>> getCustomerProfiles() {
        return null;
    }

    @Override
    public void setStringWrapper(StringWrapper sw) {

    }

    @Override
    public void handleRequest(RepositoryRequest request) {

    }

    @Override
    public String getUniqueId() {
        return null;
    }

    @Override
    public LiveData<AuthResponse> getAuthResponse() {
        return null;
    }

    @Override
    public LiveData<List<ContractDetails>> getContracts(int state, int limit,boolean getPending) {
        return null;
    }

    @Override
    public void setCode(String value) {

    }

    /**
     * Returns null rather than a fare, so callers that do arithmetic on the result need a null
     * check.
     */
    @Override
    public BigDecimal calculateFare(int zoneCode, long durationInMinutes) {
        return null;
    }

    @Override
    public LiveData<ContractList> getPendingCharge() {
        return null;
    }

    @Override
    public void setSelectedStation(String selectedStationId) {

    }

    @Override
    public boolean isConfigured() {
        return false;
    }

    @Override
    public TransactionRecord getLastTransaction() {
        return null;
    }

    @Override
    public LiveData<List<ContractDetails>> getContracts(int confirmationState, int contractState, int contractComplete) {
        return null;
    }

    @Override
    public LiveData<List<ContractDetails>> getContracts(int state) {
        return null;
    }

    @Override
    public LiveData<List<ContractDetails>> getContracts(int confirmationState, int contractState) {
        return null;
    }

    @Override
    public LiveData<List<ContractDetails>> getContracts(LifecycleOwner owner, ArrayList<HORKProfileDate> horkProfileDates, boolean getPending) {
        return null;
    }

    @Override
    public LiveData<List<KeyValue>> getKeyValues() {
        return null;
    }

    @Override
    public LiveData<CountedState> getCountedState(String uniqueId) {
        return null;
    }

    @Override
    public LiveData<List<ContractDetails>> getContracts(ArrayList<HORKProfileDate> horkProfileDates, int limit,boolean getPending) {
        return null;
    }

    @Override
    public void setLoading(boolean enabled) {

    }

    @Override
    public void sync() {

    }

    @Override
    public LiveData<ProfileInfo> cancelContract(CancelContractV1 request) {
        return null;
    }

    @Override
    public LiveData<CacheEntry> getCacheEntry(String name) {
        return null;
    }

    @Override
    public String getDescription(long id) {
        return null;
    }

    @Override
    public Receipt resolveStatus(SyncState ss) {
        return null;
    }

    @Override
    public AcademicProfile getAcademicProfile() {
        return null;
    }

    @Override
    public LiveData<Boolean> isSynced() {
        return null;
    }

    @Override
    public LiveData<NfcSupport> getNfcSupport() {
        return null;
    }

    @Override
    public LiveData<ReformAreasResponse> getReformAreas(int type) {
        return null;
    }

    @Override
    public LiveData<ArrayList<Card>> getCards(long cardSn) {
        return null;
    }

    @Override
    public LiveData<Boolean> checkCard(long id) {
        return null;
    }

    @Override
    public LiveData<Boolean> isEnabled() {
        return null;
    }

    @Override
    public void setPlaceholder(Placeholder p) {

    }

    @Override
    public LiveData<Boolean> isVisible() {
        return null;
    }

    @Override
    public LiveData<List<ContractType>> getContractTypes(ArrayList<HORKProfileDate> horkProfileDates, boolean showLargeFonts) {
        return null;
    }

    @Override
    public LiveData<Boolean> isLoading() {
        return null;
    }

    @Override
    public void setStatus(Receipt receipt) {

    }

    @Override
    public LiveData<Boolean> isConnected() {
        return null;
    }

    @Override
    public LiveData<CacheEntry> findCacheEntry(String name) {
        return null;
    }

    @Override
    public LiveData<Boolean> isRefreshing() {
        return null;
    }

    @Override
    public LiveData<RouteState> getRouteState() {
        return null;
    }

    @Override
    public Environment2 getEnvironment() {
        return null;
    }

    @Override
    public HODatabase getDatabase() {
        return null;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public AppExecutors getExecutors() {
        return null;
    }

    @Override
    public void reset() {

    }

    @Override
    public LiveData<List<NameValue>> getSettings() {
        return null;
    }

    @Override
    public LiveData<PrePaidStations> getPrePaidStations(Context context) {
        return null;
    }

    @Override
    public LiveData<KeyValue> getKeyValue() {
        return null;
    }

    @Override
    public LiveData<Kiosk> observeSelectedCard() {
        return null;
    }

    @Override
    public EvmeTecClient getClient() {
        return null;
    }

    @Override
    public LiveData<Boolean> validateCode(@NonNull String name) {
        return null;
    }

    @Override
    public LiveData<Boolean> checkAgency(String name) {
        return null;
    }

    @Override
    public LiveData<Boolean> checkCode(@NonNull String name) {
        return null;
    }

    @Override
    public EvmeTecRepository getRepository() {
        return null;
    }

    @Override
    public LiveData<Receipt> getStatus() {
        return null;
    }

    @Override
    public LiveData<FlagAndCount> getFlagAndCount(@NonNull String uniqueId, @NonNull String operatorId, @NonNull String instituteCode) {
        return null;
    }

    @Override
    public LiveData<Boolean> checkInstitute(String uniqueId, String operatorId, String instituteCode) {
        return null;
    }

    @Override
    public void saveKeyValue(KeyValue value) {

    }

    @Override
    public LiveData<OptionState> getOptionState(@NonNull String uniqueId, @NonNull String operatoinId) {
        return null;
    }

    @Override
    public LiveData<ResultData> buyContract(ContractInfo contractInfo) {
        return null;
    }

    @Override
    public LiveData<List<ContractDetails>> getContracts(ArrayList<HORKProfileDate> horkProfileDates, int limit, int type, boolean getPendingOnly) {
        return null;
    }

    @Override
    public LiveData<ResultData> reserveContract(ContractInfo contractInfo) {
        return null;
    }

    @Override
    public void setUniversity(University value) {

    }

    @Override
    public LiveData<ResultData> submitTransfer(TransferRecord info) {
        return null;
    }

    @Override
    public LiveData<ResultData> buyItem(ItemHolder itemHolder) {
        return null;
    }

    /**
     * Does nothing. The fake credit-card charge is saved through the wrapped repository instead.
     */
    @Override
    public void saveTransaction(TransactionRecord transactionRecord) {

    }

    @Override
    public LiveData<ResultData> buyRavkavWithCash(ContractSummary contractSummary) {
        return null;
    }

    @Override
    public void setActive(boolean value) {

    }

    @Override
    public void setValue(int id, Integer value) {

    }

    @Override
    public LiveData<TopupParameters> getTopupParameters() {
        return null;
    }

    @Override
    public boolean canTransfer(TransferContract contract) {
        return false;
    }

    @Override
    public void executeWithContext(Context context, Runnable runnable) {

    }

    @Override
    public void scheduleWithContext(Context context, Runnable runnable) {

    }

    @Override
    public boolean isValidStartDate(Date date) {
        return false;
    }

    @Override
    public void setVisible(boolean value) {

    }

    @Override
    public LiveData<University> getUniversity() {
        return null;
    }

    @Override
    public LiveData<List<Pair<String, String>>> getSettingPairs(NameValue item) {
        return null;
    }

    @Override
    public void setAcademicProfile(AcademicProfile value) {

    }

    @Override
    public LiveData<ResultData> buyRavkavWithCreditCard(CardExpiry cardExpiry) {
        Log.i("DataRepositoryMock", "buyRavkavWithCreditCard");
        MutableLiveData<ResultData> data = new MutableLiveData<>();
        // Runs the charge on the wrapped repository's network executor, so getExecutors() on that
        // repository must not return null. The LiveData is returned before any result is posted.
        repository.getExecutors().networkIO().execute(() -> postCreditCardCharge(cardExpiry, data));
        return data;
    }

    // Stores a fake charge transaction for the card and reports an empty result.
    private void postCreditCardCharge(CardExpiry cardExpiry, MutableLiveData<ResultData> data) {
        // cardExpiry.kind must be non-null, because its id becomes the record's third argument.
        // The token is a fixed string, so every mock charge carries the same token.
        TransactionRecord tr = new TransactionRecord("fakeRavkavChargeToken", TransactionRecord.TYPE_RAVKAV_CHARGE, cardExpiry.kind.getId());
        repository.saveTransaction(tr);
        // An empty ResultData is the only outcome and there is no failure path. It is posted only
        // after saveTransaction returns.
        data.postValue(new ResultData());
    }
}
