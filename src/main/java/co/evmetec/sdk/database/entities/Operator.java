/*
 * Room entity for operators rows: a caller-assigned id, integer flags and a name.
 */
package co.evmetec.sdk.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "operators")
public class Operator {

    @PrimaryKey
    public int id;
    public int flags;
    public String name;

}
