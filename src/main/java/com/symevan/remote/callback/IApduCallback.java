package com.symevan.remote.callback;

import android.os.IInterface;
import android.os.RemoteException;

import com.pos.sdk.remote.model.ApduResponse;

/**
 * Same shape as IApduService: command bytes in, ApduResponse out, and RemoteException on a failed
 * remote call.
 */
public interface IApduCallback extends IInterface {

	ApduResponse transceive(byte[] data) throws RemoteException;

}
