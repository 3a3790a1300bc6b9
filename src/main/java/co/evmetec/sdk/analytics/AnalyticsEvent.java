package co.evmetec.sdk.analytics;

import co.evmetec.sdk.ui.common.HOAnalyticManager;

/**
 * The analytics event of the screens: a {@link HOAnalyticManager.PlainEvent}.
 */
public class AnalyticsEvent extends HOAnalyticManager.PlainEvent {

    public AnalyticsEvent(String category) {
        super(category);
    }

    public AnalyticsEvent(String category, String action) {
        super(category, action);
    }
}
