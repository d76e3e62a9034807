/**
 * Lets the player pick one of up to four player slots, either as a vertical list (when compact or
 * not showAll) or as a two-by-two grid followed by a row of three numbered buttons. setup or
 * initialize first copies the usable slots into a packed array, then layoutSlots sizes the grid,
 * builds the buttons, clears lock flags and resets the selection. onPaint and onKeyDown both
 * switch on mode and on the same compact/showAll test. The grid moves from mode 0 (icons) to mode
 * 1 (portraits) to mode 2 (buttons). Each exit path writes a result to
 * GameCanvas.instance.lastIconId and then pops the scene mode.
 */
public class PlayerGridScreen extends Screen {
    /**
     * Packed from index 0 with the kept slots, in their original order. Only the first slotCount
     * entries are set by initialize.
     */
    GameState[] slots = new GameState[4];
    GameHud host;
    int slotCount;
    /**
     * Only meaningful in mode 2, where it runs from 2 to 4 and selects options[rowIndex - 2].
     */
    int rowIndex;
    /**
     * In list layout this indexes the packed slots. In grid layout it is the cell number 0 to 3,
     * read row by row.
     */
    int selectedIndex;
    MutableString messages = new MutableString();
    /**
     * Values 0 and 1 draw the list or grid, and any other value (nextStage sets 2) shows the three
     * buttons. initialize sets 1, and layoutSlots changes it to 0 when not compact.
     */
    int mode;
    boolean compact;
    private int gridWidth;
    private int gridHeight;
    private int cellSize;
    private int headerHeight;
    private Sprite cursorImage;
    private Sprite splashImage;
    SlotButton[] options = new SlotButton[3];
    private int[] margins = new int[2];
    /**
     * Grid cell chosen in mode 0. finishWithResult packs it into bits 16 and up.
     */
    int savedIndex;
    /**
     * Grid cell chosen in mode 1. finishWithResult packs it into bits 8 to 15.
     */
    int savedSubIndex;
    /**
     * A value of 1 hides that grid cell in mode 0 and makes navigation skip it. layoutSlots resets
     * both lock arrays to 0.
     */
    int[] slotLocked = new int[4];
    int[] slotLockedAlt = new int[4];
    /**
     * Indexed by original slot position, not packed index. Only the non-compact path of initialize
     * fills it.
     */
    Sprite[] slotIcons = new Sprite[4];
    boolean cursorHidden;
    boolean showAll;
    /**
     * Read only when Back exits the list layout. It decides whether -2 or the selected slot is
     * reported.
     */
    boolean ready;
    /**
     * Maps each packed index to its original 0 to 3 position. That position is what list selection
     * reports through lastIconId.
     */
    private int[] slotIndices = new int[4];

    /**
     * Same as initialize with titleMode false, so the title prompt is never chosen here.
     */
    final void setup(GameState[] slotsIn, GameHud host, boolean compact, boolean readyOnly, int skip, Sprite[] icons, boolean showAll) {
        initialize(slotsIn, host, compact, readyOnly, skip, icons, showAll, false);
    }

