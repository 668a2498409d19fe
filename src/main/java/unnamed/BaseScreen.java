/*
 * Base of every canvas screen: it stacks child lists under a title bar and above a soft-key bar,
 * gathers their focusable items into items, and routes keys and pointer taps to the focus, the
 * soft keys or the subclass hooks. layout must run before keys or taps are handled, because it
 * positions the children and, through applySize and reloadItems, rebuilds items and the focus.
 * Body positions are content coordinates, which painting and hit tests shift by scrollY. All
 * screens share the static canvas, which must be set before any screen is constructed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen on the canvas: a title bar with icon and status text, a scrollable body of ItemLists
 * and a soft-key bar. The arrows move the focus over the items that have a command, fire
 * activates the focused one, and the soft keys fire their command or open their menu.
 * Coordinates of the body are content coordinates: they are drawn scrollY higher.
 */
public class BaseScreen extends Screen implements ActionHandler {
	/** the canvas every screen is drawn on */
	public static ReaderCanvas canvas = null;

	public String title = "";
	public Image icon = null;
	public String statusText = "";
	/** a message or command label that the status shows for a while */
	public Command selectedCommand = null;
	/**
	 * Holds the start of the current message in milliseconds, and 0 means no message is showing.
	 */
	private long messageTime = 0;

	/** the selectable items of the body, in order, and the focused one */
	public Book items = new Book();
	public int selectedIndex = 0;

	public Command leftTarget = null;
	public PopupMenu leftPopup = null;
	public Command rightTarget = null;
	public PopupMenu rightPopup = null;

	/** the screen that opened this one and gets its result */
	public BaseScreen commandTarget = null;

	/**
	 * layout recomputes scrollable, contentHeight, viewHeight and thumbHeight. scrollTo keeps
	 * scrollY within 0 to contentHeight - viewHeight.
	 */
	public boolean scrollable = false;
	public int scrollY = 0;
	public int contentHeight = 0;
	public int viewHeight = 0;
	public int viewBottom = 0;
	public int totalHeight = 0;
	public int thumbHeight = 16;
	public int color = Colors.background;

	/** bars hidden */
	public boolean fullScreen = false;
	public boolean fullScreenRequested = false;
	public boolean showOverlay = true;

	public int pointerX = 0;
	public int pointerY = 0;
	private int dragY = 0;
	public long lastTapTime = 0;

	// kept for the screens that set them
	public int mode = 0;
	public int menuType = 0;
	public String theme = "";
	public int sizePercent = 100;
	public ItemStateListener itemListener = null;

	public BaseScreen() {
		// Commands fired by the soft keys come back to this screen's own handleAction unless
		// listener is replaced.
		listener = this;
		width = canvas.getWidth();
		height = canvas.getHeight();
	}

	public BaseScreen(final BaseScreen parent) {
		this();
		commandTarget = parent;
	}

	public BaseScreen(final BaseScreen parent, final BaseScreen caller) {
		// A non-null caller takes the parent's place as the screen that receives results.
		this(caller != null ? caller : parent);
	}

	// ========== Commands ==========

	/** OK, SCREEN and ITEM go to the left soft key, EXIT, BACK, CANCEL and STOP to the right */
	public void setCommand(final Command c) {
		final int type = c.getCommandType();
		if (type == Command.OK || type == Command.SCREEN || type == Command.ITEM) {
			leftTarget = c;
			leftPopup = null;
		} else {
			rightTarget = c;
			rightPopup = null;
		}
	}

	/** the left soft key, labelled c, opens menu */
	public void setMenu(final Command c, final PopupMenu menu) {
		leftTarget = c;
		leftPopup = menu;
		// The menu is laid out here so that openMenu can read menu.height.
		menu.layout();
	}

	/** opens menu at the bottom left, above the soft-key bar of the canvas as it is now */
	public void openMenu(final PopupMenu menu) {
		canvas.pushScreen(menu);
		// For example, canvas height 320, bar 20 and menu height 100 put the menu's top at 200.
		menu.setPosition(0, canvas.getHeight() - barHeight() - menu.height);
	}

