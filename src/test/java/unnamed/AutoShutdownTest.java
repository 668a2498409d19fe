package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.ismyway.anyview.Anyview;

public class AutoShutdownTest {
	@Test
	public void theMidletEndsAfterTheIdleTimeOfAutoShutdown() throws Exception {
		Emulator.start();
		Settings.autoShutdownMs = 400;
		BaseScreen.canvas.keyReleased(KeyMap.keyDown);
		Thread.sleep(200);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Anyview);
		Thread.sleep(1000);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Anyview);
	}
}
