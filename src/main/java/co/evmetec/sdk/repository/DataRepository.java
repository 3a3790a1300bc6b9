/*
 * Implements EvmeTecRepository for the RavKav top-up screens. Each asynchronous call runs a
 * blocking Retrofit or Room call on an AppExecutors pool and posts the outcome to a fresh
 * LiveData. Shared LiveData flags carry login and connectivity state across calls. Purchase,
 * renewal and cancellation first store a TransactionRecord holding the server's top-up token, then
 * open the card-write session with it; the later write steps read that record. The contract
 * catalogue is downloaded into Room, and a "contracts.json" cache entry guards it; refresh deletes
 * that entry to force a new download.
 */
package co.evmetec.sdk.repository;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import co.evmetec.sdk.AppExecutors;
import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.Receipt;
import co.evmetec.sdk.adapters.ContractAdapter;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperAbs;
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
import co.evmetec.sdk.environment.AppLaunchConfig;
import co.evmetec.sdk.environment.CacheManager;
import co.evmetec.sdk.environment.Environment;
import co.evmetec.sdk.hravkav.HORKProfileDate;
import co.evmetec.sdk.hravkav.TransactionHelper;
import co.evmetec.sdk.hravkav.TransferContract;
import co.evmetec.sdk.network.v1.AcademicProfile;
import co.evmetec.sdk.network.v1.BaseApiClient;
import co.evmetec.sdk.network.v1.BuyContractRequestBody;
import co.evmetec.sdk.network.v1.DashClient;
import co.evmetec.sdk.network.v1.DocumentUrls;
import co.evmetec.sdk.network.v1.EvmeTecApi;
import co.evmetec.sdk.network.v1.EvmeTecClient;
import co.evmetec.sdk.network.v1.NamedIdItem;
import co.evmetec.sdk.network.v1.ReformAreasResponse;
import co.evmetec.sdk.network.v1.TopupParameters;
import co.evmetec.sdk.network.v1.University;
import co.evmetec.sdk.network.v1.models.AuthPayload;
import co.evmetec.sdk.network.v1.models.Card;
import co.evmetec.sdk.network.v1.models.Coupon;
import co.evmetec.sdk.network.v1.models.DashPhone;
import co.evmetec.sdk.network.v1.models.DashTokenParameters;
import co.evmetec.sdk.network.v1.models.ErrorResponse;
import co.evmetec.sdk.network.v1.models.Kiosk;
import co.evmetec.sdk.network.v1.models.PurchaseHistory;
import co.evmetec.sdk.network.v1.requests.CancelContractV1;
import co.evmetec.sdk.network.v1.requests.ChargingStatusRequestBody;
import co.evmetec.sdk.network.v1.requests.PreOrderStatus;
import co.evmetec.sdk.network.v1.responses.AuthResponse;
import co.evmetec.sdk.network.v1.responses.ConfigResponse;
import co.evmetec.sdk.network.v1.responses.HistoryResponse;
import co.evmetec.sdk.network.v1.responses.KioskResponse;
import co.evmetec.sdk.network.v1.responses.PreordersResponse;
import co.evmetec.sdk.network.v1.responses.RegistrationResponse;
import co.evmetec.sdk.network.v1.responses.StatusEnvelope;
import co.evmetec.sdk.network.v1.responses.TopupChargeResponse;
import co.evmetec.sdk.secure.SecureStorage;
import co.evmetec.sdk.secure.SecureStorageException;
import co.evmetec.sdk.stub.Placeholder;
import co.evmetec.sdk.ui.common.HOAnalyticManager;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Response;

/**
 * The SDK's one repository. The three delegates hold the purchase, pre-order and student parts and
 * call back into this class for the clients, executors, database and shared flags; the rest runs
 * here over the same clients and DAOs.
 */
public class DataRepository implements EvmeTecRepository {

    private static final String TAG = "DataRepository";

    private final HODatabase database;
    private final AppExecutors executors;
    private final EvmeTecClient restClient;
    private final CacheManager cacheManager;
    private final AppLaunchConfig launchConfig;
    private final Context context;
    private final DashClient dashClient;

    private final PrepaidRepositoryImpl prepaidRepository;
    private final CardRepositoryImpl cardRepository;
    private final RavkavRepositoryImpl ravkavRepository;
    /**
     * Created by the first getRepository call and reused after that; null until then.
     */
    private MockDataRepository mockRepository;

    /**
     * Posted true when a reply is an HTTP 401 or carries the error flag (postStatus also treats
     * status code 1 this way). A successful SMS verification and reset post false.
     */
    private final MutableLiveData<Boolean> unauthorized = new MutableLiveData<>();
    /**
     * The meaning is inverted: true after a request failed with an IOException, false after any
     * reply arrived. isNetworkAvailable exposes the negation.
     */
    private final MutableLiveData<Boolean> networkConnectivity = new MutableLiveData<>();
    /**
     * Posted true only by a successful SMS verification in this class.
     */
    private final MutableLiveData<Boolean> loggedIn = new MutableLiveData<>();
    /**
     * True while refresh is clearing the cache. isRefreshing treats the null held before the first
     * refresh as false.
     */
    private final MutableLiveData<Boolean> syncing = new MutableLiveData<>();
    /**
     * UI flags that callers set and observe. They are posted, so the setters may run on any
     * thread.
     */
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private final MutableLiveData<Boolean> visible = new MutableLiveData<>();
    private final MutableLiveData<Boolean> cashEnabled = new MutableLiveData<>();
    /**
     * The receipt of the latest sale or cancellation, set to null by the pre-order path. It is
     * posted, so observers receive it on the main thread.
     */
    private final MutableLiveData<Receipt> receipt = new MutableLiveData<>();
    /**
     * The academy picked in the student flow. Only setSelectedAcademy changes it; nothing is
     * fetched.
     */
    private final MutableLiveData<University> university = new MutableLiveData<>();

    /**
     * The pending card write: its token, type and contract id. Set by saveTransaction and by the
     * purchase, renewal and cancellation paths, cleared by reset.
     */
    @Nullable
    private TransactionRecord transactionRecord;
    /**
     * The kiosk from the last successful loadKiosk reply. It is kept when a later request fails
     * and cleared by reset.
     */
    @Nullable
    private Kiosk kiosk;
    private String selectedOperator;
    /**
     * Language code sent with the agency request; the device locale's language is used while this
     * is null.
     */
    private String language;
    private BooleanCallback callback;
    private int selectedIndex;
    private boolean prePaidMode;
    /**
     * Backs isReady; only setEnabled changes it.
     */
    private boolean enabled;

    public DataRepository(HODatabase database, AppExecutors executors, EvmeTecClient restClient,
                          CacheManager cacheManager, AppLaunchConfig launchConfig, Context context,
                          DashClient dashClient) {
        this.database = database;
        this.executors = executors;
        this.restClient = restClient;
        this.cacheManager = cacheManager;
        this.launchConfig = launchConfig;
        this.context = context;
        this.dashClient = dashClient;
        // The delegates are built last, so every final field is already set when they receive this
        // instance.
        this.prepaidRepository = new PrepaidRepositoryImpl(context, this);
        this.cardRepository = new CardRepositoryImpl(context, this);
        this.ravkavRepository = new RavkavRepositoryImpl(context, this);
    }

