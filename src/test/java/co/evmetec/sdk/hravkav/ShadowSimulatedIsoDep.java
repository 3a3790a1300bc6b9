package co.evmetec.sdk.hravkav;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

import simcard.SimulatedCalypsoCard;

/**
 * Phone NFC under Robolectric: the tag is handed over as Android hands it to onTagDiscovered, with
 * the NFC service (INfcTag) answering from a simulated card, and IsoDep.transceive goes through that
 * service as the framework's BasicTagTechnology does (Robolectric's own shadow answers canned bytes).
 */
@Implements(IsoDep.class)
public class ShadowSimulatedIsoDep extends ShadowIsoDep {
    private Tag tag;

    public static Tag tagFor(SimulatedCalypsoCard card) {
        INfcTag service = new INfcTag.Default() {
            @Override
            public TransceiveResult transceive(int serviceHandle, byte[] data, boolean raw) {
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, card.transceive(data));
            }

            @Override
            public boolean isTagUpToDate(long cookie) {
                return true;
            }
        };
        return new Tag(new byte[] {0x04, 0x12, 0x34, 0x56}, new int[] {TagTechnology.ISO_DEP},
                new Bundle[] {new Bundle()}, 1, 0L, service);
    }

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        try {
            return tag.getTagService().transceive(tag.getServiceHandle(), data, false).getResponseOrThrow();
        } catch (RemoteException e) {
            throw new IOException(e);
        }
    }
}
