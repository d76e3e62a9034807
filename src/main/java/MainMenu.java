
/**
 * Builds a column of nine menu buttons and hides buttons 1, 2 and 6 when their conditions do not
 * hold. OK presses are then dispatched by the selected index. Boolean flags choose which mode is
 * active: inPanel shows a scrollable text popup, showBG hands painting and keys to the background
 * loader, and showYesNo1 or showYesNo2 mark that a confirmation screen was pushed. onUpdate reads
 * that screen's answer from lastIconId once this screen runs again. Setting showmenu and redraw
 * makes the next paint request a transition, and a change of language rebuilds everything by
 * calling onEnter again.
 */
final class MainMenu extends Backdrop {

	// builds the menu layout and resets the screen state
	@Override
	public final void onEnter() {
		BitmapFont font;

		count = 9;
		entries = buttons;
		// All five resource slots get the same small-font data before they are handed to the
		// background.
		for (int i = 0; i < 5; i++) {
			font = GameCanvas.instance.smallFont;
			items[i] = font.fontData;
		}
		background.setResources(items);
		ByteArray data = StreamHelper.readResource("moregames");
		background.loadData(data.data);
		int displayWidth = GameCanvas.instance.getScreenWidth();
		CompactString[] texts = new CompactString[9];
		texts[0] = Resources.getText(6, null);
		texts[1] = Resources.getText(7, null);
		texts[2] = Resources.getText(8, null);
		texts[3] = Resources.getText(9, null);
		texts[4] = Resources.getText(10, null);
		texts[5] = Resources.getText(11, null);
		texts[6] = Resources.getText(12, null);
		texts[7] = Resources.getText(13, null);
		texts[8] = Resources.getText(14, null);

		int textWidth = 0;
		// The ownership flags decide whether buttons 1 and 2 are shown and whether choices 0 and 3
		// ask for confirmation.
		lifeGameOwned = RecordStorage.exists("LIFEG");
		lifePlusOwned = RecordStorage.exists("LIFEP");

		font = GameCanvas.instance.smallFont;
		// Only labels that will be visible count toward the shared width; the conditions here
		// repeat the visibility tests applied further down.
		for (int i = 0; i < count; i++) {
			boolean isExtra = i == 1 || i == 2 || i == 6;
			boolean available = true;
			if (isExtra) {
				if (i == 1) {
					available = lifeGameOwned;
				} else if (i == 2) {
					available = lifePlusOwned;
				} else if (i == 6) {
					available = isIntroReady();
				}
			}
			if (available) {
				int w = font.measure(texts[i]);
				if (w > textWidth) {
					textWidth = w;
				}
			}
		}

		// all buttons share the width of the widest visible label
		super.setup(true);
		// For example, a widest label of 80 and an ascent of 10 give buttons 110 wide.
		int btnWidth = textWidth + font.ascent * 3;
		for (int i = 0; i < count; i++) {
			buttons[i].setup(texts[i], btnWidth, null);
		}
		entries = buttons;
		int displayHeight = GameCanvas.instance.getScreenHeight();
		SlotButton sampleBtn = buttons[0];
		// btnWidth is reused from here on as the vertical pitch between rows: the button image
		// height plus a quarter of it, so 24 gives 30.
		int img = sampleBtn.offImage.getHeight();
		int quart = img >> 2;
		btnWidth = img + quart;
		if (!lifeGameOwned) {
			buttons[1].visible = false;
		}
		if (!lifePlusOwned) {
			buttons[2].visible = false;
		}
		if (!isIntroReady()) {
			buttons[6].visible = false;
		}
		// img is reused as the count of visible buttons.
		img = 0;
		for (int i = 0; i < count; i++) {
			sampleBtn = buttons[i];
			if (sampleBtn.visible) {
				img++;
			}
		}
		// align is the height of the whole column; with 7 visible rows of 30 on a 320-high screen,
		// top is 55.
		int align = btnWidth * img;
		SlotButton first = buttons[0];
		int firstWidth = first.width;
		// Every button shares btnWidth, so the first button's width centres them all.
		int x = displayWidth - firstWidth >> 1;
		int top = (displayHeight - align) / 2;
		int accY = top;
		for (int i = 0; i < count; i++) {
			first = buttons[i];
			if (first.visible) {
				first = buttons[i];
				first.setPosition(x, accY);
				accY += btnWidth;
			}
		}

		// Set the first item as selected
		selected = 0;
		buttons[0].pressed = true;

		// mode setup
		GameCanvas.instance.getAudio().playSound(18);
		inPanel = false;
		GameCanvas.instance.setOkVisible(true);
		GameCanvas.instance.setBackVisible(true);
		// This snapshot lets onUpdate restart sound 18 only when sound goes from off to on.
		musicWasOn = GameCanvas.instance.getAudio().isSoundEnabled();
		showmenu = false;
		showYesNo1 = false;
		redraw = false;
		lang = GameCanvas.instance.language;
		showBG = false;
		showYesNo2 = false;
	}

