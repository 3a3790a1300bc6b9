/*
 * Reads and writes Rav-Kav cards through Android NFC reader mode, holding the activity only
 * weakly. ON_CREATE creates the main-thread Handler, ON_RESUME enables reader mode with this
 * object as the callback, and ON_PAUSE disables it. Each discovered tag is routed by operationMode
 * to a read or a write on a single-thread executor. Results, busy state and write status are
 * posted back through mainHandler to the registered listeners.
 */
package co.evmetec.sdk.hravkav;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.events.SdkEvent;
import co.evmetec.sdk.ui.common.HOCrashManager;

import com.zenvovel.calypso.RavKavReader;
import com.zenvovel.calypso.RavKavWriter;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RavkavWrapper implements LifecycleObserver, NfcAdapter.ReaderCallback {

    /**
     * Held weakly so the wrapper does not keep the activity alive; the lifecycle steps return
     * early once it has been collected.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Created only in onCreate, on the main thread; the tag paths post every listener call through
     * it.
     */
    private Handler mainHandler;
    /**
     * 1 reads, 2 writes, and any other value ignores tags; a finished write resets it to 0.
     */
    private int operationMode;
    private RavkavProgressHandler progressHandler;
    private ResultListener resultListener;
    private BusyListener busyListener;
    private ErrorListener errorListener;
    private WriteStateListener writeStateListener;

    /**
     * Sent with each write; it stays null when the two-argument constructor is used.
     */
    public String serviceToken;

    public RavkavWrapper(Activity activity, int operationMode) {
        this.activityRef = new WeakReference<>(activity);
        this.operationMode = operationMode;
        this.progressHandler = new RavkavProgressHandler();
    }

    public RavkavWrapper(Activity activity, int operationMode, String serviceToken) {
        this.activityRef = new WeakReference<>(activity);
        this.operationMode = operationMode;
        this.progressHandler = new RavkavProgressHandler();
        this.serviceToken = serviceToken;
    }

    /**
     * Maps the writer's message code to a fraction of five on the main looper; for example, what 2
     * gives 0.4.
     */
    static class RavkavProgressHandler extends Handler {
        private ProgressListener listener;

        RavkavProgressHandler() {
            super(Looper.getMainLooper());
        }

        public void setListener(ProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener != null) {
                listener.onProgress(msg.what / 5f);
            }
        }
    }

    @Nullable
    private Activity getActivity() {
        return activityRef.get();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void onCreate() {
        if (getContext() == null) {
            return;
        }
        mainHandler = new Handler();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());

        if (nfcAdapter != null) {
            nfcAdapter.isEnabled();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onPause() {
        if (getActivity() == null) {
            Log.w("RavkavWrapper", "getActivity() == null");
            return;
        }
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(getActivity());
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        if (getContext() == null) {
            return;
        }
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
        Bundle options = new Bundle();
        // The platform checks every 200 ms whether the tag is still in range.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 200);
        if (nfcAdapter != null) {
            // Polls every listed technology and skips the NDEF check, so the raw tag reaches
            // onTagDiscovered.
            nfcAdapter.enableReaderMode(getActivity(), this,
                    NfcAdapter.FLAG_READER_NFC_A |
                            NfcAdapter.FLAG_READER_NFC_B |
                            NfcAdapter.FLAG_READER_NFC_F |
                            NfcAdapter.FLAG_READER_NFC_V |
                            NfcAdapter.FLAG_READER_NFC_BARCODE |
                            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                    options);
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        Log.i("RavkavWrapper", "onTagDiscovered");
        if (tag == null) {
            Log.w("RavkavWrapper", "onTagDiscovered tag == null");
            // The message becomes "RavkavWrapper:handleTagDetected"; the exception is recorded by
            // the crash manager, not thrown.
            String exceptionMessage = String.format(Locale.ENGLISH, "%s:handleTagDetected", "RavkavWrapper");
            NullPointerException exception = new NullPointerException(exceptionMessage);
            HOCrashManager.getInstance().logException(exception);
            return;
        }
        // 1 = read mode, 2 = write mode
        switch (operationMode) {
            case 1:
                startCardRead(tag);
                break;
            case 2:
                startCardWrite(tag);
                break;
            default:
                break;
        }
    }

    /**
     * The start notice is posted before the worker begins, so it reaches the listener ahead of the
     * result.
     */
    private void startCardWrite(@NonNull Tag tag) {
        Log.i("RavkavWrapper", "doCardWrite");
        mainHandler.post(this::notifyWriteStarted);
        RavKavWriter ravKavWriter = new RavKavWriter();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> writeCard(ravKavWriter, tag));
        executor.shutdown();
    }

    private void reportError(int status) {
        errorListener.onError(status);
    }

    /**
     * Runs on the worker thread; exceptions from the writer are not caught here.
     */
    private void writeCard(RavKavWriter ravKavWriter, Tag tag) {
        int writeResCode = ravKavWriter.writeUsingWebService(progressHandler, serviceToken, tag);
        if (errorListener != null && mainHandler != null) {
            // Every result code reaches errorListener, including 9000 and 9001, which are logged
            // as success.
            mainHandler.post(() -> reportError(writeResCode));
        }
        if (writeResCode == 9000 || writeResCode == 9001) {
            Log.i("RavkavWrapper", "doCardWrite successful resultCode: " + writeResCode);
        } else {
            Log.w("RavkavWrapper", "doCardWrite fail resultCode: " + writeResCode);
        }
        // After a completed write, later tags are ignored until setOperationMode is called again.
        operationMode = 0;
    }

    @Nullable
    private Context getContext() {
        // Returns the activity's base context, or null once the activity has been collected.
        return activityRef.get() == null ? null : activityRef.get().getBaseContext();
    }

    private void notifyWriteStarted() {
        if (writeStateListener != null) {
            writeStateListener.onWriteStateChanged(true);
        }
    }

    /**
     * Always clears the busy flag, even when the read returned null and no result is delivered, so
     * a busy indicator is never left on.
     */
    private void deliverCardData(ArrayList<RavKavObject> ravKavObjects) {
        if (ravKavObjects != null && resultListener != null) {
            resultListener.onResult(ravKavObjects);
        }
        if (busyListener != null) {
            busyListener.onBusyChanged(false);
        }
    }

    /**
     * Needed after each write, since writeCard resets the mode to 0.
     */
    public void setOperationMode(int operationMode) {
        this.operationMode = operationMode;
    }

    /**
     * Logs an SDK event, then posts the busy notice before queueing the read, so listeners see
     * busy before the result.
     */
    private void startCardRead(@NonNull Tag tag) {
        Log.i("RavkavWrapper", "doCardRead");
        HORavKavSdk.getInstance().getRepository().logEvent(new SdkEvent("Read Rav-kav"));
        mainHandler.post(this::notifyBusy);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> readCard(tag));
        executor.shutdown();
    }

    private void notifyBusy() {
        if (busyListener != null) {
            busyListener.onBusyChanged(true);
        }
    }

    private void readCard(Tag tag) {
        // A fresh RavKavReader is made for each tag, so nothing carries over between reads.
        RavKavReader ravKavCard = new RavKavReader();
        ArrayList<RavKavObject> result = ravKavCard.readCard(tag);
        // The list may be null; deliverCardData skips the result in that case but still clears
        // busy.
        mainHandler.post(() -> deliverCardData(result));
    }

    public void setProgressListener(ProgressListener responseProgressListener) {
        progressHandler.setListener(responseProgressListener);
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setBusyListener(BusyListener busyListener) {
        this.busyListener = busyListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setWriteStateListener(WriteStateListener writeStateListener) {
        this.writeStateListener = writeStateListener;
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }

    public interface BusyListener {
        void onBusyChanged(boolean isReading);
    }

    public interface ResultListener {
        void onResult(ArrayList<RavKavObject> ravKavObjects);
    }

    public interface ErrorListener {
        void onError(int status);
    }

    public interface WriteStateListener {
        void onWriteStateChanged(boolean isWriting);
    }
}
