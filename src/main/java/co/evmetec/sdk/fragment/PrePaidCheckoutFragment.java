/*
 * Checkout screen for buying one contract onto a card. Four view-model observers fill the screen
 * through ContractViewHolder: contract details, prepaid balance (card number), agencies and reform
 * areas. The purchase button drives PurchaseFlow. A flexible contract first gets a start-date
 * alert and then DatePickerFragment as a child, a multi-payment contract gets a payments dialog,
 * and then startPurchase sends a TransferRecord to the repository. The result code picks a
 * follow-up dialog, and all dialog buttons return through onHODialogButtonClicked. The fields
 * contract, plan, purchaseFlow and viewHolder are shared by these steps, and viewHolder is null in
 * pre-order mode and after the view is destroyed.
 */
package co.evmetec.sdk.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.AgencyAdapter;
import co.evmetec.sdk.adapters.ContractAdapter;
import co.evmetec.sdk.adapters.RingExpandableAdapter;
import co.evmetec.sdk.database.entities.CacheEntry;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.database.entities.KeyValue;
import co.evmetec.sdk.hravkav.ContractInfo;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.network.v1.Agency;
import co.evmetec.sdk.network.v1.ReformAreasResponse;
import co.evmetec.sdk.network.v1.responses.AuthResponse;
import co.evmetec.sdk.repository.ResultData;
import co.evmetec.sdk.repository.StringWrapper;
import co.evmetec.sdk.repository.TransferRecord;
import co.evmetec.sdk.ui.hoponui.DialogBuilder;
import co.evmetec.sdk.ui.hoponui.OpenExpandableList;
import co.evmetec.sdk.ui.hoponui.RoundedTextView;
import co.evmetec.sdk.viewmodel.AgencyViewModel;
import co.evmetec.sdk.viewmodel.ContractsViewModel;
import co.evmetec.sdk.viewmodel.PrepaidViewModel;

import java.util.ArrayList;
import java.util.List;

