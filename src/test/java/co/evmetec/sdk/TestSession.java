package co.evmetec.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.arch.lifecycle.LiveData;
import android.provider.Settings;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import co.evmetec.sdk.network.v1.EvmeTecApi;
import co.evmetec.sdk.network.v1.requests.AddPreOrderRavkavRequestBody;
import co.evmetec.sdk.network.v1.requests.AddToPreOrderRequestBody;
import co.evmetec.sdk.network.v1.requests.ExtendRavkavRequestBody;
import co.evmetec.sdk.repository.DataRepository;
import simcard.SimulatedTopwiseDevice;
import stubs.server.StandInServer;

/**
 * Test helper: the stand-in backend on the port the manifest's host setting names, and an SDK
 * set up on the test's application and logged in by SMS code, as a user would be.
 */
public final class TestSession {

    public static final String PHONE = "501234567";

    private static int users;

    private TestSession() {
    }

    /** Starts the stand-in and gives the device an id (the JVM's PBE wants an 8-byte salt). */
    public static void prepare(Application app) throws Exception {
        StandInServer.start(3322);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123abcd");
    }

    /** Sets the SDK up as startForLogin does and logs a new user in; returns the SDK. */
    public static HORavKavSdk login(Application app) throws Exception {
        prepare(app);
        HORavKavSdk sdk = HORavKavSdk.getInstance();
        sdk.startForLogin(app, "user-1", "client-key");
        String phone = "5100000" + (++users);
        await(sdk.getRepository().requestSmsCode("972", phone));
        await(sdk.getRepository().verifySmsCode("972", phone, StandInServer.smsCode(phone)));
        return sdk;
    }

    /** Pre-orders contracts for the card `serial` as the prepaid screens do, each paid with its own token. */
    public static void preOrder(long serial, int... contractIds) throws Exception {
        EvmeTecApi api = ((DataRepository) HORavKavSdk.getInstance().getRepository()).getNetwork().api;
        api.addPreOrderRavkavPassenger(new AddPreOrderRavkavRequestBody(String.valueOf(serial))).execute();
        for (int contractId : contractIds) {
            AddToPreOrderRequestBody body = new AddToPreOrderRequestBody();
            body.ravkavId = api.getRavKavPassengers().execute().body().data.passengersRavkavs.get(0).id;
            body.token = api.extendRavKav(new ExtendRavkavRequestBody(serial)).execute().body().data.topupToken;
            body.contractId = contractId;
            api.addToPreOrder(body).execute();
        }
    }

    /** Makes this device a Topwise terminal whose device service is the simulated one; returns it. */
    public static SimulatedTopwiseDevice posTerminal(Application app) {
        ShadowBuild.setManufacturer("topwise");
        SimulatedTopwiseDevice device = new SimulatedTopwiseDevice(false);
        ComponentName service = new ComponentName("com.topwise.cloudpos", "DeviceService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("topwise_cloudpos_device_service"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, device);
        return device;
    }

    /** Runs the main looper until the condition holds (at most about fifteen seconds). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the main looper until the LiveData has a value; returns it. */
    public static <T> T await(LiveData<T> data) throws InterruptedException {
        await(() -> data.getValue() != null);
        return data.getValue();
    }
}
