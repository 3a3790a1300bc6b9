/*
 * Callback reporting an operation's outcome as a success flag.
 */
package co.evmetec.sdk.blueposwrapper;

public interface ResultListener {
    void onResult(boolean isOk);
}
