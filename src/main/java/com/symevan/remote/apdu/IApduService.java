package com.symevan.remote.apdu;

import android.os.IInterface;
import android.os.RemoteException;

import com.pos.sdk.remote.model.ApduResponse;

/**
 * Binder interface: sends raw command bytes and returns the card's reply, so a failed remote call
 * surfaces as RemoteException.
 */
public interface IApduService extends IInterface {

	ApduResponse transceive(byte[] data) throws RemoteException;

}
