/**
 * Applies one effect to a player, choosing the action by kind, and gives size and targeting
 * answers for each kind. For money effects the hud transfer is started from the old balance before
 * addMoney changes it, so the shown animation runs from the old amount to the new one. Other kinds
 * grant items, record marks, or set player flags and status. computeSlotBonus turns a packed
 * amount and the player's marks into a charge.
 */
public final class UnitEffect
{

	final void applyEffect(GameState player, GameHud hud)
	{
		switch (kind)
		{
		case 0: // '\0'
			hud.showBank();
			// The new balance is computed before addMoney runs, so startTransfer must stay ahead
			// of the money change.
			hud.startTransfer(true, player.money, player, player.money - amount);
			player.addMoney(-amount);
			break;

		case 1: // '\001'
			hud.showBank();
			hud.startTransfer(false, player.money, player, player.money + amount);
			player.addMoney(amount);
			break;

		case 3: // '\003'
			hud.showBank();
			// An amount of -1 pays the stake to the player; any other amount plays the charge
			// sound and animation.
			if (amount == -1)
			{
				hud.startTransfer(false, player.money, player, player.money + player.getStake());
				GameCanvas.instance.getAudio().playSound(11);
				player.addMoney(player.getStake());
			} else
			{
				hud.showBank();
				GameCanvas.instance.getAudio().playSound(0);
				hud.startTransfer(true, player.money, player, player.money - player.getStake());
				if (player.career != null)
				{
					player.addMoney(-player.getStake());
				}
			}
			break;

		case 5: // '\005'
			// An amount of 2 grants the same random value of 0 or 1 twice; any other amount is
			// granted once as it is.
			if (amount == 2)
			{
				// twins, both of one random gender
				int i1 = GameCanvas.instance.nextRandom() % 2;
				player.grant(i1);
				player.grant(i1);
			} else
			{
				player.grant(amount);
			}
			break;

		case 7: // '\007'
			hud.showBank();
			GameCanvas.instance.getAudio().playSound(14);
			hud.startTransfer(false, player.money, player, player.money + player.getPayout());
			player.addMoney(player.getPayout());
			break;

		case 8: // '\b'
			hud.showBank();
			GameCanvas.instance.getAudio().playSound(14);
			hud.startTransfer(false, player.money, player, player.money + player.getPayout());
			player.addMoney(player.getPayout());
			player.settle();
			break;

		case 10: // '\n'
			// Writes the opposite of marks[0] at markCount: 1 when marks[0] is 0, otherwise 0.
			if (player.marks[0] == 0)
			{
				player.marks[player.markCount] = 1;
			} else
			{
				player.marks[player.markCount] = 0;
			}
			player.markCount++;
			break;

		case 16: // '\020'
			player.status = 5;
			break;

		case 18: // '\022'
			player.losesTurn = true;
			break;

		case 21: // '\025'
			int amt = computeSlotBonus(player, amount);
			if (amt != 0)
			{
				hud.showBank();
				hud.startTransfer(true, player.money, player, player.money - amt);
				player.addMoney(-amt);
			}
			break;
		}
	}

	final int getSlotSize()
	{
		// Kinds 7 and 8 give 2; kinds 9 to 14 and 25 give 3; kind 15 gives 4; every other kind
		// gives 1.
		switch (kind)
		{
		case 7: // '\007'
		case 8: // '\b'
			return 2;

		case 9: // '\t'
		case 10: // '\n'
		case 11: // '\013'
		case 12: // '\f'
		case 13: // '\r'
		case 14: // '\016'
		case 25: // '\031'
			return 3;

		case 15: // '\017'
			return 4;
		}
		return 1;
	}

	final boolean needsTarget()
	{
		switch (kind)
		{
		default:
			return false;

		case 9: // '\t'
		case 10: // '\n'
		case 11: // '\013'
		case 12: // '\f'
		case 13: // '\r'
		case 14: // '\016'
		case 24: // '\030'
		case 25: // '\031'
			return true;
		}
	}

	public static int computeSlotBonus(GameState player, int i1)
	{
		// The high 16 bits hold a base amount and the low 16 bits an amount per mark. Marks are
		// counted over indexes 2 to 15 where the value is not -1. For example, (500 << 16) | 100
		// with three such marks gives 500 + 100 * 3 = 800.
		int j = i1 >> 16;
		int k = i1 & 0xffff;
		int marks[] = player.marks;
		int l = 0;
		for (int i = 2; i < 16; i++)
		{
			if (marks[i] != -1)
			{
				l++;
			}
		}

		if (j != 0 || l != 0)
		{
			return j + k * l;
		}
		return 0;
	}

	int x;

	int y;

	int heading;

	int duration;

	int kind;

	int amount;

	int radius;

	int stack;

	int delay;

	int bonus;

	int limit;
}
