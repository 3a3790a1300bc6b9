/*
 * Lets the user pick a prepaid contract for one profile and go on to checkout. The profile id
 * arrives in the arguments, and onCreateView inflates the layout. onActivityCreated attaches the
 * adapter and observes two sources: the prepaid balance, whose first field is shown as the card
 * number, and the contracts for that profile. Both observers belong to the view's lifecycle, so
 * they are added again each time the view is rebuilt. Selecting a contract logs an analytics event
 * and replaces this fragment with PrePaidCheckoutFragment in the same container, kept on the back
 * stack.
 */
package co.evmetec.sdk.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.ContractAdapter;
import co.evmetec.sdk.adapters.ContractItemAdapter;
import co.evmetec.sdk.analytics.AnalyticsEvent;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.database.entities.KeyValue;
import co.evmetec.sdk.hravkav.ContractInfo;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.viewmodel.ContractsViewModel;
import co.evmetec.sdk.viewmodel.PrepaidViewModel;

import java.util.List;

public class PrePaidValueFragment extends Fragment implements ContractItemAdapter.ItemSelectionListener {

    /**
     * Holds the card-number view found in the inflated layout.
     */
    static class PrePaidValueViews {

        TextView ravkavNumberView;

        PrePaidValueViews(final View parent) {
            ravkavNumberView = parent.findViewById(R.id.ravkavNumber);
        }
    }

    private PrePaidValueViews views;
    private ContractItemAdapter adapter;
    private ListView contractsList;
    /**
     * Read from the arguments in onCreate; without arguments it stays 0.
     */
    private int profileId;

    private void showPlanTitle(KeyValue plan) {

        // A null balance leaves the number already shown on screen.
        if (plan != null) {
            views.ravkavNumberView.setText(plan.first);
        }
    }

    private void onContractsLoaded(List<ContractDetails> contracts) {
        // Null results leave the current items in place; non-null results replace them.
        if (contracts != null) {
            adapter.setItems(contracts);
        }
    }


    private void observeContracts() {
        ContractsViewModel contractsViewModel = ViewModelProviders.of(this).get(ContractsViewModel.class);
        // The view is the lifecycle owner, so this observer lives until onDestroyView.
        contractsViewModel.getContractsByProfile(profileId, false, 6).observe(getViewLifecycleOwner(), this::onContractsLoaded);
    }

    private void observePrepaid() {

        PrepaidViewModel contractsViewModel = ViewModelProviders.of(this).get(PrepaidViewModel.class);
        // Owned by the view lifecycle, so this observer ends with the view and does not duplicate
        // the one added on the next onActivityCreated.
        contractsViewModel.getPrepaidBalance().observe(getViewLifecycleOwner(), this::showPlanTitle);
    }

    private void openContractDetails(int contractId) {

        View view = getView();
        final ViewGroup parent = (ViewGroup) view.getParent();
        // The parent of this fragment's view is the container, so checkout takes this fragment's
        // place. The view must exist when this runs.
        final int containerId = parent.getId();

        if (getFragmentManager() != null) {
            PrePaidCheckoutFragment fragment =
                    PrePaidCheckoutFragment.newInstance(contractId, false, true);

            getFragmentManager().beginTransaction().replace(containerId, fragment, "contractDetails")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("backStackContractAreas")
                    .commit();
        }
    }

    @Override
    public void onItemSelected(ContractInfo info) {

        Context context = getContext();
        String title = ContractAdapter.getContractDisplayTitle(info, context, false);
        HORavKavSdk.getInstance().getRepository().logEvent(new AnalyticsEvent("Pre Order choose contract", title));
        openContractDetails(info.getId());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // contractsList is set in onCreateView, which runs first. The adapter from onCreate is
        // reused across view rebuilds.
        contractsList.setAdapter(adapter);
        observePrepaid();
        observeContracts();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            profileId = arguments.getInt("profileId");
        }

        adapter = new ContractItemAdapter(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rkPrePaidContractsView = inflater.inflate(R.layout.rk_pre_paid_values, container, false);
        views = new PrePaidValueViews(rkPrePaidContractsView);

        TextView planTitleView = rkPrePaidContractsView.findViewById(R.id.plan_title);

        getActivity().setTitle(R.string.rk_select_value);

        contractsList = rkPrePaidContractsView.findViewById(R.id.contracts_list);
        planTitleView.setText(RavKavParser.getEttDescription(getContext(), 6, 0));

        return rkPrePaidContractsView;
    }

    public static PrePaidValueFragment newInstance(int profileId) {

        Bundle bundle = new Bundle();
        bundle.putInt("profileId", profileId);

        PrePaidValueFragment fragment = new PrePaidValueFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        adapter = null;
        // The adapter and the view holder are both released only when the fragment itself is
        // destroyed, not when its view is.
        views = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        contractsList = null;
    }
}
