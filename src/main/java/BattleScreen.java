import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class BattleScreen extends GameScreen
{

	private boolean busy;

	private boolean pendingActions[];

	private markerOrder battleState;

	public BattleScreen()
	{
		battleState = new markerOrder();
		nextBubble = true;
		pendingActions = new boolean[4];
		for (int i = 0; i < 4; i++)
		{
			pendingActions[i] = false;
		}

	}

	final void setupBattle()
	{
		Sprite sprites[] = new Sprite[4];
		sprites[0] = moneyBagAnim[0][2];
		sprites[1] = moneyBagAnim[1][2];
		sprites[2] = moneyBagAnim[2][2];
		sprites[3] = moneyBagAnim[3][2];
		StepScreen stepScreen = new StepScreen();
		stepScreen.hud = showCheatText;
		stepScreen.step = 0;
		for (int i = 0; i < 4; i++)
		{
			((CardScreen) stepScreen).players[i] = textBuffer[i];
			if (sprites[i] != null)
			{
				stepScreen.cardSprites[i] = sprites[i];
			}
		}

		stepScreen.done = false;
		stepScreen.init();
		stepScreen.mode = 2;
		stepScreen.title.setBuffer(Resources.getText(127, null));
		stepScreen.selection = 2;
		stepScreen.buttons[0].enabled = true;
		stepScreen.buttons[1].enabled = false;
		stepScreen.buttons[2].enabled = false;
		stepScreen.order = battleState;
		stepScreen.active = true;
		stepScreen.playerCount = 4;
		for (int i = 0; i < 4; i++)
		{
			stepScreen.scores[i] = 0;
			stepScreen.bets[i] = 0;
			battleState.positions[i] = -1;
			battleState.instanceIds[i] = -1;
		}

		GameCanvas.instance.sceneManager.push(stepScreen);
		setState(12);
	}

	final void startBattle(boolean flag)
	{
		if (!flag)
		{
			return;
		}
		currentBubble = battleState.count;
		for (int i = 0; i < currentBubble; i++)
		{
			placePlayer(textBuffer[i], battleState.instanceIds[i], battleState.positions[i]);
			textBuffer[i].eligible = false;
			textBuffer[i].slot = i;
			textBuffer[i].position = battleState.positions[i];
			textBuffer[i].instanceId = battleState.instanceIds[i];
			turnOrder[i] = textBuffer[i];
		}

		for (int j = currentBubble; j < 4; j++)
		{
			textBuffer[j] = null;
		}

		for (int k = 0; k < 4; k++)
		{
			showCheatBubble[k] = -1;
		}

		super.selectedIndex = 0;
		pendingBubble = true;
		stepCount = 0;
		busy = false;
	}

	final void announceResult(boolean flag)
	{
		GameState player = textBuffer[cursorIndex];
		showCheatText.showPlayer(player);
		if (!pendingBubble)
		{
			prepareBubble();
		}
		stopTurn();
		GameState.writeName(tagImage, player.instanceId, true, true, true);
		if (flag)
		{
			tagImage.appendBuffer(Resources.getText(61, null));
		} else
		if (player.eliminated)
		{
			tagImage.appendBuffer(Resources.getText(162, null));
		} else
		if (player.finished)
		{
			tagImage.appendBuffer(Resources.getText(165, null));
		} else
		{
			tagImage.appendBuffer(Resources.getText(62, null));
		}
		showCheatText.showMessage(0, tagImage.getBuffer(), GameCanvas.instance.getTextFont(), -1);
		cheatValue.clear();
		if (player.finished)
		{
			setState(14);
			explosionAnims.delay(1500);
		} else
		{
			setState(7);
			explosionAnims.delay(1500);
			setState(20);
		}
	}

	final void announceSelected()
	{
		GameState player = textBuffer[super.selectedIndex];
		int i = player.instanceId;
		GameState.writeName(tagImage, i, true, true, true);
		tagImage.appendBuffer(Resources.getText(129, null));
		cheatValue.clear();
		showCheatText.showMessage(0, tagImage.getBuffer(), GameCanvas.instance.getTextFont(), -1);
		setState(7);
		explosionAnims.delay(1500);
		setState(20);
		showCheatText.showPlayer(textBuffer[super.selectedIndex]);
	}

	final void nextPlayer()
	{
		showCheatText.hideMessage();
		cursorIndex++;
		if (cursorIndex >= currentBubble)
		{
			cursorIndex = 0;
			bubbleText = false;
		}
		setState(15);
		GameState player = textBuffer[cursorIndex];
		GameState.writeName(tagImage, player.instanceId, true, true, true);
		tagImage.appendBuffer(Resources.getText(176, null));
		showCheatText.showMessage(0, tagImage.getBuffer(), GameCanvas.instance.getTextFont(), -1);
		showCheatText.showPlayer(textBuffer[cursorIndex]);
		cheatValue.select(cursorIndex);
		busy = true;
		updateTurn();
	}

	final void processTurn()
	{
		explosionAnims.delay(250);
		busy = false;
		if (pendingActions[cursorIndex])
		{
			startTurn();
			pendingActions[cursorIndex] = false;
			return;
		}
		Object obj;
		if (textBuffer[cursorIndex].events != null)
		{
			obj = 1;
		} else
		{
			obj = null;
		}
		if (obj != null)
		{
			GameEvent gameEvent = textBuffer[cursorIndex].events;
			if (textBuffer[cursorIndex].events != null)
			{
				textBuffer[cursorIndex].events = textBuffer[cursorIndex].events.next;
			}
			GameEvent event = gameEvent;
			int k = 0;
			MutableString message = new MutableString();
			for (int slot = 0; slot < 4; slot++)
			{
				if (textBuffer[slot] != null && textBuffer[slot].slot == event.x)
				{
					k = slot;
					break;
				}
			}

			final boolean targeting = event.y != 7;
			GameState target = textBuffer[k];
			GameState.writeName(message, target.instanceId, targeting, true, false);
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
					message.appendBuffer(Resources.getText(178, null).substring(0, Resources.getText(178, null).length() - 1));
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
				if (textBuffer[event.x].marks[0] == 0)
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
				showCheatText.showMessage(0, message.getBuffer(), GameCanvas.instance.bubbleFrame, -1);
				setState(16);
				return;

			case 6: // '\006'
				MutableString detail = new MutableString();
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
			showCheatText.showMessage(0, message.getBuffer(), GameCanvas.instance.bubbleFrame, -1);
			setState(16);
		} else
		{
			resumeTurn();
			if (bubbleText)
			{
				setState(2);
			} else
			if (!textBuffer[cursorIndex].finished)
			{
				setState(20);
			}
			GameState current = textBuffer[cursorIndex];
			if (!pendingBubble)
			{
				prepareBubble();
			}
			showCheatText.showPlayer(textBuffer[cursorIndex]);
			cheatValue.select(cursorIndex);
			if (!bubbleText && (current.eligible && current.hasTicket()))
			{
				// draw until an unused number comes up
				int i1 = GameCanvas.instance.nextRandom() % 10;
				for (; usedNumbers[i1] != 0; i1 = GameCanvas.instance.nextRandom() % 10) { };
				current.number = i1;
				current.addMoney(-10000);
				usedNumbers[i1] = 1;
				setState(11);
				explosionAnims.delay(3000);
				MutableString numberText = new MutableString();
				numberText.appendInt(i1 + 1);
				explosionTimers.concat3(Resources.getText(120, null), current.name, numberText.getBuffer());
				showCheatText.showMessage(0, explosionTimers.getBuffer(), GameCanvas.instance.bubbleFrame, 3000);
			}
			updateTurn();
		}
	}

	final void dealCards()
	{
		setState(2);
		cheatValue.clear();
		cursorIndex = 0;
		for (int i = 0; i < currentBubble; i++)
		{
			textBuffer[i].inGame = true;
			textBuffer[i].setup(i);
			pendingActions[i] = true;
		}

		for (int j = currentBubble; j < 4; j++)
		{
			textBuffer[j] = null;
		}

		cheatValue.reset();
		for (int k = 0; k < currentBubble; k++)
		{
			for (int cardIndex = 0; cardIndex < 3; cardIndex++)
			{
				textBuffer[k].addCard((StwCard) deck.draw());
			}

		}

		setState(15);
		GameState player = textBuffer[cursorIndex];
		GameState.writeName(tagImage, player.instanceId, true, true, true);
		tagImage.appendBuffer(Resources.getText(176, null));
		showCheatText.showMessage(0, tagImage.getBuffer(), GameCanvas.instance.getTextFont(), -1);
		showCheatText.showPlayer(textBuffer[cursorIndex]);
		cheatValue.select(0);
	}

	final void skipTurn()
	{
		nextPlayer();
	}

	final GameState getCurrentPlayer()
	{
		return textBuffer[cursorIndex];
	}

	final void finishMove()
	{
		updateTurn();
		GameState player = textBuffer[cursorIndex];
		if (player.hand.hasCard())
		{
			GameState current = textBuffer[cursorIndex];
			int andGetFlags = current.hand.peek().kind;
			if (andGetFlags != 24)
			{
				announceResult(true);
				return;
			}
		}
		nextPlayer();
		if (!bubbleText && state != 11 && !busy)
		{
			resumeTurn();
		}
	}

	final void enableBubble()
	{
		nextBubble = true;
	}

	final void save(ByteArrayOutputStream dataoutputstream)
	{
		StreamHelper.writeBoolean(dataoutputstream, busy);
	}

	final void load(ByteArrayInputStream datainputstream)
	{
		busy = StreamHelper.readBoolean(datainputstream);
	}
}
