/**
 * A small growable list of Objects.
 */
final class ObjectList {
    private Object[] data;
    /**
     * Length of the data array; count below is how many of its slots are filled.
     */
    private int size;
    private int count;
    private int growStep;

    public ObjectList() {
        init(8, 16);
    }

    public ObjectList(int initialCapacity, int increment) {
        // the arguments are ignored
        init(16, 8);
    }

    private void init(int capacity, int increase) {
        growStep = increase;
        resize(capacity);
        count = 0;
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            // Clears every slot up to the capacity, not just the filled ones, so the array keeps
            // no old references.
            data[i] = null;
        }
        count = 0;
    }

    public final void add(Object o) {
        // Grows by growStep when full: with the no-argument constructor, adding a ninth element
        // grows the array from 8 to 24 slots.
        if (size < count + 1) {
            resize(size + growStep);
        }
        data[count++] = o;
    }

    public final int getCount() {
        return count;
    }

    public final Object get(int index) {
        return data[index];
    }

    private void resize(int newSize) {
        Object[] grown = new Object[newSize];
        if (data != null) {
            // Only the first count slots are copied; on the first call from init, data is still
            // null.
            System.arraycopy(data, 0, grown, 0, count);
        }
        data = grown;
        size = newSize;
    }
}
