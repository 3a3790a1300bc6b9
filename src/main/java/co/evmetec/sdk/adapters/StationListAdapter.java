/*
 * Shows stations in a RecyclerView with name, address details and, when a location is known, the
 * distance from it, and lets users filter the rows by text and tap one. setStations sets both the
 * full and the shown list, and setLocation re-sorts the shown list. StationFilter picks a subset
 * of allStations, and publishResults hands it to updateStations, which sorts and refreshes. One
 * shared comparator does all sorting, and setLocation updates its location together with the
 * adapter's own, so the row order and the distance text use the same point. Each row carries its
 * Station in the item view's tag for onClick.
 */
package co.evmetec.sdk.adapters;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.network.v1.models.Station;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * allStations holds the full set and stations holds the subset currently shown, ordered by the
 * comparator.
 */
public class StationListAdapter extends RecyclerView.Adapter<StationListAdapter.StationViewHolder> implements View.OnClickListener, Filterable {

    /**
     * Keeps the row view and its three text views so binding does not search the layout again.
     */
    static class StationViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView distance;
        TextView name;
        TextView details;

        public StationViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            distance = itemView.findViewById(R.id.station_distance);
            name = itemView.findViewById(R.id.station_name);
            details = itemView.findViewById(R.id.station_details);
        }
    }

    /**
     * Orders stations nearest first by straight-line distance from location. With no location,
     * orders them alphabetically by name, with null stations and null names first. Null stations
     * compare as equal when sorting by distance.
     */
    static class StationDistanceComparator implements Comparator<Station>{

        private LatLng location;

        @Override
        public int compare(Station o1, Station o2) {
            // Location.distanceBetween writes the distance in metres into index 0, so arrays of
            // length 1 are enough.
            float[] results1 = new float[1];
            float[] results2 = new float[1];
            if (location == null) {
                String n1 = o1 == null ? null : o1.getStationName();
                String n2 = o2 == null ? null : o2.getStationName();
                if (n1 == null || n2 == null)
                    return n1 == null ? (n2 == null ? 0 : -1) : 1;
                return n1.compareTo(n2);
            }
            if (o1 == null || o2 == null)
                return 0;

            Location.distanceBetween(location.latitude, location.longitude, o1.getLatitude(), o1.getLongitude(), results1);
            Location.distanceBetween(location.latitude, location.longitude, o2.getLatitude(), o2.getLongitude(), results2);
            // Example: stations 300 m and 1200 m away give -1, so the nearer one sorts first.
            if (results1[0] == results2[0])
                return 0;
            return results1[0] > results2[0] ? 1 : -1;
        }

        public void setLocation(LatLng location) {
            this.location = location;
        }
    }

    public interface OnStationClickListener {
        void onStationClick(Station station);
    }

    /**
     * The full set from setStations; filtering always starts from it, and neither updateStations
     * nor the filter reassigns it.
     */
    private List<Station> allStations;

    @Nullable
    private List<Station> stations;
    /**
     * The adapter's copy of the point, read in onBindViewHolder for the distance text.
     */
    private LatLng location;
    private StationDistanceComparator comparator = new StationDistanceComparator();
    private OnStationClickListener listener;

    private StationFilter filter;
    public void setListener(OnStationClickListener listener) {
        this.listener = listener;
    }

    @Override
    @NonNull
    public StationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pre_paid_stations_list_row, parent, false);
        return new StationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull StationViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        // stations is nullable, but binding happens only when getItemCount is above zero, which
        // needs a list.
        Station station = stations.get(position);
        // Every row shares this adapter as listener; the tag set next tells onClick which station
        // was tapped.
        holder.itemView.setOnClickListener(this);
        holder.itemView.setTag(station);

        holder.name.setText(station.getStationName());

        String details = null;
        // Details appear only when both city and address exist, and a null station type selects
        // the shorter format. Otherwise details stays null and clears the text.
        if (station.getCity() != null && station.getAddress() != null) {
            if (station.getStationType() == null) {
                details = context.getString(R.string.pre_paid_stations_list_row_details_format_without_type,
                        station.getAddress(),
                        station.getCity());
            } else {
                details = context.getString(R.string.pre_paid_stations_list_row_details_format,
                        station.getAddress(),
                        station.getCity(),
                        station.getStationType());
            }
        }
        holder.details.setText(details);

        // Without a location the distance text is left as it is.
        if (this.location != null) {
            float[] results = new float[1];
            Location.distanceBetween(location.latitude, location.longitude,
                    station.getLatitude(), station.getLongitude(), results);
            // "#.0" always prints one decimal place.
            DecimalFormat decimalFormat = new DecimalFormat("#.0");

            String distance;
            // Example: 2345 m becomes 2.345 km and formats as "2.3" with the kilometres string;
            // 850 m formats as "850.0" with the metres string.
            if (results[0] > 1000) {
                String kilometers = decimalFormat.format(results[0] / 1000.0f);
                distance = holder.distance.getContext().
                        getString(R.string.pre_paid_station_distance_kilometers, kilometers);
            } else {
                String meters = decimalFormat.format(results[0]);
                distance = holder.distance.getContext().
                        getString(R.string.pre_paid_station_distance_meters, meters);
            }
            holder.distance.setText(distance);
        }
    }

    /**
     * Keeps the location for the distance text and re-sorts a copy of the shown list. Rows then
     * refresh with the new order.
     */
    public void setLocation(LatLng location) {
        this.location = location;
        comparator.setLocation(location);
        if (stations != null) {
            stations = new ArrayList<>(stations);
            Collections.sort(stations, comparator);
        }
        notifyDataSetChanged();
    }

    public void setStations(List<Station> stations) {
        // Both fields hold the same list, so the sort below also reorders allStations and the
        // caller's list; the list must be non-null.
        this.allStations = stations;
        this.stations = stations;

        Collections.sort(this.stations, comparator);
        notifyDataSetChanged();
    }

    public void updateStations(List<Station> stations) {
        // Sorts the given list in place, so callers pass a copy when their list must keep its
        // order.
        this.stations = stations;
        Collections.sort(this.stations, comparator);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards.
        if(filter == null) {
            filter = new StationFilter();
        }

        return filter;
    }

    @Override
    public int getItemCount() {
        if (stations == null)
            return 0;
        return stations.size();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            Object tag = v.getTag();
            if (tag instanceof Station) {
                Station station = (Station) tag;
                listener.onStationClick(station);
            }
        }
    }

    private class StationFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // A null or empty query yields the full list.
            if(constraint != null && constraint.length() > 0) {
                List<Station> filteredList = new ArrayList<>();

                // emptyIfNull lets filtering run before setStations. A station matches when its
                // name, address or city contains the query, case-sensitive, so "Ha" matches
                // "Haifa" but not "haifa".
                for (final Station station : CollectionUtils.emptyIfNull(allStations)) {
                    if (station.getStationName() != null && station.getStationName().contains(constraint.toString()) ||
                            station.getAddress() != null && station.getAddress().contains(constraint.toString()) ||
                            station.getCity() != null && station.getCity().contains(constraint.toString()))
                    filteredList.add(station);
                }

                filterResults.count = filteredList.size();
                filterResults.values = filteredList;
            } else {
                // Returns allStations itself, not a copy.
                List<Station> all = allStations == null ? new ArrayList<Station>() : allStations;
                filterResults.count = all.size();
                filterResults.values = all;
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A copy is sorted, so allStations itself keeps its order.
            stations = (List<Station>)results.values;
            updateStations(new ArrayList<>(stations));
        }
    }
}
