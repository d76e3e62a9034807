/** This menu implements the piece selection.
 * Allows selecting 1, 2 or 4 pieces and a time.
 */
final class SelectScreen extends PageCarousel
{
    /** Holds state (menu string, etc) */
    private MutableString menu = new MutableString();

    /** Which pieces are already used */
    int[] used;

    /** Pointer to game */
    GameState game;

    /** Chosen time */
    private int time;

    /** Cursor position */
    int cursor2;

    /** Number of pieces selected */
    private int pickCount;

    /** List of selected pieces */
    private int[] picks = new int[4];

    /** Maximum number of picks we will allow. */
    int maxSelect;

    /** Number of rows the picks are laid out in */
    private int columns;

    /** Maximum text area width */
    private int maxWidth;

    /** Pointer to piece drawing routine */
    GameHud dialog;

    /** State of screen (picking pieces, choosing time, etc) */
    int state;

    /** Fill color of the time box */
    private int titleColor;

    /** Left spacing */
    private int startX;

    /** Top spacing */
    private int rowTop;

    /** Spacing between cells */
    private int gap;

    /** (Small) arrow used beside the cursor and the time box */
    private Sprite arrowImage;

    /** X pos of piece */
    private int centerX;

    /** Y pos of piece */
    private int rowY;

    /** X pos of left arrow */
    private int arrowLeftX;

    /** Y pos of left arrow */
    private int arrowY;

    /** X pos of right arrow */
    private int arrowRightX;

    /** Y pos of right arrow */
    private int arrowRightY;

    /** General background */
    private Sprite backgroundImage;

    /** Card chosen in the carousel */
    private Node focused;

    /** Whether a single piece is picked, which is then marked as used. */
    boolean confirming;

    /** Set while exiting. */
    private boolean exiting;

    /** Constructor. */
    SelectScreen()
    {
        new CountdownTimer();
        // Cleared so that onPaint draws and onUpdate does not pop the screen; exitWithResult and
        // the confirming Back path set it while their alert is shown.
        exiting = false;
    }

    /**
     * Registers five image names with the shared cache; reset later fetches the two arrows from
     * that cache by name.
     */
    static void loadImages(ImageLoader cache)
    {
        cache.register("arrow_sm_down.png");
        cache.register("purple_box_corner.png");
        cache.register("purple_box_middle.png");
        cache.register("arrow_down.png");
        cache.register("cursor_b.png");
    }

    /**
     * Rebuilds per-run state: clears every pick, restores title text 101, and picks the background
     * and arrow images. It derives the cursor and arrow positions from the screen width, the
     * wrapped title height and the spin size of dialog, so dialog must be set first.
     */
    final void reset()
    {
        pickCount = 0;

        ImageLoader cache = GameCanvas.instance.imageCache;

        menu.setBuffer(Resources.getText(101, null));
        titleColor = Painter.rgb(0x97, 0x11, 0x68);

        arrowImage = cache.getImage("arrow_down.png");
        if (GameCanvas.instance.hasNiceBg)
        {
            backgroundImage = cache.getImage("splash_b2.png");
        }
        else
        {
            backgroundImage = null;
        }

        // Every slot is marked empty with -1; isPicked only reads the first pickCount entries.
        for (int ii = 0; ii < 4; ++ii)
        {
            picks[ii] = -1;
        }

        cursor2 = 0;

        // This replaces the arrow fetched above, so all later arrow positions and all arrow
        // drawing use the small arrow.
        arrowImage = cache.getImage("arrow_sm_down.png");
        int screenWidth = GameCanvas.instance.getScreenWidth();
        centerX = screenWidth / 2;
        BitmapFont font = GameCanvas.instance.getTextFont();

        // Multiplies before dividing, so a 240-pixel screen gives 1680/8 = 210. The same width
        // wraps the title here and in drawTitle, and decides in layoutRows whether the slots need
        // two rows.
        maxWidth = screenWidth * 7/8;
        rowY = font.textHeight(menu.getBuffer(), maxWidth);
        rowY += font.spacing + font.spacing;
        // The arrows straddle the cursor spin, offset by the arrow's height: with centerX 120,
        // spin width 40 and arrow height 8 they land at x 92 and 148.
        arrowLeftX = centerX - dialog.getSpinWidth()/2 - arrowImage.getHeight();
        arrowRightX = centerX + dialog.getSpinWidth()/2 + arrowImage.getHeight();
        // Both arrows share this y: half the sum of rowY and the spin height, plus twice the arrow
        // height.
        arrowY = (rowY + dialog.getSpinHeight())/2 + arrowImage.getHeight()*2;
        arrowRightY = arrowY;
    }

