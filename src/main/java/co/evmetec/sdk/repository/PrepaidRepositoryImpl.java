/*
 * Sells transit contracts and manages saved payment cards for the session held in appSession,
 * using blocking Retrofit calls. Most public methods create a MutableLiveData, run a private
 * worker on the session's IO executor, and return the LiveData at once; the worker fills it later
 * with postValue. A purchase runs in a fixed order: tokenize the card (card payments only), ask
 * the backend for a top-up token, save a TransactionRecord, open the transaction on the reader,
 * then build and save a receipt. Coupons fetched from the backend are cached in couponCache under
 * a serial stamp. calculateFare reads that cache to split a receipt's price into a coupon part and
 * a paid part. Authentication failures are mostly reported through the session's unauthorized
 * LiveData rather than the per-call result.
 */
package co.evmetec.sdk.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import co.evmetec.sdk.CurrencyFormatter;
import co.evmetec.sdk.R;
import co.evmetec.sdk.RavKavLoader;
import co.evmetec.sdk.Receipt;
import co.evmetec.sdk.ResourceCipher;
import co.evmetec.sdk.adapters.ContractAdapter;
import co.evmetec.sdk.environment.Environment;
import co.evmetec.sdk.database.entities.Operator;
import co.evmetec.sdk.hravkav.ContractInfo;
import co.evmetec.sdk.hravkav.TransactionHelper;
import co.evmetec.sdk.network.v1.AcademicProfile;
import co.evmetec.sdk.network.v1.BuyContractWithCCRequestBody;
import co.evmetec.sdk.network.v1.BuyContractWithCashRequestBody;
import co.evmetec.sdk.network.v1.CreditDetailsV1;
import co.evmetec.sdk.network.v1.DefaultCardBodyV1;
import co.evmetec.sdk.network.v1.TopupToken;
import co.evmetec.sdk.network.v1.models.Coupon;
import co.evmetec.sdk.network.v1.models.Kiosk;
import co.evmetec.sdk.network.v1.responses.ConfigResponse;
import co.evmetec.sdk.network.v1.responses.CouponsResponse;
import co.evmetec.sdk.network.v1.responses.StationResponse;
import co.evmetec.sdk.network.v1.responses.StatusEnvelope;
import co.evmetec.sdk.creditguard.VerifyCardRequest;
import co.evmetec.sdk.creditguard.VerifyResponse;
import co.evmetec.sdk.ui.common.HOAnalyticManager;
import co.evmetec.sdk.ui.common.HOCrashManager;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

import retrofit2.Call;
import retrofit2.Response;

/**
 * couponCache is the only field changed after construction; the other fields are set once in the
 * constructor.
 */
public class PrepaidRepositoryImpl implements RavkavRepository {

    private static final String TAG = "DataRepositoryPrepaidI";
    /**
     * Session object that supplies the network API, executors, database, profile, selected kiosk
     * and the unauthorized and connectivity LiveData used throughout.
     */
    private EvmeTecRepository appSession;
    /**
     * Held weakly so this repository does not keep the Context reachable; getContext returns null
     * once the Context has been collected.
     */
    private WeakReference<Context> contextRef;
    /**
     * Last coupon list with the serial it was fetched for. It is replaced by fetchCoupons and
     * saveContractBundle and read by calculateFare when receipts are built.
     */
    @Nullable
    private ContractBundle couponCache;
    /**
     * Credentials for the card verification request, decoded once in the constructor and reused by
     * both createCreditCardTokenSync overloads.
     */
    private String cardUsername;
    private String cardPassword;

    /**
     * ctx is used directly here to read string resources, so it must be non-null at construction
     * even though later access goes through the weak reference.
     */
    public PrepaidRepositoryImpl(Context ctx, EvmeTecRepository appSession) {
        this.appSession = appSession;
        this.contextRef = new WeakReference<>(ctx);
        ResourceCipher cipher = new ResourceCipher();
        // isAlternate selects which of the two resource credential pairs is decoded; each pair is
        // decoded through ResourceCipher.
        if (appSession.isAlternate()) {
            this.cardUsername = cipher.decode(ctx.getString(R.string.hopenc_ccpun1));
            this.cardPassword = cipher.decode(ctx.getString(R.string.hopenc_ccppa1));

        } else {
            this.cardUsername = cipher.decode(ctx.getString(R.string.hopenc_ccdun1));
            this.cardPassword = cipher.decode(ctx.getString(R.string.hopenc_ccdpa1));

        }
    }

    /**
     * Buys the contract with the CreditGuard card token and returns the RavKav top-up token.
     *
     * @param expiryObject purchase data
     * @param creditToken CreditGuard card token
     * @return RavKav token
     * @throws AuthException
     * @throws ServerException
     * @throws CancelledException
     * @throws LoadException
     */

