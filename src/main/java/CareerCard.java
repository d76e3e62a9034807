/**
 * Builds career cards from a fixed table. createCard maps a type from 0 to 11 to a text resource,
 * a starting salary, a maximum salary, a bonus and an icon from the canvas image cache, and stores
 * the type as the node index. The constructor takes its arguments as text, salary, maximum, bonus,
 * icon and index, so type 2 gives salary 40000, maximum 70000 and bonus 15000. Types 0–5 use
 * career images, types 6–11 use ccareer images, and four types pass -1 as the maximum. Any other
 * type logs a message and returns null. addSalary adds to salary without checking maxSalary.
 */
public final class CareerCard extends Node {
	CompactString text;
	int salary;
	int bonus;
	int maxSalary;
	
	private CareerCard(CompactString txt, int p, int ms, int b, Sprite icon, int i) {
		text = txt;
		salary = p;
		bonus = b;
		maxSalary = ms;
		super.drawable = icon;
		this.index = i;
		next = null;
			}

	public final void addSalary(int amount) {
		salary += amount;
	}

	static CareerCard createCard(int cardType)
	{
	CompactString cs;
		ImageLoader loader = GameCanvas.instance.imageCache;
		switch(cardType)
		{
		case 0:
			cs = Resources.getText(21, null);
			return new CareerCard(cs, 30000, 60000, 10000, loader.getImage("career02.png"), cardType);
		case 1:
			cs = Resources.getText(22, null);
			return new CareerCard(cs, 50000, -1, 20000, loader.getImage("career05.png"), cardType);
		case 2:
			cs = Resources.getText(23, null);
			return new CareerCard(cs, 40000, 70000, 15000, loader.getImage("career04.png"), cardType);
		case 3:
			cs = Resources.getText(24, null);
			return new CareerCard(cs, 30000, 60000, 10000, loader.getImage("career03.png"), cardType);
		case 4:
			cs = Resources.getText(25, null);
			return new CareerCard(cs, 20000, 50000, 5000, loader.getImage("career01.png"), cardType);
		case 5:
			cs = Resources.getText(26, null);
			return new CareerCard(cs, 60000, -1, 25000, loader.getImage("career06.png"), cardType);
		case 6:
			cs = Resources.getText(17, null);
			return new CareerCard(cs, 40000, 70000, 15000, loader.getImage("ccareer01.png"), cardType);
		case 7:
			cs = Resources.getText(20, null);
			return new CareerCard(cs, 50000, 80000, 20000, loader.getImage("ccareer02.png"), cardType);
		case 8:
			cs = Resources.getText(16, null);
			return new CareerCard(cs, 70000, 110000, 30000, loader.getImage("ccareer03.png"), cardType);
		case 9:
			cs = Resources.getText(15, null);
			return new CareerCard(cs, 80000, 120000, 35000, loader.getImage("ccareer04.png"), cardType);
		case 10:
			cs = Resources.getText(18, null);
			return new CareerCard(cs, 90000, -1, 40000, loader.getImage("ccareer05.png"), cardType);
		case 11:
			cs = Resources.getText(19, null);
			return new CareerCard(cs, 100000, -1, 45000, loader.getImage("ccareer06.png"), cardType);
		default:
			BaseCanvas.log("Unknown CareerCard");
		}
		return null;
	}

}//CareerCard
