/*
 * Lists prepaid cards as rows with title, subtitle, paid date and validity date. Taps on each
 * row's action button go to a PrePaidListener. setOrders keeps the given list and refreshes.
 * getView binds each card and tags the action button with it, so onClick can recover the card
 * without positions.
 */
package co.evmetec.sdk.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.network.v1.models.Card;

import java.util.ArrayList;

import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class PrePaidAdapter extends BaseAdapter implements View.OnClickListener {
    private ArrayList<Card> orders;
    private PrePaidListener listener;

    public void setListener(PrePaidListener listener) {
        this.listener = listener;
    }

    /**
     * The list is stored as given, not copied; null is allowed and shows no rows.
     */
    public void setOrders(ArrayList<Card> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return orders == null ? 0 : orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PrePaidViewHolder viewHolder;

        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pre_paid, parent, false);
            viewHolder = new PrePaidViewHolder(view);
            // The click listener is set once per inflated row; the card is attached to the button
            // again on every bind below.
            viewHolder.actionButton.setOnClickListener(this);
            view.setTag(viewHolder);
        } else {
            viewHolder = (PrePaidViewHolder) view.getTag();
        }

        Card card = (Card) getItem(position);
        viewHolder.title.setText(card.title);
        viewHolder.subtitle.setText(card.subtitle);
        bindValidity(viewHolder, card);
        bindPaidDate(viewHolder, card);

        // onClick reads this tag back, so a reused row carries the card it currently shows.
        viewHolder.actionButton.setTag(card);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored while no listener is set or when the tag is not a Card.
        if (listener != null && view.getTag() instanceof Card) {
            Card card = (Card) view.getTag();
            listener.onActionClicked(card);
        }
    }

    private void bindValidity(PrePaidViewHolder viewHolder, Card card) {
        // A card without an end date shows an empty validity field rather than the text left from
        // the row's previous card.
        if (card.validUntil == null) {
            viewHolder.validityDates.setText(null);
        } else {
            // Formatted in the short localized date style of the default locale.
            final String end = card.validUntil.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
            viewHolder.validityDates.setText(end);
        }
    }

    private void bindPaidDate(PrePaidViewHolder holder, Card card) {
        // paidDate is formatted without a null check, so every Card shown must have one. The
        // result fills R.string.rk_pre_order_row_paid_date_format.
        String date = card.paidDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
        holder.paidDate.setText(holder.rootView.getContext().getString(
                R.string.rk_pre_order_row_paid_date_format,
                date
        ));
    }

    public interface PrePaidListener {
        void onActionClicked(Card card);
    }

    static class PrePaidViewHolder {

        TextView title, subtitle, paidDate, validityDates;
        View actionButton;
        View rootView;

        PrePaidViewHolder(View view) {
            rootView = view;
            title = (TextView) view.findViewById(R.id.title);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
            validityDates = (TextView) view.findViewById(R.id.validity_dates);
            actionButton = view.findViewById(R.id.action_charge);
            paidDate = (TextView) view.findViewById(R.id.paid_date);
        }
    }
}
