package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for the items placed on a screen.
 * 
 */
public abstract class BaseItem extends Screen {
	
	/**
	 * By default items cannot be selected or highlighted. Subclasses override these.
	 */
	public boolean isSelectable(final int k) {
		return false;
	}
	public boolean isHighlighted(final int k) {
		return false;
	}
	public void paint(final Graphics g, final int x, final int y) {
	}
	public void reset() {
	}
	public boolean containsPoint(final int x, final int y) {
		// The comparisons are strict, so a point exactly on the border counts as outside.
		if (x > posX && x < posX + width && y > posY && y < posY + height) {
			return true;
		} else {
			return false;
		}
	}

	public abstract void layout(int[] region, int pw);

}
