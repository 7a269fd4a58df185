/*
 * Wins a game of the second title item with the "file" store, then restarts. The records screen
 * must show that score and time in slot 1, while slot 0 keeps 0 and 999.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordsTest {

	@Test
	public void showsTheBestsOfEachModeAsSavedOnTheNextStart() throws Exception {
		Phone phone = Phone.start("file");
		phone.press(Phone.DOWN, Phone.SELECT);
		phone.nearlyWon();
		// The digit 0 key on the lone king finishes the game.
		phone.press('0');
		assertEquals(1, phone.number("victory"));
		int score = phone.number("finalScore");
		int seconds = phone.number("elapsedSeconds");
		phone.waitFor("endState", 99);
		phone.press(Phone.SELECT);

		phone.key(Phone.RIGHT_SOFT);
		phone = Phone.start("file");
		phone.press(Phone.UP, Phone.SELECT);
		assertEquals(10, phone.number("phase"));
		assertEquals(0, ((int[]) phone.get("highScores"))[0]);
		assertEquals(999, ((int[]) phone.get("bestTimes"))[0]);
		assertEquals(score, ((int[]) phone.get("highScores"))[1]);
		assertEquals(seconds, ((int[]) phone.get("bestTimes"))[1]);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(0, phone.number("phase"));
	}
}
