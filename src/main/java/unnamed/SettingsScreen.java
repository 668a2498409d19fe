/*
 * Builds a scrolling form in which each section starts with an ItemList holding a heading and a
 * coloured separator, followed by input fields or single-choice menus. Every field and checked row
 * is taken from the static Settings after the edited profile is selected. Changes to the theme,
 * style and font menus preview at once through onItemChanged, writing only to Colors and Screen.
 * handleAction then either parses every field back into Settings and saves it, or abandons the
 * changes, and in both cases it pops the screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

/**
 * Edits one profile. The constructor switches Settings to that profile to fill the fields; Save
 * writes them back, and Save or Close then reselects the previous active profile.
 */
public final class SettingsScreen extends BaseScreen implements ItemStateListener {
    /**
     * Index of the profile that was active on entry, restored by both Save and Close.
     */
    private int savedSetting = 0;
    public InputField profileNameField = new InputField();
    /**
     * Field initializers run before the constructor body, so the constructor fills these number
     * fields again once the edited profile is selected.
     */
    public InputField linePaddingField = new InputField(10, "" + Settings.linePadding, TextField.NUMERIC);
    public InputField slipMenuField = new InputField(10, "" + Settings.slipMenu, TextField.NUMERIC);

    public ChoiceMenu fontChoice = new ChoiceMenu(true);
    public ChoiceMenu styleChoice = new ChoiceMenu(true);
    public ChoiceMenu themeChoice = new ChoiceMenu(true);
    public ChoiceMenu flagChoice = new ChoiceMenu(true);
    public InputField pixelScrollField = new InputField(10, Settings.pixelScroll + "", TextField.NUMERIC);
    public InputField lineScrollField = new InputField(10, Settings.lineScroll + "", TextField.NUMERIC);
    public InputField pageScrollField = new InputField(10, Settings.pageScroll + "", TextField.NUMERIC);
    public ChoiceMenu reserveLineChoice = new ChoiceMenu(true);
    public ChoiceMenu underlineChoice = new ChoiceMenu(true);

    public InputField foregroundColorField = new InputField();
    public InputField foregroundColor2Field = new InputField();
    public InputField backgroundColorField = new InputField();

    public ChoiceMenu transColorChoice = new ChoiceMenu(true);


