/*
 * Extends SwipeHandler and adds only static fields: a log tag taken from the simple class name, an
 * instance slot and a plain object.
 */
package com.symevan.emv.nfc;

import android.annotation.SuppressLint;

import com.symevan.SwipeHandler;

@SuppressLint("DefaultLocale")
public class NFCEmvHandler extends SwipeHandler
{

    private static String TAG = NFCEmvHandler.class.getSimpleName();

    private static NFCEmvHandler instance;

    private static final Object tag = new Object() {
    };

}
