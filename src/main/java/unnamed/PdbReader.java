/*
 * Shows PalmDOC (TEXt/REAd) databases one text record at a time. open validates the 78-byte
 * header, the record list and record 0, takes the compression type and record size from record 0,
 * and derives each record's length from the next record's offset. layoutPage decodes one record
 * into buffer, prefixed by any bytes carried in emptyBytes, and lays it out into lines whose
 * offsets are absolute document positions; cursor indexes the top line shown. Paging past a
 * record's end carries its unshown tail into the next record, and paging back lays out the
 * previous record at its last screen. The top line's offset is saved as the bookmark and used by
 * open to resume.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * .pdb文件阅读器，支持TEXt/REAd格式的文件
 */
public final class PdbReader extends ViewerBase {
	/**
	 * Set by moveUp and moveLeft before retreatPage so that layoutPage shows the record's last
	 * screen. Cleared before moving forward so layoutPage searches by readOffset instead.
	 */
	private boolean atEnd = false; // 向前翻页后定位在最后一屏时置为true

	private FileHeader pdbHeader = null; // pdb文件头
	private PdbHeaderInfo recordInfo = null; // 记录头的相关信息
	/**
	 * Holds every record after record 0; record 0 is read separately for compression and record
	 * size.
	 */
	private PdbRecord records[] = new PdbRecord[0]; // 各文本记录的偏移量和长度
	/**
	 * The absolute offset of buffer[0], which is the record index times recordSize, minus any
	 * carried bytes.
	 */
	private int pageByteCount = 0; // 当前页的起始字节位置
	private int progress = 0; // 当前位置在整个文档的进度
	private int pageIndex = 0; // 当前页的索引
	private int lineHeight = 0; // 两行之间的象素值

	public PdbReader(Book paths, String path, byte encodingHint) {
		super(paths, path, encodingHint);

		MenuItem[] menuItems = new MenuItem[] {
				new MenuItem(Strings.get("Open")),
				new MenuItem(Strings.get("Background Image"), new MenuItem[] {
						HomeScreen.enableItem, HomeScreen.disableItem }),
				new MenuItem(Strings.get("Close")) };
		PopupMenu menus = new PopupMenu(this, menuItems);
		setMenu(new Command(Strings.get("Menu"), Command.OK, 1),
				menus);

		setTitle(path.substring(path.lastIndexOf('/') + 1));
		try {
			icon = Image.createImage("/res/pdb.png");
		} catch (Exception e) {
		}

		recalcLayout();
		open(path, encodingHint);
	}