    /**
     * Must run before the screen is shown. dialog is stored before reset because reset measures
     * the spin through it, and game is kept for the key and paint handlers.
     */
    final void start(GameHud dialog1, GameState game)
    {
        dialog = dialog1;
        confirming = false;
        state = STATE_SELECT;

        reset();

        // Setup carousel with the cards of type 3 or 4
        if (game.hasFeature(5))
        {
            // With feature 5 the screen opens on a card carousel instead of the piece grid. The
            // cards are the game's linked nodes whose index is 3 or 4, in list order.
            super.setup(-1);
            cardWidth = 3 * GameCanvas.instance.getScreenWidth()/4;
            state = STATE_MINE_SELECT;
            pageCount = 0;
            // The page array holds nine entries; the cards fill it from the front and one null
            // entry is appended after them.
            pages = new Node[9];
            Node[] cards = pages;
            int j = 0;
            for (Node node = game.head; node != null; node = node.next)
            {
                if (node.index == 3 ||
                    node.index == 4)
                {
                    cards[j] = node;
                    j++;
                }
            }

            pageCount = j;
            // Labels are built while pageCount still counts only the cards, before the blank entry
            // is added.
            buildLabels();
            // The null page stands for choosing no card; picking it in onKeyDown limits the
            // selection to one piece.
            pages[pageCount++] = null; // blank entry for no card

            updateHeight();
        }
        else
        {
            maxSelect = 1;
        }

        // Initialize title label
        titleLabel = new Label();
        titleLabel.setText(Resources.getText(103, null));
        titleLabel.layout(GameCanvas.instance.getTextFont(), 7 * cardWidth / 8);

        time = 5000;
        this.game = game;

        // Positions the pick slots for the current maxSelect; choosing a card in the carousel
        // changes maxSelect and lays the slots out again.
        layoutRows();
    }

    public final void onShow()
    {
    }

    /**
     * Draws by state: either the carousel alone, or the title with the arrow-flanked cursor spin,
     * the time box or the confirmation text. In every state but the carousel, the row of pick
     * slots follows. Nothing is drawn while an exit alert is pending.
     */
    public final void onPaint(Painter g)
    {
        if (exiting)
            return;

        int w = GameCanvas.instance.getScreenWidth();
        BitmapFont font = GameCanvas.instance.getTextFont();

        int c = Painter.rgb(0xFF, 0xFF, 0xFF);
        g.setColor(c);

        if (state == STATE_MINE_SELECT)
        {
            // Carousel
            super.onPaint(g);
        }
        else if (state == STATE_SELECT)
        {
            Backdrop.drawTopBar(g, backgroundImage, 0xF8FCFC);

            drawTitle(g, font.spacing);
            int x = 0;

            // Both arrows come from the same image with different transform arguments, left and
            // right of the cursor spin.
            arrowImage.drawRegionAt(g, arrowLeftX, arrowY,
                0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5);
            arrowImage.drawRegionAt(g, arrowRightX, arrowRightY,
                0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 6);

            // Cells are passed to dialog shifted up by one, the same shift used for picks below,
            // while empty slots pass -1.
            dialog.showSpinAt(cursor2 + 1, centerX, rowY);
            dialog.paintSpin(g);
        }
        // Choosing the time
        else if (state == STATE_SELECTING)
        {
            Backdrop.drawTopBar(g, backgroundImage, 0xF8FCFC);

            // The time box is half the screen wide, centred and two line spacings tall; on a
            // 240-pixel screen it is 120 wide at x 60.
            int width = w/2;
            int x = (w - width)/2;
            int height = font.spacing*2;

            int y = drawTitle(g, font.spacing);
            y += arrowImage.getHeight() + font.spacing;

            g.setColor(titleColor);
            g.fillRect(x, y, width, height);
            MutableString str = new MutableString();
            GameHud.formatMoney(time, str);
            font.draw(g, str.getBuffer(), x + font.ascent*3,
                y+(height - font.spacing)/2);

            // The up arrow shows only while Up could still raise the time, that is below both the
            // player's money and the 50000 cap. The down arrow shows only while the time is above
            // the 5000 floor.
            if (time < game.money && time < 50000)
            {
                arrowImage.drawFlippedV(g, x + (width - arrowImage.getWidth())/2, y - arrowImage.getHeight() - 2);
            }

            if (time > 5000)
            {
                arrowImage.draw(g, x + (width - arrowImage.getWidth())/2, y + height + 2);
            }
        }
        else if (state == STATE_GAME)
        {
            Backdrop.drawTopBar(g, backgroundImage, 0xF8FCFC);

            drawTitle(g, font.spacing);
        }

        // Slots are placed by centre x, starting half a spin past startX and stepping by the spin
        // width plus gap. The first pickCount slots show their picks and the rest are empty.
        if (state != STATE_MINE_SELECT)
        {
            int row = 0;
            int column = startX + dialog.getSpinWidth() / 2;
            int y = rowTop;
            // With two rows the top row gets maxSelect/2 slots and the bottom row the rest, so
            // four picks split into slots 0-1 and 2-3.
            if (columns > 1)
            {
                // draw the top row
                for (row = 0; row < maxSelect/2; ++row)
                {
                    if (row < pickCount)
                    {
                        dialog.showSpinAt(picks[row] + 1, column, y);
                    }
                    else
                    {
                        dialog.showSpinAt(-1, column, y);
                    }

                    dialog.paintSpin(g);
                    column += dialog.getSpinWidth() + gap;
                }

                // Now the bottom row
                column = startX + dialog.getSpinWidth()/2;
                // The bottom row sits one and an eighth spin heights lower: a 40-pixel spin gives
                // 45.
                y += dialog.getSpinHeight() + dialog.getSpinHeight()/8;
                for (; row < maxSelect; ++row)
                {
                    if (row < pickCount)
                    {
                        dialog.showSpinAt(picks[row] + 1, column, y);
                    }
                    else
                    {
                        dialog.showSpinAt(-1, column, y);
                    }

                    dialog.paintSpin(g);
                    column += dialog.getSpinWidth() + gap;
                }
            }
            // Only 1 row
            else
            {
                for (row = 0; row < maxSelect; ++row)
                {
                    if (row < pickCount)
                    {
                        dialog.showSpinAt(picks[row] + 1, column, y);
                    }
                    else
                    {
                        dialog.showSpinAt(-1, column, y);
                    }

                    dialog.paintSpin(g);
                    column += dialog.getSpinWidth() + gap;
                }
            }
        }
    }

