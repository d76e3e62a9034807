/*
 * Holds one MIDP image and draws it whole, by region, tiled across a rectangle or mirrored.
 * Loading runs loadImage, which ensures an extension, then StreamHelper.readResource, then
 * initFromData. A missing resource is logged and a decoding exception is swallowed; both leave
 * image as it was, so sizes and drawing assume a load succeeded. Tiling and mirroring all draw
 * through drawRegion2 with no transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	public Image image;

	public static Sprite load(String fileName) {
		Sprite sprite = new Sprite();
		sprite.loadImage(fileName);
		return sprite;
	}

	/**
	 * Appends .png only when the name has no dot at all: icon becomes icon.png, while a.b is kept
	 * as is.
	 */
	public static MutableString withPngExtension(String fileName) {
		MutableString filename = new MutableString();
		filename.setText(fileName);

		final int dot = filename.indexOf('.');
		if (dot == -1) {
			filename.appendText(".png");
		}

		return filename;
	}

	public final void loadImage(String filename) {
		MutableString filenameString = withPngExtension(filename);
		ByteArray byteArray = StreamHelper.readResource(filenameString
				.getNativeText());

		if (byteArray == null) {
			BaseCanvas.log("Could not load image: "
					+ filenameString.getNativeText());
			return;
		}

		initFromData(byteArray);
	}

	public final void initFromData(ByteArray byteArray) {
		try {
			BaseCanvas display = BaseCanvas.getInstance();
			MutableString sku = display.getSku();

			// For the two listed SKU values, a garbage collection is requested before decoding.
			if ((sku != null)
					&& (sku.equalsString("SKU_V3") || sku
							.equalsString("SKU_V300"))) {
				System.gc();
			}

			// Any exception here, including a failed decode, leaves image unchanged.
			image = Image.createImage(byteArray.data, 0, byteArray.length);
		} catch (Exception e) {
		}
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public void draw(Painter painter, int x, int y) {
		painter.getGraphics().drawImage(image, x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Places x at the image's horizontal centre and y at its top edge.
	 */
	public void drawAnchored(Painter painter, int x, int y, int anchor) {
		painter.getGraphics().drawImage(image, x, y,
				Graphics.TOP | Graphics.HCENTER);
	}

	public void drawRegion2(Painter painter, int destX, int destY, int srcX,
			int srcY, int width, int height) {
		drawRegionAt(painter, destX, destY, srcX, srcY, width, height, 0);
	}

	public final void drawRegionAt(Painter painter, int x, int y, int srcX,
			int srcY, int width, int height, int transformation) {
		Graphics g = painter.getGraphics();
		// MIDP takes anchor 0 as TOP | LEFT, so (x, y) is the top-left of the copied region.
		g.drawRegion(image, srcX, srcY, width, height, transformation, x, y, 0);
	}

	/**
	 * Tiles from (fillX, fillY) in image-sized cells and trims the last column and row to what
	 * remains by copying the image's top-left part; a 16-wide image over 40 pixels draws widths
	 * 16, 16 and 8.
	 */
	public final void tileFill(Painter painter, int fillX, int fillY, int fillWidth,
			int fillHeight) {
		int clipX = painter.getClipX();
		int clipY = painter.getClipY();
		int clipWidth = painter.getClipWidth();
		int clipHeight = painter.getClipHeight();
		int maxX = clipX + clipWidth;
		int maxY = clipY + clipHeight;

		int regionWidth = getWidth();
		int regionHeight = getHeight();

		int drawX = fillX;
		int remainingWidth = fillWidth;

		while (remainingWidth > 0) {
			int stripWidth = Math.min(regionWidth, remainingWidth);

			boolean doDraw = true;
			// A column is skipped when it lies wholly before the clip start or starts past the
			// clip end; the test uses the full image size, not the trimmed strip, and rows below
			// are tested the same way.
			if (drawX + regionWidth <= clipX) {
				doDraw = false;
			}
			if (drawX > maxX) {
				doDraw = false;
			}

			if (doDraw) {
				int drawY = fillY;
				int remainingHeight = fillHeight;

				while (remainingHeight > 0) {
					int stripHeight = Math.min(regionHeight, remainingHeight);

					doDraw = true;
					if (drawY + regionHeight <= clipY) {
						doDraw = false;
					}
					if (drawY > maxY) {
						doDraw = false;
					}

					if (doDraw) {
						drawRegion2(painter, drawX, drawY, 0, 0, stripWidth,
								stripHeight);
					}

					drawY += stripHeight;
					remainingHeight -= stripHeight;
				}
			}

			drawX += stripWidth;
			remainingWidth -= stripWidth;
		}
	}

	/**
	 * Copies one-pixel columns in reverse: with width 3, source columns 2, 1, 0 land at x, x + 1,
	 * x + 2, with one drawRegion call per column.
	 */
	public void drawFlippedH(Painter painter, int x, int y) {
		for (int i = 0; i < getWidth(); i++) {
			drawRegion2(painter, x + i, y, getWidth() - i - 1, 0, 1, getHeight());
		}
	}

	/**
	 * Works like drawFlippedH but with one-pixel rows, so destination row i shows source row
	 * height - 1 - i.
	 */
	public void drawFlippedV(Painter painter, int x, int y) {
		for (int i = 0; i < getHeight(); i++) {
			drawRegion2(painter, x, y + i, 0, getHeight() - i - 1, getWidth(), 1);
		}
	}
}
