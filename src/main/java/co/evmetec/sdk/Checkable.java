/*
 * Lets an implementer report, through isAvailable, whether it is available.
 */
package co.evmetec.sdk;

public interface Checkable {

    public boolean isAvailable();

}
