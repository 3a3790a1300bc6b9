package co.evmetec.sdk.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import co.evmetec.sdk.database.entities.Operator;

import java.util.List;

/**
 * onConflict = 1 is REPLACE, so an operator with a conflicting key overwrites the stored name and
 * color.
 */
@Dao
public abstract class OperatorDao {
    @Query("SELECT * FROM operators WHERE id =:id")
    public abstract Operator getOperatorById(int id);

    @Insert(onConflict = 1)
    public abstract void insertOperators(List<Operator> list);
}
