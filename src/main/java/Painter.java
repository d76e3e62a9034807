/*
 * A thin wrapper that forwards drawing and clipping calls to a MIDP lcdui Graphics. setGraphics
 * must run before any other instance method, because each one uses the stored graphics.
 */
import javax.microedition.lcdui.Graphics;

final class Painter {
	private Graphics graphics;

	public Painter() {
	}

	public final void setGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final int getClipX() {
		return graphics.getClipX();
	}

	public final int getClipY() {
		return graphics.getClipY();
	}

	public final int getClipWidth() {
		return graphics.getClipWidth();
	}

	public final int getClipHeight() {
		return graphics.getClipHeight();
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public final Graphics getGraphics() {
		return graphics;
	}

	/**
	 * Packs the components as 0xRRGGBB, masking each to 8 bits; rgb(113, 113, 113) gives 0x717171.
	 */
	public static int rgb(int red, int green, int blue) {
		return (red & 255) << 16 | (green & 255) << 8 | blue & 255;
	}
}
