/*
 * Holds one process-wide AnalyticListener to which callers hand event objects. init installs a
 * listener. getInstance returns it, or creates and caches one that does nothing, so callers never
 * check for null. The event types share the empty AnalyticEvent base and the AnalyticMarker
 * interface. Only LogInEvent and ContentViewEvent carry data, which their toString renders.
 */
package co.evmetec.sdk.ui.common;

import android.content.Context;
import android.support.annotation.Keep;

import java.util.Locale;

@Keep
public class HOAnalyticManager {

    public interface AnalyticMarker {}

    public static abstract class AnalyticEvent {}

    /**
     * Both constructors discard their arguments, so a PlainEvent carries no data and keeps
     * Object's toString.
     */
    public static class PlainEvent extends AnalyticEvent implements AnalyticMarker {
        public PlainEvent(String category) {

        }

        public PlainEvent(String category, String action) {

        }
    }
    private static final String CATEGORY_CONTENT = "Content";
    private static final String ACTION_SIGN_UP = "Sign Up";
    private static final String EVENT_SIGN_UP = "Sign Up";
    private static AnalyticListener sAnalyticListener;
    private static final String EVENT_BEACON_DETECTION = "Beacon Detection";
    private static final String EVENT_BLUETOOTH = "Bluetooth Status";

    /**
     * toString joins the action, value and flag with spaces, for example value "email" and flag
     * true give "Log In email true". Locale.ENGLISH keeps the output the same on every device.
     */
    public static class LogInEvent extends AnalyticEvent implements AnalyticMarker {

        public String value;
        public boolean flag;

        public LogInEvent(String value, boolean flag) {
            this.value = value;
            this.flag = flag;
        }

        public String getAction() {
            return "Log In";
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s %s %s", getAction(), value, String.valueOf(flag));
        }
    }

    public interface AnalyticListener {
        void track(Context context, AnalyticEvent event);
    }


    /**
     * If init was never called, or was called with null, a no-op listener is created here and kept
     * until init replaces it.
     */
    public static AnalyticListener getInstance() {
        if (sAnalyticListener == null) {
            sAnalyticListener = new AnalyticListener() {
                @Override
                public void track(Context context, AnalyticEvent event) {
                    //Do nothing
                }
            };
        }
        return sAnalyticListener;
    }

    /**
     * Replaces the current listener. Passing null makes the next getInstance create a no-op one.
     */
    public static void init(AnalyticListener logInterface) {
        sAnalyticListener = logInterface;
    }


    private static final String CATEGORY_PAYMENT_METHODS = "Payment Methods";

    private static final String ACTION_LOG_IN = "Log In";

    private static final String EVENT_PAYMENT_METHODS = "Payment Methods";

    private static final String EVENT_LOG_IN = "Log In";

    private static final String EVENT_CONTENT_VIEW = "Content View";

    private static final String CATEGORY_PATH = "Path";

    private static final String ACTION_VIEW = "View";

    private static final String EVENT_PATH = "Path";

    private static final String CATEGORY_PURCHASE = "Purchase";

    private static final String CATEGORY_USERS = "Users";

    private static final String ACTION_BUY_ATTEMPT = "Buy Attempt";

    private static final String ACTION_TRAVEL = "Travel";

    private static final String EVENT_PURCHASE_ATTEMPT = "Purchase Attempt";

    private static final String EVENT_PURCHASE = "Purchase";

    private static final String EVENT_TRAVEL = "Travel";

    /**
     * contentId is set directly. When it is left unset, toString gives "Content View null".
     */
    public static class ContentViewEvent extends AnalyticEvent implements AnalyticMarker {

        public String contentId;

        public String getAction() {
            return "Content View";
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s %s", getAction(), contentId);
        }
    }
}
