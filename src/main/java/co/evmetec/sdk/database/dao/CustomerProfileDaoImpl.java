/*
 * Hand-written Room implementation of CustomerProfileDao. observeAllCustomerProfiles gives a
 * pooled query with no arguments to a ComputableLiveData, which reads the whole table again on
 * each invalidation of customer_profile. getCustomerProfileById binds the id, reads the first row
 * once and releases the query right away. Both methods map the id and name columns by name into
 * new CustomerProfile objects.
 */
package co.evmetec.sdk.database.dao;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;
import android.support.annotation.NonNull;

import co.evmetec.sdk.database.entities.CustomerProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CustomerProfileDaoImpl extends CustomerProfileDao {
    private final RoomDatabase database;

    // Re-runs the query whenever the customer_profile table is invalidated.
    class CustomerProfilesLiveData extends ComputableLiveData<List<CustomerProfile>> {
        private InvalidationTracker.Observer observer;
        private final RoomSQLiteQuery _internalQuery;

        CustomerProfilesLiveData(RoomSQLiteQuery internalQuery) {
            this._internalQuery = internalQuery;
        }

        @Override
        protected List<CustomerProfile> compute() {
            List<CustomerProfile> _result;
            // Registered once, on the first compute, and held weakly by the tracker; later
            // computes reuse it.
            if (this.observer == null) {
                this.observer = new InvalidationTracker.Observer("customer_profile") {
                    @Override
                    public void onInvalidated(@NonNull Set<String> set) {
                        // Each write to customer_profile triggers a new compute that rebuilds the
                        // whole list.
                        CustomerProfilesLiveData.this.invalidate();
                    }
                };
                CustomerProfileDaoImpl.this.database.getInvalidationTracker().addWeakObserver(this.observer);
            }
            Cursor _cursor = CustomerProfileDaoImpl.this.database.query(this._internalQuery);
            try {
                int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                // getCount sizes the list up front. An empty table yields an empty list, not null.
                _result = new ArrayList<>(_cursor.getCount());
                // moveToNext starts from the position before the first row, so the loop visits
                // every row in query order.
                while (_cursor.moveToNext()) {
                    CustomerProfile _item = new CustomerProfile();
                    _item.id = _cursor.getInt(_cursorIndexOfId);
                    _item.name = _cursor.getString(_cursorIndexOfName);
                    _result.add(_item);
                }
                return _result;
            } finally {
                _cursor.close();
            }
        }

        @Override
        protected void finalize() {
            // The query stays acquired for as long as this LiveData may compute again. It returns
            // to the pool only at finalization.
            this._internalQuery.release();
        }
    }

    public CustomerProfileDaoImpl(RoomDatabase database) {
        this.database = database;
    }

    @Override
    public LiveData<List<CustomerProfile>> observeAllCustomerProfiles() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM customer_profile", 0);
        return new CustomerProfilesLiveData(_statement).getLiveData();
    }

    @Override
    public CustomerProfile getCustomerProfileById(int id) {
        CustomerProfile _result;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM customer_profile WHERE id =?", 1);
        // bindLong takes a long; the int id widens without loss.
        _statement.bindLong(1, (long) id);
        Cursor _cursor = this.database.query(_statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            // With no row for the id the method returns null.
            if (_cursor.moveToFirst()) {
                _result = new CustomerProfile();
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.name = _cursor.getString(_cursorIndexOfName);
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
