/*
 * Drives the settings screens as a user would, through home menu paths, key presses and the
 * phone's text box, then checks the static fields of Settings and related classes. The helpers
 * focus an item by identity and press fire. For text fields they also fill the text box and
 * confirm or cancel it, then wait until the reader canvas is back before the next step. Settings
 * are static state shared by all tests, so tests that change them set them back at their end, and
 * every test returns home afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@After
	public void home() throws Exception {
		Emulator.home();
	}

	/** focuses item and types text into it through the phone's text box, as a user would */
	private static void type(final BaseScreen s, final InputField item, final String text, final boolean ok)
			throws Exception {
		focus(s, item);
		Emulator.key(KeyMap.keyFire);
		// Fire on a focused text field opens the text box, and waiting for it keeps setString from
		// running before the box exists.
		final InputTextBox box = (InputTextBox) Emulator.waitFor(InputTextBox.class);
		box.setString(text);
		// The command type decides the outcome: OK stores the text in the field, while BACK leaves
		// the field's previous text.
		Emulator.command(box, new Command(ok ? "确定" : "取消", ok ? Command.OK : Command.BACK, 1));
		// The next key must reach the settings screen, so the helper returns only once the canvas
		// is on top again.
		Emulator.waitFor(ReaderCanvas.class);
	}

	private static void focus(final BaseScreen s, final Object item) {
		// Items are matched by identity, and an item not in the screen's list fails the test.
		for (int i = 0; i < s.items.size; i++) {
			if (s.items.get(i) == item) {
				s.select(i);
				return;
			}
		}
		throw new AssertionError("not focusable");
	}

	private static void choose(final BaseScreen s, final Object item) throws Exception {
		focus(s, item);
		Emulator.key(KeyMap.keyFire);
	}

	@Test
	public void profilesAreAddedEditedChosenAndDeletedButNeverTheLast() throws Exception {
		Emulator.menu(Strings.get("Setup"), Strings.get("Preference"));
		final ProfileListScreen list = (ProfileListScreen) Emulator.top();
		Emulator.menu(Strings.get("New"));
		final NewFileForm form = (NewFileForm) Emulator.top();
		type(form, form.nameField, "Night", true);
		// A cancelled box keeps the name typed before.
		type(form, form.nameField, "dropped", false);
		assertEquals("Night", form.nameField.text);
		// The left soft key confirms the form and adds the profile to the list.
		Emulator.key(KeyMap.keySoftLeft);
		assertEquals(2, list.profileList.children.size);
		list.select(1);
		Emulator.menu(Strings.get("Edit"));
		final SettingsScreen edit = (SettingsScreen) Emulator.top();
		choose(edit, edit.themeChoice.children.get(3));
		choose(edit, edit.fontChoice.children.get(2));
		// 15 is over the range and is stored as 10, as asserted below.
		type(edit, edit.linePaddingField, "15", true);
		// An empty value falls back to 1.
		type(edit, edit.pixelScrollField, "", true);
		// Colours are typed as six hex digits, read here as 0x102030.
		type(edit, edit.backgroundColorField, "102030", true);
		choose(edit, edit.underlineChoice.children.get(2));
		Emulator.key(KeyMap.keySoftLeft);
		assertEquals(list, Emulator.top());
		// Editing profile 1 saves it without making it the active profile.
		assertEquals(0, Settings.profileIndex);
		// selectProfile loads that profile's values into the Settings fields. fontChoice entry 2
		// gives fontSize 3, and underline entry 2 sets both underline flags.
		Settings.selectProfile(1);
		assertEquals(Colors.themes[3], Settings.theme);
		assertEquals(3, Settings.fontSize);
		assertEquals(10, Settings.linePadding);
		assertEquals(1, Settings.pixelScroll);
		assertEquals(0x102030, Settings.backgroundColor);
		assertTrue(Settings.underline && Settings.underlineDotted);
		Settings.selectProfile(0);
		final String theme = Settings.theme;
		list.select(1);
		Emulator.menu(Strings.get("Edit"));
		assertEquals("10", ((SettingsScreen) Emulator.top()).linePaddingField.text);
		// The right soft key leaves the edit screen without touching the active profile or its
		// theme.
		Emulator.key(KeyMap.keySoftRight);
		assertEquals(0, Settings.profileIndex);
		assertEquals(theme, Settings.theme);
		// Choosing an entry activates that profile and applies its theme at once, which the
		// changed title background shows.
		choose(list, list.profileList.children.get(0));
		final int title = Colors.titleBackground;
		choose(list, list.profileList.children.get(1));
		assertEquals(1, Settings.profileIndex);
		assertEquals(Colors.themes[3], Settings.theme);
		assertTrue(title != Colors.titleBackground);
		list.select(0);
		Emulator.menu(Strings.get("Load"));
		assertEquals(1, Settings.profileIndex);
		choose(list, list.profileList.children.get(0));
		assertEquals(0, Settings.profileIndex);
		list.select(1);
		// Deleting profile 1 leaves one profile. A second delete is refused and explained in the
		// status line.
		Emulator.menu(Strings.get("Delete"));
		assertEquals(1, list.profileList.children.size);
		Emulator.menu(Strings.get("Delete"));
		assertEquals(1, list.profileList.children.size);
		assertEquals(Strings.get("Can't Delete All") + Strings.get("Profile"), list.statusText);
		Emulator.key(KeyMap.keySoftRight);
	}

	@Test
	public void colourSettingsLoadTheChosenColourStepItAndDischargeIt() throws Exception {
		final int background = Settings.backgroundColor;
		final int foreground = Settings.foregroundColor;
		Emulator.menu(Strings.get("Setup"), Strings.get("Color"));
		final ColorSettings colors = (ColorSettings) Emulator.top();
		// Two steps right on the colour choice select the background colour, and the sliders then
		// show its channels, here the green byte.
		focus(colors, colors.colorChoice);
		Emulator.key(KeyMap.keyRight);
		Emulator.key(KeyMap.keyRight);
		assertEquals(background >> 8 & 0xff, colors.greenSlider.position);
		// keyLeft on child 1 of the red slider lowers red by 0x11, not below 0, and writes the new
		// colour into Settings at once; a red of 0x05 becomes 0.
		focus(colors, colors.redSlider.children.get(1));
		Emulator.key(KeyMap.keyLeft);
		assertEquals(Math.max((background >> 16) - 0x11, 0) << 16 | background & 0xffff, Settings.backgroundColor);
		// The left soft key discards the change here: both colours are back where they started,
		// and the red slider shows the old red.
		Emulator.key(KeyMap.keySoftLeft);
		assertEquals(background, Settings.backgroundColor);
		assertEquals(foreground, Settings.foregroundColor);
		assertEquals(background >> 16, colors.redSlider.position);
		Emulator.key(KeyMap.keySoftRight);
	}

	@Test
	public void readerSettingsAreSavedWithTheirFallbacksAndTakeEffect() throws Exception {
		Emulator.menu(Strings.get("Setup"), Strings.get("Reader"));
		final ReaderSettings reader = (ReaderSettings) Emulator.top();
		focus(reader, reader.bufferSlider.children.get(1));
		// keyRight grows the buffer by 1024 from 4096.
		Emulator.key(KeyMap.keyRight);
		choose(reader, reader.showPercentOption);
		// Text that is not a number is stored as 0, and 150 is capped at 100.
		type(reader, reader.autoShutdownField, "abc", true);
		type(reader, reader.levelField, "150", true);
		choose(reader, reader.indicatorGroup.children.get(3));
		type(reader, reader.paddingFields[0], "5", true);
		// With these padding inputs pagePadding is stored as 0, so the viewer's text starts at x
		// 0.
		type(reader, reader.paddingFields[1], "", true);
		Emulator.key(KeyMap.keySoftLeft);
		assertEquals(4096 + 1024, ViewerBase.bufferSize);
		assertTrue(!Settings.showPercent);
		assertEquals(0L, Settings.autoShutdownMs);
		assertEquals(100, Settings.backlightLevel);
		assertEquals(3, Settings.indicatorType);
		assertEquals(0, Settings.pagePadding);
		Emulator.file("set/a.txt", "text".getBytes());
		final TextViewer v = (TextViewer) Emulator.open("set", "a.txt");
		assertEquals(0, v.contentX);
		// With the percentage off, the status line ends in an hh:mm:ss clock and has no '%'.
		Emulator.waitUntil("the clock shows", () -> v.statusText.matches(".*\\d\\d:\\d\\d:\\d\\d"));
		assertTrue(v.statusText.indexOf('%') < 0);
		Emulator.menu(Strings.get("Close"));
		// Static values are set back for the other tests.
		ViewerBase.bufferSize = 4096;
		Settings.showPercent = true;
	}

	@Test
	public void systemSettingsClampTheSensitivityRefuseTextAndTurnTheScreen() throws Exception {
		Emulator.menu(Strings.get("Setup"), Strings.get("System"));
		GeneralSettings system = (GeneralSettings) Emulator.top();
		// An empty sensitivity is refused: the left soft key keeps the screen open and shows a
		// message.
		type(system, system.sensitivityField, "", true);
		Emulator.key(KeyMap.keySoftLeft);
		assertEquals(system, Emulator.top());
		assertTrue(system.statusText.length() > 0);
		// 5 is raised to the minimum of 10.
		type(system, system.sensitivityField, "5", true);
		type(system, system.passwordField, "secret", true);
		choose(system, system.showHiddenOption);
		focus(system, system.rotationChoice);
		// One step right sets rotation 1. This swaps the canvas sides, so its width becomes
		// baseHeight and keyUp is read as keyLeft.
		Emulator.key(KeyMap.keyRight);
		Emulator.key(KeyMap.keySoftLeft);
		assertTrue(!(Emulator.top() instanceof GeneralSettings));
		assertEquals(10, Settings.sensitivity);
		assertEquals("secret", Settings.password);
		assertTrue(Settings.showHidden);
		assertEquals(1, Settings.rotation);
		assertEquals(ReaderCanvas.baseHeight, BaseScreen.canvas.getWidth());
		assertEquals(ReaderCanvas.baseHeight, Emulator.top().width);
		assertEquals(KeyMap.keyLeft, KeyMap.mapKey(KeyMap.keyUp));
		Emulator.key(KeyMap.keySoftLeft);
		final BaseScreen menu = Emulator.top();
		// A menu opened on the turned screen lies within the canvas height.
		assertTrue(menu.posY >= 0 && menu.posY + menu.height <= BaseScreen.canvas.getHeight());
		Emulator.paint();
		// Rotation and hidden files are set back, and the screen is laid out again for later
		// tests.
		Settings.rotation = 0;
		Settings.showHidden = false;
		Emulator.top().layout();
	}

	@Test
	public void settingsAndProfilesRoundTripThroughTheRecordStore() throws Exception {
		Settings.addProfile("Stored");
		Settings.language = "ru.rc";
		Settings.lastPath = "c/x/";
		Settings.autoShutdownMs = 120000L;
		// Values changed between save and load are overwritten by the stored ones, which shows
		// they went through the record store.
		Settings.save();
		Settings.language = "en.rc";
		Settings.lastPath = "";
		Settings.autoShutdownMs = 0;
		Settings.load();
		final String[] names = Settings.profileNames();
		assertEquals("Stored", names[names.length - 1]);
		assertEquals("ru.rc", Settings.language);
		assertEquals("c/x/", Settings.lastPath);
		assertEquals(120000L, Settings.autoShutdownMs);
		// The added profile is deleted and the defaults saved again, so the store is left as other
		// tests expect.
		Settings.deleteProfile(names.length - 1);
		Settings.language = "en.rc";
		Settings.autoShutdownMs = 0;
		Settings.save();
	}
}
