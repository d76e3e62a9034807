// Share the Wealth card: index = kind (0 collect, 1 pay, 2 exemption, 3/4 spin to win)
public final class StwCard extends Node {
	CompactString frontCard;
	CompactString backCard;

	static StwCard create(int kind) {
		StwCard card = new StwCard();
		card.index = kind;
		card.frontCard = Resources.getText(110 + kind, null);
		card.backCard = Resources.getText(115 + kind, null);
		card.drawable = GameCanvas.instance.imageCache.getImage(kind == 2 ? "exemption.png" : kind < 2 ? "shareWealth.png" : "spin2win.png");
		return card;
	}
}
