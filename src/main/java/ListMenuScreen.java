/**
 * Vertical menu screen with sub-menu scrolling support.
 */
public final class ListMenuScreen extends Backdrop {

    /**
     * One scrollable message panel per menu row, indexed the same way as the rows, so the panel
     * for the current selection is itemPanels[selected].
     */
    private MessageBox[] itemPanels;
    private SlotButton[] rowsOfItems;
    /**
     * Acts as a flag: 0 while the row list takes input, 1 while the selected row's panel is shown
     * and scrolled.
     */
    private int subMenuOpen;

    public ListMenuScreen() {
        // Only the slot array is made here; onEnter hands it to the base class as entries and uses
        // every element right after super.onEnter.
        rowsOfItems = new SlotButton[6];
    }

    public final void onEnter() {
        ImageLoader imageCache = GameCanvas.instance.imageCache;

        GameCanvas.instance.setBackIcon(2);
        GameCanvas.instance.setBackVisible(true);
        GameCanvas.instance.setOkIcon(0);
        GameCanvas.instance.setOkVisible(true);

        label = ButtonFactory.createButton(11);
        entries = rowsOfItems;
        super.count = 6;
        super.onEnter();

        BitmapFont smallFont = GameCanvas.instance.smallFont;
        int bgColor = Painter.rgb(230, 230, 230);

        // Create message box items for sub-menu
        itemPanels = new MessageBox[6];
        Sprite arrow = imageCache.getImage("arrow_sm_down.png");
        for (int i = 0; i < 6; i++) {
            itemPanels[i] = new MessageBox();
            // Each panel gets its heading from text id i + 310 and its body from id i + 166, the
            // same id the row itself is labelled with below.
            int nameId = i + 310;
            int infoId = i + 166;
            // The panel height is the screen height minus the OK button span and a 4 pixel margin,
            // so the panel stays clear of that button.
            itemPanels[i].setBounds(-1, -1, -1, GameCanvas.instance.getScreenHeight()
                    - GameCanvas.instance.okButton.span - 4);
            itemPanels[i].setup(smallFont, arrow,
                    Resources.getText(nameId, null),
                    Resources.getText(infoId, null),
                    bgColor);
        }

        // Measure widest string
        BitmapFont font = GameCanvas.instance.smallFont;
        int maxWidth = 0;
        for (int i = 0; i < 6; i++) {
            int stringId = i + 166;
            int width = font.measure(Resources.getText(stringId, null));
            if (width > maxWidth) maxWidth = width;
        }

        // Rows share one width: the widest label plus three font ascents of padding, so every
        // label fits.
        int itemWidth = maxWidth + font.ascent * 3;

        for (int i = 0; i < 6; i++) {
            rowsOfItems[i].setItem(i + 166, itemWidth);
        }

        // Position items centered on screen
        int startX = (GameCanvas.instance.getScreenWidth() - itemWidth) / 2;
        // Centers the six rows vertically using the first row's image height; with a 320 pixel
        // screen and 40 pixel rows, the first row starts at y = 40.
        int y = (GameCanvas.instance.getScreenHeight() - rowsOfItems[0].offImage.getHeight() * 6) / 2;
        for (int i = 0; i < 6; i++) {
            rowsOfItems[i].setPosition(startX, y);
            y += rowsOfItems[0].offImage.getHeight();
        }

        imageCache.getImage("arrow_sm_down.png");
        super.selected = 0;
        subMenuOpen = 0;
        rowsOfItems[0].pressed = true;
    }

    public final void onPaint(Painter painter) {
        super.onPaint(painter);
        if (subMenuOpen != 0) {
            itemPanels[selected].draw(painter);
            // Fills everything below the panel with the same grey used as the panel background,
            // hiding the rows underneath.
            painter.setColor(Painter.rgb(230, 230, 230));
            painter.fillRect(0, itemPanels[selected].getHeight(),
                    GameCanvas.instance.getScreenWidth(), GameCanvas.instance.getScreenHeight());
        }
    }

    public final void onKeyDown(int key) {
        if (subMenuOpen == 0) {
            if (GameCanvas.instance.isBackSelected(key)) {
                GameCanvas.instance.setBackVisible(false);
                GameCanvas.instance.sceneManager.popMode();
                return;
            }
            if (GameCanvas.instance.isOkSelected(key)) {
                // The OK soft key is turned into key 53 so the base class and the check below
                // treat it like the select key.
                key = 53;
            }

            super.onKeyDown(key);

            // Opens the panel for whichever row is selected after the base class has handled the
            // key.
            if (key == GameCanvas.instance.okKey || key == 53) {
                subMenuOpen = 1;
                GameCanvas.instance.setOkVisible(false);
            }
        } else {
            switch (key) {
                case 1:
                case 50:
                    itemPanels[selected].scrollUp();
                    break;

                case 6:
                case 56:
                    itemPanels[selected].scrollDown();
                    break;
            }

            // Back leaves the panel, resets its scroll to the top and restores the icons set in
            // onEnter so the list looks as it did on entry.
            if (GameCanvas.instance.isBackSelected(key)) {
                subMenuOpen = 0;
                itemPanels[selected].resetScroll(0);
                GameCanvas.instance.setBackIcon(2);
                GameCanvas.instance.setBackVisible(true);
                GameCanvas.instance.setOkIcon(0);
                GameCanvas.instance.setOkVisible(true);
            }
        }
    }
}
