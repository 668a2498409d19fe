/*
 * Holds the theme palette as static fields read by every painter, along with shared drawing
 * helpers for selection bars, arrows, text-field frames and the busy indicator. setTheme copies
 * one row of palettes into the fields. The static block applies the first theme so colours are set
 * before anything draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** The palette of the screens and menus, set from one of the colour themes. */
public final class Colors {
	public static final String[] themes = { "Blue", "Green", "Orange", "Purple", "Red", "Gray", "Brown", "Cyan",
			"Black" };

	/** per theme: title bar, body background, text, selection, accent */
	private static final int[][] palettes = { { 0x1f4f8f, 0xf4f8ff, 0x102030, 0x3f7fcf, 0xcfdfff },
			{ 0x2f6f2f, 0xf4fff4, 0x103010, 0x4f9f4f, 0xcfefcf }, { 0xaf5f0f, 0xfff8f0, 0x302010, 0xdf8f2f, 0xffe0c0 },
			{ 0x5f2f8f, 0xf8f4ff, 0x201030, 0x8f5fcf, 0xe0d0ff }, { 0x8f1f1f, 0xfff4f4, 0x301010, 0xcf3f3f, 0xffd0d0 },
			{ 0x4f4f4f, 0xf4f4f4, 0x202020, 0x7f7f7f, 0xdfdfdf }, { 0x5f3f1f, 0xfaf4ee, 0x2a1a0a, 0x8f6f4f, 0xe8d8c8 },
			{ 0x1f6f7f, 0xf0ffff, 0x102828, 0x3f9faf, 0xc8f0f4 }, { 0x000000, 0x202020, 0xe0e0e0, 0x505050, 0x404040 } };

	public static boolean complexStyle = false;
	public static int titleBackground;
	public static int titleText = 0xffffff;
	public static int background;
	public static int textColor;
	public static int selectedTextColor = 0xffffff;
	public static int disabledTextColor = 0x9f9f9f;
	public static int selectionBackground;
	public static int menuBackground;
	public static int borderColor;
	public static int accentColor;
	public static int arrowColor;
	public static int separatorColor;
	public static int shadowColor = 0x9f9f9f;
	public static int fillColor;

	static {
		setTheme(themes[0]);
	}

	/** applies the named theme; an unknown name gives the first */
	public static void setTheme(final String name) {
		int t = 0;
		for (int i = 0; i < themes.length; i++) {
			if (themes[i].equals(name)) {
				t = i;
			}
		}
		final int[] p = palettes[t];
		titleBackground = p[0];
		background = p[1];
		textColor = p[2];
		selectionBackground = p[3];
		accentColor = p[4];
		// Several fields reuse entries: menus share the body background, borders and arrows use
		// the title colour, and separators use the selection colour.
		menuBackground = p[1];
		borderColor = p[0];
		arrowColor = p[0];
		separatorColor = p[3];
		fillColor = p[4];
	}

	/** applies another theme than the current one and returns its name */
	public static String pick() {
		int t = 0;
		for (int i = 0; i < themes.length; i++) {
			// The current theme is recognised by its title and body colours, and the next one is
			// taken modulo the count, so Black, the last, goes back to Blue. When no row matches,
			// Blue is applied.
			if (palettes[i][0] == titleBackground && palettes[i][1] == background) {
				t = (i + 1) % themes.length;
			}
		}
		setTheme(themes[t]);
		return themes[t];
	}

	/** the selection bar: flat, or shaded from the selection colour when complexStyle is on */
	public static void drawSelection(final Graphics g, final int x, final int y, final int w, final int h) {
		if (!complexStyle || h < 2) {
			g.setColor(selectionBackground);
			g.fillRect(x, y, w, h);
			return;
		}
		// One shade is drawn per pixel row, computed by ViewerBase.gradient from the accent and
		// selection colours.
		final int[] shades = ViewerBase.gradient(accentColor, selectionBackground, h);
		for (int i = 0; i < h; i++) {
			g.setColor(shades[i]);
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	/** a small triangle 7 px wide at x, y: direction 1 up, 2 down, 3 left, 4 right */
	public static void drawArrow(final Graphics g, final int x, final int y, final int direction, final int color) {
		g.setColor(color);
		switch (direction) {
		case 1:
			// Each triangle is 7 px on its long side and 4 px deep: up and down span x to x + 7,
			// and left and right span y to y + 7.
			g.fillTriangle(x + 3, y, x, y + 4, x + 7, y + 4);
			break;
		case 2:
			g.fillTriangle(x, y, x + 7, y, x + 3, y + 4);
			break;
		case 3:
			g.fillTriangle(x + 4, y, x + 4, y + 7, x, y + 3);
			break;
		default:
			g.fillTriangle(x, y, x, y + 7, x + 4, y + 3);
			break;
		}
	}

	/** the 20 px high frame of a text field */
	public static void drawFrame(final Graphics g, final int x, final int y, final int w) {
		g.setColor(borderColor);
		g.drawRect(x, y, w - 1, 19);
	}

	/** the busy indicator, a 20 px square whose lit quarter turns with frame 0 to 3 */
	public static void drawLoading(final Graphics g, final int frame, final int x, final int y) {
		g.setColor(background);
		g.fillRect(x, y, 20, 20);
		for (int i = 0; i < 4; i++) {
			g.setColor(i == frame ? selectionBackground : accentColor);
			// Quarters 0 to 3 lie top-left, top-right, bottom-right and bottom-left, so raising
			// frame turns the lit square clockwise. The 9 px squares leave a 1 px gap.
			g.fillRect(x + (i == 1 || i == 2 ? 10 : 0), y + (i > 1 ? 10 : 0), 9, 9);
		}
	}
}
