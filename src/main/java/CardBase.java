/**
 * Draws a carousel of cards under a centred title: one centred card, two cards side by side, or
 * otherwise the current card with its neighbours on each side, plus arrows toward the neighbours.
 * Subclasses fill pages and pageCount, call setup, and implement drawItem; drawCard paints each
 * card's frame and then calls drawItem for its contents. setup must run before painting, because
 * it loads the corner and arrow sprites and sets the card size. onKeyDown moves currentIndex,
 * wrapping unless wrapsDisabled, and sets dirty. When setup gets a duration other than -1, a timer
 * starts, and onShow pops the mode if that timer has expired when it is called.
 */
public abstract class CardBase extends Screen {
	/** Number of pages to show. */
	int pageCount;
	
	/** Pages to display. */
	Node[] pages;
	
	/** Current page selected. */
	int currentIndex;
	private Sprite arrowDown;
	private Sprite cornerTl, cornerTr, cornerBl, cornerBr;
	private int lightColor, midColor, darkColor;
	Label title;
	BitmapFont layout;
	int cardHeight;
	int cardWidth;
	public boolean dirty;
	int contentHeight;
	/**
	 * Holds the duration given to setup; -1 means no countdown and no automatic pop in onShow.
	 */
	private int selection;
	private CountdownTimer cursor = new CountdownTimer();
	boolean flag;
	private Sprite splashBg;
	boolean wrapsDisabled;
	boolean showSplash;
	private int topMargin;

	CardBase() {
		layout = GameCanvas.instance.smallFont;
		currentIndex = 0;
		pageCount = 0;
		pages = null;
		dirty = true;
	}

	/**
	 * Registers the corner and arrow images that setup later fetches from the image cache by the
	 * same names.
	 */
	static void loadImages(ImageLoader loader) {
		loader.register("card_tl.png");
		loader.register("card_bl.png");
		loader.register("card_tr.png");
		loader.register("card_br.png");
		loader.register("arrow_down.png");
	}

	/**
	 * Cards start at half the screen in each dimension, so a 240x320 screen gives a 120x160 card.
	 * wrapsDisabled and showSplash are reset here, so a subclass must change them after calling
	 * setup.
	 */
	void setup(int duration) {
		final var cache = GameCanvas.instance.imageCache;
		topMargin = 12;
		lightColor = Painter.rgb(253, 252, 252);
		midColor = Painter.rgb(113, 113, 113);
		darkColor = Painter.rgb(43, 43, 43);
		cardHeight  = GameCanvas.instance.getScreenHeight() / 2;
		cardWidth = GameCanvas.instance.getScreenWidth() / 2;
		selection = duration;
		if (selection != -1) {
			cursor.start(duration);
		}

		cornerTl = cache.getImage("card_tl.png");
		cornerBl = cache.getImage("card_bl.png");
		cornerTr = cache.getImage("card_tr.png");
		cornerBr = cache.getImage("card_br.png");
		arrowDown = cache.getImage("arrow_down.png");
		if (GameCanvas.instance.hasNiceBg) {
			splashBg = cache.getImage("splash_b2.png");
		} else {
			splashBg = null;
		}

		wrapsDisabled = false;
		showSplash = true;
	}

	public void onShow() {
		if (selection != -1 && cursor.isExpired()) {
			GameCanvas.instance.sceneManager.popMode();
		}
	}

	void onSelected(int index) {
	}

	final void drawCard(Painter painter, int index, int x, int y) {
		// The hook runs for every card drawn, not only the selected one.
		onSelected(index);
		cornerTl.draw(painter, x, y);
		cornerTr.draw(painter, x + cardWidth - cornerTr.getWidth(), y);
		cornerBl.draw(painter, x, y + cardHeight - cornerBl.getHeight());
		cornerBr.draw(painter, x + cardWidth - cornerBr.getWidth(), y + cardHeight - cornerBr.getHeight());

		// Edge lengths subtract the top-left corner twice, so the frame lines up only if all four
		// corners share its size.
		int edgeWidth;
		edgeWidth = cardWidth - (cornerTl.getWidth() * 2);
		int edgeHeight;
		edgeHeight = cardHeight - (cornerTl.getHeight() * 2);
		painter.setColor(midColor);
		painter.fillRect(x + cornerTl.getWidth(), y, edgeWidth, 1);
		painter.fillRect(x + cornerTl.getWidth(), y + cardHeight - 1 - 2, edgeWidth, 2);
		painter.fillRect(x, y + cornerTl.getHeight(), 1, edgeHeight);
		painter.fillRect(x + cardWidth - 1 - 2, y + cornerTl.getHeight(), 1, edgeHeight);
		// A 2-pixel dark band along the bottom and right sides gives the card a shadow.
		painter.setColor(darkColor);
		painter.fillRect(x + cornerBl.getWidth(), y + cardHeight - 2, edgeWidth, 2);
		painter.fillRect(x + cardWidth - 2, y + cornerTr.getHeight(), 2, edgeHeight);
		painter.setColor(lightColor);
		painter.fillRect(x + cornerTl.getWidth(), y + 1, edgeWidth, cornerTl.getHeight() - 1);
		painter.fillRect(x + cornerTl.getWidth(), y + cardHeight - cornerBl.getHeight(), edgeWidth,
				cornerBl.getHeight() - 1 - 2);
		// The interior starts 1 px in from the left and stops 3 px before the right edge, leaving
		// room for the edge line and shadow.
		painter.fillRect(x + 1, y + cornerTl.getHeight(), (cardWidth - 1) - 1 - 2, cardHeight - (cornerTl.getHeight() * 2));

		drawItem(painter, index, x, y);
	}

