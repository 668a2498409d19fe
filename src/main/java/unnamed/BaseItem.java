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

	/** items take no keys of their own unless they say so */
	public boolean dispatchKey(final int action) {
		return false;
	}

	public boolean keyPressed(final int action) {
		return dispatchKey(action);
	}

	/** places the item on a row of its own, pw wide and h high, and moves region below it */
	public final void layoutRow(final int[] region, final int pw, final int h) {
		if (region[0] != 3) {
			region[1] += region[3] + 1;
		}
		setOffsetX(3);
		setOffsetY(region[1]);
		width = pw;
		height = h;
		region[0] = 3;
		region[1] = offsetY + height + 1;
		region[2] = pw;
		region[3] = 1;
	}

}
