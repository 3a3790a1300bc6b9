/*
 * Under Robolectric, which lacks Google Play services, these fused-location calls are served by
 * the platform LocationManager's GPS provider. requestLocationUpdates registers a platform
 * listener that wraps each incoming Location in a one-element LocationResult for the caller's
 * callback. getLastLocation hands back the provider's last known location. Every method returns an
 * already-completed Task, so callers' success listeners run at once.
 */
package co.evmetec.sdk.fragment;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test glue: the fused client needs Google Play services, which Robolectric lacks; here it hands
 * on the fixes of the platform's GPS provider, which a test sets with ShadowLocationManager.
 */
@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {

    /**
     * Looked up on each call from the Robolectric application, so it is the same LocationManager a
     * test sets locations on.
     */
    private static LocationManager manager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // Zero minimum time and distance, so every location the test sets is passed on rather than
        // throttled.
        manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The fused API delivers batches, so the single platform location is wrapped as a
                // one-item list.
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        }, looper == null ? Looper.getMainLooper() : looper);
        // A Task<Void> completed with null, as the fused client's own success result carries no
        // value.
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        // Answers with a completed task without touching the LocationManager.
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Location> getLastLocation() {
        return Tasks.forResult(manager().getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
