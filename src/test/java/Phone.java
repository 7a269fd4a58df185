import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// starts the Klondike MIDlet in MicroEmulator's Headless mode, presses its keys and reads the game's fields
public class Phone {

	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	private static File home;

	public final KlondikeCanvas canvas;

	private Phone(KlondikeCanvas canvas) {
		this.canvas = canvas;
	}

	// one MIDlet start, after the one before has quit; the record store "memory" or "file" (kept in a home folder of this JVM's own)
	public static Phone start(String rms) throws Exception {
		if (home == null) {
			home = File.createTempFile("klondike", "home");
			home.delete();
			home.mkdirs();
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.awt.headless", "true");
		}
		for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() instanceof Klondike; i++) {
			Thread.sleep(10);
		}
		Object old = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Klondike"});
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet instanceof Klondike && midlet != old && Display.getDisplay(midlet).getCurrent() instanceof KlondikeCanvas) {
				Phone phone = new Phone((KlondikeCanvas) Display.getDisplay(midlet).getCurrent());
				phone.waitFor("state", 3);
				phone.frames(3);
				return phone;
			}
		}
		throw new AssertionError("the MIDlet did not start");
	}

	// each key pressed and released as on the phone, then three frames for the game to take it
	public void press(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			key(keys[i]);
			frames(3);
		}
	}

	public void key(int key) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
		display.keyPressed(key);
		display.keyReleased(key);
	}

	public void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			Object tick = get("tick");
			for (long end = System.currentTimeMillis() + 5000; tick.equals(get("tick")); Thread.sleep(2)) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("the game loop stopped");
				}
			}
		}
	}

	public void waitFor(String name, int value) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; number(name) != value; Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(name + " stays " + number(name) + ", not " + value);
			}
		}
	}

	public Object get(String name) throws Exception {
		return field(name).get(canvas);
	}

	public int number(String name) throws Exception {
		Object value = get(name);
		return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
	}

	public void set(String name, Object value) throws Exception {
		field(name).set(canvas, value);
	}

	public Card[][] tableau() throws Exception {
		return (Card[][]) get("tableau");
	}

	public Card card(int suit, int rank) throws Exception {
		Card[] deck = (Card[]) get("deck");
		for (int i = 0; i < deck.length; i++) {
			if (deck[i].suit == suit && deck[i].rank == rank) {
				return deck[i];
			}
		}
		return null;
	}

	// empties the columns and the foundations
	public void clear() throws Exception {
		Card[][] foundations = (Card[][]) get("foundations");
		for (int col = 0; col < 7; col++) {
			column(col);
			if (col < 4) {
				foundations[col] = new Card[13];
			}
		}
		set("foundationCounts", new int[4]);
	}

	// all cards on the foundations but the king of suit 3, which lies alone in column 0 under the cursor; the stock is empty
	public void nearlyWon() throws Exception {
		clear();
		Card[][] foundations = (Card[][]) get("foundations");
		for (int card = 0; card < 51; card++) {
			foundations[card / 13][card % 13] = card(card / 13, card % 13 + 1);
		}
		set("foundationCounts", new int[] {13, 13, 13, 12});
		Card[] stock = (Card[]) get("stock");
		for (int i = 0; i < stock.length; i++) {
			stock[i].taken = true;
		}
		set("stockCount", 0);
		set("stockIndex", -1);
		column(0, card(3, 13));
		set("selCol", 0);
		set("selRow", 1);
	}

	// lays the cards face up from row 1 of the column down
	public void column(int col, Card... cards) throws Exception {
		Card[] column = tableau()[col];
		for (int row = 1; row < column.length; row++) {
			column[row] = row <= cards.length ? cards[row - 1] : null;
			if (column[row] != null) {
				column[row].faceUp = true;
			}
		}
	}

	private static Field field(String name) throws Exception {
		Field field = KlondikeCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