    /**
     * Switching the profile comes first so that every value read below belongs to the edited
     * profile. ProfileIndex must be a valid index into profileNames.
     */
    public SettingsScreen(int ProfileIndex) {
        this.savedSetting = Settings.profileIndex;
        Settings.selectProfile(ProfileIndex);
        linePaddingField.text = "" + Settings.linePadding;
        slipMenuField.text = "" + Settings.slipMenu;
        pixelScrollField.text = Settings.pixelScroll + "";
        lineScrollField.text = Settings.lineScroll + "";
        pageScrollField.text = Settings.pageScroll + "";
        String[] names = Settings.profileNames();
        profileNameField.text = names[ProfileIndex];
        this.setTitle(Strings.get("Profile") + " - " + names[ProfileIndex]);
        ItemList itemList;
        itemList = new ItemList();
        itemList.add(new TextItem(Strings.get("Profile")));
        itemList.add(new SeparatorItem(1, new Integer(Colors.separatorColor),
                1));
        itemList.add(profileNameField);
        addItem(itemList);

        itemList = new ItemList();
        itemList.add(new TextItem(Strings.get("Theme")));
        itemList.add(new SeparatorItem(1, new Integer(Colors.separatorColor),
                1));
        addItem(itemList);
        // Nine fixed theme rows; the row whose name equals Settings.theme is checked, so
        // Colors.themes needs at least nine entries.
        themeChoice.appendItem(new CheckItem(Colors.themes[0], Settings.theme.equals(Colors.themes[0])));
        themeChoice.appendItem(new CheckItem(Colors.themes[1], Settings.theme.equals(Colors.themes[1])));
        themeChoice.appendItem(new CheckItem(Colors.themes[2], Settings.theme.equals(Colors.themes[2])));
        themeChoice.appendItem(new CheckItem(Colors.themes[3], Settings.theme.equals(Colors.themes[3])));
        themeChoice.appendItem(new CheckItem(Colors.themes[4], Settings.theme.equals(Colors.themes[4])));
        themeChoice.appendItem(new CheckItem(Colors.themes[5], Settings.theme.equals(Colors.themes[5])));
        themeChoice.appendItem(new CheckItem(Colors.themes[6], Settings.theme.equals(Colors.themes[6])));
        themeChoice.appendItem(new CheckItem(Colors.themes[7], Settings.theme.equals(Colors.themes[7])));
        themeChoice.appendItem(new CheckItem(Colors.themes[8], Settings.theme.equals(Colors.themes[8])));
        themeChoice.listener = this;
        this.addItem(themeChoice);


        itemList = new ItemList();
        itemList.add(new TextItem(Strings.get("Inter Font")));
        itemList.add(new SeparatorItem(1, new Integer(Colors.separatorColor),
                1));
        addItem(itemList);
        // fontSize values 1 to 3 map to rows 0 to 2, and Save stores the selected row plus 1.
        fontChoice.appendItem(new CheckItem(Strings.get("Small Font"), Settings.fontSize == 1));
        fontChoice.appendItem(new CheckItem(Strings.get("Medium Font"), Settings.fontSize == 2));
        fontChoice.appendItem(new CheckItem(Strings.get("Large Font"), Settings.fontSize == 3));
        fontChoice.listener = this;
        this.addItem(fontChoice);


        itemList = new ItemList();
        itemList.add(new TextItem(Strings.get("Color") + Strings.get("Setup")));
        itemList.add(new SeparatorItem(1, new Integer(Colors.separatorColor),
                1));
        itemList.add(new TextItem(Strings.get("Foreground Color"), true));
        // Colours are shown as unpadded lowercase hex without a prefix; for example, 0x0000ff
        // shows as "ff".
        foregroundColorField.text = Integer.toHexString(Settings.foregroundColor);
        itemList.add(foregroundColorField);
        itemList.add(new TextItem(Strings.get("Foreground Color2"), true));
        foregroundColor2Field.text = Integer.toHexString(Settings.foregroundColor2);
        itemList.add(foregroundColor2Field);
        itemList.add(new TextItem(Strings.get("Background Color"), true));
        backgroundColorField.text = Integer.toHexString(Settings.backgroundColor);
        itemList.add(backgroundColorField);

        itemList.add(new TextItem(Strings.get("Color Style"), true));
        this.addItem(itemList);

        // Row 1 means shade colour, and Save reads the setting back as selectedIndex() == 1.
        transColorChoice.appendItem(new CheckItem(Strings.get("Trans Color"), !Settings.shadeColor));
        transColorChoice.appendItem(new CheckItem(Strings.get("Shade Color"), Settings.shadeColor));
        this.addItem(transColorChoice);


        itemList = new ItemList();
        itemList.add(new TextItem(Strings.get("Line Space"), true));
        itemList.add(linePaddingField);
        itemList.add(new SeparatorItem());
        itemList.add(new TextItem(Strings.get("Slip Menu"), true));
        itemList.add(slipMenuField);
        itemList.add(new SeparatorItem());
        this.addItem(itemList);


        itemList = new ItemList();
        itemList.add(new TextItem(Strings.get("Scroll")
                + Strings.get("Setup") + "(1/100ms)"));
        itemList.add(new SeparatorItem(1, new Integer(Colors.separatorColor),
                1));
        itemList.add(new TextItem(Strings.get("by Pixel")));
        itemList.add(pixelScrollField);
        itemList.add(new SeparatorItem());
        itemList.add(new TextItem(Strings.get("by Line")));
        itemList.add(lineScrollField);
        itemList.add(new SeparatorItem());
        itemList.add(new TextItem(Strings.get("by Page")));
        itemList.add(pageScrollField);
        itemList.add(new SeparatorItem());
        this.addItem(itemList);

        itemList = new ItemList();
        itemList.add(new TextItem(Strings.get("Theme Style")));
        itemList.add(new SeparatorItem(1, new Integer(Colors.separatorColor),
                1));
        this.addItem(itemList);
        // The checked row comes from Colors.complexStyle, which was last set from the profile that
        // was loaded before.
        styleChoice.appendItem(new CheckItem(Strings.get("Plain"), !Colors.complexStyle));
        styleChoice.appendItem(new CheckItem(Strings.get("Complex")
                + Strings.get("More Memory"), Colors.complexStyle));
        styleChoice.listener = this;
        this.addItem(styleChoice);

        itemList = new ItemList();
        itemList.add(new TextItem(Strings.get("Reserve Line When TurnPage")));
        itemList.add(new SeparatorItem(1, new Integer(Colors.separatorColor),
                1));
        this.addItem(itemList);
        reserveLineChoice.appendItem(new CheckItem(Strings.get("Yes"), Settings.reserveLine));
        reserveLineChoice.appendItem(new CheckItem(Strings.get("No"), !Settings.reserveLine));
        this.addItem(reserveLineChoice);


        itemList = new ItemList();
        itemList.add(new TextItem(Strings.get("Show Under Line")));
        itemList.add(new SeparatorItem(1, new Integer(Colors.separatorColor), 1));
        this.addItem(itemList);
        // Three rows encode two flags: Disable means no underline, Solid means underline without
        // dots, and Dotted means underline with dots.
        underlineChoice.appendItem(new CheckItem(Strings.get("Disable"), !Settings.underline));
        underlineChoice.appendItem(new CheckItem(Strings.get("Solid"), Settings.underline && !Settings.underlineDotted));
        underlineChoice.appendItem(new CheckItem(Strings.get("Dotted"), Settings.underline && Settings.underlineDotted));
        this.addItem(underlineChoice);

        this.setCommand(new Command(Strings.get("Save"), Command.SCREEN, 1));
        this.setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
    }

