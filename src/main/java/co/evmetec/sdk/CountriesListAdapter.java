/*
 * Backs a list view of countries and narrows it by a search text. The constructor wraps each
 * Country together with its position in the given array. applyFilter switches the visible list
 * between the full list and a new list of the wrappers whose display text contains the query,
 * ignoring case, then tells the view to redraw. getView draws each country's toString into a stock
 * one-line row and, while a query is set, marks every match in color and bold. getItemId reports
 * the position in the original array.
 */
package co.evmetec.sdk;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.Predicate;

class CountriesListAdapter extends BaseAdapter {

    public CountriesListAdapter(Country[] countries) {
        // allItems is built once and never changes, and every filter starts again from it, so a
        // longer query does not search only the previous result.
        this.allItems = buildItems(countries);

        // Starts unfiltered, so the list shows every country.
        applyFilter((String)null);
    }

    private List<CountryItem> buildItems(Country[] countries) {
        List<CountryItem> newItems = new ArrayList<>();
        // A null array yields an empty list rather than an error.
        if (countries != null) {
            for(int i = 0; i < countries.length; i++) {
                newItems.add(new CountryItem(countries[i], i));
            }
        }
        Log.d("CountriesListAdapter", "added " + newItems.size() + " countries");

        return newItems;
    }

    private static class CountryItem  {
        public final Country country;
        public final int index;

        public CountryItem(Country country, int index) {
            this.country = country;
            this.index = index;
        }
    }

    private String query;
    private final List<CountryItem> allItems;

    private List<CountryItem> filtered;


    public void applyFilter(String query) {
        // Only null clears the filter. An empty string still runs the predicate, which then keeps
        // only countries whose name and number are both set.
        if (query == null) {  // no filter
            filtered = allItems;
            this.query = null;
        } else {
            this.query = query;
            Predicate<CountryItem> predicate = new ContainsPredicate(query);
            TextUtil.ListFilter<CountryItem> filter = new TextUtil.ListFilter<CountryItem>(predicate);
            filtered = filter.filter(allItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (filtered == null) return 0;

        return filtered.size();
    }

    @Override
    public Object getItem(int position) {
        return filtered.get(position).country;
    }

    @Override
    public long getItemId(int position) {
        if (filtered == null) return 0;

        // Returns the position in the original array, so ids stay stable under filtering. With
        // countries A, B and C, and only C matching, position 0 has id 2.
        return filtered.get(position).index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.label = convertView.findViewById(android.R.id.text1);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Country item = (Country)getItem(position);

        viewHolder.label.setText(item.toString());

        // Each highlight call re-reads the label's current text and adds its own span over every
        // match, so the query is colored first and then made bold.
        if (query != null) {
            TextUtil.highlight(viewHolder.label, query, ContextCompat.getColor(context, R.color.login_evmetec_new_blue));
            TextUtil.highlight(viewHolder.label, query);
        }
        return convertView;
    }


    private class ContainsPredicate implements Predicate<CountryItem> {

        ContainsPredicate(String query) {
            this.query = query.toLowerCase();
        }

        private final String query;

        @Override
        public boolean evaluate(CountryItem item) {
            // A country with a null name or number never matches any query.
            if (query == null || item == null || item.country == null ||
                    item.country.name == null || item.country.number == null)
                return false;

            String filterableString = item.country.toString();

            return filterableString.toLowerCase().contains(query);
        }
    }


    private class ViewHolder {
        TextView label;
    }
}
