package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/** Reads a file through the FileConnection API */
public final class FileReader {

	private FileConnection connection;

	private DataInputStream input;

	private String path = null;

	/**
	 * Bytes consumed from the start of the stream. seek and a backward skip rely on it to know
	 * where the stream is.
	 */
	public int position = 0;

	private String url = "";

	/**
	 * Stays -1 for a directory, a missing file or a failed open.
	 */
	public long size = -1;

	private boolean opened = false;

	public static boolean fileApiAvailable = false;

	static {
		try {
			// On a device without the optional file API this lookup fails, and the flag stays
			// false.
			Class.forName("javax.microedition.io.file.FileConnection");
			fileApiAvailable = true;
		} catch (final Exception e) {
			fileApiAvailable = false;
		}
	}

	/** creates a FileReader for the file at path */
	public FileReader(final String path, final boolean writable) {
		this.path = path;
		position = 0;
		opened = false;
		if (writable) {
			open(Connector.READ_WRITE);
		} else {
			open(Connector.READ);
		}
	}

	/** creates a FileReader for the file at path */
	public FileReader(final String path) {
		this(path, false);
	}

	private void open(final int mode) {
		// A reader is opened once. Later calls do nothing while opened is set.
		if (opened) {
			return;
		}
		try {
			url = new StringBuffer("file:///").append(path).toString();
			connection = (FileConnection) Connector.open(url, mode);
			// A directory or a file that does not exist gets a connection but no input stream.
			if (connection.exists() && !isDirectory()) {
				input = connection.openDataInputStream();
				size = connection.fileSize();
			}
			opened = true;
		} catch (final Exception e) {
			System.out.println(new StringBuffer("Open connection  to '").append(
					path).append("' failed: ").append(e.getMessage())
					.toString());
			e.printStackTrace();
		}
	}

	/** opens an OutputStream for this writable connection */
	public final OutputStream openOutput() {
		try {
			return connection.openOutputStream();
		} catch (final Exception e) {
			return null;
		}
	}

	/** returns length bytes in a byte array starting at current position */
	public final byte[] readBytes(int resultLength) {
		if (isDirectory()) {
			return null;
		}
		byte[] raw = null;
		// The local copy shadows the field. Only position changes during the read.
		final long size = this.size;
		// The request is clamped to the end of the file. With size 1000, position 900 and a
		// request of 200, 100 bytes are read. At the end of the file, or with no file, null is
		// returned.
		if (position + resultLength > (int) size) {
			resultLength = (int) (size - position);
		}
		if (resultLength <= 0) {
			return null;
		}
		try {
			raw = new byte[resultLength];
		} catch (final OutOfMemoryError o) {
			return null;
		}
		// Large requests are read in 16384-byte pieces. A request of 40000 reads two full pieces
		// (32768 bytes) and then the last 7232. If a piece fails, null is returned, but position
		// keeps the pieces already read.
		if (16384 <= resultLength) {
			byte[] segment;
			int offset = 0;
			final int segments = resultLength / 16384;
			for (int i = 0; i < segments; i++) {
				segment = new byte[16384];
				try {
					input.readFully(segment);
					System.arraycopy(segment, 0, raw, offset, 16384);
					offset += 16384;
					position += 16384;
				} catch (final IOException e) {
					return null;
				}
			}
			final int last = resultLength - offset;
			segment = new byte[last];
			try {
				input.readFully(segment);
				System.arraycopy(segment, 0, raw, offset, last);
				position += last;
			} catch (final IOException e1) {
				return null;
			}
		} else {
			try {
				input.readFully(raw);
				position += resultLength;
			} catch (final IOException e) {
				return null;
			}
		}
		Settings.refresh();
		return raw;
	}

	/** skips n bytes in the stream */
	public final void skip(final int n) {
		if (isDirectory()) {
			return;
		}
		// position is updated first. A backward skip needs the new absolute value to know how much
		// to discard.
		position += n;
		// The stream cannot move backwards, so it is reopened at the start and the target position
		// is discarded. From position 5000, skip(-2000) sets position to 3000, reopens the stream
		// and discards 3000 bytes.
		if (n < 0) {
			try {
				input.close();
				input = connection.openDataInputStream();
				discard(position);
			} catch (final Exception e) {
			}
		} else {
			discard(n);
		}
	}

