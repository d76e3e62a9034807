import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Continue a saved game (issue 4): a game left through the in-game menu comes back through the main menu's Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest extends GameDriver {
	/** Everything a player carries, and where the car stands (its space and the point the car is drawn at). */
	static String describe(GameState p) {
		// Before and after are compared as this text, so every field a save keeps must appear
		// here.
		StringBuilder s = new StringBuilder(p.nameText + " car " + p.slot + " side " + p.side + " $" + p.money + " career "
				+ (p.career == null ? "-" : p.career.index + "/" + p.career.salary) + " kids " + p.getUnitCount() + " pegs "
				+ Arrays.toString(p.marks) + " number " + p.number + " bet " + Arrays.toString(p.picks) + "x" + p.pickCount + "/" + p.stake
				+ " flags " + p.computer + p.retired + p.losesTurn + p.college + p.retireChoice + p.canPass + " space " + p.space + " cards");
		for (Node c = p.head; c != null; c = c.next) s.append(" " + c.index);
		s.append(" tiles " + p.tileCount);
		for (IndexedNode t = p.tiles; t != null; t = (IndexedNode) t.next) s.append(" " + t.value);
		for (Rect e = p.events; e != null; e = e.next) s.append(" event " + e.x + "," + e.y + "," + e.width + "," + e.height + "," + e.extra);
		if (p.walker.getCurrentWaypoint() != null) {
			int[] at = new int[2];
			p.walker.getPositionWithOffset(at);
			s.append(" at " + at[0] + "," + at[1]);
		}
		return s.toString();
	}

	static String describe(GameScreen g) throws Exception {
		String s = "turn " + g.currentIndex + " first " + g.firstRound + " you " + g.humanPlayer().slot + " used " + Arrays.toString(g.usedSlots);
		for (int i = 0; i < g.playerCount; i++) s += "\n" + describe(g.players[i]);
		s += "\nLIFE tiles";
		// nodeList is private, so it is read by reflection.
		for (Node t = ((ItemList) field(GameScreen.class, g, "nodeList")).head; t != null; t = t.next) s += " " + ((IndexedNode) t).value;
		return s;
	}

	static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static boolean userToSpin() {
		GameScreen g = top() instanceof GameScreen ? (GameScreen) top() : null;
		// The user may spin in state 20, outside a sub-round, past the first round, on the human's
		// turn.
		return g != null && g.state == 20 && !g.subRound && !g.firstRound && g.players[g.currentIndex] == g.humanPlayer();
	}

	/** Presses fire (starting a new game from the main menu if needed) until the user may spin, past the first round. */
	static GameScreen userTurn() throws Exception {
		// Fire presses also step through menus and computer turns. The wait is capped at 150
		// seconds.
		long end = System.currentTimeMillis() + 150000;
		while (!userToSpin()) {
			assertTrue("user's turn not reached; top " + top(), System.currentTimeMillis() < end);
			press(FIRE);
			Thread.sleep(300);
		}
		return (GameScreen) top();
	}

	/** The in-game menu's Quit game, yes: back to the main menu. */
	static void quit() throws Exception {
		press(SOFT_BACK);
		waitFor(() -> top() instanceof ChoiceScreen, 2000);
		leave();
	}

	static void leave() throws Exception {
		press(UP); // the last button: Quit game
		press(FIRE);
		waitFor(() -> top() instanceof MenuScreen, 2000);
		// Fire answers yes on the confirmation.
		press(FIRE);
		waitFor(() -> top() instanceof MainMenu, 3000);
	}

	/** The main menu's first Continue button, then waits for the continued game to wait for the user's spin. */
	static GameScreen continueGame(GameScreen left) throws Exception {
		MainMenu menu = (MainMenu) top();
		press(DOWN);
		// Continue sits at index 1, one step below the first button.
		assertEquals(1, menu.selected); // Continue is shown
		press(FIRE);
		// top() != left waits for a new GameScreen instance, not the one left.
		waitFor(() -> top() instanceof GameScreen && top() != left, 30000);
		return (GameScreen) top();
	}

	@Test
	public void aContinueBringsBackTheGameWhereItWasLeft() throws Exception {
		toMainMenu();
		GameScreen g = userTurn();
		for (int i = 0; i < 2; i++) { // a few more turns; the game is saved as each turn begins
			long end = System.currentTimeMillis() + 60000;
			// Fire is pressed as long as it is the human's turn.
			for (GameScreen s = g; s.players[s.currentIndex] == s.humanPlayer(); Thread.sleep(300)) {
				assertTrue(System.currentTimeMillis() < end);
				press(FIRE); // spin, spin again
			}
			g = userTurn();
		}
		String before = describe(g);
		quit();
		// Quitting must have left the "LIFEG" record.
		assertTrue(RecordStorage.exists("LIFEG"));
		GameScreen c = continueGame(g);
		waitFor(() -> userToSpin(), 10000);
		assertEquals(before, describe(c));
		// The continued game builds its own player objects.
		assertNotSame(g.humanPlayer(), c.humanPlayer());
		assertEquals(false, field(GameHud.class, c.hud, "textBoxOn")); // the first game's tip: its state 28 never comes back
		// and the game goes on: the user's spin moves the car on
		int space = c.humanPlayer().space, turn = c.currentIndex;
		press(FIRE);
		waitFor(() -> c.humanPlayer().space != space || c.currentIndex != turn, 15000);
	}

	@Test
	public void bARecordSavedAfterATurnEndedStartsTheNextTurn() throws Exception {
		GameScreen g = userTurn();
		int turn = g.currentIndex;
		String before = describe(g);
		press(SOFT_BACK);
		waitFor(() -> top() instanceof ChoiceScreen, 2000);
		g.state = 23; // as nextPlayer saves after a career choice: the next turn was not announced yet
		g.saveGame();
		leave();
		GameScreen c = continueGame(g);
		waitFor(() -> userToSpin(), 10000);
		// A record saved in state 23 resumes on the same player's turn.
		assertEquals(turn, c.currentIndex);
		assertEquals(before, describe(c));
	}

	@Test
	public void cAPlayerWithEverythingReadsBackWhatWasWritten() throws Exception {
		start();
		GameState p = new GameState();
		p.init(2, Resources.getText(125, null), 1, true, new Walker(), 2);
		p.setCareer(CareerCard.createCard(8), false);
		p.settle(); // a raise: 80000
		p.grant(0);
		p.grant(1);
		p.grant(0); // spouse + 2 children
		p.addCard(StwCard.create(3));
		p.addCard(StwCard.create(0));
		p.record(new IndexedNode(30000, null));
		p.record(new IndexedNode(50000, null));
		p.number = 6;
		p.set(new int[] {1, 4}, 2, 20000);
		p.college = true;
		p.space = 40;
		p.losesTurn = p.retired = true; // retired
		p.canPass = false;
		p.retireChoice = 0;
		p.events = new Rect(3, 2, 1);
		p.events.width = 10000;
		p.events.next = new Rect(1, 5, 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream(), again = new ByteArrayOutputStream();
		p.writeTo(out);
		GameState q = new GameState();
		q.readFrom(new ByteArrayInputStream(out.toByteArray()), new Walker());
		// The name is not read back from the record, so it is copied to make describe() match.
		q.nameText = p.nameText; // set by GameScreen.assignSlot from the side
		assertEquals(describe(p), describe(q));
		assertEquals(80000, q.career.salary);
		q.writeTo(again);
		// Writing the read-back player gives the same bytes, so the format holds steady over a
		// round trip.
		assertArrayEquals(out.toByteArray(), again.toByteArray());
	}

	@Test
	public void dNewGameOverASaveAsksFirst() throws Exception {
		// Methods run in name order, so this usually starts at the main menu with a save.
		// Otherwise it plays a turn and quits to make one.
		if (!(top() instanceof MainMenu)) {
			userTurn();
			quit();
		}
		assertTrue(RecordStorage.exists("LIFEG"));
		// Copying "LIFEG" to "LIFEP" makes both records exist.
		RecordStorage.save("LIFEP", RecordStorage.load("LIFEG"));
		MainMenu menu = (MainMenu) top();
		GameScreen old = game().currentScene;
		assertEquals(0, menu.selected);
		press(FIRE);
		waitFor(() -> top() instanceof MenuScreen, 2000);
		assertEquals(Resources.getText(339, null).toString(), field(MenuScreen.class, top(), "text").toString());
		press(SOFT_BACK); // no: the menu stays, so do the records
		waitFor(() -> top() == menu, 2000);
		assertTrue(RecordStorage.exists("LIFEG") && RecordStorage.exists("LIFEP"));
		press(FIRE);
		waitFor(() -> top() instanceof MenuScreen, 2000);
		press(FIRE); // yes: both records go, a new game starts
		waitFor(() -> game().currentScene != old && top() instanceof PlayerGridScreen, 30000);
		// Starting the new game removed both records.
		assertFalse(RecordStorage.exists("LIFEG") || RecordStorage.exists("LIFEP"));
	}
}
