/*
 * Saves and restores a Share the Wealth deck as a count followed by each card's kind, rebuilding
 * cards with StwCard.create in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class StwCardListCodec extends ItemList {

	public final void readFrom(ByteArrayInputStream stream) {
		count = StreamHelper.readInt(stream);
		head = null;
		Node prev = null;
		for (int i = 0; i < count; i++) {
			Node card = StwCard.create(StreamHelper.readInt(stream));
			if (prev == null)
				head = card;
			else
				prev.next = card;
			prev = card;
		}
	}

	public final void writeTo(ByteArrayOutputStream stream) {
		StreamHelper.writeInt(stream, count);
		// The count field is written as it stands, so it must match the list's length for readFrom
		// to read back correctly.
		for (Node card = head; card != null; card = card.next)
			StreamHelper.writeInt(stream, card.index);
	}
}
