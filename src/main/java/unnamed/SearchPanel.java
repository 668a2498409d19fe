/*
 * A bottom panel with a text field and two check options. Its Search command hands the query and
 * the options to commandTarget, and Close pops the panel. The constructor adds the items, sets
 * minHeight, lays out, and only then derives posY from the laid-out height.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Search panel anchored to the bottom of the canvas. The last submitted query is static, so it
 * reappears in every new instance.
 */
public final class SearchPanel extends ScrollContainer {
    public InputField searchField = new InputField();
    public ChoiceMenu optionsGroup = new ChoiceMenu();
    /**
     * Starts unchecked, while caseSensitiveOption starts checked.
     */
    public CheckItem fromStartOption = new CheckItem(Strings.get("From Start"), false);
    public CheckItem caseSensitiveOption = new CheckItem(Strings.get("Case Sensitive"), true);

    public SearchPanel(BaseScreen owner) {
        super(owner);
        setTitle(Strings.get("Search"));

        // Puts a separator above the field inside one ItemList.
        ItemList searchFieldGroup = new ItemList();
        searchFieldGroup.add(new SeparatorItem());
        searchField.text = lastQuery;
        searchFieldGroup.add(searchField);
        addItem(searchFieldGroup);

        optionsGroup.appendItem(fromStartOption);
        optionsGroup.appendItem(caseSensitiveOption);
        addItem(optionsGroup);

        minHeight = 140;
        layout();

        // Needs layout() to have run with minHeight set. The height it produces places the panel
        // flush with the bottom edge.
        posY = canvas.getHeight() - height;
        // Both labels go through Strings.get, and handleAction compares against the same lookups,
        // so a language file can change the labels without breaking the match.
        setCommand(new Command(Strings.get("Search"), Command.SCREEN, 1));
        setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
    }

    private static String lastQuery = "";

    public final void handleAction(Command command, Screen sender) {
        String s = command.getLabel();
        if (s.equals(Strings.get("Close"))) {
            // Close removes the panel without storing the field's text.
            canvas.popScreen();
        } else if (s.equals(Strings.get("Search"))) {
            // The commandTarget gets the query as the command label and as data[0], then fromStart and
            // caseSensitive as Booleans. With no commandTarget, nothing is sent and lastQuery is kept.
            if (commandTarget != null) {
                lastQuery = searchField.text;
                commandTarget.handleCommand(this, new Command(searchField.text,
                        Command.SCREEN, 1), new Object[]{
                                searchField.text,
                                new Boolean(fromStartOption.checked),
                                new Boolean(caseSensitiveOption.checked)
                });
            }
        }
    }
}
