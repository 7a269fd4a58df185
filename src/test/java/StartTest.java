/*
 * Checks the canvas once the title shows: the loading text and image, counter at 44, 35 images, a
 * 52-card deck, phase 0, and Select and Exit on the soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadsTheImagesBehindTheLoadingScreenThenShowsTheTitle() throws Exception {
		Phone phone = Phone.start("memory");

		assertEquals("Loading...", ((String[]) phone.get("texts"))[0]);
		assertNotNull(phone.get("loadingImage"));
		assertEquals(44, phone.number("counter"));
		assertEquals(35, ((Image[]) phone.get("images")).length);
		assertEquals(52, ((Card[]) phone.get("deck")).length);
		assertEquals(0, phone.number("phase"));
		assertEquals("Select", phone.canvas.leftKey.getLabel());
		assertEquals("Exit", phone.canvas.rightKey.getLabel());
	}
}
