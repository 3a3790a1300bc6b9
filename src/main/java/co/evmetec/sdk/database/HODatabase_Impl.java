/*
 * Implements HODatabase's schema and its DAO accessors for version 17. createOpenHelper gives Room
 * a RoomOpenHelper delegate that creates and drops the eight tables and checks them after a
 * migration. On open, the delegate turns on foreign keys and starts the invalidation tracker, then
 * runs the registered callbacks; that is how HODatabase's onOpen ready notification is reached.
 * Each DAO accessor makes its implementation once per database object and caches it in a volatile
 * field. clearAllTables deletes every row inside one transaction, then checkpoints and vacuums the
 * file. The same list of eight tables appears in createAllTables, dropAllTables, clearAllTables,
 * createInvalidationTracker and validateMigration, and all of them must change together.
 */
package co.evmetec.sdk.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import co.evmetec.sdk.database.dao.CacheDao;
import co.evmetec.sdk.database.dao.CacheDaoImpl;
import co.evmetec.sdk.database.dao.ContractDao;
import co.evmetec.sdk.database.dao.ContractDaoImpl;
import co.evmetec.sdk.database.dao.CustomerProfileDao;
import co.evmetec.sdk.database.dao.CustomerProfileDaoImpl;
import co.evmetec.sdk.database.dao.NfcSupportDao;
import co.evmetec.sdk.database.dao.NfcSupportDaoImpl;
import co.evmetec.sdk.database.dao.OperatorDao;
import co.evmetec.sdk.database.dao.OperatorDaoImpl;
import co.evmetec.sdk.database.dao.PrePaidStationDao;
import co.evmetec.sdk.database.dao.PrePaidStationDaoImpl;
import co.evmetec.sdk.database.dao.PredefinedContractDao;
import co.evmetec.sdk.database.dao.PredefinedContractDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class HODatabase_Impl extends HODatabase{

  /**
   * Each DAO field is null until its accessor's first call. Volatile lets the unlocked fast path
   * see a fully constructed DAO.
   */
  private volatile ContractDao _contractDao;

  private volatile CacheDao _cacheDao;

  private volatile NfcSupportDao _nfcSupportDao;

  private volatile CustomerProfileDao _customerProfileDao;

  private volatile PredefinedContractDao _predefinedContractDao;

  private volatile PrePaidStationDao _prePaidStationsDao;

  private volatile OperatorDao _operatorDao;

  /**
   * The fast path returns the cached DAO with no lock. The slow path checks again inside
   * synchronized(this), so two threads racing on the first call still create only one
   * CacheDaoImpl.
   */
  @Override
  public CacheDao cacheDao() {
    if (_cacheDao != null) {
      return _cacheDao;
    } else {
      synchronized(this) {
        if (_cacheDao == null) {
          _cacheDao = new CacheDaoImpl(HODatabase_Impl.this);
        }
        return _cacheDao;
      }
    }
  }

  /**
   * Uses the same double-checked pattern, so one ContractDaoImpl exists per database object.
   */
  @Override
  public ContractDao contractDao() {
    if (_contractDao != null) {
      return _contractDao;
    } else {
      synchronized(this) {
        if(_contractDao == null) {
          _contractDao = new ContractDaoImpl(HODatabase_Impl.this);
        }
        return _contractDao;
      }
    }
  }

  /**
   * Uses the same double-checked pattern for the customer profile DAO.
   */
  @Override
  public CustomerProfileDao customerProfileDao() {
    if (_customerProfileDao != null) {
      return _customerProfileDao;
    } else {
      synchronized(this) {
        if(_customerProfileDao == null) {
          _customerProfileDao = new CustomerProfileDaoImpl(HODatabase_Impl.this);
        }
        return _customerProfileDao;
      }
    }
  }

  /**
   * Removes rows but keeps the tables, their indices and room_master_table intact.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      // Defers foreign-key checks until commit, so rows deleted midway cannot fail a check before
      // the other tables are emptied.
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // contracts goes first because it alone has foreign keys, to customer_profile and
      // predefined_contract. Its child rows are gone before their parent rows are deleted.
      _db.execSQL("DELETE FROM `contracts`");
      _db.execSQL("DELETE FROM `customer_profile`");
      _db.execSQL("DELETE FROM `predefined_contract`");
      _db.execSQL("DELETE FROM `cache`");
      _db.execSQL("DELETE FROM `nfc_support`");
      _db.execSQL("DELETE FROM `pre_paid_stations`");
      _db.execSQL("DELETE FROM `operators`");
      _db.execSQL("DELETE FROM `contract_types`");
      // If any DELETE throws, this line is skipped, and endTransaction in finally rolls back every
      // delete.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Enforcement is restored only on the older path that turned it off, and only after the
      // transaction has ended.
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A FULL checkpoint writes the write-ahead log back into the main file. The result cursor is
      // closed at once because its rows are not needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it runs only when no caller's outer
      // transaction is open. VACUUM rebuilds the file and frees the pages the deletes left empty.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these eight tables are watched. Observable queries on a table missing here would not be
    // told when its rows change.
    return new InvalidationTracker(this, "contracts","customer_profile","predefined_contract","cache","nfc_support","pre_paid_stations","operators","contract_types");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version passed here must equal the @Database version. Room compares the first hash
    // string with the one stored in room_master_table to spot a schema mismatch, and it is the
    // same value createAllTables inserts.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(17) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // customer_id and predefined_contract_id are nullable, so a contract may have no parent.
        // When set, they must match an id in customer_profile and predefined_contract respectively
        // while foreign keys are on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contracts` (`id` INTEGER NOT NULL, `priceCents` INTEGER NOT NULL, `isForAnonymous` INTEGER NOT NULL, `etta_id` INTEGER NOT NULL, `ettb_id` INTEGER NOT NULL, `ettb` INTEGER NOT NULL, `counter_value` INTEGER NOT NULL, `monthlyFlexable` INTEGER NOT NULL, `operators` TEXT, `cheaperProfilesList` TEXT, `customer_id` INTEGER, `predefined_contract_id` INTEGER, `metropolin` TEXT, `priority` INTEGER NOT NULL, `barcode` TEXT, `is_active` INTEGER, `validity_start_date` TEXT, `validity_end_date` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`customer_id`) REFERENCES `customer_profile`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`predefined_contract_id`) REFERENCES `predefined_contract`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // Each index covers one foreign-key column, so parent-side deletes and lookups do not scan
        // contracts. The names and columns must match the TableInfo.Index entries in
        // validateMigration.
        _db.execSQL("CREATE  INDEX `index_contracts_customer_id` ON `contracts` (`customer_id`)");
        _db.execSQL("CREATE  INDEX `index_contracts_predefined_contract_id` ON `contracts` (`predefined_contract_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `customer_profile` (`id` INTEGER NOT NULL, `name` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `predefined_contract` (`id` INTEGER NOT NULL, `name` TEXT, `comment` TEXT, `operators` TEXT, `reform_areas` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cache` (`identifier` TEXT NOT NULL, `updatedMs` INTEGER NOT NULL, `expireMs` INTEGER NOT NULL, PRIMARY KEY(`identifier`))");
        // The only column is also the primary key, so each distinct value can be stored once.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nfc_support` (`nfcSupport` INTEGER NOT NULL, PRIMARY KEY(`nfcSupport`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pre_paid_stations` (`prePaidStations` TEXT NOT NULL, PRIMARY KEY(`prePaidStations`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `operators` (`id` INTEGER NOT NULL, `name` TEXT, `color` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Unlike contracts, this table's customer_id has no foreign key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contract_types` (`id` TEXT NOT NULL, `etta_id` INTEGER NOT NULL, `ettb_id` INTEGER NOT NULL, `customer_id` INTEGER, `is_active` INTEGER NOT NULL, `is_permitted_for_anonymous` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Room keeps its schema hash in a single row with id 42. INSERT OR REPLACE rewrites that
        // row instead of adding another.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a170807bb5c5553867c272a24415ec47\")");
      }

      // Room calls this before createAllTables when a version change has no migration and
      // destructive fallback is on. room_master_table is not dropped here.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `contracts`");
        _db.execSQL("DROP TABLE IF EXISTS `customer_profile`");
        _db.execSQL("DROP TABLE IF EXISTS `predefined_contract`");
        _db.execSQL("DROP TABLE IF EXISTS `cache`");
        _db.execSQL("DROP TABLE IF EXISTS `nfc_support`");
        _db.execSQL("DROP TABLE IF EXISTS `pre_paid_stations`");
        _db.execSQL("DROP TABLE IF EXISTS `operators`");
        _db.execSQL("DROP TABLE IF EXISTS `contract_types`");
      }

      // mCallbacks holds the callbacks added on the builder and is null when none were added. Each
      // one gets onCreate in the order it was added.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // mDatabase is set first so Room's query methods use this connection. SQLite starts each
      // connection with foreign keys off, so they are turned on here every time. The invalidation
      // tracker is set up before the callbacks run, so HODatabase's onOpen callback sees a working
      // database.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after migrations. For each table it builds the expected TableInfo and reads the real
      // one from the database. Any difference throws IllegalStateException showing both, and the
      // open fails.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The capacity of 18 is the number of columns in contracts. Column arguments are name,
        // type, notNull and primary-key position, so the id entry reads as INTEGER, NOT NULL,
        // first key column, and 0 marks a column outside the key.
        final HashMap<String, TableInfo.Column> _columnsContracts = new HashMap<String, TableInfo.Column>(18);
        _columnsContracts.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsContracts.put("priceCents", new TableInfo.Column("priceCents", "INTEGER", true, 0));
        _columnsContracts.put("isForAnonymous", new TableInfo.Column("isForAnonymous", "INTEGER", true, 0));
        _columnsContracts.put("etta_id", new TableInfo.Column("etta_id", "INTEGER", true, 0));
        _columnsContracts.put("ettb_id", new TableInfo.Column("ettb_id", "INTEGER", true, 0));
        _columnsContracts.put("ettb", new TableInfo.Column("ettb", "INTEGER", true, 0));
        _columnsContracts.put("counter_value", new TableInfo.Column("counter_value", "INTEGER", true, 0));
        _columnsContracts.put("monthlyFlexable", new TableInfo.Column("monthlyFlexable", "INTEGER", true, 0));
        _columnsContracts.put("operators", new TableInfo.Column("operators", "TEXT", false, 0));
        _columnsContracts.put("cheaperProfilesList", new TableInfo.Column("cheaperProfilesList", "TEXT", false, 0));
        _columnsContracts.put("customer_id", new TableInfo.Column("customer_id", "INTEGER", false, 0));
        _columnsContracts.put("predefined_contract_id", new TableInfo.Column("predefined_contract_id", "INTEGER", false, 0));
        _columnsContracts.put("metropolin", new TableInfo.Column("metropolin", "TEXT", false, 0));
        _columnsContracts.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0));
        _columnsContracts.put("barcode", new TableInfo.Column("barcode", "TEXT", false, 0));
        _columnsContracts.put("is_active", new TableInfo.Column("is_active", "INTEGER", false, 0));
        _columnsContracts.put("validity_start_date", new TableInfo.Column("validity_start_date", "TEXT", false, 0));
        _columnsContracts.put("validity_end_date", new TableInfo.Column("validity_end_date", "TEXT", false, 0));
        // Arguments are the referenced table, then the ON DELETE and ON UPDATE actions, then the
        // local and referenced columns. They must mirror the FOREIGN KEY clauses of the CREATE
        // statement.
        final HashSet<TableInfo.ForeignKey> _foreignKeysContracts = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysContracts.add(new TableInfo.ForeignKey("customer_profile", "NO ACTION", "NO ACTION", Arrays.asList("customer_id"), Arrays.asList("id")));
        _foreignKeysContracts.add(new TableInfo.ForeignKey("predefined_contract", "NO ACTION", "NO ACTION", Arrays.asList("predefined_contract_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesContracts = new HashSet<TableInfo.Index>(2);
        _indicesContracts.add(new TableInfo.Index("index_contracts_customer_id", false, Arrays.asList("customer_id")));
        _indicesContracts.add(new TableInfo.Index("index_contracts_predefined_contract_id", false, Arrays.asList("predefined_contract_id")));
        // Comparison covers the table name, columns, foreign keys and indices. A column that
        // differs only in nullability or type counts as a mismatch.
        final TableInfo _infoContracts = new TableInfo("contracts", _columnsContracts, _foreignKeysContracts, _indicesContracts);
        final TableInfo _existingContracts = TableInfo.read(_db, "contracts");
        if (! _infoContracts.equals(_existingContracts)) {
          throw new IllegalStateException("Migration didn't properly handle contracts(co.evmetec.sdk.database.entity.ContractEntity).\n"
                  + " Expected:\n" + _infoContracts + "\n"
                  + " Found:\n" + _existingContracts);
        }
        // customer_profile has no foreign keys or indices, so empty sets are compared.
        final HashMap<String, TableInfo.Column> _columnsCustomerProfile = new HashMap<String, TableInfo.Column>(2);
        _columnsCustomerProfile.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsCustomerProfile.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCustomerProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCustomerProfile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCustomerProfile = new TableInfo("customer_profile", _columnsCustomerProfile, _foreignKeysCustomerProfile, _indicesCustomerProfile);
        final TableInfo _existingCustomerProfile = TableInfo.read(_db, "customer_profile");
        if (! _infoCustomerProfile.equals(_existingCustomerProfile)) {
          throw new IllegalStateException("Migration didn't properly handle customer_profile(co.evmetec.sdk.database.entity.CustomerProfileEntity).\n"
                  + " Expected:\n" + _infoCustomerProfile + "\n"
                  + " Found:\n" + _existingCustomerProfile);
        }
        final HashMap<String, TableInfo.Column> _columnsPredefinedContract = new HashMap<String, TableInfo.Column>(5);
        _columnsPredefinedContract.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPredefinedContract.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsPredefinedContract.put("comment", new TableInfo.Column("comment", "TEXT", false, 0));
        _columnsPredefinedContract.put("operators", new TableInfo.Column("operators", "TEXT", false, 0));
        _columnsPredefinedContract.put("reform_areas", new TableInfo.Column("reform_areas", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPredefinedContract = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPredefinedContract = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPredefinedContract = new TableInfo("predefined_contract", _columnsPredefinedContract, _foreignKeysPredefinedContract, _indicesPredefinedContract);
        final TableInfo _existingPredefinedContract = TableInfo.read(_db, "predefined_contract");
        if (! _infoPredefinedContract.equals(_existingPredefinedContract)) {
          throw new IllegalStateException("Migration didn't properly handle predefined_contract(co.evmetec.sdk.database.entity.PredefinedContractEntity).\n"
                  + " Expected:\n" + _infoPredefinedContract + "\n"
                  + " Found:\n" + _existingPredefinedContract);
        }
        // The cache table is keyed by a text identifier, and both millisecond columns are NOT
        // NULL.
        final HashMap<String, TableInfo.Column> _columnsCache = new HashMap<String, TableInfo.Column>(3);
        _columnsCache.put("identifier", new TableInfo.Column("identifier", "TEXT", true, 1));
        _columnsCache.put("updatedMs", new TableInfo.Column("updatedMs", "INTEGER", true, 0));
        _columnsCache.put("expireMs", new TableInfo.Column("expireMs", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCache = new TableInfo("cache", _columnsCache, _foreignKeysCache, _indicesCache);
        final TableInfo _existingCache = TableInfo.read(_db, "cache");
        if (! _infoCache.equals(_existingCache)) {
          throw new IllegalStateException("Migration didn't properly handle cache(co.evmetec.sdk.database.entity.CacheEntity).\n"
                  + " Expected:\n" + _infoCache + "\n"
                  + " Found:\n" + _existingCache);
        }
        // The single nfcSupport column is both NOT NULL and the primary key, at position 1.
        final HashMap<String, TableInfo.Column> _columnsNfcSupport = new HashMap<String, TableInfo.Column>(1);
        _columnsNfcSupport.put("nfcSupport", new TableInfo.Column("nfcSupport", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNfcSupport = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNfcSupport = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNfcSupport = new TableInfo("nfc_support", _columnsNfcSupport, _foreignKeysNfcSupport, _indicesNfcSupport);
        final TableInfo _existingNfcSupport = TableInfo.read(_db, "nfc_support");
        if (! _infoNfcSupport.equals(_existingNfcSupport)) {
          throw new IllegalStateException("Migration didn't properly handle nfc_support(co.evmetec.sdk.database.entity.NFCEntity).\n"
                  + " Expected:\n" + _infoNfcSupport + "\n"
                  + " Found:\n" + _existingNfcSupport);
        }
        // Mirrors nfc_support, but the single key column is TEXT.
        final HashMap<String, TableInfo.Column> _columnsPrePaidStations = new HashMap<String, TableInfo.Column>(1);
        _columnsPrePaidStations.put("prePaidStations", new TableInfo.Column("prePaidStations", "TEXT", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrePaidStations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrePaidStations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrePaidStations = new TableInfo("pre_paid_stations", _columnsPrePaidStations, _foreignKeysPrePaidStations, _indicesPrePaidStations);
        final TableInfo _existingPrePaidStations = TableInfo.read(_db, "pre_paid_stations");
        if (! _infoPrePaidStations.equals(_existingPrePaidStations)) {
          throw new IllegalStateException("Migration didn't properly handle pre_paid_stations(co.evmetec.sdk.database.entity.PrePaidStationsEntity).\n"
                  + " Expected:\n" + _infoPrePaidStations + "\n"
                  + " Found:\n" + _existingPrePaidStations);
        }
        final HashMap<String, TableInfo.Column> _columnsOperator = new HashMap<String, TableInfo.Column>(3);
        _columnsOperator.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsOperator.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsOperator.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOperator = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOperator = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOperator = new TableInfo("operators", _columnsOperator, _foreignKeysOperator, _indicesOperator);
        final TableInfo _existingOperator = TableInfo.read(_db, "operators");
        if (! _infoOperator.equals(_existingOperator)) {
          throw new IllegalStateException("Migration didn't properly handle operators(co.evmetec.sdk.database.entity.OperatorEntity).\n"
                  + " Expected:\n" + _infoOperator + "\n"
                  + " Found:\n" + _existingOperator);
        }
        // The key id is TEXT here, not INTEGER as in the other id-keyed tables. customer_id is the
        // only nullable column.
        final HashMap<String, TableInfo.Column> _columnsContractType = new HashMap<String, TableInfo.Column>(6);
        _columnsContractType.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsContractType.put("etta_id", new TableInfo.Column("etta_id", "INTEGER", true, 0));
        _columnsContractType.put("ettb_id", new TableInfo.Column("ettb_id", "INTEGER", true, 0));
        _columnsContractType.put("customer_id", new TableInfo.Column("customer_id", "INTEGER", false, 0));
        _columnsContractType.put("is_active", new TableInfo.Column("is_active", "INTEGER", true, 0));
        _columnsContractType.put("is_permitted_for_anonymous", new TableInfo.Column("is_permitted_for_anonymous", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContractType = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContractType = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContractType = new TableInfo("contract_types", _columnsContractType, _foreignKeysContractType, _indicesContractType);
        final TableInfo _existingContractType = TableInfo.read(_db, "contract_types");
        if (! _infoContractType.equals(_existingContractType)) {
          throw new IllegalStateException("Migration didn't properly handle contract_types(co.evmetec.sdk.database.entity.ContractTypeEntity).\n"
                  + " Expected:\n" + _infoContractType + "\n"
                  + " Found:\n" + _existingContractType);
        }
      }
    }, "a170807bb5c5553867c272a24415ec47", "1ca9c3a8b253fd52e29310f9940e2da2");
    // The helper opens the file named in the DatabaseConfiguration, which is evmetec-db from the
    // builder, and routes create, upgrade and open events through the callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder configuration. Room's default factory uses the framework
    // SQLite helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Here this is the database object itself, the same as HODatabase_Impl.this in the other
   * accessors.
   */
  @Override
  public NfcSupportDao nfcSupportDao() {
    if (_nfcSupportDao != null) {
      return _nfcSupportDao;
    } else {
      synchronized(this) {
        if (_nfcSupportDao == null) {
          _nfcSupportDao = new NfcSupportDaoImpl(this);
        }
        return _nfcSupportDao;
      }
    }
  }

  /**
   * Uses the same double-checked creation as cacheDao.
   */
  @Override
  public OperatorDao operatorDao() {
    if (_operatorDao != null) {
      return _operatorDao;
    } else {
      synchronized(this) {
        if (_operatorDao == null) {
          _operatorDao = new OperatorDaoImpl(this);
        }
        return _operatorDao;
      }
    }
  }

  /**
   * Uses the same double-checked creation. The field name follows the accessor name,
   * prePaidStationsDao.
   */
  @Override
  public PrePaidStationDao prePaidStationsDao() {
    if (_prePaidStationsDao != null) {
      return _prePaidStationsDao;
    } else {
      synchronized(this) {
        if (_prePaidStationsDao == null) {
          _prePaidStationsDao = new PrePaidStationDaoImpl(HODatabase_Impl.this);
        }
        return _prePaidStationsDao;
      }
    }
  }

  /**
   * The final accessor follows the same pattern. All seven DAOs share this object's monitor, which
   * is also the lock taken by HODatabase.clearData.
   */
  @Override
  public PredefinedContractDao predefinedContractDao() {
    if (_predefinedContractDao != null) {
      return _predefinedContractDao;
    } else {
      synchronized(this) {
        if (_predefinedContractDao == null) {
          _predefinedContractDao = new PredefinedContractDaoImpl(HODatabase_Impl.this);
        }
        return _predefinedContractDao;
      }
    }
  }
}
