/*
 * Holds one card reply: two status bytes, a 16-bit status word and a data buffer, all set through
 * setters. ApduExchangeRunnable fills one for each reply before passing it to the native layer.
 */
package com.symevan.emv;

/**
 * APDU 卡响应数据类
 * 用于存储 IC卡对终端命令的响应
 */
public class Apdu_Resp {
    private short statusWord;
    
    /**
     * 设置状态字节 SW1
     */
    public void setSw1(byte sw1) {
        this.sw1 = sw1;
    }
    
    /**
     * 设置状态字节 SW2
     */
    public void setSw2(byte sw2) {
        this.sw2 = sw2;
    }
    
    public void setStatusWord(short sw) {
        this.statusWord = sw;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
    
    private byte sw1;
    private byte sw2;
    private byte[] data;
}
