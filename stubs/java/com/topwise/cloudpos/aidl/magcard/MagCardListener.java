// Stand-in for the Topwise POS device service AIDL (a device SDK no registry serves); only the
// members the app calls. simcard.SimulatedTopwiseDevice is the device behind it.
package com.topwise.cloudpos.aidl.magcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface MagCardListener extends IInterface {
    void onSuccess(TrackData trackData) throws RemoteException;

    void onGetTrackFail() throws RemoteException;

    void onError(int error) throws RemoteException;

    void onCanceled() throws RemoteException;

    void onTimeout() throws RemoteException;

    abstract class Stub extends Binder implements MagCardListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
