/*
 * Three tests drive the game: the main menu's highlight moves down and back up, a ModeStack given
 * thirty-three screens keeps the thirty-second on top, and an icon's frames and a new Animation
 * are checked.
 */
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

	@Test
	public void theScreenStackHoldsThirtyTwoScreensAndRefusesMore() throws Exception {
		ModeStack stack = new ModeStack();
		Screen[] screens = new Screen[33];
		for (int i = 0; i < screens.length; i++) {
			stack.pushMode(screens[i] = new Screen() {});
			stack.flush();
		}
		// Index 31 is the thirty-second screen, so the thirty-third push must leave it on top.
		assertSame(screens[31], stack.currentMode());
	}

	@Test
	public void iconsAndAnimationsShowTheFrameAsked() throws Exception {
		toMainMenu();
		Sprite icon = game().imageCache.getImage("icon_ok.png");
		SpriteDrawer drawer = new SpriteDrawer();
		drawer.setFrame(icon, 0);
		// Frames 0 and 1 of the icon must yield different offsets.
		int first = drawer.offset;
		drawer.setFrame(icon, 1);
		assertNotEquals(first, drawer.offset);
		Animation anim = new Animation();
		assertEquals("no frame yet", -1, anim.currentFrame());
		anim.reset(200);
		assertEquals(-1, anim.currentFrame());
	}
}
