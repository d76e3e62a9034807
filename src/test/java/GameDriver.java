import java.lang.reflect.Method;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless mode (once per test JVM) and presses keys on its canvas. */
abstract class GameDriver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_OK = -6, SOFT_BACK = -7;
	/**
	 * Set before the launch, so a second call never starts a second emulator, even if the first
	 * launch threw.
	 */
	private static boolean started;

	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			// Must be set before any AWT class loads, or AWT does not run headless.
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", "life.jad", "FGApp"});
		}
		// Runs on every call, so a test that starts while the canvas is still being built also
		// waits for it.
		waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.sceneManager != null, 20000);
	}

	static GameCanvas game() {
		return GameCanvas.instance;
	}

	static Screen top() {
		return game().sceneManager.currentMode();
	}

	/** Presses and releases a raw device key, as the emulator's keypad sends it; waits a few frames. */
	static void press(int code) throws Exception {
		Object canvas = BaseCanvas.getCanvas();
		call(canvas, "keyPressed", code);
		// Each press takes about 180 ms: 60 ms held down, then 120 ms for the game to react.
		Thread.sleep(60);
		call(canvas, "keyReleased", code);
		Thread.sleep(120);
	}

	static void press(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(code);
		}
	}

	private static void call(Object canvas, String name, int code) throws Exception {
		// Only finds methods the canvas's own class declares; setAccessible reaches them even when
		// they are not public.
		Method m = canvas.getClass().getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		m.invoke(canvas, code);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; top screen: " + (GameCanvas.instance == null ? null : top()));
			}
			Thread.sleep(50);
		}
	}

	/** From the start: past the splash and the first run's options, to the main menu. */
	static MainMenu toMainMenu() throws Exception {
		start();
		long end = System.currentTimeMillis() + 30000;
		while (!(top() instanceof MainMenu)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("main menu not reached; top screen: " + top());
			}
			// The first run's options are left with the back soft key; other screens, such as the
			// splash, are only waited out.
			if (top() instanceof SubMenuScreen) {
				press(SOFT_BACK);
			}
			Thread.sleep(200);
		}
		return (MainMenu) top();
	}
}
