/*
 * Shows a dialog that collects a card number and expiry date and hands them to a listener once
 * they pass basic length checks. Either the Next button or the Done action on the year field calls
 * submitCard, which reads the inputs from views. views is built in onCreateView and cleared in
 * onDestroyView, so submission only works while the layout exists. Input that fails a check
 * returns silently and leaves the dialog open.
 */
package co.evmetec.sdk.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.evmetec.sdk.R;

public class CreditCardDialogFragment extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Optional callback; when it is null a valid submission only dismisses the dialog.
     */
    private CardSubmitListener listener;
    private CardViews views;

    public static class CardData {
        /**
         * After a successful submit each field holds digits only, and expiryMonth is always
         * exactly two digits.
         */
        public String cardNumber, expiryYear, expiryMonth;
    }

    public static class CardViews {
        public EditText numberInput;
        public EditText cvvInput;
        public EditText monthInput;
        public EditText yearInput;

        public CardViews(View view) {
            numberInput = view.findViewById(R.id.credit_card_number);
            cvvInput = view.findViewById(R.id.credit_card_cvv);
            monthInput = view.findViewById(R.id.credit_card_exp_date_month);
            yearInput = view.findViewById(R.id.credit_card_exp_date_year);
        }
    }

    public interface CardSubmitListener {
        void onCardSubmitted(CardData cardData);
    }

    private void submitCard() {
        CardData cardData = new CardData();
        // Every non-digit is stripped, so spaces or dashes are accepted: "4111 1111-1111" becomes
        // 12 digits and passes; fewer than 8 digits aborts.
        cardData.cardNumber = views.numberInput.getText().toString().replaceAll("\\D+", "");
        if (cardData.cardNumber.length() < 8)
            return;
        String cvvStr = views.cvvInput.getText().toString().replaceAll("\\D+", "");

        cardData.expiryYear = views.yearInput.getText().toString().replaceAll("\\D+", "");
        // The year must be exactly two digits after stripping: "25" passes, "2025" or "5" aborts.
        if (cardData.expiryYear.length() != 2)
            return;
        cardData.expiryMonth = views.monthInput.getText().toString().replaceAll("\\D+", "");
        // A one-digit month is zero-padded ("7" becomes "07"); an empty month or one of three or
        // more digits aborts.
        if (cardData.expiryMonth.length() == 1)
            cardData.expiryMonth = "0" + cardData.expiryMonth;
        else if (cardData.expiryMonth.length() != 2)
            return;

        // The dialog is dismissed before the listener runs, so the listener sees the dialog
        // already closing.
        dismiss();
        if (listener != null)
            listener.onCardSubmitted(cardData);
    }

    public void setListener(CardSubmitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the dialog exists, forcing the soft keyboard to stay visible while it is
        // shown.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.next) {
            submitCard();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before content is added, which is why it is set here
        // rather than after the view is inflated.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the inflated layout supply the visible background.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.manual_credit_card_dialog, container, false);
        views = new CardViews(v);
        v.findViewById(R.id.next).setOnClickListener(this);
        // Only the year field, the last one filled, submits on the keyboard's Done action.
        views.yearInput.setOnEditorActionListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        views = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes Done; any other action returns false so the keyboard handles it
        // normally.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitCard();
            return true;
        }
        return false;
    }
}
