/*
 * Keeps the MIDlet and its Display for other code, and picks one backlight method at startup. init
 * records the MIDlet and notes whether DeviceControl is present. It then sets lightType by
 * checking, in order, the platform string, the FunLight classes and DeviceControl, and flashLight
 * switches on that value. Before init runs, lightType is 0 and flashLight does nothing.
 */
package unnamed;

import com.motorola.funlight.FunLight;
import com.motorola.funlight.Region;
import com.motorola.multimedia.Lighting;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Handle device-specific platform details. This implementation supports Moto
 * FunLight and Nokia DeviceControl backlight controls.
 * 
 */
public final class Platform {
	private static MIDlet midlet;
	private static Display display;
	private static byte lightType = 0;
	public static byte modeFunLight = 1;
	public static byte modeDeviceControl = 2;
	public static byte modeLighting = 2;

	public static byte modeSonyFlash = 10;
	private static boolean deviceControlAvailable = false;

	private Platform() {
	}

	public static void init(MIDlet m) {
		midlet = m;
		display = Display.getDisplay(m);
		try {
			Class.forName("com.nokia.mid.ui.DeviceControl");
			deviceControlAvailable = true;
		} catch (ClassNotFoundException e) {
			deviceControlAvailable = false;
		}
		try {
			// A platform string containing that vendor name picks type 5, the Display backlight
			// flash, and skips the other checks; a missing property lands in the empty catch and
			// detection goes on.
			if (System.getProperty("microedition.platform").toLowerCase().indexOf("sony") > -1) {
				lightType = (byte) 0x05;
				return;
			}
		} catch (Exception e2) {
		}

		try {
			Class.forName("com.motorola.funlight.FunLight");
			lightType = 1;
			Region r = FunLight.getRegion(2);
			r.setColor(0);
			r.getControl();
			return;
		} catch (ClassNotFoundException e) {
		}

		// With neither FunLight nor DeviceControl found, type 5 is the fallback.
		try {
			Class.forName("com.nokia.mid.ui.DeviceControl");
			lightType = 2;
		} catch (ClassNotFoundException e) {
			lightType = 0x05;
			return;
		}
	}

	public static MIDlet getMidlet() {
		return midlet;
	}

	public static Display getDisplay() {
		return display;
	}

	public static void platformRequest(String url) {
		if (midlet != null) {
			try {
				midlet.platformRequest(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When no MIDlet is set or the lookup throws, an empty string is returned instead.
	 */
	public static String getAppProperty(String key) {
		if (midlet != null) {
			try {
				return midlet.getAppProperty(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public static void flashLight(int duration) {
		switch (lightType) {
		case 1:
			FunLight.releaseControl();
			Region r = FunLight.getRegion(1);
			r.setColor(0);
			r = FunLight.getRegion(2);
			r.setColor(0);
			break;
		case 2:
			DeviceControl.setLights(0, 100);
			break;
		case 3:
			Lighting.backlightOn();
			break;
		case 4:
			break;
		case 5:
			getDisplay().flashBacklight(duration);
			break;
		}
	}

	/**
	 * Does nothing unless init found DeviceControl.
	 */
	public static void setBacklight(int brightness) {
		if (deviceControlAvailable)
			DeviceControl.setLights(0, brightness);
	}

	public static boolean isDeviceControlAvailable() {
		return deviceControlAvailable;
	}
}
