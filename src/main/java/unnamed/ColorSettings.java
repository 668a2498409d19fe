/*
 * Edits five colour settings live through one target chooser and three RGB sliders. The
 * constructor snapshots all five colours into savedColors, loads the first colour into the sliders
 * and renders an offscreen preview image. onItemChanged is the hub: picking a target loads that
 * colour into the sliders, and moving a slider packs the three positions into 0xRRGGBB, writes it
 * straight into the matching Settings field and redraws the preview. Settings fields change at
 * once; this screen never calls Settings.save.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ColorSettings.java - Color setting screen.
 * Provides RGB slider controls and a preview panel for configuring
 * foreground, background, underline, and indicator colors.
 */
public final class ColorSettings extends BaseScreen implements ItemStateListener {

	public ColorSettings() {
		setTitle(Strings.get("Color") + Strings.get("Setup"));

		ItemList base = new ItemList();
		// The order of these labels fixes the index mapping used in onItemChanged, handleAction
		// and savedColors: 0 foreground, 1 foreground2, 2 background, 3 underline, 4 indicator.
		colorChoice = new ChoiceItem(
				new String[] { Strings.get("Foreground Color"), Strings.get("Foreground Color2"),
						Strings.get("Background Color"), Strings.get("Underline Color"),
						Strings.get("Indicator") + Strings.get("Color") });
		colorChoice.setSelectedIndex(0);
		colorChoice.listener = this;
		base.add(colorChoice);
		addItem(base);

		// RGB component sliders (0-255); Discharge restores each colour to its value here
		savedColors = new int[] { Settings.foregroundColor, Settings.foregroundColor2, Settings.backgroundColor,
				Settings.underlineColor, Settings.indicatorColor };
		// The sliders start on foregroundColor because index 0 is selected; for example 0x336699
		// gives red 0x33, green 0x66 and blue 0x99.
		int rgb = Settings.foregroundColor;
		redSlider.setRange(0, 255, rgb >> 16 & 0xff);
		// 17 is 0x11, so stepping up from 0 gives 0x00, 0x11 and so on up to 0xFF, covering 0 to
		// 255 in exactly 15 steps.
		redSlider.smallStep = 17;
		redSlider.displayHexValue = true;
		redSlider.listener = this;
		addItem(redSlider);
		greenSlider.setRange(0, 255, rgb >> 8 & 0xff);
		greenSlider.smallStep = 17;
		greenSlider.displayHexValue = true;
		greenSlider.listener = this;
		addItem(greenSlider);
		blueSlider.setRange(0, 255, rgb & 0xff);
		blueSlider.smallStep = 17;
		blueSlider.displayHexValue = true;
		blueSlider.listener = this;
		addItem(blueSlider);

		ItemList preview = new ItemList();
		preview.add(new SeparatorItem(5));
		// If the image cannot be created, the preview and its separator are left out, previewImage
		// stays null and drawPreview returns early.
		try {
			// Leaves room for two text rows plus 8 pixels: the first row is drawn at y=2 and the
			// second ends 2 pixels above the bottom edge.
			int ry = TextRenderer.getHeight() * 2 + 8;
			previewImage = Image.createImage(width - 20, ry);
			drawPreview();
			previewItem.image = previewImage;
			preview.add(previewItem);
			preview.add(new SeparatorItem(5));
		} catch (Exception e) {
		}
		preview.add(new TextItem(Strings.get("Save Color")));
		addItem(preview);

		setCommand(new Command(Strings.get("Discharge"), Command.OK, 1));
		setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
	}

	// ========== Preview rendering ==========

