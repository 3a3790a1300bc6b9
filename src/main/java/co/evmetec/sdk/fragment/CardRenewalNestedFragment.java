/*
 * Shows one stage of a card renewal write as a nested fragment, choosing its layout from the
 * writeType argument read in onCreate. onCreateView inflates that layout, wires the exit and retry
 * buttons through ViewHolder and, for the writing stage, starts an animator that drives the
 * percentage label through the progressText property. A parent then calls animateIn or
 * animateProgressScale to move the label on and hear when the run ends. Both calls do nothing
 * unless that animator exists.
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

import co.evmetec.sdk.R;

import java.util.Locale;

public class CardRenewalNestedFragment extends Fragment implements View.OnClickListener {

    private int writeType;

    private ViewHolder viewHolder;
    private ObjectAnimator progressAnimator;

    private float progressText;

    /**
     * Maps writeType to a layout: 1 waiting, 2 writing, 4 error without retry, 5 finished. Any
     * other value, including 3, yields 0.
     */
    @LayoutRes
    private int getLayoutRes() {
        switch (writeType) {
            case 1:
                return R.layout.rk_card_renewal_waiting;
            case 2:
                return R.layout.rk_card_renewal_writing;
            case 4:
                return R.layout.rk_card_renewal_error_no_retry;
            case 5:
                return R.layout.rk_card_renewal_finish;
        }
        return 0;
    }

    /**
     * writeType travels in the arguments bundle, which the framework restores when it recreates
     * the fragment, and onCreate reads it back from there.
     */
    public static CardRenewalNestedFragment newInstance(int writeType) {
        final CardRenewalNestedFragment fragment = new CardRenewalNestedFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("writeType", writeType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as newInstance but also puts a result entry into the arguments.
     */
    public static CardRenewalNestedFragment newInstanceWithResult(int writeType, int result) {
        final CardRenewalNestedFragment fragment = new CardRenewalNestedFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("writeType", writeType);
        bundle.putInt("result", result);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Only the writing layout, and only when it contains a cardImage view, gets an animator.
     * ObjectAnimator calls setProgressText by name and moves the label from 0% to 5% over 3 s.
     * Every other stage leaves progressAnimator null, which makes both animate methods no-ops.
     */
    private void startProgressAnimation() {
        if (writeType == 2 && viewHolder.cardImage != null) {
            progressAnimator = ObjectAnimator.ofFloat(this, "progressText", 0, 0.05f);
            progressAnimator.setDuration(3000);
            progressAnimator.start();
        }
    }

    private void prepareViews() {
    }

    /**
     * No-op unless startProgressAnimation created the animator. end() jumps to the current end
     * value first. Listeners from earlier calls are removed, so only the given listener is
     * attached for this run. Then runs 90%→100% in 200 ms.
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
     * Moves the label toward 90% of scale, starting from wherever end() left it. Only the given
     * listener is attached for this 200 ms run.
     */
    public void animateProgressScale(AnimatorListenerAdapter listenerAdapter, float scale) {
        if (progressAnimator == null) return;
        // An idle animator still notifies its listeners when end() is called, so stale ones are
        // dropped first. A running one lets them see the current run end before they are replaced.
        if (!progressAnimator.isRunning()) progressAnimator.removeAllListeners();
        progressAnimator.end();
        progressAnimator.removeAllListeners();
        progressAnimator.addListener(listenerAdapter);
        // With a single value, ObjectAnimator takes the start from getProgressText. For example,
        // after the 0→5% run ends and scale is 0.5, the label runs from 5% to 45%.
        progressAnimator.setFloatValues(0.9f * scale);
        progressAnimator.setDuration(200);
        progressAnimator.start();
    }

    @Keep // Used for reflection in startProgressAnimation()
    public void setProgressText(float progress) {
        this.progressText = progress;
        if (viewHolder != null && viewHolder.progressText != null) {
            viewHolder.progressText.setText(String.format(Locale.ENGLISH, "%.0f%%", progress * 100));
        }
    }

    @Keep // Used for reflection in startProgressAnimation()
    public float getProgressText() {
        return progressText;
    }

    @Override
    public void onClick(View v) {
        // Only the exit button acts here. The retry button is wired to this listener too, but its
        // clicks match no branch.
        if (v.getId() == R.id.exit_button) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            writeType = getArguments().getInt("writeType");
            getArguments().getInt("result");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getLayoutRes depends on writeType, which onCreate has already set.
        final View layout = inflater.inflate(getLayoutRes(), container, false);
        viewHolder = new ViewHolder(layout, this);
        prepareViews();
        startProgressAnimation();
        return layout;
    }

    private static class ViewHolder {
        private final View retryButton;
        private TextView progressText;
        private final View cardImage;

        /**
         * Buttons missing from the chosen layout are skipped, so one holder serves every stage.
         * cardImage and progressText stay null where the layout lacks them.
         */
        ViewHolder(View layout, View.OnClickListener onClickListener) {
            retryButton = layout.findViewById(R.id.retry_button);
            progressText = (TextView) layout.findViewById(R.id.progressText);
            cardImage = layout.findViewById(R.id.cardImage);
            if (retryButton != null) retryButton.setOnClickListener(onClickListener);
            if (layout.findViewById(R.id.exit_button) != null) {
                layout.findViewById(R.id.exit_button).setOnClickListener(onClickListener);
            }
        }
    }
}
