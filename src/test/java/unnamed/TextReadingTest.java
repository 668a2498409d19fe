/*
 * Writes a long mixed Chinese and ASCII text into emulator files in several encodings, opens them
 * in the text viewer, and checks what is shown. collect records each visible character under its
 * byte position in the file, so pages seen twice fold onto the same keys, and join reads them back
 * in file order. Comparing the result with the text stripped of line breaks shows nothing was lost
 * or garbled. Other tests drive the file browser, reopening from history, HTML stripping and the
 * end-of-text file picker, and each returns home afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.TreeMap;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextReadingTest {
	private static String text;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		// The first line ends in "\n" and the rest in "\r\n", so both kinds of break are crossed,
		// and 300 lines need many pages.
		final StringBuffer sb = new StringBuffer("第一章 开始\n");
		for (int i = 0; i < 300; i++) {
			sb.append("这是第" + i + "行的中文文本，用来测试换行和分页。ASCII text line " + i + ".\r\n");
		}
		text = sb.toString();
	}

	@After
	public void home() throws Exception {
		Emulator.home();
	}

	static TextViewer open(final String folder, final String name) throws Exception {
		return (TextViewer) Emulator.open(folder, name);
	}

	/** the characters of the lines on screen, by their byte position in the file; a clash is kept as '?' */
	static void collect(final ViewerBase v, final TreeMap seen) {
		collect(v, v.mode, seen);
	}

	static void collect(final ViewerBase v, final int mode, final TreeMap seen) {
		// Only the lines from cursor to one page further are on screen, and the list may end
		// sooner.
		for (int i = v.cursor; i < v.items.length && i < v.cursor + v.linesPerPage; i++) {
			int pos = v.items[i].offset;
			final String t = v.items[i].text;
			for (int j = 0; j < t.length(); j++) {
				final Object old = seen.put(new Integer(pos), new Character(t.charAt(j)));
				// A different character at a position already filled is marked '?', which then
				// makes the joined text differ.
				if (old != null && ((Character) old).charValue() != t.charAt(j)) {
					seen.put(new Integer(pos), new Character('?'));
				}
				final char c = t.charAt(j);
				// The step follows the file's encoding. Mode 2 counts 2 bytes for every character,
				// and ASCII otherwise counts 1. Other characters count 2 in mode 1; in other modes
				// they count 2 below 0x800 and 3 above. So "中" moves 2 in mode 1 and 3 in mode 3.
				pos += mode == 2 ? 2 : c < 128 ? 1 : mode == 1 ? 2 : c < 0x800 ? 2 : 3;
			}
		}
	}

	static String join(final TreeMap seen) {
		final StringBuffer sb = new StringBuffer();
		// TreeMap iterates by key, so characters come out in byte order.
		for (Iterator i = seen.values().iterator(); i.hasNext();) {
			sb.append(i.next());
		}
		return sb.toString();
	}

	@Test
	public void gb2312BookPagesToItsEndAndBackWithoutLosingText() throws Exception {
		Emulator.file("big/gb.txt", text.getBytes("GB2312"));
		final TextViewer v = open("big", "gb.txt");
		// A GB2312 file without a byte order mark opens in mode 1.
		assertEquals(1, v.mode);
		// Line texts leave out line breaks, so the expected text drops them too.
		final String plain = text.replaceAll("[\r\n]", "");
		final TreeMap forward = new TreeMap();
		// Paging past the end opens the file picker, and the bound of 200 stops the loop if it
		// never appears.
		for (int i = 0; i < 200 && !(Emulator.top() instanceof FilePickerScreen); i++) {
			collect(v, forward);
			Emulator.key(KeyMap.keyRight);
		}
		assertTrue(Emulator.top() instanceof FilePickerScreen);
		assertTrue(plain.equals(join(forward)));
		// The right soft key leaves the picker for the viewer, still at the end of the text.
		Emulator.key(KeyMap.keySoftRight);
		final TreeMap back = new TreeMap();
		// Paging back stops on the page starting at offset 0, which is collected after the loop.
		for (int i = 0; i < 200 && !(v.items[v.cursor].offset == 0); i++) {
			collect(v, back);
			Emulator.key(KeyMap.keyLeft);
		}
		collect(v, back);
		assertTrue(plain.equals(join(back)));
	}

	@Test
	public void utf8AndUtf16AreDetectedAndLineKeysCrossChunks() throws Exception {
		final byte[] utf8 = text.getBytes("UTF-8");
		final byte[] bom8 = new byte[utf8.length + 3];
		// EF BB BF is the UTF-8 byte order mark, from which the viewer picks mode 3.
		bom8[0] = (byte) 0xef;
		bom8[1] = (byte) 0xbb;
		bom8[2] = (byte) 0xbf;
		System.arraycopy(utf8, 0, bom8, 3, utf8.length);
		Emulator.file("enc/u8.txt", bom8);
		Emulator.file("enc/u16.txt", ("\ufeff" + text).getBytes("UTF-16LE"));
		TextViewer v = open("enc", "u8.txt");
		assertEquals(3, v.mode);
		final TreeMap seen = new TreeMap();
		// Key '8' is pressed up to 2000 times, so reading crosses every place where a new chunk of
		// the file is loaded.
		for (int i = 0; i < 2000 && !(Emulator.top() instanceof FilePickerScreen); i++) {
			collect(v, seen);
			Emulator.key('8');
		}
		assertTrue(text.replaceAll("[\r\n]", "").equals(join(seen)));
		Emulator.key(KeyMap.keySoftRight);
		v.release();
		v = open("enc", "u16.txt");
		assertEquals(2, v.mode);
		assertEquals("第一章 开始", v.items[0].text);
		v.release();
		Emulator.file("enc/abc.txt", "abc".getBytes());
		v = open("enc", "abc.txt");
		// Plain ASCII without a mark falls back to mode 1.
		assertEquals(1, v.mode);
		assertEquals("abc", v.items[0].text);
		v.release();
	}

	@Test
	public void openAsUtf8ReadsAFileWithoutBom() throws Exception {
		Emulator.file("plain/x.txt", "中文 UTF-8".getBytes("UTF-8"));
		open("plain", "x.txt").release();
		Emulator.menu(Strings.get("Open"));
		final FileBrowser browser = (FileBrowser) Emulator.top();
		Emulator.walk(browser, "x.txt", false);
		// Open As UTF-8 forces mode 3 for a file that has no mark.
		Emulator.menu(Strings.get("Open As"), Strings.get("UTF-8"));
		final TextViewer v = (TextViewer) Emulator.top();
		assertEquals(3, v.mode);
		assertEquals("中文 UTF-8", v.items[0].text);
		v.release();
	}

	@Test
	public void browserEntersFoldersShowsTypesAndGoesBackWithDotDotAndKey0() throws Exception {
		Emulator.file("lib/sub/a.txt", "a".getBytes());
		Emulator.file("lib/b.umd", new byte[10]);
		Emulator.file("lib/c.png", new byte[10]);
		Emulator.file("lib/d.bin", new byte[10]);
		Emulator.menu(Strings.get("Open"));
		final FileBrowser browser = (FileBrowser) Emulator.top();
		browser.showRootDirectory();
		// The root lists the drives, with "c/" first.
		assertEquals("c/", ((FileItem) browser.items.get(0)).caption);
		Emulator.walk(browser, "c/");
		Emulator.walk(browser, "lib/");
		assertEquals("c/lib/", browser.title);
		// Entering a folder puts the selection on "..", its first entry.
		assertEquals(0, browser.selectedIndex);
		final String[] names = { "..", "sub/", "b.umd", "c.png", "d.bin" };
		final Image[] icons = new Image[names.length];
		assertEquals(names.length, browser.items.size);
		assertEquals("..", ((FileItem) browser.items.get(0)).caption);
		for (int i = 0; i < names.length; i++) {
			for (int j = 0; j < browser.items.size; j++) {
				final FileItem item = (FileItem) browser.items.get(j);
				if (item.caption.equals(names[i])) {
					icons[i] = item.icon;
				}
			}
		}
		// Folders share the icon of "..", while umd, png and other files each get a different
		// icon.
		assertTrue(icons[0] == icons[1] && icons[2] != icons[3] && icons[3] != icons[4] && icons[2] != icons[4]);
		Emulator.walk(browser, "sub/");
		assertEquals("c/lib/sub/", browser.title);
		Emulator.walk(browser, "..");
		assertEquals("c/lib/", browser.title);
		// Key '0' goes up one folder, as ".." does.
		Emulator.key('0');
		assertEquals("c/", browser.title);
		Emulator.key(KeyMap.keySoftRight);
		assertTrue(Emulator.top() != browser);
		// A umd file of zero bytes opens with this status text instead of content.
		assertEquals("unknow umd file!", Emulator.open("lib", "b.umd").statusText);
	}

	@Test
	public void readingPositionIsKeptAfterCloseAndPointerTapsTurnPages() throws Exception {
		Emulator.file("keep/gb.txt", text.getBytes("GB2312"));
		TextViewer v = open("keep", "gb.txt");
		final int percent = v.getProgressPercent();
		// A tap near the bottom pages forward, and one near the top pages back to the start.
		Emulator.tap(10, v.height - 30, 10, v.height - 30);
		assertTrue(v.cursor > 0);
		Emulator.tap(10, 30, 10, 30);
		assertEquals(0, v.cursor);
		Emulator.key(KeyMap.keyRight);
		Emulator.key('8');
		final int top = v.items[v.cursor].offset;
		assertTrue(top > 0 && v.getProgressPercent() > percent);
		// Fire turns full screen on, and a second fire turns it off.
		Emulator.key(KeyMap.keyFire);
		assertTrue(v.fullScreen);
		Emulator.key(KeyMap.keyFire);
		// A drag from one point to another opens the popup menu, which the right soft key then
		// closes.
		Emulator.tap(10, 40, 150, 150);
		assertTrue(Emulator.top() instanceof PopupMenu);
		Emulator.key(KeyMap.keySoftRight);
		Emulator.menu(Strings.get("Close"));
		final HomeScreen home = (HomeScreen) Emulator.top();
		// The closed book is listed on the home screen by name, and opening it from there restores
		// the saved top line.
		for (int i = 0; i < home.items.size; i++) {
			if (home.items.get(i) instanceof FileItem && ((FileItem) home.items.get(i)).caption.equals("gb.txt")) {
				home.select(i);
			}
		}
		Emulator.key(KeyMap.keyFire);
		v = (TextViewer) Emulator.top();
		assertEquals("c/keep/gb.txt", v.fileName);
		assertEquals(top, v.items[v.cursor].offset);
		v.release();
		// The file is replaced by a shorter one. The saved position lies past its end, yet the
		// file opens and shows its start.
		Emulator.file("keep/gb.txt", "short now".getBytes());
		v = open("keep", "gb.txt");
		assertTrue(v.loadSucceeded);
		assertEquals("short now", v.items[v.cursor].text);
		v.release();
	}

	@Test
	public void htmlIsShownWithoutTagsCommentsAndScripts() throws Exception {
		Emulator.file("web/p.html", ("<html><head><script>if (a<b && c>d) x();</script></head><body><!-- c -->"
				+ "<p>Tom&amp;Jerry &lt;b&gt;</p>one<br>two&quot;q&quot;&nbsp;end<br><a href=\"?a=1&b=2\">link</a>&amp;</body></html>").getBytes());
		final TextViewer v = open("web", "p.html");
		assertEquals("Tom&Jerry <b>", v.items[0].text);
		assertEquals("one", v.items[1].text);
		assertEquals("two\"q\" end", v.items[2].text);
		assertEquals("link&", v.items[3].text);
	}

	@Test
	public void endOfTextOffersTheOtherTextsOfTheFolder() throws Exception {
		Emulator.file("pick/a.txt", "first".getBytes());
		Emulator.file("pick/b.txt", "second".getBytes());
		Emulator.file("pick/c.txt", "third".getBytes());
		Emulator.file("pick/d.png", new byte[10]);
		final TextViewer v = open("pick", "a.txt");
		// "first" fits one page, so two presses reach its end and bring up the picker.
		Emulator.key('8');
		Emulator.key('8');
		final FilePickerScreen picker = (FilePickerScreen) Emulator.top();
		// The picker starts on another .txt of the folder, not the open file and not the png.
		final String first = picker.nameField.text;
		final BaseItem next = (BaseItem) picker.items.get(1);
		final BaseItem previous = (BaseItem) picker.items.get(2);
		// The previous button is laid out after next, either below it or to its right.
		assertTrue(previous.posY > next.posY || previous.posX > next.posX + next.width);
		assertTrue(!first.equals("a.txt") && first.endsWith(".txt"));
		picker.select(1);
		// Fire on next moves to another name, and fire on previous returns to the first.
		Emulator.key(KeyMap.keyFire);
		assertTrue(!picker.nameField.text.equals(first));
		picker.select(2);
		Emulator.key(KeyMap.keyFire);
		assertEquals(first, picker.nameField.text);
		// The left soft key opens the chosen file in the same viewer.
		Emulator.key(KeyMap.keySoftLeft);
		assertEquals("c/pick/" + first, v.fileName);
		assertEquals(first.equals("b.txt") ? "second" : "third", v.items[0].text);
		v.release();
		Emulator.file("pages/a.htm", "first".getBytes());
		Emulator.file("pages/b.htm", "second".getBytes());
		open("pages", "a.htm");
		Emulator.key('8');
		Emulator.key('8');
		final FilePickerScreen none = (FilePickerScreen) Emulator.top();
		// In a folder with only .htm files, no name is offered and there is no left soft command.
		assertEquals("", none.nameField.text);
		assertEquals(null, none.leftTarget);
	}
}
