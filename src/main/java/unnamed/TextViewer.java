/*
 * Shows a text or HTML file as wrapped lines, keeping one window of the file in buffer and its
 * line layout in items, with every item offset a position in the file. open picks the encoding and
 * start position, and reflow reads the next chunk and lays it out. shiftBuffer and
 * loadPreviousChunk slide the window forward and back, and seekTo and searchText move it on
 * background threads before calling reflow. paint draws from topLineY, which the scroll methods,
 * retypesetAt and the timed auto-scroll in updateStatus set. The reading position is saved as a
 * bookmark record by addBookmark, onEnter and release.
 */
package unnamed;

import com.ismyway.anyview.Anyview;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text reader that keeps one chunk of the file in memory and lays it out into lines. readOffset is
 * the file offset where the chunk begins. emptyBytes holds bytes already read but not yet laid
 * out, which are placed in front of the next read. visible means the start of the text is in
 * memory. loaded means the end of the file is in memory.
 */
public final class TextViewer extends ViewerBase {
    /**
     * Pixel offset inside the top line during pixel auto-scroll; paint starts drawing this many
     * pixels higher, and each line or page step resets it to 0.
     */
    private int scrollPixels = 0;
    /**
     * Font height plus Settings.linePadding, set by updateLayout; converts between a line index
     * and topLineY in every scroll method.
     */
    private int lineHeight = 0;
    
    // 0: stopped, 1: by pixel, 2: by line, 3: by page
    private int scrollMode = 0;
    /**
     * Ticks left before the next auto-scroll step; updateStatus counts it down and reloads it from
     * Settings.pixelScroll, lineScroll or pageScroll, so a larger setting means slower scrolling.
     */
    private int scrollCountdown = 30;
    /**
     * Set when a half-page turn has moved only half of its step; updateStatus completes it through
     * finishHalfScroll on the next tick while scrollMode is 0.
     */
    private boolean halfScrollPending = false;
    /**
     * Set when a forward scroll reaches the end of a fully loaded file; the next forward step then
     * opens the file picker instead of scrolling. Any backward step, open and seekTo clear it.
     */
    private boolean atEndOfText = false;
    
    /**
     * Font submenu labels; handleCommand maps index i of this list to Settings.fontSize i + 1.
     */
    public Vector fontNames = new Vector();
    /**
     * Query of the last finished search; a search for the same text again starts one byte later so
     * it does not stop on the same hit.
     */
    private String searchText = "";
    /**
     * Non-null only while an .html or .htm file is open; it sends reflow down the whole-file path
     * and makes addBookmark and onKey7 return at once.
     */
    private UmdHtmlFilter htmlDecoder = null;
    /**
     * Divisor for getProgressPercent: the file size for plain text, the length after tag stripping
     * for HTML.
     */
    private long fileSize = -1;
    /**
     * Pixel y of the top visible line, counted from the first line in items; paint derives cursor
     * from it.
     */
    private int topLineY = 0;
    /**
     * Kept as a field so handleCommand can switch its label between Enable and Disable without
     * rebuilding the menu.
     */
    public MenuItem flashBacklightItem = new MenuItem(Strings.get("Flash BackLight"));
    /**
     * seekTo stores its arguments here because its anonymous thread reads them after seekTo has
     * returned.
     */
    public int seekPosition;
    public boolean seekForward;
    /**
     * Arguments of searchText, stored for the search thread in the same way.
     */
    private String searchQuery;
    private boolean searchFromStart = false;
    private boolean caseSensitive = true;

    /**
     * Builds the popup menu tree, loads the icon, sets the screen metrics and then opens the file;
     * open runs last because reflow needs contentWidth and the font chosen by updateLayout.
     */
    public TextViewer(Book book, String fileName, byte mode) {
        super(book, fileName, mode);

        MenuItem[] colorItems;
        MenuItem[][] submenus;
        MenuItem[] menuItems;

        colorItems = new MenuItem[] {
            new MenuItem(Strings.get("Foreground Color")),
            new MenuItem(Strings.get("Foreground Color2")),
            new MenuItem(Strings.get("Background Color")),
            new MenuItem(Strings.get("Underline Color")),
            new MenuItem(Strings.get("Indicator") + Strings.get("Color"))
        };
        
        // Each profile entry carries the tag "Profile", which handleCommand checks in args[0] to
        // tell profile names from other labels.
        String[] profiles = Settings.profileNames();
        MenuItem[] profileItems = new MenuItem[profiles.length];
        for (int i = 0; i < profileItems.length; i++) {
            profileItems[i] = new MenuItem(profiles[i], "Profile");
        }
       
        
        fontNames.addElement(Strings.get("Small Font"));
        fontNames.addElement(Strings.get("Medium Font"));
        fontNames.addElement(Strings.get("Large Font"));
        
        // Font entries carry the tag "Font" for the same reason as the profile entries.
        MenuItem[] fontItems = new MenuItem[fontNames.size()];
        for (int i = 0; i < fontItems.length; i++) {
            fontItems[i] = new MenuItem((String)fontNames.elementAt(i), "Font");
        }
        
        // The label names the action a click would take, so it reads Disable while flashing is on.
        if (Settings.flashBacklight) {
            flashBacklightItem.label = Strings.get("Flash BackLight")
                    + " - " + Strings.get("Disable");
        } else {
            flashBacklightItem.label = Strings.get("Flash BackLight")
                    + " - " + Strings.get("Enable");
        }
        
        // Row order matters: menuItems below picks rows by index, with 0 for scrolling, 1 for
        // bookmarks, 2 for jump and search and 3 for settings.
        submenus = new MenuItem[][] {          
            {new MenuItem(Strings.get("by Pixel")),
            new MenuItem(Strings.get("by Line")),
            new MenuItem(Strings.get("by Page"))},
                                
            {new MenuItem(Strings.get("Add")),
             new MenuItem(Strings.get("Management"))},
                 
            { 
                new MenuItem(Strings.get("Jump")),
                new MenuItem(Strings.get("Search")),
            },
            
            {new MenuItem(Strings.get("Preference"), profileItems),
            new MenuItem(Strings.get("Color"), colorItems),
            new MenuItem(Strings.get("Font"), fontItems),
            flashBacklightItem},
        };
        
        menuItems = new MenuItem[] {
            HomeScreen.openItem,
            new MenuItem(Strings.get("Bookmark"), submenus[1]),
            new MenuItem(Strings.get("Full Screen")),
            new MenuItem(Strings.get("Scroll"), submenus[0]),
            new MenuItem(Strings.get("Edit"), submenus[2]),
            new MenuItem(Strings.get("Others"), submenus[3]),
            HomeScreen.closeItem,

            new MenuItem(Strings.get("Exit"))
        };
        
        PopupMenu menu = new PopupMenu(this, menuItems);  
        setMenu(new Command(Strings.get("Menu"), Command.OK, 1), menu);
        
        // A failed icon load is swallowed; icon keeps whatever value it had.
        try {
            icon = Image.createImage("/res/txt.png");
        } catch (Exception e) {}

        // Fixes width, height, lineHeight, linesPerPage and contentWidth before open lays out any
        // text.
        updateLayout();
        
        this.open(fileName, mode);
    }

