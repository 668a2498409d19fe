/*
 * Holds one book's history entry and turns it into a byte array and back for storage. toBytes
 * writes path, access time, format, title, lock flag and position, then a mark count followed by
 * each mark's start, end and label. fromBytes reads the same fields in the same order, so a change
 * to one method must be mirrored in the other. Marks live in a Vector, which getMarks copies into
 * a fresh array.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Stored record of a book that was read: path, access time, format, title,
 * lock flag, reading position and bookmarks.
 * 
 */
public final class BookRecord {
	public boolean locked = false;
	public String title = "";
	public int position = 0;
	public String path = null;
	private long timestamp = 0;
	private Vector marks = new Vector();
	public byte format = 1;

	public BookRecord() {
	}

	public BookRecord(final String path, final long accessTime, final byte format) {
		this.path = path;
		timestamp = accessTime;
		this.format = format;
	}

	/**
	 * Two records match when this record has a path and both paths are equal; time, title and
	 * marks are ignored.
	 */
	public final boolean sameAs(final BookRecord otherEntry) {
		boolean result = false;

		if ((otherEntry != null) && (path != null)) {
			if (path.equals(otherEntry.path)) {
				result = true;
			}
		}
		return result;
	}

	public final byte[] toBytes() {
		byte[] result = null;
		Mark mark = null;
		int count;

		try {
			final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(byteStream);

			out.writeUTF(path);
			out.writeLong(timestamp);
			out.writeByte(format);

			out.writeUTF(title);
			out.writeBoolean(locked);
			out.writeInt(position);

			count = marks.size();
			out.writeInt(count);

			for (int i = 0; i < count; i++) {
				mark = (Mark) marks.elementAt(i);

				out.writeInt(mark.start);
				out.writeInt(mark.end);
				out.writeUTF(mark.label);
			}

			result = byteStream.toByteArray();

			out.close();
			byteStream.close();
		} catch (final IOException e) {
			result = null;
		}
		return result;
	}

	/**
	 * Returns null if the bytes run out or cannot be read, for example when the stored mark count
	 * is larger than the number of marks actually present.
	 */
	public final static BookRecord fromBytes(final byte[] data) {
		BookRecord record = new BookRecord();

		try {
			final ByteArrayInputStream byteStream = new ByteArrayInputStream(
					data);
			final DataInputStream in = new DataInputStream(byteStream);

			record.path = in.readUTF();
			record.timestamp = in.readLong();
			record.format = in.readByte();

			record.title = in.readUTF();
			record.locked = in.readBoolean();
			record.position = in.readInt();

			final int markCount = in.readInt();

			for (int i = 0; i < markCount; i++) {
				// Goes through the private addMark, so records read back are not held to the
				// 150-mark cap that addMarkItem applies.
				record.addMark(in.readInt(), in.readInt(), in.readUTF());
			}

			in.close();
			byteStream.close();
		} catch (final IOException e) {
			record = null;
		}
		return record;
	}

	private void addMark(final int start, final int end, final String label) {
		marks.addElement(new Mark(start, end, label));
	}

	public final void addMarkItem(final Mark mark) {
		// New marks are dropped silently once 150 are held.
		if (marks.size() < 150) {
			marks.addElement(mark);
		}
	}

	public final void removeMark(final int index) {
		if ((marks == null) || (index < 0) || (index > (marks.size() - 1))) {
			return;
		}

		marks.removeElementAt(index);
	}

	public final Mark[] getMarks() {
		// An empty list yields null rather than an empty array, so callers must check for null.
		if (marks.size() < 1) {
			return null;
		}

		final Mark[] r = new Mark[marks.size()];

		for (int i = 0; i < r.length; i++) {
			r[i] = (Mark) marks.elementAt(i);
		}
		return r;
	}

	public final synchronized void clearMarks() {
		if (marks.size() < 1) {
			return;
		}

		marks.removeAllElements();
	}
}
