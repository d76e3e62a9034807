import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text engine as the screens use it. Run on the game's own thread: the font in use is global (Resources). */
public class TextTest extends GameDriver {
	interface Task {
		void run() throws Throwable;
	}

	@BeforeClass
	public static void mainMenu() throws Exception {
		toMainMenu();
	}

	/** Runs a task in the game loop, between two frames (as a screen's update would), and rethrows what it threw. */
	static void inGame(Task task) throws Throwable {
		// One-element arrays let the screen and the task hand back results, since captured locals
		// cannot be reassigned.
		Throwable[] thrown = new Throwable[1];
		boolean[] done = new boolean[1];
		Screen s = new Screen() {
			public void onShow() {
				// The task runs only once, even if onShow is called again.
				if (!done[0]) {
					try {
						task.run();
					} catch (Throwable t) {
						thrown[0] = t;
					}
					done[0] = true;
					// The screen removes itself, so the stack is as it was before.
					game().sceneManager.popMode();
				}
			}
		};
		game().sceneManager.pushMode(s);
		// Waiting for the screen to leave the top keeps the next test from starting on a stale
		// stack.
		waitFor(() -> done[0] && top() != s, 5000);
		if (thrown[0] != null)
			throw thrown[0];
	}

	@Test
	public void placeholdersAndMoneyAreFilledIn() throws Throwable {
		inGame(() -> {
			CompactString[] args = {new CompactString("Red"), new CompactString("5")};
			assertEquals("Red buys number 5 for $10,000.", Resources.getText(120, null).format(args).toString());
			int[] amounts = {0, 1005, 10050, 1050000, -40000};
			// Commas go every three digits, and a negative amount keeps its minus after the dollar
			// sign.
			String[] shown = {"$0", "$1,005", "$10,050", "$1,050,000", "$-40,000"};
			MutableString m = new MutableString();
			for (int i = 0; i < amounts.length; i++) {
				GameHud.formatMoney(amounts[i], m);
				assertEquals(shown[i], m.getBuffer().toString());
			}
		});
	}

	@Test
	public void wideTextsKeepTheirStartAndLongTextsGrow() throws Throwable {
		// The Java literal holds a backslash and a zero, the placeholder that format fills.
		char[] c = "Hi \\0, bye".toCharArray(); // Hi \0, bye
		assertEquals("\\0, bye", new CompactString(c, 3, c.length - 3).toString());
		CompactString wide = new CompactString(c, 0, c.length);
		// Cut from a wider text, the substring still fills its placeholder.
		assertEquals("Bo, bye", wide.substring(3, c.length).format(new CompactString[] {new CompactString("Bo")}).toString());
		CompactString text = Resources.getText(341, null);
		MutableString m = new MutableString();
		for (int i = 0; i < 30; i++) // past the 2048 characters the buffer is made for
			m.appendBuffer(text);
		// No characters are lost when the buffer grows.
		assertEquals(30 * text.getLength(), m.getBuffer().getLength());
		assertTrue(m.getBuffer().toString().endsWith(text.toString()));
	}

	@Test
	public void barsBreakLinesAndLongLinesWrapBetweenWords() throws Throwable {
		inGame(() -> {
			BitmapFont font = game().smallFont;
			CompactString t = Resources.getText(341, null); // "Welcome to LIFE!||Spin the wheel ... rich.||Use the menu key ..."
			String s = t.toString();
			short[] b = font.getLineBreaks(t, 10000);
			// The first entry is the line count. With room for everything, the five lines are the
			// two texts, an empty line between them, and the last text.
			assertEquals(5, b[0]); // two '|' each: a line, an empty one
			assertEquals(s.indexOf("Spin"), b[3]);
			assertEquals(s.indexOf("Use"), b[5]);
			assertEquals(s.length(), b[6]);
			int w = 100;
			b = font.getLineBreaks(t, w);
			assertTrue(b[0] > 8);
			for (int i = 1; i <= b[0]; i++) {
				int start = b[i], end = b[i + 1];
				assertTrue("line " + i + " fits", font.measure(t.substring(start, end)) <= w);
				// A line that does not end at a bar must end after a space, and taking the next
				// word too would overflow it.
				if (end < s.length() && s.charAt(end - 1) != '|') {
					assertEquals("line " + i + " ends between words", ' ', s.charAt(end - 1));
					int word = end;
					while (word < s.length() && " |".indexOf(s.charAt(word)) < 0)
						word++;
					assertTrue("the next word did not fit on line " + i, font.measure(t.substring(start, word)) > w);
				}
			}
			Label l = new Label();
			l.setText(t);
			l.layout(font, w);
			assertEquals(b[0] * font.spacing, l.height);
			// Wrapping fills lines to more than half the width.
			assertTrue(l.width <= w && l.width > w / 2);
		});
	}
}
