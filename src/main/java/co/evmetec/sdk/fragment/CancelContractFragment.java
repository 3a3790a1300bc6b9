/*
 * Shows one card contract passed in as arguments and lets the user cancel it. newInstance packs
 * the contract row and card into a Bundle, and onCreate unpacks them. onCreateView binds the
 * views, and onActivityCreated fills them in and starts loading the agency list, which only adds
 * the agency name and colour. A click on the cancel button builds a CancelContractV1 request from
 * the row, its TransferContract and the card number. The repository's answer then either replaces
 * this fragment with ContractDeleteFragment or shows why the contract cannot be cancelled.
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
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.ContractAdapter;
import co.evmetec.sdk.hravkav.CardData;
import co.evmetec.sdk.hravkav.TransferContract;
import co.evmetec.sdk.network.v1.Agency;
import co.evmetec.sdk.network.v1.AgencyList;
import co.evmetec.sdk.network.v1.requests.CancelContractV1;
import co.evmetec.sdk.network.v1.responses.AuthResponse;
import co.evmetec.sdk.repository.ProfileInfo;
import co.evmetec.sdk.ui.hoponui.RoundedTextView;
import co.evmetec.sdk.viewmodel.ContractsViewModel;

import java.util.ArrayList;

public class CancelContractFragment extends Fragment implements View.OnClickListener
{
    /**
     * Holds the bound views. It is null before onCreateView and again after onDestroyView, which
     * is why onActivityCreated checks it before using it.
     */
    private ContractViews views;

    /**
     * Read from the arguments in onCreate and cleared in onDestroy; it supplies both the displayed
     * text and every field of the cancel request except the card number.
     */
    private ContractAdapter.ContractRow contractArgs;
    /**
     * Filled by onContractsLoaded and searched by findContract; it stays null until the agency
     * list arrives.
     */
    private ArrayList<Agency> contracts;
    /**
     * Read from the arguments in onCreate; only its cardNumber is used, as the request's card
     * number.
     */
    private CardData card;

    /**
     * Looks up each child view once, so the callbacks can reach them without repeating
     * findViewById.
     */
    private static class ContractViews
    {
        final TextView planTitle;
        final TextView planDescription;
        final TextView planProfile;
        final TextView planBalance;
        final TextView planBalanceType;
        final RoundedTextView agency;
        final TextView cancelButton;
        final View waitView;
        final View buttonContainer;
        final TextView cantCancelText;
        final View cantCancelView;
        final TextView descriptionText;
        final View descriptionContainer;

        public ContractViews(View view)
        {
            view.findViewById(R.id.contract_row_ll);
            planTitle = view.findViewById(R.id.plan_title);
            planDescription = view.findViewById(R.id.plan_description);
            planProfile = view.findViewById(R.id.plan_profile);
            planBalance = view.findViewById(R.id.plan_balance);
            planBalanceType = view.findViewById(R.id.plan_balance_type);
            agency = view.findViewById(R.id.agency);
            cancelButton = view.findViewById(R.id.cancel_contract_action);
            waitView = view.findViewById(R.id.cancel_contract_wait);
            buttonContainer = view.findViewById(R.id.cancel_contract_button_container);
            cantCancelText = view.findViewById(R.id.contract_cant_be_cancelled_explaination);
            cantCancelView = view.findViewById(R.id.contract_cant_be_cancelled);
            descriptionText = view.findViewById(R.id.cancel_contract_description);
            descriptionContainer = view.findViewById(R.id.cancel_contract_description_container);
        }

    }

    /**
     * Linear search that returns the first agency whose agencyId equals the argument, or null when
     * the list has not loaded or nothing matches; for example, a provider of 3 matches the agency
     * with agencyId 3.
     */
    private Agency findContract(int contractId)
    {
        if (contracts == null)
            return null;

        for (Agency agency : contracts)
            if (agency.agencyId == contractId)
                return agency;

        return null;
    }


    /**
     * A null response, null data or null agency list is ignored; if no agency matches the
     * contract's provider, the agency label keeps whatever text the layout gave it.
     */
    private void onContractsLoaded(AuthResponse response)
    {
        if (response != null && response.data != null)
        {
            AgencyList agencyList = response.data;

            if (agencyList.agencies != null)
            {
                contracts = agencyList.agencies;
                Agency contract = findContract(contractArgs.transferContract.provider);
                if (contract != null)
                {
                    views.agency.setText(contract.agencyName);
                    int color = contract.getColor();
                    views.agency.setRoundedBackgroundColor(color);
                }
            }
        }
    }

    /**
     * The wait view and description are hidden for every result, including null; only statuses 0,
     * 1 and 5 change anything else.
     */
    private void onCancelResult(ProfileInfo profileInfo)
    {
        views.waitView.setVisibility(View.GONE);
        views.descriptionContainer.setVisibility(View.GONE);

        if (profileInfo != null)
        {
            switch (profileInfo.status)
            {
                case 0:
                    // Uses the id of the parent of this fragment's view, so the replacement
                    // fragment goes into the same container; getView() must not be null at this
                    // point.
                    int container_id = ((ViewGroup)getView().getParent()).getId();
                    // commitAllowingStateLoss lets the replace go through even if the result
                    // arrives after the activity has saved its state.
                    getFragmentManager()
                            .beginTransaction()
                            .replace(container_id, ContractDeleteFragment.newInstance(), "cardWriteFragment")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .commitAllowingStateLoss();
                    break;

                case 1:
                    views.cantCancelView.setVisibility(View.VISIBLE);
                    views.cantCancelText.setText(profileInfo.message);
                    break;

                case 5:
                    views.cantCancelView.setVisibility(View.VISIBLE);
                    views.cantCancelText.setText(R.string.rk_fail_reason_open_write_service);
                    break;
            }
        }
    }

    /**
     * The button is swapped for the wait view before the request is sent, so the user cannot start
     * a second cancel while one is pending.
     */
    private void cancelContract()
    {
        views.buttonContainer.setVisibility(View.GONE);
        views.waitView.setVisibility(View.VISIBLE);
        views.descriptionText.setVisibility(View.GONE);

        final String valid_start_date = contractArgs.startDate;
        final String valid_end_date = contractArgs.endDate;
        final String contract_sale_date = contractArgs.saleDate;
        final TransferContract transfer = contractArgs.transferContract;
        final int contract_provider = transfer.provider;
        final int customer_profile = transfer.customerProfile;
        final int predefined = transfer.shareCode;
        final int etta = transfer.ettA;
        final int ettb = transfer.ettB;
        final int contract_index = contractArgs.contractId;

        final CancelContractV1 request = new CancelContractV1.CancelContractBuilder()
                .setContractValidityStartDate(valid_start_date)
                .setContractSaleDate(contract_sale_date)
                .setContractValidityEndDate(valid_end_date)
                .setContractProvider(contract_provider)
                .setContractCustomerProfile(customer_profile)
                .setPredefined(predefined)
                .setEtta(etta)
                .setEttb(ettb)
                .setRavkavNumber(card.cardNumber)
                .setContractIndex(contract_index)
                .build();

        // Observing with this fragment as lifecycle owner means onCancelResult runs only while the
        // fragment is at least started.
        HORavKavSdk
                .getInstance()
                .getRepository()
                .cancelContract(request)
                .observe(this, this::onCancelResult);
    }

    /**
     * The keys "RKCancelContract" and "hRavkavCard" must match the ones read back in onCreate.
     */
    public static CancelContractFragment newInstance(CardData card, ContractAdapter.ContractRow contractRow)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("RKCancelContract", contractRow);
        bundle.putParcelable("hRavkavCard", card);

        CancelContractFragment fragment = new CancelContractFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onClick(View view)
    {
        // The listener is attached only to the cancel button in onCreateView; this check keeps any
        // other view from starting a cancel.
        if (view.getId() == R.id.cancel_contract_action)
            cancelContract();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Returns early when the arguments were missing or the view is gone, so no field below is
        // touched in those cases.
        if (contractArgs == null || views == null)
            return;

        views.planTitle.setText(contractArgs.contractName);
        // predefinedName must be non-null here; when it is empty, INVISIBLE hides the text but
        // keeps its space in the layout.
        if (contractArgs.predefinedName.length() > 0)
        {
            views.planDescription.setText(contractArgs.predefinedName);
            views.planDescription.setVisibility(View.VISIBLE);
        }
        else
            views.planDescription.setVisibility(View.INVISIBLE);

        if (contractArgs.profileDescription.length() > 0)
        {
            views.planProfile.setText(contractArgs.profileDescription);
            views.planProfile.setVisibility(View.VISIBLE);
        }
        else
            views.planProfile.setVisibility(View.INVISIBLE);

        views.planBalance.setText(contractArgs.subtitle);
        views.planBalanceType.setText(contractArgs.title);

        // The enabled state of both balance views follows hasEvent.
        if (contractArgs.hasEvent)
        {
            views.planBalanceType.setEnabled(true);
            views.planBalance.setEnabled(true);
        }
        else
        {
            views.planBalanceType.setEnabled(false);
            views.planBalance.setEnabled(false);
        }

        views.planBalance.setText(contractArgs.subtitle);

        // Runs after the static fields are filled, so the agency label is the only part that
        // updates later.
        loadContracts();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments are only logged; contractArgs then stays null and onActivityCreated
        // skips filling the views.
        if (getArguments() != null) {
            contractArgs = getArguments().getParcelable("RKCancelContract");
            card = getArguments().getParcelable("hRavkavCard");
        } else {
            Log.w("CancelContractFragment", "onCreate getArguments() ==null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.rk_cancel_contract, container, false);
        views = new ContractViews(view);
        views.cancelButton.setOnClickListener(this);

        if (getActivity() != null)
            getActivity().setTitle(R.string.rk_card_content_row_cancel_contract);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        contractArgs = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        views = null;
    }

    private void loadContracts()
    {
        // The ViewModel is scoped to this fragment, and observing with this as owner stops updates
        // once the fragment is destroyed.
        ContractsViewModel viewModel = ViewModelProviders.of(this).get(ContractsViewModel.class);

        viewModel.getAgency()
                .observe(this, this::onContractsLoaded);
    }

}