    private TopupToken createRavkavChargeToken(CardExpiry expiryObject,
                                               VerifyResponse creditToken
    ) throws AuthException, ServerException, CancelledException, LoadException, ResponseException {

        // Blocking network call, so it must run off the main thread; the only caller shown runs it
        // inside buyRavkavWithCreditCardInternal on the IO executor.
        Log.i(TAG, "createRavkavChargeToken");
        int numberOfPayments = expiryObject.paymentCount;
        int couponInstituteCode = expiryObject.couponInstituteCode;

        ContractInfo contractInfo = expiryObject.contract;
        long tagId = expiryObject.getCardNumber();
        long startDate = expiryObject.startTime;


        // The card token and brand come from the verification response, not from the raw card
        // data, so tokenization must succeed before this request is built.
        BuyContractWithCCRequestBody.Builder builder =
                new BuyContractWithCCRequestBody.Builder()
                        .setContractId(contractInfo.getId())
                        .setCardSerial(tagId)
                        .setNumberOfPayments(numberOfPayments)
                        .setCreditCardToken(creditToken.cardId)
                        .setCreditCardCompany(creditToken.cardBrand)
                        .setCreditCardExpireDate(expiryObject.getExpiryDate())
                ;
        // couponInstituteCode is sent only when usesCoupon is set; otherwise the field is left off
        // the request whatever its value.
        if (expiryObject.usesCoupon) {
            builder.setCouponInstituteCode(couponInstituteCode);
        }
        // The profile is attached only in student mode here, while the cash path attaches it
        // whenever getProfile returns non-null.
        if (appSession.isStudentMode()) {
            Log.i(TAG, "createRavkavChargeToken:studentData!=null");
            builder.setProfile(appSession.getProfile());

        } else {
            Log.i(TAG, "createRavkavChargeToken:studentData==null");
        }
        // A start time of zero or less leaves the start date off the request.
        if (startDate > 0) {
            builder.setStartDate(startDate);
        }
        Call<ConfigResponse> call;
        Response<ConfigResponse> response;
        call = appSession.getNetwork().api.buyContractWithCreditCard(builder.build());

        // Posts false to the connectivity LiveData before the request; fetchCoupons and the
        // card-setting methods post true on an IOException.
        appSession.getNetworkConnectivity().postValue(false);

        String msg = String.format(Locale.ENGLISH, "buyContractRequest:contractId=%d,tagId=%d",
                contractInfo.getId(),
                tagId);
        Log.d(TAG, msg);
        HOCrashManager.getInstance().log(0,TAG, msg);
        try {
            response = call.execute();
            int statusCode;
            // An HTTP failure or an empty body becomes AuthException for 401 and ResponseException
            // otherwise, so status codes are read only from a successful, non-empty reply.
            if (response.body() == null || !response.isSuccessful()) {

                if (response.code() == 401) {
                    throw new AuthException();
                }
                throw new ResponseException();
            }
            statusCode = response.body().status.errorCode;

            // Maps the backend status to the result: 0 returns the token data, 1 raises
            // AuthException, 4, 5 and 25 to 27 raise ServerException after an analytics event, 61
            // raises CancelledException, 2 splits on the message text, and any other code is
            // logged and raised as ResponseException("Unknown").
            switch (statusCode) {

                case 0:
                    Log.i(TAG, "request success");
                    HOAnalyticManager.getInstance().track(getContext(), new HOAnalyticManager.PlainEvent(ContractAdapter.getAnalyticsId(contractInfo)));
                    // The token is stored in the TransactionRecord and passed to
                    // retryOpenTransaction, so a null or empty token is rejected here as a
                    // ResponseException instead of being returned.
                    if (response.body().data.topupToken == null || response.body().data.topupToken.length() == 0) {
                        throw new ResponseException("missing topupToken");
                    }
                    return response.body().data;

                case 1:
                    throw new AuthException();

                case 4:
                case 5:
                case 25:
                case 26:
                case 27:
                    HOAnalyticManager.getInstance().track(getContext(), new HOAnalyticManager.PlainEvent(ContractAdapter.getAnalyticsId(contractInfo), response.body().status.errorMsg));
                    throw new ServerException("EvmeTecStatusCodeV1: " + response.body().status.errorCode);

                case 61:
                    throw new CancelledException();
                case 2:
                    // This branch reads the top-level statusMessage, while the other branches read
                    // status.errorMsg.
                    if (response.body().status.errorMsg.contains("contract was not found or is not sold")) {
                        throw new LoadException();
                    } else {
                        throw new ResponseException(response.body().status.errorMsg);
                    }
                default:
                    String lastDefaultMsg = String.format("buyContractRequest:ravKavKeyResponse:%s", response.body().status.errorMsg);
                    HOCrashManager.getInstance().log(0,TAG, lastDefaultMsg);
                    HOAnalyticManager.getInstance().track(getContext(), new HOAnalyticManager.PlainEvent(ContractAdapter.getAnalyticsId(contractInfo), response.body().status.errorMsg));
                    Log.e(TAG, lastDefaultMsg);
                    throw new ResponseException("Unknown");
            }

        } catch (IOException | JsonSyntaxException e) {
            throw new ResponseException(e);
        }

    }

    /**
     * @param instituteCode card serial the coupons are cached for
     * @param couponsLive livedata coupons
     */

