/*
 * Shows one image file from a Book's file list, and lets the user step through the list or pan the
 * picture. open reads the whole file, up to 102400 bytes, decodes it and centers it. The move
 * methods are reached from ViewerBase's key and drag handling. Depending on navigating, they
 * either release the picture and open the next or previous image, or shift it by 10 pixels. paint
 * draws the picture, or the status message when loading failed. The popup menu sends its two
 * choices back to handleCommand.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageViewer extends ViewerBase {
    public Image image = null;
    public int imageX;
    public int imageY;
    /**
     * List slot of the loaded file, set by open; previousImage starts its walk from it. It is -1
     * when fileName is not in the container.
     */
    public int index = 0;
    /**
     * When true, the move keys change image; when false, they shift the picture by 10 pixels.
     */
    public boolean navigating = true;

    public ImageViewer() {
    }

    public ImageViewer( Book container, String fileName, byte mode ) {
        super( container, fileName, mode );
        image = null;
        // handleCommand tells these two entries apart by their labels.
        MenuItem[] menuItems = new MenuItem[] {
            HomeScreen.openItem,
            HomeScreen.closeItem
        };
        PopupMenu popupMenu = new PopupMenu( this, menuItems );
        setMenu( new Command( Strings.get( "Menu" ), Command.OK, 1 ), popupMenu );
        Settings.save();
        this.open( fileName, mode );
    }
    public final void open( String fileName, byte mode ) {
        super.open( fileName, mode );
        this.setTitle( fileName.substring( fileName.lastIndexOf( '/' ) + 1 ) );
        // Cleared first, so an early return or an exception leaves paint showing statusMessage
        // instead of an image.
        this.loadSucceeded = false;
        fileReader = null;
        try {
            fileReader = new FileReader( fileName );
            // The size is checked before reading, so a file over 102400 bytes is never loaded; the
            // finally block still closes the reader after this return.
            if( fileReader.size > ( 100 * 1024 ) ) {
                this.statusMessage = Strings.get( "too large file" );
                return;
            }
            byte[] imageData = fileReader.readBytes( (int)fileReader.size );
            image = Image.createImage( imageData, 0, imageData.length );
            // Centers with an arithmetic shift. A 100-pixel image on a 240-pixel width gives
            // imageX 70; a 400-pixel image gives -80, so its middle starts on screen.
            imageX = ( width - image.getWidth() ) >> 1;
            imageY = posY + ( ( height - image.getHeight() ) >> 1 );
            index = indexOfCurrent();
            this.loadSucceeded = true;
        } catch( OutOfMemoryError e ) {
            this.loadSucceeded = false;
            this.statusMessage = e.toString();
        } catch( Exception e ) {
            this.loadSucceeded = false;
            this.statusMessage = e.toString();
        } finally {
            try {
                if( fileReader != null ) {
                    fileReader.close();
                }
            } catch( Exception e ) {}
        }
    }
    
    public final void moveUp() {
        if( navigating ) {
            // release drops the current Image and saves Settings before the next file is decoded.
            release();
            previousImage();
        } else {
            imageY -= 10;
        }
    }
    
    public final void moveDown() {
        if( navigating ) {
            release();
            nextImage();
        } else {
            imageY += 10;
        }
    }
    
    public final void moveLeft() {
        if( navigating ) {
            release();
            previousImage();
        } else {
            imageX -= 10;
        }
    }
    
    public final void moveRight() {
        if( navigating ) {
            release();
            nextImage();
        } else {
            imageX += 10;
        }
    }
    
    /**
     * Does nothing while no image is loaded. Each switch recenters the picture, so any panning
     * offset is lost.
     */
    public final void toggleNavigation() {
        if( image != null ) {
            imageX = ( width - image.getWidth() ) >> 1;
            imageY = posY + ( ( height - image.getHeight() ) >> 1 );
            navigating = !navigating;
        }
    }
    
    public final void onEnter() {
    }
    
    /**
     * The navigation methods call this before opening another file. It drops the image, saves
     * Settings, then lets ViewerBase clear current if current still points here.
     */
    public final void release() {
        image = null;
        Settings.save();
        super.release();
    }
    
    public final void paint( Graphics g ) {
        g.setColor( Settings.backgroundColor );
        g.fillRect( posX, posY, width, height );
        if( !loadSucceeded ) {
            int statusMessageWidth = TextRenderer.stringWidth( statusMessage );
            int x = ( width - statusMessageWidth) >> 1;
            int y = ( posY + height - TextRenderer.getHeight() ) >> 1;
            TextRenderer.fillColors( Settings.foregroundColor );
            TextRenderer.drawString( g, statusMessage, x, y );
            return;
        }
        if( image != null ) {
            g.drawImage( image, imageX, imageY, Graphics.TOP | Graphics.LEFT );
        }
        // The overlay is drawn when there is no image, or when showOverlay is on and the free
        // space beside the picture exceeds half of viewHeight. For example, with height 300 and a
        // 100-pixel image, 200 must exceed viewHeight >> 1.
        if( ( image == null ) || ( showOverlay && ( height - image.getHeight() ) > viewHeight >> 1 ) ) {
            drawOverlay( g );
        }
        if( !navigating ) {
            int centerX = width >> 1;
            int centerY = height >> 1;
            // The pan-mode arrows use the foreground color with alpha 0x7f.
            int color = 0x7f000000 | Settings.foregroundColor;
            Colors.drawArrow( g, centerX - 3, centerY -  10, 1, color ); // up
            Colors.drawArrow( g, centerX - 3, centerY +  5, 2, color ); // down
            Colors.drawArrow( g, centerX - 9, centerY -  4, 3, color ); // left
            Colors.drawArrow( g, centerX + 6, centerY -  4, 4, color ); // right
        }
    }
    
    /**
     * Scans the container in order and returns the first entry equal to fileName, or -1.
     */
    private int indexOfCurrent() {
        String fileInContainer;
        int indexOfCurrent = -1;
        for( int i = 0; i < this.container.size; i++ ) {
            fileInContainer = (String)container.get( i );
            if( fileInContainer.equals( fileName ) ) {
                indexOfCurrent = i;
                break;
            }
        }
        return indexOfCurrent;

    }
    /**
     * Walks forward from index, wrapping to 0, and opens the first png, gif, jpg or jpeg. The
     * extension match is case-sensitive. The walk stops on returning to the current file's index,
     * and opens that file again.
     */
    private void nextImage() {
        String fileName;
        String extension;
        int indexOfCurrent = indexOfCurrent();
        while( true ) {
            index++;
            if( indexOfCurrent == index ) {
                // the only image: it was released, so it opens again
                open( this.fileName, (byte)0 );
                break;
            }
            index = index > container.size - 1 ? 0 : index;
            fileName = (String)container.get( index );
            extension = CharConverter.getExtension( fileName );
            if( extension.equals( ".png" ) || extension.equals( ".gif" ) ) {
                open( fileName, (byte)0 );
                break;
            } else if( extension.equals( ".jpg" ) || extension.equals( ".jpeg" ) ) {
                open( fileName, (byte)0 );
                return;
            }
        }
    }

    /**
     * Mirrors nextImage, but starts from the index field set by the last open, walks backwards and
     * wraps from 0 to the last entry. Getting back to the start reopens the current file.
     */
    private void previousImage() {
        String fileName;
        String extension;
        int indexOfCurrent = index;
        while( true ) {
            index--;
            if( indexOfCurrent == index ) {
                open( this.fileName, (byte)0 );
                break;
            }
            index = index < 0 ? container.size - 1 : index;
            fileName = (String)container.get( index );
            extension = CharConverter.getExtension( fileName );
            if( extension.equals( ".png" ) || extension.equals( ".gif" ) ) {
                open( fileName, (byte)0 );
                break;
            } else if( extension.equals( ".jpg" ) || extension.equals( ".jpeg" ) ) {
                open( fileName, (byte)0 );
                return;
            }
        }
    }

    /**
     * super is ViewerBase.pointerDragged. It already claims drags that stay in one half of the
     * screen (moveLeft or moveRight), and long or late drags when a left popup exists. Only a drag
     * it declines, such as one crossing the middle of the screen, reaches the panning below.
     */
    public final boolean pointerDragged( int x, int y ) {
        if( super.pointerDragged( x, y ) ) {
            return true;
        }
        if( scrollable ) {
            if( ( y > height - bottomMargin() ) || ( pointerY > height - bottomMargin() ) ) {
                return false;
            }
        }
        // The picture moves by the press point minus the current point. Pressing at x 100 and
        // dragging to 120 gives dx -20, moving the picture 20 pixels left.
        int dy = pointerY - y;
        int dx = pointerX - x;
        imageX += dx;
        imageY += dy;
        return true;
    }
    
    /**
     * Only PopupMenu commands are handled, matched by the labels of HomeScreen's shared items.
     * Open pushes a file browser over this viewer; Close releases the image before showing a new
     * HomeScreen.
     */
    public final void handleCommand( Screen screen, Command command, Object[] data ) {
        String commandLabel = command.getLabel();
        if( screen instanceof PopupMenu ) {
            if( commandLabel.equals( HomeScreen.openItem.label ) ) {
                FileBrowser browser = new FileBrowser( null, this );
                canvas.pushScreen( browser );
            } else if( commandLabel.equals( HomeScreen.closeItem.label ) ) {
                release();
                canvas.showScreen( new HomeScreen() );
            }
        }
    }    
}
