/*
 * Runs the board: static layout from board.bin gives each space's position, heading, kind, amount,
 * next space and fork, with -1 for none. setTarget or setShotDelay arms a spin, and update counts
 * the delay down, shows random faces for a second, then calls spun. spun pays Spin to Win and
 * bought-number bets, then walks the car along next or fork links. When the walker finishes, land
 * applies the space and may push a child screen; child tells runFrame how to read its result. The
 * camera follows the focus player.
 */
import java.io.ByteArrayInputStream;

// the board: spaces, spinner, and the rules that move the cars
final class TrackBoard {
	private static UnitEffect[] spaces;
	/**
	 * A next of -1 ends the track, and a fork of -1 means no branch.
	 */
	private static int[] nexts, forks;
	private static int collegeStart, careerStart;
	private static WidgetLayout background;

	private GameState[] players;
	private NodeListCodec tiles;
	private StwCardListCodec cards;
	private GameHud hud;
	private int playerCount; // 0: the turn-order spin-off, nothing moves
	/**
	 * active is whose turn it is, viewer the human's seat, and focus the player the camera follows
	 * and draws on top.
	 */
	private int active, viewer, focus;
	private int state;
	private int savedState;
	boolean pendingTurn;
	private boolean browsing;
	private boolean spinPending, spinning, moving, fastSpin, paid;
	/**
	 * delay counts down, in milliseconds, first the wait and then the animation; a target above 0
	 * fixes the result.
	 */
	private int delay, target, lastSpin = 1;
	private int child; // 1 fork choice, 2 retirement
	private OptionalRef queue;
	private int vx, vy, vw, vh;

	static void loadAssets(ImageLoader loader) {
		ByteArray data = StreamHelper.readResource("board.bin");
		ByteArrayInputStream in = new ByteArrayInputStream(data.data, 0, data.length);
		int n = StreamHelper.readInt(in);
		collegeStart = StreamHelper.readInt(in);
		careerStart = StreamHelper.readInt(in);
		spaces = new UnitEffect[n];
		nexts = new int[n];
		forks = new int[n];
		for (int i = 0; i < n; i++) {
			UnitEffect s = spaces[i] = new UnitEffect();
			s.x = StreamHelper.readInt(in);
			s.y = StreamHelper.readInt(in);
			s.heading = StreamHelper.readInt(in);
			s.kind = StreamHelper.readInt(in);
			s.amount = StreamHelper.readInt(in);
			nexts[i] = StreamHelper.readInt(in);
			forks[i] = StreamHelper.readInt(in);
		}
		background = new WidgetLayout();
		background.load("board.lyt");
	}

	final void setup(GameState[] players, NodeListCodec tiles, ItemListCodec careers, ItemListCodec collegeCareers, StwCardListCodec cards, int count, GameHud hud) {
		this.players = players;
		this.tiles = tiles;
		this.cards = cards;
		this.hud = hud;
		playerCount = count;
		state = 0;
		child = 0;
		spinPending = spinning = moving = browsing = pendingTurn = paid = false;
	}

	final void setPlayerCount(int n) {
		playerCount = n;
		state = 0;
	}

	final void setRotation(int humanIndex) {
		viewer = humanIndex;
	}

	final void setActivePlayer(int i) {
		active = focus = i;
	}

	// the board is never saved: the cars go back on the spaces the players hold
	final void refreshPlayers() {
		for (int i = 0; i < playerCount; i++)
			if (players[i].space >= 0)
				players[i].walker.setCurrentWaypoint(spaces[players[i].space]);
	}

	private GameState owner(Walker w) {
		for (int i = 0; i < 4; i++)
			if (players[i] != null && players[i].walker == w)
				return players[i];
		return null;
	}

	final void dealFromStack(Walker w, boolean college) {
		GameState p = owner(w);
		// Puts the car on the college or career start, and clears any pending fork choice.
		p.space = college ? collegeStart : careerStart;
		p.college = college;
		p.route = 0;
		w.setCurrentWaypoint(spaces[p.space]);
	}

	final void placeStack(Walker w) {
		// The last seat whose walker is w wins.
		for (int i = 0; i < 4; i++)
			if (players[i] != null && players[i].walker == w)
				focus = i;
	}

	final int getState() {
		// Reports 1 while a spin is armed, masking the real state.
		return spinPending ? 1 : state;
	}

	final boolean isShotState() {
		return spinPending;
	}

	final int getCursorX() {
		return lastSpin;
	}

	final void setTarget(int n) {
		setShotDelay(0, n);
	}

	final void setShotDelay(int ms, int n) {
		spinPending = true;
		spinning = false;
		fastSpin = false;
		delay = ms;
		target = n;
	}

