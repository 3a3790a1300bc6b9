/*
 * Shows a searchable list of universities from the SDK's REST client and saves the one the user
 * taps in the SDK repository before leaving the screen. onCreate reads an initial array from the
 * arguments. onCreateView starts a network request, and a successful response overwrites that
 * array and builds the adapter through setupAcademyList. Until then the search box has no adapter
 * to filter. The pending request is kept in a field so it can be cancelled when the view is
 * recreated or destroyed, and the tapped academy is kept so onSaveInstanceState can write it to
 * the bundle.
 */
package co.evmetec.sdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.AcademyListAdapter;
import co.evmetec.sdk.network.v1.University;
import co.evmetec.sdk.network.v1.responses.TopupResponse;
import co.evmetec.sdk.ui.common.HOCrashManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AcademySelectionFragment extends Fragment {

    private static final String TAG = "HoAcademySelectionFrg";

    private AcademySelectionViews views;
    /**
     * Set from the "academies" argument in onCreate, then overwritten by the server list just
     * before setupAcademyList builds the adapter from it.
     */
    private University[] academies;
    private AcademyListAdapter academyAdapter;
    /**
     * Stays null until a row is tapped, and onSaveInstanceState writes it only when it is set.
     */
    @Nullable
    private University selectedAcademy;
    /**
     * The university request in flight, kept so a later onCreateView or onDestroyView can cancel
     * it. onDestroyView sets it back to null.
     */
    @Nullable
    private Call<TopupResponse> academyCall;

    public AcademySelectionFragment() {
        super();
    }

    /**
     * Attaches an empty bundle, so getArguments() in onCreate returns a bundle rather than null.
     */
    public static AcademySelectionFragment newInstance() {
        Bundle args = new Bundle();
        AcademySelectionFragment fragment = new AcademySelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a new adapter over the current academies array each time it runs, replacing any
     * earlier one, and routes row taps to a listener that records the choice and closes the
     * screen.
     */
    private void setupAcademyList() {
        final AcademyListAdapter.AcademyClickListener academyClickListener = new AcademyListAdapter.AcademyClickListener() {
            @Override
            public void onAcademyClicked(University academy) {
                Log.d(TAG, "academy clicked: " + academy.name);
                AcademySelectionFragment.this.selectedAcademy = academy;
                // Focus moves from the search field to the separate focus view before the keyboard
                // is hidden, so the search field no longer holds focus when the list is left.
                views.quickSearch.clearFocus();
                views.focusThief.requestFocus();
                // Stores the choice in the SDK-wide repository as well as in the field, which only
                // feeds onSaveInstanceState.
                HORavKavSdk.getInstance().getRepository().setSelectedAcademy(academy);
                hideKeyboard();
                getFragmentManager().popBackStack();
            }
        };
        academyAdapter = new AcademyListAdapter(academies, academyClickListener);
        views.academiesList.setAdapter(academyAdapter);
    }

    /**
     * Hides the soft keyboard for the view that currently has focus in the host activity, and does
     * nothing when no view has focus. Any exception, such as a null activity after detach, is
     * printed and passed to HOCrashManager instead of being thrown.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocusedView = getActivity().getCurrentFocus();
            if (currentFocusedView != null) {
                inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HOCrashManager.getInstance().logException(e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);




        // A missing key leaves this null. The adapter is only built after the server response
        // replaces the field.
        academies = (University[]) getArguments().getSerializable("academies");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup viewGroup,
                             Bundle savedinst) {
        View view = inflater.inflate(R.layout.rk_select_academy, viewGroup, false);
        views = new AcademySelectionViews(view);
        String academyTitle = getText(R.string.rk_student_renewal).toString();
        getActivity().setTitle(academyTitle);

        // Cancels a request left over from an earlier view of this same instance, so two callbacks
        // cannot both rebuild the adapter.
        if (academyCall != null) {
            academyCall.cancel();
        }
        academyCall = HORavKavSdk.getInstance().getRestClient().api.getUniversities();
        academyCall.enqueue(new Callback<TopupResponse>() {
            private void logFailure() {
                Log.v(TAG, "onRequestFailure");
            }

            @Override
            public void onFailure(Call<TopupResponse> call, Throwable t) {
                logFailure();
            }

            @Override
            public void onResponse(Call<TopupResponse> call, Response<TopupResponse> response) {
                // Only an HTTP success response is examined. Non-success responses and transport
                // failures just log.
                if (response.isSuccessful()) {
                    Log.v(TAG, "onRequestSuccess");
                    // The body's status code decides what happens: 1 finishes the host activity,
                    // any other non-zero value leaves the list as it is, and only 0 goes on to
                    // show universities.
                    final int rc = response.body().status.errorCode;
                    if (rc == 1) {
                        getActivity().finish();
                        return;
                    }
                    if (rc != 0) {
                        return;
                    }
                    University[] universityList = response.body().data.universities;
                    for (University university : universityList) {
                        Log.d(TAG, "retrieved academy: " + university.name);
                        Log.d(TAG, "city: " + university.address);
                    }
                    // Replaces the field with the server list and rebuilds the adapter. Retrofit
                    // on Android delivers this callback on the main thread, so the views can be
                    // touched here.
                    AcademySelectionFragment.this.academies = response.body().data.universities;
                    setupAcademyList();
                } else {
                    logFailure();
                }
            }
        });
        // Each text change passes the whole current text to the adapter's filter. Typing before
        // the first successful response does nothing, because the adapter is still null.
        views.quickSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (academyAdapter != null) {
                    academyAdapter.getFilter().filter(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps onResponse from touching the views or the activity after the view
        // is gone. Setting the field to null lets the next onCreateView start a new request.
        if (academyCall != null) {
            academyCall.cancel();
            academyCall = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedAcademy != null) {
            Log.d(TAG, "saving selected academy to bundle: " + selectedAcademy.name);
            // Stored under the "selectedAcademy" key of the saved-state bundle.
            outState.putSerializable("selectedAcademy", selectedAcademy);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Holds the list, search field and focus view found once per inflated rk_select_academy
     * layout.
     */
    private static class AcademySelectionViews {
        private final ListView academiesList;
        private final EditText quickSearch;
        private final View focusThief;

        AcademySelectionViews(View view) {
            academiesList = (ListView) view.findViewById(R.id.academies_list);
            quickSearch = (EditText) view.findViewById(R.id.quick_search);
            focusThief = view.findViewById(R.id.focus_thief);
        }
    }
}
