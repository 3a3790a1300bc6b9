/*
 * LED choices: four single colours plus LED_ALL.
 */
package com.symevan.enums;

public enum PosLED {
    LED_BLUE, LED_YELLOW, LED_GREEN, LED_RED, LED_ALL
}
