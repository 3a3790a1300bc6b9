/*
 * Mutable pair of two public strings with no Room annotations.
 */
package co.evmetec.sdk.database.entities;

public class NameValue {

    public String first;
    public String second;

    public NameValue(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
