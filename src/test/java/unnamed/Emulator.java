package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in the headless MicroEmulator, with a fresh memory card
 * folder, and drives it as a user would: keys on the canvas, commands on the phone's screens.
 */
public final class Emulator {
	public static File card;
	private static boolean started = false;

	/** starts the reader on an empty card, picks the "Other" key map and waits for the home screen */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		final File home = File.createTempFile("reader", "home");
		home.delete();
		card = new File(home, ".microemulator/filesystem/c");
		card.mkdirs();
		System.setProperty("user.home", home.getPath());
		Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
				"--rms", "memory", "--propertiesjad", "target/reader.jad", "com.ismyway.anyview.Anyview" });
		final KeyMapList keys = (KeyMapList) waitFor(KeyMapList.class);
		keys.setSelectedIndex(keys.size() - 1, true);
		keys.commandAction(new Command(Strings.get("Load"), Command.OK, 1), keys);
		waitFor(ReaderCanvas.class);
	}

	/** waits until the phone shows a screen of type */
	public static Object waitFor(final Class type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			final Object current = Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent();
			if (type.isInstance(current)) {
				return current;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getName() + " shown");
	}

	/** the screen on top of the canvas */
	public static BaseScreen top() throws Exception {
		final Book stack = (Book) field("screenStack");
		return stack.size > 0 ? (BaseScreen) stack.get(stack.size - 1) : (BaseScreen) field("currentScreen");
	}

	private static Object field(final String name) throws Exception {
		final Field f = ReaderCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(BaseScreen.canvas);
	}

	/** presses and releases a key, then paints the canvas as the phone would */
	public static void key(final int code) throws Exception {
		BaseScreen.canvas.keyReleased(code);
		paint();
	}

	/** opens the left soft key's menu and picks the entries with these labels, one per level */
	public static void menu(final String... labels) throws Exception {
		key(KeyMap.keySoftLeft);
		for (int i = 0; i < labels.length; i++) {
			final PopupMenu menu = (PopupMenu) top();
			final Field f = PopupMenu.class.getDeclaredField("items");
			f.setAccessible(true);
			final MenuItem[] items = (MenuItem[]) f.get(menu);
			int found = -1;
			for (int j = 0; j < items.length; j++) {
				if (items[j].label.equals(labels[i])) {
					found = j;
				}
			}
			if (found < 0) {
				throw new AssertionError("no menu entry " + labels[i]);
			}
			key(found < 9 ? '1' + found : found == 9 ? '*' : '#');
		}
	}

	/** draws the whole canvas into an image, as a repaint does */
	public static Image paint() throws Exception {
		final Image image = Image.createImage(BaseScreen.canvas.getWidth(), BaseScreen.canvas.getHeight());
		BaseScreen.canvas.requestRepaint();
		BaseScreen.canvas.paint(image.getGraphics());
		return image;
	}

	/** writes a file on the card, folders included */
	public static String file(final String path, final byte[] data) throws IOException {
		final File f = new File(card, path);
		f.getParentFile().mkdirs();
		final FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return "c/" + path;
	}

	/** waits until the work that a screen runs on a thread of its own has ended */
	public static void settle() throws InterruptedException {
		Thread.sleep(300);
	}

	/** opens the file at the path on the card from the home screen's Open, as a user would */
	public static BaseScreen open(final String folder, final String name) throws Exception {
		menu(Strings.get("Open"));
		final FileBrowser browser = (FileBrowser) top();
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
		for (int i = 0; i < browser.items.size; i++) {
			if (((FileItem) browser.items.get(i)).caption.equals(caption)) {
				browser.select(i);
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
