/*
 * Room entity for the contracts table. Each row may point to a customer_profile row and a
 * predefined_contract row through foreign keys, and both key columns are indexed for lookups by
 * parent id. List and map fields are each stored in a single column, and the embedded ContractInfo
 * adds its own columns to the same row.
 */
package co.evmetec.sdk.database.entities;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Embedded;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@Entity(
        tableName = "contracts",
        foreignKeys = {
                @ForeignKey(
                        entity = CustomerProfile.class,
                        parentColumns = "id",
                        childColumns = "customer_id"
                ),
                @ForeignKey(
                        entity = PredefinedContract.class,
                        parentColumns = "id",
                        childColumns = "predefined_contract_id"
                )
        },
        indices = {
                @Index(value = {"customer_id"}),
                @Index(value = {"predefined_contract_id"}),
        })
public class Contract implements Serializable {

    @PrimaryKey
    public int id;

    @ColumnInfo(name = "barcode")
    public String barcode;

    // Nullable Integer, so a contract can exist without a customer profile; a non-null value
    // refers to a customer_profile id.
    @ColumnInfo(name = "customer_id")
    public Integer customerId;

    @ColumnInfo(name = "predefined_contract_id")
    public Integer predefinedContractId;

    public int type;
    public int code;
    public boolean active;
    public int price;

    public ArrayList<Integer> routeIds;
    public HashMap<String, String> attributes;
    public int flags;
    public int zone;
    public ArrayList<String> names;
    public boolean enabled;

    // Read by ContractDetails.compareTo, where a higher value sorts first unless either side has
    // type 6.
    @ColumnInfo(name = "priority")
    public int priority;

    // ContractInfo's fields become columns of the contracts table itself.
    @Embedded
    public ContractInfo info;
}
