/*
 * Runs the first login step: the user picks a country and types a phone number, and the send
 * action becomes enabled only while the number has 7 to 12 digits and a country code is set. Send,
 * or a keyboard submit, asks the repository for an SMS code and observes the result. An enabled
 * result replaces the login_fragment container with VerificationCodeFragment, which receives the
 * same digits-only number and country code. Countries are read from the countries.json asset when
 * the view is created and feed the country picker dialog. views holds the widgets and progress
 * dialog between onCreateView and onDestroyView.
 */
package co.evmetec.sdk.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.evmetec.sdk.Country;
import co.evmetec.sdk.CountryPickerDialog;
import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.TextUtil;
import co.evmetec.sdk.repository.OptionState;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@SuppressWarnings("ConstantConditions")
public class PhoneNumberFragment extends Fragment implements CountryPickerDialog.OnCountrySelectedListener, View.OnClickListener {
    private PhoneViews views;

    /**
     * Null until applyCountry runs; isInputValid rejects input while it is null.
     */
    private String countryCode = null;
    /**
     * Parsed from the asset on each view creation; it stays unchanged, null on the first run, if
     * reading fails.
     */
    private Country[] countries;
    /**
     * Captured in requestLoginCode so the next screen receives exactly the number that was sent.
     */
    private String phoneNumber;

    private void showGenericError() {
        showMessageDialog("", getString(R.string.login_evmetec));
    }

    private void showErrorByResource(int resId) {
        showMessageDialog(getString(resId), getString(R.string.login_evmetec));
    }

    private static void showTermsDialog(final AlertDialog alertDialog, View view) {
        Log.v("LoginStage1", "terms of use clicked");
        alertDialog.show();
    }

    private static void onDismissClicked(DialogInterface dialog, int which) {
        Log.v("LoginStage1", "dismiss dialog");
    }

    private void onCountryNameClicked(View view) {
        showCountrySearch();
    }

    private void setSendButtonEnabled(boolean value) {
        views.sendButton.setEnabled(value);
    }

    /**
     * Input and send are re-enabled before the null check, so a null response leaves the form
     * usable without showing a message.
     */
    private void onLoginResponse(OptionState response) {
        views.phoneInput.setEnabled(true);
        setSendButtonEnabled(true);
        dismissProgress();
        if (response == null) {
            Log.w("LoginStage1", "smsLoginRequestCode smsLoginRequestCodeResponse == null");
            return;
        }
        if(response.enabled){
            // The back-stack entry lets back navigation from the code screen return here;
            // commitAllowingStateLoss keeps the commit from throwing if the response arrives after
            // state is saved.
            Fragment fragment = VerificationCodeFragment.newInstance(phoneNumber, countryCode);
            getFragmentManager().beginTransaction()
                    .replace(R.id.login_fragment, fragment, "LOGIN2")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else {
            // Level 1 shows the too-many-attempts message; any other level shows a dialog with an
            // empty message.
            if (response.level == 1) {
                showErrorByResource(R.string.login_too_many_login_attempts);
            } else {
                showGenericError();
            }
        }
    }


    private void showMessageDialog(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Applied during setup so a prefix and countryCode exist before the user picks a country.
     */
    private Country createDefaultCountry() {
        return new Country("Israel", "972", "IL");
    }


    @Override
    public void onCountrySelected(Country country) {
        applyCountry(country);


        views.phonePrefixView.requestFocus();
        views.phoneInput.requestFocus();
    }

    private void onCountryCodeClicked(View view) {
        showCountrySearch();
    }

    private void applyCountry(Country c) {
        // countryCode stores getNumberDigits() unprefixed; only the prefix view adds the "+".
        countryCode = c.getNumberDigits();
        views.countryNameView.setText(c.toString());
        String prefix = "+" + countryCode;
        views.phonePrefixView.setText(prefix);
        // Rechecked because setting a country code can make an already typed number valid.
        setSendButtonEnabled(isInputValid());
    }

    private void dismissProgress() {
        if (views != null && views.progressDialog != null) {
            views.progressDialog.dismiss();
        }
    }

    /**
     * Returning false lets the WebView load followed links itself instead of passing them
     * elsewhere.
     */
    private class TermsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return false;
        }
    }

