/*
 * Holds check items and keeps their checked flags in step with selection, acting as radio buttons
 * when built with singleSelect.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * List of check items allowing a single or multiple choice.
 * 
 */
public final class ChoiceMenu extends ItemList {
	private boolean singleSelect = false;
	public ItemStateListener listener = null;
	
	public ChoiceMenu() {
		super();
	}
	public ChoiceMenu(final boolean singleSelect) {
		super();
		this.singleSelect = singleSelect;
	}
	public final void appendItem(final CheckItem item) {
		// The command label is the item's index at the time it is added, so the first item gets
		// "0" and the third "2"; onSelect parses that label back into a position in children.
		item.setCommand(new Command(""+children.size, Command.OK, 1));
		item.radio = singleSelect;
		item.owner = this;
		super.add(item);
	}
	/**
	 * Returns the first checked item's index, or -1 if none is checked.
	 */
	public final int selectedIndex() {
		for(int i=0;i<children.size;i++) {
			CheckItem item = (CheckItem)children.get(i);
			if(item.checked) {
				return i;
			}
		}
		return -1;
	}
	public final CheckItem selectedItem() {
		for(int i=0;i<children.size;i++) {
			CheckItem item = (CheckItem)children.get(i);
			if(item.checked) {
				return item;
			}
		}
		return null;
	}
	public final boolean onSelect() {
		CheckItem item;
		int i=Integer.parseInt(ItemList.getLabel());
		boolean newValue;
		// Single choice clears every item and then checks the chosen one; multiple choice flips
		// only the chosen item.
		if(singleSelect) {
			for(int j=0;j<children.size;j++) {
				((CheckItem)children.get(j)).checked = false;
			}
			item=(CheckItem)children.get(i);
			newValue=true;
		}else{
			item=(CheckItem)children.get(i);
			if(item.checked) {
				newValue=false;
			}else{
				newValue=true;
			}
		}
		item.checked=newValue;
		if(listener != null) {
			listener.onItemChanged(this);
		}
		return true;
	}
}
