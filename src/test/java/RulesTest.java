import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the board's spaces, Share the Wealth cards and retirement, run in the MIDlet (a new game waits in its setup). */
public class RulesTest extends GameDriver {
	/**
	 * Wildcard amount for land: Integer.MIN_VALUE, so a space of that exact amount cannot be
	 * picked by value.
	 */
	static final int ANY = Integer.MIN_VALUE;
	static GameHud hud;
	static UnitEffect[] spaces;
	static int[] nexts, forks;
	/**
	 * Board and piles are shared by the tests; each test fills the piles itself where it matters.
	 */
	static TrackBoard board = new TrackBoard();
	static NodeListCodec tiles = new NodeListCodec();
	static StwCardListCodec cards = new StwCardListCodec();

	@BeforeClass
	public static void newGame() throws Exception {
		toMainMenu();
		press(FIRE); // New Game: the board is loaded, the game's setup waits for keys
		waitFor(() -> top() instanceof PlayerGridScreen, 20000);
		hud = game().getGameHud();
		spaces = (UnitEffect[]) ContinueTest.field(TrackBoard.class, null, "spaces");
		nexts = (int[]) ContinueTest.field(TrackBoard.class, null, "nexts");
		forks = (int[]) ContinueTest.field(TrackBoard.class, null, "forks");
	}

	/** A user's player (computer = true: a computer's) with a career card (-1: none yet). */
	static GameState player(int gender, int career, boolean computer) {
		GameState p = new GameState();
		p.init(0, new CompactString("P"), gender, computer, new Walker(), 0);
		if (career >= 0)
			p.setCareer(CareerCard.createCard(career), false);
		return p;
	}

	/** Puts p on the board's first space of that kind (and amount) and lands there as the board does. */
	static UnitEffect land(GameState p, int kind, int amount) throws Exception {
		for (int i = 0; i < spaces.length; i++)
			if (spaces[i].kind == kind && (amount == ANY || spaces[i].amount == amount)) {
				// Each landing sets the board up again, with p alone in seat 0 and the shared
				// piles.
				board.setup(new GameState[] {p, null, null, null}, tiles, null, null, cards, 1, hud);
				p.space = i;
				// land is private and is called through reflection, so a space's rule runs without
				// moving the walker.
				Method m = TrackBoard.class.getDeclaredMethod("land", GameState.class);
				m.setAccessible(true);
				m.invoke(board, p);
				return spaces[i];
			}
		throw new AssertionError("no space of kind " + kind + " amount " + amount);
	}

	@Test
	public void moneySpacesPayWhatTheSpaceOrTheCareerSays() throws Exception {
		GameState p = player(0, -1, false);
		int m = p.money;
		m += land(p, 1, ANY).amount;
		assertEquals("collect", m, p.money);
		land(p, 3, 0);
		assertEquals("no career: no taxes", m, p.money);
		p.setCareer(CareerCard.createCard(0), false); // salary 30000 up to 60000, taxes 10000
		land(p, 3, 0);
		// The expected money m is updated inside the assertion.
		assertEquals("taxes", m -= 10000, p.money);
		land(p, 3, -1);
		assertEquals("tax refund", m += 10000, p.money);
		for (int salary : new int[] {30000, 40000, 50000, 60000}) { // pay day with a raise: paid, then raised up to the cap
			land(p, 8, 0);
			assertEquals(m += salary, p.money);
		}
		assertEquals(60000, p.getPayout());
		p.setCareer(CareerCard.createCard(1), false); // 50000, no cap
		// Five settles take the salary from 50000 to 100000.
		for (int i = 0; i < 5; i++)
			p.settle();
		assertEquals(100000, p.getPayout());
	}

	@Test
	public void familySpacesSetThePegsAndPayPerChild() throws Exception {
		for (int g = 0; g < 2; g++) { // the spouse is of the other gender; marriage is a STOP
			GameState p = player(g, -1, false);
			assertTrue(land(p, 10, ANY).needsTarget());
			// The spouse's gender sits in marks[1].
			assertEquals(1 - g, p.marks[1]);
			assertEquals(0, p.getUnitCount());
		}
		GameState p = player(0, -1, false);
		land(p, 10, ANY);
		int m = p.money;
		land(p, 21, 10000); // 10000 a child: none yet
		assertEquals(m, p.money);
		land(p, 5, 0); // boy
		land(p, 5, 1); // girl
		land(p, 5, 2); // twins, both of one random gender
		// marks: the player's and spouse's genders, boy 0, girl 1, the twins' shared gender twice,
		// then -1 for an empty slot.
		assertArrayEquals(new int[] {0, 1, 0, 1, p.marks[4], p.marks[4], -1}, Arrays.copyOf(p.marks, 7));
		// Children only: the count was 0 just after marriage.
		assertEquals(4, p.getUnitCount());
		int[] twins = new int[2];
		for (int i = 0; i < 40; i++) {
			GameState q = player(0, -1, false);
			land(q, 5, 2);
			twins[q.marks[2]]++;
		}
		assertTrue("boys and girls " + Arrays.toString(twins), twins[0] > 0 && twins[1] > 0);
		// High 16 bits fixed and low 16 bits per child: 5000 + 4 × 5000 = 25000.
		land(p, 21, 5000 << 16 | 5000); // 5000 + 5000 a child
		assertEquals(m -= 25000, p.money);
		land(p, 17, 10000); // collect 10000 a child
		// 10000 for each of the 4 children.
		assertEquals(m += 40000, p.money);
		assertFalse(p.losesTurn);
		land(p, 18, ANY);
		assertTrue("loses the next turn", p.losesTurn);
	}

