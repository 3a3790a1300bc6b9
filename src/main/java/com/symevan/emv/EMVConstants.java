package com.symevan.emv;

/**
 * EMV 常量定义类
 * 包含EMV支持库的各种常量控制值
 */
public class EMVConstants {
    // 错误码定义（负数）
    public static int errBadParam = -20;    // 错误的参数
    public static int errNoKey = -21;       // 缺少密钥信息
    public static int errNoCard = -22;      // 没有可用的卡
    public static int errNoData = -23;      // 无可用数据
    public static int errFormat = -24;      // 格式错误
    public static int errLength = -25;      // 长度错误
    public static int errLimit = -26;       // 超出限制
    
    // 处理结果码（正数）
    public static int resultApproved = 1;   // 交易通过
    public static int resultDeclined = 2;   // 交易拒绝
    public static int resultOnline = 3;     // 在线交易
    public static int resultNone = 0;       // 无操作
    public static int resultOne = 1;
    public static int resultTwo = 2;
    public static int resultZero = 0;
    
    // 模式标识
    public static int modeOne = 1;          // 模式一
    public static int modeTwo = 2;          // 模式二
    
    // 级别标识
    public static int levelOne = 1;         // 级别一
    public static int levelTwo = 2;         // 级别二
    public static int levelThree = 3;       // 级别三
    
    // 类型标识
    public static int typeOne = 1;          // 类型一
    public static int typeTwo = 2;          // 类型二
    public static int typeThree = 3;        // 类型三
    
    // 掩码定义
    public static int maskAll = 0xFF;       // 全掩码
    public static int tagMask1 = 0xEF;      // 标签掩码1
    public static int tagMask2 = 0xEE;      // 标签掩码2
    
    // 长度定义
    public static byte tagLength = 4;       // 标签长度
    public static byte keyLength = 4;       // 密钥长度
    
    // 标志定义
    public static byte flagNone = 0;        // 无标志
    public static byte flagOn = 1;          // 开启标志
    
    // 级别定义
    public static int levelNormal = 1;      // 普通级别
    public static int levelZero = 0;        // 零级别
    public static int levelMax = 9;         // 最大级别
    public static int levelMin = 0;         // 最小级别
    
    // 基本EMV处理状态码
    public static int errUnknown = -1;          // 未知错误
    public static int errSession = -2;          // 会话错误
    public static int errCancel = -3;           // 取消
    public static int errCard = -4;             // 卡错误
    public static int errData = -5;             // 数据错误
    public static int errCertificate = -6;      // 证书错误
    public static int errRevoked = -7;          // 撤销证书
    public static int errTimeout = -8;          // 超时
    public static int errLimitExceeded = -9;    // 超出限制
    public static int errKey = -10;             // 密钥错误
    public static int errSignature = -11;       // 签名错误
    public static int errExpired = -12;         // 过期
    public static int errPin = -13;             // PIN码错误
    public static int errNotSupported = -18;    // 不支持
    public static int errAid = -14;             // AID错误
    public static int errCvm = -15;             // CVM错误
    public static int errUnsupportedTag = -16;  // 不支持的标签
    public static int errOther = -17;           // 其他错误
}
