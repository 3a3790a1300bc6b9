/*
 * Shows one transit card's content screen: a header with the card number and expiry, one or two
 * profile rows, lists of valid and invalid contracts, and optional coupon, pre-order, expiry and
 * student snackbar prompts. The card arrives through the fragment arguments. onCreateView,
 * onViewCreated and onActivityCreated then bind views and subscribe to LiveData from a
 * fragment-scoped ContractsViewModel and from the SDK repository, and those callbacks fill the
 * views as data arrives. User actions from clicks, adapter callbacks and snackbar buttons each end
 * in a dialog or in a fragment transaction that replaces a container with another screen. Purchase
 * paths first refuse cards that hold eight or more valid contracts, and pre-order purchase and
 * card renewal show a progress overlay while they wait on a repository result.
 */
package co.evmetec.sdk.fragment;

import android.annotation.SuppressLint;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.CardContentAdapter;
import co.evmetec.sdk.adapters.ContractAdapter;
import co.evmetec.sdk.adapters.ContractAdapter.ContractRow;
import co.evmetec.sdk.hravkav.CardData;
import co.evmetec.sdk.hravkav.ContractInfo;
import co.evmetec.sdk.hravkav.HORKProfileDate;
import co.evmetec.sdk.hravkav.StudentProfileLogic;
import co.evmetec.sdk.network.v1.AgencyList;
import co.evmetec.sdk.network.v1.NamedIdItem;
import co.evmetec.sdk.network.v1.TopupParameters;
import co.evmetec.sdk.network.v1.models.Card;
import co.evmetec.sdk.network.v1.models.Coupon;
import co.evmetec.sdk.network.v1.responses.AuthResponse;
import co.evmetec.sdk.repository.ItemHolder;
import co.evmetec.sdk.repository.ResultData;
import co.evmetec.sdk.repository.StringWrapper;
import co.evmetec.sdk.ui.hoponui.DialogBuilder;
import co.evmetec.sdk.ui.hoponui.RALinearLayout;
import co.evmetec.sdk.viewmodel.ContractsViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as the click listener for its own views, the adapter listener for contract rows, and the
 * dialog callback passed to DialogBuilder dialogs.
 */
@Keep
public class RKCardContentFragment extends Fragment implements View.OnClickListener, CardContentAdapter.CardContentListener, DialogBuilder.BlockedCardCallback {

    /**
     * Two-digit year pattern used for every expiry label on this screen, formatted with the device
     * locale.
     */
    @SuppressWarnings("SpellCheckingInspection")
	private static final String CARD_DATE_PATTERN = "dd/MM/yy";

    /**
     * Tags under which DialogBuilder dialogs are shown through the fragment manager, one tag per
     * error case.
     */
    private static final String DIALOG_TAG_PURCHASE_RAV_KAV_ERROR = "DialogPurchaseRavKavError";
    private static final String DIALOG_TAG_EXPIRED_PROFILE = "DialogExpiredProfile";
    private static final String DIALOG_TAG_TOO_MANY_CONTRACTS = "DialogTooManyContracts";
    private static final String DIALOG_TAG_CONTRACT_NOT_AVAILABLE = "DialogContractNotAvailable";
    private static final String TAG = "RKCardContentFragment";
    public final static boolean IS_DEBUG = false;

    /**
     * View holder for the current view. It is set in onCreateView and cleared in onDestroyView, so
     * code that touches views must run between those two calls.
     */
    private CardViews mVHolder;

    /**
     * The card being displayed, read from the arguments in onCreate. Every subscription and
     * transaction reads from it, so it must be non-null from onCreate until onDestroy clears it.
     */
    private CardData hRavkavCard;
    /**
     * Latest coupon list from the view model. hasUsableCoupons reads it, and it is passed to
     * CouponsFragment.
     */
    private ArrayList<Coupon> mCoupons;
    /**
     * Latest pre-orders from the view model. The pre-orders row is visible only while this list is
     * non-empty.
     */
    private ArrayList<Card> mPreOrders;
    /**
     * One-shot flag: when it is set, the next onCreateView shows the progress overlay, hides the
     * store button and clears the flag.
     */
    private boolean shouldShowProgressBar;
    /**
     * Repository parameters, stored by observeStudentRenewalOption before any student snackbar is
     * built. showSnackbars, shouldWarnCardExpiry and openStudentRenewal read their fields.
     */
    private TopupParameters mRavkavParameters;
    /**
     * Two adapters fed from one contract list, which updateCardContracts splits by validity. Both
     * receive the same agency providers and use this fragment as listener.
     */
    private CardContentAdapter vaildContractsAdapter;
    private CardContentAdapter invalidContractsAdapter;

    /**
     * The key "hRavkavCard" must match the one onCreate reads back.
     */
    public static RKCardContentFragment newInstance(CardData aHRavkavCard) {
        Bundle args = new Bundle();
        args.putParcelable("hRavkavCard", aHRavkavCard);
        RKCardContentFragment fragment = new RKCardContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the arguments are missing, only a warning is logged and the card field stays null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            hRavkavCard = arguments.getParcelable("hRavkavCard");
        } else
            Log.w(TAG, "getArguments() == null");

