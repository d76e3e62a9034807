/*
 * Wraps an LCDUI Canvas and runs a game loop on its own thread, and subclasses supply the hooks.
 * Key events arrive on the UI thread. They are mapped and queued under this object's lock, and
 * each frame the loop thread drains them into keyPressed and keyReleased, then calls update and a
 * synchronous repaint that reaches render. The constructor makes this the single static instance
 * that getInstance and getCanvas return, and start must then be called to launch the loop. paint
 * draws nothing until initialize has returned.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

abstract class BaseCanvas implements Runnable {
	/**
	 * Set by each constructor, so getCanvas fails with a null dereference before any subclass is
	 * built.
	 */
	private static BaseCanvas current;
	int okKey = -5;
	int backKey = -8;
	int leftSoftKey = -6;
	int rightSoftKey = -7;
	boolean textCheat; // cheat flags, never set
	boolean wheelCheat;
	private ObjectList timers = new ObjectList();
	private Random random = new Random();
	private Painter painter = new Painter();
	/**
	 * Buffers up to 32 events between frames, each stored as the key code shifted left one bit
	 * with bit 0 set for a press; events beyond that in one frame are dropped.
	 */
	private int[] keyQueue = new int[32];
	private int keyCount;
	private int frameTime;
	private boolean running;
	private boolean initialized;
	private final Canvas canvas = new Canvas() {
		protected void paint(Graphics g) {
			if (initialized) {
				painter.setGraphics(g);
				render(painter);
			}
		}
		protected void keyPressed(int k) {
			queueKey(k, 1);
		}
		protected void keyReleased(int k) {
			queueKey(k, 0);
		}
		protected void hideNotify() {
			// Runs the pause hook on the UI thread, not on the loop thread.
			pause();
		}
	};

	BaseCanvas() {
		current = this;
		canvas.setFullScreenMode(true);
	}

	abstract void initialize();
	abstract void keyPressed(int key);
	abstract void keyReleased(int key);
	abstract void update();
	abstract void render(Painter painter);
	abstract void pause();
	abstract void onShutdown();

	static BaseCanvas getInstance() {
		return current;
	}

	static Canvas getCanvas() {
		return current.canvas;
	}

	static void log(String s) {
		System.out.println(s);
	}

	static void showError(String s) {
		System.out.println("ERROR: " + s);
	}

	final void start() {
		running = true;
		new Thread(this).start();
	}

	final void stop() {
		running = false;
	}

	private synchronized void queueKey(int k, int down) {
		// arrows become game actions; fire, soft keys, digits, '*', '#' stay raw
		switch (k) {
		// Example: an up arrow (-1) pressed is stored as 1 << 1 | 1 = 3, and released as 2.
		case -1: k = 1; break;
		case -2: k = 6; break;
		case -3: k = 2; break;
		case -4: k = 5; break;
		}
		if (keyCount < keyQueue.length) {
			keyQueue[keyCount++] = k << 1 | down;
		}
	}

	private void dispatchKeys() {
		int[] keys;
		int n;
		// Copying and resetting under the lock means events arriving during dispatch go to the
		// next frame, and the handlers run without holding the lock.
		synchronized (this) {
			keys = new int[keyCount];
			System.arraycopy(keyQueue, 0, keys, 0, n = keyCount);
			keyCount = 0;
		}
		for (int i = 0; i < n; i++) {
			if ((keys[i] & 1) != 0) {
				keyPressed(keys[i] >> 1);
			} else {
				keyReleased(keys[i] >> 1);
			}
		}
	}

	public void run() {
		initialize();
		// Set only after initialize returns, so paint never renders half-built state.
		initialized = true;
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// Milliseconds since the previous frame began; the first frame measures near zero
			// because last is taken after initialize.
			frameTime = (int)(now - last);
			last = now;
			dispatchKeys();
			update();
			canvas.repaint();
			canvas.serviceRepaints();
			// Aims at a 40 ms frame. A 32 ms frame sleeps 8 ms; a 50 ms frame gives -10 and still
			// sleeps the 5 ms floor.
			long wait = 40 - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait < 5 ? 5 : wait);
			} catch (InterruptedException e) {
			}
		}
	}

	final ObjectList getTimers() {
		return timers;
	}

	final int nextRandom() {
		// The unsigned shift clears the sign bit, so the result is non-negative and callers can
		// use % n directly, e.g. 1 + nextRandom() % 10 gives 1..10.
		return random.nextInt() >>> 1;
	}

	final int getFrameTime() {
		return frameTime;
	}

	final String getFlag(String name) {
		// Reads a JAD or manifest attribute through the MIDlet stored by FGApp; null when the
		// attribute is absent.
		return FGApp.midlet.getAppProperty(name);
	}

	final MutableString getSku() {
		String sku = getFlag("SKU");
		return sku == null ? null : new MutableString(sku);
	}

	final int getScreenWidth() {
		return canvas.getWidth();
	}

	final int getScreenHeight() {
		return canvas.getHeight();
	}
}
