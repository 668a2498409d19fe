/*
 * Lists the books held by BookmarkManager, lets the user open, lock, unlock or delete them, and
 * opens a chosen book in a reader picked by its file extension. loadEntries rebuilds the item list
 * from the stored records and attaches each record to its FileItem, so the command handlers read
 * the record straight from the focused item. The Lock menu entry's label is switched between Lock
 * and Unlock on each key press, and handleCommand branches on that label.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Reading history screen.
 * Lists the books that were read; entries can be opened, locked, unlocked
 * and deleted.
 */
public final class HistoryScreen extends BaseScreen {

	private ItemList itemList = new ItemList();
	private BookRecord[] entries = null;
	public Image lockIcon;
	public Image fileIcon;
	public MenuItem lockItem;

	public HistoryScreen() {
		setTitle(Strings.get("Reader") + Strings.get("History"));
		theme = Settings.theme;
		setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
		lockItem = new MenuItem(Strings.get("Lock"));
		final MenuItem[] menuItems = { new MenuItem(Strings.get("Open")),
				lockItem, new MenuItem(Strings.get("Delete")),
				HomeScreen.emptyItem, new MenuItem(Strings.get("Close")) };
		final PopupMenu menu = new PopupMenu(this, menuItems);
		setMenu(new Command(Strings.get("Menu"), Command.OK, 1), menu);
		try {
			lockIcon = Image.createImage("/res/lock.png");
			fileIcon = Image.createImage("/res/txt.png");
		} catch (Exception e) {
		}
		
		setContent(itemList);

		loadEntries();
	}

	private void loadEntries() {
		itemList.clear();
		if (!Settings.showHistory)
			return;
		
		entries = BookmarkManager.getInstance().getBookmarks();

		if (entries != null) {
			// Walks the array from its end, so the last record is shown first; each book is
			// followed by a separator, giving two list items per book.
			for (int i = entries.length - 1; i > -1; i--) {
				FileItem item;

				if (entries[i].locked) {
					item = new FileItem(fileName(entries[i].path), lockIcon);
				} else {
					item = new FileItem(fileName(entries[i].path), fileIcon);
				}

				item.entry = entries[i];

				itemList.add(item);

				itemList.add(new SeparatorItem(1, new Integer(Colors.separatorColor),
						1));
			}
		}

		select(selectedIndex);
	}

	/**
	 * Returns the part after the last '/', or the whole path when it has none.
	 */
	private static String fileName(String path) {
		final int slash = path.lastIndexOf('/');
		if (slash == -1) {
			return path;
		} else {
			return path.substring(slash + 1);
		}
	}

	/**
	 * Every key first brings the Lock entry in line with the focused book, so the menu opens with
	 * the right label.
	 */
	public final boolean onKeyPressed(final int keyCode) {
		updateMenuLabel();
		return false;
	}

	public final void updateMenuLabel() {
		if (entries == null) {
			return;
		}
		FileItem item = (FileItem) getSelectedItem();
		if (item == null) {
			return;
		} else {
			// The lock state is read from which icon the item shows, not from the record; the Lock
			// and Unlock branches keep the two in step.
			if (item.icon == lockIcon) {
				lockItem.label = Strings.get("Unlock");
			} else {
				lockItem.label = Strings.get("Lock");
			}
		}
	}

