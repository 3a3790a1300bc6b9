package com.symevan.emv.nfc;

/**
 * Holds no fields or methods.
 */
class NFCEmvHandler$1 {
}
