/*
 * Test harness that boots the MIDlet once in MicroEmulator and provides the steps the tests use:
 * writing files to the card, sending keys, taps and menu picks, painting, and waiting for idle.
 * Every input and paint runs on the phone's event thread through onEventThread, so the reader sees
 * events in device order, and each key or tap is followed by a paint. Screen state is read by
 * reflection on private ReaderCanvas fields (screenStack, currentScreen, posted and coverMode),
 * which top and settle depend on. start must run first, because every other method uses card,
 * BaseScreen.canvas or the current MIDlet.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.ismyway.anyview.Anyview;

/**
 * Starts the MIDlet once per test JVM in the headless MicroEmulator, with a fresh memory card
 * folder, and drives it as a user would: keys, taps and commands go through the phone's event
 * thread, where the phone delivers them and paints, and the tests wait for the state they need.
 */
public final class Emulator {
	/**
	 * Root of the emulated memory card; file writes below it, and the reader sees it as "c/".
	 */
	public static File card;
	/**
	 * Guards start so that several test classes in one JVM share one running MIDlet.
	 */
	private static boolean started = false;

	/** starts the reader on an empty card, picks the "Other" key map and waits for the home screen */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		// The temp file's unique name is reused for a directory: the file is deleted, and mkdirs
		// creates the folders in its place.
		final File home = File.createTempFile("reader", "home");
		home.delete();
		card = new File(home, ".microemulator/filesystem/c");
		card.mkdirs();
		// user.home is set before the emulator starts, so its file system under
		// .microemulator/filesystem is this fresh card.
		System.setProperty("user.home", home.getPath());
		Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
				"--rms", "memory", "--propertiesjad", "target/reader.jad", "com.ismyway.anyview.Anyview" });
		final KeyMapList keys = (KeyMapList) waitFor(KeyMapList.class);
		// The last entry of the key map list is chosen and then loaded with the list's own Load
		// command, which leads to the reader canvas.
		keys.setSelectedIndex(keys.size() - 1, true);
		command(keys, new Command(Strings.get("Load"), Command.OK, 1));
		waitFor(ReaderCanvas.class);
	}

	private static Display display() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
	}

	/** runs r on the phone's event thread, after the events queued before it, and waits for it */
	public static void onEventThread(final Runnable r) throws Exception {
		// FutureTask lets the caller wait for a Runnable posted with callSerially; after 20
		// seconds the get call gives up with a TimeoutException.
		final FutureTask task = new FutureTask(r, null);
		display().callSerially(task);
		try {
			task.get(20, TimeUnit.SECONDS);
		} catch (final ExecutionException e) {
			// Exceptions thrown inside are rethrown unchanged, while errors such as a failed
			// assertion are wrapped in a RuntimeException.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
		}
	}

	/** a command of one of the phone's own screens (a list, a text box) */
	public static void command(final javax.microedition.lcdui.Displayable screen, final Command c) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				((javax.microedition.lcdui.CommandListener) screen).commandAction(c, screen);
			}
		});
	}

	/** waits until the condition holds, for ten seconds at most */
	public static void waitUntil(final String what, final BooleanSupplier condition) throws Exception {
		// The condition is checked before each 10 ms sleep, 1001 times in all, so a condition that
		// becomes true on the last check still passes.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 1000) {
				throw new AssertionError("not reached: " + what);
			}
			Thread.sleep(10);
		}
	}

	/** waits until the MIDlet has ended */
	public static void ended() throws Exception {
		waitUntil("the MIDlet ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Anyview));
	}

	/** waits until the phone shows a screen of type */
	public static Object waitFor(final Class type) throws Exception {
		waitUntil("a " + type.getName() + " shown", () -> type.isInstance(display().getCurrent()));
		return display().getCurrent();
	}

	/** the screen on top of the canvas */
	public static BaseScreen top() throws Exception {
		final Book stack = (Book) field("screenStack");
		// Menus and dialogs sit on the screen stack; when the stack is empty, the canvas's current
		// screen is on top.
		return stack.size > 0 ? (BaseScreen) stack.get(stack.size - 1) : (BaseScreen) field("currentScreen");
	}

	private static Object field(final String name) throws Exception {
		final Field f = ReaderCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(BaseScreen.canvas);
	}

	/** releases a key, as the phone delivers it, then paints the canvas as the phone would */
	public static void key(final int code) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				// Only the release is sent, with no keyPressed before it.
				BaseScreen.canvas.keyReleased(code);
			}
		});
		paint();
	}

	/** presses the pointer at x, y, drags it to x2, y2 when that is elsewhere, and releases it there */
	public static void tap(final int x, final int y, final int x2, final int y2) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				BaseScreen.canvas.pointerPressed(x, y);
				if (x2 != x || y2 != y) {
					BaseScreen.canvas.pointerDragged(x2, y2);
				}
				BaseScreen.canvas.pointerReleased(x2, y2);
			}
		});
		paint();
	}

	/** opens the left soft key's menu and picks the entries with these labels, one per level */
	public static void menu(final String... labels) throws Exception {
		key(KeyMap.keySoftLeft);
		for (int i = 0; i < labels.length; i++) {
			// Each level's popup is read through its private items field to find the index of the
			// entry.
			final PopupMenu menu = (PopupMenu) top();
			final Field f = PopupMenu.class.getDeclaredField("items");
			f.setAccessible(true);
			final MenuItem[] items = (MenuItem[]) f.get(menu);
			int found = -1;
			// The scan does not stop at a match, so when two entries share a label the later one
			// is picked.
			for (int j = 0; j < items.length; j++) {
				if (items[j].label.equals(labels[i])) {
					found = j;
				}
			}
			if (found < 0) {
				throw new AssertionError("no menu entry " + labels[i]);
			}
			// Index 0 to 8 map to keys '1' to '9', index 9 to '*' and anything higher to '#'; for
			// example the fourth entry, index 3, is picked with '4'.
			key(found < 9 ? '1' + found : found == 9 ? '*' : '#');
		}
	}

	/** draws the whole canvas into an image, as a repaint does */
	public static Image paint() throws Exception {
		final Image image = Image.createImage(BaseScreen.canvas.getWidth(), BaseScreen.canvas.getHeight());
		onEventThread(new Runnable() {
			public void run() {
				// The image is filled on the event thread and returned only after that finishes,
				// so the caller can inspect its pixels.
				BaseScreen.canvas.requestRepaint();
				BaseScreen.canvas.paint(image.getGraphics());
			}
		});
		return image;
	}

	/** writes a file on the card, folders included */
	public static String file(final String path, final byte[] data) throws IOException {
		final File f = new File(card, path);
		f.getParentFile().mkdirs();
		final FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		// Returns the path the way the reader names files; for example "umd/book.umd" gives
		// "c/umd/book.umd".
		return "c/" + path;
	}

	/**
	 * waits until the reader is idle: no work posted to the canvas thread nor busy cover, no work
	 * thread of a viewer's own alive and the canvas thread asleep between two passes; then the
	 * events queued so far are handled and the canvas painted, as the user sees it
	 */
	public static void settle() throws Exception {
		waitUntil("the reader is idle", () -> {
			try {
				// The posted and coverMode fields are read again by reflection on every pass, and
				// all three parts must hold in the same check.
				return field("posted") == null && !((Boolean) field("coverMode")).booleanValue() && idleThreads();
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The final paint runs after every queued event, so the image matches the idle state.
		paint();
	}

	private static boolean idleThreads() {
		for (final Iterator i = Thread.getAllStackTraces().entrySet().iterator(); i.hasNext();) {
			final Map.Entry e = (Map.Entry) i.next();
			final StackTraceElement[] stack = (StackTraceElement[]) e.getValue();
			// Any thread whose own class is in the reader's package counts as busy simply by being
			// alive.
			if (e.getKey().getClass().getName().startsWith("unnamed.")) {
				return false;
			}
			// j starts at 1 so that stack[j - 1], the frame called from ReaderCanvas.run, exists;
			// a run frame whose callee is not sleep means the canvas thread is working.
			for (int j = 1; j < stack.length; j++) {
				if (stack[j].getClassName().equals(ReaderCanvas.class.getName()) && stack[j].getMethodName().equals("run")
						&& !stack[j - 1].getMethodName().equals("sleep")) {
					return false;
				}
			}
		}
		return true;
	}

	/** after a test, passed or failed: the open book is closed and the home screen shown alone, upright */
	public static void home() throws Exception {
		// Settling first lets pending work finish before the reset, and rotation goes back to 0 so
		// key mapping starts upright.
		settle();
		Settings.rotation = 0;
		// A phone screen such as a list or text box may still be current after a failed test, so
		// the canvas is put back.
		if (display().getCurrent() != BaseScreen.canvas) {
			display().setCurrent(BaseScreen.canvas);
		}
		onEventThread(new Runnable() {
			public void run() {
				// The open viewer is released and a new home screen shown, both on the event
				// thread.
				if (ViewerBase.current != null) {
					ViewerBase.current.release();
				}
				BaseScreen.canvas.showScreen(new HomeScreen());
			}
		});
		waitFor(ReaderCanvas.class);
	}

	/** opens the file at the path on the card from the home screen's Open, as a user would */
	public static BaseScreen open(final String folder, final String name) throws Exception {
		menu(Strings.get("Open"));
		final FileBrowser browser = (FileBrowser) top();
		// Starting from the root makes the walk independent of the folder last browsed.
		browser.showRootDirectory();
		walk(browser, "c/");
		walk(browser, folder + "/");
		walk(browser, name);
		return top();
	}

	public static void walk(final FileBrowser browser, final String caption) throws Exception {
		walk(browser, caption, true);
	}

	public static void walk(final FileBrowser browser, final String caption, final boolean fire) throws Exception {
		// Items are matched by exact caption, and folder captions end in a slash, which is why
		// open passes "c/" and folder + "/".
		for (int i = 0; i < browser.items.size; i++) {
			if (((FileItem) browser.items.get(i)).caption.equals(caption)) {
				browser.select(i);
				// Without fire only the selection moves; with fire the item is opened and the
				// reader is left idle before returning.
				if (fire) {
					key(KeyMap.keyFire);
					settle();
				}
				return;
			}
		}
		throw new AssertionError("no " + caption);
	}

}
