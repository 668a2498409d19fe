/*
 * A callback interface with one method; the changed item arrives as a plain Object.
 */
package unnamed;

/** told when the value of a choice, slider or check group changes */
public interface ItemStateListener {
	void onItemChanged(Object item);
}
