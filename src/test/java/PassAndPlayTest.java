import static org.junit.Assert.*;

import org.junit.Test;

public class PassAndPlayTest extends GameDriver {
	static String msg() throws Exception {
		Object hud = MainMenuTest.get(game().currentScene, "hud");
		Label l = (Label) MainMenuTest.get(hud, "fuzzText");
		return l.text == null ? null : l.text.toString() + (((Boolean) MainMenuTest.get(hud, "fuzzOn")) ? "" : " (off)");
	}

	@Test
	public void explore() throws Exception {
		MainMenuTest.choose(3);
		waitFor(() -> top() instanceof StepScreen, 20000);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		waitFor(() -> top() instanceof BattleScreen, 5000);
		BattleScreen g = (BattleScreen) game().currentScene;
		String last = "";
		long end = System.currentTimeMillis() + Long.getLong("explore", 240000);
		while (System.currentTimeMillis() < end && !(top() instanceof ProductListScreen)) {
			String now = top().getClass().getName() + " st=" + g.state + " cur=" + g.currentIndex + " first=" + g.firstRound + " board=" + g.board.getState() + " | " + msg();
			if (!now.equals(last)) {
				System.out.println((System.currentTimeMillis() % 1000000) + " " + now);
				last = now;
			}
			if (!(top() instanceof BattleScreen) || (g.state != 5 && g.state != 1))
				press(FIRE);
			Thread.sleep(100);
		}
		for (int i = 0; i < g.playerCount; i++)
			System.out.println(g.players[i].nameText + " money=" + g.players[i].money + " tiles=" + g.players[i].statValue + " retired=" + g.players[i].isFirstPick);
	}
}
