/*
 * Holds the decoded environment and holder fields of one record as public members, and renders all
 * of them on a single bracketed line.
 */
package com.zenvovel.calypso.rav_kav_objects;

public class RavKavEnvironment  extends RavKavObject {
	public long HolderCompanyId; 
	public long HolderNumber;
	public long HolderBirthDate;
	public long EnvApplicationNo;
	public int HolderCompany;
	public int EnvCountryId;
	public long EnvIssuingDate;
	public long EnvEndDate;
	public long HolderProf1Date;
	public long HolderProf2Date;
	public short EnvPayMethod;
	public short EnvApplicationVersionNumber;
	public short EnvIssuerId;
	public short HolderProf1Code, HolderProf2Code;
	public short HolderLanguage;
	public short HolderRFU;
	
	/**
	 * Only the id is passed up; all fields start at zero until a caller assigns them.
	 */
	public RavKavEnvironment(int id) {
		super(id);
	}

	/**
	 * Five date fields pass through getDtString as UTC day.month.year with a leading space, so a
	 * zero EnvEndDate prints "EnvEndDate= 1.1.1970". Every other field prints its raw numeric
	 * value.
	 */
	@Override
	public String toString() {
		return "RavKavEnvironment [HolderCompanyId=" + HolderCompanyId + ", HolderNumber=" + HolderNumber
				+ ", HolderBirthDate=" + getDtString(HolderBirthDate)+ ", EnvApplicationNo=" + EnvApplicationNo + ", HolderCompany=" + HolderCompany
				+ ", EnvCountryId=" + EnvCountryId + ", EnvIssuingDate=" + getDtString(EnvIssuingDate) + ", EnvEndDate=" + getDtString(EnvEndDate)
				+ ", HolderProf1Date=" + getDtString(HolderProf1Date) + ", HolderProf2Date=" + getDtString(HolderProf2Date) + ", EnvPayMethod="
				+ EnvPayMethod + ", EnvApplicationVersionNumber=" + EnvApplicationVersionNumber + ", EnvIssuerId="
				+ EnvIssuerId + ", HolderProf1Code=" + HolderProf1Code + ", HolderProf2Code=" + HolderProf2Code
				+ ", HolderLanguage=" + HolderLanguage + ", HolderRFU=" + HolderRFU + "]";
	}
}
