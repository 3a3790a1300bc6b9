/*
 * Lists pre-paid orders for the NFC tag id given in the arguments and starts writing a chosen
 * order to the card. ContractsViewModel.fetchCards(tagId) feeds the list into a PrePaidAdapter.
 * Tapping an order calls requestCardWrite, which sends purchasePreOrder with an ItemHolder. Result
 * code 0 opens CardWriteContainerFragment, using the contentId read back from the holder. Code 3
 * logs an event and shows an error dialog.
 */
package co.evmetec.sdk.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.PrePaidAdapter;
import co.evmetec.sdk.network.v1.models.Card;
import co.evmetec.sdk.repository.ItemHolder;
import co.evmetec.sdk.repository.ResultData;
import co.evmetec.sdk.repository.StringWrapper;
import co.evmetec.sdk.ui.hoponui.DialogBuilder;
import co.evmetec.sdk.viewmodel.ContractsViewModel;

import java.util.ArrayList;

public class PrePaidFragment extends Fragment
        implements DialogBuilder.BlockedCardCallback
{
    /**
     * The tag id is stored under "nfcTagId", the key onCreate reads back.
     */
    public static PrePaidFragment newInstance(long tagId)
    {
        Bundle bundle = new Bundle();
        bundle.putLong("nfcTagId", tagId);

        PrePaidFragment fragment = new PrePaidFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private long tagId;
    private PrePaidAdapter adapter;
    /**
     * Null after onDestroyView; both requestCardWrite and handleWriteResult use it without a
     * check, so they expect the view to exist.
     */
    private View progressView;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        loadContracts();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present, or this line throws. The adapter and its listener are
        // created here, so they outlive view recreation.
        tagId = getArguments().getLong("nfcTagId");
        adapter = new PrePaidAdapter();
        adapter.setListener(this::requestCardWrite);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rk_pre_paid_fragment,
                container, false);
        ListView prePaidList = view.findViewById(R.id.pre_paid_list);
        prePaidList.setAdapter(adapter);
        progressView = view.findViewById(R.id.progress);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        progressView = null;
    }

    private void loadContracts()
    {
        // The ViewModel is scoped to this fragment, and the list updates arrive only while the
        // fragment is active.
        ViewModelProviders.of(this)
                .get(ContractsViewModel.class)
                .fetchCards(tagId)
                .observe(this, this::showPrePaidList);
    }

    private void requestCardWrite(Card card)
    {
        // The holder is passed to writeCard, and the write screen later takes the pre-order id from
        // the holder rather than from card.
        ItemHolder<Card> itemHolder = new ItemHolder<>();
        itemHolder.item = card;
        String cardNumber = String.valueOf(tagId);
        progressView.setVisibility(View.VISIBLE);

        HORavKavSdk
                .getInstance()
                .getRepository()
                .purchasePreOrder(itemHolder)
                .observe(this, resultData -> handleWriteResult(itemHolder, card, resultData));
    }

    /**
     * resultData must be non-null; codes other than 0 and 3 only hide the progress view.
     */
    private void handleWriteResult(ItemHolder<Card> itemHolder, Card card, ResultData resultData)
    {

        progressView.setVisibility(View.GONE);
        switch (resultData.code)
        {
            case 0:
                // The holder's contentId is passed as the card-number argument, and the card's
                // profileId as the profile.
                openCardWriteScreen(
                        itemHolder.item.contentId,
                        card.profileId,
                        card.profileDescription,
                        card.expirationDate);
                break;

            case 3:
                HORavKavSdk.getInstance().getRepository().logEvent(new StringWrapper("write service open connection"));

                DialogBuilder.AlertDialogBuilder builderOpenConnection =
                        new DialogBuilder.AlertDialogBuilder(getActivity(), 0);
                builderOpenConnection.setTitle(R.string.server_alert_dialog_error_without_retry_title)
                        .setMessage(R.string.server_alert_dialog_error_without_retry_message_no_error_number)
                        .setPositiveButton(R.string.server_alert_dialog_error_without_retry_ok)
                        .show(getFragmentManager(), "DialogPurchaseRavKavError", this);
                break;
        }
    }

    private void openCardWriteScreen(String cardNumber,
                                     String cardInfo,
                                     String profileDescription,
                                     String expirationDate)
    {
        // Uses the parent container of this fragment's view so the write screen replaces this one
        // in place.
        int containerId = ((ViewGroup)getView().getParent()).getId();
        // profileId must be a decimal integer string, or Integer.valueOf throws
        // NumberFormatException.
        int cardProfile = Integer.valueOf(cardInfo);

        getFragmentManager()
                .beginTransaction()
                .replace(containerId, CardWriteContainerFragment.newInstance(
                        cardNumber,
                        cardProfile,
                        profileDescription,
                        expirationDate), "cardWriteFragment")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss();
    }

    private void showPrePaidList(ArrayList<Card> response)
    {
        // The fetched list is handed to the adapter as is.
        adapter.setOrders(response);
    }

    @Override
    public void onHODialogButtonClicked(String cardSerial, int buttonId) {

    }
}
