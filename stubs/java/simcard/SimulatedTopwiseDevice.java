// Stand-in for the Topwise POS terminal's device service (a device, not rebuilt): its contactless
// or chip reader passes commands to the inserted simcard.SimulatedCalypsoCard, its stripe reader
// hands a swiped track to the waiting listener, and its printer keeps what it was given.
package simcard;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import com.topwise.cloudpos.aidl.AidlDeviceService;
import com.topwise.cloudpos.aidl.iccard.AidlICCard;
import com.topwise.cloudpos.aidl.magcard.AidlMagCard;
import com.topwise.cloudpos.aidl.magcard.MagCardListener;
import com.topwise.cloudpos.aidl.magcard.TrackData;
import com.topwise.cloudpos.aidl.printer.AidlPrinter;
import com.topwise.cloudpos.aidl.printer.AidlPrinterListener;
import com.topwise.cloudpos.aidl.rfcard.AidlRFCard;

import java.util.ArrayList;
import java.util.List;

public class SimulatedTopwiseDevice extends AidlDeviceService.Stub {
    /** What was printed, in order: bitmaps and bar code texts. */
    public final List<Object> printed = new ArrayList<>();
    private final boolean chipSlot;
    private MagCardListener swipeListener;

    /** chipSlot: the inserted card sits in the chip reader rather than on the contactless one. */
    public SimulatedTopwiseDevice(boolean chipSlot) {
        this.chipSlot = chipSlot;
    }

    /** A card swiped through the stripe reader while a search waits. */
    public void swipe(TrackData trackData) throws RemoteException {
        MagCardListener listener = swipeListener;
        swipeListener = null;
        if (listener != null) listener.onSuccess(trackData);
    }

    private SimulatedCalypsoCard card(boolean chip) {
        return chip == chipSlot ? SimulatedCalypsoCard.inserted() : null;
    }

    private final AidlICCard.Stub chipReader = new AidlICCard.Stub() {
        @Override
        public byte[] reset(int mode) {
            return isExist() ? card(true).atr() : null;
        }

        @Override
        public boolean isExist() {
            return card(true) != null;
        }

        @Override
        public boolean open() {
            return true;
        }

        @Override
        public byte[] apduComm(byte[] apdu) {
            return isExist() ? card(true).transceive(apdu) : null;
        }
    };

    private final AidlRFCard.Stub contactlessReader = new AidlRFCard.Stub() {
        @Override
        public boolean open() {
            return true;
        }

        @Override
        public boolean isExist() {
            return card(false) != null;
        }

        @Override
        public int getCardType() {
            return isExist() ? 1 : 0;
        }

        @Override
        public byte[] reset(int cardType) {
            return isExist() ? card(false).atr() : null;
        }

        @Override
        public byte[] apduComm(byte[] apdu) {
            return isExist() ? card(false).transceive(apdu) : null;
        }
    };

    private final AidlMagCard.Stub stripeReader = new AidlMagCard.Stub() {
        @Override
        public void searchCard(int timeout, MagCardListener listener) {
            swipeListener = listener;
        }

        @Override
        public void stopSearch() throws RemoteException {
            MagCardListener listener = swipeListener;
            swipeListener = null;
            if (listener != null) listener.onCanceled();
        }
    };

    private final AidlPrinter.Stub printer = new AidlPrinter.Stub() {
        @Override
        public void printBmp(int offset, int width, int height, Bitmap bitmap, AidlPrinterListener listener)
                throws RemoteException {
            printed.add(bitmap);
            listener.onPrintFinish();
        }

        @Override
        public void printBarCode(int offset, int width, int height, int type, String content,
                                 AidlPrinterListener listener) throws RemoteException {
            printed.add(content);
            listener.onPrintFinish();
        }
    };

    @Override
    public IBinder getInsertCardReader() {
        return chipReader;
    }

    @Override
    public IBinder getRFIDReader() {
        return contactlessReader;
    }

    @Override
    public IBinder getMagCardReader() {
        return stripeReader;
    }

    @Override
    public IBinder getPrinter() {
        return printer;
    }
}
