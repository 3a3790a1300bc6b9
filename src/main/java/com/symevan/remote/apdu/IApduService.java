/*
 * Remote interface taking raw command bytes and returning an Apdu_Resp, declared to throw
 * RemoteException.
 */
package com.symevan.remote.apdu;

import android.os.IInterface;
import android.os.RemoteException;

import com.symevan.Apdu_Resp;

public interface IApduService extends IInterface {

	Apdu_Resp transceive(byte[] data) throws RemoteException;

}
