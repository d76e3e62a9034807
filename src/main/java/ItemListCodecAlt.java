import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class ItemListCodecAlt extends ItemList {

    public final void readFrom(ByteArrayInputStream stream) {
        Node prev;
        int capacity;

        count = StreamHelper.readInt(stream);
        if (count == 0) {
            head = null;
            return;
        }
        head = CareerCard.createCard(StreamHelper.readInt(stream));
        prev = (CareerCard)this.head;
        capacity = 1;
        while (capacity < count) {
            prev.next = CareerCard.createCard(StreamHelper.readInt(stream));
            prev = (CareerCard)prev.next;
            capacity++;
        }
        prev.next = null;
    }
    
    public final void writeTo(ByteArrayOutputStream stream) {
        StreamHelper.writeInt(stream, count);
        for (CareerCard card = (CareerCard)this.head; card != null; card = (CareerCard)card.next) {
            StreamHelper.writeInt(stream, card.index);
        }
    }
}