    private void fetchCoupons(long instituteCode, MutableLiveData<ArrayList<Coupon>> couponsLive) {
        // instituteCode is sent to the coupon endpoint and then used as the cache stamp.
        // calculateFare compares that stamp with a card serial, so the two must be the same number
        // for the cache to be used.
        Call<CouponsResponse> call;
        Response<CouponsResponse> response;
        call = appSession.getNetwork().api.getRavKavCoupon(
                instituteCode
        );
        try {
            response = call.execute();
            appSession.getNetworkConnectivity().postValue(false);

            // On an HTTP failure, an empty body or a non-zero status the method returns without
            // posting, so couponsLive keeps whatever the caller already posted from the cache.
            if (response.body() == null || !response.isSuccessful()) {
                return;
            }
            if (response.body().status.errorCode != 0) {
                // Status 1 also raises the session-wide unauthorized flag; other non-zero statuses
                // are dropped silently.
                if (response.body().status.errorCode == 1) {
                    appSession.getUnauthorized().postValue(true);
                }
                return;
            }
            // The cache is replaced before posting, so a later calculateFare sees the same list
            // the observer received. For example, fetching for 123 stores stamp 123, and
            // calculateFare(code, 123) then searches this list.
            couponCache = new ContractBundle(instituteCode, response.body().data.coupons);
            couponsLive.postValue(response.body().data.coupons);

        } catch (IOException e) {
            Log.w(TAG, "fetchCoupons", e);
            appSession.getNetworkConnectivity().postValue(true);
        }

    }


    /**
     * Always posts exactly one ContractList, even on an IOException, so observers get an empty
     * list instead of no value on failure.
     */
    private void fetchCreditCards(MutableLiveData<ContractList> value) {
        ContractList container = new ContractList();
        Response<StationResponse> response;

        try {

            response = appSession.getNetwork().api.getCreditCards().execute();
            appSession.getNetworkConnectivity().postValue(false);

            if (!response.isSuccessful() || response.body() == null || response.body().status == null) {
                // HTTP 401 raises the unauthorized flag; other HTTP failures just post the empty
                // container.
                if (response.code() == 401) {
                    appSession.getUnauthorized().postValue(true);
                }
            } else {
                // When Converter.hasError reports an error in the body, the unauthorized flag is
                // raised and the container stays empty.
                if (Converter.hasError(response.body())) {
                    appSession.getUnauthorized().postValue(true);
                } else {
                    // Cards are filled in only for status 0; any other status posts an empty list.
                    if (response.body().status.errorCode == 0) {
                        container.items = response.body().data.creditCards;
                    }
                }
            }
            value.postValue(container);

        } catch (IOException e) {
            value.postValue(container);
        }

    }

    /**
     * Tokenizes the card at CreditGuard and registers the token with our backend.
     *
     * @param creditDetails input raw CC values
     * @param value return ccTokenized result
     */
    private void addCreditCardInternal(CardDetails creditDetails,
                                       MutableLiveData<StatusInfo> value) {

        // Result mapping: ok is true after both steps succeed. A tokenization ApiException gives
        // status 1 with its message, and a backend RequestException gives status 2. An
        // AuthException raises the unauthorized flag and posts nothing to value.
        StatusInfo container = new StatusInfo();
        // creating cc token from CG
        VerifyResponse verifyCardResponse;
        try {
            // The backend registration needs the token and brand returned by tokenization, so
            // these two calls cannot be reordered.
            verifyCardResponse = createCreditCardTokenSync(creditDetails);
            createCreditCard(creditDetails, verifyCardResponse);
            container.ok = true;
        } catch (ApiException clientException) {
            container.setStatus(1);
            container.setMessage(clientException.getMessage());
        } catch (RequestException clientException) {
            container.setStatus(2);
        } catch (AuthException e) {
            appSession.getUnauthorized().postValue(true);
            return;
        }
        value.postValue(container);
    }

    /**
     * Posts ccToken received from CG to our backend
     *
     * @param creditToken cc token ref
     * @throws AuthException authentication failed
     * @throws RequestException failed to process
     */
    private void createCreditCard(CardDetails creditDetails, VerifyResponse creditToken)
            throws AuthException, RequestException {
        // Masks the card number before sending it. Status 1 or HTTP 401 raises AuthException; any
        // other non-zero status, a failed or empty reply, or an IOException, raises RequestException.
        Log.i(TAG, "createCreditCard");

        // Values are passed by position to CreditDetailsV1, so their order must match its
        // constructor. maskCardNumber returns null for a null or short mask, and that null is
        // passed on as is.
        CreditDetailsV1 creditInfo = new CreditDetailsV1(
                maskCardNumber(creditToken.cardMask),
                creditDetails.getExpiry(),
                creditToken.cardId,
                "1234567890",
                creditToken.cardBrand,
                creditDetails.getNumber(),
                creditDetails.getHolder(),
                creditDetails.getToken());

        Call<StatusEnvelope> call;
        Response<StatusEnvelope> response;
        call = appSession.getNetwork().api.addCreditCard(
                creditInfo
        );
        try {

            response = call.execute();

            if (response.isSuccessful() && response.body() != null
                    && response.body().status != null) {
                if (response.body().status.errorCode != 0) {
                    if (response.body().status.errorCode == 1) {
                        throw new AuthException();
                    }
                    throw new RequestException();
                }
            } else if (response.code() == 401) {
                throw new AuthException();
            } else {
                throw new RequestException();
            }

        } catch (IOException e) {
            throw new RequestException(e);
        }

    }

