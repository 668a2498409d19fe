/*
 * Keeps every book's bookmark in memory as BookRecord objects and persists them in the record
 * store "avbookmark". The single instance loads the store once when it is created, then a
 * background thread saves the whole list every five minutes. Callers change the list through
 * addBookmark, removeBookmark and removeBookmarks, and read it through findBookmark and
 * getBookmarks. All of these, together with load and save, are synchronized on the instance, so a
 * timed save cannot run in the middle of an edit.
 */
package unnamed;

import java.util.Vector;

/**
 * keeps the bookmarks in memory and writes them to the record store every
 * five minutes
 */
public final class BookmarkManager implements Runnable {

	private boolean running = true;

	private Thread thread;

	/** we use a single instance pattern */
	private static BookmarkManager instance = null;

	/**
	 * Holds BookRecord elements. Its order is the order save writes them in, and addBookmark moves
	 * a replaced bookmark to the end.
	 */
	public Vector bookmarks = new Vector();

	/** construct only if no instance exists */
	private BookmarkManager() {
		// Loading finishes before the saving thread starts, so the first timed save always sees
		// the loaded list.
		load();
		thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		final Thread myThread = Thread.currentThread();
		// The loop ends once running is false or the thread field no longer refers to this thread.
		while (myThread == thread && running) {
			try {
				// 5 * 60 * 1000 is 300000 ms. An interrupt only ends the sleep early, and a save
				// still follows.
				Thread.sleep(5 * 60 * 1000);
			} catch (final InterruptedException e) {
			}
			save();
		}
	}

	/** returns the single instance, creating it on first use */
	public static BookmarkManager getInstance() {
		if (instance == null) {
			instance = new BookmarkManager();
		}
		return instance;
	}

	/** load all bookmark from persistent repository */
	private synchronized void load() {
		final RecordStoreWrapper rs = new RecordStoreWrapper("avbookmark");
		rs.open();
		final int count = rs.getRecordCount();
		if (count < 1) {
			rs.close();
			return;
		}
		for (int i = 0; i < count; i++) {
			byte[] buffer;
			BookRecord bookmark;
			// Record ids start at 1, so loop index i reads record i + 1.
			buffer = rs.getRecord(i + 1);
			// When fromBytes returns null, that record is skipped instead of stopping the load.
			bookmark = BookRecord.fromBytes(buffer);
			if (bookmark != null) {
				bookmarks.addElement(bookmark);
			}
		}
		rs.close();
	}

	/** add given bookmark to list in memory, replacing one for the same book */
	public final synchronized void addBookmark(final BookRecord bookmark) {
		if (bookmark == null) {
			return;
		}
		int index = -1;
		final int size = bookmarks.size();
		// The search stops at the first stored bookmark that sameAs reports as matching.
		for (int i = 0; i < size && index == -1; i++) {
			final BookRecord other = (BookRecord) bookmarks.elementAt(i);
			if (other.sameAs(bookmark)) {
				index = i;
			}
		}
		if (index > -1) {
			bookmarks.removeElementAt(index);
		}
		// A replacement is removed and then appended, so the newest bookmark always ends up last.
		bookmarks.addElement(bookmark);
	}

	/** save list in memory to RMS */
	public final synchronized void save() {
		// Lets the current viewer run onEnter before the list is written.
		if (ViewerBase.current != null) {
			ViewerBase.current.onEnter();
		}
		// Deletes the store and refills it from the list, so only the bookmarks now in memory are
		// written.
		RecordStoreWrapper.deleteStore("avbookmark");
		final RecordStoreWrapper rs = new RecordStoreWrapper("avbookmark");
		rs.open();
		final int size = bookmarks.size();
		for (int i = 0; i < size; i++) {
			final BookRecord bookmark = (BookRecord) bookmarks.elementAt(i);
			rs.addRecord(bookmark.toBytes());
		}
		rs.close();
	}

	/**
	 * remove all/unLocked bookmarks from list in memory, unLocked == not Locked
	 */
	public final synchronized void removeBookmarks(final boolean all) {
		// With all set, locked bookmarks are dropped as well.
		if (all) {
			bookmarks.removeAllElements();
			return;
		}
		// Only locked bookmarks survive, and they keep their relative order.
		final Vector keep = new Vector();
		BookRecord bookmark;
		final int size = bookmarks.size();
		for (int i = 0; i < size; i++) {
			bookmark = (BookRecord) bookmarks.elementAt(i);
			if (bookmark.locked) {
				keep.addElement(bookmark);
			}
		}
		bookmarks.removeAllElements();
		final int s = keep.size();
		for (int i = 0; i < s; i++) {
			bookmark = (BookRecord) keep.elementAt(i);
			bookmarks.addElement(bookmark);
		}
		keep.removeAllElements();
	}

	/**
	 * Returns the first bookmark whose path equals the given one, by a linear scan. Returns null
	 * when path is null or nothing matches.
	 */
	public final synchronized BookRecord findBookmark(final String path) {
		if (path == null) {
			return null;
		}
		BookRecord result = null;
		BookRecord bookmark;
		final int size = bookmarks.size();
		for (int i = 0; i < size && result == null; i++) {
			bookmark = (BookRecord) bookmarks.elementAt(i);
			if (bookmark.path.equals(path)) {
				result = bookmark;
			}
		}
		return result;
	}

	/**
	 * Returns a new array that holds the same BookRecord references. It returns null rather than
	 * an empty array when there are no bookmarks.
	 */
	public final synchronized BookRecord[] getBookmarks() {
		BookRecord[] result = null;
		final int size = bookmarks.size();
		if (size < 1) {
			return null;
		}
		result = new BookRecord[size];
		for (int i = 0; i < size; i++) {
			result[i] = (BookRecord) bookmarks.elementAt(i);
		}
		return result;
	}

	public final synchronized boolean removeBookmark(final BookRecord bookmark) {
		if (bookmarks == null) {
			return false;
		}
		// A locked bookmark is never removed here. Otherwise removeElement reports whether an
		// equal element was found and removed.
		if (bookmark.locked) {
			return false;
		}
		return bookmarks.removeElement(bookmark);
	}

}
