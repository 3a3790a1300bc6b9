/*
 * Text styles: normal, bold, italic, and bold with italic.
 */
package com.symevan.enums;

public enum PrnTextStyle
{
    NORMAL, BOLD, ITALIC, BOLD_ITALIC
}
