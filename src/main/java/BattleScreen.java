/*
 * Runs a pass-and-play session for up to four players on top of GameScreen, from setup through
 * turn handover. startSetup pushes a StepScreen that shares the MarkerOrder battleState as its
 * board, and handleChoice later copies the picks stored there into the player slots. rebuildOrder
 * deals each player three cards and announces the first turn. During play, nextPlayer moves
 * currentIndex round the table and saves. idle then either opens the page menu, shows one queued
 * event for the current player, or sets up that player's turn. checkRoundEnd chooses between
 * keeping the same player and passing on, and writeTo and readFrom persist only the busy flag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class BattleScreen extends GameScreen
{

	/**
	 * Set by nextPlayer and cleared by idle and handleChoice; checkRoundEnd calls exitFlag only
	 * while it is false, and it is the one value written by writeTo.
	 */
	private boolean busy;

	/**
	 * One flag per slot; rebuildOrder sets it for every active player so that player's next idle
	 * opens the page menu once and then clears the flag.
	 */
	private boolean pendingActions[];

	/**
	 * Shared with the setup screen as its board; that screen fills picked, chosen and total, which
	 * handleChoice reads back.
	 */
	private MarkerOrder battleState;

	public BattleScreen()
	{
		battleState = new MarkerOrder();
		passAndPlay = true;
		pendingActions = new boolean[4];
		for (int i = 0; i < 4; i++)
		{
			pendingActions[i] = false;
		}

	}

	final void startSetup()
	{
		Sprite sprites[] = new Sprite[4];
		// Column 2 of each carFrames row supplies one icon per slot; a null entry leaves that
		// slot's icon untouched.
		sprites[0] = carFrames[0][2];
		sprites[1] = carFrames[1][2];
		sprites[2] = carFrames[2][2];
		sprites[3] = carFrames[3][2];
		StepScreen stepScreen = new StepScreen();
		stepScreen.host = hud;
		stepScreen.index = 0;
		for (int i = 0; i < 4; i++)
		{
			stepScreen.slots[i] = players[i];
			if (sprites[i] != null)
			{
				stepScreen.slotIcons[i] = sprites[i];
			}
		}

		stepScreen.ready = false;
		stepScreen.layoutSlots();
		stepScreen.mode = 2;
		stepScreen.messages.setBuffer(Resources.getText(127, null));
		stepScreen.rowIndex = 2;
		stepScreen.options[0].pressed = true;
		stepScreen.options[1].pressed = false;
		stepScreen.options[2].pressed = false;
		stepScreen.board = battleState;
		stepScreen.showAll = true;
		stepScreen.slotCount = 4;
		// -1 in picked and chosen marks a slot with no choice yet, so values from an earlier setup
		// cannot leak into handleChoice.
		for (int i = 0; i < 4; i++)
		{
			stepScreen.slotLocked[i] = 0;
			stepScreen.slotLockedAlt[i] = 0;
			battleState.picked[i] = -1;
			battleState.chosen[i] = -1;
		}

		// The setup screen is pushed here and its result arrives later through handleChoice rather
		// than being returned.
		GameCanvas.instance.sceneManager.pushMode(stepScreen);
		setState(12);
	}

	final void handleChoice(boolean flag)
	{
		// A false flag means the choice was not confirmed, and no player state changes.
		if (!flag)
		{
			return;
		}
		// Only the first total slots are filled; for example, total 3 fills players 0 to 2 and the
		// next loop nulls slot 3.
		playerCount = battleState.total;
		for (int i = 0; i < playerCount; i++)
		{
			// Each chosen player becomes human-controlled and takes its side from picked and its
			// slot from chosen.
			assignSlot(players[i], battleState.chosen[i], battleState.picked[i]);
			players[i].computer = false;
			players[i].slot = i;
			players[i].side = battleState.picked[i];
			players[i].slot = battleState.chosen[i];
			rankedPlayers[i] = players[i];
		}

		for (int j = playerCount; j < 4; j++)
		{
			// Unused slots are nulled so that loops checking players[slot] != null, as in idle,
			// skip them.
			players[j] = null;
		}

		for (int k = 0; k < 4; k++)
		{
			// -1 means no finish position has been recorded for that place.
			finishPositions[k] = -1;
		}

		super.pendingIndex = 0;
		subRound = true;
		turnCount = 0;
		busy = false;
	}

	final void startTurn(boolean flag)
	{
		// The message is picked by priority: the flag first (checkRoundEnd passes true), then
		// retired, then losesTurn, then the default text.
		GameState player = players[currentIndex];
		hud.setPlayer(player);
		if (!subRound)
		{
			updateButtons();
		}
		sortPlayers();
		GameState.writeName(scratchText, player.slot, true, true, true);
		if (flag)
		{
			scratchText.appendBuffer(Resources.getText(61, null));
		} else
		if (player.retired)
		{
			scratchText.appendBuffer(Resources.getText(162, null));
		} else
		if (player.losesTurn)
		{
			scratchText.appendBuffer(Resources.getText(165, null));
		} else
		{
			scratchText.appendBuffer(Resources.getText(62, null));
		}
		hud.showMessage(0, scratchText.getBuffer(), GameCanvas.instance.getTextFont(), -1);
		board.clearPending();
		// A player who loses the turn goes to state 14. Otherwise the timer starts between the two
		// setState calls, so the state left in place is 20.
		if (player.losesTurn)
		{
			setState(14);
			timer.start(1500);
		} else
		{
			setState(7);
			timer.start(1500);
			setState(20);
		}
	}

	final void announceFinish()
	{
		// Works on pendingIndex rather than currentIndex, so the finishing player can differ from
		// the one whose turn it is.
		GameState player = players[super.pendingIndex];
		int i = player.slot;
		GameState.writeName(scratchText, i, true, true, true);
		scratchText.appendBuffer(Resources.getText(129, null));
		board.clearPending();
		hud.showMessage(0, scratchText.getBuffer(), GameCanvas.instance.getTextFont(), -1);
		setState(7);
		timer.start(1500);
		setState(20);
		hud.setPlayer(players[super.pendingIndex]);
	}

	final void nextPlayer()
	{
		hud.hideMessage();
		currentIndex++;
		// The index wraps to 0 after the last player, and firstRound is cleared only then. With
		// playerCount 3 the order is 0, 1, 2, then 0 with firstRound false.
		if (currentIndex >= playerCount)
		{
			currentIndex = 0;
			firstRound = false;
		}
		setState(15);
		GameState player = players[currentIndex];
		GameState.writeName(scratchText, player.slot, true, true, true);
		scratchText.appendBuffer(Resources.getText(176, null));
		hud.showMessage(0, scratchText.getBuffer(), GameCanvas.instance.getTextFont(), -1);
		hud.setPlayer(players[currentIndex], true);
		board.setActivePlayer(currentIndex);
		// The game is saved after busy is set, so the saved flag is true.
		busy = true;
		saveGame();
	}

	final void idle()
	{
		// Each call restarts the timer and handles one thing: first a pending page menu, then one
		// event, and only when neither applies the turn setup.
		timer.start(250);
		busy = false;
		if (pendingActions[currentIndex])
		{
			openPageMenu();
			pendingActions[currentIndex] = false;
			return;
		}
		if (players[currentIndex].events != null)
		{
			// events is a list linked through next; only the head is taken and the list is
			// advanced one node, so each idle call shows at most one event.
			Rect gameEvent = players[currentIndex].events;
			if (players[currentIndex].events != null)
			{
				players[currentIndex].events = players[currentIndex].events.next;
			}
			Rect event = gameEvent;
			int k = 0;
			MutableString message = new MutableString();
			// Finds the index whose slot equals event.x; if none matches, k stays 0 and player 0
			// is named.
			for (int slot = 0; slot < 4; slot++)
			{
				if (players[slot] != null && players[slot].slot == event.x)
				{
					k = slot;
					break;
				}
			}

			// Event kind 7 is the only one that passes false as the third writeName argument.
			final boolean targeting = event.y != 7;
			GameState target = players[k];
			GameState.writeName(message, target.slot, targeting, true, false);
			switch (event.y)
			{
			case 7: // '\007'
				MutableString formatted = new MutableString();
				formatted.concat2(Resources.getText(354, null), message.getBuffer());
				message.setFrom(formatted);
				break;

			case 0: // '\0'
				if (event.height != 0)
				{
					// With a nonzero height, text 178 is used without its last character and is
					// followed by a space and text 181.
					message.appendBuffer(Resources.getText(178, null).substring(0, Resources.getText(178, null).getLength() - 1));
					message.appendText(" ");
					message.appendBuffer(Resources.getText(181, null));
				} else
				{
					message.appendBuffer(Resources.getText(178, null));
				}
				break;

			case 1: // '\001'
				message.appendBuffer(Resources.getText(179, null));
				break;

			case 4: // '\004'
				CompactString s;
				if (target.marks[0] == 0)
				{
					s = Resources.getText(183, null);
				} else
				{
					s = Resources.getText(184, null);
				}
				message.appendBuffer(s);
				break;

			case 2: // '\002'
				MutableString sentence = new MutableString();
				MutableString amountText = new MutableString();
				CompactString s1;
				// A nonzero height uses pattern 189 with the name only; otherwise pattern 188 also
				// receives event.width formatted as money.
				if (event.height != 0)
				{
					s1 = Resources.getText(189, null);
					sentence.concat2(s1, message.getBuffer());
				} else
				{
					GameHud.formatMoney(event.width, amountText);
					s1 = Resources.getText(188, null);
					sentence.concat3(s1, message.getBuffer(), amountText.getBuffer());
				}
				message.setFrom(sentence);
				break;

			case 3: // '\003'
				message.appendBuffer(Resources.getText(180, null));
				message.appendText(" ");
				CompactString s2;
				if (event.height != 0)
				{
					s2 = Resources.getText(181, null);
					message.appendBuffer(s2);
				} else
				{
					s2 = Resources.getText(182, null);
					message.appendBuffer(s2);
					message.appendText(" ");
					MutableString costText = new MutableString();
					GameHud.formatMoney(event.width, costText);
					message.append2(costText);
				}
				break;

			case 5: // '\005'
				// An extra outside 0 to 2 appends nothing; this case shows the message and sets
				// state 16 itself, then returns.
				switch (event.extra)
				{
				default:
					break;

				case 0: // '\0'
					message.appendBuffer(Resources.getText(185, null));
					break;

				case 1: // '\001'
					message.appendBuffer(Resources.getText(186, null));
					break;

				case 2: // '\002'
					message.appendBuffer(Resources.getText(187, null));
					break;
				}
				hud.showMessage(0, message.getBuffer(), GameCanvas.instance.smallFont, -1);
				setState(16);
				return;

			case 6: // '\006'
				MutableString detail = new MutableString();
				// An extra other than 0 or 1 leaves detail empty, so only the name is shown.
				switch (event.extra)
				{
				case 0: // '\0'
					detail.concat2(Resources.getText(350, null), Resources.getText(150, null));
					break;

				case 1: // '\001'
					detail.concat2(Resources.getText(350, null), Resources.getText(151, null));
					break;
				}
				message.append2(detail);
				break;
			}
			hud.showMessage(0, message.getBuffer(), GameCanvas.instance.smallFont, -1);
			setState(16);
		} else
		{
			// Reached when there is no pending menu and no queued event: the turn state is set,
			// and in the first round it is 2.
			exitFlag();
			if (firstRound)
			{
				setState(2);
			} else
			if (!players[currentIndex].losesTurn)
			{
				setState(20);
			}
			GameState current = players[currentIndex];
			if (!subRound)
			{
				updateButtons();
			}
			hud.setPlayer(players[currentIndex]);
			board.setActivePlayer(currentIndex);
			// Outside the first round, an idle computer player gets a number automatically instead
			// of choosing one.
			if (!firstRound && (current.computer && current.isIdle()))
			{
				// draw until an unused number comes up
				int i1 = GameCanvas.instance.nextRandom() % 10;
				// At least one of the ten usedSlots entries must be zero or this draw never stops.
				for (; usedSlots[i1] != 0; i1 = GameCanvas.instance.nextRandom() % 10) { };
				current.number = i1;
				current.addMoney(-10000);
				usedSlots[i1] = 1;
				setState(11);
				timer.start(3000);
				MutableString numberText = new MutableString();
				// The shown number is one-based; a draw of 4 is displayed as 5.
				numberText.appendInt(i1 + 1);
				infoText.concat3(Resources.getText(120, null), current.nameText, numberText.getBuffer());
				hud.showMessage(0, infoText.getBuffer(), GameCanvas.instance.smallFont, 3000);
			}
			saveGame();
		}
	}

	final void rebuildOrder()
	{
		// Starts again from player 0, sets each standing to its index and flags each player's page
		// menu for their first idle.
		setState(2);
		board.clearPending();
		currentIndex = 0;
		for (int i = 0; i < playerCount; i++)
		{
			players[i].dirty = true;
			players[i].setStanding(i);
			pendingActions[i] = true;
		}

		for (int j = playerCount; j < 4; j++)
		{
			players[j] = null;
		}

		// Runs after unused slots are nulled, so the board sees only active players.
		board.refreshPlayers();
		for (int k = 0; k < playerCount; k++)
		{
			for (int cardIndex = 0; cardIndex < 3; cardIndex++)
			{
				// Cards are dealt in player order, three to player 0 before any go to player 1,
				// each taken from lifeNodes and cast to StwCard.
				players[k].addCard((StwCard) lifeNodes.takeCard());
			}

		}

		setState(15);
		GameState player = players[currentIndex];
		GameState.writeName(scratchText, player.slot, true, true, true);
		scratchText.appendBuffer(Resources.getText(176, null));
		hud.showMessage(0, scratchText.getBuffer(), GameCanvas.instance.getTextFont(), -1);
		hud.setPlayer(players[currentIndex]);
		board.setActivePlayer(0);
	}

	final void nextAndAnnounce()
	{
		nextPlayer();
	}

	final GameState humanPlayer()
	{
		// Returns the player at currentIndex without checking its computer flag.
		return players[currentIndex];
	}

	final void checkRoundEnd()
	{
		// Saves before deciding. A finished path ending on a waypoint whose kind is not 24 keeps
		// the same player through startTurn(true); any other case passes the turn.
		saveGame();
		GameState player = players[currentIndex];
		if (player.walker.isPathComplete())
		{
			GameState current = players[currentIndex];
			int andGetFlags = current.walker.getCurrentWaypoint().kind;
			if (andGetFlags != 24)
			{
				startTurn(true);
				return;
			}
		}
		nextPlayer();
		if (!firstRound && state != 11 && !busy)
		{
			exitFlag();
		}
	}

	final void setPlayMode()
	{
		passAndPlay = true;
	}

	final void writeTo(ByteArrayOutputStream dataoutputstream)
	{
		// readFrom must read the same single boolean in the same order.
		StreamHelper.writeBoolean(dataoutputstream, busy);
	}

	final void readFrom(ByteArrayInputStream datainputstream)
	{
		busy = StreamHelper.readBoolean(datainputstream);
	}
}
