package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia phone's backlight API, which no registry serves. It only remembers the
 * level last asked for; there is no light to drive on the emulator.
 */
public final class DeviceControl {
	public static int lastLevel = -1;

	/**
	 * num is ignored here, unlike on Nokia phones.
	 */
	public static void setLights(int num, int level) {
		lastLevel = level;
	}
}
