/*
 * Checks rules of the reader that can be driven directly against the emulator, which is started
 * once for the class. It covers how text is wrapped and where each line's bytes start in three
 * encodings, and what empty or missing input gives. It also covers HTML state carried between
 * calls, image headers, history order and locking, property fallbacks, and which popup menu row a
 * tap picks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	/** the width of s as the layout measures it: its characters' widths added up */
	private static int width(final Font font, final String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += font.charWidth(s.charAt(i));
		}
		return w;
	}

	@Test
	public void linesFitTheWidthDropLineBreaksAndCountFileBytes() throws Exception {
		final Font font = TextRenderer.getFont();
		// The width holds exactly five wide characters, so the six-character second line wraps as
		// "中文中文中" plus "文".
		final int width = width(font, "中文中文中");
		// A "\r\n" and a "\n" each end one line, and the "\n\n" pair leaves one empty line, which
		// gives the five texts below.
		final String s = "中文ab\r\n中文中文中文\n\nx";
		// The first argument is the byte offset the text starts at, and every line offset is
		// shifted by it: 100 here, 2 and 3 for the other two calls.
		LineInfo[] gb = TextLayout.layout(100, s.getBytes("GB2312"), width, font);
		LineInfo[] u16 = TextLayout.layout(2, s, width, font);
		LineInfo[] u8 = TextLayout.layoutUtf8(3, s, width, font);
		final String[] texts = { "中文ab", "中文中文中", "文", "", "x" };
		assertEquals(texts.length, gb.length);
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], gb[i].text);
			assertEquals(texts[i], u16[i].text);
			assertEquals(texts[i], u8[i].text);
			assertTrue(width(font, gb[i].text) <= width);
		}
		// offsets count the bytes of each encoding, line breaks included; lengths leave them out
		final int[] gbOffsets = { 100, 108, 118, 121, 122 };
		// In UTF-8 a wide character takes 3 bytes: 3 + 8 + 2 = 13, 13 + 15 = 28, 28 + 3 + 1 = 32,
		// then 33.
		final int[] u8Offsets = { 3, 13, 28, 32, 33 };
		for (int i = 0; i < texts.length; i++) {
			assertEquals(gbOffsets[i], gb[i].offset);
			assertEquals(u8Offsets[i], u8[i].offset);
		}
		assertEquals(6, gb[0].length);
		// UTF-16 counts 2 bytes per character, line break included, so the six characters of
		// "中文ab\r\n" move the start from 2 to 14.
		assertEquals(2 + 2 * 6, u16[1].offset);
		// Even empty input yields one line.
		assertEquals(1, TextLayout.layout(0, new byte[0], width, font).length);
	}

	@Test
	public void aMissingFileReadsNothingAndNoBytesDecodeToNoText() throws Exception {
		// A missing file gives null from readBytes instead of throwing.
		assertEquals(null, new FileReader("c/no such file.txt").readBytes(10));
		assertEquals("", ViewerBase.bytesToString(new byte[0]));
	}

	@Test
	public void htmlFilterKeepsUnknownEntitiesAndCarriesAnOpenTagIntoTheNextCall() throws Exception {
		final UmdHtmlFilter filter = UmdHtmlFilter.getInstance();
		// The filter is shared, so state left by earlier calls is cleared first.
		UmdHtmlFilter.resetState();
		assertEquals("a&unknown;b", new String(filter.stripHtml("a&unknown;b".getBytes())));
		// "<b" is still open when this call ends, so the next call treats "old>" as the rest of
		// that tag and keeps only "y".
		assertEquals("x", new String(filter.stripHtml("x<b".getBytes())));
		assertEquals("y", new String(filter.stripHtml("old>y".getBytes())));
	}

	@Test
	public void imageHeadersGiveTheirTypeAndSize() throws Exception {
		// parseHeader writes the type code, width and height into fmt. Png, jpg and gif give codes
		// 1, 2 and 3, and bytes that are no image give 0.
		final int[] fmt = new int[3];
		final String[] formats = { "png", "jpg", "gif" };
		for (int i = 0; i < formats.length; i++) {
			CharConverter.parseHeader(Books.image(formats[i], 33, 21), fmt);
			assertEquals(i + 1, fmt[0]);
			assertEquals(33, fmt[1]);
			assertEquals(21, fmt[2]);
		}
		CharConverter.parseHeader("no image here at all".getBytes(), fmt);
		assertEquals(0, fmt[0]);
	}

	@Test
	public void historyKeepsTheNewestLastAndLockedBooksStay() throws Exception {
		final BookmarkManager history = BookmarkManager.getInstance();
		// Passing true clears every entry, locked ones too.
		history.removeBookmarks(true);
		final BookRecord a = new BookRecord("c/a.txt", 0, (byte) 1);
		final BookRecord b = new BookRecord("c/b.txt", 0, (byte) 1);
		history.addBookmark(a);
		history.addBookmark(b);
		// A record for a path already present replaces the older entry and moves to the end, so
		// the count stays 2 and index 1 holds position 42.
		final BookRecord again = new BookRecord("c/a.txt", 0, (byte) 1);
		again.position = 42;
		history.addBookmark(again);
		assertEquals(2, history.getBookmarks().length);
		assertEquals(42, history.getBookmarks()[1].position);
		again.locked = true;
		// A locked record is refused by removeBookmark, and removeBookmarks(false) then keeps only
		// it.
		assertTrue(!history.removeBookmark(again));
		history.removeBookmarks(false);
		assertEquals(1, history.getBookmarks().length);
		assertEquals("c/a.txt", BookRecord.fromBytes(history.getBookmarks()[0].toBytes()).path);
		history.removeBookmarks(true);
		// An empty history gives null, not an empty array.
		assertEquals(null, history.getBookmarks());
	}

	@Test
	public void propertyFilesAnswerNullOrTheKeyWhenAKeyIsMissing() throws Exception {
		final PropertyFile en = new PropertyFile("/en.rc");
		// getProperty gives the stored value as is, trailing space included, or null for a missing
		// key. getValue falls back to the key itself, even when the resource file does not exist.
		assertEquals("Reader ", en.getProperty("Reader"));
		assertEquals(null, en.getProperty("No Such Key"));
		assertEquals("No Such Key", en.getValue("No Such Key"));
		assertEquals("Lock", new PropertyFile("/missing.rc").getValue("Lock"));
	}

	@Test
	public void aScrollingMenuPicksTheRowDrawnUnderThePointerAndNothingInItsArrowStrip() throws Exception {
		// One-element arrays let the anonymous classes hand results back to the test.
		final String[] picked = new String[1];
		// Forty entries are more than the menu shows, so it scrolls and draws arrow strips.
		final MenuItem[] entries = new MenuItem[40];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new MenuItem("entry " + i);
		}
		final PopupMenu[] menu = new PopupMenu[1];
		Emulator.onEventThread(new Runnable() {
			public void run() {
				final BaseScreen owner = new BaseScreen() {
					public void handleCommand(final Screen s, final Command c, final Object[] args) {
						picked[0] = c.getLabel();
					}
				};
				BaseScreen.canvas.showScreen(owner);
				menu[0] = new PopupMenu(owner, entries);
				owner.openMenu(menu[0]);
			}
		});
		final PopupMenu m = menu[0];
		Emulator.key(KeyMap.keyUp);
		// The row height is a private static field, read by reflection.
		final Field rowHeight = PopupMenu.class.getDeclaredField("itemHeight");
		rowHeight.setAccessible(true);
		final int row = rowHeight.getInt(null);
		// Two pixels above the menu's bottom edge lie in the arrow strip, which picks nothing.
		Emulator.tap(m.posX + 30, m.posY + m.height - 2, m.posX + 30, m.posY + m.height - 2);
		assertEquals(null, picked[0]);
		// Five pixels below the top plus almost one row lands on the first visible row, whose
		// entry index is scrollTop.
		Emulator.tap(m.posX + 30, m.posY + 5 + row - 2, m.posX + 30, m.posY + 5 + row - 2);
		assertEquals("entry " + m.scrollTop, picked[0]);
		Emulator.home();
	}
}
