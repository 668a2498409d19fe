/*
 * Shows general options preloaded from Settings and writes them back only when Save is chosen.
 * handleAction copies every control into Settings, clamps sensitivity to 10 to 600, stores
 * rotation as an index, persists with Settings.save and pops the screen. Close pops without
 * writing anything.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * GeneralSettings.java - General setting screen.
 * Provides UI for configuring: access password, file list options,
 * garbage collection, memory display, sensitivity and screen rotation.
 */
public final class GeneralSettings extends BaseScreen {

	public ChoiceMenu optionGroup;

	public GeneralSettings() {
		optionGroup = new ChoiceMenu(false);
		setTitle(Strings.get("Setup"));

		ItemList base = new ItemList();
		base.add(new TextItem(Strings.get("Access Password")));
		passwordField.text = Settings.password;
		// constraints holds a TextField constraint that InputTextBox passes to the system
		// TextBox, so PASSWORD masks the typed text.
		passwordField.constraints = TextField.PASSWORD;
		base.add(passwordField);
		addItem(base);

		recycleOption = new CheckItem(Strings.get("Enable") + Strings.get("List Recycle"), Settings.listRecycle);
		optionGroup.appendItem(recycleOption);

		hiddenUnknownOption = new CheckItem(Strings.get("Hidden Unknow File"), Settings.hiddenUnknown);
		optionGroup.appendItem(hiddenUnknownOption);

		openLastOption = new CheckItem(Strings.get("Open Last File"), Settings.openLast);
		optionGroup.appendItem(openLastOption);

		showHiddenOption = new CheckItem(Strings.get("Show Hidden File"), Settings.showHidden);
		optionGroup.appendItem(showHiddenOption);

		enableGcOption = new CheckItem(Strings.get("enable gc"), Settings.enableGc);
		optionGroup.appendItem(enableGcOption);

		showMemoryOption = new CheckItem(Strings.get("Show Memory"), Settings.showMemory);
		optionGroup.appendItem(showMemoryOption);
		addItem(optionGroup);

		ItemList buttonBase = new ItemList();
		buttonBase.add(new TextItem(Strings.get("Sensitivity") + "(10~600)", true));
		buttonBase.add(sensitivityField);
		// Settings.rotation stores the index 0 to 3, not the degrees; index 2 means 180.
		rotationChoice = new ChoiceItem(new String[] { "0", "90", "180", "270" });
		rotationChoice.setSelectedIndex(Settings.rotation);
		buttonBase.add(new SeparatorItem());
		buttonBase.add(new TextItem(Strings.get("Rotate Screen"), true));
		buttonBase.add(rotationChoice);
		addItem(buttonBase);

		setCommand(new Command(Strings.get("Save"), Command.OK, 1));
		setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
	}

	public final void handleAction(Command cmd, Screen displayable) {
		String label = cmd.getLabel();
		if (label.equals(Strings.get("Save"))) {
			try {

				// Non-numeric or empty text throws here, before any other setting is written; the
				// outer catch then shows the error and the screen stays open.
				Settings.sensitivity = Integer.parseInt(sensitivityField.text);
				Settings.password = passwordField.text;
				Settings.dirtyFlag = false;
				Settings.listRecycle = recycleOption.checked;
				Settings.hiddenUnknown = hiddenUnknownOption.checked;
				Settings.openLast = openLastOption.checked;
				Settings.showHidden = showHiddenOption.checked;
				Settings.enableGc = enableGcOption.checked;
				Settings.showMemory = showMemoryOption.checked;
				// By this point the same text has already parsed once. The clamp keeps the stated
				// range: 5 becomes 10 and 900 becomes 600.
				int mq;
				try {
					mq = Integer.parseInt(sensitivityField.text);
					mq = mq < 10 ? 10 : mq;
					mq = mq > 600 ? 600 : mq;

				} catch (Exception ex) {
					mq = 150;
				}
				Settings.sensitivity = mq;

				// The chooser index is stored directly as a byte.
				Settings.rotation = (byte) rotationChoice.selectedIndex;

				// Settings are persisted before the screen is popped, so a failing save leaves the
				// form open and shows its message.
				Settings.save();
				BaseScreen.canvas.popScreen();
			} catch (Exception e) {
				showMessage(e.toString());
				return;
			}
		} else {
			if (label.equals(Strings.get("Close"))) {
				BaseScreen.canvas.popScreen();
			}
		}

	}

	public InputField passwordField = new InputField();

	public CheckItem recycleOption;

	public CheckItem hiddenUnknownOption;

	public CheckItem openLastOption;

	public CheckItem showHiddenOption;

	public CheckItem enableGcOption;

	public CheckItem showMemoryOption;

	/**
	 * The initialiser runs at construction, so the field shows Settings.sensitivity as it is when
	 * the screen is built, limited to numeric input.
	 */
	public InputField sensitivityField = new InputField(10, "" + Settings.sensitivity, TextField.NUMERIC);

	public ChoiceItem rotationChoice;

}
