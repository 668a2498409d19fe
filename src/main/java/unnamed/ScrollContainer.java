/*
 * Lays its children out top to bottom at screen width and checks whether they fit within
 * minHeight. If they don't fit, it lays them out again 8 pixels narrower to leave room for a
 * scroll bar and sizes the scroll thumb. Painting fills the background, draws the bar when
 * scrolling is on, and paints only the children that overlap the visible band.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 滚动部件的容器类
 * 可以容纳其他子项，提供滚动条绘制，
 * 并根据容器宽度对内部子项进行布局。
 */
public class ScrollContainer extends BaseScreen
{
	/**
	 * Height of the visible area used by layout; content taller than this turns scrolling on.
	 */
	public int minHeight = 100;
	
	public ScrollContainer ()
	{
		super ();
		dirty = true;
	}
	
	public ScrollContainer (BaseScreen parent)
	{
		super (parent);
		dirty = true;
	}
	
	public void paint (Graphics g, int offsetX, int offsetY)
	{
		g.setClip(posX, posY, BaseScreen.canvas.getWidth(), height);
		g.setColor(color);
		// Clamps the top to 0 and takes only the visible part: posY 10, offsetY 30 and height 120
		// give top 0 (from -20) and height 10+120-0-30 = 100, capped at the canvas height.
		g.fillRect(posX - offsetX,
			(posY - offsetY < 0) ? 0 : (posY - offsetY),
			width,
			((posY + height - ((posY - offsetY < 0) ? 0 : (posY - offsetY)) - offsetY > BaseScreen.canvas.getHeight()) ?
				BaseScreen.canvas.getHeight() :
				(posY + height - ((posY - offsetY < 0) ? 0 : (posY - offsetY)) - offsetY))
		);
		
		if (scrollable)
		{
			drawScrollBar (g, offsetX);
		}
		
		for (int i = 0; i < children.size; i++)
		{
			ItemList item = (ItemList)children.get(i);
			// Relies on layout giving children rising posY values: children that end above the
			// view are skipped, and the first one that starts below it ends the loop.
			if (item.posY + item.height < posY + offsetY)
			{
				continue;
			}
			if (item.posY > posY + viewHeight + offsetY)
			{
				break;
			}
			item.color = color;
			item.paint (g, offsetX, offsetY);
		}
		
		drawOverlay (g);
		clipToScreen(g);
	}
	
	public synchronized void layout ()
	{
		int rootWidth = BaseScreen.canvas.getWidth();
		viewHeight = minHeight;
		scrollable = false;
		contentHeight = topMargin();
		scrollY = 0;
		
		int newY = this.posY + topMargin();
		for (int i = 0; i < children.size; i++)
		{
			Screen child = (Screen)children.get(i);
			child.posY = newY;
			child.width = rootWidth;
			child.layout ();
			contentHeight += child.height;
			newY += child.height;
			
			// The first pass stops as soon as overflow is known, because the scrolling path lays
			// out every child again anyway.
			if (contentHeight > viewHeight)
			{
				scrollable = true;
				break;
			}
		}
		
		contentHeight += bottomMargin();
		if (contentHeight > viewHeight)
		{
			scrollable = true;
		}
		
		if (!scrollable)
		{
			this.width = rootWidth;
			this.height = contentHeight;
			applySize ();
			return;
		}
		
		scrollable = true;
		contentHeight = 0;
		// Takes 8 pixels off the right side for the scroll bar before the second pass.
		rootWidth -= 8;
		
		newY = this.posY + topMargin();
		for (int i = 0; i < children.size; i++)
		{
			Screen child = (Screen)children.get(i);
			child.posY = newY;
			child.width = rootWidth;
			child.layout ();
			contentHeight += child.height;
			newY += child.height;
		}
		
		contentHeight += bottomMargin();
		
		this.width = rootWidth;
		
		// The thumb is proportional to the visible share: a view of 100 over content of 400 gives
		// 25, while content of 1000 gives 10, which is raised to the 16-pixel floor.
		thumbHeight = viewHeight * viewHeight / contentHeight;
		thumbHeight = thumbHeight < 16 ? 16 : thumbHeight;
		
		this.height = viewHeight;
		
		applySize ();
	}
	
	public final void selectItem (int index)
	{
		if ((items.size < 1) || (selectedIndex == index))
		{
			return;
		}
		
		// An empty list, the index already selected, or an index out of range are ignored;
		// otherwise the new item is marked before the old one is cleared.
		if ((index < 0) || (index > items.size - 1))
		{
			return;
		}
		
		((Screen)items.get(index)).setSelected(true);
		((Screen)items.get(selectedIndex)).setSelected(false);
		selectedIndex = index;
	}
}
