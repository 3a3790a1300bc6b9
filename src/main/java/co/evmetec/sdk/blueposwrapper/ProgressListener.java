/*
 * Callback receiving progress as a float.
 */
package co.evmetec.sdk.blueposwrapper;

public interface ProgressListener {
    void onProgress(float value);
}
