/*
 * Draws a single-line text field in a 20 px frame, with an optional icon, and masks the text with
 * asterisks in password mode. Editing happens in an InputTextBox that BaseScreen.activate opens on
 * the field. layout places the field in a flowing row described by containerBounds, wraps to a new
 * row when the width left is too small, and rewrites containerBounds for the next item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class InputField extends BaseItem {
    
    /**
     * This is the minimum width in units of 5 px, as layout uses it.
     */
    private int minWidth = 60;
    
    public String text = "";   
    
    /**
     * The TextField constraints of the phone's text box that edits the field. Only exactly
     * TextField.PASSWORD masks the text. Any other value shows it as typed.
     */
    public int constraints = 0;  // 0 : normal mode    TextField.PASSWORD : 密码模式，用星花掩盖输入
    
    public Image icon;

    public InputField() {
        super();
        // This gives the field a command from the start, and fire through isSelectable fires it.
        setCommand(Screen.backCommand);
    }

    public InputField(int minWidth, String text) {
        this();
        this.minWidth = minWidth;
        this.text = text;
    }
    
    public InputField(int minWidth, String text, int constraints) {
        this();
        this.minWidth = minWidth;
        this.text = text;
        this.constraints = constraints;
    }
    
    /**
     * Always returns true. Down toggles selection and fire triggers the item's command.
     */
    public final boolean isSelectable(int action) {
        
        // Up is reported as handled without any change.
        if (action == KeyMap.keyUp) {
            return true;
        } else if (action == KeyMap.keyDown) {
            setSelected(!selected);
            return true;
        } else if (action == KeyMap.keyFire) {
            fireCommand();
            return true;
        }
        
        return true;
    }
    
    public final void paint(Graphics g, int clipX, int clipY) {
        
        int x = posX;
        int y = posY - clipY;
        int h = height;
        
        // Skip drawing when the whole item lies above the visible area.
        if (y + h < 0) return;
            
        Colors.drawFrame(g, x, y, width);
        {
            // The inner area starts 1 px inside the frame and is 18 px high, so the frame's edges
            // stay visible.
            x = posX + 1 - clipX;
            y ++;
            int w = width - 2;
            if (icon != null) {
                g.drawImage(icon, x +2, y +2, Graphics.TOP | Graphics.LEFT);
                // The fill and the text shift right by the icon's width so they start after it.
                x += icon.getWidth();
                w -= icon.getWidth();
            }
            if (selected) {
                Colors.drawSelection(g, x, y, w, 18);
            } else {
                g.setColor(Colors.fillColor);
                g.fillRect(x, y, w, 18);
            }
            
            // Centres text in a 20-pixel row. For example, a font height of 12 gives a 4-pixel
            // offset.
            int textY = posY + (20 - TextRenderer.getHeight()) / 2 - clipY;
            {
                if (selected) 
                    TextRenderer.fillColors(Colors.selectedTextColor);
                else {
                    TextRenderer.fillColors(Colors.textColor);
                }

                TextRenderer.setFont(getFont());
                if (this.constraints !=  TextField.PASSWORD) {
                	TextRenderer.drawString(g, text, x+2, textY);
                } else {
                	StringBuffer shadow = new StringBuffer();
                	// One '*' per char, so the mask reveals the length but not the content.
                	for (int i = 0; i < text.length(); i ++) {
                		shadow.append('*');
                	}
                	TextRenderer.drawString(g, shadow.toString(), x+2, textY);
                }
            }
        
        }                
    
    }

    public final void layout(int[] containerBounds, int childIndex) {

        // Height is the larger of the font height and the icon height capped at 16, plus 6 for the
        // frame.
        int h = TextRenderer.getHeight();

        if (icon != null) {
            h = icon.getHeight();
            h = h > 16 ? 16 : h;
            h = h > TextRenderer.getHeight() ? h : TextRenderer.getHeight();
        }
        h += 6;
        // containerBounds holds the x, the y, the width left and the height of the current row.
        setOffsetX(containerBounds[0]);

        // In a container taller than this item, the item is placed one pixel above the bottom of
        // the row.
        if (containerBounds[3] > h)
            setOffsetY(containerBounds[1] + containerBounds[3] - h - 1);
        else
            setOffsetY(containerBounds[1]);
        // Width is at least 20, or 40 with an icon, and at least minWidth*5, capped at childIndex.
        // For example, minWidth 60 gives 300 before the cap.
        int w = 20;
        if (icon != null) w = 40;
        w = w < minWidth * 5 ? minWidth * 5 : w;

        w = w > childIndex ? childIndex : w; 
        width = w;
        height = h;
        
        int x = containerBounds[0];
        int y = containerBounds[1];
        int cH = containerBounds[3];

        // there is no space
        if (containerBounds[2] < w) {
            // Wrap: the item starts a new row at x 3 below the container, and the next free region
            // starts right of it.
            setOffsetY(containerBounds[1] + containerBounds[3] + 1);
            setOffsetX(3);
                containerBounds[0] = w + 3;
                containerBounds[1] = y + cH;
                // The width left on the new row is counted from childIndex, not from the old width
                // left.
                containerBounds[2] = childIndex - w;
                containerBounds[3] = h;
            return;
        } else {
                // The item fits in the current row. Bounds advance past it with a 3-pixel gap,
                // keeping the same y.
                containerBounds[0] = x + w + 3;
                containerBounds[1] = y;
                containerBounds[2] = childIndex - w - x;
                containerBounds[3] = h;
                return;
        }
    }
    
}