    /**
     * Resets the view for fileName and loads its first chunk; mode 0 asks for detection from the
     * first three bytes, any other value forces that encoding.
     */
    public synchronized final void open(String fileName, byte mode) {
        super.open(fileName, mode);

        // The title is the part after the last slash, or the whole name if there is no slash.
        setTitle(fileName.substring(fileName.lastIndexOf('/') + 1));
        
        readOffset = 0;
        
        fileReader = new FileReader(fileName);
        fileSize = fileReader.size;
       
        // HTML files take a separate path in reflow that strips tags and lays out the whole file
        // at once, so nothing below applies to them.
        if (fileName.toLowerCase().endsWith(".html")
                || fileName.toLowerCase().endsWith(".htm")) {
            htmlDecoder = UmdHtmlFilter.getInstance();
            UmdHtmlFilter.resetState();
            this.reflow(false);
            return;
        } else {
            htmlDecoder = null;
        }
        
        // Detection runs unless a bookmark supplies both the offset and the encoding.
        boolean autoDetect = true;
        BookRecord book = BookmarkManager.getInstance().findBookmark(fileName);
        if (book != null) {
            System.out.println("offset = " + book.position);
            System.out.println("encode = " + book.format);
        }
        if (book != null) {
            // A bookmark restores the saved offset and encoding and continues reading from there.
            readOffset = book.position;
            this.mode = book.format;
            autoDetect = false;
            
            // An empty file returns before any read or layout.
            if (fileReader.size < 1) {
                return;
            }
            
            // If the saved offset lies beyond the current file size, the bookmark is ignored and
            // reading restarts at 0 with detection; for example a mark at 9000 in a file now 5000
            // bytes long.
            if (fileReader.size < readOffset) {
                this.mode = 1;
                autoDetect = true;
                readOffset = 0;
            }
            
            // Advances the reader to the bookmark so the next read in reflow starts at readOffset.
            fileReader.skip(readOffset);
        } else {
            // Only files without a bookmark count toward the open statistics.
            Settings.openCount ++;
            Settings.openBytes += fileReader.size;
        }
        
        if (autoDetect) {
            // mode 0 means auto detect
            if (mode == 0 && fileReader.size > 3) {
                // The three bytes read here decide the mode. FF FE, the UTF-16LE byte order mark,
                // gives mode 2 with readOffset 2 and the third byte carried as the first text
                // byte. EF BB BF, the UTF-8 mark, gives mode 3 with readOffset 3 and nothing
                // carried. Anything else gives mode 1 with all three bytes carried from offset 0.
                byte[] line1 = fileReader.readBytes(3);
                try {
                    if (line1[0] == -1 && line1[1] == -2) {
                        this.mode = 2;
                        emptyBytes = new byte[] {line1[2]};
                        readOffset = 2;
                    } else if (line1[0] == -17 && line1[1] == -69 && line1[2] == -65) {
                        this.mode = 3;
                        readOffset = 3;
                    } else {
                        this.mode = 1;
                        emptyBytes = new byte[] {line1[0], line1[1], line1[2]};
                        readOffset = 0;
                    }
                } catch (Exception e) {
                    statusMessage = Strings.get("open file error");
                    loadSucceeded = false;
                    return;
                }
            } else {
                this.mode = mode;
            }
            
            // Files under three bytes, and a detection request that was skipped, fall back to mode
            // 1.
            if (fileReader.size < 3 || this.mode == 0) {
                this.mode = 1;
            }
            
            if (fileReader.size < 1) {
                return;
            }
        }
        
        // 1: ANSI, 2: UTF-16LE, 3: UTF-8
        switch (this.mode) {
        // visible means the chunk starts at the beginning of the text; in modes 2 and 3 an offset
        // inside or just after the byte order mark also counts as the beginning.
        case 1:
            visible = readOffset == 0;
            break;
        case 2:
            visible = readOffset <= 2;
            break;
        case 3:
            visible = readOffset <= 3;
            break;
        }

        // loaded is cleared here and set again by reflow only if its read comes back short.
        loaded = false;
        atEndOfText = false;
        reflow(false);
    }

