/*
 * Room result object that pairs one contract row with its related customer profile and predefined
 * contract, and exposes them through the ContractInfo interface. Room fills the embedded contract,
 * then loads each relation list by matching the contract's foreign key to the parent id. Because
 * parent ids are primary keys, each list holds at most one element. Most getters return a contract
 * field under a different interface name. Instances sort by priority, highest first, except that
 * when either side has type 6 they sort by price.
 */
package co.evmetec.sdk.database.entities;

import android.arch.persistence.room.Embedded;
import android.arch.persistence.room.Relation;
import android.support.annotation.NonNull;

import co.evmetec.sdk.hravkav.ContractInfo;
import co.evmetec.sdk.hravkav.ProductInfo;
import co.evmetec.sdk.hravkav.ProfileInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContractDetails implements ContractInfo, Comparable<ContractDetails>, Serializable {
    /**
     * Example: with type 1 on both sides and priorities 5 and 2, the result is 2 - 5 = -3, so the
     * priority-5 contract sorts first. If either type is 6 and the prices are 100 and 40, the
     * result is 100 - 40 = 60, so the cheaper contract sorts first.
     */
    @Override
    public int compareTo(@NonNull ContractDetails o) {
        // getEttA() and getEttB() return contract.type and contract.price. So ordering is by
        // priority unless either side has ettA 6.
        if (contract.type != 6 && o.getEttA() != 6) {
            // סדרו מהעדיפות הגבוהה ביותר לנמוכה ביותר.
            return o.contract.priority - contract.priority;
        }
        // When either side has ettA 6, contracts order by ascending ettB.
        return contract.price - o.getEttB();
    }

    @Embedded
    public Contract contract;

    @Relation(parentColumn = "customer_id", entityColumn = "id")
    public List<CustomerProfile> customers;

    @Relation(parentColumn = "predefined_contract_id", entityColumn = "id")
    public List<PredefinedContract> predefinedContracts;

    @Override
    public int getId() {
        return contract.id;
    }

    @Override
    public int getEttB() {
        return contract.price;
    }

    @Override
    public int getPriceCode() {
        return contract.code;
    }

    @Override
    public int getEttA() {
        return contract.type;
    }

    @Override
    public int getStatus() {
        return contract.zone;
    }

    @Override
    public ArrayList<String> getStationNames() {
        return contract.names;
    }

    /**
     * Returns the same routeIds list object rather than a copy, so changes made by the caller
     * alter the contract.
     */
    @Override
    public ArrayList<Integer> getExcludedProfileIds() {
        return contract.routeIds;
    }

    public HashMap<String, String> getAttributes() {
        return contract.attributes;
    }

    /**
     * Returns the first related customer profile, or null when the relation list is null or empty.
     */
    @Override
    public ProductInfo getProfile() {
        return (customers == null || customers.size() <= 0) ? null : customers.get(0);
    }

    @Override
    public ProfileInfo getPredefinedContract() {
        return (predefinedContracts == null || predefinedContracts.size() <= 0) ? null : predefinedContracts.get(0);
    }

    @Override
    public String getDescription() {
        return contract.barcode;
    }

    @Override
    public boolean isActive() {
        return contract.active;
    }

    /**
     * Written fully qualified because the imported interface shares the simple name ContractInfo.
     */
    @Override
    public co.evmetec.sdk.database.entities.ContractInfo getCardRecord() {
        return contract.info;
    }

    @Override
    public boolean isPinPadSupported() {
        return contract.enabled;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The title is the first station name, or null when names is null or empty.
     */
    @Override
    public String getTitle() {
        return (contract.names == null || contract.names.size() <= 0) ? null : contract.names.get(0);
    }

}
