/*
 * A plain holder filled by TextLayout.line, with one instance per wrapped line.
 */
package unnamed;

/** One laid-out line: its offset and length in file bytes, and its text. */
public final class LineInfo {
	public int offset;
	public int length;
	public String text;
}
