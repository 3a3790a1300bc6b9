/*
 * Room entity for contract_types, keyed by a string code built from three ids. Equals and hashCode
 * both use only the code, so two instances with the same three ids are equal in sets and maps even
 * if their flags differ.
 */
package co.evmetec.sdk.database.entities;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.Locale;
import java.util.Objects;

@Entity(tableName = "contract_types")
public class ContractType {

    @PrimaryKey
    @NonNull
    public String code;
    @ColumnInfo(name = "customer_id")
    public Integer customerId;
    @ColumnInfo(name = "etta_id")
    public int ettaId;
    @ColumnInfo(name = "ettb_id")
    public int somettbId;
    @ColumnInfo(name = "is_active")
    public boolean isActive;
    @ColumnInfo(name = "is_permitted_for_anonymous")
    public boolean isPermittedForAnonymous;
    /**
     * Builds the key; for example, ettaId 3, somettbId 7 and productid 12 give "3-7-12".
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale, and productid is also
     * stored as customerId.
     */
    @Ignore
    public ContractType(int ettaId, int somettbId, int productid, boolean active, boolean anonymous) {
        this.code = String.format(Locale.ENGLISH, "%d-%d-%d", ettaId, somettbId, productid);

        this.ettaId = ettaId;
        this.somettbId = somettbId;
        this.isActive = active;
        this.customerId = productid;
        this.isPermittedForAnonymous = anonymous;
    }


    /**
     * Any object that is not a ContractType, including null, is unequal, because Object.equals
     * then matches only the same instance.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ContractType) {
            return Objects.equals(this.code, ((ContractType) o).code);
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    /**
     * No-arg constructor for Room; code stays null here until it is set.
     */
    public ContractType() {

    }
}
