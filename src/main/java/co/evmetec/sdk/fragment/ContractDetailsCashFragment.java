/*
 * Buys one contract with a numeric cash code typed into a digit code widget. onCreate reads the
 * contract id, card number, start time, coupon code and flexible flag from arguments.
 * onActivityCreated shows the keyboard and observes the kiosk and the contract, keeping the latest
 * values in fields. A completed code is packed with those values into a ContractSummary and sent
 * to the repository, and a shared progress dialog covers the wait. onPurchaseResult then routes by
 * result code to the card write screen or to one of several dialogs. The stale contract dialog can
 * re-download the contracts cache and pop back to the cash entry.
 */
package co.evmetec.sdk.fragment;

import android.app.ProgressDialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import co.evmetec.sdk.CurrencyFormatter;
import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.ContractAdapter;
import co.evmetec.sdk.database.entities.CacheEntry;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.hravkav.ContractInfo;
import co.evmetec.sdk.network.v1.models.Kiosk;
import co.evmetec.sdk.repository.ContractSummary;
import co.evmetec.sdk.repository.ResultData;
import co.evmetec.sdk.ui.hoponui.DialogBuilder;
import co.evmetec.sdk.ui.hoponui.DigitCodeWidget;
import co.evmetec.sdk.viewmodel.ContractsViewModel;
import co.evmetec.sdk.viewmodel.KioskViewModel;

/**
 * Lets the user buy a contract by entering a cash code in the digit code widget.
 */
public class ContractDetailsCashFragment extends Fragment implements DigitCodeWidget.DigitCodeListener {

    /**
     * Bundle keys written by newInstance and read by onCreate.
     */
    private static final String EXTRA_NFC_TECH_TAG_ID = "nfcTagId";
    private static final String EXTRA_RK_CONTRACT_ID = "RKContractId";
    private static final String EXTRA_LONG_START_TIME = "longStartTime";
    private static final String EXTRA_INT_COUPON_INSTITUTE_CODE = "extraIntCouponInstituteCode";
    private static final String EXTRA_IS_MONTHLY_FLEXIBLE_BOOLEAN = "extraisMonthlyFlexable";
    /**
     * Latest non-null kiosk, used only to show the budget when the result code is 8.
     */
    private Kiosk contractModel;

    private static final String TAG = "ContractDetailsCash";

    /**
     * Stays null until the view model emits; buyWithCash returns early while it is null.
     */
    @Nullable
    private ContractInfo contract;

    private int contractId;

    private CashContractViews views;
    /**
     * A value above 0 marks the purchase as using a coupon.
     */
    private int couponInstituteCode;

