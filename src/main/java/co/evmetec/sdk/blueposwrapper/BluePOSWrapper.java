/*
 * Drives a card terminal's readers and printer through a bound device service. On resume it binds
 * to the single service matching the action; on connect it takes the contact, contactless,
 * magnetic and printer handles and, if enabled, starts a thread that polls the contact and
 * contactless readers every 250 ms. A found card sets busy, which stops polling, and is read (or
 * first written, when writeFirst is set) on a one-shot executor. Results and state changes are
 * posted to the listeners through the handler made in onCreate. The flags looping, enabled, busy
 * and magSearching are shared between the poll thread, the worker threads, binder callbacks and
 * the handler thread.
 */
package co.evmetec.sdk.blueposwrapper;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import co.evmetec.sdk.R;
import co.evmetec.sdk.Receipt;
import co.evmetec.sdk.ui.hoponui.SoundLoader;

import com.topwise.cloudpos.aidl.AidlDeviceService;
import com.topwise.cloudpos.aidl.iccard.AidlICCard;
import com.topwise.cloudpos.aidl.magcard.AidlMagCard;
import com.topwise.cloudpos.aidl.magcard.MagCardListener;
import com.topwise.cloudpos.aidl.magcard.TrackData;
import com.topwise.cloudpos.aidl.printer.AidlPrinter;
import com.topwise.cloudpos.aidl.rfcard.AidlRFCard;
import com.zenvovel.calypso.RavKavReader;
import com.zenvovel.calypso.RavKavWriter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluePOSWrapper extends BluePOSWrapperAbs {
    /**
     * Held weakly so the wrapper does not keep the context alive; each use calls get() and may see
     * null.
     */
    private WeakReference<Context> contextRef;
    private ServiceConnection serviceConnection;
    private AidlICCard iccCard = null;
    private AidlRFCard rfCard = null;
    private AidlMagCard magCard = null;
    private AidlPrinter printer = null;
    private MediaPlayer beepPlayer;
    private Handler handler;
    /**
     * Loop condition of the poll thread; cleared by pause, service disconnect and destroy.
     */
    private boolean looping;
    /**
     * The presence last reported by the contact reader poll; only a change triggers notifyBusy.
     */
    private boolean cardPresent;
    private ProgressHandler dispatcher;
    private long lastPollTime;
    /**
     * Set when a card is found and checked by the poll thread before each pass, so polling stays
     * paused until a read outcome, start() or resume clears it.
     */
    private boolean busy;
    /**
     * True while a magnetic search is pending; the poll thread skips both chip readers meanwhile.
     */
    private boolean magSearching;
    /**
     * Volatile so the poll thread sees a replacement at once; the thread exits when this no longer
     * refers to itself.
     */
    private volatile NfcStatusThread statusThread;

    private void onDeviceConnected(AidlDeviceService serviceManger) {
        try {
            iccCard = AidlICCard.Stub.asInterface(serviceManger.getInsertCardReader());
            rfCard = AidlRFCard.Stub.asInterface(serviceManger.getRFIDReader());
            magCard = AidlMagCard.Stub.asInterface(serviceManger.getMagCardReader());
            printer = AidlPrinter.Stub.asInterface(serviceManger.getPrinter());

            // When the wrapper is not enabled yet, polling waits for start().
            if (enabled) {
                startLooping();
            }
        } catch (RemoteException e) {
            Log.i("BluePOSWrapper", "onDeviceConnected:iccard:open", e);
        }
    }

    /**
     * Resolves the implicit intent to one service component and returns null when zero or several
     * services match.
     */
    private Intent explicitServiceIntent(Intent implicitIntent) {
        Context context = contextRef.get();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo =
                pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    /**
     * Construction only prepares the connection callbacks; binding waits for ON_RESUME.
     */
    protected BluePOSWrapper(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing looping makes the poll thread leave its loop at the next check.
                looping = false;
                iccCard = null;
                rfCard = null;
                printer = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A null binder is ignored, so no handles are set and polling does not start.
                if (service != null) {
                    AidlDeviceService serviceManger = AidlDeviceService.Stub.asInterface(service);
                    onDeviceConnected(serviceManger);
                }
            }
        };
        this.dispatcher = new ProgressHandler();
        looping = false;
        cardPresent = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void onCreate() {
        Context context = contextRef.get();
        // The handler belongs to the thread delivering ON_CREATE, and all listener callbacks are
        // posted through it. Before onCreate and after destroy it is null, and every post is
        // skipped.
        this.handler = new Handler();
        try {
            // If the sound fails to load, beepPlayer stays null and handleTrack plays nothing.
            this.beepPlayer = SoundLoader.load(
                    context.getResources(), R.raw.rk_error_bip);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void blueOnResume() {
        // Resetting busy lets polling resume after a read that never cleared it.
        busy = false;
        try {
            bindCardService();
        } catch (NullPointerException wtf) {
            // device service could not be resolved or the context is gone
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void blueOnPause() {
        Context context = contextRef.get();
        // The magnetic search is stopped before unbinding, while the handle can still reach the
        // service.
        if (magCard != null) {
            try {
                magCard.stopSearch();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (context != null) {
            try {
                // Unbinding when no binding exists throws IllegalArgumentException, which is only
                // logged.
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.i("BluePOSWrapper", "unbindService: not bound", e);
            }
        }
        stopLooping();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void blueDestroy() {
        looping = false;
        handler = null;
        if (beepPlayer != null) {
            beepPlayer.release();
        }
        beepPlayer = null;
    }

    private void bindCardService() {
        Log.i("BluePOSWrapper", "bindService:");
        Intent intent = new Intent();
        intent.setAction("topwise_cloudpos_device_service");
        Intent eintent = new Intent(explicitServiceIntent(intent));
        // BIND_AUTO_CREATE starts the service if needed; the handles arrive later in
        // onServiceConnected, not in this call.
        boolean curFlag = contextRef.get().bindService(eintent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (curFlag) {
            Log.i("BluePOSWrapper", "successfully bound to the service");
        }
    }

    /**
     * Synchronized with canPollNow and doCardRead, and throttled so passes closer than 200 ms
     * apart are skipped. A found card sets busy and is handed to a reader worker before this
     * returns.
     */
    private synchronized void pollIccCard() {
        // The field is read once, so the checks and calls below use the same handle even if
        // onServiceDisconnected clears the field meanwhile.
        AidlICCard iccCard = this.iccCard;
        if (iccCard != null && canPollNow(200)) {
            try {
                iccCard.reset(0);

                boolean cardFound = iccCard.isExist();
                boolean cardRead = false;
                // Only a change of presence is reported, posted with the new value.
                if (cardPresent != cardFound) {
                    cardPresent = cardFound;
                    if (handler != null)
                        handler.post(() -> notifyBusy(cardFound));
                }

                boolean openCard = iccCard.open();
                // A card is read only when the reader both opens and reports a card present.
                if (openCard && cardFound) {
                    cardRead = true;
                }
                if (cardRead) {
                    iccCard.reset(0);
                    // Set before dispatch so the next poll pass is skipped while the worker runs.
                    busy = true;
                    if (writeFirst) {
                        doCardWriteAndRead(iccCard);
                    } else {
                        doCardRead(iccCard);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the contact poll, this runs on every pass without throttling, and it resets the card
     * with the type the reader reports.
     */
    private void pollRfCard() {
        AidlRFCard rfCard = this.rfCard;
        if (rfCard == null) return;
        try {
            rfCard.open();
            boolean foundCard = rfCard.isExist();
            if (foundCard) {
                busy = true;
                int type = rfCard.getCardType();
                rfCard.reset(type);
                if (writeFirst) {
                    doCardWriteAndRead(rfCard);
                } else {
                    doCardRead(rfCard);
                }
            }
        } catch (RemoteException e) {
            Log.i("BluePOSWrapper", "rf_isExists", e);
        }
    }

    private void startLooping() {
        Log.i("BluePOSWrapper", "startLooping");
        looping = true;
        // A live thread is reused, so calling this repeatedly never runs two poll loops.
        if (statusThread == null || !statusThread.isAlive()) {
            statusThread = new NfcStatusThread();
            statusThread.start();
        }
    }

    private void stopLooping() {
        Log.i("BluePOSWrapper", "stopLooping");
        looping = false;
        // The thread is neither interrupted nor joined; it finishes its current pass and sleep,
        // then sees it has been replaced and exits.
        statusThread = null;
    }

    @Override
    public void start() {
        busy = false;
        // If the wrapper is already enabled, only busy is reset and no new thread is started.
        if (!enabled) {
            enabled = true;
            startLooping();
        }
    }

    @Override
    public void searchMagCard(CardListener listener) {
        if (magCard == null) return;
        try {
            Log.v("BluePOSWrapper", "magCardDev.searchCard");
            // Any earlier search is stopped first, so only this listener receives track data.
            magCard.stopSearch();
            magSearching = true;
            // The maximum timeout keeps the search open. magSearching pauses chip polling until a
            // success or a timeout clears it.
            magCard.searchCard(Integer.MAX_VALUE,
                    new MagCardListener.Stub() {
                        @Override
                        public void onSuccess(TrackData trackData) {
                            Log.i("BluePOSWrapper", "searchCard:onSuccess");
                            magSearching = false;
                            if (handler != null) {
                                handler.post(() -> handleTrack(trackData));
                            }
                        }

                        // a card is local when track 1 lacks the card number and track 2 holds "=0|4|7" plus 8 digits
                        private boolean isRegularCard(TrackData trackData) {
                            Log.i("BluePOSWrapper", "searchCard:isRegularCard");
                            String first = trackData.getFirstTrackData();
                            String second = trackData.getSecondTrackData();
                            if (first.contains(trackData.getCardno())) {
                                return true;
                            }
                            // find() looks anywhere in track 2 for '=' followed by 0, 4 or 7 and
                            // eight digits; for example "=412345678..." matches.
                            Pattern pattern = Pattern.compile("=[047](\\d{8})");
                            return !pattern.matcher(second).find();
                        }

                        @Override
                        public void onGetTrackFail() throws RemoteException {
                            Log.i("BluePOSWrapper", "searchCard:onGetTrackFail");
                        }

                        @Override
                        public void onError(int i)
                                throws RemoteException {
                            Log.i("BluePOSWrapper", "searchCard:onError");
                            // After an error the search restarts with the same listener, and
                            // magSearching stays set.
                            magCard.searchCard(Integer.MAX_VALUE, this);
                        }

                        @Override
                        public void onCanceled()
                                throws RemoteException {
                            Log.i("BluePOSWrapper", "searchCard:onCanceled");
                        }

                        // The expiry string is split into its first two and next two characters,
                        // so "2512" gives "25" and "12". The holder is the text between the first
                        // and last '^', trimmed and kept only if it has only letters and '/'. For
                        // "B123^DOE/JOHN^2512" that is "DOE/JOHN".
                        private void handleRegularCard(TrackData trackData) {
                            String track1Data = trackData.getFirstTrackData();
                            try {
                                CardData cardData = new CardData(trackData.getCardno(),
                                        trackData.getExpiryDate().substring(0, 2),
                                        trackData.getExpiryDate().substring(2, 4));
                                try {
                                    final String cardHolder = trackData.getFirstTrackData().substring(
                                            track1Data.indexOf("^") + 1, track1Data.lastIndexOf("^")).trim();
                                    if (cardHolder.matches("[a-zA-Z\\/]+")) {
                                        cardData.cardHolder = cardHolder;
                                    }
                                } catch (StringIndexOutOfBoundsException sioobe) {
                                    Log.i("BluePOSWrapper", "fail to get cardholder from magnetic strip");
                                }
                                listener.onCardRead(cardData);
                            } catch (Exception e) {
                                Log.v("BluePOSWrapper", "magnetic", e);
                                try {
                                    listener.onCardRead(null);
                                    magCard.searchCard(Integer.MAX_VALUE, this);
                                } catch (RemoteException e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }

                        private void handleLocalCard(TrackData trackData) {
                            // Local card: the card data is taken from the second track of the magnetic stripe
                            Log.i("BluePOSWrapper", "searchCard:localCard");
                            try {
                                String second = trackData.getSecondTrackData();
                                Pattern pattern = Pattern.compile("=[047](\\d{8})");
                                Matcher matcher = pattern.matcher(second);
                                if (matcher.find()) {
                                    // The id is the last character of track 2 followed by the
                                    // eight captured digits, and the expiry is the four characters
                                    // before that last one. For "=41234567825129" the id is
                                    // "912345678" and the expiry is "2512", split as "25" and
                                    // "12".
                                    String id = second.charAt(second.length() - 1) + matcher.group(1);
                                    String expiry = second.substring(second.length() - 5, second.length() - 1);
                                    CardData cardData = new CardData(id,
                                            expiry.substring(0, 2),
                                            expiry.substring(2, 4));
                                    listener.onCardRead(cardData);
                                } else {
                                    // Without the pattern the listener gets null and the search
                                    // restarts.
                                    try {
                                        listener.onCardRead(null);
                                        magCard.searchCard(Integer.MAX_VALUE, this);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                try {
                                    listener.onCardRead(null);
                                    magCard.searchCard(Integer.MAX_VALUE, this);
                                } catch (RemoteException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }

                        private void handleTrack(TrackData trackData) {
                            // The beep sounds for every track read, before it is classified.
                            if (beepPlayer != null) {
                                beepPlayer.start();
                            }
                            trackData.getFirstTrackData();
                            boolean regularCard = isRegularCard(trackData);
                            if (regularCard) {
                                handleRegularCard(trackData);
                            } else {
                                handleLocalCard(trackData);
                            }
                        }

                        @Override
                        public void onTimeout()
                                throws RemoteException {
                            Log.i("BluePOSWrapper", "searchCard:onTimeout");
                            // Clearing the flag lets chip polling resume.
                            magSearching = false;
                        }
                    });
        } catch (
                RemoteException e) {
            Log.i("BluePOSWrapper", "searchCard:RemoteException", e);
        }

    }

    @Override
    public void setCardListener(ProgressListener listener) {
        // The dispatcher is what doCardWriteAndRead passes to the writer.
        dispatcher.setListener(listener);
    }

    @Override
    public void print(Receipt receipt) {
        // Each print call builds a new ReceiptPrinter on the connected printer; before a
        // connection it does nothing.
        if (printer != null) {
            new ReceiptPrinter(printer).printReceipt(receipt);
        }
    }

    @Override
    public void printLines(List<Pair<String, String>> pairs) {
        if (printer != null) {
            new ReceiptPrinter(printer).printPairs(pairs);
        }
    }

    @Override
    public void finishPrint() {
        if (printer != null) {
            new ReceiptPrinter(printer).printTest();
        }
    }

    @Override
    public void cancel() {
        // Only enabled is cleared: the poll thread exits at its next check, but the binding and
        // any magnetic search stay.
        enabled = false;
    }

    private synchronized void doCardRead(Object card) {
        Log.i("BluePOSWrapper", "doCardRead");
        if (readStateListener != null) {
            if (handler != null) {
                // Posted to the handler so the listener runs on the handler thread rather than the
                // poll thread.
                handler.post(() -> onReadStarted());
            }
        }
        // The read runs on its own thread so the poll thread returns at once; busy keeps it from
        // polling again meanwhile.
        runOnce(() -> readCard(card));
    }

    private static void runOnce(Runnable task) {
        // A new single-thread executor per task; shutdown after execute lets the task finish and
        // then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
        executor.shutdown();
    }

    /**
     * Writes to the card through the web-service writer, then reads the same card and reports both
     * outcomes. Codes 9000 and 9001 count as success and clear enabled, which also ends polling. A
     * thrown exception becomes code 4. writeFirst is cleared whatever the result, so later cards
     * are only read.
     */
    private synchronized void doCardWriteAndRead(Object object) {
        Log.i("BluePOSWrapper", "doCardWriteAndRead");
        if (busyListener != null) {
            if (handler != null) {
                handler.post(() -> onWriteStarted());
            }
        }
        RavKavWriter ravKavWriter = new RavKavWriter();
        runOnce(() -> {
            int result;
            Log.v("BluePOSWrapper", "start writing");
            try {
                result = ravKavWriter.writeUsingWebService(dispatcher, tag, object);
            } catch (Exception e) {
                Log.e("BluePOSWrapper", "doCardWriteAndRead", e);
                result = 4;
            }
            Log.v("BluePOSWrapper", "finish Writing");
            if (result == 9000 || result == 9001) {
                Log.v("BluePOSWrapper", "Write result success");
                enabled = false;
            } else {
                Log.v("BluePOSWrapper", "Write result fail");
            }
            writeFirst = false;
            if (readStateListener != null) {
                if (handler != null) {
                    // Listeners see done(true) again before the read that follows the write.
                    handler.post(() -> onReadRetry());
                }
            }
            RavKavReader ravKavReader = new RavKavReader();
            try {
                Log.v("BluePOSWrapper", "start reading");
                final ArrayList list = ravKavReader.readCard(object);
                Log.v("BluePOSWrapper", "finish reading");
                if (dataListener != null) {
                    if (list != null) {
                        enabled = false;
                        busy = false;
                        if (handler != null) {
                            // A card list ends the session: enabled and busy are cleared and the
                            // list goes to the data listener with the reader type.
                            handler.post(() -> dispatchCardInfo(object, list));
                        }
                    } else {
                        if (handler != null) {
                            // With no list, busy is cleared only after 1500 ms, so both readers
                            // stay unpolled that long.
                            handler.postDelayed(() -> clearPendingOnTimeout(), 1500);
                        }
                    }
                }

            } catch (ArrayIndexOutOfBoundsException aiounwe) {
                Log.v("BluePOSWrapper", "reader.readCard(iccard)", aiounwe);
                if (handler != null) {
                    handler.postDelayed(() -> clearPendingOnRetry(), 1500);
                }
            }
            if (readStateListener != null) {
                if (handler != null) {
                    handler.post(() -> onReadFinished());
                }
            }
            if (writeResultListener != null) {
                // result is assigned in both try and catch, so it is not effectively final; this
                // copy lets the lambda capture it.
                final int rr = result;
                if (handler != null) {
                    handler.post(() -> notifyWriteResult(rr));
                }
            }

        });
    }

    private void onReadStarted() {
        readStateListener.onDone(true);
    }

    private void onWriteStarted() {
        busyListener.onReady(true);
    }

    private void onReadFinished() {
        readStateListener.onDone(false);
    }

    private void clearPending() {
        busy = false;
    }

    private void clearPendingOnFail() {
        busy = false;
    }

    private void onReadFailed() {
        readStateListener.onDone(false);
    }

    private void onReadRetry() {
        readStateListener.onDone(true);
    }

    private void clearPendingOnTimeout() {
        busy = false;
    }

    private void clearPendingOnRetry() {
        busy = false;
    }

    /**
     * Reads the card and posts the outcome. With a list, enabled and busy are cleared and the data
     * goes out. With no list or an index error, busy is cleared after 1500 ms. done(false) is
     * posted after every attempt, success included.
     */
    private void readCard(Object object) {
        RavKavReader ravKavReader = new RavKavReader();
        ArrayList list;
        try {
            list = ravKavReader.readCard(object);
            if (dataListener != null) {
                if (list != null) {
                    enabled = false;
                    busy = false;
                    if (handler != null) {
                        handler.post(() -> dispatchCardData(object, list));
                    }
                } else {
                    if (handler != null) {
                        handler.postDelayed(() -> clearPending(), 1500);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException aiounwe) {
            Log.v("BluePOSWrapper", "reader.readCard(iccard)", aiounwe);
            if (handler != null) {
                handler.postDelayed(() -> clearPendingOnFail(), 1500);
            }
        }
        if (readStateListener != null) {
            if (handler != null) {
                handler.post(() -> onReadFailed());
            }
        }

    }

    // card source: 1 for the contact reader, 2 for the contactless reader, 0 otherwise
    private void dispatchCardData(Object card, ArrayList list) {
        // Both checks run, so a card matching both types reports 2.
        int type = 0;
        if (card instanceof AidlICCard) {
            type = 1;
        }
        if (card instanceof AidlRFCard) {
            type = 2;
        }
        dataListener.onCardsLoaded(list, type);
    }

    private void notifyBusy(boolean b) {
        // The field is read once, so a listener cleared concurrently is not called after the null
        // check.
        ResultListener notifyBusyListener = cardReadListener;
        if (notifyBusyListener != null) {
            notifyBusyListener.onResult(b);
        }
    }

    private void notifyWriteResult(int code) {
        writeResultListener.onCode(code);
    }

    private void dispatchCardInfo(Object card, ArrayList list) {
        int type = 0;
        if (card instanceof AidlICCard) {
            type = 1;
        }
        if (card instanceof AidlRFCard) {
            type = 2;
        }
        dataListener.onCardsLoaded(list, type);
    }

    /**
     * Returns true only when more than millis have passed since the previous call. Each call,
     * refused or not, records its time. With millis 200 and a previous call at 1000, a call at
     * 1150 returns false and a call at 1400 returns true. The poll thread's 250 ms sleep normally
     * keeps contact polls above the limit.
     */
    synchronized boolean canPollNow(long millis) {
        long currentTime = System.currentTimeMillis();
        if (lastPollTime == -1) {
            lastPollTime = currentTime;
            return true;
        }
        if (currentTime - lastPollTime <= millis) {
            lastPollTime = currentTime;
            return false;
        }
        lastPollTime = currentTime;
        return true;
    }

    private class NfcStatusThread extends Thread {
        @Override
        public void run() {
            Log.i("BluePOSWrapper", "NFCStatusThread:started");
            // Runs until looping or enabled is cleared or this thread is replaced, checked once per
            // 250 ms pass.
            while (looping && enabled && statusThread == this) {
                // While a card is being handled or a magnetic search is pending, the pass only
                // sleeps.
                if (!busy && !magSearching) {
                    pollIccCard();
                    pollRfCard();
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i("BluePOSWrapper", "NFCStatusThread:done");
        }
    }
}
