/*
 * Runs a contract-cancel write to a card through three reader wrappers (RavkavWrapper, a BluePOS
 * wrapper and a USB NFC wrapper), all created in onCreate and added as lifecycle observers. Their
 * callbacks feed showResult with status codes, onWriteProgress with progress, onCardRead with
 * parsed card objects, and the done handlers with booleans. Each stage is a
 * ContractDeleteNestedFragment swapped into R.id.ravkav_interaction_content: waiting (1), writing
 * (2), result (3 or 4 with the code), and final (5). Codes 9000 and 9001 play the confirm sound,
 * animate to the final screen and subscribe to the repository receipt, which is printed followed
 * by a ticket line built from the last counter read. retryWrite opens a repository transaction
 * and, on true, puts the wrappers back into mode 2.
 */
package co.evmetec.sdk.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import co.evmetec.sdk.Receipt;
import co.evmetec.sdk.RavKavLoader;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperAbs;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperBuilder;
import co.evmetec.sdk.hravkav.HOUSBNFCWrapper;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.hravkav.RavkavWrapper;
import co.evmetec.sdk.ui.common.HOCrashManager;
import co.evmetec.sdk.ui.hoponui.DialogBuilder;
import co.evmetec.sdk.ui.hoponui.SoundLoader;

import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContractDeleteFragment extends Fragment implements Checkable {
    /**
     * Either sound stays null if loading fails in onCreate, so every playback checks for null;
     * onDestroy releases both.
     */
    private MediaPlayer startSound;
    private MediaPlayer errorSound;
    private RavkavWrapper ravkavWrapper;
    /**
     * Holds the nested stage fragment currently shown; each show method replaces it, and onDestroy
     * clears it.
     */
    private ContractDeleteNestedFragment contractFragment;
    /**
     * Holds the last counter value parsed in onCardRead, not a status code; it stays null until a
     * card is read, and printTicket prints nothing while it is null.
     */
    private Integer resultCode;
    private BluePOSWrapperAbs bluePosWrapper;
    private HOUSBNFCWrapper nfcWrapper;
    private ProgressHolder progressHolder;
    /**
     * Guarantees the receipt LiveData is observed only once per fragment instance.
     */
    private boolean receiptSubscribed;

    public static ContractDeleteFragment newInstance() {
        Bundle args = new Bundle();
        ContractDeleteFragment fragment = new ContractDeleteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void subscribeCardEvents() {
        // On later calls the current receipt is printed directly. On the first call the new
        // observer receives the LiveData's current value once the fragment is active.
        if (receiptSubscribed) {
            // Already observed: the finish screen's print button prints the current receipt again.
            printReceipt(HORavKavSdk.getInstance().getRepository().getReceipt().getValue());
            return;
        }
        receiptSubscribed = true;
        HORavKavSdk.getInstance().getRepository().getReceipt().observe(this, receipt -> printReceipt(receipt));
    }

    private void showResult(int code) {
        Log.i("ContractDelete", "showResult:code: " + code);
        // Only 9000 and 9001 take the success path; every other code goes to the result screen.
        if (code == 9000 || code == 9001) {
            if (startSound != null) {
                startSound.start();
            }
            showFinalResult();
            // Skipping the call when already subscribed avoids a second print, because a repeat
            // call prints the current receipt straight away.
            if (!receiptSubscribed) {
                subscribeCardEvents();
            }
        } else {
            Log.e("ContractDelete", "");
            HOCrashManager.getInstance().log(0, "ContractDelete", "");

            if (errorSound != null) {
                errorSound.start();
            }
            // The code decides whether the result screen is built with 3 or 4; see
            // showWriteResult.
            showWriteResult(code);
        }
    }

    private void printReceipt(Receipt receipt) {
        // A ticket is printed only after a receipt was sent to the printer; a null receipt or
        // printer prints nothing.
        if (receipt != null && bluePosWrapper != null) {
            bluePosWrapper.print(receipt);
            printTicket();
        } else {
            Log.w("ContractDelete", "printReceipt: fail to autoPrint");
        }
    }

    public void retryWrite() {
        Log.v("ContractDelete", "retry");
        // The progress view stays up until onSuccess or onError hides it; a null result leaves it
        // showing.
        progressHolder.showProgress();
        HORavKavSdk.getInstance().getRepository().openRavkavTransaction().observe(this, aBoolean -> onTransactionFinished(aBoolean));
    }

    private void onTransactionFinished(Boolean aBoolean) {
        if (aBoolean == null) {
            Log.w("ContractDelete", "openRavkavTransaction aBoolean == null");
            return;
        }
        if (aBoolean) {
            // Mode 2 is the same mode both wrappers were constructed with in initRavkav and
            // initNfc.
            ravkavWrapper.setOperationMode(2);
            nfcWrapper.setOperationMode(2);
            bluePosWrapper.start();
            if (getActivity() != null) {
                // runOnUiThread runs the action at once when already on the UI thread and
                // otherwise posts it; a detached fragment (null activity) skips the UI update.
                getActivity().runOnUiThread(() -> onSuccess());
            }
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> onError());
            }
        }
    }

    private void onError() {
        progressHolder.hideProgress();
        // Error dialog without a retry option; its click callback does nothing.
        new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                .setTitle(R.string.server_alert_dialog_error_without_retry_title)
                .setMessage(R.string.server_alert_dialog_error_without_retry_message_no_error_number)
                .setPositiveButton(R.string.server_alert_dialog_error_without_retry_ok)
                .show(getFragmentManager(), "DialogPurchaseRavKavError",
                        ContractDeleteFragment::onDialogButtonClicked);
    }

    private static void onDialogButtonClicked(String tag, int code) {

    }

    private void onSuccess() {
        progressHolder.hideProgress();
        // Topwise devices go straight to the writing screen; others show the waiting-for-card
        // screen, the same choice onViewCreated makes.
        if (BluePOSWrapperAbs.isTopwiseDevice()){
            showWritingCard();
        } else {
            showWaitingCard();
        }
    }

    private void onWriteProgress(float progress) {
        Log.v("ContractDelete", String.format("onWriteProgress %f", progress));
        if (contractFragment != null) {
            // Forwards the progress value to the nested fragment's scale animation; the end
            // listener adds no extra step.
            contractFragment.animateProgressScale(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            }, progress);
        }
    }

    private void onCardRead(ArrayList<RavKavObject> objects, int apduStatus) {
        // apduStatus is not used; only the last counter parsed from the objects is kept and passed
        // to the nested fragment.
        int counter = RavKavParser.getLastCounterValue(objects);
        resultCode = counter;
        if (contractFragment != null) {
            contractFragment.onWriteStatusChanged(counter);
        }
    }

    private void printTicket() {
        if (resultCode != null) {
            // formatAmount turns the stored counter into the credit text, which is printed as a
            // single title/value pair.
            String credit = RavKavParser.formatAmount(getContext(), resultCode);
            List<Pair<String, String>> ticketLines = new ArrayList<>();
            ticketLines.add(new Pair<>(getString(R.string.rk_finish_stored_value_left_print_title), credit));
            if (bluePosWrapper != null) {
                bluePosWrapper.printLines(ticketLines);
            }
        }
    }

    private void onReadyToWrite() {
        // Used only from the debug delay: it shows the result screen with the loader's retryLimit
        // as the code, so 3 or 4 depends on whether that value is in the recoverable list.
        showWriteResult(RavKavLoader.getInstance().retryLimit);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or unreadable sound is only logged, and the fragment keeps working silently.
        try {
            startSound = SoundLoader.load(getResources(), R.raw.rk_confirm);
            errorSound = SoundLoader.load(getResources(), R.raw.rk_error_bip);
        } catch (IOException | Resources.NotFoundException e) {
            e.printStackTrace();
        }

        // The wrappers are created before any view exists, so their callbacks can arrive before
        // the nested fragment is set; callbacks that touch contractFragment check it for null.
        initRavkav();
        initBluePos();
        initNfc();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getActivity() != null) {
            getActivity().setTitle(R.string.rk_loading_to_card_cancel_contract);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        View view = inflater.inflate(R.layout.rk_card_delete_contract, container, false);
        progressHolder = new ProgressHolder(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (BluePOSWrapperAbs.isTopwiseDevice()) {
            showWritingCard();
        } else {
            showWaitingCard();
        }

        // In debug mode the result screen is shown 2 seconds after the view is created, without a
        // card.
        if (RavKavLoader.getInstance().isDebugEnabled()) {
            scheduleCardCheck();
        }
    }

    private void scheduleCardCheck() {
        if (getView() != null) {
            // The runnable is posted on the root view; if the view is gone when scheduling,
            // nothing is posted.
            getView().postDelayed(() -> onReadyToWrite(), 2000L);
        }
    }

    private void showWriteResult(int code) {
        // Codes in this list produce stage 3 and all others stage 4; for example, 12 gives
        // newInstanceWithResult(3, 12) and 5 gives newInstanceWithResult(4, 5).
        List<Integer> recoverableCodes = new ArrayList<>();
        recoverableCodes.add(10);
        recoverableCodes.add(-3);
        recoverableCodes.add(12);
        recoverableCodes.add(3);
        recoverableCodes.add(0);
        recoverableCodes.add(99);

        if (recoverableCodes.contains(code)) {
            contractFragment = ContractDeleteNestedFragment.newInstanceWithResult(3, code);
        } else {
            contractFragment = ContractDeleteNestedFragment.newInstanceWithResult(4, code);
        }


        // commitAllowingStateLoss lets a reader callback change the screen even after state was
        // saved, at the cost that the change may be lost on restore.
        getChildFragmentManager().beginTransaction().replace(R.id.ravkav_interaction_content, contractFragment, "cardWriteFragmentWriting").commitAllowingStateLoss();
    }

    private void showFinalResult() {
        // Runs any pending child transaction so the nested fragment is attached before animateIn
        // is called on it; when the animation ends, stage 5 replaces it.
        getChildFragmentManager().executePendingTransactions();
        contractFragment.animateIn(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                contractFragment = ContractDeleteNestedFragment.newInstance(5);
                getChildFragmentManager().beginTransaction().replace(R.id.ravkav_interaction_content, contractFragment, "cardWriteFragmentWriting").commitAllowingStateLoss();
            }
        });
    }

    private void showWritingCard() {
        contractFragment = ContractDeleteNestedFragment.newInstance(2);
        getChildFragmentManager().beginTransaction().replace(R.id.ravkav_interaction_content, contractFragment, "cardWriteFragmentWriting").commitAllowingStateLoss();
    }

    private void showWaitingCard() {
        contractFragment = ContractDeleteNestedFragment.newInstance(1);
        getChildFragmentManager().beginTransaction().replace(R.id.ravkav_interaction_content, contractFragment, "cardWriteFragmentWriting").commitAllowingStateLoss();
    }

    private void onRavkavDone(boolean success) {
        // A false result leaves the current screen as it is; only success moves to the writing
        // screen.
        if (success) {
            showWritingCard();
        }
    }

    private void onNfcDone(boolean success) {
        if (success) {
            showWritingCard();
        }
    }

    private void onPrintDone(boolean busy) {
        // The printer's busy flag set to true switches to the writing screen; false is ignored.
        if (busy) {
            showWritingCard();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (startSound != null) {
            startSound.release();
            startSound = null;
        }
        if (errorSound != null) {
            errorSound.release();
            errorSound = null;
        }
        contractFragment = null;
        bluePosWrapper = null;
        ravkavWrapper = null;
        nfcWrapper = null;
    }

    private void initRavkav() {
        // The reader tag comes from the repository, and mode 2 matches what onTransactionFinished
        // sets on retry.
        ravkavWrapper = new RavkavWrapper(getActivity(), 2, HORavKavSdk.getInstance().getRepository().getReaderTag());
        ravkavWrapper.setErrorListener(errorCode -> showResult(errorCode));
        ravkavWrapper.setProgressListener(progress -> onWriteProgress(progress));
        ravkavWrapper.setWriteStateListener(success -> onRavkavDone(success));

        // Registered as a lifecycle observer, so the wrapper receives this fragment's lifecycle
        // events.
        getLifecycle().addObserver(ravkavWrapper);
    }

    private void initBluePos() {
        // The same reader tag is given to the BluePOS wrapper; build uses the fragment context,
        // which is available in onCreate.
        bluePosWrapper = new BluePOSWrapperBuilder()
                .setEnabled(true)
                .setWriteFirst(true)
                .setTag(HORavKavSdk.getInstance().getRepository().getReaderTag())
                .build(getContext());

        bluePosWrapper.setWriteResultListener(code -> showResult(code));
        bluePosWrapper.setCardListener(progress -> onWriteProgress(progress));
        bluePosWrapper.setBusyListener(busy -> onPrintDone(busy));
        // Parsed card objects and their status go to onCardRead, which stores the counter used for
        // the ticket.
        bluePosWrapper.setDataListener((obj, vars) -> onCardRead(obj, vars));
        getLifecycle().addObserver(bluePosWrapper);
    }

    private void initNfc() {
        nfcWrapper = new HOUSBNFCWrapper(getContext(), 2, HORavKavSdk.getInstance().getRepository().getReaderTag());
        nfcWrapper.setErrorListener(errorCode -> showResult(errorCode));
        nfcWrapper.setProgressListener(progress -> onWriteProgress(progress));
        nfcWrapper.setWriteStateListener(finished -> onNfcDone(finished));

        getLifecycle().addObserver(nfcWrapper);
    }

    /**
     * Toggles the visibility of the progress view inside the inflated layout.
     */
    static class ProgressHolder {
        private View progressView;

        public ProgressHolder(View view) {
            TextView titleView = (TextView) view.findViewById(R.id.plan_title);
            TextView descriptionView = (TextView) view.findViewById(R.id.plan_description);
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
