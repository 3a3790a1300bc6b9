/*
 * Room entity for nfc_support holding only an id, which Room reads and writes through the getter
 * and setter.
 */
package co.evmetec.sdk.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "nfc_support")
public class NfcSupport {
    @PrimaryKey
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
