/*
 * Exercises the home screen and its menus through the emulator: the history section and history
 * list, help and about, language switching, file search, key maps with rotation, and opening the
 * last book. Helpers turn a screen's focusable items into a "|"-joined caption string and select
 * an item by caption, and the tests assert on these strings. Each test ends with Emulator.home,
 * and several settings a test changes are set back before it ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class HomeTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@After
	public void cleanUp() throws Exception {
		Emulator.home();
	}

	private static HomeScreen home() throws Exception {
		// The right soft key is pressed until the home screen is on top, closing whatever lies
		// above it.
		while (!(Emulator.top() instanceof HomeScreen)) {
			Emulator.key(KeyMap.keySoftRight);
		}
		return (HomeScreen) Emulator.top();
	}

	/** the captions of the focusable items of a screen, in order */
	private static String captions(final BaseScreen s) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.items.size; i++) {
			sb.append(label(s.items.get(i))).append('|');
		}
		return sb.toString();
	}

	/**
	 * A FileItem gives its caption, a CheckItem its value and a TextItem its text; any other item
	 * gives an empty label.
	 */
	private static String label(final Object item) {
		return item instanceof FileItem ? ((FileItem) item).caption
				: item instanceof CheckItem ? ((CheckItem) item).value : item instanceof TextItem ? ((TextItem) item).text : "";
	}

	/**
	 * The first item whose label equals the caption is selected, and a missing caption fails the
	 * test.
	 */
	private static void focus(final BaseScreen s, final String caption) {
		for (int i = 0; i < s.items.size; i++) {
			if (caption.equals(label(s.items.get(i)))) {
				s.select(i);
				return;
			}
		}
		throw new AssertionError("no " + caption);
	}

	private static void read(final String name) throws Exception {
		final TextViewer v = (TextViewer) Emulator.open("hist", name);
		Emulator.key('8');
		Emulator.menu(Strings.get("Close"));
		// fileName is still readable on the viewer kept from opening and must name the book.
		assertTrue(v.fileName.endsWith(name));
	}

	@Test
	public void homeSectionsHistoryAndMenuLabelsFollowTheBooksRead() throws Exception {
		// Before any book is read, the home screen has one combined Reader and Help item and the
		// theme item.
		assertEquals(Strings.get("Reader") + Strings.get("Help") + "|" + Strings.get("Change Theme") + "|", captions(home()));
		final String theme = Settings.theme;
		focus(home(), Strings.get("Change Theme"));
		Emulator.key(KeyMap.keyFire);
		assertTrue(!theme.equals(Settings.theme));
		final StringBuffer lines = new StringBuffer();
		for (int i = 0; i < 40; i++) {
			lines.append("line " + i + "\n");
		}
		final String[] books = { "a.txt", "b.txt", "c.txt", "d.txt" };
		// After four books are read in order, history is newest first; the home screen lists only
		// three of them and adds a More entry.
		for (int i = 0; i < books.length; i++) {
			Emulator.file("hist/" + books[i], lines.toString().getBytes());
			read(books[i]);
		}
		assertEquals("d.txt|c.txt|b.txt|" + Strings.get("More") + "|" + Strings.get("Change Theme") + "|", captions(home()));
		focus(home(), Strings.get("More"));
		Emulator.key(KeyMap.keyFire);
		final HistoryScreen history = (HistoryScreen) Emulator.top();
		assertEquals("d.txt|c.txt|b.txt|a.txt|", captions(history));
		// c.txt at index 1 is locked, and when the menu is opened again its lock entry must read
		// Unlock.
		history.select(1);
		Emulator.menu(Strings.get("Lock"));
		Emulator.key(KeyMap.keyUp);
		Emulator.key(KeyMap.keyDown);
		Emulator.key(KeyMap.keySoftLeft);
		assertEquals(Strings.get("Unlock"), history.lockItem.label);
		Emulator.key(KeyMap.keySoftRight);
		history.select(0);
		// Deleting index 0 removes d.txt; deleting the last item, a.txt, moves the selection to
		// the new last index, 1.
		Emulator.menu(Strings.get("Delete"));
		assertEquals("c.txt|b.txt|a.txt|", captions(history));
		history.select(2);
		Emulator.menu(Strings.get("Delete"));
		assertEquals(1, history.selectedIndex);
		assertEquals("c.txt|b.txt|", captions(history));
		// Empty removes b.txt but keeps the locked c.txt, which stays on the home screen as a
		// locked record.
		Emulator.menu(Strings.get("Empty"));
		assertEquals("c.txt|", captions(history));
		Emulator.key(KeyMap.keySoftRight);
		final HomeScreen home = home();
		assertEquals("c.txt|" + Strings.get("Change Theme") + "|", captions(home));
		assertTrue(((BookRecord) ((FileItem) home.items.get(0)).entry).locked);
		// Opening the locked entry from home shows c.txt at the offset it was left at, not at the
		// start.
		Emulator.key(KeyMap.keyFire);
		final TextViewer v = (TextViewer) Emulator.top();
		assertEquals("c/hist/c.txt", v.fileName);
		assertTrue(v.items[v.cursor].offset > 0);
		Emulator.menu(Strings.get("Close"));
		// With history hidden, the home screen's last list ends with a dictum line that must end
		// in a period; the flag is set back afterwards.
		Settings.showHistory = false;
		home().refresh();
		final ItemList last = (ItemList) home().children.get(home().children.size - 1);
		final String dictum = ((TextItem) last.children.get(last.children.size - 1)).text;
		assertTrue(dictum, new PropertyFile("/dictum.rc").getValue("1").length() > 0 && dictum.endsWith("."));
		Settings.showHistory = true;
	}

	@Test
	public void helpShowsTheReadmeWithRedHeadingsAndScrolls() throws Exception {
		Emulator.menu(Strings.get("Help"));
		final HelpReader help = (HelpReader) Emulator.top();
		// The first help line starts with the '\b' character.
		assertEquals('\b', help.items[0].text.charAt(0));
		Emulator.key(KeyMap.keyDown);
		assertEquals(1, help.cursor);
		Emulator.key(KeyMap.keyRight);
		assertEquals(1 + help.linesPerPage, help.cursor);
		Emulator.key(KeyMap.keyLeft);
		Emulator.key(KeyMap.keyUp);
		assertEquals(0, help.cursor);
		Emulator.key(KeyMap.keySoftLeft);
		Emulator.menu(Strings.get("About"));
		// The About screen's first text item holds AboutScreen.text unchanged.
		assertTrue(((TextItem) ((ItemList) Emulator.top().children.get(0)).children.get(0)).text.equals(AboutScreen.text));
		Emulator.key(KeyMap.keySoftRight);
	}

	@Test
	public void languagesSwitchAtOnceKeepWorkingAndAreStored() throws Exception {
		final String[][] languages = { { "Chinese", "zh.rc" }, { "Chinese_TW", "tw.rc" }, { "Russian", "ru.rc" },
				{ "English", "en.rc" } };
		for (int i = 0; i < languages.length; i++) {
			// Labels are looked up again after each switch, so the menu picks use the language
			// just set.
			Emulator.menu(Strings.get("Language"), Strings.get(languages[i][0]));
			assertEquals(languages[i][1], Settings.language);
			// The home screen's left soft label must come from the new language file at once.
			assertEquals(new PropertyFile("/" + languages[i][1]).getValue("Menu"), home().leftTarget.getLabel());
			Emulator.menu(Strings.get("Setup"), Strings.get("Color"));
			assertTrue(Emulator.top() instanceof ColorSettings);
			Emulator.key(KeyMap.keySoftRight);
			Emulator.menu(Strings.get("History"));
			assertTrue(Emulator.top() instanceof HistoryScreen);
			Emulator.menu(Strings.get("Close"));
			assertTrue(Emulator.top() instanceof HomeScreen);
			// Saving, clearing and loading again proves the language is stored, not only held in
			// memory.
			Settings.save();
			Settings.language = "";
			Settings.load();
			assertEquals(languages[i][1], Settings.language);
		}
	}

	@Test
	public void searchListsTheReadableFilesWhoseNameHoldsTheTextAndOpensOne() throws Exception {
		Emulator.file("s1/My Needle.txt", "found it".getBytes());
		Emulator.file("s1/deep/needles.htm", "<p>x</p>".getBytes());
		Emulator.file("s2/needle.bin", "x".getBytes());
		Emulator.menu(Strings.get("Search"));
		final SearchScreen search = (SearchScreen) Emulator.top();
		// Each query is typed into a freshly opened search dialog and confirmed with the left soft
		// key; only the last, NEEDLE, decides the list checked below.
		final String[] queries = { "", "haystack", "NEEDLE" };
		for (int i = 0; i < queries.length; i++) {
			Emulator.key(KeyMap.keySoftLeft);
			final SearchPanel dialog = (SearchPanel) Emulator.top();
			dialog.searchField.text = queries[i];
			Emulator.key(KeyMap.keySoftLeft);
		}
		final String found = captions(search);
		// The match ignores case, descends into sub-folders and leaves out the .bin file; the two
		// hits may come in either order.
		assertTrue(found, found.equals("My Needle.txt|needles.htm|") || found.equals("needles.htm|My Needle.txt|"));
		focus(search, "My Needle.txt");
		Emulator.key(KeyMap.keyFire);
		assertEquals("found it", ((TextViewer) Emulator.top()).items[0].text);
		Emulator.menu(Strings.get("Close"));
		Emulator.menu(Strings.get("Search"));
		Emulator.key(KeyMap.keySoftLeft);
		((SearchPanel) Emulator.top()).searchField.text = "";
		Emulator.key(KeyMap.keySoftLeft);
		assertEquals(Strings.get("Empty"), Emulator.top().statusText);
		Emulator.key(KeyMap.keySoftLeft);
		((SearchPanel) Emulator.top()).searchField.text = "haystack";
		Emulator.key(KeyMap.keySoftLeft);
		assertEquals(Strings.get("Not Found"), Emulator.top().statusText);
		Emulator.key(KeyMap.keySoftRight);
	}

	@Test
	public void keyMapsLoadForEveryPhoneRotateTheArrowsAndOpenLastFileStartsTheLastBook() throws Exception {
		// Column 1 of each row of the private cfgfiles table names a key map file; loading that
		// file must set keyDown and keyUser2 to the file's values.
		final Field f = KeyMapList.class.getDeclaredField("cfgfiles");
		f.setAccessible(true);
		final String[][] rows = (String[][]) f.get(new KeyMapList());
		for (int i = 0; i < rows.length; i++) {
			final PropertyFile p = new PropertyFile("/keymap/" + rows[i][1]);
			KeyMap.loadKeyMap("/keymap/" + rows[i][1]);
			assertEquals(rows[i][1], Integer.parseInt(p.getProperty("VKEY_DOWN")), KeyMap.keyDown);
			assertEquals(rows[i][1], Integer.parseInt(p.getProperty("VKEY_USER2")), KeyMap.keyUser2);
		}
		Emulator.menu(Strings.get("History"));
		final BaseScreen history = Emulator.top();
		Emulator.key(-60);
		KeyMap.loadKeyMap("/keymap/OTHER.rc");
		Emulator.key(-60);
		// With rotation 1, up acts as left and, with orientation mapping on, key 2 as key 4, while
		// mapKey leaves key 2 alone; rotation 2 turns left into right.
		Settings.rotation = 1;
		assertEquals(KeyMap.keyLeft, KeyMap.mapKey(KeyMap.keyUp));
		assertEquals(KeyMap.key4, KeyMap.mapKeyOrientation(KeyMap.key2, true));
		assertEquals(KeyMap.key2, KeyMap.mapKey(KeyMap.key2));
		Settings.rotation = 2;
		assertEquals(KeyMap.keyRight, KeyMap.mapKey(KeyMap.keyLeft));
		Settings.rotation = 0;
		Emulator.key(KeyMap.keySoftRight);
		// assertNull gives a readable failure when the soft key has not closed the history screen.
		assertNull(Emulator.top() == history ? "not closed" : null);
		Emulator.file("last/l.txt", "last book".getBytes());
		Emulator.open("last", "l.txt");
		Emulator.menu(Strings.get("Close"));
		Emulator.menu(Strings.get("Setup"), Strings.get("System"));
		final GeneralSettings system = (GeneralSettings) Emulator.top();
		// The open-last option is toggled and saved with the left soft key; openLastBook must then
		// reopen the book closed just before.
		focus(system, system.openLastOption.value);
		Emulator.key(KeyMap.keyFire);
		Emulator.key(KeyMap.keySoftLeft);
		assertTrue(Settings.openLast);
		new HomeScreen().openLastBook();
		assertEquals("c/last/l.txt", ((TextViewer) Emulator.top()).fileName);
		Settings.openLast = false;
		Emulator.menu(Strings.get("Close"));
	}
}
