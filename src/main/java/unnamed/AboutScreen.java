/*
 * Builds a fixed screen of two text items, the description and the MIDlet-Version property, with a
 * Close command that pops it off the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/** Says what the reader is and which version runs. */
public final class AboutScreen extends BaseScreen {
	public static final String text = "E-book reader: GB2312, UTF-8 and UTF-16 text, HTML, UMD, PalmDoc and images";

	public AboutScreen() {
		setTitle(Strings.get("About"));
		final ItemList content = new ItemList();
		content.add(new TextItem(text, true));
		content.add(new TextItem("Version " + Platform.getAppProperty("MIDlet-Version"), true));
		setContent(content);
		setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
	}

	public void handleAction(final Command c, final Screen source) {
		// Commands are matched by their translated label, so this compare and the constructor must
		// both use Strings.get.
		if (c.getLabel().equals(Strings.get("Close"))) {
			canvas.popScreen();
		}
	}
}
