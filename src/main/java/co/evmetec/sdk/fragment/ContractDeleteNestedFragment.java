/*
 * Shows one stage of a contract deletion write. The layout comes from the writeType argument and,
 * for the finished stage, from the current entitlement's payment method. onCreateView inflates it,
 * shows the print button only on POS devices, fills the error code label and, for the writing
 * stage, starts a progress animator that the parent advances through animateIn or
 * animateProgressScale. Button clicks either close the activity or call back into the parent to
 * retry the write or subscribe to card events. For those callbacks the parent must be a
 * ContractDeleteFragment.
 */
package co.evmetec.sdk.fragment;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;

import java.util.Locale;

public class ContractDeleteNestedFragment extends Fragment implements View.OnClickListener {

    private int writeType;
    private int errorCode;
    private ViewHolder viewHolder;
    private ObjectAnimator progressAnimator;

    private float progressText;

    public void onWriteStatusChanged(int writeStatus) {
    }

    @LayoutRes
    private int getLayoutRes() {
        // 1 is waiting, 2 writing, 3 error with retry, 4 error without retry and 5 finished. Any
        // other value yields 0.
        switch (writeType) {
            case 1:
                return R.layout.rk_delete_contract_waiting;
            case 2:
                return R.layout.rk_delete_contract_writing;
            case 3:
                return R.layout.rk_delete_contract_error_with_retry;
            case 4:
                return R.layout.rk_delete_contract_error_no_retry;
            case 5:
                // The finished layout depends on state held by the SDK singleton at inflation
                // time. A paymentMethod of 1 picks the cash variant and any other value picks the
                // credit one.
                final HORavKavSdk sdk = HORavKavSdk.getInstance();
                return  (sdk.getRepository().getEntitlement().paymentMethod == 1)?R.layout.rk_delete_contract_finish_cash:R.layout.rk_delete_contract_finish_credit;
        }
        return 0;
    }

