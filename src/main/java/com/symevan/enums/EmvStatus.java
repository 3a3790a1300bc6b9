/*
 * The two EMV outcomes. MposHandler reports one when a notification ends with emvOkCode or
 * emvErrCode.
 */
package com.symevan.enums;

public enum EmvStatus
{
    OK, ERR
}
