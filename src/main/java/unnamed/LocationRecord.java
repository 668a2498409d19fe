/*
 * A plain pairing of an int index with a TreeNode entry.
 */
package unnamed;

public final class LocationRecord {
    public int index;
    public TreeNode entry;
}
