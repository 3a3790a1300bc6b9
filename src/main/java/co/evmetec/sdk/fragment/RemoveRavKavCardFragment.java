/*
 * Shows the saved card's number and removes that card through the repository when the remove
 * button is tapped. After the activity is created, it observes the prepaid balance from
 * PrepaidViewModel. Each non-null KeyValue becomes the saved card, fills the number view from its
 * first value and starts a card fetch in ContractsViewModel. Removal uses the card's second value,
 * and a confirmed removal clears the repository's selected card and pops the back stack.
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
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.database.entities.KeyValue;
import co.evmetec.sdk.viewmodel.ContractsViewModel;
import co.evmetec.sdk.viewmodel.PrepaidViewModel;

import java.util.ArrayList;

public class RemoveRavKavCardFragment extends Fragment implements View.OnClickListener {
    private RemoveCardViews views;
    /**
     * Null until the first non-null card emission, and removeCard does nothing while it is null.
     */
    private KeyValue savedCard;

    /**
     * Stores the count under "contractsWaiting" in the argument bundle.
     */
    public static RemoveRavKavCardFragment newInstance(int contractsWaiting) {
        Bundle bundle = new Bundle();
        bundle.putInt("contractsWaiting", contractsWaiting);
        RemoveRavKavCardFragment removeRavKavCardFragment = new RemoveRavKavCardFragment();
        removeRavKavCardFragment.setArguments(bundle);
        return removeRavKavCardFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        observePrepaidCard();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rk_pre_paid_remove_card, container, false);
        views = new RemoveCardViews(view);
        views.removeButton.setOnClickListener(this);

        if (getActivity() != null)
            getActivity().setTitle(R.string.rk_pre_paid_remove_rav_kav_title);
        return view;
    }

    private void removeCard() {
        // The removal result is observed with the fragment as lifecycle owner, so it is delivered
        // only while the fragment is started.
        if (savedCard != null) {
            HORavKavSdk.getInstance().getRepository().removeCard(savedCard.second)
                    .observe(this, this::onRemoveConfirmed);
        }
    }

    private static void onCouponsLoaded(ArrayList coupons) {
    }

    private void onCardLoaded(KeyValue card) {
        if (card != null) {
            savedCard = card;
            // first must hold a decimal number that fits in a long, otherwise Long.valueOf throws
            // NumberFormatException before the number view is filled.
            long card_snum = Long.valueOf(card.first);
            ContractsViewModel viewModel = ViewModelProviders.of(this).get(ContractsViewModel.class);
            // Each card emission starts another fetch, whose results go to onCouponsLoaded.
            viewModel.fetchCards(card_snum).observe(this, RemoveRavKavCardFragment::onCouponsLoaded);
            views.ravkavNumberView.setText(card.first);
        }
    }

    private void onRemoveConfirmed(Boolean confirmed) {
        // A null or false result leaves both the screen and the repository selection unchanged.
        if (confirmed != null && confirmed) {
            HORavKavSdk.getInstance().getRepository().setSelectedCard((KeyValue) null);
            getFragmentManager().popBackStack();
        }
    }

    private void observePrepaidCard() {
        ViewModelProviders.of(this).get(PrepaidViewModel.class)
                .getPrepaidBalance().observe(this, this::onCardLoaded);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.removeCardAction) {
            removeCard();
        }
    }

    /**
     * Holds the number label and remove button, looked up once per inflated
     * rk_pre_paid_remove_card layout.
     */
    static class RemoveCardViews {
        TextView ravkavNumberView;
        View removeButton;

        RemoveCardViews(View view) {
            ravkavNumberView = (TextView) view.findViewById(R.id.ravkavNumber);
            removeButton = view.findViewById(R.id.removeCardAction);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getInt("contractsWaiting");
        }
    }

}
