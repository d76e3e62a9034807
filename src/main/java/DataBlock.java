/**
 * Holds sprites, string and int arrays, counters and scroll lists, with no logic.
 */
final class DataBlock
{

	public DataBlock()
	{
	}

	Sprite type;

	Sprite[] frames;

	public MutableString[] names;

	public int[] values;

	MutableString[] labels;

	int count;

	int[] indices;

	int index;

	ScrollList[] items;
}
