/*
 * A text that flows after the items before it. layout receives the flow state as x, y, remaining
 * width and line height, splits the text into lines, sets the item's offset, width and height, and
 * writes the state back for the next item. paint and containsPoint then work on those lines. The
 * first line starts at the item's x position, and every later line starts at x 3, one text height
 * plus one pixel below the line before it. A boxed item makes the next item start on a fresh line
 * at x 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** an item that displays a text */
public class TextItem extends BaseItem {

	/** text to display */
	public String text = "";

	/** the text split into display lines */
	public Vector lines = new Vector();

	/** true when the text takes more than one line */
	public boolean wrapped = false;

	/** when set, the next item starts on a new line */
	private boolean boxed = false;

	public TextItem() {
	}

	public TextItem(final String t) {
		text = t;
	}

	/**
	 * b sets boxed, which makes the next item start below this one.
	 */
	public TextItem(final String t, final boolean b) {
		text = t;
		boxed = b;
	}

	public void paint(final Graphics g, final int scrollX, final int scrollY) {
		final int h = TextRenderer.getHeight();
		TextRenderer.setFont(getFont());
		int y = posY - scrollY;
		final int h2 = ReaderCanvas.getInstance().getHeight();
		// Only lines inside the canvas are drawn. Drawing stops once y passes the canvas height,
		// and lines above 0 are skipped. The first line is always drawn.
		if (!selected) {
			if (lines.size() > 0) {
				TextRenderer.fillColors(Colors.textColor);
				TextRenderer.drawString(g, (String) lines.elementAt(0), posX
						- scrollX, y);
				for (int i = 1; i < lines.size(); i++) {
					if (y > h2) {
						return;
					}
					y += TextRenderer.getHeight() + 1;
					if (y < 0) {
						continue;
					}
					TextRenderer.drawString(g, (String) lines.elementAt(i), 3
							- scrollX, y);
				}
			}
		} else {
			// Each selected line gets a background exactly as wide as its own text, not the full
			// item width.
			if (lines.size() > 0) {
				g.setColor(Colors.selectionBackground);
				g.fillRect(posX - scrollX, y, TextRenderer
						.stringWidth((String) lines.elementAt(0)), h);
				TextRenderer.fillColors(Colors.selectedTextColor);
				TextRenderer.drawString(g, (String) lines.elementAt(0), posX
						- scrollX, y);
				for (int i = 1; i < lines.size(); i++) {
					if (y > h2) {
						return;
					}
					y += TextRenderer.getHeight() + 1;
					if (y < 0) {
						continue;
					}
					g.setColor(Colors.selectionBackground);
					g.fillRect(3 - scrollX, y, TextRenderer
							.stringWidth((String) lines.elementAt(i)), h);
					TextRenderer.fillColors(Colors.selectedTextColor);
					TextRenderer.drawString(g, (String) lines.elementAt(i),
							3 - scrollX, y);
				}
			}
		}
	}

	/** returns true if point x, y is inside this */
	public final boolean containsPoint(final int x, final int y) {
		// A wrapped item is hit-tested line by line, matching the positions paint uses. The
		// comparisons are strict, so points on an edge do not count.
		if (wrapped) {
			String s = (String) lines.elementAt(0);
			final int w = TextRenderer.stringWidth(s);
			final int h = TextRenderer.getHeight();
			if (x > posX && x < posX + w && y > posY && y < posY + h) {
				return true;
			}
			int cy = posY + 1 + TextRenderer.getHeight();
			for (int i = 1; i < lines.size(); i++) {
				s = (String) lines.elementAt(i);
				if (x > 3 && x < 3 + TextRenderer.stringWidth(s) && y > cy
						&& y < cy + TextRenderer.getHeight()) {
					return true;
				}
				cy += 1 + TextRenderer.getHeight();
			}
			return false;
		}
		// An item that is not wrapped is tested as one box as wide as the whole text.
		if (x > posX && x < posX + TextRenderer.stringWidth(text)
				&& y > posY && y < posY + TextRenderer.getHeight()) {
			return true;
		}
		return false;
	}

	public final void setText(final String t) {
		text = t;
		// The new text replaces the drawn line only for a single-line layout. Otherwise lines keep
		// the old text until layout runs again.
		if (!wrapped && lines.size() == 1) {
			lines.removeElementAt(0);
			lines.addElement(t);
		}
	}

	/**
	 * splits the text into lines; element holds x, y, remaining width and line
	 * height of the flow and is updated for the next item
	 */
	public final void layout(final int element[], final int width) {
		lines.removeAllElements();
		wrapped = false;
		setOffsetX(element[0]);
		// When the current flow line is taller than the text, the text is placed at the bottom of
		// that line. With element[1] 10, element[3] 20 and a text height of 12, offsetY becomes 10
		// + 20 - 12 - 1 = 17.
		if (element[3] > TextRenderer.getHeight()) {
			setOffsetY(element[1] + element[3]
					- TextRenderer.getHeight() - 1);
		} else {
			setOffsetY(element[1]);
		}
		int remaining = element[2];
		int i = 0;
		final int text_length = text.length();
		int h = offsetY;
		int distance;
		// Every character at or above 127 is given this one fixed width instead of being measured.
		final int hCharWidth = TextRenderer.charWidth('\u6C49');
		StringBuffer current_line = new StringBuffer();
		char current_char;
		while (i <= text_length - 1) {
			current_char = text.charAt(i++);
			distance = hCharWidth;
			if (current_char < 127) {
				distance = TextRenderer.charWidth(current_char);
				// A '\b' forces a line break and is not drawn.
				if (current_char == '\b') {
					lines.addElement(current_line.toString());
					current_line = new StringBuffer();
					remaining = width;
					h += TextRenderer.getHeight() + 1;
					wrapped = true;
					continue;
				}
			}
			// A character fits only if the remaining width is strictly larger than its width. With
			// width 100, remaining 5 and a character 6 wide, a new line starts with 94 left.
			if (remaining > distance) {
				current_line.append(current_char);
				remaining -= distance;
			} else {
				lines.addElement(current_line.toString());
				current_line = new StringBuffer();
				current_line.append(current_char);
				remaining = width - distance;
				h += TextRenderer.getHeight() + 1;
				wrapped = true;
			}
		}
		final int old0 = element[0];
		final int old1 = element[1];
		final int old2 = element[2];
		// The last line is always added, even when it is empty.
		lines.addElement(current_line.toString());
		if (boxed) {
			// A boxed item sends the next item to x 0, one line below its last line.
			element[0] = 0;
			element[1] = h + TextRenderer.getHeight() + 1;
			// wrap to full available width
			element[2] = width + 3;
			element[3] = 1;
		} else if (wrapped) {
			// wrap to full available width
			this.width = width - remaining;
			element[0] = width + 3 - remaining;
			element[1] = h;
			element[2] = remaining;
			element[3] = TextRenderer.getHeight() + 1;
		} else {
			// wrapped to true size
			this.width = old2 - remaining;
			element[0] = old0 + old2 - remaining;
			element[1] = h;
			element[2] = remaining;
			element[3] = TextRenderer.getHeight() + 1;
		}
		if (!wrapped) {
			height = TextRenderer.getHeight();
		} else {
			// The height runs from the flow's old y to the bottom of the last line.
			height = h - old1 + TextRenderer.getHeight();
		}
	}
}
