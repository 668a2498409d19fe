/*
 * A dialog of fixed height, docked at the bottom of the canvas, that holds a percentage and steps
 * it with the arrow and number keys. The value shows both in the title and as a number drawn over
 * an icon. Direction keys change only the percent field, and the next paint reads it again to
 * redraw the number and rebuild the title. Confirming goes through handleAction, which pops this
 * screen before it forwards the chosen value, so the target receives it after the dialog has gone.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 跳转菜单
 */
public final class JumpDialog extends ScrollContainer
{
	/**
	 * Stays null if the image fails to load, and paint then skips both the icon and the number
	 * drawn over it.
	 */
	private Image jumpIcon = null;
	private int iconX;
	private int iconY;
	
	private int percent = 0;
	
	/**
	 * Lets the user pick a percentage from 0 to 99 and passes it to commandTarget as a command
	 * labelled with that number.
	 */
	public JumpDialog (BaseScreen parent, int percent)
	{
		super(parent);
		this.setTitle(Strings.get("Jump") + " - " + percent + "%");
		this.percent = percent;
		// Height is fixed at 120 pixels, and posY puts the dialog's bottom edge on the canvas
		// bottom; a 320-pixel canvas gives posY 200.
		this.height = 120;
		this.posY = BaseScreen.canvas.getHeight() - height;
		
		try
		{
			jumpIcon = Image.createImage("/res/jump.png");
			// Centres the icon across the width set by the superclass and places it 30 pixels
			// below the dialog's top edge.
			this.iconX = (width - jumpIcon.getWidth()) >> 1;
			this.iconY = posY + 30;
		}
		catch (Exception err)
		{
		}
		
		this.setCommand(new Command(Strings.get("Jump"), Command.OK, 1));
		this.setCommand(new Command(Strings.get("Close"), Command.EXIT, 1));
	}
	
	/**
	 * Left empty so the fixed size and position set in the constructor are not replaced by the
	 * container's layout, which sizes itself from its children.
	 */
	public final synchronized void layout ()
	{
		
	}
	
	public final void paint (Graphics g, int offsetX, int offsetY)
	{
		g.setClip(posX, posY, BaseScreen.canvas.getWidth(), height);
		g.setColor(color);
		g.fillRect(posX - offsetX,
			(posY - offsetY < 0) ? 0 : (posY - offsetY),
			width,
			((posY + height - ((posY - offsetY < 0) ? 0 : (posY - offsetY)) - offsetY > BaseScreen.canvas.getHeight()) ?
				BaseScreen.canvas.getHeight() :
				(posY + height - ((posY - offsetY < 0) ? 0 : (posY - offsetY)) - offsetY))
		);
		
		if (jumpIcon != null)
		{
			g.drawImage (jumpIcon, iconX, iconY, Graphics.LEFT | Graphics.TOP);
			
			String txt = percent + "";
			int txtX = (width - TextRenderer.stringWidth(txt)) >> 1;
			int txtY = posY + (height - TextRenderer.getHeight()) / 2;
			
			// Draws the number twice: a shadow one pixel to the left first, then the text colour
			// on top.
			TextRenderer.fillColors (Colors.shadowColor);
			TextRenderer.drawString(g, txt, txtX - 1, txtY);
			TextRenderer.fillColors (Colors.textColor);
			TextRenderer.drawString(g, txt, txtX, txtY);
			
			// The title is rebuilt on every paint, so it follows each key change without any key
			// branch having to set it.
			setTitle(Strings.get("Jump") + " - " + percent + "%");
		}
		
		drawOverlay (g);
		clipToScreen(g);
	}
	
	public final boolean keyPressed (int key)
	{
		int action = KeyMap.mapKey(key);
		
		if ((action == KeyMap.keyUp) || (action == KeyMap.key2))
		{
			// Up or 2 moves back by 10 and clamps at 0, so 5 becomes 0.
			percent -= 10;
			percent = percent < 0 ? 0 : percent;
			return true;
		}
		else if ((action == KeyMap.keyDown) || (action == KeyMap.key8))
		{
			percent += 10;
			// Capped at 99, so 95 plus 10 gives 99 and the value never reaches 100.
			percent = percent > 99 ? 99 : percent;
			return true;
		}
		else if ((action == KeyMap.keyFire) || (action == KeyMap.key5))
		{
			// Fire or 5 confirms with a new Jump command, which handleAction matches by its label
			// only; unlike the other handled keys this branch returns false.
			handleAction(new Command(Strings.get("Jump"), Command.OK, 1), null);
			return false;
		}
		else if ((action == KeyMap.keyLeft) || (action == KeyMap.key4))
		{
			percent--;
			percent = percent < 0 ? 0 : percent;
			return true;
		}
		else if ((action == KeyMap.keyRight) || (action == KeyMap.key6))
		{
			percent++;
			percent = percent > 99 ? 99 : percent;
			return true;
		}
		
		return super.keyPressed(key);
	}
	
	/**
	 * Uses the same key mapping as keyPressed, so both entry points change percent in the same
	 * way; unmatched keys go to the superclass.
	 */
	public final boolean dispatchKey (int key)
	{
		int action = KeyMap.mapKey(key);
		
		if ((action == KeyMap.keyUp) || (action == KeyMap.key2))
		{
			percent -= 10;
			percent = percent < 0 ? 0 : percent;
			return true;
		}
		else if ((action == KeyMap.keyDown) || (action == KeyMap.key8))
		{
			percent += 10;
			percent = percent > 99 ? 99 : percent;
			return true;
		}
		else if ((action == KeyMap.keyFire) || (action == KeyMap.key5))
		{
			handleAction(new Command(Strings.get("Jump"), Command.OK, 1), null);
			return false;
		}
		else if ((action == KeyMap.keyLeft) || (action == KeyMap.key4))
		{
			percent--;
			percent = percent < 0 ? 0 : percent;
			return true;
		}
		else if ((action == KeyMap.keyRight) || (action == KeyMap.key6))
		{
			percent++;
			percent = percent > 99 ? 99 : percent;
			return true;
		}
		
		return super.dispatchKey(key);
	}
	
	public final void handleAction(Command command, Screen screen)
	{
		// Commands are told apart by their localized label text, not by type or priority.
		String label = command.getLabel();
		
		// cancel
		if (label.equals(Strings.get("Close")))
		{
			BaseScreen.canvas.popScreen();
			return;
		}
		
		// jump
		if (label.equals(Strings.get("Jump")))
		{
			// Pops first, then sends the value as a new OK command whose label is just the number,
			// e.g. "37".
			BaseScreen.canvas.popScreen();
			
			if (commandTarget != null)
			{
				commandTarget.handleCommand(this, new Command(percent + "", Command.OK, 1), null);
			}
		}
	}
}
