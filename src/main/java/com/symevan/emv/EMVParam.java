/*
 * Holds the transaction parameters. The constructor starts every list empty, sets mode to 0 and
 * enabled to false, and creates a fresh EMV_Param and EMV_TransData, so each EMVParam gets its own
 * random id. getMode supplies the value that the exchange loop passes to buildCommand.
 */
package com.symevan.emv;

import java.util.ArrayList;
import java.util.List;

/**
 * EMV 交易参数类
 * 包含EMV流程所需的各种参数
 */
public class EMVParam {
    /**
     * 模式
     */
    private byte mode;
    
    private boolean enabled;
    
    /**
     * EMV应用列表
     */
    private List<EMVApp> apps;
    
    /**
     * CAPK密钥列表
     */
    private List<EMVCapk> capks;
    
    /**
     * 回收证书列表
     */
    private List<EMVRevoc> revocs;
    
    /**
     * EMV核心交易参数
     */
    private EMV_Param emvParam;
    
    /**
     * EMV交易数据
     */
    private EMV_TransData transData;
    
    /**
     * 构造函数 - 初始化默认值
     */
    public EMVParam() {
        this.mode = 0;
        this.enabled = false;
        this.apps = new ArrayList();
        this.capks = new ArrayList();
        this.revocs = new ArrayList();
        this.emvParam = new EMV_Param();
        this.transData = new EMV_TransData();
    }
    
	public byte getMode() {
		return mode;
	}
}
