package co.evmetec.sdk.events;

import co.evmetec.sdk.ui.common.HOAnalyticManager;

/**
 * The tracked event of the repository: a {@link HOAnalyticManager.PlainEvent}.
 */
public class TrackEvent extends HOAnalyticManager.PlainEvent {

    public TrackEvent(String category) {
        super(category);
    }
}
