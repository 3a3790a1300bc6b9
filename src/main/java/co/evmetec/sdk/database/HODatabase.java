/*
 * Builds and holds one Room database named evmetec-db with eight entity tables, and exposes seven
 * DAOs for those tables. The first call to getInstance builds it under a lock and stores it in a
 * volatile field, and later calls return that same object. The ready LiveData flag is posted true
 * in two ways. It is posted straight away when the database file already exists on that first
 * call. It is also posted from the disk IO executor each time Room opens the database. clearData
 * empties four of the tables through their DAOs.
 */
package co.evmetec.sdk.database;

import android.arch.lifecycle.MutableLiveData;
import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.content.Context;
import android.support.annotation.NonNull;

import co.evmetec.sdk.AppExecutors;
import co.evmetec.sdk.database.converters.DateFormats;
import co.evmetec.sdk.database.converters.ListConverters;
import co.evmetec.sdk.database.dao.CacheDao;
import co.evmetec.sdk.database.dao.ContractDao;
import co.evmetec.sdk.database.dao.CustomerProfileDao;
import co.evmetec.sdk.database.dao.NfcSupportDao;
import co.evmetec.sdk.database.dao.OperatorDao;
import co.evmetec.sdk.database.dao.PrePaidStationDao;
import co.evmetec.sdk.database.dao.PredefinedContractDao;
import co.evmetec.sdk.database.entities.CacheEntry;
import co.evmetec.sdk.database.entities.Contract;
import co.evmetec.sdk.database.entities.ContractType;
import co.evmetec.sdk.database.entities.CustomerProfile;
import co.evmetec.sdk.database.entities.NfcSupport;
import co.evmetec.sdk.database.entities.Operator;
import co.evmetec.sdk.database.entities.PrePaidStations;
import co.evmetec.sdk.database.entities.PredefinedContract;

/**
 * Converters listed here apply to every entity and DAO of this database. Because of
 * fallbackToDestructiveMigration, raising version without a Migration drops and recreates all
 * tables, so stored rows are lost.
 */
@TypeConverters({DateFormats.class, ListConverters.class})
@Database(
        entities = {
                Contract.class, CustomerProfile.class, PredefinedContract.class, CacheEntry.class,
                NfcSupport.class, PrePaidStations.class, Operator.class, ContractType.class
        },
        version = 17
)
public abstract class HODatabase extends RoomDatabase {

    // Volatile lets the unlocked first check in getInstance see a fully built database, which the
    // double-checked locking depends on.
    private static volatile HODatabase instance;

    // Has no value until the first notifyReady. postValue lets any thread set it.
    private final MutableLiveData<Boolean> ready = new MutableLiveData<>();

    private static HODatabase buildDatabase(final Context context, AppExecutors appExecutors) {
        return Room.databaseBuilder(context, HODatabase.class, "evmetec-db")
                .fallbackToDestructiveMigration()
                .addCallback(new Callback() {
                    // The anonymous callback holds no reference to the database being built, so it
                    // looks the database up through getInstance. At that point getInstance returns
                    // the stored instance rather than building a new one.
                    private void notifyDatabaseReady(Context context, AppExecutors executors) {
                        HODatabase.getInstance(context, executors).notifyReady();
                    }

                    @Override
                    public void onCreate(@NonNull SupportSQLiteDatabase db) {
                        super.onCreate(db);
                    }

                    @Override
                    public void onOpen(@NonNull SupportSQLiteDatabase db) {
                        super.onOpen(db);

                        // onOpen runs on the thread that opens the connection. The ready post is
                        // moved to the diskIO executor, and it repeats on every open.
                        appExecutors.diskIO().execute(() -> notifyDatabaseReady(context, appExecutors));
                    }
                })
                .build();
    }

    // Only the first call uses its arguments. Later calls return the existing instance and ignore
    // context and appExecutors. The application context is stored so no Activity is held by the
    // singleton.
    public static HODatabase getInstance(final Context context, AppExecutors appExecutors) {
        if (null == instance) {
            synchronized (HODatabase.class) {
                if (null == instance) {
                    instance = buildDatabase(context.getApplicationContext(), appExecutors);

                    // notify db ready if database file exists.
                    instance.notifyIfDatabaseExists(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public abstract ContractDao contractDao();

    public abstract CustomerProfileDao customerProfileDao();

    public abstract PredefinedContractDao predefinedContractDao();

    public abstract CacheDao cacheDao();

    public abstract OperatorDao operatorDao();

    public abstract PrePaidStationDao prePaidStationsDao();

    public abstract NfcSupportDao nfcSupportDao();

    // Observers get true at start-up when a file exists from an earlier run, without waiting for
    // the first open. On a fresh install nothing is posted until onOpen.
    private void notifyIfDatabaseExists(Context context) {
        if (context.getDatabasePath("evmetec-db").exists()) {
            notifyReady();
        }
    }

    // postValue hands the value to the main thread. Several posts made before it runs collapse
    // into one update.
    private void notifyReady() {
        ready.postValue(true);
    }

    // Locks on this instance. Only contracts, cache, nfc_support and pre_paid_stations are
    // emptied. The customer_profile, predefined_contract, operators and contract_types tables keep
    // their rows.
    public synchronized void clearData(final Context context) {
        contractDao().deleteAllContracts();
        cacheDao().deleteAll();
        nfcSupportDao().deleteNfcSupport();
        prePaidStationsDao().deletePrePaidStations();
    }
}