    /**
     * The result is shown as the error code wherever the layout has an error_code view.
     * newInstance leaves it out, so errorCode then reads as 0.
     */
    public static ContractDeleteNestedFragment newInstanceWithResult(int writeType, int result) {
        final ContractDeleteNestedFragment fragment = new ContractDeleteNestedFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("writeType", writeType);
        bundle.putInt("result", result);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static ContractDeleteNestedFragment newInstance(int writeType) {
        final ContractDeleteNestedFragment fragment = new ContractDeleteNestedFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("writeType", writeType);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Unlike renewal, the guard here is the progressText label. Outside the writing stage, or
     * without that label, progressAnimator stays null and both animate methods do nothing.
     * Otherwise the label runs from 0% to 5% over 3 s through setProgressText.
     */
    private void startProgressAnimation() {
        if (writeType == 2 && viewHolder.progressText != null) {
            progressAnimator = ObjectAnimator.ofFloat(this, "progressText", 0, 0.05f);
            progressAnimator.setDuration(3000);
            progressAnimator.start();
        }
    }

    /**
     * Layouts without an error_code view are left untouched. An errorCode of 0 is still formatted
     * when the view exists.
     */
    private void showErrorCode() {
        if (viewHolder.errorCode != null) {
            viewHolder.errorCode.setText(getString(R.string.rk_write_error_code_format, errorCode));
        }
    }

    /**
     * Same sequence as in renewal: finish the current run, replace earlier listeners with this one,
     * then run 90%→100% over 200 ms.
     */
    public void animateIn(AnimatorListenerAdapter listenerAdapter) {
        if (progressAnimator != null) {
            if (!progressAnimator.isRunning()) progressAnimator.removeAllListeners();
            progressAnimator.end();
            progressAnimator.removeAllListeners();
            progressAnimator.addListener(listenerAdapter);
            progressAnimator.setFloatValues(0.9f, 1f);
            progressAnimator.setDuration(200);
            progressAnimator.start();
        }
    }

    /**
     * Same steps as animateIn, but with one target value of 0.9 × scale, so ObjectAnimator starts
     * from getProgressText. For example, scale 0.8 after the 0→5% run ends moves the label from 5%
     * to 72% over 200 ms.
     */
    public void animateProgressScale(AnimatorListenerAdapter listenerAdapter, float scale) {
        if (progressAnimator == null) return;
        // An idle animator still notifies its listeners when end() is called, so old ones are
        // dropped first. A running one lets them see the current run end before they are replaced.
        if (!progressAnimator.isRunning()) progressAnimator.removeAllListeners();
        progressAnimator.end();
        progressAnimator.removeAllListeners();
        progressAnimator.addListener(listenerAdapter);
        progressAnimator.setFloatValues(0.9f * scale);
        progressAnimator.setDuration(200);
        progressAnimator.start();
    }

    @Keep // Used for reflection in startProgressAnimation()
    public void setProgressText(float progress) {
        this.progressText = progress;
        if (viewHolder != null && viewHolder.progressText != null) {
            // For example, 0.72 × 100 formatted with no decimals and English digits gives "72%".
            viewHolder.progressText.setText(String.format(Locale.ENGLISH, "%.0f%%", progress * 100));
        }
    }

    @Keep // Used for reflection in startProgressAnimation()
    public float getProgressText() {
        return progressText;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.exit_button) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (v.getId() == R.id.retry_button) {
            // getParentFragment is cast without a check, so this fragment must be nested in a
            // ContractDeleteFragment. A null parent is ignored.
            final ContractDeleteFragment fragment = (ContractDeleteFragment) getParentFragment();
            if (fragment != null) {
                fragment.retryWrite();
            }
        } else if (v.getId() == R.id.action_print) {
            // The print button gets this listener only on POS devices, in onCreateView.
            final ContractDeleteFragment fragment = (ContractDeleteFragment) getParentFragment();
            if (fragment != null) {
                fragment.subscribeCardEvents();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            writeType = getArguments().getInt("writeType");
            // "result" defaults to 0 when the fragment was built by newInstance.
            errorCode = getArguments().getInt("result");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View layout = inflater.inflate(getLayoutRes(), container, false);
        viewHolder = new ViewHolder(layout, this);

        // Other devices hide the button with GONE so it takes no space. Nothing happens for
        // layouts without an action_print view.
        if (viewHolder.printButton != null) {
            final HORavKavSdk sdk = HORavKavSdk.getInstance();
            if (sdk.getRepository().isPosDevice()) {
                viewHolder.printButton.setVisibility(View.VISIBLE);
                viewHolder.printButton.setOnClickListener(this);
            } else {
                viewHolder.printButton.setVisibility(View.GONE);
            }
        }

        // Both calls read views from viewHolder, so they must come after it is created.
        showErrorCode();
        startProgressAnimation();
        return layout;
    }

    private static class ViewHolder {
        private final View retryButton;
        private TextView progressText;
        private TextView errorCode;
        private View printButton;


        /**
         * Only retry and exit are wired here; the print button is wired in onCreateView depending
         * on the device. Views missing from the chosen layout stay null.
         */
        ViewHolder(View layout, View.OnClickListener onClickListener) {
            retryButton = layout.findViewById(R.id.retry_button);
            TextView errorTitle = (TextView) layout.findViewById(R.id.rk_write_error_title);
            progressText = (TextView) layout.findViewById(R.id.progressText);
            TextView errorText = (TextView) layout.findViewById(R.id.error_text);
            errorCode = (TextView) layout.findViewById(R.id.error_code);
            printButton = layout.findViewById(R.id.action_print);

            if (retryButton != null) retryButton.setOnClickListener(onClickListener);
            if (layout.findViewById(R.id.exit_button) != null)
                layout.findViewById(R.id.exit_button).setOnClickListener(onClickListener);
        }
    }
}
