import javax.microedition.lcdui.Image;

public class Card {

	// suits 1 and 2 are red, 0 and 3 black
	public int suit;
	public int rank;
	public Image image;
	public boolean faceUp;
	// taken out of the stock
	public boolean taken;
	public int x;
	public int y;

	public Card(int suit, int rank, Image image) {
		this.suit = suit;
		this.rank = rank;
		this.image = image;
	}

	public boolean isRed() {
		return suit == 1 || suit == 2;
	}

	public boolean isBlack() {
		return !isRed();
	}
}
