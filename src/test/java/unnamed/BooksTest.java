/*
 * Drives the reader's book formats through the emulator as a user would: UMD text books, UMD
 * comics, PalmDoc books and single images. A one-time setup writes a UMD text book to the card.
 * Each test opens a file from the home screen with Emulator.open, presses keys and menu entries,
 * then reads viewer fields such as items, cursor, statusMessage and file positions to check the
 * result. The paging helper gathers every line seen into a sorted map, which TextReadingTest joins
 * back into text for comparison with the source. After each test Emulator.home closes whatever is
 * open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.TreeMap;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class BooksTest {
	/**
	 * Source text of the UMD book, set once in start and compared against in the paging tests.
	 */
	private static String text;

	@BeforeClass
	public static void start() throws Exception {
		// Emulator.start returns at once when an earlier test class already started the MIDlet, so
		// all classes share one phone and one card.
		Emulator.start();
		final StringBuffer sb = new StringBuffer();
		// Paragraphs are appended until the text passes 40000 characters, and each mixes Chinese
		// and ASCII so that wrapping of both is exercised; every paragraph ends in a newline.
		for (int i = 0; sb.length() < 40000; i++) {
			sb.append("第" + i + "段：这是一段用于测试的文字 with some ASCII words to wrap, paragraph " + i + ".\n");
		}
		text = sb.toString();
		// Type 1 makes a text UMD. The last argument is twice the character count, so for about
		// 40000 characters the book declares about 80000 bytes and its middle lies at byte offset
		// text.length().
		Emulator.file("umd/book.umd", Books.umd(1, Books.umdBlocks(text), text.length() * 2));
	}

	@After
	public void home() throws Exception {
		Emulator.home();
	}

	/**
	 * Byte offset of the line under the cursor, which the tests treat as the viewer's position.
	 */
	private static int top(final ViewerBase v) {
		return v.items[v.cursor].offset;
	}

	/** pages in one direction until the top line stays, collecting the text seen */
	private static void page(final ViewerBase v, final int key, final int mode, final TreeMap seen) throws Exception {
		// last starts at -1, which no offset equals, so the loop always takes at least one step.
		int last = -1;
		// The loop stops once a key no longer moves the top line, which happens at either end of
		// the book; the 2000-step cap only bounds a viewer that never settles.
		for (int i = 0; i < 2000 && top(v) != last; i++) {
			last = top(v);
			TextReadingTest.collect(v, mode, seen);
			Emulator.key(key);
		}
		// The page shown after the last key is collected once more; when the loop stops on its
		// cap, that page has not been collected yet.
		TextReadingTest.collect(v, mode, seen);
	}

	@Test
	public void umdTextPagesAcrossBlocksBothWaysAndKeepsThePosition() throws Exception {
		UmdReader v = (UmdReader) Emulator.open("umd", "book.umd");
		assertTrue(v.loadSucceeded);
		// Line breaks are dropped because the collected lines are joined without them.
		final String plain = text.replaceAll("\n", "");
		final TreeMap forward = new TreeMap();
		page(v, KeyMap.keyRight, 2, forward);
		// The book is over 80000 bytes long, so after paging to its end the top line's byte offset
		// must be past 65536.
		assertTrue(top(v) > 65536);
		assertTrue(plain.equals(TextReadingTest.join(forward)));
		final TreeMap back = new TreeMap();
		// A TreeMap keeps its keys sorted, so the text gathered while paging backward can be
		// joined in reading order and must equal the forward text.
		page(v, KeyMap.keyLeft, 2, back);
		assertEquals(0, top(v));
		assertTrue(plain.equals(TextReadingTest.join(back)));
		// Sixty line steps reach a position inside the book, and reopening after Close must
		// restore exactly this top offset.
		for (int i = 0; i < 60; i++) {
			Emulator.key(KeyMap.keyDown);
		}
		final int at = top(v);
		Emulator.menu(Strings.get("Close"));
		v = (UmdReader) Emulator.open("umd", "book.umd");
		assertEquals(at, top(v));
		v.release();
	}

	@Test
	public void umdBookmarksAndJump() throws Exception {
		final UmdReader v = (UmdReader) Emulator.open("umd", "book.umd");
		// Key 7 opens the jump dialog; ten up steps followed by five down steps, then fire, must
		// land at the middle of the book.
		Emulator.key('7');
		final JumpDialog jump = (JumpDialog) Emulator.top();
		for (int i = 0; i < 15; i++) {
			Emulator.key(i < 10 ? KeyMap.keyUp : KeyMap.keyDown);
		}
		Emulator.key(KeyMap.keyFire);
		Emulator.settle();
		final int half = top(v);
		// The middle is at or just past byte text.length(), half the declared length, and the
		// offset must be even because each character takes two bytes.
		assertTrue(half >= text.length() && half < text.length() + 200 && half % 2 == 0);
		// Key 1 bookmarks the middle; Jump with ten up steps and the left soft key then goes back
		// to offset 0.
		Emulator.key('1');
		Emulator.menu(Strings.get("Jump"));
		for (int i = 0; i < 10; i++) {
			Emulator.key(KeyMap.keyUp);
		}
		Emulator.key(KeyMap.keySoftLeft);
		Emulator.settle();
		assertEquals(0, top(v));
		// The single bookmark is listed, and firing it must return to exactly the saved middle
		// offset.
		Emulator.menu(Strings.get("Bookmark"), Strings.get("Management"));
		final BookmarkScreen marks = (BookmarkScreen) Emulator.top();
		assertEquals(1, marks.items.size);
		Emulator.key(KeyMap.keyFire);
		Emulator.settle();
		assertEquals(half, top(v));
		v.release();
	}

	@Test
	public void umdRefusesShortLockedAndComicFilesWithTheirMessages() throws Exception {
		// A 100-byte file that holds only the first 10 bytes of a valid header must fail to load
		// and leave a non-empty status message; painting it must not throw.
		final byte[] shortFile = new byte[100];
		System.arraycopy(Books.umd(1, new byte[0][], 0), 0, shortFile, 0, 10);
		Emulator.file("umd/short.umd", shortFile);
		UmdReader v = (UmdReader) Emulator.open("umd", "short.umd");
		assertTrue(!v.loadSucceeded && v.statusMessage.length() > 0);
		Emulator.paint();
		// This 523-byte file keeps the first 12 header bytes, writes the same three bytes at
		// offsets 12 and 267, one 255-byte step apart, and 0x23 at the final byte 522; opening it
		// must leave items null.
		final byte[] cut = new byte[523];
		System.arraycopy(Books.umd(1, new byte[0][], 0), 0, cut, 0, 12);
		for (int f = 0; f < 2; f++) {
			cut[12 + 255 * f] = 0x23;
			cut[13 + 255 * f] = 2;
			cut[16 + 255 * f] = (byte) 255;
		}
		cut[522] = 0x23;
		Emulator.file("umd/cut.umd", cut);
		assertEquals(null, ((UmdReader) Emulator.open("umd", "cut.umd")).items);
		// A locked record for book.umd in the bookmark store makes the same book refuse to open,
		// with a message other than the one a too-short file gets.
		final BookRecord locked = new BookRecord("c/umd/book.umd", 0, (byte) 0);
		locked.locked = true;
		locked.title = "secret";
		BookmarkManager.getInstance().addBookmark(locked);
		v = (UmdReader) Emulator.open("umd", "book.umd");
		assertTrue(!v.loadSucceeded && !v.statusMessage.equals(new UmdReader(new Book(), "c/umd/short.umd", (byte) 0).statusMessage));
		BookmarkManager.getInstance().removeBookmarks(true);
		// A type 2 UMD holding an image is refused by the text reader with a fixed message; the
		// comic viewer is the one that opens type 2.
		Emulator.file("umd/pics.umd", Books.umd(2, new byte[][] { Books.image("png", 20, 20) }, 0));
		v = new UmdReader(new Book(), "c/umd/pics.umd", (byte) 0);
		assertEquals("require txt umd", v.statusMessage);
		// A type 2 UMD with no pages fails to load in the comic viewer.
		Emulator.file("umd/damaged.umd", Books.umd(2, new byte[0][], 0));
		assertTrue(!((UmdViewer) Emulator.open("umd", "damaged.umd")).loadSucceeded);
		// Fit Screen is picked twice so the setting ends where it began, and the failed viewer
		// must still paint.
		Emulator.menu(Strings.get("Fit Screen"));
		Emulator.menu(Strings.get("Fit Screen"));
		final Image shot = Emulator.paint();
		final int w = shot.getWidth();
		// A band one text line tall, taken from the vertical middle of the screen, must hold at
		// least one pixel other than the background. Alpha is masked off before comparing with the
		// 24-bit colour.
		final int[] message = new int[w * TextRenderer.getHeight()];
		shot.getRGB(message, 0, w, 0, (shot.getHeight() - TextRenderer.getHeight()) / 2, w, TextRenderer.getHeight());
		boolean drawn = false;
		for (int i = 0; i < message.length; i++) {
			drawn |= (message[i] & 0xffffff) != Settings.backgroundColor;
		}
		assertTrue(drawn);
		// The bottom-left pixel must differ from the background as well.
		shot.getRGB(message, 0, 1, 0, shot.getHeight() - 1, 1, 1);
		assertTrue((message[0] & 0xffffff) != Settings.backgroundColor);
		Emulator.menu(Strings.get("Close"));
		assertTrue(Emulator.top() instanceof HomeScreen);
	}

	@Test
	public void umdComicTurnsPagesFitsThemExtractsAndTurnsByItself() throws Exception {
		// Eight pages in three formats and sizes; the 300x400 JPEG on page two is used for the
		// format, scaling and extract checks.
		final byte[][] pages = { Books.image("png", 40, 60), Books.image("jpg", 300, 400), Books.image("gif", 50, 30),
				Books.image("png", 10, 10), Books.image("png", 10, 10), Books.image("png", 10, 10),
				Books.image("png", 10, 10), Books.image("png", 10, 10) };
		Emulator.file("comic/c.umd", Books.umd(2, pages, 0));
		final UmdViewer v = (UmdViewer) Emulator.open("comic", "c.umd");
		assertTrue(v.loadSucceeded);
		final int[] fmt = new int[3];
		// parseHeader fills fmt from the page bytes in the viewer's buffer: fmt[0] is 1 for the
		// first page, a PNG, and 2 for the JPEG, and fmt[1] is the JPEG's width, 300.
		CharConverter.parseHeader(v.buffer, fmt);
		assertEquals(1, fmt[0]);
		Emulator.key(KeyMap.keyRight);
		CharConverter.parseHeader(v.buffer, fmt);
		assertEquals(2, fmt[0]);
		assertEquals(300, fmt[1]);
		// Key 1 turns scaling on; UmdViewer.scaled is static, so Fit Screen has to clear it before
		// the test ends.
		Emulator.key('1');
		assertTrue(UmdViewer.scaled);
		Emulator.paint();
		// Extract writes the current page next to the book, so the folder then holds c.umd and one
		// .jpg whose length equals that page's bytes.
		Emulator.menu(Strings.get("Extract"));
		final File[] files = new File(Emulator.card, "comic").listFiles();
		assertEquals(2, files.length);
		final File extracted = files[0].getName().equals("c.umd") ? files[1] : files[0];
		assertTrue(extracted.getName().endsWith(".jpg") && extracted.length() == pages[1].length);
		Emulator.menu(Strings.get("Fit Screen"));
		assertTrue(!UmdViewer.scaled);
		Emulator.key(KeyMap.keyLeft);
		CharConverter.parseHeader(v.buffer, fmt);
		assertEquals(1, fmt[0]);
		final int first = v.fileReader.position;
		// With the turn delay set, key 3 makes the viewer turn pages by itself, and a second key 3
		// stops it; an unchanged position after 300 ms confirms the stop.
		Settings.autoTurnDelay = 4;
		Emulator.key('3');
		Emulator.waitUntil("turned by itself", () -> v.fileReader.position > first);
		Emulator.key('3');
		Emulator.settle();
		final int turned = v.fileReader.position;
		Thread.sleep(300);
		assertEquals(turned, v.fileReader.position);
		v.release();
	}

	@Test
	public void palmDocBooksPageBothWaysKeepThePositionAndOtherTypesAreRefused() throws Exception {
		final StringBuffer sb = new StringBuffer();
		// About 9000 characters of lines mixing ASCII and Chinese, encoded in GB2312, so the book
		// spans several 4096-byte records.
		for (int i = 0; sb.length() < 9000; i++) {
			sb.append("Palm line " + i + " of the book, the book of lines ========== 中文" + i + "\n");
		}
		final String plain = sb.toString().replaceAll("\n", "");
		final byte[] bytes = sb.toString().getBytes("GB2312");
		// All three files hold the same bytes in 4096-byte records: one plain, one built with the
		// last flag true, and one with a different type and creator that must be refused.
		Emulator.file("pdb/plain.pdb", Books.pdb("TEXtREAd", bytes, 4096, false));
		Emulator.file("pdb/packed.pdb", Books.pdb("TEXtREAd", bytes, 4096, true));
		Emulator.file("pdb/other.pdb", Books.pdb("BOOKMOBI", bytes, 4096, false));
		final String[] names = { "plain.pdb", "packed.pdb" };
		for (int n = 0; n < names.length; n++) {
			PdbReader v = (PdbReader) Emulator.open("pdb", names[n]);
			final TreeMap forward = new TreeMap();
			// Each book is paged forward, back and forward again, and every pass must give back
			// the whole text.
			page(v, KeyMap.keyRight, 1, forward);
			assertTrue(names[n], plain.equals(TextReadingTest.join(forward)));
			assertTrue(v.items[v.items.length - 1].text.length() > 0);
			final TreeMap back = new TreeMap();
			page(v, KeyMap.keyLeft, 1, back);
			assertTrue(names[n], plain.equals(TextReadingTest.join(back)));
			final TreeMap again = new TreeMap();
			page(v, KeyMap.keyRight, 1, again);
			assertTrue(names[n], plain.equals(TextReadingTest.join(again)));
			// The progress percent must survive Close and reopening.
			final int percent = v.getProgressPercent();
			Emulator.menu(Strings.get("Close"));
			v = (PdbReader) Emulator.open("pdb", names[n]);
			assertEquals(names[n], percent, v.getProgressPercent());
			// After returning to the start, two page steps give a position that reopening must
			// restore exactly.
			page(v, KeyMap.keyLeft, 1, new TreeMap());
			Emulator.key(KeyMap.keyRight);
			Emulator.key(KeyMap.keyRight);
			final int at = top(v);
			Emulator.menu(Strings.get("Close"));
			v = (PdbReader) Emulator.open("pdb", names[n]);
			assertEquals(at, top(v));
			v.release();
		}
		final StringBuffer lines = new StringBuffer();
		for (int i = 0; i < 60; i++) {
			lines.append("line " + i + "\n");
		}
		// Sixty short lines fit in a single 4096-byte record.
		Emulator.file("pdb/one.pdb", Books.pdb("TEXtREAd", lines.toString().getBytes(), 4096, false));
		final TreeMap one = new TreeMap();
		final PdbReader single = (PdbReader) Emulator.open("pdb", "one.pdb");
		page(single, KeyMap.keyRight, 1, one);
		assertEquals(lines.toString().replaceAll("\n", ""), TextReadingTest.join(one));
		single.release();
		final BookRecord inLastLine = new BookRecord("c/pdb/one.pdb", 0, (byte) 0);
		inLastLine.position = lines.length() - 3;
		BookmarkManager.getInstance().addBookmark(inLastLine);
		final PdbReader last = (PdbReader) Emulator.open("pdb", "one.pdb");
		assertEquals("line 59", last.items[last.cursor].text);
		// The refusal message names both the type expected and the one found, and painting the
		// refused viewer must not throw.
		final PdbReader other = (PdbReader) Emulator.open("pdb", "other.pdb");
		assertEquals("require TEXt/REAd, but BOOK/MOBI found", other.statusMessage);
		Emulator.paint();
	}

	@Test
	public void imagesAreCentredSteppedPannedAndTooLargeOnesRefused() throws Exception {
		// The folder mixes three images, a text file and a file of 101 * 1024 bytes; stepping must
		// skip the text file and the big file must be refused.
		Emulator.file("img/a.png", Books.image("png", 40, 30));
		Emulator.file("img/b.txt", "x".getBytes());
		Emulator.file("img/c.gif", Books.image("gif", 20, 20));
		Emulator.file("img/d.jpg", Books.image("jpg", 60, 50));
		Emulator.file("img/e.png", new byte[101 * 1024]);
		final ImageViewer v = (ImageViewer) Emulator.open("img", "a.png");
		// The 40x30 image is centred; on a 240-pixel-wide view, for example, imageX is (240 - 40)
		// / 2 = 100.
		assertEquals((v.width - 40) / 2, v.imageX);
		assertEquals((v.height - 30) / 2, v.imageY);
		final String first = v.fileName;
		// Right steps to another image in the folder, never to b.txt, and left returns to a.png.
		Emulator.key(KeyMap.keyRight);
		assertTrue(!v.fileName.equals(first) && !v.fileName.endsWith(".txt"));
		Emulator.key(KeyMap.keyLeft);
		assertEquals(first, v.fileName);
		// After fire the arrows pan instead of stepping, and one right and one down move the image
		// 10 pixels each from its centred place.
		Emulator.key(KeyMap.keyFire);
		Emulator.key(KeyMap.keyRight);
		Emulator.key(KeyMap.keyDown);
		assertEquals((v.width - 40) / 2 + 10, v.imageX);
		assertEquals((v.height - 30) / 2 + 10, v.imageY);
		Emulator.paint();
		Emulator.menu(Strings.get("Close"));
		final ImageViewer large = (ImageViewer) Emulator.open("img", "e.png");
		assertEquals(Strings.get("too large file"), large.statusMessage);
		// With one image and one text file in the folder, stepping keeps b.png and its loaded
		// image.
		Emulator.file("solo/a.txt", "x".getBytes());
		Emulator.file("solo/b.png", Books.image("png", 40, 30));
		final ImageViewer solo = (ImageViewer) Emulator.open("solo", "b.png");
		Emulator.key(KeyMap.keyDown);
		assertTrue(solo.image != null && solo.fileName.endsWith("b.png"));
	}
}