	public synchronized final void open(String path, byte encodingHint) {
		super.open(path, encodingHint);
		setTitle(path.substring(path.lastIndexOf('/') + 1));

		// 获取当前文件的书签信息
		BookRecord bn = BookmarkManager.getInstance().findBookmark(path);

		fileReader = new FileReader(path);

		// pdb文件头长度为78字节，记录头长度8字节
		if (fileReader.size < 78 + 8) {
			// 78 header bytes plus one 8-byte record entry is the smallest file accepted.
			loadSucceeded = false;
			statusMessage = "incorrect .pdb file";
			return;
		}
		// 读取文件头信息
		buffer = fileReader.readBytes(78);
		parseHeader();
		if (pdbHeader == null) {
			rejectFile();
			return;
		}

		// 只处理TEXt/REAd类型的文件
		if (pdbHeader.version % 8 != 0
				|| (!pdbHeader.signature.equals("TEXt"))
				|| (!pdbHeader.codeTag.equals("REAd"))) {
			loadSucceeded = false;
			statusMessage = "require TEXt/REAd, but "
					+ pdbHeader.signature + "/" + pdbHeader.codeTag
					+ " found";
			return;
		}

		// 接下来的8字节表示记录偏移量，后面就是记录头的具体信息了
		byte[] t = null;
		recordInfo = new PdbHeaderInfo();
		t = fileReader.readBytes(4);
		// This first entry belongs to record 0, which holds compression and size information
		// rather than text.
		recordInfo.dataOffset = CharConverter.decode(t);
		// 跳过4字节
		t = fileReader.readBytes(4);
		// 读出除第一个记录外的各记录信息(偏移量)
		int recordCount = pdbHeader.flags - 1;
		// The list must fit after the first 86 bytes. For example, a 10086-byte file allows at
		// most (10086-86)/8 = 1250 entries.
		if (recordCount < 1 || recordCount > (fileReader.size - 86) / 8) {
			rejectFile();
			return;
		}
		records = new PdbRecord[recordCount];
		for (int i = 0; i < records.length; i++) {
			t = fileReader.readBytes(8);
			if (t == null || t.length != 8) {
				rejectFile();
				return;
			}
			records[i] = new PdbRecord(t);
			// Offsets must lie within the file and never decrease, so the lengths computed below
			// are never negative.
			if (records[i].offset < 0 || records[i].offset > fileReader.size
					|| (i > 0 && records[i].offset < records[i - 1].offset)) {
				rejectFile();
				return;
			}
		}
		// 计算每个记录的长度
		for (int ix = 0; ix < records.length - 1; ix++) {
			int xt = records[ix + 1].offset - records[ix].offset;
			records[ix].length = xt;
		}
		// The last record runs to the end of the file.
		records[records.length - 1].length = (int) fileReader.size
				- records[records.length - 1].offset;

		if (recordInfo.dataOffset < 0
				|| recordInfo.dataOffset > fileReader.size - 16) {
			rejectFile();
			return;
		}
		fileReader.seek(recordInfo.dataOffset);
		t = fileReader.readBytes(16);
		if (t == null || t.length != 16) {
			rejectFile();
			return;
		}
		// Compression is the big-endian value in bytes 0–1 and recordSize the value in bytes
		// 10–11. The short cast turns values above 32767 negative, and those are rejected below.
		recordInfo.compression = (short) ((t[0] & 255) << 8 | t[1] & 255);
		recordInfo.recordSize = (short) ((t[10] & 255) << 8 | t[11] & 255);
		if (recordInfo.recordSize <= 0) {
			rejectFile();
			return;
		}
		bufferSize = recordInfo.recordSize;

		if (bn != null) {
			readOffset = bn.position;
			if (readOffset < 0 || readOffset >= records.length * recordInfo.recordSize) {
				readOffset = 0;
			}
		}
		// A bookmark is an absolute decoded offset. For example, with recordSize 4096, position
		// 9000 gives pageIndex 2.
		pageIndex = readOffset / recordInfo.recordSize;
		if (pageIndex >= records.length) {
			readOffset = 0;
			pageIndex = 0;
		}
		visible = (pageIndex == 0);

		// Decodes the previous record to check whether it ends partway through a double-byte
		// character. The flag toggles for each consecutive byte above 127, so a run such as B0 A1
		// B0 at the end leaves it set, and the last byte is carried into this record.
		if (pageIndex > 0) {
			pageByteCount = pageIndex * recordInfo.recordSize;
			fileReader.seek(records[pageIndex - 1].offset);
			t = fileReader.readBytes(records[pageIndex - 1].length);
			decodeText(t);

			boolean oddHighBytes = false;
			for (int i = 0; i < buffer.length; i++) {
				int c = buffer[i] & 255;
				if (c > 127) {
					oddHighBytes = !oddHighBytes;
				} else {
					oddHighBytes = false;
				}
			}
			if (oddHighBytes) {
				emptyBytes = new byte[1];
				emptyBytes[0] = buffer[buffer.length - 1];
			}
		}

		layoutPage();
		// Puts the cursor on the bookmarked line. If less than a screen remains in this record, it
		// moves on so the next record's text follows.
		if (bn != null) {
			for (cursor = 0; cursor < items.length
					&& items[cursor].offset < readOffset; cursor++)
				;
			// A bookmark past the last line's start lies in that line.
			cursor = cursor > items.length - 1 ? items.length - 1 : cursor;
			if (cursor + linesPerPage > items.length - 1) {
				readOffset = items[cursor].offset;
				advancePage();
			}
		}
	}

