/*
 * Handler on the main Looper that turns a message's what code into a float progress value for an
 * optional listener.
 */
package co.evmetec.sdk.blueposwrapper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ProgressHandler extends Handler {
    private ProgressListener listener;

    ProgressHandler() {
        super(Looper.getMainLooper());
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (listener != null) {
            // Divides by five, so what 5 gives 1.0 and what 2 gives 0.4.
            listener.onProgress(msg.what / 5f);
        }
    }
}
