/*
 * Implements EvmeTecRepository around a wrapped instance passed to the constructor, which is the
 * only state the class holds. fetchCoupons builds two fixed coupons, hands them to the wrapped
 * repository's saveContractBundle and posts them. postCardPurchase schedules postCreditCardCharge
 * on the wrapped repository's networkIO executor, which saves a charge record there and then posts
 * a new ResultData. Analytic-event logging and the methods from getUnauthorized to the end pass
 * straight through. The rest answer with fixed constants or do nothing, so a setter and its
 * matching getter can reach different objects, as with setCashEnabled and getCashEnabled.
 */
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
import co.evmetec.sdk.environment.Environment;
import co.evmetec.sdk.hravkav.HORKProfileDate;
import co.evmetec.sdk.hravkav.TransferContract;
import co.evmetec.sdk.network.v1.AcademicProfile;
import co.evmetec.sdk.network.v1.EvmeTecApi;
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
import co.evmetec.sdk.ui.common.HOAnalyticManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Test double for EvmeTecRepository that wraps a real one. Only fetchCoupons and
 * postCardPurchase produce data, and both write through the wrapped repository. Every other
 * method returns null, returns false or does nothing, so callers that observe its LiveData must
 * allow for a null return. What it does not stub is handed on to the wrapped repository.
 */
public class MockDataRepository implements EvmeTecRepository {

    /**
     * The wrapped repository. It is set only in the constructor and read by fetchCoupons,
     * postCardPurchase, postCreditCardCharge, logEvent for analytic events and the forwarding
     * methods at the end of the class.
     */
    private EvmeTecRepository repository;

    /**
     * repo must be non-null, because fetchCoupons and postCardPurchase dereference it without
     * a check.
     */
    public MockDataRepository(EvmeTecRepository repo) {
        this.repository = repo;
    }

    /**
     * Returns null whatever card details are passed; nothing is stored or sent.
     */
    @Override
    public LiveData<StatusInfo> addCreditCard(CardDetails cardDetails) {
        return null;
    }

