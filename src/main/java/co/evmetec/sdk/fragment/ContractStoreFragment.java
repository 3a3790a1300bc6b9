/*
 * Lists the contract types for one profile and opens the screen that matches the type the user
 * picks. The profile id comes from the arguments in onCreate, which runs before onCreateView
 * subscribes to the contracts LiveData for that id and to the prepaid balance for the header. Both
 * observers use the view lifecycle owner, so they stop when the view is destroyed. A tap on a
 * selected row routes by typeId to ContractAreasFragment or PrePaidValueFragment, and an
 * unselected row shows a not-available dialog. Every screen change replaces the container that
 * holds this fragment and adds to the back stack.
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

import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.ContractTypeAdapter;
import co.evmetec.sdk.database.entities.KeyValue;
import co.evmetec.sdk.ui.hoponui.DialogBuilder;
import co.evmetec.sdk.viewmodel.ContractsViewModel;
import co.evmetec.sdk.viewmodel.PrepaidViewModel;

import java.util.List;

public class ContractStoreFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, DialogBuilder.HODialogListener {
    public static ContractStoreFragment newInstance(int profileId) {
        Bundle args = new Bundle();
        // Storing the id in the arguments lets onCreate read it back after the fragment is
        // recreated.
        args.putInt("profileId", profileId);
        ContractStoreFragment fragment = new ContractStoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stays 0 when there are no arguments, and Bundle.getInt also returns 0 for a missing key.
     */
    private int profileId;
    private StoreHeaderHolder header;
    private ContractTypeAdapter contractTypesAdapter;
    private View progressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rk_pre_paid_store, container, false);
        header = new StoreHeaderHolder(view);
        view.findViewById(R.id.changeRavkav).setOnClickListener(this);
        progressBar = view.findViewById(R.id.progress_bar);
        getActivity().setTitle(R.string.rk_select_contract_type);
        ListView lv = (ListView) view.findViewById(R.id.contract_types_list);
        lv.setOnItemClickListener(this);
        contractTypesAdapter = new ContractTypeAdapter();
        lv.setAdapter(contractTypesAdapter);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        // profileId is already set here because onCreate runs before onCreateView.
        subscribeContracts();
        subscribePrepaid();

        return view;
    }

    private void subscribeContracts() {
        Log.v("ContractsStoreFragment", "subscribeContracts");
        // The start time is captured to log load time in whole seconds; for example, 2500 ms logs
        // as 2.
        final long start = System.currentTimeMillis();
        ContractsViewModel viewModel = ViewModelProviders.of(this).get(ContractsViewModel.class);
        // Observing with the view lifecycle owner removes the observer in onDestroyView, before
        // header is set to null.
        viewModel.getUserRelatedContractsByProfile(profileId).observe(getViewLifecycleOwner(), cols -> onContractsLoaded(start, cols));
    }

    private void onContractsLoaded(long start, List cols) {
        // Null emissions are skipped, so the progress bar stays until the first non-null list
        // arrives.
        if (cols != null) {
            long now = System.currentTimeMillis();
            long diff = (now - start);
            Log.v("ContractsStoreFragment", "before mContractTypesAdapter.setContracts:elapseTimeSec:" + (diff / 1000));
            // Passes the raw list with both flags set to false.
            contractTypesAdapter.setLegacyContracts(cols, false, false);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void subscribePrepaid() {
        PrepaidViewModel viewModel = ViewModelProviders.of(this).get(PrepaidViewModel.class);
        viewModel.getPrepaidBalance().observe(getViewLifecycleOwner(), this::showCardNumber);
    }

    private void showCardNumber(KeyValue kv) {
        if (kv != null) {
            // header is non-null here because the observer only runs while the view lifecycle is
            // active.
            header.numberView.setText(kv.first);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.changeRavkav) {
            int containerId = ((ViewGroup) getView().getParent()).getId();
            getFragmentManager().beginTransaction().addToBackStack("prePaidStore").replace(containerId, PrePaidMainFragment.newInstance()).commit();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            profileId = bundle.getInt("profileId");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        header = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reacts only to taps on the contract types list.
        if (parent.getId() == R.id.contract_types_list) {
            ContractTypeAdapter.TypeRow typeRow = (ContractTypeAdapter.TypeRow) contractTypesAdapter.getItem(position);
            // The row's selected flag decides availability; an unselected row only opens the
            // dialog.
            if (typeRow.selected) {
                Log.v("ContractsStoreFragment", String.format("onItemClick:contractETT:A%d:B:%d", typeRow.typeId, typeRow.subtype));
                // Type ids 1, 2 and 4 all go to the areas screen with the same arguments; 6 opens
                // the value screen for the profile; any other id is only logged.
                if (typeRow.typeId == 2 || typeRow.typeId == 1) {
                    openContractDetail(typeRow.typeId, typeRow.subtype, typeRow.flexible);
                } else if (typeRow.typeId == 6) {
                    openContractList();
                } else if (typeRow.typeId == 4) {
                    openContractDetail(typeRow.typeId, typeRow.subtype, typeRow.flexible);
                } else {
                    Log.e("ContractsStoreFragment", "not implemented");
                }
            } else {
                showNotAvailableDialog();
            }
        }
    }

    private void showNotAvailableDialog() {
        // The dialog reports clicks back to this fragment, whose handler does nothing, so the
        // dialog simply closes.
        new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                .setTitle(R.string.rk_contract_currently_not_avalible_title)
                .setMessage(R.string.rk_contract_currently_not_avalible_message)
                .setPositiveButton(R.string.rk_ok)
                .show(getFragmentManager(), "DialogNotCurrentlyAvailable", this);
    }

    @Override
    public void onHODialogButtonClicked(String tag, int buttonClicked) {
    }

    private void openContractList() {
        // The target container is the parent of this fragment's root view, so getView must be
        // non-null.
        int containerId = ((ViewGroup) getView().getParent()).getId();
        getFragmentManager().beginTransaction().replace(containerId, PrePaidValueFragment.newInstance(profileId))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("backStackContractStore").commit();
    }

    private void openContractDetail(int typeId, int subtype, boolean flexible) {
        int containerId = ((ViewGroup) getView().getParent()).getId();
        // The areas screen receives the profile id from the arguments together with the tapped
        // row's type, subtype and flexible flag.
        getFragmentManager().beginTransaction().replace(containerId, ContractAreasFragment.newInstance(profileId, typeId, subtype, flexible))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("backStackContractStore").commit();
    }

    static class StoreHeaderHolder {
        TextView numberView;

        StoreHeaderHolder(View view) {
            numberView = (TextView) view.findViewById(R.id.ravkavNumber);
        }
    }
}
