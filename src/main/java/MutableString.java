/**
 * A string that can be backed by either a Java String or a CompactString. Can
 * start as text, have characters added, and later be converted into a
 * CompactString.
 */
final class MutableString
{

	/**
	 * One 2048-capacity buffer shared by every instance; appendBuffer joins values in it and keeps
	 * only a copy, so no instance holds a reference to it.
	 */
	private static CompactString scratch = new CompactString(2048, 0);

	/**
	 * Holds the value in text mode; toBuffer and setBuffer set it to null once the value lives in
	 * buffer.
	 */
	private String text;

	private CompactString buffer;

	/**
	 * Chooses which field holds the value. The methods that read text directly log and return
	 * false, 0, -1, null or an empty string in buffered mode instead of throwing.
	 */
	private boolean buffered;

	private void reset()
	{
		// Leaves text alone, so callers set text first and then call this to return to text mode.
		buffered = false;
		buffer = null;
	}

	public final void toBuffer()
	{
		// Conversion is one-way; no method turns a buffered value back into text.
		if (buffered)
		{
			return;
		}
		buffer = new CompactString(text);
		buffered = true;
		text = null;
	}

	public MutableString()
	{
		text = "";
		reset();
	}

	public MutableString(String s)
	{
		setText(s);
	}

	public MutableString(MutableString other)
	{
		setFrom(other);
	}

	public final void setText(String s)
	{
		text = s;
		reset();
	}

	public final void setFrom(MutableString other)
	{
		// Shares the other object's buffer reference when it is buffered, instead of converting
		// it.
		if (other.buffered)
		{
			setBuffer(other.buffer);
		} else
		{
			setText(other.text);
		}
	}

	public final void setFromBytes(ByteArray bytes)
	{
		try
		{
			// Each byte becomes one character; if decoding fails, the error is logged, text keeps
			// its previous value and the object still returns to text mode.
			text = new String(bytes.data, 0, bytes.length, "ISO-8859-1");
		} catch (Exception exception)
		{
			BaseCanvas.log("could not encode string with ISO-8859-1");
		}
		reset();
	}

	public final void setBuffer(CompactString value)
	{
		text = null;
		buffer = value;
		buffered = true;
	}

	public final boolean equalsString(String s)
	{
		if (buffered)
		{
			BaseCanvas.log("Invalid state FGString.equals2");
			return false;
		} else
		{
			return getNativeText().equals(s);
		}
	} 

	final boolean startsWithString(String s)
	{
		if (buffered)
		{
			BaseCanvas.log("Invalid state FGString.startsWith");
			return false;
		} else
		{
			return getNativeText().startsWith(s);
		}
	} 

	/**
	 * Parses a signed decimal integer from the string. Returns 0 if the string is not a
	 * signed decimal integer.
	 * 
	 */
	public final int toInt()
	{ 
		if (buffered)
		{
			BaseCanvas.log("Invalid state FGString.toInt");
			return 0;
		}
		try
		{
			// For example, "-42" gives -42, while "4x" or a null text makes parseInt throw, and
			// the result is 0.
			return Integer.parseInt(text, 10 /* base */);
		} catch (Exception exception)
		{
			return 0;
		}
	} 

	public final boolean canParseToInt()
	{
		if (buffered)
		{
			BaseCanvas.log("Invalid state FGString.canParseToInt");
			return false;
		}
		try
		{
			Integer.parseInt(text /* string */, 10 /* base */);
			return true;
		} catch (Exception exception)
		{
			return false;
		}
	} 

	public final int toIntFromHex()
	{
		if (buffered)
		{
			BaseCanvas.log("Invalid state FGString.toIntFromHex");
			return 0;
		}
		try
		{
			// For example, "ff" gives 255; anything unparsable gives 0.
			return Integer.parseInt(text /* string */, 16 /* base */);
		} catch (Exception exception)
		{
			return 0;
		}
	} 

	public final void append2(MutableString other)
	{
		if (other.buffered)
		{
			appendBuffer(other.buffer);
		} else
		{
			appendText(other.getNativeText());
		}
	} 

