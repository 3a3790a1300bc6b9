/*
 * Shows one section of kiosk purchase history, filtered by payment type, and prints a receipt for
 * a tapped purchase. The section number from the arguments picks a payment type string.
 * KioskViewModel.getKioskItems turns that into a LiveData list of SyncState rows, which fills a
 * PurchaseHistoryAdapter. Tapping a row asks the repository for a Receipt and prints it through a
 * BluePOS wrapper that observes this fragment's lifecycle.
 */
package co.evmetec.sdk.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.Receipt;
import co.evmetec.sdk.adapters.PurchaseHistoryAdapter;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperAbs;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperBuilder;
import co.evmetec.sdk.database.entities.SyncState;
import co.evmetec.sdk.viewmodel.KioskViewModel;

import java.util.List;

public class PurchaseHistoryFragment extends Fragment {

    private PurchaseHistoryAdapter adapter;

    /**
     * Read from the arguments with a default of 0, which loadPurchases maps to no payment type.
     */
    int sectionNumber;
    /**
     * Built in onCreate and registered as an observer of this fragment's lifecycle.
     */
    BluePOSWrapperAbs posWrapper;

    public static PurchaseHistoryFragment newInstance(int sectionNumber) {
        PurchaseHistoryFragment fragment = new PurchaseHistoryFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadPurchases()
    {
        String paymentType = null;
        // Sections 1 to 4 map to COUPON, CASH, POS_CREDIT and PAYBOX; any other number, such as 0,
        // leaves paymentType null when it is passed to getKioskItems.
        switch (sectionNumber)
        {
            case 1:
                paymentType = "COUPON";
                break;
            case 2:
                paymentType = "CASH";
                break;
            case 3:
                paymentType = "POS_CREDIT";
                break;
            case 4:
                paymentType = "PAYBOX";
                break;
        }

        // The fragment's view is the lifecycle owner, so updates arrive only while the view is
        // active and stop once the view is destroyed.
        ViewModelProviders.of(this)
                .get(KioskViewModel.class)
                .getKioskItems(paymentType)
                .observe(getViewLifecycleOwner(), this::updateList);
    }

    /**
     * The repository turns the tapped row into a Receipt, and the wrapper built in onCreate prints
     * it.
     */
    private void showPurchase(SyncState sync_state)
    {
        Receipt receipt = HORavKavSdk.getInstance().getRepository().getReceipt(sync_state);
        posWrapper.print(receipt);
    }

    private void updateList(List<SyncState> syncStates)
    {
        // A null list is ignored, so the adapter keeps the rows it already shows.
        if (syncStates != null)
            adapter.setPurchases(syncStates);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getViewLifecycleOwner in loadPurchases has a view to return;
        // calling it before the view exists throws IllegalStateException.
        loadPurchases();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present, or this line throws.
        sectionNumber = getArguments().getInt("section_number", 0);
        adapter = new PurchaseHistoryAdapter();
        adapter.setListener(this::showPurchase);
        // getContext() is non-null here because onCreate runs after the fragment is attached.
        posWrapper = new BluePOSWrapperBuilder().build(getContext());
        // Registering the wrapper lets it follow this fragment's lifecycle events.
        getLifecycle().addObserver(posWrapper);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchase_history,
                container, false);
        ListView purchases = view.findViewById(R.id.purchase_history_list);
        // The adapter was created in onCreate, so a recreated view reuses it and keeps its rows.
        purchases.setAdapter(adapter);
        return view;
    }

}
