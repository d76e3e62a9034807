// a simple custom dialog
public final class ChoicePanel extends Screen
{

	/**
	 * Paints bottom to top: the screen under this one (only while needsRedraw is set), the HUD,
	 * the panel box, the footer text at the panel top, then the left, centre and right labels
	 * stacked downward. Arrows flank the left label when selectedIndex is 0 and the right label
	 * when it is 1.
	 */
	@Override
	public final void onPaint(Painter g)
	{
		Painter painter = g;
		int displayWidth;

		// draw the screen below this one as the backdrop
		if (needsRedraw) {
			GameCanvas canvas = GameCanvas.instance;
			ModeStack scenes = canvas.sceneManager;
			Screen screen = scenes.peekMode(1);
			screen.onPaint(painter);
		}

		itemList.paint(painter);

		displayWidth = GameCanvas.instance.getScreenWidth();

		// draw the panel
		itemList.drawBox(painter, panelX, panelY, panelWidth, panelHeight, gap);

		BitmapFont font = GameCanvas.instance.smallFont;
		int y = panelY + 12;
		// alignment is set to 2 only around this call and restored to 0, because this font object
		// comes from GameCanvas and is shared with other screens.
		font.alignment = 2;
		font.drawRuns(painter, footerLabel, displayWidth / 2, y);
		font.alignment = 0;

		font = GameCanvas.instance.getTextFont();
		// The body starts below the header block measured in setup, plus one lineHeight of
		// spacing.
		y = panelY + headerHeight + lineHeight;
		// Shift binds looser than minus, so this is (displayWidth - leftWidth) / 2: a 240-wide
		// screen and a 100-wide label give x = 70, the label's left edge.
		int x = displayWidth - leftWidth >> 1;

		// arrows around the selected choice
		if (selectedIndex == 0) {
			// Each arrow sits 4 pixels outside the label and is centred on the label's height; the
			// two calls draw the same region with final arguments 6 and 5.
			arrowIcon.drawRegionAt(painter, x - arrowIcon.getWidth() - 4, y + (leftHeight - arrowIcon.getWidth()) / 2, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 6);
			arrowIcon.drawRegionAt(painter, x + leftWidth + 4, y + (leftHeight - arrowIcon.getWidth()) / 2, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 5);
		}
		font.alignment = 2;
		font.drawRuns(painter, leftLabel, displayWidth / 2, y);

		y += leftHeight + lineHeight;
		x = displayWidth - centerWidth >> 1;
		font.drawRuns(painter, centerLabel, displayWidth / 2, y);

		x = displayWidth - rightWidth >> 1;
		y += 2 * lineHeight;
		if (selectedIndex == 1) {
			arrowIcon.drawRegionAt(painter, x - arrowIcon.getWidth() - 4, y + (rightHeight - arrowIcon.getWidth()) / 2, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 6);
			arrowIcon.drawRegionAt(painter, x + rightWidth + 4, y + (rightHeight - arrowIcon.getWidth()) / 2, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 5);
		}
		font.drawRuns(painter, rightLabel, displayWidth / 2, y);
		font.alignment = 0;
	}

	@Override
	public final void onExit()
	{
		// Makes the next paint draw the underlying screen again as the backdrop.
		needsRedraw = true;
	}

	@Override
	public final void onKeyUp(int keyCode)
	{
		// Up (1, 50) and down (6, 56) step between the two choices and wrap: from 0, up gives -1,
		// which becomes 1.
		switch (keyCode) {
			case 1:
			case 50:
				if ((selectedIndex = (selectedIndex - 1)) < 0)
					selectedIndex = 1;
				break;
			case 6:
			case 56:
				if ((selectedIndex = (selectedIndex + 1)) > 1)
					selectedIndex = 0;
				break;
			case 35:
				// Cancel reports -1 through lastIconId, so the caller can tell it apart from
				// choice 0 or 1.
				if (allowCancel) {
					GameCanvas.instance.lastIconId = -1;
					GameCanvas.instance.sceneManager.popMode();
				}
		}

		// The chosen index is written to lastIconId before popping, and the screen underneath
		// reads it once it is active again.
		if (keyCode == GameCanvas.instance.okKey || keyCode == 53) {
			GameCanvas.instance.lastIconId = selectedIndex;
			GameCanvas.instance.sceneManager.popMode();
		}
	}

