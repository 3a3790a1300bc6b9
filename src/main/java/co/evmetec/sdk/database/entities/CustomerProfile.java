/*
 * Room entity for customer_profile rows, also returned as the ProductInfo of a contract. Equality
 * and hash use only id, so two profiles with the same id and different names count as one.
 */
package co.evmetec.sdk.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

@Entity(tableName = "customer_profile")
public class CustomerProfile implements co.evmetec.sdk.hravkav.ProductInfo, Serializable {

    @PrimaryKey
    public int id;
    public String name;

    @Ignore
    public CustomerProfile(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public CustomerProfile() {}

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CustomerProfile) {
            return id == ((CustomerProfile) o).id;
        } else {
            return super.equals(o);
        }
    }

    /**
     * Returns id itself, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return id;
    }


}
