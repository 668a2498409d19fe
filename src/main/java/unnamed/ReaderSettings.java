/*
 * Shows reader options preloaded from Settings and ViewerBase.bufferSize and writes them back when
 * Save is chosen. On Save, each numeric field that fails to parse falls back to a fixed default
 * instead of aborting, then Settings.save persists everything and the screen pops. The backlight
 * level field is built and read only when Platform.isDeviceControlAvailable is true.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * ReaderSettings.java - Reader-specific setting screen.
 * Provides options for buffer size, delete BR tags, percent display,
 * backlight flashing and level, auto-shutdown, page indicator type,
 * page padding and history canvas.
 */
public final class ReaderSettings extends BaseScreen {

	public ReaderSettings() {
		setTitle(Strings.get("Reader") + Strings.get("Setup"));

		ItemList opt = new ItemList();
		opt.add(new TextItem(Strings.get("Reader") + Strings.get("Buffer") + "(for test)"));
		addItem(opt);

		// The buffer slider runs from 1 KB to 16 KB, starting at the current size, with 1 KB small
		// steps and 4 KB big steps.
		bufferSlider.setRange(1024, 16384, ViewerBase.bufferSize);
		bufferSlider.smallStep = 1024;
		bufferSlider.bigStep = 4096;
		addItem(bufferSlider);

		deleteBrOption = new CheckItem(Strings.get("Delete BR"), Settings.deleteBr);
		optionsGroup.appendItem(deleteBrOption);
		// Created but not added to the group, so it is never shown
		smartBreakOption = new CheckItem(Strings.get("Smart BreakLine"), Settings.smartBreak);
		showPercentOption = new CheckItem(Strings.get("Show Percent"), Settings.showPercent);
		optionsGroup.appendItem(showPercentOption);
		flashBacklightOption = new CheckItem(Strings.get("Flash BackLight"), Settings.flashBacklight);
		optionsGroup.appendItem(flashBacklightOption);
		showHistoryOption = new CheckItem(Strings.get("Show History"), Settings.showHistory);
		optionsGroup.appendItem(showHistoryOption);
		addItem(optionsGroup);

		ItemList shutOpt = new ItemList();
		// Only show backlight level when device control is available
		if (Platform.isDeviceControlAvailable()) {
			shutOpt.add(new TextItem(Strings.get("Level:") + "(0~100)", true));
			levelField.constraints = TextField.NUMERIC;
			levelField.text = "" + Settings.backlightLevel;
			shutOpt.add(levelField);
			shutOpt.add(new SeparatorItem());
		}
		shutOpt.add(new TextItem(Strings.get("Auto Shutdown") + "(>=0)", true));
		// The timeout is stored in milliseconds but edited in minutes; 300000 ms shows as 5, and
		// any remainder is dropped by integer division.
		autoShutdownField = new InputField(10, "" + Settings.autoShutdownMs / 60000L);
		shutOpt.add(autoShutdownField);
		shutOpt.add(new SeparatorItem());
		shutOpt.add(new TextItem(Strings.get("Reader") + Strings.get("Indicator")));
		addItem(shutOpt);
		// Each entry is checked when its position equals Settings.indicatorType, so the order
		// Disable, Up, Down, Left, Right must stay matched to the values 0 to 4.
		indicatorGroup.appendItem(new CheckItem(Strings.get("Disable"), Settings.indicatorType == 0));
		indicatorGroup.appendItem(new CheckItem(Strings.get("Up"), Settings.indicatorType == 1));
		indicatorGroup.appendItem(new CheckItem(Strings.get("Down"), Settings.indicatorType == 2));
		indicatorGroup.appendItem(new CheckItem(Strings.get("Left"), Settings.indicatorType == 3));
		indicatorGroup.appendItem(new CheckItem(Strings.get("Right"), Settings.indicatorType == 4));
		addItem(indicatorGroup);

		ItemList padOpt = new ItemList();
		padOpt.add(new TextItem(Strings.get("Page Padding"), true));
		paddingFields[0] = new InputField();
		// pagePadding packs the left padding in bits 8 to 15 and the right in bits 0 to 7; 0x0A05
		// shows left 10 and right 5.
		paddingFields[0].text = "" + (Settings.pagePadding >> 8 & 0xFF);
		paddingFields[0].constraints = TextField.NUMERIC;
		padOpt.add(new TextItem(Strings.get("Left")));
		padOpt.add(paddingFields[0]);
		paddingFields[1] = new InputField();
		paddingFields[1].text = "" + (Settings.pagePadding & 0xFF);
		paddingFields[1].constraints = TextField.NUMERIC;
		padOpt.add(new TextItem(Strings.get("Right")));
		padOpt.add(paddingFields[1]);
		addItem(padOpt);

		setCommand(new Command(Strings.get("Save"), Command.OK, 1));
		setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
	}

	public final void handleAction(Command cmd, Screen displayable) {
		String label = cmd.getLabel();
		if (label.equals(Strings.get("Save"))) {
			// The new buffer size takes effect at once in the shared static field.
			ViewerBase.bufferSize = bufferSlider.position;
			Settings.deleteBr = deleteBrOption.checked;
			TextRenderer.useTraditional = Settings.deleteBr;
			Settings.smartBreak = smartBreakOption.checked;
			Settings.showPercent = showPercentOption.checked;
			try {

				int minutes = Integer.parseInt(autoShutdownField.text);
				// Keeping the low 16 bits makes the minutes 0 to 65535; 70000 becomes 4464 and -1
				// becomes 65535. Text that is not a number turns auto-shutdown off (0).
				minutes &= 0xFFFF;
				Settings.autoShutdownMs = minutes * 60000L;
			} catch (Exception e) {
				Settings.autoShutdownMs = 0L;
			}
			try {
				// If the selected index cannot be read, the indicator falls back to type 4.
				Settings.indicatorType = (byte) indicatorGroup.selectedIndex();
			} catch (Exception e) {
				Settings.indicatorType = 4;
			}
			if (Platform.isDeviceControlAvailable()) {
				try {
					// The level is clamped to 0 to 100, so 150 becomes 100; text that is not a
					// number also gives 100.
					int lvl = Integer.parseInt(levelField.text);
					lvl = lvl > 100 ? 100 : lvl;
					lvl = lvl < 0 ? 0 : lvl;
					Settings.backlightLevel = (byte) lvl;
				} catch (Exception e) {
					Settings.backlightLevel = 100;
				}
			}
			try {
				// Each side is cut to 8 bits, so 300 becomes 44. If either field fails to parse,
				// both paddings reset to 0.
				Settings.pagePadding = (Integer.parseInt(paddingFields[0].text) & 0xFF) << 8
						| Integer.parseInt(paddingFields[1].text) & 0xFF;
			} catch (Exception e) {
				Settings.pagePadding = 0;
			}
			Settings.flashBacklight = flashBacklightOption.checked;
			Settings.showHistory = showHistoryOption.checked;
			Settings.save();
			BaseScreen.canvas.popScreen();
		} else {
			if (label.equals(Strings.get("Close"))) {
				BaseScreen.canvas.popScreen();
			}
		}
	}

	public ChoiceMenu optionsGroup = new ChoiceMenu(false);

	public CheckItem deleteBrOption;

	public CheckItem smartBreakOption;

	public CheckItem showPercentOption;

	public CheckItem flashBacklightOption;

	public CheckItem showHistoryOption;

	public InputField autoShutdownField;

	public SliderItem bufferSlider = new SliderItem();

	public ChoiceMenu indicatorGroup = new ChoiceMenu(true);

	public InputField[] paddingFields = new InputField[2];

	public InputField levelField = new InputField();

}
