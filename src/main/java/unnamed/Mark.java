/*
 * A plain holder; the constructor copies its three arguments and does nothing else.
 */
package unnamed;

/** A bookmark inside a book: end is the byte offset of the marked line, label its text. */
public final class Mark {
	public int start;
	public int end;
	public String label;

	public Mark(final int start, final int end, final String label) {
		this.start = start;
		this.end = end;
		this.label = label;
	}
}