    /**
     * Handles keys by state. The carousel picks a card and with it the number of pieces. The
     * select state moves the cursor and adds or removes picks. The time state adjusts the time and
     * hands everything to the game. The remaining state waits for OK to close.
     */
    public final void onKeyDown(int index)
    {
        if (state == STATE_MINE_SELECT)
        {
            if (GameCanvas.instance.isBackSelected(index))
            {
                exitWithResult();
                return;
            }
            // Key code 53 counts as OK here, as in the other states, where OK is mapped onto 53
            // for the Fire case.
            if (index == GameCanvas.instance.okKey || index == 53 ||
                GameCanvas.instance.isOkSelected(index))
            {
                state = STATE_SELECT;
                Node mine = null;
                // The blank page allows one piece, a card of index 3 allows two, and any other
                // card four. Only a real card is kept in focused, for game.select later.
                if ((mine = pages[currentIndex]) == null)
                {
                    maxSelect = 1;
                }
                else
                {
                    if (mine.index == 3)
                    {
                        maxSelect = 2;
                    }
                    else
                    {
                        maxSelect = 4;
                    }

                    focused = mine;
                }

                layoutRows();
                return;
            }
            super.onKeyDown(index);
            return;
        }
        if (state == STATE_SELECT)
        {
            // Back while confirming asks to leave through alert text 317. Otherwise it removes the
            // last pick; with no picks it returns to the carousel when feature 5 is on, and asks
            // to leave when it is off.
            if (GameCanvas.instance.isBackSelected(index))
            {
                if (confirming)
                {
                    // Exit
                    exiting = true;
                    MenuScreen alert = new MenuScreen();
                    alert.setupLayout(
                        null,
                        Resources.getText(317, null),
                        null, null,
                        GameCanvas.instance.getTextFont(),
                        GameCanvas.instance.getTextFont());
                    GameCanvas.instance.sceneManager.pushMode(alert);
                    return;
                }
                else
                {
                    if (pickCount < 1)
                    {
                        if (game.hasFeature(5))
                        {
                            state = STATE_MINE_SELECT;
                            focused = null;
                            maxSelect = 1;
                        }
                        else if (pickCount <= 0)
                        {
                            exitWithResult();
                            return;
                        }
                    }
                    else
                    {
                        pickCount--;
                    }
                }
            }

            // OK is turned into key 53 so that one Fire case handles every confirming input.
            if (GameCanvas.instance.isOkSelected(index) ||
                index == GameCanvas.instance.okKey)
            {
                index = 53;
            }

            switch(index)
            {
            // Left
            case 2:
            // Left moves the cursor down and wraps. In confirming mode it runs over cells 0-8 and
            // skips cells marked 1 in used; otherwise it runs over 0-9 and skips cells already
            // picked. From cell 0 with nothing picked it goes to 9.
            case 52:
                --cursor2;
                if (confirming)
                {
                    if (cursor2 < 0)
                        cursor2 = 8;
                    while (used[cursor2] == 1)
                    {
                        cursor2--;
                        if (cursor2 < 0)
                            cursor2 = 8;
                    }
                }
                else
                {
                    if (cursor2 < 0)
                        cursor2 = 9;
                    while (isPicked(cursor2))
                    {
                        cursor2--;
                        if (cursor2 < 0)
                            cursor2 = 9;
                    }
                }
                break;

            // Right
            case 5:
            case 54:
                ++cursor2;
                if (confirming)
                {
                    if (cursor2 > 8)
                        cursor2 = 0;
                    while (used[cursor2] == 1)
                    {
                        cursor2++;
                        if (cursor2 > 8)
                            cursor2 = 0;
                    }
                }
                else
                {
                    if (cursor2 > 9)
                        cursor2 = 0;
                    while (isPicked(cursor2))
                    {
                        cursor2++;
                        if (cursor2 > 9)
                            cursor2 = 0;
                    }
                }
                break;

            // Fire
            case 53:
                // A confirmed single piece costs 10000 money, becomes game.number and is marked
                // used so that later confirming runs skip it. The screen then shows text 318 in
                // STATE_GAME with Back hidden.
                if (confirming)
                {
                    picks[pickCount] = cursor2;
                    ++pickCount;
                    game.addMoney(-10000);
                    game.number = picks[0];
                    used[picks[0]] = 1;
                    state = STATE_GAME;

                    GameCanvas.instance.setBackVisible(false);
                    menu.setBuffer(Resources.getText(318, null));
                    return;
                }

                // Otherwise the cell is added, and once maxSelect cells are picked the time
                // prompt, text 102, takes over. maxSelect is only ever set to 1, 2 or 4, which
                // fits the four entries of picks.
                picks[pickCount] = cursor2;
                ++pickCount;

                if (pickCount == maxSelect)
                {
                    state = STATE_SELECTING;
                    menu.setBuffer(Resources.getText(102, null));
                    return;
                }

                // The cursor then advances to the next unpicked cell, wrapping from 9 to 0, so the
                // same cell cannot be picked twice.
                ++cursor2;
                if (cursor2 > 9)
                    cursor2 = 0;
                while (isPicked(cursor2))
                {
                    cursor2++;
                    if (cursor2 > 9)
                        cursor2 = 0;
                }
                break;
            }
        }
        // Choosing the time
        else if (state == STATE_SELECTING)
        {
            // Back here drops every pick, not only the last, and returns to the piece grid with
            // title text 101.
            if (GameCanvas.instance.isBackSelected(index))
            {
                pickCount = 0;

                state = STATE_SELECT;
                menu.setBuffer(Resources.getText(101, null));
                return;
            }

            if (GameCanvas.instance.isOkSelected(index) ||
                index == GameCanvas.instance.okKey)
            {
                index = 53;
            }

            switch(index)
            {
            // Up
            case 1:
            // Up adds 5000, capped first by the player's money and then by 50000: from 5000 with
            // 8000 money it goes to 8000, not 10000.
            case 50:
                time += 5000;
                if (time > game.money)
                {
                    time = game.money;
                }

                if (time > 50000)
                {
                    time = 50000;
                }
                break;

            // Down
            case 6:
            case 56:
                time -= 5000;
                if (time < 5000)
                {
                    time = 5000;
                }
                break;

            // Fire
            case 53:
                // A chosen card is passed to the game first, then the picks, their count and the
                // time. lastIconId 1 is left for the screen underneath before this one is popped.
                if (focused != null)
                {
                    game.select(focused.index);
                }

                game.set(picks, maxSelect, time);
                GameCanvas.instance.lastIconId = 1;
                GameCanvas.instance.sceneManager.popMode();
                break;
            }
        }
        else
        {
            // In STATE_GAME only OK does anything: it clears the spin position in dialog and
            // closes the screen.
            if (index == GameCanvas.instance.okKey ||
                index == 53 ||
                GameCanvas.instance.isOkSelected(index))
            {
                dialog.clearSpinPos();
                GameCanvas.instance.sceneManager.popMode();
            }
        }
    }

