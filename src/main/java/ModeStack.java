/**
 * Keeps a stack of up to 32 screens where push, pop and replace requests are only recorded, then
 * applied when flush runs. One pending action is held at a time, coded 0 for push, 1 for pop and 2
 * for replace, and a second request before flush is dropped. Entering a screen calls onHide on the
 * old top and onUpdate on the new one, and leaving calls onHide on the top.
 */
public final class ModeStack {

    private Screen[] modes;
    public int modeIndex;
    public int nextAction;
    private Screen pendingMode;

    public ModeStack() {
        modes = new Screen[32];
        modeIndex = -1;
        nextAction = -1;
        pendingMode = null;
    }

    public final void replaceMode(Screen mode) {
        // Unlike push and pop, a rejected replace is not logged.
        if (nextAction != -1) {
            return;
        }
        nextAction = 2;
        pendingMode = mode;
    }

    public final void pushMode(Screen mode) {
        if (nextAction != -1) {
            BaseCanvas.log("pushMode: overwriting next action");
            return;
        }
        nextAction = 0;
        pendingMode = mode;
    }

    public final void popMode() {
        if (nextAction != -1) {
            BaseCanvas.log("popMode: overwriting next action");
            return;
        }
        nextAction = 1;
        pendingMode = null;
    }

    public final Screen currentMode() {
        if (modeIndex == -1) {
            return null;
        }
        return modes[modeIndex];
    }

    private void enterMode(Screen mode) {
        // Index 31 is the last slot of the 32-entry array, so a further push is logged and
        // ignored.
        if (modeIndex >= 31) {
            BaseCanvas.log("mode stack overflow");
            return;
        }
        Screen current = currentMode();
        if (current != null) {
            current.onHide();
        }
        modeIndex++;
        modes[modeIndex] = mode;
        currentMode().onUpdate();
    }

    private void exitMode(boolean notifyUnderlying) {
        Screen current;
        Screen underlying;

        current = currentMode();
        if (current == null) {
            BaseCanvas.log("doPopMode called when there is no mode");
            return;
        }
        current.onHide();
        modeIndex--;
        underlying = currentMode();
        // Replace passes false here because enterMode notifies the new top right after.
        if (notifyUnderlying && underlying != null) {
            underlying.onUpdate();
        }
    }

    public final void flush() {
        while (nextAction != -1) {
            int action;
            Screen mode;
            
            action = nextAction;
            mode = pendingMode;
            // The pending request is cleared before it is applied, so onHide or onUpdate callbacks
            // may queue another action, which the loop then runs in this same flush.
            nextAction = -1;
            pendingMode = null;

            if (action == 2) {
                if (currentMode() != null) {
                    exitMode(false);
                }
                enterMode(mode);
            } else if (action == 0) {
                enterMode(mode);
            } else if (action == 1) {
                exitMode(true);
            }
        }
    }

    // Always returns the mode directly below the top one; the argument is not used.
    public final Screen peekMode(int offsetFromTop) {
        int index;

        index = modeIndex - 1;
        if (index < 0) {
            return null;
        } else {
            return modes[index];
        }
    }
}
