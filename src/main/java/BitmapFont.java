/*
 * Wraps a bitmap font image and its metrics, handing all measuring, line layout and drawing to
 * Resources. Resources holds one current font and graphics target, so every method sets this font
 * first, and the drawing methods also bind the painter's graphics. Line layout comes back as a
 * short array whose element 0 is the line count and whose following elements are line boundaries.
 * The draw methods turn the alignment field into an anchor and shift x to match.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    /**
     * Stores alignment of multi-line text.
     * 0 = left, 1 = right, 2 = center
     */
    int alignment;
    
    private Image fontImage;
    
    Object fontData;
    
    int spacing;
    int ascent;
    int height;

    public BitmapFont() {
        alignment = 0;
    }

    public final void load(String imagePath, String dataPath) {
        byte[] data;
        
        // A failed image load is only logged; the font data is still read and built below.
        try {
            fontImage = Image.createImage("/" + imagePath);
        } catch (Exception e) {
            BaseCanvas.log("could not load font image: " + imagePath);
        }

        data = StreamHelper.readResource(dataPath).data;
        fontData = Resources.createFont(fontImage, data);
        Resources.setFont(fontData);
        ascent = Resources.getAscent();
        // spacing starts equal to height and is the per-line step used by textHeight and
        // drawRange.
        spacing = Resources.getHeight();
        height = Resources.getHeight();
    }

    private int anchor() {
        if (alignment == 0) {
            return Graphics.TOP | Graphics.LEFT;
        }
        if (alignment == 2) {
            return Graphics.TOP | Graphics.HCENTER;
        }
        return Graphics.TOP | Graphics.RIGHT;
    }

    public final short[] getLineBreaks(CompactString text, int width) {
        short[] breaks = null;
        
        Resources.setFont(fontData);
        // The first layout call passes no buffer; if it throws, layout is repeated into a
        // 1024-entry buffer, and if that fails too the method returns null.
        try {
            breaks = Resources.layoutLines(text, null, width, (short)124);
        } catch (Exception e) {
            try {
                breaks = new short[1024];
                Resources.layoutLines(text, breaks, width, (short)124);
            } catch (Exception e1) {
                BaseCanvas.log("maximum number of line breaks exceeded in FGFont.getLineBreaks");
            }
        }

        return breaks;
    }

    public final void draw(Painter painter, CompactString text, int x, int y) {
        Resources.useGraphics(painter.getGraphics());
        Resources.setFont(fontData);
        Resources.drawSprite(text, x, y, anchor());
    }

    public final void drawWrapped(Painter lp, CompactString text, int x, int y, int width) {
        // The anchor is at the left, centre or right of the box, so x moves to that point: with x
        // 10 and width 120, centred text is anchored at 70.
        if (alignment == 2) {
            x += width / 2;
        } else if (alignment == 1) {
            x += width;
        }
        Resources.useGraphics(lp.getGraphics());
        Resources.setFont(fontData);
        short[] breaks = getLineBreaks(text, width);
        Resources.drawLines(text, breaks, 1, breaks[0], x, y, anchor());
    }

    public final void drawRange(Painter lp, CompactString text, int x, int y, int width, int height, int startLine) {
        int adjStartLine, remainingLines;
        
        // Element 0 of the breaks holds the count, so zero-based startLine maps to array index
        // startLine + 1.
        adjStartLine = startLine + 1;
        remainingLines = height / spacing;
        if (alignment == 2) {
            x += width / 2;
        } else if (alignment == 1) {
            x += width;
        }
        Resources.useGraphics(lp.getGraphics());
        Resources.setFont(fontData);
        short[] breaks = getLineBreaks(text, width);
        // Clamps the visible line count: height 50 at spacing 12 allows 4 lines, but with 5 lines
        // and startLine 3 only 2 remain.
        if (startLine + remainingLines > breaks[0]) {
            remainingLines = breaks[0] - startLine;
        }
        Resources.drawLines(text, breaks, adjStartLine, remainingLines, x, y, anchor());
    }

    public final void drawRuns(Painter painter, Label label, int x, int y) {
        int linesToDraw, numLines;
        
        linesToDraw = -1;
        Resources.useGraphics(painter.getGraphics());
        Resources.setFont(fontData);
        // Draws every line recorded in the label's precomputed offsets, laid out the same way as
        // the array getLineBreaks returns.
        linesToDraw = label.offsets[0];
        numLines = label.offsets[0];
        if (linesToDraw + 0 - 1 >= numLines) {
            linesToDraw = numLines + 1;
        }
        Resources.drawLines(label.text, label.offsets, 1, linesToDraw, x, y, anchor());
    }

    public final int textHeight(CompactString text, int maxWidth) {
        return lineCount(text, maxWidth) * spacing;
    }

    public final int lineCount(CompactString text, int width) {
        short[] breaks = getLineBreaks(text, width);
        return breaks[0];
    }
    
    public final int measure(CompactString text) {
        Resources.setFont(fontData);
        return Resources.measure(text);
    }

    public final int maxLineWidth(CompactString text, int maxWidth) {
        int maxWidthValue, lineWidth;
        short lineStart, lineEnd;
        
        maxWidthValue = 0;
        lineWidth = -1;
        Resources.setFont(fontData);
        short[] breaks = getLineBreaks(text, maxWidth);
        // Line i spans from breaks[i + 1] to breaks[i + 2]; the widest measured span is returned,
        // or 0 when there are no lines.
        for (int i = 0; i < breaks[0]; i++) {
            lineStart = breaks[i + 1];
            lineEnd = breaks[i + 2];
            lineWidth = Resources.measureRange(text, lineStart, lineEnd - lineStart);
            if (lineWidth > maxWidthValue) {
                maxWidthValue = lineWidth;
            }
        }
        return maxWidthValue;
    }
}
