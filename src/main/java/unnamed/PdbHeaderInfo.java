/*
 * A plain holder with public fields and no behaviour of its own.
 */
package unnamed;

/** The PalmDoc record 0: where it starts, the compression (1 none, 2 PalmDoc) and record size. */
public final class PdbHeaderInfo {
	public int dataOffset;
	public short compression;
	public short recordSize;
}
