/*
 * Shows the area map image for one contract id read from the fragment arguments. onCreateView
 * shows progress and observes ContractsViewModel.fetchProfile; the response's map is loaded into
 * the image by Picasso. A null response, a null map or a failed load swaps the image for the
 * no-map container. onActivityCreated separately observes fetchContract to set the activity title
 * from the predefined contract's name. A content-view analytics event is tracked only on first
 * creation, not when the fragment is restored from saved state.
 */
package co.evmetec.sdk.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.hravkav.CardData;
import co.evmetec.sdk.network.v1.ReformAreasResponse;
import co.evmetec.sdk.ui.common.HOAnalyticManager;
import co.evmetec.sdk.viewmodel.ContractsViewModel;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ContractAreasMapFragment extends Fragment {

    private ImageView areaMapImage;
    private View progress;
    private View noMapContainer;

    /**
     * Stays 0 when the arguments or the RKContractId key are missing.
     */
    private int mContractId;

    /**
     * Differs from newInstance only by also storing the card parcelable under hRavkavCard.
     */
    public static ContractAreasMapFragment newInstanceWithCard(int contractId, CardData rKCard, boolean showActions, boolean isMonthlyFlexable) {
        Bundle args = new Bundle();
        args.putInt("RKContractId", contractId);
        args.putParcelable("hRavkavCard", rKCard);
        args.putBoolean("showActions", showActions);
        args.putBoolean("extraisMonthlyFlexable", isMonthlyFlexable);
        ContractAreasMapFragment fragment = new ContractAreasMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static ContractAreasMapFragment newInstance(int contractId, boolean showActions, boolean isMonthlyFlexable) {
        Bundle args = new Bundle();
        args.putInt("RKContractId", contractId);
        args.putBoolean("showActions", showActions);
        args.putBoolean("extraisMonthlyFlexable", isMonthlyFlexable);
        ContractAreasMapFragment fragment = new ContractAreasMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Owned by the view lifecycle, so the observer is removed when the view is destroyed and added
     * again on the next onCreateView.
     */
    private void observeContractMap() {
        ViewModelProviders.of(this).get(ContractsViewModel.class).fetchProfile(mContractId).observe(getViewLifecycleOwner(), reformAreasResponse ->
                showMap(reformAreasResponse)
        );
    }

    private void setContractTitle(ContractDetails Contract) {
        if (Contract != null) {
            if (getActivity() != null) {
                // Assumes getPredefinedContract() returns non-null for any contract delivered
                // here.
                getActivity().setTitle(Contract.getPredefinedContract().getName());
            }

        }
        else {
            Log.e("ContractAreasMap", "subscribeContracts:No contract for id" + mContractId);
        }
    }

    private void showMap(ReformAreasResponse preformAreasResponse) {
        // Either missing piece goes straight to the no-map state without calling Picasso.
        if (preformAreasResponse != null && preformAreasResponse.map != null) {
            areaMapImage.setVisibility(View.VISIBLE);
            noMapContainer.setVisibility(View.GONE);
            Picasso.get().load(preformAreasResponse.map).into(areaMapImage, new Callback() {
                @Override
                public void onSuccess() {
                    // progress is cleared in onDestroyView, so a callback that arrives after the
                    // view is gone returns here without touching any view.
                    if (progress == null) {
                        return;
                    }
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    if (progress == null) {
                        return;
                    }
                    progress.setVisibility(View.GONE);
                    areaMapImage.setVisibility(View.GONE);
                    noMapContainer.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // This branch runs inside the view-lifecycle observer, so the views are still set and
            // need no null check.
            progress.setVisibility(View.GONE);
            areaMapImage.setVisibility(View.GONE);
            noMapContainer.setVisibility(View.VISIBLE);
        }

    }

    private void observeContract() {
        ViewModelProviders.of(this).get(ContractsViewModel.class).fetchContract(mContractId).observe(getViewLifecycleOwner(), contract ->
                setContractTitle(contract)
        );
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        setHasOptionsMenu(true);

        // Started here rather than in onCreate because getViewLifecycleOwner() needs the view,
        // which onCreateView has already built by now.
        observeContract();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Only the contract id is kept in a field; the card and the two flags are read but not
            // stored.
            mContractId = getArguments().getInt("RKContractId", 0);
            CardData rkcard = getArguments().getParcelable("hRavkavCard");
            getArguments().getBoolean("showActions");
            getArguments().getBoolean("extraisMonthlyFlexable");
        }
        // savedInstanceState is null only on first creation, so a restore after a configuration
        // change does not count the view again.
        if (savedInstanceState == null) {
            HOAnalyticManager.ContentViewEvent contentViewEvent = new HOAnalyticManager.ContentViewEvent();
            contentViewEvent.contentId = "Ravkav Contract Map";
            HOAnalyticManager.getInstance().track(getContext(), contentViewEvent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rk_areas_map, container, false);

        areaMapImage = v.findViewById(R.id.area_map_image);
        noMapContainer = v.findViewById(R.id.no_map_container);
        progress = v.findViewById(R.id.progress);
        // Progress stays visible until the Picasso callback or the no-map branch in showMap hides
        // it.
        progress.setVisibility(View.VISIBLE);
        observeContractMap();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing progress here is what the Picasso callbacks test to skip their updates once the
        // view is gone.
        areaMapImage = null;
        progress = null;
    }
}
