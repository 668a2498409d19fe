/*
 * Holds the key codes the program reacts to, with built-in defaults that loadKeyMap can replace
 * from a property file, and turns directional keys to match the screen rotation. Code that handles
 * keys compares incoming codes against these public fields. mapKeyOrientation reads the same
 * fields at call time, so a loaded map takes effect for both without further setup.
 */
package unnamed;

public final class KeyMap {
	/**
	 * The defaults are negative codes for the arrow, fire, soft, delete and return keys, and the
	 * character codes of '0' to '9', '*' and '#'.
	 */
	public static int keyUp = -1;
	public static int keyDown = -2;
	public static int keyLeft = -3;
	public static int keyRight = -4;
	public static int keyFire = -5;
	public static int keySoftLeft = -6;
	public static int keySoftRight = -7;
	public static int keyReturn = -11;
	public static int keyDelete = -8;
	public static int key0 = '0';
	public static int key1 = '1';
	public static int key2 = '2';
	public static int key3 = '3';
	public static int key4 = '4';
	public static int key5 = '5';
	public static int key6 = '6';
	public static int key7 = '7';
	public static int key8 = '8';
	public static int key9 = '9';
	public static int keyStar = '*';
	public static int keyPound = '#';
	public static int keyUser1 = -29;
	public static int keyUser2 = -30;
	public static int keyModeOne = 2;
	public static int keyModeTwo = 50;
	public static int keyLineBreak = '\n';

	/**
	 * Same as mapKeyOrientation with digit remapping off, so only the arrow keys are turned.
	 */
	public final static int mapKey(final int key) {
		return mapKeyOrientation(key, false);
	}

	/**
	 * Remaps the arrow keys, and the digits 2, 4, 6 and 8 when numeric is true, for
	 * Settings.rotation 1, 2 or 3. Any other orientation leaves the key unchanged. The if/else
	 * chain remaps each key at most once. It compares against the current fields, so codes from a
	 * loaded map are rotated too.
	 */
	public final static int mapKeyOrientation(int key, final boolean numeric) {
		switch (Settings.rotation) {

		// Rotation 1 turns each direction a quarter turn: Up becomes Left, Left becomes Down, Down
		// becomes Right and Right becomes Up; with numeric set, 2, 4, 8 and 6 follow the same
		// pattern.
		case 1:
			if (key == keyUp) {
				key = keyLeft;
			} else if (key == keyDown) {
				key = keyRight;
			} else if (key == keyLeft) {
				key = keyDown;
			} else if (key == keyRight) {
				key = keyUp;
			} else if (numeric) {
				if (key == key2) {
					key = key4;
				} else if (key == key8) {
					key = key6;
				} else if (key == key4) {
					key = key8;
				} else if (key == key6) {
					key = key2;
				}
			}
			break;
		// Rotation 2 swaps each direction with its opposite, and 2 with 8, 4 with 6.
		case 2:
			if (key == keyUp) {
				key = keyDown;
			} else if (key == keyDown) {
				key = keyUp;
			} else if (key == keyLeft) {
				key = keyRight;
			} else if (key == keyRight) {
				key = keyLeft;
			} else if (numeric) {
				if (key == key2) {
					key = key8;
				} else if (key == key8) {
					key = key2;
				} else if (key == key4) {
					key = key6;
				} else if (key == key6) {
					key = key4;
				}
			}
			break;
		// Rotation 3 undoes rotation 1: Up becomes Right, Right becomes Down, Down becomes Left
		// and Left becomes Up.
		case 3:
			if (key == keyUp) {
				key = keyRight;
			} else if (key == keyDown) {
				key = keyLeft;
			} else if (key == keyLeft) {
				key = keyUp;
			} else if (key == keyRight) {
				key = keyDown;
			} else if (numeric) {
				if (key == key2) {
					key = key6;
				} else if (key == key8) {
					key = key4;
				} else if (key == key4) {
					key = key2;
				} else if (key == key6) {
					key = key8;
				}
			}
			break;
		}

		return key;
	}

	/**
	 * Values are parsed one at a time straight into the live fields, so an entry that cannot be
	 * parsed stops loading there. Fields before it already hold the new codes, later ones keep
	 * their old values, and the error is only printed.
	 */
	public final static void loadKeyMap(final String filename) {
		try {
			final PropertyFile p = new PropertyFile(filename);
			
			// parsed only to check that the entries are present and numeric
			Integer.parseInt(p.getProperty("VKEY_RELEASE"));
			Integer.parseInt(p.getProperty("VKEY_NONE"));

			keyUp = Integer.parseInt(p.getProperty("VKEY_UP"));
			keyDown = Integer.parseInt(p.getProperty("VKEY_DOWN"));
			keyLeft = Integer.parseInt(p.getProperty("VKEY_LEFT"));
			keyRight = Integer.parseInt(p.getProperty("VKEY_RIGHT"));
			keyFire = Integer.parseInt(p.getProperty("VKEY_FIRE"));
			keySoftLeft = Integer.parseInt(p.getProperty("VKEY_LSOFT"));
			keySoftRight = Integer.parseInt(p.getProperty("VKEY_RSOFT"));
			keyReturn = Integer.parseInt(p.getProperty("VKEY_RETURN"));
			keyDelete = Integer.parseInt(p.getProperty("VKEY_DELETE"));
			key0 = Integer.parseInt(p.getProperty("VKEY_NUM0"));
			key1 = Integer.parseInt(p.getProperty("VKEY_NUM1"));
			key2 = Integer.parseInt(p.getProperty("VKEY_NUM2"));
			key3 = Integer.parseInt(p.getProperty("VKEY_NUM3"));
			key4 = Integer.parseInt(p.getProperty("VKEY_NUM4"));
			key5 = Integer.parseInt(p.getProperty("VKEY_NUM5"));
			key6 = Integer.parseInt(p.getProperty("VKEY_NUM6"));
			key7 = Integer.parseInt(p.getProperty("VKEY_NUM7"));
			key8 = Integer.parseInt(p.getProperty("VKEY_NUM8"));
			key9 = Integer.parseInt(p.getProperty("VKEY_NUM9"));
			keyStar = Integer.parseInt(p.getProperty("VKEY_STAR"));
			keyPound = Integer.parseInt(p.getProperty("VKEY_POUND"));
			keyUser1 = Integer.parseInt(p.getProperty("VKEY_USER1"));
			keyUser2 = Integer.parseInt(p.getProperty("VKEY_USER2"));
			p.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
