// yes/no question: OK (yes) writes lastIconId 0, back (no) writes 1
final class MenuScreen extends Screen
{
	private CompactString title, text;
	private BitmapFont titleFont, textFont;

	/**
	 * The yes and no label arguments are ignored.
	 */
	final void setupLayout(CompactString title, CompactString text, CompactString yes, CompactString no, BitmapFont titleFont, BitmapFont textFont)
	{
		this.title = title;
		this.text = text;
		this.titleFont = titleFont;
		this.textFont = textFont;
	}

	public final void onUpdate()
	{
		GameCanvas gc = GameCanvas.instance;
		gc.setOkIcon(0);
		gc.setBackIcon(1);
		gc.setOkVisible(true);
		gc.setBackVisible(true);
	}

	public final void onHide()
	{
		// onUpdate switches the back icon to 1 while this screen shows, so icon 2 is put back when
		// the screen hides.
		GameCanvas.instance.setBackIcon(2);
	}

	public final void onPaint(Painter p)
	{
		// Text wraps to 7/8 of the screen width starting a third of the way down; a title pushes
		// the body below it by one extra line of spacing.
		int w = GameCanvas.instance.getScreenWidth() * 7 / 8;
		int y = GameCanvas.instance.getScreenHeight() / 3;
		Backdrop.drawTopBar(p, null, 0);
		if(title != null)
			y = Backdrop.drawCentered(p, titleFont, w, title, y, 0) + titleFont.spacing;
		Backdrop.drawCentered(p, textFont, w, text, y, 0);
	}

	public final void onKeyDown(int key)
	{
		GameCanvas gc = GameCanvas.instance;
		// 53 is the keypad '5', which also answers yes.
		boolean yes = gc.isOkSelected(key) || key == gc.okKey || key == 53;
		if(yes || gc.isBackSelected(key))
		{
			gc.lastIconId = yes ? 0 : 1;
			gc.sceneManager.popMode();
		}
	}
}
