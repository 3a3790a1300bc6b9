/*
 * Declares the Room query that loads one predefined contract by its id.
 */
package co.evmetec.sdk.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import co.evmetec.sdk.database.entities.PredefinedContract;

@Dao
public abstract class PredefinedContractDao {

    @Query("SELECT * FROM predefined_contract WHERE id =:id")
    public abstract PredefinedContract findById(int id);

}
