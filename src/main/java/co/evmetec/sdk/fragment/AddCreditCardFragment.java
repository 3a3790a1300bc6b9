/*
 * Collects card holder, card number, expiry, CVV and email input, checks each field as it is
 * typed, and submits the card through the SDK repository. onCreate creates the CardDetails model,
 * onCreateView builds the CardFormViews holder, and onActivityCreated then creates the expiry
 * dialog and attaches the watchers. The order matters because the watchers and listeners read both
 * views and expiryDialog. Each CardInputValidator writes a validated value, or null, into the
 * shared card. It then re-evaluates card.isComplete() to enable or disable the submit button.
 * Submission disables the button until onAddCardResult restores it and either closes the screen or
 * shows an error dialog.
 */
package co.evmetec.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.repository.CardDetails;
import co.evmetec.sdk.repository.StatusInfo;
import co.evmetec.sdk.ui.hoponui.ExpiryDatePickerDialog;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AddCreditCardFragment extends Fragment implements TextView.OnEditorActionListener, View.OnClickListener, ExpiryDatePickerDialog.DateSetCallback {

    private CardFormViews views;

    private CardDetails card;
    private ExpiryDatePickerDialog expiryDialog;
    private Calendar calendar;

    /**
     * Builds the picker once and seeds it with today's year, month and day; it is reused on every
     * open, so the picker keeps its last selection.
     */
    private void initExpiryDialog() {
        this.expiryDialog = new ExpiryDatePickerDialog(
                getActivity(),
                R.style.CustomDialogTheme,
                this, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        this.expiryDialog.setTitle(R.string.payment_exp_date);
    }

    /**
     * Restores the submit button and its click listener that submitCard removed, before any early
     * return, so a null result still leaves the form usable.
     */
    private void onAddCardResult(StatusInfo addCreditCardResult) {
        views.progressBar.setVisibility(View.GONE);
        views.submitButton.setEnabled(true);
        views.submitButton.setOnClickListener(this);

        if (addCreditCardResult == null) {
            Log.w("AddCreditCardFragment", "onConfirmationSelected addCreditCardResult == null");
            return;
        }
        // On success the screen closes through the activity's back handling; the null check covers
        // a result that arrives after the fragment has detached.
        if (addCreditCardResult.ok) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else {
            // Only status 2 and status 1 produce a dialog; any other failure status just leaves
            // the form re-enabled with no message.
            switch (addCreditCardResult.getStatus()) {
                // failed with a result code
                case 2:
                    // Result code 22 or 26 picks a specific message; any other code, or a null
                    // code, falls back to the generic invalid-card text.
                    int errorTextResId = R.string.payment_card_not_valid;
                    if (addCreditCardResult.getResultCode() != null) {
                        switch (addCreditCardResult.getResultCode()) {
                            case 22:
                                errorTextResId = R.string.payment_card_already_exists;
                                break;
                            case 26:
                                errorTextResId = R.string.payment_card_is_blocked;
                                break;
                            default:
                                errorTextResId = R.string.payment_card_not_valid;
                        }
                    }

                    String errorMessage = getString(errorTextResId);

                    AlertDialog failedDialog = new AlertDialog.Builder(getActivity()).create();
                    failedDialog.setTitle(R.string.payment_evmetec);
                    failedDialog.setMessage(errorMessage);
                    failedDialog.show();
                    break;
                // error with a message
                case 1:
                    // A null or empty server message is replaced by the generic invalid-card text,
                    // so the dialog is never blank.
                    String dialogText = addCreditCardResult.getMessage();
                    if (dialogText == null || dialogText.isEmpty()) {
                        dialogText = getString(R.string.payment_card_not_valid);
                    }
                    showErrorDialog(dialogText);
                    break;
            }
        }
    }

    private void showErrorDialog(String errorMessage) {
        AlertDialog errorDialog = new AlertDialog.Builder(getActivity()).create();
        errorDialog.setTitle(R.string.payment_evmetec);
        errorDialog.setMessage(errorMessage);
        errorDialog.show();
    }

    /**
     * Uses the window token of whichever view currently has focus; if nothing is focused, the
     * keyboard is left as it is.
     */
    private void hideKeyboard() {
        if (getActivity() == null) {
            Log.w("AddCreditCardFragment", "hideKeyboard getActivity() == null");
            return;
        }
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Guards against a submit arriving while the form is incomplete, for example from onClick when
     * the button state and the card have drifted apart.
     */
    private void submitCard() {
        if (!card.isComplete()) {
            Log.w("AddCreditCardFragment", "onConfirmationSelected !card.isCardValid()");
            return;
        }

        // The button is disabled and its listener removed so repeated taps cannot send the same
        // card twice while the request is in flight.
        views.submitButton.setEnabled(false);
        views.submitButton.setOnClickListener(null);
        views.progressBar.setVisibility(View.VISIBLE);
        // Observing with the fragment as lifecycle owner means onAddCardResult is delivered only
        // while the fragment is active.
        HORavKavSdk.getInstance().getRepository()
                .addCreditCard(this.card)
                .observe(this, this::onAddCardResult);
    }

    private void updateSubmitButton() {
        views.submitButton.setEnabled(card.isComplete());
    }

    /**
     * One validator per field, each keyed by its own view so afterTextChanged knows which field
     * changed; the expiry field opens the picker both on overlay tap and on focus.
     */
    private void bindTextWatchers() {
        views.firstNameInput.addTextChangedListener(new CardInputValidator(views.firstNameInput));
        views.lastNameInput.addTextChangedListener(new CardInputValidator(views.lastNameInput));
        views.cardNumberInput.addTextChangedListener(new CardInputValidator(views.cardNumberInput));
        views.cvvInput.addTextChangedListener(new CardInputValidator(views.cvvInput));
        views.emailInput.addTextChangedListener(new CardInputValidator(views.emailInput));
        views.emailInput.setOnEditorActionListener(this);
        views.expDateOverlayButton.setOnClickListener(this);
        views.expDateText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    expiryDialog.show();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // expiryDialog must exist before bindTextWatchers hooks up listeners that call show() on
        // it.
        initExpiryDialog();
        bindTextWatchers();
    }

    @Override
    public void onClick(View v) {
        // The card_io_button branch does nothing, so taps on that id are ignored.
        if (v.getId() == R.id.card_io_button) {
        } else if (v.getId() == R.id.credit_card_exp_date_overlay_button) {
            this.expiryDialog.show();
        } else if (v.getId() == R.id.confirmationButton) {
            // Submitting before hiding the keyboard means the keyboard is hidden even when
            // submitCard returns early for an incomplete card.
            submitCard();
            hideKeyboard();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The card model is created per fragment instance rather than per view, so entered values
        // survive view recreation until onDestroy clears it.
        card = new CardDetails();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getActivity() != null) {
            getActivity().setTitle(R.string.payment_add_new_card_title);
        }
        View view = inflater.inflate(R.layout.add_credit_card, container, false);
        views = new CardFormViews(view);
        // Only the submit listener is attached here; the remaining listeners are bound later in
        // bindTextWatchers.
        views.submitButton.setOnClickListener(this);
        return view;
    }

    /**
     * month is zero-based as delivered by DatePicker, so month 0 formats as "01" under MM/yy,
     * while the raw zero-based month is what setExpiry receives.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        String dateStr = new SimpleDateFormat("MM/yy", getResources().getConfiguration().locale).format(calendar.getTime());
        views.expDateText.setText(dateStr);
        card.setExpiry(month, year);
        updateSubmitButton();
        // Focus moves to CVV as the next field, and the keyboard is forced open after 300 ms. The
        // delay lets the dialog finish dismissing first, and the null-context check skips the call
        // if the fragment has detached meanwhile.
        views.cvvInput.requestFocus();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }, 300);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        card = null;
    }

    /**
     * The keyboard is hidden while the activity is still reachable, then the view holder is
     * dropped; validateEmail checks for that null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyboard();
        this.views = null;
    }

    /**
     * IME_ACTION_DONE is consumed even when the card is incomplete, so the keyboard's own default
     * action does not run; other actions fall through.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (card.isComplete()) {
                hideKeyboard();
                submitCard();
            }
            return true;
        }
        return false;
    }

    /**
     * Holds the form's views looked up once per inflated layout, so every other method reaches
     * them through views; the card_io_button lookup result is discarded.
     */
    private static class CardFormViews {
        private final View progressBar;
        private final EditText firstNameInput, lastNameInput;
        private final EditText cardNumberInput;
        private final TextView expDateText;
        private final EditText cvvInput;
        private final EditText emailInput;
        private final TextView submitButton;
        private final View expDateOverlayButton;
        private final TextInputLayout cardNumberLayout, emailLayout, firstNameLayout, lastNameLayout, cvvLayout;

        CardFormViews(View view) {
            progressBar = view.findViewById(R.id.progress);
            firstNameInput = (EditText) view.findViewById(R.id.first_name_input);
            lastNameInput = (EditText) view.findViewById(R.id.last_name_input);
            cardNumberInput = (EditText) view.findViewById(R.id.credit_card_number);
            expDateText = (TextView) view.findViewById(R.id.credit_card_exp_date);
            expDateOverlayButton = view.findViewById(R.id.credit_card_exp_date_overlay_button);
            cvvInput = (EditText) view.findViewById(R.id.cvv_number);
            emailInput = (EditText) view.findViewById(R.id.email);
            submitButton = (TextView) view.findViewById(R.id.confirmationButton);
            view.findViewById(R.id.card_io_button);
            cardNumberLayout = (TextInputLayout) view.findViewById(R.id.credit_card_number_input_layout);
            emailLayout = (TextInputLayout) view.findViewById(R.id.emailInputLayout);
            firstNameLayout = (TextInputLayout) view.findViewById(R.id.first_name_input_layout);
            lastNameLayout = (TextInputLayout) view.findViewById(R.id.last_name_input_layout);
            cvvLayout = (TextInputLayout) view.findViewById(R.id.cvv_number_input_layout);
        }
    }

    /**
     * One watcher per input field; it re-validates the whole field text on every change and
     * updates the matching card property and the submit button state.
     */
    private class CardInputValidator implements TextWatcher {
        private final View view;

        CardInputValidator(View view) {
            this.view = view;
        }

        private boolean validateCvv(String cvv) {
            try {
                // NumberFormat.parse(String) throws on an empty string, and any character other
                // than a digit is rejected. Length is checked separately: 3 or 4 characters pass.
                NumberFormat.getInstance().parse(cvv);
                // parse() accepts a leading numeric prefix, so "12a" or "-12" would not throw on
                // their own; the digit-only regex rejects them. For example "12" fails too-short,
                // "12345" fails too-long, and "123" passes.
                if (!cvv.matches("\\d+")) {
                    throw new ParseException(cvv, 0);
                }
            } catch (ParseException e) {
                views.cvvLayout.setError(getString(R.string.payment_input_error_number_only));
                return false;
            }
            if (cvv.length() < 3) {
                views.cvvLayout.setError(getString(R.string.payment_input_error_credit_card_cvv_too_shot));
                return false;
            } else if (cvv.length() > 4) {
                views.cvvLayout.setError(getString(R.string.payment_input_error_credit_card_cvv_too_long));
                return false;
            }
            views.cvvLayout.setErrorEnabled(false);
            return true;
        }

        /**
         * Whitespace is stripped before the length check, so a field holding only spaces, such as
         * "   ", counts as empty and shows the too-short error.
         */
        private boolean validateRequired(String field, TextInputLayout inputLayout) {
            if (field.replaceAll("\\s+", "").length() < 1) {
                inputLayout.setError(getString(R.string.payment_input_error_field_too_short));
                return false;
            } else {
                inputLayout.setErrorEnabled(false);
                return true;
            }
        }

        /**
         * Same digit-only check as the CVV, followed by a length range of 8 to 19 characters;
         * grouped input such as "4111 1111" fails as not number-only because of the space.
         */
        private boolean validateCardNumber(String number) {
            try {
                NumberFormat.getInstance().parse(number);
                if (!number.matches("\\d+")) {
                    throw new ParseException(number, 0);
                }
            } catch (ParseException e) {
                views.cardNumberLayout.setError(getString(R.string.payment_input_error_number_only));
                return false;
            }
            if (number.length() < 8) {
                views.cardNumberLayout.setError(getString(R.string.payment_input_error_credit_card_number_too_shot));
                return false;
            } else if (number.length() > 19) {
                views.cardNumberLayout.setError(getString(R.string.payment_input_error_credit_card_number_too_long));
                return false;
            }
            views.cardNumberLayout.setErrorEnabled(false);
            return true;
        }

        private boolean validateEmail(String input) {
            if (views == null) {
                return false;
            }
            if (input.contains("@") && input.contains(".")) {
                views.emailLayout.setErrorEnabled(false);
                return true;
            }
            views.emailLayout.setErrorEnabled(true);
            return false;
        }

        /**
         * A value that fails validation is stored as null, which makes card.isComplete() false
         * until the field is fixed, and the button is refreshed on every edit.
         */
        public void afterTextChanged(Editable s) {
            if (view.getId() == R.id.first_name_input) {
                card.setNumber(validateRequired(s.toString(), views.firstNameLayout) ? s.toString() : null);
            } else if (view.getId() == R.id.last_name_input) {
                card.setHolder(validateRequired(s.toString(), views.lastNameLayout) ? s.toString() : null);
            } else if (view.getId() == R.id.credit_card_number) {
                card.setCode(validateCardNumber(s.toString()) ? s.toString() : null);
            } else if (view.getId() == R.id.cvv_number) {
                card.setType(validateCvv(s.toString()) ? s.toString() : null);
            } else if (view.getId() == R.id.email) {
                card.setToken(validateEmail(s.toString()) ? s.toString() : null);
            }
            updateSubmitButton();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
