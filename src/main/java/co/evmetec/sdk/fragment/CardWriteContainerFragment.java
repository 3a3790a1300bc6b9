/*
 * Runs the screen that writes a purchased contract onto a card and reports the outcome. onCreate
 * reads the arguments, loads two sounds and builds three device wrappers (Rav-Kav reader, POS
 * terminal, USB NFC). All three send their result or error codes to showResult and their progress
 * to updateProgress, and their ready flags swap in the writing screen. Each stage is a
 * WritingNestedFragment placed in R.id.ravkav_interaction_content, and the nestedFragment field
 * tracks the current one. After a successful write the outcome is reported, any pre-order is
 * completed and receipts are printed, and isAvailable then closes the activity on back.
 */
package co.evmetec.sdk.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.arch.lifecycle.ViewModelProviders;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evmetec.sdk.Checkable;
import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.RavKavLoader;
import co.evmetec.sdk.Receipt;
import co.evmetec.sdk.adapters.ContractAdapter;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperAbs;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperBuilder;
import co.evmetec.sdk.blueposwrapper.CodeListener;
import co.evmetec.sdk.blueposwrapper.ProgressListener;
import co.evmetec.sdk.blueposwrapper.ReadyListener;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.events.SdkEvent;
import co.evmetec.sdk.hravkav.ContractInfo;
import co.evmetec.sdk.hravkav.HOUSBNFCWrapper;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.hravkav.RavkavWrapper;
import co.evmetec.sdk.network.v1.requests.ChargingStatusRequestBody;
import co.evmetec.sdk.ui.common.HOCrashManager;
import co.evmetec.sdk.ui.hoponui.DialogBuilder;
import co.evmetec.sdk.ui.hoponui.SoundLoader;
import co.evmetec.sdk.viewmodel.ContractsViewModel;

import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Back navigation reaches this class through Checkable.isAvailable, while the blocked-card dialog
 * callback takes no action.
 */
public class CardWriteContainerFragment extends Fragment implements DialogBuilder.BlockedCardCallback, Checkable {

    private static final String TAG = "CardWriteContainer";

    /**
     * Either player stays null when SoundLoader fails in onCreate, so every use is null-checked.
     */
    private MediaPlayer successPlayer;
    private MediaPlayer errorPlayer;
    private HOUSBNFCWrapper nfcWrapper;

    private ViewHolder viewHolder;

    /**
     * Holds the contract from ContractsViewModel, or null when the view model emits none, in which
     * case the argument strings are shown instead.
     */
    @Nullable
    private ContractInfo contract;
    /**
     * Null means there is no pre-order, and every screen mode choice switches on this (for example
     * mode 1 versus 11).
     */
    private String preOrderId;
    private RavkavWrapper ravkavWrapper;
    private BluePOSWrapperAbs posWrapper;
    private String contractName;
    private String contractType;
    /**
     * Always the stage fragment most recently created, so progress, balance and the success
     * animation go to what is on screen.
     */
    private WritingNestedFragment nestedFragment;
    /**
     * Null until the POS wrapper delivers card data, and printBalance prints nothing while it is
     * null.
     */
    private Integer balance;

    /**
     * Set once the write succeeds and cleared in onViewCreated, and it decides whether back closes
     * the activity or stops the devices.
     */
    private boolean writeCompleted;
    /**
     * Ensures only one receipt observer is ever registered.
     */
    private boolean receiptsObserved;

