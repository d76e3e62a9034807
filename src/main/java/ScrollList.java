/**
 * A list of sprites whose current entry follows a CountdownTimer.
 */
class ScrollList {
    ObjectList items = new ObjectList();
    CountdownTimer scroller = new CountdownTimer();
    private int itemHeight;
    boolean ready;

    void reset(int itemHeight) {
        this.itemHeight = itemHeight;
        this.ready = false;
        this.scroller.start(0);
        this.items.clear();
    }

    /** Append a frame by sprite reference. */
    final void addItem(Sprite item) {
        items.add(item);
    }

    /** Append the first count numbered frames of a sequence. */
    final void addItems(ImageLoader loader, String prefix, String suffix, int count, boolean something, boolean other) {
        for (int i = 0; i < count; i++) {
            addItem(loader.lookupSequence(prefix, suffix, i, false, false));
        }
    }

    int totalHeight() {
        return itemHeight * items.getCount();
    }

    final Sprite getItem(int index) {
        if (index < 0 || index >= items.getCount()) {
            return null;
        }
        return (Sprite) items.get(index);
    }

    /** Start/restart the scroll animation. */
    final void layout() {
        scroller.start(totalHeight());
        ready = true;
    }

    final boolean isReady() {
        if (!ready) {
            return false;
        }
        return scroller.isExpired();
    }

    /**
     * Index of the entry the timer has reached, or -1 if the list is empty.
     * Until layout() is called, an expired timer is wrapped around.
     */
    public int getSelectedIndex() {
        if (items.getCount() == 0) {
            return -1;
        }
        if (!scroller.isPaused()) {
            while (scroller.isExpired() && !ready) {
                int offset = -scroller.getRemaining();
                scroller.start(totalHeight());
                scroller.shiftStart(offset);
            }
        }
        int offset = scroller.getElapsed();
        int index = offset / itemHeight;
        if (index >= items.getCount()) {
            index = items.getCount() - 1;
        }
        return index;
    }

    final Sprite getSelectedItem() {
        return getItem(getSelectedIndex());
    }
}
