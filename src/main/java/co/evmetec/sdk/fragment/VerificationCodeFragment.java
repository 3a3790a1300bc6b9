/*
 * Runs the second login step: it receives the phone number and country code as fragment arguments
 * and sends the typed SMS code to the repository for verification. Typing exactly four characters
 * submits automatically; the sign button or a keyboard submit action also submits. An enabled
 * result reports login completion to the shared SDK instance; otherwise an error dialog is shown.
 * The did-not-get-SMS button triggers back navigation, which pops this screen off the back stack.
 */
package co.evmetec.sdk.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.TextUtil;
import co.evmetec.sdk.repository.FlagAndCount;

public class VerificationCodeFragment extends Fragment implements TextWatcher, TextView.OnEditorActionListener, View.OnClickListener {
    /**
     * Both values come from the arguments in onCreate and stay null if none were set.
     */
    private String phoneNumber;
    private String countryCode;
    private VerificationViews views;

    private void showGenericError() {
        showMessageDialog("", getString(R.string.login_evmetec));
    }

    private void showErrorByResource(int resId) {
        showMessageDialog(getString(resId), getString(R.string.login_evmetec));
    }

    /**
     * The keyboard is requested only when focus succeeds, and nothing happens once the fragment is
     * detached.
     */
    private void showKeyboard(View view) {
        if (getContext() == null) return;
        boolean ok = view.requestFocus();
        if (ok) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void onVerifyResponse(FlagAndCount rsp) {
        // Progress is dismissed and sign re-enabled before the null check, so a null result leaves
        // the screen usable.
        dismissProgress();
        setSignButtonEnabled(true);

        if(rsp == null){
            Log.w("LoginStage2", "verifyCode aBoolean == null");
            return;
        }
        if(rsp.enabled){
            // Success is handed to the SDK with the current activity; this fragment does no
            // navigation itself.
            HORavKavSdk.getInstance().loginDone(getActivity());
        }else{
            // A count of 1 shows the bad-code message; any other count shows a dialog with an
            // empty message.
            if (rsp.count == 1) {
                showErrorByResource(R.string.login_bad_code);
            } else {
                showGenericError();
            }
        }
    }

    private void verifyCode(String smsCode) {
        // The repository receives the code reduced to digits along with the values passed in from
        // the phone step.
        smsCode = TextUtil.digitsOnly(smsCode);
        setSignButtonEnabled(false);

        HORavKavSdk.getInstance().getRepository()
                .verifySmsCode(countryCode, phoneNumber, smsCode)
                .observe(VerificationCodeFragment.this, this::onVerifyResponse);
    }

    private void showMessageDialog(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title)
                .setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static VerificationCodeFragment newInstance(String phoneNumber, String countryCode) {
        Bundle args = new Bundle();
        // These keys must match the ones onCreate reads.
        args.putString("phoneNumber", phoneNumber);
        args.putString("countryCode", countryCode);
        VerificationCodeFragment fragment = new VerificationCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void dismissProgress() {
        if (views != null && views.progressDialog != null) {
            views.progressDialog.dismiss();
        }
    }

    private void showWaitingDialog() {
        if (views.progressDialog != null) {
            views.progressDialog.setMessage(getString(R.string.login_dialog_message_waiting_for_token));
            views.progressDialog.show();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The length counts every character: typing the fourth one shows progress and verifies, a
        // fifth disables sign, and deleting back to four submits again.
        if (editable.length() == 4) {
            // verifyCode disables the button again right away, so it stays disabled until the
            // response arrives.
            views.signButton.setEnabled(true);
            showWaitingDialog();
            verifyCode(views.codeInput.getText().toString());
        } else {
            views.signButton.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    private final View.OnClickListener signClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disabled first so repeated taps cannot issue a second verification before
            // onVerifyResponse.
            setSignButtonEnabled(false);
            showWaitingDialog();
            String smsCode = views.codeInput.getText().toString();

            verifyCode(smsCode);
        }
    };

    private void setSignButtonEnabled(boolean value) {
        views.signButton.setEnabled(value);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.did_not_got_sms_button) {
            if(getActivity() != null) {
                // Back navigation pops the entry the phone step pushed, returning the user there
                // to request a new code.
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            phoneNumber = getArguments().getString("phoneNumber");
            countryCode = getArguments().getString("countryCode");
        } else {
            Log.w("LoginStage2", "onCreate getArguments() == null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_screen2, container, false);
        views = new VerificationViews(view);
        View didNotGotSmsButton = view.findViewById(R.id.did_not_got_sms_button);
        didNotGotSmsButton.setOnClickListener(this);
        // One progress dialog per view; onDestroyView dismisses it before views is cleared.
        views.progressDialog = new ProgressDialog(getContext());

        views.codeInput.addTextChangedListener(this);
        views.codeInput.setOnEditorActionListener(this);


        views.signButton.setOnClickListener(signClickListener);
        // Focus and keyboard are requested while the view is built, so code entry can start
        // immediately.
        showKeyboard(views.codeInput);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissProgress();
        views = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Log.d("LoginStage2", "onEditorAction " + actionId);
        // && binds tighter than ||, so Enter key-down forms one alternative; any match returns
        // true even when sign is disabled.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_SEND
                || event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // This reuses the sign-button path, gated on the enabled state that afterTextChanged,
            // verifyCode and onVerifyResponse toggle.
            if (views.signButton.isEnabled()) {
                signClickListener.onClick(views.signButton);
            }
            return true;
        }
        return false;
    }

    /**
     * Holds the widgets found once per inflated layout; progressDialog is assigned after
     * construction.
     */
    static class VerificationViews {
        private final Button signButton;
        private final EditText codeInput;
        private ProgressDialog progressDialog;

        VerificationViews(View v) {
            signButton = v.findViewById(R.id.sign_button);
            codeInput = v.findViewById(R.id.sms_code_entry);
        }
    }
}
