/*
 * Opens the title item reached by two UP presses from item 0. Checks that its help lines are the
 * help text wrapped to 105 pixels, that helpScroll stays in range, and that the left soft key
 * returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HelpTest {

	@Test
	public void wrapsTheHelpTextAndScrollsIt() throws Exception {
		Phone phone = Phone.start("memory");
		phone.press(Phone.UP, Phone.UP, Phone.SELECT);
		assertEquals(6, phone.number("phase"));

		String[] lines = (String[]) phone.get("helpLines");
		assertEquals("Help:", lines[0]);
		StringBuffer text = new StringBuffer();
		for (int i = 1; i < lines.length; i++) {
			assertTrue(((Font) phone.get("font")).stringWidth(lines[i]) <= 105);
			text.append(i == 1 ? "" : " ").append(lines[i]);
		}
		assertEquals(((String[]) phone.get("texts"))[22], text.toString());

		phone.press(Phone.UP);
		assertEquals(0, phone.number("helpScroll"));
		phone.press(Phone.DOWN, Phone.DOWN, Phone.UP);
		assertEquals(1, phone.number("helpScroll"));
		for (int i = 0; i < lines.length; i++) {
			phone.press(Phone.DOWN);
		}
		// helpScroll stops at 0 going up and at lines.length - 7 going down, however many extra
		// DOWN presses come.
		assertEquals(lines.length - 7, phone.number("helpScroll"));

		phone.press(Phone.LEFT_SOFT);
		assertEquals(3, phone.number("state"));
		assertEquals(0, phone.number("phase"));
	}
}
