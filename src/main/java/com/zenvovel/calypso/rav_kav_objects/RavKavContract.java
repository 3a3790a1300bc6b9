/*
 * Holds the decoded fields of one contract record as public members that callers fill directly.
 * Every array is allocated per instance at construction, with its length taken from the MAX_CD
 * constants, and toString renders a multi-line subset of the fields.
 */
package com.zenvovel.calypso.rav_kav_objects;

import java.util.Arrays;

public class RavKavContract extends RavKavObject {
	
	/**
	 * These limits set the lengths of the arrays below, so valid indexes run from 0 to the limit
	 * minus one, for example 0 to 7 for ValidLines.
	 */
	public static final int MAX_CD_CONTRACT_IDS = 12;
	public static final int MAX_CD_VALID_LINES = 8;
	public static final int MAX_CD_VALID_FARE_CODES = 6;
	public static final int MAX_CD_VALID_ZONE_RECODES = 6;
	public static final int MAX_CD_RIDE_ZONES = 3;
	public static final int MAX_CD_RIDE_IDS = 4;
	public static final int MAX_CD_RIDE_AND_RUN_TYPES = 3;
	public static final int MAX_CD_RIDE_AND_RUN_IDS = 3;
	public static final int MAX_CD_VALID_CLUSTERS = 13;
	public short ContractVersion_Number;
	public boolean contractIsValid;
	/**
	 * toString formats this field and the other date fields through getDtString, which treats them
	 * as epoch milliseconds in UTC.
	 */
	public long ContractValidityStartDate;
	public long ContractSaleDate;
	public long ContractLocalEndDateTime;
	public long ContractValidityLocation_SpatialZones;
	public int ContractSaleDevice;
	public int ContractSaleNumberDaily;
	public long ContractValidityEndDate;
	public short ContractValidityResult;
	public int ContractValidityDuration;
	public short ContractProvider;
	public short ContractTariffUsage;
	public short ContractTariffCounter;
	public short ContractTariff;
	public short ContractCustomerProfile;
	public short ContractRestirctCode;
	public short ContractRestirctDuration;
	public short ContractRestirctTimeCode;
	public short ContractValid_In_Cluster;
	public long ContractValidity_StartStation;
	public short Contract_Ticket_Type;
	public long ContractValidity_EndStation;
	public int ContractValidityInfo;
	public long ContractUserInfo;
	public long Area;
	/**
	 * Fare codes are kept twice: as int in Valid_Fare_Codes and as long in
	 * Extended_Valid_Fare_Codes. Both arrays have MAX_CD_VALID_FARE_CODES slots, and toString
	 * shows only the extended one.
	 */
	public int[] Valid_Fare_Codes = new int[MAX_CD_VALID_FARE_CODES];
	public long[] Extended_Valid_Fare_Codes = new long[MAX_CD_VALID_FARE_CODES];
	public long[] Extended_Valid_Zones = new long[MAX_CD_VALID_ZONE_RECODES];
	public long[] Extended_Valid_Rides = new long[MAX_CD_RIDE_IDS];
	public int[] ValidLines = new int[MAX_CD_VALID_LINES];
	public long[] Extended_Valid_Ride_And_RunID__Line_Org_Dest = new long[MAX_CD_RIDE_AND_RUN_IDS];
	public long[] Extended_Valid_Ride_And_RunType__Line_Org_Dest = new long[MAX_CD_RIDE_AND_RUN_TYPES];
	public short ContractValid_Here_And_Now;
	public short ContractValid_In_Line;
	/**
	 * Three rows of two values each, all allocated up front, so no row starts out null.
	 */
	public long[][] Extended_Valid_Ride_Zones = new long[MAX_CD_RIDE_ZONES][2];
	public int[] Extended_Valid_Ride_And_RunID__RunId = new int[MAX_CD_RIDE_AND_RUN_IDS];
	public int[] Valid_Clusters = new int[MAX_CD_VALID_CLUSTERS]; 
	public short Contract_Requires_Update;
	/**
	 * Twelve slots, all of which toString prints through Arrays.toString.
	 */
	public int[] SpatialContractId = new int[MAX_CD_CONTRACT_IDS];
	public int Contract_Spatial_Span;
	public short[] Extended_Valid_Ride_And_RunType__RunType = new short[MAX_CD_RIDE_AND_RUN_TYPES];
	public short Extended_ParkingDataLength1;
	/**
	 * Five fixed slots of ten shorts, each paired with its own length field; each array stays ten
	 * long whatever its length field holds.
	 */
	public short[] Extended_ParkingDataData1 = new short[10];
	public short Extended_ParkingDataLength2;
	public short[] Extended_ParkingDataData2 = new short[10];
	public short Extended_ParkingDataLength3;
	public short[] Extended_ParkingDataData3 = new short[10];
	public short Extended_ParkingDataLength4;
	public short[] Extended_ParkingDataData4 = new short[10];
	public short Extended_ParkingDataLength5;
	public short[] Extended_ParkingDataData5 = new short[10];
	public int Active_SpatialIdPredef;
	public short ContractEtt;
	public short ContractValid_For_Provider;
	public short ContractJourneyInterchanges;
	public short ContractPeriodJourneys;
	public short ContractPassengersNumber;
	
