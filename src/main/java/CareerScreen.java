// College (page 0) or Career (page 1); OK writes lastIconId = currentIndex and pops
class CareerScreen extends CardBase
{
	static void loadImages(ImageLoader loader)
	{
		loader.register("cardback.png");
	}

	final void enter()
	{
		setup(-1);
		// drawItem shows text id 33 + index, so its two pages show ids 33 and 34.
		pageCount = 2;
		title = new Label();
		title.setText(Resources.getText(35, null));
		title.layout(layout, 7 * GameCanvas.instance.getScreenWidth() / 8);
	}

	void drawItem(Painter p, int index, int x, int y)
	{
		// The alignment is set to 2 only for this draw and then set back to 0, because the title
		// shares layout.
		layout.alignment = 2;
		layout.draw(p, Resources.getText(33 + index, null), x + cardWidth / 2, y + (cardHeight - layout.spacing) / 2);
		layout.alignment = 0;
	}

	public final void onUpdate()
	{
		GameCanvas.instance.setOkIcon(0);
		GameCanvas.instance.setBackVisible(false);
	}

	public final void onKeyDown(int key)
	{
		GameCanvas gc = GameCanvas.instance;
		// The base class handles the key before the check, so currentIndex is read after it.
		super.onKeyDown(key);
		// Any of the three confirm inputs stores the chosen index and leaves the screen.
		if(gc.isOkSelected(key) || key == gc.okKey || key == 53)
		{
			gc.lastIconId = currentIndex;
			gc.sceneManager.popMode();
		}
	}
}
