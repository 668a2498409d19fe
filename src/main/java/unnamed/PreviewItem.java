/*
 * An item that shows one image, centred across its width, in a row as tall as the image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image on a row of its own, centred. */
public final class PreviewItem extends BaseItem {
	public Image image = null;

	public void layout(final int[] region, final int pw) {
		// With no image, the row height is 0.
		layoutRow(region, pw, image == null ? 0 : image.getHeight());
	}

	public void paint(final Graphics g, final int x, final int y) {
		if (image != null) {
			// The image is centred horizontally: width 170 and a 100-pixel image give a left inset
			// of 35. The top is the row's top.
			g.drawImage(image, posX - x + (width - image.getWidth()) / 2, posY - y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
