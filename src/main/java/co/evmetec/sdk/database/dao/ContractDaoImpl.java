/*
 * Stores contracts, predefined contracts, customer profiles and contract types in a Room database
 * and serves filtered views of them as LiveData that recompute when the tables they read change.
 * Writes go through four INSERT OR REPLACE adapters and one shared DELETE statement, each run
 * inside its own transaction. Every contract query reads matching contracts rows into
 * ContractDetails objects and collects their customer_id and predefined_contract_id values into
 * maps of shared lists. It then fills those lists with two batched IN queries inside the same
 * transaction, so the related rows come from the same database state as the contracts. Each
 * LiveData prepares and binds its query once when it is created, reuses it on every recompute, and
 * releases it when the LiveData object is finalized.
 */
package co.evmetec.sdk.database.dao;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import co.evmetec.sdk.database.converters.ListConverters;
import co.evmetec.sdk.database.entities.Contract;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.database.entities.ContractInfo;
import co.evmetec.sdk.database.entities.ContractType;
import co.evmetec.sdk.database.entities.CustomerProfile;
import co.evmetec.sdk.database.entities.PredefinedContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The adapter fields below are declared with the raw EntityInsertionAdapter type, so passing a
 * typed List to their insert method is an unchecked call; this annotation silences those warnings
 * for the whole class body.
 */
