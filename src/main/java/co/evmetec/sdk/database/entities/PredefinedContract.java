/*
 * Room entity for predefined_contract rows, also returned as the ProfileInfo of a contract. Its
 * two integer lists are stored as JSON text and decoded by the DAO. Equality and hash use only id.
 */
package co.evmetec.sdk.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * getAllowedCodes returns operators, and getPredefinedCodes returns
 * reformAreas.
 */
@Entity(tableName = "predefined_contract")
public class PredefinedContract implements co.evmetec.sdk.hravkav.ProfileInfo, Serializable {

    @PrimaryKey
    public int id;
    public String name;
    public String comment;
    /**
     * Returned by its getter as is, so the caller receives this same list rather than a copy.
     */
    public ArrayList<Integer> operators;
    public ArrayList<Integer> reformAreas;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public ArrayList<Integer> getAllowedCodes() {
        return operators;
    }

    @Override
    public ArrayList<Integer> getPredefinedCodes() {
        return reformAreas;
    }

    /**
     * An object of another type never equals this one, because Object.equals then compares
     * identity.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PredefinedContract) {
            return id == ((PredefinedContract) o).id;
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        return id;
    }

}
