/*
 * Checks the first screen after start, then walks every home menu path: it asserts which screen
 * class each path opens, paints it, and closes it back to home.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void homeScreenComesUpWithVersionClockAndMenu() throws Exception {
		final BaseScreen home = Emulator.top();
		assertTrue(home instanceof HomeScreen);
		assertTrue(home.title.endsWith("1.0.0"));
		assertEquals(Strings.get("Menu"), home.leftTarget.getLabel());
		home.isDirty();
		// After isDirty the status text holds the clock as hh:mm:ss.
		assertTrue(home.statusText.matches("\\d\\d:\\d\\d:\\d\\d"));
		Emulator.paint();
	}

	@Test
	public void everyHomeMenuEntryOpensItsScreenAndClosesAgain() throws Exception {
		// Each row holds the expected screen class followed by the label keys of its menu path,
		// which are translated through Strings.get.
		final Object[][] entries = { { HistoryScreen.class, "History" }, { FileBrowser.class, "Open" },
				{ ProfileListScreen.class, "Setup", "Preference" }, { ColorSettings.class, "Setup", "Color" },
				{ ReaderSettings.class, "Setup", "Reader" }, { GeneralSettings.class, "Setup", "System" },
				{ SearchScreen.class, "Search" }, { HelpReader.class, "Help" }, { AboutScreen.class, "About" } };
		for (int i = 0; i < entries.length; i++) {
			final String[] labels = new String[entries[i].length - 1];
			for (int j = 0; j < labels.length; j++) {
				labels[j] = Strings.get((String) entries[i][j + 1]);
			}
			Emulator.menu(labels);
			final BaseScreen screen = Emulator.top();
			assertEquals(entries[i][0], screen.getClass());
			Emulator.paint();
			// Screens with a right soft command close with it, and the others close with the left
			// one.
			Emulator.key(screen.rightTarget != null ? KeyMap.keySoftRight : KeyMap.keySoftLeft);
			assertTrue(labels[labels.length - 1], Emulator.top() instanceof HomeScreen);
		}
	}
}
