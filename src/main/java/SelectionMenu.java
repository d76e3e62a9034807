// players' status: OK opens the chosen player's pages (PageScreen), back pops with lastIconId 0
final class SelectionMenu extends Screen
{
	GameHud hud;
	GameState[] players;
	Sprite[] carIcons = new Sprite[4];
	GameState viewer;
	boolean finished, cancelled;
	private int cursor;

	public final void onUpdate()
	{
		GameCanvas.instance.setOkIcon(0);
		GameCanvas.instance.setBackIcon(2);
	}

	public final void onPaint(Painter p)
	{
		GameCanvas gc = GameCanvas.instance;
		// Each row is a quarter of the height above the OK button.
		int h = (gc.getScreenHeight() - gc.getOkButtonY()) / 4;
		Backdrop.drawTopBar(p, null, 0);
		// Drawing stops at the first empty seat, so players must be packed from index 0.
		for(int i = 0; i < 4 && players[i] != null; i++)
		{
			Sprite car = carIcons[players[i].slot];
			if(i == cursor)
			{
				p.setColor(Painter.rgb(255, 255, 255));
				p.fillRect(0, i * h, gc.getScreenWidth(), h);
			}
			car.draw(p, 2, i * h + (h - car.getHeight()) / 2);
			// The viewing player is flagged so the HUD can mark it.
			hud.drawPlayer(p, car.getWidth() + 4, i * h + 4, players[i], players[i] == viewer);
		}
	}

	public final void onKeyDown(int key)
	{
		GameCanvas gc = GameCanvas.instance;
		if(gc.isBackSelected(key))
		{
			cancelled = true;
			gc.lastIconId = 0;
			gc.sceneManager.popMode();
		}
		else if(gc.isOkSelected(key) || key == gc.okKey || key == 53)
		{
			// This menu is not popped; the player's pages are pushed above it.
			finished = true;
			open(players[cursor]);
		}
		else if((key == 1 || key == 50) && cursor > 0)
			cursor--;
		else if((key == 6 || key == 56) && cursor < 3 && players[cursor + 1] != null)
			cursor++;
	}

	// the player's pages: 0 career, 1 house, 2 Share the Wealth cards, 3 bought number, 4 status
	private void open(GameState player)
	{
		GameCanvas gc = GameCanvas.instance;
		PageScreen page = new PageScreen();
		page.stats = player;
		page.choicePanel = hud;
		page.icon = gc.imageCache.getImage("arrow_down.png");
		page.background = gc.hasNiceBg ? gc.imageCache.getImage("splash_b2.png") : null;
		page.title = new MutableString();
		page.title.setBuffer(Resources.getText(54, null));
		page.caption = new MutableString();
		page.caption.setBuffer(Resources.getText(205, null));
		// The footer appears only when the player holds a bought number, and that number is passed
		// as yOffset.
		page.hasFooter = player.number != -1;
		page.yOffset = player.number;
		page.hint.setText(Resources.getText(55, null));
		page.hint.layout(gc.getTextFont(), gc.getScreenWidth() * 7 / 8);
		// Labels 0..3 come from these texts and label 4 is the player's name.
		int[] ids = {34, 53, 169, 170};
		for(int i = 0; i < 5; i++)
		{
			page.labels[i] = new Label();
			page.labels[i].setText(i == 4 ? player.nameText : Resources.getText(ids[i], null));
			page.labels[i].layout(gc.smallFont, gc.getScreenWidth() * 7 / 8);
		}
		// The career page is filled only when the player has a career.
		if(player.career != null)
		{
			ItemInfoPanel career = new ItemInfoPanel();
			career.setup(-1);
			career.setItem(player.career);
			career.dirty = false;
			career.title = page.labels[0];
			page.views[0] = career;
		}
		// The assignment sets the flag and tests it: the cards page exists only when the player
		// holds a card.
		if(page.page2Enabled = player.head != null)
		{
			PageCarousel cards = new PageCarousel();
			cards.reloadPages(player.head);
			page.views[2] = cards;
		}
		gc.sceneManager.pushMode(page);
	}
}
