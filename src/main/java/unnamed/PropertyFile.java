/*
 * Reads a whole resource into memory, splits it into lines and keeps the key=value pairs in a
 * hashtable that getProperty and getValue look up. A missing resource or a failed read leaves the
 * table empty, so getValue then returns every key unchanged.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/** A resource of key=value lines in UTF-8; a value keeps its spaces. Lines without '=' are passed over. */
public final class PropertyFile {
	private Hashtable values = new Hashtable();

	public PropertyFile(final String resource) {
		try {
			final InputStream is = PropertyFile.class.getResourceAsStream(resource);
			if (is == null) {
				return;
			}
			final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			final byte[] chunk = new byte[1024];
			int n;
			while ((n = is.read(chunk)) > 0) {
				bytes.write(chunk, 0, n);
			}
			is.close();
			final String text = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				// A trailing CR is dropped, so CRLF files give the same values as LF files.
				final String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
				final int eq = line.indexOf('=');
				// eq > 0 skips lines that start with '='. A repeated key keeps its last value.
				if (eq > 0) {
					values.put(line.substring(0, eq).trim(), line.substring(eq + 1));
				}
				start = end + 1;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/** null when the key is absent */
	public final String getProperty(final String key) {
		return (String) values.get(key);
	}

	/** the key itself when it is absent */
	public final String getValue(final String key) {
		final String value = getProperty(key);
		return value == null ? key : value;
	}

	public final void close() {
		values = new Hashtable();
	}
}