    // ---- login (Dash) ----

    /**
     * Asks Dash to send an SMS code. enabled is true for status 0; level carries the status, 1
     * meaning too many attempts. A failed or unreadable reply posts level -1.
     */
    @Override
    public LiveData<OptionState> requestSmsCode(@NonNull String countryCode, @NonNull String phone) {
        Log.i(TAG, "requestSmsCode");
        final MutableLiveData<OptionState> data = new MutableLiveData<>();
        executors.networkIO().execute(() -> {
            OptionState state = new OptionState();
            try {
                Response<ErrorResponse> response = dashClient.dashApi.createUser(
                        new DashPhone(phone, HORavKavSdk.getInstance().getClientKey(), countryCode)).execute();
                // A reply arrived, so the network counts as up whatever the status says.
                networkConnectivity.postValue(false);
                // Worked cases: status 0 gives level 0 and enabled true; status 1 gives level 1
                // and enabled false. An unsuccessful HTTP code, an empty body or a body without
                // status falls under -1, the same as an IOException.
                if (response.isSuccessful() && response.body() != null && response.body().status != null) {
                    state.level = response.body().status.errorCode;
                    state.enabled = state.level == 0;
                } else {
                    state.level = -1;
                }
            } catch (IOException e) {
                Log.w(TAG, "requestSmsCode", e);
                networkConnectivity.postValue(true);
                state.level = -1;
            }
            data.postValue(state);
        });
        return data;
    }

    /**
     * Exchanges the SMS code for credentials. On status 0 they are stored and set on both clients;
     * count carries the status, 1 meaning a wrong code.
     */
    @Override
    public LiveData<FlagAndCount> verifySmsCode(@NonNull String countryCode, @NonNull String phone, @NonNull String code) {
        Log.i(TAG, "verifySmsCode");
        final MutableLiveData<FlagAndCount> data = new MutableLiveData<>();
        executors.networkIO().execute(() -> {
            FlagAndCount result = new FlagAndCount();
            try {
                Response<AuthPayload> response = dashClient.dashApi.createToken(new DashTokenParameters(
                        phone, countryCode, code, HORavKavSdk.getInstance().getClientKey())).execute();
                networkConnectivity.postValue(false);
                if (response.isSuccessful() && response.body() != null && response.body().status != null) {
                    // The status lands in count for every readable reply. Credentials are stored
                    // only when the status is 0 and data is present, so status 0 without data
                    // leaves enabled false.
                    result.count = response.body().status.errorCode;
                    if (result.count == 0 && response.body().data != null) {
                        // Credentials are saved before loggedIn is posted, so observers reacting
                        // to the login find them stored.
                        HORavKavSdk.getInstance().saveCredentials(response.body().data.token, response.body().data.userSecret, phone);
                        loggedIn.postValue(true);
                        // Clears an earlier 401 flag so the UI stops asking for a login.
                        unauthorized.postValue(false);
                        result.enabled = true;
                    }
                } else {
                    result.count = -1;
                }
            } catch (IOException e) {
                Log.w(TAG, "verifySmsCode", e);
                result.count = -1;
            }
            data.postValue(result);
        });
        return data;
    }

    @Override
    public MutableLiveData<Boolean> getUnauthorized() {
        return unauthorized;
    }

    /**
     * Forgets the purchase state; the login and the catalogue loaded after it stay (the main
     * screen resets on every start).
     */
    @Override
    public void reset() {
        Log.i(TAG, "reset");
        transactionRecord = null;
        kiosk = null;
        ravkavRepository.clearStudentData();
        unauthorized.postValue(false);
    }

    @Override
    public String getUserName() {
        try {
            // Returns null instead of failing when SecureStorage throws.
            return SecureStorage.getInstance(context).getUserIdentifier();
        } catch (SecureStorageException e) {
            return null;
        }
    }

    // ---- components ----

    @Override
    public AppExecutors getExecutors() {
        return executors;
    }

    @Override
    public HODatabase getDatabase() {
        return database;
    }

    @Override
    public EvmeTecClient getNetwork() {
        return restClient;
    }

    @Override
    public void setApiService(EvmeTecApi service) {
        // Replaces the API on the shared client, so every later call through restClient, and
        // anything that reads getNetwork, uses the new service.
        restClient.api = service;
    }

    @Override
    public Environment getEnvironment() {
        return launchConfig.getEnvironment();
    }

    @Override
    public LiveData<Boolean> observeReady() {
        final MutableLiveData<Boolean> ready = new MutableLiveData<>();
        executors.diskIO().execute(() -> {
            // Opening the writable database makes Room create or migrate it on the disk thread.
            // ready is posted only after that, and never if it throws.
            database.getOpenHelper().getWritableDatabase();
            ready.postValue(true);
        });
        return ready;
    }

    /**
     * The RavKav loader's test option hands coupon lookups to the mock decorator.
     */
    @Override
    public EvmeTecRepository getRepository() {
        if (mockRepository == null) {
            mockRepository = new MockDataRepository(this);
        }
        return mockRepository;
    }

    @Override
    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public void setHost(String host) {
        // Mutates the Environment from the launch config; getReaderTag reads hostOverride on every
        // call, so the next card write uses the new host.
        getEnvironment().hostOverride = host;
    }

    @Override
    public void setCallback(BooleanCallback callback) {
        this.callback = callback;
    }

    /**
     * The SAM host the card write talks to: the environment's host override, or its host.
     */
    @Override
    public String getReaderTag() {
        Environment environment = getEnvironment();
        // The override is returned as given. Only the host branch gets the protocol prefix.
        return environment.hostOverride != null ? environment.hostOverride : environment.protocol + environment.host;
    }

    @Override
    public boolean isAlternate() {
        return getEnvironment().testMode;
    }

    @Override
    public String getDefaultPosName() {
        return getEnvironment().host;
    }

    @Override
    public boolean isPayboxTransaction() {
        // Any stored paybox details mark the purchase as a paybox one; purchase sends this flag
        // with the buy request.
        return cacheManager.getPayBoxDetails() != null;
    }

    @Override
    public void runWhenReady(Context context, Runnable action) {
        // The context argument is ignored; the action is simply queued on the disk-I/O executor.
        executors.diskIO().execute(action);
    }

    @Override
    public void runWhenLoaded(Context context, Runnable action) {
        // As with runWhenReady, the context is ignored; the action goes to the network executor.
        executors.networkIO().execute(action);
    }

    // ---- flags ----

    @Override
    public MutableLiveData<Boolean> getNetworkConnectivity() {
        return networkConnectivity;
    }

