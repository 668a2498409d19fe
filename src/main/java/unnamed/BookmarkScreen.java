/*
 * Shows the marks of one book, the one BookmarkManager finds for the given path, and lets the user
 * open, delete or clear them. refresh rebuilds the list on each change. Every mark becomes a
 * number, a link and a separator, and the link's value is the mark's array index as text. Commands
 * and actions are matched by their localized labels. Opening a mark sends that mark's end
 * position, as the label of a new command, to commandTarget, and then pops this screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * a screen that lists all marks of a book and lets the user open, delete or
 * clear them
 */
public final class BookmarkScreen extends BaseScreen {

	/**
	 * Filled by refresh. It stays null when no bookmark exists for path.
	 */
	public BookRecord currentBookmark = null;

	/**
	 * The marks array of currentBookmark. Link values index into it.
	 */
	public Mark[] entries = null;

	public ItemList list;

	/** location of the file this book-mark refers to */
	public String path;

	/** creates a bookmark window for BookRecord for given path */
	public BookmarkScreen(final BaseScreen parent, final String path) {
		super(parent);
		list = new ItemList();
		mode = Settings.listMode;
		this.path = path;
		setTitle(new StringBuffer().append(Strings.get("Bookmark")).append(Strings.get("Management")).toString());
		setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
		// The emptyItem entry is the one handleCommand matches to clear every mark of the book.
		final MenuItem[] menu = {new MenuItem(Strings.get("Open")), new MenuItem(Strings.get("Delete")), HomeScreen.emptyItem,
				new MenuItem(Strings.get("Close")),};
		final PopupMenu p = new PopupMenu(this, menu);
		setMenu(new Command(Strings.get("Menu"), Command.OK, 1), p);
		setContent(list);
		refresh();
	}

	/** fills the list with the marks, last one first */
	public final void refresh() {
		list.clear();
		// Looked up again on every refresh, so the screen follows changes made to the bookmark in
		// BookmarkManager.
		currentBookmark = BookmarkManager.getInstance().findBookmark(path);
		if (currentBookmark == null) {
			return;
		}
		entries = currentBookmark.getMarks();
		if (entries == null) {
			return;
		}
		// Runs from the last mark down to the first, so the last mark is listed first. With 3
		// marks, index 2 is shown as "1" and index 0 as "3".
		int size = entries.length - 1;
		for (int i = size; i > -1; i--) {
			list.add(new TextItem(new StringBuffer().append(entries.length - i)
					.toString()));
			// A label that starts with '\b' is shown without that first character.
			if (entries[i].label.charAt(0) == '\b') {
				list.add(new LinkItem(entries[i].label.substring(1),
						new StringBuffer().append(i).toString()));
			} else {
				list.add(new LinkItem(entries[i].label, new StringBuffer().append(i)
						.toString()));
			}
			list.add(new SeparatorItem(1,
					new Integer(Colors.separatorColor),
					1));
		}
	}

	public final void handleCommand(final Screen source, final Command command,
			final Object[] arguments) {
		final String commandLabel = command.getLabel();
		// Labels are compared with Strings.get results, so each branch must use the same key as
		// the menu entry or command it handles.
		if (commandLabel.equals(Strings.get("Close"))) {
			canvas.popScreen();
			return;
		}
		if (commandLabel.equals(Strings.get("Delete"))) {
			if (currentBookmark == null || entries == null) {
				return;
			}
			// Reads back the index of the mark from the selected link's value.
			final int index = Integer.parseInt(((LinkItem) getSelectedItem()).value);
			currentBookmark.removeMark(index);
			refresh();
			// reset runs after refresh so the layout reflects the rebuilt, shorter list.
			reset();
			// The mark index is reused as the new selection, clamped to items.size when past the
			// end.
			int current = index;
			if (index > items.size - 1) {
				current = items.size;
			}
			select(current);
			redraw();
			return;
		}
		if (commandLabel.equals(Strings.get("Open"))) {
			if (currentBookmark == null || entries == null || commandTarget == null) {
				return;
			}
			try {
				final int index = Integer.parseInt(((LinkItem) getSelectedItem()).value);
				// The target position travels as the text of the command's label.
				commandTarget.handleCommand(this, new Command(new StringBuffer().append(
						entries[index].end).toString(), Command.OK, 1), null);
				canvas.popScreen();
			} catch (final Exception e) {
				// Any exception from parsing, indexing or the target is shown to the user as a
				// message.
				showMessage(e.toString());
			}
			return;
		}
		if (commandLabel.equals(HomeScreen.emptyItem.label)) {
			if (currentBookmark == null || entries == null || commandTarget == null) {
				return;
			}
			try {
				// Removes every mark of this book in one step, then rebuilds and redraws the list.
				currentBookmark.clearMarks();
				refresh();
				reset();
				redraw();
			} catch (final Exception e) {
				showMessage(e.toString());
			}
			return;
		}
	}

	public final void handleAction(final Command command, final Screen action) {
		final String commandLabel = command.getLabel();
		if (commandLabel.equals(Strings.get("Close"))) {
			canvas.popScreen();
		}
		// Activating a link opens that mark in the same way as the Open command.
		if (!(action instanceof LinkItem)) {
			return;
		}
		if (currentBookmark == null || entries == null || commandTarget == null) {
			return;
		}
		try {
			final int index = Integer.parseInt(((LinkItem) getSelectedItem()).value);
			commandTarget.handleCommand(this, new Command(new StringBuffer().append(
					entries[index].end).toString(), Command.OK, 1), null);
			canvas.popScreen();
		} catch (final Exception e) {
			showMessage(e.toString());
		}
	}

}
