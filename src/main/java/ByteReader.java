/**
 * Reads big-endian values in sequence from a ByteArray through one cursor; setSource must be
 * called first, and it resets the cursor to zero.
 */
final class ByteReader {
	private ByteArray source;
	private int position;

	final void setSource(ByteArray data) {
		source = data;
		position = 0;
	}

	final byte readByte() {
		return source.data[position++];
	}

	final int readInt() {
		// Masking each byte to 0..255 stops sign extension, so bytes 00 00 01 02 give 258.
		return (readByte() & 255) << 24 | (readByte() & 255) << 16 | (readByte() & 255) << 8 | readByte() & 255;
	}

	final boolean readBoolean() {
		return readByte() != 0;
	}

	final MutableString readString() {
		ByteArray bytes = new ByteArray();
		// A string is a four-byte length followed by that many bytes, and the cursor moves past
		// both.
		bytes.allocate(readInt());
		System.arraycopy(source.data, position, bytes.data, 0, bytes.length);
		position += bytes.length;
		MutableString s = new MutableString();
		s.setFromBytes(bytes);
		return s;
	}

	final int getPosition() {
		return position;
	}

	final void seek(int pos) {
		position = pos;
	}

	final boolean isEof() {
		return position >= source.length;
	}
}