    @Override
    public LiveData<Boolean> isNetworkAvailable() {
        // Emits only after networkConnectivity holds a value, so observers see nothing until the
        // first request finishes.
        return Transformations.map(networkConnectivity, failed -> !failed);
    }

    @Override
    public LiveData<Boolean> isLoading() {
        return loading;
    }

    @Override
    public void setLoading(boolean value) {
        // postValue lets any thread set the flag; when several posts come in quick succession,
        // only the last reaches observers.
        loading.postValue(value);
    }

    @Override
    public LiveData<Boolean> isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean value) {
        visible.postValue(value);
    }

    @Override
    public void setEnabled(boolean value) {
        enabled = value;
    }

    @Override
    public boolean isReady() {
        return enabled;
    }

    @Override
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public void setSelectedOperator(String code) {
        selectedOperator = code;
    }

    @Override
    public LiveData<Boolean> getCashEnabled() {
        return cashEnabled;
    }

    @Override
    public void setCashEnabled(boolean enabled) {
        cashEnabled.postValue(enabled);
    }

    @Override
    public boolean isPrePaidMode() {
        return prePaidMode;
    }

    @Override
    public void setPosMode(boolean prePaidMode) {
        this.prePaidMode = prePaidMode;
    }

    @Override
    public boolean isPosDevice() {
        return BluePOSWrapperAbs.isTopwiseDevice();
    }

    @Override
    public boolean hasNfc() {
        // A system-feature check only: it tells that the NFC hardware exists, not that NFC is
        // switched on.
        return context.getPackageManager().hasSystemFeature("android.hardware.nfc");
    }

    @Override
    public boolean isRefreshing() {
        // Boolean.TRUE.equals makes a null value, before the first refresh, count as not
        // refreshing.
        return Boolean.TRUE.equals(syncing.getValue());
    }

    @Override
    public LiveData<Boolean> getLoggedIn() {
        return loggedIn;
    }

    @Override
    public LiveData<Boolean> getSyncing() {
        return syncing;
    }

    @Override
    public LiveData<Boolean> getKioskStatus() {
        // Each call starts a new kiosk request through getKiosk. The result is false when no kiosk
        // was ever loaded or the kiosk is inactive.
        return Transformations.map(getKiosk(), value -> value != null && value.isActive());
    }

    @Override
    public void logEvent(Placeholder event) {
        // This overload and the StringWrapper one only log; only the AnalyticEvent overload
        // forwards the event.
        Log.i(TAG, "logEvent");
    }

    @Override
    public void logEvent(StringWrapper event) {
        Log.i(TAG, "logEvent");
    }

    @Override
    public void logEvent(HOAnalyticManager.AnalyticEvent event) {
        HOAnalyticManager.getInstance().track(context, event);
    }

    // ---- transaction ----

    @Override
    public void saveTransaction(TransactionRecord record) {
        // Replaces any pending record; the write steps and fetchContractForWrite read whichever
        // record was stored last.
        transactionRecord = record;
    }

    @Override
    public TransactionRecord getEntitlement() {
        return transactionRecord;
    }

    /**
     * Opens the write session for the stored top-up token; true once the SAM server opened it.
     */
    @Override
    public LiveData<Boolean> openRavkavTransaction() {
        final MutableLiveData<Boolean> data = new MutableLiveData<>();
        executors.networkIO().execute(() -> {
            // Without a stored record there is no token to open, so false is posted at once.
            if (transactionRecord == null) {
                data.postValue(false);
                return;
            }
            try {
                // retryOpenTransaction either returns, meaning the SAM host from getReaderTag
                // opened the session, or throws TransactionException, which maps to false.
                TransactionHelper.retryOpenTransaction(transactionRecord.type, getReaderTag(), transactionRecord.token, 3);
                data.postValue(true);
            } catch (TransactionHelper.TransactionException e) {
                Log.w(TAG, "openRavkavTransaction", e);
                data.postValue(false);
            }
        });
        return data;
    }

    /**
     * Reports the written card's result for the stored top-up token.
     */
    @Override
    public void sendChargingStatus(int status, Integer valueStatus) {
        // Nothing is sent when no write is pending.
        if (transactionRecord == null) {
            Log.w(TAG, "sendChargingStatus transactionRecord == null");
            return;
        }
        // The token is read now, on the caller's thread, so a reset before the queued request runs
        // cannot take it away from the request.
        final String token = transactionRecord.token;
        executors.networkIO().execute(() -> postStatus(restClient.api.getRavKavChargingState(
                new ChargingStatusRequestBody(token, status, valueStatus, HORavKavSdk.getInstance().getClientKey()))));
    }

    @Override
    public void completePreOrder(String preOrderId) {
        PreOrderStatus body = new PreOrderStatus();
        body.preOrderId = preOrderId;
        // The pre-order status id is the charging status's SUCCESS code, sent as text.
        body.preOrderStatusId = String.valueOf(ChargingStatusRequestBody.ChargingStatus.SUCCESS.getCode());
        executors.networkIO().execute(() -> postStatus(restClient.api.getPreOrderStatus(body)));
    }

    /**
     * Handles the reply of a status report by acting only on login state and connectivity; every
     * other status in the reply is dropped.
     */
    private void postStatus(retrofit2.Call<StatusEnvelope> call) {
        try {
            Response<StatusEnvelope> response = call.execute();
            networkConnectivity.postValue(false);
            // Either an HTTP 401 or status code 1 in the body counts as logged out.
            if (response.code() == 401 || (response.body() != null && response.body().status != null
                    && response.body().status.errorCode == 1)) {
                unauthorized.postValue(true);
            }
        } catch (IOException e) {
            Log.w(TAG, "postStatus", e);
            networkConnectivity.postValue(true);
        }
    }

    @Override
    public void clearPendingRequest() {
        // Writes a bare contracts.json entry with no timestamps set here. While that entry exists,
        // loadContractsIfMissing skips the catalogue download.
        executors.diskIO().execute(() -> database.cacheDao().insert(new CacheEntry("contracts.json")));
    }

    // ---- purchases ----

    @Override
    public LiveData<StatusInfo> addCreditCard(CardDetails cardDetails) {
        // The card and cash purchase calls down to getCreditCards pass unchanged to the prepaid
        // delegate.
        return prepaidRepository.addCreditCard(cardDetails);
    }

    @Override
    public BigDecimal calculateFare(int zone, long cardSerial) {
        return prepaidRepository.calculateFare(zone, cardSerial);
    }

    @Override
    public void saveContractBundle(ContractBundle bundle) {
        prepaidRepository.saveContractBundle(bundle);
    }

    @Override
    public LiveData<ArrayList<Coupon>> fetchCoupons(long cardSerial) {
        return prepaidRepository.fetchCoupons(cardSerial);
    }

    @Override
    public LiveData<Boolean> deleteCard(@NonNull String id) {
        return prepaidRepository.deleteCard(id);
    }

    @Override
    public LiveData<Boolean> setDefaultCard(@NonNull String id) {
        return prepaidRepository.setDefaultCard(id);
    }

    @Override
    public LiveData<ResultData> postCardPurchase(CardExpiry expiryDetails) {
        return prepaidRepository.postCardPurchase(expiryDetails);
    }

    @Override
    public LiveData<ResultData> purchaseContract(ContractSummary summary) {
        return prepaidRepository.purchaseContract(summary);
    }

    @Override
    public LiveData<ContractList> getCreditCards() {
        return prepaidRepository.getCreditCards();
    }

    /**
     * Buys a contract without card or cash data (a coupon purchase): top-up token, transaction
     * record, open transaction, receipt. code 0 ok, 2 bad reply, 3 open failed, 11 not sold.
     */
    @Override
    public LiveData<ResultData> purchase(ContractPurchase args) {
        final MutableLiveData<ResultData> data = new MutableLiveData<>();
        executors.networkIO().execute(() -> {
            ResultData result = new ResultData();
            // The contract id, card number, payment count and paybox flag are always sent; the
            // coupon, the profile and the start date are sent only when they apply.
            BuyContractRequestBody.Builder builder = new BuyContractRequestBody.Builder()
                    .setContractId(args.contract.getId())
                    .setCardSerial(args.getCardNumber())
                    .setNumberOfPayments(args.paymentCount)
                    .setPayboxTransaction(isPayboxTransaction());
            if (args.usesCoupon) {
                // The institute code is sent only with usesCoupon, but it is copied into the
                // receipt below either way.
                builder.setCouponInstituteCode(args.couponInstituteCode);
            }
            if (isStudentMode()) {
                // In student mode the academic profile held by the student delegate is attached.
                builder.setProfile(getProfile());
            }
            // A startTime of 0 or less leaves the start date out of the request.
            if (args.startTime > 0) {
                builder.setStartDate(args.startTime);
            }
            try {
                Response<ConfigResponse> response = restClient.api.buyContract(builder.build()).execute();
                networkConnectivity.postValue(false);
                // On a 401 or an error flag nothing is posted, so the returned LiveData never gets
                // a value; callers also need to watch unauthorized.
                if (response.code() == 401 || Converter.hasError(response.body())) {
                    unauthorized.postValue(true);
                    return;
                }
                if (response.body() == null || response.body().status == null) {
                    result.code = 2;
                } else if (response.body().status.errorCode == 0 && response.body().data != null) {
                    // Student mode picks both the record's type and the write type passed to the
                    // open.
                    int type = isStudentMode() ? TransactionRecord.TYPE_STUDENT : TransactionRecord.TYPE_REGULAR;
                    // The record holds the top-up token, the type, the contract id, and 13 for a
                    // coupon purchase or 1 otherwise. It is stored before the open is tried, so it
                    // stays stored even when the open fails.
                    saveTransaction(new TransactionRecord(response.body().data.topupToken, type,
                            args.contract.getId(), args.usesCoupon ? 13 : 1));
                    // A TransactionException here skips the receipt and ends as code 3.
                    TransactionHelper.retryOpenTransaction(type, getReaderTag(), response.body().data.topupToken, 3);
                    // The receipt, as the card sale's: the contract, the card, the coupon paying it.
                    CardExpiry sale = new CardExpiry();
                    sale.contract = args.contract;
                    sale.paymentCount = args.paymentCount;
                    sale.couponInstituteCode = args.couponInstituteCode;
                    sale.monthlyFlexible = args.monthlyFlexible;
                    sale.startTime = args.startTime;
                    sale.setCardNumber(args.getCardNumber());
                    // The sale is recorded only after the open succeeded, together with the
                    // operatorId from the reply.
                    prepaidRepository.recordCreditCardPurchase(sale, null, response.body().data.operatorId);
                } else {
                    // topupToken's statuses as CardRepositoryImpl.createRavkavChargeToken reads them.
                    int status = response.body().status.errorCode;
                    String message = response.body().status.errorMsg;
                    // Worked cases: status 46 stays 46; status 4, 5, 25, 26 or 27 becomes 5;
                    // status 2 whose message holds the not-sold text becomes 11; any other status,
                    // such as 3 or 28, becomes 2.
                    result.code = status == 46 ? 46 : status == 4 || status == 5 || (status >= 25 && status <= 27) ? 5
                            : status == 2 && message != null && message.contains("contract was not found or is not sold") ? 11 : 2;
                    // The server's message and raw status are kept as well, so status 26 gives
                    // code 5 with detail 26.
                    result.message = message;
                    result.detail = status;
                }
            } catch (IOException e) {
                // A network failure reports code 2, like a bad reply, with the exception's
                // message.
                networkConnectivity.postValue(true);
                result.code = 2;
                result.message = e.getMessage();
            } catch (TransactionHelper.TransactionException e) {
                result.code = 3;
                result.message = e.getMessage();
            }
            data.postValue(result);
        });
        return data;
    }

    @Override
    public LiveData<ResultData> postContractPurchase(ContractPurchase args) {
        // Same as purchase; there is no separate path.
        return purchase(args);
    }

    /**
     * Writes a pre-ordered contract: its paid token is stored and the transaction opened.
     */
    @Override
    public LiveData<ResultData> purchasePreOrder(ItemHolder<Card> item) {
        final MutableLiveData<ResultData> data = new MutableLiveData<>();
        executors.networkIO().execute(() -> {
            saveReceipt(null); // paid before, it has no receipt here: none of an earlier sale prints
            ResultData result = new ResultData();
            Card card = item.item;
            int type = isStudentMode() ? TransactionRecord.TYPE_STUDENT : TransactionRecord.TYPE_REGULAR;
            // The card's contentId serves as the top-up token. Its number goes through
            // Integer.parseInt, so it must hold decimal text.
            saveTransaction(new TransactionRecord(card.contentId, type, Integer.parseInt(card.number)));
            try {
                // On failure the record stays stored and code 3 is posted; on success the result
                // is posted as it was created.
                TransactionHelper.retryOpenTransaction(type, getReaderTag(), card.contentId, 3);
            } catch (TransactionHelper.TransactionException e) {
                result.code = 3;
                result.message = e.getMessage();
            }
            data.postValue(result);
        });
        return data;
    }

    @Override
    public LiveData<List<KeyValue>> getPrepaidContracts() {
        // The prepaid contract, balance, station and card-number calls down to checkRavkavNumber
        // pass unchanged to the card delegate.
        return cardRepository.getPrepaidContracts();
    }

    @Override
    public LiveData<KeyValue> getPrepaidBalance() {
        return cardRepository.getPrepaidBalance();
    }

    @Override
    public LiveData<RouteState> getPrePaidStatus() {
        return cardRepository.getPrePaidStatus();
    }

    @Override
    public LiveData<PrePaidStations> getPrepaidStations(Context context) {
        return cardRepository.getPrepaidStations(context);
    }

    @Override
    public LiveData<ResultData> purchaseContract(TransferRecord info) {
        return cardRepository.purchaseContract(info);
    }

    @Override
    public void setSelectedCard(KeyValue value) {
        cardRepository.setSelectedCard(value);
    }

    @Override
    public LiveData<Boolean> removeCard(String cardId) {
        return cardRepository.removeCard(cardId);
    }

    @Override
    public LiveData<CountedState> checkRavkavNumber(String cardSerial) {
        return cardRepository.checkRavkavNumber(cardSerial);
    }

    // ---- student ----

    @Override
    public boolean isStudentMode() {
        // The student-mode calls down to uploadFile pass unchanged to the student delegate, which
        // holds the mode and the profile.
        return ravkavRepository.isStudentMode();
    }

    @Override
    public AcademicProfile getProfile() {
        return ravkavRepository.getProfile();
    }

    @Override
    public void clearStudentData() {
        ravkavRepository.clearStudentData();
    }

    @Override
    public LiveData<DocumentUrls> fetchUploadLinks(long tagId, String schoolYear) {
        return ravkavRepository.fetchUploadLinks(tagId, schoolYear);
    }

    @Override
    public void saveStudentProfile(AcademicProfile profile) {
        ravkavRepository.saveStudentProfile(profile);
    }

    @Override
    public LiveData<TopupParameters> getRavkavParameters() {
        return ravkavRepository.getRavkavParameters();
    }

    @Override
    public LiveData<Boolean> uploadFile(String url, String document, String relativeDocumentPath) {
        return ravkavRepository.uploadFile(url, document, relativeDocumentPath);
    }

    @Override
    public LiveData<University> fetchSelectedAcademy() {
        // Returns the same shared LiveData on every call; no request is made.
        return university;
    }

    @Override
    public void setSelectedAcademy(University data) {
        university.postValue(data);
    }

    /**
     * Student renewal is offered while the school year of the top-up parameters has not been
     * renewed on this card, i.e. when a student profile can be sent.
     */
    @Override
    public LiveData<Boolean> getStudentRenewalOption() {
        // Null parameters or a null academicSchoolYear give false.
        return Transformations.map(getRavkavParameters(), parameters -> parameters != null && parameters.academicSchoolYear != null);
    }

    /**
     * The directory the student documents of one card are written to before upload.
     */
    @Override
    public String getCardCacheDir(long cardSerial) {
        // Example: serial 12345 gives the 12345 folder under the app cache directory, plus a
        // trailing slash so callers can append a file name. mkdirs creates the folder when needed
        // and leaves an existing one as it is.
        File dir = new File(context.getCacheDir(), String.valueOf(cardSerial));
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    // ---- card dates ----

    @Override
    public boolean shouldHighlightExpiry(Date date) {
        // A null date gives false; a date equal to now is not highlighted.
        return date != null && date.before(new Date());
    }

    /**
     * True when the card expires within the top-up parameters' alert window (alertDaysToRenew) or
     * expired within their renewal window (expiredDaysToRenew).
     */
    @Override
    public boolean shouldWarnCardExpiry(Date date, TopupParameters parameters) {
        if (date == null) {
            return false;
        }
        Calendar limit = Calendar.getInstance();
        // Worked case: alertDaysToRenew "30" and expiredDaysToRenew "10" give the window from ten
        // days ago to thirty days ahead, both ends excluded. Both strings must be decimal
        // integers, or parseInt throws.
        limit.add(Calendar.DATE, Integer.parseInt(parameters.alertDaysToRenew));
        Calendar expired = Calendar.getInstance();
        expired.add(Calendar.DATE, -Integer.parseInt(parameters.expiredDaysToRenew));
        return date.after(expired.getTime()) && date.before(limit.getTime());
    }

    /**
     * A monthly pass is due for renewal in the last week of its validity (the snackbar names its
     * end date).
     */
    @Override
    public boolean isMonthlyRenewalDue(TransferContract data) {
        long now = System.currentTimeMillis();
        // Only contracts that ContractAdapter.isMonthlyPass accepts for their ettA and ettB count.
        // The week is 7L * 24 * 60 * 60 * 1000 = 604,800,000 ms, computed in long to match
        // endDate. A pass ending at T is due when now lies in [T - 604,800,000, T], both ends
        // included, and no longer after T.
        return ContractAdapter.isMonthlyPass(data.ettA, data.ettB) && now <= data.endDate
                && now >= data.endDate - 7L * 24 * 60 * 60 * 1000;
    }

    @Override
    public LiveData<Boolean> requestCardRenewal(long cardSerial) {
        final MutableLiveData<Boolean> data = new MutableLiveData<>();
        executors.networkIO().execute(() -> {
            try {
                Response<ConfigResponse> response = restClient.api.extendRavKav(
                        new co.evmetec.sdk.network.v1.requests.ExtendRavkavRequestBody(cardSerial)).execute();
                networkConnectivity.postValue(false);
                // On a 401 or an error flag nothing is posted to data, as in purchase.
                if (response.code() == 401 || Converter.hasError(response.body())) {
                    unauthorized.postValue(true);
                    return;
                }
                // Success needs status 0 and data present; any other reply posts false without
                // storing a record.
                boolean ok = response.body() != null && response.body().status != null
                        && response.body().status.errorCode == 0 && response.body().data != null;
                if (ok) {
                    // The renewal record uses PERSONALIZED as its type and 0 as its last argument,
                    // and the write opens with the same type. If the open throws, false is posted
                    // but the record stays stored.
                    saveTransaction(new TransactionRecord(response.body().data.topupToken,
                            TransactionRecord.PERSONALIZED, 0));
                    TransactionHelper.retryOpenTransaction(TransactionRecord.PERSONALIZED, getReaderTag(),
                            response.body().data.topupToken, 3);
                }
                data.postValue(ok);
            } catch (IOException e) {
                networkConnectivity.postValue(true);
                data.postValue(false);
            } catch (TransactionHelper.TransactionException e) {
                data.postValue(false);
            }
        });
        return data;
    }

    // ---- server reads ----

    @Override
    public LiveData<Kiosk> getKiosk() {
        final MutableLiveData<Kiosk> data = new MutableLiveData<>();
        // Each call starts its own request; there is no shared or cached LiveData.
        executors.networkIO().execute(() -> data.postValue(loadKiosk()));
        return data;
    }

    /**
     * Blocking: the server's kiosk, kept for the receipts' point of sale; the kept one if the
     * request fails.
     */
    private Kiosk loadKiosk() {
        try {
            Response<KioskResponse> response = restClient.api.getKiosk().execute();
            networkConnectivity.postValue(false);
            // A 401 or an error flag leaves the kept kiosk unchanged.
            if (response.code() == 401 || Converter.hasError(response.body())) {
                unauthorized.postValue(true);
            } else if (response.body() != null && response.body().data != null) {
                kiosk = response.body().data.kiosk;
            }
        } catch (IOException e) {
            networkConnectivity.postValue(true);
        }
        // The kept kiosk is returned in every case; it is null if no request has succeeded since
        // construction or the last reset.
        return kiosk;
    }

    @Override
    @Nullable
    public Kiosk getSelectedCard() {
        // Makes no request: returns the kiosk last kept by loadKiosk, whose POS name the receipts
        // use.
        return kiosk;
    }

    @Override
    public LiveData<ArrayList<Card>> fetchCards(long cardSerial) {
        final MutableLiveData<ArrayList<Card>> data = new MutableLiveData<>();
        executors.networkIO().execute(() -> {
            try {
                Response<PreordersResponse> response = restClient.api.getPreOrderContract(cardSerial).execute();
                networkConnectivity.postValue(false);
                if (response.code() == 401 || Converter.hasError(response.body())) {
                    unauthorized.postValue(true);
                    return;
                }
                // The pre-orders for the given card serial, or an empty list when data is missing.
                // A network failure also posts an empty list, while a 401 posts nothing.
                data.postValue(response.body() != null && response.body().data != null
                        ? response.body().data.preorders : new ArrayList<>());
            } catch (IOException e) {
                networkConnectivity.postValue(true);
                data.postValue(new ArrayList<>());
            }
        });
        return data;
    }

    /**
     * Agencies from Dash; they are also kept in the operators table for receipts.
     */
    @Override
    public LiveData<AuthResponse> fetchAgency() {
        final MutableLiveData<AuthResponse> data = new MutableLiveData<>();
        executors.networkIO().execute(() -> {
            try {
                Response<AuthResponse> response = dashClient.dashApi.getAgencies(
                        language != null ? language : Locale.getDefault().getLanguage()).execute();
                networkConnectivity.postValue(false);
                if (response.body() != null && response.body().data != null && response.body().data.agencies != null) {
                    // The operators are written on the network thread before the body is posted,
                    // so they are in the table when observers get the reply.
                    database.operatorDao().insertOperators(Converter.toOperators(response.body().data.agencies));
                }
                // The body is posted whatever the HTTP status; a reply without a body posts null.
                data.postValue(response.body());
            } catch (IOException e) {
                networkConnectivity.postValue(true);
                data.postValue(null);
            }
        });
        return data;
    }

    @Override
    public LiveData<ReformAreasResponse> fetchReformAreas(int contractId) {
        final MutableLiveData<ReformAreasResponse> data = new MutableLiveData<>();
        executors.networkIO().execute(() -> {
            try {
                Response<RegistrationResponse> response = restClient.api.getReformAreas(contractId).execute();
                networkConnectivity.postValue(false);
                // There is no 401 check here: a reply without a body posts null, just as an
                // IOException does.
                data.postValue(response.body() != null ? response.body().data : null);
            } catch (IOException e) {
                networkConnectivity.postValue(true);
                data.postValue(null);
            }
        });
        return data;
    }

    /**
     * code 0 cancelled, 1 refused with the server's message, 5 the write service failed to open.
     */
    @Override
    public LiveData<ProfileInfo> cancelContract(CancelContractV1 request) {
        final MutableLiveData<ProfileInfo> data = new MutableLiveData<>();
        executors.networkIO().execute(() -> {
            ProfileInfo result = new ProfileInfo();
            try {
                Response<TopupChargeResponse> response = restClient.api.cancelContract(request).execute();
                networkConnectivity.postValue(false);
                // A non-zero status or any missing part counts as a refusal with status 1. The
                // message is taken only when a status exists.
                if (response.body() == null || response.body().status == null || response.body().status.errorCode != 0
                        || response.body().data == null) {
                    result.status = 1;
                    result.message = response.body() != null && response.body().status != null
                            ? response.body().status.errorMsg : null;
                } else {
                    // Type 9 is used both for the stored record and for the open. The record is
                    // stored first, so it stays when the open throws and status 5 is posted.
                    saveTransaction(new TransactionRecord(response.body().data.topupToken, 9, 0));
                    TransactionHelper.retryOpenTransaction(9, getReaderTag(), response.body().data.topupToken, 3);
                    // The cancellation receipt printed once the card is written: card, time, refund.
                    Kiosk cached = getSelectedCard() != null ? getSelectedCard() : loadKiosk();
                    saveReceipt(new Receipt.ReceiptBuilder(context).setCancelled(true).setPosName(cached != null && cached.getPosName() != null
                            ? cached.getPosName() : getDefaultPosName())
                            .setRavKavNumber(String.valueOf(request.ravkavNumber))
                            .setDate(org.threeten.bp.ZonedDateTime.now().format(org.threeten.bp.format.DateTimeFormatter
                                    .ofLocalizedDateTime(org.threeten.bp.format.FormatStyle.SHORT)))
                            .setPrice(co.evmetec.sdk.CurrencyFormatter.formatCurrency(response.body().data.amount, "ILS")).build());
                }
            } catch (IOException e) {
                networkConnectivity.postValue(true);
                // A network failure is reported as status 1 with no message.
                result.status = 1;
            } catch (TransactionHelper.TransactionException e) {
                result.status = 5;
            }
            data.postValue(result);
        });
        return data;
    }

    /**
     * Purchase history rows as sync states; tag selects the payment type, null for all.
     */
    @Override
    public LiveData<List<SyncState>> getSyncStates(String tag) {
        final MutableLiveData<List<SyncState>> data = new MutableLiveData<>();
        executors.networkIO().execute(() -> {
            List<SyncState> states = new ArrayList<>();
            try {
                // The whole history is fetched and filtered here, not on the server.
                Response<HistoryResponse> response = restClient.api.getPurchaseHistory().execute();
                networkConnectivity.postValue(false);
                if (response.code() == 401 || Converter.hasError(response.body())) {
                    unauthorized.postValue(true);
                } else if (response.body() != null && response.body().data != null && response.body().data.history != null) {
                    for (PurchaseHistory item : response.body().data.history) {
                        // With a tag, rows of any other purchase type are skipped; a null tag
                        // keeps every row.
                        if (tag != null && !tag.equals(item.getPurchaseType())) {
                            continue;
                        }
                        SyncState state = new SyncState();
                        state.value = item.getId();
                        state.version = item.getRavkavNumber();
                        // A missing total price becomes 0.
                        state.ratio = item.getTotalPrice() != null ? item.getTotalPrice().doubleValue() : 0;
                        state.label = item.getEttbName();
                        state.tag = item.getPurchaseType();
                        state.source = item.getProduct();
                        state.hash = item.getLastDigits();
                        state.validUntil = item.getPurchaseDate();
                        states.add(state);
                    }
                }
            } catch (IOException e) {
                networkConnectivity.postValue(true);
            }
            // The list is posted in every case, so a failure or a 401 shows up as an empty list.
            data.postValue(states);
        });
        return data;
    }

    // ---- receipts ----

    @Override
    public LiveData<Receipt> getReceipt() {
        return receipt;
    }

    @Override
    public void saveReceipt(Receipt value) {
        // postValue means a receipt saved from a background thread reaches observers later;
        // passing null clears it.
        receipt.postValue(value);
    }

    @Override
    public Receipt getReceipt(SyncState state) {
        Kiosk cached = getSelectedCard();
        // The kept kiosk's POS name is used when there is one, otherwise the environment host; no
        // request is made.
        return Converter.toReceipt(context, state, cached != null && cached.getPosName() != null
                ? cached.getPosName() : getDefaultPosName());
    }

    @Override
    public LiveData<List<Pair<String, String>>> getSettingPairs(NameValue item) {
        // getNameValues posts a single time, so the mapping runs once. Example: an item whose
        // first is "contracts.json" keeps that one pair; a null item or a null first keeps every
        // pair.
        return Transformations.map(getNameValues(), values -> {
            List<Pair<String, String>> pairs = new ArrayList<>();
            if (values != null) {
                for (NameValue value : values) {
                    if (item == null || item.first == null || item.first.equals(value.first)) {
                        pairs.add(new Pair<>(value.first, value.second));
                    }
                }
            }
            return pairs;
        });
    }

    // ---- contracts (database) ----

    @Override
    public void refresh() {
        // syncing goes true at once and back to false after the delete on the disk thread. Because
        // the contracts.json entry is gone, the next catalogue read downloads again. The contract
        // tables themselves are left untouched.
        syncing.postValue(true);
        executors.diskIO().execute(() -> {
            database.cacheDao().deleteAll();
            syncing.postValue(false);
        });
    }

    @Override
    public LiveData<CacheEntry> fetchCacheEntry(String key) {
        // Room's observable query keeps emitting as the entry with this id changes.
        return database.cacheDao().observeById(key);
    }

    @Override
    public LiveData<CacheEntry> downloadFile(String key) {
        // The reload runs whatever key is asked for. The returned LiveData updates when
        // reloadContracts writes its contracts.json entry; any other key only shows what is
        // already stored.
        executors.networkIO().execute(this::reloadContracts);
        return fetchCacheEntry(key);
    }

    /**
     * The store and the card screens read the catalogue from the contracts tables: it is
     * downloaded when no "contracts.json" entry says it was (first use, or after refresh cleared
     * the cache).
     */
    private void loadContractsIfMissing() {
        // The lookup is a blocking Room read, so it runs on the network executor together with the
        // download rather than on the caller's thread.
        executors.networkIO().execute(() -> {
            if (database.cacheDao().findById("contracts.json") == null) {
                reloadContracts();
            }
        });
    }

    /**
     * The server's contract list into the contracts tables, in ContractDaoImpl's column pairing
     * (code = price, type = etta, price = ettb id, flags = ettb, zone = counter value, names =
     * operators, routeIds = cheaper profiles, attributes = metropolin, info = validity period),
     * then a fresh "contracts.json" cache entry.
     */
    private void reloadContracts() {
        try {
            // The device's manufacturer, model and product are sent with the request.
            Response<co.evmetec.sdk.network.v1.responses.PayResponse> response = restClient.api.getRavKavContracts(
                    android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.PRODUCT, 1).execute();
            networkConnectivity.postValue(false);
            // A reply without contracts leaves the tables and the cache entry as they were, so the
            // next check downloads again.
            if (response.body() == null || response.body().data == null || response.body().data.contracts == null) {
                return;
            }
            List<co.evmetec.sdk.database.entities.Contract> contracts = new ArrayList<>();
            Map<Integer, CustomerProfile> profiles = new HashMap<>();
            Map<Integer, co.evmetec.sdk.database.entities.PredefinedContract> predefined = new HashMap<>();
            Map<String, ContractType> types = new HashMap<>();
            for (co.evmetec.sdk.network.v1.Contract each : response.body().data.contracts) {
                co.evmetec.sdk.database.entities.Contract contract = new co.evmetec.sdk.database.entities.Contract();
                contract.id = each.id;
                contract.code = each.price;
                contract.active = each.isPermittedForAnonymous;
                contract.type = each.ettaId;
                contract.price = each.ettbId;
                contract.flags = each.ettb;
                contract.zone = each.counterValue;
                contract.names = each.operators;
                contract.routeIds = each.cheaperInProfiles;
                contract.attributes = each.metropolin;
                contract.priority = each.priority;
                contract.barcode = each.barcode;
                // A contract without a customer profile gets profile id 0, and a profile row with
                // a null name is written for id 0.
                int profileId = each.customerProfile != null ? each.customerProfile.id : 0;
                contract.customerId = profileId;
                // Profiles are keyed by id, so repeated ones collapse into one row, and the last
                // contract's name wins.
                profiles.put(profileId, new CustomerProfile(profileId, each.customerProfile != null ? each.customerProfile.name : null));
                if (each.predefinedContract != null) {
                    co.evmetec.sdk.database.entities.PredefinedContract category = new co.evmetec.sdk.database.entities.PredefinedContract();
                    category.id = each.predefinedContract.id;
                    category.name = each.predefinedContract.name;
                    category.comment = each.predefinedContract.comment;
                    category.operators = each.predefinedContract.operators;
                    category.reformAreas = each.predefinedContract.reformAreas;
                    // Categories are deduplicated by id the same way, with the last one seen kept.
                    predefined.put(category.id, category);
                    contract.predefinedContractId = category.id;
                }
                // A contract without a validity period counts as active for its type.
                boolean active = each.validityPeriod == null || each.validityPeriod.isActive;
                if (each.validityPeriod != null) {
                    contract.info = new co.evmetec.sdk.database.entities.ContractInfo();
                    contract.info.isEnabled = each.validityPeriod.isActive;
                    contract.info.note = each.validityPeriod.validityStartDate;
                    contract.info.extra = each.validityPeriod.validityEndDate;
                }
                ContractType type = new ContractType(each.ettaId, each.ettbId, profileId, active, each.isPermittedForAnonymous);
                ContractType known = types.get(type.code);
                if (known != null) {
                    // Contracts sharing a type code merge their flags with OR. For example, if one
                    // of two contracts with the same code is active, the stored type is active.
                    type.isActive |= known.isActive;
                    type.isPermittedForAnonymous |= known.isPermittedForAnonymous;
                }
                types.put(type.code, type);
                contracts.add(contract);
            }
            // The four tables are written in one Room transaction, so a failure rolls back all of
            // them together.
            database.runInTransaction(() -> {
                database.contractDao().insertCustomerProfiles(new ArrayList<>(profiles.values()));
                database.contractDao().insertContractCategories(new ArrayList<>(predefined.values()));
                database.contractDao().insertContractTypes(new ArrayList<>(types.values()));
                database.contractDao().replaceContracts(contracts);
            });
            // The entry is written only after the transaction, so a failed write leaves no entry
            // and the next check retries the download. Both timestamps get the same current time.
            CacheEntry entry = new CacheEntry("contracts.json");
            entry.createdAt = entry.updatedAt = System.currentTimeMillis();
            database.cacheDao().insert(entry);
        } catch (IOException e) {
            Log.w(TAG, "reloadContracts", e);
            networkConnectivity.postValue(true);
        }
    }

    @Override
    public LiveData<List<ContractDetails>> getAllContracts() {
        // These lookups down to getContractsByEtts are plain Room observers; unlike the profile
        // and type queries, they do not start a catalogue download.
        return database.contractDao().observeAllContracts();
    }

    @Override
    public LiveData<List<ContractDetails>> getContractsByEtt(int profileId, int etta) {
        return database.contractDao().observeContractsForCustomerByEtta(profileId, etta);
    }

    @Override
    public LiveData<List<ContractDetails>> getContractsByEtts(int profileId, int etta, int ettb) {
        return database.contractDao().observeContractsForCustomerByEttaAndEttb(profileId, etta, ettb);
    }

    @Override
    public LiveData<List<ContractDetails>> getContractsByProfile(int profileId, int cardSerial, boolean anonymous) {
        // With anonymous set, the global anonymous list is returned and the other arguments are
        // not used.
        return anonymous ? database.contractDao().observeGlobalAnonymousContracts()
                : database.contractDao().observeContractsForCustomerByEtta(profileId, cardSerial);
    }

    @Override
    public LiveData<List<ContractDetails>> getContractsForProfile(int profileId) {
        // Starts the background download when no contracts.json entry exists; the returned Room
        // LiveData updates once the tables are filled.
        loadContractsIfMissing();
        return database.contractDao().observeContractsForCustomerOrGlobal(profileId);
    }

    @Override
    public LiveData<List<ContractDetails>> getUserRelatedContracts(ArrayList<HORKProfileDate> items, int etta, int ettb, boolean addYear) {
        // The two profile ids come from the first two card profiles, picked by firstProfile and
        // secondProfile.
        return database.contractDao().observeContractsForCustomersByEttaAndEttb(firstProfile(items), secondProfile(items), etta, ettb);
    }

    @Override
    public LiveData<List<ContractDetails>> getContractsForDates(ArrayList<HORKProfileDate> items, int etta, boolean addYear) {
        return database.contractDao().observeContractsForCustomersByEtta(firstProfile(items), secondProfile(items), etta);
    }

    @Override
    public LiveData<List<ContractDetails>> getContractsForDisplay(LifecycleOwner owner, ArrayList<HORKProfileDate> items, boolean addYear) {
        loadContractsIfMissing();
        return database.contractDao().observeContractsForCustomersOrGlobal(firstProfile(items), secondProfile(items));
    }

    @Override
    public LiveData<List<ContractType>> getProfileContractTypes(ArrayList<HORKProfileDate> items, boolean addYear) {
        loadContractsIfMissing();
        return database.contractDao().observeContractTypesForCustomers(firstProfile(items), secondProfile(items));
    }

    @Override
    public LiveData<List<ContractType>> getAllContractTypes() {
        loadContractsIfMissing();
        return database.contractDao().observeAnonymousContractTypes();
    }

    private static int firstProfile(ArrayList<HORKProfileDate> items) {
        // A null or empty list gives id 0.
        return items != null && items.size() > 0 ? items.get(0).id : 0;
    }

    private static int secondProfile(ArrayList<HORKProfileDate> items) {
        // Examples: [5] gives 5 for both profiles, [5, 7] gives 5 and 7, and null gives 0 twice.
        // Items past the second are ignored.
        return items != null && items.size() > 1 ? items.get(1).id : firstProfile(items);
    }

    @Override
    public LiveData<ContractDetails> fetchContract(int contractId) {
        return database.contractDao().observeContractById(contractId);
    }

    @Override
    public LiveData<ContractDetails> fetchContractForWrite() {
        // With no pending write, contract id 0 is observed.
        return database.contractDao().observeContractById(transactionRecord != null ? transactionRecord.contractId : 0);
    }

    @Override
    public LiveData<List<CustomerProfile>> getCustomerProfiles() {
        // Observing profiles also starts the catalogue download when it is missing, since the
        // profiles come from it.
        loadContractsIfMissing();
        return database.customerProfileDao().observeAllCustomerProfiles();
    }

    /**
     * The stored reader support, each change once; while none is stored, the device's own
     * (NFC-A, or 9: none) is.
     */
    @Override
    public LiveData<NfcSupport> getNfcSupport() {
        MediatorLiveData<NfcSupport> support = new MediatorLiveData<>();
        // Room emits null while no row is stored. The device default is then written on the disk
        // thread, and Room's next emission carries it.
        support.addSource(database.nfcSupportDao().observeNfcSupport(), stored -> {
            if (stored == null) {
                NfcSupport device = new NfcSupport();
                // FLAG_READER_NFC_A when the device reports NFC or is a Topwise POS; 9 otherwise.
                device.setId(hasNfc() || isPosDevice() ? NfcAdapter.FLAG_READER_NFC_A : 9);
                executors.diskIO().execute(() -> database.nfcSupportDao().insertNfcSupport(device));
            } else if (support.getValue() == null || support.getValue().getId() != stored.getId()) {
                support.setValue(stored);
            }
        });
        return support;
    }

    @Override
    public LiveData<List<NamedIdItem>> getRavkavProfiles() {
        // Goes through getCustomerProfiles, so it also starts a missing catalogue download; a null
        // list maps to an empty one.
        return Transformations.map(getCustomerProfiles(), profiles -> {
            List<NamedIdItem> items = new ArrayList<>();
            if (profiles != null) {
                for (CustomerProfile profile : profiles) {
                    NamedIdItem item = new NamedIdItem();
                    item.id = profile.id;
                    item.name = profile.name;
                    items.add(item);
                }
            }
            return items;
        });
    }

    /**
     * Blocking read of the customer profiles; callers run it off the main thread.
     */
    @Override
    public List<NamedIdItem> getCardContracts() {
        List<NamedIdItem> items = new ArrayList<>();
        // A card's customer profile is 6 bits, so its ids run from 0 to 63, with gaps.
        for (int id = 0; id < 64; id++) {
            // Results come in ascending id order. Ids without a row are skipped, so the 64
            // blocking lookups may return fewer items.
            CustomerProfile profile = database.customerProfileDao().getCustomerProfileById(id);
            if (profile == null) {
                continue;
            }
            NamedIdItem item = new NamedIdItem();
            item.id = profile.id;
            item.name = profile.name;
            items.add(item);
        }
        return items;
    }

    @Override
    public LiveData<List<NameValue>> getNameValues() {
        final MutableLiveData<List<NameValue>> data = new MutableLiveData<>();
        // A one-shot read that is posted once and does not follow later cache changes. The list
        // holds one pair, contracts.json with its updatedAt as text, or nothing when no entry
        // exists.
        executors.diskIO().execute(() -> {
            List<NameValue> values = new ArrayList<>();
            CacheEntry entry = database.cacheDao().findById("contracts.json");
            if (entry != null) {
                values.add(new NameValue("contracts.json", String.valueOf(entry.updatedAt)));
            }
            data.postValue(values);
        });
        return data;
    }
}
