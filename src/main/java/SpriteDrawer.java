/**
 * Draws one sprite at a stored position when visible, shifted by an offset: bindImage sets offset
 * to twice the width and setFrame multiplies it by the frame index, so width 16 and frame 3 give
 * offset 96, and paint draws at x + 24, y - 3.
 */
public final class SpriteDrawer {

    private Sprite image;
    
    int offset;
    
    int span;
    
    private int x;
    
    private int y;
    
    boolean visible;

    final void setFrame(Sprite image, int frameIndex) {
        bindImage(image);
        offset *= frameIndex;
    }

    final void bindImage(Sprite image) {
        this.image = image;
        this.offset = image.getWidth() << 1;
        this.span = image.getHeight() - 2;
    }

    final void paint(Painter painter) {
        int px;
        int py;

        if (visible) {
            px = x + offset / 4;
            py = y - 3;
            image.draw(painter, px, py);
        }
    }

    final void setPosition(int px, int py) {
        x = px;
        y = py;
    }
}
