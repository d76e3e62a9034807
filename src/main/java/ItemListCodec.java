/*
 * Serializes a linked list of cards as an int count followed by one int per card, and rebuilds it
 * by creating each card from its int through CareerCard.createCard and linking the cards in stream
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class ItemListCodec extends ItemList {
    
    public final void readFrom(ByteArrayInputStream stream) {
        Node prev;
        int capacity;

        count = StreamHelper.readInt(stream);
        if (count == 0) {
            head = null;
            return;
        }
        head = CareerCard.createCard(StreamHelper.readInt(stream));
        prev = head;
        capacity = 1;
        while (capacity < count) {
            prev.next = CareerCard.createCard(StreamHelper.readInt(stream));
            prev = prev.next;
            capacity++;
        }
        prev.next = null;
    }
    
    public final void writeTo(ByteArrayOutputStream stream) {
        StreamHelper.writeInt(stream, count);
        // Writes each node's index, the value readFrom passes back to createCard.
        for (Node card = head; card != null; card = card.next) {
            StreamHelper.writeInt(stream, card.index);
        }
    }
}
