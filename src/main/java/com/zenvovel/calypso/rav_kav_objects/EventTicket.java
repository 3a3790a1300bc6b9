/*
 * Plain holder for one event's ticket data; each RavKavEvent creates its own.
 */
package com.zenvovel.calypso.rav_kav_objects;

public class EventTicket {
	public byte FareCode;
	public short DebitAmount;
	public short RouteSystem;
}
