/**
 * Stores text as a slice of a byte array, with one byte per character or two bytes per character
 * (high byte first), chosen by the low seven bits of coding; bit 7 marks a buffer that append may
 * extend. The constructors fill data from a String, from a char array, or reserve an empty mutable
 * buffer. Reads go through charAt, which decodes from offset according to the coding. append,
 * format and copy move characters with copyChars, which copies bytes directly when codings allow
 * and otherwise widens each byte into two. Lengths are held in a short, so casts above 32767 wrap.
 */
public final class CompactString {
	
	/**
	 * Characters start at offset; a wide character occupies two bytes, high byte first.
	 */
	byte[] data;
	int offset;
	/**
	 * Counts characters, not bytes.
	 */
	short length;
	// low 7 bits: 1 = byte string, 0 = wide string; bit 7 set = mutable
	byte coding;
	
	public CompactString() {}
	
	// byte coding
	public CompactString(String text) {
		// Only the low eight bits of each char are kept: 'A' (0x41) stores 0x41, and 0x263A stores
		// 0x3A.
		coding = 1;
		offset = 0;
		length = (short)text.length();
		data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte)text.charAt(i);
		}
	}
	
	// wide coding
	public CompactString(char text[], int offset, int length) {
		coding = 0;
		this.offset = 0;
		this.length = (short)length;
		// Each char fills positions 2i and 2i+1, so 0x263A is stored as 0x26 then 0x3A.
		data = new byte[length << 1];
		for (int i = 0; i < length; i++) {
			data[i << 1] = (byte)(text[offset + i] >> 8);
			data[(i << 1) + 1] = (byte)(text[offset + i]);
		}
	}
	
	public CompactString(int reserve, int grow) {
		// 0x80 sets the mutable bit with low bits 0, giving an empty wide buffer of reserve
		// characters (2 * reserve bytes); grow is not read.
		coding = (byte)0x80;
		data = new byte[reserve << 1];
		offset = 0;
		length = 0;
	}

	private boolean isMutable()	{
		return (coding & (byte)0x80) != 0x00;		
	}

	public final CompactString append(CompactString str) {
		
		// Strings not built by the reserving constructor are returned unchanged.
		if (!isMutable()) {
			return this;
		}
		byte destcoding = (byte)(coding & 0x7f);
		byte sourcecoding = (byte)(str.coding & 0x7f);
		
		// Appending goes on only when the codings match, the source is byte-coded or the
		// destination is wide; a wide source into a byte destination is refused.
		if ((destcoding != sourcecoding) 
				&& (sourcecoding != 1)
				&& (destcoding != 0)) {
			return this;
		}

		int offset = this.offset;
		
		
		if (destcoding == 0) {
			// The local offset becomes the byte position just past the existing characters, e.g. 3
			// wide characters from offset 0 give byte 6.
			offset += length << 1;
		} else {
			offset += length;
		}
		int end = offset + (destcoding == 0 ? str.length << 1 : str.length);
		if (end > data.length) {
			// The new array is twice the needed end, so repeated appends grow geometrically, e.g.
			// end 10 gives 20 bytes; only the bytes before the write position are carried over.
			byte grown[] = new byte[end << 1];
			System.arraycopy(data, 0, grown, 0, offset);
			data = grown;
		}
		copyChars(str.data, str.offset, data, offset, str.length, sourcecoding, 
				destcoding);
		length += str.length;		
		return this;
	}
	
	/**
	 * A backslash followed by a character from '0' to 'Z' is replaced by variables[c - '0'], so
	 * "\2" inserts variables[2]; a doubled backslash leaves one backslash, and any other pair is
	 * kept as written.
	 */
	public final CompactString format(CompactString variables[]) {
		byte format_coding = (byte)(coding & 0x7f);
		CompactString string = new CompactString();
		string.coding = format_coding;
		string.offset = 0;
		
		int extra_length = 0;
		for (int i = 0; i < variables.length; i++) { 
			if (variables[i] != null) {
				// Each placeholder takes two template characters, so the estimate adds each
				// variable's length minus two.
				extra_length += variables[i].length - 2;
				byte var_coding = (byte)(variables[i].coding & 0x7f);
				// The result becomes wide when any non-null variable is wide and the template is
				// byte-coded.
				if ((var_coding != string.coding) && (var_coding != 1)) {
					string.coding = 0;
				}
			}
		}
		
		int bytes_per_char = string.coding == 0 ? 2 : 1;
				
		// A negative estimate is clamped to zero; the output array grows on demand anyway.
		if (extra_length < 0) { extra_length = 0; }
		string.data = new byte[(length + extra_length) << (bytes_per_char - 1)];
		int next_avail = 0;
		int last_bit = 0;
		int source_bytes_per_char = format_coding == 0 ? 2 : 1;
		for (int i = 0; i < length; i++) {
			short c;
			// Byte position of character i in the template.
			int index = offset + (i << (source_bytes_per_char - 1));
			if (format_coding == 0) {
				c = (short)(((data[index] & 0xff) << 8)| (data[index + 1] & 0xff));
			} else {
				c = (short)(data[index] & 0xff);
			}
			if (c == '\\') {
				// Literal text from last_bit up to this backslash is flushed, growing the output
				// to the exact size needed.
				int len = i - last_bit;
				if ((next_avail + (len << (bytes_per_char - 1))) > string.data.length) {
					byte new_data[] = new byte[(next_avail + (len << (bytes_per_char - 1)))];
					System.arraycopy(string.data, 0, new_data, 0, next_avail);
					string.data = new_data;
				}
				next_avail += copyChars(data, offset + (last_bit << source_bytes_per_char - 1), 
						string.data,
						next_avail, (short)len, format_coding,
						string.coding);
				last_bit = i;
				// The character after the backslash is consumed here, so the loop does not scan it
				// again.
				i++;
				if (i < length) {
					index = offset + (i << (source_bytes_per_char - 1));
					if (format_coding == 0) {
						c = (short)(((data[index] & 0xff) << 8) | (data[index + 1] & 0xff));
					} else {
						c = (short)(data[index] & 0xff);
					}
					if (c == '\\') {
						// Pointing last_bit at the second backslash keeps one backslash in the
						// next flushed chunk.
						last_bit = i;
					} else if ((c >= '0') && (c <= 'Z')) {
						c -= '0';
						if ((next_avail + (variables[c].length << (bytes_per_char - 1))) > string.data.length) {
							byte new_data[] = new byte[(next_avail + (variables[c].length << (bytes_per_char - 1)))];
							System.arraycopy(string.data, 0, new_data, 0, next_avail);
							string.data = new_data;
						}
						next_avail += copyChars(variables[c].data, variables[c].offset, 
								string.data,
								next_avail, variables[c].length,
								(byte)(variables[c].coding & 0x7f), string.coding);
						// Skipping past the digit drops the two-character marker from the output.
						last_bit = i + 1;
					}
				}
			}
		}
		// The text after the last marker is copied once the scan ends.
		int len = (short)(length - last_bit);
		if ((next_avail + (len << (bytes_per_char - 1))) > string.data.length) {
			byte new_data[] = new byte[(next_avail + (len << (bytes_per_char - 1)))];
			System.arraycopy(string.data, 0, new_data, 0, next_avail);
			string.data = new_data;
		}
		next_avail += copyChars(data, offset + (last_bit << source_bytes_per_char - 1), 
				string.data, next_avail, 
				(short)len, format_coding, string.coding);
		
		/* trim the data */
		if (next_avail < string.data.length) {
			// Trimming makes data.length equal the bytes actually written.
			byte new_data[] = new byte[next_avail];
			System.arraycopy(string.data, 0, new_data, 0, next_avail);
			string.data = new_data;
		}
		// Converts the byte count back to characters, e.g. 10 wide bytes give length 5.
		string.length = (short)(next_avail >> (bytes_per_char - 1));
		return string;
	}
	
	// appends an empty byte string, producing a new unshared copy
	public final CompactString copy() {
		CompactString file_name1 = this;
		CompactString file_name2 = new CompactString("");
		
		byte str_cod_1 = this.coding;
		byte str_cod_2 = file_name2.coding;		
		str_cod_1 &= 0x7f;
		str_cod_2 &= 0x7f;
		CompactString file_name = new CompactString();
		file_name.length = (short)(file_name1.length + file_name2.length);
		file_name.offset = 0;
		if ((str_cod_1 != str_cod_2) 
				 && (str_cod_2 != 1)) {
			file_name.coding = 0;
		} else {
			// The copy takes this string's coding with bit 7 cleared, so the result cannot be
			// appended to.
			file_name.coding = str_cod_1;
		}
		int bytes_per_char = file_name.coding == 0 ? 2 : 1;
		file_name.data = new byte[file_name.length << (bytes_per_char - 1)];
		// len_copied is the byte count of the first part, so the second part lands right after it.
		int len_copied = copyChars(file_name1.data, file_name1.offset, 
				file_name.data, 0,
				file_name1.length,
				str_cod_1, file_name.coding);
		copyChars(file_name2.data, file_name2.offset,
				file_name.data, len_copied,
				file_name2.length, 
				str_cod_2, file_name.coding);
		return file_name;
	}
	
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			// Byte characters are masked in charAt, so byte 0xE9 yields char U+00E9 instead of a
			// negative value.
			buffer.append((char)charAt(i));
		}
		return buffer.toString();
	}
	
	final short charAt(int index) {
		
		if ((coding & 0x7f) == 0) {
			// index counts characters from offset; no check beyond the array bounds.
			int offset = this.offset + (index << 1);
			return (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
		} else {
			return (short)(0xff & (data[offset + index]));
		}
		
	}
	
	/** Returns length of string */
	public final int getLength() {
		return length;
	}
	
	/** Returns substring from index
	 * @param firstIndex start index
	 * @param lastIndex exclusive upto this index
	 */
	public final CompactString substring(int firstIndex, int lastIndex) {	
		CompactString substyle = new CompactString();
		substyle.coding = (byte)(coding & 0x7f);
		int bytes_per_character = substyle.coding == 0 ? 2 : 1;
		substyle.length = (short)(lastIndex - firstIndex);
		substyle.offset = (offset + (firstIndex * bytes_per_character));
		// The result shares this data array and has bit 7 cleared, e.g. substring(2, 5) of a wide
		// string at offset 0 gets byte offset 4 and length 3.
		substyle.data = data;
		return substyle;
	}
	
	// clears a mutable string; the requested length is not used
	public final void truncate(int new_length) {
		if (!isMutable()) {
			return;
		}
		// Only the count is reset; the bytes stay in data, where substrings taken earlier still
		// read them.
		length = 0;
	}

	public final int indexOf(CompactString str, int offset) {
		// For each start position, characters are compared until a mismatch, the end of this
		// string, or a full match; an empty str never matches, giving -1.
		for (int i = offset; i < length; i++) {
			int _length = 0;
			while	(
			( _length < str.length) && (i + _length < length) && (
			this.charAt(i + _length) == str.charAt((_length))) ) {
				if (_length == str.length - 1) {
					return i;
				}
				_length++;
			}
		}
		return -1;
	}
	
	private static int copyChars(byte source_adr[], int source_offset, 
			byte destination_adr[], int destination_offset,
			short count, int source_coding, int destination_coding) {
		int len;
		// len is the number of bytes written in the destination coding, which callers add to their
		// write position.
		if (destination_coding != 0) {
			len = count;
		} else {
			len = count << 1;
		}
		// Bytes are copied unchanged when the codings are equal or a byte string goes into a byte
		// destination.
		if ((source_coding == destination_coding) 
		    || ((source_coding == 1)
				&& (destination_coding != 0))) {
			System.arraycopy(source_adr, source_offset, 
					destination_adr, destination_offset, len);
		} else {    
			// widen each byte character to two bytes
			for (int i = source_offset; i < source_offset + count; i++) {
				short c;
				// Bytes above 0x7f go through CharMap.toWideChar; lower bytes keep their value
				// with a zero high byte.
				if ((c = (short)(0xff & source_adr[i])) > 0x7f) {
					c = CharMap.toWideChar(c);
				}
				destination_adr[destination_offset++] = (byte)(c >> 8);
				destination_adr[destination_offset++] = (byte)(c);
			}
		}
		return len;
	}
}
