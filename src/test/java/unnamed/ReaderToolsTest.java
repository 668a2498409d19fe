/*
 * Tests the text viewer's reading tools on a 300-line GB2312 book: bookmarks, jump by percent in
 * three encodings, search, automatic scrolling, colours, fonts, profiles, the backlight entry and
 * the delete-br setting. Viewer offsets are byte positions in the file, so the helper at finds a
 * search string's byte offset by encoding both the book and the string in GB2312, and assertions
 * compare the viewer's top line with exact bytes. Each test opens the book with
 * TextReadingTest.open, acts through keys and menus, and releases the viewer; Emulator.home then
 * resets the screen, and changed settings are set back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReaderToolsTest {
	private static String text;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		final StringBuffer sb = new StringBuffer();
		// Three hundred numbered lines mixing Chinese and ASCII make the book larger than
		// ViewerBase.bufferSize, which the search test relies on.
		for (int i = 0; i < 300; i++) {
			sb.append("第" + i + "行中文文本，用来测试书签跳转和搜索。ASCII text line " + i + ".\n");
		}
		text = sb.toString();
		Emulator.file("tools/gb.txt", text.getBytes("GB2312"));
	}

	@After
	public void home() throws Exception {
		Emulator.home();
	}

	private static int top(final TextViewer v) {
		return v.items[v.cursor].offset;
	}

	/** the byte offset of s in the GB2312 book, from the byte at from on */
	private static int at(final String s, final int from) throws Exception {
		// ISO-8859-1 maps each byte to one char, so indexOf on these strings returns byte offsets;
		// for example, a match after ten two-byte Chinese characters reports 20, not 10.
		final String gb = new String(text.getBytes("GB2312"), "ISO-8859-1");
		return gb.indexOf(new String(s.getBytes("GB2312"), "ISO-8859-1"), from);
	}

	@Test
	public void bookmarksAreAddedListedNewestFirstOpenedDeletedAndEmptied() throws Exception {
		final TextViewer v = TextReadingTest.open("tools", "gb.txt");
		// Key 1 bookmarks the first page, and Bookmark > Add bookmarks a position two pages later,
		// so the list shows the newer one first.
		Emulator.key(KeyMap.keyRight);
		final int first = top(v);
		final String firstLine = v.items[v.cursor].text;
		Emulator.key('1');
		Emulator.key(KeyMap.keyRight);
		Emulator.key(KeyMap.keyRight);
		final int second = top(v);
		Emulator.menu(Strings.get("Bookmark"), Strings.get("Add"));
		Emulator.key(KeyMap.keyRight);
		Emulator.menu(Strings.get("Bookmark"), Strings.get("Management"));
		BookmarkScreen marks = (BookmarkScreen) Emulator.top();
		assertEquals(2, marks.items.size);
		// Each item's value is an index into entries, whose end holds the bookmarked offset.
		assertEquals(second, marks.entries[Integer.parseInt(((LinkItem) marks.items.get(0)).value)].end);
		assertTrue(((LinkItem) marks.items.get(1)).text.startsWith(firstLine));
		// Opening the older bookmark must return to the same viewer at its offset.
		marks.select(1);
		Emulator.key(KeyMap.keyFire);
		Emulator.settle();
		assertEquals(v, Emulator.top());
		assertEquals(first, top(v));
		Emulator.menu(Strings.get("Bookmark"), Strings.get("Management"));
		marks = (BookmarkScreen) Emulator.top();
		// Delete removes the focused first item, the newer bookmark, leaving the one at first;
		// Empty then clears the list.
		Emulator.menu(Strings.get("Delete"));
		assertEquals(1, marks.items.size);
		assertEquals(first, marks.entries[Integer.parseInt(((LinkItem) marks.items.get(0)).value)].end);
		Emulator.menu(Strings.get("Empty"));
		assertEquals(0, marks.items.size);
		Emulator.key(KeyMap.keySoftRight);
		v.release();
	}

	@Test
	public void jumpToHalfLandsOnACharacterInEveryEncoding() throws Exception {
		final String[] names = { "gb.txt", "u8.txt", "u16.txt" };
		final String[] charsets = { "GB2312", "UTF-8", "UTF-16LE" };
		// The UTF files start with a byte order mark, which counts in the byte length the jump
		// works on.
		Emulator.file("tools/u8.txt", ("\ufeff" + text).getBytes("UTF-8"));
		Emulator.file("tools/u16.txt", ("\ufeff" + text).getBytes("UTF-16LE"));
		for (int n = 0; n < names.length; n++) {
			final byte[] bytes = (n == 0 ? text : "\ufeff" + text).getBytes(charsets[n]);
			final TextViewer v = TextReadingTest.open("tools", names[n]);
			Emulator.key('7');
			final JumpDialog jump = (JumpDialog) Emulator.top();
			// Ten up steps and six down steps, then up, left and right, must leave the dialog at
			// 50%, which is checked through its title.
			for (int i = 0; i < 16; i++) {
				Emulator.key(i < 10 ? KeyMap.keyUp : KeyMap.keyDown);
			}
			Emulator.key(KeyMap.keyUp);
			Emulator.key(KeyMap.keyLeft);
			Emulator.key(KeyMap.keyRight);
			assertTrue(jump.title.endsWith(" 50%"));
			Emulator.key(KeyMap.keyFire);
			Emulator.settle();
			final int at = top(v);
			// The jump must land from 2 bytes before the midpoint to under 80 bytes after it; for
			// example, a 20000-byte file allows 9998 to 10079.
			assertTrue(names[n] + " " + at, at >= bytes.length / 2 - 2 && at < bytes.length / 2 + 80);
			// Decoding from the landing offset must begin with the top line's text, which fails if
			// the offset splits a character.
			final String rest = new String(bytes, at, bytes.length - at, charsets[n]);
			assertTrue(names[n], rest.startsWith(v.items[v.cursor].text));
			v.release();
		}
	}

	@Test
	public void searchFindsNextHitsAcrossChunksFoldsCaseAndKeepsThePlaceOnAMiss() throws Exception {
		final TextViewer v = TextReadingTest.open("tools", "gb.txt");
		Emulator.key('9');
		final SearchPanel search = (SearchPanel) Emulator.top();
		search.searchField.text = "line 250.";
		Emulator.key(KeyMap.keySoftLeft);
		Emulator.settle();
		final int hit = top(v);
		assertEquals(at("line 250.", 0), hit);
		// The first hit lies beyond one buffer of bytes, so the search has to read past the first
		// chunk.
		assertTrue(hit > ViewerBase.bufferSize);
		search.searchField.text = "text line 25";
		Emulator.key(KeyMap.keySoftLeft);
		Emulator.settle();
		Emulator.key(KeyMap.keySoftLeft);
		Emulator.settle();
		final int next = top(v);
		assertEquals(at("text line 25", at("text line 25", hit) + 1), next);
		// A miss with case-sensitive matching, and later an empty query, must both report Not
		// Found and leave the top line where it was.
		search.searchField.text = "ascii TEXT line 3.";
		Emulator.key(KeyMap.keySoftLeft);
		Emulator.settle();
		assertEquals(Strings.get("Not Found"), v.statusText);
		assertEquals(next, top(v));
		// statusText is cleared so that the next Not Found can only come from the empty query.
		v.statusText = "";
		search.searchField.text = "";
		Emulator.key(KeyMap.keySoftLeft);
		Emulator.settle();
		assertEquals(Strings.get("Not Found"), v.statusText);
		assertEquals(next, top(v));
		search.searchField.text = "ascii TEXT line 3.";
		search.select(1);
		Emulator.key(KeyMap.keyFire);
		search.select(2);
		Emulator.key(KeyMap.keyFire);
		assertTrue(search.fromStartOption.checked && !search.caseSensitiveOption.checked);
		Emulator.key(KeyMap.keySoftLeft);
		Emulator.settle();
		assertEquals(at("ASCII text line 3.", 0), top(v));
		Emulator.key(KeyMap.keySoftRight);
		v.release();
	}

	/** the line at the top, as the next paint takes it */
	private static int scrolled(final TextViewer v) {
		// Painting failures are rethrown unchecked so this helper fits the BooleanSupplier that
		// waitUntil takes.
		try {
			Emulator.paint();
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
		return top(v);
	}

	@Test
	public void autoScrollStartsFromMenuAndKey3ChangesSpeedAndStops() throws Exception {
		final TextViewer v = TextReadingTest.open("tools", "gb.txt");
		Settings.lineScroll = 2;
		Emulator.menu(Strings.get("Scroll"), Strings.get("by Line"));
		Emulator.waitUntil("scrolled by lines", () -> scrolled(v) > 1);
		// While scrolling, up and down change lineScroll by one: from 2 up to 3, then down twice
		// to 1; left then stops the scrolling.
		Emulator.key(KeyMap.keyUp);
		assertEquals(3, Settings.lineScroll);
		Emulator.key(KeyMap.keyDown);
		Emulator.key(KeyMap.keyDown);
		assertEquals(1, Settings.lineScroll);
		Emulator.key(KeyMap.keyLeft);
		Emulator.settle();
		final int stopped = scrolled(v);
		// An unchanged top line after 300 ms confirms that the scrolling has stopped.
		Thread.sleep(300);
		assertEquals(stopped, scrolled(v));
		Settings.pixelScroll = 1;
		// Key 3 starts scrolling by pixels, and the top line must move past the stopped position.
		Emulator.key('3');
		Emulator.waitUntil("scrolled by pixels", () -> scrolled(v) > stopped);
		Emulator.key(KeyMap.keyRight);
		v.release();
	}

	@Test
	public void colourPickerAppliesAColourAndKey0InvertsAndRestores() throws Exception {
		final TextViewer v = TextReadingTest.open("tools", "gb.txt");
		final int background = Settings.backgroundColor;
		Emulator.menu(Strings.get("Others"), Strings.get("Color"), Strings.get("Background Color"));
		final ColorPicker picker = (ColorPicker) Emulator.top();
		picker.select(0);
		// Left on the first row lowers the background by 0x110000, which is 0x11 off the top byte
		// of the 0xRRGGBB value.
		Emulator.key(KeyMap.keyLeft);
		Emulator.key(KeyMap.keySoftLeft);
		assertEquals(background - 0x110000, Settings.backgroundColor);
		final int[] before = { Settings.foregroundColor, Settings.foregroundColor2, Settings.backgroundColor,
				Settings.underlineColor, Settings.indicatorColor };
		// Key 0 inverts each colour as 0xffffff minus it, so 0x202020 becomes 0xdfdfdf; a second
		// press must give back all five colours exactly.
		Emulator.key('0');
		assertEquals(0xffffff - before[2], Settings.backgroundColor);
		assertEquals(0xffffff - before[4], Settings.indicatorColor);
		Emulator.key('0');
		final int[] after = { Settings.foregroundColor, Settings.foregroundColor2, Settings.backgroundColor,
				Settings.underlineColor, Settings.indicatorColor };
		for (int i = 0; i < before.length; i++) {
			assertEquals(before[i], after[i]);
		}
		// The background is set back by hand because the picker changed it.
		Settings.backgroundColor = background;
		v.release();
	}

	@Test
	public void fontProfileAndBacklightEntriesOfOthers() throws Exception {
		// The added profile comes last in profileNames, which is the order the Preference menu
		// lists.
		Settings.addProfile("Night");
		final String[] profiles = Settings.profileNames();
		final TextViewer v = TextReadingTest.open("tools", "gb.txt");
		Emulator.key(KeyMap.keyRight);
		final int at = top(v);
		Emulator.menu(Strings.get("Others"), Strings.get("Font"), Strings.get("Large Font"));
		assertEquals(3, Settings.fontSize);
		// After the font change, the line on top must still contain the old top offset.
		assertTrue(top(v) <= at && at < top(v) + v.items[v.cursor].length);
		final int large = v.linesPerPage;
		Emulator.menu(Strings.get("Others"), Strings.get("Font"), Strings.get("Medium Font"));
		final int medium = v.linesPerPage;
		Emulator.menu(Strings.get("Others"), Strings.get("Font"), Strings.get("Small Font"));
		// Smaller fonts fit more lines, so the small font gives more lines per page than the
		// medium, and the medium more than the large.
		assertTrue(v.linesPerPage > medium && medium > large);
		Emulator.menu(Strings.get("Others"), Strings.get("Preference"), profiles[profiles.length - 1]);
		assertEquals(profiles.length - 1, Settings.profileIndex);
		assertEquals("Night", Settings.profileName);
		final boolean flash = Settings.flashBacklight;
		// The backlight entry's label is read first, because picking it changes both the setting
		// and the label.
		final String label = v.flashBacklightItem.label;
		Emulator.menu(Strings.get("Others"), label);
		assertTrue(Settings.flashBacklight != flash);
		assertTrue(!label.equals(v.flashBacklightItem.label));
		// Profile 0 is selected before the added profile is deleted, which leaves the settings as
		// they were.
		Settings.selectProfile(0);
		Settings.deleteProfile(profiles.length - 1);
		v.release();
	}

	@Test
	public void deleteBrOfReaderSetupDrawsTraditionalChinese() throws Exception {
		final TextViewer v = TextReadingTest.open("tools", "gb.txt");
		Emulator.menu(Strings.get("Close"));
		Emulator.menu(Strings.get("Setup"), Strings.get("Reader"));
		final ReaderSettings setup = (ReaderSettings) Emulator.top();
		// deleteBrOption is found by identity among the screen's items; fire toggles it and the
		// left soft key applies it.
		for (int i = 0; i < setup.items.size; i++) {
			if (setup.items.get(i) == setup.deleteBrOption) {
				setup.select(i);
			}
		}
		Emulator.key(KeyMap.keyFire);
		Emulator.key(KeyMap.keySoftLeft);
		// Turning the same option on also switches the renderer to traditional characters.
		assertTrue(Settings.deleteBr && TextRenderer.useTraditional);
		Emulator.menu(Strings.get("Open"));
		Emulator.menu(Strings.get("Close"));
		final TextViewer again = TextReadingTest.open("tools", "gb.txt");
		Emulator.paint();
		// Both flags are cleared so that later tests draw text as before.
		TextRenderer.useTraditional = Settings.deleteBr = false;
		again.release();
	}
}
