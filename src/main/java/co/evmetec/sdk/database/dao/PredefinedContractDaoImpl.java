/*
 * Room implementation that looks up one predefined_contract row by id and copies its columns onto
 * a PredefinedContract, decoding its two JSON list columns into integer lists.
 */
package co.evmetec.sdk.database.dao;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import co.evmetec.sdk.database.converters.ListConverters;
import co.evmetec.sdk.database.entities.PredefinedContract;

public class PredefinedContractDaoImpl extends PredefinedContractDao {

    private final RoomDatabase __database;

    public PredefinedContractDaoImpl(final RoomDatabase __db) {
        this.__database = __db;
    }

    /**
     * Returns the first matching row mapped field by field, or null when no row has this id; no
     * transaction is opened around this single SELECT.
     */
    @Override
    public PredefinedContract findById(int id) {
        final String _sql = "SELECT * FROM predefined_contract WHERE id =?";
        // There is one bind slot, and the id is bound at index 1 because SQLite placeholders are
        // 1-based.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        final Cursor _cursor = __database.query(_statement);
        try {
            // All column indexes are resolved up front, so a schema missing any of these columns
            // throws IllegalArgumentException even when no row matches.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfComment = _cursor.getColumnIndexOrThrow("comment");
            final int _cursorIndexOfOperators = _cursor.getColumnIndexOrThrow("operators");
            final int _cursorIndexOfReformAreas = _cursor.getColumnIndexOrThrow("reform_areas");
            final PredefinedContract _result;
            if(_cursor.moveToFirst()) {
                _result = new PredefinedContract();
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.comment = _cursor.getString(_cursorIndexOfComment);
                final String _tmpOperators;
                _tmpOperators = _cursor.getString(_cursorIndexOfOperators);
                // operators and reform_areas are both stored as JSON text and decoded by the same
                // converter into integer lists.
                _result.operators = ListConverters.jsonToIntegerList(_tmpOperators);
                final String _tmpReformAreas;
                _tmpReformAreas = _cursor.getString(_cursorIndexOfReformAreas);
                _result.reformAreas = ListConverters.jsonToIntegerList(_tmpReformAreas);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closes the cursor and releases the pooled statement in finally, so both are freed on
            // every path, including an exception during mapping.
            _cursor.close();
            _statement.release();
        }
    }
}
