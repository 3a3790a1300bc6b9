// Stand-in for the ACS USB smart card reader (a device SDK no registry serves). The device is not
// rebuilt: slot 0 holds the card that simcard.SimulatedCalypsoCard.insert() put there, and
// transmit passes each command to it. Only the members the app calls are here.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import simcard.SimulatedCalypsoCard;

public class Reader {
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    private UsbDevice device;
    private OnStateChangeListener listener;

    public Reader(UsbManager manager) {
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public boolean isSupported(UsbDevice device) {
        return device != null;
    }

    /** Opening reports a card already in the slot as a change from absent to present. */
    public void open(UsbDevice device) {
        if (device == null) {
            throw new IllegalArgumentException("device is null");
        }
        this.device = device;
        if (listener != null && SimulatedCalypsoCard.inserted() != null) {
            listener.onStateChange(0, CARD_ABSENT, CARD_PRESENT);
        }
    }

    public void close() {
        device = null;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public byte[] power(int slotNum, int action) throws ReaderException {
        return card(slotNum).atr();
    }

    public int setProtocol(int slotNum, int preferredProtocols) throws ReaderException {
        card(slotNum);
        return preferredProtocols & 3;
    }

    public int transmit(int slotNum, byte[] command, int commandLength, byte[] response, int responseLength)
            throws ReaderException {
        byte[] command1 = new byte[commandLength];
        System.arraycopy(command, 0, command1, 0, commandLength);
        byte[] reply = card(slotNum).transceive(command1);
        if (reply.length > responseLength) {
            throw new ReaderException("response buffer too small");
        }
        System.arraycopy(reply, 0, response, 0, reply.length);
        return reply.length;
    }

    private SimulatedCalypsoCard card(int slotNum) throws ReaderException {
        SimulatedCalypsoCard card = SimulatedCalypsoCard.inserted();
        if (slotNum != 0 || card == null) {
            throw new ReaderException("no card in slot " + slotNum);
        }
        return card;
    }
}
