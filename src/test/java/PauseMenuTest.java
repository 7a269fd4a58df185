/*
 * Checks the menu that the right soft key opens during play: it stops the timer, its first item
 * undoes the last draw, and another item opens a screen that soft keys back out of. Hiding the
 * canvas opens the menu too.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseMenuTest {

	@Test
	public void undoesTheLastDrawShowsTheControlsAndOpensWhenTheGameIsHidden() throws Exception {
		Phone phone = Phone.start("memory");
		phone.press(Phone.SELECT, Phone.SELECT, Phone.SELECT);
		assertEquals(1, phone.number("stockIndex"));

		phone.press(Phone.RIGHT_SOFT);
		assertEquals(5, phone.number("phase"));
		assertEquals(0, phone.number("timerRunning"));
		phone.press(Phone.SELECT);
		assertEquals(0, phone.number("phase"));
		assertEquals(0, phone.number("stockIndex"));
		// Undo takes stockIndex from 1 back to 0, and the score must then read -82.
		assertEquals(-82, phone.number("score"));

		phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.SELECT);
		assertEquals(8, phone.number("phase"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(5, phone.number("phase"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, phone.number("phase"));
		assertEquals(1, phone.number("timerRunning"));

		// Putting another screen over the canvas must bring up phase 5 by itself. The canvas is
		// then shown again so key presses reach it.
		Display display = Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form("hidden"));
		phone.waitFor("phase", 5);
		display.setCurrent(phone.canvas);

		phone.press(Phone.UP, Phone.UP, Phone.SELECT);
		assertEquals(3, phone.number("state"));
	}
}