	public final void handleCommand(final Screen s, final Command c, Object[] args) {
		final String label = c.getLabel();

		if (label.equals(Strings.get("Close"))) {
			canvas.popScreen();
		} else if (label.equals(Strings.get("Delete"))) {
			if (entries == null) {
				return;
			}
			// The focused index is saved before reloading, because the rebuilt list is two items
			// shorter and the selection must be restored afterwards.
			final int pointer = selectedIndex;
			FileItem item;
			final BookRecord entry;

			item = (FileItem) getSelectedItem();
			entry = (BookRecord) item.entry;

			BookmarkManager.getInstance().removeBookmark(entry);
			loadEntries();
			reloadItems();

			int oldpointer = pointer;
			// The saved index is capped at items.size - 1 before it is selected again.
			if (oldpointer > items.size - 1) {
				oldpointer = items.size - 1;
			}
			System.out.println("oldpointer = " + oldpointer);

			select(oldpointer);
			refresh();
		} else if (label.equals(Strings.get("Open"))) {
			if (entries == null) {
				return;
			}

			if (getSelectedItem() != null) {
				final BookRecord entry = (BookRecord) ((FileItem) getSelectedItem()).entry;

				if (!openBook(entry)) {
					showMessage(Strings.get("Failed"));
				}
			}

		} else if (label.equals(Strings.get("Lock"))) {
			if (entries == null) {
				return;
			}
			FileItem item;

			item = (FileItem) getSelectedItem();
			final BookRecord entry = (BookRecord) item.entry;
			// Only the item's icon and the in-memory record change here; this method does not
			// write the new lock state out.
			item.icon = lockIcon;
			entry.locked = true;
		} else if (label.equals(Strings.get("Unlock"))) {
			if (entries == null) {
				return;
			}
			FileItem item;

			item = (FileItem) getSelectedItem();
			final BookRecord entry = (BookRecord) item.entry;
			item.icon = fileIcon;
			entry.locked = false;
		} else if (label.equals(HomeScreen.emptyItem.label)) {
			if (entries == null) {
				return;
			}

			BookmarkManager.getInstance().removeBookmarks(false);
			loadEntries();
			reloadItems();
			refresh();
		}
	}

	public final void handleAction(final Command c, final Screen s) {
		final String label = c.getLabel();

		if (label.equals(Strings.get("Close"))) {
			canvas.popScreen();
		} else {
			if (s instanceof FileItem) {
				final BookRecord entry = (BookRecord) ((FileItem) getSelectedItem()).entry;
				if (!openBook(entry)) {
					showMessage(Strings.get("Failed"));
				}
			}
		}
	}

	/**
	 * Lists every file in the book's directory into a Book, so the reader receives the sibling
	 * files as well as the chosen one. It returns false when the path has no extension, the
	 * directory is missing or cannot be listed, or the file is not among the listing.
	 */
	public static boolean openBook(final BookRecord entry) {
		final String path = entry.path;
		String extension = null;
		int dot;

		boolean fileFound = false;
		String directory = null;
		// The dot must come after the first character, so a name like ".txt" counts as having no
		// extension; the extension is lowercased, so "A.TXT" matches ".txt".
		if ((dot = path.lastIndexOf('.')) > 0) {
			extension = path.substring(dot).toLowerCase();
		}
		if (extension == null) {
			return false;
		}
		final Book book = new Book();
		FileReader fr = null;

		directory = path.substring(0, path.lastIndexOf('/') + 1);
		try {
			fr = new FileReader(directory);

			if (!fr.exists()) {
				fr.close();
				return false;
			}

			final Enumeration e = fr.list(null, (byte) 1,
					Settings.showHidden);

			fr.close();
			fr = null;
			String url;

			while (e.hasMoreElements()) {
				// Entries ending in '/' are directories and are skipped.
				if (!(url = (String) e.nextElement()).endsWith("/")) {
					book.add(directory + url);

					if (path.equals(directory + url)) {
						fileFound = true;
					}
				}
			}
		} catch (Exception pe) {
			if (fr != null) {
				fr.close();
			}
			return false;
		}

		if (!fileFound) {
			return false;
		}
		if (extension.equals(".txt")) {
			// Popping first replaces the history screen with the reader instead of stacking the
			// reader on top of it.
			canvas.popScreen();
			canvas.pushScreen(new TextViewer(book, entry.path, (byte) 0));

		} else if (extension.equals(".jpg") || extension.equals(".jpeg")
				|| extension.equals(".png") || extension.equals(".gif")) {
			// images are not opened from the history
		} else if (extension.equals(".htm") || extension.equals(".html")) {
			canvas.popScreen();
			canvas.pushScreen(new TextViewer(book, path, (byte) 0));
		} else if (extension.equals(".umd")) {
			canvas.popScreen();
			canvas.pushScreen(new UmdReader(book, path, (byte) 0));

		} else if (extension.equals(".pdb")) {
			canvas.popScreen();
			canvas.pushScreen(new PdbReader(book, path, (byte) 0));

		}
		// Image files and any unlisted extension also reach here and report success without
		// opening a screen.
		return true;
	}
}
