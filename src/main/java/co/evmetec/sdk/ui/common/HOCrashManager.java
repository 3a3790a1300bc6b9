/*
 * Holds one process-wide CrashListener. init installs it, and getInstance returns it or lazily
 * caches an implementation whose methods all do nothing. Callers can therefore log without a null
 * check, and a later init with null falls back to the no-op listener.
 */
package co.evmetec.sdk.ui.common;

import android.support.annotation.Keep;

@Keep
public class HOCrashManager {
    private static CrashListener sHoCrashInterface;


    public interface CrashListener {
        void log(int priority, String tag, String message);
        void logMessage(String message);
        void logException(Throwable throwable);
    }

    public static CrashListener getInstance() {
        if (sHoCrashInterface == null) {
            sHoCrashInterface = new CrashListener() {
                @Override
                public void log(int priority, String tag, String message) {
                    //Do Nothing
                }

                @Override
                public void logMessage(String message) {
                    //Do nothing
                }

                @Override
                public void logException(Throwable throwable) {
                    //Do nothing
                }
            };
        }
        return sHoCrashInterface;
    }



    public static void init(CrashListener logInterface) {
        sHoCrashInterface = logInterface;
    }

}