	@Override
	public final void onShow() {
		// While showBG is set and the background is still running, input is forwarded on each
		// call; once it stops, the soft keys come back. Nothing happens while the background
		// implementation is inactive.
		if (!background.isImplActive()) {
			return;
		}
		if (showBG) {
			if (background.isRunning()) {
				background.handleInput();
				
				return;
			} else {
				showBG = false;
				GameCanvas.instance.setOkVisible(true);
				GameCanvas.instance.setBackVisible(true);
				return;
			}
		}
	}

	// this is used to update this mode (usually logic, sound, etc)
	@Override
	public final void onUpdate() {
		int iconState;
		boolean isPlaying;
		if (GameCanvas.instance.language != lang) {
			onEnter();
		}
		// Answer 0 from the first confirmation quits; any other value, including -1 from a cancel,
		// just clears the flag. Each branch returns, so the soft-key refresh waits until a later
		// update.
		if (showYesNo1) {
			iconState = GameCanvas.instance.lastIconId;
			if (iconState == 0) {
				GameCanvas.instance.quit();
				return;
			} else {
				showYesNo1 = false;
			}
			return;
		}
		if (showYesNo2) {
			iconState = GameCanvas.instance.lastIconId;
			// On confirmation the life records are cleared, and resetButtons hides the menu so the
			// next paint requests a transition.
			if (iconState == 0) {
				GameCanvas.clearLifeRecords();
				// clear the menu, show nothing
				GameCanvas.instance.setOkVisible(false);
				GameCanvas.instance.setBackVisible(false);
				resetButtons();
				showYesNo2 = false;
			} else {
				showYesNo2 = false;
			}
			return;
		}
		GameCanvas.instance.setOkIcon(0);
		GameCanvas.instance.setOkVisible(true);
		GameCanvas.instance.setBackIcon(2);
		GameCanvas.instance.setBackVisible(true);
		
		isPlaying = GameCanvas.instance.getAudio().isSoundEnabled();
		if (isPlaying) {
			if (!musicWasOn) {
				GameCanvas.instance.getAudio().playSound(18);
				
			}
		}
		musicWasOn = isPlaying;
	}

	// called when the screen loses focus
	@Override
	public final void onHide() {
		musicWasOn = GameCanvas.instance.getAudio().isSoundEnabled();
		lang = GameCanvas.instance.language;
	}


	@Override
	public final void onPaint(Painter painter) {
		// Priority order: text popup, then background, then the normal menu, then the pending
		// transition.
		if (inPanel) {
			popup.draw(painter);
			painter.setColor(Painter.rgb(230, 230, 230));
			// Fills the area below the popup with the same grey given to the popup as its style
			// colour.
			painter.fillRect(0, popup.getHeight(), GameCanvas.instance.getScreenWidth(), GameCanvas.instance.getScreenHeight());
			return;
		}
		if (showBG) {
			
			background.paint(painter.getGraphics());
			return;
		}
		if (!showmenu) {
			super.onPaint(painter);
			return;
		}
		
		// redraw is cleared at once, so the menu is painted one last time and exactly one
		// transition is requested; selections 0 to 3 map to the four combinations of the two
		// flags.
		if (redraw) {
			redraw = false;
			super.onPaint(painter);
			int sel = super.selected;
			if (sel == 0) {
				GameCanvas.instance.requestTransition(false, false);
			} else if (sel == 1) {
				GameCanvas.instance.requestTransition(true, false);
			} else if (sel == 2) {
				GameCanvas.instance.requestTransition(true, true);
			} else if (sel == 3) {
				GameCanvas.instance.requestTransition(false, true);
			}

		}
	}

