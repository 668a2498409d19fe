/*
 * Lists the phone's file-system roots and, once a root is chosen, the entries of one directory at
 * a time, each tagged with an icon chosen by its lower-cased name ending. Choosing an entry that
 * ends in "/" or ".zip" appends it to currentPath and relists. "..", key 0 or the back key trims
 * currentDir back to its parent or to the roots. While a directory is listed, pathStack collects
 * the full paths of its recognised files in listing order. Opening a file stores lastPath, pops
 * this screen and shows a viewer chosen by extension, handing it pathStack.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * 文件浏览界面，浏览文本文件、图片和zip文件夹中的内容
 */
public final class FileBrowser extends BaseScreen {
	private ItemList itemList; // 内容列表

	private Image folderIcon;
	private Image htmlIcon;
	private Image imageIcon;
	private Image txtIcon;
	private Image umdIcon;
	private Image pdbIcon;
	private Image unknownIcon;

	/**
	 * currentPath is the path about to be listed; openCurrentDirectory copies it into currentDir.
	 * Both are null while the roots are shown, which is how key 0 and the back key tell the root
	 * view apart.
	 */
	private String currentPath; // 当前绝对路径
	private String currentDir; // 当前目录

	/**
	 * Cleared and refilled on every directory listing. Only .txt, image, .htm/.html, .umd and .pdb
	 * entries are added, as currentPath plus the shown caption.
	 */
	private Book pathStack; // 当前目录下可打开文件的路径列表，传给阅读器

	/**
	 * Counts status refreshes while a command is selected. Its label is shown for the first 50
	 * ticks, then the clock, and the count restarts after passing 100.
	 */
	private int tickCounter = 0;

	// 菜单项
	public MenuItem openAsMenu;
	/**
	 * The captions of these two items are the labels that handleCommand matches to force an
	 * encoding.
	 */
	public MenuItem unicodeEncoding = new MenuItem(Strings.get("UNICODE"));
	public MenuItem utf8Encoding = new MenuItem(Strings.get("UTF-8"));

