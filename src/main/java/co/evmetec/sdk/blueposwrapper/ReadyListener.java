/*
 * Callback reporting readiness as a success flag.
 */
package co.evmetec.sdk.blueposwrapper;

public interface ReadyListener {
    void onReady(boolean isOk);
}
