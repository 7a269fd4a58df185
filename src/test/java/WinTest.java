/*
 * Wins twice from the nearlyWon board. Checks the final score, and that the stored best score and
 * time change only when beaten.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WinTest {

	@Test
	public void lastCardToItsFoundationShowsTheVictoryAndOnlyABetterWinChangesTheBests() throws Exception {
		Phone phone = Phone.start("memory");
		phone.press(Phone.SELECT);
		phone.nearlyWon();
		phone.set("score", 100);
		phone.set("elapsedSeconds", 50);
		phone.press('0');

		assertEquals(7, phone.number("phase"));
		assertEquals(1, phone.number("victory"));
		int seconds = phone.number("elapsedSeconds");
		// Playing the king adds 48 to the preset 100. finalScore adds ten points for each second
		// under 999, e.g. 148 + (999 - 50) * 10 = 9638 at 50 seconds.
		assertEquals(148, phone.number("score"));
		assertEquals(148 + (999 - seconds) * 10, phone.number("finalScore"));
		assertEquals(phone.number("finalScore"), ((int[]) phone.get("highScores"))[0]);
		assertEquals(seconds, ((int[]) phone.get("bestTimes"))[0]);
		assertEquals(1, phone.number("newRecord"));
		phone.waitFor("endState", 99);
		phone.press(Phone.SELECT);
		assertEquals(3, phone.number("state"));

		int best = phone.number("finalScore");
		// The second win starts at 500 seconds, so its time bonus is only (999 - 500) * 10 = 4990.
		// highScores[0], bestTimes[0] and newRecord must stay as they were.
		phone.press(Phone.SELECT);
		phone.nearlyWon();
		phone.set("elapsedSeconds", 500);
		phone.press(Phone.SELECT, Phone.SELECT);
		assertEquals(1, phone.number("victory"));
		assertEquals(0, phone.number("newRecord"));
		assertEquals(best, ((int[]) phone.get("highScores"))[0]);
		assertEquals(seconds, ((int[]) phone.get("bestTimes"))[0]);
	}
}
