/*
 * Checks that menuCursor wraps from 0 up to 4 and back down to 0, that SELECT on item 2 opens
 * phase 4 and LEFT_SOFT returns, and that LEFT_SOFT also picks an item.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {

	@Test
	public void markerWrapsRoundTheFiveItemsAndSelectPicksOne() throws Exception {
		Phone phone = Phone.start("memory");

		phone.press(Phone.UP);
		assertEquals(4, phone.number("menuCursor"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.number("menuCursor"));
		phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(2, phone.number("menuCursor"));

		phone.press(Phone.SELECT);
		assertEquals(4, phone.number("phase"));
		phone.press(Phone.LEFT_SOFT);
		assertEquals(0, phone.number("phase"));

		phone.press(Phone.UP, Phone.UP, Phone.LEFT_SOFT);
		assertEquals(6, phone.number("phase"));
	}
}
