package co.evmetec.sdk.hravkav;

import java.util.ArrayList;

/**
 * The profile code is a String even though the id is an int.
 */
public interface ProfileInfo {

    /**
     *
     * @return profile id
     */
    int getId();

    /**
     *
     * @return profile code
     */
    String getCode();

    /**
     *
     * @return profile label
     */
    String getLabel();

    /**
     *
     * @return list of predefined codes
     */
    ArrayList<Integer> getPredefinedCodes();

    /**
     *
     * @return list of allowed codes
     */
    ArrayList<Integer> getAllowedCodes();

}
