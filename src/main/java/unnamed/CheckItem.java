/*
 * Draws a check box or a radio circle with its label. Firing hands the choice to the owning
 * ChoiceMenu, so an item without an owner or a command does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A check box, or a radio button in a single-choice group; value is its label. */
public final class CheckItem extends BaseItem {
	public boolean checked;
	public boolean radio = false;
	public ChoiceMenu owner = null;
	public String value;

	public CheckItem(final String label, final boolean checked) {
		this.value = label;
		this.checked = checked;
	}

	/** tells the group which item was chosen */
	public boolean fireCommand() {
		if (owner == null || command == null) {
			return false;
		}
		ItemList.setLabel(command.getLabel());
		return owner.onSelect();
	}

	public void layout(final int[] region, final int pw) {
		// The row fits the 10 px box: font 10 gives 12 + 2 = 14, and font 16 gives 18.
		layoutRow(region, pw, Math.max(TextRenderer.getHeight(), 12) + 2);
	}

	public void paint(final Graphics g, final int x, final int y) {
		final int top = posY - y;
		if (selected) {
			Colors.drawSelection(g, posX - x, top, width, height);
		}
		// This centres the 10 px box: a 14 px row puts it 2 px below the top.
		final int box = top + (height - 10) / 2;
		g.setColor(selected ? Colors.selectedTextColor : Colors.textColor);
		if (radio) {
			g.drawArc(posX - x + 1, box, 10, 10, 0, 360);
			if (checked) {
				// The 5 px mark sits 3 px inside the 10 px outline.
				g.fillArc(posX - x + 4, box + 3, 5, 5, 0, 360);
			}
		} else {
			g.drawRect(posX - x + 1, box, 10, 10);
			if (checked) {
				g.fillRect(posX - x + 4, box + 3, 5, 5);
			}
		}
		TextRenderer.setFont(getFont());
		TextRenderer.fillColors(selected ? Colors.selectedTextColor : Colors.textColor);
		// The label starts 16 px in, clear of the box, which spans 1 to 11.
		TextRenderer.drawString(g, value, posX - x + 16, top + 1);
	}
}
