/*
 * Edits one settings colour with three 0 to 255 sliders, one per channel, starting from the chosen
 * slot's current value. Save joins the channels back into one RGB int, closes the picker and hands
 * the value and slot to commandTarget through handleCommand. Close only pops it. The picker is
 * laid out once in the constructor and placed at the bottom of the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Red, green and blue sliders for one reading colour, slot 0 to 4: foreground, foreground 2,
 * background, underline, indicator. OK hands {value, slot} to the screen that opened it.
 */
public final class ColorPicker extends ScrollContainer {
	private final int slot;
	private final SliderItem[] sliders = new SliderItem[3];

	public ColorPicker(final BaseScreen parent, final int slot) {
		super(parent);
		this.slot = slot;
		final int[] colors = { Settings.foregroundColor, Settings.foregroundColor2, Settings.backgroundColor,
				Settings.underlineColor, Settings.indicatorColor };
		setTitle(Strings.get("Color") + " #" + Integer.toHexString(colors[slot]));
		for (int i = 0; i < 3; i++) {
			sliders[i] = new SliderItem();
			// Channel i is taken by shifting 16, 8, then 0 bits, so 0x336699 gives 0x33, 0x66 and
			// 0x99.
			sliders[i].setRange(0, 255, colors[slot] >> (16 - 8 * i) & 0xff);
			// A step of 17 divides 255 into 15 equal steps.
			sliders[i].smallStep = 17;
			sliders[i].displayHexValue = true;
			addItem(sliders[i]);
		}
		minHeight = 140;
		layout();
		// The picker is bottom-aligned using the height that layout just computed.
		posY = canvas.getHeight() - height;
		setCommand(new Command(Strings.get("Save"), Command.OK, 1));
		setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
	}

	public void handleAction(final Command c, final Screen source) {
		final String label = c.getLabel();
		if (label.equals(Strings.get("Close"))) {
			canvas.popScreen();
		} else if (label.equals(Strings.get("Save"))) {
			final int value = sliders[0].position << 16 | sliders[1].position << 8 | sliders[2].position;
			// The picker is popped before the result is passed, so the opener is on top again when
			// it handles it.
			canvas.popScreen();
			commandTarget.handleCommand(this, new Command(Integer.toHexString(value), Command.OK, 1),
					new Object[] { new Integer(value), new Integer(slot) });
		}
	}
}
