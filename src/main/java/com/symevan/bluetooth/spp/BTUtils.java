/*
 * Final class whose only member is a private static debug flag.
 */
package com.symevan.bluetooth.spp;

public final class BTUtils
{

	private static boolean debug;

}