        // The adapters are created here rather than in onCreateView, so they outlive view
        // recreation; onActivityCreated attaches them to the newly inflated lists.
        vaildContractsAdapter = new CardContentAdapter();
        invalidContractsAdapter = new CardContentAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.rk_card_content, container, false);

        // CardViews looks up each view once. resetViews then blanks texts and hides the optional
        // sections until LiveData results arrive.
        mVHolder = new CardViews(view);

        // The store button and the coupon and pre-order rows all route to onClick, which
        // dispatches by view id.
        View contractsStoreButton = view.findViewById(R.id.contracts_store_button);
        contractsStoreButton.setOnClickListener(this);
        // The flag is consumed here, so the overlay appears only once.
        if (shouldShowProgressBar) {
            shouldShowProgressBar = false;
            mVHolder.progressBarContainer.setVisibility(View.VISIBLE);
            mVHolder.storeButton.setVisibility(View.GONE);
        }

        mVHolder.couponContainer.setOnClickListener(this);
        mVHolder.preOrdersContainer.setOnClickListener(this);

        mVHolder.resetViews();

        getActivity().setTitle(R.string.ho_main_activity_title);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts four subscriptions, all bound to the view lifecycle owner so they stop when the
        // view is destroyed: pre-orders, agencies, displayed contracts and coupons.
        loadPreorders();
        subscribeAgencies();
        subscribeCardContractDisplay();
        subScribeCopuons();

        // Red color used to mark expiry dates that the repository's shouldHighlightExpiry flags.
        int quantaBorToCheckExpired = ResourcesCompat.getColor(getResources(), R.color.rk_red, null);
        // The header shows the card's own expiry inside the valid-thru string, in red when
        // shouldHighlightExpiry returns true.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat(CARD_DATE_PATTERN, getResources().getConfiguration().locale);
        mVHolder.expireDate.setVisibility(View.VISIBLE);
        String date = format.format(hRavkavCard.date);
        mVHolder.expireDate.setText(getString(R.string.rk_valid_thru_format, date));
        boolean expired = HORavKavSdk.getInstance().getRepository().shouldHighlightExpiry(hRavkavCard.date);
        if (expired) {
            mVHolder.expireDate.setTextColor(quantaBorToCheckExpired);
        } else {
            mVHolder.expireDate.setVisibility(View.VISIBLE);
        }

        // When the card's valid flag is set, the profile area shows only the anonymous label with
        // the card expiry, and the second profile row is hidden. Otherwise profile names come from
        // the repository and updateProfiles picks the rows.
        if (hRavkavCard.valid) {
            mVHolder.profile1.setText(getString(R.string.rk_profileAnonymous));
            Date mainExpirationDate = hRavkavCard.date;
            if (mainExpirationDate != null) {
                // Reuses the header's formatted string, since both labels come from the same card
                // date.
                mVHolder.profile1ExpireDate.setText(getString(R.string.rk_valid_thru_format, date));
                if (HORavKavSdk.getInstance().getRepository().shouldHighlightExpiry(hRavkavCard.date)) {
                    mVHolder.profile1ExpireDate.setTextColor(quantaBorToCheckExpired);
                }
            }
            mVHolder.profile2Container.setVisibility(View.GONE);
        } else {
            subscribeProfiles();
        }
        // The card number is shown as the content id and is also the key for coupons,
        // pre-orders and renewal.
        mVHolder.contentId.setText(String.valueOf(hRavkavCard.cardNumber));

        // The same listener serves both lists, so clicks and cancel requests from valid and
        // invalid rows both reach onContractSelected or showCancelContractScreen.
        vaildContractsAdapter.setListener(this);
        invalidContractsAdapter.setListener(this);
        mVHolder.validContractsList.setDividerLayout(R.layout.rk_gray_divider);
        mVHolder.validContractsList.setAdapter(vaildContractsAdapter);
        mVHolder.invalidContractsList.setDividerLayout(R.layout.rk_gray_divider);
        mVHolder.invalidContractsList.setAdapter(invalidContractsAdapter);

        // Hidden here; updateCoupons and updatePreOrders show these rows once their data arrives.
        mVHolder.couponContainer.setVisibility(View.GONE);
        mVHolder.preOrdersContainer.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the adapters and the card along with the fragment; onDestroyView has already
        // cleared the view holder before this runs.
        vaildContractsAdapter = null;
        invalidContractsAdapter = null;
        hRavkavCard = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mVHolder = null;
    }

    /**
     * Subscribes to coupons for this card number. Each emission replaces mCoupons and toggles the
     * coupon row.
     */
    private void subScribeCopuons() {

        // ViewModelProviders.of(this) returns the same ContractsViewModel instance for this
        // fragment, so the view-model subscriptions share one view model.
        ViewModelProviders.of(this)
                .get(ContractsViewModel.class)
                .fetchCoupons(hRavkavCard.cardNumber)
                .observe(getViewLifecycleOwner(), this::updateCoupons);
    }

    /**
     * Pre-orders for the card number feed updatePreOrders.
     */
    private void loadPreorders() {
        ViewModelProviders.of(this)
                .get(ContractsViewModel.class)
                .fetchCards(hRavkavCard.cardNumber).observe(getViewLifecycleOwner(), this::updatePreOrders);
    }

    /**
     * Agency list results reach both adapters through applyContractsResult.
     */
    private void subscribeAgencies() {
        ViewModelProviders.of(this)
                          .get(ContractsViewModel.class)
                          .getAgency()
                          .observe(getViewLifecycleOwner(), this::applyContractsResult);
    }

    /**
     * Builds display rows from the card's contracts, profile dates and valid flag. The view model
     * also receives the view lifecycle owner.
     */
    private void subscribeCardContractDisplay() {
        Log.v(TAG, "subscribeCardContractDisplay");
        ContractsViewModel model = ViewModelProviders.of(this).get(ContractsViewModel.class);
        model.getCardDisplayContracts(getViewLifecycleOwner(), hRavkavCard.contracts, hRavkavCard.profileDates, hRavkavCard.valid)
                          .observe(getViewLifecycleOwner(), this::updateCardContracts);
    }

    /**
     * Profile names come from the repository rather than the view model; updateProfiles maps
     * profile ids to descriptions.
     */
    private void subscribeProfiles() {
        HORavKavSdk.getInstance().getRepository().getRavkavProfiles().observe(getViewLifecycleOwner(), this::updateProfiles);
    }

    /**
     * A row click goes through the same selection rules as the action of the monthly renewal
     * snackbar.
     */
    @Override
    public void onCardClicked(ContractRow aContractRow) {
        onContractSelected(aContractRow);
    }

    @Override
    public void onCancelContractRequest(ContractRow aContractRow) {
        showCancelContractScreen(aContractRow);
    }

    /**
     * Each row has three possible outcomes. Rows for sale open a purchase screen. Rows marked
     * foreignOwner log an event and show the expired-profile dialog with this fragment as
     * callback. Any other row logs an event and shows a not-sold dialog without a callback.
     */
    private void onContractSelected(ContractAdapter.ContractRow aContractRow) {
        boolean canBuyContract = aContractRow.forSale;
        if (canBuyContract) {
            ContractInfo contract = aContractRow.contract;
            // A contract whose ettA is 6 opens ChargeContractsFragment instead of the
            // contract details screen.
            if (contract.getEttA() == 6) {
                showContractValuesFragment();
            } else {
                showContractScreen(contract);
            }
        } else if (aContractRow.foreignOwner) {
            HORavKavSdk.getInstance().getRepository().logEvent(new StringWrapper("error select contract matching profile expire"));
            new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                    .setTitle(R.string.rk_contract_expire_profile_title)
                    .setMessage(getString(R.string.rk_contract_expire_profile_message))
                    .show(getFragmentManager(), DIALOG_TAG_EXPIRED_PROFILE, this);
        } else {
            HORavKavSdk.getInstance().getRepository().logEvent(new StringWrapper("error select contract not matching contract"));
            new DialogBuilder.AlertDialogBuilder(getContext(), 0)
                    .setTitle(R.string.rk_card_content_contract_not_sold_title)
                    .setMessage(R.string.rk_card_content_contract_not_sold_message)
                    .setPositiveButton(R.string.rk_card_content_contract_not_sold_positive_button)
                    .show(getFragmentManager(), DIALOG_TAG_CONTRACT_NOT_AVAILABLE, null);
        }
    }

    /**
     * The null check on the fragment manager and the isStateSaved guard skip the transaction,
     * rather than letting commit() throw IllegalStateException after state has been saved.
     */
    private void showContractScreen(ContractInfo aContract) {

        hRavkavCard.countValidContracts();

        boolean showBackButton;

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null && !isStateSaved()) {

            // onContractSelected reaches this method only for ettA other than 6, so on that path
            // the back-button flag is false.
            showBackButton = aContract.getEttA() == 6;

            // The factory variant depends on the repository's pre-paid mode. The new screen
            // replaces the main container and goes on the back stack under "ContractDetails".
            fragmentManager
                .beginTransaction()
                .replace(
                    R.id.main_content_fragment,
                    ContractFragmentFactory.create(HORavKavSdk.getInstance().getRepository().isPrePaidMode())
                                           .createFragment(aContract.getId(), hRavkavCard, true, showBackButton),
                    "contractDetails")
                             .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                             .addToBackStack("ContractDetails").commit();
        }
    }

    /**
     * Opens ChargeContractsFragment for the card with back-stack entry "ContractsStore", under the
     * same state-saved guard.
     */
    private void showContractValuesFragment() {

        if (getFragmentManager() != null && !isStateSaved()) {

            getFragmentManager()
                .beginTransaction()
                .replace(
                    R.id.main_content_fragment,
                    ChargeContractsFragment.newInstance(hRavkavCard))
                             .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                             .addToBackStack("ContractsStore").commit();
        }
    }

    /**
     * This is a gate on the contract count. With 8 valid contracts, countValidContracts returns 8,
     * so the warning dialog shows and the store does not open; with 7 the store opens.
     * showAllContracts is passed through to ContractsStoreFragment.
     */
    private void showStoreFragment(boolean showAllContracts) {

        if (hRavkavCard.countValidContracts() >= 8) {
            HORavKavSdk.getInstance().getRepository().logEvent(new StringWrapper("fail buy contract max contracts reached"));
            new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                .setTitle(R.string.rk_alert_warning_too_many_contracts_title)
                .setMessage(R.string.rk_alert_warning_too_many_contracts_messasge)
                .setPositiveButton(R.string.rk_ok)
                .show(getFragmentManager(), DIALOG_TAG_TOO_MANY_CONTRACTS, this);
            return;
        }

        if (getFragmentManager() != null && !isStateSaved()) {

            getFragmentManager()
                .beginTransaction()
                .replace(
                    R.id.main_content_fragment,
                    ContractsStoreFragment.newInstance(hRavkavCard, showAllContracts))
                             .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                             .addToBackStack("ContractsSearch").commit();
        }
    }

    /**
     * Returns true when at least one coupon has a positive value; for example, values 0 and 5 give
     * true. A null list, an empty list or all-zero values give false.
     */
    private boolean hasUsableCoupons() {

        if (mCoupons != null) {
            for (Coupon coupon : mCoupons) {
                if (coupon.value > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onClick(View aView) {

        // The store button opens the store with showAllContracts false.
        if (aView.getId() == R.id.contracts_store_button) {
            showStoreFragment(false);
        } else if (aView.getId() == R.id.card_content_coupon_container) {
            // The coupons screen receives the current mCoupons list and gets this fragment as
            // target with request code 893.
            Fragment couponsFragment = CouponsFragment.newInstance(mCoupons);
            couponsFragment.setTargetFragment(this, 893);

            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null && !isStateSaved()) {
                fragmentManager
                    .beginTransaction()
                    .replace(R.id.main_content_fragment, couponsFragment)
                                 .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                 .addToBackStack("Coupons").commit();
            }
        } else if (aView.getId() == R.id.card_content_pre_orders_container) {
            // Reachable only while the pre-orders row is visible, which updatePreOrders allows
            // only for a non-empty list.
            prePaidClicked(mPreOrders);
        }
    }

    /**
     * Applies the same eight-contract gate as showStoreFragment. With two or more pre-orders, a
     * PrePaidFragment lists them; a single pre-order is bought directly through chargePrePaid.
     */
    private void prePaidClicked(ArrayList<Card> aPreOrders) {

        if (hRavkavCard.countValidContracts() >= 8) {
            HORavKavSdk.getInstance().getRepository().logEvent(new StringWrapper("fail buy contract max contracts reached"));
            new DialogBuilder.AlertDialogBuilder(getActivity(), 0).
                                                                                                       setTitle(R.string.rk_alert_warning_too_many_contracts_title).
                                                                                                                                                                setMessage(R.string.rk_alert_warning_too_many_contracts_messasge).
                                                                                                                                                                                                                                setPositiveButton(R.string.rk_ok).
                                                                                                                                                                                                                                                     show(getFragmentManager(), DIALOG_TAG_TOO_MANY_CONTRACTS, this);
            return;
        }

        if (aPreOrders.size() > 1) {
            // The list screen replaces the container that holds this fragment's view, found
            // through the view's parent id. commitAllowingStateLoss lets the transaction proceed
            // even after state has been saved.
            int snakbarParentId = ((ViewGroup) getView().getParent()).getId();
            Fragment fragment = PrePaidFragment.newInstance(hRavkavCard.cardNumber);
            getFragmentManager()
                .beginTransaction()
                .replace(snakbarParentId, fragment, "preOrderFragment")
                             .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                             .addToBackStack("prePaid")
                             .commitAllowingStateLoss();
        } else {
            // Precondition: the list is non-empty, because get(0) throws IndexOutOfBoundsException
            // on an empty list.
            chargePrePaid(aPreOrders.get(0));
        }
    }

    /**
     * Adapter for the snackbar action; the view argument is ignored.
     */
    private void onRenewCardClicked(View v) {
        cardRenewalClicked();
    }

    /**
     * Runs before onActivityCreated. Each parameters emission re-subscribes to the student renewal
     * option, and the repository's student data is cleared every time the view is created.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HORavKavSdk.getInstance().getRepository()
                   .getRavkavParameters()
                   .observe(getViewLifecycleOwner(), ravkavParameters -> observeStudentRenewalOption(view, view, ravkavParameters));
        clearStudentData();
    }

    /**
     * mainView and root are the same view from onViewCreated. removeObservers drops earlier
     * observers this view lifecycle owner placed on the option LiveData, so repeated parameter
     * emissions leave one handler instead of stacking duplicates.
     */
    private void observeStudentRenewalOption(View mainView, View root, TopupParameters aRavkavParameters) {
        mRavkavParameters = aRavkavParameters;
        LiveData<Boolean> studentRenewalOption = HORavKavSdk.getInstance().getRepository().getStudentRenewalOption();
        studentRenewalOption.removeObservers(getViewLifecycleOwner());
        studentRenewalOption.observe(getViewLifecycleOwner(), isStudentRenewalOption -> handleStudentRenewalOption(mainView, root, isStudentRenewalOption));
    }

    /**
     * A null option only logs a warning. Otherwise a card expiry warning takes precedence over the
     * student prompts, and only a true option leads to showSnackbars.
     */
    private void handleStudentRenewalOption(View mainView, View root, Boolean isStudentRenewalOption) {

        if (isStudentRenewalOption == null) {
            Log.w(TAG, "isStudentRenewalOption == null");
        } else
            //student renewal options may be available but the following message is more important
            if (HORavKavSdk.getInstance().getRepository().shouldWarnCardExpiry(hRavkavCard.date, mRavkavParameters)) {
                // shouldWarnCardExpiry receives the stored parameters, which
                // observeStudentRenewalOption sets before subscribing to this option.
                createCardAboutToExpireSnackbar(mainView.findViewById(R.id.rk_card_content_coordinatorLayout)).show();
            } else if (isStudentRenewalOption) {
                showSnackbars(root);
            }
    }

    /**
     * Both parameter strings must hold decimal integers, because Integer.parseInt throws
     * NumberFormatException otherwise. They set the alert and expired day windows for
     * StudentProfileLogic.
     */
    private void showSnackbars(View root) {
        View coordinatorLayout = root.findViewById(R.id.rk_card_content_coordinatorLayout);
        int renewalAlertStart = Integer.parseInt(mRavkavParameters.alertDaysToRenew);
        int renewalAlertEnd = Integer.parseInt(mRavkavParameters.expiredDaysToRenew);
        StudentProfileLogic studentLogic = new StudentProfileLogic(hRavkavCard.profileHistory, hRavkavCard.profileDates,
                hRavkavCard.date, renewalAlertStart, renewalAlertEnd);
        // selectActiveProfile fills the hasExpiredProfile, bothTypesPresent, hasProfile,
        // formattedDate and selectedProfile fields read below, so it must run before they are
        // read.
        studentLogic.selectActiveProfile();

        String logMessage;
        // An expired profile, or both profile types present, leads to the renewal snackbar.
        // Otherwise only the suggestion snackbar may show, and only for a card whose valid flag is
        // unset and that has no profile.
        if (studentLogic.hasExpiredProfile) {
            logMessage = "showSnackbars:rkCardContentStudentLogic.studentExpired";
        } else if (studentLogic.bothTypesPresent) {
            logMessage = "showSnackbars:rkCardContentStudentLogic.studentAboutToExpire";
        } else {
            // not a student yet: suggest the student profile
            if (!hRavkavCard.valid && !studentLogic.hasProfile) {
                // Inside this branch hasExpiredProfile is false, so the suggestion snackbar always
                // receives false here.
                createStudentSnackbar(coordinatorLayout, false, studentLogic.hasExpiredProfile,
                        studentLogic.formattedDate, studentLogic.selectedProfile).show();
            }
            return;
        }
        Log.i(TAG, logMessage);
        // Renewal variant: its text reads as expired when hasExpiredProfile is true, and otherwise
        // as about to expire with formattedDate.
        createStudentSnackbar(coordinatorLayout, true, studentLogic.hasExpiredProfile,
                studentLogic.formattedDate, studentLogic.selectedProfile).show();
    }

    /**
     * Dialogs shown with this fragment as callback report their button presses here; the body
     * takes no action, so those dialogs only inform.
     */
    @Override
    public void onHODialogButtonClicked(String tag, int button) {
        // A call back for a dialog indicating the user shouldn't be allowed to buy or redeem a contract.
    }

    /**
     * Opens the cancel screen for the row under tag "cancelContract" with a back-stack entry,
     * guarded like the other transactions.
     */
    private void showCancelContractScreen(ContractAdapter.ContractRow aContractRow) {
        if (getFragmentManager() != null && !isStateSaved()) {
            getFragmentManager()
                .beginTransaction()
                .replace(R.id.main_content_fragment, CancelContractFragment.newInstance(hRavkavCard, aContractRow), "cancelContract")
                             .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                             .addToBackStack("CancelContract").commit();
        }
    }

    /**
     * Both adapters get the same agency list. The response and its data must be non-null, because
     * they are dereferenced directly.
     */
    private void applyContractsResult(AuthResponse agencyListAuthResponse) {
        invalidContractsAdapter.setProviders(agencyListAuthResponse.data.agencies);
        vaildContractsAdapter.setProviders(agencyListAuthResponse.data.agencies);
    }

    /**
     * Picks the profile rows from three cases. With no dates and no history, row one shows profile
     * id 0 with the card expiry. With profile dates, row one uses the first date, and row two uses
     * the second date or a recent history entry. With history only, the history fills row one and
     * possibly row two. Any path that does not fill row two ends by hiding it.
     */
    private void updateProfiles(List<NamedIdItem> ravkavProfiles) {

        // With a null list, the views keep their reset or earlier text.
        if (ravkavProfiles == null) {
            Log.w(TAG, "ravkavProfiles == null");
            return;
        }

        // A new formatter is created per call; LiveData delivers observer callbacks on the main
        // thread.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat(CARD_DATE_PATTERN, getResources().getConfiguration().locale);
        HORKProfileDate activeProfile;
        int quantaBorToCheckExpired = ResourcesCompat.getColor(getResources(), R.color.rk_red, null);

        // With neither dates nor history, row one shows the description for id 0 and the card
        // expiry, highlighted the same way as the header.
        if ((hRavkavCard.profileDates == null) && (hRavkavCard.profileHistory == null)) {
            mVHolder.profile1.setText(ContractAdapter.getProfileDescription(ravkavProfiles, 0));
            Date mainExpirationDate = hRavkavCard.date;
            if (mainExpirationDate != null) {
                String date = format.format(mainExpirationDate);
                mVHolder.profile1ExpireDate.setText(getString(R.string.rk_valid_thru_format, date));
                if (HORavKavSdk.getInstance().getRepository().shouldHighlightExpiry(hRavkavCard.date)) {
                    mVHolder.profile1ExpireDate.setTextColor(quantaBorToCheckExpired);
                }
            }

        } else if (hRavkavCard.profileDates != null) {
            // profileDates must be non-empty here, because get(0) runs without a size check.
            HORKProfileDate firstProfileDate = hRavkavCard.profileDates.get(0);

            setProfile(ravkavProfiles, mVHolder.profile1, mVHolder.profile1ExpireDate, firstProfileDate);

            if (hRavkavCard.profileDates.size() > 1) {
                activeProfile = hRavkavCard.profileDates.get(1);

                setProfile(ravkavProfiles, mVHolder.profile2, mVHolder.profile2ExpireDate, activeProfile);

                return;
            } else if (hRavkavCard.profileHistory != null && hRavkavCard.profileHistory.size() > 0) {
                activeProfile = hRavkavCard.profileHistory.get(0);

                Calendar activationDate = Calendar.getInstance();
                activationDate.setTime(activeProfile.date);
                activationDate.add(Calendar.MONTH, 2);

                Calendar today = Calendar.getInstance();
                if (activationDate.after(today)) {
                    setProfile(ravkavProfiles, mVHolder.profile2, mVHolder.profile2ExpireDate, activeProfile);
                    return;
                }
            }
        } else {
            //no student profiles available
            activeProfile = hRavkavCard.profileHistory.get(0);
            //check now, expire date may be < 2 months ago so we won't show it.
            Calendar activationDate = Calendar.getInstance();
            // This branch needs a non-empty history, because get(0) is called on it without a size
            // check; the same two-month window decides row one.
            activationDate.setTime(activeProfile.date);
            activationDate.add(Calendar.MONTH, 2);

            Calendar today = Calendar.getInstance();
            if (activationDate.after(today)) {
                setProfile(ravkavProfiles, mVHolder.profile1, mVHolder.profile1ExpireDate, activeProfile);
            } else {
                // An entry older than the window falls back to profile id 0 and the card expiry,
                // as in the first case.
                mVHolder.profile1.setText(ContractAdapter.getProfileDescription(ravkavProfiles, 0));
                Date mainExpirationDate = hRavkavCard.date;
                if (mainExpirationDate != null) {
                    String date = format.format(mainExpirationDate);
                    mVHolder.profile1ExpireDate.setText(getString(R.string.rk_valid_thru_format, date));
                    if (HORavKavSdk.getInstance().getRepository().shouldHighlightExpiry(hRavkavCard.date)) {
                        mVHolder.profile1ExpireDate.setTextColor(quantaBorToCheckExpired);
                    }
                }
            }
            // The second history entry is considered only when the history has more than one
            // entry.
            if (hRavkavCard.profileHistory.size() > 1) {
                // Row two applies the same window to the second entry. Its container is shown
                // explicitly here, since an earlier call may have hidden it.
                activeProfile = hRavkavCard.profileHistory.get(1);
                activationDate = Calendar.getInstance();
                activationDate.setTime(activeProfile.date);
                activationDate.add(Calendar.MONTH, 2);

                today = Calendar.getInstance();
                if (!activationDate.after(today)) {
                    // The second profile row is hidden before returning.
                    mVHolder.profile2Container.setVisibility(View.GONE);
                    return;
                }
                mVHolder.profile2Container.setVisibility(View.VISIBLE);
                setProfile(ravkavProfiles, mVHolder.profile2, mVHolder.profile2ExpireDate, activeProfile);
                return;
            }
        }

        // Reached only when row two was not filled.
        mVHolder.profile2Container.setVisibility(View.GONE);
    }

    /**
     * Sets the name from the profile id and the expiry label. The expiry turns red once the date
     * minus two months is before now. For example, a date one month ahead gives one month ago and
     * turns red, while a date five months ahead gives three months ahead and keeps its color.
     */
    private void setProfile(List<NamedIdItem> aProfiles, TextView aProfile, TextView aExpiry, HORKProfileDate aActiveProfile) {
        int quantaBorToCheckBlocked = ResourcesCompat.getColor(getResources(), R.color.rk_red, null);

        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat(CARD_DATE_PATTERN, getResources().getConfiguration().locale);

        aProfile.setText(ContractAdapter.getProfileDescription(aProfiles, aActiveProfile.id));

        String date = format.format(aActiveProfile.date);
        aExpiry.setText(getString(R.string.rk_valid_thru_format, date));

        Calendar activationDate = Calendar.getInstance();
        activationDate.setTime(aActiveProfile.date);
        activationDate.add(Calendar.MONTH, -2);

        boolean profileExpired = activationDate.before(Calendar.getInstance());
        if (profileExpired) {
            aExpiry.setTextColor(quantaBorToCheckBlocked);
        }
    }

    /**
     * No-op listener for the renewal failure dialog; AlertDialog closes itself after the button
     * press.
     */
    private static void onFailureDialogClosed(DialogInterface dialog, int which) {
        //no op
    }

    /**
     * Splits one row list into invalid and valid sets through ContractAdapter, shows each section
     * only when its adapter has items, and then checks for a monthly renewal prompt.
     */
    private void updateCardContracts(List<ContractAdapter.ContractRow> contractRowList) {
        Log.v(TAG, "getCardDisplayContracts:observe:result");
        invalidContractsAdapter.setContracts(ContractAdapter.getRavKavCardDisplayContracts(contractRowList, false));
        vaildContractsAdapter.setContracts(ContractAdapter.getRavKavCardDisplayContracts(contractRowList, true));

        mVHolder.validPlansContainer.setVisibility(vaildContractsAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        mVHolder.invalidPlansContainer.setVisibility(invalidContractsAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        showMonthlyAboutToExpire(contractRowList);
    }

    /**
     * Visibility depends on at least one positive coupon value, not just on a non-empty list.
     */
    private void updateCoupons(ArrayList<Coupon> coupons) {
        mCoupons = coupons;
        mVHolder.couponContainer.setVisibility(hasUsableCoupons() ? View.VISIBLE : View.GONE);
    }

    /**
     * A null or empty list hides the row, which keeps prePaidClicked from receiving an empty list.
     */
    private void updatePreOrders(ArrayList<Card> preOrders) {
        mPreOrders = preOrders;
        mVHolder.preOrdersContainer.setVisibility(((mPreOrders != null) && (mPreOrders.size() > 0)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the first row whose transfer contract is due for monthly renewal gets a snackbar,
     * because the loop breaks after showing it.
     */
    private void showMonthlyAboutToExpire(List<ContractRow> contractRowList) {

        for (ContractRow row : contractRowList) {
            if (HORavKavSdk.getInstance().getRepository().isMonthlyRenewalDue(row.transferContract)) {
                @SuppressLint("SimpleDateFormat") SimpleDateFormat format =
                    new SimpleDateFormat("dd/MM", getResources().getConfiguration().locale);
                // endDate is read as epoch milliseconds and shown as day/month in UTC, so the
                // label does not shift with the device time zone.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String date = format.format(new Date(row.transferContract.endDate));
                String tillText = getString(R.string.rk_contract_renewal_monthly_format, date);
                // Anchored to the second coordinator layout, the snackbar stays until it is
                // dismissed or replaced. Its action reruns contract selection for the row.
                Snackbar snackbar = Snackbar.make(mVHolder.coordinatorLayout2, tillText, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.rk_contract_renewal_monthly_action, v -> onContractActionClicked(row, v));
                // The cast holds only when coordinatorLayout2 is a CoordinatorLayout. Setting
                // gravity to TOP moves the snackbar to the top edge.
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams();
                layoutParams.gravity = Gravity.TOP;
                snackbar.getView().setLayoutParams(layoutParams);
                snackbar.show();
                break;
            }
        }
    }

    private void onContractActionClicked(ContractRow row, View v) {
        onContractSelected(row);
    }

    /**
     * Opens the terms document in whichever app handles ACTION_VIEW for its address. If no such
     * app exists, the ActivityNotFoundException is logged and nothing else happens.
     */
    private void openTermsPdf(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://transit-vendor.example/assets/MOSDOT-2.pdf")));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "ACTION_VIEW:https://transit-vendor.example/assets/MOSDOT-2.pdf", e);
        }
    }

    /**
     * Without an activity it only logs a warning. Otherwise the progress overlay shows until
     * onCardRenewalResult hides it; that result observer is bound to the fragment, not to its
     * view.
     */
    private void cardRenewalClicked() {

        if (getActivity() == null) {
            Log.w(TAG, "cardRenewalClicked");
            return;
        }
        mVHolder.progressBarContainer.setVisibility(View.VISIBLE);

        HORavKavSdk.getInstance().getRepository().requestCardRenewal(hRavkavCard.cardNumber).observe(this, this::onCardRenewalResult);
    }

    /**
     * A null result logs a warning. True replaces the container of this view with
     * CardRenewalFragment, without a back-stack entry, using commitAllowingStateLoss. False shows
     * a plain failure dialog.
     */
    private void onCardRenewalResult(Boolean permitted) {
        mVHolder.progressBarContainer.setVisibility(View.GONE);

        if (permitted == null) {
            Log.w(TAG, "cardRenewalClicked aBoolean == null");
        } else if (permitted) {
            int snakbarParentId = ((ViewGroup) getView().getParent()).getId();
            Fragment fragment = CardRenewalFragment.newInstance();
            getFragmentManager()
                .beginTransaction()
                .replace(snakbarParentId, fragment, "cardRenewalContainerFragment")
                             .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                             .commitAllowingStateLoss();
        } else {
            new AlertDialog.Builder(getActivity())
                .setTitle("fail card renewal")
                .setMessage("unkonwn error")
                .setPositiveButton(R.string.rk_ok, RKCardContentFragment::onFailureDialogClosed)
                .show();
        }
    }

    /**
     * Clears the repository's student data; onViewCreated calls this each time the view is
     * created.
     */
    private void clearStudentData() {
        final HORavKavSdk sdk = HORavKavSdk.getInstance();
        sdk.getRepository().clearStudentData();
    }

    private static void dismissDialog(DialogInterface dialog, @SuppressWarnings("unused") int which) {
        // nothing to do, the dialog closes itself
    }

    /**
     * Holds the views this fragment touches; a new instance is built once per inflated layout.
     */
    private static class CardViews {

        private final TextView contentId;
        private final TextView expireDate;
        private final TextView profile1;
        private final TextView profile2;
        private final TextView profile1ExpireDate;
        private final TextView profile2ExpireDate;
        private final View validPlansContainer;
        private final View invalidPlansContainer;
        private final RALinearLayout validContractsList;
        private final RALinearLayout invalidContractsList;
        private final View profile2Container;
        private final View couponContainer;
        /**
         * Looked up inside the first coordinator layout, and shared by the store, renewal and
         * purchase waits.
         */
        private final View progressBarContainer;
        private final View storeButton;
        private final View preOrdersContainer;
        /**
         * Anchor for the monthly renewal snackbar, separate from the coordinator used by the
         * expiry and student snackbars.
         */
        private final View coordinatorLayout2;

        CardViews(View view) {
            contentId = view.findViewById(R.id.cardContentID);
            expireDate = view.findViewById(R.id.cardexpireDate);
            profile1 = view.findViewById(R.id.cardContentProfile1);
            profile2 = view.findViewById(R.id.cardContentProfile2);
            profile1ExpireDate = view.findViewById(R.id.cardProfile1ExpireDate);
            profile2ExpireDate = view.findViewById(R.id.cardProfile2ExpireDate);
            validPlansContainer = view.findViewById(R.id.valid_plans_card_container);
            invalidPlansContainer = view.findViewById(R.id.invalid_plans_card_container);
            validContractsList = view.findViewById(R.id.validContractsRecycler);
            invalidContractsList = view.findViewById(R.id.invalidContractsRecycler);
            profile2Container = view.findViewById(R.id.profile2Container);
            couponContainer = view.findViewById(R.id.card_content_coupon_container);
            progressBarContainer = view.findViewById(R.id.rk_card_content_coordinatorLayout).findViewById(R.id.progress_bar_show_store_container);
            storeButton = view.findViewById(R.id.contracts_store_button);
            preOrdersContainer = view.findViewById(R.id.card_content_pre_orders_container);
            coordinatorLayout2 = view.findViewById(R.id.rk_card_content_coordinatorLayout_2);
        }

        /**
         * Blanks the card number and first profile texts, and hides sections whose content arrives
         * later. The second profile row and the header expiry are left as inflated.
         */
        public void resetViews() {
            profile1ExpireDate.setText("");
            profile1.setText("");
            contentId.setText("");
            validPlansContainer.setVisibility(View.GONE);
            invalidPlansContainer.setVisibility(View.GONE);
            couponContainer.setVisibility(View.GONE);
            preOrdersContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the text by comparing the card date with now: a date already past gives the expired
     * message, and any later date gives the about-to-expire message. The action starts the renewal
     * check through onRenewCardClicked.
     */
    private Snackbar createCardAboutToExpireSnackbar(View root) {

        @StringRes int message = hRavkavCard.date.before(Calendar.getInstance().getTime()) ? R.string.rk_ravkav_expired_message
                                                                                           : R.string.rk_ravkav_about_to_expire_message;
        Snackbar snackbar = Snackbar.make(root, message, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.rk_ravkav_about_to_expire_action), this::onRenewCardClicked);
        TextView snackbarTextView = (TextView) snackbar.getView()
                                                       .findViewById(R.id.snackbar_text);
        snackbarTextView.setTextColor(Color.WHITE);

        return snackbar;
    }

    /**
     * Builds an indefinite snackbar with empty text and supplies its content from an inflated
     * custom layout. The renewal variant uses the first layout and the suggestion variant the
     * second.
     */
    private Snackbar createStudentSnackbar(View root, boolean studentRenewal, boolean studentExpired, String formattedDate, HORKProfileDate selectedProfile) {

        Snackbar snackbar = Snackbar.make(root, "", Snackbar.LENGTH_INDEFINITE);

        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        View snackView;
        if (studentRenewal) {
            snackView = LayoutInflater.from(getContext()).inflate(R.layout.rk_student_snackbar_1, null);
        } else {
            snackView = LayoutInflater.from(getContext()).inflate(R.layout.rk_student_snackbar_2, null);
        }

        TextView infoText = snackView.findViewById(R.id.student_snackbar_text);

        if (studentRenewal) {
            String message;
            if (studentExpired) {
                message = getString(R.string.rk_student_renewal_expired);
            } else {// about to expire
                message = getString(R.string.rk_student_renewal_about_to_expire, formattedDate);
            }
            infoText.setText(message);
        } else {
            infoText.setText(R.string.rk_student_suggest);
        }

        if (!studentRenewal) {
            // Only the suggestion variant makes its text clickable, and a click opens the terms
            // document.
            infoText.setOnClickListener(this::openTermsPdf);
        }

        // Renew dismisses the snackbar and opens student renewal for selectedProfile; Not now only
        // dismisses the snackbar.
        Button buttonOpen = snackView.findViewById(R.id.student_snackbar_renew_text);
        Button notNowText = snackView.findViewById(R.id.student_snackbar_not_now_text);
        buttonOpen.setOnClickListener(view -> openStudentRenewal(snackbar, selectedProfile, view));

        // Inserting at index 0 places the custom layout before the snackbar's own text and action
        // views, whose text is empty.
        snackbarLayout.addView(snackView, 0);

        notNowText.setOnClickListener(view -> dismissSnackbar(snackbar, view));

        return snackbar;
    }

    private static void dismissSnackbar(Snackbar snackbar, View view) {
        snackbar.dismiss();
    }

    /**
     * Dismisses first, so the snackbar is gone even when the eight-contract warning stops the
     * flow. The academic year comes from mRavkavParameters, which is set before any student
     * snackbar exists.
     */
    private void openStudentRenewal(Snackbar snackbar, HORKProfileDate selectedProfile, View view1) {
        snackbar.dismiss();
        if (hRavkavCard.countValidContracts() >= 8) {
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rk_alert_warning_too_many_contracts_title)
                .setMessage(R.string.rk_alert_warning_too_many_contracts_messasge)
                .setPositiveButton(R.string.rk_ok, RKCardContentFragment::dismissDialog)
                .show();
            return;
        }

        Fragment fragment =
            StudentRenewalFragment.newInstance(selectedProfile, hRavkavCard, mRavkavParameters.academicSchoolYear, hRavkavCard.profileDates);
        fragment.setTargetFragment(this, 0);
        if (getFragmentManager() != null && !isStateSaved()) {
            getFragmentManager().beginTransaction().replace(R.id.main_content_fragment, fragment)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .addToBackStack("studentRenewal")
                                .commit();
        }
    }

    /**
     * Buy a single pre-paid order.
     *
     * @param prePaid A Card object representing the contract to purchase.
     */
    private void chargePrePaid(Card prePaid) {

        // The holder goes to purchasePreOrder and is read again in onPurchaseResponse. There,
        // contentId and value come from holder.item, while the flags come from prePaid.
        ItemHolder<Card> holder = new ItemHolder<>();
        holder.item = prePaid;

        final long uid = hRavkavCard.cardNumber;
        @SuppressWarnings({"UnusedAssignment", "UnusedVariable"})
        String uidString = String.valueOf(uid);

        // The overlay stays until onPurchaseResponse hides it, which happens before any check on
        // the response.
        mVHolder.progressBarContainer.setVisibility(View.VISIBLE);
        HORavKavSdk.getInstance().getRepository()
                   .purchasePreOrder(holder)
                   .observe(this, purchaseResponse -> onPurchaseResponse(holder, prePaid, purchaseResponse));
    }

    /**
     * Code 0 continues to card writing. Code 3 logs an event and shows an error dialog whose
     * message receives 3. Other codes and a null response only hide the overlay.
     */
    private void onPurchaseResponse(ItemHolder<Card> holder, Card prePaid, ResultData purchaseResponse) {
        mVHolder.progressBarContainer.setVisibility(View.GONE);

        if (purchaseResponse == null) {
            Log.w(TAG, "purchaseResponse == null");
            return;
        }
        switch (purchaseResponse.code) {
        case 0:
            contiuneToRavkavWriting(holder.item.contentId, holder.item.value, prePaid.flags, prePaid.extendedFlags);
            break;
        case 3: {
            HORavKavSdk.getInstance().getRepository().logEvent(new StringWrapper("write service open connection"));
            new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                .setTitle(R.string.server_alert_dialog_error_without_retry_title)
                .setMessage(getString(R.string.server_alert_dialog_error_without_retry_message, 3))
                .setPositiveButton(R.string.server_alert_dialog_error_without_retry_ok)
                .show(getFragmentManager(), DIALOG_TAG_PURCHASE_RAV_KAV_ERROR, this);
        }
        }
    }

    /**
     * value must parse as a decimal integer, or Integer.valueOf throws NumberFormatException. The
     * writer replaces this view's parent container without a back-stack entry, and
     * commitAllowingStateLoss runs even after state has been saved.
     */
    private void contiuneToRavkavWriting(String cardContentId, String value, String flags, String extendedFlags) {
        FragmentManager fragmentManager = getFragmentManager();
        ViewGroup parent = (ViewGroup) getView().getParent();
        int mainFragment = parent.getId();
        Fragment fragment = CardWriteContainerFragment.newInstance(cardContentId, Integer.valueOf(value), flags, extendedFlags);
        fragmentManager
            .beginTransaction()
            .replace(mainFragment, fragment, "cardWriteFragment")
                     .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                     .commitAllowingStateLoss();
    }
}
