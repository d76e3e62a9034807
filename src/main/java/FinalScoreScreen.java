/**
 * Paints the end-of-game results and waits for OK before leaving. A top bar with the background
 * sprite comes first, then header and footer texts centred at three quarters of the width. Below
 * them, one row per entry shows the name and its formatted score from the same index of entries
 * and scores, for count rows (at most 4, the array length). The OK key stops the hud's explosions,
 * shows its background and pops this mode. onUpdate shows OK and hides Back; onHide hides both.
 */
public final class FinalScoreScreen extends Screen {

    int count;

    GameState[] players;

    GameHud hud;

    MutableString header;

    MutableString footer;

    GameState[] entries = new GameState[4];

    Sprite background;

    int[] scores = new int[4];

    private MutableString scratchLabel = new MutableString();

    public final void onPaint(Painter out) {
        int width = GameCanvas.instance.getScreenWidth();
        BitmapFont font = GameCanvas.instance.getTextFont();
        
        Backdrop.drawTopBar(out, background, 16317692);

        Backdrop.drawCentered(out, GameCanvas.instance.smallFont, 
                (width * 3) / 4, header.getBuffer(), 12, -1);

        int y = 12 + GameCanvas.instance.smallFont.spacing * 2;
        y = Backdrop.drawCentered(out, font, 
                (width * 3) / 4, footer.getBuffer(), y, -1);

        y += font.spacing * 2;

        // Starting at -1 means that with count 0 no row is drawn and the width is never used.
        int maxLabelWidth = -1;
        for (int i = 0; i < count; i++) {
            GameState gs = entries[i];
            int w = font.measure(gs.nameText);
            if (w > maxLabelWidth) {
                maxLabelWidth = w;
            }
        }

        // The score column starts after the widest name plus three ascents. For example, widest
        // name 50 and ascent 10 give x = 12 + 50 + 30 = 92.
        int colX = 12 + maxLabelWidth + font.ascent * 3;

        for (int i = 0; i < count; i++) {
            GameState gs = entries[i];
            font.draw(out, gs.nameText, 12, y);

            GameHud.formatMoney(scores[i], scratchLabel);
            font.draw(out, scratchLabel.getBuffer(), colX, y);
            // Rows advance by one and a half spacings, so a spacing of 14 gives 21.
            y += font.spacing + font.spacing / 2;
        }
    }

    public final void onKeyDown(int key) {
        if (GameCanvas.instance.isOkSelected(key)) {
            hud.stopExplosions();
            hud.showBackground();
            GameCanvas.instance.sceneManager.popMode();
        }
    }

    public final void onUpdate() {
        GameCanvas.instance.setOkIcon(0);
        GameCanvas.instance.setOkVisible(true);
        GameCanvas.instance.setBackVisible(false);
    }

    public final void onHide() {
        GameCanvas.instance.setOkVisible(false);
        GameCanvas.instance.setBackVisible(false);
    }
}