    /**
     * Stores the values under the keys that onCreate reads back for the pre-order id, contract
     * name and contract type.
     */
    public static CardWriteContainerFragment newInstance(String preOrderId, int contractId, String contractName, String contractType) {
        CardWriteContainerFragment fragment = new CardWriteContainerFragment();
        Bundle args = new Bundle();
        args.putString("extraPreOrderId", preOrderId);
        args.putInt("RKContractId", contractId);
        args.putString("extraContractName", contractName);
        args.putString("extraContractType", contractType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Progress from any of the three wrappers scales the current stage fragment, and progress
     * arriving before a stage exists is dropped.
     */
    private void updateProgress(float progress) {
        Log.v(TAG, String.format("onWriteProgress %f", progress));
        if (nestedFragment != null) {
            nestedFragment.animateScaleTo(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            }, progress);
        }
    }


    /**
     * Single sink for the POS write result and the error listeners of the two other wrappers, so a
     * code from any device lands here. Only 9000 and 9001 take the success path, so code 9000
     * reports SUCCESS with 9000 and completes the pre-order, while code 12 goes to showFailure.
     */
    private void showResult(int code) {

        Log.i(TAG, "showResult:code: " + code);
        // error
        if (!(code == 9000 || code == 9001)) {
            Log.e(TAG, "");
            HOCrashManager.getInstance().log(0, TAG, "");
            if (errorPlayer != null) {
                errorPlayer.start();
            }
            showFailure(code);
        } else {
            SdkEvent event = new SdkEvent("Charge now successful");
            event.setSuccess(true);
            HORavKavSdk.getInstance().getRepository().logEvent(event);
            HORavKavSdk.getInstance().getRepository().sendChargingStatus(ChargingStatusRequestBody.ChargingStatus.SUCCESS.getCode(), code);
            if(preOrderId != null) {
                HORavKavSdk.getInstance().getRepository().completePreOrder(preOrderId);
            }
            //successful
            if (successPlayer != null) {
                successPlayer.start();
            }
            showSuccessScreen();
            // A repeated success code must not call observePrintReceipts again, because that call
            // would print the receipt a second time.
            if (!receiptsObserved) {
                observePrintReceipts();
            }
        }
    }

    /**
     * Observer of ContractsViewModel.getContractForWrite, which needs viewHolder, so it must run
     * after onCreateView.
     */
    private void showContract(ContractDetails contractDetails) {
        contract = contractDetails;
        if(contract != null){
            Log.d(TAG, "max number of payments for display: " + ContractAdapter.calculateMaxNumberOfPayments(contract));
            viewHolder.description.setText(contract.getProfile().getName() + " " + ContractAdapter.getCleanPredefinedName(contract,getContext()));
            viewHolder.title.setText(ContractAdapter.getContractDisplayTitle(contract, getContext(), true));
        }
        else{
            viewHolder.description.setText(contractName);
            viewHolder.title.setText(contractType);
        }
    }

    /**
     * Auto Print
     *
     */
    private void printReceipt(Receipt receipt) {
        // Reached from the receipt LiveData observer and from a repeat call to
        // observePrintReceipts, and the balance line is printed after the receipt.
        if (receipt == null || posWrapper == null) {
            Log.w(TAG, "printReceipt: fail to autoPrint");
            return;
        } else {
            posWrapper.print(receipt);
            printBalance();
        }

    }

    private static void handleDialogResult(String tag, int which) {

    }

    /**
     * Data listener of the POS wrapper, and the balance is also pushed to the current stage so the
     * screen shows it.
     */
    private void onCardRead(ArrayList<RavKavObject> ravKavObjects, int id) {
        // stored value left on the card, printed after a successful write
        int lastCounterValue = RavKavParser.getLastCounterValue(ravKavObjects);
        balance = lastCounterValue;
        if (nestedFragment != null) {
            nestedFragment.setBalance(lastCounterValue);
        }
    }

    /**
     * Busy listener of the POS wrapper, where only true changes the screen and false is ignored.
     */
    private void onPosReady(boolean isLoading) {
        if (isLoading) {
            showWritingScreen();
        }
    }

    /**
     * Observer of the LiveData from openRavkavTransaction, where null is logged and ignored.
     */
    private void handleTransactionStatus(final Boolean b) {
        if (b == null) {
            Log.w(TAG, "openRavkavTransaction aBoolean == null");
            return;
        }
        if (b) {
            // Both wrappers are switched back to mode 2, the mode they were built with, because
            // stopDevices sets them to 0.
            ravkavWrapper.setOperationMode(2);
            nfcWrapper.setOperationMode(2);
            posWrapper.start();
            if (getActivity() == null) {
                return;
            }
            // The screen change is posted to the UI thread because this observer may be reached
            // off it, and it is skipped if the fragment has lost its activity.
            getActivity().runOnUiThread(() -> startCardWrite());
        } else {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> showErrorDialog());
        }
    }

