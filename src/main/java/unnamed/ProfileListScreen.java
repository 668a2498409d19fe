package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Lists the profiles as a single-choice menu. Picking an entry, or "Load", makes that profile
 * active and reapplies its style and theme.
 */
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

        profileList.stateListener = this;
        addItem(profileList);

        reloadProfiles();

        PopupMenu popupMenu = new PopupMenu(this, items);
        addCommand(new Command(Strings.get("Menu"), Command.SCREEN, 1), popupMenu);
        setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
    }

    private void reloadProfiles() {
        profileList.clear();
        String[] names = Settings.profileNames();
        // Only the low 8 bits of profileIndex count because of the byte cast. An index past the
        // last name falls back to 0, so one entry is checked whenever any name exists.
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
     * Runs when a child screen pops. It rebuilds the list from Settings and puts focus back on the
     * same row.
     */
    public final void refreshOnShow() {
        int focus = focusIndex;
        reloadProfiles();
        layout();
        selectItem(focus);
    }

    public final void onCommand(Command command, Screen sender) {
        String key = command.getLabel();
        if (key.equals(Strings.get("Close"))) {
            canvas.popScreen();
        }
    }

    public final void onCommandWithArgs(Screen sender, Command command,
                                        Object[] data) {
        String key = command.getLabel();
        if (key.equals(Strings.get("New"))) {
            // "New" arrives twice. From the popup menu it opens the name form. From the form it
            // carries the entered name in data[0]; a null or empty name is ignored.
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
            // Deletion needs a selected row below JumpDialog.jumpIcon and jumpIcon above 1.
            // Otherwise the error is shown and nothing is removed.
            if (-1 != profileList.selectedIndex()
                    && profileList.selectedIndex() < JumpDialog.jumpIcon && JumpDialog.jumpIcon > 1) {
                Settings.deleteProfile(focusIndex);
                reloadProfiles();
                layout();
            } else {
                showError(Strings.get("Can't Delete All") + Strings.get("Profile"));
            }
        } else if (key.equals(Strings.get("Close"))) {
            canvas.popScreen();
        } else if (key.equals(Strings.get("Load"))) {
            // "Load" reuses the selection-change path, so it applies whichever row is currently
            // selected.
            onItemChanged(profileList);
        } else if (key.equals(Strings.get("Edit"))) {
            if (focusIndex > -1 && focusIndex < JumpDialog.jumpIcon) {
                canvas.pushScreen(new SettingsScreen(focusIndex));
            }
        }
    }

    public final void onItemChanged(Object sender) {
        if (sender instanceof ChoiceMenu) {
            ChoiceMenu choiceMenu = (ChoiceMenu) sender;
            if (choiceMenu == profileList) {
                // Order matters. The profile is selected first so the Settings fields hold its
                // values, then they are copied into Colors before reloadSettings.
                Settings.selectProfile(profileList.selectedIndex());
                Colors.complexStyle = Settings.complexStyle;
                Colors.setTheme(Settings.theme);
                reloadSettings();
            }
        }
    }
}
