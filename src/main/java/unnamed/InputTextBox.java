/*
 * Opens a system TextBox preloaded with an InputField's text and constraints. OK copies the edited
 * string back into the field, and both commands return to the ReaderCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * InputTextBox.java - A TextBox-based input dialog for editing an InputField.
 */
public final class InputTextBox extends TextBox
        implements CommandListener {

    public InputTextBox(InputField inputField, BaseScreen parentScreen) {
        // Input is limited to 255 characters, with the field's constraints.
        super("", inputField.text, 255, inputField.constraints);
        this.inputField = inputField;
        Command c1 = new Command("确定", Command.OK, 1);
        Command c2 = new Command("取消", Command.BACK, 1);
        addCommand(c1);
        addCommand(c2);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        String lb = c.getLabel();
        // Commands are matched by label, so this literal must equal the label given to the OK
        // command in the constructor.
        if (lb.equals("确定")) {
            inputField.text = getString();
        }
        // Both commands come back here, so cancelling returns without changing inputField.text.
        ReaderCanvas.getInstance().show();
    }

    // === Fields ===

    private InputField inputField;

}