    public static ContractDetailsCashFragment newInstance(int contractId, long nfcTagId, long longStartTime,
                                                          int couponInstituteCode, boolean isMonthlyFlexible) {

        Bundle args = new Bundle();
        args.putInt(EXTRA_RK_CONTRACT_ID, contractId);
        args.putLong(EXTRA_NFC_TECH_TAG_ID, nfcTagId);
        args.putLong(EXTRA_LONG_START_TIME, longStartTime);
        args.putInt(EXTRA_INT_COUPON_INSTITUTE_CODE, couponInstituteCode);
        args.putBoolean(EXTRA_IS_MONTHLY_FLEXIBLE_BOOLEAN, isMonthlyFlexible);


        ContractDetailsCashFragment fragment = new ContractDetailsCashFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isMonthlyFlexible;
    private long longStartTime;

    private long nfcTagId;

    @Override
    public void onCodeEntered(String code) {
        // The code arrives as a parameter, so the widget can be cleared and the keyboard hidden
        // before the purchase starts.
        clearDigitCode();
        hideKeyboard();
        buyWithCash(code);
    }

    void clearDigitCode() {
        views.digitCodeWidget.clear();
        InputMethodManager imm = (InputMethodManager) views.digitCodeWidget.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, but onCodeEntered calls hideKeyboard next, so
        // the keyboard ends closed.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        views.digitCodeWidget.focusFirst();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // views is already set by onCreateView at this point, so the widget can take focus.
        showKeyboard();
        observeKiosk();
        observeContracts();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, contractId stays 0 and couponInstituteCode stays 0, which means no
        // coupon.
        if (getArguments() != null) {
            nfcTagId = getArguments().getLong(EXTRA_NFC_TECH_TAG_ID);
            contractId = getArguments().getInt(EXTRA_RK_CONTRACT_ID);
            longStartTime = getArguments().getLong(EXTRA_LONG_START_TIME);
            couponInstituteCode = getArguments().getInt(EXTRA_INT_COUPON_INSTITUTE_CODE);
            isMonthlyFlexible = getArguments().getBoolean(EXTRA_IS_MONTHLY_FLEXIBLE_BOOLEAN);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rk_contract_details_cash, container,
                false);
        views = new CashContractViews(view);
        // Without this listener, onCodeEntered never fires and no purchase starts.
        views.digitCodeWidget.setDigitCodeListener(this);

        return view;
    }

    static class CashContractViews {
        private TextView priceView;
        DigitCodeWidget digitCodeWidget;
        /**
         * Not set by the constructor; buyWithCash or downloadContracts assigns it, and the result
         * handlers call hide on it.
         */
        private ProgressDialog progressDialog;

        public CashContractViews(View view) {
            priceView = view.findViewById(R.id.price);
            digitCodeWidget = view.findViewById(R.id.digitCodeWidget);
        }

        public void setPrice(String price) {
            priceView.setText(price);
        }

    }

    /**
     * Only a cache entry created after now counts as fresh, so an older cached value that is
     * emitted first is ignored. For example, with now = 1000, an entry with createdAt 900 leaves
     * the dialog up, while createdAt 1200 hides it and pops the back stack through "cashFragment"
     * inclusive. clearPendingRequest runs on every emission, including null and stale entries.
     */
    private void onBalanceUpdated(long now, CacheEntry contractCacheEntry) {
        if (contractCacheEntry != null && contractCacheEntry.createdAt > now) {
            views.progressDialog.hide();
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack("cashFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        HORavKavSdk.getInstance().getRepository().clearPendingRequest();
    }

    /**
     * Handles the positive button of the stale contract dialog.
     */
    private void onUpdateStaleContract(DialogInterface dialogInterface, int i) {
        downloadContracts();
    }


    private void onContractChanged(ContractDetails contractDetails) {
        contract = contractDetails;
        // A null contract keeps the price text already shown.
        if (contract != null) {
            String displayName = ContractAdapter.getPriceDisplay(contract, getContext());
            views.setPrice(displayName);
        }
    }

    private void setContractModel(Kiosk kiosk) {
        if (kiosk != null)
            contractModel = kiosk;
    }

    private void onPurchaseResult(ResultData result) {
        // Hides the dialog that buyWithCash showed before any result branch runs.
        views.progressDialog.hide();
        switch (result.code) {
            case 0: // purchase succeeded, continue to writing the card
                showCardWrite();
                break;
            case 11: // contract is stale
                showStaleContractDialog();
                break;
            case 2: // loading failed
                // Prefers the server message and falls back to the generic string when it is null.
                String failedMessage = result.message == null ? getString(R.string.rk_loading_failed_message) : result.message;
                DialogBuilder.AlertDialogBuilder failedDialogBuilder = new
                        DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                        .setTitle(R.string.rk_loading_failed)
                        .setMessage(failedMessage)
                        .setPositiveButton(R.string.rk_ok);
                FragmentManager fragmentManager = getFragmentManager();
                DialogBuilder.BlockedCardCallback retryButtonParam =
                        ContractDetailsCashFragment::onRetryLoading;
                failedDialogBuilder.show(fragmentManager, "dialogError", retryButtonParam);
                break;
            case 8: // not enough budget
            case 9: { // invalid code
                // Codes 8 and 9 share one block: code 8 shows the budget dialog and breaks, so
                // only code 9 reaches the invalid code dialog.
                if (result.code == 8) {
                    // If the kiosk has not loaded yet, the message shows a budget of 0.
                    String budget = (contractModel == null)
                            ? CurrencyFormatter.formatCurrency(0L, "ILS")
                            : CurrencyFormatter.formatCurrency(contractModel.getBudget(), "ILS");

                    String bodyText = getString(R.string.rk_contract_details_cash_alert_missing_budget_message_format, budget);
                    new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                            .setTitle(R.string.rk_contract_details_cash_alert_missing_budget_title)
                            .setMessage(bodyText)
                            .setPositiveButton(R.string.rk_ok)
                            .show(getFragmentManager(), "dialogError",
                                    ContractDetailsCashFragment::onDismissCashError);
                    break;
                }
                new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                        .setTitle(R.string.rk_contract_details_cash_invalide_code_title)
                        .setMessage(R.string.rk_contract_details_cash_invalide_code_message)
                        .setPositiveButton(R.string.rk_ok)
                        .show(getFragmentManager(),
                                "dialogError",
                                ContractDetailsCashFragment::onInvalidCodeRetry);
                break;
            }
            case 3: // the card write service could not be opened
                // The OK button only dismisses the dialog and leaves this screen as it is.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.rk_fail_reason_open_write_service)
                        .setPositiveButton(R.string.rk_ok, onClickListener)
                        .show();

        }
    }

    private static void onRetryLoading(String dialogTag, int
            input) {
    }

    private static void onCancelClicked(DialogInterface di, int which) {
        di.dismiss();
    }

    /**
     * The entered code travels to the repository as the PIN code. The purchase needs a loaded
     * contract and does nothing without one.
     */
    private void buyWithCash(String pinCode) {
        Log.i(TAG, "buyWithCash");
        if (contract == null) {
            Log.w(TAG, "buyWithCash mContract == null");
            return;
        }
        ContractSummary contractSummary = new ContractSummary();
        // The card number comes from the nfcTagId argument.
        contractSummary.setCardNumber(nfcTagId);
        // A coupon code of 0 or less leaves couponInstituteCode and usesCoupon at their defaults.
        if (couponInstituteCode > 0) {
            contractSummary.couponInstituteCode = couponInstituteCode;
            contractSummary.usesCoupon = true;
        }

        contractSummary.contract = contract;
        contractSummary.startTime = longStartTime;
        contractSummary.pinCode = pinCode;
        contractSummary.monthlyFlexible = this.isMonthlyFlexible;

        // Stored in views so that onPurchaseResult can hide it.
        views.progressDialog = ProgressDialog.show(getContext(), getString(R.string.rk_contract_purchase),
                getString(R.string.rk_contract_purchase_in_progress));

        // Every emission of the returned LiveData goes to onPurchaseResult while this fragment is
        // started.
        HORavKavSdk.getInstance().getRepository().purchaseContract(contractSummary)
                .observe(this, this::onPurchaseResult);
    }

    private static void onDismissCashError(String dialogTag, int input) {
    }

    private void showCardWrite() {
        // Replaces this fragment in its own parent container. commitAllowingStateLoss lets the
        // commit run even if the result arrives after the state has been saved.
        int containerId = ((ViewGroup) getView().getParent()).getId();
        getFragmentManager().beginTransaction().replace(containerId,
                CardWriteContainerFragment.newEmptyInstance(), "cardWriteFragment")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("cardWriteFragment")
                .commitAllowingStateLoss();
    }

    private static void onInvalidCodeRetry(String dialogTag, int input) {
    }


    private void hideKeyboard() {

        // Needs the fragment to be attached and its view to exist, because the window token comes
        // from getView().
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void downloadContracts() {
        String loadingTitle = getString(R.string.rk_progress_download_contracts_title);
        String loadingBody = getString(R.string.rk_progress_download_contracts_message);

        views.progressDialog = ProgressDialog.show(getContext(), loadingTitle, loadingBody);

        // Captured before the fetch starts, so only entries written after this moment pass the
        // check in onBalanceUpdated.
        long now = System.currentTimeMillis();
        HORavKavSdk.getInstance().getRepository().fetchCacheEntry("contracts.json")
                .observe(this, cacheEntry -> onBalanceUpdated(now, cacheEntry));
    }

    private void showStaleContractDialog() {
        // Skipped when the fragment is detached, so no dialog is shown then.
        if (getActivity() != null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            adb.setMessage(R.string.rk_alert_text_stale_contract);
            adb.setPositiveButton(R.string.rk_alert_text_stale_contract_action_update,
                    ContractDetailsCashFragment.this::onUpdateStaleContract);
            adb.setNegativeButton(R.string.rk_cancel,
                    ContractDetailsCashFragment::onCancelClicked);
            adb.show();
        }
    }


    private void showKeyboard() {
        // Focus is requested both before and after the keyboard toggle.
        views.digitCodeWidget.focusFirst();
        InputMethodManager imm = (InputMethodManager) views.digitCodeWidget.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        views.digitCodeWidget.focusFirst();
    }

    private void observeContracts() {
        ContractsViewModel viewModel = ViewModelProviders.of(this).get(ContractsViewModel.class);
        // Uses the contractId read from arguments; each emission updates the price and the
        // contract used for the purchase.
        LiveData<ContractDetails> contract = viewModel.fetchContract(contractId);
        contract.observe(this, this::onContractChanged);
    }

    private void observeKiosk() {
        KioskViewModel viewModel = ViewModelProviders.of(this).get(KioskViewModel.class);
        LiveData<Kiosk> kioskModel = viewModel.getKioskInfo();
        kioskModel.observe(this, this::setContractModel);
    }


    @Override
    public void onCleared() {
    }
}