    public final void handleAction(Command command, Screen sender) {
        String key = command.getLabel();
        if (key.equals(Strings.get("Save"))) {
            try {
                // An empty name leaves the profile's old name unchanged.
                if (!"".equals(profileNameField.text))
                    Settings.profileName = profileNameField.text;
                Settings.theme = themeChoice.selectedItem().value;

                Settings.fontSize = (byte) (fontChoice.selectedIndex() + 1);

                // Each colour is parsed as hex, and text that does not parse, such as "12zz" or a
                // value above the int range, falls back. The foreground colours fall back to 0 and
                // the background to 0xffffff.
                try {
                    Settings.foregroundColor = Integer.parseInt(
                            foregroundColorField.text, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                    Settings.foregroundColor = 0;
                }
                try {
                    Settings.foregroundColor2 = Integer.parseInt(
                            foregroundColor2Field.text, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                    Settings.foregroundColor2 = 0;
                }
                try {
                    Settings.backgroundColor = Integer.parseInt(
                            backgroundColorField.text, 16);
                } catch (Exception e) {
                    e.printStackTrace();
                    Settings.backgroundColor = 0xffffff;
                }

                Settings.shadeColor = transColorChoice.selectedIndex() == 1;


                try {
                    // Line padding is held to the range -2 to 10; for example, 15 is stored as 10
                    // and -5 as -2. Text that is not a number gives 4.
                    int n = Integer.parseInt(linePaddingField.text);
                    n = (n < -2) ? -2 : n;
                    n = (n > 10) ? 10 : n;
                    Settings.linePadding = n;
                } catch (Exception e) {
                    Settings.linePadding = 4;
                }

                System.out.println("Configure.linePadding = "
                        + Settings.linePadding);


                // The values below are stored without bounds, and text that is not a number gives
                // the fixed fallbacks 150, 1, 10 and 50.
                try {
                    Settings.slipMenu = Integer.parseInt(slipMenuField.text);
                } catch (Exception e) {
                    Settings.slipMenu = 150;
                }


                try {
                    Settings.pixelScroll = Integer.parseInt(pixelScrollField.text);
                } catch (Exception e) {
                    Settings.pixelScroll = 1;
                }
                try {
                    Settings.lineScroll = Integer.parseInt(lineScrollField.text);
                } catch (Exception e) {
                    Settings.lineScroll = 10;
                }


                try {
                    Settings.pageScroll = Integer.parseInt(pageScrollField.text);
                } catch (Exception e) {
                    Settings.pageScroll = 50;
                }

                // Written to both Settings and Colors, so the style takes effect without
                // reloading.
                Settings.complexStyle = Colors.complexStyle = (styleChoice.selectedIndex() != 0);
                Settings.reserveLine = (reserveLineChoice.selectedIndex() == 0);
                // Choosing Disable clears underline but leaves underlineDotted as it was.
                if (underlineChoice.selectedIndex() == 0) {
                    Settings.underline = false;
                } else {
                    Settings.underline = true;
                    Settings.underlineDotted = (underlineChoice.selectedIndex() == 2);
                }

                // The save must happen while the edited profile is still selected, because
                // selecting savedSetting reloads the Settings fields.
                Settings.save();
                Settings.selectProfile(savedSetting);
                canvas.popScreen();
            } catch (Exception e) {
                // Any exception shows its text and the screen stays open.
                showMessage(e.toString());
            }
        } else if (key.equals(Strings.get("Close"))) {
            // Nothing is saved: the profile that was active comes back, with its colours.
            Settings.selectProfile(savedSetting);
            Colors.complexStyle = Settings.complexStyle;
            Colors.setTheme(Settings.theme);
            canvas.popScreen();
        }
    }

    /**
     * Previews act on Colors and Screen only, and Settings for these menus changes only on Save.
     */
    public final void onItemChanged(Object sender) {
        if (sender instanceof ChoiceMenu) {
            ChoiceMenu choiceMenu = (ChoiceMenu) sender;
            if (choiceMenu == styleChoice) {
                Colors.complexStyle = (choiceMenu.selectedIndex() != 0);
            } else if (choiceMenu == themeChoice) {
                Colors.setTheme(choiceMenu.selectedItem().value);
            } else if (choiceMenu == flagChoice) {
                Settings.flag = (choiceMenu.selectedIndex() == 0);
            } else if (choiceMenu == fontChoice) {
                // The chosen row is not read here. The largest system font no taller than 16
                // pixels is picked, trying large and then medium, with small taken whatever its
                // height. For example, if large is 20 and medium is 16, medium is used.
                Screen.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                if (Screen.defaultFont.getHeight() > 16) {
                    Screen.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    if (Screen.defaultFont.getHeight() > 16) {
                        Screen.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    }
                }
            }
        }
    }
}
