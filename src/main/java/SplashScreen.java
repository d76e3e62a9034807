// splash for two seconds (any key skips); on the first run the options (language) come first
final class SplashScreen extends Backdrop
{
	private CountdownTimer timer = new CountdownTimer();
	private boolean asked;

	public final void onEnter()
	{
		setup(true);
		timer.start(2000);
	}

	public final void onUpdate()
	{
		GameCanvas.instance.setOkVisible(false);
		GameCanvas.instance.setBackVisible(false);
	}

	public final void onShow()
	{
		if(!timer.isExpired())
			return;
		// The options screen is pushed at most once, and only if no "LIFEO" record exists. When it
		// is popped, onShow runs again and reaches the main menu.
		if(!asked && !RecordStorage.exists("LIFEO"))
		{
			asked = true;
			SubMenuScreen options = new SubMenuScreen(false);
			options.onEnter();
			GameCanvas.instance.sceneManager.pushMode(options);
			return;
		}
		MainMenu menu = new MainMenu();
		menu.onEnter();
		GameCanvas.instance.sceneManager.replaceMode(menu);
	}

	public final void onKeyDown(int key)
	{
		// Expiring the timer at once lets the next onShow move on.
		timer.start(0);
	}
}
