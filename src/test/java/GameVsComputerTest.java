/*
 * Plays a whole two-player game against the computer on the emulator, pressing fire wherever the
 * game waits and steering the user's spins through the wheel cheat until a paying space has been
 * landed on. A watcher thread samples each player's money every 5 ms and, 250 ms after the
 * walker's waypoint changes, checks it against the money just before that change. Kind 7 must add
 * the salary read at the change, and kind 0, when landed on, must take off its amount. The thread
 * shares the count array and the wrong buffer with the main loop, which reads them only after
 * join.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 3: a whole game against the computer, from New Game through the final scores back to the main menu. */
public class GameVsComputerTest extends GameDriver {

	@Test
	public void playsAWholeGameByTheRules() throws Exception {
		toMainMenu();
		press(FIRE);
		waitFor(() -> top() instanceof PlayerGridScreen, 20000);
		press(FIRE); // car
		press(FIRE); // driver
		press(FIRE); // 2 players
		GameScreen g = game().currentScene;
		waitFor(() -> g.state == 24, 5000);
		assertEquals(2, g.playerCount);
		assertNotEquals(g.players[0].slot, g.players[1].slot);
		for (int i = 0; i < 2; i++) {
			int cards = 0;
			for (Node c = g.players[i].head; c != null; c = c.next)
				cards++;
			assertEquals("Share the Wealth cards dealt", 3, cards);
		}
		GameState user = g.humanPlayer();
		int[] count = new int[2]; // pay days, paying spaces checked
		StringBuffer wrong = new StringBuffer();
		// StringBuffer is synchronized, so the watcher can append while the test thread holds it;
		// it is read only after join.
		Thread watch = new Thread(() -> { // the money of the player on the move, around each space reached
			UnitEffect[] at = new UnitEffect[2];
			int[] last = new int[2], before = new int[2], salary = new int[2];
			long[] due = new long[2];
			while (!(top() instanceof FinalScoreScreen)) {
				for (int i = 0; i < 2; i++) {
					GameState p = g.players[i];
					int m = p.money;
					UnitEffect w = p.walker.getCurrentWaypoint();
					// The check runs once per waypoint: due goes back to 0. Landed needs the
					// walker still on that waypoint and DONE, so a kind-0 space passed over is
					// skipped (k = -1).
					if (due[i] != 0 && System.currentTimeMillis() > due[i]) {
						due[i] = 0;
						boolean landed = w == at[i] && p.walker.getState() == Walker.DONE;
						int k = at[i].kind == 7 ? 0 : at[i].kind == 0 && landed ? 1 : -1;
						// Example: before 10000 and salary 50000 on kind 7 expects 60000; before
						// 10000 on kind 0 with amount 5000 expects 5000.
						if (k >= 0 && m != before[i] + (k == 0 ? salary[i] : -at[i].amount))
							wrong.append(" kind " + at[i].kind + ": " + before[i] + " -> " + m + " salary " + salary[i] + " walker " + p.walker.getState() + " landed " + landed + " space " + p.space);
						if (k >= 0)
							count[k]++;
					}
					if (w != at[i]) {
						at[i] = w;
						// last holds the money from the previous pass, so a payment made in the
						// same pass as the waypoint change still counts as a change.
						before[i] = last[i];
						salary[i] = p.getPayout();
						due[i] = System.currentTimeMillis() + 250;
					}
					last[i] = m;
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// An interrupt ends the watcher early; otherwise it stops once the final score
					// screen is on top.
					return;
				}
			}
		});
		watch.start();
		long end = System.currentTimeMillis() + 300000;
		boolean saved = false;
		while (!(top() instanceof FinalScoreScreen)) {
			assertTrue("game not finished; top " + top(), System.currentTimeMillis() < end);
			// In a sub-round the spinner is pendingIndex, not currentIndex.
			boolean userSpins = g.state == 20 && g.players[g.subRound ? g.pendingIndex : g.currentIndex] == user;
			// Steering stops once a paying space has been counted, so the rest of the game spins
			// normally.
			int steer = userSpins && count[1] == 0 ? spacesToPay(user.space) : 0;
			if (steer > 0) { // the game's own wheel cheat: a digit chooses the spin, so a paying space is surely landed on
				game().wheelCheat = true;
				// A spin of 10 sends the key '0', since only the last digit is pressed.
				press('0' + steer % 10);
				game().wheelCheat = false;
			} else if (top() != g || g.state == 7 || g.state == 9 || g.state == 25 || g.state == 28 || userSpins)
				press(FIRE);
			Thread.sleep(100);
			// Latches true: the record is deleted at the end, so it must have been seen during
			// play.
			saved |= RecordStorage.exists("LIFEG");
		}
		watch.join();
		assertEquals("", wrong.toString());
		assertTrue("pay days " + count[0] + ", paying spaces " + count[1], count[0] > 0 && count[1] > 0);
		for (int i = 0; i < 2; i++) {
			assertTrue(g.players[i].retired);
			assertNotEquals("married", -1, g.players[i].marks[1]);
			assertNotNull(g.players[i].career);
		}
		FinalScoreScreen r = (FinalScoreScreen) top();
		for (int i = 0; i < 2; i++) {
			// A score is the entry's money plus the value of each of its tiles.
			int score = r.entries[i].money;
			for (IndexedNode tile = r.entries[i].tiles; tile != null; tile = (IndexedNode) tile.next)
				score += tile.value;
			assertEquals(score, r.scores[i]);
		}
		assertTrue("ranked best first", r.scores[0] >= r.scores[1]);
		assertNotSame(r.entries[0], r.entries[1]);
		assertTrue(saved);
		assertFalse("the saved game is deleted", RecordStorage.exists("LIFEG"));
		press(SOFT_OK);
		waitFor(() -> top() instanceof MainMenu, 5000);
	}

	/** The spin (1..10) that lands on a paying space (kind 0) ahead on the track with no stop before it, or 0. */
	private static int spacesToPay(int from) throws Exception {
		java.lang.reflect.Field f = TrackBoard.class.getDeclaredField("spaces"), n = TrackBoard.class.getDeclaredField("nexts");
		f.setAccessible(true);
		n.setAccessible(true);
		UnitEffect[] spaces = (UnitEffect[]) f.get(null);
		int[] nexts = (int[]) n.get(null);
		// Follows nexts one space per step, ending at -1. Example: if nexts[from] is 5 (kind 3, no
		// target) and nexts[5] is 6 (kind 0), it returns 2. A space that needs a target returns 0,
		// because the car stops there.
		for (int d = 1, s = from; d <= 10 && s >= 0 && (s = nexts[s]) >= 0; d++) {
			if (spaces[s].kind == 0)
				return d;
			if (spaces[s].needsTarget())
				return 0;
		}
		return 0;
	}
}
