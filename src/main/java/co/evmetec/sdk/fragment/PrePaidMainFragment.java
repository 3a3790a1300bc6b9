/*
 * Shows the user's prepaid cards and routes to the next screen. onCreate reads shouldContinue and
 * builds a PreOrderAdapter that reports card clicks back here. onCreateView wires the list, the
 * add button and the map button, and onActivityCreated observes PrepaidViewModel's prepaid
 * contracts. Tapping a row stores the card in the repository, then either continues to profile
 * selection or pops back, depending on shouldContinue. The adapter's own card click also stores
 * the card but opens the card info screen instead. Follow-up screens replace this fragment inside
 * its parent container and go on the back stack.
 */
package co.evmetec.sdk.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.activity.PrePaidMapActivity;
import co.evmetec.sdk.adapters.PreOrderAdapter;
import co.evmetec.sdk.database.entities.KeyValue;
import co.evmetec.sdk.viewmodel.PrepaidViewModel;

import java.util.List;

public class PrePaidMainFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, PreOrderAdapter.OnPreOrderClickListener {

    /**
     * Holds view references found in one inflated layout. It is rebuilt in onCreateView and
     * dropped in onDestroyView.
     */
    static class PrePaidMainViews {

        View noCardsView;
        View progressView;
        View mapButton;

        PrePaidMainViews(final View parent) {

            noCardsView = parent.findViewById(R.id.noCards);
            progressView = parent.findViewById(R.id.progress);
            mapButton = parent.findViewById(R.id.go_to_pre_paid_map);

        }
    }

    private PreOrderAdapter cardsAdapter;
    private PrePaidMainViews views;

    /**
     * When true, picking a card moves on to ChooseProfileFragment. When false, it returns to the
     * previous back-stack entry.
     */
    private boolean shouldContinue;
    
    private void showCards(List<KeyValue> cardList) {

        // Every emission, including null, ends the loading state.
        views.progressView.setVisibility(View.GONE);
        cardsAdapter.setItems(cardList);
        // Only a null list shows the no-cards view; an empty list hides it, just like a full one.
        if (cardList == null) {
            views.noCardsView.setVisibility(View.VISIBLE);
        } else {
            views.noCardsView.setVisibility(View.GONE);
        }
    }

    private void observePrepaid() {

        PrepaidViewModel contractsViewModel = ViewModelProviders.of(this).get(PrepaidViewModel.class);
        contractsViewModel.getPrepaidContracts().observe(this, this::showCards);
    }

    private void openAddRavkav() {

        // The container id is taken from the parent of this fragment's view, so the add screen
        // takes this fragment's place without a fixed id. getView must be non-null, so this works
        // only while the view exists.
        View view = getView();
        final ViewGroup parent = (ViewGroup) view.getParent();
        final int containerId = parent.getId();

        if (getFragmentManager() != null) {
            AddRavkavFragment fragment = AddRavkavFragment.newInstance();

            getFragmentManager().beginTransaction().addToBackStack("prePaidMain").replace(containerId, fragment)
                    .commit();
        }
    }

    private void openPrePaidMap() {

        Context context = getContext();
        Intent mapIntent = new Intent(context, PrePaidMapActivity.class);
        // Starts the map as a separate activity with no flags, so pressing back returns here.
        startActivity(mapIntent);
    }

    public PrePaidMainFragment() {
        super();
    }

    public static PrePaidMainFragment newInstance(boolean shouldContinue) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("shouldContinue", shouldContinue);

        PrePaidMainFragment fragment = new PrePaidMainFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * With no flag in the arguments, getBoolean in onCreate reads false, so picking a card pops
     * back instead of continuing.
     */
    public static PrePaidMainFragment newInstance() {

        Bundle bundle = new Bundle();
        PrePaidMainFragment fragment = new PrePaidMainFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onPreOrderClick(KeyValue card) {
        Log.v("RKPrePaidMainFragment", "onInfoClicked");

        // Cards without a first value are ignored. Others become the repository's selected card
        // before the info screen opens in this fragment's container.
        if (card != null && card.first != null) {
            // save picked card.
            HORavKavSdk.getInstance().getRepository().setSelectedCard(card);

            View view = getView();
            final ViewGroup parent = (ViewGroup) view.getParent();
            final int containerId = parent.getId();

            PrePaidRavkavInfoFragment prePaidRavkavInfoFragment = PrePaidRavkavInfoFragment.newInstance();
            getFragmentManager().beginTransaction().addToBackStack("prePaidMain").replace(containerId, prePaidRavkavInfoFragment)
                    .commit();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // setHasOptionsMenu makes the host include this fragment in its options-menu callbacks.
        setHasOptionsMenu(true);
        observePrepaid();

    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.actionAddRavkav) {
            openAddRavkav();
        } else if (id == R.id.go_to_pre_paid_map) {
            openPrePaidMap();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            shouldContinue = arguments.getBoolean("shouldContinue");
        }

        // The adapter is created once per fragment instance, so it survives view rebuilds and is
        // reattached in onCreateView.
        cardsAdapter = new PreOrderAdapter();
        cardsAdapter.setListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.rk_pre_order_main_list_cards, container, false);

        views = new PrePaidMainViews(view);

        View addRavkav = view.findViewById(R.id.actionAddRavkav);
        addRavkav.setOnClickListener(this);

        ListView list = view.findViewById(R.id.ravkavList);
        list.setOnItemClickListener(this);

        list.setAdapter(cardsAdapter);
        views.mapButton.setOnClickListener(this);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.rk_pre_order_main_title);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cardsAdapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        views = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // getItem returns Object, so the row is cast to KeyValue. Rows without a first value are
        // ignored.
        KeyValue keyValue = (KeyValue) cardsAdapter.getItem(position);

        if (keyValue != null && keyValue.first != null) {

            HORavKavSdk.getInstance().getRepository().setSelectedCard(keyValue);

            if (shouldContinue) {

                View currentView = getView();
                final ViewGroup parent2 = (ViewGroup) currentView.getParent();
                final int containerId = parent2.getId();

                ChooseProfileFragment profilesFragment = ChooseProfileFragment.newInstance();
                getFragmentManager().beginTransaction().addToBackStack("prePaidMain").replace(containerId, profilesFragment)
                        .commit();

            } else {
                // Returns to the screen that pushed this one; the chosen card reaches it only
                // through the repository.
                getFragmentManager().popBackStack();
            }
        }
    }
}
