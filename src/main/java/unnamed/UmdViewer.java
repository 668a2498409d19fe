/*
 * Displays the image pages of a UMD book file one at a time. open checks for a locked bookmark, a
 * minimum size and a fixed signature, then walks the header frames. In that walk 0x23 frames carry
 * metadata for handleHeader, and 0x24 blocks are skipped until one has an id that matches none of
 * the ids recorded by frames 0x81 to 0x84. readPage then reads forward to the next data block,
 * returns its bytes as the page, and records the block's file offset under pageIndex, so the back
 * keys can seek to it and read it again. Each decoded page is optionally scaled to the screen and
 * centred. The menu can open another file, close, save the raw page bytes to a file, or toggle
 * scaling, and updateStatus turns pages automatically.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UMD图书文件查看器
 */
public final class UmdViewer extends ViewerBase
{
	/**
	 * Maps a page number to the file offset of the 0x24 marker that starts that page's block;
	 * entries are added only as pages are read forward.
	 */
	private Hashtable pageOffsets  = new Hashtable ();
	
	private Image pageImage = null;
	
	/**
	 * One above the number of the last page read; it starts at 1, so the first readPage stores
	 * page 1 and leaves it at 2.
	 */
	private short pageIndex = 1;
	private int imageX = 0;
	private int imageY = 0;
	
	public MenuItem extractItem = new MenuItem(Strings.get("Extract"));
	
	public UmdViewer (Book parentScreen, String fullName, byte type)
	{
		super(parentScreen, fullName, type);
		
		MenuItem[] umdItems = new MenuItem[] { new MenuItem(Strings.get("Open")), extractItem, HomeScreen.fitScreenItem, new MenuItem(Strings.get("Close")) };
		PopupMenu umdMenu = new PopupMenu(this, umdItems);
		
		setMenu(new Command(Strings.get("Menu"), Command.OK, 1), umdMenu);
		
		// The title is the text after the last '/', e.g. "/books/a.umd" gives "a.umd".
		String fileShortName = fullName.substring(fullName.lastIndexOf('/') + 1);
		setTitle (fileShortName);
		
		try
		{
			icon = Image.createImage("/res/umd.png");
		}
		catch (Exception error)
		{
		}
		
		this.fullScreen = false;
		this.fullScreenRequested = false;
		
		// Size is set before open so the first page can be scaled and centred against the screen.
		updateLayout ();
		
		open (fullName, type);
	}
	
	private void updateLayout ()
	{
		this.width = BaseScreen.canvas.getWidth();
		this.height = BaseScreen.canvas.getHeight();
		this.viewHeight = this.height - super.bottomMargin() - super.topMargin();
	}
	
