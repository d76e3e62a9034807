/**
 * Singly linked list entry pairing an integer index with a Sprite, chained through next.
 */
public class Node
{
	Node next;
	int	index;
	Sprite drawable;
}
