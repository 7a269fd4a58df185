import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

// a full screen canvas that draws its own soft key labels and gathers key presses as bits
public abstract class SoftKeyCanvas extends Canvas {

	public static final int SOFT_KEY_COLOR = 0xffffff;
	private static final int SOFT_KEYS_HEIGHT = 20;

	protected Command leftKey;
	protected Command rightKey;

	// bit n: digit key n, 10: *, 11: #, 16: left, 17: up, 18: right, 19: down, 20: select, 21: left soft key, 22: right soft key
	private int keyBits;
	private int polledKeys;

	public SoftKeyCanvas() {
		setFullScreenMode(true);
	}

	public static int rgb(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	public void setSoftKey(int index, String label) {
		Command key = label == null ? null : new Command(label, Command.SCREEN, 1);
		if (index == 0) {
			leftKey = key;
		} else {
			rightKey = key;
		}
	}

	public void paintSoftKeys(Graphics g) {
		int softKeysY = getHeight() - SOFT_KEYS_HEIGHT;
		g.setColor(0);
		g.fillRect(0, softKeysY, getWidth(), SOFT_KEYS_HEIGHT);
		drawSoftKeys(g, softKeysY);
	}

	public abstract void drawSoftKeys(Graphics g, int softKeysY);

	public synchronized int pollKeys() {
		polledKeys = keyBits;
		return polledKeys;
	}

	// clears the keys that pollKeys() returned; a key pressed since then stays
	public synchronized void clearKeys() {
		keyBits &= ~polledKeys;
		polledKeys = 0;
	}

	protected synchronized void keyPressed(int keyCode) {
		if (keyCode == -6) {
			keyBits |= 1 << 21;
		} else if (keyCode == -7) {
			keyBits |= 1 << 22;
		} else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			keyBits |= 1 << (keyCode - KEY_NUM0);
		} else if (keyCode == KEY_STAR) {
			keyBits |= 1 << 10;
		} else if (keyCode == KEY_POUND) {
			keyBits |= 1 << 11;
		} else {
			switch (getGameAction(keyCode)) {
				case LEFT:
					keyBits |= 1 << 16;
					break;
				case UP:
					keyBits |= 1 << 17;
					break;
				case RIGHT:
					keyBits |= 1 << 18;
					break;
				case DOWN:
					keyBits |= 1 << 19;
					break;
				case FIRE:
					keyBits |= 1 << 20;
					break;
			}
		}
	}
}
