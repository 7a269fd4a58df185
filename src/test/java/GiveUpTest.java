/*
 * Draws through the stock until phase 3 comes up with cursor on item 1, then checks both answers
 * and how many draws each difficulty takes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GiveUpTest {

	@Test
	public void asksToGiveUpWhenThePassesRunOutNoPlaysOnYesEndsTheGame() throws Exception {
		Phone phone = Phone.start("memory");
		phone.press(Phone.SELECT);
		assertEquals(75, drawsUntilGiveUp(phone));
		assertEquals(1, phone.number("cursor"));

		// With the cursor on item 1, SELECT goes back to play. UP then SELECT ends the game with
		// victory 0, and SELECT on the end screen returns to state 3.
		phone.press(Phone.SELECT);
		assertEquals(0, phone.number("phase"));
		assertEquals(5, phone.number("state"));

		phone.press(Phone.SELECT);
		assertEquals(3, phone.number("phase"));
		phone.press(Phone.UP, Phone.SELECT);
		assertEquals(7, phone.number("phase"));
		assertEquals(0, phone.number("victory"));
		phone.waitFor("endState", 99);
		phone.press(Phone.SELECT);
		assertEquals(3, phone.number("state"));

		phone.press(Phone.DOWN, Phone.SELECT);
		// The second title item reaches phase 3 after 27 draws instead of 75.
		assertEquals(27, drawsUntilGiveUp(phone));
	}

	private int drawsUntilGiveUp(Phone phone) throws Exception {
		int draws = 0;
		// The 200 cap ends the loop if phase 3 never comes, and the assertion on the count then
		// fails.
		while (phone.number("phase") != 3 && draws < 200) {
			phone.press(Phone.SELECT);
			draws++;
		}
		return draws;
	}
}
