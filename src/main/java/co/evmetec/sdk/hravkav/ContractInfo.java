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
     * @return ids of the profiles this contract is not offered to
     */
    ArrayList<Integer> getExcludedProfileIds();

    /**
     *
     * @return product info see {@link ProductInfo}
     */
    ProductInfo getProfile();

    /**
     *
     * @return profile info see {@link ProfileInfo}
     */
    ProfileInfo getPredefinedContract();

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
     * @return ett group (ettA)
     */
    int getEttA();

    int getPriceCode();

    /**
     *
     * @return ett type within the group (ettB)
     */
    int getEttB();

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

    /**
     *
     * @return <code>true</code> if the contract may be sold on a pin pad device
     */
    boolean isPinPadSupported();


}
