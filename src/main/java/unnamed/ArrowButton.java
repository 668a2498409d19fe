/*
 * Implements the step buttons of a SliderItem, all of them children of one slider. Firing or a
 * left/right key always goes through slider.adjust, which steps by whichever sibling button is
 * selected. The buttons have a fixed 16 by 16 size and draw one arrow, or two for a fine button.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A 16 px step button of a SliderItem: kind 3 points left, 4 right; fine buttons step by bigStep.
 * Left and right on any button of the slider step it down or up.
 */
public final class ArrowButton extends BaseItem {
	public int kind = 3;
	public boolean fine = false;
	private final SliderItem slider;

	public ArrowButton(final SliderItem slider) {
		this.slider = slider;
		width = 16;
		height = 16;
		setCommand(new Command("", Command.OK, 1));
	}

	public boolean fireCommand() {
		return slider.adjust();
	}

	public boolean dispatchKey(final int action) {
		// Any other action is left to the screen, so up and down still move the focus.
		final int want = action == KeyMap.keyLeft ? 3 : action == KeyMap.keyRight ? 4 : 0;
		if (want == 0) {
			return false;
		}
		// adjust steps by the selected button, so the one pointing the wanted way stands in.
		for (int i = 0; i < slider.children.size; i++) {
			final ArrowButton b = (ArrowButton) slider.children.get(i);
			b.selected = b.kind == want && b.fine == fine;
		}
		slider.adjust();
		for (int i = 0; i < slider.children.size; i++) {
			final ArrowButton b = (ArrowButton) slider.children.get(i);
			b.selected = b == this;
		}
		return true;
	}

	/**
	 * Nothing to do here, because the size is fixed in the constructor.
	 */
	public void layout(final int[] region, final int pw) {
	}

	public void paint(final Graphics g, final int x, final int y) {
		if (selected) {
			Colors.drawSelection(g, posX - x, posY - y, width, height);
		}
		final int color = selected ? Colors.selectedTextColor : Colors.textColor;
		Colors.drawArrow(g, posX - x + 6, posY - y + 4, kind, color);
		if (fine) {
			// A second arrow 4 px left of the first makes the double arrow of a fine button.
			Colors.drawArrow(g, posX - x + 2, posY - y + 4, kind, color);
		}
	}
}
