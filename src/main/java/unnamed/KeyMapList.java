/*
 * Lists handset key layouts. Load stores the chosen layout's file path in Settings, saves it,
 * loads that key map and shows the reader canvas; Exit quits the application.
 */
package unnamed;

import com.ismyway.anyview.Anyview;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class KeyMapList extends List implements CommandListener {
    /**
     * Column 0 is the label appended to the list and column 1 the file under /keymap/. Rows are
     * appended in order, so a list index picks the same row here.
     */
    private final String[][] cfgfiles = { { "Moto E2", "E2.rc" }, { "Moto E6/A1200", "E6.rc" }, { "Moto E680/A780", "E680.rc" }, { "Moto E398/E1/E770", "E398.rc" }, { "SE/SAMSUNG", "SONYERICSSON.rc" }, { "Nokia", "NOKIA.rc" }, { "Nokia E61", "E61.rc" }, { "Siemens", "SIEMENS.rc" }, { "Other", "OTHER.rc" } };
    
    public KeyMapList() {
        super( Strings.get( "Key Map" ), List.IMPLICIT );
        for( int i = 0; i < this.cfgfiles.length; i++ ) {
            append( cfgfiles[ i ][ 0 ], null );
        }
        setCommandListener( this );
        addCommand( new Command( Strings.get( "Load" ), Command.OK, 1 ) );
        addCommand( new Command( Strings.get( "Exit" ), Command.BACK, 1 ) );
    }
    
    public final void commandAction( Command command, Displayable screen ) {
        // Commands are told apart by their localized labels, compared with the same Strings.get
        // results used when they were added.
        String label = command.getLabel();
        if( label.equals( Strings.get( "Load" ) ) ) {
            String keymapFilename = cfgfiles[ getSelectedIndex() ][ 1 ];
            // For example, the Nokia E61 row gives "/keymap/E61.rc". The path is stored before
            // Settings.save and loadKeyMap run.
            Settings.keymapPath = new StringBuffer().append( "/keymap/" ).append( keymapFilename ).toString();
            Settings.save();
            KeyMap.loadKeyMap( Settings.keymapPath );
            Platform.getDisplay().setCurrent( ReaderCanvas.getInstance() );
        } else if( label.equals( Strings.get( "Exit" ) ) ) {
            Anyview.exit();
        }
    }
}
