package co.evmetec.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.evmetec.sdk.activity.HOMainActivity;
import co.evmetec.sdk.activity.LoginActivity;
import co.evmetec.sdk.activity.PaymentActivity;
import co.evmetec.sdk.database.HODatabase;
import co.evmetec.sdk.environment.AppLaunchConfig;
import co.evmetec.sdk.environment.CacheManager;
import co.evmetec.sdk.environment.Environment;
import co.evmetec.sdk.network.v1.BaseApiClient;
import co.evmetec.sdk.network.v1.DashClient;
import co.evmetec.sdk.network.v1.EvmeTecClient;
import co.evmetec.sdk.network.v1.models.AuthPayload;
import co.evmetec.sdk.network.v1.requests.CreateExternalUserRequestBody;
import co.evmetec.sdk.repository.BooleanCallback;
import co.evmetec.sdk.repository.EvmeTecRepository;
import co.evmetec.sdk.secure.Credentials;
import co.evmetec.sdk.secure.SecureStorage;
import co.evmetec.sdk.secure.SecureStorageException;

import retrofit2.Response;

/**
 * Entry point of the SDK. The host hands it its Application in startForLogin, which builds the
 * executors, database, launch config, cache, both REST clients and the repository once, then
 * opens the login screen.
 */
public class HORavKavSdk {

    private static final String TAG = "HORavKavSdk";

    private static HORavKavSdk instance;

    // Set while a pre-ordered contract is being bought, so the checkout screen skips its card view.
    public static boolean isPreOrderProcess;

    private Application application;
    private AppExecutors appExecutors;
    private HODatabase database;
    private AppLaunchConfig appLaunchConfig;
    private CacheManager cacheManager;
    private EvmeTecClient restClient;
    private DashClient dashClient;
    private EvmeTecRepository repository;
    private String text;
    private String clientKey;

    public static HORavKavSdk getInstance() {
        if (instance == null) {
            instance = new HORavKavSdk();
        }
        return instance;
    }

    /**
     * Sets the SDK up on the host's application and opens the login screen. text is the host's
     * user id, used by loginExternal; clientKey identifies the host to the login service.
     */
    public void startForLogin(Application app, String text, String clientKey) {
        this.text = text;
        this.clientKey = clientKey;
        init(app);
        Intent intent = new Intent(app, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    public void init(Application app) {
        if (application == app) return;
        application = app;
        appExecutors = new AppExecutors();
        database = HODatabase.getInstance(app, appExecutors);
        appLaunchConfig = AppLaunchConfig.getInstance(app);
        cacheManager = CacheManager.getInstance(app, BaseApiClient.createGson());
        Credentials credentials = null;
        try {
            credentials = SecureStorage.getInstance(app).getCredentials();
        } catch (SecureStorageException e) {
            Log.w(TAG, "init: no stored credentials", e);
        }
        Environment environment = appLaunchConfig.getEnvironment();
        restClient = new EvmeTecClient(app, environment.getBaseUrl(), credentials);
        dashClient = new DashClient(app, environment.getHostUrl(), credentials);
        repository = SdkFactory.create(this);
    }

    /**
     * Logs the host's user in by its id (text of startForLogin) and reports the result to
     * callback on the main thread.
     */
    public void loginExternal(Activity activity, BooleanCallback callback) {
        init(activity.getApplication());
        appExecutors.networkIO().execute(() -> {
            boolean success = false;
            try {
                Response<AuthPayload> response = dashClient.dashApi
                        .createExternalUser(new CreateExternalUserRequestBody(text, clientKey)).execute();
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    saveCredentials(response.body().data.token, response.body().data.userSecret, text);
                    success = true;
                }
            } catch (Exception e) {
                Log.w(TAG, "loginExternal", e);
            }
            final boolean result = success;
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        });
    }

    /**
     * Stores the login's credentials and signs every later request of both clients with them.
     */
    public void saveCredentials(String token, String userSecret, String userIdentifier) {
        try {
            SecureStorage.getInstance(application).save(token, userSecret, userIdentifier);
        } catch (SecureStorageException e) {
            Log.w(TAG, "saveCredentials", e);
        }
        Credentials credentials = new Credentials(token, userSecret, userIdentifier);
        restClient.setCredentials(credentials);
        dashClient.setCredentials(credentials);
    }

    public void loginDone(Activity activity) {
        activity.startActivity(new Intent(activity, HOMainActivity.class));
        activity.finish();
    }

    public void navigateToPayments(Activity activity) {
        activity.startActivity(new Intent(activity, PaymentActivity.class));
    }

    /**
     * Leaves the SDK: its state is reset and every task of the app is closed.
     */
    public void quitRKSDK() {
        repository.reset();
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
            task.finishAndRemoveTask();
        }
    }

    public EvmeTecRepository getRepository() {
        return repository;
    }

    public AppExecutors getAppExecuters() {
        return appExecutors;
    }

    public EvmeTecClient getRestClient() {
        return restClient;
    }

    public DashClient getRestClientEAV1() {
        return dashClient;
    }

    public HODatabase getDatabase() {
        return database;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public AppLaunchConfig getAppLaunchBase() {
        return appLaunchConfig;
    }

    public Context getBaseContext() {
        return application;
    }

    public String getClientKey() {
        return clientKey;
    }
}
