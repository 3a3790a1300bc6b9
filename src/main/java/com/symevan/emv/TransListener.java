package com.symevan.emv;

/**
 * EMV 交易事件监听接口
 */
public interface TransListener {
}
