/*
 * Room data access for the cache table: a one-row upsert, a full wipe, and lookup by identifier,
 * either once or as an observed value.
 */
package co.evmetec.sdk.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import co.evmetec.sdk.database.entities.CacheEntry;

@Dao
public interface CacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(CacheEntry cacheEntry);

    @Query("DELETE FROM cache")
    void deleteAll();

    /**
     * The LiveData emits null while no row has the identifier and updates after each write to
     * cache.
     */
    @Query("SELECT * FROM cache WHERE identifier = :str")
    LiveData<CacheEntry> observeById(String str);

    @Query("SELECT * FROM cache WHERE identifier = :str")
    CacheEntry findById(String str);
}
