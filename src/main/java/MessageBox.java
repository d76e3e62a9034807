/**
 * Lays out and paints a scrolling text panel: an optional centred caption, a body drawn from a
 * scroll offset, and an optional icon drawn as up and down arrows below it. setStyle works out how
 * many body lines fit and the largest scroll offset, so setText and setup rerun it whenever text
 * changes. Bounds of -1 mean origin 0 and the full canvas size.
 */
final class MessageBox
{

	private int padding;
	private int scrollOffset;
	private int maxScroll;
	private MutableString primaryText;
	private MutableString secondaryText;
	private BitmapFont font;
	private Sprite icon;
	private int backgroundColor;
	/**
	 * How many whole body lines fit in the text area, as computed by setStyle.
	 */
	private int lineHeight;
	
	private int left;		// default = -1;
	private int top;		// default = -1;
	private int boxWidth;	// default = -1;
	private int boxHeight;	// default = -1;

	public MessageBox() {
		primaryText = new MutableString();
		secondaryText = new MutableString();
		setBounds(-1, -1, -1, -1);
	}

	public final void setBounds(int x, int y, int w, int h){
			left = x;
			top = y;
			boxWidth = w;
			boxHeight = h;
			return;
	}

	public final int getX(){
			return left;
	}

	public final int getY(){
			return top;
	}

	public final int getWidth(){
			return boxWidth;
	}

	public final int getHeight(){
			return boxHeight;
	}

	/**
	 * setStyle runs before the caption is stored, so the later setText reruns it with the new
	 * caption counted. A null caption becomes empty text, which drops the caption row. The last
	 * argument becomes the background colour.
	 */
	public final void setup(BitmapFont f, Sprite image, CompactString model, CompactString show , int caption){
		setStyle(f,image,caption);
				CompactString show1 = show;
				MessageBox self = this;
				if ( show1 == null ) {
							self.secondaryText.setText("");
							self.secondaryText.toBuffer();
				}
				else
					 self.secondaryText.setBuffer(show1);
                setText(model);
                padding = 0;
                return;
	}

	public final void setStyle(BitmapFont font, Sprite icon, int backgroundColor){
		
		this.font = font;
		this.icon = icon;
		this.backgroundColor = backgroundColor;
		scrollOffset = 0;
		// With a 320-pixel canvas, font height 10, spacing 2, a caption and an 8-pixel icon, the
		// text height is 288 and 24 lines fit. 30 wrapped lines then give maxScroll 6.
		lineHeight = getTextHeight() / (this.font.spacing + this.font.height);
		maxScroll = this.font.lineCount(primaryText.getBuffer(), getTextAreaWidth()) - lineHeight;
		if( maxScroll < 0)
			maxScroll = 0;                    
		return;
	}

	public final void setText(CompactString model){

		primaryText.setBuffer(model);
        setStyle(font, icon, backgroundColor);
            return;
   }

	public final void resetScroll(int i1){
		
		scrollOffset = i1;
		
		return;
	}

	/**
	 * Moves one visible page less a line, so one line stays on screen, clamped to maxScroll.
	 */
	public final void scrollDown(){
		
		scrollOffset += lineHeight - 1;
		if ( scrollOffset > maxScroll)
				scrollOffset = maxScroll;
		return;
	}

	public final void scrollUp(){
		
		scrollOffset -= lineHeight - 1;
		if ( scrollOffset < 0)
			scrollOffset = 0;
		return;
	}

	/**
	 * Uses the full canvas width unless a box width is set, less 4 for the 2-pixel margin on each
	 * side of the body in draw.
	 */
	private int getTextAreaWidth(){
		int width = BaseCanvas.getCanvas().getWidth();
		if ( boxWidth != -1) {
				width = boxWidth;
			}

		width -= 4;
		return width;
	}

	/**
	 * Height left for the body after the caption rows and the icon plus 2. The caption rows take
	 * two font heights and spacing, or one height when there is no caption.
	 */
	private int getTextHeight(){
			int height = BaseCanvas.getCanvas().getHeight();
			if ( boxHeight != -1) height = boxHeight;
			
			boolean hasIcon = icon != null;
			int i = 0;
			i += font.height + font.spacing + font.height;
			if ( secondaryText.length() == 0)
				i = font.height;
			
			int i1 = 0;
			if ( hasIcon ) {
				i1 = icon.getHeight();
				i1 += 2;
			}
			 height -= i1;
			 height -= i;
			 return height;
	}

	public final void draw(Painter painter){
		boolean hasIcon = icon != null;
		int x = (left == -1) ? 0 : left;
		int y = (top == -1) ? 0 : top;
		int textWidth = getTextAreaWidth();
		int textHeight = getTextHeight();
		int width = BaseCanvas.getCanvas().getWidth();
		int height = BaseCanvas.getCanvas().getHeight();
		
		if (boxWidth != -1) {
			width = boxWidth;
		}
		if (boxHeight != -1) {
			height = boxHeight;
		}
		// A background colour of 0xff00ff leaves the area unfilled.
		if (backgroundColor != 0xff00ff) {
			painter.setColor(backgroundColor);
			painter.fillRect(x, y, width, height);
		}
		int captionY = y + font.height;
		int textY = captionY + font.spacing + font.height;
		if (secondaryText.length() == 0)
		{
			textY = captionY;
		}
		int iconHeight = 0;
		if (hasIcon) {
			iconHeight = icon.getHeight();
			if (icon.getHeight() > iconHeight)
				iconHeight = icon.getHeight();
			iconHeight += 2;
		}
		if (secondaryText.length() != 0) {
			// The caption is centred on the text area. Alignment is reset to 0 afterwards because
			// it is a field on the font.
			font.alignment = 2;
			font.draw(painter, secondaryText.getBuffer(), x + (textWidth / 2), captionY);
			font.alignment = 0;
		}

		font.alignment = 0;
		font.drawRange(painter, primaryText.getBuffer(), x + 2, textY, textWidth, textHeight, scrollOffset);
		font.alignment = 0;
		int arrowTop = textY + getTextHeight();
		// scroll arrows below the text
		if (hasIcon) {
			int arrowY = arrowTop + ((iconHeight - icon.getHeight()) / 2);
			int arrowX = x + (width / 2);
			boolean canScrollUp = false;
			boolean canScrollDown = false;
			int arrowWidth = icon.getWidth();
			icon.getHeight();
			if (scrollOffset > 0)
				canScrollUp = true;
			if (scrollOffset < maxScroll)
				canScrollDown = true;

			int total;
			if (canScrollDown && canScrollUp)
				total = arrowWidth << 1;
			else if (canScrollDown)
				total = arrowWidth;
			else if (canScrollUp)
				total = arrowWidth;
			else
				total = 0;
			
			// The arrows are centred as a group: two icons wide when both directions can scroll,
			// one otherwise. Up is the flipped icon, drawn on the left.
			arrowX = arrowX - (total / 2);
			if (canScrollUp) {
				icon.drawFlippedV(painter, arrowX, arrowY);
				arrowX += icon.getWidth();
			}
			if (canScrollDown) {
				icon.draw(painter, arrowX, arrowY);
			}
		}
	}

}//:MessageBox
