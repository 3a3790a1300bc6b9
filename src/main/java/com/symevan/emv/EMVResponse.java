package com.symevan.emv;

/**
 * EMV 处理结果状态类
 * 用于表示EMV交易的处理结果
 */
public class EMVResponse {
    /** 成功状态 */
    public static int codeOk = EMVConstants.resultNone;
    
    /** 交易核准状态 */
    public static int codeApproved = EMVConstants.resultOne;
    
    /** 交易拒绝状态 */
    public static int codeDeclined = EMVConstants.resultTwo;
}
