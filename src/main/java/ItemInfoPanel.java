/**
 * Card panel that shows item cards with an image, a description
 * and money values. It extends CardBase and adds the card drawing layout.
 */
public final class ItemInfoPanel extends CardBase {

    ItemInfoPanel() {
        pages = null;
        dirty = true;
    }

    /**
     * Initializes the panel with the given index.
     */
    final void setup(int level) {
        currentIndex = 0;
        pageCount = 2;
        pages = new Node[2];
        super.setup(level);
        showSplash = false;
        dirty = true;
        title = new Label();
        title.setText(Resources.getText(30, null));
        title.layout(layout, 7 * GameCanvas.instance.getScreenWidth() / 8);
    }

    public final void onShow() {
        super.onShow();
    }

    /**
     * Draws a single card's item info within the page area.
     */
    public final void drawItem(Painter painter, int page, int padding, int i) {
        BitmapFont fontSmall = GameCanvas.instance.smallFont;
        BitmapFont fontNormal = GameCanvas.instance.getTextFont();
        // i is the card top. The content is centred vertically in the card.
        int y = i + (cardHeight - contentHeight) / 2;

        // Every page must be a CareerCard, or this cast throws.
        CareerCard item2 = (CareerCard) pages[page];

        // Draw the card image, centered horizontally
        item2.drawable.draw(painter, padding + (cardWidth - item2.drawable.getWidth()) / 2, y);
        y += item2.drawable.getHeight();

        // Draw detail text (word-wrapped)
        int textWidth = cardWidth - 2;
        int textX = padding + (cardWidth - fontNormal.maxLineWidth(item2.text, textWidth)) / 2;
        fontNormal.drawWrapped(painter, item2.text, textX, y, textWidth);
        y += fontNormal.textHeight(item2.text, textWidth);

        // Draw salary
        MutableString mstr = new MutableString();
        GameHud.formatMoney(item2.salary, mstr);
        int priceX = padding + (cardWidth - fontNormal.measure(mstr.getBuffer())) / 2;
        fontNormal.draw(painter, mstr.getBuffer(), priceX, y);
        y += 2 * fontNormal.spacing;

        // Draw salary info
        MutableString mstr2 = new MutableString();
        // A maxSalary of -1 shows text 29 in place of a money figure.
        if (item2.maxSalary == -1) {
            mstr2.setBuffer(Resources.getText(27, null));
            mstr2.appendText(" ");
            mstr2.appendBuffer(Resources.getText(29, null));
        } else {
            GameHud.formatMoney(item2.maxSalary, mstr);
            mstr2.setBuffer(Resources.getText(27, null));
            mstr2.appendText(" ");
            mstr2.append2(mstr);
        }

        priceX = padding + (cardWidth - fontSmall.measure(mstr2.getBuffer())) / 2;
        fontSmall.draw(painter, mstr2.getBuffer(), priceX, y);
        y += fontNormal.spacing;

        // Draw bonus line (label + value)
        mstr2.setBuffer(Resources.getText(28, null));
        mstr2.appendText(" ");
        int labelWidth = fontSmall.measure(mstr2.getBuffer());
        GameHud.formatMoney(item2.bonus, mstr);
        int valueWidth = fontNormal.measure(mstr.getBuffer());
        // This centres label and value as one unit, with the value drawn right after the label.
        // Example: card 100, label 40, value 30 shifts by 15.
        padding += (cardWidth - (labelWidth + valueWidth)) / 2;
        fontNormal.draw(painter, mstr.getBuffer(), padding + labelWidth, y);
        fontSmall.draw(painter, mstr2.getBuffer(), padding, y);
    }

    public final void onPaint(Painter painter) {
        if (dirty) {
            // While dirty, mode 1 is painted first as the backdrop beneath this panel.
            GameCanvas.instance.sceneManager.peekMode(1).onPaint(painter);
        }
        super.onPaint(painter);
    }

    public final void onUpdate() {
    }

    public final void onHide() {
    }

    public final void onKeyDown(int i) {
        super.onKeyDown(i);
        // Key 53 works like OK. The shown index is stored before the mode is popped.
        if (i == GameCanvas.instance.okKey || i == 53) {
            GameCanvas.instance.lastIconId = currentIndex;
            GameCanvas.instance.sceneManager.popMode();
        }
    }

    /**
     * Lays out items and computes required card dimensions.
     */
    final void layoutItems(CareerCard item1, CareerCard item2) {
        BitmapFont fontNormal = GameCanvas.instance.getTextFont();
        int lineH = fontNormal.spacing;
        int maxWidth = cardWidth - 2;
        boolean oneLine = false;

        // Check if either text is longer than one line
        if (item1 != null) {
            if (GameCanvas.instance.getTextFont().measure(item1.text) > maxWidth) oneLine = true;
        }
        if (!oneLine && item2 != null) {
            if (GameCanvas.instance.getTextFont().measure(item2.text) > maxWidth) oneLine = true;
        }

        // Total card height: image + text + padding
        contentHeight = pages[0].drawable.getHeight() + (2 * lineH)
                    + 3 * GameCanvas.instance.smallFont.spacing;
        // oneLine is set when either text is wider than maxWidth, and that adds one extra text
        // line.
        if (oneLine) contentHeight += lineH;

        // Ensure card fits on screen
        if (contentHeight > cardHeight - cardHeight / 8) {
            // The card height grows once content exceeds seven eighths of it. Example: content 160
            // gives cardHeight 180.
            cardHeight = contentHeight + contentHeight / 8;
        }

        // cardWidth grows by an eighth on every call, compounding. Example: 96 becomes 108.
        cardWidth += cardWidth / 8;
    }

    /**
     * Sets a single item card for display (only one page is set).
     */
    final void setItem(CareerCard item) {
        // pages[0] must be set before layoutItems(), which reads its drawable height.
        pages[0] = item;
        pageCount = 1;
        dirty = true;
        title = new Label();
        title.setText(Resources.getText(38, null));
        title.layout(layout, 7 * GameCanvas.instance.getScreenWidth() / 8);
        layoutItems(item, null);
    }
}
