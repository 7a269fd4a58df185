/*
 * Uses the "file" record store. Changes the options, quits and starts again to check that
 * soundMode and backStyle were saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void soundAndCardBackAreSavedAndHoldOnTheNextStart() throws Exception {
		Phone phone = Phone.start("file");
		phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(4, phone.number("phase"));

		phone.press(Phone.RIGHT);
		assertEquals(0, phone.number("soundMode"));
		// Two LEFT moves on the second option row give backStyle 7. After the restart, a deal uses
		// images[6] as cardBack.
		phone.press(Phone.DOWN, Phone.LEFT, Phone.LEFT);
		assertEquals(7, phone.number("backStyle"));
		phone.press(Phone.LEFT_SOFT);
		assertEquals(0, phone.number("phase"));

		phone.key(Phone.RIGHT_SOFT);
		phone = Phone.start("file");
		assertEquals(0, phone.number("soundMode"));
		assertEquals(7, phone.number("backStyle"));
		phone.press(Phone.SELECT);
		assertSame(((Image[]) phone.get("images"))[6], phone.get("cardBack"));
	}
}