    /**
     * Adds a mark at the cursor line holding up to two lines of preview text, and moves the
     * record's saved position to that line.
     */
    private void addBookmark() {
        if (!loadSucceeded || fileReader == null) {
            return;
        }
        
        // In HTML mode item offsets point into the stripped text, not into the file, so no
        // bookmark is made.
        if (htmlDecoder != null) {
            return;
        }
        
        BookRecord book = BookmarkManager.getInstance().findBookmark(fileName);
        if (book == null) {
            book = new BookRecord(fileName, fileReader.size, mode);
        }
        
        try {
            // Item offsets are file offsets and buffer starts at items[0].offset, so subtracting
            // firstFrameOffset gives a buffer index; for example a line at 4160 with the first
            // line at 4096 starts at buffer[64].
            int begin = items[cursor].offset;
            int offset = cursor;
            int firstFrameOffset = items[0].offset;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; offset < items.length && i < 2; i++, offset++) {
                LineInfo li = items[offset];
                // Mode 1 lines are decoded from the raw buffer bytes; the other modes use the text
                // already stored in the line.
                if (mode == 1) {
                    byte[] temp = new byte[li.length];
                    System.arraycopy(buffer, li.offset - firstFrameOffset, temp, 0, temp.length);
                    sb.append(TextRenderer.decode(temp));
                } else {
                    sb.append(li.text);
                }
            }
            
            book.addMarkItem(new Mark(0, begin, sb.toString()));
            book.position = items[cursor].offset;
            BookmarkManager.getInstance().addBookmark(book);
            showMessage(Strings.get("Add Bookmark") + Strings.get("Success"));
        } catch (Exception e) {
            showMessage(e.toString());
        }
    }

    /**
     * Closes the reader and, if the file loaded, saves the cursor position through onEnter before
     * the base class releases the rest; onEnter reads only items, not the reader.
     */
    public synchronized final void release() {
        if (fileReader != null) {
            fileReader.close();
        }
        
        if (loadSucceeded) {
            onEnter();
        }
        super.release();
    }

    /**
     * Moves the window to a file position on a new thread. With forward set, the position is first
     * moved on to a character boundary for the current encoding; bookmark jumps pass false because
     * their offsets already start lines.
     */
    private void seekTo(int position, boolean forward) {
        this.seekPosition = position;
        this.seekForward = forward;
        
        new Thread() {
            public void run() {
                if (fileReader == null || !loadSucceeded) {
                    return;
                }
                
                // Carried bytes belong to the old position, so they are dropped before anything is
                // read at the new one.
                fileReader.seek(seekPosition);
                readOffset = seekPosition;
                emptyBytes = new byte[0];
                
                switch (mode) {
                case 1:
                    // A slides two bytes at a time: b1 is the current byte and b2 the next. After
                    // a newline or any plain byte below 127 (other than CR), reading restarts at
                    // b2, so readOffset is moved back one and b2 is carried. High bytes and CR are
                    // passed over. The two tested byte pairs end the scan right after the pair.
                    // The loop stops before the last byte of the file.
                    if (seekForward && seekPosition > 0) {
                        boolean eol = false;
                        boolean skip = false;
                        int b1 = fileReader.readBytes(1)[0] & 0xff;
                        int b2 = fileReader.readBytes(1)[0] & 0xff;
                        readOffset += 2;
                        long length = fileReader.size;
                        while (readOffset < length - 1) {
                            if (b1 == '\n') {
                                readOffset--;
                                emptyBytes = new byte[] {(byte)b2};
                                break;
                            } else if (b1 >= 127 || b1 == '\r') {
                                if (b1 == 0xa1) {
                                    if (b2 != 0xa3) {
                                        b1 = b2;
                                        b2 = fileReader.readBytes(1)[0] & 0xff;
                                        readOffset++;
                                        continue;
                                    } else {
                                        break;
                                    }
                                } else if (b1 == 0xa3) {
                                    if (b2 == 0xa1 || b2 == 0xbf) {
                                        break;
                                    } else {
                                        b1 = b2;
                                        b2 = fileReader.readBytes(1)[0] & 0xff;
                                        readOffset++;
                                        continue;
                                    }
                                } else {
                                    b1 = b2;
                                    b2 = fileReader.readBytes(1)[0] & 0xff;
                                    readOffset++;
                                    continue;
                                }
                            } else {
                                readOffset--;
                                
                                emptyBytes = new byte[] {(byte)b2};
                                break;
                            }
                        }
                    }
                    visible = readOffset == 0;
                    break;
                    
                case 2:
                    // A forward jump skips two bytes and then steps to an even offset, so UTF-16
                    // units line up with the two-byte mark at the file start; for example 1001
                    // becomes 1003 and then 1004.
                    if (seekForward) {
                        readOffset += 2;
                        fileReader.readBytes(2);
                        if (readOffset % 2 == 1) {
                            readOffset++;
                            fileReader.readBytes(1); //odd -> even
                        }
                    }
                    
                    visible = readOffset <= 2;
                    break;
                    
                case 3:
                    if (seekForward) {
                        // Reads up to three bytes. An ASCII byte ends the scan with that byte
                        // consumed. A byte with its top two bits set starts a character, so it is
                        // carried in emptyBytes and readOffset steps back onto it. For example,
                        // with continuation bytes at 1000 and 1001 and a lead byte at 1002,
                        // readOffset ends at 1002.
                        if (seekPosition > 3) {
                            for (int i = 0; i < 3; i++) {
                                //skip up to 3 continuation bytes
                                int frame = fileReader.readBytes(1)[0] & 0xff;
                                readOffset++;
                                
                                // 0xxxxxxx
                                if ((frame & 0x7f) == frame) {
                                    break;
                                }
                                // not 10xxxxxx: start of a character
                                if ((frame & 0xbf) != frame) {
                                    readOffset--;
                                    emptyBytes = new byte[] {(byte)frame};
                                    break;
                                }
                            }
                        } else {
                            // Jumps to offset 3 or below land just past the UTF-8 byte order mark.
                            readOffset = 3; //skip bom
                            fileReader.readBytes(3);
                        }
                    }
                    visible = readOffset <= 3;
                    break;
                }
                
                cursor = 0;

                loaded = false;
                atEndOfText = false;
                reflow(false);
            }
        }.start();
    }

    /**
     * Saves the cursor line's offset as the reading position in this file's bookmark record,
     * creating the record if there is none.
     */
    public final void onEnter() {
        if (!loadSucceeded || fileReader == null) {
            return;
        }
        
        BookRecord book = BookmarkManager.getInstance().findBookmark(fileName);
        if (book == null) {
            book = new BookRecord(fileName, fileReader.size, mode);
        }
        try {
            book.position = items[cursor].offset;
            BookmarkManager.getInstance().addBookmark(book);
        } catch (Exception e) {
            showMessage(e.toString());
        }
    }

    /**
     * Reads bufferSize bytes after the carried emptyBytes and lays them out into items. goUp is
     * true only when called from loadPreviousChunk: the tail of the chunk is then kept whole and
     * only its start is repaired, because it ends where text already seen begins.
     */
    public synchronized final void reflow(boolean goUp) {
        // Bytes carried from the previous call go in front of the new read and are counted in the
        // buffer size.
        int leftBytesCount = 0;
        if (emptyBytes != null) {
            leftBytesCount = emptyBytes.length;
        }
        
        // The font from Settings.fontSize replaces the renderer's current font for layout,
        // matching the one paint sets before drawing.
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
        
        // HTML path: the whole file is read, stripped of tags and laid out in one buffer, so
        // loaded and visible are both set and no chunk movement happens.
        if (htmlDecoder != null) {
            byte[] buf = fileReader.readBytes((int)fileReader.size);
            buf = htmlDecoder.stripHtml(buf); //去除HTML标签
            fileSize = buf.length;
            loaded = true;
            visible = true;
            BookRecord book = BookmarkManager.getInstance().findBookmark(fileName);
            if (book != null) {
                mode = book.format;
            } else {
                Settings.openCount++;
                Settings.openBytes += fileReader.size;
                
                // The byte order mark is looked for in the stripped bytes, since stripping runs
                // before detection.
                if (buf[0] == -1 && buf[1] == -2) {
                    mode = 2;
                } else if (buf[0] == -17 && buf[1] == -69 && buf[2] == -65) {
                    mode = 3;
                } else {
                    mode = 1;
                }
            }
            
            // The mark is left out of buffer and readOffset is set to its length, so line offsets
            // still match positions in the stripped text.
            switch (mode) {
            case 1:
                readOffset = 0;
                buffer = new byte[buf.length];
                System.arraycopy(buf, 0, buffer, 0, buffer.length);
                items = TextLayout.layout(readOffset, buffer, contentWidth, font);
                break;
                
            case 2:
                readOffset = 2;
                buffer = new byte[buf.length - 2];
                
                System.arraycopy(buf, 2, buffer, 0, buffer.length);
                String s = bytesToString(buffer);
                items = TextLayout.layout(readOffset, s, contentWidth, font);
                break;
                
            case 3:
                readOffset = 3;
                buffer = new byte[buf.length - 3];
                System.arraycopy(buf, 3, buffer, 0, buffer.length);
                
                s = decodeUtf8(buffer);
                items = TextLayout.layoutUtf8(readOffset, s, contentWidth, font);
                break;
            }
            
            Settings.refresh();
            
            // The height of the whole layout: lines times (font height + padding).
            totalHeight = items.length * (TextRenderer.getHeight() + Settings.linePadding);
            topLineY = 0;
            this.cursor = 0;
            
            if (book != null) {
                System.out.println(fileSize + "/" + book.position+ "/" + this.lineHeight);
                for (int i = 0; i < items.length; i++) {
                    if (items[i].offset <= book.position && items[i].offset + items[i].length > book.position){
                        topLineY = i * this.lineHeight;
                        this.cursor = i;
                        break;
                    }
                }
            }
            System.out.println("line:" + this.cursor + "/" + topLineY);
            return;
        } 
        
        // A read shorter than bufferSize is taken as the end of the file.
        byte[] buf = fileReader.readBytes(bufferSize);
        if (buf.length != bufferSize) {
            // last chunk of the file: take everything that is left
            loaded = true;
            // At the end of the file nothing is held back: the carry and the whole read form the
            // buffer.
            buffer = new byte[buf.length + leftBytesCount];
            System.arraycopy(emptyBytes, 0, buffer, 0, leftBytesCount);
            System.arraycopy(buf, 0, buffer, leftBytesCount, buf.length);
            emptyBytes = new byte[0];
            
            switch (mode) {
            case 1:
                items = TextLayout.layout(readOffset, buffer, contentWidth, font);
                break;
                
            case 2:
                String s = bytesToString(buffer);
                items = TextLayout.layout(readOffset, s, contentWidth, font);
                break;
                
            case 3:
                s = decodeUtf8(buffer);
                items = TextLayout.layoutUtf8(readOffset, s, contentWidth, font);
                break;
            }
            
            Settings.refresh();
            totalHeight = items.length * (TextRenderer.getHeight() + Settings.linePadding);

            topLineY = 0;
            return;
        }
        loaded = false;
        
        // Number of bytes of this read kept in the buffer; the bytes after it may be a cut-off
        // character and are carried to the next call.
        int left = buf.length;
        switch (mode) {
        case 1:
            //检查是否断字
            if (!goUp) {
                // Walks back from the end over bytes of 127 and above and over CR, stopping at a
                // lower byte, at one of the tested pairs, or when one byte is left. For example, a
                // read ending 'a' E3 C4 keeps up to 'a' and carries the last two bytes.
                if (left > 0) {
                    int b;
                    while (left > 1) {
                        b = buf[left - 1] & 0xff;
                        if (b < 127 && b != '\r') {
                            break;
                        }
                        
                        if (b == 0xa3) {
                            if ((buf[left - 2] & 0xff) == 0xa1) {
                                break;
                            } else {
                                left--;
                                continue;
                            }
                        } else if(b== 0xa1) {
                            if ((buf[left - 2] & 0xff) == 0xa3) {
                                break;
                            } else {
                                left--;
                                continue;
                            }
                        }
                        else if (b == 0xbf) {
                            if ((buf[left - 2] & 0xff) == 0xa3) {
                                break;
                            } else {
                                left --;
                                continue;
                            }
                        } else {
                            left--;
                        }
                    }
                }
            } else {
                // Counts the run of bytes above 127 that starts at index 0; the loop leaves
                // oddHighBytes true only when that run has odd length. Then buf[0] is overwritten
                // with 32 so that the rest of the run pairs up from index 1; for example B0 A1 C4
                // 'x' is a run of three.
                int pos = buf.length;
                boolean oddHighBytes = false;
                
                if (pos > 0) {
                    int key = 0;
                    while (pos > 0) {
                        key = buf[pos - 1];
                        if (key < 0) {
                            oddHighBytes = !oddHighBytes;
                        } else {
                            oddHighBytes = false;
                        }
                        pos--;
                    }
                    if (oddHighBytes) {
                        buf[0] = 32;
                    }
                }
            }
            break;
       
        case 3:
            // Walks back until the tail ends in an ASCII byte or in a complete two- or three-byte
            // sequence, stopping with three bytes left. For example, a read ending 'a' E4 B8 fails
            // both sequence tests twice and keeps up to 'a', carrying E4 B8.
            if (!goUp) {
                if (left > 0) {
                    int b0, b1, b2;
                    while (left > 3) {
                        b0 = buf[left - 1] & 0xff;
                        // 0xxxxxxx
                        if ((b0 & 0x7f) == b0) {
                            break;
                        }
                        
                        b1 = buf[left - 2] & 0xff;
                        b2 = buf[left - 3] & 0xff;
                                
                        // 110xxxxx, // 10xxxxxx
                        boolean is2Bytes = (b1 & 0xdf) == b1 && (b0 & 0xbf) == b0;
                        if (is2Bytes) {
                            break;
                        }
                        
                        // 1110xxxx, // 10xxxxxx, // 10xxxxxx
                        boolean is3Bytes = (b2 & 0xef) == b2 && (b1 & 0xbf) == b1 && (b0 & 0xbf) == b0;
                        if (is3Bytes) {
                            break;
                        }
                        
                        left--;
                    }
                }
            } else {
                //开头的不完整字节替换为0x32
                int b0;
                // At most the first three bytes are changed, and the scan stops at the first ASCII
                // or lead byte.
                for (int i = 0; i < 3 && i < buf.length; i++) {
                    b0 = buf[i] & 0xff;
                    if (((b0 & 0x7f) == b0)) { // 0xxxxxxx
                        break;
                    } else if ((b0 & 0xbf) == b0) { // 10xxxxxx
                        buf[i] = 0x32;
                    } else {
                        break;
                    }
                }
            }
            break;
            
        }
        
        // If nothing is kept, the load is marked failed and paint shows statusMessage in the
        // middle of the screen.
        if (left == 0) {
            loadSucceeded = false;
            statusMessage = Strings.get("decode error");
            return;
        }
        
        // buf here always has bufferSize bytes, because short reads returned above, so b is the
        // held-back tail. For example, with bufferSize 4096, left 4094 and one carried byte,
        // buffer has 4095 bytes and emptyBytes 2.
        buffer = new byte[left + leftBytesCount];
        int b = bufferSize - left;
        System.arraycopy(emptyBytes, 0, buffer, 0, leftBytesCount);
        System.arraycopy(buf, 0, buffer, leftBytesCount, left);
        
        emptyBytes = new byte[b];
        System.arraycopy(buf, left, emptyBytes, 0, b);

        // Layout uses readOffset as the base, so each line offset is a file position; this holds
        // only while readOffset is the file position of the carried bytes.
        switch (mode) {
        case 1:
            items = TextLayout.layout(readOffset, buffer, contentWidth, font);
            break;
            
        case 2:
            String s = bytesToString(buffer);
            items = TextLayout.layout(readOffset, s, contentWidth, font);
            break;
            
        case 3:
            s = decodeUtf8(buffer);
            items = TextLayout.layoutUtf8(readOffset, s, contentWidth, font);
            break;
        }
        
        Settings.refresh();
        totalHeight = items.length * (TextRenderer.getHeight() + Settings.linePadding);

        topLineY = 0;
    }

    /**
     * Moves the window back by up to bufferSize bytes and puts the view one page before the line
     * the caller chose. The caller must first set readOffset to that line's offset.
     */
    private synchronized void loadPreviousChunk() {
        if (visible) {
            cursor = 0;
            return;
        }
        
        // The caller's line offset, kept because readOffset is changed below.
        final int offset = readOffset;
        loaded = false;
        // A step back past offset 0 is clamped to 0, and the text start is then in memory.
        if ((readOffset - bufferSize) <= 0) {
            visible = true;
            readOffset = 0;
        } else {
            readOffset -= bufferSize;
        }
        
        fileReader.seek(readOffset);
        emptyBytes = new byte[0];
        
        switch (mode) {
        case 1:
            break;
            
        // Two bytes are read so that a byte order mark at offset 0 can be skipped; otherwise they
        // stay as carried bytes at the front of the chunk.
        case 2:
            emptyBytes = fileReader.readBytes(2);
            // Ignore BOM
            if (emptyBytes[0] == -1 && emptyBytes[1] == -2) {                  
                emptyBytes = new byte[0];
                readOffset = 2;
            } 
            break;
            
        // Mode 3 does the same with the three-byte UTF-8 mark.
        case 3:
            emptyBytes = fileReader.readBytes(3);
            //skip bom
            if (emptyBytes[0] == -17 && emptyBytes[1] == -69 && emptyBytes[2] == -65) {
                emptyBytes = new byte[0];
                readOffset = 3;
            }
            break;
        }

        // Mode 1 adds no carry, so reflow starts at the raw seek position and repairs a cut-off
        // first character itself.
        reflow(true);

        cursor = 0;
        // Finds the first line at or after the saved offset, or items.length if none is.
        while(cursor < items.length) {
            if (items[cursor].offset < offset) {
                cursor ++;
            } else {
                break;
            }
        }
        
        // Goes back from the first line at or after the old chunk start by one page, so the page
        // ends on the line before it. For example, index 40 with 12 lines per page gives line 28,
        // clamped at 0.
        cursor = cursor - linesPerPage;
        cursor = cursor < 0 ? 0 : cursor;

        // readOffset follows the new top line so a following forward move starts from the line
        // shown.
        readOffset = items[cursor].offset;
        topLineY = cursor * lineHeight;
    }

    private synchronized void shiftBuffer() {
        // With the cursor past the last line, no bytes of buffer are kept and only the old carry
        // moves on.
        if (cursor ==  items.length) {
            readOffset = items[0].offset + buffer.length;
        } else {
            readOffset = items[cursor].offset; 
        }
        
        // Example: a buffer starting at 8192 with 4096 bytes and the cursor line at 11000 keeps
        // its last 1288 bytes starting at index 2808.
        int offset = readOffset - items[0].offset;
        int leftCount = buffer.length - offset;
        byte[] temp2 = new byte[leftCount + emptyBytes.length];
        System.arraycopy(buffer, offset, temp2, 0, leftCount);
        System.arraycopy(emptyBytes, 0, temp2, leftCount, emptyBytes.length);
        
        emptyBytes = new byte[temp2.length];
        System.arraycopy(temp2, 0, emptyBytes, 0, temp2.length);

        Settings.refresh();

        reflow(false);

        // visible is recomputed from the new first line, because shifting never moves the window
        // back to the text start.
        switch (mode) {
        case 1:
            visible = items[0].offset == 0;
            break;
            
        case 2:
            visible = items[0].offset <= 2;
            break;
            
        case 3:
            visible = items[0].offset <= 3;
            break;
        }

        cursor = 0;
        topLineY = 0;
    }

    /**
     * Searches forward on a background thread, reading the file in bufferSize chunks. searchQuery
     * holds the search text. The query is encoded like the file so that bytes can be compared
     * directly. When caseSensitive is false, both sides are folded to lower case.
     */
    private void searchText(String text, boolean fromStart, boolean caseSensitive) {
        if (text == null) {
            return;
        }
        
        // The thread reads these fields, so the call itself returns at once while the busy
        // indicator shows.
        this.searchQuery = text;
        this.searchFromStart = fromStart;
        this.caseSensitive = caseSensitive;
        
        BaseScreen.setBusy(true);
        
        new Thread() {
            public void run() {
                byte[] charArray = new byte[0];
                
                switch (mode) {
                case 1:
                    // The query is turned into the file's bytes: mode 1 through the renderer's
                    // encoder, mode 2 as little-endian units (A, 0x0041, becomes 41 00), mode 3 as
                    // UTF-8.
                    charArray = TextRenderer.encode(searchQuery);
                    break;
                    
                case 2:
                    charArray = new byte[searchQuery.length() * 2];
                    for (int i = 0; i < searchQuery.length(); i++) {
                        char c = searchQuery.charAt(i);
                        charArray[2 * i] = (byte)(c & 0xff);
                        charArray[2 * i + 1] = (byte)(c >> 8);
                    }
                    break;
                    
                case 3:
                    try {
                        charArray = searchQuery.getBytes("UTF-8");
                    } catch (Exception e) {
                        showMessage(e.toString());
                        BaseScreen.setBusy(false);
                        return;
                    }
                    break;
                }
                
                // convert to lower case for search
                if (!caseSensitive) toLowerCase(charArray);
                
                int len = charArray.length;
                // An empty query reports Not Found without moving the view.
                if (len < 1) {
                    showMessage(Strings.get("Not Found"));
                    BaseScreen.setBusy(false);
                    return;
                }
                
                // Offset of the cursor line, restored if nothing is found.
                int keepReadOffset = items[cursor].offset;
                // The view is rebuilt from readOffset after the search, so carried bytes are
                // dropped.
                emptyBytes = new byte[0];           
                
                boolean found = false;
                boolean exhausted = false;
                int searchOffset = 0;
                // Without fromStart the scan begins at readOffset, the start of the current window
                // after a previous search or seek.
                if (searchFromStart) { 
                    readOffset = 0; 
                }
                fileReader.seek(readOffset);
                // After a hit, readOffset is the hit, so searching the same text again must start
                // one byte past it; for example a hit at 5000 makes the next search begin at 5001.
                if (searchText.equals(searchQuery)) {
                    // Avoid repeated finding same result
                    fileReader.readBytes(1);
                    readOffset ++;
                }
                byte[] buffer = fileReader.readBytes(bufferSize);
                if (!caseSensitive) toLowerCase(buffer);
                int cacheSize = buffer.length;
                // Each miss moves searchOffset in the buffer and readOffset in the file forward
                // together by one byte.
                while (!found && !exhausted) {
                    if (matchAt(charArray, buffer, searchOffset)) {
                        found = true;
                        continue;
                    }
                    
                    searchOffset++;
                    readOffset ++;
                    cacheSize--;
                    // When fewer bytes than the query remain, the leftover tail is kept and the
                    // next chunk is appended. This way a match that crosses two chunks is still
                    // found. readOffset always holds the file position of searchOffset.
                    if (cacheSize < len) {
                        byte[] temp = new byte[cacheSize];
                        System.arraycopy(buffer, searchOffset, temp, 0, cacheSize);
                        searchOffset = 0;
                        byte[] next = fileReader.readBytes(bufferSize);
                        if (next != null && next.length != 0) {
                            buffer = new byte[temp.length + next.length];
                            System.arraycopy(temp, 0, buffer, 0, temp.length);
                            System.arraycopy(next, 0, buffer, temp.length, next.length);
                            if (!caseSensitive) toLowerCase(buffer);
                            cacheSize = buffer.length;
                            continue;
                        }
                        exhausted = true;
                    }
                }
    
                // Nothing found: the view is rebuilt at the line that was under the cursor.
                if (!found) {
                    readOffset = keepReadOffset;
                    showMessage(Strings.get("Not Found"));
                }
    
                searchText = searchQuery;
                // The view is rebuilt from readOffset, so a match becomes the first laid-out line.
                visible = readOffset == 0;
                BaseScreen.setBusy(false);
    
                cursor = 0;
                fileReader.seek(readOffset);
                reflow(false);
                // The search thread asks for a repaint itself because the view changed after the
                // command had returned.
                TextViewer.getScreen().requestRepaint();
            }
        }.start();
    }

    /**
     * Returns true when every byte of source equals the bytes of sub starting at offset;
     * searchText refills sub when fewer than source.length bytes remain past its offset.
     */
    private static boolean matchAt(byte[] source, byte[] sub, int offset) {
        for (int i = 0; i < source.length; i ++) {
            if (source[i] != sub[offset + i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Changes only ASCII A to Z (65 to 90) to lower case in place by adding 32; all other bytes,
     * including parts of multi-byte characters, stay as they are, and null is ignored.
     */
    private static void toLowerCase(byte[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] >= 65 && array[i] <= 90) {
                 array[i] += 32;
            }
        }
    }

    /**
     * Sets the font, fills the background, draws lines from the top line downwards, then the
     * progress indicator and the status bar.
     */
    public final synchronized void paint(Graphics g, int x, int y) {
        switch (Settings.fontSize) {
            case 1:
                TextRenderer.setFont(Screen.smallFont);
                break;
            case 2:
                TextRenderer.setFont(Screen.mediumFont);
                break;
            case 3:
                TextRenderer.setFont(Screen.largeFont);
                break;
        }

        
        g.setColor(Settings.backgroundColor);
        // The fill runs from the content top, clamped at 0, to at least the bottom of the canvas.
        // For example, with canvas height 320, top 20 and totalHeight 100, h becomes 80 and then
        // 300.
        int top = posY + topMargin() - y;
        top = top > 0 ? top : 0;
        int h = totalHeight - top;
        h = h > BaseScreen.canvas.getHeight() ? BaseScreen.canvas.getHeight() : h;
        h = h + top < BaseScreen.canvas.getHeight() ? BaseScreen.canvas.getHeight() - top : h;
        g.fillRect(posX - x, top, width, h);
        
        if (!loadSucceeded) {
            int textLeftOffset = (width - TextRenderer.stringWidth(statusMessage)) >> 1;
            int textTopOffset = (height - TextRenderer.getHeight()) >> 1;
            TextRenderer.fillColors(0);
            TextRenderer.drawString(g, statusMessage, textLeftOffset, textTopOffset);
            
            drawStatus(g);
            return;
        }

        // The top line is always derived from the pixel offset, so the scrolling code moves the
        // view by setting topLineY. This relies on updateLayout having set lineHeight.
        cursor = topLineY / lineHeight;
        // firstFrameOffset turns file offsets of lines into buffer indices for mode 1 drawing.
        int l = 0,
            posY = topMargin() - scrollPixels,
            offset = cursor,
            firstFrameOffset = items == null ? 0 : items[0].offset;
        
        
        if (Settings.underline) {
            if (Settings.underlineDotted) {
                g.setStrokeStyle(Graphics.DOTTED);
            } else {
                g.setStrokeStyle(Graphics.SOLID);
            }
            g.setColor(Settings.underlineColor);
        }
        
        // With shadow text, each line is drawn twice in the two foreground colours, the first
        // offset by one pixel. Otherwise row l takes its colour from the gradient and mode 1 lines
        // are drawn from raw buffer bytes.
        while (items != null && offset < items.length) {
            LineInfo line = items[offset];
            if (Settings.shadowText) {
                TextRenderer.fillColors(Settings.foregroundColor2);
                TextRenderer.drawString(g, line.text, contentX + 1, posY + 1);
                TextRenderer.fillColors(Settings.foregroundColor);
                TextRenderer.drawString(g, line.text, contentX, posY);
            } else {
                TextRenderer.fillColors(colors[l % colors.length]);
                if (mode == 1) {
                    byte[] temp = new byte[line.length];
                    System.arraycopy(buffer, line.offset - firstFrameOffset, temp, 0, temp.length);
                    TextRenderer.drawBytes(g, temp, contentX, posY);
                }else {
                    TextRenderer.drawString(g, line.text, contentX, posY);
                }
            }
            posY += lineHeight;
            if (Settings.underline) {
                g.drawLine(contentX, posY - Settings.linePadding + 1, contentWidth, posY - Settings.linePadding + 1);
            }
            
            l++;
            offset++;
            // Without auto-scroll drawing stops after linesPerPage lines; while scrolling it runs
            // until past the content bottom, so a partly shifted line still shows.
            if (scrollMode == 0 && l == linesPerPage
                    || (posY > contentHeight + topMargin())) {
                break;
            }
        }
       
        int percent = getProgressPercent();
        if (items == null || items.length < 1) {
            drawStatus(g);
            return;
        }
        // A cursor outside items skips both the indicator and the status bar.
        if (cursor >= items.length || cursor < 0) {
            return;
        }
        g.setColor(Settings.indicatorColor);
        // 1: top, 2: bottom, 3: left, 4: right
        switch (Settings.indicatorType) {
        case 1:
            g.setStrokeStyle(Graphics.SOLID);
            // Bar length scales with percent; for example width 240 at 50 percent draws to x 119.
            g.drawLine(0, topMargin(), (width - 1) * percent / 100, topMargin());
            break;
        case 2:
            g.setStrokeStyle(Graphics.SOLID);
            g.drawLine(0, topMargin() + contentHeight - 1, (width - 1) * percent / 100, topMargin() + contentHeight - 1);
            break;
        case 3:
            g.setStrokeStyle(Graphics.SOLID);
            g.drawLine(0, topMargin(), 0, topMargin() + contentHeight * percent / 100);
            break;
        case 4:
            g.setStrokeStyle(Graphics.SOLID);
            g.drawLine(width - 1, topMargin(), width - 1, topMargin() + contentHeight * percent / 100);
            break;
        }
        
        drawStatus(g);
    }

    /**
     * Cursor line offset times 100 divided by fileSize; for example offset 51200 in 204800 gives
     * 25. Any exception, such as a missing items array, gives -1.
     */
    public final int getProgressPercent() {
        int result = -1;
        try {
            result = (int)(items[cursor].offset * 100 / fileSize);
        } catch (Exception e) {
            
        }
        return result;
    }

    /**
     * Without auto-scroll this steps back one line; during auto-scroll it raises the tick interval
     * of the active mode, which slows scrolling, and restarts the countdown.
     */
    public final void moveUp() {
        switch (scrollMode) {
        case 0:
            scrollLine(false);
            break;
        case 1:
            Settings.pixelScroll ++;
            scrollCountdown = Settings.pixelScroll;
            break;
        case 2:
            Settings.lineScroll ++;
            scrollCountdown = Settings.lineScroll;
            break;
        case 3:
            Settings.pageScroll ++;
            scrollCountdown = Settings.pageScroll;
            break;
        }
    }

    /**
     * During auto-scroll this shortens the interval, never below 1 tick.
     */
    public final void moveDown() {
        switch (scrollMode) {
        case 0:
            scrollLine(true);
            break;
        case 1:
            Settings.pixelScroll --;
            Settings.pixelScroll = Settings.pixelScroll < 1 ? 1 : Settings.pixelScroll;
            scrollCountdown = Settings.pixelScroll;
            break;
        case 2:
            Settings.lineScroll --;
            Settings.lineScroll = Settings.lineScroll < 1 ? 1 : Settings.lineScroll;
            scrollCountdown = Settings.lineScroll;
            break;
        case 3:
            Settings.pageScroll --;
            Settings.pageScroll = Settings.pageScroll < 1 ? 1 : Settings.pageScroll;
            scrollCountdown = Settings.pageScroll;
            break;
        }
    }

    /**
     * Left and right stop auto-scroll first; only when it is off do they turn pages.
     */
    public final void moveLeft() {
        if (scrollMode != 0) {
            scrollMode = 0;
            return;
        }
        scrollPage(false);
    }

    public final void moveRight() {
        if (scrollMode != 0) {
            scrollMode = 0;
            return;
        }
        scrollPage(true);
    }

    /**
     * Switching full screen changes the margins, so the metrics are computed again.
     */
    public final void toggleNavigation() {
        fullScreen = fullScreenRequested = !fullScreen;
        updateLayout();
    }

    public final void onKey1() {
        addBookmark();
    }

    public final void onKey3() {
        // The same key starts pixel scrolling, or stops any scrolling mode that is running.
        if (scrollMode != 1) {
            scrollMode = 1;
            scrollCountdown = Settings.pixelScroll;
            return;
        }
        scrollMode = 0;
    }

    public final void onKey7() {
        // Jumping works on file percentages, which do not match HTML line offsets, so it is
        // disabled for HTML.
        if (htmlDecoder != null) {
            return;
        }
        
        int position = getProgressPercent();
        // The dialog opens at the current progress percentage.
        ScrollContainer jump = new JumpDialog(this, position);
        BaseScreen.canvas.pushScreen(jump);
        jump.selectItem(1);
    }

    public final void onKey9() {
        SearchPanel dialog = new SearchPanel(this);
        BaseScreen.canvas.pushScreen(dialog);
    }

    public final void onKey0() {
        // 0xFFFFFF - c inverts every RGB channel. For example, 0x336699
        // becomes 0xCC9966. Applying it twice restores the colours.
        Settings.foregroundColor = 0xFFFFFF - Settings.foregroundColor;
        Settings.foregroundColor2 = 0xFFFFFF - Settings.foregroundColor2;
        Settings.backgroundColor = 0xFFFFFF - Settings.backgroundColor;
        Settings.underlineColor = 0xFFFFFF - Settings.underlineColor;
        Settings.indicatorColor = 0xFFFFFF - Settings.indicatorColor;
        
        // colors holds one gradient entry per line, so it is rebuilt after the two foreground
        // colours change.
        colors = gradient(Settings.foregroundColor, Settings.foregroundColor2, this.linesPerPage);
    }
    
    /**
     * Moves one line in either direction. At the edges of the window it shifts forward, stops at
     * the end or start of the text, or loads the previous chunk.
     */
    private void scrollLine(boolean goDown) {
        if (items == null) {
            return;
        }
        scrollPixels = 0;
        
        if (goDown) {
            if (atEndOfText) {
                showFileBrowser();
                return;
            }
            
            cursor ++;
            topLineY = cursor * lineHeight;
            // Fewer than a page of lines left after the cursor. If the whole file is loaded,
            // scrolling stops once fewer than three lines remain: with 50 lines, cursor 48 gives
            // 51 > 50, so it goes back to 47 and the end flag is set. Otherwise the window shifts
            // so the cursor line becomes the first.
            if (cursor + linesPerPage > items.length) {
                if (loaded) {
                    if (cursor + 3 > items.length) {
                        cursor--;
                        cursor = cursor < 0 ? 0 : cursor;
                        atEndOfText = true;
                    }
                    topLineY = cursor * lineHeight;
                } else {
                    if (!loaded) {
                        shiftBuffer();
                    }
                }
            }
        } else {
            atEndOfText = false;
            cursor --;
            topLineY = cursor * lineHeight;
            //Into previous page
            if (cursor < 0) {
                if (visible) {
                    cursor = 0;
                    topLineY = cursor * lineHeight;
                    return;
                }
                // Before the previous chunk is loaded, readOffset is set to a line one page down
                // (clamped to the last line) so loadPreviousChunk can place the view relative to
                // it.
                cursor += linesPerPage;
                cursor = cursor > items.length - 1 ? items.length - 1 : cursor;
                readOffset = items[cursor].offset;
                loadPreviousChunk();
            }
        }
    }
    
    /**
     * Opens the file picker for .txt files on the list in container, with the current file
     * preselected, or -1 if it is not on the list; the choice returns to handleCommand, which
     * opens it.
     */
    private void showFileBrowser() {
        int index = -1;
        for (int i = 0; i < container.size; i++) {
            String item = (String)container.get(i);
            if (item.equals(fileName)) {
                index = i;
                break;
            }
        }
        FilePickerScreen dialog = new FilePickerScreen(this, container, index, new String[] {".txt"});
        BaseScreen.canvas.pushScreen(dialog);
    }

    /**
     * Turns a page forward or back, moving the window or stopping at the text edges in the same
     * way as scrollLine.
     */
    private void scrollPage(boolean goDown) {
        if (items == null) {
            return;
        }
        scrollPixels = 0;
        // The local count is one smaller when reserveLine is set, so the last line of one page is
        // the first of the next.
        int linesPerPage = this.linesPerPage;
        // keep the last line of the previous page visible
        if (Settings.reserveLine) { 
            linesPerPage--;
        }
        
        if (goDown) {
            if (atEndOfText) {
                showFileBrowser();
                return;
            }
            
            cursor += linesPerPage;
            topLineY = cursor * lineHeight;
            
            if (cursor + this.linesPerPage > items.length - 1) {
                if (loaded) {
                    if (cursor > items.length - 1) {
                        cursor -= linesPerPage;
                        cursor = cursor < 0 ? 0 : cursor;
                        topLineY = cursor * lineHeight;
                        atEndOfText = true;
                        return;
                    }
                } else {
                    if (!loaded) {
                        shiftBuffer();
                        return;
                    }
                }
            } else if (Settings.halfPageTurn) {
                cursor -= (linesPerPage >> 1);
                topLineY = cursor * lineHeight;
                halfScrollPending = true;
                return;
            }
        } else {
            atEndOfText = false;
            cursor -= linesPerPage;
            topLineY = cursor * lineHeight;
            //跳到上一页
            if (cursor < 0) {
                if (visible) {
                    cursor = 0;
                    topLineY = 0;
                    return;
                }
                // Before loading the previous chunk, readOffset is set to the line one page down
                // from the new cursor, clamped to the last line, which is where the old top line
                // was.
                cursor += linesPerPage;
                cursor = cursor > items.length - 1 ? items.length - 1 : cursor;
                readOffset = items[cursor].offset;
                loadPreviousChunk();
                return;
            }
        }
    }
    
    /**
     * Works out the screen metrics for the current font, margins and canvas size; lineHeight,
     * linesPerPage and contentWidth all depend on this.
     */
    private void updateLayout() {
        width = BaseScreen.canvas.getWidth();
        height = BaseScreen.canvas.getHeight();
        
        switch (Settings.fontSize) {
            case 1:
                TextRenderer.setFont(Screen.smallFont);
                break;
            case 2:
                TextRenderer.setFont(Screen.mediumFont);
                break;
            case 3:
                TextRenderer.setFont(Screen.largeFont);
                break;
        }
        
        contentHeight = height - bottomMargin() - topMargin();
        lineHeight = TextRenderer.getHeight() + Settings.linePadding;
        
        int h = contentHeight - TextRenderer.getHeight();
        
        linesPerPage = 1;
        while (h > TextRenderer.getHeight()) {
            int lh = h - TextRenderer.getHeight();
            h = lh - Settings.linePadding;
            linesPerPage ++;
        }
        
        // The first line needs only the font height and each later line a full lineHeight. For
        // example, content 300 high with a 16-pixel font and 4 of padding gives 284 / 20 + 1 = 15
        // lines.
        linesPerPage = (contentHeight - TextRenderer.getHeight()) / (lineHeight) + 1;
        
        // One colour per visible line, shading from the first foreground colour to the second.
        colors = gradient(Settings.foregroundColor, Settings.foregroundColor2, linesPerPage);
        contentWidth = BaseScreen.canvas.getWidth() - margins[0] - margins[1];
    }

    /**
     * Completes a half-page turn by moving forward half of linesPerPage and repainting every
     * screen.
     */
    private void finishHalfScroll() {
        halfScrollPending = false;
        scrollPixels = 0;
        cursor += (linesPerPage >> 1);
        topLineY = cursor * lineHeight;
        BaseScreen.repaintAll();
    }

    /**
     * Handles menu picks by comparing labels with their localized text, and results from child
     * screens by the type of the screen that sent them.
     */
    public final void handleCommand(Screen screen, Command c, Object[] args) {
        String label = c.getLabel();
        if (screen instanceof PopupMenu) {
            if (label.equals(Strings.get("by Pixel"))) {
                scrollMode = 1;
                scrollCountdown = Settings.pixelScroll;
                return;
            } else if (label.equals(Strings.get("by Line"))) {
                scrollMode = 2;
                scrollCountdown = Settings.lineScroll;
                return;
            } else if (label.equals(Strings.get("by Page"))) {
                scrollMode = 3;
                scrollCountdown = Settings.pageScroll;
                return;
            } else if (label.equals(Strings.get("Full Screen"))) {
                fullScreen = fullScreenRequested = !fullScreen;
                updateLayout();
                return;
            } else if (label.equals(Strings.get("Add"))) {
                onKey1();
                return;
            } else if (label.equals(Strings.get("Management"))) {
                BaseScreen.canvas.pushScreen(new BookmarkScreen(this, this.fileName));
                return;
            } else if (label.equals(Strings.get("Close"))) {
                this.release();
                BaseScreen.canvas.showScreen(new HomeScreen());
                return;
            } else if (label.equals(Strings.get("Auto Analysis"))) {
                this.showMessage(Strings.get("Auto Analysis"));
                return;
            } else if (label.equals(Strings.get("Jump"))) {
                this.onKey7();
                return;
            } else if (label.equals(Strings.get("Search"))) {
                this.onKey9();
                return;
            } else if (label.equals(Strings.get("Open"))) {
                BaseScreen.canvas.pushScreen(new FileBrowser(null, this));
                return;
            } else if (label.equals(Strings.get("Foreground Color"))) {
                BaseScreen.canvas.pushScreen(new ColorPicker(this, 0));
                return;
            } else if (label.equals(Strings.get("Foreground Color2"))) {
                BaseScreen.canvas.pushScreen(new ColorPicker(this, 1));
                return;
            } else if (label.equals(Strings.get("Background Color"))) {
                BaseScreen.canvas.pushScreen(new ColorPicker(this, 2));
                return;
            } else if (label.equals(Strings.get("Underline Color"))) {
                BaseScreen.canvas.pushScreen(new ColorPicker(this, 3));
                return;
            } else if (label.equals(Strings.get("Indicator") + Strings.get("Color"))) {
                BaseScreen.canvas.pushScreen(new ColorPicker(this, 4));
                return;
            } else if (label.equals(Strings.get("Flash BackLight") + " - " + Strings.get("Enable"))) {
                Settings.flashBacklight = true;
                flashBacklightItem.label = Strings.get("Flash BackLight")
                        + " - " + Strings.get("Disable");
                return;
            } else if (label.equals(Strings.get("Flash BackLight") + " - " + Strings.get("Disable"))) {
                Settings.flashBacklight = false;
                flashBacklightItem.label = Strings.get("Flash BackLight")
                        + " - " + Strings.get("Enable");
                return;
            } else if (label.equals("0")) {
                if (Settings.rotation != 0) {
                    Settings.rotation = 0;
                    updateLayout();
                    layout();
                    int offset = 0;
                    if (items != null && items.length > cursor)
                        offset = items[cursor].offset;
                    retypesetAt(offset);
                    BaseScreen.repaintAll();
                    return;
                }
            } else if (label.equals("90")) {
                if (Settings.rotation != 1) {
                    Settings.rotation = 1;
                    updateLayout();
                    layout();
                    int offset = 0;
                    if (items != null && items.length > cursor)
                        offset = items[cursor].offset;
                    retypesetAt(offset);
                    BaseScreen.repaintAll();
                    return;
                }
            } else if (label.equals("180")) {
                if (Settings.rotation != 2) {
                    Settings.rotation = 2;
                    updateLayout();
                    layout();
                    int offset = 0;
                    if (items != null && items.length > cursor)
                        offset = items[cursor].offset;
                    retypesetAt(offset);
                    BaseScreen.repaintAll();
                    return;
                }
            } else if (label.equals("270")) {
                if (Settings.rotation != 3) {
                    Settings.rotation = 3;
                    updateLayout();
                    layout();
                    int offset = 0;
                    if (items != null && items.length > cursor)
                        offset = items[cursor].offset;
                    retypesetAt(offset);
                    BaseScreen.repaintAll();
                    return;
                }
            } else if (label.equals(Strings.get("Exit"))) {
                this.release();
                BaseScreen.canvas.shutdown();
                Anyview.exit();
                return;
            } else if (args != null && args.length > 0 && "Font".equals(args[0])) {
                // The label's position in fontNames gives the size setting; the cursor offset is
                // read before updateLayout changes lineHeight.
                int fontName = -1;
                for(int i = 0; i < fontNames.size(); i++) {
                    String item = (String)fontNames.elementAt(i);
                    if (item.equals(label)) {
                        fontName = i;
                        break;
                    }
                }
                if (fontName > -1) {
                    Settings.fontSize = (byte)(fontName + 1);
                    Settings.fontName = "";
                    int offset = 0;
                    if (items != null && items.length > cursor) {
                        offset = items[cursor].offset;
                    }
                    updateLayout();
                    retypesetAt(offset);
                    BaseScreen.repaintAll();
                    return;
                }
            } else if (args != null && args.length > 0 && "Profile".equals(args[0])) {
                // Selects the profile named by the entry, as the profile list does, and lays the
                // text out again at the same place.
                String[] names = Settings.profileNames();
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(label)) {
                        // The offset is taken before the profile switch, so the layout for the new
                        // profile opens at the same text.
                        int offset = items != null && items.length > cursor ? items[cursor].offset : 0;
                        Settings.selectProfile(i);
                        Colors.complexStyle = Settings.complexStyle;
                        Colors.setTheme(Settings.theme);
                        updateLayout();
                        retypesetAt(offset);
                        BaseScreen.repaintAll();
                        return;
                    }
                }
            }
        } else {
            if (screen instanceof BookmarkScreen) {
                // The bookmark screen returns the saved offset as the label text.
                this.seekTo(Integer.parseInt(label), false);
                return;
            } else if (screen instanceof JumpDialog) {
                if (fileReader == null || !loadSucceeded) {
                    return;
                }
                BaseScreen.setBusy(true);
                int percent = Integer.parseInt(label);
                // Percent is capped at 99 and turned into a byte position; for example 50 in a
                // 1000000-byte file seeks to 500000.
                percent = percent > 99 ? 99 : percent;
                this.seekTo((int)(fileReader.size * percent / 100), true);
                
                BaseScreen.setBusy(false);
                return;
            } else if (screen instanceof SearchPanel) {
                if (fileReader == null || !loadSucceeded) {
                    return;
                }
                // The search panel sends the query, the from-start flag and the case flag, in that
                // order.
                this.searchText((String)args[0], ((Boolean)args[1]).booleanValue(), ((Boolean)args[2]).booleanValue());
                return;
            } else if (screen instanceof ColorPicker) {
                if (args != null && args.length > 0) {
                    // args holds the picked colour and the slot number given to ColorPicker by the
                    // menu handlers above.
                    int value = ((Integer)args[0]).intValue();
                    int index = ((Integer)args[1]).intValue();
                    switch (index) {
                    case 0:
                        Settings.foregroundColor =  value;
                        colors = gradient(Settings.foregroundColor, Settings.foregroundColor2, this.linesPerPage);
                        break;
                    case 1:
                        Settings.foregroundColor2 =  value;
                        colors = gradient(Settings.foregroundColor, Settings.foregroundColor2, this.linesPerPage);
                        break;
                    case 2:
                        Settings.backgroundColor = value;
                        break;
                    case 3:
                        Settings.underlineColor = value;
                        break;
                    case 4:
                        Settings.indicatorColor = value;
                        break;
                    }
                    BaseScreen.canvas.requestRepaint();
                    return;
                }
            } else if (screen instanceof FilePickerScreen) {
                // release saves the current file's position before the picked file is opened with
                // detection.
                this.release();
                this.open((String)args[0], (byte) 0);
            }
        }
    }

    /**
     * Lays out the current buffer again after a width or font change and moves the view to the
     * line that contains startOffset. Setting topLineY is enough because paint derives the
     * cursor from it.
     */
    private synchronized void retypesetAt(int startOffset) {
        // The busy indicator shows while layout runs, and any auto-scroll stops.
        BaseScreen.setBusy(true);
        
        scrollMode = 0;
        Font font = TextRenderer.getFont();
        
        switch (mode) {
        case 1:
            // The layout base is readOffset, the base used by the last reflow of this buffer, so
            // line offsets stay file positions.
            items = TextLayout.layout(readOffset, buffer, contentWidth, font);
            break;
            
        case 2:
            String s = TextViewer.bytesToString(buffer);
            items = TextLayout.layout(readOffset, s, contentWidth, font);
            break;
            
        case 3:
            s = TextViewer.decodeUtf8(buffer);
            items = TextLayout.layoutUtf8(readOffset, s, contentWidth, font);
            break;
        }

        Settings.refresh();
        System.out.println("retypeset: currentOffset = " + readOffset);
        cursor = 0;
        // If no line contains startOffset, the view keeps the old topLineY with cursor 0.
        for(int i = 0; i < items.length; i++) {
            if (items[i].offset <= startOffset && items[i].offset + items[i].length > startOffset) {
                cursor = i;
                topLineY = i * lineHeight;
                break;
            }
        }
        
        if (cursor + linesPerPage > items.length) {
            if (!loaded) {
                System.out.println("读下一屏");
                shiftBuffer();
            }
        }
        System.out.println("after retypeset: currentLine = " + cursor);
        
        BaseScreen.setBusy(false);
    }
    
    /**
     * Runs once per timer tick: counts down the active auto-scroll interval and scrolls one pixel,
     * line or page when it runs out. A true result asks for a repaint.
     */
    public final boolean updateStatus() {
        boolean needRepaint = super.updateStatus();
        switch (scrollMode) {
        case 1:
            scrollCountdown--;
            if (scrollCountdown > 0) {
                return needRepaint;
            }
            scrollCountdown = Settings.pixelScroll;
            // After lineHeight pixels have passed, scrollLine moves one line down and resets
            // scrollPixels to 0.
            scrollPixels ++;
            if (scrollPixels > lineHeight) {
                scrollLine(true);
            }
            return true;
        case 2:
            scrollCountdown--;
            if (scrollCountdown > 0) {
                return needRepaint;
            }
            scrollCountdown = Settings.lineScroll;
            scrollLine(true);
            return true;
        case 3:
            scrollCountdown--;
            if (scrollCountdown > 0) {
                return needRepaint;
            }
            scrollCountdown = Settings.pageScroll;
            scrollPage(true);
            scrollMode = 3;
            break;
        case 0:
            // A pending half-page turn is completed only while auto-scroll is off.
            if (Settings.halfPageTurn && halfScrollPending) {
                finishHalfScroll();
            }
            return needRepaint;
        }
        
        return true;
        
    }

    /**
     * Always returns false, whatever the direction.
     */
    public final boolean handleKey(int direction) {
        return false;
    }

    /**
     * The search thread uses this to reach the shared canvas and request a repaint.
     */
    public static ReaderCanvas getScreen() {
        return BaseScreen.canvas;
    }
}
