/*
 * Displays prepaid Card entries with a title, a subtitle, a validity date and a paid date.
 * setCards replaces the list and rebinds. getView reuses the holder stored in the row's tag and
 * passes the date fields to two helpers that format them in the device locale's short date style.
 * onClick forwards a Card found in a clicked view's tag to the listener when one is set.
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

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class PrePaidCardAdapter extends BaseAdapter implements View.OnClickListener {

    public interface OnCardClickListener {
        void onCardSelected(Card info);
    }

    static class PrePaidCardViewHolder {
        TextView title;
        TextView subtitle;
        TextView validityDates;
        TextView paidDate;

        PrePaidCardViewHolder(View view) {
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            validityDates = view.findViewById(R.id.validity_dates);
            paidDate = view.findViewById(R.id.paid_date);
        }
    }

    private void bindPaidDate(PrePaidCardViewHolder holder, Card info){
        // The localized short style lets the device locale decide the order and separators of day,
        // month and year; paidDate must be non-null here.
        String paidDate = info.paidDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));

        holder.paidDate.setText(paidDate);
    }

    private void bindValidityDates(PrePaidCardViewHolder holder, Card info){
        LocalDate start = info.validityDate;
        // With no validity date the text is cleared, so a recycled row does not keep the previous
        // card's date.
        if(start==null){
            holder.validityDates.setText((String)null);
            return;
        }
        String startFormat = start.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
        holder.validityDates.setText(startFormat);
    }

    /**
     * Null until setCards is called; getCount then reports zero rows.
     */
    private ArrayList<Card> items;
    private OnCardClickListener listener;

    public PrePaidCardAdapter() {

    }

    public void setCards(ArrayList<Card> cards) {
        items = cards;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(items == null)
            return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PrePaidCardViewHolder holder;
        if(convertView == null) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rk_row_pre_paid_card_info, parent, false);
            holder = new PrePaidCardViewHolder(v);
            v.setTag(holder);

            convertView = v;
        }
        else
            holder = (PrePaidCardViewHolder) convertView.getTag();

        Card info = (Card) getItem(position);
        holder.title.setText(info.title);
        holder.subtitle.setText(info.subtitle);

        bindValidityDates(holder, info);
        bindPaidDate(holder, info);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while no listener is set or the view's tag is not a Card.
        if(listener != null) {
            Object tag = v.getTag();
            if(tag instanceof Card) {
                Card info = (Card) tag;
                listener.onCardSelected(info);
            }
        }
    }
}