	public void onPaint(Painter painter) {
		var GC = GameCanvas.instance;
		int screenWidth = GC.getScreenWidth();
		int canvasHeight = GC.getScreenHeight();
		if (showSplash) {
			Backdrop.drawTopBar(painter, splashBg, 16317692);
		}

		int titleWidth = title != null ? title.width : 0;
		// The white box below is centred on screenWidth / 2, the same point the title is drawn at
		// with this alignment; alignment goes back to 0 after the title.
		layout.alignment = 2;
		int top = topMargin;
		if (title != null && titleWidth != 0) {
			// The white backing pads the title by 2 px on each side and is drawn only without the
			// splash bar and with the small font.
			if (!showSplash && layout == GC.smallFont) {
				painter.setColor(Painter.rgb(255, 255, 255));
				painter.fillRect((screenWidth - titleWidth) / 2 - 2, top - 2, titleWidth + 4, title.height + 4);
			}
		}

		if (title != null) {
			layout.drawRuns(painter, title, screenWidth / 2, top);
		}

		layout.alignment = 0;
		// Offset raises the current card and lowers the others; a 320-pixel-tall screen gives 16
		// px.
		int offset = canvasHeight / 20;
		if (title != null) {
			top += title.height;
		}

		int centerX = screenWidth / 2;
		switch(pageCount) {
		case 1:
			drawCard(painter, 0, (screenWidth - cardWidth) / 2, top + 4);
			return;
		// The selected card is drawn second, so it lies on top, and it is raised while the other
		// is lowered. The arrow sits at the left screen edge when index 1 is selected and at the
		// right edge otherwise.
		case 2:
			int cardsY;
			cardsY = top + offset + 4;
			arrowDown.getHeight();
			int arrowY = cardsY + cardHeight / 8;
			if (currentIndex == 1) {
				drawCard(painter, 0, 8, cardsY + offset);
				drawCard(painter, 1, screenWidth - cardWidth - 8, cardsY - offset);
			} else {
				drawCard(painter, 1, screenWidth - cardWidth - 8, cardsY + offset);
				drawCard(painter, 0, 8, cardsY - offset);
			}

			if (currentIndex == 1) {
				arrowDown.drawRegionAt(painter, 0, arrowY, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), 5);
			} else {
				int arrowX = screenWidth - arrowDown.getHeight();
				arrowDown.drawRegionAt(painter, arrowX, arrowY, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), 6);
			}

			return;
		default:
			int rowY = top + offset + 4;
			int previous = currentIndex - 1;
			// without wrapping, no card is shown before the first page
			if (!(wrapsDisabled && previous < 0)) {
				if (previous < 0) {
					previous = pageCount - 1;
				}

				// With cardWidth 120 and centerX 120, the current card spans 60..180, the previous
				// card -45..75 and the next card 165..285. Each neighbour overlaps the current
				// card by cardWidth / 8 = 15 px and may run off-screen.
				drawCard(painter, previous, centerX - (cardWidth >> 1) + (cardWidth >> 3) - cardWidth, rowY + offset);
			}

			int next = currentIndex + 1;
			if (!(wrapsDisabled && next >= pageCount)) {
				if (next >= pageCount) {
					next = 0;
				}

				drawCard(painter, next, centerX + (cardWidth >> 1) - (cardWidth >> 3), rowY + offset);
			}

			int currentX = centerX - (cardWidth >> 1);
			// The current card is drawn last, so it covers the overlapping edges of its
			// neighbours.
			drawCard(painter, currentIndex, currentX, rowY - offset);
			int leftArrowX = currentX - arrowDown.getHeight();
			// Both arrows sit at the vertical middle of the raised current card, just outside its
			// left and right edges. They are hidden at the ends when wrapping is disabled.
			int arrowsY = rowY - offset + (cardHeight >> 1);
			if (!(wrapsDisabled && currentIndex == 0)) {
				arrowDown.drawRegionAt(painter, leftArrowX, arrowsY, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), 5);
			}

			int rightArrowX = centerX + (cardWidth >> 1);
			if (!(wrapsDisabled && currentIndex == pageCount - 1)) {
				arrowDown.drawRegionAt(painter, rightArrowX, arrowsY, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), 6);
			}
		}

	}

	public final void onExit() {
		// Marking dirty makes the next showing repaint fully.
		dirty = true;
	}

	public void onKeyDown(int keyCode) {
		// 2 and 52 step back, 5 and 54 step forward
		if (keyCode != 2 && keyCode != 52) {
			if (keyCode != 5 && keyCode != 54) {
				return;
			}

			dirty = true;
			currentIndex++;
			if (currentIndex < pageCount) {
				return;
			}

			if (!wrapsDisabled) {
				currentIndex = 0;
				return;
			}
			currentIndex = pageCount - 1;
			return;
		}

		dirty = true;
		currentIndex--;
		if (currentIndex < 0) {
			if (wrapsDisabled) {
				currentIndex = 0;
			} else {
				currentIndex = pageCount - 1;
			}
		}
	}

	/**
	 * Receives the card's top-left corner; the card's size is cardWidth by cardHeight.
	 */
	abstract void drawItem(Painter painter, int index, int x, int y);
}
