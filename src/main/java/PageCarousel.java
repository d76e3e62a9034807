/**
 * Shows StwCard pages as cards, each with its drawable image, a frontCard label in the text font
 * and a backCard label in the small font. Pages come either from one card through loadPages or
 * from a linked list through reloadPages. buildLabels then lays out the labels, and updateHeight
 * grows cardHeight to fit the tallest page. When dirty, onPaint first paints whatever
 * sceneManager.peekMode(1) returns, then draws the carousel on top. The OK key or 53 pops the
 * mode.
 */
public class PageCarousel extends CardBase {
	Label titleLabel;
	private Label[] labels;
	private Label[] subLabels;

	public PageCarousel() {
		new CountdownTimer();
	}

	/**
	 * Setup with -1 means no timeout. titleLabel is laid out to 7/8 of the half-screen width that
	 * setup sets, before cardWidth widens to 3/4 of the screen.
	 */
	final void loadPages(StwCard card, int ignored) {
		pages = new Node[1];
		pages[0] = card;
		this.pageCount = 1;
		super.setup(-1);
		showSplash = false;
		dirty = true;
		titleLabel = new Label();
		titleLabel.setText(Resources.getText(103, null));
		titleLabel.layout(GameCanvas.instance.getTextFont(), cardWidth * 7 / 8);
		cardWidth = GameCanvas.instance.getScreenWidth() * 3 / 4;
		buildLabels();
		updateHeight();
	}

	final void reloadPages(StwCard first) {
		super.setup(-1);
		dirty = true;
		this.pageCount = 0;

		// Counts the nodes by following next, then copies them into pages in list order.
		for (Node node = first; node != null; node = node.next) {
			++this.pageCount;
		}

		cardWidth = GameCanvas.instance.getScreenWidth() * 3 / 4;
		pages = new Node[this.pageCount];
		Node node = first;

		for (int i = 0; i < this.pageCount; ++i) {
			pages[i] = node;
			node = node.next;
		}

		buildLabels();
	}

	/**
	 * cardHeight only grows from setup's half-screen value, and labels must already be built. With
	 * an image height of 40 and spacing 8, text starts 40 + 4 + 16 = 60 px down.
	 */
	final void updateHeight() {
		var GC = GameCanvas.instance;
		BitmapFont layout = GC.smallFont;
		int imageHeight = pages[0].drawable.getHeight();
		int top = imageHeight + layout.spacing / 2 + layout.spacing * 2;

		for (int i = 0; i < pageCount; ++i) {
			if (pages[i] != null) {
				int height = top + labels[i].height;
				if (subLabels[i] != null) {
					height += subLabels[i].height;
				}

				if (height > cardHeight) {
					cardHeight = height;
				}
			}
		}
	}

	final void drawItem(Painter painter, int index, int x, int y) {
		var GC = GameCanvas.instance;
		BitmapFont layout = GC.smallFont;
		BitmapFont font = GC.getTextFont();
		int centerX = GC.getScreenWidth() / 2;
		font.alignment = 2;
		layout.alignment = 2;
		// A null page shows titleLabel, vertically centred on the card and horizontally at the
		// screen centre.
		if (pages[index] == null) {
			int textY = y + (cardHeight - titleLabel.height) / 2;
			font.drawRuns(painter, titleLabel, centerX, textY);
		} else {
			y += layout.spacing;
			var card = (StwCard) pages[index];
			// For card index 3 or 4 the image is skipped, but its height still reserves the space
			// above the text.
			if (card.index != 3 && card.index != 4) {
				card.drawable.draw(painter, x + (cardWidth - card.drawable.getWidth()) / 2, y);
			}

			int textY = y + (card.drawable.getHeight() + layout.spacing / 6);
			font.drawRuns(painter, subLabels[index], x + cardWidth / 2, textY);
			textY += subLabels[index].height + layout.spacing / 6;
			layout.drawRuns(painter, labels[index], x + cardWidth / 2, textY);
		}

		font.alignment = 0;
		layout.alignment = 0;
	}

	public void onKeyDown(int keyCode) {
		// dirty is set here only when the splash is hidden. The key still reaches the base class,
		// which may move the index.
		if (!showSplash) {
			dirty = true;
		}

		if (keyCode == GameCanvas.instance.okKey || keyCode == 53) {
			GameCanvas.instance.sceneManager.popMode();
		}

		super.onKeyDown(keyCode);
	}

	public void onPaint(Painter painter) {
		if (dirty) {
			var canvas = GameCanvas.instance;
			canvas.sceneManager.peekMode(1).onPaint(painter);
		}

		super.onPaint(painter);
	}

	final void buildLabels() {
		int i = 0;
		this.labels = new Label[this.pageCount];
		this.subLabels = new Label[this.pageCount];
		var GC = GameCanvas.instance;
		BitmapFont layout = GC.smallFont;
		BitmapFont font = GC.getTextFont();
		// Leaves 8 px of margin on each side of the card for wrapped text.
		int textWidth = cardWidth - 16;
		layout.alignment = 2;
		font.alignment = 2;

		Node node;
		// Walks node.next from pages[0] instead of reading the pages array.
		for (node = pages[0]; i < pageCount; node = node.next) {
			StwCard card = (StwCard) node;
			labels[i] = new Label();
			labels[i].setText(card.backCard);
			labels[i].layout(layout, textWidth);
			subLabels[i] = new Label();
			subLabels[i].setText(card.frontCard);
			subLabels[i].layout(font, textWidth);
			++i;
		}

		Sprite image = pages[0].drawable;
		if (image != null) {
			image.getWidth();
		}

		updateHeight();
		layout.alignment = 0;
		font.alignment = 0;
	}
}