	private void rejectFile() {
		loadSucceeded = false;
		statusMessage = "incorrect .pdb file";
	}

	private void parseHeader() {
		if (buffer == null || buffer.length != 78)
			return;
		pdbHeader = new FileHeader(buffer);
	}

	public final void release() {
		// onEnter only reads size from the reader, so the bookmark is still saved after close.
		if (fileReader != null) {
			fileReader.close();
		}
		if (loadSucceeded)
			onEnter();
		super.release();
	}

	private synchronized void layoutPage() {
		// visible marks the first record and loaded the last one; the movement methods check these
		// to stop at the document's ends.
		visible = pageIndex == 0;
		loaded = pageIndex == records.length - 1;
		pageByteCount = pageIndex * recordInfo.recordSize;
		fileReader.seek(records[pageIndex].offset);
		byte[] buf = fileReader.readBytes(records[pageIndex].length);

		decodeText(buf);
		// When fontSize is not 1–3, the renderer's current font is used for layout.
		Font font = TextRenderer.getFont();
		switch (Settings.fontSize) {
		case 1:
			font = smallFont;
			break;

		case 2:
			font = mediumFont;
			break;

		case 3:
			font = largeFont;
			break;
		}
		// decodeText has put the carried bytes in front of the record, so the page starts that
		// many bytes earlier.
		if (emptyBytes != null && emptyBytes.length > 0) {
			pageByteCount -= emptyBytes.length;
		}
		// Line offsets start at pageByteCount, so they are absolute document positions comparable
		// with readOffset and bookmarks.
		items = TextLayout.layout(pageByteCount, buffer, contentWidth, font);

		// After paging back, the last full screen of the record is shown; otherwise the first line
		// at or after readOffset is shown.
		if (!atEnd) {
			for (cursor = 0; cursor < items.length
					&& items[cursor].offset < readOffset; cursor++)
				;
		} else {
			cursor = items.length - linesPerPage;
			cursor = cursor < 0 ? 0 : cursor;
		}
		Settings.save();
	}

	private void advancePage() {
		// The undisplayed tail from readOffset onward is carried into the next record so a line
		// split across records is kept. Example: items[0].offset 8192, readOffset 12000 and buffer
		// length 4100 carry 292 bytes.
		int delta = readOffset - items[0].offset;
		int length = buffer.length - delta;
		emptyBytes = new byte[length];
		System.arraycopy(buffer, delta, emptyBytes, 0, length);
		if (pageIndex < records.length - 1) {
			pageIndex++;
			layoutPage();
			// The new buffer begins with the carried tail, which starts at readOffset, so the top
			// line is the first one.
			visible = (pageIndex == 0);
			cursor = 0;
		}
	}

	private synchronized void retreatPage() {
		pageIndex--;
		// On the first record the position is kept, and visible stops further backward moves.
		if (pageIndex < 0) {
			visible = true;
			pageIndex = 0;
		} else {
			// The carry is cleared and readOffset set to the record start, so the previous record
			// is laid out from its own start and atEnd then picks its last screen.
			readOffset = pageIndex * recordInfo.recordSize;
			emptyBytes = new byte[0];
			layoutPage();
		}
	}

	/**
	 * 计算当前阅读进度的百分比
	 */
	public final int getProgressPercent() {
		if (records == null || records.length < 1) {
			return 0;
		}
		if (pageIndex > records.length - 1 || pageIndex < 0) {
			return 0;
		}
		// Progress counts whole records. For example, the 3rd of 10 records gives (2+1)*100/10 =
		// 30.
		progress = (pageIndex + 1) * 100 / records.length;
		return progress;
	}

