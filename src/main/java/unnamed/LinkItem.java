/*
 * A text item whose OK command carries value as its label, so listeners read the chosen value from
 * the command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/** A text that can be chosen; the command it fires is labelled with its current value. */
public final class LinkItem extends TextItem {
	public String value;

	public LinkItem(final String text, final String value) {
		super(text);
		this.value = value;
		setCommand(new Command(value, Command.OK, 1));
	}

	public boolean fireCommand() {
		// The command is rebuilt at fire time, so a value changed after construction reaches the
		// listener.
		command = new Command(value, Command.OK, 1);
		return super.fireCommand();
	}
}
