/*
 * Shows NameValue entries as single-line text rows in the platform simple_list_item_1 layout, with
 * each entry's first field as the text.
 */
package co.evmetec.sdk.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.evmetec.sdk.database.entities.NameValue;

import java.util.List;

public class SimpleTextAdapter extends BaseAdapter {

    static class SimpleTextViewHolder{
        TextView text;

        SimpleTextViewHolder(View itemView){
            // The root of simple_list_item_1 is itself a TextView, so the row view is cast rather
            // than searched.
            text = (TextView) itemView;
        }
    }

    /**
     * Null until setItems is called; getCount returns 0 until then.
     */
    List<NameValue> items;

    public void setItems(List<NameValue> items) {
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleTextViewHolder holder;
        if(convertView == null){
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            holder = new SimpleTextViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
            holder = (SimpleTextViewHolder)convertView.getTag();

        NameValue item = (NameValue)getItem(position);
        holder.text.setText(item.first);

        return convertView;
    }
}
