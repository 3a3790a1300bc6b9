/*
 * Runs the repository's RavKav card, pre-order and station requests on background executors and
 * hands results back through LiveData. Most public methods create a fresh MutableLiveData, queue a
 * blocking Retrofit call on the network executor and return at once; the worker later posts a
 * result, a null, or sometimes nothing. purchaseContract stores the purchase record in a field
 * that getPrePaidStatus and confirmPreOrder read later, so purchaseContract has to come first. The
 * station list is saved in the database with an expiry entry, and getPrepaidStations refetches it
 * only when that entry is missing or expired. Server status 1 or HTTP 401 raises the shared
 * unauthorized LiveData instead of a normal result.
 */
package co.evmetec.sdk.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.util.Log;

import co.evmetec.sdk.adapters.ContractAdapter;
import co.evmetec.sdk.database.entities.CacheEntry;
import co.evmetec.sdk.database.entities.KeyValue;
import co.evmetec.sdk.database.entities.PrePaidStations;
import co.evmetec.sdk.environment.AppLaunchConfig;
import co.evmetec.sdk.events.TrackEvent;
import co.evmetec.sdk.hravkav.ContractInfo;
import co.evmetec.sdk.network.v1.BuyContractRequestBody;
import co.evmetec.sdk.network.v1.models.RavKavCard;
import co.evmetec.sdk.network.v1.models.Station;
import co.evmetec.sdk.network.v1.requests.AddPreOrderRavkavRequestBody;
import co.evmetec.sdk.network.v1.requests.AddToPreOrderRequestBody;
import co.evmetec.sdk.network.v1.responses.ConfigResponse;
import co.evmetec.sdk.network.v1.responses.PassengerRavKavsResponse;
import co.evmetec.sdk.network.v1.responses.StatusEnvelope;
import co.evmetec.sdk.network.v1.responses.StationsResponse;
import co.evmetec.sdk.ui.common.HOAnalyticManager;
import co.evmetec.sdk.ui.common.HOCrashManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class CardRepositoryImpl implements CardRepository {
    /**
     * Last record passed to purchaseContract. addToPreOrder reads its category, note, timestamp
     * and refunded values and writes its cancelled flag.
     */
    private TransferRecord prePurchaseRequest;
    /**
     * Holds the card passed to setSelectedCard. It has no value until that method is first called,
     * so getPrepaidBalance observers get nothing before then.
     */
    private MutableLiveData<KeyValue> stationsLiveData;
    /**
     * Supplies the executors, Retrofit api, database, entitlement token, paybox flag and the
     * shared unauthorized and connectivity LiveData used by every request below.
     */
    private EvmeTecRepository repository;
    /**
     * The Context is held weakly so this repository does not keep it alive.
     */
    private WeakReference<Context> contextRef;



    /**
     * Only stores references; no network or database work starts here.
     */
    public CardRepositoryImpl(final Context context, final EvmeTecRepository dataRepository) {
        this.repository = dataRepository;
        stationsLiveData = new MutableLiveData<>();
        contextRef =new WeakReference<Context>(context);

    }

    /**
     * Returns null once the Context has been collected. The result is passed as is to
     * HOAnalyticManager and AppLaunchConfig in createRavkavChargeToken.
     */
    private Context getContext(){
        return contextRef.get();
    }

    /**
     * Queued on the disk executor, so the cache write does not hold up the network thread that has
     * just saved the stations.
     */
    private void scheduleStationsCache() {
        repository.getExecutors().diskIO().execute(() -> cacheStations());
    }

    /**
     * Uses the same key that refreshStationsIfExpired looks up, so the two must stay in step.
     */
    private void cacheStations() {
        CacheEntry stationsCacheEntry = new CacheEntry("pre_paid_stations.json");
        stationsCacheEntry.createdAt = System.currentTimeMillis();
        // updatedAt holds the expiry time, not the last write. For example, createdAt 1,000,000
        // gives updatedAt 1,300,000 (plus 300,000 ms). refreshStationsIfExpired refetches once the
        // clock passes that value.
        stationsCacheEntry.updatedAt = System.currentTimeMillis()+5*60*1000; /*5 min*/
        repository.getDatabase().cacheDao().insert(stationsCacheEntry);
    }

    @Override
    public LiveData<List<KeyValue>> getPrepaidContracts() {
        // A new LiveData is made on each call, so each caller only sees the result of its own
        // fetch.
        MutableLiveData<List<KeyValue>> data = new MutableLiveData<>();
        repository.getExecutors().networkIO().execute(() -> fetchRavkavs(data));
        return data;

    }

    /**
     * Makes no request and returns the same instance on every call.
     */
    @Override
    public LiveData<KeyValue> getPrepaidBalance() {
        return stationsLiveData;
    }

    /**
     * Observers get one of four outcomes: an empty RouteState when a precondition is missing, a
     * RouteState with pending set on success, a RouteState whose count holds the error code on
     * failure, or nothing at all on an auth failure.
     */
    @Override
    public LiveData<RouteState> getPrePaidStatus() {
        Log.i("DataRepositoryPrepaidI", "completeOpenPrePurchase");
        MutableLiveData<RouteState> resultLiveData = new MutableLiveData<>();
        // prePurchaseRequest is only set by purchaseContract, so purchaseContract must run first. Without it, or without
        // a RavKav token, an empty RouteState is posted and no request is made.
        if (prePurchaseRequest ==null) {
            Log.w("DataRepositoryPrepaidI", "completeOpenPrePurchase prePurchaseRequestRepo == null");
            resultLiveData.postValue(new RouteState());
            return resultLiveData;
        }
        if (repository.getEntitlement() == null) {
            Log.w("DataRepositoryPrepaidI", "completeOpenPrePurchase dataRepository.getRavKavToken() == null");
            resultLiveData.postValue(new RouteState());
            return resultLiveData;
        }
        // The token is read on the calling thread, before the work is handed to the network
        // executor.
        String ravkavToken = repository.getEntitlement().token;
        repository.getExecutors().networkIO().execute(() -> confirmPreOrder(ravkavToken, resultLiveData));
        return resultLiveData;
    }

    @Override
    public LiveData<PrePaidStations> getPrepaidStations(final Context context) {
        refreshStations(context);
        return repository.getDatabase().prePaidStationsDao().observePrePaidStations();
    }

    @Override
    public LiveData<ResultData> purchaseContract(final TransferRecord prePurchaseRequest) {
        Log.i("DataRepositoryPrepaidI", "buyRavkavWithoutOpenTransaction");
        // The record is stored before the buy is queued and whatever its outcome, so
        // getPrePaidStatus can use it while the buy is still running or after it has failed.
        this.prePurchaseRequest = prePurchaseRequest;
        MutableLiveData<ResultData> purchaseRequestLiveData = new MutableLiveData<>();
        // The lambda captures the parameter, not the field, so a later purchaseContract call
        // changes what getPrePaidStatus uses but not a buy that is already queued.
        repository.getExecutors().networkIO().execute(() -> buyRavkav(prePurchaseRequest, purchaseRequestLiveData));
        return purchaseRequestLiveData;
    }

    @Override
    public void setSelectedCard(KeyValue card) {
        // getPrepaidBalance returns this same LiveData, so it emits the last card passed here.
        stationsLiveData.postValue(card);
    }

    /**
     * refreshStationsIfExpired ignores the returned LiveData. Callers that keep it get the built
     * list, or null on HTTP or IO failure.
     */
    public LiveData<List<Station>> fetchPrePaidStationsLiveData(final Context context) {
        MutableLiveData<List<Station>> data = new MutableLiveData<>();
        repository.getExecutors().networkIO().execute(() -> fetchPrePaidStations(context, data));
        return data;
    }

    /**
     * Blocks on execute, so it only runs on the network executor. On success each card with a
     * serial becomes KeyValue(serial, id).
     */
    private void fetchRavkavs(MutableLiveData<List<KeyValue>> data) {
        Response<PassengerRavKavsResponse> response;
        try {
            response = repository.getNetwork().api.getRavKavPassengers().execute();
            if (response.isSuccessful() && response.body() != null) {
                // Status 1 flags unauthorized and other non-zero statuses return; neither posts to
                // data. Status 0 without card data falls through and posts null.
                switch (response.body().status.errorCode) {
                    case 0:
                        if (response.body().data != null && response.body().data.passengersRavkavs != null) {
                            List<KeyValue> stationsList = new ArrayList<>();
                            for (RavKavCard station : response.body().data.passengersRavkavs) {
                                // Cards without a serial are skipped, so the list may be empty.
                                if (station.serial != null) {
                                    stationsList.add(new KeyValue(station.serial, station.id));
                                }
                            }
                            data.postValue(stationsList);
                            return;
                        }
                        break;
                    case 1:
                        repository.getUnauthorized().postValue(true);
                        return;
                    default:
                        return;
                }
            } else if (response.code() == 401) {
                repository.getUnauthorized().postValue(true);
                return;
            }
            // Reached for status 0 without card data and for HTTP failures other than 401.
            data.postValue(null);
        } catch (IOException e) {
            Log.e("DataRepositoryPrepaidI", "prepaidRavkavs", e);
            data.postValue(null);
        }
    }

    /**
     * With status 0 the stations are rebuilt, saved, stamped with a cache expiry and posted. A
     * non-zero status posts nothing to data, and only status 1 also raises unauthorized.
     */
    private void fetchPrePaidStations(final Context context, MutableLiveData<List<Station>> data) {
        Response<StationsResponse> response;

        try {
            response = repository.getNetwork().api.getChargingStationLocations().execute();
            // Loading is cleared as soon as any response arrives, before the body is checked.
            repository.getNetworkConnectivity().postValue(false);
            // A success response whose data is null goes to the else branch, so it posts null like
            // an HTTP failure.
            if (response.isSuccessful() && response.body() != null
                    && response.body().data != null) {
                if (response.body().status.errorCode == 0) {
                    Log.i("DataRepositoryPrepaidI", "getPrePaidStations Successful");

                    List<Station> stationsList = new ArrayList<>();
                    for (Station station : response.body().data) {
                        // Each station is rebuilt so that setStationTypeFromServer can map the
                        // server's station type using the Context.
                        Station.StationBuilder stationBuilder = new Station.StationBuilder()
                                .setId(station.getId())
                                .setStationTypeFromServer(context, station.getStationType())
                                .setStationName(station.getStationName())
                                .setLatitude(station.getLatitude())
                                .setLongitude(station.getLongitude())
                                .setAddress(station.getAddress())
                                .setAllowPreOrder(station.getAllowPreOrder())
                                .setAcceptCash(station.getAcceptCash())
                                .setAcceptCreditCard(station.getAcceptCreditCard())
                                .setManned(station.isManned())
                                .setRavKavServices(station.isRavKavServices())
                                .setCity(station.getCity());
                        stationsList.add(stationBuilder.build());
                    }

                    // saving data
                    PrePaidStations stations = new PrePaidStations();
                    // The whole list is handed to replacePrePaidStation in one object, and
                    // getPrepaidStations observers pick it up from the database.
                    stations.setStations(stationsList);
                    // The stations are saved before the cache entry is written, so a fresh expiry
                    // stamp is only recorded after data is in the database.
                    repository.getDatabase().prePaidStationsDao().replacePrePaidStation(stations);

                    // The cache write runs on the disk executor, so it may still be pending when
                    // the list is posted below.
                    scheduleStationsCache();
                    data.postValue(stationsList);
                } else {
                    if (response.body().status.errorCode == 1) {
                        repository.getUnauthorized().postValue(true);
                    }
                }
            } else {
                // Reached for HTTP failures and for success responses with no body or data. Only
                // 401 raises unauthorized, but every case posts null.
                if (response.code() == 401) {
                    repository.getUnauthorized().postValue(true);
                }
                data.postValue(null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            data.postValue(null);
        }
    }

    /**
     * Turns the outcome of createRavkavChargeToken into one ResultData. Success leaves code at its
     * default, ResponseException gives 2, ServerException 5, AuthException 1, LoadException 11 and
     * ValidationException 46. Codes 2 and 5 also carry the message and the exception's errorCode
     * in detail.
     */
    private void buyRavkav(TransferRecord request, MutableLiveData<ResultData> data) {
        ResultData resultData;
        try {
            String token = createRavkavChargeToken(request);
            if (token != null) {
                // A transaction is only recorded when the server returned a token. The caller
                // still gets an empty ResultData either way.
                int type = request.refunded ? TransactionRecord.PERSONALIZED : TransactionRecord.ANONYMOUS;
                repository.saveTransaction(new TransactionRecord(token, type, request.category.getId()));
            }

            // Logged after the token step whether or not a token came back, but skipped when an
            // exception is thrown.
            repository.logEvent(new TrackEvent("Button clicked pay - pre order"));
            ResultData transferBuyResult = new ResultData();
            data.postValue(transferBuyResult);
        } catch (ResponseException e) {
            resultData = new ResultData();
            // For example, an IOException during the buy is wrapped in a ResponseException, so it
            // reaches the observer as code 2.
            resultData.code = 2;
            resultData.message = e.getMessage();
            resultData.detail = e.errorCode;
            data.postValue(resultData);
        } catch (ServerException e) {
            resultData = new ResultData();
            // For example, server status 26 becomes a ServerException with errorCode 26, so this
            // posts code 5 with detail 26.
            resultData.code = 5;
            resultData.message = e.getMessage();
            resultData.detail = e.errorCode;
            data.postValue(resultData);
        } catch (AuthException e) {
            e.printStackTrace();
            // The unauthorized flag is raised as well as posting code 1, so both the global
            // observer and this caller see the failure.
            repository.getUnauthorized().postValue(true);
            resultData = new ResultData();
            resultData.code = 1;
            data.postValue(resultData);
        } catch (LoadException e) {
            resultData = new ResultData();
            resultData.code = 11;
            data.postValue(resultData);
        } catch (ValidationException e) {
            resultData = new ResultData();
            resultData.code = 46;
            data.postValue(resultData);
        }
    }

    /**
     * Blocks on execute, so it must run off the main thread, as buyRavkav does. Returns the topup
     * token on status 0 and throws on every other outcome.
     */
    public String createRavkavChargeToken(final TransferRecord request) throws AuthException, ServerException, ValidationException, LoadException, ResponseException {
        Log.i("DataRepositoryPrepaidI", "createRavkavChargeToken");
        // The record's fields are reused here: kind becomes the number of payments, category the
        // contract, title the card serial and timestamp the start date.
        int numberOfPayments = request.kind;
        ContractInfo contract = request.category;
        // cardSerial must be a decimal number, or Long.valueOf throws NumberFormatException before
        // any request is sent.
        final long ravkavCardId = Long.valueOf(request.title);
        long startDateMillisec = request.timestamp;

        // The paybox flag is read when the request is built, not when purchaseContract was called.
        boolean payboxTransaction = repository.isPayboxTransaction();
        BuyContractRequestBody.Builder builder = new BuyContractRequestBody.Builder()
                .setContractId(contract.getId())
                .setCardSerial(ravkavCardId)
                .setNumberOfPayments(numberOfPayments)
                .setPayboxTransaction(payboxTransaction);
        // A start date of 0 or less leaves the field unset in the request.
        if (startDateMillisec > 0) {
            builder.setStartDate(startDateMillisec);
        }

        // This only creates the call; nothing is sent until execute below.
        Call<ConfigResponse> buyRavkavRequest = repository.getNetwork().api.buyContract(builder.build());

        // Loading is cleared before the call executes, not after the response.
        repository.getNetworkConnectivity().postValue(false);

        // Locale.ENGLISH keeps the digits ASCII whatever the device locale. For example, contract
        // 12 and card 345 give "buyContractRequest:contractId=12,tagId=345".
        String message = String.format(Locale.ENGLISH, "buyContractRequest:contractId=%d,tagId=%d", contract.getId(), ravkavCardId);
        Log.d("DataRepositoryPrepaidI", message);
        HOCrashManager.getInstance().log(0, "DataRepositoryPrepaidI", message);

        try {
            Response<ConfigResponse> response = buyRavkavRequest.execute();

            // A failed HTTP response goes to the branches below: 401 gives AuthException, and any
            // other code, for example 500, gives a ResponseException with "http response
            // code:500".
            if (response.isSuccessful() && response.body() != null) {
                // Java matches case labels by value, not by position, so statuses 4, 5, 25, 26 and
                // 27 still reach their own branch even though they sit after default. Only 3 and
                // unlisted statuses use the "Unknown" path.
                switch (response.body().status.errorCode) {
                    case 0:
                        // Analytics for success carry only the contract's analytics id, while the
                        // error branches below also carry the server message.
                        Log.i("DataRepositoryPrepaidI", "request success, key " + response.body().data.topupToken);
                        // getContext() may return null once the weakly held Context has been
                        // collected.
                        HOAnalyticManager.getInstance().track(getContext(), new HOAnalyticManager.PlainEvent(
                                ContractAdapter.getAnalyticsId(contract)

                        ));
                        String endPointUrl = AppLaunchConfig.getInstance(getContext()).getEnvironment().getBaseUrl() + "/topupToken/";

                        Log.v("DataRepositoryPrepaidI", "writeContract:endPointUrl:" + endPointUrl);
                        return response.body().data.topupToken;
                    case 1:
                        throw new AuthException(String.valueOf(response.body().status.errorCode));
                    case 2:
                        // Status 2 is split by message text: this exact phrase becomes
                        // LoadException, anything else becomes ResponseException with the server
                        // status.
                        if (response.body().status.errorMsg.contains("contract was not found or is not sold")) {
                            throw new LoadException(String.valueOf(response.body().status.errorCode));
                        } else {
                            throw new ResponseException(response.body().status.errorMsg, response.body().status.errorCode);
                        }
                    case 3:
                    default:
                        // The server message goes to the crash log and analytics, but the
                        // exception message is just "Unknown" with the status code, so buyRavkav
                        // posts code 2 with that status in detail.
                        String errorMessage = String.format("buyContractRequest:ravKavKeyResponse:%s", response.body().status.errorMsg);
                        HOCrashManager.getInstance().log(0, "DataRepositoryPrepaidI", errorMessage);
                        HOAnalyticManager.getInstance().track(getContext(), new HOAnalyticManager.PlainEvent(
                                ContractAdapter.getAnalyticsId(contract),
                                response.body().status.errorMsg
                        ));
                        Log.e("DataRepositoryPrepaidI", errorMessage);
                        throw new ResponseException("Unknown", response.body().status.errorCode);
                    case 4:
                    case 5:
                    case 25:
                    case 26:
                    case 27:
                        // For example, status 25 is tracked with the server message and then
                        // thrown as ServerException("25", 25).
                        HOAnalyticManager.getInstance().track(getContext(), new HOAnalyticManager.PlainEvent(
                                ContractAdapter.getAnalyticsId(contract),
                                response.body().status.errorMsg
                        ));
                        throw new ServerException(String.valueOf(response.body().status.errorCode), response.body().status.errorCode);
                    case 46:
                        // Status 46 maps to result code 46 in buyRavkav, so the number is the same
                        // on both sides.
                        throw new ValidationException(String.valueOf(response.body().status.errorCode));

                }
            } else if (response.code() == 401) {
                throw new AuthException(String.valueOf(response.code()));
            } else {
                throw new ResponseException("http response code:" + String.valueOf(response.code()));
            }
        } catch (IOException e) {
            // Network failures are wrapped, so callers see a ResponseException and not an
            // IOException.
            throw new ResponseException(e);
        }
    }

    /**
     * Reads the prePurchaseRequest field when it runs, not when getPrePaidStatus checked it. If
     * purchaseContract is called in between, the newer record is sent.
     */
    private void confirmPreOrder(String ravkavToken, final MutableLiveData<RouteState> data) {
        try {
            addToPreOrder(prePurchaseRequest, ravkavToken);
            RouteState routeState = new RouteState();
            // pending set to true is the only success signal. Failures leave it at its default.
            routeState.pending = true;
            data.postValue(routeState);
        } catch (AuthException e) {
            // The auth branch posts nothing to data, so this caller's observer gets no value and
            // only the unauthorized flag changes.
            e.printStackTrace();
            repository.getUnauthorized().postValue(true);
        } catch (ErrorCodeException e) {
            RouteState response = new RouteState();
            // count carries the server status, or the exception's default code when the failure
            // had no status.
            response.count = e.errorCode;
            data.postValue(response);
        }
    }

    /**
     * Throws instead of returning a status, so confirmPreOrder decides what to post. A normal
     * return means the server accepted the pre-order.
     */
    private void addToPreOrder(TransferRecord prePurchaseRequestRepo, String token) throws AuthException, ErrorCodeException {
        AddToPreOrderRequestBody requestBody = new AddToPreOrderRequestBody();
        requestBody.contractId = prePurchaseRequestRepo.category.getId();
        // The card id here comes from note, while createRavkavChargeToken parses its serial from
        // title.
        requestBody.ravkavId = prePurchaseRequestRepo.note;
        requestBody.token = token;
        // Unlike the buy request, the start date is always set here, even when it is 0.
        requestBody.setStartDate(prePurchaseRequestRepo.timestamp);
        requestBody.personalization = prePurchaseRequestRepo.refunded;
        // The current paybox flag is stored on the passed record. The request body does not carry
        // it.
        prePurchaseRequestRepo.cancelled = repository.isPayboxTransaction();

        Call<StatusEnvelope> call;
        try {
            call = repository.getNetwork().api.addToPreOrder(requestBody);
            Response<StatusEnvelope> response = call.execute();
            // Success needs an HTTP success, a non-null body and status, and status 0. Every other
            // outcome throws, with 401 mapped to AuthException.
            if ((response).isSuccessful()) {
                if (response.body() == null) {
                    // The no-argument ErrorCodeException carries its default code, which
                    // confirmPreOrder copies into count.
                    throw new ErrorCodeException();
                }else if (response.body().status == null) {
                    throw new ErrorCodeException();
                }
                // An empty branch means success, and the method returns normally.
                if ((response).body().status.errorCode == 0) {

                } else {
                    throw new ErrorCodeException((response).body().status.errorCode);
                }
            } else {
                if ((response).code() == 401) {
                    throw new AuthException();
                } else {
                    throw new ErrorCodeException();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A network failure becomes an ErrorCodeException with the default code, so
            // confirmPreOrder posts a RouteState and not nothing.
            throw new ErrorCodeException();
        }
    }

    /**
     * checkRavkavNumber passes the card serial in as ravkavToken. The result is always a
     * CountedState, except when status 1 or HTTP 401 posts nothing.
     */
    private void addPreOrderRavkav(String ravkavToken, MutableLiveData<CountedState> data) {
        CountedState mandState = new CountedState();
        Response<StatusEnvelope> response;
        Call<StatusEnvelope> call;
        try {
            call = repository.getNetwork().api.addPreOrderRavkavPassenger(new AddPreOrderRavkavRequestBody(ravkavToken));
            response = call.execute();
            if (response.isSuccessful() && response.body() != null) {
                // count holds the raw server status, and active is true only for status 0. Status
                // 1 and HTTP 401 post nothing.
                mandState.count = response.body().status.errorCode;
                String d = response.body().status.errorMsg;
                switch (response.body().status.errorCode) {
                    case 0:
                        mandState.active = true;
                        break;
                    case 1:
                        repository.getUnauthorized().postValue(true);
                        return;
                    default:
                        break;
                }
            } else if (response.code() == 401) {
                repository.getUnauthorized().postValue(true);
                return;
            }
            data.postValue(mandState);
        } catch (IOException e) {
            e.printStackTrace();
            // The same default state is posted on IO failure, so the observer still gets a value.
            data.postValue(mandState);
        }
    }

    @Override
    public LiveData<Boolean> removeCard(final String stationCardNumber) {
        MutableLiveData<Boolean> stationState = new MutableLiveData<>();
        repository.getExecutors().networkIO().execute(() -> verifyPreOrderRavkav(stationCardNumber, stationState));
        return stationState;
    }

    @Override
    public LiveData<CountedState> checkRavkavNumber(final String cardSerial) {
        MutableLiveData<CountedState> cardState = new MutableLiveData<>();
        repository.getExecutors().networkIO().execute(() -> addPreOrderRavkav(cardSerial, cardState));
        return cardState;
    }

    private void verifyPreOrderRavkav(String ravkavToken, MutableLiveData<Boolean> stationState) {
        Response<StatusEnvelope> response;
        try {
            response = repository.getNetwork().api.deleteRavKavPassenger(ravkavToken).execute();
            if (response.isSuccessful() && response.body() != null) {
                switch (response.body().status.errorCode) {
                    case 0:
                        stationState.postValue(true);
                        break;
                    case 1:
                        // Status 1 only raises unauthorized and posts nothing to stationState.
                        repository.getUnauthorized().postValue(true);
                        break;
                    default:
                        stationState.postValue(false);
                        break;
                }
            } else if (response.code() == 401) {
                repository.getUnauthorized().postValue(true);
            } else {
                stationState.postValue(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            stationState.postValue(false);
        }
    }

    /**
     * Queued on the network executor so the database lookup does not run on the caller's thread.
     */
    public void refreshStations(Context context) {
        repository.getExecutors().networkIO().execute(() -> refreshStationsIfExpired(context));
    }

    private void refreshStationsIfExpired(final Context context) {
        // For example, with updatedAt at 1,300,000 a check at 1,200,000 does nothing, while a
        // check at 1,400,000 fetches again.
        CacheEntry stationsCacheEntry = repository.getDatabase().cacheDao().findById("pre_paid_stations.json");
        // A missing entry or a passed expiry triggers a fetch. The returned LiveData is not kept;
        // the new list reaches observers through the database save in fetchPrePaidStations.
        if(stationsCacheEntry==null || stationsCacheEntry.updatedAt <System.currentTimeMillis()) {
            fetchPrePaidStationsLiveData(context);
        }
    }
}
