/*
 * Binds a list of contract rows to a RecyclerView, choosing a valid or an invalid row layout by
 * whether the row has an event. Each bind sets the icon, title and profile text, plus a balance
 * line or, for transfer contracts, a GMT date range. It also sets an agency badge looked up in the
 * providers list and a cancel button shown only for cancelable contracts. setContracts and
 * setProviders replace the data and redraw every row; row taps and cancel taps go to the optional
 * CardContentListener.
 */
package co.evmetec.sdk.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.hravkav.RavKavParser;
import co.evmetec.sdk.network.v1.Agency;
import co.evmetec.sdk.ui.hoponui.RoundedTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CardContentAdapter extends RecyclerView.Adapter<CardContentAdapter.CardContentViewHolder> implements View.OnClickListener {

    public interface CardContentListener {
        void onCardClicked(ContractAdapter.ContractRow row);
        void onCancelContractRequest(ContractAdapter.ContractRow row);
    }

    /**
     * Formats day.month.year. The constructor pins it to GMT, so a timestamp maps to the same
     * calendar day on every device; for example, 0 formats as 01.01.1970.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    private List<ContractAdapter.ContractRow> contracts;
    /**
     * Null until setProviders is called; rows then show no agency badge.
     */
    private ArrayList<Agency> providers;
    private CardContentListener listener;

    public static class CardContentViewHolder extends RecyclerView.ViewHolder {
        final View rowView;
        final TextView planTitle;
        final TextView planDescription;
        final TextView planBalance;
        final ImageView ticketIcon;
        final RoundedTextView agency;
        final View rowsSeparator;
        /**
         * findViewById returns null when the inflated layout has no such view, so binding checks
         * it before use.
         */
        @Nullable final View cancelButton;

        public CardContentViewHolder(View planItem) {
            super(planItem);

            rowView = planItem;
            planTitle = planItem.findViewById(R.id.plan_title);
            planDescription = planItem.findViewById(R.id.plan_profile_and_description);
            planBalance = planItem.findViewById(R.id.plan_balance);
            ticketIcon = planItem.findViewById(R.id.ticket_icon);
            agency = planItem.findViewById(R.id.agency);
            planItem.findViewById(R.id.card_content_row_container);
            rowsSeparator = planItem.findViewById(R.id.rows_separator);
            cancelButton = planItem.findViewById(R.id.cancel_contract);
        }

    }

    /**
     * Linear scan returning the first agency with a matching id, or null when providers is unset
     * or nothing matches.
     */
    private Agency findProviderById(int providerId) {
        if(null == providers) {
            return null;
        }
        for(Agency p : providers) {
            if(p.agencyId == providerId) {
                return p;
            }
        }
        return null;
    }

    private void onCancelClicked(final ContractAdapter.ContractRow row, final View view) {
        if(null != listener) {
            listener.onCancelContractRequest(row);
        }
    }

    /**
     * The rule is ContractAdapter.isCancelable, applied to the row's transfer contract.
     */
    private boolean canBeCancelled(final ContractAdapter.ContractRow row) {
        return ContractAdapter.isCancelable(row.transferContract);
    }

    public CardContentAdapter() {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public void setListener(CardContentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull CardContentViewHolder holder, int position) {
        // contracts is non-null whenever this runs, because getItemCount returns 0 while it is
        // null.
        final ContractAdapter.ContractRow row = contracts.get(position);
        holder.rowView.setTag(row);
        // The icon depends on ettA: 6 uses the stored-value icon, any other value the default one.
        // Alpha is reset because recycled views keep earlier values.
        if(row.transferContract.ettA == 6) {
            holder.ticketIcon.setImageResource(R.drawable.rk_ic_contracts_stored_value);
        } else {
            holder.ticketIcon.setImageResource(R.drawable.rk_ic_contracts_default_144px);
        }
        holder.ticketIcon.setAlpha(1.0f);
        holder.planTitle.setText(row.contractName);

        Context context = holder.rowView.getContext();
        holder.planDescription.setText(context.getString(R.string.rk_card_content_row_plan_profile_and_description_format,
                row.profileDescription, row.predefinedName));

        // Rows with an event enable the balance text and hide the separator while keeping its
        // space; rows without one do the reverse.
        if(row.hasEvent) {
            holder.planBalance.setEnabled(true);
            holder.rowsSeparator.setVisibility(View.INVISIBLE);
        } else {
            holder.planBalance.setEnabled(false);
            holder.rowsSeparator.setVisibility(View.VISIBLE);
        }
        holder.planBalance.setText(row.subtitle);
        // For transfer contracts, a date range built from startDate and endDate, read as epoch
        // milliseconds, replaces the subtitle. Left-to-right direction keeps the two dates in
        // order under a right-to-left locale. Other rows restore inherited direction, which a
        // recycled holder may still have set to LTR.
        if(RavKavParser.isTransferEtt(row.transferContract)){
            final String fromDate = dateFormat.format(new Date(row.transferContract.startDate));
            final String toDate = dateFormat.format(new Date(row.transferContract.endDate));
            holder.planBalance.
                    setText(context.getString(R.string.rk_card_content_row_dates_format, fromDate, toDate));
            holder.planBalance.setTextDirection(View.TEXT_DIRECTION_LTR);
        } else {
            holder.planBalance.setTextDirection(View.TEXT_DIRECTION_INHERIT);
            holder.planBalance.setText(row.subtitle);
        }

        // The badge is cleared first because holders are recycled; it is filled only for a known
        // provider with a non-blank name.
        holder.agency.setText("");
        holder.agency.setRoundedBackgroundColor(Color.TRANSPARENT);
        final Agency provider = findProviderById(row.transferContract.provider);
        if(null != provider && !provider.agencyName.trim().isEmpty()) {
            holder.agency.setText(provider.agencyName);
            int providerColor = provider.getColor();
            holder.agency.setRoundedBackgroundColor(providerColor);
        }

        if(null != holder.cancelButton) {
            if(canBeCancelled(row)) {
                holder.cancelButton.setVisibility(View.VISIBLE);
            } else {
                holder.cancelButton.setVisibility(View.INVISIBLE);
            }
            // A new lambda capturing this row is attached on every bind, so a recycled holder
            // cancels the row it currently shows.
            holder.cancelButton.setOnClickListener((view) -> {
                onCancelClicked(row, view);
            });
        }
    }

    public void setProviders(ArrayList<Agency> providers) {
        this.providers = providers;
        notifyDataSetChanged();
    }

    public void setContracts(List<ContractAdapter.ContractRow> contracts) {
        this.contracts = contracts;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return contracts == null ? 0 : contracts.size();
    }

    /**
     * Type 1 means the row has an event and type 2 that it has none; onCreateViewHolder maps them
     * to the valid and invalid layouts.
     */
    @Override
    public int getItemViewType(int position) {
        Log.d("CardContentAdapter", "getItemViewType");
        final ContractAdapter.ContractRow row = contracts.get(position);
        return row.hasEvent ? 1 : 2;
    }

    @Override
    public void onClick(View view) {
        // The tag is the row stored by onBindViewHolder; taps are dropped while no listener is
        // set.
        ContractAdapter.ContractRow row = (ContractAdapter.ContractRow) view.getTag();
        if(null != listener) {
            listener.onCardClicked(row);
        }
    }

    @NonNull
    @Override
    public CardContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rk_card_content_row_valid_contracts, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rk_card_content_row_invalid_contracts, parent, false);
        }
        // The adapter handles row taps itself, attached once per created view rather than per
        // bind.
        view.setOnClickListener(this);
        CardContentViewHolder plans = new CardContentViewHolder(view);
        return plans;
    }

}
