package co.evmetec.sdk.ui.common;

/**
 * Holds the SDK logger; defaults to an implementation that does nothing
 */
public class LoggerHolder {

    public interface Logger {
        void debug(String message);
        void info(String message);
    }

    private static Logger logger;

    public static Logger getLogger() {
        if(logger == null){
            logger = new Logger() {
                @Override
                public void debug(String message) {
                    //do nothing
                }

                @Override
                public void info(String message) {
                    //do nothing
                }
            };
        }
        return logger;
    }
}
