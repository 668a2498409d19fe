/*
 * Lists the files on every card root whose names contain a query, and opens a chosen one as a
 * book. Search pushes a SearchPanel, whose command comes back through handleCommand. handleCommand
 * pops the panel, walks the folders recursively with find, and fills results with FileItem entries
 * that carry full paths.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/** Finds the readable files on the card whose name holds a text, and opens one of them. */
public final class SearchScreen extends BaseScreen {
	private static final String[] READABLE = { ".txt", ".htm", ".html", ".umd", ".pdb", ".jpg", ".jpeg", ".png",
			".gif" };
	private final ItemList results = new ItemList();
	private Image fileIcon;

	public SearchScreen() {
		setTitle(Strings.get("Search"));
		try {
			// A load failure leaves fileIcon null, and that null is then passed to every FileItem.
			fileIcon = Image.createImage("/res/txt.png");
		} catch (Exception e) {
		}
		setContent(results);
		setCommand(new Command(Strings.get("Search"), Command.OK, 1));
		setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
	}

	public void handleAction(final Command c, final Screen source) {
		if (source instanceof FileItem) {
			// A FileItem's entry holds the full path built in find. When openBook returns false,
			// the screen shows Failed.
			if (!HistoryScreen.openBook(new BookRecord((String) ((FileItem) source).entry, 0, (byte) 0))) {
				showMessage(Strings.get("Failed"));
			}
		} else if (c.getLabel().equals(Strings.get("Close"))) {
			canvas.popScreen();
		} else if (c.getLabel().equals(Strings.get("Search"))) {
			canvas.pushScreen(new SearchPanel(this));
		}
	}

	/** the query from SearchPanel */
	public void handleCommand(final Screen source, final Command c, final Object[] args) {
		// The query is lower-cased here and each name is lower-cased in find, so 'Ch' matches
		// 'Chapter1.TXT'.
		final String query = ((String) args[0]).toLowerCase();
		// The panel is popped first, and the results are cleared even when the query turns out to
		// be empty.
		canvas.popScreen();
		results.clear();
		if (query.length() == 0) {
			showMessage(Strings.get("Empty"));
			return;
		}
		setBusy(true);
		final String[] roots = FileReader.listRoots();
		for (int i = 0; i < roots.length; i++) {
			find(roots[i], query);
		}
		setBusy(false);
		reset();
		if (results.children.size == 0) {
			showMessage(Strings.get("Not Found"));
		}
	}

	private void find(final String folder, final String query) {
		// The first listing uses the READABLE suffixes; each match is joined to folder to form its
		// full path.
		final Enumeration files = FileReader.listDirectory(folder, READABLE, (byte) 3, Settings.showHidden);
		while (files != null && files.hasMoreElements()) {
			final String name = (String) files.nextElement();
			if (name.toLowerCase().indexOf(query) >= 0) {
				final FileItem item = new FileItem(name, fileIcon);
				item.entry = folder + name;
				results.add(item);
			}
		}
		// The second listing has no suffix filter. Each entry, joined to folder, is searched the
		// same way, so the walk goes through every depth.
		final Enumeration folders = FileReader.listDirectory(folder, null, (byte) 2, Settings.showHidden);
		while (folders != null && folders.hasMoreElements()) {
			find(folder + folders.nextElement(), query);
		}
	}
}