	public synchronized void open (String fullName, byte type)
	{
		super.open (fullName, type);
		
		// Static, so it is shared by all viewers; it is used as the name prefix of extracted page
		// files.
		fileTimestamp = "" + System.currentTimeMillis();
		
		// A bookmark marked locked with a non-empty title makes the viewer refuse the file before
		// any header is read.
		BookRecord record = BookmarkManager.getInstance().findBookmark(fullName);
		fileReader = new FileReader(fullName);
		
		// 如果是已加密文件，暂时不能处理
		if ((record != null) && record.locked && !"".equals(record.title))
		{
			loadSucceeded = false;
			statusMessage = "无法打开带有密码保护的文件！";
			return;
		}
		
		if (fileReader.size < 1024)
		{
			loadSucceeded = false;
			statusMessage ="不可识别的UMD格式！";
			return;
		}
		
		int bookPropertySize = 2;
		
		// header
		buffer = fileReader.readBytes(10);
		
		// The first four bytes must match the fixed UMD signature.
		if ((buffer[0] != (byte)0x89) || (buffer[1] != (byte)0x9b) || (buffer[2] != (byte)0x9a) || (buffer[3] != (byte)0xde))
		{
			loadSucceeded = false;
			statusMessage = "不可识别的UMD格式！";
			return;
		}
		
		if ((buffer[8] != 0x08) && (buffer[9] != 0x01))
		{
			loadSucceeded = false;
			statusMessage = "不支持的UMD格式！";
			return;
		}
		
		// Skips two more bytes after the ten-byte header before the first frame.
		fileReader.readBytes(bookPropertySize);
		
		// 读取文件头数据：0x23 为头部帧，0x24 为数据块，
		// 数据块编号不在头部记录中时停止
		int frameId = 0;
		int headerValueSize = 0;
		byte[] frameBytes;
		while(true)
		{
			frameBytes = fileReader.readBytes(1);
			if (frameBytes[0] == 0x23)
			{
				frameId = fileReader.readBytes(1)[0] & 0xFF;
				fileReader.readBytes(2);
				// The length byte counts the five bytes already read (marker, id, two skipped
				// bytes, length), so a length of 9 leaves 4 payload bytes; a size below zero or
				// past the end of the file stops the scan.
				headerValueSize = (fileReader.readBytes(1)[0] & 0xFF) - 5;
				if ((headerValueSize < 0) || (headerValueSize > fileReader.size - fileReader.position))
				{
					break;
				}
				buffer = fileReader.readBytes(headerValueSize);
				handleHeader(frameId, buffer);
			}
			else if (frameBytes[0] == 0x24)
			{
				byte[] lengthBytes = fileReader.readBytes(4);
				// Block id and length are little-endian: bytes 10 00 00 00 give 16.
				int blockId = ((lengthBytes[3] & 0xFF) << 24) | ((lengthBytes[2] & 0xFF) << 16) | ((lengthBytes[1] & 0xFF) << 8) | (lengthBytes[0] & 0xFF);
				
				frameBytes = fileReader.readBytes(4);
				int dwOffset = ((frameBytes[3] & 0xFF) << 24) | ((frameBytes[2] & 0xFF) << 16) | ((frameBytes[1] & 0xFF) << 8) | (frameBytes[0] & 0xFF);
				
				// The length includes the marker, the id and the length field, 9 bytes in all, so
				// a length of 16 leaves 7 data bytes.
				headerValueSize = dwOffset - 9;
				if ((headerValueSize < 0) || (headerValueSize > fileReader.size - fileReader.position))
				{
					break;
				}
				fileReader.readBytes(headerValueSize);
				
				// The header scan ends after the first block whose id is none of the recorded ids;
				// that block has already been consumed.
				if (!isPageMatch(blockId))
				{
					break;
				}
			}
			else
			{
				break;
			}
		}
		
		// Reads one page, because pageIndex starts at 1; frameBytes ends up null if no further
		// data block is found.
		while(pageIndex < 2)
		{
			frameBytes = readPage();
			if (frameBytes == null)
			{
				break;
			}
		}
		
		if (frameBytes != null)
		{
			try
			{
				pageImage = Image.createImage (frameBytes, 0, frameBytes.length);
				
				// scaled is static, so the choice carries over to every viewer opened later.
				if (scaled && (pageImage != null))
				{
					pageImage = CharConverter.scaleImage(pageImage, this.width, this.height);
				}
				
				// Centres the page; an image larger than the screen gets negative coordinates and
				// is clipped on both sides.
				imageX = (width - pageImage.getWidth()) >> 1;
				imageY = (height - pageImage.getHeight()) >> 1;
			}
			catch (Exception error)
			{
				loadSucceeded = false;
				statusMessage = error.toString();
			}
		}
	}
	
	private synchronized byte[] readPage ()
	{
		while(fileReader.position < fileReader.size - 1)
		{
			// Offset of the frame about to be read, kept so the start of a data block can be
			// recorded below.
			readOffset = fileReader.position;
			
			byte[] frameIdBytes = fileReader.readBytes(1);
			if (frameIdBytes[0] == 0x23)
			{
				int frameId = fileReader.readBytes(1)[0] & 0xFF;
				fileReader.readBytes(2);
				int dataSize = (fileReader.readBytes(1)[0] & 0xFF) - 5;
				if ((dataSize < 0) || (dataSize > fileReader.size - fileReader.position))
				{
					break;
				}
				// buffer keeps the shown page for Extract; frame data does not replace it
				handleHeader(frameId, fileReader.readBytes(dataSize));
			}
			else if (frameIdBytes[0] == 0x24)
			{
				fileReader.readBytes(4);
				byte[] lengthValues = fileReader.readBytes(4);
				int dwOffset = ((lengthValues[3] & 0xFF) << 24) | ((lengthValues[2] & 0xFF) << 16) | ((lengthValues[1] & 0xFF) << 8) | (lengthValues[0] & 0xFF);
				int j = dwOffset - 9;
				if ((j < 0) || (j > fileReader.size - fileReader.position))
				{
					break;
				}
				buffer = fileReader.readBytes(j);
				
				// Stores the start of this block under its page number, then advances; after page
				// 3 is read, pageIndex is 4.
				pageOffsets.put(new Integer(pageIndex), new Integer(readOffset));
				
				pageIndex++;
				return buffer;
			}
			else
			{
				break;
			}
		}
		return null;
	}
	
