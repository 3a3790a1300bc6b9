/*
 * Room data access for customer_profile rows: all of them as an observed list, or one by id read
 * once on the calling thread, null when absent.
 */
package co.evmetec.sdk.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import co.evmetec.sdk.database.entities.CustomerProfile;

import java.util.List;

@Dao
public abstract class CustomerProfileDao {
    @Query("SELECT * FROM customer_profile")
    public abstract LiveData<List<CustomerProfile>> observeAllCustomerProfiles();

    @Query("SELECT * FROM customer_profile WHERE id =:id")
    public abstract CustomerProfile getCustomerProfileById(int id);
}
