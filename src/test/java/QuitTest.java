/*
 * Checks that the right soft key on the title ends the MIDlet, polling 100 × 20 ms, about two
 * seconds, for it to go.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

	@Test
	public void rightSoftKeyOnTheTitleEndsTheMIDlet() throws Exception {
		Phone phone = Phone.start("memory");

		phone.key(Phone.RIGHT_SOFT);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof Klondike; i++) {
			Thread.sleep(20);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Klondike);
	}
}