	public synchronized final void paint(Graphics g, int x, int y) {
		switch (Settings.fontSize) {
		case 1:
			TextRenderer.setFont(smallFont);
			break;

		case 2:
			TextRenderer.setFont(mediumFont);
			break;

		case 3:
			TextRenderer.setFont(largeFont);
			break;
		}

		g.setColor(Settings.backgroundColor);
		// The background fill starts at the top margin, clamped at 0, and is stretched to reach
		// the bottom of the canvas.
		int yTop = posY + topMargin() - y;
		if (yTop < 0) {
			yTop = 0;
		}
		int hh = totalHeight - yTop;
		if (hh > canvas.getHeight()) {
			hh = canvas.getHeight();
		}
		if (hh + yTop < canvas.getHeight()) {
			hh = canvas.getHeight() - yTop;
		}
		g.fillRect(posX - x, yTop, width, hh);

		// After a failed load only the centered error text and the status bar are drawn.
		if (!loadSucceeded) {
			int lx = (width - TextRenderer.stringWidth(statusMessage)) >> 1;
			int ly = (height - TextRenderer.getHeight()) >> 1;
			TextRenderer.fillColors(0);
			TextRenderer.drawString(g, statusMessage, lx, ly);
			drawStatus(g);
			return;
		}
		int ccindex = 0;
		int ly = topMargin();
		int i = cursor;
		// Line offsets are absolute, so subtracting the first line's offset gives the index into
		// buffer.
		int offset = items[0].offset;

		if (Settings.underline) {
			if (Settings.underlineDotted) {
				g.setStrokeStyle(Graphics.DOTTED);
			} else {
				g.setStrokeStyle(Graphics.SOLID);
			}
			g.setColor(Settings.underlineColor);
		}
		while (i < items.length) {
			LineInfo li = items[i];
			byte[] lineBuf = new byte[li.length];
			System.arraycopy(buffer, li.offset - offset, lineBuf, 0, li.length);

			if (!Settings.shadowText) {
				// Each visible row takes the next step of the gradient built for linesPerPage
				// rows.
				TextRenderer.fillColors(colors[ccindex % colors.length]);
				TextRenderer.drawBytes(g, lineBuf, contentX, ly);
			} else {
				TextRenderer.fillColors(Settings.foregroundColor2);
				TextRenderer.drawBytes(g, lineBuf, contentX + 1, ly + 1);
				TextRenderer.fillColors(Settings.foregroundColor);
				TextRenderer.drawBytes(g, lineBuf, contentX, ly);
			}

			ly += lineHeight;

			if (Settings.underline) {
				g.drawLine(contentX, ly - Settings.linePadding + 1, contentWidth, ly
						- Settings.linePadding + 1);
			}
			ccindex++;
			i++;
			// Drawing stops after the first line that ends past the view.
			if (ly > viewHeight + topMargin()) {
				break;
			}
		}

		int percent = getProgressPercent();
		if (items == null || items.length < 1) {
			return;
		}
		if (cursor >= items.length || cursor < 0) {
			showMessage(Strings.get("Exception"));
			return;
		}
		g.setColor(Settings.indicatorColor);
		switch (Settings.indicatorType) {
		case 1: // 顶部横线
			g.setStrokeStyle(Graphics.SOLID);
			i = 0;
			// Bar length scales with percent. For example, width 240 at 30% gives 239*30/100 = 71
			// pixels.
			int maxwidth = (width - 1) * percent / 100;
			g.drawLine(i, topMargin(), maxwidth, topMargin());
			break;

		case 2: // 底部横线
			g.setStrokeStyle(Graphics.SOLID);
			i = 0;
			int maxwidth1 = (width - 1) * percent / 100;
			g.drawLine(i, (topMargin() + viewHeight) - 1, maxwidth1,
					(topMargin() + viewHeight) - 1);
			break;

		case 3: // 左侧竖线
			g.setStrokeStyle(Graphics.SOLID);
			i = topMargin();
			int m = topMargin() + viewHeight * percent / 100;
			g.drawLine(0, i, 0, m);
			break;

		case 4: // 右侧竖线
			g.setStrokeStyle(Graphics.SOLID);
			i = topMargin();
			int m1 = topMargin() + viewHeight * percent / 100;
			g.drawLine(width - 1, i, width - 1, m1);
			break;
		}
		drawStatus(g);
	}

