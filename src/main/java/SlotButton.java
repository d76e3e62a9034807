/** Button used for use in menus.
 * Includes image and text drawing.
 */
public final class SlotButton
{
    /** Labels that can be shown */
    private CompactString[] slots = new CompactString[4];

    /** Off image used in drawing */
    Sprite offImage;

    /** On image used in drawing */
    private Sprite onImage;

    /** Width of button */
    int width;

    /** X position of button */
    private int x;

    /** Y position of button */
    private int y;

    /** Flag to indicate if the button is currently selected */
    boolean pressed;

    /** Set once a further label has been added */
    boolean hasItem;

    /** Flag to indicate if button is currently shown */
    boolean visible;

    /** Index of the selected item. */
    int selected;

    /** Count of possible labels to display. */
    int count;

    /** Font used for drawing */
    private BitmapFont font;

    final void setItem(int id, int width)
    {
        CompactString s = Resources.getText(id, null);
        setup(s, width, null);
    }

    final void setup(CompactString text, int width, BitmapFont font)
    {
        if (font == null)
            this.font = GameCanvas.instance.smallFont;
        else
            this.font = font;

        this.width = width;
        slots[0] = text;

        ImageLoader cache = GameCanvas.instance.imageCache;
        offImage = cache.getImage("button_off.png");
        onImage = cache.getImage("button_on.png");

        setPosition(0, 0);
        pressed = false;
        hasItem = false;
        visible = true;
        selected = 0;
        count = 1;
    }

    final void paint(Painter g)
    {
        if (!visible)
            return;

        int size = offImage.getWidth()/3;
        int rem = width-size*2;
        if (rem < 0)
            rem = 4;

        final Sprite image = pressed ? onImage : offImage;

        final int height = image.getHeight();
        // Left side
        image.drawRegion2(g, x, y, 0, 0, size, height);

        // Tile the middle region, skipping tiles outside the clip area
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipRight = clipX + g.getClipWidth();
            int clipBottom = clipY + g.getClipHeight();

            int tileW = image.getWidth()/3;
            int tileH = image.getHeight();

            int cellX = x + size;
            for (int left = rem; left > 0; )
            {
                int w = Math.min(tileW, left);
                if (cellX + tileW > clipX && cellX <= clipRight)
                {
                    int cellY = y;
                    for (int down = height; down > 0; )
                    {
                        int h = Math.min(tileH, down);
                        if (cellY + tileH > clipY && cellY <= clipBottom)
                            image.drawRegion2(g, cellX, cellY, size, 0, w, h);
                        cellY += h;
                        down -= h;
                    }
                }
                cellX += w;
                left -= w;
            }
        }

        // Tile the right side.
        image.drawRegion2(g, x + size+rem, y, size * 2, 0, size, image.getHeight());

        int textWidth = font.measure(slots[selected]);
        int lineHeight = font.spacing;
        int tx = x + (width-textWidth)/2;
        if (tx < 0)
            tx = 2;
        int ty = y + (offImage.getHeight() - lineHeight)/2;

        font.draw(g, slots[selected], tx, ty);
    }

    final void addItem(CompactString text)
    {
        slots[count] = text;
        hasItem = true;
        count++;
    }

    final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
