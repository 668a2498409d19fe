/*
 * Caches one PropertyFile of UI texts, loaded lazily on the first get.
 */
package unnamed;

/** The UI texts of the language file that Settings.language names. */
public final class Strings {
	private static PropertyFile texts = null;

	/** the text for key, or the key itself when the language file lacks it */
	public static String get(final String key) {
		// After Settings.language changes, reload must be called, because the cache is not
		// refreshed on its own.
		if (texts == null) {
			reload();
		}
		return texts.getValue(key);
	}

	public static void reload() {
		texts = new PropertyFile("/" + Settings.language);
	}
}
