/*
 * A layout item that takes a full-width horizontal band of a set thickness. When a colour is given
 * it paints that band as lines, and when the colour is null it only reserves space.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends BaseItem {
    private int thickness;
    /**
     * When this is null, paint draws nothing, so the item acts as a blank spacer.
     */
    private Integer color = null;
    private int strokeStyle = 0;

    public SeparatorItem() {
        this(1);
    }

    public SeparatorItem(int thickness) {
        this.thickness = thickness;
    }

    public SeparatorItem(int thickness, Integer color, int strokeStyle) {
        this.thickness = thickness;
        this.color = color;
        this.strokeStyle = strokeStyle;
    }

    public final void paint(Graphics g, int cameraX, int cameraY) {
        if (color != null) {
            int saveStrokeStyle = g.getStrokeStyle();
            g.setStrokeStyle(strokeStyle);
            g.setColor(color.intValue());
            // Draws one line per pixel of height, shifted by the camera's y offset.
            for (int i = 0; i < height; i++)
                g.drawLine(posX, posY - cameraY + i, posX + width, posY - cameraY + i);
            g.setStrokeStyle(saveStrokeStyle);
        }
    }

    public final void layout(int[] drawState, int maxWidth) {
        int posY = drawState[1];
        int lineHeight = drawState[3];

        width = maxWidth;
        height = thickness;

        setOffsetX(3);
        setOffsetY(posY + lineHeight + 2);

        drawState[0] = 0;
        drawState[1] = posY + lineHeight + 2 + thickness + 2;
        drawState[2] = maxWidth + 3;
        drawState[3] = 1;
    }
}