	public void handleAction(final Command c, final Screen source) {
	}

	public void handleCommand(final Screen source, final Command c, final Object[] args) {
	}

	// ========== Content ==========

	public void setTitle(final String t) {
		title = t;
	}

	/** shows s in the status for three seconds */
	public void showMessage(final String s) {
		selectedCommand = new Command(s, Command.SCREEN, 1);
		statusText = s;
		// updateStatus times the message from here and clears selectedCommand after three seconds.
		messageTime = System.currentTimeMillis();
		redraw();
	}

	/** appends a group to the body */
	public void addItem(final Screen list) {
		// The group's items are not gathered until the next layout.
		list.parent = this;
		children.add(list);
	}

	public void setContent(final Screen list) {
		addItem(list);
	}

	public void clearItems() {
		// This clears the content and the focus but lays nothing out, so callers add content and
		// call layout.
		children.clear();
		items.clear();
		selectedIndex = 0;
		scrollY = 0;
	}

	/** gathers the items that have a command, and has them report to this screen */
	public void reloadItems() {
		items.clear();
		// collect works depth first, so items keeps the order of the child tree.
		collect(this);
		// The focus is clamped into range: with 5 items a stale index 7 becomes 4. With no items
		// it becomes -1 and then 0, and getSelectedItem returns null for it.
		if (selectedIndex > items.size - 1) {
			selectedIndex = items.size - 1;
		}
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		// Every gathered item is told whether it holds the focus, so only the one at selectedIndex
		// draws as selected.
		for (int i = 0; i < items.size; i++) {
			((Screen) items.get(i)).setSelected(i == selectedIndex);
		}
	}

	private void collect(final Screen s) {
		for (int i = 0; i < s.children.size; i++) {
			final Screen c = (Screen) s.children.get(i);
			// Only items with a command can take the focus, and their listener is pointed here so
			// their commands reach this screen. Children of non-items are still searched.
			if (c instanceof BaseItem && c.hasCommand()) {
				c.listener = this;
				items.add(c);
			}
			collect(c);
		}
	}

	public BaseItem getSelectedItem() {
		if (selectedIndex < 0 || selectedIndex >= items.size) {
			return null;
		}
		return (BaseItem) items.get(selectedIndex);
	}

	/** moves the focus to item index and scrolls it into view */
	public void select(final int index) {
		// Out-of-range requests are ignored, so stepping past the first or last item leaves the
		// focus where it is.
		if (index < 0 || index >= items.size) {
			return;
		}
		if (selectedIndex < items.size) {
			((Screen) items.get(selectedIndex)).setSelected(false);
		}
		selectedIndex = index;
		final Screen item = (Screen) items.get(index);
		item.setSelected(true);
		final int top = posY + topMargin();
		final int bottom = posY + height - bottomMargin();
		// The view scrolls only as far as needed. For example, body top 20, item at content y 100
		// and scrollY 90 put the item at 10, above the top, so scrollY becomes 80 and the item
		// sits at 20.
		if (item.posY - scrollY < top) {
			scrollTo(item.posY - top);
		} else if (item.posY + item.height - scrollY > bottom) {
			scrollTo(item.posY + item.height - bottom);
		}
	}

	private void scrollTo(final int y) {
		// The upper bound is applied first and the lower second, so when content is shorter than
		// the view and max is negative, scrollY ends at 0. For example, content 300, view 200 and
		// y 150 give 100.
		final int max = contentHeight - viewHeight;
		scrollY = y > max ? max : y;
		scrollY = scrollY < 0 ? 0 : scrollY;
	}

	// ========== Layout ==========

	public int barHeight() {
		// The bar is at least 20 px: font height 12 gives 16, raised to 20, and font height 22
		// gives 26.
		final int h = TextRenderer.getHeight() + 4;
		return h < 20 ? 20 : h;
	}