	/** read n bytes out of the stream and ignore them */
	private void discard(final int n) {
		if (n <= 0) {
			return;
		}
		byte[] buffer;
		if (16384 <= n) {
			// Uses the same chunking as readBytes. Discarding 20000 bytes reads one 16384-byte
			// buffer and then 3616. Read errors are swallowed here.
			final int offsets = n / 16384;
			for (int i = 0; i < offsets; i++) {
				buffer = new byte[16384];
				try {
					input.readFully(buffer);
				} catch (final IOException e) {
				}
			}
			final int last = n - 16384 * offsets;
			buffer = new byte[last];
			try {
				input.readFully(buffer);
			} catch (final IOException e1) {
			}
		} else {
			buffer = new byte[n];
			try {
				input.readFully(buffer);
			} catch (final IOException e) {
			}
		}
		Settings.refresh();
	}

	/** moves cursor to absolute position pos in the stream */
	public final void seek(final int pos) {
		// Only positions from 0 to size - 1 are accepted. With size -1 the upper bound is -2, so
		// every seek is ignored.
		if (pos >= 0 && pos <= size - 1) {
			skip(pos - position);
		}
	}

	public final boolean exists() {
		return connection.exists();
	}

	private boolean isDirectory() {
		// A directory is recognised only by the URL text ending in '/'.
		return url.endsWith("/");
	}

	public final void close() {
		try {
			// The input stream is closed only for a file, since a directory never gets one.
			if (!isDirectory() && input != null) {
				this.input.close();
			}
			opened = false;
			connection.close();
			input = null;
			connection = null;
		} catch (final Exception e) {
			System.out.println(new StringBuffer("Close connection failed: ")
					.append(e.getMessage()).toString());
			e.printStackTrace();
		}
	}

	public static String[] listRoots() {
		final Vector v = new Vector();
		final Enumeration e = FileSystemRegistry.listRoots();
		while (e.hasMoreElements()) {
			v.addElement((String) e.nextElement());
		}
		final String[] a = new String[v.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = (String) v.elementAt(i);
		}
		return a;
	}

	/**
	 * lists a folder, folders first; typeFilter 1 takes folders and files, 2
	 * only folders, 3 only files
	 */
	public final Enumeration list(final String extensions[],
			final byte typeFilter, final boolean hidden) {
		Enumeration elements = null;
		if (connection == null) {
			return elements;
		}
		try {
			// Asks for every entry. The hidden flag decides whether hidden entries are included.
			elements = connection.list("*", hidden);
			final Vector filtered = new Vector();
			int skippedFiles = 0;
			while (elements.hasMoreElements()) {
				final String element = (String) elements.nextElement();
				if ((typeFilter == 1 || typeFilter == 2)
						&& element.endsWith("/")) {
					// skippedFiles counts the folders inserted so far, so folders stay in listing
					// order ahead of the files appended at the end. The listing a.txt, x/, b.txt,
					// y/ becomes x/, y/, a.txt, b.txt.
					filtered.insertElementAt(element, skippedFiles++);
				} else if (typeFilter == 1 || typeFilter == 3) {
					if (extensions == null
							|| matchesSuffix(extensions, element)) {
						filtered.addElement(element);
					}
				}
			}
			return filtered.elements();
		} catch (final IOException e) {
		}
		return elements;
	}

	/** lists the folder at path in the same way as list */
	public static Enumeration listDirectory(final String path,
			final String extensions[], final byte typeFilter,
			final boolean hidden) {
		Enumeration elements;
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(new StringBuffer("file:///")
					.append(path).toString(), Connector.READ);
			elements = fc.list("*", hidden);
			fc.close();
			final Vector filtered = new Vector();
			int skippedFiles = 0;
			while (elements.hasMoreElements()) {
				final String element = (String) elements.nextElement();
				// Uses the same ordering and filtering as list, but on a temporary connection to
				// path.
				if ((typeFilter == 1 || typeFilter == 2)
						&& element.endsWith("/")) {
					filtered
							.insertElementAt(element, skippedFiles++);
				} else if (typeFilter == 1 || typeFilter == 3) {
					if (extensions == null
							|| matchesSuffix(extensions, element)) {
						filtered.addElement(element);
					}
				}
			}
			return filtered.elements();
		} catch (final Exception e) {
			try {
				fc.close();
			} catch (final Exception e2) {
			}
		}
		// Returns null when opening or listing the folder fails.
		return null;
	}

	public final boolean create() {
		boolean result = true;
		// Returns true only if connection.create throws nothing.
		if (connection == null) {
			// With no connection, nothing is created.
			return false;
		}
		try {
			connection.create();
		} catch (final Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	private static boolean matchesSuffix(final String[] suffixes,
			final String file) {
		boolean acceptable = false;
		if (suffixes == null) {
			acceptable = true;
		}
		for (int i = 0; i < suffixes.length && !acceptable; i++) {
			// Only the file name is lowercased. The suffix ".txt" matches "BOOK.TXT", but ".TXT"
			// matches no name.
			if (file.toLowerCase().endsWith(suffixes[i])) {
				acceptable = true;
			}
		}
		return acceptable;
	}
}
