/*
 * Room entity that holds the whole station list as one value, which the DAO stores as JSON text.
 * The list starts empty rather than null.
 */
package co.evmetec.sdk.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import co.evmetec.sdk.network.v1.models.Station;

import java.util.ArrayList;
import java.util.List;

@Entity(tableName = "pre_paid_stations")
public class PrePaidStations {
    @PrimaryKey
    @NonNull
    private List<Station> stations = new ArrayList<>();

    @NonNull
    public List<Station> getStations() {
        return stations;
    }

    /**
     * Precondition: the list passed must not be null, matching the non-null getter.
     */
    public void setStations(@NonNull List<Station> stations) {
        this.stations = stations;
    }
}
