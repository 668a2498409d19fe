/*
 * Provides static helpers for files and images: reading an extension, reading a big-endian int,
 * scaling an image while keeping its shape, and sniffing PNG, GIF and JPEG headers for type and
 * size without decoding the image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/** Helpers for file names, big-endian numbers and image headers. */
public final class CharConverter {

	/** the text from the last '.', as written, or "" without one */
	public static String getSuffix(final String file) {
		final int dot = file.lastIndexOf('.');
		// For example, "Book.TXT" gives ".TXT" here but ".txt" from getExtension.
		return dot < 0 ? "" : file.substring(dot);
	}

	/** the lower-case extension with its dot, or null without one */
	public static String getExtension(final String file) {
		final int dot = file.lastIndexOf('.');
		return dot < 0 ? null : file.substring(dot).toLowerCase();
	}

	/** the first four bytes as a big-endian int */
	public static int decode(final byte[] b) {
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
	}

	/** scales the image to fit inside w by h, keeping its proportions */
	public static Image scaleImage(final Image src, final int w, final int h) {
		final int sw = src.getWidth();
		final int sh = src.getHeight();
		int dw = w;
		// The image fits by width first, then by height if that is too tall: 200 by 100 into 100
		// by 100 gives 100 by 50, and 100 by 200 gives 50 by 100.
		int dh = sh * w / sw;
		if (dh > h) {
			dh = h;
			dw = sw * h / sh;
		}
		final int[] in = new int[sw * sh];
		src.getRGB(in, 0, sw, 0, 0, sw, sh);
		final int[] out = new int[dw * dh];
		for (int y = 0; y < dh; y++) {
			// Sampling takes the nearest pixel: output row y and column x read source row y*sh/dh
			// and column x*sw/dw.
			final int row = y * sh / dh * sw;
			for (int x = 0; x < dw; x++) {
				out[y * dw + x] = in[row + x * sw / dw];
			}
		}
		return Image.createRGBImage(out, dw, dh, true);
	}

	/** fmt gets the type (1 png, 2 jpg, 3 gif, else 0), the width and the height (-1 unknown) */
	public static void parseHeader(final byte[] data, final int[] fmt) {
		fmt[0] = 0;
		fmt[1] = -1;
		fmt[2] = -1;
		if (data.length > 24 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			fmt[0] = 1;
			// PNG stores width and height as big-endian ints at bytes 16 and 20, inside the first
			// chunk.
			fmt[1] = decode(new byte[] { data[16], data[17], data[18], data[19] });
			fmt[2] = decode(new byte[] { data[20], data[21], data[22], data[23] });
		} else if (data.length > 10 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
			fmt[0] = 3;
			// GIF stores width and height little-endian at bytes 6 and 8.
			fmt[1] = (data[7] & 0xff) << 8 | data[6] & 0xff;
			fmt[2] = (data[9] & 0xff) << 8 | data[8] & 0xff;
		} else if (data.length > 4 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
			fmt[0] = 2;
			// Walks the segments to the first start-of-frame, which holds height then width.
			int i = 2;
			while (i + 9 < data.length && (data[i] & 0xff) == 0xff) {
				final int marker = data[i + 1] & 0xff;
				// Start-of-frame markers run from 0xC0 to 0xCF except 0xC4, 0xC8 and 0xCC. Their
				// segment holds a precision byte, then the height, then the width.
				if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
					fmt[2] = (data[i + 5] & 0xff) << 8 | data[i + 6] & 0xff;
					fmt[1] = (data[i + 7] & 0xff) << 8 | data[i + 8] & 0xff;
					break;
				}
				// The two-byte length counts itself but not the marker, so the next marker lies 2
				// + length further on. The loop ends, leaving the size at -1, at the end of the
				// data or when the byte where a marker should be is not 0xFF.
				i += 2 + ((data[i + 2] & 0xff) << 8 | data[i + 3] & 0xff);
			}
		}
	}
}
