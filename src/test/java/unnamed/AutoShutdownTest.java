/*
 * Sets a 400 ms idle limit after a key press, and checks that the MIDlet ends no sooner than 400
 * ms after that input.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AutoShutdownTest {
	@Test
	public void theMidletEndsAfterTheIdleTimeOfAutoShutdown() throws Exception {
		Emulator.start();
		Emulator.key(KeyMap.keyDown);
		final long input = BaseScreen.canvas.lastInputTime;
		Settings.autoShutdownMs = 400;
		Emulator.ended();
		assertTrue(System.currentTimeMillis() - input >= 400);
	}
}
