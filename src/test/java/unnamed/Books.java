/*
 * Builds book and image bytes in memory for the tests. umd and umdBlocks make UMD books, pdb with
 * palmDoc makes PalmDoc books, and image makes picture files. le writes little-endian values for
 * UMD and be writes big-endian values for PalmDoc.
 */
package unnamed;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/** Makes UMD, PalmDoc and image files for the tests. */
public final class Books {

	/**
	 * A UMD book: the signature, a type frame (byte 9 is the type), a length frame, the content
	 * frame, one record that opens the content, then one record a page (comic) or a zlib block of
	 * 32 KiB UTF-16LE text each, and an end frame.
	 */
	public static byte[] umd(final int type, final byte[][] records, final int textLength) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, new byte[] { (byte) 0x89, (byte) 0x9b, (byte) 0x9a, (byte) 0xde });
		frame(out, 1, new byte[] { (byte) type, 0, 0 });
		frame(out, 11, le(textLength));
		frame(out, 10, le(0));
		// The opening record has id 1 and four zero bytes; the page or text records follow from id
		// 0x1000.
		record(out, 1, new byte[4]);
		for (int i = 0; i < records.length; i++) {
			record(out, 0x1000 + i, records[i]);
		}
		frame(out, 12, new byte[0]);
		// A zero fill follows the end frame.
		write(out, new byte[0x200]);
		return out.toByteArray();
	}

	/** the text of a UMD text book, as zlib blocks of 32 KiB of UTF-16LE */
	public static byte[][] umdBlocks(final String text) throws Exception {
		// Line feeds become U+2029, the paragraph separator, before encoding.
		final byte[] utf16 = text.replace('\n', '\u2029').getBytes("UTF-16LE");
		// Rounds up: 70000 bytes of UTF-16 give 3 blocks, the last holding 4464.
		final byte[][] blocks = new byte[(utf16.length + 32767) / 32768][];
		for (int i = 0; i < blocks.length; i++) {
			final Deflater deflater = new Deflater();
			deflater.setInput(utf16, i * 32768, Math.min(32768, utf16.length - i * 32768));
			deflater.finish();
			// 70000 bytes leave room for a block that barely compresses; deflate fills at most the
			// buffer.
			final byte[] buf = new byte[70000];
			final int n = deflater.deflate(buf);
			blocks[i] = new byte[n];
			System.arraycopy(buf, 0, blocks[i], 0, n);
		}
		return blocks;
	}

	private static void frame(final ByteArrayOutputStream out, final int tag, final byte[] data) {
		// Frame layout: 0x23, the tag as two little-endian bytes, a zero, then a length byte that
		// counts these 5 bytes plus data. A 3-byte type frame therefore has length 8.
		write(out, new byte[] { 0x23, (byte) tag, (byte) (tag >> 8), 0, (byte) (5 + data.length) });
		write(out, data);
	}

	private static void record(final ByteArrayOutputStream out, final int id, final byte[] data) {
		out.write(0x24);
		write(out, le(id));
		// The length counts the marker, id and length fields, 9 bytes in all, plus data.
		write(out, le(9 + data.length));
		write(out, data);
	}

	private static byte[] le(final int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	private static void write(final ByteArrayOutputStream out, final byte[] b) {
		out.write(b, 0, b.length);
	}

	/** a PalmDoc book of type and creator, its text cut into records of recordSize bytes */
	public static byte[] pdb(final String type, final byte[] text, final int recordSize, final boolean compress) {
		final int n = (text.length + recordSize - 1) / recordSize;
		final byte[][] records = new byte[n][];
		for (int i = 0; i < n; i++) {
			final byte[] plain = new byte[Math.min(recordSize, text.length - i * recordSize)];
			System.arraycopy(text, i * recordSize, plain, 0, plain.length);
			records[i] = compress ? palmDoc(plain) : plain;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] header = new byte[78];
		System.arraycopy("book".getBytes(), 0, header, 0, 4);
		// type must supply at least 8 bytes, type then creator, or arraycopy throws.
		System.arraycopy(type.getBytes(), 0, header, 60, 8);
		// The record count includes record 0, the 16-byte info record, so n + 1 goes big-endian
		// into bytes 76 and 77.
		header[76] = (byte) ((n + 1) >> 8);
		header[77] = (byte) (n + 1);
		write(out, header);
		// Each list entry is 8 bytes, an offset and four zeros, and 2 gap bytes follow the list.
		// With n = 3, record 0 starts at 112 and record 1 at 128.
		int offset = 78 + 8 * (n + 1) + 2;
		write(out, be(offset));
		write(out, new byte[4]);
		offset += 16;
		for (int i = 0; i < n; i++) {
			write(out, be(offset));
			write(out, new byte[4]);
			offset += records[i].length;
		}
		write(out, new byte[2]);
		final byte[] info = new byte[16];
		// The info record holds compression in bytes 0-1, text length in 4-7, record count in 8-9
		// and record size in 10-11, all big-endian.
		info[1] = (byte) (compress ? 2 : 1);
		System.arraycopy(be(text.length), 0, info, 4, 4);
		info[8] = (byte) (n >> 8);
		info[9] = (byte) n;
		info[10] = (byte) (recordSize >> 8);
		info[11] = (byte) recordSize;
		write(out, info);
		for (int i = 0; i < n; i++) {
			write(out, records[i]);
		}
		while (out.size() < 1024) {
			out.write(0);
		}
		return out.toByteArray();
	}

	private static byte[] be(final int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	/** PalmDoc compression: back references to the last 2047 bytes, space pairs and literal runs */
	public static byte[] palmDoc(final byte[] in) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < in.length) {
			int best = 0;
			int dist = 0;
			// Greedy search: tries every start in the last 2047 bytes and keeps the longest match,
			// up to 10 bytes. A match may run past the current position.
			for (int j = Math.max(0, i - 2047); j < i; j++) {
				int k = 0;
				while (k < 10 && i + k < in.length && in[j + k] == in[i + k]) {
					k++;
				}
				if (k > best) {
					best = k;
					dist = i - j;
				}
			}
			final int b = in[i] & 0xff;
			if (best >= 3) {
				// The distance goes in the upper bits and the length minus 3 in the low three.
				// Distance 5 and length 4 give bytes 0x80 0x29.
				final int code = 0x8000 | dist << 3 | best - 3;
				out.write(code >> 8);
				out.write(code);
				i += best;
			} else if (b == ' ' && i + 1 < in.length && (in[i + 1] & 0xff) >= 0x40 && (in[i + 1] & 0xff) < 0x80) {
				out.write(in[i + 1] ^ 0x80);
				i += 2;
			} else if (b == 0 || b >= 0x09 && b < 0x80) {
				out.write(b);
				i++;
			} else {
				// Up to 8 bytes that can't be literals are copied after a count byte of 1 to 8.
				int run = 1;
				while (run < 8 && i + run < in.length && ((in[i + run] & 0xff) >= 0x80 || (in[i + run] & 0xff) < 0x09)) {
					run++;
				}
				out.write(run);
				out.write(in, i, run);
				i += run;
			}
		}
		return out.toByteArray();
	}

	/** a w by h image of one colour, as png, jpg or gif */
	public static byte[] image(final String format, final int w, final int h) throws Exception {
		final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Red grows with x and green with y, while blue stays 128. At x 50 of width 100,
				// red is 127.
				image.setRGB(x, y, new Color(x * 255 / w, y * 255 / h, 128).getRGB());
			}
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}
}
