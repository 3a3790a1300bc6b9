/*
 * Callback receiving a single integer identifier.
 */
package co.evmetec.sdk.blueposwrapper;

public interface CodeListener {
    void onCode(int id);
}
