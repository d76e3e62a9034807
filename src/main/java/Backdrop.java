/**
 * Draws a menu screen: a gradient background with a splash image along the bottom (or a flat
 * fill), an optional label, a vertical stack of centered SlotButtons and, while no button is
 * visible, a title logo. layout sizes and positions the buttons, setup creates any missing ones
 * and marks the first as pressed, and onKeyDown moves the pressed mark among visible buttons. The
 * static drawing helpers are also called by other screens; drawFrame reads the shared static
 * backgroundColor, which setup rewrites.
 */
public class Backdrop extends Screen
{
	static int backgroundColor = 0xf8fcfc;
	
	Sprite splashImage;
	
	int selected;
	SlotButton entries[];
	int count;
	MutableString label;
	
	/**
	 * Picks the splash image and background color, then fills any null slot among the first count
	 * entries with a new button. The color branch always loads an image; otherwise an image is
	 * loaded only when the canvas reports hasNiceBg, and backgroundColor is left unchanged when it
	 * does not.
	 */
	void setup(boolean color)
	{
		ImageLoader cache = GameCanvas.instance.imageCache;
		
		if(color) {
			splashImage = cache.getImage("splash_b.png");
			backgroundColor = 0xebf8f8;
			
		} else {
			if(GameCanvas.instance.hasNiceBg) {
				splashImage = cache.getImage("splash_b2.png");
				backgroundColor = 0xf8fcfc;
			}
			else
			{
				splashImage = null;
			}
		}
		
		for(int i = 0; i < count; i++)
			if(entries[i] == null)
				entries[i] = new SlotButton();
		
		// Selection restarts at the first entry, so a non-null entries array must hold at least
		// one element.
		selected = 0;
		if(entries != null)
			entries[0].pressed = true;
	}
	
	public void onEnter()
	{
		setup(false);
	}
	
	// n centered buttons labelled ids[0..n-1], as wide as the widest of all ids
	final void layout(int[] ids, int n)
	{
		BitmapFont font = GameCanvas.instance.smallFont;
		int w = 0;
		for(int i = 0; i < ids.length; i++)
			w = Math.max(w, font.measure(Resources.getText(ids[i], null)));
		// The widest label is padded by three ascents, and it is measured over all of ids even
		// when n is smaller.
		w += font.ascent * 3;
		// count is set before setup runs, so setup creates exactly n buttons.
		entries = new SlotButton[count = n];
		setup(false);
		for(int i = 0; i < n; i++)
		{
			entries[i].setItem(ids[i], w);
			int h = entries[i].offImage.getHeight();
			// The buttons form one stack centered vertically; for example, screen height 320, h 40
			// and n 3 put them at y 100, 140 and 180.
			entries[i].setPosition((GameCanvas.instance.getScreenWidth() - w) / 2, (GameCanvas.instance.getScreenHeight() - h * n) / 2 + h * i);
		}
		entries[0].pressed = true;
	}
	
	static void drawFrame(Painter p, Sprite splashImage2)
	{
		drawTopBar(p, splashImage2, backgroundColor);
		drawLogo(p);
	}

	/**
	 * Draws text horizontally centered, wrapped at maxWidth, and returns the y just below it. Text
	 * wider than maxWidth is placed on a maxWidth-wide box with alignment 2, and alignment is
	 * reset to 0 before returning because the font object is shared.
	 */
	static int drawCentered(Painter painter, BitmapFont font, int maxWidth, CompactString text, int y, int reserved)
	{
		int stringWidth = font.measure( text );
	    font.textHeight( text , stringWidth );
	    int sw = GameCanvas.instance.getScreenWidth();

	    if(stringWidth > maxWidth)
	    {
	        stringWidth = maxWidth;
	        font.alignment = 2;
	    }

	    font.drawWrapped(painter, text, (sw - stringWidth) / 2, y, maxWidth);

	    int endY = y + font.textHeight(text, maxWidth);
	    font.alignment = 0;
	    return endY;
	}
	
	public static void drawGradient(Painter painter, int color1, int color2, int x1,int y1, int height, int width, boolean direction)
	{
		// Offsets of each channel at the far end, added step by step to color1
		int rm = ((color2 >> 16) % 256) - 128;
		int gm = ((color2 >> 8) % 256) - 176;
		int bm = (color2 % 256) - 255;
		
		int i;
		// Paints strips two pixels tall at y = i, moving from color1 by the fraction i / width of
		// each offset; with width 100 the strip at i 50 gets half of each offset. An odd width
		// leaves one last row, filled with the final strip color.
		for(i = 0; i < width; i += 2)
		{
			painter.setColor(color1 + ((i * rm / width) << 16) +
					 		((i * gm / width) << 8) +
					 		  i * bm / width);
			painter.fillRect(0, i, height, 2);
		}
		if(width % 2 == 1)
			painter.fillRect(0, i, height, 1);
	}
	
	static void drawTopBar(Painter painter, Sprite s, int color)
	{	
		int sw = GameCanvas.instance.getScreenWidth();
		int sh = GameCanvas.instance.getScreenHeight();
		// Without an image the whole screen is filled with a plain color
		if(s != null)
		{
			// The gradient covers only the area above the image, which is then drawn flush with
			// the bottom edge.
			drawGradient(painter,0x80B0FF, color, 0,0, sw, sh - s.getHeight(), false);
			s.draw(painter, 0, sh - s.getHeight());
			return;
		}
		
		painter.setColor(Painter.rgb(204, 226, 248));
		painter.fillRect(0, 0, sw, sh);
	}
	
	@Override
	public void onPaint(Painter gui)
	{
		int sw = GameCanvas.instance.getScreenWidth();
		BitmapFont font;
		drawTopBar(gui, splashImage, backgroundColor);
		
		// Draw the label centered at the top
		if(label != null)
		{
			font = GameCanvas.instance.smallFont;
			font.draw(gui, label.getBuffer(), (sw - font.measure(label.getBuffer())) / 2, 8);
		}
		
		boolean needTitle = true;
		
		// The logo is only drawn while no entry is visible.
		if(entries != null)
		{
			for(int i = 0; i < count; i++)
			{
				entries[i].paint(gui);
				if(entries[i].visible)
					needTitle = false;
			}
		}
		
		if(needTitle)
			drawLogo(gui);
	}
	
	private static void drawLogo(Painter gui) {
		Sprite p = GameCanvas.instance.splashTitle;
		if(p != null) {
			int sw = GameCanvas.instance.getScreenWidth();
			int sh = GameCanvas.instance.getScreenHeight();
			p.drawAnchored(gui, sw / 2, sh / 8, 17);
		}
	}
	
	@Override
	public void onKeyDown(int key)
	{
		// There is nothing to move while no buttons exist.
		if(entries == null)
			return;
		
		switch(key)
		{
			case 1:
			case 50:
				// Moving up wraps from the first entry to the last and keeps stepping past
				// invisible entries; at least one entry must be visible, since the loop stops only
				// on a visible one.
				entries[selected].pressed = false;
				
				selected--;
				if(selected < 0)
					selected = count - 1;
				while(!entries[selected].visible)
				{
					selected--;
					if(selected < 0)
						selected = count - 1;
				}
				
				entries[selected].pressed = true;
				break;
			case 6:
			case 56:
				// Moving down mirrors this, wrapping from the last entry to the first.
				entries[selected].pressed = false;
				
				selected++;
				if(selected >= count)
					selected = 0;
				while(!entries[selected].visible)
				{
					selected++;
					if(selected >= count)
						selected = 0;
				}
				
				entries[selected].pressed = true;
				break;
		}
	}
}
