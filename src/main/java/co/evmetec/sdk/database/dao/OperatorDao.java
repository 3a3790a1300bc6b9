package co.evmetec.sdk.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import co.evmetec.sdk.database.entities.Operator;

import java.util.List;

/**
 * REPLACE on conflict: an operator with a conflicting key overwrites the stored name and
 * color.
 */
@Dao
public abstract class OperatorDao {
    @Query("SELECT * FROM operators WHERE id =:id")
    public abstract Operator getOperatorById(int id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertOperators(List<Operator> list);
}
