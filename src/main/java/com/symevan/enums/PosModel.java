/*
 * The two device models, Z90 and Z91, as plain constants.
 */
package com.symevan.enums;

public enum PosModel {
    Z90, Z91
}
