/*
 * Room data access for contract data: bulk upserts of categories, types, customer profiles and
 * contracts, plus observed queries filtered by customer, by anonymous flag and by etta and ettb
 * ids. Rows with customer_id 0 count as global, and every customer filter returns them alongside
 * the one or two given ids. Each query that returns ContractDetails is marked @Transaction, so
 * Room runs that read inside one transaction.
 */
package co.evmetec.sdk.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Transaction;

import co.evmetec.sdk.database.entities.Contract;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.database.entities.ContractType;
import co.evmetec.sdk.database.entities.CustomerProfile;
import co.evmetec.sdk.database.entities.PredefinedContract;

import java.util.List;

/**
 * ContractDaoImpl implements it; with OnConflictStrategy.REPLACE, inserts
 * overwrite rows with a conflicting key.
 */
@Dao
public abstract class ContractDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertContractCategories(List<PredefinedContract> list);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertContractTypes(List<ContractType> list);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertCustomerProfiles(List<CustomerProfile> list);

    @Query("DELETE FROM contracts")
    public abstract void deleteAllContracts();

    @Transaction
    public void replaceContracts(List<Contract> contracts) {
        deleteAllContracts();
        insertContracts(contracts);
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertContracts(List<Contract> list);

    @Transaction
    @Query("SELECT * FROM contracts")
    public abstract LiveData<List<ContractDetails>> observeAllContracts();

    @Query("SELECT * FROM contract_types WHERE (is_permitted_for_anonymous = 1)")
    public abstract LiveData<List<ContractType>> observeAnonymousContractTypes();

    /**
     * Example: etta 5 returns contracts with etta_id 5 and isForAnonymous 1, whatever their
     * customer_id.
     */
    @Transaction
    @Query("SELECT * FROM contracts WHERE etta_id =:etta AND isForAnonymous = 1")
    public abstract LiveData<List<ContractDetails>> observeAnonymousContractsByEtta(int etta);

    /**
     * Emits null while no contract has this id.
     */
    @Transaction
    @Query("SELECT * FROM contracts WHERE id =:id")
    public abstract LiveData<ContractDetails> observeContractById(int id);

    @Transaction
    @Query("SELECT * FROM contracts WHERE etta_id =:etta")
    public abstract LiveData<List<ContractDetails>> observeContractsByEtta(int etta);

    /**
     * Example: id1 7 returns types with customer_id 0 or 7; passing 0 returns only the global
     * ones.
     */
    @Query("SELECT * FROM contract_types WHERE (customer_id = 0 OR customer_id =:id1)")
    public abstract LiveData<List<ContractType>> observeContractTypesForCustomer(int id1);

    /**
     * Passing the same value for id1 and id2 gives the same rows as
     * observeContractTypesForCustomer with that id.
     */
    @Query("SELECT * FROM contract_types WHERE (customer_id = 0 OR customer_id =:id1 OR customer_id =:id2)")
    public abstract LiveData<List<ContractType>> observeContractTypesForCustomers(int id1, int id2);

    @Transaction
    @Query("SELECT * FROM contracts WHERE customer_id = 0")
    public abstract LiveData<List<ContractDetails>> observeGlobalContracts();

    @Transaction
    @Query("SELECT * FROM contracts WHERE customer_id = 0 AND isForAnonymous = 1")
    public abstract LiveData<List<ContractDetails>> observeGlobalAnonymousContracts();

    @Transaction
    @Query("SELECT * FROM contracts WHERE customer_id = 0 AND (etta_id =:etta AND ettb_id =:ettb)")
    public abstract LiveData<List<ContractDetails>> observeGlobalContractsByEttaAndEttb(int etta, int ettb);

    /**
     * Runs the same filter as observeGlobalContractsByEttaAndEttb; only the spacing in the SQL
     * differs.
     */
    @Transaction
    @Query("SELECT * FROM contracts WHERE customer_id = 0 AND (etta_id =:etta AND ettb_id=:ettb)")
    public abstract LiveData<List<ContractDetails>> observeGlobalContractsByEttaAndEttb2(int etta, int ettb);

    /**
     * Same customer rule as the contract type queries: the global rows plus those of customer id.
     */
    @Transaction
    @Query("SELECT * FROM contracts WHERE customer_id = 0 OR customer_id =:id")
    public abstract LiveData<List<ContractDetails>> observeContractsForCustomerOrGlobal(int id);

    @Transaction
    @Query("SELECT * FROM contracts WHERE (customer_id = 0 OR customer_id =:id1) AND etta_id =:etta")
    public abstract LiveData<List<ContractDetails>> observeContractsForCustomerByEtta(int id1, int etta);

    @Transaction
    @Query("SELECT * FROM contracts WHERE customer_id = 0 OR customer_id =:id1 OR customer_id =:id2")
    public abstract LiveData<List<ContractDetails>> observeContractsForCustomersOrGlobal(int id1, int id2);

    /**
     * A row must belong to customer 0, id1 or id2 and must also match both etta and ettb. Example:
     * (3, 4, 1, 2) returns rows with customer_id 0, 3 or 4, etta_id 1 and ettb_id 2.
     */
    @Transaction
    @Query("SELECT * FROM contracts WHERE (customer_id = 0 OR customer_id =:id1 OR customer_id =:id2) AND (etta_id =:etta AND ettb_id=:ettb)")
    public abstract LiveData<List<ContractDetails>> observeContractsForCustomersByEttaAndEttb(int id1, int id2, int etta, int ettb);

    @Transaction
    @Query("SELECT * FROM contracts WHERE (customer_id = 0 OR customer_id =:id1) AND (etta_id =:etta AND ettb_id=:ettb)")
    public abstract LiveData<List<ContractDetails>> observeContractsForCustomerByEttaAndEttb(int id1, int etta, int ettb);

    /**
     * Like the query above but without the ettb condition, so rows with any ettb_id for that etta
     * are included.
     */
    @Transaction
    @Query("SELECT * FROM contracts WHERE (customer_id = 0 OR customer_id =:id1 OR customer_id =:id2) AND etta_id =:etta")
    public abstract LiveData<List<ContractDetails>> observeContractsForCustomersByEtta(int id1, int id2, int etta);
}