	/**
	 * 创建界面
	 * 
	 * @param parent
	 *            父屏幕
	 * @param caller
	 *            调用者屏幕
	 */
	public FileBrowser(BaseScreen parent, BaseScreen caller) {
		super(parent, caller);

		itemList = new ItemList();
		currentPath = null;
		currentDir = null;
		pathStack = new Book();

		setContent(itemList);
		setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));

		openAsMenu = new MenuItem(Strings.get("Open As"), new MenuItem[] {
				unicodeEncoding, utf8Encoding });
		MenuItem[] menuItems = new MenuItem[] { HomeScreen.openItem,
				openAsMenu, HomeScreen.closeItem };
		PopupMenu menus = new PopupMenu(this, menuItems);
		setMenu(new Command(Strings.get("Menu"), Command.OK, 1),
				menus);

		menuType = Settings.defaultMenu;

		// 读取文件类型显示用的图标
		try {
			folderIcon = Image.createImage("/res/folder.png");
			htmlIcon = Image.createImage("/res/html.png");
			imageIcon = Image.createImage("/res/image.png");
			txtIcon = Image.createImage("/res/txt.png");
			umdIcon = Image.createImage("/res/umd.png");
			pdbIcon = Image.createImage("/res/pdb.png");
			unknownIcon = Image.createImage("/res/unknow.png");
		} catch (Exception e) {
			showMessage(e.toString());
		}

		// 如果有上次浏览的路径设置，就打开这个路径
		if (!"".equals(Settings.lastPath) && !"/".equals(Settings.lastPath)) {
			currentPath = Settings.lastPath;
		} else {
			currentPath = null;
		}

		// 否则就显示根目录下的列表
		if (currentPath == null) {
			showRootDirectory();
		} else {
			// The saved directory may no longer be listable, so any failure falls back to the root
			// list.
			try {
				openCurrentDirectory();
			} catch (Exception e) {
				showRootDirectory();
			}
		}
	}

	public final void handleAction(Command c, Screen s) {
		if (s instanceof FileItem) {
			// Selecting a list item does not open it here; an ActionTrigger with code 2 is posted
			// to the canvas instead.
			canvas.post(new ActionTrigger(this, (byte) 2));
		} else {
			// 屏幕菜单
			String string = c.getLabel();
			if (string.equals(Strings.get("Close"))) {
				canvas.popScreen();
			}
		}
	}

	public final void handleCommand(Screen d, Command c, Object obj[]) {
		String string = c.getLabel();
		// Commands are told apart by their localized labels, so these must use the same Strings
		// keys as the menu items.
		if (string.equals(Strings.get("Close"))) {
			canvas.popScreen();
		} else if (string.equals(Strings.get("Open"))) {
			// Hint 0 lets openFile pick a viewer by extension. Per the branches below, 3 is passed
			// for UTF-8 and 2 for UNICODE, and any nonzero hint makes openFile open a TextViewer.
			openSelected((byte) 0);
		} else if (string.equals(Strings.get("UTF-8"))) {
			openSelected((byte) 3);
		} else if (string.equals(Strings.get("UNICODE"))) {
			openSelected((byte) 2);
		}
	}

	/**
	 * 显示手机的根目录内容列表
	 */
	public final void showRootDirectory() {
		setBusy(true);
		setTitle(Strings.get("Phone Root"));
		currentPath = null;
		currentDir = null;
		itemList.clear();
		// At the root there is no file to reopen with another encoding, so "Open As" is disabled
		// here and re-enabled by openCurrentDirectory.
		openAsMenu.enabled = false;
		try {
			String roots[] = FileReader.listRoots();
			for (int i = 0; i < roots.length; i++) {
				itemList.add(new FileItem(roots[i], folderIcon));
			}
			reset();
			redraw();
		} catch (Exception e) {
			showMessage(e.toString());
		}
		setBusy(false);
	}

	/**
	 * 打开当前路径下的内容列表
	 * 
	 * @throws Exception
	 */
	private void openCurrentDirectory() throws Exception {
		setBusy(true);
		setTitle(currentPath);
		currentDir = currentPath;
		itemList.clear();
		openAsMenu.enabled = true;
		pathStack.clear();
		// ".." is always the first row, so goToParent can be reached from any directory.
		itemList.add(new FileItem("..", folderIcon));

		Enumeration e = FileReader.listDirectory(currentDir, null,
				(byte) 1, Settings.showHidden);
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			addDirEntry(name);
		}
		reset();
		setBusy(false);
		redraw();
	}

	/**
	 * 向内容列表中添加目录内容
	 * 
	 * @param name
	 *            完整名称
	 */
	private void addDirEntry(String name) {
		// Type tests use the lower-cased full name, so "A.TXT" matches ".txt". The caption keeps
		// its case and loses the currentDir prefix; for example, "E:/books/A.TXT" in "E:/books/"
		// becomes "A.TXT".
		String s = name.toLowerCase();
		if (name.startsWith(currentDir)) {
			name = name.substring(currentDir.length());
		}
		if (s.endsWith("/")) {
			itemList.add(new FileItem(name, folderIcon));
		} else if (s.endsWith(".txt")) {
			pathStack.add(currentPath + name);
			itemList.add(new FileItem(name, txtIcon));
		} else if (s.endsWith(".jpg") || s.endsWith(".jpeg")
				|| s.endsWith(".png") || s.endsWith(".gif")) {
			pathStack.add(currentPath + name);
			itemList.add(new FileItem(name, imageIcon));
		} else if (s.endsWith(".htm") || s.endsWith(".html")) {
			pathStack.add(currentPath + name);
			itemList.add(new FileItem(name, htmlIcon));
		} else if (s.endsWith(".umd")) {
			pathStack.add(currentPath + name);
			itemList.add(new FileItem(name, umdIcon));
		} else if (s.endsWith(".pdb")) {
			pathStack.add(currentPath + name);
			itemList.add(new FileItem(name, pdbIcon));
		} else {
			itemList.add(new FileItem(name, unknownIcon));
		}
	}

	public final void openSelected(byte encodingHint) {
		if (!(getSelectedItem() instanceof FileItem)) {
			return;
		}
		FileItem item = (FileItem) getSelectedItem();
		String s = item.caption;
		// At the root the caption is the root itself, such as "E:/". Inside a directory it is
		// appended, so "books/" gives "E:/books/".
		if (s.endsWith("/") || s.toLowerCase().endsWith(".zip")) {
			if (currentPath == null) {
				currentPath = s;
			} else {
				currentPath = currentPath + s;
			}
			try {
				openCurrentDirectory();
			} catch (Exception e) {
				showRootDirectory();
			}
		} else if (s.equals("..")) {
			goToParent();
		} else {
			// Saved so the next FileBrowser reopens this directory.
			Settings.lastPath = currentDir;
			openFile(currentDir + s, encodingHint);
		}
	}

	private void openFile(String s, byte encodingHint) {
		// A name with no extension is ignored and the browser stays open.
		String extension = CharConverter.getExtension(s);
		if (extension == null) {
			return;
		}
		if (ViewerBase.current != null) {
			ViewerBase.current.release();
		}
		// A forced encoding always uses TextViewer, whatever the extension. Any saved bookmark for
		// the file is dropped first.
		if (encodingHint != 0) {
			BookRecord bn = BookmarkManager.getInstance().findBookmark(s);
			if (bn != null) {
				BookmarkManager.getInstance().removeBookmark(bn);
			}
			canvas.popScreen();
			canvas.showScreen(new TextViewer(pathStack, s, encodingHint));
		} else if (extension.equals(".txt")) {
			canvas.popScreen();
			canvas.showScreen(new TextViewer(pathStack, s, encodingHint));
		} else if (extension.equals(".png")) {
			canvas.popScreen();
			canvas.showScreen(new ImageViewer(pathStack, s, encodingHint));
		} else if (extension.equals(".jpg") || extension.equals(".jpeg")) {
			canvas.popScreen();
			canvas.showScreen(new ImageViewer(pathStack, s, encodingHint));
		} else if (extension.equals(".gif")) {
			canvas.popScreen();
			canvas.showScreen(new ImageViewer(pathStack, s, encodingHint));
		} else if (extension.equals(".htm") || extension.equals(".html")) {
			canvas.popScreen();
			canvas.showScreen(new TextViewer(pathStack, s, encodingHint));
		} else if (extension.equals(".umd")) {
			canvas.popScreen();

			// Only the tenth byte of the header is examined: 1 selects UmdReader and 2 selects
			// UmdViewer.
			FileReader umdFile = new FileReader(s);
			byte umdHeader[] = umdFile.readBytes(10);
			umdFile.close();

			if (umdHeader != null && umdHeader.length == 10) {
				if (umdHeader[9] == 1) {
					canvas.showScreen(new UmdReader(pathStack, s, encodingHint));
				} else if (umdHeader[9] == 2) {
					canvas.showScreen(new UmdViewer(pathStack, s, encodingHint));
				} else {
					// The browser has already been popped, so the message appears on whichever
					// screen is now on top.
					canvas.topScreen().showMessage("unknow umd file!");
				}
			} else {
				canvas.topScreen().showMessage("invalid umd file!");
			}
		} else if (extension.equals(".pdb")) {
			canvas.popScreen();
			canvas.showScreen(new PdbReader(pathStack, s, encodingHint));
		}
	}

	/**
	 * 返回上级目录
	 */
	private void goToParent() {
		String fileName = null;
		String file = currentDir;
		if (file.startsWith("file://")) {
			file = file.substring(7);
		}
		file = file.substring(0, file.length() - 1);
		int j = file.lastIndexOf('/');
		if (j > 0) {
			fileName = file.substring(0, j + 1);
		}
		if (fileName == null || "".equals(fileName)) {
			showRootDirectory();
		} else {
			currentPath = fileName;
			try {
				openCurrentDirectory();
			} catch (Exception e) {
				showRootDirectory();
			}
		}
	}

	public final boolean onResume() {
		super.onResume();
		return true;
	}

	/**
	 * 时钟刷新函数
	 */
	public final boolean updateStatus() {
		if (super.updateStatus()) {
			return true;
		}
		Calendar cal = Calendar.getInstance();
		// HOUR runs 0–11, so adding 12 after noon gives 24-hour time. For example, 3:05:09 PM
		// becomes "15:05:09", with single digits zero-padded.
		int hour = cal.get(Calendar.HOUR);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		// 转换成24小时制
		if (cal.get(Calendar.AM_PM) == Calendar.PM) {
			hour += 12;
		}
		StringBuffer time = new StringBuffer();
		time.append(hour >= 10 ? "" : "0");
		time.append(hour).append(":");

		time.append(minute >= 10 ? "" : "0").append(minute);
		time.append(":").append(second >= 10 ? "" : "0").append(second);

		String s = null;
		if (selectedCommand != null) {
			if (tickCounter++ < 50) {
				s = selectedCommand.getLabel();
			} else {
				s = time.toString();
			}
		} else {
			s = time.toString();
		}
		if (statusText.equals(time.toString())) {
			return false;
		}
		statusText = s;
		if (tickCounter > 100) {
			tickCounter = 0;
		}
		return true;
	}

	public final boolean onKeyPressed(int keyCode) {
		// Inside a directory key 0 goes up a level; at the root it falls through to the default
		// handling.
		if (keyCode == KeyMap.key0) {
			if (currentDir != null) {
				goToParent();
				return true;
			}
		}
		return super.onKeyPressed(keyCode);
	}

	public final boolean onBackKey() {
		if (currentDir != null) {
			goToParent();
			return true;
		}
		return false;
	}

	public final boolean canClose() {
		// Always refuses to close.
		return false;
	}
}