    /**
     * Lays the maxSelect slots out in one row, or in two rows of maxSelect/2 when together they
     * are at least maxWidth wide. startX is the left edge and gap the extra step between slots.
     */
    final void layoutRows()
    {
        int elementWidth = dialog.getSpinWidth();
        int totalWidth = maxSelect * elementWidth;
        int w = GameCanvas.instance.getScreenWidth();

        columns = 1;
        if (totalWidth >= maxWidth)
        {
            columns = 2;
            int newCount = maxSelect / 2;
            // Two rows of four 60-pixel slots on a 240 screen give startX (240-120)/2 = 60 and gap
            // 60/1 = 60, then startX 60-30 = 30. A row of one slot is simply centred with no gap.
            if (newCount <= 1)
            {
                gap = 0;
                startX = (w - elementWidth)/2;
            }
            else
            {
                startX = (w - newCount * elementWidth)/2;
                gap = startX/(newCount-1);
                startX -= gap/2;
            }
        }
        else
        {
            // One row of four 40-pixel slots on a 240 screen gives startX 40 and gap 40/3 = 13;
            // less 15 for wide screens gives 25, and less half the gap gives 19. A single slot
            // keeps the centred startX and leaves gap unset.
            startX = (w-totalWidth)/2;
            if (maxSelect != 1)
            {
                gap = startX/(maxSelect-1);
                if (w >= 240 && maxSelect == 4)
                    startX -= 15;
                startX -= gap/2;
            }
        }

        // The slots start two spin heights below rowY, clear of the cursor spin.
        rowTop = rowY + dialog.getSpinHeight()*2;
    }

