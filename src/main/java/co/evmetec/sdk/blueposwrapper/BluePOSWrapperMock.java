/*
 * Simulates the card reader and printer side of the POS wrapper without any hardware. Starting
 * reports success at once and delivers generated sample cards three seconds later. A magnetic card
 * search answers twice with timed results, and printing only logs. When a Lifecycle observes the
 * object, its events load and release an error sound, and both card-search answers play that
 * sound.
 */
package co.evmetec.sdk.blueposwrapper;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import co.evmetec.sdk.R;
import co.evmetec.sdk.Receipt;
import co.evmetec.sdk.hravkav.RavKavTestData;
import co.evmetec.sdk.ui.hoponui.SoundLoader;

import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BluePOSWrapperMock extends BluePOSWrapperAbs {
    /**
     * Held weakly so the mock does not keep the Context alive; only onCreate reads it, to load the
     * sound.
     */
    private WeakReference<Context> contextRef;
    private MediaPlayer errorSound;

    public BluePOSWrapperMock(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void onCreate() {
        Context context = this.contextRef.get();
        try {
            // If loading throws, the sound stays null, and every later use of it checks for null
            // first.
            this.errorSound = SoundLoader.load(context.getResources(), R.raw.rk_error_bip);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void blueOnResume() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void blueOnDestroy() {
        if (errorSound != null) {
            this.errorSound.release();
            this.errorSound = null;
        }
    }

    /**
     * Built with the Looper of the thread that constructs this object, so that thread must have
     * one; every delayed callback here runs on it.
     */
    private Handler handler = new Handler();

    private void completeWithoutCard(final CardListener cardListener) {
        if (errorSound != null) {
            this.errorSound.start();
        }
        CardData data = null;
        cardListener.onCardRead(data);
    }

    private void completeWithCard(final CardListener cardListener) {
        if (errorSound != null) {
            this.errorSound.start();
        }
        CardData data = new CardData("5105105105105100", "19", "11");
        data.cardHolder = "unknown";
        cardListener.onCardRead(data);
    }

    @Override
    public void start() {
        // Does nothing unless the mock is enabled and a read-state listener is set; then success
        // is reported at once and cards follow after 3000 ms.
        if (enabled && readStateListener != null) {
            readStateListener.onDone(true);
            handler.postDelayed(this::startReadingIfIdle, 3000);
        }
    }

    private void startReadingIfIdle() {
        // Checked when the delay ends rather than when start runs, so writeFirst set during those
        // three seconds prevents the read.
        if (!writeFirst) {
            readCards();
        }
    }

    private void readCards() {
        // Sets the number used by the generated sample data before the list is built.
        RavKavTestData.setCardNumber(71174616L);
        ArrayList<RavKavObject> cards = RavKavTestData.createSampleData();
        dataListener.onCardsLoaded(cards, 1);
    }

    @Override
    public void cancel() {

    }

    @Override
    public void searchMagCard(CardListener cardListener) {
        // Both posts always run, and cancel removes neither: the listener first gets null after
        // one second, then a filled CardData after eight seconds.
        handler.postDelayed(() -> completeWithoutCard(cardListener), 1000);
        handler.postDelayed(() -> completeWithCard(cardListener), 8000);

    }

    @Override
    public void print(Receipt receipt) {
        Log.i("BluePOSWrapperMock", "printReceipt");
    }

    @Override
    public void printLines(List<Pair<String, String>> pairs) {
        Log.i("BluePOSWrapperMock", "printPairs");
    }

    @Override
    public void finishPrint() {

    }
}
