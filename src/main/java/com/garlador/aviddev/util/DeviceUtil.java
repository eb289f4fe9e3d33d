/*
 * Reports whether the device's model name is "Nexus 5", ignoring case.
 */
package com.garlador.aviddev.util;

import android.os.Build;

public class DeviceUtil {
	public static boolean isNexus5() {
		return Build.MODEL.equalsIgnoreCase("Nexus 5");
	}
	
}
