/*
 * Exposes contract, coupon, card and profile data from the SDK repository as LiveData for UI code.
 * Some methods return the repository's LiveData unchanged; others wrap it in a new
 * MediatorLiveData or MutableLiveData. For the wrapped contract results, each repository emission
 * moves to the diskIO executor, is filtered by ContractAdapter against a profile id or a list of
 * profile dates, and is published with postValue, since setValue would throw off the main thread.
 * The card display path adds a second hop: card contracts are read on diskIO and the rows are
 * built on networkIO. The wrapping methods build a fresh chain of LiveData objects on every call
 * and keep no state between calls.
 */
package co.evmetec.sdk.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;
import android.util.Log;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.adapters.ContractAdapter;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.database.entities.ContractType;
import co.evmetec.sdk.database.entities.CustomerProfile;
import co.evmetec.sdk.database.entities.NfcSupport;
import co.evmetec.sdk.hravkav.HORKProfileDate;
import co.evmetec.sdk.hravkav.TransferContract;
import co.evmetec.sdk.network.v1.University;
import co.evmetec.sdk.network.v1.responses.AuthResponse;
import co.evmetec.sdk.network.v1.models.Card;
import co.evmetec.sdk.network.v1.models.Coupon;
import co.evmetec.sdk.network.v1.ReformAreasResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * No repository reference is cached; each method asks HORavKavSdk.getInstance() for it at call
 * time.
 */
public class ContractsViewModel extends AndroidViewModel {

    private static final String TAG = "ContractsViewModel";

    public ContractsViewModel(@NonNull Application application) {
        super(application);
    }

