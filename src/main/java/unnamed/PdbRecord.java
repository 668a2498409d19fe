/*
 * The constructor fills only offset, through CharConverter.decode on the raw entry; length keeps
 * its default of zero.
 */
package unnamed;

/** An entry of the PalmDoc record list: the big-endian offset of the record, and its length. */
public final class PdbRecord {
	public int offset;
	public int length;

	public PdbRecord(final byte[] entry) {
		offset = CharConverter.decode(entry);
	}
}
