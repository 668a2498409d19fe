/*
 * Checks that picking Exit from the home menu ends the MIDlet, waiting up to ten seconds.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.ismyway.anyview.Anyview;

public class ExitTest {
	@Test
	public void exitFromTheHomeMenuEndsTheMidlet() throws Exception {
		Emulator.start();
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Anyview);
		Emulator.menu(Strings.get("Exit"));
		Emulator.ended();
	}
}
