/**
 * Runs the end-of-game results screen as a small phase machine driven by the phase field. onUpdate
 * starts the retire display and a 2400 countdown and moves to phase 1. When that countdown has
 * expired in onShow, or on an OK press, beginResults moves to phase 2 and fixes the final score,
 * and an OK press in phase 2 pops the screen and applies retirement and the score to gameState.
 * Phase 3 instead pushes a non-cancellable choice panel and returns to phase 0.
 */
public final class ResultScreen extends Screen
{
    GameState gameState;
    GameHud menu;
    /**
     * 0 awaiting setup in onUpdate, 1 retire display, 2 score breakdown, 3 show choice panel.
     */
    int phase;
    private int selected;
    private MutableString labelBox;
    private MutableString valueBox;
    private MutableString statusBox;
    private MutableString hintText;
    Sprite background;
    private CountdownTimer timer;
    OptionalRef queue;
    private int levelCount;
    private int pendingScore;
    Sprite icon;

    public ResultScreen()
    {
        labelBox = new MutableString();
        valueBox = new MutableString();
        statusBox = new MutableString();
        hintText = new MutableString();
        timer = new CountdownTimer();
    }

    public final void onShow()
    {
        switch (phase) {
            case 1:
                menu.update();
                if (timer.isExpired()) {
                    beginResults();
                }
                break;
            case 2:
                break;
            case 3:
            {
                ChoicePanel mode;

                // Resetting to 0 first means the next onUpdate, such as when the panel is popped,
                // runs setup again.
                phase = 0;
                mode = new ChoicePanel();
                mode.setup(ButtonFactory.createButton(146), menu, ButtonFactory.createButton(147), false);
                mode.allowCancel = false;
                GameCanvas.instance.sceneManager.pushMode(mode);
                break;
            }
        }
    }

    public final void onPaint(Painter lp)
    {
        int minWinInt1;
        int minWinInt0;
        BitmapFont font;
        
        minWinInt0 = GameCanvas.instance.getScreenWidth();
        minWinInt1 = GameCanvas.instance.getScreenHeight();
        font = GameCanvas.instance.smallFont;
        Backdrop.drawTopBar(lp, background, 0xf8fcfc);
        {
            CompactString cs = null;
            if (hintText != null) {
                cs = hintText.getBuffer();
            }
            // The hint is drawn only when its text is non-empty.
            if (cs == null || cs.toString() == null || cs.toString().equals("")) {
            } else {
                Backdrop.drawCentered(lp, GameCanvas.instance.smallFont,
                    minWinInt0 * 3 / 4, hintText.getBuffer(), 12, -1);
            }
        }
        switch (phase) {
            case 0:
                break;
            case 1:
                menu.paint(lp);
                if (selected == 0) {
                    font = GameCanvas.instance.getTextFont();
                    int givenHeight = menu.getRetireBottom();
                    int textWidth = minWinInt0 * 3 / 4;
                    font.maxLineWidth(statusBox.getBuffer(), textWidth);
                    int textHeight = font.textHeight(statusBox.getBuffer(), textWidth);
                    // The wrap box is 3/4 of the screen width and centred, and its top sits half
                    // the text height below the retire bottom.
                    int offX = (minWinInt0 - textWidth) / 2;
                    int offY = givenHeight + (textHeight / 2);
                    // The text font is shared, so centring is switched on only for this draw and
                    // reset to left afterwards.
                    font.alignment = 2;
                    font.drawWrapped(lp, statusBox.getBuffer(), offX, offY, textWidth);
                    font.alignment = 0;
                }
                break;
            case 2:
                menu.hideRetire();
                // Nine line spacings stand for the block height so the rows start vertically
                // centred; each row steps 1.5 spacings, e.g. spacing 12 gives a 108-pixel block,
                // rows 18 apart and, on a 320-pixel screen, a first row at 106.
                int titleHeight = font.spacing * 9;
                int spacing = font.spacing + font.spacing / 2;
                int propY = (minWinInt1 - titleHeight) / 2;
                GameHud.formatMoney(gameState.money, valueBox);
                labelBox.concat2(Resources.getText(152, null), valueBox.getBuffer());
                font.draw(lp, labelBox.getBuffer(), 12, propY);
                propY += spacing;
                
                valueBox.setText("");
                valueBox.appendInt(gameState.tileCount);
                // The levels row shows 10000 per counted level, matching computeScore.
                GameHud.formatMoney(levelCount * 10000, valueBox);
                labelBox.concat2(Resources.getText(154, null), valueBox.getBuffer());
                font.draw(lp, labelBox.getBuffer(), 12, propY);
                propY += spacing;
                
                if (gameState.bonus != null) {
                    GameHud.formatMoney(gameState.bonus.value, valueBox);
                } else {
                    GameHud.formatMoney(0, valueBox);
                }
                labelBox.concat2(Resources.getText(155, null), valueBox.getBuffer());
                font.draw(lp, labelBox.getBuffer(), 12, propY);
                propY += spacing;
                
                // The penalty is shown negated since it is subtracted from the total.
                GameHud.formatMoney(-gameState.getPenalty(), valueBox);
                labelBox.concat2(Resources.getText(156, null), valueBox.getBuffer());
                font.draw(lp, labelBox.getBuffer(), 12, propY);
                propY += spacing + font.spacing;
                
                GameHud.formatMoney(pendingScore, valueBox);
                labelBox.concat2(Resources.getText(157, null), valueBox.getBuffer());
                GameCanvas.instance.getTextFont().draw(lp, labelBox.getBuffer(), 12, propY);
                propY += spacing;

                font = GameCanvas.instance.getTextFont();
                font.draw(lp, Resources.getText(153, null), 12, propY);
                propY += spacing;
                icon.draw(lp, 12, propY);
                labelBox.setText(" ");
                labelBox.appendInt(gameState.tileCount);
                // The tile count sits 4 pixels right of the icon and 1 pixel lower.
                GameCanvas.instance.smallFont.draw(lp, labelBox.getBuffer(), 12 + icon.getWidth()+4, propY+1);
                break;
        }
    }

