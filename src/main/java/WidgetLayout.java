/**
 * Binary format layout loader for 2D UI widgets.
 * Reads widget positions, sizes, colors, and visibility from a compact binary file.
 */
final class WidgetLayout {

    public int width;
    public int height;
    public int backColor;
    public int count;
    public int[] xs;
    public int[] ys;
    public boolean[] enabled;
    public int[] widths;
    public int[] heights;
    /**
     * Per widget, the position in nameTable of its name, used by getWidgetName.
     */
    private int[] idIndices;
    /**
     * Per widget, the second index read from the file; hideWidget and indexOfWidget match
     * name-table positions against this array.
     */
    private int[] nameIds;
    public Sprite[] images;
    public int[] colors;
    public int[] extras;
    public boolean[] hidden;
    private ObjectList nameTable;
    private int[] nameHashes;
    /**
     * Indices of widgets found by the last collectHits call; only the first hitCount entries are
     * valid.
     */
    int[] hitIndices;
    int hitCount;
    int hitX;
    int hitY;
    int hitW;
    int hitH;

    public WidgetLayout() {}

    /**
     * Loads a layout file in FGLYT binary format.
     */
    public final boolean load(String filename) {
        // Failure to read the resource shows an error and returns false before any field is
        // changed, so a previous layout stays in place.
        ByteArray data = StreamHelper.readResource(filename);
        if (data == null) {
            MutableString message = new MutableString();
            message.setText("Could not load layout file: ");
            message.appendText(filename);
            BaseCanvas.showError(message.getNativeText());
            return false;
        }

        ByteReader reader = new ByteReader();
        reader.setSource(data);

        // Read and verify header magic
        ByteArray magicBytes = new ByteArray();
        magicBytes.allocate(5);
        for (int i = 0; i < 5; i++) {
            magicBytes.data[i] = reader.readByte();
        }
        magicBytes.length = 5;
        MutableString magic = new MutableString();
        magic.setFromBytes(magicBytes);
        // A wrong magic returns false without showing an error, unlike the read and version
        // failures.
        if (!magic.equalsString("FGLYT")) {
            return false;
        }

        // Version check
        int version = reader.readInt();
        if (version != 4) {
            MutableString message = new MutableString();
            message.setText("Invalid version of layout file: ");
            message.appendText(filename);
            BaseCanvas.showError(message.getNativeText());
            return false;
        }

        int layoutW = reader.readInt();
        int layoutH = reader.readInt();
        reader.readInt(); // read but unused
        int nameCount = reader.readInt();

        // Read widget name table (strings), skipping duplicates
        nameTable = new ObjectList(16, 8);
        // Duplicate names are added only once, so nameTable can end up with fewer entries than
        // nameCount; widget name indices refer to positions in this deduplicated table.
        for (int k = 0; k < nameCount; k++) {
            String name = reader.readString().getNativeText();
            boolean known = false;
            for (int n = 0; n < nameTable.getCount(); n++) {
                if (((MutableString) nameTable.get(n)).equalsString(name)) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                MutableString nameStr = new MutableString(name);
                nameTable.add(nameStr);
            }
        }
        // Hashes are stored at the same positions as nameTable entries, letting find skip the
        // string comparison for entries whose hash differs.
        nameHashes = new int[nameCount];
        for (int k = 0; k < nameTable.getCount(); k++) {
            MutableString nameStr = (MutableString) nameTable.get(k);
            nameHashes[k] = MutableString.hashOf(nameStr.getNativeText());
        }

        count = reader.readInt();
        width = layoutW;
        height = layoutH;
        backColor = 4295685;
        xs = new int[count];
        ys = new int[count];
        enabled = new boolean[count];
        widths = new int[count];
        heights = new int[count];
        idIndices = new int[count];
        nameIds = new int[count];
        images = new Sprite[count];
        hidden = new boolean[count];
        colors = new int[count];
        extras = new int[count];
        hitIndices = new int[count];
        for (int i = 0; i < count; i++) {
            // These defaults apply to every widget; the loop below overwrites colors only for
            // widgets whose name starts with "0x".
            colors[i] = 16711935;
            extras[i] = 0;
        }

        for (int i = 0; i < count; i++) {
            int nameIdx = reader.readInt();
            int lookupIdx = reader.readInt();
            int posX = reader.readInt();
            int posY = reader.readInt();
            // A true boolean means the widget is disabled and no byte follows; a false one is
            // followed by a byte that sets enabled when nonzero.
            boolean flag = reader.readBoolean() ? false : reader.readByte() != 0;
            int itemW = reader.readInt();
            int itemH = reader.readInt();
            int extra = reader.readInt();
            reader.readInt(); // read but unused

            xs[i] = posX;
            ys[i] = posY;
            enabled[i] = flag;
            widths[i] = itemW;
            heights[i] = itemH;
            idIndices[i] = nameIdx;
            nameIds[i] = lookupIdx;
            hidden[i] = false;
            extras[i] = extra;

            // Check if widget name starts with "0x" - convert to hex color
            MutableString widgetName = new MutableString(getWidgetName(i));
            // A name such as "0x" followed by hex digits becomes the widget's color, parsed from
            // the text after the first two characters.
            if (widgetName.startsWithString("0x")) {
                MutableString hex = widgetName.substringFrom(2);
                colors[i] = hex.toIntFromHex();
            }
        }

        // Initialize hit test region
        hitX = -1;
        hitY = -1;
        hitW = -1;
        hitH = -1;
        hitCount = 0;
        return true;
    }

