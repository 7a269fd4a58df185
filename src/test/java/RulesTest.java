/*
 * Deals one game for the whole class. Each test empties the board with clear(), lays chosen cards
 * with the Phone helpers and moves them by keys to check the placing and scoring rules. All tests
 * share the one phone, so a test must not rely on board state left by another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// suits 0 spades, 1 hearts, 2 diamonds, 3 clubs
public class RulesTest {

	private static Phone phone;

	@BeforeClass
	public static void deal() throws Exception {
		phone = Phone.start("memory");
		phone.press(Phone.SELECT);
	}

	/**
	 * Zeroes the score along with moving the cursor, so each score check counts only the moves
	 * that follow.
	 */
	private void cursor(int col, int row) throws Exception {
		phone.set("selCol", col);
		phone.set("selRow", row);
		phone.set("score", 0);
	}

	@Test
	public void columnsTakeTheOtherColourOneRankLowerAndOnlyAKingWhenEmpty() throws Exception {
		phone.clear();
		Card nineOfHearts = phone.card(1, 9), eightOfDiamonds = phone.card(2, 8), sevenOfSpades = phone.card(0, 7);
		Card eightOfSpades = phone.card(0, 8), queenOfSpades = phone.card(0, 12), kingOfClubs = phone.card(3, 13);
		phone.column(0, nineOfHearts);
		phone.column(1, eightOfDiamonds);
		phone.column(2, sevenOfSpades);
		phone.column(3, eightOfSpades);
		phone.column(4, queenOfSpades);
		phone.column(5, kingOfClubs);
		Card[][] tableau = phone.tableau();

		// A red eight on a red nine and a seven on a nine are refused, and the cards stay where
		// they were. The black eight on the red nine lands in row 2 of column 0 and empties column
		// 3.
		cursor(1, 1);
		phone.press(Phone.SELECT, Phone.LEFT, Phone.SELECT);
		assertSame(eightOfDiamonds, tableau[1][1]);
		cursor(2, 1);
		phone.press(Phone.SELECT, Phone.LEFT, Phone.LEFT, Phone.SELECT);
		assertSame(sevenOfSpades, tableau[2][1]);
		assertNull(tableau[0][2]);
		cursor(3, 1);
		phone.press(Phone.SELECT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.SELECT);
		assertSame(eightOfSpades, tableau[0][2]);
		assertNull(tableau[3][1]);

		// Empty column 6 refuses the queen and takes the king.
		cursor(4, 1);
		phone.press(Phone.SELECT, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
		assertSame(queenOfSpades, tableau[4][1]);
		assertNull(tableau[6][1]);
		cursor(5, 1);
		phone.press(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
		assertSame(kingOfClubs, tableau[6][1]);
		assertNull(tableau[5][1]);
	}

	@Test
	public void foundationsTakeTheirSuitFromTheAceUp() throws Exception {
		phone.clear();
		phone.column(0, phone.card(1, 2));
		phone.column(1, phone.card(1, 1));
		phone.column(2, phone.card(1, 3));
		int[] counts = (int[]) phone.get("foundationCounts");

		// foundationCounts[1] counts the hearts pile. The two is refused while it is empty. After
		// the ace goes up by digit 0, the three is still refused, and the two then goes up by a
		// double SELECT.
		cursor(0, 1);
		phone.press(Phone.SELECT, Phone.SELECT);
		assertEquals(0, counts[1]);
		assertSame(phone.card(1, 2), phone.tableau()[0][1]);
		cursor(1, 1);
		phone.press('0');
		assertEquals(1, counts[1]);
		cursor(2, 1);
		phone.press('0');
		assertEquals(1, counts[1]);
		cursor(0, 1);
		phone.press(Phone.SELECT, Phone.SELECT);
		assertEquals(2, counts[1]);
		assertNull(phone.tableau()[0][1]);
	}

	@Test
	public void onlyACardTurnedFaceUpScoresTwenty() throws Exception {
		phone.clear();
		phone.column(0, phone.card(3, 5), phone.card(1, 1));
		cursor(0, 2);
		// The ace goes up for 48. A second digit 0 on the now empty row changes nothing.
		phone.press('0');
		assertEquals(48, phone.number("score"));
		phone.press('0');
		assertEquals(48, phone.number("score"));

		phone.column(1, phone.card(2, 10), phone.card(0, 9), phone.card(1, 8));
		phone.column(2, phone.card(1, 10));
		cursor(1, 2);
		// Moving two cards that leave an already face-up card on top scores -3.
		phone.press(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
		assertSame(phone.card(1, 8), phone.tableau()[2][3]);
		assertEquals(-3, phone.number("score"));

		// The king under the nine is set face down, so this move turns it up, and the score reads
		// 16 instead.
		phone.column(3, phone.card(3, 13), phone.card(3, 9));
		phone.tableau()[3][1].faceUp = false;
		cursor(3, 2);
		phone.press(Phone.SELECT, Phone.LEFT, Phone.LEFT, Phone.SELECT);
		assertSame(phone.card(3, 9), phone.tableau()[1][2]);
		assertTrue(phone.tableau()[3][1].faceUp);
		assertEquals(16, phone.number("score"));
	}
}
