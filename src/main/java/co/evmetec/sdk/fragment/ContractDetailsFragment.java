/*
 * Shows the details of one contract for a card (price, title, operator agency, allowed operators,
 * reform areas and usable coupons) and runs its purchase. onCreate reads the arguments and creates
 * the adapters and a BuyProcess, onCreateView builds the view holder, and onActivityCreated
 * registers the observers whose callbacks fill that holder. Each contract delivery goes to
 * bindContract, which reloads coupons; agency delivery re-binds the contract so its agency label
 * can be resolved. Purchase taps go to BuyProcess.next, which opens the dialog for each missing
 * step. The dialog callbacks store the answer and call next again until purchase() sends the
 * request and onPurchaseResponse routes the result code.
 */
package co.evmetec.sdk.fragment;

import android.arch.lifecycle.LiveData;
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

import co.evmetec.sdk.CurrencyFormatter;
import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.AgencyAdapter;
import co.evmetec.sdk.adapters.ContractAdapter;
import co.evmetec.sdk.adapters.RingExpandableAdapter;
import co.evmetec.sdk.database.entities.CacheEntry;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.hravkav.CardData;
import co.evmetec.sdk.hravkav.ContractInfo;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.network.v1.Agency;
import co.evmetec.sdk.network.v1.ReformAreasResponse;
import co.evmetec.sdk.network.v1.models.Coupon;
import co.evmetec.sdk.network.v1.responses.AuthResponse;
import co.evmetec.sdk.repository.ContractPurchase;
import co.evmetec.sdk.repository.ResultData;
import co.evmetec.sdk.ui.hoponui.DialogBuilder;
import co.evmetec.sdk.ui.hoponui.OpenExpandableList;
import co.evmetec.sdk.ui.hoponui.RoundedTextView;
import co.evmetec.sdk.viewmodel.AgencyViewModel;
import co.evmetec.sdk.viewmodel.ContractsViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Let the user view a contract details, buy it, pay with a coupon etc'
 */
