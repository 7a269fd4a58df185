/*
 * Checks effectPlayer: one player at the title, a different one after the deal, and the same one
 * after a new deal with sound turned off in the options.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

	@Test
	public void titleMusicAndDealSoundPlayOnlyWithSoundOn() throws Exception {
		Phone phone = Phone.start("memory");
		Player title = phone.canvas.effectPlayer;
		assertNotNull(title);

		phone.press(Phone.SELECT);
		Player deal = phone.canvas.effectPlayer;
		assertNotNull(deal);
		assertNotSame(title, deal);

		phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.UP, Phone.SELECT);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.RIGHT, Phone.LEFT_SOFT);
		phone.press(Phone.SELECT);
		assertSame(deal, phone.canvas.effectPlayer);
	}
}
