/*
 * Keeps the global settings in static fields and every profile as its serialized byte array in a
 * vector; only the selected profile is expanded into the profile fields. load reads the store and
 * selects a profile, code edits the fields, and save packs them back into the selected slot before
 * rewriting the store. selectProfile and deleteProfile reload the fields from the stored bytes, so
 * edits not yet passed through save are lost.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The settings, kept in the record store "avsettings": record 1 holds the global ones, every
 * further record one profile (the look of the reader: theme, font, colours, spacing, scrolling).
 * The fields always hold the values of the selected profile.
 */
public final class Settings {
	// global
	public static String language = "en.rc";
	public static String keymapPath = "";
	public static String lastPath = "";
	public static String password = "";
	/**
	 * A 0-based index into profiles; the profile sits in store record profileIndex + 2.
	 */
	public static int profileIndex = 0;
	public static long autoShutdownMs = 0L;
	public static int autoTurnDelay = 50;
	public static byte backlightLevel = 100;
	public static boolean deleteBr = false;
	public static boolean smartBreak = false;
	public static boolean showPercent = true;
	public static boolean flashBacklight = false;
	public static boolean showHistory = true;
	public static byte indicatorType = 4;
	public static int pagePadding = 0x0202;
	public static boolean enableGc = false;
	public static boolean showMemory = false;
	public static boolean listRecycle = false;
	public static boolean hiddenUnknown = false;
	public static boolean openLast = false;
	public static boolean showHidden = false;
	public static int sensitivity = 150;
	public static byte rotation = 0;
	public static int openCount = 0;
	public static long openBytes = 0L;
	public static boolean halfPageTurn = false;
	public static int frameDelay = 50;
	public static String fontName = "";
	public static int listMode = 0;
	public static int defaultMenu = 0;
	public static boolean flag = false;
	public static boolean dirtyFlag = false;

	// profile
	public static String profileName = "Default";
	public static String theme = Colors.themes[0];
	public static byte fontSize = 0;
	public static int foregroundColor = 0x000000;
	public static int foregroundColor2 = 0x303030;
	public static int backgroundColor = 0xffffff;
	public static int underlineColor = 0xcccccc;
	public static int indicatorColor = 0xff0000;
	public static boolean shadeColor = false;
	public static int linePadding = 2;
	public static int slipMenu = 150;
	public static int pixelScroll = 1;
	public static int lineScroll = 10;
	public static int pageScroll = 50;
	public static boolean complexStyle = false;
	public static boolean reserveLine = true;
	public static boolean underline = false;
	public static boolean underlineDotted = false;
	public static boolean shadowText = false;

	private static final String STORE = "avsettings";
	/**
	 * Element i holds the bytes written by profileBytes and is stored as record i + 2.
	 */
	private static Vector profiles = new Vector();

	/** reads the store; the first start gets one profile of the defaults */
	public static void load() {
		// Cleared first, so calling load again does not add the stored profiles a second time.
		profiles.removeAllElements();
		final RecordStoreWrapper rs = new RecordStoreWrapper(STORE);
		rs.open();
		final int count = rs.getRecordCount();
		try {
			if (count > 0) {
				// If this read throws, the profile loop is skipped as well, so the defaults below
				// become the only profile.
				readGlobals(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));
				for (int i = 2; i <= count; i++) {
					profiles.addElement(rs.getRecord(i));
				}
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		rs.close();
		// With no stored profile, the current field values become profile 0, named by profileName.
		if (profiles.size() == 0) {
			profiles.addElement(profileBytes());
		}
		// A stored index beyond the profile count falls back to 0.
		selectProfile(profileIndex < profiles.size() ? profileIndex : 0);
		// Pushes profile and global values to the drawing classes; selectProfile alone does not do
		// this.
		Colors.complexStyle = complexStyle;
		Colors.setTheme(theme);
		TextRenderer.useTraditional = deleteBr;
	}

	/** stores the current values into the selected profile and writes everything */
	public static void save() {
		// Field edits reach the store only through this line. Other profiles keep the bytes they
		// already had.
		profiles.setElementAt(profileBytes(), profileIndex);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writeGlobals(new DataOutputStream(bytes));
		} catch (final IOException e) {
			e.printStackTrace();
		}
		// The store is dropped and rebuilt, so records are numbered 1 to size + 1 in vector order,
		// as load expects. Two profiles give records 1, 2 and 3.
		RecordStoreWrapper.deleteStore(STORE);
		final RecordStoreWrapper rs = new RecordStoreWrapper(STORE);
		rs.open();
		rs.addRecord(bytes.toByteArray());
		for (int i = 0; i < profiles.size(); i++) {
			rs.addRecord((byte[]) profiles.elementAt(i));
		}
		rs.close();
	}

	/** after heavy work: collects garbage when enableGc is set */
	public static void refresh() {
		if (enableGc) {
			System.gc();
		}
	}

	public static String[] profileNames() {
		final String[] names = new String[profiles.size()];
		for (int i = 0; i < names.length; i++) {
			try {
				// Reads only the first string, which profileBytes writes as the name.
				names[i] = new DataInputStream(new ByteArrayInputStream((byte[]) profiles.elementAt(i))).readUTF();
			} catch (final IOException e) {
				names[i] = "";
			}
		}
		return names;
	}

