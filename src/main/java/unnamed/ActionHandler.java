/*
 * Callback through which screens and items pass a fired command and the screen it came from.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/** receives the command of a screen or item when it is fired */
public interface ActionHandler {
	void handleAction(Command command, Screen source);
}