public class PrePaidCheckoutFragment extends Fragment implements View.OnClickListener,
        DatePickerFragment.OnDateSelectedListener,
        DialogBuilder.BlockedCardCallback {

    /**
     * Argument keys written by newInstance and read back in onCreate; the credit-value key is
     * repeated as a literal in both places.
     */
    private static final String RKCONTRACT_ID = "RKContractId";
    private static final String TAG = "RKPrePaidCheckoutFrag";

    private static final String EXTRA_IS_MONTHLY_FLEXIBLE = "extraisMonthlyFlexable";
    private static final String DIALOG_PURCHASE_RAV_KAV_ERROR = "DialogPurchaseRavKavError";
    private static final String DIALOG_PURCHASE_RAV_KAV_ERROR_CREDIT_CARD = "DialogPurchaseRavKavErrorCreditCard";
    private static final String DIALOG_ASK_START_DATE = "dialogStartDatePicker";


    /**
     * Passed to ContractAdapter for the title and for the flexibility check, and sent as
     * record.paid.
     */
    private boolean isMonthlyFlexible;

    private String ravkavNumber;
    /**
     * Set by showPlan: first is the card number shown on screen and used as record.title, and
     * second becomes record.note.
     */
    private KeyValue plan;
    /**
     * Null until observeContract delivers a value and again after onDestroy; proceed and
     * showStartDateDialog return early while it is null.
     */
    @Nullable
    private ContractInfo contract;
    private String contractTitle;
    private AgencyAdapter operatorAdapter;
    private ArrayList<Agency> operators;
    /**
     * Null in pre-order mode and after onDestroyView, so late callbacks check it before touching
     * views.
     */
    private ContractViewHolder viewHolder;
    /**
     * Created in onCreate, replaced by onPurchaseClicked when null or finished, and created by
     * onDateSelected if missing.
     */
    private PurchaseFlow purchaseFlow;
    private int contractId;
    private RingExpandableAdapter areaAdapter;
    private boolean isCreditValue;


    /**
     * Packs the arguments that onCreate unpacks; the fragment reads nothing else from its creator.
     */
    public static PrePaidCheckoutFragment newInstance(int contractId, boolean isMonthlyFlexable, boolean isCreditValue) {
        Bundle args = new Bundle();
        args.putInt(RKCONTRACT_ID, contractId);
        args.putBoolean(EXTRA_IS_MONTHLY_FLEXIBLE, isMonthlyFlexable);
        args.putBoolean("extraisCreditValue", isCreditValue);
        PrePaidCheckoutFragment f = new PrePaidCheckoutFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Holds the dialog choice between the single-choice callback and the positive button.
     */
    int selectedPayments;

    /**
     * Lists 1..maxPayments; row index which maps to which + 1 payments, so the third row (which =
     * 2) gives 3. Confirming copies the count into purchaseFlow and calls proceed again.
     * Cancelling leaves payments at 0, so the next click reopens the dialog.
     */
    private void showPaymentsDialog() {
        // Reset to 1 to match the preselected index 0, so confirming without a tap buys with one
        // payment.
        selectedPayments = 1;
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);
        b.setSingleChoiceItems(buildPaymentOptions(purchaseFlow.maxPayments), 0,
                (dialog, which) -> {
                    int mSelectedIndex = which;
                    int payments = mSelectedIndex + 1;
                    Log.d(TAG, "selected number of payments: " + payments);
                    selectedPayments = payments;
                });
        b.setNegativeButton(R.string.rk_cancel, PrePaidCheckoutFragment::onPaymentsCancelled);
        b.setPositiveButton("בחר", this::onPaymentsConfirmed);
        b.setOnCancelListener(PrePaidCheckoutFragment::dismissDialog);
        b.setTitle(R.string.number_of_payments);
        b.show();
    }

    private static void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    /**
     * Observer for downloadContracts, with time set to when the download started. Only a cache
     * entry created after that time counts as a fresh contracts file; then progress is hidden and
     * the back stack popped to leave this screen. The pending request is cleared on every call,
     * including a null entry.
     */
    private void checkContractExpiry(long time, CacheEntry cacheEntry) {
        if( null!=cacheEntry && cacheEntry.createdAt > time ){
            // the contracts.json was downloaded
            viewHolder.hideProgress();

            if(getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        }
        HORavKavSdk.getInstance().getRepository().clearPendingRequest();
    }


    /**
     * Observer for fetchContract. A null value returns early and leaves the field null. Otherwise
     * it fills payments, price, description, title and the operator chip.
     */
    private void showContract(ContractDetails contract) {

        this.contract = contract;
        if (this.contract == null) {
            return;
        }
        int maxPayments = ContractAdapter.calculateMaxNumberOfPayments(this.contract);
        Log.d(TAG, "max number of payments for display: " + maxPayments);
        if (maxPayments > 1) {
            viewHolder.showMaxPayments(maxPayments);
        }

        viewHolder.showPrice(ContractAdapter.getPriceDisplay(this.contract, getContext()));
        // description
        viewHolder.planDescription.setText(ContractAdapter.getCleanPredefinedName(this.contract,getContext()));

        // contract name
        contractTitle = ContractAdapter.getContractDisplayTitle(this.contract, getContext(), isMonthlyFlexible);

        viewHolder.planTitle.setText(contractTitle);

        // <editor-fold desc="operator">
        viewHolder.agencyView.setText("");
        // The chip is reset before each lookup so an agency from an earlier emission does not
        // stay; colour 0 is fully transparent ARGB.
        viewHolder.agencyView.setRoundedBackgroundColor(0);

        if( contract.getPredefinedContract() != null ) {
            operatorAdapter.setSelectedIds(contract.getPredefinedContract().getAllowedCodes());
        }

        // The contract title is parsed as the numeric operator id. A non-numeric title is only
        // logged and leaves the chip empty.
        String operatorId = this.contract.getTitle();
        Agency a = null;
        try {
            // The lookup uses the list stored by onOperatorsLoaded, so the result depends on
            // whether agencies arrived before this contract.
            a = Agency.findById(operators, Integer.valueOf(operatorId));
        } catch (NumberFormatException nfe) {
            Log.d(TAG, "Integer.valueOf(coupon.operatorId)", nfe);
        }
        // Only an agency with a non-blank name is shown, with its own colour.
        if (a != null && !a.agencyName.trim().isEmpty()) {
            viewHolder.agencyView.setText(a.agencyName);
            int color = a.getColor();
            viewHolder.agencyView.setRoundedBackgroundColor(color);
        }
        // </editor-fold>
    }

    /**
     * Observer for the prepaid balance; a null value keeps the previous plan and card number.
     */
    private void showPlan(KeyValue plan) {
        if (plan == null) {
            return;
        }

        this.plan = plan;

        this.ravkavNumber = plan.first;
        viewHolder.ravkavNumberView.setText(this.ravkavNumber);
    }

    /**
     * Feeds the horizontal operator list and keeps the same list for the id lookup in
     * showContract.
     */
    private void onOperatorsLoaded(AuthResponse response) {
        operatorAdapter.setAgencies(response.data.agencies);
        operators = response.data.agencies;
    }


    /**
     * A null response or null area list hides the whole areas section; otherwise the groups go to
     * the expandable list adapter.
     */
    private void showAreas(ReformAreasResponse reformAreasResponse) {
        if (reformAreasResponse == null || reformAreasResponse.reformAreas == null) {
            viewHolder.areasListContainer.setVisibility(View.GONE);
            return;
        }

        ArrayList<ReformAreasResponse.ReformArea> groups = reformAreasResponse.reformAreas;
        areaAdapter.setGroups(groups);
    }


    /**
     * Maps repository result codes. 0 opens the finish screen. 46 means invalid monthly dates. 11
     * means the contract was not found, and its dialog leads to a re-download. 5 is a card error
     * offering navigation to payments. Any other code shows a generic dialog. The guard drops
     * results that arrive after the view is gone.
     */
    private void onPurchaseResult(ResultData result) {
        if (viewHolder == null) {
            return;
        }

        viewHolder.hideProgress();
        switch (result.code) {
            case 0:
                gotoPrePaidFinish();
                break;
            case 46:
                HORavKavSdk.getInstance().getRepository().logEvent(new StringWrapper("fail buy contract Invalid monthly contract dates"));
                new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                        .setTitle(R.string.valid_dates_for_monthly_contract_alert_title)
                        .setMessage(getString(R.string.valid_dates_for_monthly_contract_alert_message))
                        .setPositiveButton(R.string.valid_dates_for_monthly_contract_alert_positive_button)
                        .show(getFragmentManager(), DIALOG_PURCHASE_RAV_KAV_ERROR, PrePaidCheckoutFragment.this);
                break;
            case 11:
                HORavKavSdk.getInstance().getRepository().logEvent(new StringWrapper("fail buy contract not found"));
                showStaleContractDialog();
                break;
            case 5:
                new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                        .setTitle(R.string.server_alert_dialog_error_without_retry_title)
                        .setMessage(R.string.payment_credit_card_error)
                        .setPositiveButton(R.string.navigate_to_payment)
                        .setNegativeButton(R.string.server_alert_dialog_error_without_retry_ok)
                        .show(getFragmentManager(), DIALOG_PURCHASE_RAV_KAV_ERROR_CREDIT_CARD, PrePaidCheckoutFragment.this);
                break;
            default:
                // detail is boxed, and a missing value is logged and shown as -1.
                int errorCode = (result.detail != null) ? result.detail : -1;
                HORavKavSdk.getInstance().getRepository().logEvent(new StringWrapper("fail buy contract", errorCode));
                new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                        .setTitle(R.string.server_alert_dialog_error_without_retry_title)
                        .setMessage(getString(R.string.server_alert_dialog_error_without_retry_message, errorCode))
                        .setPositiveButton(R.string.server_alert_dialog_error_without_retry_ok)
                        .show(getFragmentManager(), DIALOG_PURCHASE_RAV_KAV_ERROR, PrePaidCheckoutFragment.this);
        }


        // The button is re-enabled 2000 ms later whatever the outcome. enablePurchase checks
        // viewHolder again because the view may be destroyed during the delay.
        if (viewHolder != null) {
            viewHolder.purchaseAction.postDelayed(() -> {
                enablePurchase();
            }, 2000);
        }
    }

    /**
     * Builds labels "1".."maxPayments": 3 gives {"1","2","3"}, and 0 or less gives an empty array.
     */
    private CharSequence[] buildPaymentOptions(int maxPayments) {
        List<CharSequence> optionsList = new ArrayList<>();

        for (int i = 1; i <= maxPayments; i++) {
            optionsList.add("" + i);
        }

        return optionsList.toArray(new CharSequence[optionsList.size()]);
    }


    /**
     * Each click resumes the current flow at its first missing step instead of starting over.
     */
    private void onPurchaseClicked() {
        if (purchaseFlow == null || purchaseFlow.finished) {
            purchaseFlow = new PurchaseFlow();
        }
        purchaseFlow.proceed();
    }


    private static void onPaymentsCancelled(DialogInterface dialog, int which) {
    }


    /**
     * Replaces this fragment in its parent container with the finish screen, on the back stack so
     * Back returns here. It needs getView() and contract to be non-null.
     */
    private void gotoPrePaidFinish() {
        if (getFragmentManager() == null) {
            Log.w(TAG, "gotoPrePaidFinish getFragmentManager() == null");
            return;
        }
        int id = ((ViewGroup) getView().getParent()).getId();
        getFragmentManager().beginTransaction()
                .addToBackStack("prePaidCheckout")
                .replace(id, PrePaidFinishFragment.newInstance(contract.getPriceCode()))
                .commit();
    }


    /**
     * Stores the choice and resumes the flow, which now skips the payments step.
     */
    private void onPaymentsConfirmed(DialogInterface dialog, int which) {
        purchaseFlow.payments = selectedPayments;
        purchaseFlow.proceed();
    }


    private void enablePurchase() {
        if (viewHolder != null) {
            viewHolder.purchaseAction.setEnabled(true);
        }
    }

    private void observeAgency() {
        // ViewModelProviders.of(this) scopes each model to this fragment, and observing with this
        // as owner stops updates when the fragment is destroyed.
        AgencyViewModel model = ViewModelProviders.of(this).get(AgencyViewModel.class);
        model.getAgency().observe(this, this::onOperatorsLoaded);
    }

    private void observeContracts() {
        ContractsViewModel model = ViewModelProviders.of(this).get(ContractsViewModel.class);
        // The areas response for the same contractId feeds showAreas.
        model.fetchProfile(contractId).observe(this, this::showAreas);
    }

    /**
     * Builds the purchase from the collected state. plan must already have been delivered by
     * observePrepaid, since plan.first is read here. timestamp is 0 when no start date was needed.
     */
    private void startPurchase() {
        TransferRecord record = new TransferRecord();
        record.title = plan.first;
        record.kind = purchaseFlow.payments;
        record.category = contract;
        record.timestamp = purchaseFlow.startDate;
        record.paid = isMonthlyFlexible;
        record.refunded = false;
        record.note = plan.second;

        viewHolder.showProgress();
        // Disabling the button blocks duplicate submissions until onPurchaseResult re-enables it
        // after its delay.
        viewHolder.purchaseAction.setEnabled(false);

        HORavKavSdk.getInstance().getRepository().purchaseContract(record).observe(this, this::onPurchaseResult);
    }

    private void downloadContracts() {
        final String progressTitle = getString(R.string.rk_progress_download_contracts_title);
        final String progressMessage = getString(R.string.rk_progress_download_contracts_message);

        viewHolder.showProgress();

        // Captured before the request so checkContractExpiry can tell a newly created cache entry
        // from an older one.
        final long timestamp = System.currentTimeMillis();
        HORavKavSdk
                .getInstance()
                .getRepository()
                .downloadFile("contracts.json")
                .observe(this, cacheEntry -> checkContractExpiry(timestamp, cacheEntry));
    }

    /**
     * Its button returns with tag "dialogStaleContract", which triggers downloadContracts.
     */
    private void showStaleContractDialog() {
        if (getActivity() != null) {
            new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                    .setTitle(R.string.rk_alert_text_stale_contract_title)
                    .setMessage(R.string.rk_alert_text_stale_contract_message)
                    .setPositiveButton(R.string.rk_alert_text_stale_contract_action_update)
                    .show(getFragmentManager(), "dialogStaleContract", this);
        }
    }

    /**
     * Asks the user to pick a start date. Daily pass and daily free contracts get a message
     * without a day count, and others get the validity days from RavKavParser. The purchase button
     * stays disabled until onHODialogButtonClicked handles either tag.
     */
    private synchronized void showStartDateDialog() {
        if (getActivity() == null) {
            return;
        }

        if (contract == null) {
            Log.e(TAG, "showAskAskStartDate mContract == null");
            return;
        }

        int days = RavKavParser.getValidityDays(contract.getEttA(), contract.getEttB());


        viewHolder.purchaseAction.setEnabled(false);

        if (ContractAdapter.isDailyPass(contract) || ContractAdapter.isDailyFree(contract)) {
            new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                    .setTitle(R.string.rk_dialog_ask_choose_start_date_title)
                    .setMessage(getString(R.string.rk_dialog_ask_choose_start_date_message_daily_format))
                    .setPositiveButton(R.string.rk_dialog_ask_choose_start_date_positive_button)
                    .show(getFragmentManager(), "DialogDailyPassDailyFree", this);
        } else {
            new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                    .setTitle(R.string.rk_dialog_ask_choose_start_date_title)
                    .setMessage(getString(R.string.rk_dialog_ask_choose_start_date_message_format, days))
                    .setPositiveButton(R.string.rk_dialog_ask_choose_start_date_positive_button)
                    .show(getFragmentManager(), "DialogContractTypeOther", this);
        }


    }


    /**
     * Inner class that reads the outer contract and isMonthlyFlexible. Steps run in a fixed order:
     * start date, then payments, then purchase.
     */
    class PurchaseFlow {
        private long startDate = 0L;
        private int payments = 0;
        private boolean finished = false;
        /**
         * Computed once from contract as it is when the flow is created; onCreate creates one
         * before any contract is observed.
         */
        private int maxPayments = ContractAdapter.calculateMaxNumberOfPayments(contract);

        PurchaseFlow() {
            // Single-payment contracts never see the payments dialog.
            if (maxPayments == 1) {
                this.payments = 1;
            }
        }

        /**
         * 0 means no date chosen; onDateSelected sets a positive epoch value.
         */
        private boolean hasStartDate() {
            return startDate > 0L;
        }

        private boolean needsStartDate() {
            if (contract == null) {
                Log.w("BuyProcess", "needStartTime mContract == null");
                return false;
            }

            // Only flexible contracts need a start date, and only until one is set.
            return ContractAdapter.isFlexable(contract, isMonthlyFlexible) && this.startDate < 1L;
        }

        /**
         * Each call stops at the first missing piece and shows its dialog, whose callback calls
         * proceed again. For a flexible contract allowing 3 payments: the first click shows the
         * start-date alert; onDateSelected sets startDate and calls proceed, which opens the
         * payments dialog; confirming sets payments and calls proceed, which runs startPurchase.
         */
        public synchronized void proceed() {
            if (contract == null) {
                Log.w("BuyProcess", "next mContract == null");
                return;
            }

            if (needsStartDate() && !hasStartDate()) {
                showStartDateDialog();
                return;
            }
            if (payments == 0) {
                showPaymentsDialog();
                return;
            }

            startPurchase();
        }
    }

    // <editor-fold desc="DialogBuilder.BlockedCardCallback">

    @Override
    public void onHODialogButtonClicked(String dialogTag, int which) {
        // Both start-date tags re-enable the purchase button for any button; only which value 1
        // goes on to the date picker.
        if ("DialogDailyPassDailyFree".equals(dialogTag)) {
            viewHolder.purchaseAction.setEnabled(true);
            if (which != 1) {
                return;
            }
            // The child fragment manager makes this fragment the picker's parent, which is how
            // DatePickerFragment gets its listener.
            DatePickerFragment
                    .newInstance()
                    .show(getChildFragmentManager(), DIALOG_ASK_START_DATE);
        } else if ("DialogContractTypeOther".equals(dialogTag)) {
            viewHolder.purchaseAction.setEnabled(true);
            if (which != 1) {
                return;
            }
            DatePickerFragment
                    .newInstance()
                    .show(getChildFragmentManager(), DIALOG_ASK_START_DATE);
        } else if (DIALOG_PURCHASE_RAV_KAV_ERROR.equals(dialogTag)) {
            // The generic purchase-error dialogs need no follow-up.
            return;
        } else if ("dialogStaleContract".equals(dialogTag)) {
            // Any button of the stale-contract dialog starts a fresh download of the contracts
            // file.
            downloadContracts();
        }else if ( DIALOG_PURCHASE_RAV_KAV_ERROR_CREDIT_CARD.equals(dialogTag)
                && which == 1 ){

            HORavKavSdk.getInstance().navigateToPayments(getActivity());
        }

    }
    // </editor-fold>

    private void observePrepaid() {
        PrepaidViewModel model = ViewModelProviders.of(this).get(PrepaidViewModel.class);
        model.getPrepaidBalance().observe(this, this::showPlan);
    }

    private void observeContract() {
        ContractsViewModel model = ViewModelProviders.of(this).get(ContractsViewModel.class);
        model.fetchContract(contractId).observe(this, this::showContract);
    }

    // <editor-fold desc="DatePickerFragment callbacks">

    @Override
    public void onDateSelected(long date) {
        // Creates a flow if none exists, records the chosen midnight timestamp, shows progress and
        // resumes the flow at the payments step.
        if (purchaseFlow == null) {
            purchaseFlow = new PurchaseFlow();
        }
        purchaseFlow.startDate = date;

        viewHolder.progress.setVisibility(View.VISIBLE);
        purchaseFlow.proceed();
    }
    // </editor-fold>


    static class ContractViewHolder {

        private final TextView planTitle;

        private final TextView planDescription;

        private final TextView planPrice;

        final OpenExpandableList areaNames;

        private View progress;

        private View purchaseAction;

        private View actionMap;

        View extraInfoAction;

        private final RecyclerView operatorsRecycler;

        View extraInfoContainer;

        private TextView ravkavNumberView;

        private TextView purchaseActionText;

        private final RoundedTextView agencyView;

        private final ImageView extraInfoArrow;

        private View areasListContainer;

        /**
         * Looks up every view once and routes extra-info, purchase and map clicks to the
         * fragment's onClick.
         */
        public ContractViewHolder(View layout, View.OnClickListener onClickListener) {
            areaNames = (OpenExpandableList) layout.findViewById(R.id.areaNamesListView);
            extraInfoAction = layout.findViewById(R.id.extra_info_action);
            extraInfoContainer = layout.findViewById(R.id.extra_info_container);
            operatorsRecycler = layout.findViewById(R.id.operators_recycler);
            extraInfoAction.setOnClickListener(onClickListener);

            purchaseAction = layout.findViewById(R.id.purchase_action);
            purchaseAction.setOnClickListener(onClickListener);

            actionMap = layout.findViewById(R.id.action_map);
            actionMap.setOnClickListener(onClickListener);


            planTitle = (TextView) layout.findViewById(R.id.plan_title);
            planDescription = (TextView) layout.findViewById(R.id.plan_description);
            ImageView ticketIcon = (ImageView) layout.findViewById(R.id.ticket_icon);
            planPrice = (TextView) layout.findViewById(R.id.plan_price);
            progress = layout.findViewById(R.id.progress);
            ravkavNumberView = (TextView) layout.findViewById(R.id.ravkavNumber);
            purchaseActionText = (TextView) layout.findViewById(R.id.purchase_action_text);
            agencyView = layout.findViewById(R.id.agency);
            extraInfoArrow = (ImageView) layout.findViewById(R.id.extra_info_arrow);
            areasListContainer = layout.findViewById(R.id.areas_list_container);


            actionMap = layout.findViewById(R.id.action_map);
        }

        /**
         * Switches extraInfoContainer between INVISIBLE and VISIBLE and swaps the arrow drawable
         * to match. GONE matches neither branch and is only logged. onCreateView starts it
         * INVISIBLE.
         */
        private void toggleExtraInfo() {
            if (extraInfoContainer.getVisibility() == View.INVISIBLE) {
                extraInfoContainer.setVisibility(View.VISIBLE);
                extraInfoArrow.setImageDrawable(null);
                extraInfoArrow.setBackgroundResource(R.drawable.ic_expand_less);
                return;
            } else if (extraInfoContainer.getVisibility() == View.VISIBLE) {
                extraInfoContainer.setVisibility(View.INVISIBLE);
                extraInfoArrow.setImageDrawable(null);
                extraInfoArrow.setBackgroundResource(R.drawable.ic_expand_more);
                return;
            }
            Log.d("VHolder", "toggleExtraInfoVisiblity supports only gone or visible");
        }

        public void hideProgress() {
            progress.setVisibility(View.GONE);
        }

        public void showMaxPayments(int maxPayments) {

        }

        /**
         * Writes the price to the plan label and also into the purchase button text through a
         * format string.
         */
        public void showPrice(String price) {
            planPrice.setText(price);
            purchaseActionText.setText(purchaseActionText.getContext().getString(R.string.rk_purchase_action_text_format, price));
        }

        public void showProgress() {
            progress.setVisibility(View.VISIBLE);
        }

    }

    // <editor-fold desc="Fragment">
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Missing arguments are logged and leave contractId 0 and both flags false. The adapters
        // and the first flow are created here, not with the view, so they outlive view recreation.
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            Log.e(TAG, "onCreate:getArguments() == null");
        } else {
            this.contractId = getArguments().getInt(RKCONTRACT_ID);
            this.isMonthlyFlexible = getArguments().getBoolean(EXTRA_IS_MONTHLY_FLEXIBLE);
            this.isCreditValue = getArguments().getBoolean("extraisCreditValue");
        }

        this.areaAdapter = new RingExpandableAdapter();
        this.operatorAdapter = new AgencyAdapter();
        this.purchaseFlow = new PurchaseFlow();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so observers that update views find viewHolder already built.
        // Registration order: contract, prepaid plan, agencies, areas.
        super.onActivityCreated(savedInstanceState);
        observeContract();
        observePrepaid();
        observeAgency();
        observeContracts();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.rk_pre_paid_checkout, container, false);
        // Pre-order mode returns the bare layout with no holder, adapters or click listeners.
        if (HORavKavSdk.isPreOrderProcess) {
            return layout;
        }
        viewHolder = new ContractViewHolder(layout, this);
        viewHolder.operatorsRecycler.setAdapter(operatorAdapter);
        // Horizontal with reverseLayout set to true, so the operator list is laid out in reverse
        // order.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true);
        viewHolder.operatorsRecycler.setLayoutManager(llm);
        viewHolder.areaNames.setAdapter(areaAdapter);
        viewHolder.extraInfoContainer.setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.changeRavkav).setOnClickListener(this);

        // Credit-value purchases hide the areas-map action.
        if( isCreditValue ){
            viewHolder.actionMap.setVisibility(View.GONE);
        }

        if (getActivity() != null) {
            getActivity().setTitle(R.string.rk_contract_info);
        }

        return layout;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the adapter and contract once the fragment itself is destroyed; the view holder is
        // already cleared in onDestroyView.
        operatorAdapter = null;
        contract = null;
    }


    @Override
    public void onDestroyView() {
        // Dropping the holder lets onPurchaseResult and enablePurchase skip view work for results
        // that arrive late.
        super.onDestroyView();
        // Nullify the fields referencing views
        viewHolder = null;
    }


    @Override
    public void onClick(View v) {
        // Dispatches by clicked view id to the extra-info toggle, the purchase flow, the areas map
        // or card change.
        int id = v.getId();
        if (id == R.id.extra_info_action) {
            viewHolder.toggleExtraInfo();
        } else if (v.getId() == R.id.purchase_action) {
            onPurchaseClicked();
        } else if (v.getId() == R.id.action_map) {

            // Opens the areas map in this fragment's container, on the back stack; it reads
            // contract.getId(), so the contract must be loaded.
            int id2 = ((ViewGroup) getView().getParent()).getId();
            if(getFragmentManager() == null) return;
            getFragmentManager().beginTransaction()
                    .replace(id2, ContractAreasMapFragment.newInstance(contract.getId(), true, isMonthlyFlexible), "Areas")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("backStackContractAreas")
                    .commit();
        } else if (id == R.id.changeRavkav) {
            // Returns to the prepaid main screen so a different card can be chosen, on the back
            // stack so Back returns here.
            int id2 = ((ViewGroup) getView().getParent()).getId();
            getFragmentManager().beginTransaction()
                    .addToBackStack("prePaidCheckout")
                    .replace(id2, PrePaidMainFragment.newInstance())
                    .commit();
        }
    }
    // </editor-fold>


}
