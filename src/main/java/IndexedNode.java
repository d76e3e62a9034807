/**
 * Linked-list node that carries an int value ahead of next.
 */
public final class IndexedNode extends Node
{
	int value;
	
	IndexedNode(int value, Node next)
	{
		this.value = value;
		this.next = next;
	}
}
