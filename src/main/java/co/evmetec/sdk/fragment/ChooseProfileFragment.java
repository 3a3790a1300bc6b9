/*
 * Shows the customer profiles and the card number header, and leads on to the contract store for
 * the profile picked. onCreateView builds the list and header, then subscribes to two view models.
 * The contract-details LiveData fills the adapter and hides the progress bar once a non-null list
 * arrives. The prepaid-balance LiveData writes the card number into the header. A row tap replaces
 * this fragment's container with ContractStoreFragment and adds it to the back stack, and the
 * change button swaps in PrePaidMainFragment instead.
 */
package co.evmetec.sdk.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.ProfileTypeAdapter;
import co.evmetec.sdk.analytics.AnalyticsEvent;
import co.evmetec.sdk.database.entities.CustomerProfile;
import co.evmetec.sdk.database.entities.KeyValue;
import co.evmetec.sdk.viewmodel.ContractsViewModel;
import co.evmetec.sdk.viewmodel.PrepaidViewModel;

import java.util.List;

public class ChooseProfileFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * The arguments Bundle is empty, and onCreate calls getArguments without using the result.
     */
    public static ChooseProfileFragment newInstance() {
        Bundle args = new Bundle();
        ChooseProfileFragment fragment = new ChooseProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private ProfileHeaderHolder header;
    private ProfileTypeAdapter profilesAdapter;
    private View progressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rk_pre_paid_choose_profile, container, false);
        // The header must exist before subscribePrepaid runs, because showCardNumber writes into
        // header.numberView.
        header = new ProfileHeaderHolder(view);
        view.findViewById(R.id.changeRavkav).setOnClickListener(this);

        progressBar = view.findViewById(R.id.progress_bar);

        getActivity().setTitle(R.string.rk_pre_order_select_contract_profile);
        ListView lv = (ListView) view.findViewById(R.id.customerList);
        lv.setOnItemClickListener(this);
        profilesAdapter = new ProfileTypeAdapter(getActivity());
        lv.setAdapter(profilesAdapter);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        // Both observers use the fragment itself as lifecycle owner, not the view lifecycle owner
        // that ContractStoreFragment uses.
        subscribeProfiles();
        subscribePrepaid();

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        header = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter row id is narrowed to int and used as the profile id; the cast keeps only
        // the low 32 bits of the long.
        int profileId = (int) id;

        Object item = profilesAdapter.getItem(position);
        // Only CustomerProfile rows are logged to analytics; rows of any other type still open the
        // store with their id.
        if (item instanceof CustomerProfile) {
            CustomerProfile profile = (CustomerProfile) profilesAdapter.getItem(position);
            HORavKavSdk.getInstance().getRepository().logEvent(new AnalyticsEvent("choose profile", profile.getName()));
        }

        openContractStore(profileId);
    }

    private void openContractStore(int profileId) {
        // The new fragment goes into the container that holds this fragment's root view, which
        // needs getView to be non-null at click time.
        int containerId = ((ViewGroup) getView().getParent()).getId();
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().replace(containerId, ContractStoreFragment.newInstance(profileId))
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("backStackContractStore").commit();
        }
    }

    private void subscribeProfiles() {
        Log.v("RKPrePaidChooseProfile", "subscribeProfiles");
        ContractsViewModel viewModel = ViewModelProviders.of(this).get(ContractsViewModel.class);
        viewModel.getContractDetails().observe(this, this::showProfiles);
    }

    /**
     * A null emission is ignored, so the progress bar stays visible until the first non-null list
     * arrives.
     */
    private void showProfiles(List cols) {
        if (cols != null) {
            profilesAdapter.setProfiles(cols);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void subscribePrepaid() {
        PrepaidViewModel viewModel = ViewModelProviders.of(this).get(PrepaidViewModel.class);
        viewModel.getPrepaidBalance().observe(this, this::showCardNumber);
    }

    private void showCardNumber(KeyValue kv) {
        if (kv != null) {
            // The first member of the balance pair is what the header shows as the card number.
            header.numberView.setText(kv.first);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.changeRavkav) {
            int containerId = ((ViewGroup) getView().getParent()).getId();
            // The back stack entry means Back returns to this profile list after the change
            // screen.
            getFragmentManager().beginTransaction().addToBackStack("prePaidStore").replace(containerId, PrePaidMainFragment.newInstance()).commit();
        }
    }

    /**
     * Caches the header TextView for the current view; onDestroyView sets the reference to null.
     */
    static class ProfileHeaderHolder {
        TextView numberView;

        ProfileHeaderHolder(View view) {
            numberView = (TextView) view.findViewById(R.id.ravkavNumber);
        }
    }
}
