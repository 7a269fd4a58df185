/*
 * MIDlet entry point: the first startApp builds and shows the game canvas and hands it this
 * MIDlet, whose quit call ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Klondike extends MIDlet {

	private KlondikeCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new KlondikeCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startGame(this);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void quit() {
		notifyDestroyed();
	}
}
