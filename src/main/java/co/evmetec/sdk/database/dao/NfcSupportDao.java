/*
 * Room data access for the nfc_support table, which is read as one value: upsert, observe and
 * wipe.
 */
package co.evmetec.sdk.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Transaction;

import co.evmetec.sdk.database.entities.NfcSupport;

/**
 * REPLACE on conflict: inserting a value equal to a stored key overwrites that row.
 */
@Dao
public abstract class NfcSupportDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertNfcSupport(NfcSupport nfcSupport);

    /**
     * The LiveData carries a single object, so it emits null once the table is empty, for example
     * after deleteNfcSupport.
     */
    @Transaction
    @Query("SELECT * FROM nfc_support")
    public abstract LiveData<NfcSupport> observeNfcSupport();

    @Query("DELETE FROM nfc_support")
    public abstract void deleteNfcSupport();
}
