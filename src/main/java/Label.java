// a text wrapped to a width: offsets as Resources.layoutLines, size in pixels
final class Label {
	CompactString text;
	short[] offsets;
	int width;
	int height;

	final void setText(CompactString t) {
		text = t;
	}

	final void layout(BitmapFont font, int w) {
		offsets = font.getLineBreaks(text, w);
		width = font.maxLineWidth(text, w);
		height = offsets[0] * font.spacing;
	}
}
