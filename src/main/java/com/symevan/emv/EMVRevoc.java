package com.symevan.emv;

/**
 * EMV 回收证书类
 */
public class EMVRevoc {
}
