/**
 * Shows a five-page screen that the player cycles with key codes 2/52 and 5/54; each page is
 * either painted by its CardBase view or drawn here from labels, title, caption, hint and stats.
 * Page 2 holds a submenu: OK opens it when a view exists, after which the view gets the direction
 * keys and Back closes it. Page 4 draws a stats panel with a money line, and page 3 with hasFooter
 * draws a hint and a spinner from choicePanel. Back outside the submenu pops the mode.
 */
public final class PageScreen extends Screen
{
	boolean hasFooter;
	boolean page2Enabled;
	int yOffset;
	GameHud choicePanel;
	MutableString caption;
	MutableString title;
	Sprite icon;
	Sprite background;
	int pageIndex;
	boolean inSubmenu;
	CardBase views[];
	// Labels in the top bar of the screen
	Label labels[];
	Label hint;
	GameState stats;
	
	public PageScreen()
	{
		// All three arrays are sized for the five pages; views start null, and a null view makes
		// onPaint draw the page itself.
		views = new CardBase[5];
		labels = new Label[5];
		hint = new Label();
	}
	
	public final void onPaint(Painter painter)
	{
		int x = GameCanvas.instance.getScreenWidth();
		MutableString temp = new MutableString();
		MutableString temp2 = new MutableString();
		BitmapFont font = GameCanvas.instance.smallFont;
		// y tracks the next free row, starting 12 pixels down and growing past each drawn label.
		int y = 12;
		
		if(views[pageIndex] == null)
		{
			// Without a view the screen draws its own background; page 3 with a footer shows the
			// hint and a spinner below it in place of the page label.
			if(pageIndex == 3 && hasFooter)
			{
				Backdrop.drawTopBar(painter, background, 0xf8fcfc);
				
				// Switch Font
				font = GameCanvas.instance.getTextFont();
				font.alignment = 2;
				
				// Draw Hint
				font.drawRuns(painter, hint, x / 2, font.spacing);
				font.alignment = 0;
				
				//Draw Options
				choicePanel.showSpinAt(yOffset + 1, x / 2, (font.spacing << 1) + hint.height);
				choicePanel.paintSpin(painter);
			}
			else
			{
				// Draw top bar
				Backdrop.drawTopBar(painter, background, 0xf8fcfc);
				
				// Draw Labels
				font.alignment = 2;
				font.drawRuns(painter, labels[pageIndex], x / 2, y);
				font.alignment = 0;
				
				y += labels[pageIndex].height;
			}
		}
		
		// Draw Page-Specific contents
		if(pageIndex == 4)
		{
			// The panel is the stats height plus 8 pixels of padding, inset symmetrically: borderX
			// is 4 pixels left of the portrait, so a screen width of 240 and portrait x of 20 give
			// borderX 16 and a panel 208 wide.
			int h = stats.getHeight() + 8;
			int borderX = choicePanel.getPortraitX() - 4;
			int w = x - (borderX << 1);
			int borderY = y + (font.spacing << 1);
			
			// Draw a tinted rectangle to put the stats on
			painter.setColor(Painter.rgb(255, 255, 205));
			painter.fillRect(borderX, borderY, w, h);
			
			// Draw a black line under the rectangle
			painter.setColor(0);
			painter.drawLine(borderX, borderY + h, borderX + w, borderY + h);
			
			font = GameCanvas.instance.smallFont;
			choicePanel.drawPlayer(painter, borderX + 4, borderY + 4, stats, true);
			
			// Gold draw start position, after the rectangle and a 8px space
			int yLoc = borderY + h + 8;
			
			CompactString gold = Resources.getText(144, null);
			
			// The amount shown is 20000 per tile; for example, 3 tiles give 60000.
			GameHud.formatMoney(20000 * stats.tileCount, temp);
			
			// Put the text and the amount on the same line
			temp2.setBuffer(gold);
			temp2.appendText(" ");
			temp2.append2(temp);
			
			font.draw(painter, temp2.getBuffer(), borderX, yLoc);
		}
		else if(views[pageIndex] != null)
		{
			if(pageIndex == 2)
			{
				// Inside the submenu the view paints the whole page; otherwise the caption is
				// wrapped to three quarters of the screen width and centered by its widest line.
				if(inSubmenu)
				{
					views[pageIndex].onPaint(painter);
				}
				else
				{
					Backdrop.drawTopBar(painter, background, 0xf8fcfc);
					
					// Draw the label centered under the top bar
					font.alignment = 2;
					font.drawRuns(painter, labels[pageIndex], x / 2, y);
					font.alignment = 0;
					
					y += labels[pageIndex].height;
					
					font = GameCanvas.instance.getTextFont();
					
					int fontWidth = x * 3 / 4;
					int width = font.maxLineWidth(caption.getBuffer(), fontWidth);
					
					int start = (x - width) / 2;
					font.alignment = 2;
					font.drawWrapped(painter, caption.getBuffer(), start, y, width);
					font.alignment = 0;
				}
			}
			else
			{
				// Only page 0 gets the shared background before its view paints.
				if(pageIndex == 0)
					Backdrop.drawTopBar(painter, background, 0xf8fcfc);
				
				views[pageIndex].onPaint(painter);
			}
		}
		else if(!(pageIndex == 3 && hasFooter))
		{
			// Switch font
			font = GameCanvas.instance.getTextFont();
			// Draw the title centered below the label
			int titleY = y + (GameCanvas.instance.smallFont.spacing << 1);
			font.alignment = 2;
			font.draw(painter, title.getBuffer(), x / 2, titleY);
			font.alignment = 0;
		}
		
		// Draw Icons
		if((pageIndex == 2 && inSubmenu) == false)
		{
			icon.drawRegionAt(painter, 1, 1, 0, 0, icon.getWidth(), icon.getHeight(), 5);
			icon.drawRegionAt(painter, x - icon.getWidth() - 1, 1, 0, 0, icon.getWidth(), icon.getHeight(), 6);
		}
	}

