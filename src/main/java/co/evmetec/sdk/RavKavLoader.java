/*
 * A single shared instance that delivers a list of test Rav-Kav objects to a callback after a
 * delay, and that exposes feature flags. load runs the build-and-wait step on a background thread.
 * It then posts the result back through a Handler created on the calling thread, so the callback
 * runs on that thread. Each is...Enabled getter returns true only when both loaded and its own
 * flag are true.
 */
package co.evmetec.sdk;

import android.os.Handler;

import co.evmetec.sdk.hravkav.RavKavTestData;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RavKavLoader {

    private static RavKavLoader instance;

    public boolean optionEnabled = true;

    public int retryLimit = 11;

    private long delayMillis = 3000;

    private boolean loaded;

    private boolean cachedFlag = true;
    private boolean syncEnabled = true;
    private boolean validationEnabled = true;
    private boolean historyEnabled = false;
    private boolean receiptEnabled = true;
    private boolean debugEnabled = false;
    private boolean cardEnabled = false;

    static {
            instance = new RavKavLoader();
    }

    public void load(final LoadCallback loadCallback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // Created here, before the work moves to the worker thread, so it is bound to the caller's
        // thread. That thread needs a Looper.
        final Handler handler = new Handler();

        executor.execute(() -> deliverAfterDelay(handler, loadCallback));
        // shutdown lets the single queued task finish and then lets the worker thread end.
        executor.shutdown();
    }

    private void deliverAfterDelay(final Handler handler, final LoadCallback loadCallback) {

        // builds test data and hands it to the callback on the handler's thread after the delay
        RavKavTestData.setCardNumber(65162958);

        final ArrayList<RavKavObject> rkobjlist = RavKavTestData.buildTestData();
        try {
            // Waits delayMillis, which is 3000 ms by default. If the thread is interrupted, the
            // stack trace is printed and delivery goes ahead early.
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        handler.post(() -> deliver(loadCallback, rkobjlist));
    }

    private static void deliver(LoadCallback loadCallback, ArrayList<RavKavObject> rkobjlist) {

        loadCallback.load(rkobjlist);
    }

    public static RavKavLoader getInstance() {
        return instance;
    }

    public interface LoadCallback {
        void load(ArrayList<RavKavObject> rkobjlist);
    }

    public void reset(boolean oneSyncAllowed) {
        // Clearing loaded makes every is...Enabled getter return false, whatever its own flag
        // holds.
        this.loaded = false;
    }

    public boolean isSyncEnabled() {
        return this.loaded && this.syncEnabled;
    }

    public boolean isValidationEnabled() {
        return this.loaded && this.validationEnabled;
    }

    public boolean isCardEnabled() {
        return this.loaded && this.cardEnabled;
    }

    public boolean isOptionEnabled() {
        return this.loaded && this.optionEnabled;
    }

    public boolean isReceiptEnabled() {
        return this.loaded && this.receiptEnabled;
    }

    public boolean isCachedFlag() {
        return this.loaded && this.cachedFlag;
    }

    public boolean isDebugEnabled() {
        return this.loaded && this.debugEnabled;
    }

    public boolean isHistoryEnabled() { return this.loaded && this.historyEnabled; }
}
