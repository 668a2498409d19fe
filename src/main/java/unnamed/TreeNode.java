/*
 * Holds four parallel arrays of equal length: ids, rows, depths and child nodes for each slot.
 */
package unnamed;

public final class TreeNode {
    public int[] ids;
    public int[] rows;
    public int[] depths;
    public TreeNode[] childNodes;
    public TreeNode( int length ) {
        ids = new int[ length ];
        rows = new int[ length ];
        depths = new int[ length ];
        childNodes = new TreeNode[ length ];
    }
}
