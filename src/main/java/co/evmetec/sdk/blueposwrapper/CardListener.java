/*
 * Callback for one card read; the mock passes null when there is no card.
 */
package co.evmetec.sdk.blueposwrapper;

public interface CardListener {
    void onCardRead(CardData cardData);
}