    private final TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Input longer than 12 characters is cut to its first 12; the delete re-enters this
            // watcher, which then finds at most 12 and stops. The cap counts every character,
            // while validity counts digits only.
            if (editable.length() > 12) {
                editable.delete(12, editable.length());
            }
            boolean enabled = isInputValid();
            setSendButtonEnabled(enabled);
        }
    };

    private boolean isInputValid() {
        if (views == null) return false;
        String phoneNumber = views.phoneInput.getText().toString();
        phoneNumber = TextUtil.digitsOnly(phoneNumber);
        // Both bounds are inclusive: 7 and 12 digits pass, 6 fails.
        return phoneNumber.length() >= 7 && phoneNumber.length() <= 12
                && countryCode != null;
    }

    private void focusPhoneInput() {
        if (views != null) {
            views.phoneInput.requestFocus();
        }
    }

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            Log.d("LoginStage1", "onEditorAction " + actionId);
            // && binds tighter than ||, so Enter key-down is one alternative; it is checked only
            // when an event is supplied, since IME actions can arrive without one.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_SEND
                    || event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                // Invalid input returns false so the keyboard handles the action; on success send
                // is disabled until onLoginResponse re-enables it.
                if (isInputValid()) {
                    views.sendButton.setEnabled(false);
                    requestLoginCode();
                    return true;
                }
            }
            return false;
        }
    };

    public static PhoneNumberFragment newInstance() {
        Bundle args = new Bundle();
        PhoneNumberFragment fragment = new PhoneNumberFragment();
        fragment.setArguments(args);
        return fragment;
    }


    private void loadCountries() {
        Log.d("LoginStage1", "start parsing contracts");

        AssetManager assets = getResources().getAssets();
        // try-with-resources closes the reader and stream; an IOException is only logged.
        try (InputStream inputStream = assets.open("countries.json");
             JsonReader reader = new JsonReader(new InputStreamReader(inputStream))) {
            Gson gson = new Gson();
            countries = gson.fromJson(reader, Country[].class);
            Log.d("LoginStage1", "end parsing contracts");
            if (countries != null)
                Log.d("LoginStage1", countries.length + " countries");
        } catch (IOException e) {
            Log.d("LoginStage1", "failed parsing contracts");
            e.printStackTrace();
        }
    }

    private void requestLoginCode() {
        // Progress is shown and the phone input disabled; onLoginResponse reverses both.
        showWaitingDialog();
        views.phoneInput.setEnabled(false);
        // The number is re-read and reduced to digits at send time rather than reusing the
        // watcher's check.
        phoneNumber = views.phoneInput.getText().toString();
        phoneNumber = TextUtil.digitsOnly(phoneNumber);
        HORavKavSdk.getInstance().getRepository()
                .requestSmsCode(countryCode, phoneNumber)
                .observe(PhoneNumberFragment.this, this::onLoginResponse);


    }
    private void setupCountrySpinner() {
        if (getContext() == null) {
            Log.w("LoginStage1", "setupCountriesSpinner getContext() == null");
            return;
        }
        ArrayAdapter<Country> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, countries);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Applying the default country sets countryCode and the initial send-button state, so
        // views must already exist.
        applyCountry(createDefaultCountry());
        views.countryNameView.setOnClickListener(this::onCountryNameClicked);
        views.phonePrefixView.setOnClickListener(this::onCountryCodeClicked);
    }

    private void setupInputListeners() {
        views.phoneInput.addTextChangedListener(phoneWatcher);
        views.phoneInput.setOnEditorActionListener(editorActionListener);
    }

    private void setupTermsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        WebView view = (WebView) inflater.inflate(R.layout.term_webview, null, false);
        view.loadUrl("http://terms.example/termsC.html");
        // This client keeps links opened from the terms page inside the WebView.
        view.setWebViewClient(new TermsWebViewClient());
        builder.setView(view);
        // The close button only logs; the alert dialog dismisses itself when its positive button
        // is pressed.
        builder.setPositiveButton(R.string.login_close, PhoneNumberFragment::onDismissClicked);
        // Built once per view creation and reused by every click on the terms button.
        final AlertDialog alertDialog = builder.create();
        views.termsButton.setOnClickListener(view1 -> showTermsDialog(alertDialog, view1));
    }

    private void showWaitingDialog() {
        // progressDialog is created in onCreateView, so this null check only matters if that step
        // is skipped.
        if (views.progressDialog != null) {
            views.progressDialog.setMessage(getString(R.string.login_waiting_for_sms));
            views.progressDialog.show();
        }
    }


    //show search country from list
    private void showCountrySearch() {
        Log.v("LoginStage1", "showSearchFragment");
        if (getFragmentManager() == null) {
            Log.w("LoginStage1", "showSearchFragment getFragmentManager() == null");
            return;
        }

        // The picker receives the array as loaded, which may be null if parsing failed; its
        // selection comes back through onCountrySelected.
        final CountryPickerDialog cpd = CountryPickerDialog.newInstance(countries);
        cpd.setListener(this);
        cpd.show(getFragmentManager(), "contrySearch");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_button) {
            // The clicked button is disabled at once so repeated taps cannot start a second
            // request before the response.
            v.setEnabled(false);
            requestLoginCode();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_screen1, container, false);
        views = new PhoneViews(view);
        views.progressDialog = new ProgressDialog(getContext());

        views.sendButton.setOnClickListener(this);
        // Focus is posted so it runs after the view is attached and laid out.
        views.phoneInput.post(this::focusPhoneInput);


        // Order matters: views must be set before these calls, and countries must be loaded before
        // the country setup and picker use them.
        loadCountries();
        setupCountrySpinner();
        setupInputListeners();
        setupTermsDialog();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        views = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The watcher is removed and progress dismissed before views is cleared, because both
        // dereference views.
        views.phoneInput.removeTextChangedListener(phoneWatcher);
        dismissProgress();
        views = null;
    }

    /**
     * Holds the widgets found once per inflated layout; progressDialog is assigned separately
     * after construction.
     */
    static class PhoneViews {
        private final Button sendButton;
        private final Button termsButton;
        private final EditText phoneInput;
        private final TextView phonePrefixView;
        private final TextView countryNameView;
        private ProgressDialog progressDialog;

        PhoneViews(View v) {
            sendButton = v.findViewById(R.id.send_button);
            termsButton = v.findViewById(R.id.terms_of_use_link);
            phoneInput = v.findViewById(R.id.phone_number_input);
            phonePrefixView = v.findViewById(R.id.phone_prefix_input);
            countryNameView = v.findViewById(R.id.country_name);
        }
    }

}