    /**
     * Picks the prompt text, then fills slots by one of three filters, and always ends in
     * layoutSlots. slotsIn must have at least four entries.
     */
    final void initialize(GameState[] slotsIn, GameHud host, boolean compact, boolean readyOnly, int skip, Sprite[] icons, boolean showAll, boolean titleMode) {
        this.ready = false;
        this.host = host;
        // Title mode always uses prompt 321. Otherwise the full grid (not compact and showAll)
        // uses 72 and every other case uses 71.
        if (!titleMode) {
            if (!compact && showAll) {
                this.messages = ButtonFactory.createButton(72);
            } else {
                this.messages = ButtonFactory.createButton(71);
            }
        } else {
            this.messages = ButtonFactory.createButton(321);
        }
        this.slotCount = 0;
        this.mode = 1;
        this.compact = compact;
        this.showAll = showAll;
        // Keeps non-null slots whose canPass is set, except the skip position. For example, with
        // skip 1 and slots 0 and 2 passing, slots becomes {in[0], in[2]} and slotIndices becomes
        // {0, 2}. This path returns early, so icons is ignored.
        if (readyOnly) {
            int skip1 = skip;
            GameState[] slots1 = slotsIn;
            PlayerGridScreen menu = this;
            for (int i2 = 0; i2 < 4; i2++) {
                GameState slot;
                if (slots1[i2] != null && i2 != skip1 && (slot = slots1[i2]).canPass) {
                    menu.slots[menu.slotCount] = slots1[i2];
                    // The stored element is the caller's own GameState object, so this resets the
                    // trend on the caller's slot too.
                    menu.slots[menu.slotCount].setMoneyTrend(0);
                    menu.slotIndices[menu.slotCount] = i2;
                    menu.slotCount++;
                }
            }
            menu.layoutSlots();
            return;
        }
        // The compact path needs alive only when showAll is false, and needs both alive and
        // canPass when showAll is true. The compact term inside the test is always true at this
        // point.
        if (compact) {
            for (int i1 = 0; i1 < 4; i1++) {
                GameState slot;
                GameState slot1;
                GameState slot2;
                boolean ok;
                if (slotsIn[i1] != null
                        && (ok = compact && !showAll ? (slot = slotsIn[i1]).alive : (slot1 = slotsIn[i1]).alive && (slot2 = slotsIn[i1]).canPass)) {
                    boolean include = true;
                    GameState slot3;
                    // In title mode, slots without a portrait are left out even if they pass the
                    // alive test.
                    if (titleMode && (slot3 = slotsIn[i1]).portrait == null) {
                        include = false;
                    }
                    if (include) {
                        this.slots[this.slotCount] = slotsIn[i1];
                        this.slots[this.slotCount].setMoneyTrend(0);
                        this.slotIndices[this.slotCount] = i1;
                        this.slotCount++;
                    }
                }
            }
        } else {
            // Keeps every non-null slot. Icons are copied at their original positions, so icons
            // must be a four-entry array.
            for (int i1 = 0; i1 < 4; i1++) {
                if (slotsIn[i1] != null) {
                    this.slots[this.slotCount] = slotsIn[i1];
                    this.slots[this.slotCount].setMoneyTrend(0);
                    this.slotIndices[this.slotCount] = i1;
                    this.slotCount++;
                }
                if (icons[i1] != null) {
                    this.slotIcons[i1] = icons[i1];
                }
            }
        }
        layoutSlots();
    }