    @Override
    public LiveData<ArrayList<Coupon>> fetchCoupons(long cardSn) {
        // A fresh LiveData is made on every call, so two calls to fetchCoupons never share an
        // observer target.
        final MutableLiveData<ArrayList<Coupon>> data = new MutableLiveData<>();
        final ArrayList<Coupon> coupons = new ArrayList<>();
        final Coupon a = new Coupon();
        // Both coupons use operator id "5" and differ in value (200 and 800), institute code (1
        // and 2) and institute name.
        a.operatorId = "5";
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

            // Goes to the wrapped repository's saveContractBundle, not to the empty override in
            // this class. It runs on the calling thread before the list is posted, so the bundle
            // is handed over first. The same list instance is both bundled and posted.
            repository.saveContractBundle(new ContractBundle(cardSn,coupons));
            // postValue may be called from any thread, and the value is applied on the main thread
            // afterwards. The LiveData may therefore still be empty when it is returned below, and
            // observers added later still get the list once it is set.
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

    /**
     * Always false, and refresh does nothing either.
     */
    @Override
    public boolean isRefreshing() {
        return false;
    }

    /**
     * Returns null, as does isNetworkAvailable; neither connectivity getter forwards to the
     * wrapped repository.
     */
    @Override
    public MutableLiveData<Boolean> getNetworkConnectivity() {
        return null;
    }

    @Override
    public LiveData<List<ContractType>> getAllContractTypes() {
        return null;
    }

    @Override
    public String getReaderTag() {
        return null;
    }

    @Override
    public List<NamedIdItem> getCardContracts() {
        return null;
    }

    @Override
    public LiveData<List<NamedIdItem>> getRavkavProfiles() {
        return null;
    }

    @Override
    public LiveData<ContractDetails> fetchContractForWrite() {
        return null;
    }

    /**
     * Reports no NFC, and getNfcSupport returns null, so neither NFC query reports support.
     */
    @Override
    public boolean hasNfc() {
        return false;
    }

    @Override
    public LiveData<ContractDetails> fetchContract(int cardSN) {
        return null;
    }

    /**
     * Never asks for expiry highlighting, whatever the date; shouldWarnCardExpiry and
     * isMonthlyRenewalDue likewise always return false.
     */
    @Override
    public boolean shouldHighlightExpiry(Date date) {
        return false;
    }

    @Override
    public MutableLiveData<Boolean> isNetworkAvailable() {
        return null;
    }

    @Override
    public LiveData<List<ContractDetails>> getAllContracts() {
        return null;
    }

    @Override
    public void clearStudentData() {

    }

    @Override
    public void setSelectedOperator(String uniqueId) {

    }

    /**
     * Always false here, while observeReady forwards to the wrapped repository, so the two
     * readiness answers can disagree.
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
    public LiveData<DocumentUrls> fetchUploadLinks(long contractSerialNumber, String remarks) {
        return null;
    }

    @Override
    public LiveData<List<CustomerProfile>> getCustomerProfiles() {
        return null;
    }

    @Override
    public void logEvent(StringWrapper sw) {

    }

    public void handleRequest(RepositoryRequest request) {

    }

    @Override
    public String getUserName() {
        return null;
    }

    @Override
    public LiveData<AuthResponse> fetchAgency() {
        return null;
    }

    @Override
    public LiveData<List<ContractDetails>> getContractsByProfile(int state, int limit,boolean getPending) {
        return null;
    }

    @Override
    public void completePreOrder(String value) {

    }

    /**
     * Returns null instead of a fare, so callers that do BigDecimal arithmetic on the result must
     * check for null first.
     */
    @Override
    public BigDecimal calculateFare(int zoneCode, long durationInMinutes) {
        return null;
    }

    @Override
    public LiveData<ContractList> getCreditCards() {
        return null;
    }

    @Override
    public void setHost(String selectedStationId) {

    }

    /**
     * Always false, and setPosMode does nothing, so setPosMode(true) does not change this answer.
     */
    @Override
    public boolean isPosDevice() {
        return false;
    }

    @Override
    public TransactionRecord getEntitlement() {
        return null;
    }

    /**
     * Like getContractsByProfile, getContractsForProfile, getContractsByEtt,
     * getContractsForDisplay, getContractsForDates and getUserRelatedContracts, this returns null
     * whatever state, limit or pending filters are passed.
     */
    @Override
    public LiveData<List<ContractDetails>> getContractsByEtts(int confirmationState, int contractState, int contractComplete) {
        return null;
    }

    @Override
    public LiveData<List<ContractDetails>> getContractsForProfile(int state) {
        return null;
    }

    @Override
    public LiveData<List<ContractDetails>> getContractsByEtt(int confirmationState, int contractState) {
        return null;
    }

    /**
     * The LifecycleOwner is ignored, so no observation is tied to the caller's lifecycle.
     */
    @Override
    public LiveData<List<ContractDetails>> getContractsForDisplay(LifecycleOwner owner, ArrayList<HORKProfileDate> horkProfileDates, boolean getPending) {
        return null;
    }

    @Override
    public LiveData<List<KeyValue>> getPrepaidContracts() {
        return null;
    }

    @Override
    public LiveData<CountedState> checkRavkavNumber(String uniqueId) {
        return null;
    }

    @Override
    public LiveData<List<ContractDetails>> getContractsForDates(ArrayList<HORKProfileDate> horkProfileDates, int limit,boolean getPending) {
        return null;
    }

    /**
     * The setLoading, setEnabled and setVisible setters all do nothing, while isLoading and
     * isVisible return null, so no flag set here can be read back.
     */
    @Override
    public void setLoading(boolean enabled) {

    }

    @Override
    public void clearPendingRequest() {

    }

    @Override
    public LiveData<ProfileInfo> cancelContract(CancelContractV1 request) {
        return null;
    }

    @Override
    public LiveData<CacheEntry> fetchCacheEntry(String name) {
        return null;
    }

    @Override
    public String getCardCacheDir(long id) {
        return null;
    }

    /**
     * Overload chosen for a SyncState argument; it returns a plain Receipt, null here, unlike the
     * no-argument getReceipt that returns LiveData.
     */
    @Override
    public Receipt getReceipt(SyncState ss) {
        return null;
    }

    @Override
    public AcademicProfile getProfile() {
        return null;
    }

    @Override
    public LiveData<Boolean> getSyncing() {
        return null;
    }

    @Override
    public LiveData<NfcSupport> getNfcSupport() {
        return null;
    }

    @Override
    public LiveData<ReformAreasResponse> fetchReformAreas(int type) {
        return null;
    }

    @Override
    public LiveData<ArrayList<Card>> fetchCards(long cardSn) {
        return null;
    }

    @Override
    public LiveData<Boolean> requestCardRenewal(long id) {
        return null;
    }

    /**
     * Returns null even though setCashEnabled forwards to the wrapped repository, so a flag set
     * through this class cannot be read back through it.
     */
    @Override
    public LiveData<Boolean> getCashEnabled() {
        return null;
    }

    @Override
    public void logEvent(HOAnalyticManager.AnalyticEvent event) {
        // Only this logEvent overload forwards; the StringWrapper and Placeholder overloads do
        // nothing. Java picks the overload from the argument's compile-time type, so an event
        // declared as AnalyticEvent is the only kind that reaches the wrapped repository.
        repository.logEvent(event);
    }

    @Override
    public void logEvent(Placeholder p) {

    }

    @Override
    public LiveData<Boolean> isVisible() {
        return null;
    }

    @Override
    public LiveData<List<ContractType>> getProfileContractTypes(ArrayList<HORKProfileDate> horkProfileDates, boolean showLargeFonts) {
        return null;
    }

    @Override
    public LiveData<Boolean> isLoading() {
        return null;
    }

    @Override
    public void saveReceipt(Receipt receipt) {

    }

    @Override
    public LiveData<Boolean> getKioskStatus() {
        return null;
    }

    @Override
    public LiveData<CacheEntry> downloadFile(String name) {
        return null;
    }

    @Override
    public LiveData<Boolean> getLoggedIn() {
        return null;
    }

    @Override
    public LiveData<RouteState> getPrePaidStatus() {
        return null;
    }

    /**
     * Environment, database, network client and executors are all null here, so code that needs
     * real executors, as postCardPurchase does, has to take them from the wrapped repository.
     */
    @Override
    public Environment getEnvironment() {
        return null;
    }

    @Override
    public HODatabase getDatabase() {
        return null;
    }

    @Override
    public boolean isStudentMode() {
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
    public LiveData<List<NameValue>> getNameValues() {
        return null;
    }

    @Override
    public LiveData<PrePaidStations> getPrepaidStations(Context context) {
        return null;
    }

    @Override
    public LiveData<KeyValue> getPrepaidBalance() {
        return null;
    }

    @Override
    public LiveData<Kiosk> getKiosk() {
        return null;
    }

    @Override
    public EvmeTecClient getNetwork() {
        return null;
    }

    @Override
    public LiveData<Boolean> setDefaultCard(@NonNull String name) {
        return null;
    }

    @Override
    public LiveData<Boolean> removeCard(String name) {
        return null;
    }

    @Override
    public LiveData<Boolean> deleteCard(@NonNull String name) {
        return null;
    }

    /**
     * Returns null; the wrapped repository is not exposed through this getter.
     */
    @Override
    public EvmeTecRepository getRepository() {
        return null;
    }

    @Override
    public LiveData<Receipt> getReceipt() {
        return null;
    }

    @Override
    public LiveData<FlagAndCount> verifySmsCode(@NonNull String uniqueId, @NonNull String operatorId, @NonNull String instituteCode) {
        return null;
    }

    @Override
    public LiveData<Boolean> uploadFile(String uniqueId, String operatorId, String instituteCode) {
        return null;
    }

    @Override
    public void setSelectedCard(KeyValue value) {

    }

    @Override
    public LiveData<OptionState> requestSmsCode(@NonNull String uniqueId, @NonNull String operatoinId) {
        return null;
    }

    @Override
    public LiveData<ResultData> purchase(ContractPurchase contractInfo) {
        return null;
    }

    @Override
    public LiveData<List<ContractDetails>> getUserRelatedContracts(ArrayList<HORKProfileDate> horkProfileDates, int limit, int type, boolean getPendingOnly) {
        return null;
    }

    @Override
    public LiveData<ResultData> postContractPurchase(ContractPurchase contractInfo) {
        return null;
    }

    @Override
    public void setSelectedAcademy(University value) {

    }

    /**
     * Overload chosen for a TransferRecord argument; the ContractSummary overload below also
     * returns null.
     */
    @Override
    public LiveData<ResultData> purchaseContract(TransferRecord info) {
        return null;
    }

    @Override
    public LiveData<ResultData> purchasePreOrder(ItemHolder<Card> itemHolder) {
        return null;
    }

    @Override
    public void saveTransaction(TransactionRecord transactionRecord) {

    }

    @Override
    public LiveData<ResultData> purchaseContract(ContractSummary contractSummary) {
        return null;
    }

    @Override
    public void setPosMode(boolean value) {

    }

    /**
     * The boxed Integer may be null, but it is ignored along with the id.
     */
    @Override
    public void sendChargingStatus(int id, Integer value) {

    }

    @Override
    public LiveData<TopupParameters> getRavkavParameters() {
        return null;
    }

    @Override
    public boolean isMonthlyRenewalDue(TransferContract contract) {
        return false;
    }

    /**
     * Drops the runnable without running it, as runWhenLoaded does, so work queued through either
     * method is not run by this class.
     */
    @Override
    public void runWhenReady(Context context, Runnable runnable) {

    }

    @Override
    public void runWhenLoaded(Context context, Runnable runnable) {

    }

    @Override
    public boolean shouldWarnCardExpiry(Date date, TopupParameters parameters) {
        return false;
    }

    @Override
    public void setVisible(boolean value) {

    }

    @Override
    public LiveData<University> fetchSelectedAcademy() {
        return null;
    }

    @Override
    public LiveData<List<Pair<String, String>>> getSettingPairs(NameValue item) {
        return null;
    }

    /**
     * Does nothing, and getProfile returns null, so a saved profile cannot be read back;
     * isStudentMode stays false.
     */
    @Override
    public void saveStudentProfile(AcademicProfile value) {

    }

    @Override
    public LiveData<ResultData> postCardPurchase(CardExpiry cardExpiry) {
        // Logs at info level under a fixed tag before scheduling the work.
        Log.i("DataRepositoryMock", "buyRavkavWithCreditCard");
        MutableLiveData<ResultData> data = new MutableLiveData<>();
        // Uses the wrapped repository's executors because this class's getExecutors returns null.
        // The method returns at once, and the result arrives later from the networkIO thread.
        repository.getExecutors().networkIO().execute(() -> postCreditCardCharge(cardExpiry, data));
        return data;
    }

    // Stores a fake charge transaction for the card and reports an empty result.
    private void postCreditCardCharge(CardExpiry cardExpiry, MutableLiveData<ResultData> data) {
        // cardExpiry.contract must be non-null, because its id becomes the record's third argument.
        // The token is a fixed string, so every mock charge carries the same token.
        TransactionRecord tr = new TransactionRecord("fakeRavkavChargeToken", TransactionRecord.TYPE_RAVKAV_CHARGE, cardExpiry.contract.getId());
        // Saving comes before posting, so saveTransaction has returned by the time observers are
        // told of the result.
        repository.saveTransaction(tr);
        // postValue is needed because this runs on the networkIO thread, where LiveData.setValue
        // would throw.
        data.postValue(new ResultData());
    }

    /**
     * Passes through the wrapped repository's MutableLiveData unchanged, with no copy or wrapper
     * of its own.
     */
    @Override
    public MutableLiveData<Boolean> getUnauthorized() {
        return repository.getUnauthorized();
    }

    /**
     * Hands the service to the wrapped repository only; getNetwork here still returns null
     * afterwards.
     */
    @Override
    public void setApiService(EvmeTecApi service) {
        repository.setApiService(service);
    }

    @Override
    public LiveData<Boolean> openRavkavTransaction() {
        return repository.openRavkavTransaction();
    }

    @Override
    public void setCashEnabled(boolean enabled) {
        repository.setCashEnabled(enabled);
    }

    /**
     * Forwards, while getPrepaidContracts, getPrepaidBalance, getPrePaidStatus and
     * getPrepaidStations return null, so prepaid mode can be on with no prepaid data.
     */
    @Override
    public boolean isPrePaidMode() {
        return repository.isPrePaidMode();
    }

    @Override
    public LiveData<Boolean> getStudentRenewalOption() {
        return repository.getStudentRenewalOption();
    }

    @Override
    public boolean isAlternate() {
        return repository.isAlternate();
    }

    @Override
    public String getDefaultPosName() {
        return repository.getDefaultPosName();
    }

    @Override
    public boolean isPayboxTransaction() {
        return repository.isPayboxTransaction();
    }

    @Override
    public void setLanguage(String language) {
        repository.setLanguage(language);
    }

    /**
     * The callback is registered on the wrapped repository, so any calls to it come from there,
     * not from this class.
     */
    @Override
    public void setCallback(BooleanCallback callback) {
        repository.setCallback(callback);
    }

    @Override
    public LiveData<Boolean> observeReady() {
        return repository.observeReady();
    }
}
