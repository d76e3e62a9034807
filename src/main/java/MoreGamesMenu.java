/*
 * Shows a full-screen list of other products. The user pages through entries, focuses one of up to
 * two buttons and, after a confirmation, opens a URI through the MIDlet's platform request. Names,
 * text offsets and eleven text ids come from the byte block given to loadData; the product list,
 * mode and URIs come from application properties read on first use. So loadData and setResources
 * must run before start or isImplActive. mapKey collects key bits, handleInput consumes them
 * across three states, and selectProduct caches every position that paint draws from.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class MoreGamesMenu {
    /**
     * Bits set by mapKey and cleared by handleInput: 0x1 from code -6, 0x2 from -7, 0x4 from -5 or
     * digit 5, 0x8 from -1 or 2, 0x10 from -2 or 8, 0x20 from -3 or 4, 0x40 from -4 or 6.
     */
    private byte pressedKeys;

    private boolean softKeysVisible;

    private CompactString leftSoftKey;

    private CompactString rightSoftKey;

    private MIDlet midlet;

    /**
     * Fonts handed to Resources.setFont: index 0 for body text, 1 for an unfocused button, 2 for
     * the focused button, 3 for soft key labels, 4 for the header bar.
     */
    private Object[] resources;

    private boolean running;

    private Image itemImage;

    /**
     * Position in productIndexes, not in productNames.
     */
    private int selectedIndex;

    private int selectedProductIndex;

    /**
     * URI opened by platformRequest when state 1 is confirmed.
     */
    private String pendingUri;

    /**
     * Focused button: 0 buy, 1 cat, 2 when neither button is shown.
     */
    private int subState;

    private boolean showBuyButton;

    private boolean showCatButton;

    private String[] productNames;

    private short[] iconOffsets;

    private short[] extraOffsets;

    private short[] thumbOffsets;

    /**
     * For each shown entry, the index into productNames, or -1 for a LOG entry. It stays null
     * until readAppProperties runs, which is how start and isImplActive tell whether the
     * properties were read.
     */
    private int[] productIndexes;

    private String[] buyUris;

    private String[] catUris;

    /**
     * 0 off, 1 from "static", 2 from "wap", 3 from "wapstatic".
     */
    private int implMode;

    /**
     * 0 browses entries, 1 asks to confirm pendingUri, 2 shows the sprites[0] message.
     */
    private int state;

    private boolean showHeaderBar;

    /**
     * Line layouts for the sprites[0] and sprites[4] texts, built once in start; titleLayout is
     * rebuilt for every entry.
     */
    private short[] menuLayout;

    private short[] altLayout;

    private short[] titleLayout;

    private CompactString thumbSprite;

    private CompactString iconSprite;

    private CompactString catSprite;

    private int headerHeight;

    /**
     * Width shared by both buttons, recomputed in selectProduct.
     */
    private int itemSpacing;

    /**
     * Counts down from 6 to 0, once per paint in the browse state; the arrows shift by animFrame
     * >> 1, that is 0 to 3 pixels.
     */
    private int animFrame;

    private int imageY;

    private int iconY;

    private int titleY;

    private int buyButtonY;

    private int catButtonY;

    private int footerHeight;

    /**
     * Eleven text ids read by loadData and resolved into sprites by start. sprites[5] and [6] are
     * the browse soft keys, [7] and [8] the confirm soft keys, [9] the header, [10] the buy label
     * and [1] to [3] the LOG texts.
     */
    private short[] spriteIds;

    private CompactString[] sprites;

    private int screenHeight;

    private int screenWidth;

    public abstract Image loadImage(String name);

    /**
     * Only stores the screen size and defaults, so it touches no resources and can run before
     * loadData.
     */
    public MoreGamesMenu(final int width, final int height) {
        this.pressedKeys = 0;
        this.softKeysVisible = true;
        this.leftSoftKey = null;
        this.rightSoftKey = null;
        this.midlet = null;
        this.resources = null;
        this.running = false;
        this.itemImage = null;
        this.selectedIndex = 0;
        this.selectedProductIndex = 0;
        this.pendingUri = null;
        this.subState = 0;
        this.showBuyButton = true;
        this.showCatButton = true;
        this.productNames = null;
        this.iconOffsets = null;
        this.extraOffsets = null;
        this.thumbOffsets = null;
        this.productIndexes = null;
        this.buyUris = null;
        this.catUris = null;
        this.implMode = 0;
        this.state = 0;
        this.showHeaderBar = false;
        this.menuLayout = null;
        this.altLayout = null;
        this.titleLayout = null;
        this.thumbSprite = null;
        this.iconSprite = null;
        this.catSprite = null;
        this.headerHeight = 0;
        this.itemSpacing = 0;
        this.animFrame = 6;
        this.imageY = 0;
        this.iconY = 0;
        this.titleY = 0;
        this.buyButtonY = 0;
        this.catButtonY = 0;
        this.footerHeight = 0;
        this.spriteIds = new short[11];
        this.sprites = new CompactString[11];
        this.screenHeight = -1;
        this.screenWidth = -1;
        this.screenWidth = width;
        this.screenHeight = height;
    }

    /**
     * Must follow loadData and setResources, because readAppProperties walks productNames and the
     * layouts below need resources[0]. The selection resets to the first entry, and selectProduct
     * lays that entry out.
     */
    public final void start() {
        if (this.productIndexes == null) {
            this.readAppProperties();
        }
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = Resources.getText(this.spriteIds[i], null);
        }
        this.selectedIndex = 0;
        this.running = true;
        this.state = 0;
        this.selectProduct(this.selectedIndex);
        Resources.setFont(this.resources[0]);
        this.menuLayout = Resources.layoutLines(this.sprites[0], null, this.screenWidth - 10, (short)124);
        this.altLayout = Resources.layoutLines(this.sprites[4], null, this.screenWidth - 10, (short)124);
    }

    /**
     * Acts on the bits gathered since the last call. Every branch breaks, so at most one action
     * happens per call. All bits are then cleared, so each press is used once.
     */
    public final void handleInput() {
        switch (this.state) {
            case 0: {
                // Bit 0x20 steps back and bit 0x40 steps forward, both wrapping. With 3 entries,
                // back from 0 gives 2 and forward from 2 gives 3 % 3 = 0.
                if ((this.pressedKeys & 0x20) != 0x0 && this.productIndexes.length > 0) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.productIndexes.length - 1;
                    }
                    this.selectedProductIndex = this.productIndexes[this.selectedIndex];
                    this.selectProduct(this.selectedIndex);
                    break;
                }
                if ((this.pressedKeys & 0x40) != 0x0 && this.productIndexes.length > 0) {
                    ++this.selectedIndex;
                    this.selectedIndex %= this.productIndexes.length;
                    this.selectedProductIndex = this.productIndexes[this.selectedIndex];
                    this.selectProduct(this.selectedIndex);
                    break;
                }
                // The vertical bits switch focus only when both buttons are shown. With one button
                // they fall through to the checks below and do nothing.
                if (((this.pressedKeys & 0x8) != 0x0 || (this.pressedKeys & 0x10) != 0x0) && this.productIndexes.length > 0 && this.showBuyButton && this.showCatButton) {
                    if (this.subState == 1) {
                        this.subState = 0;
                        break;
                    }
                    this.subState = 1;
                    break;
                }
                else {
                    // Bit 0x2 ends the menu, so isRunning returns false from then on.
                    if ((this.pressedKeys & 0x2) != 0x0) {
                        this.running = false;
                        break;
                    }
                    if ((this.pressedKeys & 0x1) == 0x0 && (this.pressedKeys & 0x4) == 0x0) {
                        break;
                    }
                    // With buy focused, the buy URI becomes pending and the confirm soft keys
                    // replace the browse ones.
                    if (this.subState == 0) {
                        this.pendingUri = this.buyUris[this.selectedIndex];
                        this.leftSoftKey = this.sprites[7];
                        this.rightSoftKey = this.sprites[8];
                        this.state = 1;
                        break;
                    }
                    if (this.subState == 1) {
                        // In mode 1, and in mode 3 when the entry's cat URI is null or empty, the
                        // message state is shown instead of a link confirmation.
                        if (this.implMode != 1 && (this.implMode != 3 || (this.catUris[this.selectedIndex] != null && this.catUris[this.selectedIndex].compareTo("") != 0))) {
                            this.leftSoftKey = this.sprites[7];
                            this.rightSoftKey = this.sprites[8];
                            this.pendingUri = this.catUris[this.selectedIndex];
                            this.state = 1;
                            break;
                        }
                        this.leftSoftKey = null;
                        this.rightSoftKey = this.sprites[6];
                        this.state = 2;
                        break;
                    }
                    break;
                }
            }
            case 1: {
                // Bit 0x2 cancels back to browsing. Only bit 0x1 confirms here; bit 0x4 is
                // ignored.
                if ((this.pressedKeys & 0x2) != 0x0) {
                    this.leftSoftKey = this.sprites[5];
                    this.rightSoftKey = this.sprites[6];
                    this.state = 0;
                    break;
                }
                if ((this.pressedKeys & 0x1) != 0x0) {
                    final String pendingUri = this.pendingUri;
                    // The MIDlet is destroyed right after the request. If either call throws, the
                    // exception is dropped and the confirmation stays on screen.
                    try {
                        this.midlet.platformRequest(pendingUri);
                        this.midlet.notifyDestroyed();
                    }
                    catch (Exception ex) {}
                    break;
                }
                break;
            }
            case 2: {
                // The message state is left only on bit 0x2, which restores the browse soft keys.
                if ((this.pressedKeys & 0x2) != 0x0) {
                    this.leftSoftKey = this.sprites[5];
                    this.rightSoftKey = this.sprites[6];
                    this.state = 0;
                    break;
                }
                break;
            }
        }
        this.pressedKeys = 0;
    }

    public final boolean isRunning() {
        return this.running;
    }

    /**
     * Clears the whole screen every time and draws only from fields set by start and
     * selectProduct, except animFrame, which advances here in the browse state.
     */
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        Resources.useGraphics(graphics);
        switch (this.state) {
            case 0: {
                --this.animFrame;
                if (this.animFrame < 0) {
                    this.animFrame = 6;
                }
                // showHeaderBar is true only when selectProduct found room above the image for
                // headerHeight.
                if (this.showHeaderBar) {
                    graphics.setColor(19855);
                    Resources.setFont(this.resources[4]);
                    graphics.fillRect(0, 0, this.screenWidth, this.headerHeight);
                    Resources.drawSprite(this.sprites[9], this.screenWidth >> 1, 1, 17);
                }
                if (this.itemImage != null) {
                    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the image is centred with
                    // its top at imageY.
                    graphics.drawImage(this.itemImage, this.screenWidth >> 1, this.imageY, 17);
                    if (this.productIndexes.length > 1) {
                        // Each arrow sits a quarter of the side margin in from its edge; >> binds
                        // looser than -, so the offset is (width - imageWidth) >> 2. Width 176 and
                        // image width 96 put the left arrow at 16 and the right one at 160.
                        this.drawArrowLeft(graphics, (this.screenWidth - this.itemImage.getWidth() >> 2) - 4, this.iconY);
                        this.drawArrowRight(graphics, this.screenWidth - (this.screenWidth - this.itemImage.getWidth() >> 2) + 4, this.iconY);
                    }
                    Resources.setFont(this.resources[0]);
                    Resources.drawLines(this.thumbSprite, this.titleLayout, 1, this.titleLayout[0], this.screenWidth >> 1, this.titleY, 17);
                }
                else {
                    Resources.setFont(this.resources[0]);
                    Resources.drawSprite(this.iconSprite, this.screenWidth >> 1, this.imageY, 17);
                    Resources.drawLines(this.thumbSprite, this.titleLayout, 1, this.titleLayout[0], this.screenWidth >> 1, this.titleY, 17);
                    if (this.productIndexes.length > 1) {
                        this.drawArrowLeft(graphics, 1, this.iconY);
                        this.drawArrowRight(graphics, this.screenWidth - 1, this.iconY);
                    }
                }
                if (this.showBuyButton) {
                    this.drawButton(graphics, this.buyButtonY, this.itemSpacing, this.sprites[10], this.subState == 0);
                }
                if (this.showCatButton) {
                    this.drawButton(graphics, this.catButtonY, this.itemSpacing, this.catSprite, this.subState == 1);
                }
                break;
            }
            case 1: {
                Resources.setFont(this.resources[0]);
                // (screenHeight - footerHeight) >> 1 centres the text vertically in the area above
                // the soft key row.
                Resources.drawLines(this.sprites[4], this.altLayout, 1, this.altLayout[0], this.screenWidth >> 1, this.screenHeight - this.footerHeight >> 1, 3);
                break;
            }
            case 2: {
                Resources.setFont(this.resources[0]);
                Resources.drawLines(this.sprites[0], this.menuLayout, 1, this.menuLayout[0], this.screenWidth >> 1, this.screenHeight - this.footerHeight >> 1, 3);
                break;
            }
        }
        // Labels use the soft key font at y = screenHeight + ascent - 2, the left one at x 2 and
        // the right one 2 pixels from the right edge.
        if (this.softKeysVisible) {
            Resources.setFont(this.resources[3]);
            if (this.leftSoftKey != null) {
                Resources.drawSprite(this.leftSoftKey, 2, this.screenHeight + Resources.getAscent() - 2, 36);
            }
            if (this.rightSoftKey != null) {
                Resources.drawSprite(this.rightSoftKey, this.screenWidth - 2, this.screenHeight + Resources.getAscent() - 2, 40);
            }
        }
    }

    public final void setResources(final Object[] resources) {
        this.resources = resources;
    }

    // Maps game keys and the numeric keypad to the pressed-key bits.
    public final byte mapKey(final int keyCode) {
        // Keys are ignored unless running. Bits accumulate until handleInput clears them, and the
        // return value is always 0.
        if (this.running) {
            byte bit = 0;
            switch (keyCode) {
                case -5: {
                    bit = 4;
                    break;
                }
                case -1: {
                    bit = 8;
                    break;
                }
                case -3: {
                    bit = 32;
                    break;
                }
                case -4: {
                    bit = 64;
                    break;
                }
                case -2: {
                    bit = 16;
                    break;
                }
                case -6: {
                    bit = 1;
                    break;
                }
                case -7: {
                    bit = 2;
                    break;
                }
                default: {
                    byte digit;
                    // Codes 48 to 57 are the characters '0' to '9'. Only 2, 4, 5, 6 and 8 set a
                    // bit, the same bits as the matching negative codes.
                    if (keyCode >= 48 && keyCode <= 57) {
                        digit = (byte)(keyCode - 48);
                    }
                    else {
                        digit = -1;
                    }
                    if (digit != -1) {
                        switch (digit) {
                            case 5: {
                                bit = 4;
                                break;
                            }
                            case 2: {
                                bit = 8;
                                break;
                            }
                            case 8: {
                                bit = 16;
                                break;
                            }
                            case 4: {
                                bit = 32;
                                break;
                            }
                            case 6: {
                                bit = 64;
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
            }
            this.pressedKeys |= bit;
        }
        return 0;
    }

    /**
     * Byte 0 is skipped and byte 1 holds the entry count. The names follow, each after a length
     * byte, then three consecutive tables of count shorts (icon, extra, thumb offsets), then the
     * 11 text ids.
     */
    public final void loadData(final byte[] data) {
        int pos = 1;
        ++pos;
        final int count = data[1];
        this.productNames = new String[count];
        this.iconOffsets = new short[count];
        this.extraOffsets = new short[count];
        this.thumbOffsets = new short[count];
        for (int i = 0; i < count; ++i) {
            final byte length = data[pos++];
            // new String(byte[], int, int) decodes with the platform default encoding.
            this.productNames[i] = new String(data, pos, length);
            pos += length;
        }
        // Example: count 2 with names "AB" and "C" puts the names at bytes 2 to 6, icon offsets at
        // 7 to 10, extra at 11 to 14, thumb at 15 to 18 and text ids from 19 on.
        final int extraTableOffset = count << 1;
        final int thumbTableOffset = count << 2;
        for (int i = 0; i < count; ++i) {
            this.iconOffsets[i] = Resources.readShort(data, pos);
            this.extraOffsets[i] = Resources.readShort(data, pos + extraTableOffset);
            this.thumbOffsets[i] = Resources.readShort(data, pos + thumbTableOffset);
            pos += 2;
        }
        int spritePos = pos + thumbTableOffset;
        for (int k = 0; k < this.sprites.length; ++k) {
            this.spriteIds[k] = Resources.readShort(data, spritePos);
            spritePos += 2;
        }
    }

    /**
     * Reads the properties on the first call, so loadData must already have run. Returns true for
     * any mode other than 0.
     */
    public final boolean isImplActive() {
        if (this.productIndexes == null) {
            this.readAppProperties();
        }
        return this.implMode != 0;
    }

    /**
     * Needs productNames from loadData and Resources.midlet. Every rejection path leaves implMode
     * at 0.
     */
    private void readAppProperties() {
        this.midlet = Resources.midlet;
        final String impl = this.readProperty("MG_Impl");
        // "off" is compared exactly, while the other mode names ignore case. Any unrecognised
        // value also gives mode 0.
        if (impl == null || impl.equals("off")) {
            this.implMode = 0;
            return;
        }
        if (impl.toLowerCase().equals("static")) {
            this.implMode = 1;
        }
        else if (impl.toLowerCase().equals("wap")) {
            this.implMode = 2;
        }
        else if (impl.toLowerCase().equals("wapstatic")) {
            this.implMode = 3;
        }
        else {
            this.implMode = 0;
            return;
        }
        final String products = this.readProperty("MG_PRODUCTS");
        if (products == null || products.length() == 0) {
            this.implMode = 0;
            return;
        }
        // A first pass counts tokens that are LOG or exactly match a product name, without
        // trimming, so the arrays can be sized. Character 44 is the comma.
        int productCount = 0;
        int separator = -1;
        do {
            final int index = products.indexOf(44, separator + 1);
            String token = null;
            if (index == -1) {
                token = products.substring(separator + 1);
            }
            else {
                token = products.substring(separator + 1, index);
            }
            separator = index;
            if (!token.equals("LOG")) {
                boolean found = false;
                for (int i = 0; i < this.productNames.length; ++i) {
                    if (this.productNames[i].equals(token)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    ++productCount;
                }
            }
            else {
                ++productCount;
            }
        } while (separator != -1);
        // With no usable token the mode drops to 0, but productIndexes still becomes an empty
        // array, so the properties are not read again.
        if (productCount == 0) {
            this.implMode = 0;
        }
        this.productIndexes = new int[productCount];
        this.buyUris = new String[productCount];
        this.catUris = new String[productCount];
        int nextSeparator = -1;
        // Example: names {A, B} and MG_PRODUCTS "A,X,LOG" give a count of 2. A fills slot 0, X
        // matches nothing so j steps back, and LOG fills slot 1 with index -1.
        for (int j = 0; j < this.productIndexes.length; ++j) {
            final int index = products.indexOf(44, nextSeparator + 1);
            String token = null;
            if (index == -1) {
                token = products.substring(nextSeparator + 1);
            }
            else {
                token = products.substring(nextSeparator + 1, index);
            }
            nextSeparator = index;
            if (!token.equals("LOG")) {
                this.productIndexes[j] = -2;
                this.buyUris[j] = null;
                this.catUris[j] = null;
                for (int k = 0; k < this.productNames.length; ++k) {
                    if (this.productNames[k].equals(token)) {
                        this.productIndexes[j] = k;
                        // Per-product URIs come from MG_BUYURI_ and MG_CATURI_ followed by the
                        // token, trimmed when present.
                        this.buyUris[j] = this.readProperty("MG_BUYURI_" + token);
                        this.catUris[j] = this.readProperty("MG_CATURI_" + token);
                        if (this.buyUris[j] != null) {
                            this.buyUris[j] = this.buyUris[j].trim();
                        }
                        if (this.catUris[j] != null) {
                            this.catUris[j] = this.catUris[j].trim();
                        }
                        break;
                    }
                }
                // Unknown product names are skipped and the slot is reused.
                if (this.productIndexes[j] == -2) {
                    --j;
                }
            }
            else {
                // A LOG entry never has a buy URI; its cat URI comes from MG_CATURI_LOG.
                this.productIndexes[j] = -1;
                this.buyUris[j] = null;
                this.catUris[j] = this.readProperty("MG_CATURI_LOG");
                if (this.catUris[j] != null) {
                    this.catUris[j] = this.catUris[j].trim();
                }
            }
        }
    }

    private String readProperty(final String key) {
        return this.midlet.getAppProperty(key);
    }

    /**
     * Loads the entry's image and texts and decides which buttons show and which has focus. It
     * then lays the screen out bottom-up from the soft key row and spreads any unused height.
     * paint relies on every position set here.
     */
    private void selectProduct(final int index) {
        if ((this.selectedProductIndex = this.productIndexes[index]) != -1) {
            this.itemImage = this.loadImage(this.productNames[this.selectedProductIndex]);
            this.thumbSprite = Resources.getText(this.thumbOffsets[this.selectedProductIndex], null);
            this.catSprite = Resources.getText(this.extraOffsets[this.selectedProductIndex], null);
            this.iconSprite = Resources.getText(this.iconOffsets[this.selectedProductIndex], null);
            // Mode 1 shows only the cat button. Mode 2 shows each button whose URI is non-empty
            // and focuses buy first. Mode 3 always shows cat and adds buy only when a buy URI
            // exists. Mode 0 has no case, so buttons and focus keep their previous values.
            switch (this.implMode) {
                case 1: {
                    this.showBuyButton = false;
                    this.showCatButton = true;
                    this.subState = 1;
                    break;
                }
                case 2: {
                    this.showBuyButton = (this.buyUris[index] != null && this.buyUris[index].compareTo("") != 0);
                    this.showCatButton = (this.catUris[index] != null && this.catUris[index].compareTo("") != 0);
                    if (this.showBuyButton) {
                        this.subState = 0;
                        break;
                    }
                    if (this.showCatButton) {
                        this.subState = 1;
                        break;
                    }
                    this.subState = 2;
                    break;
                }
                case 3: {
                    this.showCatButton = true;
                    if (this.buyUris[index] != null && this.buyUris[index].compareTo("") != 0) {
                        this.showBuyButton = true;
                        this.subState = 0;
                        break;
                    }
                    this.showBuyButton = false;
                    this.subState = 1;
                    break;
                }
            }
        }
        else {
            // A LOG entry uses texts 1 to 3 and has no buy button. Only mode 2 hides its cat
            // button, when MG_CATURI_LOG is null or empty.
            this.itemImage = this.loadImage("LOG");
            this.thumbSprite = this.sprites[1];
            this.catSprite = this.sprites[2];
            this.iconSprite = this.sprites[3];
            this.showBuyButton = false;
            if (this.implMode == 2 && (this.catUris[index] == null || this.catUris[index].compareTo("") == 0)) {
                this.showCatButton = false;
                this.subState = 2;
            }
            else {
                this.showCatButton = true;
                this.subState = 1;
            }
        }
        // With no button shown, the left soft key is removed, since bit 0x1 then does nothing in
        // handleInput.
        if (this.subState != 2) {
            this.leftSoftKey = this.sprites[5];
        }
        else {
            this.leftSoftKey = null;
        }
        this.rightSoftKey = this.sprites[6];
        // Buttons are at least four fifths of the screen wide (140 on a 176-pixel screen). They
        // grow to fit the label plus 12 pixels and one line height.
        this.itemSpacing = (this.screenWidth * 4 / 5);
        int y = this.screenHeight;
        this.footerHeight = 0;
        if (this.softKeysVisible) {
            Resources.setFont(this.resources[3]);
            y -= (this.footerHeight = Resources.getHeight() - Resources.getAscent());
        }
        // Layout runs upward from the bottom: minus the soft key row, minus a 2-pixel margin, then
        // 5 pixels and one line per button, with the cat button lowest.
        y -= 2;
        if (this.showCatButton) {
            y -= 5;
            // The measuring font matches the one drawButton uses for the focused or unfocused
            // state, so the width fits what is drawn.
            if (this.subState == 1) {
                Resources.setFont(this.resources[2]);
            }
            else {
                Resources.setFont(this.resources[1]);
            }
            y -= Resources.getHeight() - Resources.getAscent();
            this.catButtonY = y;
            int itemSpacing;
            if ((itemSpacing = Resources.measure(this.catSprite) + 6 + Resources.getHeight() - Resources.getAscent() + 6) > this.itemSpacing) {
                this.itemSpacing = itemSpacing;
            }
        }
        if (this.showBuyButton) {
            y -= 5;
            if (this.subState == 0) {
                Resources.setFont(this.resources[2]);
            }
            else {
                Resources.setFont(this.resources[1]);
            }
            y -= Resources.getHeight() - Resources.getAscent();
            this.buyButtonY = y;
            int itemSpacing2;
            if ((itemSpacing2 = Resources.measure(this.sprites[10]) + 6 + Resources.getHeight() - Resources.getAscent() + 6) > this.itemSpacing) {
                this.itemSpacing = itemSpacing2;
            }
        }
        // When both buttons show, the buy button moves up 2 more pixels.
        if (this.showCatButton && this.showBuyButton) {
            y -= 2;
            this.buyButtonY = y;
        }
        int top = y - 2;
        if (this.itemImage != null) {
            Resources.setFont(this.resources[0]);
            this.titleLayout = Resources.layoutLines(this.thumbSprite, null, this.screenWidth - 2, (short)124);
            // Element 0 of the layout is multiplied by the line height, so it acts as the line
            // count. The title sits above the buttons and the image above the title.
            final int titleTop = top - (this.titleLayout[0] * Resources.getHeight() - Resources.getAscent());
            this.titleY = titleTop;
            top = titleTop - this.itemImage.getHeight();
            this.imageY = top;
            this.iconY = this.imageY + (this.itemImage.getHeight() >> 1);
        }
        else {
            Resources.setFont(this.resources[0]);
            this.titleLayout = Resources.layoutLines(this.thumbSprite, null, this.screenWidth - 7, (short)124);
            final int titleTop = top - this.titleLayout[0] * Resources.getHeight();
            this.titleY = titleTop;
            top = titleTop - Resources.getHeight();
            this.imageY = top;
            // iconY is the vertical middle of the image, or of the icon line, and is where the
            // arrows are drawn.
            this.iconY = this.imageY + (Resources.getHeight() - Resources.getAscent() >> 1);
        }
        --top;
        Resources.setFont(this.resources[4]);
        // The header bar shows only if it fits in the space left above the image. Its height is
        // one header line plus 2 pixels.
        if (top >= (this.headerHeight = Resources.getHeight() - Resources.getAscent() + 1 + 1)) {
            this.showHeaderBar = true;
            top -= this.headerHeight;
        }
        else {
            this.showHeaderBar = false;
        }
        // Spread the remaining free space between the elements.
        if (top > 0) {
            // Each element moves up by part of the free height. With 100 free pixels the image
            // moves 70, the title 45 and the buttons 20. That leaves 30 above the image, 25
            // between image and title, 25 between title and buttons, and 20 below the buttons.
            final int imageShare = top * 3 / 10;
            final int titleShare = top >> 2;
            final int buttonShare = top >> 2;
            this.imageY -= top - imageShare;
            this.iconY -= top - imageShare;
            this.titleY -= top - imageShare - titleShare;
            this.buyButtonY -= top - imageShare - titleShare - buttonShare;
            this.catButtonY -= top - imageShare - titleShare - buttonShare;
        }
    }

    /**
     * Fills a triangle with its tip at x, using vertical lines whose half-height grows by one per
     * pixel to the right up to 8, then outlines it. x shifts right by animFrame >> 1 to animate
     * it.
     */
    private void drawArrowLeft(Graphics graphics, int x, final int y) {
        x += this.animFrame >> 1;
        graphics.setColor(19855);
        for (int i = 0; i <= 8; ++i) {
            graphics.drawLine(x + i, y - i, x + i, y + i);
        }
        graphics.setColor(7314887);
        graphics.drawLine(x, y, x + 8, y - 8);
        graphics.drawLine(x, y, x + 8, y + 8);
        graphics.drawLine(x + 8, y - 8, x + 8, y + 8);
    }

    /**
     * Mirrors drawArrowLeft: the tip is at x, the body extends left, and the animation offset
     * shifts it left.
     */
    private void drawArrowRight(Graphics graphics, int x, final int y) {
        x -= this.animFrame >> 1;
        graphics.setColor(19855);
        for (int i = 0; i <= 8; ++i) {
            graphics.drawLine(x - i, y - i, x - i, y + i);
        }
        graphics.setColor(7314887);
        graphics.drawLine(x, y, x - 8, y - 8);
        graphics.drawLine(x, y, x - 8, y + 8);
        graphics.drawLine(x - 8, y - 8, x - 8, y + 8);
    }

    /**
     * Draws a box width wide and one line plus 5 pixels tall. A fill 1 pixel smaller leaves an
     * edge in colour 0 on the bottom and right, and two lines mark the top and left. The label is
     * drawn centred on the screen.
     */
    private void drawButton(Graphics graphics, final int y, final int width, final CompactString label, final boolean selected) {
        int marker = 0;
        if (selected) {
            Resources.setFont(this.resources[2]);
            // Same font for both states: mark the selection with a triangle.
            if (this.resources[2] == this.resources[1]) {
                marker = 1;
            }
            else {
                marker = 0;
            }
        }
        else {
            Resources.setFont(this.resources[1]);
        }
        final int height = Resources.getHeight() - Resources.getAscent();
        final int buttonHeight = height + 3 + 2;
        // >> binds looser than -, so x = (screenWidth - width) >> 1, which centres the button.
        final int x = this.screenWidth - width >> 1;
        graphics.setColor(0);
        graphics.fillRect(x, y, width, buttonHeight);
        graphics.setColor(19855);
        graphics.fillRect(x, y, width - 1, buttonHeight - 1);
        graphics.setColor(7314887);
        graphics.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        graphics.drawLine(x + 1, y + 1, x + 1, y + buttonHeight - 3);
        if (marker != 0) {
            graphics.setColor(16777215);
            // The marker is a right-pointing triangle with its tip at markerX; at each step i to
            // the left, the line's half-height is i, up to (height >> 1) - 1.
            final int markerX = x + (height >> 1) + 3;
            final int markerY = y + (buttonHeight >> 1);
            for (int markerSize = (height >> 1) - 1, i = 0; i <= markerSize; ++i) {
                graphics.drawLine(markerX - i, markerY - i, markerX - i, markerY + i);
            }
        }
        Resources.drawSprite(label, this.screenWidth >> 1, y + 2, 17);
    }
}
