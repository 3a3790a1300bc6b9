/*
 * Reads SDK settings once from the app manifest's meta-data and keeps them in a process-wide
 * singleton. It turns the numeric code into an Environment on first request. getInstance must run
 * first; getEnvironment then builds the environment lazily and, when a host is set, rewrites the
 * environment's hosts through useHost.
 */
package co.evmetec.sdk.environment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

public class AppLaunchConfig {
    private ApplicationInfo appInfo;
    private int productionCode;
    private String host;
    private Environment environment;

    private static AppLaunchConfig instance;

    private AppLaunchConfig(Context context) throws PackageManager.NameNotFoundException {
        // ApplicationInfo.metaData is null when the manifest declares no meta-data.
        appInfo = context.getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
        // Falling back to an empty Bundle lets the reads below return their defaults: 2 for the
        // code and null for the host.
        Bundle metaData = appInfo.metaData != null ? appInfo.metaData : Bundle.EMPTY;
        // defaults to the development environment
        productionCode = metaData.getInt("co.evmetec.sdk.PRODUCTION_CODE", 2);
        // scheme://host[:port] that replaces every host the environment names
        host = metaData.getString("co.evmetec.sdk.HOST");
    }

    public static AppLaunchConfig getInstance(@NonNull Context context) {
        // Only the first context is used, and later calls return the same instance. If the package
        // lookup throws, instance stays null, null is returned and the next call tries again.
        if (instance == null) {
            try {
                instance = new AppLaunchConfig(context);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("AppLaunchBase", "getInstance", e);
            }
        }
        return instance;
    }

    public Environment getEnvironment() {
        if (environment != null)
            return environment;

        // 0: production, 1: QA, 2: development, 3: staging
        if (productionCode == 0) {
            environment = new ProductionEnvironment();
        } else if (productionCode == 3) {
            environment = new StagingEnvironment();
        } else if (productionCode == 1) {
            environment = new QaEnvironment();
        } else if (productionCode == 2) {
            environment = new DevEnvironment();
        }
        // A code outside 0 to 3 builds nothing, so null is returned and the checks rerun on every
        // call. The host is applied once, because later calls return the cached object.
        if (environment != null && host != null) {
            environment.useHost(host);
        }
        return environment;
    }
}
