/*
 * Serializable holder whose fields Contract embeds as extra columns of the contracts table.
 */
package co.evmetec.sdk.database.entities;

import java.io.Serializable;

public class ContractInfo implements Serializable {
    public String note;
    public String extra;
    public boolean isEnabled;
}
