/*
 * Shows the contracts available for a pair of ett values and a card as an expandable list grouped
 * by area, and opens either a contract's details or its area map when the user picks one.
 * newInstance packs the inputs into arguments, and onCreate unpacks them into fields. onCreateView
 * finds the views, and onActivityCreated then builds the adapter and calls loadContracts.
 * loadContracts picks a LiveData source by the repository's student mode and observes it; each
 * update reaches showContracts, which fills the adapter. The adapter calls back into this
 * fragment, and both navigation callbacks replace a container and push onto the same back-stack
 * name.
 */
package co.evmetec.sdk.fragment;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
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
import co.evmetec.sdk.hravkav.CardData;
import co.evmetec.sdk.hravkav.ContractInfo;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.viewmodel.ContractsViewModel;

import java.util.List;

public class ContractListFragment extends Fragment implements ContractAreaAdapter.ContractAreaListener {

    private TextView planTitle;
    private View progressBar;
    private View listShadow;
    private ExpandableListView contractsList;
    private ContractAreaAdapter contractsAdapter;
    /**
     * Read from the arguments in onCreate and passed unchanged to the title lookup and to both
     * contract queries; stays 0 when there are no arguments.
     */
    private int ettB;
    private int ettA;
    /**
     * Parcelable card from the arguments; outside student mode its profileDates and valid fields
     * narrow the query, and it is forwarded to the details and map fragments.
     */
    private CardData card;
    /**
     * Chooses the plan title, the display title logged on selection, and the mode passed to the
     * details and map fragments.
     */
    private boolean monthlyFlexible;

    /**
     * The keys written here must match the ones read back in onCreate; the monthlyFlexable
     * parameter is stored under "extraisMonthlyFlexable".
     */
    public static ContractListFragment newInstance(int ettA, int ettB, CardData card, boolean monthlyFlexable) {
        Bundle args = new Bundle();
        args.putInt("RK_ETTA", ettA);
        args.putInt("RK_ETTB", ettB);
        args.putParcelable("hRavkavCard", card);
        args.putBoolean("extraisMonthlyFlexable", monthlyFlexable);

        ContractListFragment fragment = new ContractListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void loadContracts() {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so the same
        // ContractsViewModel instance is returned across configuration changes.
        ContractsViewModel model = ViewModelProviders.of(this).get(ContractsViewModel.class);
        if (monthlyFlexible) {
            planTitle.setText(R.string.rk_contract_monthly_flexible);
        } else {
            planTitle.setText(RavKavParser.getEttDescription(getContext(), ettA, ettB));
        }
        // Raw LiveData. Its elements are assumed to be ContractDetails by showContracts, and a
        // mismatch only fails when an element is used.
        LiveData contracts;
        // Student mode ignores the card and queries only by ettA and ettB; otherwise the card's
        // profile dates and validity are passed as well.
        if (HORavKavSdk.getInstance().getRepository().isStudentMode()) {
            contracts = model.getContractsForStudent(ettA, ettB);
        } else {
            contracts = model.getUserRelatedContracts(card.profileDates, card.valid, ettA, ettB);
        }

        // Observing with the view lifecycle owner removes the observer when the view is destroyed;
        // this call therefore has to run after onCreateView, which is why it runs from
        // onActivityCreated. The cast adapts the method reference to the raw LiveData.
        contracts.observe(getViewLifecycleOwner(), (Observer<List>) this::showContracts);
    }

    /**
     * The factory is chosen by the repository's prepaid mode, and the fragment it builds replaces
     * main_content_fragment; the trailing false is passed through unchanged. Nothing happens when
     * the fragment has no FragmentManager, for example when it is detached.
     */
    private void openContractDetails(int contractId, boolean monthlyFlexible) {
        if (getFragmentManager() != null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_content_fragment, ContractFragmentFactory
                                    .create(
                                            HORavKavSdk
                                                    .getInstance()
                                                    .getRepository()
                                                    .isPrePaidMode()
                                    )
                                    .createFragment(
                                            contractId,
                                            card,
                                            monthlyFlexible,
                                            false
                                    ),
                            "contractDetails")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("backStackContractAreas")
                    .commit();
        }
    }

    private void showContracts(List<ContractDetails> contracts) {
        // A null emission is ignored, and the progress bar then stays visible until a non-null
        // list arrives.
        if (null != contracts) {
            contractsAdapter.setContracts(contracts);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAreaSelected(ContractInfo contract) {
        String description = ContractAdapter.getContractDisplayTitle(contract, getContext(), monthlyFlexible);
        HORavKavSdk.getInstance().getRepository().logEvent(
                new AnalyticsEvent("Charge now choose contract", description));
        openContractDetails(contract.getId(), monthlyFlexible);
    }

    @Override
    public void onGroupToggled(Boolean isCollapsed) {
        // A collapsed group hides the shadow and an expanded one shows it.
        listShadow.setVisibility(isCollapsed ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onMapClicked(ContractInfo contract) {
        // Returns early when there is no view, because the target container is taken from the
        // view's parent.
        if (getView() == null) return;
        // Uses this fragment's own parent container, rather than main_content_fragment, so the map
        // takes this list's place wherever the list is hosted.
        ViewGroup parentContainer = (ViewGroup) getView().getParent();
        int containerId = parentContainer.getId();

        if (getFragmentManager() != null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(containerId, ContractAreasMapFragment.newInstanceWithCard(contract.getId(), card, true, monthlyFlexible), "Areas")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("backStackContractAreas")
                    .commit();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter needs the activity and this fragment as its listener, so it is built only
        // once both exist; the label from rk_contract_group_others is passed in as the text for
        // the catch-all group.
        contractsAdapter = new ContractAreaAdapter(getActivity(), this, getString(R.string.rk_contract_group_others));
        contractsList.setAdapter(contractsAdapter);

        loadContracts();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the fields keep their defaults (0, null, false), and only an error is
        // logged.
        if (null != args) {
            ettB = args.getInt("RK_ETTB");
            ettA = args.getInt("RK_ETTA");
            card = args.getParcelable("hRavkavCard");
            monthlyFlexible = args.getBoolean("extraisMonthlyFlexable");
        } else {
            Log.e("ContractAreasFragment", "onCreategetArguments");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.rk_shop_area, container, false);

        planTitle = view.findViewById(R.id.plan_title);
        progressBar = view.findViewById(R.id.progress_bar);
        listShadow = view.findViewById(R.id.list_shadow);

        if (null != getActivity()) {
            getActivity().setTitle(R.string.rk_select_area);
        }

        contractsList = view.findViewById(R.id.contracts_list);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        contractsAdapter = null;
        card = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the view-bound references, so that the fragment instance kept on the back stack
        // does not hold the old view.
        contractsAdapter = null;
        planTitle = null;
        progressBar = null;
    }
}
