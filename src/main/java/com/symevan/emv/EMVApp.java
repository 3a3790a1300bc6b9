/*
 * Plain holder for one payment application's settings, filled only through setters. Hex-coded
 * values such as the AID, action codes and data object lists are kept as strings, small flags and
 * counters as bytes, and two limits as ints. EMVConfigure builds its default entries this way.
 */
package com.symevan.emv;

/**
 * EMV 支持应用基础信息
 */
public class EMVApp {
    private String preName;
    private String aid;
    private byte asiFlag;
    private byte selectionFlag;
    /**
     * These fields are byte-typed, so callers cast literals such as (byte) 14, and any value above
     * 127 would be stored as a negative number.
     */
    private byte priority;
    private byte targetPercentage;
    private byte maxTargetPercentage;
    /**
     * floorLimit is an int while floorLimitAmount is a separate string. Each has its own setter,
     * and neither is derived from the other.
     */
    private int floorLimit;
    private int thresholdValue;
    private String tacDefault;
    private String tacDenial;
    private String tacOnline;
    private String floorLimitAmount;
    private String ddol;
    private String tdol;
    private String appVersion;
    
    public void setAid(String aid) {
        this.aid = aid;
    }
    
    public void setAppVersion(String version) {
        this.appVersion = version;
    }
    
    public void setPreName(String name) {
        this.preName = name;
    }
    
    public void setFloorLimitAmount(String amount) {
        this.floorLimitAmount = amount;
    }
    
    public void setTdol(String tdol) {
        this.tdol = tdol;
    }
    
    public void setDdol(String ddol) {
        this.ddol = ddol;
    }
    
    public void setSelectionFlag(byte flag) {
        this.selectionFlag = flag;
    }
    
    public void setPriority(byte priority) {
        this.priority = priority;
    }
    
    public void setTacOnline(String tacOnline) {
        this.tacOnline = tacOnline;
    }
    
    public void setTacDenial(String tacDenial) {
        this.tacDenial = tacDenial;
    }
    
    public void setMaxTargetPercentage(byte maxTargetPercentage) {
        this.maxTargetPercentage = maxTargetPercentage;
    }
    
    public void setTargetPercentage(byte targetPercentage) {
        this.targetPercentage = targetPercentage;
    }
    
    public void setAsiFlag(byte flag) {
        this.asiFlag = flag;
    }
    
    public void setThresholdValue(int value) {
        this.thresholdValue = value;
    }
    
    public void setFloorLimit(int limit) {
        this.floorLimit = limit;
    }
    
    public void setTacDefault(String tacDefault) {
        this.tacDefault = tacDefault;
    }
}
