/*
 * Base class for terminal wrappers. The public flags enabled, tag and writeFirst are set by the
 * builder and read by subclasses. The listener fields are filled through setters, and subclasses
 * invoke them. As a LifecycleObserver, a subclass's annotated lifecycle methods run once it is
 * registered with a lifecycle.
 */
package co.evmetec.sdk.blueposwrapper;

import android.arch.lifecycle.LifecycleObserver;
import android.os.Build;
import android.util.Pair;

import co.evmetec.sdk.Receipt;

import java.util.List;

public abstract class BluePOSWrapperAbs implements LifecycleObserver {
    public boolean enabled;
    public String tag;
    public boolean writeFirst;
    CardsListener dataListener;
    DoneListener readStateListener;
    ReadyListener busyListener;
    CodeListener writeResultListener;
    ResultListener cardReadListener;

    /**
     * The manufacturer match is exact and case-sensitive.
     */
    public static boolean isTopwiseDevice() {
        return "topwise".equals(Build.MANUFACTURER);
    }

    public abstract void start();

    public void setCardReadListener(ResultListener resultListener) {
        this.cardReadListener = resultListener;
    }

    public abstract void searchMagCard(CardListener cardListener);

    /**
     * Does nothing here; a subclass that reports write progress overrides it.
     */
    public void setCardListener(ProgressListener cardListener) {
    }

    public void setDataListener(CardsListener cardsListener) {
        this.dataListener = cardsListener;
    }

    public void setReadStateListener(DoneListener readStateListener) {
        this.readStateListener = readStateListener;
    }

    public void setWriteResultListener(CodeListener writeResultListener) {
        this.writeResultListener = writeResultListener;
    }

    public void setBusyListener(ReadyListener busyListener) {
        this.busyListener = busyListener;
    }

    public abstract void print(Receipt receiptData);

    public abstract void printLines(List<Pair<String, String>> labels);

    public abstract void finishPrint();

    public abstract void cancel();
}
