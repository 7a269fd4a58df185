/*
 * Starts with locale xx-YY, whose texts begin "xx", then with de-DE, where texts[1] must be the
 * default "Draw one".
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextsTest {

	@Test
	public void readsTheTextsOfThePhonesLanguageElseTheDefaultOnes() throws Exception {
		System.setProperty("microedition.locale", "xx-YY");
		Phone phone = Phone.start("memory");
		assertEquals("xx1", ((String[]) phone.get("texts"))[1]);
		assertEquals("xx5", phone.canvas.leftKey.getLabel());

		phone.key(Phone.RIGHT_SOFT);
		System.setProperty("microedition.locale", "de-DE");
		phone = Phone.start("memory");
		assertEquals("Draw one", ((String[]) phone.get("texts"))[1]);
	}
}
