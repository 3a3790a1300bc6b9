package com.symevan.emv;

/**
 * EMV 核心交易参数类
 */
public class EMV_Param {
}
