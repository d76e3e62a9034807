/**
 * Engine-level countdown/elapsed timer with pause/resume support.
 *
 * This timer uses real-time milliseconds and supports pausing so that
 * it does not tick while paused.
 */
public final class CountdownTimer {

    /** Elapsed time in ms when paused (frozen snapshot) */
    private int elapsedMs;

    /** Start timestamp in real-time milliseconds */
    private int startTime;

    /** Duration in ms */
    private int duration;

    /** End timestamp in real-time milliseconds (startTime + duration) */
    private int endTime;

    /** Whether the timer is currently paused */
    private boolean paused;

    /** Whether this timer still needs to be registered with BaseCanvas */
    private boolean pendingRegistration;

    /** Linked timer, cleared on construction */
    private CountdownTimer next;

    /**
     * A new timer starts paused with zero duration, so isExpired() is already true. Registration
     * with BaseCanvas waits until the first start().
     */
    public CountdownTimer() {
        elapsedMs = 0;
        startTime = 0;
        duration = 0;
        endTime = 0;
        paused = true;
        pendingRegistration = true;
        next = null;
    }

    /**
     * Starts the timer for the given duration.
     */
    public final void start(int durationMs) {
        // Registration happens once, on the first start(). Later restarts reuse the same list
        // entry.
        if (pendingRegistration) {
            BaseCanvas.getInstance().getTimers().add(this);
            pendingRegistration = false;
        }
        duration = durationMs;
        // The millisecond clock is cut to int. Differences between two such values still wrap
        // correctly for spans under about 24 days.
        startTime = (int)System.currentTimeMillis();
        endTime = startTime + duration;
        paused = false;
    }

    /**
     * Shifts the timer back in time (effectively making it expire earlier).
     */
    public final void shiftStart(int shiftAmount) {
        // Start and end move together, so the duration stays the same. elapsedMs also moves, so a
        // paused timer advances too. Example: shifting a 2000 ms timer by 500 leaves 1500 ms.
        endTime -= shiftAmount;
        startTime -= shiftAmount;
        elapsedMs += shiftAmount;
    }

    /**
     * Pauses the timer, freezing elapsed time.
     */
    public final void pause() {
        if (paused) return;
        elapsedMs = (int)System.currentTimeMillis() - startTime;
        paused = true;
    }

    /**
     * Resumes a paused timer, recalculating start/end times.
     */
    public final void resume() {
        if (!paused) return;
        // Back-dates the start so elapsed time continues from the frozen value. Example: frozen at
        // 300 and resumed at clock 10000 gives start 9700.
        startTime = (int)System.currentTimeMillis() - elapsedMs;
        endTime = startTime + duration;
        paused = false;
    }

    /**
     * Returns milliseconds elapsed since timer started.
     * If paused, returns the frozen elapsed value.
     */
    public final int getElapsed() {
        int elapsed = paused
            ? elapsedMs
            : ((int)System.currentTimeMillis() - startTime);
        // Elapsed time is clamped at 0. getRemaining() is not clamped and goes negative after
        // expiry.
        if (elapsed < 0) elapsed = 0;
        return elapsed;
    }

    /**
     * Returns milliseconds remaining before the timer expires.
     */
    public final int getRemaining() {
        if (paused) {
            return duration - elapsedMs;
        }
        return endTime - (int)System.currentTimeMillis();
    }

    /**
     * Returns true if the timer has expired.
     */
    public final boolean isExpired() {
        if (paused) {
            return elapsedMs >= duration;
        }
        // A running timer counts as expired only once the clock passes endTime, not at endTime
        // itself.
        return (int)System.currentTimeMillis() > endTime;
    }

    /**
     * Returns true if the timer is currently paused.
     */
    public final boolean isPaused() {
        return paused;
    }
}
