// face-down career cards to pick from; OK writes lastIconId = currentIndex and pops
final class CarouselMenu extends CareerScreen
{
	private Sprite back;

	final void init(int count, Sprite cardBack, int unused, CompactString prompt)
	{
		setup(-1);
		pageCount = count;
		back = cardBack;
		title = new Label();
		title.setText(prompt);
		title.layout(layout, 7 * GameCanvas.instance.getScreenWidth() / 8);
	}

	final void drawItem(Painter p, int index, int x, int y)
	{
		back.draw(p, x + (cardWidth - back.getWidth()) / 2, y + (cardHeight - back.getHeight()) / 2);
	}
}
