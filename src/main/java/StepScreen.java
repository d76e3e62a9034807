/** Screen that steps through actions. */
public final class StepScreen extends PlayerGridScreen
{
    /** Which step this is in the series */
    int index;

    /** Current chosen pieces */
    MarkerOrder board;

    /** Stores the chosen count and prompts for the first step. */
    final void finishWithResult()
    {
        // rowIndex becomes the number of steps, and nextStage finishes once index reaches it. Mode
        // 0 is the first choice of a step, prompted with text 72.
        board.total = rowIndex;
        mode = 0;
        setPrompt(Resources.getText(72, null));
    }

    /** Advances the prompt screen. */
    final void nextStage()
    {
        // In mode 0 the highlighted slot is stored as this step's chosen entry and locked in
        // slotLocked. The prompt switches to text 73, and the cursor moves to the first of the
        // four slots that isCurrentLocked does not report.
        if (mode == 0)
        {
            savedIndex = selectedIndex;
            mode = 1;

            board.chosen[index] = savedIndex;
            slotLocked[savedIndex] = 1;

            setPrompt(Resources.getText(73, null));

            selectedIndex = 0;
            while (selectedIndex < 4 && isCurrentLocked())
                ++selectedIndex;
        }
        else
        {
            // In mode 1 the slot is stored as this step's picked entry and locked in
            // slotLockedAlt, then the step advances.
            savedSubIndex = selectedIndex;
            board.picked[index] = savedSubIndex;
            slotLockedAlt[savedSubIndex] = 1;

            ++index;

            // Finished
            if (index >= rowIndex)
            {
                // After the last step, lastIconId 10 is left for the screen underneath and this
                // one closes.
                GameCanvas.instance.lastIconId = 10;
                GameCanvas.instance.sceneManager.popMode();
                return;
            }

            setPrompt(Resources.getText(72, null));
            mode = 0; // reset

            selectedIndex = 0;
            while (selectedIndex < 4 && isCurrentLocked())
                ++selectedIndex;
        }
    }

    /**
     * Builds text 138, a space, the step name, a space and the given text. The step name is text
     * 172 to 175 for steps 0 to 3, and nothing beyond that.
     */
    private void setPrompt(CompactString text)
    {
        messages.setBuffer(Resources.getText(138, null));
        messages.appendText(" ");

        switch(index)
        {
        case 0: messages.appendBuffer(Resources.getText(172, null));break;
        case 1: messages.appendBuffer(Resources.getText(173, null));break;
        case 2: messages.appendBuffer(Resources.getText(174, null));break;
        case 3: messages.appendBuffer(Resources.getText(175, null));break;
        }

        messages.appendText(" ");
        messages.appendBuffer(text);
    }

    public final void onKeyDown(int index)
    {
        // Go back
        if (GameCanvas.instance.isBackSelected(index))
        {
            // Back in mode 2 cancels the whole screen with lastIconId -1.
            if (mode == 2)
            {
                GameCanvas.instance.lastIconId = -1;
                GameCanvas.instance.sceneManager.popMode();
                return;
            }
            if (mode == 1)
            {
                // Back in mode 1 restarts the current step: each of its two entries that is set
                // (-1 means unset) is unlocked and cleared. this.index is the step, while index
                // here is the key code.
                mode = 0;
                setPrompt(Resources.getText(72, null));

                int picked1;

                if ((picked1 = board.picked[this.index]) != -1)
                {
                    slotLockedAlt[picked1] = 0;
                    board.picked[this.index] = -1;
                }

                if ((picked1 = board.chosen[this.index]) != -1)
                {
                    slotLocked[picked1] = 0;
                    board.chosen[this.index] = -1;
                }
            }
            else if (mode == 0)
            {
                // If we are at the first piece selection, return to start.
                if (this.index == 0)
                {
                    // Back at the first choice of step 0 returns to the start prompt, text 127,
                    // with rowIndex 2 and its first option pressed. It also unlocks slot 0 in both
                    // lists.
                    mode = 2;
                    messages.setBuffer(Resources.getText(127, null));
                    rowIndex = 2;
                    options[rowIndex - 2].pressed = true;
                    slotLocked[0] = 0;
                    slotLockedAlt[0] = 0;
                }
                else
                {
                    // At a later step, Back returns to the previous step's second choice. It
                    // unlocks the current step's chosen slot and clears the previous step's picked
                    // entry.
                    mode = 1;
                    if (board.chosen[this.index] != -1)
                    {
                        slotLocked[board.chosen[this.index]] = 0;
                    }

                    this.index--;

                    if (board.picked[this.index] != -1)
                    {
                        slotLockedAlt[board.picked[this.index]] = 0;
                        board.picked[this.index] = -1;
                    }
                    setPrompt(Resources.getText(73, null));
                }
                while (isCurrentLocked()) selectedIndex = (selectedIndex + 1) % 4; // the cursor leaves taken cars/drivers
                return;
            }

            while (isCurrentLocked()) selectedIndex = (selectedIndex + 1) % 4;
            return;
        }


        // Keys other than Back go to the parent grid's handling.
        super.onKeyDown(index);
    }
}
