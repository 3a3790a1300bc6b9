/*
 * Room data access for the pre_paid_stations table, held as one value: insert, delete, observe,
 * and a replace that does both.
 */
package co.evmetec.sdk.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Transaction;

import co.evmetec.sdk.database.entities.PrePaidStations;

@Dao
public abstract class PrePaidStationDao {
    /**
     * REPLACE on conflict: a conflicting row is overwritten rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertPrePaidStation(PrePaidStations prePaidStations);

    @Transaction
    @Query("SELECT * FROM pre_paid_stations")
    public abstract LiveData<PrePaidStations> observePrePaidStations();

    @Query("DELETE FROM pre_paid_stations")
    public abstract void deletePrePaidStations();

    @Transaction
    public void replacePrePaidStation(PrePaidStations prePaidStations) {
        deletePrePaidStations();
        insertPrePaidStation(prePaidStations);
    }
}
