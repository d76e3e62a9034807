/** Screen that steps through actions. */
public final class StepScreen extends MenuScreen3
{
    /** Which step this is in the series */
    int index;

    /** Current chosen pieces */
    markerOrder board;

    /** Stores the chosen count and prompts for the first step. */
    final void finishWithResult()
    {
        board.total = count;
        phase = 0;
        setPrompt(Resources.getString(72, null));
    }

    /** Advances the prompt screen. */
    final void nextStage()
    {
        if (phase == 0)
        {
            selected = cursor;
            phase = 1;

            board.chosen[index] = selected;
            used[selected] = 1;

            setPrompt(Resources.getString(73, null));

            cursor = 0;
            while (cursor < 4 && isFree())
                ++cursor;
        }
        else
        {
            picked = cursor;
            board.picked[index] = picked;
            taken[picked] = 1;

            ++index;

            // Finished
            if (index >= count)
            {
                GameCanvas.instance.lastIconId = 10;
                GameCanvas.instance.sceneManager.advance();
                return;
            }

            setPrompt(Resources.getString(72, null));
            phase = 0; // reset

            cursor = 0;
            while (cursor < 4 && isFree())
                ++cursor;
        }
    }

    private void setPrompt(CompactString text)
    {
        prompt.setBuffer(Resources.getString(138, null));
        prompt.appendText(" ");

        switch(index)
        {
        case 0: prompt.appendBuffer(Resources.getString(172, null));break;
        case 1: prompt.appendBuffer(Resources.getString(173, null));break;
        case 2: prompt.appendBuffer(Resources.getString(174, null));break;
        case 3: prompt.appendBuffer(Resources.getString(175, null));break;
        }

        prompt.appendText(" ");
        prompt.appendBuffer(text);
    }

    public final void onKeyDown(int index)
    {
        // Go back
        if (GameCanvas.instance.isBackSelected(index))
        {
            if (phase == 2)
            {
                GameCanvas.instance.lastIconId = -1;
                GameCanvas.instance.sceneManager.advance();
                return;
            }
            if (phase == 1)
            {
                phase = 0;
                setPrompt(Resources.getString(72, null));

                int picked1;

                if ((picked1 = board.picked[this.index]) != -1)
                {
                    taken[picked1] = 0;
                    board.picked[this.index] = -1;
                }

                if ((picked1 = board.chosen[this.index]) != -1)
                {
                    used[picked1] = 0;
                    board.chosen[this.index] = -1;
                }
            }
            else if (phase == 0)
            {
                // If we are at the first piece selection, return to start.
                if (this.index == 0)
                {
                    phase = 2;
                    prompt.setBuffer(Resources.getString(127, null));
                    count = 2;
                    options[count - 2].pressed = true;
                    used[0] = 0;
                    taken[0] = 0;
                }
                else
                {
                    phase = 1;
                    if (board.chosen[this.index] != -1)
                    {
                        used[board.chosen[this.index]] = 0;
                    }

                    this.index--;

                    if (board.picked[this.index] != -1)
                    {
                        taken[board.picked[this.index]] = 0;
                        board.picked[this.index] = -1;
                    }
                    setPrompt(Resources.getString(73, null));
                }
                return;
            }

            return;
        }


        super.onKeyDown(index);
    }
}