	@Override
	public final void onKeyDown(int keyCode) {
		if (showBG) {
			int k = keyCode;
			// Keys 6, 1, 5 and 2 become -2, -1, -4 and -3 before they reach the background; all
			// other codes pass through unchanged.
			if (k == 6)
				k = -2;
			else if (k == 1)
				k = -1;
			else if (k == 5)
				k = -4;
			else if (k == 2)
				k = -3;
			background.mapKey(k);
			return;
		}
		if (inPanel) {
			switch (keyCode) {
				case 1:
				case 50:
					popup.scrollUp();
					break;
				case 6:
				case 56:
					popup.scrollDown();
					break;
			}

			if (GameCanvas.instance.isBackSelected(keyCode)) {
				inPanel = false;
				GameCanvas.instance.setOkVisible(true);
				GameCanvas.instance.setBackVisible(true);
			}
			return;
		}
		// Back opens the same confirmation (text 197) as item 8, and its answer is handled in
		// onUpdate.
		if (GameCanvas.instance.isBackSelected(keyCode)) {
			MenuScreen menu = new MenuScreen();
			menu.setupLayout(null, Resources.getText(197, null), null, null, GameCanvas.instance.smallFont, GameCanvas.instance.smallFont);
			GameCanvas.instance.sceneManager.pushMode(menu);
			showYesNo1 = true;
			return;
		}
		if (GameCanvas.instance.isOkSelected(keyCode)) {
			// Turning the OK soft key into 53 makes the base class and the switch below treat it
			// like key 53.
			keyCode = 53;
		}
		super.onKeyDown(keyCode);
		if (keyCode == GameCanvas.instance.okKey || keyCode == 53) {
			switch(selected) {
				case 0:
				case 3:
					{
						// For selections 0 and 3 the first part is false, so confirmation appears
						// only if at least one of the two records is owned; otherwise control
						// falls through to case 1 and resetButtons runs directly.
						if ((selected != 0 && selected != 3) || (lifeGameOwned || lifePlusOwned)) {
							MenuScreen menu = new MenuScreen();
							int selectedCandidate = 339;
							menu.setupLayout(null, Resources.getText(selectedCandidate, null), null, null, GameCanvas.instance.smallFont, GameCanvas.instance.smallFont);
							GameCanvas.instance.sceneManager.pushMode(menu);
							showYesNo2 = true;
							return;
						}
					}
				case 1:
				case 2:
					resetButtons();
					return;
				case 4:
					{
						SubMenuScreen subMenu = new SubMenuScreen(false);
						// onEnter is called before the push, so the sub-menu is laid out before it
						// becomes the top mode.
						subMenu.onEnter();
						GameCanvas.instance.sceneManager.pushMode(subMenu);
						break;
					}
				case 5:
					{
						ListMenuScreen _menu = new ListMenuScreen();
						_menu.onEnter();
						GameCanvas.instance.sceneManager.pushMode(_menu);
						return;
					}
				case 6:
					{
						// Item 6 does nothing while the background implementation is inactive.
						if (!background.isImplActive()) {
							break;
						}
						showBG = true;
						GameCanvas.instance.setOkVisible(false);
						GameCanvas.instance.setBackVisible(false);
						background.start();
						System.out.println("after reset");
						return;
					}

				case 7:
					{
						GameCanvas.instance.setOkVisible(false);
						GameCanvas.instance.setBackVisible(true);
						ImageLoader cache = GameCanvas.instance.imageCache;
						inPanel = true;
						menuText = null;
						menuText = new MutableString();
						// Text sections 191 to 194, the version line and text 196 are joined with
						// "||" between them.
						menuText.setBuffer(Resources.getText(191, null));
						menuText.appendText("||");
						menuText.appendBuffer(Resources.getText(192, null));
						menuText.appendText("||");
						menuText.appendBuffer(Resources.getText(193, null));
						menuText.appendText("||");
						menuText.appendBuffer(Resources.getText(194, null));
						menuText.appendText("||");
						// add the version info
						String ver = FGApp.midlet.getAppProperty("MIDlet-Version");
						// "???" stands in when the application property is absent.
						if (ver == null) {
							ver = "???";
						}
						MutableString mStr = new MutableString();
						mStr.concat2(Resources.getText(195, null), new CompactString(ver));
						menuText.append2(mStr);
						menuText.appendText("||");
						menuText.appendBuffer(Resources.getText(196, null));
						// rebuild the popup each time the panel is opened
						popup = null;
						popup = new MessageBox();
						// The height is limited to the space above the OK button, less 4 pixels.
						popup.setBounds(-1, -1, -1, GameCanvas.instance.getScreenHeight() - GameCanvas.instance.getOkButtonY() - 4);
						popup.setStyle(GameCanvas.instance.smallFont, cache.getImage("arrow_sm_down.png"), Painter.rgb(230, 230, 230));
						popup.setText(menuText.getBuffer());
						return;
					}

				case 8:
					{
						MenuScreen menu2 = new MenuScreen();
						menu2.setupLayout(null, Resources.getText(197, null), null, null, GameCanvas.instance.smallFont, GameCanvas.instance.smallFont);
						GameCanvas.instance.sceneManager.pushMode(menu2);
						showYesNo1 = true;
						
						return;
					}
				default:
					break;
			}
		}
	}

	/**
	 * This is the same check that decides whether button 6 is shown.
	 */
	private boolean isIntroReady() {
		return background.isImplActive();
	}
	
	/**
	 * Hides every button and both soft keys; showmenu and redraw make the next onPaint paint once
	 * and request a transition.
	 */
	private void resetButtons() {
		showmenu = true;
		redraw = true;
		GameCanvas.instance.setBackVisible(false);
		GameCanvas.instance.setOkVisible(false);
		for (int i = 0; i < super.count; i++) {
			buttons[i].visible = false;
		}
	}

	/**
	 * Built when the object is constructed, so GameCanvas.instance must already exist; the loader
	 * covers the full screen and is given this screen.
	 */
	private final MoreGamesMenu background = new SpriteLoader(this, GameCanvas.instance.getScreenWidth(), GameCanvas.instance.getScreenHeight());


	private Object[] items = new Object[5];
	private SlotButton[] buttons = new SlotButton[9];
	private boolean lifeGameOwned;
	private boolean lifePlusOwned;
	private boolean inPanel;
	private MutableString menuText;
	private MessageBox popup;
	private boolean musicWasOn;
	private boolean showmenu;
	private boolean showYesNo1;
	private boolean showYesNo2;
	private boolean redraw;
	/**
	 * The language seen last; onUpdate compares it with the current language to decide whether to
	 * rebuild.
	 */
	private int lang;
	private boolean showBG;
}