    /**
     * Centres the wrapped title by its widest line at y and returns the y just below it, which the
     * time state uses to place its box.
     */
    private int drawTitle(Painter g, int y)
    {
        BitmapFont font = GameCanvas.instance.getTextFont();
        int len = font.maxLineWidth(menu.getBuffer(), maxWidth);
        font.drawWrapped(g, menu.getBuffer(),
            (GameCanvas.instance.getScreenWidth() - len)/2, y, maxWidth);
        font.alignment = 0;
        y += font.textHeight(menu.getBuffer(), maxWidth);
        return y;
    }

    /** @return True if the specified cell selection is already selected. */
    private boolean isPicked(int cell)
    {
        for (int i = 0; i < pickCount; ++i)
        {
            if (picks[i] == cell)
                return true;
        }
        return false;
    }

    /**
     * While an exit alert is pending, a lastIconId of 0 makes this screen reset it to -1 and close
     * as well; any other value clears exiting and the screen resumes. The soft key icons are
     * restored on every update.
     */
    public final void onUpdate()
    {
        if (exiting)
        {
            if (GameCanvas.instance.lastIconId == 0)
            {
                GameCanvas.instance.lastIconId = -1;
                GameCanvas.instance.sceneManager.popMode();
                return;
            }

            exiting = false;
        }

        GameCanvas.instance.setOkIcon(0);
        GameCanvas.instance.setOkVisible(true);
        GameCanvas.instance.setBackIcon(2);
        GameCanvas.instance.setBackVisible(true);
    }

    public final void onHide()
    {
        GameCanvas.instance.setOkVisible(false);
        GameCanvas.instance.setBackVisible(false);
    }

    private void exitWithResult()
    {
        // exiting stops onPaint and makes onUpdate read the alert's answer through lastIconId.
        exiting = true;
        MenuScreen alert = new MenuScreen();
        alert.setupLayout(
            null,
            Resources.getText(316, null),
            null, null,
            GameCanvas.instance.getTextFont(),
            GameCanvas.instance.getTextFont());
        GameCanvas.instance.sceneManager.pushMode(alert);
    }

    // States
    /** Single piece confirmed; waiting to continue */
    static final int STATE_GAME = 3;

    /** Used to select pieces */
    static final int STATE_SELECT = 0;

    /** Choosing the time */
    static final int STATE_SELECTING = 1;

    /** Choosing a card in the carousel */
    static final int STATE_MINE_SELECT = 2;

}
