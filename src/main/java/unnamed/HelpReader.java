/*
 * Displays the bundled readme.txt as a scrolling help page on top of ViewerBase. The constructor
 * first computes line metrics and page size, then reads the whole resource into buffer and wraps
 * it into line items. paint draws every line from the line at scrollY / lineHeight downward. Lines
 * starting with '\b' are drawn in red without that character, and a scroll bar shows the top
 * line's byte offset as a percentage. The navigation overrides move cursor by a line or a page and
 * recompute scrollY. updateStatus adds a clock that refreshes at most once a second.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * HelpReader.java - Help screen that shows the bundled readme.txt.
 * Lines starting with a backspace character are drawn in red, and the
 * status update also refreshes a clock.
 */
public final class HelpReader extends ViewerBase {

	public HelpReader(Book parent, String path, byte enc) {
		super(parent, path, enc);
		lineHeight = 0;
		scrollPixels = 0;

		setTitle(Strings.get("Help"));

		setCommand(new Command(Strings.get("Close"), Command.OK, 1));

		try {
			icon = Image.createImage("/res/txt.png");
		} catch (Exception e) {
		}
		// This must run before any paint, because paint divides scrollY by lineHeight, which is 0
		// until updateLayout sets it.
		updateLayout();
		loadText();
	}

	public final void release() {
		super.release();
	}

	public final void onEnter() {
	}

	// ========== Content loading ==========

	private synchronized void loadText() {
		InputStream is = getClass().getResourceAsStream("/readme.txt");
		try {
			// The buffer is sized from available() and filled by one read call.
			buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
		} catch (IOException e) {
		}

		// Wraps the raw bytes into line items that fit the screen width.
		items = TextLayout.layout(0, buffer, width, TextRenderer.getFont());

		Settings.refresh();
		// Total scrollable height is line count times (text height + padding); for example 40
		// lines at 16 + 4 pixels give 800.
		contentHeight = items.length * (TextRenderer.getHeight() + Settings.linePadding);
		scrollY = 0;
	}

	// ========== Rendering ==========

	public final void paint(Graphics g, int cx, int cy) {
		g.setColor(0xFFFFFF);
		int top;
		if ((top = posY - cy) < 0)
			top = 0;
		int fillH;
		// The fill height is capped at the canvas height, then stretched so the white fill always
		// reaches the bottom of the canvas; with a 320-pixel canvas, top 0 and content 100, fillH
		// becomes 320.
		if ((fillH = contentHeight - top) > BaseScreen.canvas.getHeight()) {
			fillH = BaseScreen.canvas.getHeight();
		}
		if (fillH + top < BaseScreen.canvas.getHeight()) {
			fillH = BaseScreen.canvas.getHeight() - top;
		}
		g.fillRect(posX - cx, top, width, fillH);

		// When loading fails, only the centred status message and the status bar are drawn.
		if (!loadSucceeded) {
			int tx = width - TextRenderer.stringWidth(statusMessage) >> 1;
			int ty = height - TextRenderer.getHeight() >> 1;
			TextRenderer.fillColors(0);
			TextRenderer.drawString(g, statusMessage, tx, ty);
			drawStatus(g);
			return;
		}

		int ly;
		int idx = 0;
		int px = 0;
		cursor = scrollY / lineHeight;
		px = topMargin() - scrollPixels;
		ly = cursor;
		int li;
		g.setStrokeStyle(Graphics.DOTTED);
		g.setColor(0xcccccc);
		TextRenderer.fillColors(0);
		for (li = ly; li < items.length; li++) {
			String text = items[li].text;
			// A leading backspace marks a line to be drawn in red; the marker itself is not drawn.
			if (text != null && text.length() > 0 && text.charAt(0) == '\b') {
				TextRenderer.fillColors(0xff0000);
				TextRenderer.drawString(g, text.substring(1), idx, px);
				TextRenderer.fillColors(0);
			} else {
				TextRenderer.drawString(g, text, idx, px);
			}
			px += lineHeight;
			g.setColor(0xcccccc);
			// After px has moved down by one line, px - linePadding is the bottom of the text just
			// drawn, so the dotted separator sits 1 pixel below it.
			g.drawLine(idx, px - Settings.linePadding + 1,
					width, px - Settings.linePadding + 1);
		}
		int pct = getProgressPercent();
		if (items != null && items.length >= 1) {
			if (cursor < items.length && cursor >= 0) {
				g.setColor(0);
				g.setStrokeStyle(Graphics.DOTTED);
				g.drawLine(width - 1, topMargin(), width - 1,
						topMargin() + viewHeight);
				g.setStrokeStyle(Graphics.SOLID);
				// A dotted track spans the full view height and a solid bar covers pct of it;
				// viewHeight 280 at 50% gives 140 pixels.
				g.drawLine(width - 1, topMargin(), width - 1,
						topMargin() + viewHeight * pct / 100);
				drawStatus(g);
			}
		}
	}