	@Test
	public void everyRouteStopsWhereTheRulesSayAndEndsAtRetirement() throws Exception {
		// Commas on both sides, so ",1," cannot match inside ",11,".
		String stops = ",9,10,11,12,13,14,24,25,";
		UnitEffect e = new UnitEffect();
		for (e.kind = 0; e.kind < 26; e.kind++)
			assertEquals("STOP kind " + e.kind, stops.contains("," + e.kind + ","), e.needsTarget());
		for (int i = 0; i < spaces.length; i++) {
			int k = spaces[i].kind, s = i, n = 0;
			assertEquals("fork space " + i, k == 11 || k == 25, forks[i] != -1);
			// n stops the walk after spaces.length steps, so a loop in nexts ends here and fails
			// the assertion below.
			while (nexts[s] != -1 && n++ < spaces.length)
				s = nexts[s];
			assertEquals("the road from space " + i + " ends at retirement", 24, spaces[s].kind);
		}
		for (String start : new String[] {"collegeStart", "careerStart"}) { // the first round meets no STOP nor spin again
			int s = (Integer) ContinueTest.field(TrackBoard.class, null, start);
			// Spins 1 to 10 from each start land on no STOP and no kind 15 or 16.
			for (int d = 0; d < 10; d++, s = nexts[s])
				assertFalse(start + " + " + d, spaces[nexts[s]].needsTarget() || spaces[nexts[s]].kind == 15 || spaces[nexts[s]].kind == 16);
		}
	}

	@Test
	public void cardAndTileSpacesDrawFromThePilesAndCardsArePlayedByKind() throws Exception {
		GameState p = player(0, -1, false);
		cards.head = StwCard.create(0);
		cards.count = 1;
		land(p, 6, ANY);
		land(p, 6, ANY); // the pile is empty: nothing more
		assertEquals(0, cards.count);
		p.addCard(StwCard.create(3));
		p.addCard(StwCard.create(4));
		p.addCard(StwCard.create(3));
		// addCard puts each card at the head: 3, 4, 3 added onto [0].
		assertEquals("[3, 4, 3, 0]", kinds(p.head));
		p.select(4);
		p.select(3); // the first 3 only
		assertEquals("[3, 0]", kinds(p.head));
		// True while a kind 3 card is held.
		assertTrue(p.hasFeature(5));
		p.select(3);
		assertFalse("no Spin to Win card left", p.hasFeature(5));
		p.select(4); // none held: nothing changes
		assertEquals("[0]", kinds(p.head));
		tiles.head = new IndexedNode(30000, null);
		tiles.count = 1;
		land(p, 4, ANY);
		land(p, 4, ANY);
		assertEquals(0, tiles.count);
		assertEquals(1, p.tileCount);
		assertEquals(30000, p.tiles.value);
	}

	@Test
	public void aPayRoundEndedEarlyBooksEachPaymentAtOnceAndOnlyOnce() throws Exception {
		GameState collector = player(0, -1, false), a = player(1, -1, true), b = player(0, -1, true);
		int m = collector.money;
		hud.startPayAll(1000, 0, new GameState[] {collector, a, b, null}, 3, false);
		hud.finishTransfer(); // as the OK soft key does when it opens the players' status
		assertFalse(hud.isTransferring());
		assertTrue(hud.isPayDone());
		for (int i = 0; i < 100; i++) // 4 s of frames: nothing more is booked
			hud.update();
		// The collector gets 1000 from each of the two others, 2000 in all.
		assertEquals(m + 2000, collector.money);
		assertEquals(m - 1000, a.money);
		assertEquals(m - 1000, b.money);
	}

	@Test
	public void aSetupGridOfThreeMovesWithinItsCells() throws Exception {
		GameScreen g = game().currentScene;
		PlayerGridScreen menu = new PlayerGridScreen();
		menu.setup(new GameState[] {g.players[0], g.players[1], g.players[2], null}, hud, false, false, -1, new Sprite[4], true);
		int[] keys = {5, 6, 1, 2, 6, 6, 1}; // right, down, up, left, down, down, up
		// Moves stay within the three used cells: down from cell 1 has no cell below and stays
		// put, down from 2 wraps to 0, and up from 0 wraps to 2.
		int[] cells = {1, 1, 1, 0, 2, 0, 2};
		for (int i = 0; i < keys.length; i++) {
			menu.onKeyDown(keys[i]);
			assertEquals("key " + i, cells[i], menu.selectedIndex);
		}
	}

