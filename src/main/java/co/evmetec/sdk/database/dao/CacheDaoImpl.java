/*
 * Hand-written Room implementation of CacheDao over a RoomDatabase passed in at construction.
 * Writes go through a reusable insertion adapter or a shared delete statement, each wrapped in a
 * transaction. Reads build a one-parameter query bound to the identifier. findById runs that query
 * once and releases it. observeById hands the query to a ComputableLiveData, which runs it again
 * on every invalidation of cache and releases it only when finalized. Columns are mapped to
 * CacheEntry fields by name, so the SQL text and the mappings must change together.
 */
package co.evmetec.sdk.database.dao;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import co.evmetec.sdk.database.entities.CacheEntry;

import java.util.Set;

public class CacheDaoImpl implements CacheDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter insertionAdapter;

    private final SharedSQLiteStatement deleteStatement;

    /**
     * Binds one CacheEntry to the upsert; the bind positions follow the column list in
     * createQuery.
     */
    class CacheInsertionAdapter extends EntityInsertionAdapter<CacheEntry> {
        CacheInsertionAdapter(RoomDatabase roomDatabase) {
            super(roomDatabase);
        }

        @Override
        public String createQuery() {
            // INSERT OR REPLACE makes a row whose key conflicts overwrite the stored one, which
            // matches REPLACE on CacheDao.insert.
            return "INSERT OR REPLACE INTO `cache`(`identifier`,`updatedMs`,`expireMs`) VALUES (?,?,?)";
        }

        @Override
        public void bind(SupportSQLiteStatement stmt, CacheEntry value) {
            // A null key binds SQL NULL instead of throwing.
            if (value.key == null) {
                stmt.bindNull(1);
            } else {
                stmt.bindString(1, value.key);
            }
            // createdAt goes into the updatedMs column and updatedAt into expireMs. Both read
            // paths map those same columns back to the same fields, so each value returns to its
            // own field.
            stmt.bindLong(2, value.createdAt);
            stmt.bindLong(3, value.updatedAt);
        }
    }

    /**
     * Compiled once and reused through acquire and release, so repeated deleteAll calls do not
     * compile the SQL again.
     */
    class DeleteAllStatement extends SharedSQLiteStatement {
        DeleteAllStatement(RoomDatabase database) {
            super(database);
        }

        @Override
        public String createQuery() {
            return "DELETE FROM cache";
        }
    }

    // Re-runs the query whenever the cache table is invalidated.
    class CacheEntryLiveData extends ComputableLiveData<CacheEntry> {
        private InvalidationTracker.Observer observer;
        private final RoomSQLiteQuery _internalQuery;

        CacheEntryLiveData(RoomSQLiteQuery internalQuery) {
            this._internalQuery = internalQuery;
        }

        @Override
        protected CacheEntry compute() {
            CacheEntry _result;
            // The observer is created on the first compute and kept in a field, so it is
            // registered only once. The weak registration lets the tracker drop it once this
            // LiveData is unreachable.
            if (this.observer == null) {
                this.observer = new InvalidationTracker.Observer("cache") {
                    @Override
                    public void onInvalidated(@NonNull Set<String> set) {
                        // Marks the data stale, so ComputableLiveData schedules another compute
                        // and emits the row read afresh.
                        CacheEntryLiveData.this.invalidate();
                    }
                };
                CacheDaoImpl.this.database.getInvalidationTracker().addWeakObserver(this.observer);
            }
            Cursor _cursor = CacheDaoImpl.this.database.query(this._internalQuery);
            try {
                int _cursorIndexOfIdentifier = _cursor.getColumnIndexOrThrow("identifier");
                int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("updatedMs");
                int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("expireMs");
                // Only the first matching row is read; with no match the LiveData emits null.
                if (_cursor.moveToFirst()) {
                    _result = new CacheEntry();
                    _result.key = _cursor.getString(_cursorIndexOfIdentifier);
                    _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                    _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                _cursor.close();
            }
        }

        @Override
        protected void finalize() {
            // The query is held for the life of the LiveData, because compute may run it again at
            // any time. It goes back to Room's pool only here.
            this._internalQuery.release();
        }
    }

    public CacheDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new CacheInsertionAdapter(database);
        this.deleteStatement = new DeleteAllStatement(database);
    }

    @Override
    public void insert(CacheEntry result) {
        // Invalidation of cache is published when this transaction ends, which wakes any
        // CacheEntryLiveData watching the table.
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(result);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it returns to the shared pool even if the delete throws.
        SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteStatement.release(_stmt);
        }
    }

    @Override
    public LiveData<CacheEntry> observeById(String id) {
        // acquire takes a pooled query with one argument slot. A null id binds NULL, and
        // "identifier = NULL" matches no row in SQL, so the observed value is null.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM cache WHERE identifier = ?", 1);
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        return new CacheEntryLiveData(_statement).getLiveData();
    }

    @Override
    public CacheEntry findById(String id) {
        CacheEntry _result;
        // Same query as observeById, but it runs once on the calling thread and is released in
        // finally together with the cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM cache WHERE identifier = ?", 1);
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        Cursor _cursor = this.database.query(_statement);
        try {
            int _cursorIndexOfIdentifier = _cursor.getColumnIndexOrThrow("identifier");
            int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("updatedMs");
            int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("expireMs");
            if (_cursor.moveToFirst()) {
                _result = new CacheEntry();
                _result.key = _cursor.getString(_cursorIndexOfIdentifier);
                _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
