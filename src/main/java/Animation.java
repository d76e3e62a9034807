/*
 * Plays a sequence of up to 16 sprite frames over time: each frame carries a duration, and the
 * scroller's elapsed time is walked through the running sum of durations to pick the frame now
 * showing. When the scroller has expired while unpaused and not ready, it is restarted over the
 * total, so playback loops.
 */
import java.util.Vector;

public final class Animation extends ScrollList {

    private Vector frameList;
    private int[] durations = new int[16];
    private int totalDuration;

    /**
     * Starts a new sequence; old durations stay in the array but are overwritten as frames are
     * added again.
     */
    final void reset(int count) {
        super.reset(count);
        frameList = new Vector();
        totalDuration = 0;
    }

    final int totalHeight() {
        return totalDuration;
    }

    public final int getSelectedIndex() {
        int index;
        int cumulative;
        int elapsed;

        if (super.items.getCount() == 0) {
            return -1;
        }
        if (!scroller.isPaused() && scroller.isExpired() && !ready) {
            scroller.start(totalDuration);
            return 0;
        }
        index = 0;
        cumulative = 0;
        elapsed = scroller.getElapsed();
        // Picks the first frame whose cumulative end time exceeds elapsed, e.g. durations 100,
        // 200, 100 and elapsed 250 give sums 100 then 300, so index 1; if no sum exceeds elapsed,
        // index stays 0.
        for (int i = 0; i < super.items.getCount(); i++) {
            cumulative += durations[i];
            if (cumulative > elapsed) {
                index = i;
                break;
            }
        }
        if (index >= super.items.getCount()) {
            index = super.items.getCount() - 1;
        }
        return index;
    }

    final void addFrame(Sprite image, int duration) {
        // Sixteen is the size of the durations array, so extra frames are logged and dropped.
        if (super.items.getCount() >= 16) {
            BaseCanvas.log("too namy frames added to anim.");
            return;
        }
        durations[super.items.getCount()] = duration;
        totalDuration += duration;
        super.addItem(image);
    }

    final void addPause(int frameIndex, int rate) {
        // Records a frame index for currentFrame and gives that step a fixed 1000 duration, stored
        // in the slot after the last added sprite.
        frameList.addElement(new Integer(frameIndex));
        durations[super.items.getCount()] = 1000;
        totalDuration += 1000;
    }

    final int currentFrame() {
        int index;
        int cumulative;
        int elapsed;

        if (frameList == null || frameList.size() == 0) {
            index = -1;
        } else if (!scroller.isPaused() && scroller.isExpired() && !ready) {
            scroller.start(totalDuration);
            index = 0;
        } else {
            index = 0;
            cumulative = 0;
            elapsed = scroller.getElapsed();
            for (int i = 0; i < frameList.size(); i++) {
                cumulative += durations[i];
                if (cumulative > elapsed) {
                    index = i;
                    break;
                }
            }
            if (index >= frameList.size()) {
                index = frameList.size() - 1;
            }
        }
        // Maps the chosen position back to the frame index stored by addPause, or -1 when none are
        // stored.
        return index < 0 ? -1 : ((Integer)frameList.elementAt(index)).intValue();
    }

    final void appendFrame(Sprite image) {
        if (super.items.getCount() >= 16) {
            BaseCanvas.log("too namy frames added to anim.");
            return;
        }
        super.addItem(image);
    }
}