	public int[] Extended_Ride_Run_And_Seat__Line = new int[2];
	public long[] Extended_Ride_Run_And_Seat__Run_ID = new long[2];
	public short[] Extended_Ride_Run_And_Seat__Origin = new short[2];
	public long[] Extended_Ride_Run_And_Seat__Destination = new long[2];
	public short[] Extended_Ride_Run_And_Seat__Coach = new short[2];
	public short[] Extended_Ride_Run_And_Seat__Seat = new short[2];
	
	public int Predefined;
	public int EttCode;

	
	/**
	 * Only the id is passed to RavKavObject; every other field starts at zero, at false or as a
	 * zero-filled array.
	 */
	public RavKavContract(int id) {
		super(id);
	}

	/**
	 * Each field after the first goes on its own line. Dates pass through getDtString, so a zero
	 * date prints as " 1.1.1970", and arrays use Arrays.toString, so an unset Extended_Valid_Rides
	 * prints "[0, 0, 0, 0]". A few labels, such as ContractValidityDuration and EttCode, have a
	 * space after '='.
	 */
	@Override
	public String toString() {
		return "ContractValidityStartDate=" + 
			getDtString(ContractValidityStartDate) + 
			"\n ContractSaleDate=" + getDtString(ContractSaleDate) + 
			"\n ContractSaleDevice=" + ContractSaleDevice + 
			"\n ContractSaleNumberDaily=" + ContractSaleNumberDaily +
			"\n ContractValidityLocation_SpatialZones=" + ContractValidityLocation_SpatialZones + 
			"\n ContractValidityEndDate=" + getDtString(ContractValidityEndDate) + 
			"\n ContractValidityResult=" + ContractValidityResult +
			"\n ContractValidityDuration= " + ContractValidityDuration + 
			"\n ContractProvider=" + ContractProvider + 
			"\n ContractTariffUsage=" + ContractTariffUsage + 
			"\n ContractTariffCounter=" + ContractTariffCounter + 
			"\n ContractTariff=" + ContractTariff +
			"\n ContractCustomerProfile=" + ContractCustomerProfile + 			
			"\n ContractValid_In_Cluster=" + ContractValid_In_Cluster + 
			"\n ContractValidity_StartStation="	+ ContractValidity_StartStation + 
			"\n Contract_Ticket_Type=" + Contract_Ticket_Type + 
			"\n Extended_Valid_Rides=" + Arrays.toString(Extended_Valid_Rides) +
			"\n Extended_Valid_Fare_Codes="	+ Arrays.toString(Extended_Valid_Fare_Codes) + 
			"\n Area=" + Area + 
			"\n ContractValidityInfo=" + ContractValidityInfo + 
			"\n ContractValidity_EndStation= " + ContractValidity_EndStation +
			"\n SpatialContractId=" + Arrays.toString(SpatialContractId) + 
			"\n Predefined= " + Predefined + "\n EttCode= " + EttCode;
	} 
}
