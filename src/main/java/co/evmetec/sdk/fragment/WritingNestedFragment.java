/*
 * Shows one step of a card-writing flow, such as waiting, writing, error with or without retry, or
 * finish, choosing its layout from the writeType argument. The optional result argument is shown
 * as an error code and used to look up a parsed error title. A ContractsViewModel supplies the
 * contract whose price code feeds the amount in error text. Retry, device stop and receipt
 * printing are delegated to the parent CardWriteContainerFragment. An ObjectAnimator bound to the
 * "progressText" property drives setProgressText, so the parent can animate the percentage through
 * animateScaleIn and animateScaleTo.
 */
package co.evmetec.sdk.fragment;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evmetec.sdk.Checkable;
import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.network.v1.requests.ChargingStatusRequestBody;
import co.evmetec.sdk.stub.Placeholder;
import co.evmetec.sdk.ui.common.CurrencyFormatter;
import co.evmetec.sdk.ui.hoponui.DialogBuilder;
import co.evmetec.sdk.viewmodel.ContractsViewModel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WritingNestedFragment extends Fragment implements View.OnClickListener, DialogBuilder.BlockedCardCallback, Checkable {

    private WritingViews views;

    /**
     * Selects the layout in getLayoutResId and which error text applies; values outside 1-5 and
     * 11-14 select layout id 0.
     */
    private int writeType;

    /**
     * Error code from the arguments; it is 0 when the fragment was built with newInstance, which
     * passes no result.
     */
    private int result;

    /**
     * Starts as an empty map so lookups in updateErrorTitle still work if onCreate had no context
     * to load the messages.
     */
    private Map<Integer, String> errorMessages = new HashMap<>();

    /**
     * Price code from the loaded contract, divided by 100 for display; it stays null until
     * onContractLoaded runs.
     */
    private Integer amount;

    private ObjectAnimator progressAnimator;

    public static WritingNestedFragment newInstanceWithResult(int writeType, int result) {
        Bundle arguments = new Bundle();
        arguments.putInt("writeType", writeType);
        arguments.putInt("result", result);

        WritingNestedFragment fragment = new WritingNestedFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    private void observeContract() {
        // The view model is scoped to this fragment, and the observer follows the fragment's
        // lifecycle, so loaded contracts arrive only while it is active.
        ContractsViewModel model = ViewModelProviders.of(this).get(ContractsViewModel.class);
        model.getContractForWrite().observe(this, this::onContractLoaded);
    }

    private void onContractLoaded(ContractDetails contract) {
        if (contract != null) {
            // Error title, message and code are refreshed once the amount is known, because the
            // no-retry message embeds the formatted amount.
            amount = contract.getPriceCode();
            refreshViews();
        } else {
            Log.w("WritingNestedFragment", "fetchContractForWrite contract == null");
        }
    }


    public static WritingNestedFragment newInstance(int writeType) {
        Bundle arguments = new Bundle();
        arguments.putInt("writeType", writeType);

        WritingNestedFragment fragment = new WritingNestedFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    private void showCancelRefundDialog() {
        // The parent's devices are stopped before asking, and the cast requires the parent to be a
        // CardWriteContainerFragment. The answer comes back through onHODialogButtonClicked under
        // the "cancelContractDialog" tag.
        CardWriteContainerFragment parentFragment = (CardWriteContainerFragment) getParentFragment();
        if(parentFragment != null){
            parentFragment.stopDevices();
        }

        String message = getString(R.string.rk_alert_write_cancel_charging_refund_message);
        new DialogBuilder.AlertDialogBuilder(getContext(), 0)
            .setTitle(R.string.rk_alert_write_cancel_charging_refund_title)
            .setMessage(message)
            .setNegativeButton(R.string.rk_alert_write_cancel_charging_refund_negative_button)
            .setPositiveButton(R.string.rk_alert_write_cancel_charging_refund_positive_button)
            .show(getFragmentManager(), "cancelContractDialog", this);
    }

    private void showCancelConfirmedDialog() {
        new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
            .setTitle(R.string.rk_alert_write_cancel_confirmed_title)
            .setMessage(R.string.rk_alert_write_cancel_confirmed_message)
            .setPositiveButton(R.string.rk_alert_write_cancel_confirmed_positive_button)
            .show(getFragmentManager(), "cancelContractConfirmedDialog", this);
    }

    private String formatAmount() {
        if (amount == null) {
            Log.w("WritingNestedFragment", "amount == null");
            return "";
        }
        // The price code is divided by 100; for example 1250 becomes 12.5, formatted as ILS.
        BigDecimal amountValue = new BigDecimal(((double) amount) / 100);

        return CurrencyFormatter.format(amountValue, "ILS");
    }

    @LayoutRes
    private int getLayoutResId() {
        int layoutId = 0;
        switch (writeType) {
            case 1:
                layoutId = R.layout.rk_write_waiting;
                break;
            case 2:
                layoutId = R.layout.rk_write_writing;
                break;
            case 3:
                layoutId = R.layout.rk_write_error_with_retry;
                break;
            case 4:
                layoutId = R.layout.rk_write_error_no_retry;
                break;
            case 5:
                layoutId = R.layout.rk_write_finish;
                break;
            case 11:
                layoutId = R.layout.rk_pre_purchase_write_waiting;
                break;
            // Types 2 and 12 share the same writing layout.
            case 12:
                layoutId = R.layout.rk_write_writing;
                break;
            case 13:
                layoutId = R.layout.rk_pre_purchase_write_error_with_retry;
                break;
            case 14:
                layoutId = R.layout.rk_pre_purchase_write_error_no_retry;
                break;
        }
        return layoutId;
    }

    private void setupProgressAnimator() {
        // Only the writing screens (types 2 and 12) with a progressText view get an animator. The
        // property name "progressText" makes the animator call setProgressText, and the 0 to 0.05
        // range shows 0% to 5% over 3000 ms. It is not started here; animateScaleIn and
        // animateScaleTo start it.
        if (writeType != 2 &&
                writeType != 12) {
            return;
        }
        if (views.progressText == null) {
            return;
        }

        progressAnimator = ObjectAnimator.ofFloat(this, "progressText", 0, 1 * 0.05f);
        progressAnimator.setDuration(3000);
    }

    private void updateErrorCode() {
        if (views.errorCode != null) {
            views.errorCode.setText(getString(R.string.rk_write_error_code_format, result));
        }
    }

    private void updateErrorMessage() {
        if (views.errorText != null) {
            if (writeType == 4) {
                String message;
                // contract type 13 is a coupon
                if (HORavKavSdk.getInstance().getRepository().getEntitlement().paymentMethod == 13) {
                    message = getString(R.string.rk_fail_writing_coupon_no_retry_message);
                } else {
                    message = getString(R.string.rk_fail_writing_no_retry_message_format, formatAmount());
                }
                views.errorText.setText(message);
            }
            // Type 14 always shows the fixed pre-purchase cancel message, regardless of amount or
            // payment method.
            if (writeType == 14) {
                String message = getString(R.string.rk_alert_pre_purchase_write_cancel_confirmed_message);
                views.errorText.setText(message);
            }
        }
    }

    private void refreshViews() {
        updateErrorTitle();
        updateErrorMessage();
        updateErrorCode();
    }

    private void updateErrorTitle() {
        if (views.errorTitle == null) {
            return;
        }
        if (writeType == 4 ||
                writeType == 14) {
            // A non-empty parsed message for this result code wins; otherwise type 14 and type 4
            // each fall back to their own generic title.
            if (errorMessages.containsKey(result) && errorMessages.get(result) != null && !errorMessages.get(result).equals("")) {
                views.errorTitle.setText(errorMessages.get(result));
            } else {
                if (writeType == 14) {
                    views.errorTitle.setText(R.string.rk_pre_purchase_write_fail_generic);
                }
                if(writeType == 4){
                    views.errorTitle.setText(R.string.rk_loading_failed_without_retry_message_generic);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        observeContract();
    }

    public void onClick(View v) {
      // A retry logs the event before delegating the actual rewrite to the parent container.
      if (v.getId() == R.id.retry_button) {
            String msg = "Try charging again";

            Placeholder placeholder = new Placeholder(msg);
            HORavKavSdk.getInstance().getRepository().logEvent(placeholder);

            CardWriteContainerFragment parentFragment = (CardWriteContainerFragment) getParentFragment();
            if (parentFragment != null) {
                parentFragment.retryWrite();
            }
        } else if (v.getId() == R.id.cancelAndRefundAction) {
            showCancelRefundDialog();
        } else if (v.getId() == R.id.cancelAndRefundActionNoRetry) {
            // The no-retry, finish and pre-purchase exit buttons all close the hosting activity.
            if (getActivity() == null) {
                return;
            }
            getActivity().finish();
        } else if (v.getId() == R.id.close_button_write_finish) {
            if (getActivity() == null) {
                return;
            }
            getActivity().finish();
        } else if (v.getId() == R.id.exit_pre_purchase_wait_write) {
            if (getActivity() == null) {
                return;
            }
            getActivity().finish();
        } else if(v.getId() == R.id.action_print) {
            CardWriteContainerFragment parentFragment = (CardWriteContainerFragment) getParentFragment();
           if (parentFragment != null) {
               parentFragment.observePrintReceipts();
           }
       }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments are read here, before onCreateView, because getLayoutResId needs writeType
            // to choose the layout.
            writeType = getArguments().getInt("writeType");
            result = getArguments().getInt("result");
        } else {
            Log.w("WritingNestedFragment", "onCreate:getArguments() == null");
        }

        if (getContext() != null) {
            errorMessages = RavKavParser.getErrorMessages(getContext(), true);
        } else {
            Log.w("WritingNestedFragment", "onCreate:getContext() == null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        views = new WritingViews(view, this);

        // Only some layouts contain the print button; where it exists it is shown and clickable on
        // a POS device and hidden otherwise.
        if (views.printButton != null) {
            if (HORavKavSdk.getInstance().getRepository().isPosDevice()) {
                views.printButton.setVisibility(View.VISIBLE);
                views.printButton.setOnClickListener(this);
            } else {
                views.printButton.setVisibility(View.GONE);
            }
        }

        setupProgressAnimator();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The animator's listeners are removed and it is cancelled so no animation callback or
        // setProgressText update runs against a destroyed view.
        views = null;
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
        }
        progressAnimator = null;
    }

    @Override
    public void onHODialogButtonClicked(String tag, int buttonClicked) {
        // The confirmation dialog follows only when the refund dialog reports button value 2;
        // other buttons just dismiss it.
        if ("cancelContractDialog".equals(tag)) {
            if (buttonClicked == 2) {
                showCancelConfirmedDialog();
            }
        } else if ("cancelContractConfirmedDialog".equals(tag)) {
            // Any button on the confirmed dialog logs the cancel event, reports ABORTED_BY_USER as
            // the charging status, and closes the activity.
            Placeholder placeholder = new Placeholder("Charge now Cancel contract");
            placeholder.setEnabled(true);
            HORavKavSdk.getInstance().getRepository().logEvent(placeholder);

            HORavKavSdk.getInstance().getRepository().sendChargingStatus(ChargingStatusRequestBody.ChargingStatus.ABORTED_BY_USER.getCode(), null);
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    public void onWriteStateChanged(int state) {

    }

    /**
     * Called by the animator via reflection on the property name, which is why it is kept from
     * shrinking; for example 0.05 displays "5%" and 0.9 displays "90%".
     */
    @Keep
    public void setProgressText(float value) {
        if (views == null || views.progressText == null) {
            return;
        }

        views.progressText.setText(String.format(Locale.ENGLISH, "%.0f%%", value * 100));
    }

    public void animateScaleIn(AnimatorListenerAdapter anim){
        if (progressAnimator != null) {
            // end() jumps the current run to its final value before the listeners are swapped, so
            // the caller's listener only hears this 200 ms run from 90% to 100%.
            progressAnimator.end();
            progressAnimator.removeAllListeners();
            progressAnimator.addListener(anim);
            progressAnimator.setFloatValues(0.9f, 1);
            progressAnimator.setDuration(200L);
            progressAnimator.start();
        }
    }

    /**
     * Animates toward 90% of the target; for example target 0.5 ends at "45%". Nothing happens
     * when the screen has no animator.
     */
    public void animateScaleTo(AnimatorListenerAdapter anim, float target) {
        if (progressAnimator == null) {
            return;
        }
        progressAnimator.end();
        progressAnimator.removeAllListeners();
        progressAnimator.addListener(anim);
        progressAnimator.setFloatValues(0.9f * target);
        progressAnimator.setDuration(200L);
        progressAnimator.start();
    }

    @Override
    public boolean isAvailable() {
        // Every call shows the cancel-and-refund dialog and reports true.
        showCancelRefundDialog();

        return true;
    }

    /**
     * Shows the stored value read from the card, on screens that have a balance line.
     */
    public void setBalance(int balance) {
        if (views != null && views.balanceText != null) {
            views.balanceText.setText(RavKavParser.formatAmount(getContext(), balance));
        }
    }

    /**
     * Every field may be null, because each writeType inflates a different layout and not all of
     * them contain every view.
     */
    private static class WritingViews {

        private final TextView progressText;

        private final TextView errorTitle;

        private final TextView errorText;

        private final TextView errorCode;

        private final TextView balanceText;

        private final View retryButton;

        /**
         * Not wired here; onCreateView decides visibility and the listener based on whether the
         * device is a POS device.
         */
        private View printButton;

        WritingViews(View view, View.OnClickListener listener) {
            retryButton = view.findViewById(R.id.retry_button);
            progressText = (TextView) view.findViewById(R.id.progressText);
            errorTitle = (TextView) view.findViewById(R.id.rk_write_error_title);
            errorText = (TextView) view.findViewById(R.id.error_text);
            errorCode = (TextView) view.findViewById(R.id.error_code);
            balanceText = (TextView) view.findViewById(R.id.balance);
            printButton = view.findViewById(R.id.action_print);

            // The listener is attached only to action views that exist in the inflated layout;
            // onClick dispatches on their ids.
            if (retryButton != null) {
                retryButton.setOnClickListener(listener);
            }

            View cancelRefundAction = view.findViewById(R.id.cancelAndRefundAction);
            if (cancelRefundAction != null) {
                cancelRefundAction.setOnClickListener(listener);
            }

            View cancelRefundActionNoRetry = view.findViewById(R.id.cancelAndRefundActionNoRetry);
            if (cancelRefundActionNoRetry != null) {
                cancelRefundActionNoRetry.setOnClickListener(listener);
            }

            View closeButtonWriteFinish = view.findViewById(R.id.close_button_write_finish);
            if (closeButtonWriteFinish != null) {
                closeButtonWriteFinish.setOnClickListener(listener);
            }

            View exitPrePurchaseWrite = view.findViewById(R.id.exit_pre_purchase_wait_write);
            if(exitPrePurchaseWrite != null) {
                exitPrePurchaseWrite.setOnClickListener(listener);
            }
        }
    }
}