	// ========== Reading position ==========

	public final int getProgressPercent() {
		try {
			// The percentage is the byte offset of the top line within the file; offset 3000 of
			// 12000 bytes gives 25. A null array, an empty buffer or an out-of-range cursor falls
			// into the catch and gives 0.
			return items[cursor].offset * 100 / buffer.length;
		} catch (Exception e) {
			return 0;
		}
	}

	// ========== Navigation overrides ==========

	public final void moveUp() {
		if (items == null || !loaded && items.length < linesPerPage) {
			return;
		}
		scrollPixels = 0;
		cursor--;
		scrollY = cursor * lineHeight;
		// Moving above the first line while visible is false sets the cursor to linesPerPage - 1,
		// capped at the last line.
		if (cursor < 0) {
			if (visible) {
				cursor = 0;
				scrollY = cursor * lineHeight;
				return;
			}
			cursor += linesPerPage;
			cursor = cursor > items.length - 1 ? items.length - 1
					: cursor;
			readOffset = items[cursor].offset;
		}
		return;
	}

	public final void moveDown() {
		if (items == null || !loaded && items.length < linesPerPage) {
			return;
		}
		cursor++;
		// Keeps at least 3 lines from the cursor to the end; with 50 lines the cursor stops at 47.
		if (cursor + 3 > items.length) {
			cursor = items.length - 3;
		}
		scrollPixels = 0;
		scrollY = cursor * lineHeight;
		return;
	}

	public final void moveLeft() {
		if (items == null || !loaded && items.length < linesPerPage) {
			return;
		}
		// Moves back one page (linesPerPage lines), stopping at line 0.
		cursor -= linesPerPage;
		cursor = cursor < 0 ? 0 : cursor;
		scrollPixels = 0;
		scrollY = cursor * lineHeight;
		return;
	}

	public final void moveRight() {
		cursor += linesPerPage;
		// Caps the cursor so a full page remains; with 50 lines and 10 per page, a cursor of 45
		// becomes 40.
		if (cursor + linesPerPage > items.length) {
			cursor = items.length - linesPerPage;
		}
		scrollPixels = 0;
		scrollY = cursor * lineHeight;
		return;
	}

	public final void toggleNavigation() {
		fullScreen = fullScreenRequested = !fullScreen;
		// viewHeight depends on bottomMargin() and topMargin(), so the layout is recomputed
		// after the toggle.
		updateLayout();
	}

	// ========== Layout ==========

	private void updateLayout() {
		// The text area is the screen height minus the top and bottom margins.
		viewHeight = height - bottomMargin() - topMargin();
		lineHeight = TextRenderer.getHeight() + Settings.linePadding;
		// Counts lines that start inside the view; viewHeight 300, text 16 and padding 4 give (300
		// - 16) / 20 + 1 = 15.
		linesPerPage = (viewHeight - TextRenderer.getHeight()) / lineHeight + 1;
		if (Settings.reserveLine) {
			linesPerPage--;
			linesPerPage = linesPerPage < 1 ? 1 : linesPerPage;
		}
		// Computes the gradient between the two foreground colours for linesPerPage lines, so it
		// follows the current page size.
		colors = ViewerBase.gradient(Settings.foregroundColor, Settings.foregroundColor2, linesPerPage);
	}

	// ========== Command handling ==========

	public final void handleAction(Command cmd, Screen displayable) {
		if (cmd.getLabel().equals(Strings.get("Close"))) {
			BaseScreen.canvas.popScreen();
		}
	}

	// ========== Status bar (with clock) ==========

	/**
	 * Override to also update the clock canvas.
	 */
	public final boolean updateStatus() {
		// A status update from the base class takes precedence over the clock.
		if (super.updateStatus()) {
			return true;
		}
		// Throttles the clock to one rebuild per second.
		if (System.currentTimeMillis() - lastClockUpdate < 1000) {
			return false;
		}
		lastClockUpdate = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		// HOUR runs 0 to 11. Adding 12 for PM gives a 24-hour clock, so 3 PM shows as 15.
		int hours = cal.get(Calendar.HOUR);
		int mins = cal.get(Calendar.MINUTE);
		int secs = cal.get(Calendar.SECOND);
		if (cal.get(Calendar.AM_PM) == Calendar.PM) {
			hours += 12;
		}
		StringBuffer sb = new StringBuffer();
		// Hours, minutes and seconds are zero-padded to two digits, so 9:05:03 shows as 09:05:03.
		sb.append(hours < 10 ? "0" : "");
		sb.append(hours).append(":");
		sb.append(mins < 10 ? "0" : "").append(mins);
		sb.append(":").append(secs < 10 ? "0" : "").append(secs);
		statusText = sb.toString();
		return true;
	}

	// ========== Fields ==========

	private int scrollPixels;

	private int lineHeight;

}