    private void showFailure(int code) {
        // codes reported as a failure; any other code means charging is not allowed
        List<Integer> shouldSendList = new ArrayList<>();
        shouldSendList.add(10);
        shouldSendList.add(-3);
        shouldSendList.add(12);
        shouldSendList.add(3);
        shouldSendList.add(0);
        shouldSendList.add(99);

        // The same list picks both the reported status and the screen. For example, code 12 with a
        // pre-order sends FAIL and shows mode 13, and code 5 without one sends
        // CHARGING_NOT_ALLOWED and shows mode 4.
        if(shouldSendList.contains(code)){
            HORavKavSdk.getInstance().getRepository().sendChargingStatus(ChargingStatusRequestBody.ChargingStatus.FAIL.getCode(),code);
        }else{
            HORavKavSdk.getInstance().getRepository().sendChargingStatus(ChargingStatusRequestBody.ChargingStatus.CHARGING_NOT_ALLOWED.getCode(),code);
        }

        if(shouldSendList.contains(code)){
            if(preOrderId == null) {
                nestedFragment = WritingNestedFragment.newInstanceWithResult(3, code);
            }else{
                nestedFragment = WritingNestedFragment.newInstanceWithResult(13, code);
            }
        } else{
            if(preOrderId == null) {
                nestedFragment = WritingNestedFragment.newInstanceWithResult(4, code);
            }else{
                nestedFragment = WritingNestedFragment.newInstanceWithResult(14, code);
            }
        }

        // commitAllowingStateLoss keeps a device callback that arrives after state is saved from
        // throwing, and the back-stack entry lets back return to the previous stage.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ravkav_interaction_content, nestedFragment, "cardWriteFragmentWriting")
                .addToBackStack("cardWriteFragmentWriting")
                .commitAllowingStateLoss();
    }

    private void onRavkavReady(boolean isReady) {
        if(isReady){
            showWritingScreen();
        }
    }

    private void onNfcReady(boolean isReady) {
        if(isReady){
            showWritingScreen();
        }
    }

    private boolean hasPreOrder() {
        return preOrderId != null;
    }

    /**
     * Treats the loader's retryLimit as a failure code, and its only caller is the debug timer in
     * scheduleDeferredResult.
     */
    private void showInitialResult() {
        showFailure(RavKavLoader.getInstance().retryLimit);
    }

    private void startCardWrite() {
        // Hides the progress that retryWrite showed, then picks the first stage by device type
        // just as onViewCreated does.
        viewHolder.hideProgress();
        if (BluePOSWrapperAbs.isTopwiseDevice()) {
            showWritingScreen();
        } else {
            showWaitingScreen();
        }

    }

    private void showErrorDialog() {

        // Shown when openRavkavTransaction reports false, with the retry progress hidden first.
        viewHolder.hideProgress();
        new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                .setTitle(R.string.server_alert_dialog_error_without_retry_title)
                .setMessage(R.string.server_alert_dialog_error_without_retry_message_no_error_number)
                .setPositiveButton(R.string.server_alert_dialog_error_without_retry_ok)
                .show(getFragmentManager(), "DialogPurchaseRavKavError", (tag, which) -> handleDialogResult(tag, which));
    }

    private void scheduleDeferredResult() {
        // The timer is posted on the view, so nothing is scheduled when there is no view yet.
        if (getView() != null) {
            getView().postDelayed(() -> {
                showInitialResult();
            }, 2000L);
        }
    }

    public static CardWriteContainerFragment newEmptyInstance() {
        // With an empty bundle, preOrderId, contractName and contractType all stay null, so the
        // non-pre-order modes are used and the titles come only from the view model.
        Bundle bundle = new Bundle();
        CardWriteContainerFragment contract = new CardWriteContainerFragment();
        contract.setArguments(bundle);
        return contract;
    }

    private void printBalance() {
        // Prints one line pairing the stored-value title with the formatted balance, and only when
        // card data has arrived and a POS wrapper exists.
        if (balance != null) {
            String formattedAmount = RavKavParser.formatAmount(getContext(), balance);
            List<Pair<String, String>> line = new ArrayList<>();

            line.add(new Pair<>(getString(R.string.rk_finish_stored_value_left_print_title), formattedAmount));
            if(posWrapper != null) {
                posWrapper.printLines(line);
            }
        }
    }

