/*
 * Lists universities by name in an AdapterView, sorted, with a text filter that matches
 * case-insensitively against name or address. The filter scans allItems on a worker thread.
 * publishResults then swaps in a new sorted filteredItems, which getCount, getView and row clicks
 * all index into. Each row's holder remembers its current position, so a click reports the
 * matching university to the AcademyClickListener.
 */
package co.evmetec.sdk.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.network.v1.University;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AcademyListAdapter extends BaseAdapter implements View.OnClickListener, Filterable {

    public interface AcademyClickListener {
        void onAcademyClicked(University university);
    }

    /**
     * allItems is the unfiltered source; filteredItems is what is shown, and each filter pass
     * replaces it wholesale.
     */
    private List<University> allItems = new ArrayList<University>();
    private List<University> filteredItems;
    private AcademyClickListener listener;

    public AcademyListAdapter(University[] allItems, AcademyClickListener listener) {
        this.listener = listener;
        // Both lists wrap the same array, so sorting filteredItems below also reorders allItems
        // and the caller's array.
        this.allItems = Arrays.asList(allItems);
        filteredItems = Arrays.asList(allItems);
        Collections.sort(filteredItems);
    }

    @Override
    public int getCount() {
        return filteredItems != null ? filteredItems.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                ArrayList<University> filteredArrList = new ArrayList<>();
                String query = charSequence.toString().toLowerCase();
                for(int i = 0; i < allItems.size(); i++) {
                    University stationItem = allItems.get(i);
                    // Matching is a substring test after lowercasing both sides: the query "UNI"
                    // becomes "uni" and matches the name "City University".
                    if(stationItem.name.toLowerCase().contains(query.toString()) ||
                            stationItem.address.toLowerCase().contains(query.toString())) {
                        filteredArrList.add(stationItem);
                    }
                }
                results.count = filteredArrList.size();
                results.values = filteredArrList;
                Log.d("VALUES", results.values.toString());
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the main thread. The result is a new ArrayList, so sorting it leaves
                // allItems untouched while keeping the shown order consistent with the
                // constructor's sort.
                filteredItems = (List<University>) filterResults.values;
                Collections.sort(filteredItems);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Object getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are university ids, not positions.
        return filteredItems.get(position).universityId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        final University item = filteredItems.get(position);
        AcademyViewHolder tag;

        // A new row gets its holder and click listener once; recycled rows reuse both, and only
        // position and name are rebound.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.rk_academy_row, parent, false);
            tag = new AcademyViewHolder(convertView);
            tag.rowView.setOnClickListener(this);
            convertView.setTag(tag);
        } else {
            tag = (AcademyViewHolder) convertView.getTag();
        }
        // Updated on every bind because a recycled row may now show a different position.
        tag.position = position;
        tag.nameView.setText(item.name);
        Log.d("AcademyListAdapter", "adding: " + item.name);
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The clicked view is the row root, whose tag is the holder; its position indexes the
        // current filteredItems.
        AcademyViewHolder holder = (AcademyViewHolder) view.getTag();
        listener.onAcademyClicked(filteredItems.get(holder.position));
    }

    static class AcademyViewHolder {
        final View rowView;
        final TextView nameView;
        int position;

        public AcademyViewHolder(View rowView) {
            this.rowView = rowView;
            nameView = rowView.findViewById(R.id.academy_name);
        }
    }
}
