package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** the base class for all on-screen elements */
public abstract class Screen {

	/** screens with the same id are equal */
	public int id = -1;

	public int posX = 0;

	public int posY = 0;

	public int offsetX = 0;

	public int offsetY = 0;

	public int height = 1;

	public int width = 1;

	/** current command attached to this screen */
	public Command command = null;

	public boolean selected = false;

	/** receives this screen's command when it is fired */
	public ActionHandler listener = null;

	public int noValue = -123456;

	public boolean isDirty() {
		return false;
	}

	public boolean dirty = false;

	public int depth = 0;

	/** font used when no own font is set */
	public static Font defaultFont = TextRenderer.font;

	private Font font = null;

	public boolean hasCommand() {
		if (command != null) {
			return true;
		}
		return false;
	}

	public boolean isModal() {
		return false;
	}

	public Screen parent = null;

	/** children screens or/for this screen */
	public Book children = new Book();

	public abstract void reset();

	/** lays out this screen and its children; nothing to do by default */
	public void layout() {
	}

	public final static Command backCommand = new Command("", Command.OK, 1);

	public void setSelected(final boolean b) {
		selected = b;
	}

	public abstract boolean dispatchKey(int keyCode);

	static {
		final int[] keys = { KeyMap.key1, KeyMap.key2, KeyMap.key3,
				KeyMap.key4, KeyMap.key5, KeyMap.key6, KeyMap.key7,
				KeyMap.key8, KeyMap.key9, KeyMap.key0, KeyMap.keyStar,
				KeyMap.keyPound };
	}

	/** get this screen' topmost parent/container */
	public final BaseScreen getRootScreen() {
		// A screen without a parent gets null, not itself. Otherwise the topmost ancestor is cast,
		// so it must be a BaseScreen.
		if (parent == null) {
			return null;
		}
		Screen s = this;
		// The body is empty because the assignment in the condition does the walking.
		while ((s = s.parent).parent != null) {
		}
		return (BaseScreen) s;
	}

	public abstract boolean keyPressed(int keyCode);

	/** returns true if x,y is inside this screen */
	public abstract boolean containsPoint(int x, int y);

	public void setCommand(final Command command) {
		this.command = command;
	}

	public boolean fireCommand() {
		if (listener == null || command == null) {
			return false;
		}
		listener.handleAction(command, this);
		return true;
	}

	/**
	 * Equality compares id only. Every screen starts with id -1, so screens without an assigned id
	 * are all equal to one another.
	 */
	public boolean equals(final Object other) {
		if (other instanceof Screen) {
			final Screen o = (Screen) other;
			if (o.id == id) {
				return true;
			}
		}
		return false;
	}

	public final Font getFont() {
		if (font == null) {
			return defaultFont;
		} else {
			return font;
		}
	}

	/**
	 * places this screen, relative to its parent if it has one, and moves the
	 * children that belong to it along
	 */
	public final void setPosition(final int x, int y) {
		// A root screen takes x and y as absolute. A child stores them as offsets and adds its
		// parent's position.
		if (parent == null) {
			posX = x;
			posY = y;
		} else {
			offsetX = x;
			offsetY = y;
			posX = parent.posX + offsetX;
			posY = parent.posY + offsetY;
		}
		Screen current;
		final int children = this.children.size;
		for (int i = 0; i < children; i++) {
			current = (Screen) this.children.get(i);
			// Only children whose parent is this screen are moved. Each one re-applies its own
			// offsets, so the whole subtree follows.
			if (current.parent == this) {
				current.setPosition(current.offsetX, current.offsetY);
			}
		}
	}

	public static void clipToScreen(final Graphics g) {
		final ReaderCanvas c = ReaderCanvas.getInstance();
		g.setClip(0, 0, c.getWidth(), c.getHeight());
	}

	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN,
			Font.SIZE_LARGE);

	public static final Font smallFont = Font
			.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);

	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/** Sets the offset x value. */
	public final void setOffsetX(final int v) {
		offsetX = v;
		// Without a parent only the offset changes and posX stays as it was.
		if (parent != null) {
			posX = parent.posX + v;
		}
	}

	/** Sets the offset y value. */
	public final void setOffsetY(final int v) {
		offsetY = v;
		if (parent != null) {
			posY = parent.posY + v;
		}
	}
}