    /**
     * Sets the hidden flag on every widget with the given name.
     */
    public final void hideWidget(String name) {
        int i = find(name);
        if (i == -1) return;
        for (int j = 0; j < count; j++) {
            // Several widgets can share the same index, so every match is hidden, not only the
            // first.
            if (nameIds[j] == i) {
                hidden[j] = true;
            }
        }
    }

    /**
     * Finds the widget index by name.
     */
    public final int indexOfWidget(String widgetName) {
        int i = find(widgetName);
        if (i == -1) return -1;
        for (int j = 0; j < count; j++) {
            // Returns the first widget whose index matches; later widgets with the same index are
            // not reachable here.
            if (nameIds[j] == i) return j;
        }
        return -1;
    }

    final int getX(int i, int xFlag) {
        // Flag 2 measures from the right edge: with width 320, xs 10 and widths 50 the result is
        // 260; any other flag returns the stored x.
        if (xFlag == 2) {
            return width - xs[i] - widths[i];
        }
        return xs[i];
    }

    final int getY(int i, int yFlag) {
        // Flag 1 measures from the bottom edge in the same way; any other flag returns the stored
        // y.
        if (yFlag == 1) {
            return height - ys[i] - heights[i];
        }
        return ys[i];
    }

    final String getWidgetName(int i) {
        int idx = idIndices[i];
        MutableString entry = (MutableString) nameTable.get(idx);
        return entry.getNativeText();
    }

    private int find(String name) {
        // Hash first, then exact string comparison, so a hash collision cannot return the wrong
        // entry; returns -1 when no name matches.
        int hash = MutableString.hashOf(name);
        for (int i = 0; i < nameTable.getCount(); i++) {
            if (hash == nameHashes[i]) {
                MutableString entry = (MutableString) nameTable.get(i);
                if (entry.equalsString(name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Cuts a coordinate down to a multiple of 25 (towards zero).
     */
    private static int snapToGrid(int value) {
        if (value % 25 == 0) return value;
        // Java's remainder keeps the sign of the value, so 60 becomes 50 and -30 becomes -25, both
        // moving toward zero.
        return value - (value % 25);
    }

    /**
     * Collects widgets visible within the painter's clip area.
     */
    public final void collectHits(Painter painter, int offsetX, int offsetY) {
        // The clip origin is moved into layout space by subtracting the draw offset.
        int ofsX = -offsetX + painter.getClipX();
        int ofsY = -offsetY + painter.getClipY();
        int clipW = painter.getClipWidth();
        int clipH = painter.getClipHeight();

        hitX = snapToGrid(ofsX);
        hitY = snapToGrid(ofsY);
        // Adds one grid step past the snapped far edge; a clip from 10 with width 100 gives hitX 0
        // and right 125, so hitW is 125.
        int right = snapToGrid(ofsX + clipW) + 25;
        int bottom = snapToGrid(ofsY + clipH) + 25;
        hitW = right - hitX;
        hitH = bottom - hitY;
        hitCount = 0;

        for (int i = 0; i < count; i++) {
            int maxX = hitX + hitW;
            int maxY = hitY + hitH;
            // Edges that only touch count as overlaps because both comparisons are inclusive;
            // hitIndices has room for count entries, so it cannot overflow.
            if (xs[i] <= maxX && xs[i] + widths[i] >= hitX
                    && ys[i] <= maxY && ys[i] + heights[i] >= hitY) {
                hitIndices[hitCount++] = i;
            }
        }
    }
}