	public final void appendBuffer(CompactString value)
	{
		// Appending a buffer permanently switches this object to buffered mode.
		if (!buffered)
		{
			toBuffer();
		}
		scratch.truncate(0);
		scratch.append(buffer);
		scratch.append(value);
		// The copy is required because scratch is emptied again by the next append on any
		// instance.
		buffer = scratch.copy();
	} 

	public final void appendInt(int i1)
	{
		appendText("" + i1);
	} 

	public final void appendText(String s)
	{
		if (buffered)
		{
			// In buffered mode the string is wrapped as a CompactString and joined through
			// appendBuffer.
			appendBuffer(new CompactString(s));
		} else
		{
			text += s;
		}
	} 

	public final int length()
	{
		if (buffered)
		{
			return buffer.getLength();
		}
		return text.length();
	} 

	public final int indexOf(char c)
	{
		if (buffered)
		{
			BaseCanvas.log("Invalid state FGString.indexOf1");
			return -1;
		} else
		{
			return indexOfFrom(c, 0);
		}
	} 

	public final int indexOfFrom(char c, int i1)
	{
		if (buffered)
		{
			BaseCanvas.log("Invalid state FGString.indexOf2");
			return -1;
		} else
		{
			return text.indexOf(c, i1);
		}
	} 

	public final int indexOfString(String s)
	{
		if (buffered)
		{
			BaseCanvas.log("Invalid state FGString.indexOf5");
			return -1;
		} else
		{
			return indexOfStringFrom(s, 0);
		}
	} 

	public final int indexOfStringFrom(String s, int i1)
	{
		if (buffered)
		{
			BaseCanvas.log("Invalid state FGString.indexOf6");
			return -1;
		} else
		{
			return text.indexOf(s, i1);
		}
	} 

	public final MutableString substringFrom(int i1)
	{
		if (buffered)
		{
			BaseCanvas.log("Invalid state FGString.substring1");
			return null;
		} else
		{
			return substring(i1, length());
		} 
	} 

	public final MutableString substring(int i1, int i2)
	{
		if (buffered)
		{
			BaseCanvas.log("Invalid state FGString.substring2");
			return null;
		}
		String s = text.substring(i1, i2);
		return new MutableString(s);
	} 

	public final void concat2(CompactString pattern, CompactString arg1)
	{
		CompactString[] args = {
			arg1
		};
		// Replaces the whole value with the formatted pattern, dropping what was held before,
		// which is why BattleScreen formats into a separate object and then calls setFrom.
		setBuffer(pattern.format(args));
	} 

	public final void concat3(CompactString pattern, CompactString arg1,
			CompactString arg2)
	{
		CompactString[] args = {
			arg1, arg2
		};
		setBuffer(pattern.format(args));
	} 

	public final void concat4(CompactString pattern, CompactString arg1,
			CompactString arg2, CompactString arg3)
	{
		CompactString[] args = {
			arg1, arg2, arg3
		};
		setBuffer(pattern.format(args));
	} 

	public final void concat5(CompactString pattern, CompactString arg1,
			CompactString arg2, CompactString arg3, CompactString arg4)
	{
		CompactString[] args = {
			arg1, arg2, arg3, arg4
		};
		setBuffer(pattern.format(args));
	} 

	public final String getNativeText()
	{
		if (buffered)
		{
			BaseCanvas.log("getNativeString called on sdk string");
			return "";
		}
		return text;
	} 

	public final CompactString getBuffer()
	{
		if (buffered)
		{
			return buffer;
		}
		// In text mode this builds a new CompactString on every call.
		return new CompactString(text);
	} 

	public final int getHash()
	{
		if (buffered)
		{
			BaseCanvas.log("Invalid state FGString.getHash");
			return 0;
		}
		return hashOf(text);
	} 

	public static int hashOf(String s)
	{ 
		// Adds the character codes, so the order of characters is ignored; "AB" and "BA" both give
		// 65 + 66 = 131.
		int i1 = s.length();
		int i2 = 0;
		for (int i3 = 0; i3 < i1; i3++)
		{
			int j = s.charAt(i3);
			if (j < 0)
			{
				j += 256;
			}
			i2 += j;
		}

		return i2;
	} 
}
