/*
 * Draws a numeric value as a filled bar between arrow buttons and changes it by steps when a
 * button is selected. layoutControls builds the buttons and the bar geometry from the item's
 * width, and paint draws from these fields. adjust, setValue and layout each recompute
 * slidePosition, the filled width. setRange stores the bounds without recomputing, so layout or
 * setValue must follow it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * User Interface Component is a hybrid slider/stepper. The slider has + and -
 * buttons for small steps and, optionally, extra buttons for big steps.
 * 
 */
public final class SliderItem extends ItemList {

	/**
	 * thumbX and thumbW place the value bar; slidePosition is how many of its pixels are filled.
	 */
	public int thumbX, thumbW, slidePosition;

	private ArrowButton fineLeft, leftButton, rightButton, fineRight;
	private int minimum = 0, maximum = 100;
	public int smallStep = 1;
	public int position = 0;
	public int bigStep = 10;
	private String unit = "";

	private boolean spinnerButtons = false;

	public boolean displayHexValue = false;

	public ItemStateListener listener = null;

	public final void setRange(final int min, final int max, final int pos) {
		minimum = min;
		maximum = max;
		position = pos;
	}

	public final void paint(final Graphics g, final int x, final int y) {
		g.setColor(color);
		g.fillRect(posX, posY - y, width, height);

		g.setColor(Colors.textColor);
		if (spinnerButtons) {
			fineLeft.paint(g, x, y);
		}
		leftButton.paint(g, x, y);

		g.setColor(Colors.textColor);
		g.drawRect(thumbX, posY - y + 2, thumbW, 16);

		g.setColor(Colors.fillColor);
		g.fillRect(thumbX + 1, posY - y + 3, slidePosition, 15);

		String text = position + unit;
		int textW = TextRenderer.stringWidth(text);

		if (displayHexValue) {
			text = Integer.toHexString(position).toUpperCase() + unit;
			textW = TextRenderer.stringWidth(text);
		}

		// The value text is centred by offsetting it half the bar width left over after the text.
		final int textX = (thumbW - textW) / 2;

		TextRenderer.setFont(this.getFont());
		TextRenderer.fillColors(Colors.textColor);

		if (displayHexValue) {
			TextRenderer.drawString(g, Integer.toHexString(position)
					.toUpperCase() + unit, thumbX + textX, posY - y + 1);

		} else {
			TextRenderer.drawString(g, position + unit, thumbX + textX, posY
					- y + 1);
		}

		rightButton.paint(g, x, y);
		if (spinnerButtons) {
			fineRight.paint(g, x, y);
		}

	}

	public final void layout() {
		layoutControls();
	}

	public final void layoutControls() {
		final int buttonSize = 3;
		final int buttonGap = 6;
		height = 20;

		// With spinner buttons the outer pair, marked fine, step by bigStep and the inner pair by
		// smallStep; the bar starts at 41 and is 82 pixels narrower than the item. Without them
		// one pair sits at the edges, and the bar starts at 22 and is 44 pixels narrower.
		if (spinnerButtons) {
			fineLeft = new ArrowButton(this);
			fineLeft.kind = 3;
			fineLeft.fine = true;
			fineLeft.setPosition(buttonSize, posY + 2);
			leftButton = new ArrowButton(this);
			leftButton.kind = 3;
			leftButton.setPosition(22, posY + 2);
			fineRight = new ArrowButton(this);
			fineRight.kind = 4;
			fineRight.fine = true;
			fineRight.setPosition(this.width - buttonSize - 16, posY + 2);
			rightButton = new ArrowButton(this);
			rightButton.kind = 4;
			rightButton.setPosition(this.width - buttonGap - 32,
					posY + 2);
			thumbX = 41;
			thumbW = this.width - 18 - 64;
			// The child list is rebuilt on each layout, so it only ever holds the current buttons.
			children.clear();
			fineLeft.parent = this;
			leftButton.parent = this;
			rightButton.parent = this;
			fineRight.parent = this;
			children.add(fineLeft);
			children.add(leftButton);
			children.add(rightButton);
			children.add(fineRight);
		} else {
			leftButton = new ArrowButton(this);
			leftButton.kind = 3;
			leftButton.setPosition(buttonSize, posY + 2);
			rightButton = new ArrowButton(this);
			rightButton.kind = 4;
			rightButton.setPosition(this.width - buttonSize - 16, posY + 2);
			thumbX = 22;
			thumbW = this.width - 12 - 32;
			children.clear();
			leftButton.parent = this;
			rightButton.parent = this;
			children.add(leftButton);
			children.add(rightButton);
		}

		// Maps position onto the bar with integer division: on a 144-pixel item without spinners
		// thumbW is 100, and position 50 in 0..100 gives 50 * 99 / 100 = 49 filled pixels.
		slidePosition = (position - minimum) * (thumbW - 1)
				/ (maximum - minimum);
	}

	public final boolean adjust() {
		// Only one button acts per call, checked in the order outer left, left, right, outer
		// right; the result is clamped to the range, and the listener is told even when nothing
		// moved.
		if (spinnerButtons && fineLeft.selected) {
			position -= bigStep;
			position = position < minimum ? minimum : position;
		} else if (leftButton.selected) {
			position -= smallStep;
			position = position < minimum ? minimum : position;
		} else if (rightButton.selected) {
			position += smallStep;
			position = position > maximum ? maximum : position;
		} else if (spinnerButtons && fineRight.selected) {
			position += bigStep;
			position = position > maximum ? maximum : position;
		}

		slidePosition = (position - minimum) * (thumbW - 1)
				/ (maximum - minimum);

		if (listener != null) {
			listener.onItemChanged(this);
		}
		return true;
	}

	public final void setValue(final int value) {
		position = value;
		slidePosition = (position - minimum) * (thumbW - 1)
				/ (maximum - minimum);
	}
}
