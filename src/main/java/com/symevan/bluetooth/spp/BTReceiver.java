/*
 * Abstract Android broadcast receiver base that adds no members of its own.
 */
package com.symevan.bluetooth.spp;

import android.content.BroadcastReceiver;

public abstract class BTReceiver extends BroadcastReceiver {
}
