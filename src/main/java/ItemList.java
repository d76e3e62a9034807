/**
 * A singly linked pile of nodes with a count; takeCard unlinks a random node and returns it.
 */
public class ItemList {
	Node head;
	int count;

	// draws a random card of the pile
	final Node takeCard() {
		if (count == 0)
			return null;
		Node prev = null, node = head;
		for (int i = GameCanvas.instance.nextRandom() % count; i > 0; i--) {
			prev = node;
			node = node.next;
		}
		if (prev == null)
			head = node.next;
		else
			prev.next = node.next;
		// The node is detached so it no longer points into the pile.
		node.next = null;
		count--;
		return node;
	}
}
