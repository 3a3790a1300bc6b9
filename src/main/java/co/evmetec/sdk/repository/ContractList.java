/*
 * Mutable holder for a list of credit cards; the list starts null.
 */
package co.evmetec.sdk.repository;

import co.evmetec.sdk.network.v1.CreditCard;

import java.util.ArrayList;

public class ContractList {
    public ArrayList<CreditCard> items;
}
