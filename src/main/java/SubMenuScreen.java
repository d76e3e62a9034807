/**
 * Options screen with sound, vibration and language rows. OK, fire, '5' and the right keys toggle
 * a switch, or step the language forward one; left or '4' steps it back. Every toggle writes both
 * switches to the audio settings.
 */
final class SubMenuScreen extends Backdrop
{
	SubMenuScreen(boolean unused)
	{
	}

	public final void onEnter()
	{
		GameCanvas gc = GameCanvas.instance;
		gc.setOkIcon(0);
		gc.setBackIcon(2);
		label = ButtonFactory.createButton(10);
		// Text 44 + language shows the current language, and 3 rows are laid out.
		layout(new int[] {40, 42, 44 + gc.language, 41, 43, 44, 45, 46, 47, 48}, 3);
		entries[0].addItem(Resources.getText(41, null));
		entries[1].addItem(Resources.getText(43, null));
		entries[0].selected = gc.getAudio().isSoundEnabled() ? 0 : 1;
		entries[1].selected = gc.getAudio().isVibrationEnabled() ? 0 : 1;
	}

	public final void onKeyDown(int key)
	{
		GameCanvas gc = GameCanvas.instance;
		if(gc.isBackSelected(key))
		{
			gc.sceneManager.popMode();
			return;
		}
		super.onKeyDown(key);
		// Adding 4 modulo 5 steps back one: language 0 becomes 4.
		int step = key == 2 || key == 52 ? 4 : key == 5 || key == 54 || key == 53 || key == gc.okKey || gc.isOkSelected(key) ? 1 : 0;
		if(step == 0)
			return;
		if(selected == 2)
		{
			gc.setLanguage((gc.language + step) % 5);
			// The screen is rebuilt so its texts use the new language, then the highlight is moved
			// back to the language row.
			onEnter();
			entries[0].pressed = false;
			entries[selected = 2].pressed = true;
			return;
		}
		// Entry 0 means on and 1 means off.
		entries[selected].selected ^= 1;
		gc.getAudio().setSoundEnabled(entries[0].selected == 0);
		gc.getAudio().setVibrationEnabled(entries[1].selected == 0);
	}
}
