package com.symevan.emv;

/**
 * APDU 命令传输类
 * 用于从EMV库取得发往IC卡的APDU命令
 */
public class Apdu_Send {
    /**
     * APDU命令头部数据 [4字节]
     * 格式: CLA | INS | P1 | P2
     */
    private byte[] header;
    
    /**
     * 发送数据的长度
     */
    private short dataLength;
    
    /**
     * 发送命令的数据内容 [长度取决于dataLength]
     */
    private byte[] data;
    
    /**
     * 期望接收的响应长度
     */
    private short expectedLength;
    
    /**
     * @return 获取APDU命令头部数据 (4字节)
     */
    public byte[] getHeader() {
        return header;
    }
    
    /**
     * @return 获取发送数据的长度
     */
    public short getDataLength() {
        return dataLength;
    }
    
    /**
     * @return 获取发送命令的数据内容
     */
    public byte[] getData() {
        return data;
    }
    
    /**
     * @return 获取期望接收的响应长度
     */
    public short getExpectedLength() {
        return expectedLength;
    }
}
