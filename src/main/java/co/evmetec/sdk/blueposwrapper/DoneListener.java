/*
 * Callback reporting whether an operation finished, as a success flag.
 */
package co.evmetec.sdk.blueposwrapper;

public interface DoneListener {
    void onDone(boolean isOk);
}
