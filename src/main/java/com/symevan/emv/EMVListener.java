package com.symevan.emv;

/**
 * EMV 事件监听接口
 */
public interface EMVListener {
}