	// lay out the three choices and the header text, and position the panel on the screen
	final void setup(MutableString text, GameHud glist, MutableString str, boolean allow)
	{
		// The text is split at its first two '|' characters: "Yes|Quit now?|No" gives left "Yes",
		// centre "Quit now?" and right "No"; anything after the second '|' stays in the right
		// label.
		CompactString clabel;
		CompactString ctext;
		int sep1;
		int sep2;

		headerText = text;
		itemList = glist;
		allowCancel = allow;
		
		// break up the header text, delimited by "|"
		ctext = headerText.getBuffer();
		char[] delimiter = new char[1];
		delimiter[0] = '|';
		CompactString separator = new CompactString(delimiter, 0, 1);

		sep1 = ctext.indexOf(separator, 0);
		sep2 = ctext.indexOf(separator, sep1 + 1);

		clabel = ctext.substring(0, sep1);
		leftLabel.setText(clabel);
		clabel = ctext.substring(sep1 + 1, sep2);
		centerLabel.setText(clabel);
		clabel = ctext.substring(sep2 + 1, ctext.getLength());
		rightLabel.setText(clabel);

		BitmapFont font = GameCanvas.instance.getTextFont();
		int maxWidth = GameCanvas.instance.getScreenWidth();
		int maxHeight = GameCanvas.instance.getScreenHeight();
		int sep;

		arrowIcon = GameCanvas.instance.imageCache.getImage("arrow_sm_down.png");

		// The wrap width is 7/8 of the screen minus six ascents and four arrow heights: 240 wide,
		// ascent 10 and arrow 8 give 210 - 60 - 32 = 118.
		sep = font.ascent * 6;
		sep += (arrowIcon.getHeight() << 2);
		sep = maxWidth * 7 / 8 - sep;
		leftLabel.layout(font, sep);
		centerLabel.layout(font, sep);
		rightLabel.layout(font, sep);

		leftWidth = leftLabel.width;
		leftHeight = leftLabel.height;
		this.centerWidth = centerLabel.width;
		lineHeight = centerLabel.height;
		rightWidth = rightLabel.width;
		rightHeight = rightLabel.height;

		if (leftWidth > rightWidth)
			panelWidth = leftWidth;
		else
			panelWidth = rightWidth;

		// add the margins, plus room for the arrows
		panelWidth += font.ascent * 6;
		// Two arrow heights plus 8 leave room for an arrow and its 4-pixel gap on each side, as
		// drawn in onPaint.
		panelWidth += (arrowIcon.getHeight() << 1) + 8;

		// This follows onPaint's stacking: one lineHeight above the left label, a gap, the centre
		// label, a gap, the right label, and one lineHeight below.
		panelHeight = 5 * lineHeight + leftHeight + rightHeight;

		if (str == null) {
			// default header text
			CompactString defaultText = Resources.getText(59, null);
			footerLabel.setText(defaultText);
		} else {
			footerLabel.setText(str.getBuffer());
		}
		BitmapFont _sfont = GameCanvas.instance.smallFont;
		int sp = _sfont.spacing;

		// word wrap the label to fit inside the panel
		footerLabel.layout(_sfont, panelWidth - (_sfont.ascent * 3));
		headerHeight = footerLabel.height;
		headerHeight += sp / 2;
		panelHeight += headerHeight;

		// position the panel
		panelX = (maxWidth - panelWidth) / 2;
		// Centres the panel in the area above the HUD: height 320, HUD 40 and panel 150 give 65.
		panelY = (maxHeight - itemList.getHudHeight() - panelHeight) / 2;

		// set default states
		selectedIndex = 0;
		gap = 3;
	}

	// layout
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private int leftWidth;
	private int leftHeight;
	private int lineHeight;
	private int centerWidth;
	private int rightWidth;
	private int rightHeight;
	private int headerHeight;

	// items
	private MutableString headerText;
	private Label leftLabel = new Label();
	private Label rightLabel = new Label();
	private Label centerLabel = new Label();
	private Label footerLabel = new Label();
	private GameHud itemList;

	/**
	 * 0 selects the left label and 1 the right; onKeyUp keeps it within that range.
	 */
	private int selectedIndex;

	private Sprite arrowIcon;

	// state
	boolean allowCancel;
	private boolean needsRedraw;
	int gap;

	ChoicePanel()
	{
		needsRedraw = true;
	}
}
