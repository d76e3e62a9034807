public final class IndexedNode extends Node
{
	int order;
	
	IndexedNode(int order, Node next)
	{
		this.order = order;
		this.next = next;
	}
}
