/*
 * MIDlet entry point: the first startApp builds the game, shows its LCDUI canvas and starts the
 * loop. Pause and destroy forward to the game's hooks, and the constructor publishes the instance
 * for getFlag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class FGApp extends MIDlet {
	static FGApp midlet;
	Display display;
	private GameCanvas game;

	public FGApp() {
		midlet = this;
	}

	protected void startApp() {
		if (game == null) {
			display = Display.getDisplay(this);
			game = new GameCanvas();
			display.setCurrent(BaseCanvas.getCanvas());
			game.start();
		}
	}

	protected void pauseApp() {
		game.pause();
	}

	protected void destroyApp(boolean unconditional) {
		game.stop();
		game.onShutdown();
	}
}
