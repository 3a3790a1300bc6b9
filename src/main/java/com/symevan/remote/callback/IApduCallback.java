package com.symevan.remote.callback;

import android.os.IInterface;
import android.os.RemoteException;

import com.symevan.Apdu_Resp;

/**
 * Same shape as IApduService: command bytes in, Apdu_Resp out, and RemoteException on a failed
 * remote call.
 */
public interface IApduCallback extends IInterface {

	Apdu_Resp transceive(byte[] data) throws RemoteException;

}
