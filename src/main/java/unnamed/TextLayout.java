/*
 * Turns text from one of three encodings into chars plus a byte size for each char. wrap then
 * breaks these chars into LineInfo entries by pixel width. Keeping each char's encoded size lets
 * wrap count file offsets while it measures glyphs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Wraps text into lines no wider than width. LF ends a line; CR and NUL padding are dropped. Line offsets and
 * lengths count the bytes of the file in its own encoding, starting at start; a line's length
 * leaves out its line break.
 */
public final class TextLayout {

	/** GB2312 (or ASCII) bytes */
	public static LineInfo[] layout(final int start, final byte[] gb2312, final int width, final Font font) {
		final int n = gb2312 == null ? 0 : gb2312.length;
		final char[] chars = new char[n];
		final int[] sizes = new int[n];
		final byte[] pair = new byte[2];
		int count = 0;
		for (int i = 0; i < n; count++) {
			// A byte with the high bit set, followed by another byte, decodes as one two-byte
			// char. A lone high byte at the end shows as a space.
			if (gb2312[i] < 0 && i + 1 < n) {
				pair[0] = gb2312[i];
				pair[1] = gb2312[i + 1];
				chars[count] = TextRenderer.decode(pair).charAt(0);
				sizes[count] = 2;
				i += 2;
			} else {
				chars[count] = gb2312[i] < 0 ? ' ' : (char) gb2312[i];
				sizes[count] = 1;
				i++;
			}
		}
		return wrap(start, chars, sizes, count, width, font);
	}

	/** UTF-16LE text: two bytes a char */
	public static LineInfo[] layout(final int start, final String utf16, final int width, final Font font) {
		final int[] sizes = new int[utf16.length()];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = 2;
		}
		return wrap(start, utf16.toCharArray(), sizes, sizes.length, width, font);
	}

	/** UTF-8 text: one to three bytes a char, four for a surrogate pair */
	public static LineInfo[] layoutUtf8(final int start, final String utf8, final int width, final Font font) {
		final int[] sizes = new int[utf8.length()];
		for (int i = 0; i < sizes.length; i++) {
			final char c = utf8.charAt(i);
			// Sizes follow UTF-8: 'é' takes 2, a CJK char 3, and each surrogate half 2, so a pair
			// counts 4.
			sizes[i] = c < 0x80 ? 1 : c < 0x800 ? 2 : (c >= 0xd800 && c < 0xe000) ? 2 : 3;
		}
		return wrap(start, utf8.toCharArray(), sizes, sizes.length, width, font);
	}

	private static LineInfo[] wrap(final int start, final char[] chars, final int[] sizes, final int n,
			final int width, final Font font) {
		final Vector lines = new Vector();
		final StringBuffer text = new StringBuffer();
		// offset is where the open line starts. bytes counts all of its bytes, visible counts
		// those up to its last drawn char, and w holds its pixel width.
		int offset = start;
		int bytes = 0;
		int visible = 0;
		int w = 0;
		for (int i = 0; i < n; i++) {
			final char c = chars[i];
			if (c == '\n') {
				lines.addElement(line(offset, visible, text));
				// The line break and any dropped CR are skipped. 'ab', CR, LF, 'cd' from offset
				// 100 give lines (100, 2) and (104, 2).
				offset += bytes + sizes[i];
				bytes = visible = w = 0;
				continue;
			}
			if (c == '\r' || c == 0) {
				bytes += sizes[i];
				continue;
			}
			final int cw = font.charWidth(c);
			// Breaks before the char that overflows, but a line is never left empty, so a char
			// wider than width gets a line to itself.
			if (w + cw > width && text.length() > 0) {
				lines.addElement(line(offset, visible, text));
				offset += bytes;
				bytes = visible = w = 0;
			}
			text.append(c);
			w += cw;
			bytes += sizes[i];
			visible = bytes;
		}
		// bytes dropped after the last line break (padding) make no line of their own
		if (visible > 0 || lines.size() == 0) {
			lines.addElement(line(offset, visible, text));
		}
		final LineInfo[] result = new LineInfo[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static LineInfo line(final int offset, final int length, final StringBuffer text) {
		final LineInfo li = new LineInfo();
		li.offset = offset;
		li.length = length;
		li.text = text.toString();
		// Clearing the buffer after the copy lets wrap reuse one buffer for every line.
		text.setLength(0);
		return li;
	}
}
