/*
 * Cycles through fixed strings: left steps back, and right and fire step forward, notifying the
 * listener field each time. Left and right are consumed here, so while this item has the focus the
 * screen never moves the focus with them.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** One of several texts, stepped through with left and right (fire steps right). */
public final class ChoiceItem extends BaseItem {
	public String[] choices;
	public int selectedIndex = 0;
	/**
	 * This field is separate from the inherited Screen listener that BaseScreen.collect assigns,
	 * and only this one receives onItemChanged.
	 */
	public ItemStateListener listener = null;

	public ChoiceItem(final String[] choices) {
		this.choices = choices;
		setCommand(new Command("", Command.OK, 1));
	}

	public void setSelectedIndex(final int index) {
		if (index >= 0 && index < choices.length) {
			selectedIndex = index;
		}
	}

	public boolean dispatchKey(final int action) {
		if (action == KeyMap.keyLeft) {
			// A step of length - 1 is one step back modulo length: with 3 choices, index 0 goes to
			// (0 + 2) % 3 = 2.
			step(choices.length - 1);
			return true;
		}
		if (action == KeyMap.keyRight) {
			step(1);
			return true;
		}
		return false;
	}

	public boolean fireCommand() {
		step(1);
		return true;
	}

	private void step(final int by) {
		// The index wraps, so stepping forward from the last index returns to 0.
		selectedIndex = (selectedIndex + by) % choices.length;
		if (listener != null) {
			listener.onItemChanged(this);
		}
	}

	public void layout(final int[] region, final int pw) {
		layoutRow(region, pw, TextRenderer.getHeight() + 2);
	}

	public void paint(final Graphics g, final int x, final int y) {
		final int top = posY - y;
		final int color = selected ? Colors.selectedTextColor : Colors.textColor;
		if (selected) {
			Colors.drawSelection(g, posX - x, top, width, height);
		}
		// Arrows are drawn at both ends, and the text is centred between them.
		Colors.drawArrow(g, posX - x + 2, top + (height - 7) / 2, 3, color);
		Colors.drawArrow(g, posX - x + width - 7, top + (height - 7) / 2, 4, color);
		final String text = choices[selectedIndex];
		TextRenderer.setFont(getFont());
		TextRenderer.fillColors(color);
		TextRenderer.drawString(g, text, posX - x + (width - TextRenderer.stringWidth(text)) / 2, top + 1);
	}
}
