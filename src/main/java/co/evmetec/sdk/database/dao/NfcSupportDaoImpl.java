/*
 * Hand-written Room implementation of NfcSupportDao over a RoomDatabase passed in at construction.
 * Inserts use an INSERT OR REPLACE adapter and deletes use a shared statement. Each runs inside a
 * transaction whose end publishes invalidation of nfc_support. observeNfcSupport hands a pooled
 * query to a ComputableLiveData. That LiveData registers a weak table observer on its first
 * compute and reads the first row again each time the table changes.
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

import co.evmetec.sdk.database.entities.NfcSupport;

import java.util.Set;

public class NfcSupportDaoImpl extends NfcSupportDao {
    private final RoomDatabase database;

    // Reads the row inside a transaction and re-runs whenever nfc_support is invalidated.
    class NfcSupportLiveData extends ComputableLiveData<NfcSupport> {
        private InvalidationTracker.Observer observer;
        private final RoomSQLiteQuery _internalQuery;

        NfcSupportLiveData(RoomSQLiteQuery internalQuery) {
            this._internalQuery = internalQuery;
        }

        @Override
        protected NfcSupport compute() {
            // The observer is created only on the first compute and kept in a field, so repeated
            // computes do not register it again.
            if (this.observer == null) {
                this.observer = new InvalidationTracker.Observer("nfc_support") {
                    @Override
                    public void onInvalidated(@NonNull Set<String> set) {
                        NfcSupportLiveData.this.invalidate();
                    }
                };
                NfcSupportDaoImpl.this.database.getInvalidationTracker().addWeakObserver(this.observer);
            }
            // The read runs in a transaction, following the @Transaction mark on
            // observeNfcSupport. setTransactionSuccessful is reached only after the cursor is
            // read, and the outer finally calls endTransaction even if the query throws.
            NfcSupportDaoImpl.this.database.beginTransaction();
            try {
                NfcSupport _result;
                Cursor _cursor = NfcSupportDaoImpl.this.database.query(this._internalQuery);
                try {
                    // The nfcSupport column is the only one mapped; its integer goes into the
                    // object through setId.
                    int _cursorIndexOfNfcSupport = _cursor.getColumnIndexOrThrow("nfcSupport");
                    if (_cursor.moveToFirst()) {
                        _result = new NfcSupport();
                        _result.setId(_cursor.getInt(_cursorIndexOfNfcSupport));
                    } else {
                        // An empty table makes the LiveData emit null.
                        _result = null;
                    }
                    NfcSupportDaoImpl.this.database.setTransactionSuccessful();
                    return _result;
                } finally {
                    _cursor.close();
                }
            } finally {
                NfcSupportDaoImpl.this.database.endTransaction();
            }
        }

        @Override
        protected void finalize() {
            // Returns the query to Room's pool once this LiveData is collected; until then compute
            // may run it again.
            this._internalQuery.release();
        }
    }

    private final EntityInsertionAdapter insertionAdapter;

    class NfcSupportInsertionAdapter extends EntityInsertionAdapter<NfcSupport> {
        NfcSupportInsertionAdapter(RoomDatabase roomDatabase) {
            super(roomDatabase);
        }

        @Override
        public String createQuery() {
            // Only the nfcSupport column is written, taken from getId. compute reads that same
            // column back through setId, so the value round-trips.
            return "INSERT OR REPLACE INTO `nfc_support`(`nfcSupport`) VALUES (?)";
        }

        @Override
        public void bind(SupportSQLiteStatement stmt, NfcSupport value) {
            stmt.bindLong(1, value.getId());
        }
    }

    private final SharedSQLiteStatement deleteStatement;

    class DeleteNfcSupportStatement extends SharedSQLiteStatement {
        DeleteNfcSupportStatement(RoomDatabase database) {
            super(database);
        }

        @Override
        public String createQuery() {
            return "DELETE FROM nfc_support";
        }
    }

    public NfcSupportDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new NfcSupportInsertionAdapter(database);
        this.deleteStatement = new DeleteNfcSupportStatement(database);
    }

    @Override
    public void insertNfcSupport(NfcSupport support) {
        // Invalidation of nfc_support is published when this transaction ends, which prompts
        // NfcSupportLiveData to compute again.
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(support);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteNfcSupport() {
        // Acquired before the transaction and released in finally after it ends, so the shared
        // statement goes back to its pool even when the delete throws.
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
    public LiveData<NfcSupport> observeNfcSupport() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM nfc_support", 0);
        return new NfcSupportLiveData(_statement).getLiveData();
    }
}
