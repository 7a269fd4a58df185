/*
 * Deals a draw-one game and checks the deal, stock draws, picking up a tableau card and the
 * running clock, all by reading the canvas fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrawOneTest {

	@Test
	public void dealsSevenColumnsDrawsOneCardAndCountsTheSeconds() throws Exception {
		Phone phone = Phone.start("memory");
		phone.press(Phone.SELECT);

		assertEquals(5, phone.number("state"));
		Card[][] tableau = phone.tableau();
		// Column col holds col + 1 cards from row 1, only the last face up, and the slot after
		// them is empty.
		for (int col = 0; col < 7; col++) {
			for (int row = 1; row <= col + 1; row++) {
				assertEquals(row == col + 1, tableau[col][row].faceUp);
			}
			assertNull(tableau[col][col + 2]);
		}
		// 1 + 2 + ... + 7 = 28 cards are dealt, so 24 of 52 stay in the stock. stockIndex starts
		// at -1 and each SELECT moves it on one.
		assertEquals(24, phone.number("stockCount"));
		assertEquals(-1, phone.number("stockIndex"));

		phone.press(Phone.SELECT);
		assertEquals(0, phone.number("stockIndex"));
		phone.press(Phone.SELECT);
		assertEquals(1, phone.number("stockIndex"));
		assertEquals(-2, phone.number("score"));

		// Two RIGHT moves put the cursor on column 2, whose last card sits at row 3. SELECT lifts
		// it into dragCards and empties its slot.
		phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals(2, phone.number("selCol"));
		assertEquals(3, phone.number("selRow"));
		Card picked = tableau[2][3];
		phone.press(Phone.SELECT);
		assertEquals(1, phone.number("dragCount"));
		assertSame(picked, ((Card[]) phone.get("dragCards"))[0]);
		assertNull(tableau[2][3]);

		int seconds = phone.number("elapsedSeconds");
		phone.frames(40);
		assertTrue(phone.number("elapsedSeconds") > seconds);
	}
}
