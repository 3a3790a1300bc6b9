/*
 * Room data-access implementation that stores the pre-paid station list as one JSON string in the
 * pre_paid_stations table. Writes go through a reusable insert adapter or a shared DELETE
 * statement, and each write is wrapped in its own transaction. Reads return LiveData that re-runs
 * the SELECT whenever the table is invalidated. Every method uses the database passed to the
 * constructor, which must be open before any of them is called.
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

import co.evmetec.sdk.database.converters.ListConverters;
import co.evmetec.sdk.database.entities.PrePaidStations;

import java.util.Set;

public class PrePaidStationDaoImpl extends PrePaidStationDao {
    private final RoomDatabase __database;
    private final EntityInsertionAdapter __insertionAdapterOfPrePaidStations;
    private final SharedSQLiteStatement __deletionAdapterOfPrePaidStations;

    public PrePaidStationDaoImpl(RoomDatabase database) {
        super();
        this.__database = database;
        // Converts the station list to JSON and binds it to the single placeholder; a null JSON
        // result is bound as SQL NULL.
        this.__insertionAdapterOfPrePaidStations = new EntityInsertionAdapter<PrePaidStations>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `pre_paid_stations`(`prePaidStations`) VALUES (?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PrePaidStations value) {
                String _tmp;
                _tmp = ListConverters.modelListToJson(value.getStations());
                if (_tmp == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, _tmp);
                }
            }
        };
        // One precompiled DELETE is reused across calls, so each acquire must be paired with a
        // release.
        this.__deletionAdapterOfPrePaidStations = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                String _query = "DELETE FROM pre_paid_stations";
                return _query;
            }
        };
    }

    @Override
    public void insertPrePaidStation(final PrePaidStations prePaidStations) {
        // The insert runs inside a transaction, so a failure rolls back instead of leaving a
        // partial write; endTransaction in finally commits only if setTransactionSuccessful was
        // reached.
        this.__database.beginTransaction();
        try {
            this.__insertionAdapterOfPrePaidStations.insert(prePaidStations);
            this.__database.setTransactionSuccessful();
        } finally {
            this.__database.endTransaction();
        }
    }

    @Override
    public void deletePrePaidStations() {
        // The statement is acquired before the transaction and released after endTransaction in
        // finally, so it returns for reuse even when the delete throws.
        SupportSQLiteStatement _stmt = this.__deletionAdapterOfPrePaidStations.acquire();
        this.__database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__database.setTransactionSuccessful();
        } finally {
            this.__database.endTransaction();
            this.__deletionAdapterOfPrePaidStations.release(_stmt);
        }
    }


    /**
     * Returns LiveData holding the first row of pre_paid_stations, or null when the table is
     * empty; any rows after the first are ignored.
     */
    @Override
    public LiveData<PrePaidStations> observePrePaidStations() {
        final String _sql = "SELECT * FROM pre_paid_stations";
        // The query has zero bind arguments; it lives as long as the LiveData and is released only
        // in finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<PrePaidStations>() {

          private InvalidationTracker.Observer _observer;

          @Override
          protected PrePaidStations compute() {
            // The invalidation observer is registered once, on the first compute; the tracker
            // holds it weakly, so this field keeps it alive while the LiveData exists.
            if (_observer == null) {
              _observer = new InvalidationTracker.Observer("pre_paid_stations") {
                @Override
                public void onInvalidated(@NonNull Set<String> tables) {
                  // Any change to pre_paid_stations marks the value stale, which schedules another
                  // compute and delivers a fresh value to observers.
                  invalidate();
                }
              };
              __database.getInvalidationTracker().addWeakObserver(_observer);
            }
            // The read runs in a transaction; setTransactionSuccessful comes before return, and
            // the nested finally blocks close the cursor before ending the transaction.
            __database.beginTransaction();
            try {
              final Cursor _cursor = __database.query(_statement);
              try {
                // The column index is looked up before moveToFirst, so a missing column throws
                // even when the table is empty.
                final int _cursorIndexOfPrePaidStations = _cursor.getColumnIndexOrThrow("prePaidStations");
                final PrePaidStations _result;
                if(_cursor.moveToFirst()) {
                  _result = new PrePaidStations();
                  final String _tmpStations;
                  _tmpStations = _cursor.getString(_cursorIndexOfPrePaidStations);
                    // The JSON text is converted back into Station models; what a null column
                    // yields depends on ListConverters.
                    _result.setStations(ListConverters.jsonToModelList(_tmpStations));
                } else {
                  _result = null;
                }
                __database.setTransactionSuccessful();
                return _result;
              } finally {
                _cursor.close();
              }
            } finally {
              __database.endTransaction();
            }
          }

          @Override
          protected void finalize() {
            _statement.release();
          }
        }.getLiveData();
    }

    /**
     * Runs the inherited replace logic as one transaction, so whatever database calls it makes
     * either commit together or all roll back on an exception.
     */
    @Override
    public void replacePrePaidStation(PrePaidStations station) {
        __database.beginTransaction();
        try {
            super.replacePrePaidStation(station);
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
        }
    }
}
