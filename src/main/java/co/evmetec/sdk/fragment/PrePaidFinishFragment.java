/*
 * Shows the outcome of a prepaid order and lets the user leave the flow. On first creation,
 * onActivityCreated calls loadStatus, which shows a spinner and observes the repository's prepaid
 * status. onStatusChanged hides the spinner, marks success when the status is pending, keeps the
 * status count as serverError and calls showResult. showResult inflates either the success layout
 * or the error layout into a ViewStub. The done button opens the prepaid map on success and
 * finishes the host activity otherwise.
 */
package co.evmetec.sdk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.activity.PrePaidMapActivity;
import co.evmetec.sdk.repository.RouteState;
import co.evmetec.sdk.ui.common.CurrencyFormatter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.math.BigDecimal;

public class PrePaidFinishFragment extends Fragment implements View.OnClickListener {

    private ViewStub finishStub;
    private View progressView;

    /**
     * True only when the fragment is created without saved state. It is cleared once loading
     * starts, so the status is requested once per creation.
     */
    private boolean shouldLoad;
    private boolean successful;

    private Double amount;
    private int serverError;
    private static final String TAG = "l0";

    public PrePaidFinishFragment() {
        super();
    }

    private void onStatusChanged(RouteState status) {
        progressView.setVisibility(View.GONE);
        if (status == null) {
            return;
        }
        // A non-pending status leaves successful as it was; only the serverError value changes.
        if (status.pending) {
            successful = true;
        }

        serverError = status.count;
        showResult();
    }

    private void onDoneClicked() {

        if (successful) {
            Intent intent = new Intent(getActivity(), PrePaidMapActivity.class);
            // With CLEAR_TOP, any activities above an existing PrePaidMapActivity in the task are
            // finished, so the user lands back on the map rather than on this flow.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }


    private String formatAmount() {
        // A null amount yields an empty string, so the error text can still be formatted.
        if (amount == null) {
            Log.w(TAG, "amount == null");
            return "";
        }
        // Dividing the Double by 100 keeps the fraction: 1250 agorot becomes 12.5, which
        // CurrencyFormatter renders in ILS.
        return CurrencyFormatter.format(new BigDecimal(amount / 100), "ILS");
    }

    /**
     * The Bundle holds only the amount paid (agorot), so isSuccessful and serverError read as false
     * and 0 in onCreate.
     */
    public static PrePaidFinishFragment newInstance(double amount) {

        Bundle bundle = new Bundle();
        bundle.putDouble("amount", amount);

        PrePaidFinishFragment fragment = new PrePaidFinishFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    public void loadStatus() {
        progressView.setVisibility(View.VISIBLE);
        // The fragment is the lifecycle owner, so each call adds an observer that lasts as long as
        // the fragment. onActivityCreated makes this call only once per creation.
        HORavKavSdk.getInstance().getRepository().getPrePaidStatus().observe(this, this::onStatusChanged);
    }

    public void showResult() {
        View rootView = null;
        if (successful) {
            // A ViewStub can be inflated only once, so showResult must run at most once per
            // created view.
            finishStub.setLayoutResource(R.layout.rk_pre_paid_finish_successful);
            rootView = finishStub.inflate();

            ImageView busGif = rootView.findViewById(R.id.img_gif_success_bus);
            if (busGif != null) {
                ((RequestBuilder) Glide.with(getActivity()).load(R.drawable.ic_gif_pre_paid_finish_successful)
                        .centerCrop()).into(busGif);
            }
        } else {
            finishStub.setLayoutResource(R.layout.rk_pre_paid_finish_error);
            rootView = finishStub.inflate();

            Button btn_done = rootView.findViewById(R.id.rk_pre_paid_finish_action_done);
            TextView textViewErrorTitle = rootView.findViewById(R.id.error_text);
            // 46: the pre-order already exists
            if (serverError == 46) {
                textViewErrorTitle.setText(getString(R.string.rk_pay_box_pre_oreder_already_exists, formatAmount()));
                btn_done.setText(getString(R.string.rk_pay_box_pre_oreder_already_exists_ok_button));
            } else {
                textViewErrorTitle.setText(getString(R.string.rk_pre_paid_finish_error_title_format, formatAmount()));
            }
        }
        // Both layouts use the same done-button id, so one click listener covers either result.
        rootView.findViewById(R.id.rk_pre_paid_finish_action_done).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // After a restore, shouldLoad stays false, so neither the status request nor showResult
        // runs from here.
        if (shouldLoad) {
            loadStatus();
            shouldLoad = false;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.rk_pre_paid_finish_action_done) {
            onDoneClicked();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            shouldLoad = true;
        }

        if (getArguments() != null) {
            successful = getArguments().getBoolean("isSuccessful");
            amount = getArguments().getDouble("amount");
            serverError = getArguments().getInt("serverError");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rk_pre_paid_finish, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        progressView = view.findViewById(R.id.progress);
        // The spinner starts hidden and appears only when loadStatus runs.
        progressView.setVisibility(View.GONE);

        finishStub = view.findViewById(R.id.finish_stub);

        return view;
    }

}
