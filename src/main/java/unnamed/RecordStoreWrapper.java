package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * RecordStoreWrapper.java - Wrapper for javax.microedition.rms.RecordStore.
 * <p>
 * Provides a simplified API for persistent storage operations:
 * open/close, add records, read records, and get record count.
 * All exceptions are silently caught (best-effort storage).
 */
public final class RecordStoreWrapper {

	public RecordStoreWrapper(String name) {
		storeName = name;
	}

    // ========== Open/close ==========

    /**
     * Open or create the record store.
     *
     * @return true if successfully opened
     */
	public final boolean open() {
		// The flag starts true and is cleared on failure. getRecordCount relies on it to report
		// -1.
		open = true;
		try {

			// Passing true creates the store if it does not exist.
			recordStore = RecordStore.openRecordStore(
					storeName, true);
		} catch (RecordStoreException e) {
			open = false;
		}
		return open;
	}

	private boolean open;

	/**
	 * Close the record store and release resources.
	 */
	public final void close() {
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}
	}

	// ========== Query ==========

    /**
     * @return number of records, or -1 if store is not open
     */
	public final int getRecordCount() {
		// -1 tells a store that is not open apart from an empty store, which returns 0.
		int ret = -1;
		if (open) {
			try {
				ret = recordStore.getNumRecords();
			} catch (RecordStoreNotOpenException e) {
				ret = -1;
			}
		}
		return ret;
	}

	// ========== Add ==========

    /**
     * Append a record to the store.
     *
     * @param data record data (or null to skip)
     * @return true if successfully added
     */
	public final boolean addRecord(byte[] data) {
		boolean result = true;
		// Null is rejected without touching the store, but a zero-length array is still added as a
		// record.
		if (data == null) {
			return false;
		}
		try {
			recordStore.addRecord(data, 0, data.length);
		} catch (RecordStoreNotOpenException e) {
			result = false;
		} catch (RecordStoreException e) {
			result = false;
		}
		return result;
	}

	// ========== Read ==========

    /**
     * Read a record by ID.
     *
     * @param id record ID
     * @return record data, or null on failure
     */
	public final byte[] getRecord(int id) {
		byte[] ret = null;
		try {
			// RMS record IDs start at 1. An unknown ID returns null rather than throwing.
			ret = recordStore.getRecord(id);
		} catch (InvalidRecordIDException e) {
			ret = null;
		} catch (RecordStoreNotOpenException e) {
			ret = null;
		} catch (RecordStoreException e) {
			ret = null;
		}
		return ret;
	}

	// ========== Delete ==========

    /**
     * Delete a record store by name.
     *
     * @param name store name
     */
	public static void deleteStore(String name) {
		try {
			// RMS refuses to delete a store that is missing or still open; either failure is
			// ignored.
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
		}
	}

	// ========== Fields ==========

	private String storeName;

	private RecordStore recordStore;

}
