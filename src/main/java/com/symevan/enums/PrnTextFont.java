/*
 * Font choice for printed text; DEFAULT is its only value.
 */
package com.symevan.enums;

public enum PrnTextFont
{
    DEFAULT
}
