/*
 * Shows the contracts that match one profile and two ett values, grouped by area in an expandable
 * list, and routes the user onward. Arguments are read in onCreate, and view references are looked
 * up in onCreateView. onActivityCreated then builds the adapter and starts two LiveData observers:
 * the contract list fills the adapter and hides the progress bar, and the prepaid balance fills
 * the card number text. Picking an area contract opens the checkout screen, the map icon opens the
 * area map, and the change button opens the main prepaid screen. Each of these replaces this
 * fragment in its parent container.
 */
package co.evmetec.sdk.fragment;

import android.arch.lifecycle.LiveData;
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
import android.widget.ExpandableListView;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.ContractAdapter;
import co.evmetec.sdk.adapters.ContractAreaAdapter;
import co.evmetec.sdk.analytics.AnalyticsEvent;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.database.entities.KeyValue;
import co.evmetec.sdk.hravkav.ContractInfo;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.viewmodel.ContractsViewModel;
import co.evmetec.sdk.viewmodel.PrepaidViewModel;

import java.util.List;

/**
 * Lets the user choose a contract by area, or open the area map of a contract.
 */
public class ContractAreasFragment extends Fragment implements
        ContractAreaAdapter.ContractAreaListener, View.OnClickListener {

    /**
     * Bundle keys shared by newInstance and onCreate, so a key changed in one place must change in
     * both.
     */
    private static final String RK_ETTB = "RK_ETTB";
    private static final String RK_ETTA = "RK_ETTA";
    private static final String EXTRA_IS_MONTHLY_FLEXIBLE_BOOLEAN = "extraisMonthlyFlexable";
    private static final String RK_PROFILE_ID = "profileId";

    /**
     * The ett pair is passed unchanged to the contract query and to the title description.
     */
    private int ettaB;
    private int ettaA;
    private int profileId;
    private boolean isMonthlyFlexible;
    private ContractAreaAdapter adapter;
    private AreasViews views;
    private ExpandableListView contractsList;
    private View listShadow;

    /**
     * Holds view lookups made once per created view; onDestroyView sets the holder to null.
     */
    static class AreasViews {
        private TextView ravkavNumber;
        private TextView planTitle;
        private View progressBar;

        AreasViews(View view) {
            planTitle = (TextView) view.findViewById(R.id.plan_title);
            progressBar = view.findViewById(R.id.progress_bar);
            ravkavNumber = view.findViewById(R.id.ravkavNumber);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // With no arguments, the fields keep their defaults of 0 and false, and the later query
        // runs with those values.
        if (arguments == null) {
            Log.e("ContractAreasFragment", "onCreategetArguments");
            return;
        }

        ettaB = arguments.getInt(RK_ETTB);
        ettaA = arguments.getInt(RK_ETTA);
        isMonthlyFlexible = arguments.getBoolean(EXTRA_IS_MONTHLY_FLEXIBLE_BOOLEAN);
        profileId = arguments.getInt(RK_PROFILE_ID);
    }

    /**
     * Values go into the argument Bundle rather than fields, so they are restored when the
     * fragment is re-created and read again in onCreate.
     */
    public static ContractAreasFragment newInstance(int profileId, int ettaA, int ettaB, boolean isMonthlyFlexible) {
        Bundle args = new Bundle();
        args.putInt(RK_ETTA, ettaA);
        args.putInt(RK_ETTB, ettaB);
        args.putBoolean(EXTRA_IS_MONTHLY_FLEXIBLE_BOOLEAN, isMonthlyFlexible);
        args.putInt(RK_PROFILE_ID, profileId);
        ContractAreasFragment fragment = new ContractAreasFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.rk_pre_paid_shop_area, container, false);
        // This fragment is the click listener, and onClick acts only on the changeRavkav id.
        view.findViewById(R.id.changeRavkav).setOnClickListener(this);

        // Must run before loadContracts and observePrepaid, which write to these views.
        views = new AreasViews(view);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.rk_select_area);
        }

        contractsList = (ExpandableListView) view.findViewById(R.id.contracts_list);
        listShadow = view.findViewById(R.id.list_shadow);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the clearing done in onDestroyView, for the case where the fragment is
        // destroyed.
        adapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
        views = null;
    }

    private void loadContracts() {
        // Scoped to this fragment, so the same view model instance is returned for this fragment
        // across configuration changes.
        ContractsViewModel viewModel = ViewModelProviders.of(this).get(ContractsViewModel.class);
        if (isMonthlyFlexible) {
            views.planTitle.setText(R.string.rk_contract_monthly_flexible);
        } else {
            views.planTitle.setText(RavKavParser.getEttDescription(getContext(), ettaA, ettaB));
        }

        // Each emission replaces the adapter's contents through showContracts, so the adapter must
        // already exist when observing starts.
        LiveData<List<ContractDetails>> contracts = viewModel.getUserRelatedContractsByEtts(profileId, ettaA, ettaB);
        contracts.observe(this, this::showContracts);
    }

    private void openContractDetails(int categoryId, boolean isMonthly) {
        // Uses the parent of this fragment's view as the container, so the new fragment takes this
        // one's place, and getView() must be non-null here.
        int containerId = ((ViewGroup) getView().getParent()).getId();
        if (getFragmentManager() != null) {
            Fragment fragment = PrePaidCheckoutFragment.newInstance(categoryId, isMonthly, false);
            // The shared back stack name lets Back return to this list from either the checkout
            // screen or the map screen.
            getFragmentManager().beginTransaction().replace(containerId, fragment, "contractDetails")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("backStackContractAreas")
                    .commit();
        }
    }

    private void showPlanTitle(KeyValue keyValue) {
        // A null balance leaves the previous text in place; the first field of the pair supplies
        // the displayed number.
        if (keyValue != null) {
            views.ravkavNumber.setText(keyValue.first);
        }
    }

    private void showContracts(List<ContractDetails> contractInfoList) {
        // A null list is ignored, and the progress bar stays visible until a non-null list
        // arrives.
        if (contractInfoList != null) {
            adapter.setContracts(contractInfoList);
            views.progressBar.setVisibility(View.GONE);
        }
    }

    private void observePrepaid() {
        PrepaidViewModel viewModel = ViewModelProviders.of(this).get(PrepaidViewModel.class);
        viewModel.getPrepaidBalance().observe(this, this::showPlanTitle);
    }

    @Override
    public void onAreaSelected(ContractInfo item) {
        // Builds the same display title the adapter uses, for the analytics label, before
        // navigating.
        String label = ContractAdapter.getContractDisplayTitle(item, getContext(), isMonthlyFlexible);
        HORavKavSdk.getInstance().getRepository().logEvent(new AnalyticsEvent("Pre Order choose contract", label));
        openContractDetails(item.getId(), isMonthlyFlexible);
    }

    @Override
    public void onGroupToggled(Boolean visible) {
        if (listShadow != null) {
            listShadow.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (getActivity() != null) {
            getActivity().setTitle(visible ? R.string.rk_select_contract : R.string.rk_select_area);
        }
    }

    @Override
    public void onMapClicked(ContractInfo contractInfo) {
        if (getView() == null) return;

        int containerId = ((ViewGroup) getView().getParent()).getId();
        if (getFragmentManager() != null) {
            Fragment fragment = ContractAreasMapFragment.newInstance(contractInfo.getId(), true, isMonthlyFlexible);
            getFragmentManager().beginTransaction().replace(
                    containerId, fragment, "Areas")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("backStackContractAreas").commit();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here because it needs the activity and a resource string, and it must be set
        // before loadContracts so that showContracts has an adapter to fill.
        adapter = new ContractAreaAdapter(getActivity(), ContractAreasFragment.this, getString(R.string.rk_contract_group_others));
        contractsList.setAdapter(adapter);
        loadContracts();
        observePrepaid();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.changeRavkav) {
            // Inside a single transaction, calling addToBackStack before replace has the same
            // effect as the reverse order; Back returns here.
            int containerId = ((ViewGroup) getView().getParent()).getId();
            getFragmentManager().beginTransaction()
                    .addToBackStack("prePaidStore")
                    .replace(containerId, PrePaidMainFragment.newInstance()).commit();
        }
    }
}
