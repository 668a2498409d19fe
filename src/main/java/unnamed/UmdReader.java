/*
 * Displays a UMD e-book as paged text. open checks a fixed four-byte signature, then nextChunk
 * walks '#' header records and '$' data records until the first content record (tag 132);
 * handleTag and readBlock consume each record's payload and record the total text length.
 * loadBlock fetches one 32768-byte text block by walking data records from a saved resume offset,
 * inflates it, and lays it out into items. Each item's offset feeds cursor, topLineY, bookmarks
 * and the progress percent. Paging moves cursor within items and loads the next or previous block
 * at either end, while jumps and bookmarks go through seekAsync on a background thread.
 */
package unnamed;

import java.util.zip.Inflater;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UmdReader extends ViewerBase {

	/**
	 * Pixel offset subtracted from every line's y in paint; line and page moves reset it to 0.
	 */
	private int scrollPixels = 0;
	private int lineHeight = 0;
	/**
	 * Set to cursor * lineHeight whenever the view moves; paint recomputes cursor from it by
	 * division.
	 */
	private int topLineY = 0;

	/**
	 * In mode 0, up/down move one line and left/right move one page; any other value makes up/down
	 * change the scroll step settings and left/right return to mode 0.
	 */
	private int navMode = 0;

	/**
	 * Count of 32768-byte text blocks, rounded up from totalLength in handleTag.
	 */
	private int blockCount = 0;
	/**
	 * Taken from tag 1; open rejects the value 2.
	 */
	private byte fileType = 0;
	/**
	 * Set when a tag-132 data record is read; this ends the header loop in open.
	 */
	public boolean chunkDone = false;
	/**
	 * Set when a record marker is neither 0x23 nor 0x24, or a record length is negative or runs
	 * past the file end; nextChunk then returns null. Only open clears it.
	 */
	public boolean decodeStopped = false;
	/**
	 * Uncompressed bytes not yet inflated. Each block takes up to 32768, and loadBlock subtracts
	 * 32768 for every block it skips, so the last block gets only the remainder.
	 */
	private int remainingBytes = 0;

	/**
	 * File position just past the first tag-132 data record; loadBlock seeks here to restart its
	 * walk over blocks.
	 */
	private int resumeOffset = 0;
	/**
	 * Marker byte of the next record, read ahead after each record so nextChunk can dispatch on
	 * it.
	 */
	private int blockTag = 0;
	/**
	 * Type from the latest '#' record; readBlock uses it to decide how to treat the following '$'
	 * record.
	 */
	private int tagType = 0; 
	private short blockCounter = 0;
	/**
	 * Position of the byte read by the latest readByte; for a '$' record that is its marker, so
	 * readBlock can compute where the record ends.
	 */
	private int blockStart = -1;

	/**
	 * -1 means nothing is loaded; loadBlock uses it both as the block held in items and as its
	 * walk counter.
	 */
	private int blockIndex = -1; //current block index
	/**
	 * Static, so every UmdReader instance sees the length from the most recently parsed header.
	 */
	public static int totalLength = 0;
	public int targetPos; //position to seek to

	public UmdReader(Book book, String path, byte openMode) {
		super(book, path, openMode);

		// build menu items
		MenuItem[] items = new MenuItem[]{
			HomeScreen.openItem,
			new MenuItem(Strings.get("Bookmark"), new MenuItem[]{
					new MenuItem(Strings.get("Add")),
					new MenuItem(Strings.get("Management")),				
			}),
			new MenuItem(Strings.get("Jump")),
			HomeScreen.closeItem,
		};

		PopupMenu menu = new PopupMenu(this, items);

		this.setMenu(new Command(Strings.get("Menu"), Command.OK, 1), menu);
		this.setTitle(path.substring(path.lastIndexOf('/') + 1));

		// If the image fails to load, icon keeps its earlier value.
		try {
			this.icon = Image.createImage("/res/umd.png");
		} catch (Exception e) {
		}

		// Must run before open, because loadBlock lays the text out to contentWidth.
		this.updateLayout();
		this.open(path, openMode);
	}

	private void updateLayout() {
		this.width = BaseScreen.canvas.getWidth();
		this.height = BaseScreen.canvas.getHeight();
		switch (Settings.fontSize) {
			case 1:
				//small
				TextRenderer.setFont(Screen.smallFont);
				break;
			case 2:
				//medium
				TextRenderer.setFont(Screen.mediumFont);
				break;
			case 3:
				//large
				TextRenderer.setFont(Screen.largeFont);
				break;
			default:
				break;
		}

		// Example: height 320 with margins of 10 at top and bottom gives contentHeight 300.
		this.contentHeight = this.height - this.bottomMargin() - this.topMargin();
		this.lineHeight = TextRenderer.getHeight() + Settings.linePadding;

		int remaining = this.contentHeight - TextRenderer.getHeight();

		for (this.linesPerPage = 1; remaining > TextRenderer.getHeight(); this.linesPerPage++) {
			remaining = remaining - TextRenderer.getHeight() - Settings.linePadding;
		}

		// One full line plus as many padded lines as fit. Example: contentHeight 300, font height
		// 20, padding 4 gives lineHeight 24 and (280 / 24) + 1 = 12 lines.
		this.linesPerPage = (this.contentHeight - TextRenderer.getHeight()) / this.lineHeight + 1;
		// One color per visible line, so the gradient spans exactly one page.
		this.colors = gradient(Settings.foregroundColor, Settings.foregroundColor2, this.linesPerPage);
		this.contentWidth = BaseScreen.canvas.getWidth() - this.margins[0] - this.margins[1];
	}

	public final synchronized void open(String fname, byte mode) {
		super.open(fname, mode);
		this.setTitle(fname.substring(fname.lastIndexOf('/') + 1));
		BookRecord record = BookmarkManager.getInstance().findBookmark(fname);
		this.fileReader = new FileReader(fname);

		// Parsing goes ahead unless a bookmark record exists, is locked and has a non-empty title.
		if (record == null
			|| !record.locked
			|| "".equals(record.title)) {

			// Files under 512 bytes are rejected before any parsing.
			if (this.fileReader.size < 0x200) {
				this.loadSucceeded = false;
				this.statusMessage = "不可识别的UMD格式！";
				return;
			} else {
				// Resets the parse state so a second open starts from a clean state.
				this.blockCounter = 0;
				this.tagType = 0;
				this.chunkDone = false;
				this.decodeStopped = false;
				this.blockIndex = -1;
				//start to parse UMD file
				this.blockTag = this.readInt();
				// On a signature mismatch this returns without setting loadSucceeded or
				// statusMessage here.
				if (this.blockTag != 0xDE9A9B89) {
					return;
				}
				this.blockTag = this.readByte();
				// Reads header records until the first content record sets chunkDone, or the parse
				// stops, or the file ends.
				while (!this.chunkDone && !this.decodeStopped && this.fileReader.position < this.fileReader.size) {
					nextChunk();
				}

				// The header loop has now read tag 11, so the full uncompressed length becomes the
				// inflate budget.
				this.remainingBytes = this.totalLength;
				if (this.fileType == 2) {
					this.loadSucceeded = false;
					this.statusMessage = "require txt umd";
					return;
				}
				
				if(record != null){
					// Resumes at the saved bookmark position; otherwise readOffset keeps whatever
					// value the base class gave it.
					this.readOffset = record.position;
				}
				
				// Block that holds the offset; for example, 40000 >> 15 selects block 1.
				loadBlock(this.readOffset >> 15);

				// Positions the view on the first laid-out line at or past readOffset.
				for (cursor = 0; items != null && cursor < items.length; cursor++) {
					if (items[cursor].offset >= readOffset) {
						topLineY = cursor * lineHeight;
						break;
					}
				}

			}
		}else{
			this.loadSucceeded = false;
			this.statusMessage = "无法打开带有密码保护的文件！";
		}

	}

	/**
	 * Inflates one compressed block into at most 32768 bytes and charges that size against
	 * remainingBytes. It returns an empty array once the budget is spent, never null.
	 */
	private byte[] inflateChunk(byte[] in) {
		if (this.remainingBytes <= 0) {
			return new byte[0];
		}

		// A new Inflater per call, so each block is decoded as its own stream.
		Inflater inflater = new Inflater();
		inflater.setInput(in, 0, in.length);
		
		if (this.remainingBytes > 0) {
			byte[] next = null;

			// Example: with 40000 bytes left, this block gets 32768 and 7232 remain for the next.
			if (this.remainingBytes > 32768) {
				next = new byte[32768];
				this.remainingBytes -= 32768;
			} else {
				next = new byte[this.remainingBytes];
				this.remainingBytes = 0;
			}
			try{
				inflater.inflate(next, 0, next.length);
			}catch(Exception e){
				showMessage(e.toString());
			}
			
			replaceSeparators(next);
			return next;
		} else {
			return new byte[0];
		}

	
	}

	/**
	 * Checks only pairs starting at even offsets; a trailing odd byte is never examined.
	 */
	private static void replaceSeparators(byte[] data) {
		for (int i = 0; data != null && i < data.length-1; i+=2) {
			if (data[i] == ')' && data[i + 1] == ' ') { //0x29,0x20
				// \n
				data[i] = 0x0a;
				data[i + 1] = 0x00;
			}
		}
	}

	/**
	 * Also records the byte's position in blockStart, which readBlock uses to find a record's end.
	 */
	private int readByte() {
		this.blockStart = this.fileReader.position;
		byte[] value = this.fileReader.readBytes(1);
		return value[0] & 0xff;
	}

	private int readShort() {
		byte[] value = this.fileReader.readBytes(2);
		// Little-endian: bytes 0x34, 0x12 give 0x1234.
		return (value[1] & 0xff) << 8 | (value[0] & 0xff);
	}

	private int readInt() {
		byte[] value = this.fileReader.readBytes(4);
		// Little-endian, like readShort, with the lowest byte first.
		return (value[3] & 0xff) << 24 | (value[2] & 0xff) << 16 | (value[1] & 0xff) << 8 | (value[0] & 0xff);
	}

	private byte[] readBytes(int len) {
		byte[] value = this.fileReader.readBytes(len);
		return value;
	}

	/**
	 * Consumes the payload of a '#' header record. Some tags read fixed-size fields whatever
	 * length says; the rest skip length bytes.
	 */
	private void handleTag(int tag, int length) {
		switch (tag) {
			case 1:
				this.fileType = (byte) this.readByte();
				this.readShort();
				return;
			case 2:
			case 3:
			case 4:
				this.readBytes(length);
				return;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				this.readBytes(length);
				return;
			case 10:
				this.readInt();
				return;
			case 11:
				this.totalLength = this.readInt();
				// Example: totalLength 70000 gives 70000 >> 15 = 2 with 4464 bytes left over, so
				// blockCount becomes 3.
				this.blockCount = this.totalLength >> 15;
				if ((this.totalLength - (this.blockCount << 15)) > 0) {
					this.blockCount++;
				}

				return;
			case 12:
			case 13:
				return;
			case 14:
			case 15:
				this.readByte();
				return;
			case 129:
				this.readInt();
				return;
			case 130:
				this.readByte();
				this.readInt();
				return;
			case 131:
			case 132:
				this.readInt();
				return;
		}

		// Tags not listed skip their whole payload.
		this.readBytes(length);
	}
 
	/**
	 * Consumes a '$' record's payload; only tag 132 returns its bytes, and every other tag returns
	 * null so nextChunk keeps looking.
	 */
	private byte[] readBlock(int tag, int length) {
		switch (tag) {
			case 129:
				this.readBytes(length);
				return null;
			case 130:
				this.readBytes(length);
				return null;
			case 131:
				// Example: length 12 gives an array of 4 and reads 3 values.
				int[] chapter= new int[length / 4 + 1];

				for (int k = 0; k < chapter.length - 1; k++) {
					chapter[k] = this.readInt();
				}

				return null;
			case 132:
				byte[] buff = this.readBytes(length);
				this.chunkDone = true;
				this.blockCounter++;
				if (this.blockCounter == 1) {
					// Skips the record header: marker byte, two ints, then the payload. Example:
					// blockStart 1000 and 5000 payload bytes give 6009.
					this.resumeOffset = this.blockStart + buff.length + 9;
				}
				return buff;
			default:
				this.readBytes(length);
				buff = null;
				return null;
		}
	}

	/**
	 * Going back or reloading the same block restarts the walk at resumeOffset, since the file can
	 * only be read forward from there.
	 */
	private synchronized void loadBlock(int index) {
		try {
			if (blockIndex >= index) {
				fileReader.seek(resumeOffset);
				blockTag = readByte();
				remainingBytes = totalLength;
				blockIndex = -1;
			}
			
			byte[] bytes = new byte[0];
			// Skips records up to the target block. Example: going from -1 to index 2 skips two
			// chunks and leaves blockIndex at 2, and a later call for index 3 skips none.
			while (this.blockIndex++ < index- 1 && bytes != null) {
				bytes = nextChunk();
				// Keeps the budget in step, so inflateChunk sizes the target block correctly.
				this.remainingBytes -= 0x8000;
			}
			bytes = this.nextChunk();
			if (bytes == null) {
				// Caught below: the stack trace is printed and items keeps the previous block.
				throw new Exception("fantal exception!");
			}
			
			this.buffer = inflateChunk(bytes);
			if(this.buffer == null){
				return;
			}
			
			String txt = ViewerBase.bytesToString(this.buffer);
			Font font = TextRenderer.getFont();
			switch (Settings.fontSize) {
				case 1:
					font = Screen.smallFont;
					break;
				case 2:
					font = Screen.mediumFont;
					break;
				case 3:
					font = Screen.largeFont;
					break;
			}
			// The first line offset is index * 32768, so offsets count from the start of the whole
			// text.
			this.items = TextLayout.layout(index << 15, txt, this.contentWidth, font);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Returns the payload of the next tag-132 data record, consuming header records on the way. It
	 * returns null at end of file or once decodeStopped is set.
	 */
	private synchronized byte[] nextChunk() {
		byte[] bytes = null;
		
		while (this.fileReader.position < this.fileReader.size && !this.decodeStopped && bytes == null) {
			switch (this.blockTag) {
				case 0x23:
					this.tagType = this.readShort();
					this.readByte(); 
					// The header takes 5 bytes (marker, type short, one byte, length byte), so a
					// length byte of 9 leaves 4 payload bytes.
					int length = this.readByte() - 5;
					if (length < 0 || length > this.fileReader.size - this.fileReader.position) {
						this.decodeStopped = true;
						break;
					}
					this.handleTag(this.tagType, length);
					this.blockTag = this.readByte();
					// The next '$' record after a type 10 or 241 header is then read as content.
					switch (this.tagType) {
						case 10:
						case 241:
							this.tagType = 132;
							break;
						}
					break;
				case 0x24:
					this.readInt(); 
					// Header here is 9 bytes: marker and two ints.
					length = this.readInt() - 9;
					if (length < 0 || length > this.fileReader.size - this.fileReader.position) {
						this.decodeStopped = true;
						break;
					}
					bytes = this.readBlock(this.tagType, length);
					this.blockTag = this.readByte();
					break;
				default:
					this.decodeStopped = true;
			}
		}
	    return bytes;
	}

	/**
	 * Loads the target block off the UI thread. It then sets cursor and topLineY to the first line
	 * whose offset is at or past targetPos.
	 */
	private void seekAsync(int seek) {
		this.targetPos = seek;

		// Runs on its own thread; loadBlock is synchronized, but cursor and topLineY are written
		// without a lock.
		new Thread() {
			public final void run() {
				if (fileReader == null
					|| !loadSucceeded) {
					return;
				}

				// Example: targetPos 40000 loads block 1.
				int block = targetPos >> 15;
				loadBlock(block);
				cursor = 0;

				while (items != null
					&& cursor < items.length) {
					if (items[cursor].offset >= targetPos) {
						topLineY = cursor * lineHeight;
						break;
					}

					cursor++;
				}

			}
		}.start();
	}

	public final void paint(Graphics g, int xOffset, int yOffset) {
		switch (Settings.fontSize) {
			case 1:
				//small
				TextRenderer.setFont(Screen.smallFont);
				break;
			case 2:
				//medium
				TextRenderer.setFont(Screen.mediumFont);
				break;
			case 3:
				//large
				TextRenderer.setFont(Screen.largeFont);
				break;
		}

		g.setColor(Settings.backgroundColor);
		// Clears the visible part of the view, and the fill reaches the canvas bottom when
		// viewBottom ends above it.
		int y = this.posY + this.topMargin() - yOffset;
		int start = y < 0 ? 0 : y;
		int len = this.viewBottom - start;
		len = len > BaseScreen.canvas.getHeight() ? BaseScreen.canvas.getHeight() : len;
		if (len + start < BaseScreen.canvas.getHeight()) {
			// handle partial
			len = BaseScreen.canvas.getHeight() - start;
		}
		g.fillRect(this.posX - xOffset, start, this.width, len);
		
		if (!this.loadSucceeded) {
			// Shift binds after subtraction, so this centers the text: width 240 and text width
			// 100 give x = 70.
			int x = this.width - TextRenderer.stringWidth(this.statusMessage) >> 1;
			y = this.height - TextRenderer.getHeight() >> 1;
			TextRenderer.fillColors(0);
			TextRenderer.drawString(g, this.statusMessage, x, y);
			this.drawStatus(g);
		
		} else {

			// Draws from the line that topLineY points at.
			this.cursor = this.topLineY / this.lineHeight;

			y = this.topMargin() - this.scrollPixels;
			int count = 0;
			int limit = this.cursor;
			
        	if(Settings.underline){
        		if(Settings.underlineDotted){
        			g.setStrokeStyle(Graphics.DOTTED);
        		}else{
        			g.setStrokeStyle(Graphics.SOLID);
        		}
        		g.setColor(Settings.underlineColor);
        	}
       
			while (this.items != null && limit < this.items.length) {
				
				LineInfo item = this.items[limit];
				
				if(Settings.shadowText){
					TextRenderer.fillColors(Settings.foregroundColor2);
					TextRenderer.drawString(g, item.text, this.contentX + 1, y + 1);
					TextRenderer.fillColors(Settings.foregroundColor);
					TextRenderer.drawString(g, item.text, this.contentX, y);
				}else{
					// Gradient colors repeat every linesPerPage lines.
					TextRenderer.fillColors(this.colors[count % this.colors.length]);
					TextRenderer.drawString(g, item.text, this.contentX, y);
				}
				
				y += this.lineHeight;
				
	        	if(Settings.underline){
	        		// Underline sits one pixel below the text, inside the line padding.
	        		g.drawLine(contentX, y - Settings.linePadding + 1, this.contentWidth, y - Settings.linePadding + 1);
	        	}

				count++;
				limit++;
				
				// In navMode 0, stops after linesPerPage lines. In other modes, it fills until y
				// passes the content bottom.
				if ((this.navMode != 0 || count != this.linesPerPage)
						&& y <= this.contentHeight + this.topMargin()) {
					continue;
				}

				break;
			}

			int per = this.getProgressPercent();
			// With no lines or an out-of-range cursor, the progress bar and status are not drawn.
			if (this.items != null
					&& this.items.length >= 1) {
				if (this.cursor >= this.items.length || this.cursor < 0) {
					return;
				}
			} else {
				return;
			}

			g.setColor(Settings.indicatorColor);
			switch (Settings.indicatorType) {
			case 1: //top
				g.setStrokeStyle(Graphics.SOLID);
				// Example: width 240 at 50 percent draws to x = 119.
				g.drawLine(0, this.topMargin(), (width - 1) * per / 100, this.topMargin());
				break;
			case 2: //bottom
				g.setStrokeStyle(Graphics.SOLID);
				g.drawLine(0, this.topMargin() + contentHeight - 1, (width - 1) * per / 100, this.topMargin() + contentHeight - 1);
				break;
			case 3: //left
				g.setStrokeStyle(Graphics.SOLID);
				g.drawLine(0, this.topMargin(), 0, this.topMargin() + contentHeight * per / 100);
				break;
			case 4: //right
				g.setStrokeStyle(Graphics.SOLID);
				g.drawLine(width -1, this.topMargin(), width - 1, this.topMargin() + contentHeight * per / 100);
				break;
			}

			this.drawStatus(g);

		}
	}

	/**
	 * Closes the reader first, then saves the reading position through onEnter before the base
	 * class releases.
	 */
	public final synchronized void release() {		
		if(this.fileReader != null){
			this.fileReader.close();
		}
		
		if (this.loadSucceeded) {
			this.onEnter();
		}
		
		super.release();
	}

	public final int getProgressPercent() {
		try {
			// Example: offset 35000 of 70000 gives 50. Null items, a bad index or a zero length
			// give -1.
			return this.items[this.cursor].offset * 100 / this.totalLength;
		} catch (Exception ex1) {
			return -1;
		}
	}

	/**
	 * Saves the current line's offset as the book's resume position, creating a record if none
	 * exists.
	 */
	public final void onEnter() {
		if (this.loadSucceeded && this.fileReader != null) {
			BookRecord record = BookmarkManager.getInstance().findBookmark(this.fileName);
			if (record == null) {
				record = new BookRecord(this.fileName, this.fileReader.size, this.mode);
			}

			try {
				record.position = this.items[this.cursor].offset;
				BookmarkManager.getInstance().addBookmark(record);
			} catch (Exception e) {
				this.showMessage(e.toString());
			}

		}
	}

	public final void moveUp() {
		switch (this.navMode) {
			case 0:
				this.turnPage(false);
				break;
			case 1:
				// Up raises the step, while moveDown lowers it with a floor of 1.
				Settings.pixelScroll++;
				break;
			case 2:
				Settings.lineScroll++;
				break;
			case 3:
				Settings.pageScroll++;
		}

	}

	public final void moveDown() {
		switch (this.navMode) {
			case 0:
				this.turnPage(true);
				break;
			case 1:
				--Settings.pixelScroll;
				Settings.pixelScroll = Settings.pixelScroll < 1 ? 1 : Settings.pixelScroll;
				break;
			case 2:
				--Settings.lineScroll;
				Settings.lineScroll = Settings.lineScroll < 1 ? 1 : Settings.lineScroll;
				break;
			case 3:
				--Settings.pageScroll;
				Settings.pageScroll = Settings.pageScroll < 1 ? 1 : Settings.pageScroll;
		}

	}

	public final void moveLeft() {
		if (this.navMode != 0) {
			this.navMode = 0;
		} else {
			this.scrollPage(false);
		}
	}

	public final void moveRight() {
		if (this.navMode != 0) {
			this.navMode = 0;
		} else {
			this.scrollPage(true);
		}
	}

	/**
	 * Margins may differ in full screen, so the layout is recomputed.
	 */
	public final void toggleNavigation() {
		this.fullScreen = this.fullScreenRequested = !this.fullScreen;
		this.updateLayout();
	}

	public final void onKey1() {		
		this.addBookmark();
	}

	public final void onKey3() {
	}

	public final void onKey7() {
		ScrollContainer jumper = new JumpDialog(this, this.getProgressPercent());
		BaseScreen.canvas.pushScreen(jumper);
		// The dialog opens showing the current percent.
		jumper.selectItem(1);
	}

	public final void onKey9() {
	}

	public final void onKey0() {

		// Inverts each color channel: 0x336699 becomes 0xCC9966.
		Settings.foregroundColor = 0xFFFFFF - Settings.foregroundColor; //start color
		Settings.foregroundColor2 = 0xFFFFFF - Settings.foregroundColor2; //end color
		Settings.backgroundColor = 0xFFFFFF - Settings.backgroundColor; //background
        Settings.underlineColor = 0xFFFFFF - Settings.underlineColor; //line color
		Settings.indicatorColor = 0xFFFFFF - Settings.indicatorColor; //progress bar color
		
		this.colors = gradient(Settings.foregroundColor,
				Settings.foregroundColor2, this.linesPerPage);
	}

	/**
	 * Labels the mark with the text of up to two lines starting at the cursor, and also updates
	 * the resume position.
	 */
	private void addBookmark() {
		if (!this.loadSucceeded || this.fileReader == null) {
			return;
		}

		BookRecord record = BookmarkManager.getInstance().findBookmark(this.fileName);
		if (record == null) {
			record = new BookRecord(this.fileName, this.fileReader.size, this.mode);
		}

		try {
			int pos = this.items[this.cursor].offset;
			int temp = this.cursor;
			StringBuffer sb = new StringBuffer();
			int limit = 2;

			for (int count = 0; temp < this.items.length && count < limit; temp++) {
				sb.append(this.items[temp].text);
				count++;
			}

			record.addMarkItem(new Mark(0, pos, sb.toString()));
			record.position = this.items[this.cursor].offset;
			BookmarkManager.getInstance().addBookmark(record);
			this.showMessage(Strings.get("Add Bookmark") + Strings.get("Success"));
		} catch (Exception e) {
			this.showMessage(e.toString());
		}

	}

	/**
	 * Moves one line forward or back, loading the adjacent block when the page runs out.
	 */
	private void turnPage(boolean direction) {
		if (this.items == null) {
			return;
		}


		this.scrollPixels = 0;
		if (direction) {
			++this.cursor;
			this.topLineY = this.cursor * this.lineHeight;
			if ((this.cursor + this.linesPerPage) <= this.items.length) {
				return;
			}

			if (this.loaded) {
				// With less than three lines left, the cursor steps back so the last lines stay on
				// screen.
				if (this.cursor + 3 > this.items.length) {
					--this.cursor;
					this.cursor = this.cursor < 0 ? 0 : this.cursor;
				}

				this.topLineY = this.cursor * this.lineHeight;
				return;
			}

			if (!this.loaded) {
				this.loadNextBlock();
			}
		} else {
			if (this.cursor <= 0) { //reach top of book
				// Only loads a previous block when the first line is not the start of the text.
				if (this.items[0].offset > 0) {
					this.loadPreviousBlock();
				}
			} else {
				--this.cursor;
				this.topLineY = this.cursor * this.lineHeight;
			}
		}

	}

	private void scrollPage(boolean direction) {
		if (this.items == null) {
			return;
		}
		
		this.scrollPixels = 0;
		int lines = this.linesPerPage;
			
		// Keeps one line of the previous page visible when reserveLine is set.
		if (Settings.reserveLine) {
			--lines;
		}
		
		if (direction) {
			// Near the end of items, this loads the next block instead of moving the cursor.
			if (this.cursor + lines > this.items.length - 1) {				
				if(remainingBytes >= 0){
					this.loadNextBlock();
				}
				return;
			}
			this.cursor += lines;
		} else {
			if (this.cursor <= 0) {
							
				if (this.items[0].offset > 0) {
					this.loadPreviousBlock();
				}
				return;
			}

			this.cursor -= lines;
			this.cursor = this.cursor < 0 ? 0 : this.cursor;
		}

		this.topLineY = this.cursor * this.lineHeight;
	}

	/**
	 * Loads the block before the current one and shows its last page. Example: 120 lines and 12
	 * per page put the cursor at 108.
	 */
	private synchronized void loadPreviousBlock() {
		if (this.items[0].offset > 0 && this.blockIndex >= 1) {
			this.loadBlock(this.blockIndex - 1);

			if (this.items != null) {
				this.cursor = this.items.length - this.linesPerPage;
				this.cursor = this.cursor < 0 ? 0 : this.cursor;
				this.topLineY = this.cursor * this.lineHeight;
			}
			return;
		}
		this.cursor = 0;
	}

	private synchronized void loadNextBlock() {
		// Stops at the last block, blockCount - 1.
		if (this.blockIndex >= this.blockCount - 1) {
			return;
		} else {
			this.loadBlock(this.blockIndex + 1);
			this.cursor = 0;
			this.topLineY = 0;
		}
	}

	public final void handleCommand(Screen source, Command command, Object[] args) {
		String label = command.getLabel();
		if (source instanceof PopupMenu) {
			if (label.equals(HomeScreen.openItem.label)) {
				BaseScreen.canvas.pushScreen(new FileBrowser(null, this));
			} else if (label.equals(HomeScreen.closeItem.label)) {
				this.release();
				BaseScreen.canvas.showScreen(new HomeScreen());
			} else if (label.equals(Strings.get("Management"))) {
				BaseScreen.canvas.pushScreen(new BookmarkScreen(this, this.fileName));
			} else if (label.equals(Strings.get("Jump"))) {
				this.onKey7();
			} else if (label.equals(Strings.get("Add"))) {
				this.onKey1();
			}
		} else {
			int target;
			if (source instanceof JumpDialog) {
				target = Integer.parseInt(label);
				// Example: totalLength 1003 at 50 percent gives 501, which is odd and is raised to
				// 502.
				target = target > 99 ? 99 : target;
				int seek = totalLength * target / 100;
				seek = seek % 2 == 1 ? seek + 1 : seek;
				this.seekAsync(seek);
			} else if (source instanceof BookmarkScreen) {
				// A bookmark label carries an absolute text offset.
				target = Integer.parseInt(label);
				this.seekAsync(target);
			}
		}
	}

	public final boolean updateStatus() {
		return super.updateStatus();
	}
}
