package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void homeScreenComesUpWithVersionAndMenu() throws Exception {
		final BaseScreen home = Emulator.top();
		assertTrue(home instanceof HomeScreen);
		assertTrue(home.title.endsWith("1.0.0"));
		assertEquals(Strings.get("Menu"), home.leftTarget.getLabel());
		Emulator.paint();
	}
}
