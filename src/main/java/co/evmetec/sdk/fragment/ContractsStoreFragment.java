/*
 * Lists the contract types available for one card and sends a tap to the matching next screen.
 * onCreate reads the card from the arguments. onCreateView sets the title, attaches an empty
 * adapter and subscribes to contract data from ContractsViewModel. In student mode that data is
 * the contract summaries; otherwise it is the profile contracts for the card's profile dates and
 * validity. Each non-null emission fills the adapter and hides the progress bar, and a tap on a
 * selectable row replaces this fragment in main_content_fragment with a back-stack entry.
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
import android.widget.AdapterView;
import android.widget.ListView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.ContractTypeAdapter;
import co.evmetec.sdk.hravkav.CardData;
import co.evmetec.sdk.ui.hoponui.DialogBuilder;
import co.evmetec.sdk.viewmodel.ContractsViewModel;

import java.util.List;

public class ContractsStoreFragment extends Fragment implements AdapterView.OnItemClickListener, DialogBuilder.BlockedCardCallback {

    private static final String TAG = "ContractsStoreFragment";
    private View progressBar;
    private CardData card;
    private ContractTypeAdapter mContractTypesAdapter;

    public ContractsStoreFragment() {
        super();
    }

    /**
     * Stores the card under "hRavkavCard", the key onCreate reads back.
     */
    public static ContractsStoreFragment newInstance(CardData card, boolean fromRegister) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("hRavkavCard", card);
        final ContractsStoreFragment fragment = new ContractsStoreFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Opens ChargeContractsFragment for the same card. It shares a back-stack name with
     * openContractDetails, so Back returns to this list from either screen.
     */
    private void openContractStore() {
        getFragmentManager().beginTransaction()
                .replace(R.id.main_content_fragment, ChargeContractsFragment.newInstance(card))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("backStackContractStore")
                .commit();
    }

    /**
     * isFromB2B receives the tapped row's flexible flag.
     */
    private void openContractDetails(int contractTypId, int contractSubType, boolean isFromB2B) {
        getFragmentManager().beginTransaction()
                .replace(R.id.main_content_fragment, ContractListFragment.newInstance(contractTypId, contractSubType, card, isFromB2B))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("backStackContractStore")
                .commit();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        card = getArguments().getParcelable("hRavkavCard");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.rk_contracts_search, container, false);
        ListView lv;

        progressBar = view.findViewById(R.id.progress_bar);

        // The title follows the same student-mode check that subscribeContracts uses to pick its
        // data source.
        if (HORavKavSdk.getInstance().getRepository().isStudentMode()) {
            getActivity().setTitle(R.string.rk_select_contract_type_for_student);
        } else {
            getActivity().setTitle(R.string.rk_select_contract_type);
        }
        lv = (ListView) view.findViewById(R.id.contract_types_list);
        lv.setOnItemClickListener(this);
        // The adapter starts empty and gets its rows from onContractsLoaded.
        mContractTypesAdapter = new ContractTypeAdapter();
        lv.setAdapter(mContractTypesAdapter);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        // Runs on every view creation, so a recreated view gets its own observer tied to that
        // view's lifecycle.
        subscribeContracts();

        return view;
    }

    /**
     * A null emission is ignored and leaves the progress bar showing. A non-null list replaces the
     * adapter contents using the card's validity and the student-mode flag. The log shows whole
     * seconds since subscribing, so 2500 ms logs 2.
     */
    private void onContractsLoaded(long startTime, List contractSummaries) {
        if (contractSummaries != null) {
            progressBar.setVisibility(View.GONE);
            Log.v(TAG, "before mContractTypesAdapter.setContracts:elapseTimeSec:" + (System.currentTimeMillis() - startTime) / 1000);
            ContractTypeAdapter contractTypeAdapter = mContractTypesAdapter;
            CardData cardData = card;
            contractTypeAdapter.setContracts(contractSummaries, cardData.valid, HORavKavSdk.getInstance().getRepository().isStudentMode());
            progressBar.setVisibility(View.GONE);
            Log.v(TAG, "++++subscribeContracts observe: " + contractSummaries.size());
        }
    }

    private void showNotAvailableDialog() {
        new DialogBuilder.AlertDialogBuilder(getActivity(), 0)
                .setTitle(R.string.rk_contract_currently_not_avalible_title)
                .setMessage(R.string.rk_contract_currently_not_avalible_message)
                .setPositiveButton(R.string.rk_ok)
                .show(getFragmentManager(), "DialogNotCurrentlyAvailable", this);
    }

    private void subscribeContracts() {
        Log.v(TAG, "subscribeContracts");
        // Captured once per subscription, so every later emission reports the time since
        // subscribing, not since the previous emission.
        long startTime = System.currentTimeMillis();
        ContractsViewModel viewModel = ViewModelProviders.of(this).get(ContractsViewModel.class);
        LiveData contractsLiveData;
        if (HORavKavSdk.getInstance().getRepository().isStudentMode()) {
            contractsLiveData = viewModel.getContractSummaries();
        } else {
            contractsLiveData = viewModel.getProfileContracts(card.profileDates, card.valid);
        }

        // The fragment's view is the lifecycle owner, so emissions stop once the view is destroyed.
        contractsLiveData.observe(getViewLifecycleOwner(),
                (Observer<List>) contractSummaries -> onContractsLoaded(startTime, contractSummaries));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapterView.getId() == R.id.contract_types_list) {
            ContractTypeAdapter.TypeRow item = (ContractTypeAdapter.TypeRow) mContractTypesAdapter.getItem(position);
            if (item.selected) {
                Log.v(TAG, String.format("onItemClick:contractETT:A%d:B:%d", item.typeId, item.subtype));
                switch (item.typeId) {
                    case 1:
                    case 2:
                        openContractDetails(item.typeId, item.subtype, item.flexible);
                        break;
                    case 4:
                        openContractDetails(item.typeId, item.subtype, item.flexible);
                        break;
                    case 6:
                        openContractStore();
                        break;
                    default:
                        Log.e(TAG, "not implemented");
                }
            } else {
                showNotAvailableDialog();
            }
        }
    }

    /**
     * Dialog button clicks cause no further action on this screen.
     */
    @Override
    public void onHODialogButtonClicked(String dialogTag, int buttonClicked) {

    }
}
