package unnamed;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Inflates one zlib stream: feed it the compressed bytes, then read the plain ones. */
public final class Decompressor {
	private final Inflater inflater = new Inflater();

	public final void feed(final byte[] data, final int offset, final int length) {
		inflater.setInput(data, offset, length);
	}

	/** fills buf from offset with up to length bytes and returns how many were written */
	public final int read(final byte[] buf, final int offset, final int length) throws DataFormatException {
		int done = 0;
		while (done < length && !inflater.finished()) {
			final int n = inflater.inflate(buf, offset + done, length - done);
			if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
				break;
			}
			done += n;
		}
		return done;
	}
}
