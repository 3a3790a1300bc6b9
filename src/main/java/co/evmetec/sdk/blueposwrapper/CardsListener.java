/*
 * Callback receiving a list of loaded cards together with an integer index.
 */
package co.evmetec.sdk.blueposwrapper;

import com.zenvovel.calypso.rav_kav_objects.RavKavObject;

import java.util.ArrayList;

public interface CardsListener {
    void onCardsLoaded(ArrayList<RavKavObject> cards, int index);
}
