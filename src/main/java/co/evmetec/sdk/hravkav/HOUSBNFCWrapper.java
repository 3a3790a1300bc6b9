/*
 * Connects a USB smart-card reader to Rav-Kav card reads and writes, driven by the owner's
 * lifecycle events. ON_CREATE builds the main-thread Handler, the RavKavReader and the USB Reader,
 * and hooks the Reader's state listener. ON_RESUME registers the attach/detach and permission
 * receivers and asks permission for a supported device; a granted permission opens the reader on a
 * worker thread. When a card is inserted in a slot other than 1, operationMode picks a read or a
 * write, which runs on a single-thread executor while results, errors and progress are posted back
 * to the main looper. ON_PAUSE unregisters the receivers and closes the reader, and ON_DESTROY
 * closes it and drops the card reader.
 */
package co.evmetec.sdk.hravkav;

import android.app.PendingIntent;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.events.SdkEvent;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.zenvovel.calypso.RavKavReader;
import com.zenvovel.calypso.RavKavWriter;
import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HOUSBNFCWrapper implements LifecycleObserver {
    private final Context context;
    /**
     * Set only in connectUsbManager, and every post from the worker paths goes through it, so
     * reads and writes need ON_CREATE to have run first.
     */
    private Handler mainHandler;
    private UsbManager usbManager;
    @Nullable
    private Reader reader;
    /**
     * Nulled in cleanup, which makes startCardRead and startCardWrite return early after
     * ON_DESTROY.
     */
    private RavKavReader cardReader;

    /**
     * 1 selects a read and 2 a write when a card is inserted; any other value, including the 0 a
     * finished write leaves, makes insertions do nothing.
     */
    private int operationMode;

    private ReaderStateListener readerStateListener;
    private CardReadListener cardReadListener;
    private ErrorListener errorListener;
    private WriteStateListener writeStateListener;

    /**
     * Handed to RavKavWriter during writes as its progress channel; it lives on the main looper,
     * so listener calls land on the UI thread.
     */
    private UsbProgressHandler responseHandler;
    private boolean attached;

    /**
     * Passed to writeUsingWebService on each write; it stays null when the two-argument
     * constructor is used.
     */
    public String serviceToken;

    public HOUSBNFCWrapper(Context context, int operationMode) {
        this.context = context;
        this.operationMode = operationMode;
        MutableLiveData<Integer> responseStatus = new MutableLiveData<>();

        this.responseHandler = new UsbProgressHandler();

    }

    public HOUSBNFCWrapper(Context context, int operationMode, String serviceToken) {
        this.context = context;
        this.operationMode = operationMode;
        MutableLiveData<Integer> responseStatus = new MutableLiveData<>();

        this.responseHandler = new UsbProgressHandler();
        this.serviceToken = serviceToken;
    }

    /**
     * Turns the message code sent during a write into a fraction of five steps: what 3 becomes 0.6
     * and what 5 becomes 1.0.
     */
    static class UsbProgressHandler extends Handler {
        private ProgressListener listener;

        UsbProgressHandler() {
            // Binding to the main looper rather than the constructing thread keeps onProgress on
            // the UI thread even when messages are sent from the worker.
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

    /**
     * Reports status 4; callers post it only after checking errorListener, because the listener is
     * called without a null check.
     */
    private void notifyGenericError() {
        errorListener.onError(4);
    }

    /**
     * Registered through stateListener, so the Reader calls it on slot state changes. Work starts
     * only on a change from state 1 to state 2 in a slot other than 1, and the card is then
     * powered with action 2.
     */
    private void onCardStateChanged(int slotNum, int prevState, int currState) {
        Log.i("HOUSBNFCWrapper", "slotNum:" + slotNum +
                " prevState:" + prevState +
                " currState:" + currState);
        if (reader == null) {
            Log.w("HOUSBNFCWrapper", "readCardUsb mReader == null");
            return;
        } else if (slotNum == 1) {
            Log.i("HOUSBNFCWrapper", "slotNum == 1 -- skipping");
            return;
        } else if (currState == 2 && prevState == 1) {
            Log.i("HOUSBNFCWrapper", "currState == Reader.CARD_PRESENT && prevState == Reader.CARD_ABSENT");
            Log.i("HOUSBNFCWrapper", "operationMode:" + operationMode);
            // 1 = read mode, 2 = write mode
            switch (operationMode) {
                case 1:
                    startCardRead(slotNum, 2);
                    break;
                case 2:
                    startCardWrite(slotNum, 2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the executor thread started by startCardWrite. It powers the slot, sets the
     * protocol, then lets RavKavWriter perform the write through the web service with
     * serviceToken, reporting progress through responseHandler.
     */
    private void writeCard(int slotNum, int actionMode, RavKavWriter ravKavWriter) {
        int writeResCode;
        try {
            reader.power(slotNum, actionMode);
            reader.setProtocol(0, 3);

            writeResCode = ravKavWriter.writeUsingWebService(responseHandler, serviceToken, reader);

            if (errorListener != null && mainHandler != null) {
                // The result code goes to errorListener whatever its value, so the listener also
                // receives 9000 and 9001, which are logged as success, and must tell them apart
                // itself.
                mainHandler.post(() -> reportError(writeResCode));
            }

            if (writeResCode == 9000 || writeResCode == 9001) {
                Log.i("HOUSBNFCWrapper", "doCardWrite successful resultCode: " + writeResCode);
            } else {
                Log.w("HOUSBNFCWrapper", "doCardWrite fail resultCode: " + writeResCode);
            }
            // Reached only when no exception was thrown. Resetting to 0 makes the next insertion
            // do nothing until setOperationMode is called, whereas after a caught exception the
            // mode stays 2 and the next insertion writes again.
            operationMode = 0;
        } catch (ReaderException e) {
            Log.w("HOUSBNFCWrapper", "writeCardUsb", e);
            if (errorListener != null) {
                mainHandler.post(this::notifyGenericError);
            }
        } catch (IllegalArgumentException e) {
            Log.w("HOUSBNFCWrapper", "writeCardUsb", e);
            if (errorListener != null) {
                mainHandler.post(this::reportFailure);
            }
        }
    }

    /**
     * Asks permission only for the first device in the list that the Reader supports; the break
     * keeps it to one request when several are attached, and nothing happens when none is
     * supported.
     */
    private void requestUsbPermission(Context context) {
        if (reader == null) {
            Log.w("HOUSBNFCWrapper", "connectToUsbReader mReader == null");
            return;
        }
        // The broadcast carries the same action string that usbPermissionReceiver filters on,
        // which is how the user's answer reaches openReader.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        Log.i("HOUSBNFCWrapper", "getDeviceList:" + usbManager.getDeviceList().size());
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (reader.isSupported(device)) {
                usbManager.requestPermission(device, permissionIntent);
                break;
            }
        }
    }

    /**
     * A null list is dropped silently, so that read produces neither data nor an error callback.
     */
    private void deliverCardData(ArrayList<RavKavObject> ravKavObjects) {
        if (cardReadListener != null && ravKavObjects != null) {
            cardReadListener.onCardRead(ravKavObjects);
        }
    }

    /**
     * Sends the same status 4 as notifyGenericError; it is used for an IllegalArgumentException
     * raised during a write.
     */
    private void reportFailure() {
        errorListener.onError(4);
    }

    /**
     * Forwards the writer's raw result code unchanged.
     */
    private void reportError(int status) {
        errorListener.onError(status);
    }

    /**
     * Runs on a worker thread. On a caught exception no card data is delivered, and errorListener
     * is told the read failed.
     */
    private void readCard(int slotNum, int actionMode) {
        ArrayList<RavKavObject> ravKavObjects;
        try {
            reader.power(slotNum, actionMode);
            reader.setProtocol(0, 3);
            // ravKavObjects is assigned exactly once so that the lambda below can capture it.
            ravKavObjects = cardReader.readCard(reader);
            // Posting keeps the listener callback on the main thread rather than on the worker.
            mainHandler.post(() -> deliverCardData(ravKavObjects));
        } catch (ReaderException | RemoteException | NullPointerException e) {
            Log.w("HOUSBNFCWrapper", "readCardUsb", e);
            if (errorListener != null) {
                mainHandler.post(this::notifyGenericError);
            }
        }
    }

    /**
     * Sends true when a read starts; this class never sends false.
     */
    private void notifyReadStarted() {
        if (readerStateListener != null) {
            readerStateListener.onReaderStateChanged(true);
        }
    }

    /**
     * Both readers are required even though the write uses a fresh RavKavWriter, so writes stop
     * once cleanup has cleared cardReader.
     */
    private void startCardWrite(int slotNum, int actionMode) {
        Log.i("HOUSBNFCWrapper", "doCardWrite");
        if (reader == null) {
            Log.w("HOUSBNFCWrapper", "readCardUsb mReader == null");
            return;
        } else if (cardReader == null) {
            Log.w("HOUSBNFCWrapper", "ravKavCard == null");
            return;
        }
        // Posted before the worker starts, so on the main thread the start notice comes before the
        // result that writeCard posts.
        mainHandler.post(this::notifyWriteStarted);
        RavKavWriter ravKavWriter = new RavKavWriter();
        // Each write gets a new single-thread executor; calling shutdown right after execute lets
        // the queued task finish and then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> writeCard(slotNum, actionMode, ravKavWriter));
        executor.shutdown();
    }

    private void notifyWriteStarted() {
        if (writeStateListener != null) {
            writeStateListener.onWriteStateChanged(true);
        }
    }

    /**
     * Has to be called again after a completed write, because writeCard resets the mode to 0.
     */
    public void setOperationMode(int operationMode) {
        this.operationMode = operationMode;
    }

    /**
     * Public, and also the card-insertion path in read mode; it logs an SDK event through the
     * HORavKavSdk singleton before handing the read to a worker.
     */
    public void startCardRead(int slotNum, int actionMode) {
        Log.i("HOUSBNFCWrapper", "doCardRead");
        if (reader == null) {
            Log.w("HOUSBNFCWrapper", "readCardUsb mReader == null");
            return;
        } else if (cardReader == null) {
            Log.w("HOUSBNFCWrapper", "ravKavCard == null");
            return;
        }
        HORavKavSdk.getInstance().getRepository().logEvent(new SdkEvent("Read Rav-kav"));
        mainHandler.post(this::notifyReadStarted);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> readCard(slotNum, actionMode));
        executor.shutdown();
    }

    /**
     * Kept as a field so that one listener instance is handed to the Reader in connectUsbManager.
     */
    private Reader.OnStateChangeListener stateListener = this::onCardStateChanged;

    /**
     * The listener is held by responseHandler, not by this class, and may be set or replaced at
     * any time.
     */
    public void setProgressListener(ProgressListener progressListener) {
        responseHandler.setListener(progressListener);
    }

    public void setCardReadListener(CardReadListener cardReadListener) {
        this.cardReadListener = cardReadListener;
    }

    public void setReaderStateListener(ReaderStateListener readerStateListener) {
        this.readerStateListener = readerStateListener;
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

    public interface CardReadListener {
        void onCardRead(ArrayList<RavKavObject> ravKavObjects);
    }

    public interface ReaderStateListener {
        void onReaderStateChanged(boolean isReading);
    }

    public interface ErrorListener {
        void onError(int status);
    }

    public interface WriteStateListener {
        void onWriteStateChanged(boolean isWriting);
    }

    /**
     * Closes the reader and clears cardReader, so later start calls return early.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void cleanup() {
        if (reader != null) {
            reader.close();
        }
        cardReader = null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void connectUsbManager() {
        // Created on the thread that delivers lifecycle events, the main thread, and used for
        // every post in this class.
        mainHandler = new Handler();
        cardReader = new RavKavReader();

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // getSystemService can return null; reader then stays null and later operations only log.
        if (usbManager != null) {
            reader = new Reader(usbManager);
        }
        if (reader == null) {
            Log.w("HOUSBNFCWrapper", "mReader == null");
            return;
        }
        // Without this listener, card insertions would never start reads or writes.
        reader.setOnStateChangeListener(stateListener);
    }

    /**
     * On attach it requests permission for a supported device. On detach it closes the reader on a
     * worker thread, but only when the detached device is the one the reader holds.
     */
    private BroadcastReceiver usbAttachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                Log.w("HOUSBNFCWrapper", "action == null");
                return;
            }
            Log.i("HOUSBNFCWrapper", "action:" + action);

            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    attached = false;
                    requestUsbPermission(context);
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    final UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (dev != null) {
                        if (dev.equals(reader.getDevice())) {
                            // The close runs off the main thread, through a new single-thread
                            // executor.
                            Executors.newSingleThreadExecutor().execute(this::closeReader);
                        }
                    }
                    break;
            }
        }

        private void closeReader() {
            if (reader != null) {
                reader.close();
            }
        }
    };

    /**
     * Runs on every resume, so a device that is already plugged in gets a permission request at
     * once and is reopened after the pause closed it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbAttachReceiver, filter);

        // Filters on the same action that requestUsbPermission puts in its PendingIntent.
        context.registerReceiver(usbPermissionReceiver, new IntentFilter("com.android.example.USB_PERMISSION"));

        requestUsbPermission(context);
    }

    private BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                Log.w("HOUSBNFCWrapper", "action == null");
                return;
            }

            // permission granted -> open the reader so its state changes get reported
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                Log.i("HOUSBNFCWrapper", "ACTION_USB_PERMISSION");
                synchronized (this) {
                    final UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A missing extra counts as a denial, because the default is false.
                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permission) {
                        if (dev != null) {
                            // Opening happens on a worker thread, through a new executor.
                            Executors.newSingleThreadExecutor().execute(() -> openReader(dev));
                        }
                    } else {
                        Log.v("HOUSBNFCWrapper", "\u05d7\u05d9\u05d1\u05d5\u05e8 \u05dc\u05e7\u05d5\u05e8\u05d0 \u05d7\u05d9\u05e6\u05d5\u05e0\u05d9 \u05dc\u05d0 \u05d1\u05d5\u05e6\u05e2");
                    }
                }
            }
        }

        // A failed open is only logged; no listener is told.
        private void openReader(final UsbDevice dev) {
            try {
                reader.open(dev);
            } catch (IllegalArgumentException e) {
                Log.e("HOUSBNFCWrapper", "mReader.open", e);
            }
        }
    };

    /**
     * Unregisters both receivers before closing, so each pause must follow a matching resume, or
     * unregisterReceiver throws.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void unregisterReceivers() {
        context.unregisterReceiver(usbPermissionReceiver);
        context.unregisterReceiver(usbAttachReceiver);
        if (reader == null) {
            Log.w("HOUSBNFCWrapper", "ON_PAUSE mReader == null");
            return;
        }
        // Closing here means each resume must get permission and open the reader again.
        reader.close();
    }
}
