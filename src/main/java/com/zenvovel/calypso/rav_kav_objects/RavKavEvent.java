/*
 * Holds one decoded event record. The special-event flag is fixed at construction, and every other
 * field is public for callers to fill.
 */
package com.zenvovel.calypso.rav_kav_objects;

public class RavKavEvent extends RavKavObject {
	private boolean isSpecialEvent;
	public int EventPlace;
	public long EventDateFirstTimeStamp;
	public long EventDateTimeStamp;
	public EventTicket EventTicket;

	public short EventCode;
	public short EventVersionNumber;
	public short EventDevice;
	public short EventServiceProvider;
	public short EventLine;
	public short EventRunId;
	public short UnusedEventVehicle;
	public short UnusedEventDevice;
	public short EventPassengersNumber;
	public short EventContractPointer;
	public short EventPlaceStation;
	public short EventJourneyInterchange;
	public short EventEntryValidContracts;
	public byte[] EventBestContractPriority;
	public short EventInterchangeRights;
	public short EndOfInterchangeMinute;
	byte[] Spare;
	
	public RavKavEvent(int id, boolean isSpecialEvent) {
		super(id);
		this.isSpecialEvent = isSpecialEvent;
		// The 8-byte priority array and the ticket are created here, so callers can write into
		// them directly. Spare is not allocated here and starts out null.
		EventBestContractPriority = new byte[8];
		EventTicket = new EventTicket();
	}

	public boolean isSpecialEvent() {
		return isSpecialEvent;
	}
}