    /**
     * Builds and saves the receipt for a cash sale after the reader transaction has opened;
     * operatorId is the operator id returned with the top-up token.
     */
    private void recordCashPurchase(ContractSummary contractSummary, int operatorId) {
        ContractInfo contractInfo = contractSummary.contract;
        Kiosk cached = appSession.getSelectedCard();
        String posName;

        // The selected kiosk's POS name is used when present; a missing kiosk or name falls back
        // to the session default.
        if (cached == null || cached.getPosName() == null) {
            posName = appSession.getDefaultPosName();
        } else {
            posName = cached.getPosName();
        }

        long listFare = contractSummary.contract.getPriceCode();
        BigDecimal listFareDec = new BigDecimal(listFare / 100F);
        BigDecimal balanceCip = null;

        // A price of zero or less sets listFareDec to null, and without a price no coupon lookup
        // is done, so neither charge line appears on the receipt.
        if (listFareDec.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal value = calculateFare( contractSummary.couponInstituteCode,
                    contractSummary.getCardNumber());

            // With no matching cached coupon, calculateFare returns null and the whole price is
            // shown as the cash charge.
            if(value != null) {
                balanceCip = value.min(listFareDec);
                listFareDec = listFareDec.subtract(balanceCip);
            }
        } else {
            listFareDec = null;
        }


        Receipt.ReceiptBuilder builder = new Receipt.ReceiptBuilder(getContext())
                .setPosName(posName)
                .setRavKavNumber(contractSummary.getCardNumberText())
                .setProfile(contractInfo.getCardRecord().extra)
                .setTag(ContractAdapter.getContractDisplayTitle(contractInfo, getContext(), contractSummary.monthlyFlexible))
                .setContractName(ContractAdapter.getCleanPredefinedName(contractInfo, getContext()))
                .setDate(ZonedDateTime.now().format(
                        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)))
                .setPaid(true);
        // Items (the validity dates) appear on the cash receipt only when the session is ready.
        if (appSession.isReady()) {
            builder.setItems(ContractAdapter.getFormattedDates(contractInfo, contractSummary.startTime));
        }
        if (balanceCip != null && balanceCip.compareTo(BigDecimal.ZERO) > 0) {
            builder.setCouponCharge(CurrencyFormatter.formatCurrency(balanceCip, "ILS"));
        }
        if (listFareDec != null && listFareDec.compareTo(BigDecimal.ZERO) > 0) {
            builder.setCashCharge(CurrencyFormatter.formatCurrency(listFareDec, "ILS"));
        }
        // The operator name comes from the local database. An unknown id or a missing name leaves
        // the operator unset.
        Operator op = appSession.getDatabase().operatorDao().getOperatorById(operatorId);
        if (op != null && op.name != null) {
            builder.setOperator(op.name);
        }