    @Override
    public void onHODialogButtonClicked(String tag, int whichButton) {

    }

    private void initPosWrapper() {
        // The casts pick the listener interface each setter expects. Registering as a lifecycle
        // observer lets the wrapper follow this fragment's lifecycle events without explicit
        // calls.
        posWrapper = new BluePOSWrapperBuilder().setEnabled(true).setWriteFirst(true).setTag(HORavKavSdk.getInstance().getRepository().getReaderTag()).build(getContext());
        posWrapper.setWriteResultListener((CodeListener) this::showResult);
        posWrapper.setCardListener((ProgressListener) this::updateProgress);
        posWrapper.setBusyListener((ReadyListener) this::onPosReady);
        posWrapper.setDataListener(this::onCardRead);
        getLifecycle().addObserver(posWrapper);
    }

    private void initRavkavWrapper() {
        // Built in onCreate with getActivity(), so it depends on the fragment being attached.
        ravkavWrapper = new RavkavWrapper(getActivity(), 2, HORavKavSdk.getInstance().getRepository().getReaderTag());
        ravkavWrapper.setErrorListener((RavkavWrapper.ErrorListener) this::showResult);
        ravkavWrapper.setProgressListener((RavkavWrapper.ProgressListener) this::updateProgress);
        ravkavWrapper.setWriteStateListener((RavkavWrapper.WriteStateListener) this::onRavkavReady);
        getLifecycle().addObserver(ravkavWrapper);
    }

    private void initNfcWrapper() {
        nfcWrapper = new HOUSBNFCWrapper(getContext(), 2, HORavKavSdk.getInstance().getRepository().getReaderTag());
        nfcWrapper.setErrorListener((HOUSBNFCWrapper.ErrorListener) this::showResult);
        nfcWrapper.setProgressListener((HOUSBNFCWrapper.ProgressListener) this::updateProgress);
        nfcWrapper.setWriteStateListener((HOUSBNFCWrapper.WriteStateListener) this::onNfcReady);
        getLifecycle().addObserver(nfcWrapper);
    }

