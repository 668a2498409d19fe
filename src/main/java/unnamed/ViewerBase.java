/*
 * Common base for full-screen viewers. It keeps the file shown, its Book container and mode,
 * content margins from Settings.pagePadding, and a static current for the viewer last opened.
 * dispatchKey turns keys into the abstract move and toggle methods, soft-key actions or menus, and
 * overridable digit hooks. pointerDragged turns drags into moveLeft, moveRight or the left popup,
 * and updateStatus rebuilds a clock line at most once a second. Static helpers build color
 * gradients and decode bytes.
 */
package unnamed;

import java.util.Calendar;

public abstract class ViewerBase extends BaseScreen {
    public int[] colors;
    public int cursor = 0;
    /**
     * Set by open and cleared by release only while it still refers to the releasing viewer, so
     * releasing an older viewer does not clear a newer one.
     */
    public static ViewerBase current = null;
    public int linesPerPage = 0;
    public Book container;
    public int readOffset = 0;
    public boolean loaded = false;
    public byte[] buffer;
    public String fileName;
    public String statusMessage = AboutScreen.text;
    public LineInfo[] items;
    public long lastClockUpdate = System.currentTimeMillis();
    public int contentX;
    /**
     * Left and right padding. The left comes from bits 8-15 of Settings.pagePadding and the right
     * from bits 0-7, each capped at 8. 0x0305 gives 3 and 5; 0x0C02 gives 8 and 2.
     */
    public int[] margins = new int[ 2 ];
    public static int bufferSize = 4096;
    public byte[] emptyBytes = new byte[ 0 ];
    public FileReader fileReader;
    public boolean visible = true;
    public byte mode = 0x1;
    public boolean loadSucceeded = true;
    
    /**
     * Subclasses such as ImageViewer call this first, so fileName, mode and current are set before
     * loading.
     */
    public void open( String fileName, byte mode ) {
        this.fileName = fileName;
        this.mode = mode;
        current = this;
    }

    public final boolean keyPressed( int keyCode ) {
        return dispatchKey( keyCode );
    }
    
    public int contentWidth;


    public ViewerBase() {
    }

    public ViewerBase( Book container, String fileName, byte mode ) {
        this.container = container;
        this.fileName = fileName;
        this.mode = mode;
        margins[ 0 ] = ( Settings.pagePadding >> 8 ) & 0xff;
        margins[ 1 ] = Settings.pagePadding & 0xff;
        margins[ 0 ] = margins[ 0 ] > 8 ? 8 : margins[ 0 ];
        margins[ 1 ] = margins[ 1 ] > 8 ? 8 : margins[ 1 ];
        contentX = margins[ 0 ];
        // contentWidth is the canvas width less both margins, for example 240 - 3 - 5 = 232.
        contentWidth = canvas.getWidth() - margins[ 0 ] - margins[ 1 ];
    }

    /**
     * Keys are mapped by KeyMap.mapKeyOrientation with true. The result is true only for the move,
     * toggle and direct soft-key action paths. Opening a soft-key popup and the digit hooks return
     * false.
     */
    public final boolean dispatchKey( int keyCode ) {
        boolean dispatched = false;
        int action = KeyMap.mapKeyOrientation( keyCode, true );
        if( action == KeyMap.keyUp || action == KeyMap.key2 ) {
            moveUp();
            dispatched = true;
        } else if( action == KeyMap.keyDown || action == KeyMap.key8 ) {
            moveDown();
            dispatched = true;
        } else if(  ( action == KeyMap.keyFire ) || ( action == KeyMap.key5 ) ) {
            toggleNavigation();
            dispatched = true;
        } else if( action == KeyMap.keyLeft || action == KeyMap.key4 || action == KeyMap.keyUser1 ) {
            moveLeft();
            dispatched = true;
        } else if( action == KeyMap.keyRight || action == KeyMap.key6 || action == KeyMap.keyUser2 ) {
            moveRight();
            dispatched = true;
        } else if( action == KeyMap.keySoftLeft || action == KeyMap.keyStar ) {
            // A soft key acts only when listener and its target are set. When a popup is attached,
            // the popup opens instead of the action.
            if( ( listener != null ) && ( leftTarget != null )  ) {
                if( leftPopup == null ) {
                    listener.handleAction( leftTarget, null );
                    dispatched = true;
                } else {
                    openMenu( leftPopup );
                }
            }
        } else if( action == KeyMap.keySoftRight || action == KeyMap.keyPound ) {
            if( ( listener != null ) && ( rightTarget != null ) ) {
                if( rightPopup == null ) {
                    listener.handleAction( rightTarget, null );
                    dispatched = true;
                } else {
                    openMenu( rightPopup );
                }
            }
        } else if( action == KeyMap.key1 ) {
            onKey1();
        } else if( action == KeyMap.key3 ) {
            onKey3();
        } else if( action == KeyMap.key7 ) {
            onKey7();
        } else if( action == KeyMap.key9 ) {
            onKey9();
        } else if( action == KeyMap.key0 ) {
            onKey0();
        }
        return dispatched;
    }
    