        // The receipt is saved through the session; nothing is posted to the caller's LiveData
        // from here.
        Receipt receipt = builder.build();
        appSession.saveReceipt(receipt);
    }

    /**
     * Buys a contract paid in cash.
     *
     * @param contractSummary
     * @param value
     */
    private void buyRavkavWithCashInternal(ContractSummary contractSummary,
                                           MutableLiveData<ResultData> value) {
        // Result codes: success posts a ResultData with its default code. ResponseException gives
        // 2, TransactionException 3, ServerException 7, NetworkException 8, ConfigException 9,
        // each with the exception message. LoadException gives 11 with no message. AuthException
        // raises the unauthorized flag and posts nothing.
        ResultData container;
        int code;
        try {
            TopupToken rawChargeData = createCashChargeToken(contractSummary);

            int commandRecordType = appSession.isStudentMode() ?
                    TransactionRecord.TYPE_STUDENT : TransactionRecord.TYPE_REGULAR;
            int recordKind;


            // The record kind is 13 for any coupon sale and 1 for a cash sale without coupon; the
            // card path uses 2 in place of 1.
            if (contractSummary.usesCoupon) {
                recordKind = 13;
            } else {
                recordKind = 1;
            }
            TransactionRecord commandRecord = new TransactionRecord(rawChargeData.topupToken,
                    commandRecordType, contractSummary.contract.getId(), recordKind);
            // The record is saved before the reader step, so it already holds the token if
            // retryOpenTransaction then throws.
            appSession.saveTransaction(commandRecord);
            String sessionId = appSession.getReaderTag();
            int transactionType = TransactionRecord.TYPE_REGULAR;
            if (appSession.isStudentMode()) {
                transactionType = TransactionRecord.TYPE_STUDENT;
            }
            // The reader tag serves as the session id, and 3 is passed as the retry count; a
            // failure surfaces as TransactionException and result code 3.
            TransactionHelper.retryOpenTransaction(transactionType, sessionId, rawChargeData.topupToken, 3);

            container = new ResultData();

            // The receipt is written only after the reader transaction opened, so a failed reader
            // step leaves no receipt.
            recordCashPurchase(contractSummary, rawChargeData.operatorId);

            value.postValue(container);
            // refresh is called only on success, after the result has been posted.
            appSession.refresh();
            return;
        } catch (ResponseException e) {
            container = new ResultData();
            container.code = 2;
            code = container.code;
            container.message = e.getMessage();
        } catch (TransactionHelper.TransactionException e) {
            container = new ResultData();
            container.code = 3;
            code = container.code;
            container.message = e.getMessage();

        } catch (ServerException e) {
            container = new ResultData();
            container.code = 7;
            code = container.code;
            container.message = e.getMessage();

        } catch (AuthException e) {
            e.printStackTrace();
            appSession.getUnauthorized().postValue(true);
            return;
        } catch (NetworkException e) {
            container = new ResultData();
            container.code = 8;
            code = container.code;
            container.message = e.getMessage();

        } catch (ConfigException e) {
            container = new ResultData();
            container.code = 9;
            code = container.code;
            container.message = e.getMessage();

        } catch (LoadException e) {
            container = new ResultData();
            container.code = 11;
            code = container.code;
            value.postValue(container);            return;
        }
        // All error branches that fall through share this post; the LoadException branch posts and
        // returns on its own.
        container.code = code;
        value.postValue(container);

    }

    /**
     * The main sequence of buy flow.
     *
     * @param expiryObject
     * @param data
     */
    private void buyRavkavWithCreditCardInternal(CardExpiry expiryObject,
                                                 MutableLiveData<ResultData> data) {
        // Result codes: ApiException from tokenization gives 1 with its message and
        // TransactionException gives 3, each posted at once. ResponseException 2, ServerException
        // 7 and CancelledException 12 share the tail with the exception message. LoadException
        // gives 11 without a message. AuthException raises the unauthorized flag and posts
        // nothing.
        ResultData response;
        int code = 0;
        Exception error;



        try {

            // create cc token from CG lib
            VerifyResponse creditToken =
                    createCreditCardTokenSync(expiryObject);

            // Charge cc with amount and receive our backend token
            // include student info when available
            TopupToken rawChargeData = createRavkavChargeToken(expiryObject, creditToken);

            // The record type and the reader transaction type both follow isStudentMode, read
            // separately at each use.
            int commandRecordType = appSession.isStudentMode() ?
                    TransactionRecord.TYPE_STUDENT : TransactionRecord.TYPE_REGULAR;


            int recordKind;


            // The record kind is 13 for a coupon sale and 2 for a card sale without coupon.
            if (expiryObject.usesCoupon) {
                recordKind = 13;
            } else {
                recordKind = 2;
            }
            TransactionRecord commandRecord = new TransactionRecord(rawChargeData.topupToken,
                    commandRecordType, expiryObject.contract.getId(), recordKind);
            // Saved before the reader step, as in the cash flow, so the record exists even when
            // opening the transaction fails.
            appSession.saveTransaction(commandRecord);
            String sessionId = appSession.getReaderTag();
            int transactionType = TransactionRecord.TYPE_REGULAR;
            if (appSession.isStudentMode()) {
                transactionType = TransactionRecord.TYPE_STUDENT;
            }
            TransactionHelper.retryOpenTransaction(transactionType,sessionId, rawChargeData.topupToken, 3);

            // The receipt is built only after the reader transaction succeeded; the card brand
            // from tokenization becomes the receipt label.
            recordCreditCardPurchase(expiryObject, creditToken.cardBrand, rawChargeData.operatorId);
            data.postValue(new ResultData());
            return;

        } catch (ApiException clientException) {
            response = new ResultData();
            code = 1;

            response.code = code;
            response.message = clientException.getMessage();
            data.postValue(response);
            return;
        } catch (ResponseException e) {
            error = e;
            response = new ResultData();
            code = 2;

        } catch (ServerException e) {
            error = e;
            response = new ResultData();
            code = 7;

        } catch (AuthException e) {

            Log.w(TAG, "buyRavkavWithCreditCard", e);
            appSession.getUnauthorized().postValue(true);
            return;

        } catch (LoadException e) {
            ResultData value = new ResultData();
            value.code = 11;
            data.postValue(value);
            return;
        } catch (CancelledException e) {
            error = e;
            response = new ResultData();
            code = 12;
        } catch (TransactionHelper.TransactionException e) {
            response = new ResultData();
            code = 3;
            response.code = code;
            response.message = e.getMessage();
            data.postValue(response);
            return;
        }
        // Reached only from the ResponseException, ServerException and CancelledException
        // branches, which set both error and response; every other path returns earlier.
        response.code = code;
        response.message = error.getMessage();
        data.postValue(response);
    }

    /**
     * The label is the card company from the tokenization response, and hssId is the operator id
     * returned with the top-up token. The coupon-only sale (DataRepository.purchase) builds its
     * receipt here too, without a card.
     */
    void recordCreditCardPurchase(CardExpiry expiryObject, String label, int hssId) {
        // Uses the same POS-name fallback and coupon split as the cash receipt, but the paid
        // remainder is shown as a credit charge along with the card's last four digits.
        ContractInfo contractInfo = expiryObject.contract;
        String posName;
        Kiosk cached = appSession.getSelectedCard();
        if (cached == null || cached.getPosName() == null) {
            posName = appSession.getDefaultPosName();
        } else {
            posName = cached.getPosName();
        }

        long listFare = expiryObject.contract.getPriceCode();
        BigDecimal listFareDec = new BigDecimal(listFare / 100F);
        BigDecimal balanceCip = null;

        // With a price code of 1000 and a cached coupon worth 400, the receipt shows 4 on the
        // coupon line and 6 on the credit line; a price of zero or less leaves out both lines.
        if (listFareDec.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal value = calculateFare(expiryObject.couponInstituteCode, expiryObject.getCardNumber());

            if(value != null) {
                balanceCip = value.min(listFareDec);
                listFareDec = listFareDec.subtract(balanceCip);
            }
        } else {
            listFareDec = null;
        }


        Receipt.ReceiptBuilder builder = new Receipt.ReceiptBuilder(getContext())
                .setPosName(posName)
                .setRavKavNumber(expiryObject.getCardNumberText())
                .setCreditCardNumber(expiryObject.getLastFour())
                .setProfile(contractInfo.getCardRecord().extra)
                .setTag(ContractAdapter.getContractDisplayTitle(contractInfo, getContext(), expiryObject.monthlyFlexible))
                .setContractName(ContractAdapter.getCleanPredefinedName(contractInfo, getContext()))
                .setDate(ZonedDateTime.now().format(DateTimeFormatter.ofLocalizedDateTime
                        (FormatStyle.SHORT)))
                .setContactName(label)
                .setItems(ContractAdapter.getFormattedDates(
                        contractInfo,
                        expiryObject.startTime));
        if (balanceCip != null && balanceCip.compareTo(BigDecimal.ZERO) > 0) {
            builder.setCouponCharge(CurrencyFormatter.formatCurrency(balanceCip, "ILS"));
        }
        if (listFareDec != null && listFareDec.compareTo(BigDecimal.ZERO) > 0) {
            builder.setCreditCharge(CurrencyFormatter.formatCurrency(listFareDec, "ILS"));
        }

        // The payment count appears only for installment purchases; a single payment or a count of
        // zero leaves it off.
        if (expiryObject.paymentCount > 1) {
            builder.setPaymentCount(expiryObject.paymentCount);
        }

        // The operator name is looked up in the local database by hssId; an unknown id or a
        // missing name leaves the operator unset.
        Operator op = appSession.getDatabase().operatorDao().getOperatorById(hssId);
        if (op != null && op.name != null) {
            builder.setOperator(op.name);
        }

        Receipt receipt = builder.build();

        appSession.saveReceipt(receipt);

    }

    /**
     * Posts true for status 0 and false for any other failure, HTTP 401 included. Status 1 raises
     * the unauthorized flag and posts nothing. An IOException posts true to the connectivity flag
     * and false to result.
     */
    private void postDefaultCreditCard(String token, MutableLiveData<Boolean> result) {

        Call<StatusEnvelope> call;
        Response<StatusEnvelope> response;
        call = appSession.getNetwork().api.setDefaultCreditCard(
                token, new DefaultCardBodyV1()
        );
        try {
            boolean r = false;
            response = call.execute();

            if (response.isSuccessful() && response.body() != null &&
                    response.body().status != null && response.body().status.errorCode == 0) {
                r = true;
            } else if (response.isSuccessful() && response.body() != null &&
                    response.body().status != null && response.body().status.errorCode == 1) {
                appSession.getUnauthorized().postValue(true);
                return;
            } else {
                r = false;
            }
            // send back
            result.postValue(r);

        } catch (IOException e) {
            Log.w(TAG, "postDefaultCreditCard", e);
            appSession.getNetworkConnectivity().postValue(true);
            result.postValue(false);
        }

    }

    /**
     * Charges existing tag
     *
     * @param contractSummary
     * @return the top-up token
     */

    private TopupToken createCashChargeToken(ContractSummary contractSummary) throws ConfigException, NetworkException, AuthException, ServerException, LoadException, ResponseException {
        // The cash counterpart of createRavkavChargeToken. It sends the PIN code and no card data,
        // attaches the profile whenever one exists, and adds statuses 48 and 50 (NetworkException)
        // and 51 (ConfigException).
        int couponInstituteCode = contractSummary.couponInstituteCode;

        AcademicProfile studentData = appSession.getProfile();
        ContractInfo contractInfo = contractSummary.contract;
        long tagId = contractSummary.getCardNumber();
        long startDate = contractSummary.startTime;


        BuyContractWithCashRequestBody.Builder builder =
                new BuyContractWithCashRequestBody.Builder()
                        .setContractId(contractInfo.getId())
                        .setCardSerial(tagId)
                        .setPinCode(contractSummary.pinCode);
        // As in the card path, the coupon code is sent only when usesCoupon is set.
        if (contractSummary.usesCoupon) {
            builder.setCouponInstituteCode(couponInstituteCode);
        }

        if (studentData != null) {
            Log.i(TAG, "createRavkavChargeToken:studentData!=null");
            builder.setProfile(studentData);
        } else {
            Log.i(TAG, "createRavkavChargeToken:studentData==null");
        }
        // A start time of zero or less leaves the start date off the request.
        if (startDate > 0) {
            builder.setStartDate(startDate);
        }
        Call<ConfigResponse> call;
        Response<ConfigResponse> response;
        call = appSession.getNetwork().api.buyContractWithCash(builder.build());

        appSession.getNetworkConnectivity().postValue(false);

        String msg = String.format(Locale.ENGLISH, "buyContractRequest:contractId=%d,tagId=%d",
                contractInfo.getId(),
                tagId);
        Log.d(TAG, msg);
        HOCrashManager.getInstance().log(0,TAG, msg);
        try {
            response = call.execute();

            // A reply without a status object is treated like an HTTP failure: 401 gives
            // AuthException, anything else ResponseException.
            if (!response.isSuccessful() || response.body() == null
                    || response.body().status == null) {
                if (response.code() == 401) {
                    throw new AuthException();
                }
                throw new ResponseException();
            }

            int statusCode = response.body().status.errorCode;

            switch (statusCode) {

                case 0:
                    Log.i(TAG, "request success");
                    HOAnalyticManager.getInstance().track(getContext(), new HOAnalyticManager.PlainEvent(ContractAdapter.getAnalyticsId(contractInfo)));
                    return response.body().data;

                case 1:
                    throw new AuthException();
                // Codes 48 and 50 carry the backend message in NetworkException, which the cash
                // worker reports as code 8.
                case 48:
                case 50:
                    throw new NetworkException(response.body().status.errorMsg);
                case 4:
                case 5:
                case 25:
                case 26:
                case 27:
                    HOAnalyticManager.getInstance().track(getContext(), new HOAnalyticManager.PlainEvent(ContractAdapter.getAnalyticsId(contractInfo), response.body().status.errorMsg));
                    throw new ServerException("EvmeTecStatusCodeV1: " + response.body().status.errorCode);

                case 2:
                    if (response.body().status.errorMsg.contains("contract was not found or is not sold")) {
                        throw new LoadException();
                    } else {
                        throw new ResponseException(response.body().status.errorMsg);
                    }
                // Code 51 becomes ConfigException, reported by the cash worker as code 9.
                case 51:
                    throw new ConfigException(response.body().status.errorMsg);

                default:
                    String lastDefaultMsg = String.format("buyContractRequest:ravKavKeyResponse:%s", response.body().status.errorMsg);
                    HOCrashManager.getInstance().log(0,TAG, lastDefaultMsg);
                    HOAnalyticManager.getInstance().track(getContext(), new HOAnalyticManager.PlainEvent(ContractAdapter.getAnalyticsId(contractInfo), response.body().status.errorMsg));
                    Log.e(TAG, lastDefaultMsg);
                    throw new ResponseException("Unknown");
            }

        } catch (IOException e) {
            Log.w(TAG, "createRavkavChargeToken", e);
            throw new ResponseException();
        }

    }

    /**
     * Tokenizes a card from CardDetails. getCode supplies the card number and getToken the user
     * name; no CVV is sent. Merchant settings come from the session environment. A non-zero
     * resultCode raises ApiException with the response's userMessage, and an IOException is
     * wrapped in ApiException. The call blocks.
     */
    private VerifyResponse createCreditCardTokenSync(CardDetails clientToken) throws ApiException {
        Log.i(TAG, "createCreditCardTokenSync");
        String cardNumber = clientToken.getCode();
        String cardExpiry = clientToken.getExpiry();
        String userName = clientToken.getToken();
        String language;
        // Java reports Hebrew with the legacy language code "iw", so a Hebrew default locale
        // selects HEB and every other locale ENG.
        if (Locale.getDefault().getLanguage().contains("iw")) {
            language = "HEB";
        } else {
            language = "ENG";
        }

        Environment env = appSession.getEnvironment();
        VerifyCardRequest request =
                new VerifyCardRequest.Builder()
                        .setCardExpiration(cardExpiry)
                        .setLanguage(language)
                        .setEndpointUrl(env.merchantConfig.relayUrl)
                        .setTerminalNumber(env.merchantConfig.terminalNumber)
                        .setApiUser(cardUsername)
                        .setPassword(cardPassword)
                        .setMagnetic(false)
                        .setCardNo(cardNumber)
                        .setDealerNumber(env.merchantConfig.merchantNumber)
                        .setUserName(userName)
                        .build();
        VerifyResponse body;
        try {
            body = request.verify();
            if (body.resultCode != 0) {
                throw new ApiException(body.userMessage);
            }
        } catch (IOException e) {
            throw new ApiException(e);
        }
        Log.i(TAG, "createCreditCardTokenSync:done");
        return body;
    }

    /**
     * Tokenizes a card entered for a purchase, sending its PAN and CVV instead of a user name;
     * error handling matches the CardDetails overload.
     */
    private VerifyResponse createCreditCardTokenSync(CardExpiry expiry) throws ApiException {
        Log.i(TAG, "createCreditCardTokenSync");

        String cardNumber = expiry.pan;
        String cvv = expiry.cvv;
        String cardExpiry = expiry.getExpiryCode();
        String language;
        if (Locale.getDefault().getLanguage().contains("iw")) {
            language = "HEB";
        } else {
            language = "ENG";
        }

        Environment env = appSession.getEnvironment();
        VerifyCardRequest request =
                new VerifyCardRequest.Builder()
                        .setCardExpiration(cardExpiry)
                        .setLanguage(language)
                        .setEndpointUrl(env.merchantConfig.relayUrl)
                        .setTerminalNumber(env.merchantConfig.terminalNumber)
                        .setApiUser(cardUsername)
                        .setPassword(cardPassword)
                        .setMagnetic(false)
                        .setCardNo(cardNumber)
                        .setCvv(cvv)
                        .setDealerNumber(env.merchantConfig.merchantNumber)
                        .build();
        VerifyResponse body;
        try {
            body = request.verify();
            if (body.resultCode != 0) {
                throw new ApiException(body.userMessage);
            }
        } catch (IOException e) {
            throw new ApiException(e);
        }
        Log.i(TAG, "createCreditCardTokenSync:done");
        return body;
    }

    /**
     * Same result mapping as postDefaultCreditCard: true for status 0, no post but the
     * unauthorized flag for status 1, false otherwise, and the connectivity flag set on an
     * IOException.
     */
    private void postDeleteCreditCard(String token, MutableLiveData<Boolean> result) {

        Call<StatusEnvelope> call;
        Response<StatusEnvelope> response;
        call = appSession.getNetwork().api.deleteCreditCard(
                token
        );
        try {
            boolean r = false;
            response = call.execute();

            if (response.isSuccessful() && response.body() != null &&
                    response.body().status != null && response.body().status.errorCode == 0) {
                r = true;
            } else if (response.isSuccessful() && response.body() != null &&
                    response.body().status != null && response.body().status.errorCode == 1) {
                appSession.getUnauthorized().postValue(true);
                return;
            } else {
                r = false;
            }
            // send back
            result.postValue(r);

        } catch (IOException e) {
            Log.w(TAG, "postDeleteCreditCard", e);
            appSession.getNetworkConnectivity().postValue(true);
            result.postValue(false);
        }

    }




    /**
     * Replaces every character except the last four with '*'. For example, "ABCDEFGHIJ" (10
     * characters) gives 6 stars plus "GHIJ". A null input or one of four characters or fewer
     * returns null.
     */
    private String maskCardNumber(String cardNumber) {
        if (cardNumber != null) {
            int l = cardNumber.length();
            if (l > 4) {
                int target = l - 4;
                StringBuilder builder = new StringBuilder();


                for (int i = 0; i < target; i++) {
                    builder.append('*');
                }
                builder.append(cardNumber.substring(target));

                return builder.toString();
            }
        }
        return null;
    }

    @Nullable
    Context getContext() {
        return contextRef.get();
    }

    /**
     * Returns before the work runs. The LiveData gets one StatusInfo later, or none when
     * authentication fails.
     */
    @Override
    public LiveData<StatusInfo> addCreditCard(CardDetails details) {
        Log.i(TAG, "addCreditCard");
        final MutableLiveData<StatusInfo> data = new MutableLiveData<>();
        appSession.getExecutors().getIo().execute(() -> {
            addCreditCardInternal(details, data);
        });

        return data;
    }

    @Override
    public LiveData<ResultData> purchaseContract(ContractSummary contractSummary) {
        Log.i(TAG, "buyRavkavWithCash");
        final MutableLiveData<ResultData> data = new MutableLiveData<>();

        appSession.getExecutors().getIo().execute(() -> {
            buyRavkavWithCashInternal(contractSummary, data);
        });

        return data;
    }

    @Override
    public LiveData<ResultData> postCardPurchase(CardExpiry expiryObject) {
        Log.i(TAG, "buyRavkavWithCreditCard");
        final MutableLiveData<ResultData> data = new MutableLiveData<>();

        appSession.getExecutors().getIo().execute(() -> {
            buyRavkavWithCreditCardInternal(expiryObject, data);
        });

        return data;
    }

    @Override
    @Nullable
    public BigDecimal calculateFare(@NonNull int instituteCode, long cardSerial) {
        if (couponCache == null || couponCache.entries.size() < 1 ||
                couponCache.stamp != cardSerial) {
            Log.w(TAG, "getCouponValue noCoupon in cache matching cardSerial");
            return null;
        }
        for (Coupon coupon : couponCache.entries) {
            if (instituteCode == coupon.instituteCode) {
                return new BigDecimal(coupon.value / 100F);
            }
        }
        Log.w(TAG, "getCouponValue noCoupon in cache matching couponInstituteCode:" + instituteCode);
        return null;
    }

    @Override
    public void saveContractBundle(ContractBundle couponCache) {
        this.couponCache = couponCache;

    }

    /**
     * @param instituteCode card serial the coupons are requested for
     * @return coupons livedata
     */
    @Override
    public LiveData<ArrayList<Coupon>> fetchCoupons(long instituteCode) {
        // When the loader option is on, the request is handed to the session's other repository
        // and this cache is neither read nor updated.
        if (RavKavLoader.getInstance().isOptionEnabled()) {
            return appSession.getRepository().fetchCoupons(instituteCode);
        } else {
            final MutableLiveData<ArrayList<Coupon>> data = new MutableLiveData<>();
            // A cached list with a matching stamp is posted at once, and the background fetch may
            // post a fresh list after it, so observers can see two values.
            if (couponCache != null && couponCache.stamp == instituteCode) {
                data.postValue(couponCache.entries);
            }
            appSession.getExecutors().getIo().execute(() -> {
                fetchCoupons(instituteCode, data);
            });
            return data;
        }
    }

    @Override
    public LiveData<Boolean> deleteCard(@NonNull String code) {
        final MutableLiveData<Boolean> data = new MutableLiveData<>();
        appSession.getExecutors().getIo().execute(() -> {
            postDeleteCreditCard(code, data);
        });

        return data;
    }

    @Override
    public LiveData<Boolean> setDefaultCard(@NonNull String code) {
        final MutableLiveData<Boolean> data = new MutableLiveData<>();
        appSession.getExecutors().getIo().execute(() -> {
            postDefaultCreditCard(code, data);
        });

        return data;
    }

    @Override
    public LiveData<ContractList> getCreditCards() {
        final MutableLiveData<ContractList> data =
                new MutableLiveData<>();
        appSession.getExecutors().getIo().execute(() -> {
            fetchCreditCards(data);
        });

        return data;
    }


}
