/*
 * Collects enabled, tag and writeFirst and builds the wrapper suited to the device. A device whose
 * manufacturer is "topwise" gets the real wrapper. Otherwise the mock is used when RavKavLoader
 * reports cards enabled, and a do-nothing wrapper in every other case. Each build returns a new
 * instance, so the builder can be reused.
 */
package co.evmetec.sdk.blueposwrapper;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import co.evmetec.sdk.RavKavLoader;
import co.evmetec.sdk.Receipt;

import java.util.List;

public class BluePOSWrapperBuilder {
    private boolean enabled;
    private boolean writeFirst;
    private String tag;

    public BluePOSWrapperAbs build(Context context) {
        BluePOSWrapperAbs b;
        if ("topwise".equals(Build.MANUFACTURER)) {
            b = new BluePOSWrapper(context);
        } else {
            if (RavKavLoader.getInstance().isCardEnabled()) {
                b = new BluePOSWrapperMock(context);
            } else {
                // Every operation is empty, so callers can use the wrapper without checks when no
                // card hardware is available.
                b = new BluePOSWrapperAbs() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void searchMagCard(CardListener cardListener) {

                    }

                    @Override
                    public void print(Receipt receiptData) {

                    }

                    @Override
                    public void printLines(List<Pair<String, String>> labels) {

                    }

                    @Override
                    public void finishPrint() {

                    }

                    @Override
                    public void cancel() {

                    }
                };
            }
        }
        // The settings are copied after construction, so constructors see enabled false and tag
        // null.
        b.enabled = enabled;
        b.tag = tag;
        b.writeFirst = writeFirst;
        return b;
    }

    public BluePOSWrapperBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public BluePOSWrapperBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public BluePOSWrapperBuilder setWriteFirst(boolean writeFirst) {
        this.writeFirst = writeFirst;
        return this;
    }
}
