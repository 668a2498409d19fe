package unnamed;

import javax.microedition.lcdui.Command;

/**
 * a screen that lets the user step through the sibling files of a folder and
 * open one of them
 */
public final class FilePickerScreen extends ScrollContainer {

	/** text field displays currently selected siblings file name */
	public LinkItem nameField = new LinkItem("", "");

	public int index = -1;

	public String folder = null;

	/** contains elements of type String */
	public Book siblings = null;

	/** accepted file suffix / types */
	private String[] filters = null;

	/**
	 * creates a file picker to open a sibling file of type filter[n] for the
	 * current folder, starting at the sibling after number noPick
	 */
	public FilePickerScreen(final BaseScreen parentScreen,
			final Book siblingFileList, final int noPick, final String[] types) {
		super(parentScreen);
		filters = types;
		final ItemList content = new ItemList();
		content.add(nameField);
		content.add(new SeparatorItem());
		// With one sibling or none, or none that the filters accept, only an empty text is shown,
		// and there is no Next, Previous or Open.
		String current;
		if (siblingFileList != null && siblingFileList.size > 1) {
			siblings = new Book();
			for (int i = 0; i < siblingFileList.size; i++) {
				current = (String) siblingFileList.get(i);
				// A name is kept only if its suffix equals one of filters. Null filters accept
				// nothing.
				if (matchesFilter(current)) {
					siblings.add(current);
				}
			}
		}
		if (siblings != null && siblings.size > 0) {
			content.add(new LinkItem(Strings.get("Next"), "next"));
			content.add(new LinkItem(Strings.get("Previous"), "previous"));
			// The pick starts after noPick and wraps to 0 past the end, so with 4 entries and
			// noPick 3 it starts at 0.
			index = noPick + 1;
			if (index > siblings.size - 1) {
				index = 0;
			}
			current = (String) siblings.get(index);
			// folder has no trailing '/'. Open adds it back when joining the name.
			folder = current.substring(0, current.lastIndexOf('/'));
			setTitle(folder);
			nameField.setText(current.substring(current.lastIndexOf('/') + 1));
			nameField.value = "open";
			setCommand(new Command(Strings.get("Open"), Command.OK, 1));
		} else {
			content.add(new TextItem(""));
		}
		setContent(content);
		sizePercent = 100;
		reset();
		// reset sizes the screen first, so it can be placed flush with the canvas bottom.
		posY = canvas.getHeight() - height;
		// Close goes to the right soft key; Open, when set above, stays on the left.
		setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
	}

	public final void handleAction(final Command command, final Screen action) {
		final String commandLabel = command.getLabel();
		if (commandLabel.equals(Strings.get("Close"))) {
			canvas.popScreen();
		} else if (commandLabel.equals(Strings.get("Open"))) {
			if (commandTarget != null) {
				// The picker closes before the target handles Open.
				canvas.popScreen();
				commandTarget.handleCommand(this, new Command(Strings.get("Open"), Command.OK,
						1), new Object[] { folder + "/" + nameField.text });
			}
		} else if (commandLabel.equals("next")) {
			// Next and Previous both wrap around the ends of siblings.
			index++;
			if (index > siblings.size - 1) {
				index = 0;
			}
			final String best = (String) siblings.get(index);
			nameField.setText(best.substring(best.lastIndexOf('/') + 1));
			redraw();
			return;
		} else if (commandLabel.equals("previous")) {
			index--;
			if (index < 0) {
				index = siblings.size - 1;
			}
			final String best = (String) siblings.get(index);
			nameField.setText(best.substring(best.lastIndexOf('/') + 1));
			redraw();
			return;
		}
		if (!(action instanceof LinkItem)) {
			return;
		}
		if ("".equals(commandLabel)) {
			return;
		}
		if (commandTarget == null) {
			return;
		}
		canvas.popScreen();
		commandTarget.handleCommand(this, new Command(Strings.get("Open"), Command.OK, 1),
				new Object[] { folder + "/" + nameField.text });
	}

	private boolean matchesFilter(final String file) {
		boolean result = false;
		final String suffix = CharConverter.getSuffix(file);
		for (int i = 0; filters != null && i < filters.length && !result; i++) {
			// The suffix comparison is exact and case-sensitive.
			if (filters[i].equals(suffix)) {
				result = true;
			}
		}
		return result;
	}

}
