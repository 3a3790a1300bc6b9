package co.evmetec.sdk.repository;

import co.evmetec.sdk.network.v1.models.Card;

/**
 * Wraps a single card; item stays null until assigned.
 */
public class ItemHolder {
    public Card item;
}
