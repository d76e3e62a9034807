/*
 * Finds texts by id across up to three loaded packs for the current language, and draws strings
 * with a bitmap font kept in static state. Call order: init, loadHeader, setLanguage, then load
 * each pack; setFont and useGraphics must come before any measuring or drawing. getText returns a
 * view into the pack bytes rather than a copy, and layoutLines produces the line table that
 * drawLines reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Text packs and bitmap fonts.
// hdr: 2 ASCII letters per language (0 en, 1 fr, 2 it, 3 de, 4 es); pack n of a language is the resource <code><n>.
// pack: short firstId, short count, (count + 1) x short offsets, then ISO-8859-1 text.
// .rff: byte line pitch, byte leading (blank rows under the glyphs), 256 x (short x, short y, byte width) in the PNG.
final class Resources {
	static MIDlet midlet;
	private static byte[] header;
	private static int language;
	private static byte[][] packs = new byte[3][];
	private static Graphics g;
	private static Image image;
	private static byte[] metrics;

	static void init(MIDlet m) {
		midlet = m;
	}

	static void loadHeader(byte[] data) {
		header = data;
	}

	static void setLanguage(int n) {
		language = n;
	}

	static void load(int n) {
		// The two header letters at language * 2 plus the pack number give the resource name.
		packs[n] = StreamHelper.readResource(new String(header, language * 2, 2) + n).data;
	}

	static CompactString getText(int id, CompactString into) {
		CompactString s = into != null ? into : new CompactString();
		for (int p = 0; p < packs.length; p++) {
			byte[] d = packs[p];
			// id is taken relative to the pack's firstId, and packs not yet loaded are skipped.
			int i = d == null ? -1 : id - readShort(d, 0);
			if (i >= 0 && i < readShort(d, 2)) {
				int base = 6 + 2 * readShort(d, 2);
				s.data = d;
				s.coding = 1;
				// Text starts after the 3 + count header shorts; with count 3 it starts at byte
				// 12, and entry i spans offsets[i] to offsets[i + 1].
				s.offset = base + (readShort(d, 4 + 2 * i) & 0xffff);
				s.length = (short) ((readShort(d, 6 + 2 * i) & 0xffff) - s.offset + base);
				return s;
			}
		}
		// An unknown id yields "#" and the id, e.g. "#205".
		return new CompactString("#" + id);
	}

	static short readShort(byte[] d, int pos) {
		// Big-endian and signed; callers mask with 0xffff for unsigned offsets.
		return (short) ((d[pos] << 8) | (d[pos + 1] & 0xff));
	}

	static Object createFont(Image img, byte[] rff) {
		return new Object[] { img, rff };
	}

	static void setFont(Object font) {
		image = (Image) ((Object[]) font)[0];
		metrics = (byte[]) ((Object[]) font)[1];
	}

	static void useGraphics(Graphics graphics) {
		g = graphics;
	}

	static int getHeight() {
		return metrics[0];
	}

	static int getAscent() {
		return metrics[1];
	}

	private static int glyph(CompactString t, int i) {
		int c = t.charAt(i) & 0xffff;
		// Each glyph record is 5 bytes after the 2-byte header, width at +4; 'A' (65) starts at
		// 327 with its width at 331. Chars above 255 use the '?' glyph.
		return 2 + 5 * (c > 255 ? '?' : c);
	}

	static int measureRange(CompactString t, int start, int len) {
		int w = 0;
		for (int e = trim(t, start, start + len); start < e; start++) {
			w += metrics[glyph(t, start) + 4];
		}
		return w;
	}

	static int measure(CompactString t) {
		return measureRange(t, 0, t.length);
	}

	// end of a line without its trailing spaces and '|'
	private static int trim(CompactString t, int s, int e) {
		// Trailing spaces and '|' are neither measured nor drawn.
		while (e > s && (t.charAt(e - 1) == ' ' || t.charAt(e - 1) == '|')) {
			e--;
		}
		return e;
	}

	// [0] = line count n, [1..n] = line starts, [n + 1] = text length
	static short[] layoutLines(CompactString t, short[] b, int width, short brk) {
		int len = t.length, n = 0, s = 0;
		if (b == null) {
			// len + 2 entries cover the worst case of one char per line plus the count and end
			// slots.
			b = new short[len + 2];
		}
		while (s < len) {
			int i = s, sp = -1, w = 0, next = len;
			for (; i < len; i++) {
				int c = t.charAt(i);
				if (c == brk) {
					next = i + 1;
					break;
				}
				if (c == ' ') {
					sp = i;
				}
				w += metrics[glyph(t, i) + 4];
				// Once the width is exceeded, the line breaks after its last space, or before the
				// overflowing char when there is none; i > s keeps at least one char per line, and
				// spaces never trigger a break.
				if (w > width && i > s && c != ' ') {
					next = sp > s ? sp + 1 : i;
					break;
				}
			}
			b[++n] = (short) s;
			s = next;
		}
		b[0] = (short) n;
		b[n + 1] = (short) len;
		return b;
	}

	private static void drawRun(CompactString t, int s, int e, int x, int y, int anchor) {
		e = trim(t, s, e);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= measureRange(t, s, e - s) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= measureRange(t, s, e - s);
		}
		// Glyph cells are the line pitch minus the leading, so leading rows are never copied from
		// the image.
		int h = metrics[0] - metrics[1];
		for (; s < e; s++) {
			int m = glyph(t, s), w = metrics[m + 4];
			if (w > 0) {
				g.drawRegion(image, readShort(metrics, m), readShort(metrics, m + 2), w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += w;
		}
	}

	private static int top(int y, int lines, int anchor) {
		if ((anchor & Graphics.BOTTOM) != 0) {
			// BOTTOM or VCENTER moves the top up by the whole or half block height, lines * pitch.
			return y - lines * metrics[0];
		}
		return (anchor & Graphics.VCENTER) != 0 ? y - lines * metrics[0] / 2 : y;
	}

	static void drawSprite(CompactString t, int x, int y, int anchor) {
		drawRun(t, 0, t.length, x, top(y, 1, anchor), anchor);
	}

	static void drawLines(CompactString t, short[] b, int first, int count, int x, int y, int anchor) {
		y = top(y, count, anchor);
		for (int i = first; i < first + count; i++, y += metrics[0]) {
			// Line i runs from b[i] to b[i + 1], so first is a 1-based index into a layoutLines
			// table.
			drawRun(t, b[i], b[i + 1], x, y, anchor);
		}
	}
}
