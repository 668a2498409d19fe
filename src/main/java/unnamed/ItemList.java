/*
 * Holds child items, lays them out in rows across its own width and paints them over its
 * background. layout must run before paint, since it places each child through a shared region
 * array and sets the list's height. The static label is shared by every group: setLabel writes it
 * and getLabel reads it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A group of items laid out in flow: left to right, wrapping into rows. */
public class ItemList extends Screen {
	/** background colour, set by the screen that paints the group */
	public int color = 0xffffff;

	private static String label = "";

	/** the space between two items on one row */
	private static final int GAP = 8;

	/** the label of the command last fired by an item of a group */
	public static String getLabel() {
		return label;
	}

	static void setLabel(final String s) {
		label = s;
	}

	public void add(final BaseItem item) {
		item.parent = this;
		children.add(item);
	}

	public void clear() {
		children.clear();
	}

	/** lays the items out across width from posY down and sets height */
	public void layout() {
		// Leaves a margin of 3 on each side. With width 176, the items get 170, starting at x 3.
		final int pw = width - 6;
		final int[] region = { 3, 0, pw, 1 };
		int bottom = 0;
		for (int i = 0; i < children.size; i++) {
			final BaseItem item = (BaseItem) children.get(i);
			// Set again here so that children put into the list without add still point to it.
			item.parent = this;
			item.layout(region, pw);
			// an item that leaves its row open is followed by a gap, so that the next one on the row
			// reads as an entry of its own
			if (region[0] > 3) {
				region[0] += GAP;
				region[2] -= GAP;
			}
			bottom = Math.max(bottom, item.offsetY + item.height);
		}
		// The height is two pixels below the lowest child. With no children, height is 2.
		height = bottom + 2;
	}

	public void paint(final Graphics g, final int x, final int y) {
		g.setColor(color);
		g.fillRect(posX - x, posY - y, width, height);
		for (int i = 0; i < children.size; i++) {
			((BaseItem) children.get(i)).paint(g, x, y);
		}
	}

	public void reset() {
	}

	public boolean dispatchKey(final int keyCode) {
		return false;
	}

	public boolean keyPressed(final int keyCode) {
		return false;
	}

	public boolean containsPoint(final int x, final int y) {
		return x >= posX && x < posX + width && y >= posY && y < posY + height;
	}
}