	public int topMargin() {
		return fullScreen ? 0 : barHeight();
	}

	public int bottomMargin() {
		return fullScreen ? 0 : barHeight();
	}

	/**
	 * Fits the canvas, which turns with the rotation, and stacks the groups of the body; when they
	 * overflow, again narrower beside a scroll bar.
	 */
	public void layout() {
		width = canvas.getWidth();
		height = canvas.getHeight();
		viewHeight = height - topMargin() - bottomMargin();
		if (children.size == 0) {
			applySize();
			return;
		}
		// The first pass uses the full width. Only when that overflows is the body laid out again
		// 8 px narrower, which leaves room for the scroll bar drawn 6 px from the right edge.
		contentHeight = layoutChildren(width);
		scrollable = contentHeight > viewHeight;
		if (scrollable) {
			contentHeight = layoutChildren(width - 8);
			// The thumb is the view's share of the track, at least 16 px: view 200 with content
			// 800 gives 50, and with content 4000 gives 10, raised to 16.
			thumbHeight = viewHeight * viewHeight / contentHeight;
			thumbHeight = thumbHeight < 16 ? 16 : thumbHeight;
		}
		// The kept position is clamped again, since it can be out of range after the content
		// shrinks.
		scrollTo(scrollY);
		applySize();
	}

	private int layoutChildren(final int w) {
		int y = posY + topMargin();
		for (int i = 0; i < children.size; i++) {
			final Screen child = (Screen) children.get(i);
			child.posX = posX;
			child.posY = y;
			child.width = w;
			child.layout();
			y += child.height;
		}
		// The result is the stacked height alone, without posY or the top bar.
		return y - posY - topMargin();
	}

	/** after the size is known: the body's bottom, and the focus over the items laid out */
	public void applySize() {
		viewBottom = posY + height - bottomMargin();
		// Because this runs after every layout, items and the focus always follow the current
		// children.
		reloadItems();
	}

	public void reset() {
		scrollY = 0;
		selectedIndex = 0;
		layout();
	}

	/** reloads what the screen shows and lays it out; screens with data of their own override it */
	public void refresh() {
		layout();
	}

