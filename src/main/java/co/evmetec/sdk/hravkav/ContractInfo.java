package co.evmetec.sdk.hravkav;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Extends Serializable, so every implementation and the objects it returns from its getters must
 * also be serializable for the whole instance to serialize.
 */
public interface ContractInfo extends Serializable {

    /**
     * @return card id
     */
    int getId();

    /**
     *
     * @return card title
     */
    String getTitle();

    /**
     *
     * @return card description
     */
    String getDescription();

    /**
     *
     * @return list of counter values
     */
    ArrayList<Integer> getCounterValues();

    /**
     *
     * @return product info see {@link ProductInfo}
     */
    ProductInfo getProductInfo();

    /**
     *
     * @return profile info see {@link ProfileInfo}
     */
    ProfileInfo getProfileInfo();

    /**
     *
     * @return station names
     */
    ArrayList<String> getStationNames();

    /**
     *
     * @return <code>true</code> if card as active
     */
    boolean isActive();

    /**
     *
     * @return validity days
     */
    int getValidityDays();

    int getPriceCode();

    /**
     *
     * @return card type
     */
    int getCardType();

    /**
     *
     * @return card status
     */
    int getStatus();

    /**
     *
     * @return database ContractInfo {@link co.evmetec.sdk.database.entities.ContractInfo}
     */
    co.evmetec.sdk.database.entities.ContractInfo getCardRecord();


}
