/*
 * Shows one prepaid contract with its price, areas, operators and usable coupons, and runs its
 * purchase by cash, by card or by coupon alone. onCreate reads the contract id, the `ravKavCard`
 * and the flexible flag from the arguments, and onActivityCreated attaches LiveData observers that
 * fill the views through the `holder`. Each button tap goes through a `BuyProcess`, whose
 * proceedPurchase is re-entered after every user answer (start date, coupon or payment count)
 * until it hands off to the cash screen, the card readers or a coupon-only purchase. Card data
 * from the POS reader, the raw text input or the manual form all reach onMagCardRead, which posts
 * the purchase. A successful result replaces this fragment with the card write screen.
 */
package co.evmetec.sdk.fragment;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.evmetec.sdk.CurrencyFormatter;
import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.MagneticCardParser;
import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.AgencyAdapter;
import co.evmetec.sdk.adapters.ContractAdapter;
import co.evmetec.sdk.adapters.RingExpandableAdapter;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperAbs;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperBuilder;
import co.evmetec.sdk.blueposwrapper.CardListener;
import co.evmetec.sdk.database.entities.CacheEntry;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.hravkav.ContractInfo;
import co.evmetec.sdk.hravkav.CardData;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.network.v1.ReformAreasResponse;
import co.evmetec.sdk.network.v1.models.Coupon;
import co.evmetec.sdk.network.v1.models.Kiosk;
import co.evmetec.sdk.network.v1.responses.AuthResponse;
import co.evmetec.sdk.repository.CardExpiry;
import co.evmetec.sdk.repository.ContractPurchase;
import co.evmetec.sdk.repository.ResultData;
import co.evmetec.sdk.ui.hoponui.AlertBuilder;
import co.evmetec.sdk.ui.hoponui.DialogBuilder;
import co.evmetec.sdk.ui.hoponui.OpenExpandableList;
import co.evmetec.sdk.viewmodel.AgencyViewModel;
import co.evmetec.sdk.viewmodel.ContractsViewModel;
import co.evmetec.sdk.viewmodel.KioskViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every button the holder binds, and receives callbacks from the
 * coupon picker (onPaymentChosen) and the start date picker (onDateSelected).
 */
