package co.evmetec.sdk.hravkav;

import java.util.ArrayList;

/**
 * The profile comment is a String even though the id is an int.
 */
public interface ProfileInfo {

    /**
     *
     * @return profile id
     */
    int getId();

    /**
     *
     * @return profile comment
     */
    String getComment();

    /**
     *
     * @return profile name
     */
    String getName();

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
