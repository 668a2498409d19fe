/*
 * Checks that choosing Exit from an open text viewer ends the midlet and saves the reading offset
 * in the avbookmark record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ViewerExitTest {
	@Test
	public void exitFromAReaderEndsTheMidletAndStoresThePosition() throws Exception {
		Emulator.start();
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 200; i++) {
			sb.append("line " + i + "\n");
		}
		Emulator.file("exit/a.txt", sb.toString().getBytes());
		final TextViewer v = TextReadingTest.open("exit", "a.txt");
		Emulator.key(KeyMap.keyRight);
		// The cursor item's offset after the key press is the position Exit is expected to store.
		final int top = v.items[v.cursor].offset;
		Emulator.menu(Strings.get("Exit"));
		Emulator.ended();
		final RecordStore store = RecordStore.openRecordStore("avbookmark", false);
		// The record whose id equals the record count is read as the latest bookmark.
		assertEquals(top, BookRecord.fromBytes(store.getRecord(store.getNumRecords())).position);
	}
}
