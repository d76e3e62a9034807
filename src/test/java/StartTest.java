import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameDriver {
	@Test
	public void startsToTheMainMenuAndMovesItsHighlight() throws Exception {
		MainMenu menu = toMainMenu();
		int first = menu.selected;
		press(DOWN);
		assertNotEquals(first, menu.selected);
		press(UP);
		assertEquals(first, menu.selected);
	}
}
