import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In a game against the computer: the back soft key's menu and the OK soft key's players' status (issue 6). Quit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest extends GameDriver {
	/**
	 * Shared by the tests, which run in name order: only the first starts a game, and later tests
	 * continue it.
	 */
	static GameScreen game;

	/** Starts a new game from the main menu once, then presses fire on every screen until the user may spin on their own turn. */
	static GameScreen userTurn() throws Exception {
		if (game == null) {
			toMainMenu();
			press(FIRE);
		}
		long end = System.currentTimeMillis() + 120000;
		// The assignment inside the condition keeps game pointed at the current GameScreen on
		// every check.
		while (!(top() instanceof GameScreen && (game = (GameScreen) top()).state == 20 && !game.subRound && game.players[game.currentIndex] == game.humanPlayer())) {
			assertTrue("user's turn not reached; top " + top(), System.currentTimeMillis() < end);
			press(FIRE);
			Thread.sleep(300);
		}
		return game;
	}

	static ChoiceScreen openMenu() throws Exception {
		press(SOFT_BACK);
		waitFor(() -> top() instanceof ChoiceScreen, 2000);
		return (ChoiceScreen) top();
	}

	static void backToTheSameTurn(GameScreen g, int turn) throws Exception {
		waitFor(() -> top() == g, 2000);
		// Back on the board, an icon id is set again.
		assertNotEquals(-1, game().lastIconId);
		assertEquals(20, g.state);
		assertEquals(turn, g.currentIndex);
	}

	@Test
	public void aResumeReturnsToTheSameTurn() throws Exception {
		GameScreen g = userTurn();
		int turn = g.currentIndex, money = g.humanPlayer().money;
		ChoiceScreen menu = openMenu();
		assertEquals(3, menu.count); // Resume, Buy a number, Quit game
		press(FIRE);
		backToTheSameTurn(g, turn);
		assertEquals(money, g.humanPlayer().money);
	}

	@Test
	public void bBuyingANumberCosts10000AndMarksIt() throws Exception {
		GameScreen g = userTurn();
		GameState user = g.humanPlayer();
		int turn = g.currentIndex, money = user.money;
		assertEquals(-1, user.number);
		openMenu();
		// From Resume to Buy a number.
		press(DOWN);
		press(FIRE);
		waitFor(() -> top() instanceof SelectScreen, 2000);
		SelectScreen select = (SelectScreen) top();
		// The same array as the game's, not a copy, so the mark made by the selection is seen by
		// both.
		assertSame(g.usedSlots, select.used);
		press(RIGHT);
		// After RIGHT, the cursor holds the number being bought.
		int n = select.cursor2;
		assertEquals(0, g.usedSlots[n]);
		press(FIRE);
		assertEquals(n, user.number);
		assertEquals(1, g.usedSlots[n]);
		// For example, 50000 becomes 40000.
		assertEquals(money - 10000, user.money);
		press(FIRE);
		backToTheSameTurn(g, turn);
		assertEquals(2, openMenu().count); // a number is bought: Resume, Quit game
		press(SOFT_BACK);
		backToTheSameTurn(g, turn);
	}

	@Test
	public void cOkKeyShowsEachPlayersPages() throws Exception {
		GameScreen g = userTurn();
		int turn = g.currentIndex;
		press(SOFT_OK);
		waitFor(() -> top() instanceof SelectionMenu, 2000);
		SelectionMenu status = (SelectionMenu) top();
		assertSame(g.players, status.players);
		assertSame(g.humanPlayer(), status.viewer);
		for (int i = 0; i < g.playerCount; i++) {
			GameState p = g.players[i];
			press(FIRE);
			waitFor(() -> top() instanceof PageScreen, 2000);
			PageScreen pages = (PageScreen) top();
			assertSame(p, pages.stats);
			assertEquals(p.career, pages.views[0] == null ? null : pages.views[0].pages[0]);
			assertEquals(p.number != -1, pages.hasFooter);
			// The footer shows only for a bought number, and the y offset holds that number.
			assertEquals(p.number, pages.yOffset);
			assertSame(p.nameText, pages.labels[4].text);
			assertEquals(p.head != null, pages.page2Enabled);
			press(LEFT, 2); // left turns to the next page: 0 career, 1 house, 2 Share the Wealth cards (skipped without cards)
			if (p.head != null) {
				int cards = 0;
				for (Node c = p.head; c != null; c = c.next) assertSame(c, pages.views[2].pages[cards++]);
				assertEquals(cards, pages.views[2].pageCount);
				assertEquals(2, pages.pageIndex);
				press(FIRE); // opens the cards
				assertTrue(pages.inSubmenu);
				press(SOFT_BACK);
				assertFalse(pages.inSubmenu);
				press(LEFT);
			}
			// From here, RIGHT goes back 4 steps (4, 3, 2, 1, 0) with cards, or 3 steps (4, 3, 1,
			// 0) when the cards page is skipped.
			assertEquals(3, pages.pageIndex);
			press(LEFT);
			assertEquals(4, pages.pageIndex);
			press(RIGHT, p.head != null ? 4 : 3);
			assertEquals(0, pages.pageIndex);
			press(SOFT_BACK);
			waitFor(() -> top() == status, 2000);
			// Moves the status list to the next player for the next pass of the loop.
			press(DOWN);
		}
		press(SOFT_BACK);
		backToTheSameTurn(g, turn);
	}

	@Test
	public void dTheMenuEnteredAgainKeepsItsButtons() throws Exception {
		GameScreen g = userTurn();
		// Built by hand and entered directly to check that onEnter keeps the buttons set by start.
		ChoiceScreen menu = new ChoiceScreen();
		menu.start(g.humanPlayer(), g.hud, g.usedSlots, 2);
		menu.onEnter();
		assertTrue(menu.entries[0].visible && menu.entries[1].visible);
		// Game key 6 is down, as in RulesTest's grid keys, so the selection moves from 0 to 1.
		menu.onKeyDown(6);
		assertEquals(1, menu.selected);
	}

	@Test
	public void eWithTheWheelCheatOnlyOkOrADigitSpins() throws Exception {
		GameScreen g = userTurn();
		game().wheelCheat = true; // the game's wheel cheat: a digit chooses the spin
		try {
			press(UP); // neither: the power bar stays (an earlier OK's spin is not taken again)
			Thread.sleep(300);
			assertEquals(20, g.state);
			press(FIRE);
			waitFor(() -> g.state != 20, 2000);
		} finally {
			// Restored even when an assertion fails, so later tests spin normally.
			game().wheelCheat = false;
		}
	}

	@Test
	public void zQuitAsksThenYesReturnsToTheMainMenu() throws Exception {
		GameScreen g = userTurn();
		ChoiceScreen menu = openMenu();
		// UP from the first button wraps to the last.
		press(UP); // the last button: Quit game
		press(FIRE);
		waitFor(() -> top() instanceof MenuScreen, 2000);
		press(SOFT_BACK); // no
		waitFor(() -> top() == menu, 2000);
		press(FIRE);
		waitFor(() -> top() instanceof MenuScreen, 2000);
		press(FIRE); // yes
		waitFor(() -> top() instanceof MainMenu, 3000);
		// The old game screen is left in state 17.
		assertEquals(17, g.state);
	}
}
