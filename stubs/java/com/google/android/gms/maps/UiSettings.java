/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps), which the registry here
 * serves only in its AndroidX form. No map is rendered; only the members this project calls.
 */
package com.google.android.gms.maps;

public class UiSettings {

    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
