/*
 * Holds a reference to a FileBrowser window and a one-byte action code, and runs that action on
 * the window when it is executed. ReaderCanvas.post hands a trigger to the canvas thread, which
 * calls execute on its next pass.
 */
package unnamed;

public final class ActionTrigger {
    public final byte actionType;
    private FileBrowser window;

    public ActionTrigger(FileBrowser window, byte actionType) {
        this.window = window;
        this.actionType = actionType;
    }

    /**
     * Code 1 shows the root directory and code 2 opens the selection with argument 0. Any other
     * code, or a null window, does nothing.
     */
    public final void execute() {
        if (window != null) {
            switch (actionType) {
                case 1:
                    window.showRootDirectory();
                    break;
                case 2:
                    window.openSelected((byte) 0);
                    break;
                default:
            }
        }
    }
}
