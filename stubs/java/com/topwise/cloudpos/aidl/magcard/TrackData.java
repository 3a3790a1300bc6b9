// Stand-in for the Topwise POS device service AIDL (a device SDK no registry serves); only the
// members the app calls. simcard.SimulatedTopwiseDevice is the device behind it.
package com.topwise.cloudpos.aidl.magcard;

public class TrackData {
    private final String firstTrackData;
    private final String secondTrackData;
    private final String cardno;
    private final String expiryDate;

    public TrackData(String firstTrackData, String secondTrackData, String cardno, String expiryDate) {
        this.firstTrackData = firstTrackData;
        this.secondTrackData = secondTrackData;
        this.cardno = cardno;
        this.expiryDate = expiryDate;
    }

    public String getFirstTrackData() {
        return firstTrackData;
    }

    public String getSecondTrackData() {
        return secondTrackData;
    }

    public String getCardno() {
        return cardno;
    }

    public String getExpiryDate() {
        return expiryDate;
    }
}
