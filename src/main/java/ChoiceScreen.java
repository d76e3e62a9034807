// in-game menu; mode 0 user's turn, 1 spin-off, 2 computer's turn. Pops with lastIconId 1 = quit, 0 = resume
final class ChoiceScreen extends Backdrop
{
	private GameState player;
	private GameHud hud;
	private int[] usedSlots;
	private int[] ids;
	private int pending;

	final void start(GameState player, GameHud hud, int[] usedSlots, int mode)
	{
		this.player = player;
		this.hud = hud;
		this.usedSlots = usedSlots;
		// The middle entry (51) is offered only on the user's turn while the player has no bought
		// number.
		ids = mode == 0 && player.isIdle() ? new int[] {50, 51, 52} : new int[] {50, 52};
		layout(ids, ids.length);
	}

	public final void onUpdate()
	{
		GameCanvas gc = GameCanvas.instance;
		// pending carries a child screen's outcome: 2 (number picker) always closes this menu with
		// lastIconId 0, while 1 (yes/no question) closes it with lastIconId 1 only when the answer
		// was yes (0).
		if(pending == 2 || pending == 1 && gc.lastIconId == 0)
		{
			gc.lastIconId = pending & 1;
			gc.sceneManager.popMode();
			return;
		}
		// Reached with no child pending or after a "no" answer: the menu stays open and its icons
		// are shown again.
		pending = 0;
		gc.setOkIcon(0);
		gc.setBackIcon(2);
		gc.setOkVisible(true);
		gc.setBackVisible(true);
	}

	public final void onKeyDown(int key)
	{
		GameCanvas gc = GameCanvas.instance;
		boolean ok = gc.isOkSelected(key) || key == gc.okKey || key == 53;
		super.onKeyDown(key);
		if(gc.isBackSelected(key) || ok && ids[selected] == 50)
		{
			gc.lastIconId = 0;
			gc.sceneManager.popMode();
		}
		else if(ok)
		{
			if(ids[selected] == 51)
			{
				pending = 2;
				SelectScreen select = new SelectScreen();
				select.start(hud, player);
				select.state = SelectScreen.STATE_SELECT;
				select.maxSelect = 1;
				select.layoutRows();
				select.confirming = true;
				select.used = usedSlots;
				// Moves the picker's cursor past numbers already taken; at least one free slot
				// must lie at or after the starting cursor.
				while(usedSlots[select.cursor2] == 1)
					select.cursor2++;
				gc.sceneManager.pushMode(select);
			}
			else
			{
				pending = 1;
				MenuScreen menu = new MenuScreen();
				menu.setupLayout(null, Resources.getText(31, null), null, null, gc.smallFont, gc.smallFont);
				gc.sceneManager.pushMode(menu);
			}
		}
	}
}