    /**
     * Empty hooks for keys 1, 3, 7, 9 and 0, for subclasses to override.
     */
    public void onKey1() {
    }
    
    public void onKey3() {
    }
    
    public void onKey7() {
    }
    
    public void onKey9() {
    }
    
    public void onKey0() {
    }
    
    public abstract void moveUp();
    
    public abstract void moveDown();
    
    public abstract void moveLeft();
    
    public abstract void moveRight();
    
    public abstract void toggleNavigation();
    
    public abstract void onEnter();

    /**
     * Blends color1 into color2 over paletteSize entries, each channel moving by the integer step
     * (from - to) / (paletteSize - 1). From 0x000000 to 0x0000FF in 4 gives 0x00, 0x55, 0xAA,
     * 0xFF. Steps truncate, so 0 to 100 in 4 gives 0, 33, 66, 100. paletteSize must be at least 2,
     * since 1 divides by zero. Red is color1 >> 16 without a mask, so bits above 23 stay in it.
     */
    public static final int[] gradient( int color1, int color2, int paletteSize ) {
        int[] gradient = new int[ paletteSize ];
        int fromRed = color1 >> 16; 
        int fromGreen = ( color1 >> 8 ) & 0xff;
        int fromBlue = color1 & 0xff;
        int toRed = color2 >> 16; 
        int toGreen = ( color2 >> 8 ) & 0xff;
        int toBlue = color2 & 0xff;
        int redStep = ( fromRed - toRed ) / ( paletteSize - 1 );
        int greenStep = ( fromGreen - toGreen ) / ( paletteSize - 1 );
        int blueStep = ( fromBlue - toBlue ) / ( paletteSize - 1 );
        for( int i = 1; i < paletteSize - 1 ; i++ ) {
            gradient[ i ] = ( ( fromRed - ( redStep * i ) ) << 16 ) | ( ( fromGreen - ( greenStep * i ) ) << 8 ) | ( fromBlue - ( blueStep * i ) );
        }
        // The loop leaves out both ends, so they are set here to the exact input colors.
        gradient[ 0 ] = color1;
        gradient[ paletteSize - 1 ] = color2;
        return gradient;
    }
    
    public final boolean canExit() {
        return true;
    }

    /**
     * Rebuilds statusText at most once per 1000 ms. It returns true only when it rebuilt it or the
     * base class reported a change.
     */
    public boolean updateStatus() {
        if( super.updateStatus() ) {
            return true;
        }
        if( ( System.currentTimeMillis() - this.lastClockUpdate ) < 1000L ) {
            return false;
        }
        this.lastClockUpdate = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get( Calendar.HOUR );
        int minute = calendar.get( Calendar.MINUTE );
        int second = calendar.get( Calendar.SECOND );
        int meridiem = calendar.get( Calendar.AM_PM );
        // Calendar.HOUR runs 0-11, so 12 is added for PM: 3 PM gives 15, and the zero-padded clock
        // reads 15:07:09.
        if( meridiem == Calendar.PM ) {
            hour += 12;
        }
        StringBuffer clockBuffer = new StringBuffer();
        clockBuffer.append( hour < 10 ? "0" : "" ).append( hour ).append( ":" );
        clockBuffer.append( minute < 10 ? "0" : "" ).append( minute ).append( ":" );
        clockBuffer.append( second < 10 ? "0" : "" ).append( second );
        String clock = clockBuffer.toString();
        String status = null;
        // The percent is shown only when getProgressPercent is non-negative, and the default
        // returns -1.
        if( Settings.showPercent && getProgressPercent() > -1 ) {
            status = new StringBuffer( String.valueOf( getProgressPercent() ) ).append( "% " ).append( clock ).toString();
        } else {
            status = clock;
        }
        // Free memory is appended in kilobytes, for example "42% 15:07:09 | 812k".
        if( Settings.showMemory ) {
            statusText = new StringBuffer( status ).append( " | " ).append( Runtime.getRuntime().freeMemory() >> 10 ).append( "k" ).toString();
        } else {
            statusText = status;
        }
        return true;
    }
    public int getProgressPercent() {
        return -1;
    }
    