	public final void moveDown() {
		if (items == null) {
			return;
		}
		// Once fewer than a screen of lines remains below the cursor, the next record is loaded
		// starting at the new top line. On the last record the move is undone instead.
		cursor++;
		if (cursor + linesPerPage > items.length - 1) {
			if (loaded) {
				cursor--;
				return;
			}
			atEnd = false;
			readOffset = items[cursor].offset;
			advancePage();
		}
	}

	public final void toggleNavigation() {
		fullScreenRequested = !fullScreen;
		fullScreen = fullScreenRequested;
		recalcLayout();
	}

	public final void moveLeft() {
		if (items == null) {
			return;
		}
		cursor -= linesPerPage;
		// The lines above the page are shown before the previous record is.
		if (cursor < 0) {
			if (visible || cursor + linesPerPage > 0) {
				cursor = 0;
				return;
			}
			atEnd = true;
			retreatPage();
		}
	}

	public final void moveRight() {
		if (items == null) {
			return;
		}
		cursor += linesPerPage;
		// On the last record a page move is kept if it lands within the lines and undone if it
		// would pass the end. Elsewhere the next record is loaded starting at the new top line.
		if (cursor + linesPerPage > items.length - 1) {
			if (loaded) {
				if (cursor > items.length - 1) {
					cursor -= linesPerPage;
					return;
				}
			} else {
				atEnd = false;
				readOffset = items[cursor].offset;
				advancePage();
			}

		}
	}

	public final void moveUp() {
		if (items == null) {
			return;
		}
		cursor--;
		if (cursor < 0) {
			if (visible) {
				cursor = 0;
				return;
			}
			atEnd = true;
			retreatPage();
		}
	}

	public final void onKey1() {
	}

	public final void onKey3() {
	}

	public final void onKey7() {
	}

	public final void onKey9() {
	}

	public final void onKey0() {
		// Each color is inverted by subtracting it from white; for example, 0x000000 becomes
		// 0xffffff. The line gradient is then rebuilt from the new colors.
		Settings.foregroundColor = 0xffffff - Settings.foregroundColor;
		Settings.foregroundColor2 = 0xffffff - Settings.foregroundColor2;
		Settings.backgroundColor = 0xffffff - Settings.backgroundColor;
		Settings.underlineColor = 0xffffff - Settings.underlineColor;
		Settings.indicatorColor = 0xffffff - Settings.indicatorColor;
		colors = ViewerBase.gradient(Settings.foregroundColor, Settings.foregroundColor2,
				linesPerPage);
	}

	/**
	 * 保存当前书签信息
	 */
	public final void onEnter() {
		if (!loadSucceeded || fileReader == null) {
			return;
		}
		BookRecord bn = BookmarkManager.getInstance().findBookmark(fileName);
		if (bn == null) {
			bn = new BookRecord(fileName, fileReader.size, mode);
		}
		try {
			// The bookmark is the absolute offset of the top line, which open turns back into a
			// record index and cursor.
			bn.position = items[cursor].offset;
			BookmarkManager.getInstance().addBookmark(bn);
		} catch (Exception e) {
			showMessage(e.toString());
		}
	}

