package co.evmetec.sdk.stub;

/**
 * No-op placeholder; all members do nothing.
 */
public class Placeholder {

    public Placeholder(String principal, String typeName) {
    }

    public Placeholder(String principal) {
    }

    /**
     * Has no effect; the enabled state is neither stored nor reported.
     */
    public void setEnabled(boolean enable) {
    }
}
