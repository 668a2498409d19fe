/*
 * Lists the stored profiles as a single-choice list, with the active profile checked, and offers
 * New, Edit, Delete, Load and Close from a popup menu. Each change to the profile set goes through
 * the static Settings and is followed by reloadProfiles and layout, so the rows always mirror
 * Settings.profileNames(). New first opens a NewFileForm, which reports back through handleCommand
 * with the entered name. Edit pushes a SettingsScreen, and when that screen is popped the canvas
 * calls refreshOnShow, which rebuilds the list.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ProfileListScreen extends BaseScreen implements ItemStateListener {
    public MenuItem[] items;

    public ChoiceMenu profileList = new ChoiceMenu(true);

    public ProfileListScreen() {
        setTitle(Strings.get("Profile"));
        itemListener = this;

        items = new MenuItem[]{
                new MenuItem(Strings.get("New")),
                new MenuItem(Strings.get("Edit")),
                new MenuItem(Strings.get("Delete")),
                new MenuItem(Strings.get("Load")),
                new MenuItem(Strings.get("Close"))
        };

        profileList.listener = this;
        addItem(profileList);

        reloadProfiles();

        PopupMenu popupMenu = new PopupMenu(this, items);
        setMenu(new Command(Strings.get("Menu"), Command.SCREEN, 1), popupMenu);
        setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
    }

    private void reloadProfiles() {
        profileList.clear();
        String[] names = Settings.profileNames();
        // The stored index is narrowed to a byte. An index past the last name falls back to row 0;
        // for example, with 3 names and index 4, row 0 is checked. A negative index leaves no row
        // checked.
        int index = (byte) Settings.profileIndex;
        if (index > names.length - 1)
            index = 0;

        CheckItem item;
        for (int i = 0; i < names.length; i++) {
            item = new CheckItem(names[i], i == index);
            profileList.appendItem(item);
        }
    }

    /**
     * Called by ReaderCanvas when an overlay above this screen is popped. It keeps the focused row
     * across the rebuild, so a renamed or edited profile shows in place.
     */
    public final void refreshOnShow() {
        int focus = selectedIndex;
        reloadProfiles();
        layout();
        select(focus);
    }

    public final void handleAction(Command command, Screen sender) {
        String key = command.getLabel();
        if (key.equals(Strings.get("Close"))) {
            canvas.popScreen();
        }
    }

    public final void handleCommand(Screen sender, Command command,
                                        Object[] data) {
        String key = command.getLabel();
        if (key.equals(Strings.get("New"))) {
            // From the popup menu, New opens the name form with this screen as its listener. Any
            // other sender is treated as that form returning, with the name in data[0], and a null
            // or empty name adds nothing.
            if (sender instanceof PopupMenu) {
                canvas.pushScreen(new NewFileForm(this));
            } else {
                try {
                    String profileName = (String) data[0];
                    if (profileName == null || "".equals(profileName))
                        return;
                    Settings.addProfile(profileName);
                    reloadProfiles();
                    layout();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else if (key.equals(Strings.get("Delete"))) {
            // Deletion needs a focused row inside the list and more than one row.
            // Otherwise the error is shown and nothing is removed.
            if (-1 != selectedIndex
                    && selectedIndex < profileList.children.size && profileList.children.size > 1) {
                Settings.deleteProfile(selectedIndex);
                reloadProfiles();
                layout();
            } else {
                showMessage(Strings.get("Can't Delete All") + Strings.get("Profile"));
            }
        } else if (key.equals(Strings.get("Close"))) {
            canvas.popScreen();
        } else if (key.equals(Strings.get("Load"))) {
            // Load reuses the list-change path, so the checked row becomes the active profile and
            // its colours are applied at once.
            onItemChanged(profileList);
        } else if (key.equals(Strings.get("Edit"))) {
            // The focused row index is passed to SettingsScreen, which switches Settings to that
            // profile while it edits it.
            if (selectedIndex > -1 && selectedIndex < profileList.children.size) {
                canvas.pushScreen(new SettingsScreen(selectedIndex));
            }
        }
    }

    public final void onItemChanged(Object sender) {
        if (sender instanceof ChoiceMenu) {
            ChoiceMenu choiceMenu = (ChoiceMenu) sender;
            if (choiceMenu == profileList) {
                // The profile is switched first, so that the complexStyle and theme copied into
                // Colors are those of the new profile, before everything is repainted.
                Settings.selectProfile(profileList.selectedIndex());
                Colors.complexStyle = Settings.complexStyle;
                Colors.setTheme(Settings.theme);
                repaintAll();
            }
        }
    }
}
