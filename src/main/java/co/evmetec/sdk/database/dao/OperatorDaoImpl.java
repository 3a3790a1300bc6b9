/*
 * Hand-written Room implementation of OperatorDao. An anonymous insertion adapter upserts a whole
 * list in one transaction. getOperatorById reads one row by id once and then releases its pooled
 * query. The flags field is stored in, and read from, the color column in both directions, so the
 * two mappings must change together.
 */
package co.evmetec.sdk.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import co.evmetec.sdk.database.entities.Operator;

import java.util.List;

public class OperatorDaoImpl extends OperatorDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter insertionAdapter;

    public OperatorDaoImpl(RoomDatabase database) {
        this.database = database;
        // INSERT OR REPLACE makes an operator whose key conflicts overwrite the stored row, which
        // matches REPLACE on insertOperators.
        this.insertionAdapter = new EntityInsertionAdapter<Operator>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `operators`(`id`,`name`,`color`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Operator value) {
                stmt.bindLong(1, (long) value.id);
                // A null name binds SQL NULL; id and flags are primitives and are always bound.
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                stmt.bindLong(3, (long) value.flags);
            }
        };
    }

    @Override
    public void insertOperators(List<Operator> operators) {
        this.database.beginTransaction();
        try {
            // The adapter binds and executes its statement once per element. The single
            // transaction makes the list all-or-nothing, and an empty list writes nothing.
            this.insertionAdapter.insert(operators);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public Operator getOperatorById(int id) {
        Operator _result;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM operators WHERE id =?", 1);
        _statement.bindLong(1, (long) id);
        Cursor _cursor = this.database.query(_statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("color");
            if (_cursor.moveToFirst()) {
                _result = new Operator();
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.flags = _cursor.getInt(_cursorIndexOfFlags);
            } else {
                // An id with no stored operator gives null.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