    public final void onUpdate()
    {
        GameCanvas.instance.setOkIcon(0);
        GameCanvas.instance.setOkVisible(true);
        if (phase == 0) {
            // lastIconId picks the outcome: 0 takes the queue path and the status text, any other
            // value only a different hint.
            selected = GameCanvas.instance.lastIconId;
            menu.setPlayer(null);
            menu.setSecondPlayer(null);
            menu.hideSpin();
            menu.hideBubble();
            menu.hideMessage();
            menu.hideBackground();
            menu.showRetire(2400, selected == 0);
            // The countdown uses the same 2400 as showRetire; once it has expired, onShow calls
            // beginResults.
            timer.start(2400);
            phase = 1;
            if (selected == 0) {
                // With a non-null queue one entry is moved into gameState before the message is
                // chosen.
                if (!queue.isNull()) {
                    advanceQueue(gameState, queue);
                    statusBox.setBuffer(Resources.getText(148, null));
                } else {
                    statusBox.setBuffer(Resources.getText(149, null));
                }
                hintText = ButtonFactory.createButton(150);
            } else {
                hintText = ButtonFactory.createButton(151);
            }
        }
    }

    public final void onHide()
    {
        GameCanvas.instance.setOkVisible(false);
        GameCanvas.instance.setBackVisible(false);
    }

    private void beginResults()
    {
        GameCanvas.instance.setOkVisible(true);
        phase = 2;
        
        // The score is fixed here once, and this stored value is what OK later writes into
        // gameState.money.
        pendingScore = computeScore(gameState);
        {
            int levelsCleared;
            int levelNum;
            int[] levels;

            levelsCleared = 0;
            levels = gameState.marks;
            levelNum = 2;
            // Counts the same marks slots 2 to 15 as computeScore, for the levels row in onPaint.
            for (levelNum = 2; levelNum < 16; levelNum++) {
                if (levels[levelNum] != -1) {
                    levelsCleared++;
                }
            }
            levelCount = levelsCleared;
        }
    }

    static int computeScore(GameState state)
    {
        int levelCount;
        int[] levels = state.marks;
        levelCount = 0;
        // Only indices 2 to 15 count, and any entry other than -1 counts as one level.
        for (int i = 2; i < 16; i++) {
            if (levels[i] != -1) {
                levelCount++;
            }
        }
         
        // Money plus 10000 per level plus any bonus minus the penalty: money 50000, 3 levels,
        // bonus 20000 and penalty 5000 give 95000.
        return ((0 + state.money) + (levelCount * 10000)) +
            ((state.bonus != null) ? state.bonus.value : 0) -
            state.getPenalty();
    }

    public final void onKeyDown(int nativeKeyCode)
    {
        // Selecting the OK soft button is mapped to 53 so it is handled like the OK key below.
        if (GameCanvas.instance.isOkSelected(nativeKeyCode)) {
            nativeKeyCode = 53;
        }
        if (nativeKeyCode == GameCanvas.instance.okKey || nativeKeyCode == 53) {
            switch (phase) {
                case 0:
                    return;
                case 1:
                    // OK during the retire display skips the wait.
                    beginResults();
                    return;
                case 2:
                    // popMode only queues the pop, so the retirement and score below are applied
                    // before the screen leaves at the next flush.
                    GameCanvas.instance.sceneManager.popMode();
                    gameState.retire(selected);
                    gameState.money = pendingScore;
                    menu.showBackground();
                    break;
            }
            return;
        }
    }

    static void advanceQueue(GameState state, OptionalRef ref)
    {
        IndexedNode selected;
        int maxQueuePosition;
        
        selected = null;
        maxQueuePosition = 0;
        for (IndexedNode entry = (IndexedNode)ref.target; entry != null; entry = (IndexedNode)entry.next) {
            // Picks the entry with the largest value; ties keep the earliest, and when all values
            // are 0 or less none is picked and the queue is unchanged.
            if (entry.value > maxQueuePosition) {
                maxQueuePosition = entry.value;
                selected = entry;
            }
        }
        if (selected != null) {
            Node prev, curr;
            
            prev = curr = (IndexedNode)ref.target;
            while (curr != null) {
                if (curr == selected) {
                    // Removing the head updates ref.target; otherwise the previous node is
                    // relinked past it.
                    if (curr == ref.target) {
                        ref.target = curr.next;
                    } else {
                        prev.next = curr.next;
                    }
                    break;
                }
                prev = curr;
                curr = curr.next;
            }
            // Detached so the recorded entry carries no link into the remaining queue.
            selected.next = null;
            state.record(selected);
        }
    }
}
