/*
 * Holds one player's state: money, family pegs, career, Share the Wealth cards, LIFE tiles, bets,
 * board position and pass-and-play events. Cards and tiles are singly linked lists with the newest
 * entry at the head. writeTo and readFrom use one fixed field order, and each list is written as a
 * count followed by its entries. tell appends event records to other players' queues through the
 * current GameScreen, so that the events can be shown on those players' next turns.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

// a player
final class GameState {
	boolean computer;
	CompactString nameText;
	int[] marks = new int[16]; // pegs: [0] driver, [1] spouse, [2..] children, -1 empty
	/**
	 * Next free index in marks; grant writes there.
	 */
	int markCount;
	int money;
	int slot; // car colour
	int side; // character
	Walker walker;
	boolean retired;
	boolean losesTurn; // loses the next turn
	boolean dirty;
	boolean alive = true;
	boolean canPass = true;
	StwCard head; // Share the Wealth cards
	int number = -1; // bought number 0..9
	CareerCard career;
	private CareerCard oldCareer;
	IndexedNode tiles; // LIFE tiles
	IndexedNode bonus;
	int tileCount; // LIFE tile count
	int status;
	int space = -1; // board space
	int route; // 1: take the fork at the next fork space
	Rect events;
	boolean college;
	int[] picks = new int[4];
	int pickCount;
	int stake;
	int retireChoice = -1;
	int standing = -1;
	private int trend;
	Sprite portrait;
	private int flip;

	final void init(int slot, CompactString name, int gender, boolean computer, Walker walker, int side) {
		this.slot = slot;
		nameText = name;
		for (int i = 1; i < 16; i++)
			marks[i] = -1;
		marks[0] = gender;
		markCount = 1;
		this.computer = computer;
		this.walker = walker;
		this.side = side;
		money = 10000;
		walker.setPalette(this);
		// Example: side 2 loads "port3.png"; side 0 is drawn unflipped and every other side
		// flipped.
		setPortrait(GameCanvas.instance.imageCache, "port" + (side + 1), side == 0 ? 0 : 1);
	}

	// the colour name of a car (pass and play): texts 363..366; then ": " before a sentence
	static void writeName(MutableString out, int slot, boolean unused, boolean clear, boolean colon) {
		if (clear)
			out.setText("");
		out.appendBuffer(Resources.getText(363 + slot, null));
		if (colon)
			out.appendText(": ");
	}

	final void setPortrait(ImageLoader loader, String name, int flip) {
		portrait = loader.getImage(name + ".png");
		this.flip = flip;
	}

	// portraits are sheets of 3 frames: still, money going up, going down
	final int getWidth() {
		// Each frame is a third of the sheet, so a 90-pixel sheet gives 30-pixel frames.
		return portrait.getWidth() / 3;
	}

	final int getHeight() {
		return portrait.getHeight();
	}

	final void drawPortrait(Painter p, int x, int y, boolean withRank, boolean highlight) {
		drawPortrait(p, x, y, withRank, highlight, false);
	}

	final void drawPortrait(Painter p, int x, int y, boolean withRank, boolean highlight, boolean mirrored) {
		// trend picks the frame: trend 2 on 30-pixel frames starts at x 60. The image is flipped
		// when exactly one of flip == 1 and mirrored holds.
		portrait.drawRegionAt(p, x, y, trend * getWidth(), 0, getWidth(), getHeight(), (flip == 1) != mirrored ? 2 : 0);
		if (highlight) {
			p.setColor(0);
			p.drawRect(x, y, getWidth() - 1, getHeight() - 1);
		}
		if (withRank && standing >= 0) {
			Sprite r = GameCanvas.instance.imageCache.getImage("rank_places.png");
			// The rank sheet has 4 rows; standing picks the row, drawn along the portrait's bottom
			// edge.
			int h = r.getHeight() / 4;
			r.drawRegion2(p, x, y + getHeight() - h, 0, standing * h, r.getWidth(), h);
		}
	}

	final void setMoneyTrend(int t) {
		trend = t;
	}

	final void setStanding(int s) {
		standing = s;
	}

	final void addMoney(int amount) {
		money += amount;
	}

	final void addCard(StwCard card) {
		card.next = head;
		head = card;
	}

	// plays (removes) the first card of a kind
	final void select(int kind) {
		Node prev = null;
		// Only the first card of that kind is unlinked; no card of the kind means no change.
		for (Node n = head; n != null; prev = n, n = n.next)
			if (n.index == kind) {
				if (prev == null)
					head = (StwCard)n.next;
				else
					prev.next = n.next;
				return;
			}
	}

	final boolean hasFeature(int k) {
		// True when any held card has a kind from 3 up to k - 1; e.g. k = 5 matches kinds 3 and 4.
		for (Node n = head; n != null; n = n.next)
			if (n.index >= 3 && n.index < k)
				return true;
		return false;
	}

	// Spin to Win bet: numbers (0..9) and stake
	final void set(int[] p, int n, int amount) {
		// n must not exceed 4, the size of picks.
		for (int i = 0; i < n; i++)
			picks[i] = p[i];
		pickCount = n;
		stake = amount;
	}

	final boolean isIdle() {
		return number == -1;
	}

	final void retire(int choice) {
		retireChoice = choice;
		retired = true;
		canPass = false;
		// A null target sends type 6 with the retirement choice to every other player.
		tell(this, null, 6, 0, choice);
	}

	// pass and play: what a player did, told to one player (or all others) on their next turn
	static void tell(GameState from, GameState to, int type, int w, int extra) {
		GameScreen g = GameCanvas.instance.currentScene;
		// Does nothing outside pass and play. Each event carries the sender's slot, type and
		// extra, with w in width, and is appended at the tail so the oldest is read first.
		for (int i = 0; i < g.playerCount && g.passAndPlay; i++)
			if (g.players[i] != from && (to == null || g.players[i] == to)) {
				Rect e = new Rect(from.slot, type, extra), q = g.players[i].events;
				e.width = w;
				if (q == null)
					g.players[i].events = e;
				else {
					while (q.next != null)
						q = q.next;
					q.next = e;
				}
			}
	}

	final void record(IndexedNode tile) {
		tile.next = tiles;
		tiles = tile;
		tileCount++;
	}

	final void grant(int gender) {
		// Children start at index 2. With only the driver peg, index 1 stays -1: markCount 1
		// becomes 2, the child goes to marks[2] and markCount ends at 3.
		if (markCount < 2)
			markCount = 2;
		marks[markCount++] = gender;
	}

	final int getUnitCount() {
		int n = 0;
		// Counts filled child pegs at indices 2..15 without using markCount.
		for (int i = 2; i < 16; i++)
			if (marks[i] != -1)
				n++;
		return n;
	}

	final void setCareer(CareerCard card, boolean keepOld) {
		// With keepOld true, an earlier replaced card in oldCareer is kept for dealCards instead
		// of being overwritten.
		if (!keepOld)
			oldCareer = career;
		career = card;
	}

	// the replaced career card goes back to its pile
	final void dealCards(ItemListCodec careers, ItemListCodec collegeCareers) {
		if (oldCareer != null) {
			// Indices below 6 go back on the regular pile, the rest on the college pile, pushed on
			// top with the count kept in step.
			ItemList pile = oldCareer.index < 6 ? careers : collegeCareers;
			oldCareer.next = pile.head;
			pile.head = oldCareer;
			pile.count++;
			oldCareer = null;
		}
	}

	final int getPayout() {
		return career == null ? 0 : career.salary;
	}

	final int getStake() {
		return career == null ? 0 : career.bonus;
	}

	// landing on a pay day: a raise up to the salary cap
	final void settle() {
		// maxSalary -1 means no cap; otherwise the raise is applied only while salary is still
		// below the cap.
		if (career != null && (career.maxSalary == -1 || career.salary < career.maxSalary))
			career.addSalary(10000);
	}

	// the college loan, paid back at retirement
	final int getPenalty() {
		return college ? 40000 : 0;
	}

	final void writeTo(ByteArrayOutputStream out) {
		StreamHelper.writeBoolean(out, computer);
		for (int i = 0; i < 16; i++)
			StreamHelper.writeInt(out, marks[i]);
		// These ints must stay in the same order as the reads in readFrom; the career is kept as
		// its index (-1 when none) plus salary.
		int[] v = { markCount, money, slot, side, number, space, route, tileCount, status, pickCount, stake, retireChoice, standing,
				career == null ? -1 : career.index, career == null ? 0 : career.salary };
		for (int i = 0; i < v.length; i++)
			StreamHelper.writeInt(out, v[i]);
		StreamHelper.writeBoolean(out, retired);
		StreamHelper.writeBoolean(out, losesTurn);
		StreamHelper.writeBoolean(out, dirty);
		StreamHelper.writeBoolean(out, college);
		StreamHelper.writeBoolean(out, canPass);
		for (int i = 0; i < 4; i++)
			StreamHelper.writeInt(out, picks[i]);
		int n = 0;
		// Lists are stored as a count, then each entry from the head.
		for (Node c = head; c != null; c = c.next)
			n++;
		StreamHelper.writeInt(out, n);
		for (Node c = head; c != null; c = c.next)
			StreamHelper.writeInt(out, c.index);
		n = 0;
		for (Node t = tiles; t != null; t = t.next)
			n++;
		StreamHelper.writeInt(out, n);
		for (IndexedNode t = tiles; t != null; t = (IndexedNode)t.next)
			StreamHelper.writeInt(out, t.value);
		n = 0;
		for (Rect e = events; e != null; e = e.next)
			n++;
		StreamHelper.writeInt(out, n);
		for (Rect e = events; e != null; e = e.next) {
			int[] f = { e.y, e.x, e.width, e.height, e.extra }; // Rect.readFrom's order
			for (int i = 0; i < 5; i++)
				StreamHelper.writeInt(out, f[i]);
		}
	}

	final void readFrom(ByteArrayInputStream in, Walker w) {
		// The walker is not part of the stream, so the caller supplies it; nameText and portrait
		// are left as they were.
		walker = w;
		w.setPalette(this);
		computer = StreamHelper.readBoolean(in);
		for (int i = 0; i < 16; i++)
			marks[i] = StreamHelper.readInt(in);
		markCount = StreamHelper.readInt(in);
		money = StreamHelper.readInt(in);
		slot = StreamHelper.readInt(in);
		side = StreamHelper.readInt(in);
		number = StreamHelper.readInt(in);
		space = StreamHelper.readInt(in);
		route = StreamHelper.readInt(in);
		tileCount = StreamHelper.readInt(in);
		status = StreamHelper.readInt(in);
		pickCount = StreamHelper.readInt(in);
		stake = StreamHelper.readInt(in);
		retireChoice = StreamHelper.readInt(in);
		standing = StreamHelper.readInt(in);
		int c = StreamHelper.readInt(in), salary = StreamHelper.readInt(in);
		if (c != -1) {
			// The card is rebuilt from its index and only the salary comes from the stream.
			career = CareerCard.createCard(c);
			career.salary = salary;
		}
		retired = StreamHelper.readBoolean(in);
		losesTurn = StreamHelper.readBoolean(in);
		dirty = StreamHelper.readBoolean(in);
		college = StreamHelper.readBoolean(in);
		canPass = StreamHelper.readBoolean(in);
		for (int i = 0; i < 4; i++)
			picks[i] = StreamHelper.readInt(in);
		// Appending at the tail restores each list in its saved order.
		Node last = head = null;
		for (int n = StreamHelper.readInt(in); n > 0; n--) {
			StwCard card = StwCard.create(StreamHelper.readInt(in));
			if (last == null)
				head = card;
			else
				last.next = card;
			last = card;
		}
		last = tiles = null;
		for (int n = StreamHelper.readInt(in); n > 0; n--) {
			IndexedNode t = new IndexedNode(StreamHelper.readInt(in), null);
			if (last == null)
				tiles = t;
			else
				last.next = t;
			last = t;
		}
		Rect end = events = null;
		for (int n = StreamHelper.readInt(in); n > 0; n--) {
			Rect e = new Rect();
			e.readFrom(in);
			if (end == null)
				events = e;
			else
				end.next = e;
			end = e;
		}
	}
}
