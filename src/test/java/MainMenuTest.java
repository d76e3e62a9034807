/*
 * Drives main-menu buttons that start no game and reads their private state by reflection. Tests
 * run in name order, so the quit test, which ends the MIDlet, runs last. Each test first goes to
 * the main menu through choose, which moves the highlight down to one button index and presses
 * fire.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main-menu buttons that do not start a game (issue 7). Names sort the quit test last: it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends GameDriver {
	/**
	 * Starts at the runtime class and climbs each superclass, so inherited private fields are
	 * found too. It rethrows NoSuchFieldException once the class without a superclass has been
	 * tried.
	 */
	static Object get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) throw e;
			}
		}
	}

	static String text(int id) {
		return Resources.getText(id, null).toString();
	}

	static String shown(Object messageBox, String field) throws Exception {
		return ((MutableString) get(messageBox, field)).getBuffer().toString();
	}

	static String prop(String key) {
		return FGApp.midlet.getAppProperty(key);
	}

	/** Moves the main menu's highlight to a button and presses fire on it. */
	static MainMenu choose(int button) throws Exception {
		MainMenu menu = toMainMenu();
		// The cap of 12 presses makes a missing button fail the assertion instead of looping
		// forever.
		for (int i = 0; i < 12 && menu.selected != button; i++) press(DOWN);
		assertEquals(button, menu.selected);
		press(FIRE);
		return menu;
	}

	@Test
	public void aboutShowsTexts191To196AndTheVersion() throws Exception {
		MainMenu menu = choose(7);
		assertEquals(true, get(menu, "inPanel"));
		String about = shown(get(menu, "popup"), "primaryText");
		// Text 195 is not among the checked ids.
		for (int id : new int[] {191, 192, 193, 194, 196}) assertTrue(about.contains(text(id)));
		assertTrue(about.contains(prop("MIDlet-Version")));
		press(SOFT_BACK);
		assertEquals(false, get(menu, "inPanel"));
	}

	@Test
	public void helpOpensEachTopicsText() throws Exception {
		choose(5);
		ListMenuScreen help = (ListMenuScreen) top();
		// Topic i should show title text 310+i and body text 166+i; the third topic (i = 2) shows
		// 312 and 168.
		for (int i = 0; i < 6; i++) {
			press(FIRE);
			assertEquals(1, get(help, "subMenuOpen"));
			Object panel = ((Object[]) get(help, "itemPanels"))[help.selected];
			assertEquals(text(310 + i), shown(panel, "primaryText"));
			assertEquals(text(166 + i), shown(panel, "secondaryText"));
			press(SOFT_BACK);
			press(DOWN);
		}
		press(SOFT_BACK);
		assertTrue(top() instanceof MainMenu);
	}

	@Test
	public void languageSwitchChangesTheTextsAndTheMenu() throws Exception {
		String english = text(6);
		choose(4);
		// Two downs reach the row where RIGHT sets language 1 and LEFT sets it back to 0; text 6
		// must change and the rebuilt menu's first button must show the new text.
		press(DOWN, 2);
		press(RIGHT);
		assertEquals(1, game().language);
		assertNotEquals(english, text(6));
		press(SOFT_BACK);
		Object[] buttons = (Object[]) get(top(), "buttons");
		assertEquals(text(6), ((Object[]) get(buttons[0], "slots"))[0].toString());
		choose(4);
		press(DOWN, 2);
		press(LEFT);
		press(SOFT_BACK);
		assertEquals(0, game().language);
		assertEquals(english, text(6));
	}

	@Test
	public void moreGamesShowsTheProductsOfTheProperties() throws Exception {
		MainMenu menu = choose(6);
		assertEquals(true, get(menu, "showBG"));
		Object mg = get(menu, "background");
		String[] names = (String[]) get(mg, "productNames"), buy = (String[]) get(mg, "buyUris"), cat = (String[]) get(mg, "catUris");
		int[] index = (int[]) get(mg, "productIndexes");
		String[] products = prop("MG_PRODUCTS").split(",");
		assertEquals(4, products.length);
		assertEquals(products.length, index.length);
		for (int i = 0; i < products.length; i++) {
			assertEquals(products[i], index[i] == -1 ? "LOG" : names[index[i]]);
			assertEquals(prop("MG_BUYURI_" + products[i]), buy[i]);
			assertEquals(prop("MG_CATURI_" + products[i]), cat[i]);
		}
		// The selection wraps over the four products: RIGHT goes 0 to 1, two LEFTs go 1, 0, 3, and
		// two RIGHTs come back to 1, whose buy URI fire makes pending.
		press(RIGHT);
		assertEquals(1, get(mg, "selectedIndex"));
		assertEquals(text(381), get(mg, "thumbSprite").toString());
		assertFalse(text(381).isEmpty());
		press(LEFT, 2);
		assertEquals(3, get(mg, "selectedIndex"));
		press(RIGHT, 2);
		press(FIRE);
		assertEquals(1, get(mg, "state"));
		assertEquals(buy[1], get(mg, "pendingUri"));
		press(SOFT_BACK);
		assertEquals(0, get(mg, "state"));
		press(SOFT_BACK);
		assertEquals(false, get(menu, "showBG"));
	}

	@Test
	public void optionsRoundTripThroughLIFEO() throws Exception {
		SoundPlayer audio = game().getAudio();
		boolean sound = audio.isSoundEnabled(), vibration = audio.isVibrationEnabled();
		choose(4);
		// Fire on the first row toggles sound, then down and fire toggles vibration.
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(SOFT_BACK);
		assertEquals(!sound, audio.isSoundEnabled());
		assertEquals(!vibration, audio.isVibrationEnabled());
		game().saveLifeState();
		ByteArray record = RecordStorage.load("LIFEO");
		// The first byte must be language 0. Each flag byte is 1 when that setting is now on:
		// sound first on, now off, gives 0.
		assertArrayEquals(new byte[] {0, (byte) (sound ? 0 : 1), (byte) (vibration ? 0 : 1)}, java.util.Arrays.copyOf(record.data, 3));
		audio.setSoundEnabled(sound);
		audio.setVibrationEnabled(vibration);
		// Sound, vibration and language are changed before loading, so each check proves the value
		// came from LIFEO; the last two lines put the settings back.
		game().setLanguage(3);
		assertTrue(game().loadLifeState());
		assertEquals(0, game().language);
		assertEquals(!sound, audio.isSoundEnabled());
		assertEquals(!vibration, audio.isVibrationEnabled());
		audio.setSoundEnabled(sound);
		audio.setVibrationEnabled(vibration);
	}

	@Test
	public void quitNoStaysYesSavesAndEndsTheMidlet() throws Exception {
		choose(8);
		assertTrue(top() instanceof MenuScreen);
		// Back on the confirm returns to the menu, and back on the menu opens the same confirm.
		press(SOFT_BACK);
		assertTrue(top() instanceof MainMenu);
		press(SOFT_BACK);
		assertTrue(top() instanceof MenuScreen);
		// The record is deleted first, so its presence after yes shows quitting wrote it.
		RecordStorage.delete("LIFEO");
		press(FIRE);
		waitFor(() -> (Boolean) get(FGApp.midlet, "destroyed"), 5000);
		assertEquals(false, get(game(), "running"));
		assertTrue(RecordStorage.exists("LIFEO"));
	}
}
