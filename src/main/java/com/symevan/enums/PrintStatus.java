/*
 * Printer states. MposHandler raises EXIT, IMAGES and LACK_PAPER from device notifications.
 */
package com.symevan.enums;

public enum PrintStatus
{
    ENTER, EXIT, IMAGES, NO_PAPER, LACK_PAPER, PRINTING
}