	/** makes profile index the current one and loads its values */
	public static void selectProfile(final int index) {
		// An index out of range is ignored, and the fields keep their values.
		if (index < 0 || index >= profiles.size()) {
			return;
		}
		profileIndex = index;
		try {
			// Overwrites the profile fields with the stored bytes; unsaved edits to the previous
			// profile are lost.
			readProfile(new DataInputStream(new ByteArrayInputStream((byte[]) profiles.elementAt(index))));
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/** adds a profile with the current values under name */
	public static void addProfile(final String name) {
		// The new profile gets the current values under the new name. It is appended last and not
		// selected, and the current profile keeps its own name.
		final String current = profileName;
		profileName = name;
		profiles.addElement(profileBytes());
		profileName = current;
	}

	/** removes profile index unless it is the last one, and reselects the current one */
	public static void deleteProfile(final int index) {
		if (profiles.size() < 2 || index < 0 || index >= profiles.size()) {
			return;
		}
		profiles.removeElementAt(index);
		// With three profiles and profileIndex 1, deleting 0 moves the index to 0, which is still
		// the same profile. Deleting 1 keeps index 1, which now holds the former third profile.
		// With profileIndex 2, deleting 2 leaves size 2, so the index drops to 1.
		if (profileIndex > index || profileIndex >= profiles.size()) {
			profileIndex--;
		}
		// Reloads the fields from the bytes of the now selected profile, dropping unsaved edits.
		selectProfile(profileIndex);
	}

	/**
	 * The write order here must match readProfile field by field, with the name first for
	 * profileNames.
	 */
	private static byte[] profileBytes() {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeUTF(profileName);
			out.writeUTF(theme);
			out.writeByte(fontSize);
			out.writeInt(foregroundColor);
			out.writeInt(foregroundColor2);
			out.writeInt(backgroundColor);
			out.writeInt(underlineColor);
			out.writeInt(indicatorColor);
			out.writeBoolean(shadeColor);
			out.writeInt(linePadding);
			out.writeInt(slipMenu);
			out.writeInt(pixelScroll);
			out.writeInt(lineScroll);
			out.writeInt(pageScroll);
			out.writeBoolean(complexStyle);
			out.writeBoolean(reserveLine);
			out.writeBoolean(underline);
			out.writeBoolean(underlineDotted);
			out.writeBoolean(shadowText);
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return bytes.toByteArray();
	}

	/**
	 * A record shorter than this layout makes a read throw EOFException. Fields read before that
	 * point keep their new values.
	 */
	private static void readProfile(final DataInputStream in) throws IOException {
		profileName = in.readUTF();
		theme = in.readUTF();
		fontSize = in.readByte();
		foregroundColor = in.readInt();
		foregroundColor2 = in.readInt();
		backgroundColor = in.readInt();
		underlineColor = in.readInt();
		indicatorColor = in.readInt();
		shadeColor = in.readBoolean();
		linePadding = in.readInt();
		slipMenu = in.readInt();
		pixelScroll = in.readInt();
		lineScroll = in.readInt();
		pageScroll = in.readInt();
		complexStyle = in.readBoolean();
		reserveLine = in.readBoolean();
		underline = in.readBoolean();
		underlineDotted = in.readBoolean();
		shadowText = in.readBoolean();
	}

	private static void writeGlobals(final DataOutputStream out) throws IOException {
		out.writeUTF(language);
		out.writeUTF(keymapPath);
		// A null lastPath is written as an empty string, since writeUTF rejects null.
		out.writeUTF(lastPath == null ? "" : lastPath);
		out.writeUTF(password);
		out.writeInt(profileIndex);
		out.writeLong(autoShutdownMs);
		out.writeInt(autoTurnDelay);
		out.writeByte(backlightLevel);
		out.writeBoolean(deleteBr);
		out.writeBoolean(smartBreak);
		out.writeBoolean(showPercent);
		out.writeBoolean(flashBacklight);
		out.writeBoolean(showHistory);
		out.writeByte(indicatorType);
		out.writeInt(pagePadding);
		out.writeBoolean(enableGc);
		out.writeBoolean(showMemory);
		out.writeBoolean(listRecycle);
		out.writeBoolean(hiddenUnknown);
		out.writeBoolean(openLast);
		out.writeBoolean(showHidden);
		out.writeInt(sensitivity);
		out.writeByte(rotation);
		out.writeInt(openCount);
		out.writeLong(openBytes);
		out.writeBoolean(halfPageTurn);
		// The viewer's buffer size is stored with the globals and restored last by readGlobals.
		out.writeInt(ViewerBase.bufferSize);
	}

	/**
	 * Reads in exactly the order of writeGlobals; a field added to one needs the same place in the
	 * other.
	 */
	private static void readGlobals(final DataInputStream in) throws IOException {
		language = in.readUTF();
		keymapPath = in.readUTF();
		lastPath = in.readUTF();
		password = in.readUTF();
		profileIndex = in.readInt();
		autoShutdownMs = in.readLong();
		autoTurnDelay = in.readInt();
		backlightLevel = in.readByte();
		deleteBr = in.readBoolean();
		smartBreak = in.readBoolean();
		showPercent = in.readBoolean();
		flashBacklight = in.readBoolean();
		showHistory = in.readBoolean();
		indicatorType = in.readByte();
		pagePadding = in.readInt();
		enableGc = in.readBoolean();
		showMemory = in.readBoolean();
		listRecycle = in.readBoolean();
		hiddenUnknown = in.readBoolean();
		openLast = in.readBoolean();
		showHidden = in.readBoolean();
		sensitivity = in.readInt();
		rotation = in.readByte();
		openCount = in.readInt();
		openBytes = in.readLong();
		halfPageTurn = in.readBoolean();
		ViewerBase.bufferSize = in.readInt();
	}
}
