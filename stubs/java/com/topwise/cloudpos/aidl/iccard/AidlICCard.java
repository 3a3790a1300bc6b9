// Stand-in for the Topwise POS device service AIDL (a device SDK no registry serves); only the
// members the app calls. simcard.SimulatedTopwiseDevice is the device behind it.
package com.topwise.cloudpos.aidl.iccard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlICCard extends IInterface {
    byte[] reset(int mode) throws RemoteException;

    boolean isExist() throws RemoteException;

    boolean open() throws RemoteException;

    byte[] apduComm(byte[] apdu) throws RemoteException;

    abstract class Stub extends Binder implements AidlICCard {
        private static final String DESCRIPTOR = "com.topwise.cloudpos.aidl.iccard.AidlICCard";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlICCard asInterface(IBinder obj) {
            return obj == null ? null : (AidlICCard) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