	public final void onShow()
	{
		GameCanvas.instance.setOkIcon(0);
		GameCanvas.instance.setBackIcon(2);
		
		// OK is shown only where it acts, on page 2 outside the submenu, matching onKeyDown.
		if(pageIndex == 2 && inSubmenu == false)
			GameCanvas.instance.setOkVisible(true);
		else
			GameCanvas.instance.setOkVisible(false);
		
		GameCanvas.instance.setBackVisible(true);
	}

	public final void onUpdate()
	{
	}

	public final void onHide()
	{
		GameCanvas.instance.setBackVisible(false);
	}

	public final void onKeyDown(int code)
	{
		// Remap OK to fire
		if(GameCanvas.instance.isOkSelected(code))
			code = 53;
		
		// While the submenu is open, it takes the keys
		if(pageIndex == 2)
		{
			if(inSubmenu)
			{
				if(GameCanvas.instance.isBackSelected(code))
				{
					inSubmenu = false;
					return;
				}
				
				// Only the four direction codes reach the submenu view; other keys are dropped, so
				// they cannot change pages.
				if(code == 2 || code == 5 || code == 52 || code == 54)
					views[2].onKeyDown(code);
				return;
			}
			else
			{
				if(code == GameCanvas.instance.okKey || code == 53)
				{
					// OK with no view consumes the key and leaves the page as it is.
					if(views[2] != null)
						inSubmenu = true;
					return;
				}
			}
		}
		
		if(GameCanvas.instance.isBackSelected(code))
		{
			GameCanvas.instance.sceneManager.popMode();
			return;
		}
		
		if(code == 2 || code == 52)
		{
			// Paging wraps 4 to 0 and skips page 2 when page2Enabled is false; for example, going
			// forward from page 1 lands on 3, and going back from 3 lands on 1.
			pageIndex++;
			if(pageIndex >= 5)
				pageIndex = 0;
			
			if(pageIndex == 2 && page2Enabled == false)
			{
				pageIndex++;
			}
		}
		else if(code == 5 || code == 54)
		{
			pageIndex--;
			if(pageIndex < 0)
				pageIndex = 5 - 1;
			
			if(pageIndex == 2 && page2Enabled == false)
			{
				pageIndex--;
			}
		}
	}
}