	/** the screen is on top again */
	public void refreshOnShow() {
		// The base refresh already lays out. This layout keeps a subclass whose refresh only
		// reloads data correctly sized.
		refresh();
		layout();
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public boolean onActivate() {
		return true;
	}

	public boolean onResume() {
		return true;
	}

	/** a screen's own keys, before the common handling */
	public boolean onKeyPressed(final int keyCode) {
		return false;
	}

	/** the phone's back key */
	public boolean onBackKey() {
		return false;
	}

	// ========== Status ==========

	/** true while a message shows, so the screen is redrawn */
	public boolean updateStatus() {
		if (messageTime == 0) {
			return false;
		}
		// After three seconds the message state is cleared, but this call still returns true so
		// one more redraw happens.
		if (System.currentTimeMillis() - messageTime > 3000) {
			messageTime = 0;
			selectedCommand = null;
		}
		return true;
	}

	public boolean isModal() {
		return true;
	}

	public boolean isDirty() {
		// |= is used instead of || so every item's isDirty is called even after one has answered
		// true.
		boolean need = updateStatus();
		for (int i = 0; i < items.size; i++) {
			need |= ((Screen) items.get(i)).isDirty();
		}
		if (dirty) {
			// The screen's own flag is consumed by this check, so one request gives one repaint.
			dirty = false;
			need = true;
		}
		return need;
	}

	public static void setBusy(final boolean busy) {
		ReaderCanvas.setCoverMode(busy);
		if (!busy) {
			canvas.requestRepaint();
		}
	}

	public static void repaintAll() {
		canvas.requestRepaint();
	}

	public static void redraw() {
		canvas.repaint();
	}

	// ========== Painting ==========

	public void paint(final Graphics g) {
		clipToScreen(g);
		paint(g, 0, scrollY);
	}

	/** the body, scrolled by y, then the bars */
	public void paint(final Graphics g, final int x, final int y) {
		g.setColor(Colors.background);
		g.fillRect(posX, posY, width, height);
		final int top = posY + topMargin();
		final int bottom = posY + height - bottomMargin();
		for (int i = 0; i < children.size; i++) {
			final Screen list = (Screen) children.get(i);
			// Lists wholly above or below the body, once shifted by the scroll offset y, are
			// skipped.
			if (list.posY + list.height < top + y || list.posY > bottom + y) {
				continue;
			}
			// Each list is clipped to the body so it cannot draw over the bars.
			g.setClip(posX, top, width, bottom - top);
			// Only ItemList children are painted here.
			if (list instanceof ItemList) {
				((ItemList) list).color = Colors.background;
				((ItemList) list).paint(g, x, y);
			}
		}
		// The full clip is restored for the scroll bar and the bars, which are drawn last and so
		// cover the body.
		clipToScreen(g);
		if (scrollable) {
			drawScrollBar(g, x);
		}
		drawOverlay(g);
	}

	public void drawScrollBar(final Graphics g, final int x) {
		final int track = height - topMargin() - bottomMargin();
		final int max = contentHeight - viewHeight;
		final int barX = canvas.getWidth() - 6 - x;
		final int top = posY + topMargin();
		g.setColor(Colors.accentColor);
		g.fillRect(barX, top, 5, track);
		g.setColor(Colors.selectionBackground);
		// The thumb offset is proportional to scrollY: track 200, thumb 50 and scrollY 50 of max
		// 100 give 75 px below the top. max is tested because it is 0 or less when nothing
		// scrolls.
		g.fillRect(barX, top + (max > 0 ? (track - thumbHeight) * scrollY / max : 0), 5, thumbHeight);
	}

	/** the title bar with icon, title and status, and the soft-key bar, unless bars are hidden */
	public void drawOverlay(final Graphics g) {
		if (fullScreen) {
			return;
		}
		clipToScreen(g);
		final int bar = barHeight();
		// This centres the text in the bar: bar 20 with font 14 gives 3.
		final int textY = (bar - TextRenderer.getHeight()) / 2;
		TextRenderer.setFont(getFont());
		g.setColor(Colors.titleBackground);
		g.fillRect(posX, posY, width, bar);
		int left = posX + 2;
		if (icon != null) {
			g.drawImage(icon, left, posY + (bar - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			left += icon.getWidth() + 2;
		}
		TextRenderer.fillColors(Colors.titleText);
		// The status is drawn first, right-aligned, so the title can be clipped to the room
		// between the icon and the status, with a 2 px gap.
		final int statusX = posX + width - 2 - TextRenderer.stringWidth(statusText);
		TextRenderer.drawString(g, statusText, statusX, posY + textY);
		g.setClip(left, posY, statusX - left - 2, bar);
		TextRenderer.drawString(g, title, left, posY + textY);
		clipToScreen(g);
		final int keysY = posY + height - bar;
		g.setColor(Colors.titleBackground);
		g.fillRect(posX, keysY, width, bar);
		TextRenderer.fillColors(Colors.titleText);
		if (leftTarget != null) {
			TextRenderer.drawString(g, leftTarget.getLabel(), posX + 3, keysY + textY);
		}
		if (rightTarget != null) {
			final String s = rightTarget.getLabel();
			TextRenderer.drawString(g, s, posX + width - 3 - TextRenderer.stringWidth(s), keysY + textY);
		}
	}

	/** the status line of a viewer: its bars, which show the status text */
	public void drawStatus(final Graphics g) {
		drawOverlay(g);
	}

	// ========== Keys ==========

	public boolean keyPressed(final int keyCode) {
		return dispatchKey(keyCode);
	}

	public boolean dispatchKey(final int keyCode) {
		// The order matters: the screen's hook comes first, then soft keys and back, then the
		// focused item, and only then focus movement and fire. That lets items such as ChoiceItem
		// use left and right themselves.
		if (onKeyPressed(keyCode)) {
			return true;
		}
		final int action = KeyMap.mapKey(keyCode);
		if (action == KeyMap.keySoftLeft) {
			return fireSoftKey(leftTarget, leftPopup);
		}
		if (action == KeyMap.keySoftRight) {
			return fireSoftKey(rightTarget, rightPopup);
		}
		if (action == KeyMap.keyReturn) {
			return onBackKey();
		}
		final BaseItem item = getSelectedItem();
		if (item != null && item.dispatchKey(action)) {
			return true;
		}
		// Left and up, and right and down, move the focus in list order. At either end select
		// ignores the move, but the key still counts as handled.
		if (action == KeyMap.keyUp || action == KeyMap.keyLeft) {
			select(selectedIndex - 1);
			return true;
		}
		if (action == KeyMap.keyDown || action == KeyMap.keyRight) {
			select(selectedIndex + 1);
			return true;
		}
		if (action == KeyMap.keyFire && item != null) {
			activate(item);
			return true;
		}
		return false;
	}

	private boolean fireSoftKey(final Command target, final PopupMenu popup) {
		if (target == null) {
			return false;
		}
		if (popup != null) {
			openMenu(popup);
		} else {
			// A plain soft-key command goes to listener with no source.
			listener.handleAction(target, null);
		}
		return true;
	}

	/** a text field opens the phone's text box; other items fire their command */
	private void activate(final BaseItem item) {
		if (item instanceof InputField) {
			// The text box replaces the canvas on the display, so an InputField's own command is
			// not fired from here.
			Platform.getDisplay().setCurrent(new InputTextBox((InputField) item, this));
		} else {
			item.fireCommand();
		}
	}

	// ========== Pointer ==========

	public boolean pointerPressed(final int x, final int y) {
		pointerX = x;
		pointerY = y;
		dragY = y;
		lastTapTime = System.currentTimeMillis();
		// Only the press is recorded here, and the release decides between a tap and a drag.
		return false;
	}

	/** a tap on a soft key or an item acts on it; any other gesture goes to pointerDragged */
	public boolean pointerReleased(final int x, final int y) {
		// A tap in the soft-key bar picks a key by the half of the width it lands in. The bar is
		// not tested when bars are hidden.
		if (!fullScreen && y >= posY + height - bottomMargin() && y < posY + height) {
			return x < posX + width / 2 ? fireSoftKey(leftTarget, leftPopup) : fireSoftKey(rightTarget, rightPopup);
		}
		final int dx = x - pointerX;
		final int dy = y - pointerY;
		// A tap is a movement under 10 px, checked by squared distance: a press at 50,100 and a
		// release at 56,107 give 36 + 49 = 85. Taps on the title bar are not hit-tested.
		if (dx * dx + dy * dy < 100 && y >= posY + topMargin()) {
			for (int i = 0; i < items.size; i++) {
				final BaseItem item = (BaseItem) items.get(i);
				// scrollY is added to turn the screen y into the content coordinates items are
				// laid out in, while x needs no shift.
				if (x >= item.posX && x < item.posX + item.width && y + scrollY >= item.posY
						&& y + scrollY < item.posY + item.height) {
					select(i);
					activate(item);
					return true;
				}
			}
		}
		return pointerDragged(x, y);
	}

	/** the gesture from pointerX, pointerY to x, y; the viewers turn pages with it */
	public boolean pointerDragged(final int x, final int y) {
		return false;
	}

	/** scrolls the body with the pointer */
	public boolean dragScroll(final int y) {
		if (!scrollable) {
			return false;
		}
		// The body scrolls by the finger's movement since the last call: dragging from 300 up to
		// 270 raises scrollY by 30. dragY starts at the press and follows each call.
		scrollTo(scrollY + dragY - y);
		dragY = y;
		return true;
	}

	public boolean containsPoint(final int x, final int y) {
		return x >= posX && x < posX + width && y >= posY && y < posY + height;
	}
}