	private void drawPreview() {
		if (previewImage == null)
			return;
		Graphics g = previewImage.getGraphics();
		String fg = Strings.get("Foreground Color");
		String fg2 = Strings.get("Foreground Color2");
		// Subtraction binds tighter than the shift, so this is (imageWidth - textWidth) / 2; a
		// 200-pixel image and 60-pixel text give x=70.
		int fgX = previewImage.getWidth() - TextRenderer.stringWidth(fg) >> 1;
		int fg2X = previewImage.getWidth() - TextRenderer.stringWidth(fg2) >> 1;

		g.setColor(Settings.backgroundColor);
		g.fillRect(0, 0, previewImage.getWidth() - 1, previewImage.getHeight() - 1);

		// The border is the RGB complement of the background, so it stays visible; a background of
		// 0x202020 gives 0xDFDFDF.
		g.setColor(0xFFFFFF - (Settings.backgroundColor & 0xFFFFFF));
		g.drawRect(0, 0, previewImage.getWidth() - 1, previewImage.getHeight() - 1);

		TextRenderer.fillColors(Settings.foregroundColor);
		TextRenderer.drawString(g, fg, fgX, 2);
		TextRenderer.fillColors(Settings.foregroundColor2);
		TextRenderer.drawString(g, fg2, fg2X,
				previewImage.getHeight() - 2 - TextRenderer.getHeight());

		g.setColor(Settings.underlineColor);
		// The indicator line below resets the stroke to SOLID.
		g.setStrokeStyle(Settings.underlineDotted ? Graphics.DOTTED : Graphics.SOLID);
		g.drawLine(2, 4 + TextRenderer.getHeight(),
				previewImage.getWidth() - 4, 4 + TextRenderer.getHeight());

		g.setColor(Settings.indicatorColor);
		g.setStrokeStyle(Graphics.SOLID);
		g.drawLine(previewImage.getWidth() - 2, 0,
				previewImage.getWidth() - 2, previewImage.getHeight() - 12);
	}

	// ========== Command handling ==========

	public final void handleAction(Command cmd, Screen displayable) {
		String label = cmd.getLabel();
		if (label.equals(Strings.get("Discharge"))) {
			try {
				// Only the currently selected colour is put back to its value from when the screen
				// opened; the other four keep their edits.
				int sel = colorChoice.selectedIndex;
				if (sel == 0) {
					Settings.foregroundColor = savedColors[0];
				} else if (sel == 1) {
					Settings.foregroundColor2 = savedColors[1];
				} else if (sel == 2) {
					Settings.backgroundColor = savedColors[2];
				} else if (sel == 3) {
					Settings.underlineColor = savedColors[3];
				} else if (sel == 4) {
					Settings.indicatorColor = savedColors[4];
				}
				// Passing the chooser pushes the restored colour back into the sliders. That
				// branch does not redraw, so the preview is redrawn on the next line.
				onItemChanged(colorChoice);
				drawPreview();
			} catch (Exception e) {
				showMessage(e.toString());
				return;
			}
		} else {
			if (label.equals(Strings.get("Close"))) {
				BaseScreen.canvas.popScreen();
			}
		}
	}

	// ========== ItemStateListener ==========

	public final void onItemChanged(Object item) {
		if (item instanceof ChoiceItem) {
			ChoiceItem ci = (ChoiceItem) item;
			if (ci == colorChoice) {
				int col = 0;
				int sel = ci.selectedIndex;
				if (sel == 0) {
					col = Settings.foregroundColor;
				} else if (sel == 1) {
					col = Settings.foregroundColor2;
				} else if (sel == 2) {
					col = Settings.backgroundColor;
				} else if (sel == 3) {
					col = Settings.underlineColor;
				} else if (sel == 4) {
					col = Settings.indicatorColor;
				}
				redSlider.setValue(col >> 16 & 0xff);
				greenSlider.setValue(col >> 8 & 0xff);
				blueSlider.setValue(col & 0xff);
				return;
			}
		} else if (item instanceof SliderItem) {
			// Packs the three 0 to 255 positions into one colour; red 0x12, green 0x34 and blue
			// 0x56 give 0x123456.
			int col = redSlider.position << 16 | greenSlider.position << 8 | blueSlider.position;
			int sel = colorChoice.selectedIndex;
			if (sel == 0) {
				Settings.foregroundColor = col;
			} else if (sel == 1) {
				Settings.foregroundColor2 = col;
			} else if (sel == 2) {
				Settings.backgroundColor = col;
			} else if (sel == 3) {
				Settings.underlineColor = col;
			} else if (sel == 4) {
				Settings.indicatorColor = col;
			}
			drawPreview();
		}
	}

	// ========== Fields ==========

	public ChoiceItem colorChoice;

	public SliderItem redSlider = new SliderItem();

	public SliderItem greenSlider = new SliderItem();

	public SliderItem blueSlider = new SliderItem();

	public PreviewItem previewItem = new PreviewItem();

	public Image previewImage = null;

	/**
	 * Holds the five colours in chooser order, captured once in the constructor.
	 */
	public int[] savedColors;

}
