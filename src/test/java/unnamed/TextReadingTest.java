package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextReadingTest {
	private static String text;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		final StringBuffer sb = new StringBuffer("第一章 开始\n");
		for (int i = 0; i < 300; i++) {
			sb.append("这是第" + i + "行的中文文本，用来测试换行和分页。ASCII text line " + i + ".\r\n");
		}
		text = sb.toString();
	}

	/** opens the file at the path on the card from the home screen's Open, as a user would */
	static TextViewer open(final String folder, final String name) throws Exception {
		Emulator.menu(Strings.get("Open"));
		final FileBrowser browser = (FileBrowser) Emulator.top();
		browser.showRootDirectory();
		walk(browser, "c/");
		walk(browser, folder + "/");
		walk(browser, name);
		return (TextViewer) Emulator.top();
	}

	private static void walk(final FileBrowser browser, final String caption) throws Exception {
		for (int i = 0; i < browser.items.size; i++) {
			if (((FileItem) browser.items.get(i)).caption.equals(caption)) {
				browser.select(i);
				Emulator.key(KeyMap.keyFire);
				Emulator.settle();
				return;
			}
		}
		throw new AssertionError("no " + caption);
	}

	/** the characters of the lines on screen, by their GB2312 byte position; a clash is kept as '?' */
	static void collect(final TextViewer v, final TreeMap seen) {
		for (int i = v.cursor; i < v.items.length && i < v.cursor + v.scrollOffset; i++) {
			int pos = v.items[i].offset;
			final String t = v.items[i].text;
			for (int j = 0; j < t.length(); j++) {
				final Object old = seen.put(new Integer(pos), new Character(t.charAt(j)));
				if (old != null && ((Character) old).charValue() != t.charAt(j)) {
					seen.put(new Integer(pos), new Character('?'));
				}
				pos += t.charAt(j) < 128 ? 1 : 2;
			}
		}
	}

	static String join(final TreeMap seen) {
		final StringBuffer sb = new StringBuffer();
		for (Iterator i = seen.values().iterator(); i.hasNext();) {
			sb.append(i.next());
		}
		return sb.toString();
	}

	@Test
	public void gb2312BookPagesToItsEndAndBackWithoutLosingText() throws Exception {
		Emulator.file("big/gb.txt", text.getBytes("GB2312"));
		final TextViewer v = open("big", "gb.txt");
		assertEquals(1, v.mode);
		final String plain = text.replaceAll("[\r\n]", "");
		final TreeMap forward = new TreeMap();
		for (int i = 0; i < 200 && !(Emulator.top() instanceof FilePickerScreen); i++) {
			collect(v, forward);
			Emulator.key(KeyMap.keyRight);
		}
		assertTrue(Emulator.top() instanceof FilePickerScreen);
		assertTrue(plain.equals(join(forward)));
		Emulator.key(KeyMap.keySoftRight);
		final TreeMap back = new TreeMap();
		for (int i = 0; i < 200 && !(v.items[v.cursor].offset == 0); i++) {
			collect(v, back);
			Emulator.key(KeyMap.keyLeft);
		}
		collect(v, back);
		assertTrue(plain.equals(join(back)));
	}
}
