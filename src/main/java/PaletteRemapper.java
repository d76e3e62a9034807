/**
 * Recolours PNG images by rewriting their palette: loadPalette reads a table of source and
 * destination RGB triples, and remapImage patches matching entries in an image's PLTE chunk,
 * recomputes that chunk's CRC-32 and builds a Sprite from the modified bytes. The CRC lookup table
 * is built once, statically, and the crc field is reset for each image. Without a loaded palette
 * colorCount is 0, so no colours change but the image is still rebuilt.
 */
final class PaletteRemapper {

    private int crc;

    private static int[] crcTable;
    /**
     * Builds the byte-wise CRC-32 table: each of the 256 byte values is shifted through 8 bits,
     * XORing in the reflected polynomial whenever the low bit is set.
     */
    static
        {
        int i;
        int j;
        int n;

        int[] table = new int[256];
        i = 0;
        for (i = 0; i < 256; i++) {
            n = i;
            j = 8;
            while (--j >= 0) {
                if ((n & 1) != 0) {
                    n = 0xedb88320 ^ n >>> 1;
                } else {
                    n >>>= 1;
                }
            }
            table[i] = n;
        }
        crcTable = table;
    }
    
    private byte[] srcRed;
    private byte[] srcGreen;
    private byte[] srcBlue;
    private byte[] dstRed;
    private byte[] dstGreen;
    private byte[] dstBlue;

    private int colorCount;

    public PaletteRemapper()
    {
        crc = 0;
    }

    public final void loadPalette(String path) {
        ByteArray fileData;

        fileData = StreamHelper.readResource(path);
        // A missing file leaves any earlier palette in place.
        if (fileData == null) {
            BaseCanvas.log("Could not load palette difference file: " + path);
            return;
        }
        parsePalette(fileData);
    }

    private void parsePalette(ByteArray data) {
        ByteReader reader;
        int fileVersion;

        reader = new ByteReader();
        reader.setSource(data);
        // The data must open with this six-byte header and then version 1; otherwise parsing stops
        // with the arrays unchanged.
        if ((char)reader.readByte() != 'F'
            || (char)reader.readByte() != 'G'
            || (char)reader.readByte() != 'P'
            || (char)reader.readByte() != 'L'
            || (char)reader.readByte() != 'D'
            || (char)reader.readByte() != 'F') {
            BaseCanvas.log("invalid plf data");
            return;
        }
        
        fileVersion = reader.readInt();
        if (fileVersion != 1) {
            BaseCanvas.log("invalid palette file version");
            return;
        }
        colorCount = reader.readInt();
        srcRed = new byte[colorCount];
        srcGreen = new byte[colorCount];
        srcBlue = new byte[colorCount];
        dstRed = new byte[colorCount];
        dstGreen = new byte[colorCount];
        dstBlue = new byte[colorCount];
        // Each colour takes six bytes: source red, green and blue, then destination red, green and
        // blue.
        for (int i = 0; i < colorCount; i++) {
            srcRed[i] = reader.readByte();
            srcGreen[i] = reader.readByte();
            srcBlue[i] = reader.readByte();
            dstRed[i] = reader.readByte();
            dstGreen[i] = reader.readByte();
            dstBlue[i] = reader.readByte();
        }
    }

