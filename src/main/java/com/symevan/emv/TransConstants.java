package com.symevan.emv;

/**
 * 交易常量类
 * 定义EMV交易相关的类型、标志和键值
 */
public class TransConstants {
    // 交易类型定义
    public static int typeQuery = 1;     // 查询交易类型
    public static int typeSale = 2;      // 消费交易类型
    public static int typeRefund = 3;    // 退货交易类型
    public static int typeNone = 0;      // 无交易类型
    
    // 标志定义
    public static int maskAllBits = 255; // 全位掩码
    public static String keyTransResult = "transResult"; // 交易结果键名
    public static int noValue = -1;      // 无值标志
    public static int flagHigh = 128;    // 高位标志
    public static int flagMid = 64;      // 中位标志
    public static int flagNone = 0;      // 无标志
    
    // 卡片信息键名定义
    public static String keyMaskedPan = "maskedPAN";     // 脱敏PAN键名
    public static String keyExpiryDate = "expiryDate";   // 有效期键名
    public static String keyCardHolderName = "cardHolderName"; // 持卡人姓名键名
    
    // 磁道长度键名定义
    public static String keyTrack1Length = "track1Length"; // 磁道1长度键名
    public static String keyTrack2Length = "track2Length"; // 磁道2长度键名
    public static String keyTrack3Length = "track3Length"; // 磁道3长度键名
    
    // 磁道数据键名定义
    public static String keyTrack1 = "track1";   // 磁道1数据键名
    public static String keyTrack2 = "track2";   // 磁道2数据键名
    public static String keyTrack3 = "track3";   // 磁道3数据键名
    
    // IC卡数据键名定义
    public static String keyIccData = "iccData";       // IC卡数据键名
    public static String keyCardType = "cardType";     // 卡类型键名
    public static String keyBalance = "balance";       // 余额键名
}
