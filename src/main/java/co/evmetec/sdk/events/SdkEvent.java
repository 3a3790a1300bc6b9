package co.evmetec.sdk.events;

import co.evmetec.sdk.stub.Placeholder;

/**
 * The event of the card screens and readers: a {@link Placeholder} with its
 * enabled flag set as success.
 */
public class SdkEvent extends Placeholder {

    public SdkEvent(String principal) {
        super(principal);
    }

    public void setSuccess(boolean success) {
        setEnabled(success);
    }
}