public class PrePaidContractDetailsFragment extends Fragment
        implements View.OnClickListener, CouponPickerDialog.PaymentPickListener,
                DatePickerFragment.OnDateSelectedListener {

    /**
     * These argument keys are written by newInstance and read back in onCreate, so both sides must
     * use the same constants.
     */
    private static final String ARG_RK_CONTRACT_ID = "RKContractId";
    private static final String ARG_ISMONTHLY = "extraisMonthlyFlexable";
    private static final String tag = "ContractDetails";
    private static final String ARG_RAV_KAV_CARD = "hRavkavCard";
    /**
     * Holds the choice in the payments dialog while it is open. It is copied into
     * buyProcess.paymentCount only when the positive button is pressed.
     */
    int numberOfPayments;
    /**
     * Stays null until fetchContract emits, and is cleared in onDestroy. Most purchase steps log
     * and return when it is null.
     */
    @Nullable private ContractInfo contract;
    private int contractId;
    private RingExpandableAdapter areasAdapter;
    private boolean isMonthlyFlexible;
    private AgencyAdapter operatorsAdapter;
    /**
     * Built and added as a lifecycle observer in onCreate, so it receives this fragment's
     * lifecycle events.
     */
    private BluePOSWrapperAbs posWrapper;
    /**
     * Arms the raw text watcher. It is set by searchForMagCard, cleared once a swipe is seen and
     * set again after a parse failure.
     */
    private boolean waitingForMagCard;
    /**
     * Tied to the current view only. It is rebuilt in onCreateView and set to null in
     * onDestroyView.
     */
    private ContractDetailsViews holder;
    private CardData ravKavCard;

    /**
     * State of the current purchase attempt. The click handlers replace it once it is done, or
     * when the payment kind changes.
     */
    private BuyProcess buyProcess;
    /**
     * Latest usable coupons for this card and contract. When this is null or empty, the coupon
     * action stays hidden and chooseCouponOrPayment does nothing.
     */
    @Nullable private ArrayList<Coupon> coupons;
    /**
     * The coupon LiveData currently observed, kept so a later source can detach its observers
     * before taking over.
     */
    @Nullable private LiveData<?> couponsSource;
    /**
     * Last non-null kiosk from KioskViewModel, or the one fetched on demand in onCashClick.
     */
    private Kiosk kiosk;

    /**
     * Positive-button handler that only closes the dialog.
     */
    private void dismissOnClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void ignoreDialogClick(DialogInterface dialog, int which) {}

    /**
     * Explains the start date choice, then opens DatePickerFragment on the child fragment manager.
     * The chosen date comes back through onDateSelected, which resumes the purchase.
     */
    private void showStartDateDialog() {

        if (getActivity() == null) {
            return;
        }

        if (contract == null) {
            Log.e(tag, "showAskAskStartDate mContract == null");
            return;
        }

        // The validity day count is used only in the message for contracts that are neither daily
        // pass nor daily free.
        int days = RavKavParser.getValidityDays(contract.getEttA(), contract.getEttB());

        // Daily contracts get a message with no day count. Other contracts get the day count
        // formatted into the message, for example 30 days gives a message built from 30. Both
        // branches open the same picker.
        if (ContractAdapter.isDailyPass(contract) || ContractAdapter.isDailyFree(contract)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.rk_dialog_ask_choose_start_date_title)
                    .setMessage(
                            getString(R.string.rk_dialog_ask_choose_start_date_message_daily_format))
                    .setPositiveButton(
                            R.string.rk_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    final DialogFragment dialogStartDatePicker =
                                            DatePickerFragment.newInstance();

                                    dialogStartDatePicker.show(
                                            PrePaidContractDetailsFragment.this.getChildFragmentManager(),
                                            "dialogStartDatePicker");
                                    dialog.dismiss();
                                }
                            })
                    .show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.rk_dialog_ask_choose_start_date_title)
                    .setMessage(
                            getString(R.string.rk_dialog_ask_choose_start_date_message_format, days))
                    .setPositiveButton(
                            R.string.rk_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    final DialogFragment dialogStartDatePicker =
                                            DatePickerFragment.newInstance();

                                    dialogStartDatePicker.show(
                                            PrePaidContractDetailsFragment.this.getChildFragmentManager(),
                                            "dialogStartDatePicker");
                                    dialog.dismiss();
                                }
                            })
                    .show();
        }
    }

    /**
     * Builds the single-choice labels "1" up to maxPayments, for example 3 gives "1", "2", "3". A
     * value of zero or less gives an empty array. Item index i stands for i + 1 payments, which
     * onPaymentsSelected relies on.
     */
    private CharSequence[] buildPaymentOptions(final int maxPayments) {
        final List<String> options = new ArrayList<>();

        for (int i = 1; i <= maxPayments; i++) {
            options.add("" + i);
        }

        final CharSequence[] optionsArray = options.toArray(new CharSequence[options.size()]);

        return optionsArray;
    }

    private void onMaxCcExceeded(String dialogTag, int code) {}

    /**
     * Does nothing when the fragment is not attached. The entered card is sent to
     * onManualCardEntered.
     */
    private void showManualCreditCardForm() {

        if (getFragmentManager() == null) {
            return;
        }

        CreditCardDialogFragment dialog = new CreditCardDialogFragment();

        dialog.setListener(cardData -> PrePaidContractDetailsFragment.this.onManualCardEntered(cardData));

        dialog.show(getFragmentManager(), "ManualCreditCardForm");
    }

    /**
     * The update button starts downloadContracts. Cancel only closes the dialog.
     */
    private void showStaleContractAlert() {
        if (getActivity() != null) {

            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.rk_alert_text_stale_contract)
                    .setPositiveButton(
                            R.string.rk_alert_text_stale_contract_action_update,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PrePaidContractDetailsFragment.this.onUpdateContracts(
                                            dialog, which);
                                }
                            })
                    .setNegativeButton(
                            R.string.rk_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
        }
    }

    /**
     * Shown for purchase result code 12 from either result handler, under a fixed dialog tag on
     * the fragment manager.
     */
    private void showMaxCcAlert() {

        if (getActivity() != null) {
            new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                    .setTitle(R.string.alert_max_cc_title)
                    .setMessage(R.string.alert_max_cc_message)
                    .setPositiveButton(R.string.alert_max_cc_positive_button)
                    .show(
                            getFragmentManager(),
                            "showAlertMaxCCUsageExceeded",
                            (dialogTag, which) ->
                                    PrePaidContractDetailsFragment.this.onMaxCcExceeded(dialogTag, which));
        }
    }

    private void onUpdateContracts(DialogInterface dialog, int which) {
        downloadContracts();
    }

    /**
     * Shows a progress dialog and records the start time before requesting contracts.json, so
     * onContractUpdateCheck can tell a fresh download from an older cached entry.
     */
    private void downloadContracts() {

        String title = getString(R.string.rk_progress_download_contracts_title);
        String message = getString(R.string.rk_progress_download_contracts_message);
        holder.loadingDialog = ProgressDialog.show(getContext(), title, message);
        holder.showProgress();

        long startedAt = System.currentTimeMillis();
        HORavKavSdk.getInstance()
                .getRepository()
                .downloadFile("contracts.json")
                .observe(this, cacheEntry -> onContractUpdateCheck(startedAt, cacheEntry));
    }

    /**
     * An entry counts as updated only when its createdAt is later than startedAt. Only then is the
     * progress hidden and this screen popped, so the user re-enters with the new contract data.
     * For example, a cached entry created before the tap is ignored. The repository refresh runs
     * on every emission, null included.
     */
    private void onContractUpdateCheck(long startedAt, CacheEntry cacheEntry) {
        if (cacheEntry != null) {
            if (cacheEntry.createdAt > startedAt) {
                holder.loadingDialog.hide();
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        }

        HORavKavSdk.getInstance().getRepository().refresh();
    }

    /**
     * Checks run in order: attached, kiosk known, kiosk active, purchase state. An unknown kiosk
     * is fetched once and this method is re-entered from onKioskLoaded.
     */
    private void onCashClick() {

        if (getActivity() == null) {
            return;
        }

        if (kiosk == null) {
            final LiveData<Kiosk> liveData =
                    HORavKavSdk.getInstance().getRepository().getKiosk();
            // This observer is removed in onKioskLoaded, so only the first emission is handled.
            liveData.observe(this, kiosk1 -> onKioskLoaded(liveData, kiosk1));
            return;
        }

        if (!kiosk.isActive()) {
            new AlertBuilder(getActivity())
                    .setAction(
                            (View.OnClickListener)
                                    view -> {
                                    })
                    .setTitle(R.string.rk_contract_details_cash_alert_no_kiosk_title)
                    .setMessage(
                            R.string.rk_contract_details_cash_alert_no_kiosk_message)
                    .show();
            return;
        }

        // An unfinished process is reused, so a coupon or start date chosen earlier carries over
        // into the cash payment.
        if (buyProcess == null || buyProcess.isDone) {
            buyProcess = new BuyProcess();
        }

        buyProcess.isCashPayment = true;
        buyProcess.proceedPurchase();
    }

    /**
     * A fresh process replaces one that was marked for cash, so isCashPayment never leaks into a
     * card payment. An unfinished card process keeps its coupon and start date.
     */
    private void onCreditCardClick() {

        if (buyProcess == null || buyProcess.isCashPayment || buyProcess.isDone) {
            buyProcess = new BuyProcess();
        }

        buyProcess.proceedPurchase();
    }

    /**
     * Observers are removed first so later emissions cannot run the cash flow again. An active
     * kiosk is stored and onCashClick is called again, which now passes the kiosk check.
     */
    private void onKioskLoaded(LiveData<Kiosk> liveData, Kiosk kiosk) {
        liveData.removeObservers(this);

        if (kiosk == null || !kiosk.isActive()) {
            new AlertBuilder(getActivity())
                    .setAction(
                            (View.OnClickListener)
                                    view -> {
                                    })
                    .setTitle(R.string.rk_contract_details_cash_alert_no_kiosk_title)
                    .setMessage(
                            R.string.rk_contract_details_cash_alert_no_kiosk_message)
                    .show();
        } else {
            this.kiosk = kiosk;
            onCashClick();
        }
    }

    /**
     * Reached from proceedPurchase when isCashPayment is set. It compares the kiosk budget with
     * the contract price, then either opens the cash screen or explains how much budget is left.
     */
    private void continueToPayWithCash() {
        if (contract == null) {
            Log.e(tag, "contiuneToPayWithCash mContract == null");
            return;
        }

        if (kiosk == null) {
            Log.w(tag, "contiuneToPayWithCash mKiosk == null");
            return;
        }

        // priceCode is divided by 100 before comparing, for example 2350 becomes 23.50, which is
        // checked against kiosk.getBudget().
        double price = ((double) contract.getPriceCode()) / 100.0;

        if (kiosk.getBudget().doubleValue() >= price) {

            // The replacement goes into the same container that holds this fragment's view.
            final int currentContainerId = ((ViewGroup) getView().getParent()).getId();

            // Marking the process done makes the next cash, card or coupon tap start a new
            // BuyProcess.
            buyProcess.setDone(true);

            getFragmentManager()
                    .beginTransaction()
                    .replace(
                            currentContainerId,
                            ContractDetailsCashFragment.newInstance(
                                    contractId,
                                    ravKavCard.cardNumber,
                                    buyProcess.startTime,
                                    buyProcess.selectedCouponId,
                                    isMonthlyFlexible),
                            "cardWriteFragment")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("cashFragment")
                    .commitAllowingStateLoss();
        } else {

            // The budget is formatted as ILS for the missing-budget message.
            String formatedBudget = null;

            if (kiosk == null) {
                formatedBudget = CurrencyFormatter.formatCurrency(0L, "ILS");
            } else {
                formatedBudget = CurrencyFormatter.formatCurrency(kiosk.getBudget(), "ILS");
            }

            final String msg =
                getString(
                    R.string.rk_contract_details_cash_alert_missing_budget_message_format,
                    formatedBudget);

            new AlertBuilder(getActivity())
                    .setAction(
                            (View.OnClickListener)
                                    view -> {
                                    })
                    .setTitle(R.string.rk_contract_details_cash_alert_missing_budget_title)
                    .setMessage(msg)
                    .show();

            return;
        }
    }

    /**
     * Runs after a purchase succeeds. It replaces this fragment in its own container and adds a
     * back stack entry. commitAllowingStateLoss does not throw if the state has already been
     * saved.
     */
    private void showCardWriteFragment() {
        final int currentContainerId = ((ViewGroup) getView().getParent()).getId();

        getFragmentManager()
                .beginTransaction()
                .replace(currentContainerId, CardWriteContainerFragment.newEmptyInstance(), "cardWriteFragment")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("cardWriteFragment")
                .commitAllowingStateLoss();
    }

    /**
     * Packs the contract id, the card and the monthly flag under the ARG keys read in onCreate.
     */
    public static PrePaidContractDetailsFragment newInstance(
            final int id, final CardData ravKavCard, final boolean isMonthly) {
        Bundle args = new Bundle();
        args.putInt(ARG_RK_CONTRACT_ID, id);
        args.putParcelable(ARG_RAV_KAV_CARD, ravKavCard);
        args.putBoolean(ARG_ISMONTHLY, isMonthly);
        PrePaidContractDetailsFragment fragment = new PrePaidContractDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The observers use getViewLifecycleOwner and the holder, so they are attached here, after
     * onCreateView.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        observeContractsById();
        observeAgency();
        observeContracts();

        observeKiosk();
    }

    /**
     * Each contract emission goes to showContract, which also starts the coupon lookup.
     */
    private void observeContractsById() {
        ContractsViewModel model = ViewModelProviders.of(this).get(ContractsViewModel.class);
        model.fetchContract(contractId)
                .observe(getViewLifecycleOwner(), contractDetails -> showContract(contractDetails));
    }

    /**
     * One stream updates the cached kiosk and the other shows or hides the cash button.
     */
    private void observeKiosk() {

        KioskViewModel kioskViewModel = ViewModelProviders.of(this).get(KioskViewModel.class);

        kioskViewModel.getKioskInfo().observe(getViewLifecycleOwner(), kiosk -> setKiosk(kiosk));

        kioskViewModel.getKioskCash().observe(getViewLifecycleOwner(), visible -> setCashActionVisible(visible));
    }

    /**
     * A null value keeps the current visibility.
     */
    private void setCashActionVisible(Boolean visible) {
        if (visible == null) {
            return;
        }

        holder.cashAction.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A null kiosk keeps the last known one.
     */
    private void setKiosk(Kiosk kiosk) {
        if (kiosk != null) {
            this.kiosk = kiosk;
        }
    }

    /**
     * fetchProfile feeds the area groups shown in the expandable list.
     */
    private void observeContracts() {
        ContractsViewModel model = ViewModelProviders.of(this).get(ContractsViewModel.class);
        model.fetchProfile(contractId)
                .observe(getViewLifecycleOwner(), reformAreasResponse -> updateAreas(reformAreasResponse));
    }

    /**
     * The emitted value is stored even when it is null. Views and operator ids are filled only for
     * a non-null contract, and loadContractDetails is called either way.
     */
    private void showContract(final ContractDetails contractDetails) {
        contract = contractDetails;

        if (contract != null) {
            int numberOfPayments = ContractAdapter.calculateMaxNumberOfPayments(contract);
            Log.d(tag, "max number of payments for display: " + numberOfPayments);
            if (numberOfPayments > 1) {
                holder.ignoreIndex(numberOfPayments);
            }
            holder.setPlanPrice(ContractAdapter.getPriceDisplay(contract, getContext()));

            holder.planDescription.setText(
                    ContractAdapter.getCleanPredefinedName(contract, getContext()));
            holder.planTitle.setText(
                    ContractAdapter.getContractDisplayTitle(
                            contract, getContext(), isMonthlyFlexible));
            holder.planExtra.setText(
                    ContractAdapter.getComment(contract, getContext(), isMonthlyFlexible));

            // Operators are marked from the predefined contract's allowed codes, when one is
            // present.
            if (contractDetails.getPredefinedContract() != null) {
                operatorsAdapter.setSelectedIds(contractDetails.getPredefinedContract().getAllowedCodes());
            }
        }

        loadContractDetails();
    }

    /**
     * Routes taps by view id. The coupon button goes through buyProcess.chooseCoupon, and the card
     * and cash buttons may first replace buyProcess.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.extra_info_action) {
            holder.toggleExtraInfo();
        } else if (v.getId() == R.id.pay_with_coupon_action) {
            buyProcess.chooseCoupon();
        } else if (v.getId() == R.id.credit_card_action) {
            onCreditCardClick();
        } else if (v.getId() == R.id.cash_action) {
            onCashClick();
        } else if (v.getId() == R.id.action_map) {

            // Opens the areas map for this contract with the same card and flexible flag, and adds
            // a back stack entry.
            final int currentContainerId = ((ViewGroup) getView().getParent()).getId();

            if (getFragmentManager() == null || contract == null) {
                return;
            }

            getFragmentManager()
                    .beginTransaction()
                    .replace(
                            currentContainerId,
                            ContractAreasMapFragment.newInstanceWithCard(
                                    contract.getId(), ravKavCard, true, isMonthlyFlexible),
                            "Areas")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("backStackContractAreas")
                    .commit();
        } else if (v.getId() == R.id.action_manual_credit_card) {
            showManualCreditCardForm();
        }
    }

    /**
     * Missing arguments are only logged, which leaves contractId at 0 and ravKavCard null. A first
     * BuyProcess is created here so onClick and the dialogs always find one.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {
            Log.e(tag, "onCreate:getArguments() == null");
        } else {
            ravKavCard = getArguments().getParcelable(ARG_RAV_KAV_CARD);
            contractId = getArguments().getInt(ARG_RK_CONTRACT_ID);
            isMonthlyFlexible = getArguments().getBoolean(ARG_ISMONTHLY);
        }

        areasAdapter = new RingExpandableAdapter();
        operatorsAdapter = new AgencyAdapter();
        posWrapper = new BluePOSWrapperBuilder().build(getContext());
        getLifecycle().addObserver(posWrapper);

        buyProcess = new BuyProcess();
    }

    /**
     * Binds the holder and sets the first visibility state. Coupon views stay hidden until
     * onCouponsLoaded finds coupons.
     */
    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.pos_charge_checkout, container, false);

        holder = new ContractDetailsViews(root, this);

        holder.operatorsRecycler.setAdapter(operatorsAdapter);
        // Horizontal layout with reverseLayout set to true.
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true);
        holder.operatorsRecycler.setLayoutManager(layoutManager);

        holder.areaList.setAdapter(areasAdapter);

        // INVISIBLE rather than GONE, because toggleExtraInfo only switches between INVISIBLE and
        // VISIBLE.
        holder.extraInfoContainer.setVisibility(View.INVISIBLE);
        holder.availableCouponText.setVisibility(View.GONE);
        holder.payWithCouponAction.setVisibility(View.GONE);

        // A card reader can type its track data into rawCardInput. The watcher acts only while
        // waitingForMagCard is set and the text contains '?', which the code treats as the end of
        // a swipe.
        holder.rawCardInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (waitingForMagCard && editable.toString().contains("?")) {

                            // make sure it won't trigger many events
                            waitingForMagCard = false;

                            Log.d(tag, "afterTextChanged");

                            // The text is handed to the parser before clear(). clear() fires
                            // afterTextChanged again, but the flag is already false, so no second
                            // parse runs.
                            MagneticCardParser parser = new MagneticCardParser(editable.toString());
                            editable.clear();
                            try {
                                MagneticCardParser.TrackData2 parsedCard = parser.parse();
                                onMagCardRead(
                                        parsedCard.pan,
                                        parsedCard.raw,
                                        parsedCard.expiryYear,
                                        parsedCard.expiryMonth);
                            } catch (MagneticCardParser.CardParseException e) {

                                // Re-arms the input after a failed parse so another swipe can be
                                // read, and flashes the error view.
                                waitingForMagCard = true;

                                holder.startErrorAnimation();

                                Log.w(tag, "watingForMagCard", e);
                            }
                        }
                    }
                });

        if (getActivity() != null) {
            getActivity().setTitle(R.string.rk_contract_info);
        }

        return root;
    }

    /**
     * Drops references to the adapter, contract and POS wrapper when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        operatorsAdapter = null;
        contract = null;
        posWrapper = null;
    }

    /**
     * The holder is rebuilt in onCreateView if the view is created again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        holder = null;
    }

    /**
     * A null result, such as a closed form, does nothing. Manual entry has no track label, so
     * "unknown" is sent as the label.
     */
    private void onManualCardEntered(CreditCardDialogFragment.CardData cardData) {
        if (cardData == null) {
            return;
        }

        String pan = cardData.cardNumber;
        String expiryYear = cardData.expiryYear;
        String expiryMonth = cardData.expiryMonth;

        onMagCardRead(pan, "unknown", expiryYear, expiryMonth);
    }

    /**
     * A null result from the POS reader shows the error animation. Otherwise the cardHolder value
     * becomes the purchase label.
     */
    private void onCardRead(co.evmetec.sdk.blueposwrapper.CardData cardResult) {

        if (cardResult == null) {
            holder.startErrorAnimation();
        } else {
            onMagCardRead(
                    cardResult.pan,
                    cardResult.cardHolder,
                    cardResult.expiryYear,
                    cardResult.expiryMonth);
        }
    }

    /**
     * This is the shared card purchase path for the POS reader, the keyboard swipe and manual
     * entry. The coupon id is set only when a coupon is used.
     */
    private void onMagCardRead(
            final String pan,
            final String label,
            final String expiryYear,
            final String expiryMonth) {
        // Hides the swipe prompt before building the CardExpiry request from the card and the
        // buyProcess state.
        holder.magCardContainer.setVisibility(View.GONE);

        Log.v(tag, "searchMagCard:cardResult");

        CardExpiry purchase = new CardExpiry();
        purchase.pan = pan;
        purchase.label = label;

        purchase.setExpiryParts(expiryYear, expiryMonth);

        purchase.setCardNumber(ravKavCard.cardNumber);

        // Set either by the payments dialog or forced to 1 in proceedPurchase when only one
        // payment is allowed.
        purchase.paymentCount = buyProcess.paymentCount;

        if (buyProcess.usesCoupon) {
            purchase.couponInstituteCode = buyProcess.selectedCouponId;
            purchase.usesCoupon = true;
        }
        purchase.contract = contract;
        purchase.startTime = buyProcess.startTime;
        purchase.monthlyFlexible = isMonthlyFlexible;

        // This dialog is hidden in onPurchaseResult whatever the result code.
        holder.loadingDialog =
                ProgressDialog.show(
                        getContext(),
                        getString(R.string.rk_contract_purchase),
                        getString(R.string.rk_contract_purchase_in_progress));

        // The result is sent to onPurchaseResult.
        HORavKavSdk.getInstance()
                .getRepository()
                .postCardPurchase(purchase)
                .observe(this, error -> PrePaidContractDetailsFragment.this.onPurchaseResult(error));
    }

    // Handles the result of a credit card purchase
    private void onPurchaseResult(ResultData error) {

        // The progress dialog is hidden before any code is handled.
        holder.loadingDialog.hide();
        // Code 0 opens the card write screen. Codes 1 and 2 show the server message, or a default
        // if there is none. Codes 3 and 7 show fixed alerts, 11 offers a contract update and 12
        // shows the max card usage alert. Any other code shows nothing.
        switch (error.code) {
            case 0:
                // purchase done, continue to writing the card
                showCardWriteFragment();
                break;

            case 1:

                String message =
                        error.message == null
                                ? getString(R.string.rk_fail_create_credit_magnetic_any_message)
                                : error.message;

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.rk_fail_create_credit_magnetic_any_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.rk_ok, (dialog, which) -> dismissOnClick(dialog, which))
                        .show();
                break;

            case 2:

                String messageIDK =
                        error.message == null
                                ? getString(R.string.rk_loading_failed_message)
                                : error.message;

                new AlertBuilder(getActivity())
                        .setAction((View.OnClickListener) view -> { })
                        .setTitle(R.string.rk_loading_failed)
                        .setMessage(messageIDK)
                        .show();
                break;

            case 3:
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.rk_fail_reason_open_write_service)
                        .setPositiveButton(R.string.rk_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

                break;

            case 7:
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.rk_fail_create_credit_magnetic_any_title)
                        .setMessage(R.string.rk_fail_create_credit_magnetic_any_message)
                        .setPositiveButton(R.string.rk_ok, (dialog, which) -> dismissOnClick(dialog, which))
                        .show();

                break;

            case 11:
                showStaleContractAlert();
                break;

            case 12:
                showMaxCcAlert();
                break;

            default:
                break;
        }
    }

    /**
     * Shows the coupon text and button only when at least one coupon exists. For example, coupons
     * worth 1000 and 500 display their sum, 1500, formatted as ILS.
     */
    private void onCouponsLoaded(ArrayList<Coupon> response) {
        coupons = response;

        if (coupons != null && coupons.size() > 0) {
            final String value = CurrencyFormatter.formatCurrency(totalCouponValue(), "ILS");
            holder.availableCouponText.setVisibility(View.VISIBLE);
            holder.availableCouponText.setText(
                    getString(R.string.rk_contract_details_pos_have_competible_coupon_format, value));
            holder.payWithCouponAction.setVisibility(View.VISIBLE);
        } else {
            holder.payWithCouponAction.setVisibility(View.GONE);
            holder.availableCouponText.setVisibility(View.GONE);
            holder.availableCouponText.setText(null);
        }
    }

    /**
     * Sums coupon values in a long. A null list gives 0.
     */
    private long totalCouponValue() {
        if (coupons == null) {
            return 0;
        }

        long totalValue = 0;
        for (Coupon coupon : coupons) {
            totalValue += coupon.value;
        }

        return totalValue;
    }

    /**
     * Replaces the adapter's agency list with the one in the response.
     */
    private void onAgenciesLoaded(AuthResponse agencyResponse) {
        operatorsAdapter.setAgencies(agencyResponse.data.agencies);
    }

    private void observeAgency() {
        AgencyViewModel agencyViewModel = ViewModelProviders.of(this).get(AgencyViewModel.class);
        agencyViewModel
                .getAgency()
                .observe(getViewLifecycleOwner(), response -> onAgenciesLoaded(response));
    }

    /**
     * Coupons are fetched for this card number and the contract's station names. Nothing is
     * fetched until a contract has arrived.
     */
    private void loadContractDetails() {

        if (contract != null) {

            ContractsViewModel model = ViewModelProviders.of(this).get(ContractsViewModel.class);
            replaceCouponsSource(model.fetchUsableCoupons(ravKavCard.cardNumber, contract.getStationNames()))
                    .observe(this, coupons -> onCouponsLoaded(coupons));
        }
    }

    /**
     * Removes this fragment's observers from the previous coupon source before switching, so
     * repeated contract emissions never stack coupon observers.
     */
    private <T> LiveData<T> replaceCouponsSource(LiveData<T> source) {
        if (couponsSource != null) {
            couponsSource.removeObservers(this);
        }
        couponsSource = source;
        return source;
    }

    private void updateAreas(ReformAreasResponse responses) {
        if (responses == null || responses.reformAreas == null) {
            return;
        }

        // A response or area list that is null leaves the current groups in place.
        areasAdapter.setGroups(responses.reformAreas);
    }

    /**
     * This is the coupon-only purchase, with no card data. usesCoupon is copied from the buy
     * process, and the coupon id is set only when a coupon is used.
     */
    private void purchaseContract() {
        ContractPurchase contractInfo = new ContractPurchase();
        contractInfo.paymentCount = buyProcess.paymentCount;
        contractInfo.usesCoupon = buyProcess.usesCoupon;
        if (buyProcess.usesCoupon) {
            contractInfo.couponInstituteCode = buyProcess.selectedCouponId;
        }
        contractInfo.contract = contract;
        contractInfo.setCardNumber(ravKavCard.cardNumber);
        contractInfo.startTime = buyProcess.startTime;
        contractInfo.monthlyFlexible = isMonthlyFlexible;

        // This dialog is hidden in onPurchaseError.
        holder.loadingDialog =
                ProgressDialog.show(
                        getContext(),
                        getString(R.string.rk_contract_purchase),
                        getString(R.string.rk_contract_purchase_in_progress));

        // The result is sent to onPurchaseError, not onPurchaseResult.
        HORavKavSdk.getInstance()
                .getRepository()
                .postContractPurchase(contractInfo)
                .observe(this, error -> PrePaidContractDetailsFragment.this.onPurchaseError(error));
    }

    /**
     * Mirrors onPurchaseResult for coupon-only purchases. Unlike that method, any code not listed
     * here shows the loading failed alert with the server message or a default one.
     */
    private void onPurchaseError(ResultData error) {
        holder.loadingDialog.hide();
        switch (error.code) {
            case 0:
                // purchase done, continue to writing the card
                showCardWriteFragment();
                break;

            case 2:
                final String message =
                        error.message == null
                                ? getString(R.string.rk_loading_failed_message)
                                : error.message;

                new AlertBuilder(getActivity())
                        .setAction((View.OnClickListener) view -> { })
                        .setTitle(R.string.rk_loading_failed)
                        .setMessage(message)
                        .show();
                break;

            case 3:

                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.rk_fail_reason_open_write_service)
                        .setPositiveButton(R.string.rk_ok, (dialog, which) -> dismissOnClick(dialog, which))
                        .show();
                break;

            case 11:
                showStaleContractAlert();
                break;

            case 12:
                showMaxCcAlert();
                break;

            default:
                final String messageIDK =
                        error.message == null
                                ? getString(R.string.rk_loading_failed_message)
                                : error.message;

                new AlertBuilder(getActivity())
                        .setAction((View.OnClickListener) view -> { })
                        .setTitle(R.string.rk_loading_failed)
                        .setMessage(messageIDK)
                        .show();
                break;
        }
    }

    /**
     * Resets the pending count to 1 to match the item preselected at index 0. Cancel leaves
     * paymentCount unchanged, so the next tap opens this dialog again.
     */
    private void showPaymentsDialog() {
        numberOfPayments = 1;
        AlertDialog.Builder dialog =
                new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);

        dialog.setSingleChoiceItems(
                buildPaymentOptions(buyProcess.maxPayments),
                0,
                (choiceDialog, which) -> onPaymentsSelected(choiceDialog, which));

        dialog.setNegativeButton(R.string.rk_cancel, (cancelDialog, which) -> { });

        // The positive button label is a literal string, not a resource.
        dialog.setPositiveButton(
                "בחר", (confirmDialog, which) -> confirmPaymentCount(confirmDialog, which));

        dialog.setOnCancelListener(
                cancelledDialog -> cancelledDialog.dismiss());

        dialog.setTitle(R.string.number_of_payments);
        dialog.show();
    }

    /**
     * which is the zero-based list index, so selecting index 2 stores 3 payments.
     */
    private void onPaymentsSelected(DialogInterface dialog, int which) {
        int zone = which + 1;
        Log.d(tag, "selected number of payments: " + zone);
        numberOfPayments = zone;
    }

    /**
     * Storing a non-zero count lets the re-run of proceedPurchase move on to the card readers.
     */
    private void confirmPaymentCount(DialogInterface dialog, int which) {
        buyProcess.paymentCount = numberOfPayments;
        buyProcess.proceedPurchase();
    }

    /**
     * Called by CouponPickerDialog with the chosen coupon's instituteCode. A finished process is
     * replaced first.
     */
    @Override
    public void onPaymentChosen(int paymentId) {

        if (buyProcess == null || buyProcess.isDone) {
            buyProcess = new BuyProcess();
        }

        buyProcess.selectCoupon(paymentId);
    }

    /**
     * Arms both card inputs at once: the focused raw text field for a typed swipe and the POS
     * wrapper's search, whose result goes to onCardRead.
     */
    private void searchForMagCard() {
        Log.i(tag, "searchForMagCard");

        holder.magCardContainer.setVisibility(View.VISIBLE);
        holder.rawCardInput.requestFocus();

        waitingForMagCard = true;

        posWrapper.searchMagCard((CardListener) (cardResult) -> PrePaidContractDetailsFragment.this.onCardRead(cardResult));
    }

    /**
     * With no coupons nothing happens. A single coupon is selected directly without a dialog.
     * Several coupons open CouponPickerDialog with the contract price, and the choice comes back
     * through onPaymentChosen.
     */
    private void chooseCouponOrPayment() {

        if (coupons == null || coupons.size() == 0) {
            return;
        }

        if (coupons.size() == 1) {
            buyProcess.selectCoupon(coupons.get(0).instituteCode);
        } else {
            CouponPickerDialog dialog =
                    CouponPickerDialog.newInstance(
                            contract.getPriceCode(),
                            coupons,
                            false);

            dialog.show(getChildFragmentManager(), "askCouponsOrPayment");
        }
    }

    /**
     * Stores the picked start time, shows it in the plan comment, then resumes the purchase. A
     * timestamp above 0 passes the start date check in proceedPurchase.
     */
    @Override
    public void onDateSelected(long timestamp) {
        if (buyProcess == null) {
            buyProcess = new BuyProcess();
        }

        buyProcess.startTime = timestamp;

        holder.planExtra.setText(
                ContractAdapter.getComment(contract, getContext(), timestamp, isMonthlyFlexible));
        buyProcess.proceedPurchase();
    }

    /**
     * Looks up the checkout layout's views once per inflated view, sends their taps to the given
     * listener, and owns the error animation and the current progress dialog.
     */
    static class ContractDetailsViews {

        final OpenExpandableList areaList;
        private final TextView planTitle;
        private final TextView planDescription;
        private final TextView planExtra;
        private final TextView planPrice;
        private final RecyclerView operatorsRecycler;
        private final View magCardError;
        View cashAction;
        View extraInfoAction;
        View extraInfoContainer;
        private ObjectAnimator errorAnimator;
        private TextView needMoreMoneyText;
        private TextView availableCouponText;
        private View magCardContainer;
        private View progressBar;
        private EditText rawCardInput;
        private View payWithCouponAction;
        private ProgressDialog loadingDialog;
        private View manualCreditCardAction;

        public ContractDetailsViews(View root, View.OnClickListener onClickListener) {

            areaList = root.findViewById(R.id.areaNamesListView);

            extraInfoAction = root.findViewById(R.id.extra_info_action);
            extraInfoContainer = root.findViewById(R.id.extra_info_container);
            operatorsRecycler = root.findViewById(R.id.operators_recycler);

            availableCouponText = root.findViewById(R.id.contact_details_available_coupon);
            payWithCouponAction = root.findViewById(R.id.pay_with_coupon_action);
            needMoreMoneyText = root.findViewById(R.id.need_more_money);

            // Cash, card, coupon, map and extra info taps all go to the same listener, which tells
            // them apart by view id.
            extraInfoAction.setOnClickListener(onClickListener);
            root.findViewById(R.id.pay_with_coupon_action).setOnClickListener(onClickListener);
            root.findViewById(R.id.credit_card_action).setOnClickListener(onClickListener);
            root.findViewById(R.id.cash_action).setOnClickListener(onClickListener);
            root.findViewById(R.id.action_map).setOnClickListener(onClickListener);

            magCardContainer = root.findViewById(R.id.mag_card_container);

            planTitle = root.findViewById(R.id.plan_title);
            planDescription = root.findViewById(R.id.plan_description);
            planExtra = root.findViewById(R.id.plan_extra);

            final ImageView typeIcon = root.findViewById(R.id.ticket_icon);

            planPrice = root.findViewById(R.id.plan_price);
            magCardError = root.findViewById(R.id.mag_card_error);

            // The error view starts fully transparent. The animation runs from 0.4 to 1.0 and back
            // to 0 over 5000 ms, so it fades out again by itself.
            magCardError.setAlpha(0);
            errorAnimator = ObjectAnimator.ofFloat(magCardError, View.ALPHA, 0.4f, 1.0f, 0.0f);
            errorAnimator.setDuration(5 * 1000);

            progressBar = root.findViewById(R.id.progress_bar);

            // This action is optional in the layout, so its listener is set only when the view
            // exists.
            manualCreditCardAction = root.findViewById(R.id.action_manual_credit_card);
            if (manualCreditCardAction != null) {
                manualCreditCardAction.setOnClickListener(onClickListener);
            }
            rawCardInput = root.findViewById(R.id.credit_card_raw_input);
            cashAction = root.findViewById(R.id.cash_action);
        }

        /**
         * Any visibility other than VISIBLE or INVISIBLE is only logged and left unchanged.
         */
        private void toggleExtraInfo() {
            if (extraInfoContainer.getVisibility() == View.INVISIBLE) {
                extraInfoContainer.setVisibility(View.VISIBLE);
            } else if (extraInfoContainer.getVisibility() == View.VISIBLE) {
                extraInfoContainer.setVisibility(View.INVISIBLE);
            } else {
                Log.d("VHolder", "toggleExtraInfoVisiblity supports only gone or visible");
            }
        }

        public void showProgress() {
            progressBar.setVisibility(View.VISIBLE);
        }

        public void ignoreIndex(int numberOfPayments) {}

        /**
         * Hides the coupon button and shows how much more is owed.
         */
        public void showNeedMoreMoney(String msg) {
            payWithCouponAction.setVisibility(View.GONE);
            needMoreMoneyText.setVisibility(View.VISIBLE);
            needMoreMoneyText.setText(msg);
        }

        public void startErrorAnimation() {
            errorAnimator.start();
        }

        public void setPlanPrice(String price) {
            planPrice.setText(price);
        }
    }

    /**
     * Inner class that keeps one purchase attempt and reads the outer contract, coupons and card.
     * proceedPurchase is called again after every dialog answer until it reaches a terminal step.
     */
    class BuyProcess {

        private int maxPayments;
        private long startTime;
        private int paymentCount;
        /**
         * Holds the chosen coupon's instituteCode, which is used both to look up the coupon and as
         * the purchase's couponInstituteCode.
         */
        int selectedCouponId;
        private boolean isDone;
        private boolean usesCoupon;
        private boolean isCashPayment;

        BuyProcess() {
            startTime = 0;
            paymentCount = 0;
            isDone = false;
            usesCoupon = false;
        }

        /**
         * Linear search by instituteCode. Returns null when coupons is null or no coupon matches.
         */
        private Coupon getSelectedCoupon() {
            if (coupons != null) {
                for (Coupon availableCoupon : coupons) {
                    if (availableCoupon.instituteCode == selectedCouponId) {
                        return availableCoupon;
                    }
                }
            }
            return null;
        }

        private boolean hasStartTime() {
            return startTime > 0;
        }

        /**
         * The shortfall is the contract price minus the coupon value, in the same units. For
         * example, a price of 2000 and a coupon of 1500 give 500, formatted as ILS.
         */
        private void showCouponNeedMore() {

            if (contract == null) {
                Log.w("BuyProcess", "showNeedMoreMoney mContract == null");
                return;
            }

            Coupon withInstitue = getSelectedCoupon();
            if (withInstitue == null) {
                Log.e("BuyProcess", "showNeedMoreMoney getSelectedCoupon == null");
                return;
            }

            final long diff = contract.getPriceCode() - withInstitue.value;
            final String price = CurrencyFormatter.formatCurrency(diff, "ILS");
            final String msg =
                    getString(R.string.rk_contract_details_pos_copuon_need_more_format, price);

            holder.showNeedMoreMoney(msg);
        }

        /**
         * Checks run in a fixed order, and each one that needs user input returns and is resumed
         * later: a null contract, 8 or more valid contracts on the card, a missing start date, a
         * coupon that covers the whole price, cash or card once the count is known, and otherwise
         * the payments dialog.
         */
        public void proceedPurchase() {
            if (contract == null) {
                Log.w("BuyProcess", "next mContract == null");
                return;
            }

            // Recomputed on every pass in case the contract changed since the last one.
            maxPayments = ContractAdapter.calculateMaxNumberOfPayments(contract);

            // A single allowed payment sets the count to 1, which skips the payments dialog below.
            if (maxPayments == 1) {
                paymentCount = 1;
            }

            // When the card already holds 8 or more valid contracts, a warning is shown and the
            // purchase stops.
            if (ravKavCard.countValidContracts() >= 8) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.rk_alert_warning_too_many_contracts_title)
                        .setMessage(R.string.rk_alert_warning_too_many_contracts_messasge)
                        .setPositiveButton(R.string.rk_ok, (dialog, which) -> ignoreDialogClick(dialog, which))
                        .show();
                return;
            }

            if (needsStartTime() && !hasStartTime()) {
                showStartDateDialog();
                return;
            }

            // A selected coupon that ContractAdapter.canUseCouponsOnly accepts for this contract
            // leads to the purchase without card data.
            if (usesCoupon
                    && ContractAdapter.canUseCouponsOnly(contract, coupons)) {
                purchaseContract();
                return;
            }

            // The cash screen is chosen before the card readers. A non-zero paymentCount means the
            // count is already settled.
            if (isCashPayment || paymentCount != 0) {

                if (isCashPayment) {
                    continueToPayWithCash();
                } else {
                    searchForMagCard();
                }

                return;
            }

            showPaymentsDialog();
        }

        /**
         * Records the coupon and marks the process as using one, then either continues the
         * purchase or shows the remaining amount.
         */
        void selectCoupon(final int paymentId) {

            if (contract == null) {
                Log.w("BuyProcess", "payWithCouponSelectInstitude mContract == null");
                return;
            }

            selectedCouponId = paymentId;
            usesCoupon = true;

            if (ContractAdapter.canUseCouponsOnly(contract, coupons)) {
                proceedPurchase();
                return;
            }

            // usesCoupon stays true here, so a later card purchase in this process carries the
            // coupon id.
            showCouponNeedMore();
        }

        public void setDone(boolean isDone) {
            this.isDone = isDone;
        }

        private boolean needsStartTime() {
            if (contract == null) {
                Log.w("BuyProcess", "needStartTime mContract == null");
                return false;
            }

            // Only flexible contracts need a start time, and only while no time above 0 has been
            // stored.
            return ContractAdapter.isFlexable(contract, isMonthlyFlexible) && startTime < 1;
        }

        void chooseCoupon() {
            chooseCouponOrPayment();
        }
    }
}
