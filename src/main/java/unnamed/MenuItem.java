/*
 * One popup menu entry: a label, optional data handed back when chosen, an enabled flag, and
 * optional children that make it a submenu.
 */
package unnamed;

public final class MenuItem {
    public String label = null;
    public Object data = null;
    public boolean enabled = true;
    public MenuItem[] children = null;
    
    public MenuItem( String label ) {
        this.label = label;
    }

    public MenuItem( String label, Object data ) {
        this.data = data;
        this.label = label;
    }
    
    public MenuItem( String label, MenuItem[] children ) {
        this.label = label;
        this.children = children;
    }
}
