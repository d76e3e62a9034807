/*
 * Serialises the list as an int count followed by each node's value, and readList rebuilds
 * IndexedNodes in the same order. A zero count writes or reads nothing more and leaves head null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class NodeListCodec extends ItemList
{

	final void writeList(ByteArrayOutputStream os)
	{
		StreamHelper.writeInt(os, count);
		if(count == 0)
		{
			head = null;
			return;
		}
		IndexedNode cur = (IndexedNode) head;		
		for(int i = 0; i < count; i++)
		{
			StreamHelper.writeInt(os, cur.value);
			cur = (IndexedNode) cur.next;
		}
	}

	
	
	public final void readList(ByteArrayInputStream is)
	{
		count = StreamHelper.readInt(is);
		if(count == 0)
		{
			head = null;
			return;
		}
		head = new IndexedNode(StreamHelper.readInt(is), null);
		Node last = head;
		for(int i = 1; i < count; i++)
			last = last.next = new IndexedNode(StreamHelper.readInt(is), null);		
	}
	
}
