/*
 * Lists the contracts that can be charged onto a card and opens a details screen for the one the
 * user picks. onCreate reads the CardData from the arguments and builds the adapter. onCreateView
 * inflates the layout and keeps the ListView. onActivityCreated attaches the adapter and starts
 * observing contracts from ContractsViewModel. The repository's student mode decides which
 * contract query feeds the list. Selecting an item logs an analytics event and replaces the main
 * content with a details fragment chosen by ContractFragmentFactory, kept on the back stack.
 */
package co.evmetec.sdk.fragment;

import android.arch.lifecycle.LiveData;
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
import co.evmetec.sdk.hravkav.CardData;
import co.evmetec.sdk.hravkav.ContractInfo;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.viewmodel.ContractsViewModel;

import java.util.List;

public class ChargeContractsFragment extends Fragment implements ContractItemAdapter.ItemSelectionListener {

    private ListView listView;
    private ContractItemAdapter adapter;
    private CardData card;

    /**
     * Student mode asks only for student contracts. Otherwise contracts are filtered by the card's
     * profile dates and validity, so the card must have come through newInstance for this path to
     * work. The fragment itself is the lifecycle owner, so the observer stays until the fragment
     * is destroyed.
     */
    private void observeContracts() {

        ContractsViewModel contractsViewModel = ViewModelProviders.of(this).get(ContractsViewModel.class);
        LiveData<List<ContractDetails>> contractsViewModelContracts;
        if (HORavKavSdk.getInstance().getRepository().isStudentMode()) {
            contractsViewModelContracts = contractsViewModel.getStudentContracts(6);
        } else {
            contractsViewModelContracts = contractsViewModel
                    .getContractsWithDates(card.profileDates, card.valid, 6);
        }

        contractsViewModelContracts.observe(this, contracts -> {
            // A null emission leaves the items already shown; each non-null list replaces them.
            if (contracts != null) {
                adapter.setItems(contracts);
            }
        });
    }

    private void openContractDetails(int contractId) {

        // The transaction goes on the back stack, so pressing back from the details screen
        // restores this list. This path always passes showWallet false and copyValue true.
        getFragmentManager().beginTransaction().replace(R.id.main_content_fragment, ContractFragmentFactory
                        .create(HORavKavSdk.getInstance().getRepository().isPrePaidMode())
                        .createFragment(contractId, card, false, true), "contractDetails")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("ContractDetails")
                .commit();

    }

    public static ChargeContractsFragment newInstance(CardData card) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("hRavkavCard", card);

        ChargeContractsFragment fragment = new ChargeContractsFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onItemSelected(ContractInfo info) {

        Context context = getContext();
        String title = ContractAdapter.getContractDisplayTitle(info, context, false);
        HORavKavSdk.getInstance().getRepository().logEvent(new AnalyticsEvent("Charge now choose contract", title));
        openContractDetails(info.getId());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so listView is already set. The adapter comes from onCreate and
        // is reattached each time the view is rebuilt.
        listView.setAdapter(adapter);
        observeContracts();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            card = arguments.getParcelable("hRavkavCard");
        }

        adapter = new ContractItemAdapter(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rkShopValueView = inflater.inflate(R.layout.rk_shop_value, container, false);
        TextView planTitleView = rkShopValueView.findViewById(R.id.plan_title);

        getActivity().setTitle(R.string.rk_select_value);

        listView = rkShopValueView.findViewById(R.id.contracts_list);
        planTitleView.setText(RavKavParser.getEttDescription(getContext(), 6, 0));

        return rkShopValueView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        adapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the view reference is dropped here. The adapter lives until onDestroy, so a view
        // rebuilt from the back stack reuses it.
        listView = null;
    }
}
