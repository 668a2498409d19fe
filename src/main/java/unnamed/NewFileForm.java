/*
 * Shows a small form with one empty text field, placed at the bottom of the canvas. New pops the
 * form, then forwards the entered text to commandTarget as a fresh New command carrying an Object
 * array. Close only pops the form.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * NewFileForm.java - Dialog with a single text field.
 * The "New" command passes the entered text on; "Close" dismisses it.
 */
public final class NewFileForm extends ScrollContainer {

	public NewFileForm(BaseScreen viewer) {
		super(viewer);

		setTitle(Strings.get("New"));

		ItemList fields = new ItemList();
		fields.add(new SeparatorItem());
		nameField.text = "";
		fields.add(nameField);
		addItem(fields);

		minHeight = 80;
		layout();
		// layout() must run first, after minHeight is set, so height is final; subtracting it from
		// the canvas height puts the form against the bottom edge.
		posY = BaseScreen.canvas.getHeight() - height;

		setCommand(new Command(Strings.get("New"), Command.OK, 1));
		setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
	}

	public final void handleAction(Command cmd, Screen displayable) {
		String label = cmd.getLabel();
		if (label.equals(Strings.get("Close"))) {
			BaseScreen.canvas.popScreen();
		} else {
			if (label.equals(Strings.get("New"))) {
				// The form is popped before the text is forwarded, so the target handles the
				// command with this form already off the stack.
				BaseScreen.canvas.popScreen();
				commandTarget.handleCommand(this, new Command(
						Strings.get("New"), Command.OK, 1),
						new Object[] { nameField.text });
			}
		}
	}

	// ========== Fields ==========

	public InputField nameField = new InputField();

}
