/*
 * Writes entities through the Room DAOs and reads them back through LiveData queries, then checks
 * that clearData removes them. onDisk runs DAO calls on the disk executor and blocks for the
 * result, since Room refuses queries on the main thread. await makes a LiveData active and polls
 * until it has a value, idling the main looper where values are delivered.
 */
package co.evmetec.sdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.LiveData;
import android.os.Looper;

import co.evmetec.sdk.AppExecutors;
import co.evmetec.sdk.database.entities.CacheEntry;
import co.evmetec.sdk.database.entities.Contract;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.database.entities.ContractInfo;
import co.evmetec.sdk.database.entities.CustomerProfile;
import co.evmetec.sdk.database.entities.PrePaidStations;
import co.evmetec.sdk.network.v1.models.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HODatabaseTest {

    /**
     * The same executors are handed to the database, so its own work and onDisk share the disk
     * executor.
     */
    private final AppExecutors executors = new AppExecutors();

    // Room refuses queries on the main thread, which is the test's thread.
    private <T> T onDisk(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        executors.diskIO().execute(task);
        // get blocks until the work ends and rethrows its failure wrapped in an
        // ExecutionException, so a failing DAO call fails the test.
        return task.get();
    }

    private static <T> T await(LiveData<T> data) throws InterruptedException {
        // LiveData only runs its query while it has an active observer, so an empty observer is
        // enough.
        data.observeForever(value -> { });
        // Up to 500 rounds of 10 ms, about five seconds; if no value arrives in time, null is
        // returned.
        for (int i = 0; i < 500 && data.getValue() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return data.getValue();
    }

    @Test
    public void daosWriteAndReadBack() throws Exception {
        HODatabase db = HODatabase.getInstance(RuntimeEnvironment.getApplication(), executors);

        Contract contract = new Contract();
        contract.id = 7;
        // Customer id 0 matches the profile inserted below, which is then read back as the
        // contract's first customer.
        contract.customerId = 0;
        contract.active = true;
        contract.names = new ArrayList<>(Collections.singletonList("Monthly"));
        contract.info = new ContractInfo();
        contract.info.extra = "2030-01-31";
        PrePaidStations stations = new PrePaidStations();
        Station station = new Station.StationBuilder().setId("1").setStationName("Central").build();
        stations.setStations(new ArrayList<>(Collections.singletonList(station)));

        // All writes and the cache lookup run in one disk task, so the lookup sees the inserted
        // entry.
        CacheEntry cached = onDisk(() -> {
            db.contractDao().insertCustomerProfiles(Collections.singletonList(new CustomerProfile(0, "General")));
            db.contractDao().replaceContracts(Collections.singletonList(contract));
            db.cacheDao().insert(new CacheEntry("pre_paid_stations.json"));
            db.prePaidStationsDao().replacePrePaidStation(stations);
            return db.cacheDao().findById("pre_paid_stations.json");
        });
        assertEquals("pre_paid_stations.json", cached.key);

        List<ContractDetails> global = await(db.contractDao().observeGlobalAnonymousContracts());
        assertEquals(1, global.size());
        assertEquals("Monthly", global.get(0).getTitle());
        assertEquals("2030-01-31", global.get(0).getCardRecord().extra);
        assertEquals("General", global.get(0).customers.get(0).name);
        // getTitle reads the names list, and an empty list gives null.
        global.get(0).contract.names = new ArrayList<>(); // a contract the server sent without names
        assertNull(global.get(0).getTitle());
        assertEquals("Central", await(db.prePaidStationsDao().observePrePaidStations())
                .getStations().get(0).getStationName());

        onDisk(() -> { db.clearData(RuntimeEnvironment.getApplication()); return null; });
        // clearData also empties the cache table, so the earlier key is gone.
        assertNull(onDisk(() -> db.cacheDao().findById("pre_paid_stations.json")));
    }
}
