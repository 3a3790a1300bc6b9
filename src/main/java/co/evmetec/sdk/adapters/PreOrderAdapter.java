/*
 * Shows KeyValue entries by their first field, each with an info control that reports its entry to
 * an OnPreOrderClickListener. The adapter itself is the click listener for every row's info view.
 * getView stores the bound item in that view's tag and onClick reads it back, so a click reports
 * the entry the row currently shows.
 */
package co.evmetec.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.database.entities.KeyValue;

import java.util.List;

public class PreOrderAdapter extends BaseAdapter implements View.OnClickListener{
    public interface OnPreOrderClickListener{
        void onPreOrderClick(KeyValue item);
    }

    static class PreOrderViewHolder{
        TextView ravkavNumber;
        View infoAction;

        PreOrderViewHolder(View itemView) {
            ravkavNumber = itemView.findViewById(R.id.ravkavnumber);
            infoAction = itemView.findViewById(R.id.infoAction);
        }
    }

    /**
     * Null until setItems is called; getCount treats null as an empty list.
     */
    List<KeyValue> items;
    private OnPreOrderClickListener listener;

    public void setListener(OnPreOrderClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<KeyValue> items) {
        this.items = items;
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();

        PreOrderViewHolder holder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.rk_row_pre_order_main_list_item, parent, false);
            holder = new PreOrderViewHolder(convertView);

            // Attached once per inflated row; recycling keeps the listener and only the tag
            // changes.
            holder.infoAction.setOnClickListener(this);

            convertView.setTag(holder);
        }
        else
            holder = (PreOrderViewHolder)convertView.getTag();

        KeyValue item = (KeyValue)getItem(position);
        holder.ravkavNumber.setText(item.first);

        // Refreshed on every bind so that a recycled row reports its new entry rather than the one
        // it held before.
        holder.infoAction.setTag(item);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before setListener has been called are ignored.
        if(listener != null){
            Object tag = v.getTag();
            if(tag instanceof KeyValue)
                listener.onPreOrderClick(((KeyValue) tag));
        }
    }
}