	public final void paint (Graphics g, int offsetX, int offsetY)
	{
		g.setClip(this.posX, this.posY, this.width, this.height);
		g.setColor(Settings.backgroundColor);
		g.fillRect(this.posX, this.posY, this.width, this.height);
		
		if (!loadSucceeded)
		{
			int x = (width - TextRenderer.stringWidth(statusMessage)) >> 1;
			int y = (posY + height - TextRenderer.getHeight()) >> 1;
			
			TextRenderer.fillColors(0);
			TextRenderer.drawString (g, statusMessage, x, y);
			drawStatus(g);
			return;
		}
		
		if (pageImage != null)
		{
			g.drawImage (pageImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
			
			String txt = null;
			// loaded comes from the base class; while it is false the label shows pageIndex - 1,
			// the page on screen.
			if (loaded)
			{
				txt = "[end]";
			}
			else
			{
				txt = "[" + (pageIndex - 1) + "]";
			}
			
			int frameWidth = TextRenderer.stringWidth(txt);
			int frameHeight = TextRenderer.getHeight();
			
			TextRenderer.saveColors ();
			// Without shadow, the text gets a vertical gradient over its height; with shadow, the
			// first colour is drawn, then the second on top, shifted one pixel up and left.
			if (!Settings.shadowText)
			{
				TextRenderer.setGradient(Settings.foregroundColor, Settings.foregroundColor2, frameHeight);
				TextRenderer.drawString(g, txt, width - frameWidth, height - frameHeight - bottomMargin());
			}
			else
			{
				int textLeft = width - frameWidth;
				int textTop = height - frameHeight - bottomMargin();
				
				TextRenderer.fillColors(Settings.foregroundColor);
				TextRenderer.drawString(g, txt, textLeft, textTop);
				
				TextRenderer.fillColors(Settings.foregroundColor2);
				TextRenderer.drawString(g, txt, textLeft - 1, textTop - 1);
			}
			TextRenderer.restoreColors ();
		}
		
		drawOverlay(g);
	}
	
	public final synchronized void release ()
	{
		if (fileReader != null)
		{
			fileReader.close();
		}
		
		if (loadSucceeded)
		{
			onEnter();
		}
		
		super.release ();
	}
	
	public final void onEnter () {}
	
	public final void moveDown ()
	{
		byte[] pageData = readPage();
		
		if (pageData != null)
		{
			try
			{
				pageImage = Image.createImage (pageData, 0, pageData.length);
				
				if (scaled && (pageImage != null))
				{
					pageImage = CharConverter.scaleImage(pageImage, this.width, this.height);
				}
				
				imageX = (width - pageImage.getWidth()) >> 1;
				imageY = (height - pageImage.getHeight()) >> 1;
			}
			catch(Exception error)
			{
				showMessage(error.toString());
			}
		}
	}
	
	public final void toggleNavigation ()
	{
		this.fullScreenRequested = !this.fullScreen;
		this.fullScreen = this.fullScreenRequested;
		updateLayout();
	}
	
	public final void moveLeft ()
	{
		// Moves back two because pageIndex is one past the shown page: on page 3 (pageIndex 4) it
		// seeks page 2's offset, and readPage leaves pageIndex at 3.
		this.pageIndex -= 2;
		if(this.pageIndex > 0)
		{
			fileReader.seek(((Integer)pageOffsets.get(new Integer(pageIndex))).intValue());
			byte[] pageData = readPage();
			
			if (pageData != null)
			{
				try
				{
					
					pageImage = Image.createImage (pageData, 0, pageData.length);
					
					if (scaled && (pageImage != null))
					{
						pageImage = CharConverter.scaleImage(pageImage, this.width, this.height);
					}
					
					imageX = (width - pageImage.getWidth()) >> 1;
					imageY = (height - pageImage.getHeight()) >> 1;
				}
				catch(Exception error)
				{
				}
			}
		}
		else
		{
			// On page 1 the index drops to 0 and is put back to 2, leaving the image and the file
			// position as they were.
			pageIndex = 2;
		}
	}
	
	/**
	 * Reads the next block from the current file position; at the end of the file readPage returns
	 * null and the page stays. Decode errors are ignored here, while moveDown shows them.
	 */
	public final void moveRight ()
	{
		byte[] pageData = readPage();
		
		if (pageData != null)
		{
			try
			{
				pageImage = Image.createImage (pageData, 0, pageData.length);
				
				if (scaled && (pageImage != null))
				{
					pageImage = CharConverter.scaleImage(pageImage, this.width, this.height);
				}
				
				imageX = (width - pageImage.getWidth()) >> 1;
				imageY = (height - pageImage.getHeight()) >> 1;
			}
			catch(Exception error)
			{
			}
		}
	}
	
	/**
	 * Same steps as moveLeft: seek to the previous page's stored offset and read it again.
	 */
	public final void moveUp ()
	{
		this.pageIndex -= 2;
		if(this.pageIndex > 0)
		{
			fileReader.seek(((Integer)pageOffsets.get(new Integer(pageIndex))).intValue());
			byte[] pageData = readPage();
			
			if (pageData != null)
			{
				try
				{
					pageImage = Image.createImage (pageData, 0, pageData.length);
					
					if (scaled && (pageImage != null))
					{
						pageImage = CharConverter.scaleImage(pageImage, this.width, this.height);
					}
					
					imageX = (width - pageImage.getWidth()) >> 1;
					imageY = (height - pageImage.getHeight()) >> 1;
				}
				catch(Exception error)
				{
				}
			}
		}
		else
		{
			pageIndex = 2;
		}
	}
	
	public final void onKey1 ()
	{
		this.scaled = !this.scaled;
		if (scaled)
		{
			// Turning scaling on rescales the image in memory and redraws, without reading the
			// file.
			if (scaled && (pageImage != null))
			{
				pageImage = CharConverter.scaleImage(pageImage, this.width, this.height);
				imageX = (width - pageImage.getWidth()) >> 1;
				imageY = (height - pageImage.getHeight()) >> 1;
			}
			BaseScreen.redraw();
			return;
		}
		// Turning scaling off reads the shown page again to get the unscaled image: on page 3
		// (pageIndex 4) it seeks entry 3 and readPage brings pageIndex back to 4.
		--this.pageIndex;
		if(this.pageIndex > 0)
		{
			fileReader.seek(((Integer)pageOffsets.get(new Integer(pageIndex))).intValue());
			byte[] pageData = readPage();
			
			if (pageData != null)
			{
				try
				{
					pageImage = Image.createImage (pageData, 0, pageData.length);
					
					if (scaled && (pageImage != null))
					{
						pageImage = CharConverter.scaleImage(pageImage, this.width, this.height);
					}
					
					imageX = (width - pageImage.getWidth()) >> 1;
					imageY = (height - pageImage.getHeight()) >> 1;
				}
				catch(Exception error)
				{
				}
			}
		}
		else
		{
			pageIndex = 2;
		}
	}
	
	// 自动翻页
	private boolean autoTurning = false;
	
	/**
	 * Counts updateStatus calls left until the next automatic page turn.
	 */
	private int autoTurnCounter = Settings.autoTurnDelay;
	
	public final void onKey3 ()
	{
		autoTurning = !autoTurning;
		// Each toggle also restarts the countdown.
		autoTurnCounter = Settings.autoTurnDelay;
	}
	
	public static boolean scaled = false;
	
	private static String fileTimestamp = "";
	
	public final void handleCommand (Screen menu, Command cmd, Object[] params)
	{
		String label = cmd.getLabel();
		
		// Acts only on commands from the popup menu; commands from any other screen are ignored.
		if (menu instanceof PopupMenu)
		{
			// open
			if (label.equals(Strings.get("Open")))
			{
				BaseScreen.canvas.pushScreen(new FileBrowser(null, this));
			}
			
			// close
			else if (label.equals(Strings.get("Close")))
			{
				release ();
				BaseScreen.canvas.showScreen(new HomeScreen());
			}
			
			// extract
			else if (label.equals(extractItem.label))
			{
				// buffer holds the bytes of the last page read, and these bytes are written to the
				// file unchanged.
				if (buffer == null)
				{
					return;
				}
				
				int[] fmt = new int[3];
				
				try
				{
					CharConverter.parseHeader (buffer, fmt);
					
					// parseHeader fills fmt; type 1, 2 or 3 picks a png, jpg or gif extension, and
					// any other type, or -1 in the other two slots, shows an error.
					if ((fmt.length != 3) || (fmt[0] < 1) || (fmt[0] > 3) || (fmt[1] == -1) || (fmt[2] == -1))
					{
						showMessage (Strings.get("1.Error:" + fmt[0]));
						return;
					}
					
					String path = fileName.substring(0, fileName.lastIndexOf('/'));
					String pageFileName = null;
					switch (fmt[0])
					{
						case 1:
							// The file goes in the book's folder, named from the timestamp taken
							// at open and the current pageIndex, e.g. "<folder>/123_4.png".
							pageFileName = path + "/" + fileTimestamp + "_" + pageIndex + ".png";
							break;
						case 2:
							pageFileName = path + "/" + fileTimestamp + "_" + pageIndex + ".jpg";
							break;
						case 3:
							pageFileName = path + "/" + fileTimestamp + "_" + pageIndex + ".gif";
							break;
						default:
							break;
					}
					
					// An existing file with that name is opened for writing; otherwise it is
					// created, and if creation fails nothing is written.
					FileReader picFile = new FileReader(pageFileName, true);
					boolean ready = true;
					if (!picFile.exists())
					{
						ready = picFile.create();
					}
					if (ready)
					{
						OutputStream os = picFile.openOutput();
						try
						{
							os.write(buffer);
						}
						finally
						{
							// Stream and file are closed even if the write throws; the exception
							// then reaches the outer catch and is shown as a message.
							os.close();
							picFile.close();
						}
						
						showMessage(Strings.get("Extract") + pageFileName);
					}
					else
					{
						picFile.close();
					}
				}
				catch(Exception e)
				{
					showMessage(e.toString());
				}
			}
			else if (label.equals(HomeScreen.fitScreenItem.label))
			{
				onKey1 ();
			}
		}
	}
	
	public final boolean updateStatus ()
	{
		boolean needRedraw = super.updateStatus();
		
		if (autoTurning)
		{
			// Counts down once per call; on reaching zero it resets to the configured delay and
			// turns one page forward.
			autoTurnCounter--;
			if (autoTurnCounter <= 0)
			{
				autoTurnCounter = Settings.autoTurnDelay;
				moveRight();
			}
			else
			{
				return needRedraw;
			}
		}
		
		return needRedraw;
	}
	
	/**
	 * Block ids read from header frames 0x81 to 0x84; the header scan keeps skipping data blocks
	 * whose id matches one of these.
	 */
	public int tocOffset = 0;
	public int chapterOffset = 0;
	public int contentOffset = 0;
	public int endOffset = 0;
	
	private void handleHeader (int frameId, byte[] content)
	{
		switch (frameId)
		{
			case 0x0001:
				break;
			
			case 0x0002:
				break;
			
			case 0x0003:
				break;
			
			case 0x0004:
				break;
			
			case 0x0005:
				break;
			
			case 0x0006:
				break;
			
			case 0x0007:
				break;
			
			case 0x0008:
				break;
			
			case 0x0009:
				break;
			
			case 0x000a:
				break;
			
			case 0x000b:
				break;
			
			case 0x000e:
				break;
			
			case 0x000f:
				break;
			
			case 0x0081:
				tocOffset = ((content[3] & 0xFF) << 24) | ((content[2] & 0xFF) << 16) | ((content[1] & 0xFF) << 8) | (content[0] & 0xFF);
				break;
			
			case 0x0082:
				// Frame 0x82 reads its value from bytes 1 to 4, skipping the first byte, whereas
				// the other three frames use bytes 0 to 3.
				chapterOffset = ((content[4] & 0xFF) << 24) | ((content[3] & 0xFF) << 16) | ((content[2] & 0xFF) << 8) | (content[1] & 0xFF);
				break;
			
			case 0x0083:
				contentOffset = ((content[3] & 0xFF) << 24) | ((content[2] & 0xFF) << 16) | ((content[1] & 0xFF) << 8) | (content[0] & 0xFF);
				break;
			
			case 0x0084:
				endOffset = ((content[3] & 0xFF) << 24) | ((content[2] & 0xFF) << 16) | ((content[1] & 0xFF) << 8) | (content[0] & 0xFF);
				break;
			
			default:
				break;
		}
	}
	
	private boolean isPageMatch (int id)
	{
		// True when id equals any of the four recorded ids; all four start at 0, so a block id of
		// 0 matches before any frame sets them.
		if ((tocOffset != id) &&
			(chapterOffset != id) &&
			(contentOffset != id) &&
			(endOffset != id))
		{
			return false;
		}
		return true;
	}
}
