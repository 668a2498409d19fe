/*
 * Draws a 16-pixel icon followed by a caption, and scrolls a caption wider than the item back and
 * forth while the item stays selected. layout measures how far the caption overflows, and isModal
 * counts idle ticks before scrolling starts. isDirty then moves the offset one pixel per call, and
 * paint shifts the text left by that offset.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List item showing a file name with an icon; a name too long for the item
 * scrolls back and forth while the item is selected.
 */
public final class FileItem extends BaseItem {
	public String caption = "";
	public Image icon;
	public Object entry = null;
	private boolean marquee = false;
	private int scrollOffset = 0;
	private int scrollLimit = 0;
	private boolean scrollForward = true;
	private int idleTicks = 0;

	public FileItem(final String caption, final Image icon) {
		this.caption = caption;
		this.icon = icon;
		setCommand(new Command(caption, Command.OK, 1));
	}

	public final void paint(final Graphics g, final int offsetX,
			final int offsetY) {
		final int x = posX - offsetX, y = posY - offsetY;
		int w = width;

		if (icon != null) {
			g.setClip(x, y, 16, 16);
			g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
			clipToScreen(g);
		}

		// 18 pixels are kept for the 16-pixel icon plus a 2-pixel gap, both here and in layout's
		// scrollLimit.
		w -= 18;

		int _x = x + 18;
		g.setClip(_x, y, w, height);
		
		TextRenderer.setFont(getFont());
		
		if (selected) {
			Colors.drawSelection(g, _x, y, w, height);
			TextRenderer.fillColors(Colors.selectedTextColor);
			TextRenderer.drawString(g, caption, _x - scrollOffset, y);
		} else {
			TextRenderer.fillColors(Colors.textColor);
			TextRenderer.drawString(g, caption, _x - scrollOffset, y);
		}

		clipToScreen(g);
	}

	public final void setSelected(final boolean value) {
		super.setSelected(value);
		// Losing selection rewinds the marquee, so it starts again from the left after a fresh
		// idle delay.
		if (!value) {
			scrollOffset = 0;
			scrollForward = true;
			idleTicks = 0;
		}
	}

	public final boolean isModal() {
		// Scrolling begins only after more than 10 calls; each call that does not scroll advances
		// the idle count, even while the item is unselected.
		if (selected && marquee && (idleTicks > 10)) {
			return true;
		} else {
			idleTicks++;
			return false;
		}
	}

	public final boolean isDirty() {
		if (isModal()) {
			if (scrollForward) {
				scrollOffset++;
				// The direction flips once the offset passes scrollLimit and again when it returns
				// to 0.
				if (scrollOffset > scrollLimit) {
					scrollForward = !scrollForward;
				}
			} else {
				scrollOffset--;
				if (scrollOffset == 0) {
					scrollForward = !scrollForward;
				}
			}
			return true;
		}
		return false;
	}

	public final void reset() {
	}

	public final void layout(final int[] region, final int pw) {
		int itemWidth, itemHeight = TextRenderer.getHeight();

		if (icon != null) {
			int iconHeight = icon.getHeight();
			iconHeight = iconHeight > 16 ? 16 : iconHeight;
			itemHeight = iconHeight > itemHeight ? iconHeight : itemHeight;
		}

		if (region[0] != 3) {
			region[1] = region[1] + region[3] + 1;
			region[0] = 3;
			region[3] = 1;
			region[2] = pw;
		}
		setOffsetX(region[0]);
		setOffsetY(region[1]);

		itemWidth = pw;

		// For a caption 150 pixels wide on a 120-pixel item the limit is 150 - 120 + 18 = 48, so
		// marquee is on; a caption that fits gives zero or less and never scrolls.
		scrollLimit = TextRenderer.stringWidth(caption) - itemWidth + 18;
		marquee = scrollLimit > 0 ? true : false;

		width = itemWidth;
		height = itemHeight;

		region[0] = 3;
		region[1] = offsetY + height + 1;
		region[2] = itemWidth;
		region[3] = 1;
	}
}