    private void showSuccessScreen() {
        // Set before the animation, so isAvailable finishes the activity even while mode 5 is
        // still pending.
        writeCompleted = true;
        // writeCompleted is set before the animation, so isAvailable finishes the activity even if
        // back is pressed mid-animation. This relies on an earlier screen having set
        // nestedFragment; its pending commit runs first, so the writing screen has its view.
        getChildFragmentManager().executePendingTransactions();
        nestedFragment.animateScaleIn(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Mode 5 replaces the stage only after the scale-in finishes and is added to the
                // back stack like the other result screens.
                nestedFragment = WritingNestedFragment.newInstance(5);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.ravkav_interaction_content, nestedFragment, "cardWriteFragmentWriting")
                        .addToBackStack("cardWriteFragmentWriting")
                        .commitAllowingStateLoss();
            }
        });
    }

    private void showWaitingScreen() {
        // Unlike showWritingScreen, this commit has no tag or back-stack entry and uses commit(),
        // which throws if state has already been saved.
        nestedFragment = WritingNestedFragment.newInstance(hasPreOrder() ? 11 : 1);
        getChildFragmentManager().beginTransaction().replace(R.id.ravkav_interaction_content, nestedFragment).commit();
    }

    private void showWritingScreen() {
        nestedFragment = WritingNestedFragment.newInstance(hasPreOrder() ? 12 : 2);
        getChildFragmentManager().beginTransaction().replace(R.id.ravkav_interaction_content, nestedFragment, "cardWriteFragmentWriting")
                .addToBackStack("cardWriteFragmentWriting").commitAllowingStateLoss();
    }

    private void observeContracts() {
        // The view model is scoped to this fragment, and observing with this as owner stops
        // updates once the fragment is destroyed.
        ContractsViewModel viewModel = ViewModelProviders.of(this).get(ContractsViewModel.class);
        viewModel.getContractForWrite().observe(this, this::showContract);
    }

    @Override
    public boolean isAvailable() {
        // After a successful write, back closes the whole activity and reports true.
        if (writeCompleted) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
            return true;
        } else {
            // Otherwise the devices are stopped first, and the current stage decides whether the
            // back action proceeds.
            stopDevices();
            if (nestedFragment instanceof Checkable) {
                return ((Checkable) nestedFragment).isAvailable();
            }
            return true;
        }
    }

    /**
     * The first call subscribes, and LiveData then delivers any receipt already held, so printing
     * starts at once. Later calls print the current value directly.
     */
    public void observePrintReceipts() {
        if (receiptsObserved) {
            // Already observed: the finish screen's print button prints the current receipt again.
            printReceipt(HORavKavSdk.getInstance().getRepository().getReceipt().getValue());
            return;
        }
        receiptsObserved = true;
        HORavKavSdk.getInstance().getRepository().getReceipt().observe(this, this::printReceipt);
    }

    public void retryWrite() {
        Log.v(TAG, "retry");
        // The progress stays visible until startCardWrite or showErrorDialog hides it, and each
        // call adds a new observer to the LiveData returned by openRavkavTransaction.
        viewHolder.showProgress();
        HORavKavSdk.getInstance().getRepository().openRavkavTransaction().observe(this, this::handleTransactionStatus);
    }

    public void stopDevices(){
        // The wrappers are non-null only between onCreate and onDestroy, so calls outside that
        // window fail.
        ravkavWrapper.setOperationMode(0);
        posWrapper.cancel();
        nfcWrapper.setOperationMode(0);
    }

    // container lifecycle

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        observeContracts();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "CardWriteContainerFragment:onCreate");
        // Arguments are optional, and without them preOrderId and the names stay null.
        if (getArguments() != null) {
            preOrderId = getArguments().getString("extraPreOrderId");
            getArguments().getString("customerId");
            getArguments().getString("contract_description");
            getArguments().getString("ravkav_number");
            contractName = getArguments().getString("extraContractName");
            contractType = getArguments().getString("extraContractType");
        }
        try {
            // A missing resource or an IOException leaves both players null, and the wrappers are
            // still created.
            successPlayer = SoundLoader.load(getResources(), R.raw.rk_confirm);
            errorPlayer = SoundLoader.load(getResources(), R.raw.rk_error_bip);
        } catch (IOException | Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // All three wrappers are created here, before any view exists, so stopDevices and
        // handleTransactionStatus can rely on them afterwards.
        initRavkavWrapper();
        initPosWrapper();
        initNfcWrapper();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set and the up button is disabled, so leaving the screen goes through the
        // back handling in isAvailable.
        getActivity().setTitle(R.string.rk_loading_to_card);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        View view = inflater.inflate(R.layout.rk_card_write, container, false);
        // The ViewHolder must exist before showContract, retryWrite or startCardWrite touch its
        // views.
        viewHolder = new ViewHolder(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the stage and wrapper references and releasing both players ends every later
        // use, so device callbacks after this point find null fields.
        nestedFragment = null;
        if (successPlayer != null) {
            successPlayer.release();
            successPlayer = null;
        }
        if (errorPlayer != null) {
            errorPlayer.release();
            errorPlayer = null;
        }
        posWrapper = null;
        ravkavWrapper = null;
        nfcWrapper = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated view starts uncompleted, so back stops the devices rather than closing the
        // activity.
        writeCompleted = false;
        if (BluePOSWrapperAbs.isTopwiseDevice()) {
            showWritingScreen();
        } else {
            showWaitingScreen();
        }

        // in debug mode a failure screen is shown after a short delay
        if(RavKavLoader.getInstance().isDebugEnabled()) {
            scheduleDeferredResult();
        }
    }

    /**
     * Caches the plan title, description and progress view from rk_card_write so that updates skip
     * repeated lookups.
     */
    static class ViewHolder {

        private final TextView title;
        private final TextView description;
        private View progressView;

        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.plan_title);
            description = (TextView) view.findViewById(R.id.plan_description);
            progressView = view.findViewById(R.id.progress);
        }

        public void hideProgress() {
            progressView.setVisibility(View.GONE);
        }

        public void showProgress() {
            progressView.setVisibility(View.VISIBLE);
        }
    }
}
