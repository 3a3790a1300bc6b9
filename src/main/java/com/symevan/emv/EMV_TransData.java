/*
 * Gives each transaction object an 8-digit hex random id, drawn from SecureRandom when the object
 * is constructed.
 */
package com.symevan.emv;

import java.security.SecureRandom;

/**
 * EMV 交易数据类
 * 包含单次EMV交易的相关数据
 */
public class EMV_TransData {
    /**
     * 随机数（系统生成）
     */
    private String randomId;
    
    /**
     * 构造函数 - 初始化随机数
     */
    public EMV_TransData() {
        this.randomId = generateRandomId();
    }
    
    /**
     * 生成8位16进制随机数
     * @return 8位16进制随机数
     */
    private String generateRandomId() {
        SecureRandom random = new SecureRandom();
        Long rnd = Long.valueOf(random.nextLong());
        StringBuffer sb = new StringBuffer();
        sb.append(Long.toHexString(rnd.longValue()));
        
        // 确保为8位16进制数
        int rndLength = sb.length();
        // Long.toHexString returns 1 to 16 digits. "abc" is left-padded to "00000abc", while
        // "1a2b3c4d5e6f7081" loses its first eight digits and becomes "5e6f7081".
        if (rndLength < 8) {
            for (int i = 0; i < 8 - rndLength; i++) {
                sb.insert(0, "0");
            }
        } else if (rndLength > 8) {
            for (int i = 0; i < rndLength - 8; i++) {
                sb.deleteCharAt(0);
            }
        }
        
        // 返回8位16进制字符串
        return sb.toString();
    }
}
