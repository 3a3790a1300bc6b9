/*
 * Shows a screen with an animated image and a button. Tapping the button asks the SDK repository
 * to open a card transaction, then moves to the card-write screen or shows an error dialog. The
 * progress view is visible while the repository's LiveData is pending and is hidden when a result
 * arrives. A true result replaces this fragment with CardWriteContainerFragment, false shows an
 * alert whose button 1 pops the back stack, and null only logs a warning. The action bar is hidden
 * when the view is created.
 */
package co.evmetec.sdk.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.ui.hoponui.DialogBuilder;

import com.bumptech.glide.Glide;

public class LoadingFragment extends Fragment implements View.OnClickListener, DialogBuilder.BlockedCardCallback {
    private static final String TAG = "s";
    private View progressView;

    public LoadingFragment() {
        super();
    }

    public static LoadingFragment newInstance() {
        Bundle bundle = new Bundle();
        final LoadingFragment fragment = new LoadingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void observeCardWrite() {
        // Shows the progress view before subscribing. It stays visible until onWriteResult runs.
        progressView.setVisibility(View.VISIBLE);
        HORavKavSdk.getInstance().getRepository().openRavkavTransaction()
                .observe(this, this::onWriteResult);
    }

    private void onWriteResult(Boolean aBoolean) {
        // Hides the progress view for every result, including null, so a null result leaves the
        // screen idle with only a warning logged.
        progressView.setVisibility(View.GONE);
        if (aBoolean != null) {
            if (aBoolean) {
                openCardWriteFragment();
            } else {
                showErrorDialog();
            }
        } else {
            Log.w(TAG, "openRavkavTransaction aBoolean == null");
        }
    }

    private void showErrorDialog() {
        new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                .setTitle(R.string.rk_redirecting_to_card_write_title_error)
                .setMessage(getString(R.string.rk_redirecting_to_card_write_message_error))
                .setPositiveButton(R.string.rk_redirecting_to_card_write_positive_button_error)
                .show(getFragmentManager(), "DialogErrorAlert", this);
    }

    @Override
    public void onHODialogButtonClicked(String dialogTag, int buttonClicked) {
        // Only buttonClicked value 1 on the "DialogErrorAlert" tag leaves the screen. The null
        // check skips the pop when the fragment is no longer attached and has no fragment manager.
        if ("DialogErrorAlert".equals(dialogTag) && buttonClicked == 1) {
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        }
    }

    public void openCardWriteFragment() {

        // commitAllowingStateLoss lets the replace go through even if the result arrives after the
        // activity has saved its state. The transaction is tagged "cardWriteFragment" and is not
        // added to the back stack.
        getFragmentManager().beginTransaction()
                .replace(R.id.main_content_fragment, CardWriteContainerFragment.newEmptyInstance(), "cardWriteFragment")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.goToChargingAction) {
            observeCardWrite();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "LoadingFragment:onCreate");
        if (getArguments() != null) {
            getArguments().getString("customerId");
            Double.valueOf(getArguments().getDouble("amount"));
            getArguments().getString("contract_description");
            getArguments().getString("ravkav_number");
            Integer.valueOf(getArguments().getInt("RKContractId"));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.loading_fragment, container, false);
        progressView = view.findViewById(R.id.progress);
        View go = view.findViewById(R.id.goToChargingAction);
        go.setOnClickListener(this);
        ImageView imgGifSuccess = (ImageView) view.findViewById(R.id.img_gif_success_bus);
        // The image view may be absent from the layout, so Glide loads the animation only when the
        // view exists.
        if (imgGifSuccess != null) {
            Glide.with(getActivity())
                    .load(R.drawable.ic_gif_pre_paid_finish_successful)
                    .centerCrop()
                    .into(imgGifSuccess);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the destroyed view's progress indicator is no longer held by the fragment.
        progressView = null;
    }
}
