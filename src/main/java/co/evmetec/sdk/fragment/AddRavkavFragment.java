/*
 * Lets the user type a Rav-Kav number, normalizes and length-checks it, then asks the SDK
 * repository whether that number can be added. When the lookup state comes back active, the number
 * is kept in pendingNumber and the prepaid contracts from PrepaidViewModel are observed. When an
 * entry whose key matches appears, it becomes the selected card and the fragment's container is
 * replaced by ChooseProfileFragment on the back stack. An inactive state shows an error dialog
 * instead, with its own title and message for count 45. While the fragment is resumed, any edit of
 * the number hides the error label again.
 */
package co.evmetec.sdk.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.database.entities.KeyValue;
import co.evmetec.sdk.repository.CountedState;
import co.evmetec.sdk.repository.StringWrapper;
import co.evmetec.sdk.stub.Placeholder;
import co.evmetec.sdk.ui.hoponui.DialogBuilder;
import co.evmetec.sdk.viewmodel.PrepaidViewModel;

import java.util.List;

public class AddRavkavFragment extends Fragment
        implements View.OnClickListener, TextWatcher, DialogBuilder.BlockedCardCallback {
    private Views views;
    private String pendingNumber;

    private void validateAndLookup() {
        views.errorText.setVisibility(View.INVISIBLE);
        // Strips every non-digit, then leading zeros while keeping one digit: "00-1234 5678"
        // becomes "0012345678" and then "12345678", and "000" becomes "0" because the lookahead
        // stops the match before the last zero.
        String number = views.numberEdit.getText().toString()
                .replaceAll("\\D+", "")
                .replaceFirst("^0+(?!$)", "");

        // Length is checked after normalization, so only 8 to 12 significant digits pass, and
        // stripped separators or leading zeros never count.
        if (number.length() < 8) {
            views.errorText.setText(R.string.rk_add_card_fail_error_8_digits);
            views.errorText.setVisibility(View.VISIBLE);
        } else if (number.length() > 12) {
            views.errorText.setText(R.string.rk_add_card_fail_error_12_digits);
            views.errorText.setVisibility(View.VISIBLE);
        } else {
            if (getActivity() != null) {
                views.progress.setVisibility(View.VISIBLE);
                // Each click that passes validation calls checkRavkavNumber again and observes the
                // result with the fragment as owner, passing along the normalized number captured
                // here.
                HORavKavSdk.getInstance().getRepository().checkRavkavNumber(number).observe(AddRavkavFragment.this, state ->
                        onCardLookupResult(number, state)
                );
            }
        }
    }

    private void onCardLookupResult(String number, CountedState state) {
        views.progress.setVisibility(View.GONE);
        // A null state only hides the progress view and leaves the screen otherwise unchanged.
        if (state != null) {
            if (state.active) {
                HORavKavSdk.getInstance().getRepository().logEvent(new Placeholder("Adding Rav-Kav", number));
                // pendingNumber must be set before observePrepaidCards, because
                // onPrepaidCardsLoaded compares each entry against it.
                pendingNumber = number;
                observePrepaidCards();
            } else {
                DialogBuilder.AlertDialogBuilder alertDialogBuilder;
                // Count 45 selects the "already exists" texts; any other count is formatted into
                // the generic error message.
                if (state.count == 45) {
                    HORavKavSdk.getInstance().getRepository().logEvent(new StringWrapper("error add ravkav already exist"));
                    alertDialogBuilder = new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                            .setTitle(R.string.server_alert_dialog_error_ravkav_exists_title)
                            .setMessage(R.string.server_alert_dialog_error_ravkav_exists_message);
                } else {
                    HORavKavSdk.getInstance().getRepository().logEvent(new StringWrapper("error add ravkav"));
                    alertDialogBuilder = new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                            .setTitle(R.string.server_alert_dialog_error_without_retry_title)
                            .setMessage(getString(R.string.server_alert_dialog_error_without_retry_message, state.count));
                }
                // Both branches share the OK button and the dialog tag addRavkavError, with this
                // fragment passed as the callback.
                alertDialogBuilder
                        .setPositiveButton(R.string.server_alert_dialog_error_without_retry_ok)
                        .show(getFragmentManager(), "addRavkavError", this);
            }
        }

    }

    private void onPrepaidCardsLoaded(List<KeyValue> prepaidCards) {
        // A null or empty list does nothing. The loop has no break, so every entry whose key
        // equals pendingNumber sets the selection and commits its own transaction.
        if (prepaidCards != null && prepaidCards.size() > 0) {
            for (KeyValue keyValue : prepaidCards) {
                if (pendingNumber.equals(keyValue.first)) {
                    HORavKavSdk.getInstance().getRepository().setSelectedCard(keyValue);
                    // The parent's id is used as the replace container, so this fragment's root
                    // view must sit directly in the ViewGroup that hosts it.
                    ViewParent parent = getView().getParent();
                    int parentId = ((ViewGroup) parent).getId();
                    getFragmentManager().beginTransaction()
                            .addToBackStack("prePaidMain")
                            .replace(parentId, ChooseProfileFragment.newInstance())
                            .commit();
                }
            }
        }
    }

    private void hideKeyboard() {
        // The keyboard is hidden only when some view in the activity has focus.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static AddRavkavFragment newInstance() {
        Bundle args = new Bundle();
        AddRavkavFragment fragment = new AddRavkavFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The ViewModel is scoped to this fragment, and the observer is owned by the fragment, not its
     * view.
     */
    private void observePrepaidCards() {
        ViewModelProviders.of(this).get(PrepaidViewModel.class).getPrepaidContracts().observe(AddRavkavFragment.this, prepaidCards ->
                onPrepaidCardsLoaded(prepaidCards)
        );
    }

    // TextWatcher
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any edit clears a previous validation error; the label is set again only on the next
        // click.
        views.errorText.setVisibility(View.INVISIBLE);
    }

    // OnClickListener
    @Override
    public void onClick(View v) {
        // Validation and the lookup request start before the keyboard is hidden.
        if (v.getId() == R.id.addRavkavAction) {
            validateAndLookup();
            hideKeyboard();
        }
    }

    // Fragment
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rk_pre_order_add_card, container, false);
        view.findViewById(R.id.addRavkavAction).setOnClickListener(this);

        views = new Views(view);

        if (getActivity() != null) {
            getActivity().setTitle(R.string.add_rav_kav_title);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watcher is added here and removed in onPause, so it is attached only while the
        // fragment is resumed and never twice.
        views.numberEdit.addTextChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        views.numberEdit.removeTextChangedListener(this);
    }

    // BlockedCardCallback
    @Override
    public void onHODialogButtonClicked(String dialogTag, int buttonId) {
        // not implemented
    }

    /**
     * Holds the three views found in the inflated layout; a new holder replaces the old one on
     * each onCreateView.
     */
    static class Views {
        EditText numberEdit;
        TextView errorText;
        View progress;
        Views(View v) {
            numberEdit = v.findViewById(R.id.ravkavNumberEdit);
            errorText = v.findViewById(R.id.ravkavNumberEditError);
            progress = v.findViewById(R.id.progress);
        }
    }
}
