/*
 * Mutable holder of sync fields with no Room annotations; validUntil uses the ThreeTen backport
 * date type.
 */
package co.evmetec.sdk.database.entities;

import org.threeten.bp.ZonedDateTime;

public class SyncState {
    public int value;

    public long version;

    public double ratio;

    public String label;

    public String tag;

    public String source;

    public String hash;

    public ZonedDateTime validUntil;
}
