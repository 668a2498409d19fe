/*
 * Starts the reader once per MIDlet instance: it initialises the platform, settings and strings,
 * measures the full-screen size, makes the shared ReaderCanvas the surface of every screen and
 * shows the home screen. When no key map is set, it asks for one first. exit and destroyApp save
 * the bookmarks and settings, and exit shuts the canvas down before that.
 */
package com.ismyway.anyview;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseScreen;
import unnamed.BookmarkManager;
import unnamed.HomeScreen;
import unnamed.KeyMap;
import unnamed.KeyMapList;
import unnamed.Platform;
import unnamed.ReaderCanvas;
import unnamed.Settings;
import unnamed.Strings;

/** The MIDlet: loads the settings, sizes the canvas and shows the home screen. */
public final class Anyview extends MIDlet {
	public static boolean touchScreen = false;
	public static boolean largeScreen = false;
	private static Anyview instance;

	protected void startApp() {
		// startApp runs again when the MIDlet resumes after a pause, and this guard keeps that
		// from rebuilding everything.
		if (instance == this) {
			return;
		}
		instance = this;
		Platform.init(this);
		Settings.load();
		Strings.reload();
		// The canvas reports a size of its own, so the phone's full-screen size is taken from a
		// plain canvas.
		final Canvas probe = new Canvas() {
			protected void paint(final Graphics g) {
			}
		};
		probe.setFullScreenMode(true);
		ReaderCanvas.baseWidth = probe.getWidth();
		ReaderCanvas.baseHeight = probe.getHeight();
		touchScreen = probe.hasPointerEvents();
		largeScreen = probe.getWidth() > 176;
		// This must come before any screen is built, because the BaseScreen constructor reads the
		// canvas size.
		BaseScreen.canvas = ReaderCanvas.getInstance();
		final HomeScreen home = new HomeScreen();
		BaseScreen.canvas.showScreen(home);
		// With an empty keymapPath, the key map list takes the display instead of the canvas.
		// Either way the last book is opened afterwards.
		if ("".equals(Settings.keymapPath)) {
			Platform.getDisplay().setCurrent(new KeyMapList());
		} else {
			KeyMap.loadKeyMap(Settings.keymapPath);
			BaseScreen.canvas.show();
		}
		home.openLastBook();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
		BookmarkManager.getInstance().save();
		Settings.save();
	}

	/** saves the bookmarks and settings and ends the MIDlet */
	public static void exit() {
		if (BaseScreen.canvas != null) {
			BaseScreen.canvas.shutdown();
		}
		// instance is set only by startApp, so exit needs the MIDlet to have started.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
