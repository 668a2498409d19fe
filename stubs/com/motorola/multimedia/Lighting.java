package com.motorola.multimedia;

/**
 * Stand-in for the Motorola phone's Lighting API, which no registry serves; the emulator has no
 * backlight to switch on.
 */
public final class Lighting {
	public static void backlightOn() {
	}
}
