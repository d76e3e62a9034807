import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pass and play (issue 5): setup in StepScreen, turns of two people on one device, events, LIFEP Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PassAndPlayTest extends GameDriver {
	static String msg(GameScreen g) throws Exception {
		return ((Label) MainMenuTest.get(g.hud, "fuzzText")).text.toString();
	}

	static String prompt() {
		return ((StepScreen) top()).messages.getBuffer().toString();
	}

	/** The colour name of a player's car, then text id (with ": " before a sentence), as BattleScreen writes it. */
	static String named(GameState p, boolean sentence, int id) {
		MutableString m = new MutableString();
		GameState.writeName(m, p.slot, true, true, sentence);
		return m.getBuffer().toString() + MainMenuTest.text(id);
	}

	/** OK on every prompt, as the people would, until the condition holds. */
	static void playUntil(GameScreen g, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!c.holds()) {
			assertTrue("stuck in state " + g.state + " under " + top(), System.currentTimeMillis() < end);
			// On the game's own screen in state 5 or 1 no key is pressed.
			if (top() != g || g.state != 5 && g.state != 1)
				press(FIRE);
			Thread.sleep(50);
		}
	}

	/** Main menu -> Pass & Play: two people, red car + Sam and yellow car + Alex, then the spin for the turn order. */
	static BattleScreen setUp() throws Exception {
		MainMenuTest.choose(3);
		waitFor(() -> top() instanceof StepScreen || top() instanceof MenuScreen, 20000);
		if (top() instanceof MenuScreen) // a saved game: start anew, yes
			press(FIRE);
		waitFor(() -> top() instanceof StepScreen, 20000);
		StepScreen s = (StepScreen) top();
		assertEquals(MainMenuTest.text(127), prompt());
		press(FIRE);
		// The first fire confirms two people.
		assertEquals(2, s.board.total);
		assertEquals("Player 1: Pick a car.", prompt());
		// Fire takes the car under the cursor, RIGHT moves to the next driver, and fire takes that
		// driver.
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertEquals("Player 2: Pick a car.", prompt());
		// The cursor skips the taken car 0.
		assertEquals(1, s.selectedIndex); // red is taken
		press(FIRE);
		assertEquals(0, s.selectedIndex); // Sam is taken: the cursor is on Alex
		press(SOFT_BACK); // undoes the yellow car; the cursor must not stay on the taken red one
		assertEquals("Player 2: Pick a car.", prompt());
		assertEquals(-1, s.board.chosen[1]);
		assertEquals(1, s.selectedIndex);
		press(FIRE);
		press(FIRE);
		waitFor(() -> top() instanceof BattleScreen, 5000);
		BattleScreen g = (BattleScreen) top();
		// chosen holds the car per seat and picked the driver per seat; -1 marks the two empty
		// seats.
		assertArrayEquals(new int[] {0, 1, -1, -1}, s.board.chosen);
		assertArrayEquals(new int[] {1, 0, -1, -1}, s.board.picked);
		playUntil(g, () -> g.state == 15);
		for (int i = 0; i < 2; i++) {
			assertFalse(g.players[i].computer);
			// Side is 1 for slot 0 and 0 for any other slot.
			assertEquals(g.players[i].slot == 0 ? 1 : 0, g.players[i].side);
		}
		assertNull(g.players[2]);
		return g;
	}

	@Test
	public void aTwoPeopleTakeTurnsEachNamedOnTheirTurn() throws Exception {
		BattleScreen g = setUp();
		int[] turns = new int[2];
		int last = -1;
		// Runs until each person has had three turns.
		while (turns[0] < 3 || turns[1] < 3) {
			playUntil(g, () -> g.state == 15);
			int cur = g.currentIndex;
			// Turns alternate: the same player never moves twice in a row.
			assertNotEquals(last, cur);
			assertEquals(named(g.players[cur], true, 176), msg(g));
			last = cur;
			if (turns[cur]++ == 0) { // the first turn shows the player's three Share the Wealth cards
				playUntil(g, () -> top() instanceof PageCarousel);
				int n = 0;
				for (Node c = g.players[cur].head; c != null; c = c.next)
					n++;
				assertEquals(3, n);
			}
			playUntil(g, () -> g.state == 20 && top() == g || g.currentIndex != cur); // or the player loses this turn
			if (g.currentIndex != cur)
				continue;
			// One second with no key shows that a person's spin never starts on its own.
			Thread.sleep(1000);
			assertEquals("a person spins only with a key", 20, g.state);
			press(FIRE);
			waitFor(() -> g.state != 20, 2000);
		}
		playUntil(g, () -> g.state == 20 && top() == g);
		leave();
	}

	/** Leaves through the game menu (Quit, yes); the game stays in LIFEP. */
	static void leave() throws Exception {
		press(SOFT_BACK);
		// UP from Resume wraps to Quit; the first fire quits and the second says yes.
		press(UP);
		press(FIRE);
		press(FIRE);
		waitFor(() -> top() instanceof MainMenu, 5000);
	}

	/** The number another player owns: spun by the red player, it pays 10000 and is told to its owner on their turn, also after a resume. */
	@Test
	public void bNumberSpunIsPaidAndToldAndTheGameContinuesFromLifep() throws Exception {
		BattleScreen g = setUp();
		GameState owner = g.players[1];
		owner.number = 4; // owns number 5
		game().wheelCheat = true; // the wheel cheat: digits choose the spin
		playUntil(g, () -> g.state == 20 && top() == g);
		int money = owner.money;
		// The wheel cheat spins a 5, the owner's number, stored as 4.
		press('5');
		playUntil(g, () -> g.state == 15);
		game().wheelCheat = false;
		assertEquals(1, g.currentIndex);
		// The owner is paid at once, before being told about it.
		assertEquals(money + 10000, owner.money);
		assertNotNull(owner.events);
		for (String pile : new String[] {"careerItems", "altItems"}) { // both career piles drawn empty: LIFEP keeps the rest
			ItemList cards = (ItemList) ContinueTest.field(GameScreen.class, g, pile);
			cards.head = null;
			cards.count = 0;
		}
		g.saveGame();
		BattleScreen h = resumed(g, () -> game().requestTransition(true, true)); // as if the phone closed the game here
		// The loaded game resumes in state 15, the state it was saved in.
		assertEquals(15, h.state);
		playUntil(h, () -> h.state == 16);
		MutableString amount = new MutableString(), m = new MutableString(), told = new MutableString();
		GameHud.formatMoney(10000, amount);
		GameState.writeName(m, g.players[0].slot, true, true, false);
		// Text 188, then the spinner's name without sentence form, then the formatted amount.
		told.concat3(Resources.getText(188, null), m.getBuffer(), amount.getBuffer());
		assertEquals(told.getBuffer().toString(), msg(h));
		// The event is cleared once it has been told.
		assertNull(h.players[1].events);
		playUntil(h, () -> h.state == 20 && top() == h && !h.firstRound); // saved as the turn began
		leave();
		assertTrue(RecordStorage.exists("LIFEP"));
		// The second resume goes through Continue (button 2) and reloads the LIFEP that leave
		// kept.
		BattleScreen k = resumed(h, () -> MainMenuTest.choose(2));
		playUntil(k, () -> k.state == 20 && top() == k);
		leave();
	}

	interface Action {
		void run() throws Exception;
	}

	/** The game loaded anew from LIFEP holds the same players, turn and money. */
	static BattleScreen resumed(BattleScreen g, Action resume) throws Exception {
		resume.run();
		// A career screen may come first over the loaded game, so either top is accepted.
		waitFor(() -> game().currentScene != g && (top() == game().currentScene || top() instanceof CareerScreen), 20000);
		BattleScreen h = (BattleScreen) game().currentScene;
		assertEquals(g.currentIndex, h.currentIndex);
		assertEquals(2, h.playerCount);
		for (int i = 0; i < 2; i++) {
			assertEquals(g.players[i].slot, h.players[i].slot);
			assertEquals(g.players[i].money, h.players[i].money);
			assertEquals(g.players[i].space, h.players[i].space);
			assertEquals(g.players[i].number, h.players[i].number);
		}
		return h;
	}
}