    final Sprite remapImage(String path) {
        MutableString pngPath;
        ByteArray imageData;
        ByteReader reader;
        int position;
        int chunkLength;
        int paletteDataOffset, paletteDataLength;
        PaletteRemapper remapper;
        byte r, g, blue;
        int chunkIndex;
        Sprite image;
        int crc;

        pngPath = Sprite.withPngExtension(path);
        
        remapper = this;
        
        imageData = StreamHelper.readResource(pngPath.getNativeText());
        if (imageData == null) {
            BaseCanvas.log("Could not load repaletting image data");
            return null;
        }
        reader = new ByteReader();
        position = 0;
        chunkLength = 0;
        reader.setSource(imageData);
        // These eight bytes are the PNG file signature; any mismatch returns null.
        if (reader.readByte() != (byte)137) {
            return null;
        } else if (reader.readByte() != (byte)80) {
            return null;
        } else if (reader.readByte() != (byte)78) {
            return null;
        } else if (reader.readByte() != (byte)71) {
            return null;
        } else if (reader.readByte() != (byte)13) {
            return null;
        } else if (reader.readByte() != (byte)10) {
            return null;
        } else if (reader.readByte() != (byte)26) {
            return null;
        } else if (reader.readByte() != (byte)10) {
            return null;
        } else {
            paletteDataOffset = -1;
            paletteDataLength = 0;
            // Each PNG chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC;
            // non-PLTE chunks are skipped by seeking past the data and reading the CRC.
            while (!reader.isEof()) {
                position = reader.getPosition();
                chunkLength = reader.readInt();
                // The type matches the PLTE code; paletteDataOffset records where the chunk's
                // length field starts.
                if (reader.readInt() == 0x504c5445) {
                    paletteDataOffset = position;
                    paletteDataLength = chunkLength;
                    break;
                } else {
                    reader.seek(reader.getPosition() + chunkLength);
                    reader.readInt();
                }
            }
            if (paletteDataOffset == -1) {
                return null;
            } else {
                // Skips the length and type so the reader sits on the first palette entry.
                reader.seek(paletteDataOffset);
                reader.readInt();
                reader.readInt();
                // Palette entries are 3-byte RGB triples, so a length not divisible by 3 is
                // rejected; a 48-byte chunk holds 16 entries.
                if (paletteDataLength % 3 != 0) {
                    return null;
                } else {
                    chunkIndex = paletteDataLength / 3;
                    for (int n = 0; n < chunkIndex; n++) {
                        position = reader.getPosition();
                        r = imageData.data[position];
                        g = imageData.data[position + 1];
                        blue = imageData.data[position + 2];
                        
                        // Only the first matching source colour is applied to an entry, so any
                        // later duplicate sources have no effect.
                        for (int m = 0; m < remapper.colorCount; m++) {
                            if (r == remapper.srcRed[m] &&
                                g == remapper.srcGreen[m] &&
                                blue == remapper.srcBlue[m]) {
                                imageData.data[position] = remapper.dstRed[m];
                                imageData.data[position + 1] = remapper.dstGreen[m];
                                imageData.data[position + 2] = remapper.dstBlue[m];
                                break;
                            }
                        }
                        reader.seek(reader.getPosition() + 3);
                    }
                    // After the last entry the reader is at the chunk's CRC field, which is where
                    // the new CRC is written.
                    position = reader.getPosition();
                    reader.readInt();
                    
                    remapper = this;
                    // CRC-32 over the PLTE chunk type and data
                    remapper.crc = 0;
                    byte[] data = imageData.data;
                    crc = ~remapper.crc;
                    {
                        // The CRC covers the type and data, so it starts 4 bytes past the length
                        // field and runs paletteDataLength + 4 bytes; for 16 entries that is 52
                        // bytes.
                        int currentByte = paletteDataLength + 4;
                        int dataIndex = paletteDataOffset + 4;

                        while (--currentByte >= 0) {
                            crc = crcTable[(crc ^ data[dataIndex++]) & 255] ^ crc >>> 8;
                        }
                        remapper.crc = ~crc;
                    }
                    crc = remapper.crc;

                    {
                        DataWriter writer;
                        
                        writer = new DataWriter();
                        writer.reset(imageData);
                        writer.setPosition(position);
                        writer.writeInt(crc);
                    }
                    
                    // The Sprite is built from the patched buffer, so the new palette takes effect
                    // when it is decoded.
                    image = new Sprite();
                    image.initFromData(imageData);
                    return image;
                }
            }
        }
    }
}
