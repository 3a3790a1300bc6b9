/*
 * Lists contracts as tappable rows showing value and price, and passes the tapped contract to an
 * ItemSelectionListener. setItems sorts the given list in place and refreshes. getView stores each
 * row's position in its holder so onClick can map the tapped view back to its contract.
 */
package co.evmetec.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.hravkav.ContractInfo;

import java.util.Collections;
import java.util.List;

public class ContractItemAdapter extends BaseAdapter implements View.OnClickListener {
    private final ItemSelectionListener listener;
    private List<ContractDetails> items;

    public ContractItemAdapter(ItemSelectionListener listener) {
        this.listener = listener;
    }

    public void setItems(List<ContractDetails> contracts) {
        // The caller's list is kept and sorted in place rather than copied, so its order changes
        // for the caller too.
        items = contracts;
        Collections.sort(items);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each contract's own id.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContractInfo item = items.get(position);
        final Context context = parent.getContext();
        ItemViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_rk_shop_values, parent, false);
            holder = new ItemViewHolder(convertView);
            holder.itemView.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        // Refreshed on every bind because recycled rows change position; onClick reads it back to
        // find the contract.
        holder.position = position;

        // The price view may be absent from the row layout; the value view is used without a
        // check.
        if (holder.priceText != null) {
            holder.priceText.setText(ContractAdapter.getPriceDisplay(item, parent.getContext()));
        }
        // The value text goes into the layout's description view, wrapped in the R.string.value
        // format.
        holder.valueText.setText(context.getString(R.string.value, ContractAdapter.getValueDisplay(item, context)));

        return convertView;
    }

    @Override
    public void onClick(View view) {
        final ItemViewHolder tag = (ItemViewHolder) view.getTag();
        listener.onItemSelected(items.get(tag.position));
    }

    static class ItemViewHolder {
        final View itemView;
        final TextView valueText;
        final TextView priceText;
        int position;

        public ItemViewHolder(View itemView) {
            this.itemView = itemView;
            valueText = (TextView) itemView.findViewById(R.id.contract_area_description);
            priceText = (TextView) itemView.findViewById(R.id.contract_price);
        }
    }

    public interface ItemSelectionListener {
        public void onItemSelected(ContractInfo item);
    }
}
