/*
 * Builds the application's start screen: a popup menu of the main actions, a content list made of
 * sections chosen from settings and bookmark history, and a status line that shows a running
 * clock. Menu labels and link texts come from Strings. Both handleCommand and handleAction
 * dispatch by comparing a command's label with the current translation, so every label must be
 * rebuilt after a language change. The static menu items are shared between instances, and
 * reloadMenu replaces them before buildMenu runs again. Book entries open through
 * HistoryScreen.openBook.
 */
package unnamed;

import com.ismyway.anyview.Anyview;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class HomeScreen extends BaseScreen {

    /**
     * Top-level entries of the popup menu; each buildMenu call replaces the whole array rather
     * than editing it.
     */
    public MenuItem[] menuItems;

    /**
     * Counts updateStatus calls while a command is selected. It decides whether the title shows
     * the command label or the clock, and it is reset after passing twice the tick limit.
     */
    private int labelTicks = 0;

    /**
     * Static, so the last book is opened automatically at most once while the class stays loaded,
     * even if several home screens are created.
     */
    private static boolean lastBookOpened = false;

    /**
     * Shared menu items whose text is fixed when they are constructed; reloadMenu replaces them so
     * they pick up the strings of a newly chosen language.
     */
    public static MenuItem emptyItem = null;
    public static MenuItem openItem = null;
    public static MenuItem closeItem = null;
    public static MenuItem enableItem = null;
    public static MenuItem disableItem = null;
    public static MenuItem fitScreenItem = null;

    static {
        emptyItem     = new MenuItem(Strings.get("Empty"));
        openItem      = new MenuItem(Strings.get("Open"));
        closeItem     = new MenuItem(Strings.get("Close"));
        enableItem    = new MenuItem(Strings.get("Enable"));
        disableItem   = new MenuItem(Strings.get("Disable"));
        fitScreenItem = new MenuItem(Strings.get("Fit Screen"));
    }

    public HomeScreen() {
        super();
        // The version comes from the application descriptor; when it is absent the title shows a
        // placeholder instead of "null".
        String ver = Platform.getAppProperty("MIDlet-Version");
        if (ver == null) ver = "?.?.?";
        setTitle("Anyview " + ver);
        // The screen handles its own commands and actions through handleCommand and handleAction.
        this.listener = this;

        // Both builders read Strings, so the menu and the list reflect the language active at
        // construction.
        buildMenu();
        buildHomeList();

    }

    /**
     * The shared items are recreated before buildMenu because buildMenu places openItem directly
     * into the menu, which would otherwise keep the text of the previous language.
     */
    private void reloadMenu() {
        emptyItem     = new MenuItem(Strings.get("Empty"));
        openItem      = new MenuItem(Strings.get("Open"));
        closeItem     = new MenuItem(Strings.get("Close"));
        enableItem    = new MenuItem(Strings.get("Enable"));
        disableItem   = new MenuItem(Strings.get("Disable"));
        fitScreenItem = new MenuItem(Strings.get("Fit Screen"));
        buildMenu();
    }

    private void buildMenu() {

        // Two submenus: row 0 goes under Setup and row 1 under Language; handleCommand matches
        // these labels to switch screens or language.
        MenuItem[][] subitems = new MenuItem[][] {
            new MenuItem[] {
                new MenuItem(Strings.get("Preference")),
                new MenuItem(Strings.get("Color")),
                new MenuItem(Strings.get("Reader")),
                new MenuItem(Strings.get("System")),
            },
            new MenuItem[] {
                new MenuItem(Strings.get("Chinese")),
                new MenuItem(Strings.get("Chinese_TW")),
                new MenuItem(Strings.get("English")),
                new MenuItem(Strings.get("Russian")),
            }
        };

        MenuItem history = new MenuItem(Strings.get("History"));
        menuItems = new MenuItem[] {
            history,
            openItem,
            new MenuItem(Strings.get("Setup"),subitems[0]),
            new MenuItem(Strings.get("Language"),subitems[1]),
            new MenuItem(Strings.get("Search")),
            new MenuItem(Strings.get("Help")),
            new MenuItem(Strings.get("About")),
            new MenuItem(Strings.get("Exit")),
        };

        PopupMenu menu = new PopupMenu(this,menuItems);

        // The menu is opened from an OK-type command labelled Menu with priority 1.
        this.setMenu(new Command(Strings.get("Menu"), Command.OK, 1), menu);
    }

    /**
     * Opens the newest bookmarked book once, if the openLast setting is on; the last array element
     * is taken as the newest, matching the order buildHomeList uses. With no bookmarks the flag is
     * still set, so later calls do not retry.
     */
    public final void openLastBook() {
        if (Settings.openLast && !lastBookOpened) {
            lastBookOpened = true;
            // 加载LastBook
            BookRecord bookRecords[] = BookmarkManager.getInstance().getBookmarks();
            if (bookRecords != null && bookRecords.length > 0) {
                BookRecord c = bookRecords[bookRecords.length - 1];
                HistoryScreen.openBook(c);
            }
        }
    }

    /**
     * Rebuilds the list after the base refresh and lays it out again, so sections appear or
     * disappear as settings and bookmarks change.
     */
    public final void refresh() {
        super.refresh();
        buildHomeList();
        layout();
    }

    /**
     * Clears the items, then adds sections one setContent call at a time. Without file access only
     * the notice section is built. Otherwise the first-run section appears when lastPath is empty
     * or the root, the history section appears when history is enabled and bookmarks exist, and
     * the greeting section always appears; lines counts these sections. A random saying is added
     * only when lines is below 2, that is, when the greeting is the sole section.
     */
    private void buildHomeList() {

        int lines = 0;

        clearItems();
        if (!FileReader.fileApiAvailable) {
            ItemList content = new ItemList();
            TextItem autoLoadingItem = new TextItem(Strings.get("unsupport jsr75"), true);
            content.add(autoLoadingItem);
            this.setContent(content);
        }   else {

        if ("".equals(Settings.lastPath) || "/".equals(Settings.lastPath)) {
                lines ++;

            ItemList content = new ItemList();
            TextItem autoLoadingItem = new TextItem(Strings.get("First"), true);
            content.add(autoLoadingItem);
            
            content.add(new LinkItem(Strings.get("Reader") + Strings.get("Help"), Strings.get("Help")));
            content.add(new SeparatorItem(1, new Integer(Colors.separatorColor), 1));
            setContent(content);
        }


        final BookRecord bookRecords[] = BookmarkManager.getInstance().getBookmarks();
        if (Settings.showHistory && bookRecords != null && bookRecords.length > 0) {
                lines ++;

            // At most the three newest books are listed; older ones are reached through the More
            // link.
            final int MAX_HISTORY_PREVIEW_ITEMS = 3;

            Image lockIcon = null, textIcon = null;
            // A failed image load is ignored, and any icon that failed stays null for the items
            // created below.
            try {
                lockIcon = Image.createImage("/res/lock.png");
                textIcon = Image.createImage("/res/txt.png");

            } catch (Exception e) {
            }
            ItemList content = new ItemList();
            TextItem logo = new TextItem(Strings.get("Reader") + Strings.get("History"), true);
            content.add(logo);

            // bookRecords从end -> 0 从新的到老的先读取最新的。
            int i = 0;
            // Walks from newest to oldest and stops after the third item. With 5 records, i runs
            // 4, 3, 2 and breaks when i equals 5 - 3; with 2 records the loop simply ends after i
            // = 0.
            for (i = bookRecords.length - 1; i > -1; i --)
            {
                FileItem fileItem = bookRecords[i].locked ? 
                    new FileItem(fileName(bookRecords[i].path), lockIcon) :
                    new FileItem(fileName(bookRecords[i].path), textIcon);
                // The record is kept on the item so handleAction can open it when the item is
                // chosen.
                fileItem.entry = bookRecords[i];
                content.add(fileItem);
                if (i == bookRecords.length - MAX_HISTORY_PREVIEW_ITEMS) break;

            }
            // More pushes the full HistoryScreen, see handleAction.
            if (bookRecords.length > MAX_HISTORY_PREVIEW_ITEMS)
            {
                LinkItem link = new LinkItem(Strings.get("More"), Strings.get("More"));
                content.add(link);
            }            
            content.add(new SeparatorItem(1, new Integer(Colors.separatorColor), 1));
            setContent(content);
        }

        lines++;
        ItemList content = new ItemList();
        TextItem logo = null;
        logo = new TextItem(Strings.get("How Are You"), true);
        content.add(logo);
        content.add(new LinkItem(Strings.get("Change Theme"), Strings.get("Change Theme")));
        this.setContent(content);

        if (lines < 2) {
            // Picks one of 62 one-character keys at random and looks it up in the bundled saying
            // file.
            PropertyFile cfg = new PropertyFile("/dictum.rc");
            String keys = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            Random rand = new Random(System.currentTimeMillis());
            int k = rand.nextInt(keys.length());
            String ks = new StringBuffer().append(keys.charAt(k)).toString();
            String dictum = cfg.getValue(ks);
            while (ks.equals(dictum) && lines ++ < 10) {
                k = new Random(System.currentTimeMillis()).nextInt(keys.length());
                ks = new StringBuffer().append(keys.charAt(k)).toString();
                dictum = cfg.getValue(ks);
            }

            // Only a hit is shown, below a spacer and a separator line; the file is closed either
            // way.
            if (!ks.equals(dictum))  {
                ItemList tipItems = new ItemList();
                tipItems.add(new SeparatorItem(5));
                tipItems.add(new SeparatorItem(1, new Integer(Colors.separatorColor), 1));
                TextItem tips = new TextItem(dictum);
                tipItems.add(tips);
                this.setContent(tipItems);
            }
            cfg.close();
        }
    }
    }

    /**
     * Returns the part after the last slash, e.g. "/e/books/a.txt" gives "a.txt". A path without a
     * slash is returned whole, and a trailing slash yields an empty name.
     */
    private static String fileName(String path)
    {
        int i = path.lastIndexOf('/');
        if (i == -1) return path;
        else return path.substring(i + 1);
    }

    /**
     * Handles link and item activation. Change Theme replaces the theme with Colors.pick(), and
     * Help and More push their screens. A FileItem source opens the record attached to the
     * currently selected item and shows a failure message when openBook returns false.
     */
    public final void handleAction(Command cmd, Screen fromScreen)
    {
        String lbl = cmd.getLabel();
        if (lbl.equals(Strings.get("Change Theme"))) {
            Settings.theme = Colors.pick();
        }
        else if (!"".equals(lbl)) {

            if (lbl.equals(Strings.get("Help"))) {
                BaseScreen.canvas.pushScreen(new HelpReader(new Book(), null, (byte) 0));
            } else if (lbl.equals(Strings.get("More"))) {
            BaseScreen.canvas.pushScreen(new HistoryScreen());
            } 

        }

        if (fromScreen instanceof FileItem) {
            FileItem selectedItem = (FileItem)getSelectedItem();
            BookRecord entry = (BookRecord)selectedItem.entry;
            if (!HistoryScreen.openBook(entry)) {
                this.showMessage(Strings.get("Failed"));
            }
        }
    }

    /**
     * Dispatches menu commands by comparing the label with the translation of each entry in the
     * current language; the println writes every label to standard output.
     */
    public final void handleCommand(Screen fromScreen, Command cmd, Object[] parameters) {
        String lbl = cmd.getLabel();
        System.out.println(lbl);
        if (lbl.equals(Strings.get("Exit"))) {
            canvas.shutdown();
            Anyview.exit();
        } else if (lbl.equals(Strings.get("System"))) {
            canvas.pushScreen(new GeneralSettings());
        } else if (lbl.equals(Strings.get("Open"))) {
            canvas.pushScreen(new FileBrowser(null, null));
        } else if (lbl.equals(Strings.get("About"))) {
            canvas.pushScreen(new AboutScreen());        }
        else if (lbl.equals(Strings.get("Reader"))) {
            canvas.pushScreen(new ReaderSettings());
        } else if (lbl.equals(Strings.get("History"))) {
            canvas.pushScreen(new HistoryScreen());
        } else if (lbl.equals(Strings.get("Help"))) {
            BaseScreen.canvas.pushScreen(new HelpReader(new Book(), null, (byte) 0));
        } else if (lbl.equals(Strings.get("Color"))) {
             canvas.pushScreen(new ColorSettings());
        } else if (lbl.equals(Strings.get("Preference"))) {
            canvas.pushScreen(new ProfileListScreen());
        } else if (lbl.equals(Strings.get("Search"))) {
            canvas.pushScreen(new SearchScreen());
        } else if (lbl.equals(Strings.get("Chinese"))) {
                // Order matters for each language switch. The setting changes first, then strings
                // are reloaded from the new file, then the menu and the list are rebuilt so they
                // read the new strings. Rebuilding earlier would keep the old text.
                Settings.language = "zh.rc";
                Strings.reload();
                reloadMenu();
                refresh();
        }else if (lbl.equals(Strings.get("English"))) {
            Settings.language = "en.rc";
            Strings.reload();
            reloadMenu();
            refresh();
        }else if (lbl.equals(Strings.get("Chinese_TW"))) {
            Settings.language = "tw.rc";
            Strings.reload();
            reloadMenu();
            refresh();
        }else if (lbl.equals(Strings.get("Russian"))) {
            Settings.language = "ru.rc";
            Strings.reload();
            reloadMenu();
            refresh();
        }
    }

    /**
     * Always reports true after letting the base screen activate.
     */
    public final boolean onActivate() {
        super.onActivate();
        return true;
    }

    /**
     * Updates the status text unless the base class already changed it, and returns whether
     * anything changed.
     */
    public final boolean updateStatus() {

        boolean r = super.updateStatus();
        if (r) {
            return r;
        }

        StringBuffer clock = new StringBuffer();

        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        int ampm = c.get(Calendar.AM_PM);

        // Calendar.HOUR runs 0 to 11, so PM adds 12 to give a 24-hour clock: 3 PM gives 15,
        // formatted with two-digit fields as 15:04:09.
        if (ampm == Calendar.PM) hour += 12;
        clock.append(hour < 10 ? "0" : "").append(hour).append(":");

        clock.append(minute < 10 ? "0" : "").append(minute);
        clock.append(":").append(second <10 ? "0" : "").append(second);

        String newTitle = null;
        final int ticks = 50;
        // With a selected command, its label is shown for the first 50 calls and the clock
        // afterwards. Once labelTicks exceeds 100 it restarts at 0, so the label shows again.
        if (selectedCommand == null)
            newTitle = clock.toString();
        else  {
            newTitle = labelTicks++ < ticks ? selectedCommand.getLabel() : clock.toString();
        }

        // When the stored status already equals the clock string, nothing is changed and false is
        // returned.
        if (statusText.equals(clock.toString())) return false;
        statusText = newTitle;
        if (labelTicks > ticks * 2) labelTicks = 0;
        return true;

    }
}
