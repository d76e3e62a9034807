/*
 * Integer rectangle plus an extra value, linkable through next into a singly linked list and
 * loadable from a byte stream.
 */
import java.io.ByteArrayInputStream;

public final class Rect
{
	Rect next;
	int	x, y, width, height, extra;
	
	public Rect()
	{
		next = null;
	}
	
	Rect(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	Rect(int x, int y, int extra)
	{
		this.x = x;
		this.y = y;
		this.extra = extra;
	}
	Rect(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Fields are read in the stream order y, x, width, height, extra, so y comes before x.
	 */
	final void readFrom(ByteArrayInputStream is)
	{
		y = StreamHelper.readInt(is);
		x = StreamHelper.readInt(is);
		width = StreamHelper.readInt(is);
		height = StreamHelper.readInt(is);
		extra = StreamHelper.readInt(is);
	}
}