public class ContractDetailsFragment extends Fragment implements View.OnClickListener,
        DatePickerFragment.OnDateSelectedListener, DialogBuilder.BlockedCardCallback,
        CouponPickerDialog.PaymentPickListener {
    /**
     * Log tag for the fragment's own log calls; BuyProcess and the view holder log under their own
     * tags.
     */
    private static final String FRAGMENTTAG = "ContractDetails";

    /**
     * Bundle keys written by newInstance and read back in onCreate; both methods must use these
     * same constants.
     */
    private static final String ARGKEY_CARD = "hRavkavCard";
    private static final String ARGKEY_CONTRACTID = "RKContractId";
    private static final String ARG_IS_MONTHLY_FLEXABLE = "extraisMonthlyFlexable";
    private static final String ARG_IS_CREDIT_VALUE = "extraisCreditValue";
    /**
     * Read from the arguments; it changes the displayed title and whether the contract counts as
     * flexible, and it is passed into the purchase request and the map screen.
     */
    private boolean isMonthlyFlexible;
    private int contractId;
    /**
     * Both adapters are created in onCreate, so they outlive view recreation; onCreateView only
     * attaches them to the new views.
     */
    private RingExpandableAdapter areasAdapter;
    private AgencyAdapter operatorsAdapter;
    private CardData card;
    /**
     * Stays null until the agency response arrives; bindContract searches it to resolve the
     * contract's operator.
     */
    private ArrayList<Agency> operators;
    /**
     * Latest list from the coupons LiveData; null or empty hides the coupon text and the
     * pay-with-coupon button.
     */
    @Nullable
    private ArrayList<Coupon> coupons;
    /**
     * The coupons LiveData currently observed, kept so that replaceCouponsSource can detach it
     * before observing a newer one.
     */
    @Nullable
    private LiveData<?> couponsSource;
    private boolean isCreditValue;
    private String contractTitle;
    /**
     * Set by bindContract, and null before the first delivery and after onDestroy; most buy steps
     * log and return while it is null.
     */
    private @Nullable
    ContractInfo contract;
    /**
     * Exists only between onCreateView and onDestroyView.
     */
    private ContractDetailsViewHolder holder;
    private BuyProcess buyProcess;
    /**
     * Holds the choice made in the payments dialog before it is confirmed; it is reset to 1
     * whenever that dialog opens.
     */
    int numberOfPayments;

    /**
     * @return the new fragment
     */
    public static ContractDetailsFragment newInstance(int contractId, CardData card, boolean isMonthlyFlexible, boolean isCreditValue) {
        // The values travel in the arguments Bundle, so a fragment recreated by the framework gets
        // them back in onCreate.
        Bundle args = new Bundle();
        args.putInt(ARGKEY_CONTRACTID, contractId);
        args.putParcelable(ARGKEY_CARD, card);
        args.putBoolean(ARG_IS_MONTHLY_FLEXABLE, isMonthlyFlexible);
        args.putBoolean(ARG_IS_CREDIT_VALUE, isCreditValue);
        ContractDetailsFragment fragment = new ContractDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handles the coupon route by count. With no coupons it does nothing. With one coupon that
     * coupon's institution is selected directly, with no picker. With several, CouponPickerDialog
     * is shown and the choice comes back through onPaymentChosen.
     */
    private void showCouponsOrPaymentDialog() {
        if ((coupons == null) || (coupons.size() == 0)) {
            return;
        }
        if (coupons.size() == 1) {
            buyProcess.onCouponInstitutionSelected(coupons.get(0).instituteCode);
            return;
        }
        CouponPickerDialog dialog = CouponPickerDialog.newInstance(contract.getPriceCode(), coupons, false);
        dialog.show(getChildFragmentManager(), "askCouponsOrPayment");
    }

    /**
     * Called when checked if the contract was refreshed via download
     *
     * @param msBefore the time as of the request for freshness
     * @param result   the result of the freshness check
     */
    private void onContractFreshnessChecked(long msBefore, CacheEntry result) {
        // msBefore is taken just before the download starts, so an entry created after it came
        // from this download. For example, msBefore 1000 and createdAt 1500 pop this screen;
        // createdAt 900 keeps it open. The repository is refreshed in both cases.
        holder.hideProgress();
        if ((result != null) && (result.createdAt > msBefore) && (getFragmentManager() != null)) {
            getFragmentManager().popBackStack();
        }
        HORavKavSdk.getInstance().getRepository().refresh();
    }

    private static void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    private void onPaymentsSelected(DialogInterface dialog, int which) {
        // buildPaymentOptions lists "1" up to the maximum, so list position 0 means 1 payment and
        // position 2 means 3 payments.
        int paymentsId = which + 1; // which is zero-based
        Log.d(FRAGMENTTAG, "selected number of payments: " + paymentsId);
        numberOfPayments = paymentsId;
    }

    /**
     * Called for each contract delivery and again from onOperatorsLoaded. The agency label is
     * cleared first, so a lookup that fails leaves it empty rather than showing the previous
     * agency. Coupons are reloaded at the end even when details is null; loadCoupons then returns
     * early.
     */
    private void bindContract(ContractDetails details) {
        this.contract = details;
        if (this.contract != null) {
            Log.d(FRAGMENTTAG, "max number of payments for display: " + ContractAdapter.calculateMaxNumberOfPayments(contract));
            holder.setPrice(ContractAdapter.getPriceDisplay(this.contract, this.getContext()));
            holder.planDescription.setText(ContractAdapter.getCleanPredefinedName(this.contract, this.getContext()));
            contractTitle = ContractAdapter.getContractDisplayTitle(this.contract, this.getContext(), isMonthlyFlexible);
            holder.planTitle.setText(contractTitle);
            holder.agencyView.setText("");
            holder.agencyView.setRoundedBackgroundColor(0);

            if (details.getPredefinedContract() != null) {
                operatorsAdapter.setSelectedIds(details.getPredefinedContract().getAllowedCodes());
            }

            // The contract title holds the operator id as text. For example, "3" becomes 3 and is
            // looked up in operators.
            String contractOperatorId = this.contract.getTitle();
            Agency contractAgency = null;

            // A title that is not a number throws NumberFormatException here; it is only logged,
            // and the agency label stays blank.
            try {
                contractAgency = Agency.findById(operators, Integer.valueOf(contractOperatorId));
            } catch (NumberFormatException e) {
                Log.d(FRAGMENTTAG, "Integer.valueOf(coupon.operatorId)", e);
            }

            // An agency whose name is blank or only whitespace is treated as if none was found.
            if ((contractAgency != null) && !contractAgency.agencyName.trim().isEmpty()) {
                holder.agencyView.setText(contractAgency.agencyName);
                int agencyColor = contractAgency.getColor();
                holder.agencyView.setRoundedBackgroundColor(agencyColor);
            }
        }
        loadCoupons();
    }

    /**
     * Contract and agency responses can arrive in either order. If the contract was bound first,
     * its agency label is still empty, so it is bound again now that operators is set. The
     * instanceof check is also false while contract is null.
     */
    private void onOperatorsLoaded(AuthResponse agencies) {
        this.operatorsAdapter.setAgencies(agencies.data.agencies);
        this.operators = agencies.data.agencies;
        if (contract instanceof ContractDetails) {
            bindContract((ContractDetails) contract);
        }
    }

    /**
     * When the response or its list is missing, the whole areas section is hidden instead of
     * showing an empty list.
     */
    private void onAreasLoaded(ReformAreasResponse reformAreas) {
        if ((reformAreas == null) || (reformAreas.reformAreas == null)) {
            holder.areasListContainer.setVisibility(View.GONE);
            return;
        }
        areasAdapter.setGroups(reformAreas.reformAreas);
    }


    /**
     * Hides the progress only if the view still exists. Code 0 replaces this screen with
     * LoadingFragment. Codes 5, 12 and 46 each show their own dialog. Any other code shows a
     * generic error that includes the code number.
     */
    private void onPurchaseResponse(ResultData purchaseResponse) {
        if (holder != null) {
            holder.hideProgress();
        }
        if (purchaseResponse == null) {
            Log.w(FRAGMENTTAG, "purchaseResponse == null");
            return;
        }
        DialogBuilder.AlertDialogBuilder builder;
        switch (purchaseResponse.code) {
            case 0:
                // The parent view's id is used so that LoadingFragment goes into the same
                // container as this fragment. commitAllowingStateLoss lets a response that arrives
                // after the state is saved still navigate.
                int containerId = ((ViewGroup) getView().getParent()).getId();
                getFragmentManager().beginTransaction().replace(containerId,
                        LoadingFragment.newInstance(),
                        "cardWriteFragment").
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                        addToBackStack("").commitAllowingStateLoss();
                break;
            case 5:
                builder = new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                        .setTitle(R.string.server_alert_dialog_error_without_retry_title)
                        .setMessage(R.string.payment_credit_card_error)
                        .setPositiveButton(R.string.navigate_to_payment)
                        .setNegativeButton(R.string.server_alert_dialog_error_without_retry_ok);

                // Its tag routes the button result to the branch in onHODialogButtonClicked that
                // opens the payments screen when the result is 1.
                builder.show(getFragmentManager(), "DialogPurchaseRavKavErrorCreditCard", this);

                break;
            case 12:
                showMaxCcUsageAlert();
                break;
            case 46:
                builder = new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                        .setTitle(R.string.valid_dates_for_monthly_contract_alert_title)
                        .setMessage(getString(R.string.valid_dates_for_monthly_contract_alert_message))
                        .setPositiveButton(R.string.valid_dates_for_monthly_contract_alert_positive_button);
                // Shares its tag with the generic error below; in onHODialogButtonClicked, result
                // 1 for that tag pops the back stack.
                builder.show(getFragmentManager(), "DialogPurchaseRavKavError", this);
                break;
            default:
                builder = new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                        .setTitle(R.string.server_alert_dialog_error_without_retry_title)
                        .setMessage(getString(R.string.server_alert_dialog_error_without_retry_message,
                                purchaseResponse.code))
                        .setPositiveButton(R.string.server_alert_dialog_error_without_retry_ok);
                builder.show(getFragmentManager(), "DialogPurchaseRavKavError", this);
                break;
        }
    }

    /**
     * Callback for the max-usage alert; acknowledging it needs no further action.
     */
    private static void onMaxCardUsageAcknowledged(String DialogTag, int result) {
        // empty
    }

    /**
     * Shows the combined value of all usable coupons. For example, coupons worth 1000 and 500 give
     * 1500, which is formatted as ILS into the coupon text. A null or empty list hides both coupon
     * views and clears the text.
     */
    private void onCouponsChanged(ArrayList<Coupon> couponses) {
        this.coupons = couponses;
        if ((coupons == null) || (coupons.size() <= 0)) {
            holder.payWithCouponAction.setVisibility(View.GONE);
            holder.availableCouponText.setVisibility(View.GONE);
            holder.availableCouponText.setText(null);
            return;
        }
        long totalCouponsValue = couponsTotalValue();
        String value = CurrencyFormatter.formatCurrency(totalCouponsValue, "ILS");
        holder.availableCouponText.setVisibility(View.VISIBLE);
        String text = getString(R.string.rk_contract_details_pos_have_competible_coupon_format, value);
        holder.availableCouponText.setText(text);
        holder.payWithCouponAction.setVisibility(View.VISIBLE);
    }

    /**
     * Item 0 is preselected and numberOfPayments is reset to 1, so confirming without tapping buys
     * with one payment. Only the positive button copies the choice into buyProcess. Cancel leaves
     * paymentsCount at 0, so the next purchase tap opens this dialog again.
     */
    private void showNumberOfPaymentsDialog() {
        this.numberOfPayments = 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);
        builder
                .setSingleChoiceItems(buildPaymentOptions(buyProcess.maxPayments), 0, (dialog, which) -> onPaymentsSelected(dialog, which))
                .setNegativeButton(R.string.rk_cancel, (dialog, which) -> onNumberOfPaymentsCancelled(dialog, which))
                .setPositiveButton("בחר", (dialog, which) -> confirmNumberOfPayments(dialog, which))
                .setOnCancelListener(dialog -> dismissDialog(dialog))
                .setTitle(R.string.number_of_payments);

        builder.show();
    }

    private static void onNumberOfPaymentsCancelled(DialogInterface dialog, int which) {
        // nothing to be done here
    }

    /**
     * Builds one label per payment count. For example, a maximum of 3 gives {"1","2","3"}; a
     * maximum of 0 or less gives an empty array.
     */
    private CharSequence[] buildPaymentOptions(int maxNumberOfPayments) {
        List<CharSequence> s = new ArrayList<>();
        for (int i = 1; i <= maxNumberOfPayments; ++i) {
            s.add(i + "");
        }
        return s.toArray(new CharSequence[s.size()]);
    }

    private void observeAgency() {
        AgencyViewModel agencyManager = ViewModelProviders.of(this).get(AgencyViewModel.class);
        // Observed with the view's lifecycle owner, so deliveries stop once the view is destroyed,
        // while holder is null.
        agencyManager.getAgency().observe(getViewLifecycleOwner(), response -> onOperatorsLoaded(response));
    }

    /**
     * With paymentsCount now non-zero, next() passes the payments step and goes on to purchase,
     * unless an earlier check stops it.
     */
    private void confirmNumberOfPayments(DialogInterface dialog, int which) {
        buyProcess.paymentsCount = numberOfPayments;
        buyProcess.next();
    }

    private void observeContracts() {
        ContractsViewModel areasManager = ViewModelProviders.of(this).get(ContractsViewModel.class);
        // fetchProfile supplies the reform areas for this contract id, shown in the expandable
        // areas list.
        areasManager.fetchProfile(contractId).observe(getViewLifecycleOwner(), response -> onAreasLoaded(response));
    }

    /**
     * Needs the bound contract, because the coupon query uses the contract's station names.
     */
    private void loadCoupons() {
        if (contract == null) {
            return;
        }
        ContractsViewModel couponsManager = ViewModelProviders.of(this).get(ContractsViewModel.class);
        // Coupons are requested per card (its number) and per the contract's station names.
        // They are reloaded each time a contract is bound.
        replaceCouponsSource(couponsManager.fetchUsableCoupons(card.cardNumber, contract.getStationNames())).observe(this, coupons -> onCouponsChanged(coupons));

    }

    /**
     * Removes this fragment's observers from the previous coupons source, so repeated binds
     * neither stack observers nor let an older list overwrite a newer one.
     */
    private <T> LiveData<T> replaceCouponsSource(LiveData<T> source) {
        if (couponsSource != null) {
            couponsSource.removeObservers(this);
        }
        couponsSource = source;
        return source;
    }

    /**
     * Shows the progress and records the time before the request, so onContractFreshnessChecked
     * can tell whether the cache entry was created by this download.
     */
    private void downloadContracts() {
        String title = getString(R.string.rk_progress_download_contracts_title);
        String message = getString(R.string.rk_progress_download_contracts_message);
        holder.showProgress();
        long msBefore = System.currentTimeMillis();
        // Start download
        HORavKavSdk.getInstance().getRepository().downloadFile("contracts.json")
                .observe(this, (CacheEntry) -> onContractFreshnessChecked(msBefore, CacheEntry));
    }

    /**
     * Returns when the fragment is detached, because the dialog builder needs the activity.
     */
    private void showMaxCcUsageAlert() {
        if (getActivity() == null) {
            return;
        }

        new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                .setTitle(R.string.alert_max_cc_title)
                .setMessage(R.string.alert_max_cc_message)
                .setPositiveButton(R.string.alert_max_cc_positive_button)
                .show(getFragmentManager(), "showAlertMaxCCUsageExceeded", (dialogTag, result) ->
                        onMaxCardUsageAcknowledged(dialogTag, result)
                );
    }

    /**
     * Disables the purchase button while the question is open; both dialog tags re-enable it in
     * onHODialogButtonClicked. Daily pass and daily free contracts get a message without a day
     * count. Other contracts get the validity days from RavKavParser. Result 1 opens the date
     * picker, whose choice arrives in onDateSelected.
     */
    private synchronized void showStartDateDialog() {
        if (getActivity() == null) {
            return;
        }
        if (contract == null) {
            Log.e(FRAGMENTTAG, "showAskAskStartDate mContract == null");
            return;
        }
        int days = RavKavParser.getValidityDays(contract.getEttA(), contract.getEttB());
        holder.purchaseAction.setEnabled(false);
        DialogBuilder.AlertDialogBuilder builder;
        if (ContractAdapter.isDailyPass(contract) || ContractAdapter.isDailyFree(contract)) {
            builder = new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                    .setTitle(R.string.rk_dialog_ask_choose_start_date_title)
                    .setMessage(getString(R.string.rk_dialog_ask_choose_start_date_message_daily_format))
                    .setPositiveButton(R.string.rk_dialog_ask_choose_start_date_positive_button);

            builder.show(getFragmentManager(), "DialogDailyPassDailyFree", this);
        } else {
            builder = new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                    .setTitle(R.string.rk_dialog_ask_choose_start_date_title)
                    .setMessage(getString(R.string.rk_dialog_ask_choose_start_date_message_format, days))
                    .setPositiveButton(R.string.rk_dialog_ask_choose_start_date_positive_button);
            builder.show(getFragmentManager(), "DialogContractTypeOther", this);
        }
    }

    /**
     * Builds the purchase request from the state gathered by BuyProcess, plus the bound contract,
     * the card number and the monthly-flexible flag.
     */
    private void purchase() {
        ContractPurchase info = new ContractPurchase();
        // The payment count, coupon choice and start time gathered by BuyProcess are copied into
        // the request. couponInstituteCode is set only when an institution was chosen.
        info.paymentCount = buyProcess.paymentsCount;
        info.usesCoupon = buyProcess.institutionSelected;
        if (buyProcess.institutionSelected) {
            info.couponInstituteCode = buyProcess.selectedInstitution;
        }
        info.contract = this.contract;
        info.setCardNumber(this.card.cardNumber);
        info.startTime = buyProcess.startTime;
        info.monthlyFlexible = isMonthlyFlexible;
        holder.showProgress();
        // The progress stays visible until onPurchaseResponse hides it.
        HORavKavSdk.getInstance().getRepository().purchase(info).observe(this, (ResultData) -> onPurchaseResponse(ResultData));
    }

    private void observeContractList() {
        ContractsViewModel manager = ViewModelProviders.of(this).get(ContractsViewModel.class);
        // Each delivery of the contract for contractId is bound through bindContract, which also
        // reloads coupons.
        manager.fetchContract(contractId).observe(getViewLifecycleOwner(), details -> bindContract(details));
    }

    /**
     * Sums the coupon values into a long. A null list gives 0, so the total for an absent list
     * matches the total for an empty one.
     */
    private long couponsTotalValue() {
        if (coupons == null) {
            return 0;
        }
        long total = 0;
        for (Coupon coupon : coupons) {
            total += coupon.value;
        }
        return total;
    }

    /**
     * CouponPickerDialog passes the chosen coupon's institute code here. A new BuyProcess is
     * created when none exists or the current one is marked completed.
     */
    @Override
    public void onPaymentChosen(int payment) {
        if ((buyProcess == null) || (buyProcess.completed)) {
            buyProcess = new BuyProcess();
        }
        buyProcess.onCouponInstitutionSelected(payment);
    }

    /**
     * Any selected date above 0 counts as chosen in hasStartTime, so next() skips the start-date
     * step and continues to payments or purchase.
     */
    @Override
    public void onDateSelected(long selectedDate) {
        if (buyProcess == null) {
            buyProcess = new BuyProcess();
        }
        buyProcess.startTime = selectedDate;
        buyProcess.next();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All three observers use the view's lifecycle owner and are registered after the
        // view exists, because their callbacks write into holder.
        observeContractList();
        observeAgency();
        observeContracts();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.extra_info_action) {
            holder.toggleExtraInfo();
        } else if (v.getId() == R.id.purchase_action) {
            buyProcess.next();
        } else if (v.getId() == R.id.pay_with_coupon_action) {
            buyProcess.requestPayment();
        } else if (v.getId() == R.id.action_map) {
            int containerId = ((ViewGroup) getView().getParent()).getId();
            // Without a fragment manager or a bound contract, the map tap does nothing.
            if ((getFragmentManager() != null) && (contract != null)) {
                getFragmentManager().beginTransaction().replace(containerId,
                        ContractAreasMapFragment.newInstanceWithCard(contract.getId(), card, true, isMonthlyFlexible),
                        "Areas")
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .addToBackStack("backStackContractAreas")
                        .commit();
            }
        }
    }

    /**
     * Missing arguments are only logged: contractId stays 0 and card stays null. The adapters and
     * BuyProcess are created once per fragment instance here, not per view.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            Log.e(FRAGMENTTAG, "onCreate:getArguments() == null");
        } else {
            card = getArguments().getParcelable(ARGKEY_CARD);
            contractId = getArguments().getInt(ARGKEY_CONTRACTID);
            isMonthlyFlexible = getArguments().getBoolean(ARG_IS_MONTHLY_FLEXABLE);
            isCreditValue = getArguments().getBoolean(ARG_IS_CREDIT_VALUE);
        }
        this.areasAdapter = new RingExpandableAdapter();
        this.operatorsAdapter = new AgencyAdapter();
        buyProcess = new BuyProcess();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rk_contract_details, container, false);
        holder = new ContractDetailsViewHolder(rootView, this);
        holder.operatorsRecycler.setAdapter(operatorsAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true);
        holder.operatorsRecycler.setLayoutManager(layoutManager);
        holder.areaNamesList.setAdapter(areasAdapter);
        holder.extraInfoContainer.setVisibility(View.INVISIBLE);
        holder.availableCouponText.setVisibility(View.GONE);
        holder.payWithCouponAction.setVisibility(View.GONE);
        if (isCreditValue) {
            holder.actionMap.setVisibility(View.GONE);
        }
        if (getActivity() != null) {
            getActivity().setTitle(R.string.rk_contract_info);
        }
        return rootView;
    }

    /**
     * Clears the operators adapter and the contract when the fragment itself is destroyed, not
     * merely its view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        operatorsAdapter = null;
        contract = null;
    }

    /**
     * The holder is dropped with the view; onPurchaseResponse checks it for null before hiding the
     * progress.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        holder = null;
    }

    /**
     * Routes button results from the dialogs shown with this fragment as callback, matching on
     * their tags, with result 1 treated as the positive button. "dialogStaleContract" starts a
     * download for any result. Tags without a branch, such as "DialogTooManyContracts", need no
     * action.
     */
    @Override
    public void onHODialogButtonClicked(String dialogTag, int result) {
        if ("DialogDailyPassDailyFree".equals(dialogTag)) {
            holder.purchaseAction.setEnabled(true);
            if (result == 1) {
                DatePickerFragment.newInstance().show(getChildFragmentManager(), "dialogStartDatePicker");
            }

        } else if ("DialogContractTypeOther".equals(dialogTag)) {
            holder.purchaseAction.setEnabled(true);
            if (result == 1) {
                DatePickerFragment.newInstance().show(getChildFragmentManager(), "dialogStartDatePicker");
            }

        } else if ("DialogPurchaseRavKavError".equals(dialogTag)) {
            if ((result == 1) && (getFragmentManager() != null)) {
                getFragmentManager().popBackStack();
            }
        } else if ("dialogStaleContract".equals(dialogTag)) {
            downloadContracts();
        } else if ("DialogPurchaseRavKavErrorCreditCard".equals(dialogTag)) {
            if (result == 1) {
                HORavKavSdk.getInstance().navigateToPayments(getActivity());
            }
        }
    }

    /**
     * Looks up the layout's views once and keeps them for the fragment. It wires the four views
     * that onClick handles to the listener: extra info, pay with coupon, purchase and map.
     */
    static class ContractDetailsViewHolder {
        private final TextView planTitle;
        private final TextView planDescription;
        private final TextView planPrice;
        private final RecyclerView operatorsRecycler;
        final OpenExpandableList areaNamesList;
        private final RoundedTextView agencyView;
        private final ImageView extraInfoArrow;
        private TextView needMoreMoneyText;
        private View progressView;
        private View purchaseAction;
        private TextView purchaseActionText;
        private View actionMap;
        private TextView availableCouponText;
        private View payWithCouponAction;
        View extraInfoAction;
        View extraInfoContainer;
        private View areasListContainer;

        /**
         * Get references to all of the views we wish to learn about.
         *
         * @param v the inflated root view of the Fragment
         */
        public ContractDetailsViewHolder(View v, View.OnClickListener listener) {
            areaNamesList = (OpenExpandableList) v.findViewById(R.id.areaNamesListView);
            extraInfoAction = v.findViewById(R.id.extra_info_action);
            extraInfoContainer = v.findViewById(R.id.extra_info_container);
            operatorsRecycler = (RecyclerView) v.findViewById(R.id.operators_recycler);
            availableCouponText = (TextView) v.findViewById(R.id.contact_details_available_coupon);
            payWithCouponAction = v.findViewById(R.id.pay_with_coupon_action);
            needMoreMoneyText = (TextView) v.findViewById(R.id.need_more_money);
            actionMap = v.findViewById(R.id.action_map);
            extraInfoAction.setOnClickListener(listener);
            payWithCouponAction = v.findViewById(R.id.pay_with_coupon_action);
            payWithCouponAction.setOnClickListener(listener);
            purchaseAction = v.findViewById(R.id.purchase_action);
            purchaseAction.setOnClickListener(listener);
            actionMap.setOnClickListener(listener);
            planTitle = (TextView) v.findViewById(R.id.plan_title);
            planDescription = (TextView) v.findViewById(R.id.plan_description);
            ImageView planIcon = (ImageView) v.findViewById(R.id.ticket_icon);
            planPrice = (TextView) v.findViewById(R.id.plan_price);
            progressView = v.findViewById(R.id.progress);
            purchaseActionText = (TextView) v.findViewById(R.id.purchase_action_text);
            agencyView = (RoundedTextView) v.findViewById(R.id.agency);
            extraInfoArrow = (ImageView) v.findViewById(R.id.extra_info_arrow);
            areasListContainer = v.findViewById(R.id.areas_list_container);
        }

        /**
         * Show/Hide the extra info container
         */
        private void toggleExtraInfo() {
            if (extraInfoContainer.getVisibility() == View.INVISIBLE) {
                extraInfoContainer.setVisibility(View.VISIBLE);
                extraInfoArrow.setImageDrawable(null);
                extraInfoArrow.setBackgroundResource(R.drawable.ic_expand_less);
            } else if (extraInfoContainer.getVisibility() == View.VISIBLE) {
                extraInfoContainer.setVisibility(View.INVISIBLE);
                extraInfoArrow.setImageDrawable(null);
                extraInfoArrow.setBackgroundResource(R.drawable.ic_expand_more);
            } else {
                Log.d("VHolder", "toggleExtraInfoVisiblity supports only gone or visible");
            }
        }

        public void hideProgress() {
            progressView.setVisibility(View.GONE);
        }

        /**
         * Replaces the pay-with-coupon button with text showing how much is still owed.
         */
        public void showNeedMoreMoney(String moreMoneyNeeded) {
            payWithCouponAction.setVisibility(View.GONE);
            needMoreMoneyText.setVisibility(View.VISIBLE);
            needMoreMoneyText.setText(moreMoneyNeeded);
        }

        public void showProgress() {
            progressView.setVisibility(View.VISIBLE);
        }

        /**
         * The same display price fills the price label and the purchase button's text format.
         */
        public void setPrice(String displayPrice) {
            planPrice.setText(displayPrice);
            purchaseActionText.setText(purchaseActionText.getContext().getString(R.string.rk_purchase_action_text_format, displayPrice));
        }
    }

    /**
     * Holds one purchase attempt's choices. next() checks them in order: contract limit, start
     * date, payment count, then purchase. A missing step opens its dialog, whose callback fills
     * the field and calls next() again.
     */
    class BuyProcess {
        /**
         * 0 means no start date has been chosen yet; for paymentsCount, 0 likewise means the
         * payment count is not yet chosen.
         */
        private long startTime = 0;
        private int paymentsCount = 0;
        private boolean completed = false;
        /**
         * Set together with selectedInstitution, which is meaningful only when this is true;
         * purchase() reads this flag.
         */
        private boolean institutionSelected = false;
        int selectedInstitution;
        /**
         * Recomputed from the contract on every call to next().
         */
        private int maxPayments;

        /**
         * Returns the first coupon whose institute code matches selectedInstitution, or null when
         * none matches or there are no coupons.
         */
        private Coupon getSelectedCoupon() {
            if (coupons != null) {
                for (Coupon coupon : coupons) {
                    if (coupon.instituteCode == selectedInstitution) {
                        return coupon;
                    }
                }
            }
            return null;
        }

        private boolean hasStartTime() {
            return startTime > 0;
        }

        /**
         * Only contracts that ContractAdapter.isFlexable accepts for the current monthly-flexible
         * flag ask for a start date, and only while none is set.
         */
        private boolean needsStartTime() {
            if (contract != null) {
                return ContractAdapter.isFlexable(contract, isMonthlyFlexible) &&
                        (hasStartTime() == false);
            } else {
                Log.w("BuyProcess", "needStartTime mContract == null");
                return false;
            }
        }

        private void showNeedMoreMoney() {
            if (contract == null) {
                Log.w("BuyProcess", "showNeedMoreMoney mContract == null");
                return;
            }
            Coupon coupon = getSelectedCoupon();
            if (coupon == null) {
                Log.e("BuyProcess", "showNeedMoreMoney getSelectedCoupon == null");
                return;
            }

            // Shortfall is the contract's price code minus the coupon value. For example, 2000
            // minus 1500 gives 500, which is formatted as ILS.
            long moreMoneyNeeded = contract.getPriceCode() - coupon.value;
            String display = CurrencyFormatter.formatCurrency(moreMoneyNeeded, "ILS");
            String text = getString(R.string.rk_contract_details_pos_copuon_need_more_format, display);
            holder.showNeedMoreMoney(text);
        }

        /**
         * Go to next thing in the buy process
         */
        public void next() {
            if (contract == null) {
                Log.w("BuyProcess", "next mContract == null");
                return;
            }
            // A maximum of 1 fills in paymentsCount, so the payments dialog is skipped for such
            // contracts.
            maxPayments = ContractAdapter.calculateMaxNumberOfPayments(contract);
            if (maxPayments == 1) {
                paymentsCount = 1;
            }
            // A card that already holds 8 or more valid contracts gets a warning and the purchase
            // stops. This check runs before the date and payment steps.
            if (card.countValidContracts() >= 8) {
                new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                        .setTitle(R.string.rk_alert_warning_too_many_contracts_title)
                        .setMessage(R.string.rk_alert_warning_too_many_contracts_messasge)
                        .setPositiveButton(R.string.rk_ok)
                        .show(getFragmentManager(), "DialogTooManyContracts", ContractDetailsFragment.this);
                return;
            }
            if (needsStartTime() && (hasStartTime() == false)) {
                showStartDateDialog();
                return;
            }
            if (paymentsCount == 0) {
                showNumberOfPaymentsDialog();
                return;
            }
            purchase();
        }

        /**
         * Records the chosen institution. If the coupons alone cover the contract, the purchase
         * continues through next(). Otherwise it stops and shows the remaining amount.
         */
        void onCouponInstitutionSelected(int institution) {
            if (contract == null) {
                Log.w("BuyProcess", "payWithCouponSelectInstitude mContract == null");
                return;
            }
            selectedInstitution = institution;
            institutionSelected = true;

            if (ContractAdapter.canUseCouponsOnly(contract, coupons)) {
                next();
            } else {
                showNeedMoreMoney();
            }
        }

        /**
         * Entry point for the pay-with-coupon button; the coupon count decides whether a picker is
         * shown.
         */
        void requestPayment() {
            showCouponsOrPaymentDialog();
        }
    }


}