    private static void postContractsWithYearAdded(List<ContractDetails> contractDetails, MutableLiveData<List<ContractDetails>> getUserRelatedContractsByEtts, int profileId) {
        if (contractDetails != null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, 1);
            getUserRelatedContractsByEtts.postValue(ContractAdapter.getUserRelatedContracts(contractDetails, profileId, null));
        }
    }

    public LiveData<ContractDetails> getContractForWrite() {
        Log.i(TAG, "fetchContractForWrite");
        return HORavKavSdk.getInstance().getRepository().fetchContractForWrite();
    }

    /**
     * contractId is logged and passed to the repository unchanged; the repository's LiveData is
     * returned as is.
     */
    public LiveData<ContractDetails> fetchContract(int contractId) {
        Log.i(TAG, "fetchContract:contractId " + contractId);
        return HORavKavSdk.getInstance().getRepository().fetchContract(contractId);
    }

    /**
     * Queries contracts for the fixed profile id 19 and both ett values, then filters each
     * emission against that same id 19 with a validity date one year ahead, computed in
     * postNextYearContracts.
     */
    public LiveData<List<ContractDetails>> getContractsForStudent(int etta, int ettb) {
        Log.i(TAG, "getContractsUserRelatedStudent:etta:" + etta + " ettb" + ettb);
        MediatorLiveData<List<ContractDetails>> studentContracts = new MediatorLiveData<>();
        LiveData<List<ContractDetails>> repListContracts = HORavKavSdk.getInstance().getRepository().getContractsByEtts(19, etta, ettb);
        // There is no lifecycle owner here, so every repository emission is filtered again and
        // posted while the result is observed.
        studentContracts.addSource(repListContracts, (List<ContractDetails> contractDetails) -> postNextYearContractsAsync(studentContracts, contractDetails));
        return studentContracts;
    }

    /**
     * etta and ettb only narrow the repository query; the filter applied to each emission uses
     * profileId alone, with no date list.
     */
    public LiveData<List<ContractDetails>> getUserRelatedContractsByEtts(int profileId, int etta, int ettb) {
        Log.i(TAG, "getUserRelatedContractsByEtts:profileId" + profileId);
        MediatorLiveData<List<ContractDetails>> getUserRelatedContractsByEtts = new MediatorLiveData<>();
        getUserRelatedContractsByEtts.addSource(HORavKavSdk.getInstance().getRepository().getContractsByEtts(profileId, etta, ettb), (List<ContractDetails> contractDetails) -> postContractsWithYearAddedAsync(getUserRelatedContractsByEtts, profileId, contractDetails));
        return getUserRelatedContractsByEtts;
    }

    /**
     * The repository takes cardSerial before contractType, the reverse of this method's parameter
     * order. Each emission is filtered by profileId on diskIO through postContractsAsync.
     */
    public LiveData<List<ContractDetails>> getContractsByProfile(int profileId, boolean contractType, int cardSerial) {
        // The mediator observes the repository LiveData only while it has active observers itself,
        // so with no observer nothing is filtered or posted.
        MediatorLiveData<List<ContractDetails>> getUserRelatedContracts = new MediatorLiveData<>();
        LiveData<List<ContractDetails>> contractsByProfile = HORavKavSdk.getInstance().getRepository().getContractsByProfile(profileId, cardSerial, contractType);
        getUserRelatedContracts.addSource(contractsByProfile, (List<ContractDetails> contractDetails) -> postContractsAsync(getUserRelatedContracts, profileId, contractDetails));
        return getUserRelatedContracts;
    }

    /**
     * Returns every coupon the repository gives for cardSerial, unfiltered; fetchUsableCoupons
     * wraps the same call with a filter.
     */
    public LiveData<ArrayList<Coupon>> fetchCoupons(long cardSerial) {
        Log.i(TAG, "fetchCoupons:cardSerial:" + cardSerial);
        return HORavKavSdk.getInstance().getRepository().fetchCoupons(cardSerial);
    }

    /**
     * Unlike the contract paths, the coupon filter runs directly in the mediator callback, on the
     * main thread that delivers the emission, not on an executor.
     */
    public LiveData<ArrayList<Coupon>> fetchUsableCoupons(long cardSerial, ArrayList<String> couponFilter) {
        Log.i(TAG, "fetchUsableCoupons");
        MediatorLiveData<ArrayList<Coupon>> getUsableCoupons = new MediatorLiveData<>();
        LiveData<ArrayList<Coupon>> coupons = HORavKavSdk.getInstance().getRepository().fetchCoupons(cardSerial);
        getUsableCoupons.addSource(coupons, (ArrayList<Coupon> allCoupons) -> {
            postActiveCoupons(couponFilter, getUsableCoupons, allCoupons);
        });
        return getUsableCoupons;
    }

    /**
     * Unlike the other wrappers, this observes the repository LiveData with lifecycleOwner, so
     * updates flow while the owner is at least started and stop when it is destroyed, whether or
     * not the returned LiveData has observers. Each call adds another observer, so repeated calls
     * with the same owner run parallel chains posting to separate results.
     */
    public LiveData<List<ContractAdapter.ContractRow>> getCardDisplayContracts(LifecycleOwner lifecycleOwner, ArrayList<TransferContract> transferTargets, ArrayList<HORKProfileDate> userDetails, boolean addYear) {
        Log.i(TAG, "getCardDisplayContracts");
        MutableLiveData<List<ContractAdapter.ContractRow>> getCardDisplayContracts = new MutableLiveData<>();
        // userDetails and addYear go both to this repository query and later to ContractAdapter
        // when the rows are built.
        LiveData<List<ContractDetails>> contractsWithDates = HORavKavSdk.getInstance().getRepository().getContractsForDisplay(lifecycleOwner, userDetails, addYear);
        contractsWithDates.observe(lifecycleOwner, contractDetails -> postCardContractsAsync(transferTargets, userDetails, addYear, getCardDisplayContracts, contractDetails));
        return getCardDisplayContracts;
    }

    public LiveData<List<ContractType>> getProfileContracts(ArrayList<HORKProfileDate> userDetails, boolean addYear) {
        return HORavKavSdk.getInstance().getRepository().getProfileContractTypes(userDetails, addYear);
    }

    /**
     * Emissions are filtered against the userDetails profile dates on diskIO; addYear and
     * cardSerial affect only the repository query.
     */
    public LiveData<List<ContractDetails>> getContractsWithDates(ArrayList<HORKProfileDate> userDetails, boolean addYear, int cardSerial) {
        MediatorLiveData<List<ContractDetails>> getUserRelatedContractsForDates = new MediatorLiveData<>();
        LiveData<List<ContractDetails>> getContractsWithDates = HORavKavSdk.getInstance().getRepository().getContractsForDates(userDetails, cardSerial, addYear);
        getUserRelatedContractsForDates.addSource(getContractsWithDates, contractDetails -> postContractsReordered(getUserRelatedContractsForDates, userDetails, contractDetails));
        return getUserRelatedContractsForDates;
    }

    /**
     * Same filtering as getContractsWithDates, but the repository query also takes profileId; the
     * filter itself uses only userDetails.
     */
    public LiveData<List<ContractDetails>> getUserRelatedContracts(ArrayList<HORKProfileDate> userDetails, boolean addYear, int cardSerial, int profileId) {
        Log.i(TAG, "getUserRelatedContracts");
        MediatorLiveData<List<ContractDetails>> getUserRelatedContractsForDates = new MediatorLiveData<>();
        LiveData<List<ContractDetails>> contractsWithDates = HORavKavSdk.getInstance().getRepository().getUserRelatedContracts(userDetails, cardSerial, profileId, addYear);
        getUserRelatedContractsForDates.addSource(contractsWithDates, (List<ContractDetails> contractDetails) -> {
            postYearContractsAsync(getUserRelatedContractsForDates, userDetails, contractDetails);
        });
        return getUserRelatedContractsForDates;
    }

    public LiveData<University> fetchSelectedAcademy() {
        Log.i(TAG, "fetchSelectedAcademy");
        return HORavKavSdk.getInstance().getRepository().fetchSelectedAcademy();

    }

    /**
     * Single-ett form of getContractsForStudent: queries profile 19 with pk and applies the same
     * one-year filter through postContractsForNextYear.
     */
    public LiveData<List<ContractDetails>> getStudentContracts(int pk) {
        Log.i(TAG, "getContractsUserRelatedStudent:etta:" + pk);
        MediatorLiveData<List<ContractDetails>> studentContracts = new MediatorLiveData<>();
        LiveData<List<ContractDetails>> repListContracts = HORavKavSdk.getInstance().getRepository().getContractsByEtt(19, pk);
        studentContracts.addSource(repListContracts, (List<ContractDetails> contractDetails) -> {
            postContractsForNextYearAsync(studentContracts, contractDetails);
        });
        return studentContracts;
    }

    public LiveData<ArrayList<Card>> fetchCards(long cardSerial) {
        return HORavKavSdk.getInstance().getRepository().fetchCards(cardSerial);
    }

    /**
     * Same repository call as AgencyViewModel.getAgency.
     */
    public LiveData<AuthResponse> getAgency() {
        return HORavKavSdk.getInstance().getRepository().fetchAgency();
    }

    /**
     * Delegates to fetchReformAreas with profileId and returns its ReformAreasResponse LiveData.
     */
    public LiveData<ReformAreasResponse> fetchProfile(int profileId) {
        return HORavKavSdk.getInstance().getRepository().fetchReformAreas(profileId);
    }

    public LiveData<List<ContractType>> getContractSummaries() {
        return HORavKavSdk.getInstance().getRepository().getAllContractTypes();
    }

    /**
     * t is taken when the request is made, so postContractsTimed can log how long until an
     * emission arrives and how long filtering took after it. Later emissions are measured from the
     * same t, so their times include the whole life of the chain.
     */
    public LiveData<List<ContractDetails>> getUserRelatedContractsByProfile(int pk) {
        Log.i(TAG, "getUserRelatedContracts:profileId" + pk);
        MediatorLiveData<List<ContractDetails>> getUserRelatedContractsByProfile = new MediatorLiveData<>();
        long t = System.currentTimeMillis();
        LiveData<List<ContractDetails>> listContractsForProfile = HORavKavSdk.getInstance().getRepository().getContractsForProfile(pk);
        getUserRelatedContractsByProfile.addSource(listContractsForProfile, l -> postContractsTimed(t, getUserRelatedContractsByProfile, pk, l));
        return getUserRelatedContractsByProfile;
    }

    /**
     * Returns the repository's customer profile list unchanged.
     */
    public LiveData<List<CustomerProfile>> getContractDetails() {
        return HORavKavSdk.getInstance().getRepository().getCustomerProfiles();
    }

    /**
     * Returns the repository's NFC support LiveData unchanged.
     */
    public LiveData<NfcSupport> getContractSettings() {
        return HORavKavSdk.getInstance().getRepository().getNfcSupport();
    }

    /**
     * A null input posts null rather than an empty list, so observers can tell missing data from
     * no usable coupons. couponFilter is read for each coupon, so it must be non-null whenever the
     * list has entries. Example: coupons (operator "3", value 5), (operator "3", value 0) and
     * (operator "7", value 10) with filter ["3"] post only the first one.
     */
    private static void postActiveCoupons(ArrayList<String> couponFilter, MutableLiveData<ArrayList<Coupon>> getUsableCoupons, ArrayList<Coupon> allCoupons) {
        ArrayList<Coupon> usableCouponList = new ArrayList<>();
        if (allCoupons != null) {
            for (Coupon usableCoupon : allCoupons) {
                // Keeps coupons whose operator is in the filter and whose value is above zero. A
                // value of 0 drops the coupon.
                if (couponFilter.contains(usableCoupon.operatorId) && usableCoupon.value > 0) {
                    usableCouponList.add(usableCoupon);
                }
            }
            getUsableCoupons.postValue(usableCouponList);
        } else {
            getUsableCoupons.postValue(null);
        }
    }

    /**
     * First hop: getCardContracts returns a plain List rather than LiveData, so the read happens
     * on the calling thread, which is a diskIO thread here.
     */
    private void postCardContractsAsync(ArrayList<TransferContract> transferTargets, ArrayList<HORKProfileDate> userDetails, boolean addYear, MutableLiveData<List<ContractAdapter.ContractRow>> getCardDisplayContracts, List<ContractDetails> contractDetails) {
        HORavKavSdk.getInstance().getAppExecuters().diskIO().execute(() -> {
            postCardContractsWithRepository(transferTargets, contractDetails, userDetails, addYear, getCardDisplayContracts);
        });
    }

    private void postCardContractsWithRepository(ArrayList<TransferContract> transferTargets, List<ContractDetails> contractDetails, ArrayList<HORKProfileDate> userDetails, boolean addYear, MutableLiveData<List<ContractAdapter.ContractRow>> getCardDisplayContracts) {
        List listCards = HORavKavSdk.getInstance().getRepository().getCardContracts();
        // Second hop: the rows are built on networkIO from the list already read; the raw List is
        // passed to ContractAdapter as it is.
        HORavKavSdk.getInstance().getAppExecuters().networkIO().execute(() -> {
            postCardContractDisplayList(listCards, transferTargets, contractDetails, userDetails, addYear, getCardDisplayContracts);
        });
    }

    private void postCardContractDisplayList(List listCards, ArrayList<TransferContract> transferTargets, List<ContractDetails> contractDetails, ArrayList<HORKProfileDate> userDetails, boolean addYear, MutableLiveData<List<ContractAdapter.ContractRow>> getCardDisplayContracts) {
        // Uses the Application's base context, which lives as long as the process rather than one
        // screen.
        getCardDisplayContracts.postValue(ContractAdapter.getCardContractDisplayList(getApplication().getBaseContext(), listCards, transferTargets, contractDetails, userDetails, addYear));
    }


    /**
     * Moves profile-id filtering of each emission onto diskIO; the lambda captures the emitted
     * list as it was delivered.
     */
    private static void postContractsAsync(MutableLiveData<List<ContractDetails>> getUserRelatedContracts, int profileId, List<ContractDetails> contractDetails) {
        HORavKavSdk.getInstance().getAppExecuters().diskIO().execute(() -> postUserRelatedContracts(getUserRelatedContracts, contractDetails, profileId));
    }

    private static void postUserRelatedContracts(MutableLiveData<List<ContractDetails>> getUserRelatedContracts, List<ContractDetails> contractDetails, int profileId) {
        getUserRelatedContracts.postValue(ContractAdapter.getUserRelatedContracts(contractDetails, profileId, null));
    }

    /**
     * Called on the main thread for each emission; the first log measures from the request to this
     * emission, before the work is queued.
     */
    private static void postContractsTimed(long startTime, MutableLiveData<List<ContractDetails>> getUserRelatedContractsByProfile, int profileId, List<ContractDetails> l) {
        Log.v(TAG, "getUserRelatedContracts1:ms:" + (System.currentTimeMillis() - startTime));
        HORavKavSdk.getInstance().getAppExecuters().diskIO().execute(() -> postUserRelatedContractsTimed(getUserRelatedContractsByProfile, profileId, l, startTime));
    }

    /**
     * Posts first, then logs, so the second time includes the filtering but not the main-thread
     * delivery of the posted value.
     */
    private static void postUserRelatedContractsTimed(MutableLiveData<List<ContractDetails>> getUserRelatedContractsByProfile, int profileId, List<ContractDetails> l, long startTime) {
        getUserRelatedContractsByProfile.postValue(ContractAdapter.getUserRelatedContracts(l, profileId, null));
        Log.v(TAG, "getUserRelatedContracts2:ms:" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Hands each emission to diskIO, where postFilteredContracts filters it by the userDetails
     * date list.
     */
    private static void postContractsReordered(MutableLiveData<List<ContractDetails>> getUserRelatedContractsForDates, ArrayList<HORKProfileDate> userDetails, List<ContractDetails> contractDetails) {
        HORavKavSdk.getInstance().getAppExecuters().diskIO().execute(() -> {
            postFilteredContracts(getUserRelatedContractsForDates, contractDetails, userDetails);
        });
    }

    private static void postFilteredContracts(MutableLiveData<List<ContractDetails>> getUserRelatedContractsForDates, List<ContractDetails> contractDetailsDates, ArrayList<HORKProfileDate> userDetails) {
        getUserRelatedContractsForDates.postValue(ContractAdapter.getUserRelatedContracts(contractDetailsDates, userDetails, null));
    }


    /**
     * Filters by the userDetails date list; reached from getUserRelatedContracts through
     * postYearContractsAsync.
     */
    private static void postUserRelatedContractsFiltered(MutableLiveData<List<ContractDetails>> result, List<ContractDetails> contractDetails, ArrayList<HORKProfileDate> userDetails) {
        result.postValue(ContractAdapter.getUserRelatedContracts(contractDetails, userDetails, null));
    }

    /**
     * Used by getStudentContracts; the filtering runs on diskIO in postContractsForNextYear.
     */
    private static void postContractsForNextYearAsync(MutableLiveData<List<ContractDetails>> postContractsForNextYear, List<ContractDetails> contractDetails) {
        HORavKavSdk.getInstance().getAppExecuters().diskIO().execute(() -> postContractsForNextYear(contractDetails, postContractsForNextYear));
    }

    /**
     * Used by getContractsForStudent; the filtering runs on diskIO in postNextYearContracts.
     */
    private static void postNextYearContractsAsync(MutableLiveData<List<ContractDetails>> postContractsYearsAndEtt, List<ContractDetails> contractDetails) {
        HORavKavSdk.getInstance().getAppExecuters().diskIO().execute(() -> {
            postNextYearContracts(contractDetails, postContractsYearsAndEtt);
        });
    }

    /**
     * A null emission posts nothing, so observers see no new value. The one-year date is computed
     * when the task runs, so each emission gets a date relative to its own processing time, not to
     * the original request.
     */
    private static void postNextYearContracts(List<ContractDetails> contractDetails, MutableLiveData<List<ContractDetails>> postContractsYearsAndEtt) {
        if (contractDetails != null) {
            // Profile 19 valid until one year from now
            ArrayList<HORKProfileDate> userDetails = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, 1);
            userDetails.add(new HORKProfileDate(19, cal.getTime()));
            postContractsYearsAndEtt.postValue(ContractAdapter.getUserRelatedContracts(contractDetails, userDetails, null));
        }
    }

    /**
     * Same steps as postNextYearContracts, reached from getStudentContracts; a null list posts
     * nothing.
     */
    private static void postContractsForNextYear(List<ContractDetails> contractDetails, MutableLiveData<List<ContractDetails>> studentContracts) {
        if (contractDetails != null) {
            ArrayList<HORKProfileDate> userDetails = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, 1);
            userDetails.add(new HORKProfileDate(19, cal.getTime()));
            studentContracts.postValue(ContractAdapter.getUserRelatedContracts(contractDetails, userDetails, null));
        }
    }

    /**
     * Used by getUserRelatedContractsByEtts to move profile-id filtering to diskIO;
     * postContractsWithYearAdded skips null lists.
     */
    private static void postContractsWithYearAddedAsync(MutableLiveData<List<ContractDetails>> getUserRelatedContractsByEtts, int profileId, List<ContractDetails> contractDetails) {
        HORavKavSdk.getInstance().getAppExecuters().diskIO().execute(() -> {
            postContractsWithYearAdded(contractDetails, getUserRelatedContractsByEtts, profileId);
        });
    }

    /**
     * Used by getUserRelatedContracts; filters each emission by userDetails on diskIO.
     */
    private static void postYearContractsAsync(MutableLiveData<List<ContractDetails>> getUserRelatedContracts, ArrayList<HORKProfileDate> userDetails, List<ContractDetails> contractDetails) {
        HORavKavSdk.getInstance().getAppExecuters().diskIO().execute(() -> {
            postUserRelatedContractsFiltered(getUserRelatedContracts, contractDetails, userDetails);
        });
    }

}