@SuppressWarnings("unchecked")
public class ContractDaoImpl extends ContractDao {
    /**
     * The one database every cursor, compiled statement, transaction and invalidation observer in
     * this class goes through; nothing else is shared between the methods.
     */
    private final RoomDatabase __db;
    /**
     * Its column list and bind order decide where each Contract field is stored, and the observe
     * methods read the same 18 columns back by name, so the write side and the read side have to
     * change together.
     */
    private final EntityInsertionAdapter __insertionAdapterOfContract;
    /**
     * Used by insertContractCategories; loadPredefinedContracts reads back the same five columns
     * this adapter writes.
     */
    private final EntityInsertionAdapter __insertionAdapterOfPredefinedContract;
    /**
     * Used by insertCustomerProfiles; loadCustomerProfiles reads back the id and name columns this
     * adapter writes.
     */
    private final EntityInsertionAdapter __insertionAdapterOfCustomerProfile;
    /**
     * Used by insertContractTypes; the three contract-type observe methods read back the same six
     * columns.
     */
    private final EntityInsertionAdapter __insertionAdapterOfContractType;
    /**
     * Acquired and released around each deleteAllContracts call, so the DELETE text is compiled
     * once and handed out again while no other caller holds it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteContracts;
    /**
     * Only stores the database and defines SQL text plus bind routines; nothing is sent to the
     * database here, because each adapter and shared statement compiles its SQL only when it is
     * first acquired.
     */
    public ContractDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        // One execution of the statement below writes one Contract; bind fills all 18
        // placeholders, and each nullable field takes an explicit NULL branch so no position is
        // left unset for that row.
        this.__insertionAdapterOfContract = new EntityInsertionAdapter<Contract>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE turns a primary or unique key conflict into replacement of the
                // old row instead of an error, so inserting a contract again overwrites the stored
                // copy. The 18 columns appear in the exact order that bind fills positions 1 to
                // 18.
                return "INSERT OR REPLACE INTO `contracts`(`id`,`priceCents`,`isForAnonymous`,`etta_id`,`ettb_id`,`ettb`,`counter_value`,`monthlyFlexable`,`operators`,`cheaperProfilesList`,`customer_id`,`predefined_contract_id`,`metropolin`,`priority`,`barcode`,`is_active`,`validity_start_date`,`validity_end_date`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Contract value) {
                // Placeholder numbers are 1-based and follow the column list above: position 1 is
                // id, 2 is priceCents, and 18 is validity_end_date.
                stmt.bindLong(1, value.id);
                // The field named code is stored in the priceCents column; every contract read
                // path copies priceCents back into code, so the pair round-trips even though the
                // names differ.
                stmt.bindLong(2, value.code);
                final int _tmp;
                // SQLite has no boolean type, so true is stored as 1 and false as 0; the read code
                // turns any nonzero value back into true, and the anonymous queries that test
                // isForAnonymous = 1 match contracts written with active true.
                _tmp = value.active ? 1 : 0;
                stmt.bindLong(3, _tmp);
                // type, price, flags and zone go into etta_id, ettb_id, ettb and counter_value in
                // that order, so the etta_id and ettb_id filters in the observe queries compare
                // against the values written from type and price.
                stmt.bindLong(4, value.type);
                stmt.bindLong(5, value.price);
                stmt.bindLong(6, value.flags);
                stmt.bindLong(7, value.zone);
                final int _tmp_1;
                // enabled is stored in monthlyFlexable as 1 or 0 and read back into enabled the
                // same way.
                _tmp_1 = value.enabled ? 1 : 0;
                stmt.bindLong(8, _tmp_1);
                // The names list is stored as JSON text in the operators column; when the
                // converter yields null the column gets SQL NULL, and on read getString returns
                // that null straight to jsonToStringList.
                final String _tmp_2 = ListConverters.stringListToJson(value.names);
                if (_tmp_2 == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp_2);
                }
                // routeIds is written as JSON into cheaperProfilesList and decoded on read by
                // jsonToIntegerList, the matching converter.
                final String _tmp_3 = ListConverters.integerListToJson(value.routeIds);
                if (_tmp_3 == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, _tmp_3);
                }
                // A null customerId is stored as SQL NULL, not 0. NULL never compares equal to
                // anything, so such a contract is skipped by every query that tests customer_id
                // and appears only in unfiltered ones such as observeAllContracts,
                // observeContractsByEtta and observeContractById.
                if (value.customerId == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindLong(11, value.customerId);
                }
                // A NULL predefined_contract_id means the row registers no predefined contract key
                // when read; a non-null value becomes a key that loadPredefinedContracts looks up.
                if (value.predefinedContractId == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindLong(12, value.predefinedContractId);
                }
                // attributes is a string map serialized to JSON in the metropolin column and
                // decoded with jsonToStringMap on read.
                final String _tmp_4 = ListConverters.stringMapToJson(value.attributes);
                if (_tmp_4 == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, _tmp_4);
                }
                // priority is a primitive and is bound unconditionally; barcode below is a
                // nullable String and gets the usual NULL branch.
                stmt.bindLong(14, value.priority);
                if (value.barcode == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.barcode);
                }

                // Positions 16 to 18 hold the embedded ContractInfo: is_active,
                // validity_start_date and validity_end_date receive isEnabled, note and extra.
                final ContractInfo _info = value.info;

                if (_info != null) {
                    final int _tmp_5;
                    // An info with isEnabled false and both strings null still writes 0 to
                    // is_active; since 0 is not NULL, the read side rebuilds a ContractInfo for it
                    // instead of returning null.
                    _tmp_5 = _info.isEnabled ? 1 : 0;
                    stmt.bindLong(16, _tmp_5);
                    if (_info.note == null) {
                        stmt.bindNull(17);
                    } else {
                        stmt.bindString(17, _info.note);
                    }
                    if (_info.extra == null) {
                        stmt.bindNull(18);
                    } else {
                        stmt.bindString(18, _info.extra);
                    }
                } else {
                    // A null info binds NULL to all three columns, which is exactly the state the
                    // read code treats as having no ContractInfo, so a null info also reads back
                    // as null.
                    stmt.bindNull(16);
                    stmt.bindNull(17);
                    stmt.bindNull(18);
                }

            }
        };
        // Writes one PredefinedContract per row into predefined_contract, replacing an existing
        // row on a key conflict, in the order id, name, comment, operators, reform_areas.
        this.__insertionAdapterOfPredefinedContract = new EntityInsertionAdapter<PredefinedContract>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `predefined_contract`(`id`,`name`,`comment`,`operators`,`reform_areas`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PredefinedContract value) {
                stmt.bindLong(1, value.id);
                // name and comment are nullable Strings; NULL columns come back as null from
                // getString in loadPredefinedContracts.
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                if (value.comment == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.comment);
                }
                // In this table operators holds the JSON of an integer list, unlike the contracts
                // column of the same name, which holds a string list; each table is decoded with
                // its own converter.
                final String _tmp = ListConverters.integerListToJson(value.operators);
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp);
                }
                // reformAreas goes into reform_areas as JSON and is decoded by jsonToIntegerList
                // in loadPredefinedContracts.
                final String _tmp_1 = ListConverters.integerListToJson(value.reformAreas);
                if (_tmp_1 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp_1);
                }
            }
        };
        // Writes CustomerProfile rows with just id and name, replacing an existing row on a key
        // conflict; these are the rows the contract queries attach through customer_id.
        this.__insertionAdapterOfCustomerProfile = new EntityInsertionAdapter<CustomerProfile>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `customer_profile`(`id`,`name`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CustomerProfile value) {
                stmt.bindLong(1, value.id);
                // A null name binds NULL and is returned as null when loadCustomerProfiles reads
                // it back.
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
            }
        };
        // Writes ContractType rows; the String code is what gets stored in the id column, and the
        // readers copy id back into code with getString.
        this.__insertionAdapterOfContractType = new EntityInsertionAdapter<ContractType>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `contract_types`(`id`,`etta_id`,`ettb_id`,`customer_id`,`is_active`,`is_permitted_for_anonymous`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ContractType value) {
                // A null code binds NULL into id, and a reader then hands back a ContractType
                // whose code is null.
                if (value.code == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.code);
                }
                // ettaId and somettbId are primitives bound straight into etta_id and ettb_id.
                stmt.bindLong(2, value.ettaId);
                stmt.bindLong(3, value.somettbId);
                // customer_id is nullable here too; a NULL never satisfies the customer_id tests
                // in observeContractTypesForCustomers or observeContractTypesForCustomer.
                if (value.customerId == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.customerId);
                }
                final int _tmp;
                // is_active and is_permitted_for_anonymous are stored as 1 or 0;
                // observeAnonymousContractTypes selects rows where the latter equals 1, that is
                // types inserted with isPermittedForAnonymous true.
                _tmp = value.isActive ? 1 : 0;
                stmt.bindLong(5, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isPermittedForAnonymous ? 1 : 0;
                stmt.bindLong(6, _tmp_1);
            }
        };
        // This one compiled statement is shared by every deleteAllContracts call. It has no
        // parameters, so nothing is rebound between uses.
        this.__preparedStmtOfDeleteContracts = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // There is no WHERE clause, so every contracts row is removed, while
                // predefined_contract, customer_profile and contract_types keep theirs; LiveData
                // watching contracts recomputes once the write's transaction ends.
                final String _query = "DELETE FROM contracts";
                return _query;
            }
        };
        // This statement is built but never kept or executed.
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE contracts SET id=15 WHERE etta_id = 2 AND ettb_id = 2 AND predefined_contract_id = 141 AND customer_id = 0";
                return _query;
            }
        };
    }

    /**
     * Fills, in place, the lists the contract queries have already attached to their
     * ContractDetails: each key is a customer_id value and each value the list shared by the rows
     * with that value, and every customer_profile row whose id equals a key is appended to that
     * list. Keys with no matching profile keep an empty list. It returns nothing, so it must run
     * after the row loop has registered all keys, and from the observe methods it runs inside
     * their open transaction.
     */
    private void loadCustomerProfiles(final ArrayMap<Long, ArrayList<CustomerProfile>> _map) {
        final Set<Long> __mapKeySet = _map.keySet();
        // No keys means every row had a NULL customer_id or the cursor had no rows, so no query is
        // sent at all.
        if (__mapKeySet.isEmpty()) {
            return;
        }
        // Large key sets are split into batches of at most 999 bind parameters.
        if (_map.size() > 999) {
            // The batch map holds the same list objects as _map, so profiles appended during the
            // recursive call land in the lists the caller's ContractDetails already point to; a
            // new map is created after each flush.
            ArrayMap<Long, ArrayList<CustomerProfile>> _tmpInnerMap = new ArrayMap<Long, ArrayList<CustomerProfile>>(999);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                // keyAt and valueAt walk the map by position, copying each key together with its
                // own list into the current batch.
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                // At 999 the batch goes through the recursive call, which sees no more than 999
                // keys and so takes the single-query path, and then the counter restarts from
                // zero.
                if (_tmpIndex == 999) {
                    loadCustomerProfiles(_tmpInnerMap);
                    _tmpInnerMap = new ArrayMap<Long, ArrayList<CustomerProfile>>(999);
                    _tmpIndex = 0;
                }
            }
            // Sends the remainder after the last full batch; with 1998 keys the counter is zero
            // here and nothing more runs.
            if(_tmpIndex > 0) {
                loadCustomerProfiles(_tmpInnerMap);
            }
            // Returning keeps the oversized map from also reaching the single-query path below,
            // since every key has already been sent in a batch.
            return;
        }
        // Builds one IN query; for three keys the text ends in IN (?,?,?), since
        // appendPlaceholders writes one comma-separated question mark per key.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `id`,`name` FROM `customer_profile` WHERE `id` IN (");
        final int _inputSize = __mapKeySet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The argument count is just the number of keys, because the query has no other
        // placeholders.
        final int _argCount = 0 + _inputSize;
        // acquire takes a pooled query object sized for that many arguments; all of them are bound
        // in the loop below before it runs.
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys are bound in key-set order starting at index 1, and order does not matter inside an
        // IN list; a null key would be bound as NULL, which IN never matches.
        for (Long _item : __mapKeySet) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // Runs on the calling thread; when called from an observe method it runs inside that
        // method's transaction, so the profiles read belong to the same database state as the
        // contract rows.
        final Cursor _cursor = __db.query(_stmt);
        try {
            // getColumnIndex returns -1 instead of throwing when id is absent; the method then
            // returns with the lists left as they were, and the finally block still closes the
            // cursor.
            final int _itemKeyIndex = _cursor.getColumnIndex("id");
            if (_itemKeyIndex == -1) {
                return;
            }
            // The id column is looked up again with the throwing variant for filling the entity; a
            // missing name column throws IllegalArgumentException and ends the caller's compute.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            while(_cursor.moveToNext()) {
                final ArrayList<CustomerProfile> _item_1;
                // A row with a NULL id cannot be matched to any key and is skipped.
                if (_cursor.isNull(_itemKeyIndex)) {
                    continue;
                }
                // The id is read as a long and boxed to Long, the same way the callers built their
                // keys with getLong; an Integer key would never equal it in ArrayMap.get.
                final Long _tmpKey = _cursor.getLong(_itemKeyIndex);
                _item_1 = _map.get(_tmpKey);
                // A row whose id has no list here is ignored; if the table held two rows with the
                // same id, both would be appended to that list.
                if (_item_1 != null) {
                    final CustomerProfile _item_2;
                    _item_2 = new CustomerProfile();
                    // id is read with getInt, so the stored value is taken as an int even though
                    // the lookup key was read as a long.
                    _item_2.id = _cursor.getInt(_cursorIndexOfId);
                    _item_2.name = _cursor.getString(_cursorIndexOfName);
                    _item_1.add(_item_2);
                }
            }
        } finally {
            // Closing in finally frees the cursor on the early return above and when a column
            // lookup throws.
            _cursor.close();
        }
    }

    /**
     * Works like loadCustomerProfiles but for predefined_contract: keys are predefined_contract_id
     * values gathered by a contract query, values are the lists shared with the matching
     * ContractDetails, and each matching row is appended there with its JSON columns decoded.
     */
    private void loadPredefinedContracts(final ArrayMap<Long, ArrayList<PredefinedContract>> _map) {
        final Set<Long> __mapKeySet = _map.keySet();
        // An empty key set means no row had a predefined_contract_id, so nothing is queried.
        if (__mapKeySet.isEmpty()) {
            return;
        }
        // Large key sets are split into batches of at most 999 bind parameters.
        if (_map.size() > 999) {
            // Each batch map shares its list objects with _map, which is why filling a batch fills
            // the caller's lists.
            ArrayMap<Long, ArrayList<PredefinedContract>> _tmpInnerMap = new ArrayMap<Long, ArrayList<PredefinedContract>>(999);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                // Reaching 999 sends the batch through the recursive call and starts a new, empty
                // batch map.
                if (_tmpIndex == 999) {
                    loadPredefinedContracts(_tmpInnerMap);
                    _tmpInnerMap = new ArrayMap<Long, ArrayList<PredefinedContract>>(999);
                    _tmpIndex = 0;
                }
            }
            // Sends whatever is left after the last full batch; it is skipped when the key count
            // divides evenly by 999.
            if(_tmpIndex > 0) {
                loadPredefinedContracts(_tmpInnerMap);
            }
            // Ends the oversized call; each batch has already run its own query.
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Selects all five columns so a complete PredefinedContract can be built; the IN list gets
        // one placeholder per key.
        _stringBuilder.append("SELECT `id`,`name`,`comment`,`operators`,`reform_areas` FROM `predefined_contract` WHERE `id` IN (");
        final int _inputSize = __mapKeySet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The placeholders in the IN list are the only arguments, so the count equals the key
        // count.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys are bound one per placeholder from index 1, in key-set order.
        for (Long _item : __mapKeySet) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // When called from an observe method this runs inside that method's transaction, like the
        // profile loader.
        final Cursor _cursor = __db.query(_stmt);
        try {
            // A missing id column ends the load with no entries added; the finally block still
            // closes the cursor.
            final int _itemKeyIndex = _cursor.getColumnIndex("id");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            // comment, operators and reform_areas must all be present, or getColumnIndexOrThrow
            // throws and ends the caller's compute without the success mark on its transaction.
            final int _cursorIndexOfComment = _cursor.getColumnIndexOrThrow("comment");
            final int _cursorIndexOfOperators = _cursor.getColumnIndexOrThrow("operators");
            final int _cursorIndexOfReformAreas = _cursor.getColumnIndexOrThrow("reform_areas");
            while(_cursor.moveToNext()) {
                final ArrayList<PredefinedContract> _item_1;
                // Rows with a NULL id cannot match a key and are skipped.
                if (_cursor.isNull(_itemKeyIndex)) {
                    continue;
                }
                // Boxed from getLong so it equals the Long keys the callers stored; an int-based
                // key would not match.
                final Long _tmpKey = _cursor.getLong(_itemKeyIndex);
                _item_1 = _map.get(_tmpKey);
                if (_item_1 != null) {
                    final PredefinedContract _item_2;
                    _item_2 = new PredefinedContract();
                    _item_2.id = _cursor.getInt(_cursorIndexOfId);
                    _item_2.name = _cursor.getString(_cursorIndexOfName);
                    _item_2.comment = _cursor.getString(_cursorIndexOfComment);
                    // operators and reform_areas hold JSON integer lists; a NULL column gives
                    // getString null, which is passed straight to jsonToIntegerList.
                    _item_2.operators = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfOperators));
                    _item_2.reformAreas = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfReformAreas));
                    // Appending into the shared list is what makes this PredefinedContract visible
                    // through each ContractDetails that registered this id.
                    _item_1.add(_item_2);
                }
            }
        } finally {
            // Runs on the early return and on exceptions as well.
            _cursor.close();
        }
    }

    /**
     * Returns a LiveData holding a ContractDetails for the contracts row whose id equals
     * contractId, or null when there is no such row, and recomputes it whenever contracts,
     * predefined_contract or customer_profile change.
     */
    @Override
    public LiveData<ContractDetails> observeContractById(final int contractId) {
        // Only the first row the cursor returns is used, because the loop below is a single
        // moveToFirst.
        final String _sql = "SELECT * FROM contracts WHERE id =?";
        // Acquired outside compute, so this one bound query object is reused by every recompute
        // and is released only in finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The int argument is widened to long for binding; it stays fixed for the life of this
        // LiveData, so a different id needs a new call.
        _statement.bindLong(_argIndex, contractId);
        // ComputableLiveData runs compute on a background executor when the LiveData first becomes
        // active and again after each invalidate call; getLiveData at the end hands out the
        // LiveData.
        return new ComputableLiveData<ContractDetails>() {
            // Kept in a field because the tracker holds observers only weakly; this strong
            // reference keeps the registration working for as long as this ComputableLiveData
            // object exists.
            private InvalidationTracker.Observer _observer;

            @Override
            protected ContractDetails compute() {
                // Registration happens once, on the first compute; later recomputes find the field
                // set and skip it.
                if (_observer == null) {
                    // All three tables are watched because the result contains rows from all of
                    // them; changing only a profile's name is enough to trigger a recompute.
                    _observer = new InvalidationTracker.Observer("customer_profile", "predefined_contract", "contracts") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            // invalidate marks the value stale, and ComputableLiveData schedules
                            // another compute while the LiveData is active.
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // The transaction spans the contract query and both loader calls, so the attached
                // profiles and predefined contracts come from the same database state as the
                // contract row.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        // Keyed by customer_id and predefined_contract_id values; here at most one
                        // key each, since only one row is read.
                        final ArrayMap<Long, ArrayList<CustomerProfile>> _collectionCustomers = new ArrayMap<Long, ArrayList<CustomerProfile>>();
                        final ArrayMap<Long, ArrayList<PredefinedContract>> _collectionPredefinedContracts = new ArrayMap<Long, ArrayList<PredefinedContract>>();
                        // Positions are resolved by name once per compute; getColumnIndexOrThrow
                        // throws if the table lacks any of these columns.
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        // priceCents is read into code, the reverse of the adapter's bind at
                        // position 2; isForAnonymous below fills active in the same way.
                        final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("priceCents");
                        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("isForAnonymous");
                        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("etta_id");
                        final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("ettb_id");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("ettb");
                        final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("counter_value");
                        final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("monthlyFlexable");
                        final int _cursorIndexOfNames = _cursor.getColumnIndexOrThrow("operators");
                        final int _cursorIndexOfRouteIds = _cursor.getColumnIndexOrThrow("cheaperProfilesList");
                        final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                        final int _cursorIndexOfPredefinedContractId = _cursor.getColumnIndexOrThrow("predefined_contract_id");
                        final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("metropolin");
                        final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
                        final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
                        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_active");
                        final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("validity_start_date");
                        final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("validity_end_date");
                        final ContractDetails _result;
                        // No rows gives a null result, and the loaders then receive empty maps and
                        // return without querying.
                        if(_cursor.moveToFirst()) {
                            final Contract _tmpContract;
                            // The Contract is built unless all 18 columns are NULL; a single
                            // non-null column, priority alone for example, is enough to produce
                            // one.
                            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCode) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfZone) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfNames) && _cursor.isNull(_cursorIndexOfRouteIds) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPredefinedContractId) && _cursor.isNull(_cursorIndexOfAttributes) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfBarcode) && _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                final ContractInfo _tmpInfo;
                                // ContractInfo is null only when is_active, validity_start_date
                                // and validity_end_date are all NULL, matching how the adapter
                                // writes a null info.
                                if (!(_cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                    _tmpInfo = new ContractInfo();
                                    final int _tmp;
                                    _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                                    // Any nonzero integer counts as true, not just 1.
                                    _tmpInfo.isEnabled = _tmp != 0;
                                    _tmpInfo.note = _cursor.getString(_cursorIndexOfNote);
                                    _tmpInfo.extra = _cursor.getString(_cursorIndexOfExtra);
                                }  else  {
                                    _tmpInfo = null;
                                }
                                // Filled field by field with direct assignments; the target fields
                                // are public on Contract.
                                _tmpContract = new Contract();
                                _tmpContract.id = _cursor.getInt(_cursorIndexOfId);
                                _tmpContract.code = _cursor.getInt(_cursorIndexOfCode);
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
                                _tmpContract.active = _tmp_1 != 0;
                                _tmpContract.type = _cursor.getInt(_cursorIndexOfType);
                                _tmpContract.price = _cursor.getInt(_cursorIndexOfPrice);
                                _tmpContract.flags = _cursor.getInt(_cursorIndexOfFlags);
                                _tmpContract.zone = _cursor.getInt(_cursorIndexOfZone);
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                                _tmpContract.enabled = _tmp_2 != 0;
                                // JSON text from operators and cheaperProfilesList becomes the
                                // names and routeIds lists through the matching ListConverters
                                // decoders.
                                _tmpContract.names = ListConverters.jsonToStringList(_cursor.getString(_cursorIndexOfNames));
                                _tmpContract.routeIds = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfRouteIds));
                                // isNull is checked first so a NULL column yields a null
                                // customerId rather than a number.
                                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                                    _tmpContract.customerId = null;
                                } else {
                                    _tmpContract.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                                }
                                // Same handling for predefined_contract_id: NULL stays null,
                                // otherwise the int value is boxed.
                                if (_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                    _tmpContract.predefinedContractId = null;
                                } else {
                                    _tmpContract.predefinedContractId = _cursor.getInt(_cursorIndexOfPredefinedContractId);
                                }
                                // metropolin holds the JSON map decoded into attributes.
                                _tmpContract.attributes = ListConverters.jsonToStringMap(_cursor.getString(_cursorIndexOfAttributes));
                                _tmpContract.priority = _cursor.getInt(_cursorIndexOfPriority);
                                _tmpContract.barcode = _cursor.getString(_cursorIndexOfBarcode);
                                _tmpContract.info = _tmpInfo;
                            }  else  {
                                _tmpContract = null;
                            }
                            // A ContractDetails is created even when the Contract itself is null,
                            // so a matched row never yields a null result.
                            _result = new ContractDetails();
                            // A non-null customer_id registers a key and gets the list for it; the
                            // list starts empty and loadCustomerProfiles fills it after the cursor
                            // is read.
                            if (!_cursor.isNull(_cursorIndexOfCustomerId)) {
                                // Read with getLong and boxed, matching the Long lookup keys in
                                // loadCustomerProfiles.
                                final Long _tmpKey = _cursor.getLong(_cursorIndexOfCustomerId);
                                ArrayList<CustomerProfile> _tmpCollectionCustomers = _collectionCustomers.get(_tmpKey);
                                if (_tmpCollectionCustomers == null) {
                                    _tmpCollectionCustomers = new ArrayList<CustomerProfile>();
                                    _collectionCustomers.put(_tmpKey, _tmpCollectionCustomers);
                                }
                                // The ContractDetails holds the very list object stored in the
                                // map, which is why filling the map's lists later also fills this
                                // result.
                                _result.customers = _tmpCollectionCustomers;
                            }
                            // predefined_contract_id is grouped the same way for
                            // loadPredefinedContracts; a NULL value leaves predefinedContracts
                            // unassigned by this code.
                            if (!_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfPredefinedContractId);
                                ArrayList<PredefinedContract> _tmpCollectionPredefinedContracts = _collectionPredefinedContracts.get(_tmpKey_1);
                                if (_tmpCollectionPredefinedContracts == null) {
                                    _tmpCollectionPredefinedContracts = new ArrayList<PredefinedContract>();
                                    _collectionPredefinedContracts.put(_tmpKey_1, _tmpCollectionPredefinedContracts);
                                }
                                _result.predefinedContracts = _tmpCollectionPredefinedContracts;
                            }
                            _result.contract = _tmpContract;
                        }  else  {
                            _result = null;
                        }
                        // Runs after the row has been read so the keys are known, and before the
                        // return so the lists are complete when the value is published.
                        loadCustomerProfiles(_collectionCustomers);
                        loadPredefinedContracts(_collectionPredefinedContracts);
                        // Without this mark, endTransaction would roll the transaction back
                        // instead of ending it normally.
                        __db.setTransactionSuccessful();
                        // The return value is fixed first; the cursor is then closed and the
                        // transaction ended by the two finally blocks, in that order.
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // release returns the query object to RoomSQLiteQuery's shared pool; it runs only
                // when this ComputableLiveData is garbage collected, so the bound query stays
                // usable for every recompute until then.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Returns a LiveData of contract types whose customer_id is 0 or equals c1 or c2, recomputed
     * on any change to contract_types.
     */
    @Override
    public LiveData<List<ContractType>> observeContractTypesForCustomers(final int c1, final int c2) {
        // Rows with customer_id 0 come back whatever the arguments are; passing the same value
        // twice, or 0, just repeats a test, and no row is listed twice.
        final String _sql = "SELECT * FROM contract_types WHERE (customer_id = 0 OR customer_id =? OR customer_id =?)";
        // c1 is bound at index 1 and c2 at index 2; the values stay fixed for the life of this
        // LiveData.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, c1);
        _argIndex = 2;
        _statement.bindLong(_argIndex, c2);
        return new ComputableLiveData<List<ContractType>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractType> compute() {
                if (_observer == null) {
                    // Only contract_types is watched, because the result reads no other table.
                    _observer = new InvalidationTracker.Observer("contract_types") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // No transaction here: one SELECT already sees a single database state, and there
                // are no relation lookups to keep in step with it.
                final Cursor _cursor = __db.query(_statement);
                try {
                    // The id column is read back as a String into code, mirroring the adapter that
                    // stores code in id.
                    final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfEttaId = _cursor.getColumnIndexOrThrow("etta_id");
                    final int _cursorIndexOfSomettbId = _cursor.getColumnIndexOrThrow("ettb_id");
                    final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                    final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("is_active");
                    final int _cursorIndexOfIsPermittedForAnonymous = _cursor.getColumnIndexOrThrow("is_permitted_for_anonymous");
                    // Pre-sized from the row count; when nothing matches, the list is empty rather
                    // than null.
                    final List<ContractType> _result = new ArrayList<ContractType>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final ContractType _item;
                        _item = new ContractType();
                        _item.code = _cursor.getString(_cursorIndexOfCode);
                        _item.ettaId = _cursor.getInt(_cursorIndexOfEttaId);
                        _item.somettbId = _cursor.getInt(_cursorIndexOfSomettbId);
                        // A NULL customer_id gives a null customerId; such a row cannot actually
                        // reach this query, since NULL fails all three customer tests.
                        if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                            _item.customerId = null;
                        } else {
                            _item.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                        }
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsActive);
                        // is_active and is_permitted_for_anonymous become booleans by testing for
                        // nonzero.
                        _item.isActive = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPermittedForAnonymous);
                        _item.isPermittedForAnonymous = _tmp_1 != 0;
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing in finally frees the cursor even when a column lookup throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Frees the pooled query only when this ComputableLiveData object is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Returns a LiveData of contracts that belong to customer 0, c1 or c2 and whose etta_id equals
     * ettaId, each wrapped in a ContractDetails with its customer profiles and predefined
     * contracts attached.
     */
    @Override
    public LiveData<List<ContractDetails>> observeContractsForCustomersByEtta(final int c1, final int c2,
            final int ettaId) {
        // The parentheses matter: AND binds tighter than OR, so without them the etta_id test
        // would apply only to the last customer comparison, and rows of customer 0 or c1 would
        // pass whatever their etta_id.
        final String _sql = "SELECT * FROM contracts WHERE (customer_id = 0 OR customer_id =? OR customer_id =?) AND etta_id =?";
        // Three arguments: c1, c2 and ettaId at indexes 1 to 3, matching the placeholders from
        // left to right.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, c1);
        _argIndex = 2;
        _statement.bindLong(_argIndex, c2);
        _argIndex = 3;
        _statement.bindLong(_argIndex, ettaId);
        return new ComputableLiveData<List<ContractDetails>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractDetails> compute() {
                if (_observer == null) {
                    // customer_profile and predefined_contract are watched along with contracts
                    // because the returned objects include rows from all three tables.
                    _observer = new InvalidationTracker.Observer("customer_profile", "predefined_contract", "contracts") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // The transaction spans the contract query and both loader calls; if any of them
                // throws, endTransaction runs without the success mark.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        // These maps collect the distinct foreign-key values seen in the rows;
                        // each value maps to one list shared by every row carrying that value.
                        final ArrayMap<Long, ArrayList<CustomerProfile>> _collectionCustomers = new ArrayMap<Long, ArrayList<CustomerProfile>>();
                        final ArrayMap<Long, ArrayList<PredefinedContract>> _collectionPredefinedContracts = new ArrayMap<Long, ArrayList<PredefinedContract>>();
                        // Column positions are resolved once per compute, before the row loop, so
                        // each row reads by index.
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("priceCents");
                        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("isForAnonymous");
                        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("etta_id");
                        final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("ettb_id");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("ettb");
                        final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("counter_value");
                        final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("monthlyFlexable");
                        final int _cursorIndexOfNames = _cursor.getColumnIndexOrThrow("operators");
                        final int _cursorIndexOfRouteIds = _cursor.getColumnIndexOrThrow("cheaperProfilesList");
                        final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                        final int _cursorIndexOfPredefinedContractId = _cursor.getColumnIndexOrThrow("predefined_contract_id");
                        final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("metropolin");
                        final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
                        final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
                        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_active");
                        final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("validity_start_date");
                        final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("validity_end_date");
                        // One ContractDetails is added per row, so the list length equals the
                        // number of matching rows.
                        final List<ContractDetails> _result = new ArrayList<ContractDetails>(_cursor.getCount());
                        // Unlike observeContractById, this walks every row with moveToNext.
                        while(_cursor.moveToNext()) {
                            final Contract _tmpContract;
                            // A row gets a null Contract only if all 18 columns are NULL;
                            // otherwise a Contract is built from whatever the columns hold.
                            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCode) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfZone) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfNames) && _cursor.isNull(_cursorIndexOfRouteIds) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPredefinedContractId) && _cursor.isNull(_cursorIndexOfAttributes) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfBarcode) && _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                final ContractInfo _tmpInfo;
                                // The embedded ContractInfo needs at least one of its three
                                // columns to be non-null.
                                if (!(_cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                    _tmpInfo = new ContractInfo();
                                    final int _tmp;
                                    _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                                    _tmpInfo.isEnabled = _tmp != 0;
                                    _tmpInfo.note = _cursor.getString(_cursorIndexOfNote);
                                    _tmpInfo.extra = _cursor.getString(_cursorIndexOfExtra);
                                }  else  {
                                    _tmpInfo = null;
                                }
                                _tmpContract = new Contract();
                                _tmpContract.id = _cursor.getInt(_cursorIndexOfId);
                                // priceCents fills code and isForAnonymous fills active, the
                                // reverse of the adapter's positions 2 and 3.
                                _tmpContract.code = _cursor.getInt(_cursorIndexOfCode);
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
                                _tmpContract.active = _tmp_1 != 0;
                                _tmpContract.type = _cursor.getInt(_cursorIndexOfType);
                                _tmpContract.price = _cursor.getInt(_cursorIndexOfPrice);
                                _tmpContract.flags = _cursor.getInt(_cursorIndexOfFlags);
                                _tmpContract.zone = _cursor.getInt(_cursorIndexOfZone);
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                                _tmpContract.enabled = _tmp_2 != 0;
                                // The JSON columns are decoded by the converters matching those
                                // used when writing.
                                _tmpContract.names = ListConverters.jsonToStringList(_cursor.getString(_cursorIndexOfNames));
                                _tmpContract.routeIds = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfRouteIds));
                                // isNull is tested before getInt so NULL survives as a null
                                // customerId.
                                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                                    _tmpContract.customerId = null;
                                } else {
                                    _tmpContract.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                                }
                                if (_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                    _tmpContract.predefinedContractId = null;
                                } else {
                                    _tmpContract.predefinedContractId = _cursor.getInt(_cursorIndexOfPredefinedContractId);
                                }
                                _tmpContract.attributes = ListConverters.jsonToStringMap(_cursor.getString(_cursorIndexOfAttributes));
                                _tmpContract.priority = _cursor.getInt(_cursorIndexOfPriority);
                                _tmpContract.barcode = _cursor.getString(_cursorIndexOfBarcode);
                                _tmpContract.info = _tmpInfo;
                            }  else  {
                                _tmpContract = null;
                            }
                            final ContractDetails _item;
                            _item = new ContractDetails();
                            // Example: rows with customer_id 0, 0 and 7 give this map two keys and
                            // two lists; both rows for 0 share one list, which the later load
                            // fills once for both.
                            if (!_cursor.isNull(_cursorIndexOfCustomerId)) {
                                final Long _tmpKey = _cursor.getLong(_cursorIndexOfCustomerId);
                                ArrayList<CustomerProfile> _tmpCollectionCustomers = _collectionCustomers.get(_tmpKey);
                                if (_tmpCollectionCustomers == null) {
                                    _tmpCollectionCustomers = new ArrayList<CustomerProfile>();
                                    _collectionCustomers.put(_tmpKey, _tmpCollectionCustomers);
                                }
                                _item.customers = _tmpCollectionCustomers;
                            }
                            // Same grouping for predefined_contract_id; a row with NULL there adds
                            // no key and its predefinedContracts is not assigned here.
                            if (!_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfPredefinedContractId);
                                ArrayList<PredefinedContract> _tmpCollectionPredefinedContracts = _collectionPredefinedContracts.get(_tmpKey_1);
                                if (_tmpCollectionPredefinedContracts == null) {
                                    _tmpCollectionPredefinedContracts = new ArrayList<PredefinedContract>();
                                    _collectionPredefinedContracts.put(_tmpKey_1, _tmpCollectionPredefinedContracts);
                                }
                                _item.predefinedContracts = _tmpCollectionPredefinedContracts;
                            }
                            _item.contract = _tmpContract;
                            _result.add(_item);
                        }
                        // Runs after the loop so every key is known: one IN query per relation, or
                        // more only past 999 distinct keys, instead of one query per row.
                        loadCustomerProfiles(_collectionCustomers);
                        loadPredefinedContracts(_collectionPredefinedContracts);
                        // Marked only after both loads have returned, so a failure in either
                        // leaves the transaction unmarked.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query once this LiveData source is garbage collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Like observeContractsForCustomersByEtta with an extra filter: contracts of customer 0, c1 or
     * c2 whose etta_id equals ettaId and whose ettb_id equals ettbId.
     */
    @Override
    public LiveData<List<ContractDetails>> observeContractsForCustomersByEttaAndEttb(final int c1,
            final int c2, final int ettaId, final int ettbId) {
        // Example: with c1 5, c2 9, ettaId 2 and ettbId 3, a row with customer_id 9, etta_id 2 and
        // ettb_id 3 matches, while the same row with ettb_id 4 does not; the first parenthesized
        // group is what keeps the customer ORs from absorbing the id tests.
        final String _sql = "SELECT * FROM contracts WHERE (customer_id = 0 OR customer_id =? OR customer_id =?) AND (etta_id =? AND ettb_id=?)";
        // Four placeholders, bound in the order c1, c2, ettaId, ettbId.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, c1);
        _argIndex = 2;
        _statement.bindLong(_argIndex, c2);
        _argIndex = 3;
        _statement.bindLong(_argIndex, ettaId);
        _argIndex = 4;
        _statement.bindLong(_argIndex, ettbId);
        return new ComputableLiveData<List<ContractDetails>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractDetails> compute() {
                if (_observer == null) {
                    // Recomputes when any of the three tables the result draws on changes.
                    _observer = new InvalidationTracker.Observer("customer_profile", "predefined_contract", "contracts") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Opened on the compute thread so that the two loader queries below read the same
                // state as this contract query.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        // Both maps start empty on each compute, so nothing from an earlier run
                        // carries into the new result.
                        final ArrayMap<Long, ArrayList<CustomerProfile>> _collectionCustomers = new ArrayMap<Long, ArrayList<CustomerProfile>>();
                        final ArrayMap<Long, ArrayList<PredefinedContract>> _collectionPredefinedContracts = new ArrayMap<Long, ArrayList<PredefinedContract>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("priceCents");
                        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("isForAnonymous");
                        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("etta_id");
                        final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("ettb_id");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("ettb");
                        final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("counter_value");
                        final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("monthlyFlexable");
                        final int _cursorIndexOfNames = _cursor.getColumnIndexOrThrow("operators");
                        final int _cursorIndexOfRouteIds = _cursor.getColumnIndexOrThrow("cheaperProfilesList");
                        final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                        final int _cursorIndexOfPredefinedContractId = _cursor.getColumnIndexOrThrow("predefined_contract_id");
                        final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("metropolin");
                        final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
                        final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
                        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_active");
                        final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("validity_start_date");
                        final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("validity_end_date");
                        // Sized from the cursor's row count before the loop.
                        final List<ContractDetails> _result = new ArrayList<ContractDetails>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final Contract _tmpContract;
                            // Only a row with all 18 columns NULL produces a ContractDetails whose
                            // contract is null.
                            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCode) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfZone) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfNames) && _cursor.isNull(_cursorIndexOfRouteIds) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPredefinedContractId) && _cursor.isNull(_cursorIndexOfAttributes) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfBarcode) && _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                final ContractInfo _tmpInfo;
                                // ContractInfo is rebuilt when any of is_active,
                                // validity_start_date or validity_end_date is non-null.
                                if (!(_cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                    _tmpInfo = new ContractInfo();
                                    final int _tmp;
                                    _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                                    _tmpInfo.isEnabled = _tmp != 0;
                                    _tmpInfo.note = _cursor.getString(_cursorIndexOfNote);
                                    _tmpInfo.extra = _cursor.getString(_cursorIndexOfExtra);
                                }  else  {
                                    _tmpInfo = null;
                                }
                                _tmpContract = new Contract();
                                // id is read with getInt, so it lands in an int field.
                                _tmpContract.id = _cursor.getInt(_cursorIndexOfId);
                                _tmpContract.code = _cursor.getInt(_cursorIndexOfCode);
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
                                _tmpContract.active = _tmp_1 != 0;
                                _tmpContract.type = _cursor.getInt(_cursorIndexOfType);
                                _tmpContract.price = _cursor.getInt(_cursorIndexOfPrice);
                                _tmpContract.flags = _cursor.getInt(_cursorIndexOfFlags);
                                _tmpContract.zone = _cursor.getInt(_cursorIndexOfZone);
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                                _tmpContract.enabled = _tmp_2 != 0;
                                // names and routeIds come from JSON text in operators and
                                // cheaperProfilesList.
                                _tmpContract.names = ListConverters.jsonToStringList(_cursor.getString(_cursorIndexOfNames));
                                _tmpContract.routeIds = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfRouteIds));
                                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                                    _tmpContract.customerId = null;
                                } else {
                                    _tmpContract.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                                }
                                if (_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                    _tmpContract.predefinedContractId = null;
                                } else {
                                    _tmpContract.predefinedContractId = _cursor.getInt(_cursorIndexOfPredefinedContractId);
                                }
                                _tmpContract.attributes = ListConverters.jsonToStringMap(_cursor.getString(_cursorIndexOfAttributes));
                                _tmpContract.priority = _cursor.getInt(_cursorIndexOfPriority);
                                _tmpContract.barcode = _cursor.getString(_cursorIndexOfBarcode);
                                _tmpContract.info = _tmpInfo;
                            }  else  {
                                _tmpContract = null;
                            }
                            final ContractDetails _item;
                            _item = new ContractDetails();
                            if (!_cursor.isNull(_cursorIndexOfCustomerId)) {
                                // Read with getLong and boxed, the same way loadCustomerProfiles
                                // reads profile ids, so lookups between the two use equal Long
                                // keys.
                                final Long _tmpKey = _cursor.getLong(_cursorIndexOfCustomerId);
                                ArrayList<CustomerProfile> _tmpCollectionCustomers = _collectionCustomers.get(_tmpKey);
                                if (_tmpCollectionCustomers == null) {
                                    _tmpCollectionCustomers = new ArrayList<CustomerProfile>();
                                    _collectionCustomers.put(_tmpKey, _tmpCollectionCustomers);
                                }
                                _item.customers = _tmpCollectionCustomers;
                            }
                            if (!_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                // predefined_contract_id values are boxed the same way for
                                // loadPredefinedContracts.
                                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfPredefinedContractId);
                                ArrayList<PredefinedContract> _tmpCollectionPredefinedContracts = _collectionPredefinedContracts.get(_tmpKey_1);
                                if (_tmpCollectionPredefinedContracts == null) {
                                    _tmpCollectionPredefinedContracts = new ArrayList<PredefinedContract>();
                                    _collectionPredefinedContracts.put(_tmpKey_1, _tmpCollectionPredefinedContracts);
                                }
                                _item.predefinedContracts = _tmpCollectionPredefinedContracts;
                            }
                            _item.contract = _tmpContract;
                            _result.add(_item);
                        }
                        // Both loaders fill lists already attached to the items in _result, so the
                        // returned list is complete once they return.
                        loadCustomerProfiles(_collectionCustomers);
                        loadPredefinedContracts(_collectionPredefinedContracts);
                        __db.setTransactionSuccessful();
                        // The return happens inside both try blocks; the cursor is closed first
                        // and then the transaction ends.
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // Releases the pooled query when this object is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Runs the shared DELETE in its own transaction and returns nothing; if a transaction is
     * already open on this database, this one nests inside it.
     */
    @Override
    public void deleteAllContracts() {
        // acquire hands out the cached compiled statement when no other caller holds it, and a new
        // one otherwise.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteContracts.acquire();
        __db.beginTransaction();
        try {
            // executeUpdateDelete returns the number of removed rows, which is discarded here.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Released after endTransaction and also on failure, so the cached statement is free
            // for the next call.
            __preparedStmtOfDeleteContracts.release(_stmt);
        }
    }

    /**
     * Writes all given contract types in one transaction: either every row is inserted or
     * replaced, or, if one statement throws, none of them is kept.
     */
    @Override
    public void insertContractTypes(final List<ContractType> contractTypes) {
        __db.beginTransaction();
        try {
            // insert runs the adapter's statement once per element; two elements that conflict on
            // a key leave only the later one, because OR REPLACE lets it overwrite the earlier.
            __insertionAdapterOfContractType.insert(contractTypes);
            // Without this mark, endTransaction would roll back every row written above.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns a LiveData of contract types stored with isPermittedForAnonymous true, whatever
     * their customer_id.
     */
    @Override
    public LiveData<List<ContractType>> observeAnonymousContractTypes() {
        // Matches rows holding exactly 1, the value the adapter writes for true.
        final String _sql = "SELECT * FROM contract_types WHERE (is_permitted_for_anonymous = 1)";
        // No placeholders, so nothing is bound and the query text is the same on every recompute.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<ContractType>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractType> compute() {
                if (_observer == null) {
                    // The result reads only contract_types, so only that table is watched.
                    _observer = new InvalidationTracker.Observer("contract_types") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // A single SELECT with no relations, so it runs without a transaction.
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfEttaId = _cursor.getColumnIndexOrThrow("etta_id");
                    final int _cursorIndexOfSomettbId = _cursor.getColumnIndexOrThrow("ettb_id");
                    final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                    final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("is_active");
                    final int _cursorIndexOfIsPermittedForAnonymous = _cursor.getColumnIndexOrThrow("is_permitted_for_anonymous");
                    // Pre-sized from the row count; empty when no type is permitted.
                    final List<ContractType> _result = new ArrayList<ContractType>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final ContractType _item;
                        _item = new ContractType();
                        // id comes back as the String code.
                        _item.code = _cursor.getString(_cursorIndexOfCode);
                        _item.ettaId = _cursor.getInt(_cursorIndexOfEttaId);
                        _item.somettbId = _cursor.getInt(_cursorIndexOfSomettbId);
                        if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                            _item.customerId = null;
                        } else {
                            _item.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                        }
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsActive);
                        _item.isActive = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPermittedForAnonymous);
                        // is_permitted_for_anonymous is 1 for every row this query returns, so
                        // isPermittedForAnonymous ends up true.
                        _item.isPermittedForAnonymous = _tmp_1 != 0;
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releases the pooled query when this LiveData source is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Single-customer form of observeContractTypesForCustomers: types whose customer_id is 0 or
     * equals customerId.
     */
    @Override
    public LiveData<List<ContractType>> observeContractTypesForCustomer(final int customerId) {
        // For customerId 0 both tests are the same, and only the types stored with customer_id 0
        // come back.
        final String _sql = "SELECT * FROM contract_types WHERE (customer_id = 0 OR customer_id =?)";
        // One argument, customerId at index 1.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, customerId);
        return new ComputableLiveData<List<ContractType>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractType> compute() {
                if (_observer == null) {
                    // Recomputes on changes to contract_types only.
                    _observer = new InvalidationTracker.Observer("contract_types") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // One query with no relations, so no transaction is opened.
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfEttaId = _cursor.getColumnIndexOrThrow("etta_id");
                    final int _cursorIndexOfSomettbId = _cursor.getColumnIndexOrThrow("ettb_id");
                    final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                    final int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("is_active");
                    final int _cursorIndexOfIsPermittedForAnonymous = _cursor.getColumnIndexOrThrow("is_permitted_for_anonymous");
                    // The list has one ContractType per matching row.
                    final List<ContractType> _result = new ArrayList<ContractType>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final ContractType _item;
                        _item = new ContractType();
                        _item.code = _cursor.getString(_cursorIndexOfCode);
                        _item.ettaId = _cursor.getInt(_cursorIndexOfEttaId);
                        _item.somettbId = _cursor.getInt(_cursorIndexOfSomettbId);
                        // NULL customer_id cannot reach this query, since it fails both tests, but
                        // the null branch is kept for the mapping.
                        if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                            _item.customerId = null;
                        } else {
                            _item.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                        }
                        final int _tmp;
                        // Both flags are read as integers and turned into booleans by testing for
                        // nonzero.
                        _tmp = _cursor.getInt(_cursorIndexOfIsActive);
                        _item.isActive = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPermittedForAnonymous);
                        _item.isPermittedForAnonymous = _tmp_1 != 0;
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query when this object is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Returns a LiveData of contracts belonging to customer 0 or customerId whose etta_id equals
     * ettaId, with their profiles and predefined contracts loaded.
     */
    @Override
    public LiveData<List<ContractDetails>> observeContractsForCustomerByEtta(final int customerId,
            final int ettaId) {
        // Parenthesized for the same reason as the two-customer form: the etta_id test must apply
        // to both customer comparisons, not just the second.
        final String _sql = "SELECT * FROM contracts WHERE (customer_id = 0 OR customer_id =?) AND etta_id =?";
        // Two placeholders: customerId first, then ettaId.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, customerId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, ettaId);
        return new ComputableLiveData<List<ContractDetails>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractDetails> compute() {
                if (_observer == null) {
                    // Watches the three tables whose rows make up the result.
                    _observer = new InvalidationTracker.Observer("customer_profile", "predefined_contract", "contracts") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Keeps the contract query and the two relation loads on one database state.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        // Collect distinct customer and predefined ids from the rows, each
                        // pointing at one shared list.
                        final ArrayMap<Long, ArrayList<CustomerProfile>> _collectionCustomers = new ArrayMap<Long, ArrayList<CustomerProfile>>();
                        final ArrayMap<Long, ArrayList<PredefinedContract>> _collectionPredefinedContracts = new ArrayMap<Long, ArrayList<PredefinedContract>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("priceCents");
                        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("isForAnonymous");
                        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("etta_id");
                        final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("ettb_id");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("ettb");
                        final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("counter_value");
                        final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("monthlyFlexable");
                        final int _cursorIndexOfNames = _cursor.getColumnIndexOrThrow("operators");
                        final int _cursorIndexOfRouteIds = _cursor.getColumnIndexOrThrow("cheaperProfilesList");
                        final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                        final int _cursorIndexOfPredefinedContractId = _cursor.getColumnIndexOrThrow("predefined_contract_id");
                        final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("metropolin");
                        final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
                        final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
                        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_active");
                        final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("validity_start_date");
                        final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("validity_end_date");
                        // Pre-sized from the row count.
                        final List<ContractDetails> _result = new ArrayList<ContractDetails>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final Contract _tmpContract;
                            // A Contract is built unless the row's 18 columns are all NULL.
                            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCode) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfZone) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfNames) && _cursor.isNull(_cursorIndexOfRouteIds) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPredefinedContractId) && _cursor.isNull(_cursorIndexOfAttributes) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfBarcode) && _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                final ContractInfo _tmpInfo;
                                // ContractInfo is built only when at least one of its three
                                // columns has a value.
                                if (!(_cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                    _tmpInfo = new ContractInfo();
                                    final int _tmp;
                                    _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                                    _tmpInfo.isEnabled = _tmp != 0;
                                    _tmpInfo.note = _cursor.getString(_cursorIndexOfNote);
                                    _tmpInfo.extra = _cursor.getString(_cursorIndexOfExtra);
                                }  else  {
                                    _tmpInfo = null;
                                }
                                // A new Contract is created per row, so items never share a
                                // Contract object.
                                _tmpContract = new Contract();
                                _tmpContract.id = _cursor.getInt(_cursorIndexOfId);
                                _tmpContract.code = _cursor.getInt(_cursorIndexOfCode);
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
                                _tmpContract.active = _tmp_1 != 0;
                                _tmpContract.type = _cursor.getInt(_cursorIndexOfType);
                                _tmpContract.price = _cursor.getInt(_cursorIndexOfPrice);
                                _tmpContract.flags = _cursor.getInt(_cursorIndexOfFlags);
                                _tmpContract.zone = _cursor.getInt(_cursorIndexOfZone);
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                                _tmpContract.enabled = _tmp_2 != 0;
                                // The operators and cheaperProfilesList columns are JSON decoded
                                // into names and routeIds.
                                _tmpContract.names = ListConverters.jsonToStringList(_cursor.getString(_cursorIndexOfNames));
                                _tmpContract.routeIds = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfRouteIds));
                                // NULL customer_id stays null in the Contract instead of becoming
                                // a number.
                                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                                    _tmpContract.customerId = null;
                                } else {
                                    _tmpContract.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                                }
                                if (_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                    _tmpContract.predefinedContractId = null;
                                } else {
                                    _tmpContract.predefinedContractId = _cursor.getInt(_cursorIndexOfPredefinedContractId);
                                }
                                _tmpContract.attributes = ListConverters.jsonToStringMap(_cursor.getString(_cursorIndexOfAttributes));
                                _tmpContract.priority = _cursor.getInt(_cursorIndexOfPriority);
                                _tmpContract.barcode = _cursor.getString(_cursorIndexOfBarcode);
                                _tmpContract.info = _tmpInfo;
                            }  else  {
                                _tmpContract = null;
                            }
                            final ContractDetails _item;
                            _item = new ContractDetails();
                            // With customerId 7 the possible keys are 0 and 7, so the customer
                            // loader sends a single query with at most two placeholders.
                            if (!_cursor.isNull(_cursorIndexOfCustomerId)) {
                                final Long _tmpKey = _cursor.getLong(_cursorIndexOfCustomerId);
                                ArrayList<CustomerProfile> _tmpCollectionCustomers = _collectionCustomers.get(_tmpKey);
                                if (_tmpCollectionCustomers == null) {
                                    _tmpCollectionCustomers = new ArrayList<CustomerProfile>();
                                    _collectionCustomers.put(_tmpKey, _tmpCollectionCustomers);
                                }
                                _item.customers = _tmpCollectionCustomers;
                            }
                            // Each distinct predefined_contract_id gets one list, shared by all
                            // rows carrying it.
                            if (!_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfPredefinedContractId);
                                ArrayList<PredefinedContract> _tmpCollectionPredefinedContracts = _collectionPredefinedContracts.get(_tmpKey_1);
                                if (_tmpCollectionPredefinedContracts == null) {
                                    _tmpCollectionPredefinedContracts = new ArrayList<PredefinedContract>();
                                    _collectionPredefinedContracts.put(_tmpKey_1, _tmpCollectionPredefinedContracts);
                                }
                                _item.predefinedContracts = _tmpCollectionPredefinedContracts;
                            }
                            _item.contract = _tmpContract;
                            _result.add(_item);
                        }
                        // Fills the shared lists after all rows are read.
                        loadCustomerProfiles(_collectionCustomers);
                        loadPredefinedContracts(_collectionPredefinedContracts);
                        // Lets endTransaction finish normally instead of rolling back.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // Releases the pooled query when this object is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Returns a LiveData of contracts of customer 0 or customerId that match both ettaId and
     * ettbId, each with its relations loaded.
     */
    @Override
    public LiveData<List<ContractDetails>> observeContractsForCustomerByEttaAndEttb(
            final int customerId, final int ettaId, final int ettbId) {
        // Example: customerId 4, ettaId 1 and ettbId 2 match rows whose customer_id is 0 or 4 and
        // whose etta_id is 1 and ettb_id is 2.
        final String _sql = "SELECT * FROM contracts WHERE (customer_id = 0 OR customer_id =?) AND (etta_id =? AND ettb_id=?)";
        // Three placeholders bound in the order customerId, ettaId, ettbId.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, customerId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, ettaId);
        _argIndex = 3;
        _statement.bindLong(_argIndex, ettbId);
        return new ComputableLiveData<List<ContractDetails>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractDetails> compute() {
                if (_observer == null) {
                    // Any write to contracts, customer_profile or predefined_contract triggers a
                    // recompute.
                    _observer = new InvalidationTracker.Observer("customer_profile", "predefined_contract", "contracts") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Opened before the contract query and ended only after both loaders have run.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        // Fresh maps per compute, filled while walking the rows.
                        final ArrayMap<Long, ArrayList<CustomerProfile>> _collectionCustomers = new ArrayMap<Long, ArrayList<CustomerProfile>>();
                        final ArrayMap<Long, ArrayList<PredefinedContract>> _collectionPredefinedContracts = new ArrayMap<Long, ArrayList<PredefinedContract>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("priceCents");
                        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("isForAnonymous");
                        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("etta_id");
                        final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("ettb_id");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("ettb");
                        final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("counter_value");
                        final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("monthlyFlexable");
                        final int _cursorIndexOfNames = _cursor.getColumnIndexOrThrow("operators");
                        final int _cursorIndexOfRouteIds = _cursor.getColumnIndexOrThrow("cheaperProfilesList");
                        final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                        final int _cursorIndexOfPredefinedContractId = _cursor.getColumnIndexOrThrow("predefined_contract_id");
                        final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("metropolin");
                        final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
                        final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
                        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_active");
                        final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("validity_start_date");
                        final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("validity_end_date");
                        // One ContractDetails per matching row.
                        final List<ContractDetails> _result = new ArrayList<ContractDetails>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final Contract _tmpContract;
                            // Only an all-NULL row leaves the contract field null.
                            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCode) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfZone) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfNames) && _cursor.isNull(_cursorIndexOfRouteIds) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPredefinedContractId) && _cursor.isNull(_cursorIndexOfAttributes) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfBarcode) && _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                final ContractInfo _tmpInfo;
                                // The three embedded columns decide whether info is null.
                                if (!(_cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                    _tmpInfo = new ContractInfo();
                                    final int _tmp;
                                    _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                                    _tmpInfo.isEnabled = _tmp != 0;
                                    _tmpInfo.note = _cursor.getString(_cursorIndexOfNote);
                                    _tmpInfo.extra = _cursor.getString(_cursorIndexOfExtra);
                                }  else  {
                                    _tmpInfo = null;
                                }
                                _tmpContract = new Contract();
                                // id and the other integer columns are read with getInt.
                                _tmpContract.id = _cursor.getInt(_cursorIndexOfId);
                                _tmpContract.code = _cursor.getInt(_cursorIndexOfCode);
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
                                _tmpContract.active = _tmp_1 != 0;
                                _tmpContract.type = _cursor.getInt(_cursorIndexOfType);
                                _tmpContract.price = _cursor.getInt(_cursorIndexOfPrice);
                                _tmpContract.flags = _cursor.getInt(_cursorIndexOfFlags);
                                _tmpContract.zone = _cursor.getInt(_cursorIndexOfZone);
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                                _tmpContract.enabled = _tmp_2 != 0;
                                _tmpContract.names = ListConverters.jsonToStringList(_cursor.getString(_cursorIndexOfNames));
                                _tmpContract.routeIds = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfRouteIds));
                                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                                    _tmpContract.customerId = null;
                                } else {
                                    _tmpContract.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                                }
                                if (_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                    _tmpContract.predefinedContractId = null;
                                } else {
                                    _tmpContract.predefinedContractId = _cursor.getInt(_cursorIndexOfPredefinedContractId);
                                }
                                _tmpContract.attributes = ListConverters.jsonToStringMap(_cursor.getString(_cursorIndexOfAttributes));
                                _tmpContract.priority = _cursor.getInt(_cursorIndexOfPriority);
                                _tmpContract.barcode = _cursor.getString(_cursorIndexOfBarcode);
                                _tmpContract.info = _tmpInfo;
                            }  else  {
                                _tmpContract = null;
                            }
                            final ContractDetails _item;
                            _item = new ContractDetails();
                            // A non-null customer_id attaches the list shared by all rows with
                            // that value.
                            if (!_cursor.isNull(_cursorIndexOfCustomerId)) {
                                final Long _tmpKey = _cursor.getLong(_cursorIndexOfCustomerId);
                                ArrayList<CustomerProfile> _tmpCollectionCustomers = _collectionCustomers.get(_tmpKey);
                                if (_tmpCollectionCustomers == null) {
                                    _tmpCollectionCustomers = new ArrayList<CustomerProfile>();
                                    _collectionCustomers.put(_tmpKey, _tmpCollectionCustomers);
                                }
                                _item.customers = _tmpCollectionCustomers;
                            }
                            // The same grouping for predefined_contract_id.
                            if (!_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfPredefinedContractId);
                                ArrayList<PredefinedContract> _tmpCollectionPredefinedContracts = _collectionPredefinedContracts.get(_tmpKey_1);
                                if (_tmpCollectionPredefinedContracts == null) {
                                    _tmpCollectionPredefinedContracts = new ArrayList<PredefinedContract>();
                                    _collectionPredefinedContracts.put(_tmpKey_1, _tmpCollectionPredefinedContracts);
                                }
                                _item.predefinedContracts = _tmpCollectionPredefinedContracts;
                            }
                            _item.contract = _tmpContract;
                            _result.add(_item);
                        }
                        // One IN query per relation fills every list registered in the loop.
                        loadCustomerProfiles(_collectionCustomers);
                        loadPredefinedContracts(_collectionPredefinedContracts);
                        // Marked successful only after both loads have returned.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query when this object is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Inserts or replaces all given contracts in one transaction, so observers of contracts are
     * notified once for the whole batch, after the transaction ends.
     */
    @Override
    public void insertContracts(final List<Contract> contracts) {
        __db.beginTransaction();
        try {
            // Each element goes through the bind routine above; if any statement throws, the
            // success mark is skipped and the whole batch rolls back.
            __insertionAdapterOfContract.insert(contracts);
            // Commits the batch when endTransaction runs.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns every contracts row as a ContractDetails, including rows whose customer_id is NULL,
     * which the customer-filtered queries leave out.
     */
    @Override
    public LiveData<List<ContractDetails>> observeAllContracts() {
        // No filter, so the result grows with the table and the loaders start batching once more
        // than 999 distinct customer or predefined ids appear.
        final String _sql = "SELECT * FROM contracts";
        // Zero arguments, so nothing is bound.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<ContractDetails>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractDetails> compute() {
                if (_observer == null) {
                    // Recomputes on a change to any of the three tables that feed the result.
                    _observer = new InvalidationTracker.Observer("customer_profile", "predefined_contract", "contracts") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // The whole read, loaders included, runs in one transaction.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        // One map per relation, keyed by the foreign-key values found in the rows.
                        final ArrayMap<Long, ArrayList<CustomerProfile>> _collectionCustomers = new ArrayMap<Long, ArrayList<CustomerProfile>>();
                        final ArrayMap<Long, ArrayList<PredefinedContract>> _collectionPredefinedContracts = new ArrayMap<Long, ArrayList<PredefinedContract>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("priceCents");
                        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("isForAnonymous");
                        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("etta_id");
                        final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("ettb_id");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("ettb");
                        final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("counter_value");
                        final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("monthlyFlexable");
                        final int _cursorIndexOfNames = _cursor.getColumnIndexOrThrow("operators");
                        final int _cursorIndexOfRouteIds = _cursor.getColumnIndexOrThrow("cheaperProfilesList");
                        final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                        final int _cursorIndexOfPredefinedContractId = _cursor.getColumnIndexOrThrow("predefined_contract_id");
                        final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("metropolin");
                        final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
                        final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
                        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_active");
                        final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("validity_start_date");
                        final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("validity_end_date");
                        // Pre-sized from the total row count.
                        final List<ContractDetails> _result = new ArrayList<ContractDetails>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final Contract _tmpContract;
                            // A row whose columns are all NULL still yields a ContractDetails,
                            // with a null contract.
                            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCode) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfZone) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfNames) && _cursor.isNull(_cursorIndexOfRouteIds) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPredefinedContractId) && _cursor.isNull(_cursorIndexOfAttributes) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfBarcode) && _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                final ContractInfo _tmpInfo;
                                // ContractInfo is null when its three columns are all NULL.
                                if (!(_cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                    _tmpInfo = new ContractInfo();
                                    final int _tmp;
                                    _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                                    _tmpInfo.isEnabled = _tmp != 0;
                                    _tmpInfo.note = _cursor.getString(_cursorIndexOfNote);
                                    _tmpInfo.extra = _cursor.getString(_cursorIndexOfExtra);
                                }  else  {
                                    _tmpInfo = null;
                                }
                                _tmpContract = new Contract();
                                _tmpContract.id = _cursor.getInt(_cursorIndexOfId);
                                _tmpContract.code = _cursor.getInt(_cursorIndexOfCode);
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
                                _tmpContract.active = _tmp_1 != 0;
                                _tmpContract.type = _cursor.getInt(_cursorIndexOfType);
                                _tmpContract.price = _cursor.getInt(_cursorIndexOfPrice);
                                _tmpContract.flags = _cursor.getInt(_cursorIndexOfFlags);
                                _tmpContract.zone = _cursor.getInt(_cursorIndexOfZone);
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                                _tmpContract.enabled = _tmp_2 != 0;
                                // JSON decoding of names and routeIds.
                                _tmpContract.names = ListConverters.jsonToStringList(_cursor.getString(_cursorIndexOfNames));
                                _tmpContract.routeIds = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfRouteIds));
                                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                                    _tmpContract.customerId = null;
                                } else {
                                    _tmpContract.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                                }
                                if (_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                    _tmpContract.predefinedContractId = null;
                                } else {
                                    _tmpContract.predefinedContractId = _cursor.getInt(_cursorIndexOfPredefinedContractId);
                                }
                                _tmpContract.attributes = ListConverters.jsonToStringMap(_cursor.getString(_cursorIndexOfAttributes));
                                _tmpContract.priority = _cursor.getInt(_cursorIndexOfPriority);
                                _tmpContract.barcode = _cursor.getString(_cursorIndexOfBarcode);
                                _tmpContract.info = _tmpInfo;
                            }  else  {
                                _tmpContract = null;
                            }
                            final ContractDetails _item;
                            _item = new ContractDetails();
                            // A NULL customer_id adds no key, and that ContractDetails keeps
                            // whatever customers value it had after construction.
                            if (!_cursor.isNull(_cursorIndexOfCustomerId)) {
                                final Long _tmpKey = _cursor.getLong(_cursorIndexOfCustomerId);
                                ArrayList<CustomerProfile> _tmpCollectionCustomers = _collectionCustomers.get(_tmpKey);
                                if (_tmpCollectionCustomers == null) {
                                    _tmpCollectionCustomers = new ArrayList<CustomerProfile>();
                                    _collectionCustomers.put(_tmpKey, _tmpCollectionCustomers);
                                }
                                _item.customers = _tmpCollectionCustomers;
                            }
                            // A NULL predefined_contract_id likewise leaves predefinedContracts
                            // unassigned here.
                            if (!_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfPredefinedContractId);
                                ArrayList<PredefinedContract> _tmpCollectionPredefinedContracts = _collectionPredefinedContracts.get(_tmpKey_1);
                                if (_tmpCollectionPredefinedContracts == null) {
                                    _tmpCollectionPredefinedContracts = new ArrayList<PredefinedContract>();
                                    _collectionPredefinedContracts.put(_tmpKey_1, _tmpCollectionPredefinedContracts);
                                }
                                _item.predefinedContracts = _tmpCollectionPredefinedContracts;
                            }
                            _item.contract = _tmpContract;
                            _result.add(_item);
                        }
                        // Run after the loop so each lookup covers all rows at once.
                        loadCustomerProfiles(_collectionCustomers);
                        loadPredefinedContracts(_collectionPredefinedContracts);
                        // Needed for endTransaction to finish normally.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query when this object is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Returns a LiveData of contracts with the given etta_id regardless of customer, so rows with
     * any customer_id, NULL included, can appear.
     */
    @Override
    public LiveData<List<ContractDetails>> observeContractsByEtta(final int ettaId) {
        // The single filter compares etta_id, the column the adapter fills from Contract.type.
        final String _sql = "SELECT * FROM contracts WHERE etta_id =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // ettaId is the only argument, at index 1.
        _statement.bindLong(_argIndex, ettaId);
        return new ComputableLiveData<List<ContractDetails>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractDetails> compute() {
                if (_observer == null) {
                    // The result draws on three tables, so all three are watched.
                    _observer = new InvalidationTracker.Observer("customer_profile", "predefined_contract", "contracts") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Keeps the contract rows and their loaded relations in step.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        // Distinct customer ids from any customer can appear here, so this map may
                        // hold many keys.
                        final ArrayMap<Long, ArrayList<CustomerProfile>> _collectionCustomers = new ArrayMap<Long, ArrayList<CustomerProfile>>();
                        final ArrayMap<Long, ArrayList<PredefinedContract>> _collectionPredefinedContracts = new ArrayMap<Long, ArrayList<PredefinedContract>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("priceCents");
                        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("isForAnonymous");
                        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("etta_id");
                        final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("ettb_id");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("ettb");
                        final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("counter_value");
                        final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("monthlyFlexable");
                        final int _cursorIndexOfNames = _cursor.getColumnIndexOrThrow("operators");
                        final int _cursorIndexOfRouteIds = _cursor.getColumnIndexOrThrow("cheaperProfilesList");
                        final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                        final int _cursorIndexOfPredefinedContractId = _cursor.getColumnIndexOrThrow("predefined_contract_id");
                        final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("metropolin");
                        final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
                        final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
                        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_active");
                        final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("validity_start_date");
                        final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("validity_end_date");
                        // Pre-sized from the row count.
                        final List<ContractDetails> _result = new ArrayList<ContractDetails>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final Contract _tmpContract;
                            // The Contract is null only for an all-NULL row.
                            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCode) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfZone) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfNames) && _cursor.isNull(_cursorIndexOfRouteIds) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPredefinedContractId) && _cursor.isNull(_cursorIndexOfAttributes) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfBarcode) && _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                final ContractInfo _tmpInfo;
                                // ContractInfo follows the same rule over its three columns.
                                if (!(_cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                    _tmpInfo = new ContractInfo();
                                    final int _tmp;
                                    _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                                    _tmpInfo.isEnabled = _tmp != 0;
                                    _tmpInfo.note = _cursor.getString(_cursorIndexOfNote);
                                    _tmpInfo.extra = _cursor.getString(_cursorIndexOfExtra);
                                }  else  {
                                    _tmpInfo = null;
                                }
                                _tmpContract = new Contract();
                                _tmpContract.id = _cursor.getInt(_cursorIndexOfId);
                                _tmpContract.code = _cursor.getInt(_cursorIndexOfCode);
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
                                _tmpContract.active = _tmp_1 != 0;
                                _tmpContract.type = _cursor.getInt(_cursorIndexOfType);
                                _tmpContract.price = _cursor.getInt(_cursorIndexOfPrice);
                                _tmpContract.flags = _cursor.getInt(_cursorIndexOfFlags);
                                _tmpContract.zone = _cursor.getInt(_cursorIndexOfZone);
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                                _tmpContract.enabled = _tmp_2 != 0;
                                // names and routeIds are decoded from JSON.
                                _tmpContract.names = ListConverters.jsonToStringList(_cursor.getString(_cursorIndexOfNames));
                                _tmpContract.routeIds = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfRouteIds));
                                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                                    _tmpContract.customerId = null;
                                } else {
                                    _tmpContract.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                                }
                                if (_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                    _tmpContract.predefinedContractId = null;
                                } else {
                                    _tmpContract.predefinedContractId = _cursor.getInt(_cursorIndexOfPredefinedContractId);
                                }
                                _tmpContract.attributes = ListConverters.jsonToStringMap(_cursor.getString(_cursorIndexOfAttributes));
                                _tmpContract.priority = _cursor.getInt(_cursorIndexOfPriority);
                                _tmpContract.barcode = _cursor.getString(_cursorIndexOfBarcode);
                                _tmpContract.info = _tmpInfo;
                            }  else  {
                                _tmpContract = null;
                            }
                            final ContractDetails _item;
                            _item = new ContractDetails();
                            // Rows sharing a customer_id share one list.
                            if (!_cursor.isNull(_cursorIndexOfCustomerId)) {
                                final Long _tmpKey = _cursor.getLong(_cursorIndexOfCustomerId);
                                ArrayList<CustomerProfile> _tmpCollectionCustomers = _collectionCustomers.get(_tmpKey);
                                if (_tmpCollectionCustomers == null) {
                                    _tmpCollectionCustomers = new ArrayList<CustomerProfile>();
                                    _collectionCustomers.put(_tmpKey, _tmpCollectionCustomers);
                                }
                                _item.customers = _tmpCollectionCustomers;
                            }
                            // Rows sharing a predefined_contract_id share one list.
                            if (!_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfPredefinedContractId);
                                ArrayList<PredefinedContract> _tmpCollectionPredefinedContracts = _collectionPredefinedContracts.get(_tmpKey_1);
                                if (_tmpCollectionPredefinedContracts == null) {
                                    _tmpCollectionPredefinedContracts = new ArrayList<PredefinedContract>();
                                    _collectionPredefinedContracts.put(_tmpKey_1, _tmpCollectionPredefinedContracts);
                                }
                                _item.predefinedContracts = _tmpCollectionPredefinedContracts;
                            }
                            _item.contract = _tmpContract;
                            _result.add(_item);
                        }
                        // Both loaders batch past 999 keys.
                        loadCustomerProfiles(_collectionCustomers);
                        loadPredefinedContracts(_collectionPredefinedContracts);
                        // Marks the transaction successful before ending it.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query when this object is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Returns a LiveData of contracts with customer_id 0 whose etta_id and ettb_id equal the two
     * arguments.
     */
    @Override
    public LiveData<List<ContractDetails>> observeGlobalContractsByEttaAndEttb(final int ettaId,
            final int ettbId) {
        // The customer test is a single equality here, so no parentheses are needed around it;
        // grouping the id pair does not change which rows match.
        final String _sql = "SELECT * FROM contracts WHERE customer_id = 0 AND (etta_id =? AND ettb_id =?)";
        // Two placeholders: ettaId then ettbId.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, ettaId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, ettbId);
        return new ComputableLiveData<List<ContractDetails>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractDetails> compute() {
                if (_observer == null) {
                    // Watches the three tables whose rows make up the result.
                    _observer = new InvalidationTracker.Observer("customer_profile", "predefined_contract", "contracts") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Keeps the contract query and both loaders on one database state.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        final ArrayMap<Long, ArrayList<CustomerProfile>> _collectionCustomers = new ArrayMap<Long, ArrayList<CustomerProfile>>();
                        final ArrayMap<Long, ArrayList<PredefinedContract>> _collectionPredefinedContracts = new ArrayMap<Long, ArrayList<PredefinedContract>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("priceCents");
                        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("isForAnonymous");
                        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("etta_id");
                        final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("ettb_id");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("ettb");
                        final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("counter_value");
                        final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("monthlyFlexable");
                        final int _cursorIndexOfNames = _cursor.getColumnIndexOrThrow("operators");
                        final int _cursorIndexOfRouteIds = _cursor.getColumnIndexOrThrow("cheaperProfilesList");
                        final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                        final int _cursorIndexOfPredefinedContractId = _cursor.getColumnIndexOrThrow("predefined_contract_id");
                        final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("metropolin");
                        final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
                        final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
                        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_active");
                        final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("validity_start_date");
                        final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("validity_end_date");
                        // Pre-sized from the row count.
                        final List<ContractDetails> _result = new ArrayList<ContractDetails>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final Contract _tmpContract;
                            // All-NULL rows give a null contract; others get a built Contract.
                            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCode) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfZone) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfNames) && _cursor.isNull(_cursorIndexOfRouteIds) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPredefinedContractId) && _cursor.isNull(_cursorIndexOfAttributes) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfBarcode) && _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                final ContractInfo _tmpInfo;
                                if (!(_cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                    _tmpInfo = new ContractInfo();
                                    final int _tmp;
                                    _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                                    _tmpInfo.isEnabled = _tmp != 0;
                                    _tmpInfo.note = _cursor.getString(_cursorIndexOfNote);
                                    _tmpInfo.extra = _cursor.getString(_cursorIndexOfExtra);
                                }  else  {
                                    _tmpInfo = null;
                                }
                                _tmpContract = new Contract();
                                _tmpContract.id = _cursor.getInt(_cursorIndexOfId);
                                _tmpContract.code = _cursor.getInt(_cursorIndexOfCode);
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
                                _tmpContract.active = _tmp_1 != 0;
                                _tmpContract.type = _cursor.getInt(_cursorIndexOfType);
                                _tmpContract.price = _cursor.getInt(_cursorIndexOfPrice);
                                _tmpContract.flags = _cursor.getInt(_cursorIndexOfFlags);
                                _tmpContract.zone = _cursor.getInt(_cursorIndexOfZone);
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                                _tmpContract.enabled = _tmp_2 != 0;
                                _tmpContract.names = ListConverters.jsonToStringList(_cursor.getString(_cursorIndexOfNames));
                                _tmpContract.routeIds = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfRouteIds));
                                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                                    _tmpContract.customerId = null;
                                } else {
                                    _tmpContract.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                                }
                                if (_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                    _tmpContract.predefinedContractId = null;
                                } else {
                                    _tmpContract.predefinedContractId = _cursor.getInt(_cursorIndexOfPredefinedContractId);
                                }
                                _tmpContract.attributes = ListConverters.jsonToStringMap(_cursor.getString(_cursorIndexOfAttributes));
                                _tmpContract.priority = _cursor.getInt(_cursorIndexOfPriority);
                                _tmpContract.barcode = _cursor.getString(_cursorIndexOfBarcode);
                                _tmpContract.info = _tmpInfo;
                            }  else  {
                                _tmpContract = null;
                            }
                            final ContractDetails _item;
                            _item = new ContractDetails();
                            // Every matching row has customer_id 0, so when at least one row
                            // matches the map ends with the single key 0, one list shared by all
                            // items, and loadCustomerProfiles sends one query with one
                            // placeholder.
                            if (!_cursor.isNull(_cursorIndexOfCustomerId)) {
                                final Long _tmpKey = _cursor.getLong(_cursorIndexOfCustomerId);
                                ArrayList<CustomerProfile> _tmpCollectionCustomers = _collectionCustomers.get(_tmpKey);
                                if (_tmpCollectionCustomers == null) {
                                    _tmpCollectionCustomers = new ArrayList<CustomerProfile>();
                                    _collectionCustomers.put(_tmpKey, _tmpCollectionCustomers);
                                }
                                _item.customers = _tmpCollectionCustomers;
                            }
                            // Predefined ids can differ per row, so this map may hold several
                            // keys.
                            if (!_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfPredefinedContractId);
                                ArrayList<PredefinedContract> _tmpCollectionPredefinedContracts = _collectionPredefinedContracts.get(_tmpKey_1);
                                if (_tmpCollectionPredefinedContracts == null) {
                                    _tmpCollectionPredefinedContracts = new ArrayList<PredefinedContract>();
                                    _collectionPredefinedContracts.put(_tmpKey_1, _tmpCollectionPredefinedContracts);
                                }
                                _item.predefinedContracts = _tmpCollectionPredefinedContracts;
                            }
                            _item.contract = _tmpContract;
                            _result.add(_item);
                        }
                        // Both loaders run once after the loop.
                        loadCustomerProfiles(_collectionCustomers);
                        loadPredefinedContracts(_collectionPredefinedContracts);
                        // Lets the transaction end normally.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query when this object is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Returns a LiveData of all contracts whose customer_id is exactly 0, with relations loaded.
     */
    @Override
    public LiveData<List<ContractDetails>> observeGlobalContracts() {
        // Rows with a NULL customer_id are not included, because NULL = 0 is not true in SQL.
        final String _sql = "SELECT * FROM contracts WHERE customer_id = 0";
        // No arguments to bind.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<ContractDetails>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractDetails> compute() {
                if (_observer == null) {
                    // Watches contracts and the two tables its relations come from.
                    _observer = new InvalidationTracker.Observer("customer_profile", "predefined_contract", "contracts") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // The loaders run inside this same transaction.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        final ArrayMap<Long, ArrayList<CustomerProfile>> _collectionCustomers = new ArrayMap<Long, ArrayList<CustomerProfile>>();
                        final ArrayMap<Long, ArrayList<PredefinedContract>> _collectionPredefinedContracts = new ArrayMap<Long, ArrayList<PredefinedContract>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("priceCents");
                        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("isForAnonymous");
                        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("etta_id");
                        final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("ettb_id");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("ettb");
                        final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("counter_value");
                        final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("monthlyFlexable");
                        final int _cursorIndexOfNames = _cursor.getColumnIndexOrThrow("operators");
                        final int _cursorIndexOfRouteIds = _cursor.getColumnIndexOrThrow("cheaperProfilesList");
                        final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                        final int _cursorIndexOfPredefinedContractId = _cursor.getColumnIndexOrThrow("predefined_contract_id");
                        final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("metropolin");
                        final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
                        final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
                        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_active");
                        final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("validity_start_date");
                        final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("validity_end_date");
                        // Pre-sized from the row count.
                        final List<ContractDetails> _result = new ArrayList<ContractDetails>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final Contract _tmpContract;
                            // An all-NULL row yields a ContractDetails with a null contract.
                            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCode) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfZone) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfNames) && _cursor.isNull(_cursorIndexOfRouteIds) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPredefinedContractId) && _cursor.isNull(_cursorIndexOfAttributes) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfBarcode) && _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                final ContractInfo _tmpInfo;
                                // ContractInfo depends only on its three columns.
                                if (!(_cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                    _tmpInfo = new ContractInfo();
                                    final int _tmp;
                                    _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                                    _tmpInfo.isEnabled = _tmp != 0;
                                    _tmpInfo.note = _cursor.getString(_cursorIndexOfNote);
                                    _tmpInfo.extra = _cursor.getString(_cursorIndexOfExtra);
                                }  else  {
                                    _tmpInfo = null;
                                }
                                _tmpContract = new Contract();
                                _tmpContract.id = _cursor.getInt(_cursorIndexOfId);
                                _tmpContract.code = _cursor.getInt(_cursorIndexOfCode);
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
                                _tmpContract.active = _tmp_1 != 0;
                                _tmpContract.type = _cursor.getInt(_cursorIndexOfType);
                                _tmpContract.price = _cursor.getInt(_cursorIndexOfPrice);
                                _tmpContract.flags = _cursor.getInt(_cursorIndexOfFlags);
                                _tmpContract.zone = _cursor.getInt(_cursorIndexOfZone);
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                                _tmpContract.enabled = _tmp_2 != 0;
                                _tmpContract.names = ListConverters.jsonToStringList(_cursor.getString(_cursorIndexOfNames));
                                _tmpContract.routeIds = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfRouteIds));
                                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                                    _tmpContract.customerId = null;
                                } else {
                                    _tmpContract.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                                }
                                if (_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                    _tmpContract.predefinedContractId = null;
                                } else {
                                    _tmpContract.predefinedContractId = _cursor.getInt(_cursorIndexOfPredefinedContractId);
                                }
                                _tmpContract.attributes = ListConverters.jsonToStringMap(_cursor.getString(_cursorIndexOfAttributes));
                                _tmpContract.priority = _cursor.getInt(_cursorIndexOfPriority);
                                _tmpContract.barcode = _cursor.getString(_cursorIndexOfBarcode);
                                _tmpContract.info = _tmpInfo;
                            }  else  {
                                _tmpContract = null;
                            }
                            final ContractDetails _item;
                            _item = new ContractDetails();
                            // Every row here has customer_id 0, so all items share the single list
                            // under key 0.
                            if (!_cursor.isNull(_cursorIndexOfCustomerId)) {
                                final Long _tmpKey = _cursor.getLong(_cursorIndexOfCustomerId);
                                ArrayList<CustomerProfile> _tmpCollectionCustomers = _collectionCustomers.get(_tmpKey);
                                if (_tmpCollectionCustomers == null) {
                                    _tmpCollectionCustomers = new ArrayList<CustomerProfile>();
                                    _collectionCustomers.put(_tmpKey, _tmpCollectionCustomers);
                                }
                                _item.customers = _tmpCollectionCustomers;
                            }
                            // Predefined ids still vary per row, so past 999 distinct ids the
                            // loader splits them into batches.
                            if (!_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfPredefinedContractId);
                                ArrayList<PredefinedContract> _tmpCollectionPredefinedContracts = _collectionPredefinedContracts.get(_tmpKey_1);
                                if (_tmpCollectionPredefinedContracts == null) {
                                    _tmpCollectionPredefinedContracts = new ArrayList<PredefinedContract>();
                                    _collectionPredefinedContracts.put(_tmpKey_1, _tmpCollectionPredefinedContracts);
                                }
                                _item.predefinedContracts = _tmpCollectionPredefinedContracts;
                            }
                            _item.contract = _tmpContract;
                            _result.add(_item);
                        }
                        // Fills the shared lists once all rows are read.
                        loadCustomerProfiles(_collectionCustomers);
                        loadPredefinedContracts(_collectionPredefinedContracts);
                        // Marks success before the finally block ends the transaction.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query when this object is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Returns a LiveData of contracts with the given etta_id whose isForAnonymous column is 1,
     * from any customer.
     */
    @Override
    public LiveData<List<ContractDetails>> observeAnonymousContractsByEtta(final int ettaId) {
        // isForAnonymous is the column the adapter fills from Contract.active, so this selects
        // contracts inserted with active true.
        final String _sql = "SELECT * FROM contracts WHERE etta_id =? AND isForAnonymous = 1";
        // One argument, ettaId.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, ettaId);
        return new ComputableLiveData<List<ContractDetails>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractDetails> compute() {
                if (_observer == null) {
                    // Recomputes when any of the three tables changes.
                    _observer = new InvalidationTracker.Observer("customer_profile", "predefined_contract", "contracts") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // One transaction for the contract query and the two loads.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        final ArrayMap<Long, ArrayList<CustomerProfile>> _collectionCustomers = new ArrayMap<Long, ArrayList<CustomerProfile>>();
                        final ArrayMap<Long, ArrayList<PredefinedContract>> _collectionPredefinedContracts = new ArrayMap<Long, ArrayList<PredefinedContract>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("priceCents");
                        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("isForAnonymous");
                        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("etta_id");
                        final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("ettb_id");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("ettb");
                        final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("counter_value");
                        final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("monthlyFlexable");
                        final int _cursorIndexOfNames = _cursor.getColumnIndexOrThrow("operators");
                        final int _cursorIndexOfRouteIds = _cursor.getColumnIndexOrThrow("cheaperProfilesList");
                        final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                        final int _cursorIndexOfPredefinedContractId = _cursor.getColumnIndexOrThrow("predefined_contract_id");
                        final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("metropolin");
                        final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
                        final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
                        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_active");
                        final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("validity_start_date");
                        final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("validity_end_date");
                        // Pre-sized from the row count.
                        final List<ContractDetails> _result = new ArrayList<ContractDetails>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final Contract _tmpContract;
                            // A Contract is built unless all 18 columns are NULL.
                            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCode) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfZone) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfNames) && _cursor.isNull(_cursorIndexOfRouteIds) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPredefinedContractId) && _cursor.isNull(_cursorIndexOfAttributes) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfBarcode) && _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                final ContractInfo _tmpInfo;
                                if (!(_cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                    _tmpInfo = new ContractInfo();
                                    final int _tmp;
                                    _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                                    _tmpInfo.isEnabled = _tmp != 0;
                                    _tmpInfo.note = _cursor.getString(_cursorIndexOfNote);
                                    _tmpInfo.extra = _cursor.getString(_cursorIndexOfExtra);
                                }  else  {
                                    _tmpInfo = null;
                                }
                                _tmpContract = new Contract();
                                _tmpContract.id = _cursor.getInt(_cursorIndexOfId);
                                _tmpContract.code = _cursor.getInt(_cursorIndexOfCode);
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
                                // isForAnonymous is read back into active, and every row here
                                // holds 1, so each Contract in this result has active true.
                                _tmpContract.active = _tmp_1 != 0;
                                _tmpContract.type = _cursor.getInt(_cursorIndexOfType);
                                _tmpContract.price = _cursor.getInt(_cursorIndexOfPrice);
                                _tmpContract.flags = _cursor.getInt(_cursorIndexOfFlags);
                                _tmpContract.zone = _cursor.getInt(_cursorIndexOfZone);
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                                _tmpContract.enabled = _tmp_2 != 0;
                                _tmpContract.names = ListConverters.jsonToStringList(_cursor.getString(_cursorIndexOfNames));
                                _tmpContract.routeIds = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfRouteIds));
                                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                                    _tmpContract.customerId = null;
                                } else {
                                    _tmpContract.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                                }
                                if (_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                    _tmpContract.predefinedContractId = null;
                                } else {
                                    _tmpContract.predefinedContractId = _cursor.getInt(_cursorIndexOfPredefinedContractId);
                                }
                                _tmpContract.attributes = ListConverters.jsonToStringMap(_cursor.getString(_cursorIndexOfAttributes));
                                _tmpContract.priority = _cursor.getInt(_cursorIndexOfPriority);
                                _tmpContract.barcode = _cursor.getString(_cursorIndexOfBarcode);
                                _tmpContract.info = _tmpInfo;
                            }  else  {
                                _tmpContract = null;
                            }
                            final ContractDetails _item;
                            _item = new ContractDetails();
                            // Rows with the same customer_id share one list.
                            if (!_cursor.isNull(_cursorIndexOfCustomerId)) {
                                final Long _tmpKey = _cursor.getLong(_cursorIndexOfCustomerId);
                                ArrayList<CustomerProfile> _tmpCollectionCustomers = _collectionCustomers.get(_tmpKey);
                                if (_tmpCollectionCustomers == null) {
                                    _tmpCollectionCustomers = new ArrayList<CustomerProfile>();
                                    _collectionCustomers.put(_tmpKey, _tmpCollectionCustomers);
                                }
                                _item.customers = _tmpCollectionCustomers;
                            }
                            // Rows with the same predefined_contract_id share one list.
                            if (!_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfPredefinedContractId);
                                ArrayList<PredefinedContract> _tmpCollectionPredefinedContracts = _collectionPredefinedContracts.get(_tmpKey_1);
                                if (_tmpCollectionPredefinedContracts == null) {
                                    _tmpCollectionPredefinedContracts = new ArrayList<PredefinedContract>();
                                    _collectionPredefinedContracts.put(_tmpKey_1, _tmpCollectionPredefinedContracts);
                                }
                                _item.predefinedContracts = _tmpCollectionPredefinedContracts;
                            }
                            _item.contract = _tmpContract;
                            _result.add(_item);
                        }
                        // Both loaders run after all rows are read.
                        loadCustomerProfiles(_collectionCustomers);
                        loadPredefinedContracts(_collectionPredefinedContracts);
                        // Marks success before the finally block ends the transaction.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query when this object is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Returns the same rows as observeGlobalContractsByEttaAndEttb, since the SQL text differs
     * only by a space before one placeholder.
     */
    @Override
    public LiveData<List<ContractDetails>> observeGlobalContractsByEttaAndEttb2(final int ettaId,
            final int ettbId) {
        // customer_id must be 0 and both ids must match.
        final String _sql = "SELECT * FROM contracts WHERE customer_id = 0 AND (etta_id =? AND ettb_id=?)";
        // Two placeholders: ettaId then ettbId.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, ettaId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, ettbId);
        return new ComputableLiveData<List<ContractDetails>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractDetails> compute() {
                if (_observer == null) {
                    // The result spans three tables, so all three are watched.
                    _observer = new InvalidationTracker.Observer("customer_profile", "predefined_contract", "contracts") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Keeps the contract rows and their relations in step.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        final ArrayMap<Long, ArrayList<CustomerProfile>> _collectionCustomers = new ArrayMap<Long, ArrayList<CustomerProfile>>();
                        final ArrayMap<Long, ArrayList<PredefinedContract>> _collectionPredefinedContracts = new ArrayMap<Long, ArrayList<PredefinedContract>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("priceCents");
                        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("isForAnonymous");
                        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("etta_id");
                        final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("ettb_id");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("ettb");
                        final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("counter_value");
                        final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("monthlyFlexable");
                        final int _cursorIndexOfNames = _cursor.getColumnIndexOrThrow("operators");
                        final int _cursorIndexOfRouteIds = _cursor.getColumnIndexOrThrow("cheaperProfilesList");
                        final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                        final int _cursorIndexOfPredefinedContractId = _cursor.getColumnIndexOrThrow("predefined_contract_id");
                        final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("metropolin");
                        final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
                        final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
                        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_active");
                        final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("validity_start_date");
                        final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("validity_end_date");
                        // Pre-sized from the row count.
                        final List<ContractDetails> _result = new ArrayList<ContractDetails>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final Contract _tmpContract;
                            // An all-NULL row gives a null contract.
                            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCode) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfZone) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfNames) && _cursor.isNull(_cursorIndexOfRouteIds) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPredefinedContractId) && _cursor.isNull(_cursorIndexOfAttributes) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfBarcode) && _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                final ContractInfo _tmpInfo;
                                if (!(_cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                    _tmpInfo = new ContractInfo();
                                    final int _tmp;
                                    _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                                    _tmpInfo.isEnabled = _tmp != 0;
                                    _tmpInfo.note = _cursor.getString(_cursorIndexOfNote);
                                    _tmpInfo.extra = _cursor.getString(_cursorIndexOfExtra);
                                }  else  {
                                    _tmpInfo = null;
                                }
                                _tmpContract = new Contract();
                                _tmpContract.id = _cursor.getInt(_cursorIndexOfId);
                                _tmpContract.code = _cursor.getInt(_cursorIndexOfCode);
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
                                _tmpContract.active = _tmp_1 != 0;
                                _tmpContract.type = _cursor.getInt(_cursorIndexOfType);
                                _tmpContract.price = _cursor.getInt(_cursorIndexOfPrice);
                                _tmpContract.flags = _cursor.getInt(_cursorIndexOfFlags);
                                _tmpContract.zone = _cursor.getInt(_cursorIndexOfZone);
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                                _tmpContract.enabled = _tmp_2 != 0;
                                _tmpContract.names = ListConverters.jsonToStringList(_cursor.getString(_cursorIndexOfNames));
                                _tmpContract.routeIds = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfRouteIds));
                                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                                    _tmpContract.customerId = null;
                                } else {
                                    _tmpContract.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                                }
                                if (_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                    _tmpContract.predefinedContractId = null;
                                } else {
                                    _tmpContract.predefinedContractId = _cursor.getInt(_cursorIndexOfPredefinedContractId);
                                }
                                _tmpContract.attributes = ListConverters.jsonToStringMap(_cursor.getString(_cursorIndexOfAttributes));
                                _tmpContract.priority = _cursor.getInt(_cursorIndexOfPriority);
                                _tmpContract.barcode = _cursor.getString(_cursorIndexOfBarcode);
                                _tmpContract.info = _tmpInfo;
                            }  else  {
                                _tmpContract = null;
                            }
                            final ContractDetails _item;
                            _item = new ContractDetails();
                            // With customer_id fixed at 0, all matching rows share the list under
                            // key 0.
                            if (!_cursor.isNull(_cursorIndexOfCustomerId)) {
                                final Long _tmpKey = _cursor.getLong(_cursorIndexOfCustomerId);
                                ArrayList<CustomerProfile> _tmpCollectionCustomers = _collectionCustomers.get(_tmpKey);
                                if (_tmpCollectionCustomers == null) {
                                    _tmpCollectionCustomers = new ArrayList<CustomerProfile>();
                                    _collectionCustomers.put(_tmpKey, _tmpCollectionCustomers);
                                }
                                _item.customers = _tmpCollectionCustomers;
                            }
                            // Each distinct predefined_contract_id gets its own list.
                            if (!_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfPredefinedContractId);
                                ArrayList<PredefinedContract> _tmpCollectionPredefinedContracts = _collectionPredefinedContracts.get(_tmpKey_1);
                                if (_tmpCollectionPredefinedContracts == null) {
                                    _tmpCollectionPredefinedContracts = new ArrayList<PredefinedContract>();
                                    _collectionPredefinedContracts.put(_tmpKey_1, _tmpCollectionPredefinedContracts);
                                }
                                _item.predefinedContracts = _tmpCollectionPredefinedContracts;
                            }
                            _item.contract = _tmpContract;
                            _result.add(_item);
                        }
                        // One IN query per relation, batched past 999 keys.
                        loadCustomerProfiles(_collectionCustomers);
                        loadPredefinedContracts(_collectionPredefinedContracts);
                        // Lets the transaction end normally.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query when this object is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Returns a LiveData of contracts that have customer_id 0 and isForAnonymous 1, with relations
     * loaded; it takes no arguments.
     */
    @Override
    public LiveData<List<ContractDetails>> observeGlobalAnonymousContracts() {
        // Both conditions must hold, so an anonymous contract belonging to another customer is
        // left out.
        final String _sql = "SELECT * FROM contracts WHERE customer_id = 0 AND isForAnonymous = 1";
        // No placeholders, so nothing is bound.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<ContractDetails>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractDetails> compute() {
                if (_observer == null) {
                    // Watches the three tables whose rows make up the result.
                    _observer = new InvalidationTracker.Observer("customer_profile", "predefined_contract", "contracts") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Keeps the contract rows and loaded relations on one database state.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        final ArrayMap<Long, ArrayList<CustomerProfile>> _collectionCustomers = new ArrayMap<Long, ArrayList<CustomerProfile>>();
                        final ArrayMap<Long, ArrayList<PredefinedContract>> _collectionPredefinedContracts = new ArrayMap<Long, ArrayList<PredefinedContract>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("priceCents");
                        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("isForAnonymous");
                        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("etta_id");
                        final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("ettb_id");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("ettb");
                        final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("counter_value");
                        final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("monthlyFlexable");
                        final int _cursorIndexOfNames = _cursor.getColumnIndexOrThrow("operators");
                        final int _cursorIndexOfRouteIds = _cursor.getColumnIndexOrThrow("cheaperProfilesList");
                        final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                        final int _cursorIndexOfPredefinedContractId = _cursor.getColumnIndexOrThrow("predefined_contract_id");
                        final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("metropolin");
                        final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
                        final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
                        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_active");
                        final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("validity_start_date");
                        final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("validity_end_date");
                        // Pre-sized from the row count.
                        final List<ContractDetails> _result = new ArrayList<ContractDetails>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final Contract _tmpContract;
                            // An all-NULL row gives a null contract.
                            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCode) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfZone) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfNames) && _cursor.isNull(_cursorIndexOfRouteIds) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPredefinedContractId) && _cursor.isNull(_cursorIndexOfAttributes) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfBarcode) && _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                final ContractInfo _tmpInfo;
                                if (!(_cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                    _tmpInfo = new ContractInfo();
                                    final int _tmp;
                                    _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                                    _tmpInfo.isEnabled = _tmp != 0;
                                    _tmpInfo.note = _cursor.getString(_cursorIndexOfNote);
                                    _tmpInfo.extra = _cursor.getString(_cursorIndexOfExtra);
                                }  else  {
                                    _tmpInfo = null;
                                }
                                _tmpContract = new Contract();
                                _tmpContract.id = _cursor.getInt(_cursorIndexOfId);
                                _tmpContract.code = _cursor.getInt(_cursorIndexOfCode);
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
                                // Every row here has isForAnonymous 1, so active comes out true.
                                _tmpContract.active = _tmp_1 != 0;
                                _tmpContract.type = _cursor.getInt(_cursorIndexOfType);
                                _tmpContract.price = _cursor.getInt(_cursorIndexOfPrice);
                                _tmpContract.flags = _cursor.getInt(_cursorIndexOfFlags);
                                _tmpContract.zone = _cursor.getInt(_cursorIndexOfZone);
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                                _tmpContract.enabled = _tmp_2 != 0;
                                _tmpContract.names = ListConverters.jsonToStringList(_cursor.getString(_cursorIndexOfNames));
                                _tmpContract.routeIds = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfRouteIds));
                                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                                    _tmpContract.customerId = null;
                                } else {
                                    _tmpContract.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                                }
                                if (_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                    _tmpContract.predefinedContractId = null;
                                } else {
                                    _tmpContract.predefinedContractId = _cursor.getInt(_cursorIndexOfPredefinedContractId);
                                }
                                _tmpContract.attributes = ListConverters.jsonToStringMap(_cursor.getString(_cursorIndexOfAttributes));
                                _tmpContract.priority = _cursor.getInt(_cursorIndexOfPriority);
                                _tmpContract.barcode = _cursor.getString(_cursorIndexOfBarcode);
                                _tmpContract.info = _tmpInfo;
                            }  else  {
                                _tmpContract = null;
                            }
                            final ContractDetails _item;
                            _item = new ContractDetails();
                            // All rows share the single list under customer key 0.
                            if (!_cursor.isNull(_cursorIndexOfCustomerId)) {
                                final Long _tmpKey = _cursor.getLong(_cursorIndexOfCustomerId);
                                ArrayList<CustomerProfile> _tmpCollectionCustomers = _collectionCustomers.get(_tmpKey);
                                if (_tmpCollectionCustomers == null) {
                                    _tmpCollectionCustomers = new ArrayList<CustomerProfile>();
                                    _collectionCustomers.put(_tmpKey, _tmpCollectionCustomers);
                                }
                                _item.customers = _tmpCollectionCustomers;
                            }
                            // Rows sharing a predefined_contract_id share one list.
                            if (!_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfPredefinedContractId);
                                ArrayList<PredefinedContract> _tmpCollectionPredefinedContracts = _collectionPredefinedContracts.get(_tmpKey_1);
                                if (_tmpCollectionPredefinedContracts == null) {
                                    _tmpCollectionPredefinedContracts = new ArrayList<PredefinedContract>();
                                    _collectionPredefinedContracts.put(_tmpKey_1, _tmpCollectionPredefinedContracts);
                                }
                                _item.predefinedContracts = _tmpCollectionPredefinedContracts;
                            }
                            _item.contract = _tmpContract;
                            _result.add(_item);
                        }
                        // Both loaders run once after the loop.
                        loadCustomerProfiles(_collectionCustomers);
                        loadPredefinedContracts(_collectionPredefinedContracts);
                        // Marks success before the transaction ends.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query when this object is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Returns a LiveData of contracts belonging to customer 0 or customerId, with no etta or ettb
     * filter.
     */
    @Override
    public LiveData<List<ContractDetails>> observeContractsForCustomerOrGlobal(final int customerId) {
        // Only ORs, so no parentheses are needed; a customerId of 0 returns just the rows with
        // customer_id 0.
        final String _sql = "SELECT * FROM contracts WHERE customer_id = 0 OR customer_id =?";
        // One argument, customerId.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, customerId);
        return new ComputableLiveData<List<ContractDetails>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractDetails> compute() {
                if (_observer == null) {
                    // Watches the three tables that feed the result.
                    _observer = new InvalidationTracker.Observer("customer_profile", "predefined_contract", "contracts") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // The loaders run inside the same transaction as the contract query.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        final ArrayMap<Long, ArrayList<CustomerProfile>> _collectionCustomers = new ArrayMap<Long, ArrayList<CustomerProfile>>();
                        final ArrayMap<Long, ArrayList<PredefinedContract>> _collectionPredefinedContracts = new ArrayMap<Long, ArrayList<PredefinedContract>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("priceCents");
                        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("isForAnonymous");
                        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("etta_id");
                        final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("ettb_id");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("ettb");
                        final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("counter_value");
                        final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("monthlyFlexable");
                        final int _cursorIndexOfNames = _cursor.getColumnIndexOrThrow("operators");
                        final int _cursorIndexOfRouteIds = _cursor.getColumnIndexOrThrow("cheaperProfilesList");
                        final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                        final int _cursorIndexOfPredefinedContractId = _cursor.getColumnIndexOrThrow("predefined_contract_id");
                        final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("metropolin");
                        final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
                        final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
                        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_active");
                        final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("validity_start_date");
                        final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("validity_end_date");
                        // Pre-sized from the row count.
                        final List<ContractDetails> _result = new ArrayList<ContractDetails>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final Contract _tmpContract;
                            // An all-NULL row gives a null contract.
                            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCode) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfZone) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfNames) && _cursor.isNull(_cursorIndexOfRouteIds) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPredefinedContractId) && _cursor.isNull(_cursorIndexOfAttributes) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfBarcode) && _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                final ContractInfo _tmpInfo;
                                if (!(_cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                    _tmpInfo = new ContractInfo();
                                    final int _tmp;
                                    _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                                    _tmpInfo.isEnabled = _tmp != 0;
                                    _tmpInfo.note = _cursor.getString(_cursorIndexOfNote);
                                    _tmpInfo.extra = _cursor.getString(_cursorIndexOfExtra);
                                }  else  {
                                    _tmpInfo = null;
                                }
                                _tmpContract = new Contract();
                                _tmpContract.id = _cursor.getInt(_cursorIndexOfId);
                                _tmpContract.code = _cursor.getInt(_cursorIndexOfCode);
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
                                _tmpContract.active = _tmp_1 != 0;
                                _tmpContract.type = _cursor.getInt(_cursorIndexOfType);
                                _tmpContract.price = _cursor.getInt(_cursorIndexOfPrice);
                                _tmpContract.flags = _cursor.getInt(_cursorIndexOfFlags);
                                _tmpContract.zone = _cursor.getInt(_cursorIndexOfZone);
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                                _tmpContract.enabled = _tmp_2 != 0;
                                _tmpContract.names = ListConverters.jsonToStringList(_cursor.getString(_cursorIndexOfNames));
                                _tmpContract.routeIds = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfRouteIds));
                                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                                    _tmpContract.customerId = null;
                                } else {
                                    _tmpContract.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                                }
                                if (_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                    _tmpContract.predefinedContractId = null;
                                } else {
                                    _tmpContract.predefinedContractId = _cursor.getInt(_cursorIndexOfPredefinedContractId);
                                }
                                _tmpContract.attributes = ListConverters.jsonToStringMap(_cursor.getString(_cursorIndexOfAttributes));
                                _tmpContract.priority = _cursor.getInt(_cursorIndexOfPriority);
                                _tmpContract.barcode = _cursor.getString(_cursorIndexOfBarcode);
                                _tmpContract.info = _tmpInfo;
                            }  else  {
                                _tmpContract = null;
                            }
                            final ContractDetails _item;
                            _item = new ContractDetails();
                            // At most two customer keys, 0 and customerId, can appear here.
                            if (!_cursor.isNull(_cursorIndexOfCustomerId)) {
                                final Long _tmpKey = _cursor.getLong(_cursorIndexOfCustomerId);
                                ArrayList<CustomerProfile> _tmpCollectionCustomers = _collectionCustomers.get(_tmpKey);
                                if (_tmpCollectionCustomers == null) {
                                    _tmpCollectionCustomers = new ArrayList<CustomerProfile>();
                                    _collectionCustomers.put(_tmpKey, _tmpCollectionCustomers);
                                }
                                _item.customers = _tmpCollectionCustomers;
                            }
                            // Each distinct predefined_contract_id gets one list.
                            if (!_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfPredefinedContractId);
                                ArrayList<PredefinedContract> _tmpCollectionPredefinedContracts = _collectionPredefinedContracts.get(_tmpKey_1);
                                if (_tmpCollectionPredefinedContracts == null) {
                                    _tmpCollectionPredefinedContracts = new ArrayList<PredefinedContract>();
                                    _collectionPredefinedContracts.put(_tmpKey_1, _tmpCollectionPredefinedContracts);
                                }
                                _item.predefinedContracts = _tmpCollectionPredefinedContracts;
                            }
                            _item.contract = _tmpContract;
                            _result.add(_item);
                        }
                        // Fill the shared lists once all rows are read.
                        loadCustomerProfiles(_collectionCustomers);
                        loadPredefinedContracts(_collectionPredefinedContracts);
                        // Marks success before the transaction ends.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query when this object is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Returns a LiveData of contracts belonging to customer 0, c1 or c2, with no etta or ettb
     * filter.
     */
    @Override
    public LiveData<List<ContractDetails>> observeContractsForCustomersOrGlobal(final int c1,
            final int c2) {
        // Only ORs, so no grouping is needed; when c1 equals c2 the extra test simply repeats and
        // no row is duplicated.
        final String _sql = "SELECT * FROM contracts WHERE customer_id = 0 OR customer_id =? OR customer_id =?";
        // Two placeholders: c1 then c2.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, c1);
        _argIndex = 2;
        _statement.bindLong(_argIndex, c2);
        return new ComputableLiveData<List<ContractDetails>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<ContractDetails> compute() {
                if (_observer == null) {
                    // Watches the three tables that feed the result.
                    _observer = new InvalidationTracker.Observer("customer_profile", "predefined_contract", "contracts") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // One transaction covers the contract query and both loads.
                __db.beginTransaction();
                try {
                    final Cursor _cursor = __db.query(_statement);
                    try {
                        final ArrayMap<Long, ArrayList<CustomerProfile>> _collectionCustomers = new ArrayMap<Long, ArrayList<CustomerProfile>>();
                        final ArrayMap<Long, ArrayList<PredefinedContract>> _collectionPredefinedContracts = new ArrayMap<Long, ArrayList<PredefinedContract>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("priceCents");
                        final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("isForAnonymous");
                        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("etta_id");
                        final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("ettb_id");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("ettb");
                        final int _cursorIndexOfZone = _cursor.getColumnIndexOrThrow("counter_value");
                        final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("monthlyFlexable");
                        final int _cursorIndexOfNames = _cursor.getColumnIndexOrThrow("operators");
                        final int _cursorIndexOfRouteIds = _cursor.getColumnIndexOrThrow("cheaperProfilesList");
                        final int _cursorIndexOfCustomerId = _cursor.getColumnIndexOrThrow("customer_id");
                        final int _cursorIndexOfPredefinedContractId = _cursor.getColumnIndexOrThrow("predefined_contract_id");
                        final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("metropolin");
                        final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
                        final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
                        final int _cursorIndexOfIsEnabled = _cursor.getColumnIndexOrThrow("is_active");
                        final int _cursorIndexOfNote = _cursor.getColumnIndexOrThrow("validity_start_date");
                        final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("validity_end_date");
                        // Pre-sized from the row count.
                        final List<ContractDetails> _result = new ArrayList<ContractDetails>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final Contract _tmpContract;
                            // An all-NULL row gives a null contract.
                            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCode) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPrice) && _cursor.isNull(_cursorIndexOfFlags) && _cursor.isNull(_cursorIndexOfZone) && _cursor.isNull(_cursorIndexOfEnabled) && _cursor.isNull(_cursorIndexOfNames) && _cursor.isNull(_cursorIndexOfRouteIds) && _cursor.isNull(_cursorIndexOfCustomerId) && _cursor.isNull(_cursorIndexOfPredefinedContractId) && _cursor.isNull(_cursorIndexOfAttributes) && _cursor.isNull(_cursorIndexOfPriority) && _cursor.isNull(_cursorIndexOfBarcode) && _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                final ContractInfo _tmpInfo;
                                if (!(_cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfExtra))) {
                                    _tmpInfo = new ContractInfo();
                                    final int _tmp;
                                    _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                                    _tmpInfo.isEnabled = _tmp != 0;
                                    _tmpInfo.note = _cursor.getString(_cursorIndexOfNote);
                                    _tmpInfo.extra = _cursor.getString(_cursorIndexOfExtra);
                                }  else  {
                                    _tmpInfo = null;
                                }
                                _tmpContract = new Contract();
                                _tmpContract.id = _cursor.getInt(_cursorIndexOfId);
                                _tmpContract.code = _cursor.getInt(_cursorIndexOfCode);
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfActive);
                                _tmpContract.active = _tmp_1 != 0;
                                _tmpContract.type = _cursor.getInt(_cursorIndexOfType);
                                _tmpContract.price = _cursor.getInt(_cursorIndexOfPrice);
                                _tmpContract.flags = _cursor.getInt(_cursorIndexOfFlags);
                                _tmpContract.zone = _cursor.getInt(_cursorIndexOfZone);
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfEnabled);
                                _tmpContract.enabled = _tmp_2 != 0;
                                _tmpContract.names = ListConverters.jsonToStringList(_cursor.getString(_cursorIndexOfNames));
                                _tmpContract.routeIds = ListConverters.jsonToIntegerList(_cursor.getString(_cursorIndexOfRouteIds));
                                if (_cursor.isNull(_cursorIndexOfCustomerId)) {
                                    _tmpContract.customerId = null;
                                } else {
                                    _tmpContract.customerId = _cursor.getInt(_cursorIndexOfCustomerId);
                                }
                                if (_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                    _tmpContract.predefinedContractId = null;
                                } else {
                                    _tmpContract.predefinedContractId = _cursor.getInt(_cursorIndexOfPredefinedContractId);
                                }
                                _tmpContract.attributes = ListConverters.jsonToStringMap(_cursor.getString(_cursorIndexOfAttributes));
                                _tmpContract.priority = _cursor.getInt(_cursorIndexOfPriority);
                                _tmpContract.barcode = _cursor.getString(_cursorIndexOfBarcode);
                                _tmpContract.info = _tmpInfo;
                            }  else  {
                                _tmpContract = null;
                            }
                            final ContractDetails _item;
                            _item = new ContractDetails();
                            // Up to three customer keys can appear: 0, c1 and c2.
                            if (!_cursor.isNull(_cursorIndexOfCustomerId)) {
                                final Long _tmpKey = _cursor.getLong(_cursorIndexOfCustomerId);
                                ArrayList<CustomerProfile> _tmpCollectionCustomers = _collectionCustomers.get(_tmpKey);
                                if (_tmpCollectionCustomers == null) {
                                    _tmpCollectionCustomers = new ArrayList<CustomerProfile>();
                                    _collectionCustomers.put(_tmpKey, _tmpCollectionCustomers);
                                }
                                _item.customers = _tmpCollectionCustomers;
                            }
                            // Each distinct predefined_contract_id gets one list.
                            if (!_cursor.isNull(_cursorIndexOfPredefinedContractId)) {
                                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfPredefinedContractId);
                                ArrayList<PredefinedContract> _tmpCollectionPredefinedContracts = _collectionPredefinedContracts.get(_tmpKey_1);
                                if (_tmpCollectionPredefinedContracts == null) {
                                    _tmpCollectionPredefinedContracts = new ArrayList<PredefinedContract>();
                                    _collectionPredefinedContracts.put(_tmpKey_1, _tmpCollectionPredefinedContracts);
                                }
                                _item.predefinedContracts = _tmpCollectionPredefinedContracts;
                            }
                            _item.contract = _tmpContract;
                            _result.add(_item);
                        }
                        // Both loaders run once after the loop.
                        loadCustomerProfiles(_collectionCustomers);
                        loadPredefinedContracts(_collectionPredefinedContracts);
                        // Marks success before the transaction ends.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query when this object is collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Inserts or replaces all given profiles in one transaction; LiveData of contracts recomputes
     * afterwards, because those queries watch customer_profile.
     */
    @Override
    public void insertCustomerProfiles(final List<CustomerProfile> customers) {
        __db.beginTransaction();
        try {
            // Each element goes through the customer profile adapter; one failure rolls back the
            // whole list.
            __insertionAdapterOfCustomerProfile.insert(customers);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Writes the given PredefinedContract objects into predefined_contract in one transaction;
     * contract LiveData watching that table recomputes afterwards.
     */
    @Override
    public void insertContractCategories(final List<PredefinedContract> categories) {
        __db.beginTransaction();
        try {
            // One statement per element; if any throws, nothing from this call is kept.
            __insertionAdapterOfPredefinedContract.insert(categories);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Runs the inherited replaceContracts inside an outer transaction; calls it makes to this
     * class's transactional methods nest inside it, so a failure in any of them leaves the outer
     * transaction unmarked and everything done in it is rolled back.
     */
    @Override
    public void replaceContracts(final List<Contract> contracts) {
        __db.beginTransaction();
        try {
            super.replaceContracts(contracts);
            // Marked only after the inherited method returns without throwing.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
