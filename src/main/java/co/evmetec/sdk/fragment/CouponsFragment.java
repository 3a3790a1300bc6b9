/*
 * Shows coupons passed in the arguments as a parcelable list and feeds agency data from
 * ContractsViewModel into the same adapter. onCreate builds the adapter only when the "coupons"
 * argument is present, and onCreateView attaches it if it exists. onActivityCreated starts
 * observing agencies, and each emission replaces the adapter's agency list.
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

import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.CouponAdapter;
import co.evmetec.sdk.network.v1.AgencyList;
import co.evmetec.sdk.network.v1.Contract;
import co.evmetec.sdk.network.v1.models.Coupon;
import co.evmetec.sdk.network.v1.responses.AuthResponse;
import co.evmetec.sdk.ui.hoponui.RALinearLayout;
import co.evmetec.sdk.viewmodel.ContractsViewModel;

import java.util.ArrayList;

public class CouponsFragment extends Fragment implements CouponAdapter.CouponListener {

    public ArrayList<Coupon> coupons;
    private RALinearLayout recycler;
    private CouponAdapter adapter;

    public CouponsFragment() {
        super();
    }

    /**
     * The list is stored under "coupons", the key onCreate reads back.
     */
    public static CouponsFragment newInstance(ArrayList<Coupon> coupons) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("coupons", coupons);
        final CouponsFragment fragment = new CouponsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * The adapter reports coupon and close clicks here, and neither causes any action.
     */
    @Override
    public void onCouponClicked(Coupon couponPurchase, Contract hrCoupon) {
    }

    @Override
    public void onCloseClicked() {
    }

    /**
     * Uses the adapter, so it depends on the "coupons" argument having been present when onCreate
     * ran.
     */
    private void showCoupons(AuthResponse result) {
        AgencyList agencyList = result.data;
        adapter.setAgencies(agencyList.agencies);
    }

    private void observeCoupons() {
        ContractsViewModel viewModel = ViewModelProviders.of(this).get(ContractsViewModel.class);
        // Observed with the fragment as lifecycle owner, so updates are delivered only while the
        // fragment is started.
        viewModel.getAgency().observe(this,
                this::showCoupons
        );
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        observeCoupons();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        coupons = getArguments().getParcelableArrayList("coupons");
        // Without the argument, no adapter is created and the list view stays empty.
        if (coupons != null) {
            adapter = new CouponAdapter(coupons);
            adapter.setListener(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        getActivity().setTitle(R.string.rk_title_activity_coupons);
        View v = inflater.inflate(R.layout.rk_coupons_content, container, false);
        recycler = (RALinearLayout) v.findViewById(R.id.couponsRecycler);
        if (adapter != null) {
            recycler.setAdapter(adapter);
            // Notifies after attaching, so the list draws the coupons the adapter already holds.
            adapter.notifyDataSetChanged();
        }
        return v;
    }
}
