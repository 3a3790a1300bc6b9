/*
 * Shows one prepaid card's number and its waiting contracts, with an action to remove the card.
 * onActivityCreated observes PrepaidViewModel's prepaid balance. Each non-null value parses its
 * first field as the card id, fetches that card's contracts through ContractsViewModel and shows
 * the number; a null value pops this screen. Contract results fill the adapter, toggle the
 * waiting-contracts label and hide the spinner. The remove action opens RemoveRavKavCardFragment
 * with the number of contracts in the adapter.
 */
package co.evmetec.sdk.fragment;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.PrePaidCardAdapter;
import co.evmetec.sdk.database.entities.KeyValue;
import co.evmetec.sdk.viewmodel.ContractsViewModel;
import co.evmetec.sdk.viewmodel.PrepaidViewModel;

import java.util.ArrayList;

public class PrePaidRavkavInfoFragment extends Fragment implements View.OnClickListener {

    static class PrePaidRavkavInfoViews {

        TextView ravkavNumberView;
        ListView contractList;
        View progressView;
        View removeAction;
        TextView waitingContractsView;

        PrePaidRavkavInfoViews(final View parent) {

            ravkavNumberView = parent.findViewById(R.id.ravkavNumber);
            contractList = parent.findViewById(R.id.preOrderContractList);
            progressView = parent.findViewById(R.id.progress);
            removeAction = parent.findViewById(R.id.removeAction);
            waitingContractsView = parent.findViewById(R.id.waiting_contracts);
        }
    }

    private PrePaidRavkavInfoViews views;
    private PrePaidCardAdapter adapter;
    /**
     * The contracts LiveData currently being observed. It is kept so its observer can be removed
     * before a newer fetch is observed.
     */
    private LiveData<?> contractsData;

    /**
     * Removes this fragment's observers from the previous contracts LiveData, stores the new one
     * and returns it so the caller can chain observe.
     */
    private <T> LiveData<T> trackContracts(LiveData<T> data) {
        if (contractsData != null) {
            contractsData.removeObservers(this);
        }
        contractsData = data;
        return data;
    }

    private void onPrepaidLoaded(KeyValue prepaid) {

        if (prepaid != null) {
            // first must be a decimal number string; anything else makes Long.valueOf throw
            // NumberFormatException.
            long ravkavCardId = Long.valueOf(prepaid.first);
            ContractsViewModel contractsViewModel = ViewModelProviders.of(this).get(ContractsViewModel.class);
            // Each non-null balance emission starts another fetch; the previous contracts observer is removed first.
            trackContracts(contractsViewModel.fetchCards(ravkavCardId)).observe(this, this::onContractsLoaded);
            views.ravkavNumberView.setText(prepaid.first);

        } else {
            // With no card to show, the screen leaves by popping the back stack.
            getFragmentManager().popBackStack();
        }
    }

    private void onContractsLoaded(ArrayList cards) {

        adapter.setCards(cards);

        // The label shows only when at least one contract exists; null and empty results both hide
        // it.
        if (cards != null && cards.size() > 0) {
            views.waitingContractsView.setVisibility(View.VISIBLE);
        } else {
            views.waitingContractsView.setVisibility(View.GONE);
        }

        views.progressView.setVisibility(View.GONE);
    }

    private void openDetailsWithCount() {

        View view = getView();
        final ViewGroup parent = (ViewGroup) view.getParent();
        final int containerId = parent.getId();

        if (getFragmentManager() != null) {
            // Passes the number of contract rows the adapter currently holds.
            RemoveRavKavCardFragment fragment = RemoveRavKavCardFragment.newInstance(adapter.getCount());

            getFragmentManager().beginTransaction().addToBackStack("prePaidRavkavInfo").replace(containerId, fragment)
                    .commit();
        }
    }

    private void observePrepaid() {

        PrepaidViewModel contractsViewModel = ViewModelProviders.of(this).get(PrepaidViewModel.class);
        // The fragment, not its view, owns this observer and outlives view rebuilds. The old
        // observer is therefore removed first; otherwise each return from the back stack would add
        // a duplicate.
        contractsViewModel.getPrepaidBalance().removeObservers(this);
        contractsViewModel.getPrepaidBalance().observe(this, this::onPrepaidLoaded);
    }

    public static PrePaidRavkavInfoFragment newInstance() {

        Bundle arguments = new Bundle();
        PrePaidRavkavInfoFragment fragment = new PrePaidRavkavInfoFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    public PrePaidRavkavInfoFragment() {
        super();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        observePrepaid();

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.removeAction) {
            openDetailsWithCount();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created once per fragment, so the shown contracts survive a view rebuild and are
        // reattached in onCreateView.
        adapter = new PrePaidCardAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.pre_paid_ravkav_info, container, false);

        views = new PrePaidRavkavInfoViews(view);

        views.contractList.setAdapter(adapter);
        views.removeAction.setOnClickListener(this);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.rk_ravkav_info);
        }

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the host's home_button; a host without that menu (HOMainActivity) has nothing to hide.
        MenuItem item = menu.findItem(R.id.home_button);
        if (item != null) item.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }
}