	private void recalcLayout() {
		width = canvas.getWidth();
		height = canvas.getHeight();
		viewHeight = height - bottomMargin() - topMargin();
		lineHeight = TextRenderer.getHeight() + Settings.linePadding;
		// linesPerPage is the number of lines per screen. Example: viewHeight 280, line height 16
		// and padding 4 give (280-16)/20+1 = 14. reserveLine keeps one line back, with a minimum
		// of 1.
		linesPerPage = (viewHeight - TextRenderer.getHeight()) / lineHeight + 1;
		if (Settings.reserveLine) {
			linesPerPage--;
			linesPerPage = linesPerPage >= 1 ? linesPerPage : 1;
		}
		colors = ViewerBase.gradient(Settings.foregroundColor, Settings.foregroundColor2,
				linesPerPage);
	}

	/**
	 * 传递命令和消息，被动响应命令消息
	 */
	public final void handleCommand(Screen d, Command c, Object obj[]) {
		String string = c.getLabel();
		// Only commands from the popup menu are handled. "Open" stacks a FileBrowser with this
		// reader as caller; "Close" saves the bookmark through release and returns home.
		if (d instanceof PopupMenu) {
			if (string.equals(Strings.get("Open"))) {
				canvas.pushScreen(new FileBrowser(null, this));
			} else if (string.equals(Strings.get("Close"))) {
				release();
				canvas.showScreen(new HomeScreen());
			}
		}
	}

	/**
	 * 对字节数组进行一定的解码处理，compression为2时解压
	 */
	private void decodeText(byte[] buf2) {
		int i = 0, j, l, dist;
		byte chr;
		if (buf2 == null) {
			buf2 = new byte[0];
		}
		int copyLength = Math.min(buf2.length, recordInfo.recordSize);
		if (!(recordInfo.compression == 2)) {
			if (emptyBytes != null && emptyBytes.length > 0) {
				buffer = new byte[recordInfo.recordSize + emptyBytes.length];
				System.arraycopy(emptyBytes, 0, buffer, 0, emptyBytes.length);
				System.arraycopy(buf2, 0, buffer, emptyBytes.length,
						copyLength);
			} else {
				buffer = new byte[recordInfo.recordSize];
				System.arraycopy(buf2, 0, buffer, 0, copyLength);
			}
		} else {
			i = 0;
			if (emptyBytes != null && emptyBytes.length > 0) {
				buffer = new byte[recordInfo.recordSize + emptyBytes.length];
				System.arraycopy(emptyBytes, 0, buffer, 0, emptyBytes.length);
				i += emptyBytes.length;
			} else {
				buffer = new byte[recordInfo.recordSize];
			}
			for (int k = 0; k < buf2.length && i < buffer.length;) {
				chr = buf2[k++];
				l = chr & 255;
				if (l > 0 && l < 9) {
					// The literal run is clamped to the input left and the output room.
					l = Math.min(l, Math.min(buf2.length - k, buffer.length - i));
					System.arraycopy(buf2, k, buffer, i, l);
					i += l;
					k += l;
				} else if (l <= 127) {
					buffer[i++] = chr;
				} else if (l >= 192) {
					// A space pair that would not fit ends decoding.
					if (i + 2 > buffer.length) {
						break;
					}
					buffer[i++] = ' ';
					buffer[i++] = (byte) (chr ^ 128);
				} else {
					if (k >= buf2.length) {
						break;
					}
					l = l << 8 | buf2[k++] & 0xff;
					dist = (l & 0x3fff) >>> 3;
					l = (l & 7) + 3;
					j = i - dist;
					// A distance reaching before the buffer start, or a pair cut off at the end of
					// input, ends decoding. Distances count carried bytes too.
					if (j < 0) {
						break;
					}
					if (l > buffer.length - i) {
						l = buffer.length - i;
					}
					// Copying byte by byte lets a reference overlap the bytes it is producing, so
					// a short distance repeats a pattern.
					for (int len = 0; len < l; len++)
						buffer[i++] = buffer[j + len];
				}
			}
		}
	}
}