    public final void onPaint(Painter painter) {
        int screenWidth = GameCanvas.instance.getScreenWidth();
        Backdrop.drawTopBar(painter, this.splashImage, 16317692);
        // Same layout test as onKeyDown: list when compact or not showAll, grid otherwise.
        boolean flag = compact || !showAll;
        // With no host, only the top bar is drawn, because the margins and portraits come from
        // host.
        if (host == null) {
            return;
        }
        GameHud.getMargins(margins);
        int marginX = margins[0];
        int top = margins[1];
        // A full, non-compact list of four moves the prompt up to y = 2 so the rows still fit.
        if (slotCount == 4 && flag && !compact) {
            top = 2;
        }
        GameCanvas canvas;
        BitmapFont font = (canvas = GameCanvas.instance).smallFont;
        int lineWidth = font.maxLineWidth(messages.getBuffer(), screenWidth - marginX * 2);
        int textBlockHeight = font.textHeight(messages.getBuffer(), lineWidth);
        // The alignment is changed on the shared smallFont, so it is set back to 0 right after
        // drawing.
        font.alignment = 2;
        font.drawWrapped(painter, messages.getBuffer(), (screenWidth - lineWidth) / 2, top, lineWidth);
        font.alignment = 0;
        int contentY = top + textBlockHeight;
        // In the button stage, only the prompt and the three options are drawn.
        if (mode != 1 && mode != 0) {
            for (int k = 0; k < 3; k++) {
                options[k].paint(painter);
            }
            return;
        }
        if (flag) {
            int y = contentY;
            Painter painter1 = painter;
            PlayerGridScreen menu = this;
            int width = GameCanvas.instance.getScreenWidth();
            int height;
            GameCanvas canvas2;
            int bottom;
            // Free height between the bottom of the prompt and the top of the OK button strip.
            int listBottom = (bottom = (height = (canvas2 = GameCanvas.instance).getScreenHeight()) - canvas2.okButton.span) - y;
            int rowHeight;
            // Each row is one portrait height plus 4 px of padding above and below. This reads
            // slots[0], so the list needs at least one slot.
            int rowsEnd = (rowHeight = menu.slots[0].getHeight()) + 8;
            int padX = menu.host.getPortraitX() - 4;
            int listWidth = width - padX * 2;
            // Centres the block of rows in the free height. For example, 200 px free, rows of 48
            // and 3 slots give listTop = y + (200 - 144) / 2 = y + 28.
            int listTop = y + (listBottom - rowsEnd * menu.slotCount) / 2;
            painter1.setColor(0);
            painter1.drawLine(padX + listWidth, listTop, padX + listWidth, listTop + rowsEnd * menu.slotCount);
            for (int i13 = 0; i13 < menu.slotCount; i13++) {
                painter1.setColor(Painter.rgb(255, 255, 205));
                painter1.fillRect(padX, listTop, listWidth, rowsEnd);
                painter1.setColor(0);
                painter1.drawLine(padX, listTop + rowsEnd, padX + listWidth, listTop + rowsEnd);
                menu.host.drawPlayer(painter1, padX + 4, listTop + 4, menu.slots[i13], !menu.cursorHidden);
                if (i13 == menu.selectedIndex && !menu.cursorHidden) {
                    // Four cursor copies frame the portrait's corners, 3 px outside it, drawn with
                    // different transforms or a horizontal flip.
                    menu.cursorImage.drawRegionAt(painter1, padX + 4 - 3, listTop + 4 - 3, 0, 0, menu.cursorImage.getWidth(), menu.cursorImage.getHeight(), 5);
                    menu.cursorImage.drawRegionAt(painter1, padX + 4 - 3 + menu.slots[0].getWidth(), listTop + 4 - 3, 0, 0, menu.cursorImage.getWidth(), menu.cursorImage.getHeight(), 3);
                    menu.cursorImage.draw(painter1, padX + 4 - 3, listTop + 4 - 3 + menu.slots[0].getHeight());
                    menu.cursorImage.drawFlippedH(painter1, padX + 4 - 3 + menu.slots[0].getWidth(), listTop + 4 - 3 + menu.slots[0].getHeight());
                }
                // The extra pixel leaves room for the separator line drawn under each row.
                listTop += rowsEnd + 1;
            }
            return;
        }
        Painter painter1 = painter;
        PlayerGridScreen menu = this;
        int width = GameCanvas.instance.getScreenWidth();
        int height = GameCanvas.instance.getScreenHeight();
        // The grid is always two by two cells and is centred on the screen.
        int gridW = 2 * menu.gridWidth;
        int gridH = 2 * menu.gridHeight;
        int originX = (width - gridW) / 2;
        int originY = (height - gridH) / 2;
        BitmapFont font2 = GameCanvas.instance.getTextFont();
        // Centres icons in a 34-px box using the size of slot 0's icon, so slotIcons[0] must be
        // set.
        int iconPadX = (34 - menu.slotIcons[0].getWidth()) / 2;
        int iconPadY = (34 - menu.slotIcons[0].getHeight()) / 2;
        // Horizontal offset that centres a portrait inside its wider cell.
        int cellOffset = (menu.gridWidth - menu.cellSize) / 2;
        int gridHeightValue = menu.gridHeight;
        int headerH = menu.headerHeight;
        int firstLineY = headerH + font2.spacing;
        int innerOffsetY;
        // Vertically centres a portrait plus one text line in the cell. For example, gridHeight
        // 60, headerHeight 40 and spacing 12 give innerOffsetY = (60 - 58) / 2 = 1 and labelY = 41
        // + 6 = 47.
        int textStartY = (innerOffsetY = (gridHeightValue - (firstLineY + font2.spacing / 2)) / 2) + menu.headerHeight;
        int labelY = textStartY + font2.spacing / 2;
        int slot = 0;
        font2.alignment = 2;
        int cellY = originY;
        int cellX = originX;
        // All four cells are visited whatever slotCount is. slot runs 0 and 1 on the top row and 2
        // and 3 on the bottom, so each unlocked cell needs its icon or slot.
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                if (menu.mode == 0) {
                    // Cells whose slotLocked entry is 1 are left empty.
                    if (menu.slotLocked[slot] != 1) {
                        int zero = 0;
                        menu.slots[0].getWidth();
                        menu.slotIcons[slot].getWidth();
                        menu.slots[0].getHeight();
                        menu.slotIcons[slot].getHeight();
                        menu.slotIcons[slot].draw(painter1, cellX, cellY);
                        if (menu.selectedIndex == slot && !menu.cursorHidden) {
                            // The cursor frame starts at the icon position minus the 34-px box
                            // padding, and its far corners sit 24 px further on.
                            int dy = cellY - iconPadY;
                            int dx = cellX - iconPadX;
                            Painter painter2 = painter1;
                            PlayerGridScreen menu1 = menu;
                            int right = dx + 24;
                            int bottom2 = dy + 24;
                            menu1.cursorImage.drawRegionAt(painter2, dx, dy, 0, 0, menu1.cursorImage.getWidth(), menu1.cursorImage.getHeight(), 5);
                            menu1.cursorImage.drawRegionAt(painter2, right, dy, 0, 0, menu1.cursorImage.getWidth(), menu1.cursorImage.getHeight(), 3);
                            menu1.cursorImage.draw(painter2, dx, bottom2);
                            menu1.cursorImage.drawFlippedH(painter2, right, bottom2);
                        }
                    }
                } else if (menu.slotLockedAlt[slot] != 1) {
                    GameState slotRef;
                    menu.slots[slot].drawPortrait(painter1, cellX + cellOffset, cellY + innerOffsetY, false, true);
                    // The name is wrapped across the full cell width under the portrait, using the
                    // centred alignment set above.
                    font2.drawWrapped(painter1, (slotRef = menu.slots[slot]).nameText, cellX, cellY + labelY, menu.gridWidth);
                    if (menu.selectedIndex == slot && !menu.cursorHidden) {
                        // Adjusts the cell's portrait offset by half the difference between the
                        // portrait width and 34 to place the cursor frame.
                        int cursorX = cellX - (menu.cellSize - 34) / 2 + cellOffset;
                        int cursorY = cellY + innerOffsetY;
                        int cx = cursorX;
                        Painter painter2 = painter1;
                        PlayerGridScreen menu1 = menu;
                        menu1.cursorImage.drawRegionAt(painter2, cx + 1 - 3, cursorY + 1 - 3, 0, 0, menu1.cursorImage.getWidth(), menu1.cursorImage.getHeight(), 5);
                        menu1.cursorImage.drawRegionAt(painter2, cx - 3 + menu1.slots[0].getWidth(), cursorY + 1 - 3, 0, 0, menu1.cursorImage.getWidth(), menu1.cursorImage.getHeight(), 3);
                        menu1.cursorImage.draw(painter2, cx + 1 - 3, cursorY - 1 - 3 + menu1.slots[0].getHeight());
                        menu1.cursorImage.drawFlippedH(painter2, cx - 3 + menu1.slots[0].getWidth(), cursorY - 3 - 1 + menu1.slots[0].getHeight());
                    }
                }
                slot++;
                cellX += menu.gridWidth;
            }
            // Moves back to the left column before stepping down one row.
            cellX = originX;
            cellY += menu.gridHeight;
        }
        font2.alignment = 0;
    }

    public void onKeyDown(int keyCode) {
        // Button stage handling. Back returns to the portrait stage with prompt 73, and
        // savedSubIndex is kept.
        if (mode != 1 && mode != 0) {
            if (GameCanvas.instance.isBackSelected(keyCode)) {
                mode = 1;
                messages.setBuffer(Resources.getText(73, null));
                return;
            }
            int key = keyCode;
            if (GameCanvas.instance.isOkSelected(key)) {
                // OK is turned into 53, so it takes the same finishing path as that key.
                key = 53;
            }
            SlotButton button = options[rowIndex - 2];
            boolean pressed = false;
            button.pressed = pressed;
            switch (key) {
                case 1:
                case 50:
                    rowIndex--;
                    // rowIndex wraps within 2 to 4: stepping back from 2 gives 4, and stepping
                    // forward from 4 gives 2.
                    if (rowIndex < 2) {
                        rowIndex = 4;
                    }
                    break;
                case 6:
                case 56:
                    rowIndex++;
                    if (rowIndex > 4) {
                        rowIndex = 2;
                    }
                    break;
                default:
                    break;
            }
            // Finishing pops the screen, so no new highlight is set.
            if (key == GameCanvas.instance.okKey || key == 53) {
                finishWithResult();
                return;
            }
            SlotButton button2 = options[rowIndex - 2];
            boolean selectedNow = true;
            button2.pressed = selectedNow;
        } else {
            if (compact || !showAll) {
                int key = keyCode;
                int selectedViaKey = 0;
                int code = key;
                // Back is turned into the OK key and flagged, so it leaves through the same exit
                // as OK.
                if (GameCanvas.instance.isBackSelected(key)) {
                    code = GameCanvas.instance.okKey;
                    selectedViaKey = 1;
                }
                if (GameCanvas.instance.isOkSelected(key)) {
                    code = 53;
                }
                switch (code) {
                    case 1:
                    case 50:
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = slotCount - 1;
                        }
                        break;
                    case 6:
                    case 56:
                        selectedIndex++;
                        if (selectedIndex >= slotCount) {
                            selectedIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (code == GameCanvas.instance.okKey || code == 53) {
                    // Back with showAll false and ready unset reports -2. Otherwise the original
                    // position of the selected slot is reported, e.g. packed 1 with slotIndices
                    // {0, 2} gives 2.
                    if (!showAll && selectedViaKey == 1 && !ready) {
                        GameCanvas.instance.lastIconId = -2;
                    } else {
                        GameCanvas.instance.lastIconId = slotIndices[selectedIndex];
                    }
                    GameCanvas.instance.sceneManager.popMode();
                }
                return;
            }
            int key = keyCode;
            // Used as a retry counter for skipping locked cells.
            int selectedViaKey = 0;
            if (!GameCanvas.instance.isBackSelected(key)) {
                if (GameCanvas.instance.isOkSelected(key)) {
                    key = 53;
                }
                switch (key) {
                    case 1:
                    case 50:
                        // Codes 1 and 50 move one row up, which is two cells.
                        selectedIndex -= 2;
                        if (selectedIndex < 0) {
                            // Wraps to the bottom row when that cell exists. With 3 slots, index 0
                            // becomes -2 and then 2; index 1 becomes -1, and since 3 < 3 is false,
                            // it becomes 1.
                            selectedIndex += selectedIndex + 4 < slotCount ? 4 : 2;
                        }
                        // Tries at most two more row steps past locked cells. If the cell is still
                        // locked, it falls back to the first unlocked cell counting from 0.
                        for (; isCurrentLocked() && selectedViaKey < 2; selectedViaKey++) {
                            selectedIndex -= 2;
                            if (selectedIndex < 0) {
                                selectedIndex += selectedIndex + 4 < slotCount ? 4 : 2;
                            }
                        }
                        if (selectedViaKey >= 2) {
                            selectedIndex = 0;
                            while (selectedIndex < 4 && isCurrentLocked()) {
                                selectedIndex++;
                            }
                        }
                        break;
                    case 2:
                    case 52:
                        // Codes 2 and 52 step one cell back, wrapping through slotCount - 1, with
                        // up to four retries past locked cells.
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = slotCount - 1;
                        }
                        for (; isCurrentLocked() && selectedViaKey < 4; selectedViaKey++) {
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = slotCount - 1;
                            }
                        }
                        if (selectedViaKey >= 4) {
                            selectedIndex = 0;
                            while (selectedIndex < 4 && isCurrentLocked()) {
                                selectedIndex++;
                            }
                        }
                        break;
                    case 5:
                    case 54:
                        // Codes 5 and 54 step one cell forward, wrapping to 0, with the same retry
                        // and fallback.
                        selectedIndex++;
                        if (selectedIndex >= slotCount) {
                            selectedIndex = 0;
                        }
                        for (; isCurrentLocked() && selectedViaKey < 4; selectedViaKey++) {
                            selectedIndex++;
                            if (selectedIndex >= slotCount) {
                                selectedIndex = 0;
                            }
                        }
                        if (selectedViaKey >= 4) {
                            selectedIndex = 0;
                            while (selectedIndex < 4 && isCurrentLocked()) {
                                selectedIndex++;
                            }
                        }
                        break;
                    case 6:
                    case 56:
                        // Codes 6 and 56 move one row down, which is two cells.
                        selectedIndex += 2;
                        if (selectedIndex >= slotCount) {
                            // Wrapping keeps the column. With 3 slots, 1 + 2 = 3 becomes 1 and 2 +
                            // 2 = 4 becomes 0.
                            selectedIndex %= 2;
                        }
                        for (; isCurrentLocked() && selectedViaKey < 2; selectedViaKey++) {
                            selectedIndex += 2;
                            if (selectedIndex >= slotCount) {
                                selectedIndex %= 2;
                            }
                        }
                        if (selectedViaKey >= 2) {
                            selectedIndex = 0;
                            while (selectedIndex < 4 && isCurrentLocked()) {
                                selectedIndex++;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // OK moves on to the next stage instead of leaving.
                if (key == GameCanvas.instance.okKey || key == 53) {
                    nextStage();
                }
                return;
            }
            // Back from the portrait stage returns to the icon stage with prompt 72. Back from the
            // icon stage reports -1 and pops.
            if (mode == 1) {
                mode = 0;
                messages = ButtonFactory.createButton(72);
            } else {
                GameCanvas.instance.lastIconId = -1;
                GameCanvas.instance.sceneManager.popMode();
            }
        }
    }

    /**
     * Compact screens hide Back, so they can only be left through OK. Other screens show Back with
     * icon 2.
     */
    public final void onUpdate() {
        if (compact) {
            GameCanvas.instance.setBackVisible(false);
            GameCanvas.instance.setOkIcon(0);
            GameCanvas.instance.setOkVisible(true);
            return;
        }
        GameCanvas.instance.setBackVisible(true);
        GameCanvas.instance.setBackIcon(2);
        GameCanvas.instance.setOkIcon(0);
        GameCanvas.instance.setOkVisible(true);
    }

    public final void onHide() {
        GameCanvas.instance.setOkVisible(false);
        GameCanvas.instance.setBackVisible(false);
    }

    /**
     * Runs at the end of every initialize. It reloads the cursor, rebuilds all three buttons and
     * sets selectedIndex back to 0.
     */
    final void layoutSlots() {
        GameCanvas canvas;
        ImageLoader loader = (canvas = GameCanvas.instance).imageCache;
        this.cursorImage = loader.getImage("cursor_b.png");
        this.selectedIndex = 0;
        for (int i = 0; i < 3; i++) {
            this.options[i] = new SlotButton();
        }
        // Cells are 1.5 times the size of slot 0's portrait, and wider if any name needs it. For
        // example, a 40 by 40 portrait gives 60 by 60, and a 70-px name with ascent 8 widens the
        // cell to 86.
        if (!compact) {
            this.cellSize = this.slots[0].getWidth();
            this.headerHeight = this.slots[0].getHeight();
            this.gridWidth = this.cellSize + this.cellSize / 2;
            this.gridHeight = this.headerHeight + this.headerHeight / 2;
            BitmapFont font = GameCanvas.instance.getTextFont();
            for (int i = 0; i < this.slotCount; i++) {
                if (this.slots[i] != null) {
                    GameState slot;
                    int labelWidth = font.measure((slot = this.slots[i]).nameText);
                    BitmapFont font1 = font;
                    int neededWidth;
                    if ((neededWidth = labelWidth + (font.ascent << 1)) > this.gridWidth) {
                        this.gridWidth = neededWidth;
                    }
                }
            }
            loader.getImage("arrow_down.png");
            // All three buttons share the width of this fixed label, so they line up.
            int labelMeasure = font.measure(new CompactString("3333333"));
            this.options[0].setup(new CompactString("2"), labelMeasure, font);
            this.options[1].setup(new CompactString("3"), labelMeasure, font);
            this.options[2].setup(new CompactString("4"), labelMeasure, font);
            SlotButton first;
            int buttonHeight = (first = this.options[0]).offImage.getHeight();
            int x = (GameCanvas.instance.getScreenWidth() - labelMeasure) / 2;
            // Stacks the three buttons centred vertically, one button height apart.
            int y = (GameCanvas.instance.getScreenHeight() - buttonHeight * 3) / 2;
            for (int i2 = 0; i2 < 3; i2++) {
                this.options[i2].setPosition(x, y);
                y += buttonHeight;
            }
            // Non-compact screens start at the icon stage. Compact ones keep mode 1 from
            // initialize.
            this.mode = 0;
        }
        GameCanvas canvas1;
        // Without hasNiceBg, the top bar is drawn with a null splash image.
        if ((canvas1 = GameCanvas.instance).hasNiceBg) {
            this.splashImage = loader.getImage("splash_b2.png");
        } else {
            this.splashImage = null;
        }
        GameCanvas.instance.setOkVisible(false);
        GameCanvas.instance.setBackVisible(true);
        GameCanvas.instance.setBackIcon(2);
        // Lock flags are cleared here, so a caller must set them after setup or initialize.
        for (int i = 0; i < 4; i++) {
            this.slotLocked[i] = 0;
            this.slotLockedAlt[i] = 0;
        }
        this.cursorHidden = false;
    }

    void finishWithResult() {
        // both grid picks and the chosen row packed into one value
        int result = savedIndex << 16 | savedSubIndex << 8 | rowIndex;
        GameCanvas.instance.lastIconId = result;
        GameCanvas.instance.sceneManager.popMode();
    }

    /**
     * The first call stores the grid pick and moves to portraits with prompt 73. The second stores
     * the portrait pick and moves to the button stage with the first button highlighted.
     */
    void nextStage() {
        if (this.mode == 0) {
            this.savedIndex = this.selectedIndex;
            this.mode = 1;
            this.messages.setBuffer(Resources.getText(73, null));
            return;
        }
        this.savedSubIndex = this.selectedIndex;
        this.mode = 2;
        this.messages.setBuffer(Resources.getText(127, null));
        this.rowIndex = 2;
        SlotButton button = this.options[0];
        boolean pressed = true;
        button.pressed = pressed;
        SlotButton button2 = this.options[1];
        boolean pressed2 = false;
        button2.pressed = pressed2;
        SlotButton button3 = this.options[2];
        boolean pressed3 = false;
        button3.pressed = pressed3;
    }

    /**
     * Reads slotLocked in mode 0 and slotLockedAlt otherwise, so selectedIndex must be 0 to 3 when
     * this is called.
     */
    final boolean isCurrentLocked() {
        if (this.mode == 0) {
            if (this.slotLocked[this.selectedIndex] == 1) {
                return true;
            }
        } else if (this.slotLockedAlt[this.selectedIndex] == 1) {
            return true;
        }
        return false;
    }
}