	final void setEnabled(boolean b) {
		fastSpin = b;
	}

	final void clearPending() {
		spinPending = spinning = false;
	}

	final void takeShot() {
		state = 0;
	}

	final void hidePrompt() {
		state = 0;
	}

	final void openOptions() {
		browsing = true;
		focus = viewer;
		// Only fork-choice states (11, 25) are parked as 45 while browsing, so cancelSelection can
		// restore them and reopen the choice.
		if (state == 11 || state == 25) {
			savedState = state;
			state = 45;
		}
	}

	final void nextOption() {
		// Needs at least one seated player who is on the board.
		do
			focus = (focus + 1) % 4;
		while (players[focus] == null || players[focus].space < 0);
	}

	final void prevOption() {
		// Adding 3 modulo 4 steps back one seat: 0 becomes 3.
		do
			focus = (focus + 3) % 4;
		while (players[focus] == null || players[focus].space < 0);
	}

	final void confirmSelection() {
		browsing = false;
		focus = active;
	}

	final void cancelSelection() {
		confirmSelection();
		if (state == 45)
			state = savedState;
		pendingTurn = false;
		openChoice();
	}

	private void openChoice() {
		ChoicePanel panel = new ChoicePanel();
		panel.setup(ButtonFactory.createButton(state == 11 ? 360 : 362), hud, ButtonFactory.createButton(361), true);
		child = 1;
		GameCanvas.instance.sceneManager.pushMode(panel);
	}

	// a child screen of the board was closed
	final void runFrame() {
		if (child == 1) {
			int r = GameCanvas.instance.lastIconId;
			// -1 means the panel closed without a choice: pendingTurn is raised and child stays 1,
			// so the next call checks again.
			if (r == -1) {
				pendingTurn = true;
				return;
			}
			players[active].route = r;
			state = 0;
		} else if (child == 2) {
			// The result screen may have replaced the tile list through the shared reference, so
			// the count is rebuilt by walking it.
			tiles.head = (Node)queue.target;
			tiles.count = 0;
			for (Node n = tiles.head; n != null; n = n.next)
				tiles.count++;
			state = 0;
		}
		child = 0;
	}

	final void update() {
		int dt = GameCanvas.instance.getFrameTime();
		if (spinPending && !spinning) {
			delay -= dt;
			// fastSpin ends the wait at once.
			if (delay <= 0 || fastSpin) {
				spinning = true;
				delay = 1000;
			}
		} else if (spinning) {
			delay -= dt;
			if (delay > 0) {
				hud.showSpin(1 + GameCanvas.instance.nextRandom() % 10, -1);
			} else {
				// A target of 0 or less picks 1..10 at random.
				lastSpin = target > 0 ? target : 1 + GameCanvas.instance.nextRandom() % 10;
				hud.showSpin(lastSpin, 1500);
				spinning = false;
				spun();
				spinPending = false;
			}
		}
		if (moving) {
			GameState p = players[active];
			Walker w = p.walker;
			if (w.getState() == Walker.STOPPING) { // a pay day passed: the car waits for the money
				// The space effect is applied once per stop. paid stays true while the HUD
				// transfers money, and the car resumes once the transfer ends.
				if (!paid)
					w.getCurrentWaypoint().applyEffect(p, hud);
				paid = hud.isTransferring();
				if (!paid)
					w.start(0);
			} else if (w.getState() == Walker.DONE) {
				moving = false;
				land(p);
			}
		}
		GameState f = players[focus];
		if (f != null && f.space >= 0) {
			int[] pos = new int[2];
			// The camera centres on the focus car, clamped to the board.
			f.walker.getPositionWithOffset(pos);
			vx = follow(pos[0], vw, background.width);
			vy = follow(pos[1], vh, background.height);
		}
	}

	private void spun() {
		if (playerCount == 0) {
			// In the turn-order spin-off nothing moves or pays; state 41 only records that the
			// spin ended.
			state = 41;
			return;
		}
		GameState p = players[active];
		for (int i = 0; i < playerCount; i++)
			if (i != active && players[i].number == lastSpin - 1) {
				players[i].addMoney(10000);
				GameState.tell(p, players[i], 2, 10000, 0);
			}
		if (p.pickCount > 0) {
			GameState.tell(p, null, 5, 0, 2);
			// The stake is lost unless a pick matches. With stake 5000 and 2 picks, a match gives
			// 5000 * 10 / 2 = 25000, and no match gives -5000.
			int won = -p.stake;
			for (int i = 0; i < p.pickCount; i++)
				if (p.picks[i] == lastSpin - 1)
					won = p.stake * 10 / p.pickCount;
			p.addMoney(won);
			p.pickCount = 0;
		}
		// States 53 and 56 keep their value and the car does not move.
		if (state == 53 || state == 56)
			return;
		state = 0;
		if (p.retired || p.space < 0)
			return;
		int s = p.space;
		// The car moves up to lastSpin spaces, taking a fork only when route is 1, and stops early
		// at the track end or at a space that needs a target. The first waypoint resets the
		// walker's path.
		for (int i = 0; i < lastSpin && nexts[s] != -1; i++) {
			s = forks[s] != -1 && p.route == 1 ? forks[s] : nexts[s];
			p.walker.addWaypointOrReset(spaces[s], i == 0);
			if (spaces[s].needsTarget())
				break;
		}
		// A car already at the track end does not move.
		if (s == p.space)
			return;
		p.space = s;
		// route is cleared so a fork choice applies to one move only.
		p.route = 0;
		p.walker.startPath();
		moving = true;
		state = 1;
	}

