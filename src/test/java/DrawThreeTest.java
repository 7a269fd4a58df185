/*
 * Plays the second title item (difficulty 1), where each draw moves stockIndex three on (-1, 2,
 * 5). Taking the top waste card drops stockIndex to 4 and stockCount from 24 to 23.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DrawThreeTest {

	@Test
	public void drawsThreeCardsAtATimeAndTheWasteGivesItsTopCard() throws Exception {
		Phone phone = Phone.start("memory");
		phone.press(Phone.DOWN, Phone.SELECT);

		assertEquals(1, phone.number("difficulty"));
		phone.press(Phone.SELECT);
		assertEquals(2, phone.number("stockIndex"));
		phone.press(Phone.SELECT);
		assertEquals(5, phone.number("stockIndex"));

		Card top = ((Card[]) phone.get("stock"))[5];
		phone.press(Phone.RIGHT, Phone.SELECT);
		assertSame(top, ((Card[]) phone.get("dragCards"))[0]);
		assertEquals(4, phone.number("stockIndex"));
		assertEquals(23, phone.number("stockCount"));
	}
}
