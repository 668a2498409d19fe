/*
 * Draws a bordered list of MenuItem rows with a 20-pixel key-number column, and lets keys or the
 * pointer pick one. layout must run first: it sets the shared row height, the menu size and how
 * many rows fit, and resets the selection. Picking a leaf calls canvas.popToMenu, then
 * parent.handleCommand with a Command named after the item and with its data. Picking an item with
 * children pushes a new PopupMenu with the same parent, so leaves in any submenu reach the same
 * screen. When not all rows fit, paint shows visibleCount rows from scrollTop, with arrows above
 * and below.
 */
package unnamed;

import com.ismyway.anyview.Anyview;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class PopupMenu extends BaseScreen {
    private MenuItem[] items = null; 
    public int selected = 0;
    public int scrollTop = 0;
    /**
     * Number of rows painted when scrolling; layout sets it to all items or to as many as fit.
     */
    private int visibleCount = 6;
    private BaseScreen parent = null;
    public static boolean visible = true;
    private static int rowPadding = Anyview.largeScreen ? 8 : 4;
    /**
     * Static, so every menu shares the value from the latest layout. For example, a 16-pixel font
     * with rowPadding 4 gives 20.
     */
    private static int itemHeight;
    
    public PopupMenu( BaseScreen parent, MenuItem[] items ) {
        this.parent = parent;
        this.items = items;
    }
    
    private static String getLabel( MenuItem item ) {
        return item.label;
    }

    private static boolean hasChildren( MenuItem item ) {
        return item.children != null;
    }

    /**
     * Returns the widest label, plus 8 when that item has a submenu arrow, plus 28 for the key
     * column and padding. A 50-pixel label with children gives 86.
     */
    private int computeWidth() {
        int maxWidth = 0;
        for( int i = 0; i < items.length; i++ ) {
            MenuItem item = items[ i ];
            String label = getLabel( item );
            int width = hasChildren( item ) ? TextRenderer.stringWidth( label ) + 8 : TextRenderer.stringWidth( label );
            if( width > maxWidth ) {
                maxWidth = width;
            }
        }
        maxWidth += 20 + 8;
        return maxWidth;
    }
    
    /**
     * Gives the shortcut character for a row: rows 0 to 8 show 1 to 9, row 9 shows '*', row 10
     * shows '#', and later rows a blank. These match the keys dispatchKey accepts.
     */
    private static char keyLabel( int index ) {
        int key = index + 1;
        if( key <= 9 ) {
            return Integer.toString( key ).charAt( 0 );
        }
        if( key == 10 ) {
            return '*';
        }
        if( key == 11 ) {
            return '#';
        }
        return ' ';
    }
    
    /**
     * droppedWidth and droppedHeight shift the whole menu up and left from posX and posY.
     */
    public final void paint( Graphics g, int droppedWidth, int droppedHeight ) {
        if( items == null ) {
            return;
        }
        g.setColor( Colors.menuBackground );
        g.fillRect( posX - droppedWidth, posY - droppedHeight, width, height );
        g.setColor( Colors.borderColor );
        g.drawRect( posX - droppedWidth, posY - droppedHeight, width - 1, height - 1 );
        g.setColor( Colors.accentColor );
        g.fillRect( posX - droppedWidth + 1, posY - droppedHeight + 1, 20, height - 2 ); // fill left with accent color
        int minHeight = itemHeight * items.length;
        // A height shortened by layout is always less than all rows together, so this holds
        // exactly when layout limited visibleCount.
        boolean scrollable = minHeight > height;
        if( !scrollable ) {
            for( int i = 0; i < items.length; i++ ) {
                drawItem( g, i, droppedWidth, droppedHeight );
            }
            return;
        }
        for( int i = 0; i < visibleCount; i++ ) {
            // Passing droppedHeight - 5 draws the rows 5 pixels lower, using the 10 extra pixels
            // layout added to leave room for the arrows.
            drawItem( g, i + scrollTop, droppedWidth, droppedHeight - 5 );
        }
        int centerX = posX + ( width >> 1 ) - droppedWidth;
        int y = posY - droppedHeight;
        if( scrollTop != 0 ) {
            Colors.drawArrow( g, centerX - 3, y + 2, 1, Colors.arrowColor ); 
        }
        // The down arrow is hidden only when the last row is visible, that is, when scrollTop
        // equals items.length - visibleCount.
        if( scrollTop != items.length - visibleCount ) {
            y = posY + height - droppedHeight;
            Colors.drawArrow( g, centerX - 3, y - 6, 2, Colors.arrowColor );
        }
    }
    
    /**
     * index is an item index, and its row on screen is index - scrollTop. The key label and the
     * text sit at x + 3 and x + 23, right of the 20-pixel strip, and rowPadding / 2 below the top
     * of the row.
     */
    private void drawItem( Graphics g, int index, int droppedWidth, int droppedHeight ) {
        String keyLabel = new StringBuffer().append( keyLabel( index ) ).append( "." ).toString();
        int x = posX - droppedWidth;
        int y = posY + ( itemHeight * ( index - scrollTop ) ) - droppedHeight;
        String label = getLabel( items[ index ] );
        TextRenderer.setFont( getFont() );
        if( index == selected ) { // item is selected
            Colors.drawSelection( g, x + 1, y + 1, width - 2, itemHeight - 2 );
            if( items[ index ].enabled ) { // item is selected and enabled
                TextRenderer.fillColors( Colors.selectedTextColor );
            } else { // item is selected and disabled
                TextRenderer.fillColors( Colors.accentColor );
            }
            TextRenderer.drawString( g, keyLabel, x + 3, y + ( rowPadding / 2 ) );
            TextRenderer.drawString( g, label, x + 3 + 20, y + ( rowPadding / 2 ) );
        } else { // item is not selected
            if( items[ index ].enabled ) { // item is not selected and enabled
                TextRenderer.fillColors( Colors.textColor );
            } else { // item is not selected and disabled
                TextRenderer.fillColors( Colors.disabledTextColor );
            }
            TextRenderer.drawString( g, keyLabel, x + 3, y + ( rowPadding / 2 ) );
            TextRenderer.drawString( g, label, x + 3 + 20, y + ( rowPadding / 2 ) );
        }
        int halfHeight = itemHeight >> 1;
        // Items with children get a right-pointing arrow near the right border.
        if( hasChildren( items[ index ] ) ) {
            Colors.drawArrow( g, x + width - 7, y + halfHeight - 3, 4, Colors.arrowColor );
        }
    }
    
    /**
     * Fits the menu to the canvas. If all rows exceed the canvas height minus 20, visibleCount
     * becomes (height - 30) / itemHeight, and the menu height that many rows plus 10. With a
     * 200-pixel canvas, 20-pixel rows and 12 items, 240 > 180, so 8 rows show and the height is
     * 170. The width is at least 60.
     */
    public final void layout() {
        itemHeight = TextRenderer.getHeight() + rowPadding;
        ReaderCanvas canvas = ReaderCanvas.getInstance();
        int layoutWidth = computeWidth();
        int layoutHeight = itemHeight * items.length;
        if( layoutHeight > canvas.getHeight() - 20 ) {
            visibleCount = ( canvas.getHeight() - 30 ) / itemHeight;
            layoutHeight = ( visibleCount * itemHeight ) + 10;
        } else {
            visibleCount = items.length;
        }
        width = layoutWidth < 60 ? 60 : layoutWidth;
        height = layoutHeight;
        // Resetting here makes each layout, including the one for a new submenu, start at the
        // first item.
        selected = 0;
        scrollTop = 0;
    }
    
    public final boolean keyPressed( int keyCode ) {
        return dispatchKey( keyCode );
    }
    
    public final boolean dispatchKey( int keyCode ) {
        // The raw right soft key closes the menu before any other mapping is tried.
        if( keyCode == KeyMap.keySoftRight ) {
            ReaderCanvas.getInstance().popScreen();
            return false;
        }
        // Digit keys 1 to 9, star (10) and pound (11) pick the row keyLabel marks, when the menu
        // has that many items. A disabled item is only highlighted.
        int itemKey = -1;
        if( keyCode == KeyMap.keyPound ) {
            itemKey = 11;
        } else if( keyCode == KeyMap.keyStar ) {
            itemKey = 10;
        } else if( keyCode == KeyMap.key1 ) {
            itemKey = 1;
        } else if( keyCode == KeyMap.key2 ) {
            itemKey = 2;
        } else if( keyCode == KeyMap.key3 ) {
            itemKey = 3;
        } else if( keyCode == KeyMap.key4 ) {
            itemKey = 4;
        } else if( keyCode == KeyMap.key5 ) {
            itemKey = 5;
        } else if( keyCode == KeyMap.key6 ) {
            itemKey = 6;
        } else if( keyCode == KeyMap.key7 ) {
            itemKey = 7;
        } else if( keyCode == KeyMap.key8 ) {
            itemKey = 8;
        } else if( keyCode == KeyMap.key9 ) {
            itemKey = 9;
        }
        if( ( itemKey != -1 ) && ( itemKey <= items.length ) ) {
            selected = itemKey - 1;
            if( items[ selected ].enabled ) {
                if( hasChildren( items[ selected ] ) ) {
                    openSubmenu( -1 );
                } else {
                    selectItem( selected );
                }
            }
            return false;
        }
        // Other keys go through KeyMap.mapKey. Up and 2 move one row up, wrapping from the first
        // item to the last and scrolling to the bottom; with 12 items and 8 visible, scrollTop
        // becomes 4. Down and 8 wrap from the last item back to 0.
        int action = KeyMap.mapKey( keyCode );
        if( action == KeyMap.keyUp ) {
            selected--;
            if( selected < 0 ) {
                selected = items.length - 1;
                scrollTop = items.length - visibleCount;
            }
            // Keeps the selected row inside the visible window.
            if( selected < scrollTop ) {
                scrollTop = selected;
            }
        } else if( action == KeyMap.keyDown ) {
            selected++;
            if( selected > items.length - 1 ) {
                scrollTop = 0;
                selected = 0;
            }
            if( selected > scrollTop + ( visibleCount - 1 ) ) {
                scrollTop = selected - visibleCount + 1;
            }
        } else if( action == KeyMap.keyLeft ) {
            ReaderCanvas.getInstance().popScreen();
        } else if( ( action == KeyMap.keyRight ) ) {
            if( hasChildren( items[ selected ] ) && items[ selected ].enabled ) {
                openSubmenu( 1 );
            }
        } else if( action == KeyMap.keyFire ) {
            if( hasChildren( items[ selected ] ) ) {
                openSubmenu( 1 );
            } else {
                selectItem( selected );
            }
        } else if( action == KeyMap.keySoftLeft ) {
            if( hasChildren( items[ selected ] ) ) {
                openSubmenu( 1 );
            } else {
                selectItem( selected );
            }
        } else if( action == KeyMap.keySoftRight ) {
            ReaderCanvas.getInstance().popScreen();
        } else if( action == KeyMap.key0 ) {
            ReaderCanvas.getInstance().popScreen();
        } else if( action == KeyMap.key2 ) {
            selected--;
            if( selected < 0 ) {
                selected = items.length - 1;
                scrollTop = items.length - visibleCount;
            }
            if( selected < scrollTop ) {
                scrollTop = selected;
            }
        } else if( action == KeyMap.key4 ) {
            ReaderCanvas.getInstance().popScreen();
        } else if( action == KeyMap.key6 ) {
            if( hasChildren( items[ selected ] ) ) {
                openSubmenu( 1 );
            }
        } else if( action == KeyMap.key8 ) {
            selected++;
            if( selected > items.length - 1 ) {
                scrollTop = 0;
                selected = 0;
            }
            if( selected > scrollTop + ( visibleCount - 1 ) ) {
                scrollTop = selected - visibleCount + 1;
            }
        } else if( action == KeyMap.key5 ) {
            if( hasChildren( items[ selected ] ) ) {
                openSubmenu( 1 );
            } else {
                selectItem( selected );
            }
        }
        // Mapped keys return true; the digit shortcuts and the raw right soft key return false.
        return true;
    }
    
    /**
     * The submenu keeps this menu's parent and is placed 10 pixels inside this menu's right edge,
     * moved left if it would pass the canvas edge. Its top goes 20 pixels above the canvas bottom,
     * unless that is lower than the selected row, in which case it aligns with this menu's top.
     * With a 320-pixel canvas and a 100-pixel submenu, y is 200; if the selected row starts at 90,
     * y becomes posY.
     */
    private void openSubmenu( int direction ) {
        ReaderCanvas canvas = ReaderCanvas.getInstance();
        MenuItem[] children = items[ selected ].children;
        PopupMenu submenu = new PopupMenu( parent, children );
        // layout must run before the size checks below, because width and height come from it.
        submenu.layout();
        int x = posX + width - 10;
        if( x + submenu.width > canvas.getWidth() ) {
            x = canvas.getWidth() - submenu.width;
        }
        int y = canvas.getHeight() - submenu.height - 20;
        if( y > posY + ( selected - scrollTop ) * itemHeight  ) {
            y = posY;
        }
        submenu.setPosition( x, y );
        canvas.pushScreen( submenu );
    }
    
    /**
     * Does nothing without a parent or for a disabled item. canvas.popToMenu runs before the
     * parent's handleCommand, which gets the item label as the command label and the item data in
     * a one-element array.
     */
    private void selectItem( int index ) {
        if( parent != null && items[ index ].enabled ) {
            canvas.popToMenu();
            parent.handleCommand( this, new Command( items[ index ].label, Command.OK, 1 ), new Object[] { items[ index ].data } );
        }
    }
    
    /**
     * The item under y, or -1 below the last row shown. A scrolling menu draws its rows 5 pixels
     * lower.
     */
    private int indexAt( int y ) {
        // Integer division truncates toward zero, so a y up to one row above posY still gives row
        // 0, and callers check the bounds. With posY 50, 20-pixel rows and no scrolling, y 95
        // gives row 2.
        int row = ( y - posY - ( itemHeight * items.length > height ? 5 : 0 ) ) / itemHeight;
        return row < visibleCount ? row + scrollTop : -1;
    }

    /**
     * Records the press point for pointerReleased, and selects the row under it only when the
     * press is inside the menu.
     */
    public final boolean pointerPressed( int x, int y ) {
        int index = indexAt( y );
        if( ( x > posX ) && ( x < posX + width ) && ( y > posY ) && ( y < posY + height ) && ( index > -1 ) ) {
            selected = index;
        }
        pointerX = x;
        pointerY = y;
        return true;
    }

    /**
     * If both press and release are inside, the row is acted on only when the release lands on the
     * row the press selected and that item is enabled. A press outside that ends inside only moves
     * the selection. A press and a release both outside close this menu.
     */
    public final boolean pointerReleased( int x, int y ) {
        if( ( pointerX > posX ) && ( pointerX < posX + width ) && ( pointerY > posY ) && ( pointerY < posY + height ) ) {
            if( ( x > posX ) && ( x < posX + width ) && ( y > posY ) && ( y < posY + height ) ) {
                int index = indexAt( y );
                if( index == selected && items[ selected ].enabled ) {
                    if( hasChildren( items[ selected ] ) ) {
                        openSubmenu( -1 );
                    } else {
                        selectItem( selected );
                    }
                }
                return false;
            }
            return false;
        }
        if( ( x > posX ) && ( x < posX + width ) && ( y > posY ) && ( y < posY + height ) ) {
            selected = ( ( y - posY ) / itemHeight ) + scrollTop;
            return true;
        }
        canvas.popScreen();
        return false;
    }
}