	private void land(GameState p) {
		UnitEffect e = spaces[p.space];
		e.applyEffect(p, hud);
		state = 0;
		switch (e.kind) {
		case 4:
			// Takes the top tile only while the shared pile has any.
			if (tiles.count > 0)
				p.record((IndexedNode)tiles.takeCard());
			break;
		case 5:
			hud.showBaby(2000);
			GameState.tell(p, null, 1, 0, 0);
			break;
		case 6:
			if (cards.count > 0)
				p.addCard((StwCard)cards.takeCard());
			break;
		case 9:
			state = 22;
			break;
		case 10:
			hud.showWedding(2500);
			GameState.tell(p, null, 0, 0, 0);
			state = 53;
			break;
		case 11:
		case 25:
			// The computer picks route 0 or 1 at random; for the user, state keeps the space kind
			// so openChoice picks its text.
			if (p.computer)
				p.route = GameCanvas.instance.nextRandom() % 2;
			else {
				state = e.kind;
				openChoice();
			}
			break;
		case 14:
		case 23:
			state = 56;
			break;
		case 15:
			state = 50;
			break;
		case 16:
			p.status = 0;
			// A computer player skips the bet and goes straight to state 50.
			state = p.computer ? 50 : 40;
			if (state == 40) { // Spin to Win: the user bets, the next spin settles it
				SelectScreen s = new SelectScreen();
				s.start(hud, p);
				GameCanvas.instance.sceneManager.pushMode(s);
			}
			break;
		case 17:
			p.addMoney(UnitEffect.computeSlotBonus(p, e.amount));
			break;
		case 24:
			if (p.computer) {
				p.money = ResultScreen.computeScore(p);
				p.retire(1);
			} else {
				ResultScreen r = new ResultScreen();
				r.gameState = p;
				r.menu = hud;
				r.phase = 3;
				r.background = GameCanvas.instance.imageCache.getImage("splash_b2.png");
				r.icon = GameCanvas.instance.imageCache.getImage("icon_life_en.png");
				// The result screen gets the tile list through queue, and runFrame reads it back
				// when child is 2.
				r.queue = queue = new OptionalRef();
				queue.target = tiles.head;
				child = 2;
				GameCanvas.instance.sceneManager.pushMode(r);
			}
		}
	}

	private static int follow(int p, int view, int size) {
		// Example with view 240: board 800 and car at 100 gives max(0, min(560, -20)) = 0; car at
		// 500 gives 380; a 200-wide board gives (200 - 240) / 2 = -20, centring it.
		return size <= view ? (size - view) / 2 : Math.max(0, Math.min(size - view, p - view / 2));
	}

	final void setViewport(int x, int y, int w, int h) {
		vx = x;
		vy = y;
		vw = w;
		vh = h;
	}

	final int getTrackWidth() {
		return background.width;
	}

	final int getTrackHeight() {
		return background.height;
	}

	final void draw(Painter p) {
		WidgetLayout b = background;
		p.setColor(b.backColor);
		p.fillRect(0, 0, vw, vh);
		b.collectHits(p, -vx, -vy);
		// Only the rectangles that collectHits listed are filled, shifted by the camera offset.
		for (int i = 0; i < b.hitCount; i++) {
			int k = b.hitIndices[i];
			p.setColor(b.colors[k]);
			p.fillRect(b.xs[k] - vx, b.ys[k] - vy, b.widths[k], b.heights[k]);
		}
		// Other cars are drawn first so the focus car ends up on top.
		for (int i = 0; i < 4; i++)
			if (players[i] != null && players[i].space >= 0 && i != focus)
				players[i].walker.draw(p, -vx, -vy);
		if (players[focus] != null && players[focus].space >= 0)
			players[focus].walker.draw(p, -vx, -vy);
	}
}