	@Test
	public void aLayoutWithARepeatedNameLoads() throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeBytes("FGLYT");
		for (int v : new int[] {4, 176, 208, 0, 2}) // version, size, unused, 2 names
			out.writeInt(v);
		for (int i = 0; i < 2; i++) {
			out.writeInt(4);
			out.writeBytes("road");
		}
		out.writeInt(0); // no widgets
		// Maven's test-classes directory is on the test class path.
		java.nio.file.Files.write(java.nio.file.Paths.get("target/test-classes/repeated.lyt"), bytes.toByteArray());
		assertTrue(new WidgetLayout().load("repeated.lyt"));
	}

	/** Paints the panel on an image of the screen's size and returns the middle of the dark (text) pixels in the rows of its middle choice. */
	static int centreOfTheMiddleChoice(ChoicePanel panel) throws Exception {
		int w = game().getScreenWidth(), h = game().getScreenHeight(), min = w, max = -1;
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(w, h);
		Painter p = new Painter();
		p.setGraphics(image.getGraphics());
		panel.onPaint(p);
		// Only columns at least 8 px inside the panel's sides are counted, symmetric about the
		// screen.
		int x0 = (Integer) ContinueTest.field(ChoicePanel.class, panel, "panelX") + 8, x1 = w - x0;
		// The middle choice's rows start below the header, two lines and the left choice.
		int top = (Integer) ContinueTest.field(ChoicePanel.class, panel, "panelY") + (Integer) ContinueTest.field(ChoicePanel.class, panel, "headerHeight")
				+ 2 * (Integer) ContinueTest.field(ChoicePanel.class, panel, "lineHeight") + (Integer) ContinueTest.field(ChoicePanel.class, panel, "leftHeight");
		int rows = ((Label) ContinueTest.field(ChoicePanel.class, panel, "centerLabel")).height;
		int[] rgb = new int[w];
		for (int y = top; y < top + rows; y++) {
			image.getRGB(rgb, 0, w, 0, y, w, 1);
			for (int x = x0; x < x1; x++)
				if ((rgb[x] >> 16 & 255) + (rgb[x] >> 8 & 255) + (rgb[x] & 255) < 200) {
					min = Math.min(min, x);
					max = Math.max(max, x);
				}
		}
		assertTrue("text found", max >= min);
		// Rounded up; for example, min 40 and max 79 give 60, and the test compares twice this
		// with the screen width within 3.
		return (min + max + 1) / 2;
	}

	static String kinds(Node n) {
		StringBuilder s = new StringBuilder();
		for (; n != null; n = n.next)
			s.append(s.length() == 0 ? "" : ", ").append(n.index);
		return "[" + s + "]";
	}

	@Test
	public void retirementScoresCashChildrenAndLoanAndTheMansionTakesTheBestTile() throws Exception {
		GameState user = player(1, 8, false), computer = player(0, 0, true);
		for (GameState p : new GameState[] {user, computer}) {
			p.money = 300000;
			land(p, 10, ANY);
			p.grant(0);
			p.grant(1);
		}
		user.college = true; // 40000 loan
		// 300000 + 20000 = 320000.
		land(computer, 24, ANY); // a computer retires to the country at once
		assertTrue(computer.retired);
		assertEquals(1, computer.retireChoice);
		assertEquals(320000, computer.money);
		// Three tiles; 90000 is the best.
		tiles.head = new IndexedNode(30000, new IndexedNode(90000, new IndexedNode(50000, null)));
		tiles.count = 3;
		land(user, 24, ANY); // the user chooses: Millionaire Mansion
		waitFor(() -> top() instanceof ChoicePanel, 3000);
		ChoicePanel panel = (ChoicePanel) top();
		assertEquals("Millionaire Mansion", ((Label) ContinueTest.field(ChoicePanel.class, panel, "leftLabel")).text.toString());
		assertEquals("the middle choice is centred", game().getScreenWidth(), centreOfTheMiddleChoice(panel) * 2, 3);
		press(FIRE);
		waitFor(() -> top() instanceof ResultScreen && ((ResultScreen) top()).phase == 2, 6000); // the scores, after the retirement
		press(FIRE);
		waitFor(() -> top() instanceof PlayerGridScreen, 3000);
		board.runFrame(); // as GameScreen does when the board's child screen closes
		assertTrue(user.retired);
		assertEquals(0, user.retireChoice);
		// 300000 + 20000 − 40000 = 280000.
		assertEquals(300000 + 20000 - 40000, user.money);
		assertEquals(90000, user.tiles.value);
		assertEquals(1, user.tileCount);
		// The two tiles not taken stay in the pile.
		assertEquals(2, tiles.count);
		assertEquals(30000 + 50000, ((IndexedNode) tiles.head).value + ((IndexedNode) tiles.head.next).value);
	}
}
