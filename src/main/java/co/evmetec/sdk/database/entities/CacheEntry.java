/*
 * Room row for the cache table, keyed by a non-null string and carrying two long timestamps.
 */
package co.evmetec.sdk.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

@Entity(tableName = "cache")
public class CacheEntry {
    // must not be null
    @PrimaryKey
    @NonNull
    public String key;

    public long updatedAt;
    public long createdAt;

    @Ignore
    public CacheEntry(@NonNull String key) {
        this.key = key;
    }

    public CacheEntry() {}
}
