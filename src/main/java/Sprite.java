/*
 * Draws a dark blue box with a one-pixel white border at the bounds last given to show, and draws
 * nothing after hide.
 */
import javax.microedition.lcdui.Graphics;

// a window box that menus and dialogs are drawn on
public class Sprite {

	private boolean shown;
	private int x;
	private int y;
	private int width;
	private int height;

	public void show(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		shown = true;
	}

	public void hide() {
		shown = false;
	}

	public void draw(Graphics g) {
		if (shown) {
			g.setColor(SoftKeyCanvas.rgb(20, 40, 90));
			g.fillRect(x, y, width, height);
			g.setColor(SoftKeyCanvas.rgb(255, 255, 255));
			// Width and height minus one keep the border inside the filled area.
			g.drawRect(x, y, width - 1, height - 1);
		}
	}
}