    /**
     * Reads byte pairs low byte first as one char. A trailing odd byte is dropped, for example
     * {0x41, 0x00, 0x42} gives "A". A null or empty buffer gives an empty string.
     */
    public static  String bytesToString( byte[] buffer ) {
        StringBuffer stringBuffer = new StringBuffer();
        int i = 0;
        while( buffer != null && i < buffer.length ) {
            int ch = buffer[ i ] & 0xff;
            if( i + 1 >= buffer.length ) {
                break;
            }
            ch += ( buffer[ i + 1 ] & 0xff ) << 8;
            stringBuffer.append( (char)ch );
            i += 2;
            if( i >= buffer.length ) {
                break;
            }
        }
        return stringBuffer.toString();
    }
    /**
     * Decodes a copy of buffer as UTF-8 and returns a decoding exception's text instead of
     * throwing it. A null buffer fails at buffer.length, before the try.
     */
    public static  String decodeUtf8( byte[] buffer ) {
        byte[] utf8Buf = new byte[ buffer.length ];
        System.arraycopy( buffer, 0, utf8Buf, 0, utf8Buf.length );
        String utf8String = null;
        try {
            utf8String = new String( utf8Buf, "UTF-8" );
        } catch( Exception e ) {
            utf8String = e.toString();
        }
        return utf8String; 
    }
    
    /**
     * After the base class and the bottom-margin check, a drag longer than Settings.slipMenu
     * pixels, or released more than 2000 ms after lastTapTime, opens leftPopup when there is one.
     */
    public boolean pointerDragged( int x, int y ) {
        if( super.pointerDragged( x, y ) ) {
            return true;
        }
        if( scrollable ) {
            if( ( y > height - bottomMargin() ) || ( pointerY > height - bottomMargin() ) ) {
                return false;
            }
        }
        int dy = pointerY - y;
        int dx = pointerX - x;
        int dragDistanceSquare = dx * dx + dy * dy; 
        int threshShold = Settings.slipMenu * Settings.slipMenu;  
        if( ( ( dragDistanceSquare > threshShold ) || ( ( System.currentTimeMillis() - lastTapTime ) > 2000L ) ) && ( leftPopup != null ) ) { // a long drag or a late release opens the left popup at the release point
            // The popup is clamped to fit: on a 240-pixel canvas with a 100-pixel popup, x 200
            // gives 140.
            int popupX = x < canvas.getWidth() - leftPopup.width ? x : canvas.getWidth() - leftPopup.width;
            int popupY = y < canvas.getHeight() - leftPopup.height ? y : canvas.getHeight() - leftPopup.height;
            leftPopup.setPosition( popupX, popupY );
            canvas.pushScreen( leftPopup );
            return true;
        }
        // The halves split at height / 2, without posY. A drag that crosses the middle returns
        // false, which lets a subclass such as ImageViewer handle it.
        if( pointerY < height / 2 ) { // pressed over the upper part of the screen
            if( y < height / 2 ) { // released over the upper part too
                moveLeft();
                return true;
            } else {
                return false;
            }
        } else { // pressed over the lower part of the screen          
            if( y > height / 2 ) { // released over the lower part too
                moveRight();
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Clears current only if it still refers to this viewer.
     */
    public void release() {
        if( current == this ) {
            current = null;
        }
    }
}
