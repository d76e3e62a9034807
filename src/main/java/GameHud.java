/**
 * Draws the bottom status panel of the board screen and the short-lived overlays on top of it:
 * player portraits with money and tile counts, a speech box, a top message box, flying money, a
 * spin result, wedding, baby or retirement panels with fireworks, a scrollable text box and cheat
 * readouts. reset must run first, since it loads images once and computes the HUD layout. Each
 * frame, update advances the timers and transfer state, and paint then draws whatever flags are
 * set. A transfer is a 2500 ms cycle (1500 ms of flight, then a hold) that startTransfer sets up.
 * Chained transfers and pay-all rounds start their next cycle from update, and finishTransfer cuts
 * any of them short and books the payments still due.
 */
public final class GameHud
{
/**
 * Fill colors for the seven box styles. reset copies them into vanA only when palette changes are
 * supported; otherwise every style gets tint1.
 */
private static int tint1=Painter.rgb(179, 180, 249);
private static int tint2=Painter.rgb(249, 239, 179);
private static int tint3=Painter.rgb(179, 249, 179);
private static int tint4=Painter.rgb(249, 216, 179);
private static int tint5=Painter.rgb(179, 219, 249);
private static int tint6=Painter.rgb(249, 183, 179);
private static int tint7=Painter.rgb(215, 179, 249);
// x/y offsets of the six pegs inside the car box
private static int[] PEG_OFFSETS={29, -6, 29, 3, 21, -6, 21, 3, 13, -6, 13, 3};
/**
 * Order in which the six peg slots are drawn. Each entry indexes both player.marks and a pair in
 * PEG_OFFSETS; for example, entry 2 reads offsets 4 and 5, giving x 21 and y -6.
 */
private static int[] LABEL_FOR_DIRECTION={0, 2, 4, 1, 3, 5};
/**
 * Selectors that paint reads while cheatTextOn is set: a text id offset, card indices and an
 * animation mode from 0 to 3.
 */
public int cheatTextId=0;
public int cheatCardIndex=0;
public int cheatDetailIndex=0;
public int cheatAnimMode=0;
/**
 * Choose which cheat items paint draws.
 */
boolean showCheatText=true;
boolean showCheatCard=false;
boolean showCheatDetail=false;
boolean showCheatAnim=false;
// shared buffer for money formatting
private static MutableString label=new MutableString();
// player shown at the left of the HUD
private GameState curBubble;
// player shown at the right of the HUD
private GameState pendingBubble;
// box corner sprites, one per box style
private Sprite[] fuzzImg=new Sprite[7];
// box arrow sprites
private Sprite[] nearImg=new Sprite[5];
// box fill colors, one per box style
private int[] vanA=new int[7];
private Sprite moneyImg;
/**
 * Icon drawn beside each player's tile count and flown by startBankFly. reset takes it from the
 * canvas lifeIcon.
 */
private Sprite fromBubble;
// bank icon
private Sprite fuzzBubble;
private int hudHeight;
private BitmapFont bubbleFont;
private CountdownTimer bubbleTimer=new CountdownTimer();
// show the bank instead of the right-hand player
private boolean triggered;
private Label bubbleLbl=new Label();
/**
 * Arrow position, box rectangle and style (which) computed by showBubble. The same style index
 * selects both the arrow sprite and the box corners.
 */
private boolean bubbleOn;
private int bubbleAtX;
private int bubbleAtY;
private int bubbleX1;
private int bubbleY1;
private int bubbleW;
private int bubbleH;
private int which;
/**
 * Rectangle of the top message box, computed by showMessage.
 */
private int fuzzX1;
private int fuzzY1;
private int fuzzW;
private int fuzzH;
private Label fuzzText=new Label();
private boolean fuzzOn;
private BitmapFont fuzzFont;
private CountdownTimer fuzzTimer=new CountdownTimer();
// flying bills animation
private ScrollList flashAnim;
/**
 * Left portrait x. rightPortraitX mirrors it from the right edge using a third of the port1 width.
 */
private int portraitX;
private int rightPortraitX;
private int hudTop;
private int carBoxX;
/**
 * Set while a transfer runs. flyTime counts milliseconds from 0; the flight ends at 1500 and the
 * cycle at 2500.
 */
private boolean transferring;
/**
 * Flight path: x moves by flyDistX over 1500 ms, and y rises above flyBaseY by the sine of an
 * angle that grows to flyArc, scaled by flyArcHeight.
 */
private int flyStartX;
private int flyDistX;
private int flyTime;
private int flyBaseY;
private int flyOffset;
private int flyArc;
private int flyArcHeight;
/**
 * paint interpolates shownMoney from fromMoney to toMoney and shows it for moneyOwner only.
 */
private int fromMoney;
private int toMoney;
private int shownMoney;
/**
 * Right-hand player of the current transfer. paint re-applies it every frame.
 */
private GameState receiver;
private GameState moneyOwner; // whose money the transfer counts
/**
 * Left player from before startTransfer replaced it; put back when the cycle ends.
 */
private GameState restoreAfter;
/**
 * The chain fields describe the second leg, which update starts once the first leg of
 * startChainedTransfer ends.
 */
private boolean chained;
private GameState chainSource;
private GameState chainTarget;
private GameState restoreAfterChain;
private int chainFrom;
private int chainTo;
/**
 * True between 1500 and 2500 ms of a cycle. Meanwhile paint shows toMoney and stops drawing bills.
 */
private boolean arrived;
private boolean bankFlying;
private int spinNumber;
private int spinX;
private int spinY;
private boolean spinAtPos;
private CountdownTimer spinTimer=new CountdownTimer();
private Sprite spinImg;
private boolean spinOn;
/**
 * Whether spinTimer hides the spin; false for showSpin with time -1 and never set by showSpinAt.
 */
private boolean bTimed;
private Sprite churchImg;
/**
 * Offsets of the bell, couple and hearts frames from the church image corner.
 */
private int bellX;
private int bellY;
private int coupleX;
private int coupleY;
private int heartsX;
private int heartsY;
private ScrollList curtainAnim;
private ScrollList pollAnim;
private ScrollList heartbg;
private boolean weddingOn;
private CountdownTimer weddingTimer=new CountdownTimer();
private ScrollList babyAnim;
private boolean babyOn;
private CountdownTimer babyTimer=new CountdownTimer();
private Animation retireAnim;
private boolean retireOn;
private CountdownTimer retireTimer=new CountdownTimer();
private Sprite mansionImg;
private Sprite countryImg;
private boolean mansion;
/**
 * Bottom of the last retirement panel drawn, kept for getRetireBottom.
 */
private int retireBottom;
/**
 * Parallel arrays for five fireworks, created together by loadExplosions.
 */
private ScrollList[] explosionAnims;
private int[] explosionX;
private int[] explosionY;
private CountdownTimer[] explosionTimers;
private boolean[] explosionStarted;
/**
 * Twice the corner height, so any box fits a top corner and a bottom corner.
 */
private int minBoxHeight;
private ImagePair boxSkin;
private Sprite carBoxImg;
private Sprite[] carImgs;
private Sprite bluePegImg;
private Sprite pinkPegImg;
/**
 * Padding and rectangle shared by the wedding, baby and retire panels. placeExplosion also reads
 * them to keep fireworks off the panel.
 */
private int padX;
private int padY;
private int panelW;
private int panelH;
private int panelX;
private int panelY;
// players taking part in a payment round; the collector is stored after the payers
private GameState[] wipe=new GameState[4];
/**
 * Index of the collector in wipe, which equals the number of payers. payRemaining counts the
 * payers still due, who are taken from the end of the list.
 */
private int collectorIndex;
private int payAmount;
private int payRemaining;
private boolean paying;
/**
 * When set, each payer's amount is payAmount times that payer's unit count.
 */
private boolean payPerUnit;
private boolean drawBackground;
private boolean explosionsOn;
private MessageBox textBox;
private boolean textBoxOn;
boolean cheatTextOn;
private Label babyText;
private Label weddingText;
/**
 * Makes reset load images only once.
 */
private boolean loaded;

/**
 * Leaves every sprite unloaded; reset and the show methods fill them.
 */
GameHud(){
	flashAnim=null;
	for(int i=1;i<=4;i++){
		fuzzImg[i]=null;
		nearImg[i]=null;
	}
	for(int i=1;i<7;i++){
		fuzzImg[i]=null;
	}
	curtainAnim=null;
	heartbg=null;
	babyAnim=null;
	retireAnim=null;
}


/**
 * Registers the HUD's image files and numbered sequences (for example "bell" with 3 frames) with
 * the loader. The explosion sequences are registered only when fireworks are available.
 */
static void setImagePath(ImageLoader pngbank){
	pngbank.register("box_corner.png");
	pngbank.register("box_arrow.png");
	pngbank.register("purple_box_corner.png");
	pngbank.register("purple_box_middle.png");
	pngbank.register("icon_money.png");
	pngbank.register("flyingBill01.png");
	pngbank.register("flyingBill02.png");
	pngbank.register("bank.png");
	pngbank.register("spin_numbers.png");
	pngbank.register("church.png");
	pngbank.registerSequence("bell",".png",3,false,false);
	pngbank.registerSequence("couple",".png",4,false,false);
	pngbank.registerSequence("hearts",".png",2,false,false);
	pngbank.registerSequence("baby",".png",6,false,false);
	pngbank.register("retire_mansion.png");
	pngbank.register("retire_country.png");
	pngbank.registerSequence("retiremil",".png",5,false,false);
	pngbank.register("g_hud_bluebox.png");
	pngbank.register("g_hud_bluepeg.png");
	pngbank.register("g_hud_pinkpeg.png");
	pngbank.register("hud_car.png");
	if(GameCanvas.instance.hasFireworks){
		pngbank.registerSequence("explosionRed",".png",4,false,false);
		pngbank.registerSequence("explosionYellow",".png",4,false,false);
	}
	pngbank.register("purple_box_corner.png");
	pngbank.register("purple_box_middle.png");
}

// Clears all HUD state; images are loaded only on the first call.
final void reset(){
	// Per-round state is cleared on every call, before the loaded check.
	fromBubble=GameCanvas.instance.lifeIcon;
	pendingBubble=null;
	curBubble=null;
	receiver=null;
	restoreAfter=null;
	chainSource=null;
	chainTarget=null;
	restoreAfterChain=null;
	transferring=false;
	bankFlying=false;
	chained=false;
	arrived=false;
	bubbleOn=false;
	fuzzOn=false;
	triggered=false;
	spinOn=false;
	weddingOn=false;
	retireOn=false;
	babyOn=false;
	paying=false;
	drawBackground=true;
	explosionsOn=false;
	textBoxOn=false;
	cheatTextOn=false;
	// Images persist between calls, so only the first successful call loads them.
	if(loaded){
		return;
	}
	boxSkin=new ImagePair();
	ImageLoader images=GameCanvas.instance.imageCache;
	boxSkin.first=images.getImage("purple_box_corner.png");
	boxSkin.second=images.getImage("purple_box_middle.png");
	int screenWidth=GameCanvas.instance.getScreenWidth();
	flashAnim=new ScrollList();
	if(GameCanvas.instance.hasPaletteChange){
		vanA[0]=tint1;
		vanA[1]=tint2;
		vanA[2]=tint3;
		vanA[3]=tint4;
		vanA[4]=tint5;
		vanA[5]=tint6;
		vanA[6]=tint7;
	}
	else {
		vanA[0]=tint1;
		vanA[1]=tint1;
		vanA[2]=tint1;
		vanA[3]=tint1;
		vanA[4]=tint1;
		vanA[5]=tint1;
		vanA[6]=tint1;
	}
	heartsX=10;
	heartsY=40;
	ImageLoader hudImages=GameCanvas.instance.imageCache;
	fuzzImg[0]=hudImages.getImage("box_corner.png");
	nearImg[0]=hudImages.getImage("box_arrow.png");
	minBoxHeight=2*fuzzImg[0].getHeight();
	PaletteRemapper remapper=null;
	// Styles 1 to 6 each get the corner recolored with their own palette, and styles 1 to 4 also
	// get a recolored arrow. Without palette support, all styles share the base sprites.
	if(GameCanvas.instance.hasPaletteChange){
		(remapper=new PaletteRemapper()).loadPalette("yellow.plf");
		fuzzImg[1]=remapper.remapImage("box_corner.png");
		remapper.loadPalette("arrow_yellow.plf");
		nearImg[1]=remapper.remapImage("box_arrow.png");
		remapper.loadPalette("green.plf");
		fuzzImg[2]=remapper.remapImage("box_corner.png");
		remapper.loadPalette("arrow_green.plf");
		nearImg[2]=remapper.remapImage("box_arrow.png");
		remapper.loadPalette("orange.plf");
		fuzzImg[3]=remapper.remapImage("box_corner.png");
		remapper.loadPalette("arrow_orange.plf");
		nearImg[3]=remapper.remapImage("box_arrow.png");
		remapper.loadPalette("lblue.plf");
		fuzzImg[4]=remapper.remapImage("box_corner.png");
		remapper.loadPalette("arrow_blue.plf");
		nearImg[4]=remapper.remapImage("box_arrow.png");
		remapper.loadPalette("red.plf");
		fuzzImg[5]=remapper.remapImage("box_corner.png");
		remapper.loadPalette("purple.plf");
		fuzzImg[6]=remapper.remapImage("box_corner.png");
	}
	else {
		for(int i=1;i<7;i++){
			fuzzImg[i]=fuzzImg[0];
			if(i<=4){
				nearImg[i]=nearImg[0];
			}
		}
	}
	// The car sprites are always remapped, so a remapper is needed even when palette changes are
	// off.
	if(remapper==null){
		remapper=new PaletteRemapper();
	}
	if(GameCanvas.instance.hasHudCar){
		carImgs=new Sprite[4];
		carImgs[0]=hudImages.getImage("hud_car.png");
		remapper.loadPalette("hud_car_yellow.plf");
		carImgs[1]=remapper.remapImage("hud_car.png");
		remapper.loadPalette("hud_car_blue.plf");
		carImgs[2]=remapper.remapImage("hud_car.png");
		remapper.loadPalette("hud_car_green.plf");
		carImgs[3]=remapper.remapImage("hud_car.png");
		carBoxImg=hudImages.getImage("g_hud_bluebox.png");
		bluePegImg=hudImages.getImage("g_hud_bluepeg.png");
		pinkPegImg=hudImages.getImage("g_hud_pinkpeg.png");
	}
	moneyImg=hudImages.getImage("icon_money.png");
	fuzzBubble=hudImages.getImage("bank.png");
	flashAnim.reset(300);
	flashAnim.addItem(hudImages.getImage("flyingBill01.png"));
	flashAnim.addItem(hudImages.getImage("flyingBill02.png"));
	spinImg=hudImages.getImage("spin_numbers.png");
	int statusBarHeight=GameCanvas.instance.getOkButtonY();
	Sprite port;
	// Without port1.png, the layout is skipped and loaded stays false, so the next reset tries
	// loading again.
	if((port=hudImages.getImage("port1.png"))==null){
		BaseCanvas.log("can't find img!");
		return;
	}
	// The height is the OK button y, plus a third of the portrait height, plus 23. For example, 30
	// + 48/3 + 23 = 69.
	hudHeight=statusBarHeight;
	hudHeight+=port.getHeight()/3;
	hudHeight+=23;
	// Portraits sit 11 pixels below the top of the HUD.
	hudTop=GameCanvas.instance.getScreenHeight()-hudHeight+11;
	portraitX=7;
	rightPortraitX=screenWidth-port.getWidth()/3-portraitX;
	if(carBoxImg!=null){
		carBoxX=screenWidth-carBoxImg.getWidth()-portraitX;
	}
	loaded=true;
}

// Draws a framed box in the given style.
final void drawBox(Painter painter,int x,int y,int width,int height,int style){
	// The edge color is sampled from the corner sprite's bottom row at x 1, then used for the
	// straight edges between corners.
	int[] edgeColor=new int[1];
	int half=fuzzImg[style].getHeight()/2;
	fuzzImg[style].image.getRGB(edgeColor,0,1,1,fuzzImg[style].getHeight()-1,1,1);
	painter.setColor(vanA[style]);
	// The interior is filled inset by half the corner height on every side.
	painter.fillRect(x+half,y+half,width-half*2,height-half*2);
	int cornerW=fuzzImg[style].getWidth();
	int cornerH=fuzzImg[style].getHeight();
	fuzzImg[style].draw(painter,x,y);
	// The same corner sprite is drawn with transform codes 2, 6 and 7 for the other three corners.
	fuzzImg[style].drawRegionAt(painter,x+width-cornerW,y,0,0,cornerW,cornerH,2);
	fuzzImg[style].drawRegionAt(painter,x,y+height-cornerH,0,0,cornerW,cornerH,6);
	fuzzImg[style].drawRegionAt(painter,x+width-cornerW,y+height-cornerH,0,0,cornerW,cornerH,7);
	painter.setColor(edgeColor[0]);
	// Top and bottom edges are half a corner high and run between the corners.
	painter.fillRect(x+half,y,width-half*2,half);
	painter.fillRect(x+half,y+height-half,width-half*2,half);
	painter.fillRect(x,y+cornerH,half,height-cornerW*2);
	painter.fillRect(x+width-half,y+cornerH,half,height-cornerW*2);
}

/**
 * Draws in a fixed order, so later items cover earlier ones: background, portraits, speech box,
 * message box, flying money, spin, one of the wedding, retire or baby panels, fireworks, text box
 * and cheat overlays.
 */
final void paint(Painter painter){
	int screenWidth=GameCanvas.instance.getScreenWidth();
	int top=GameCanvas.instance.getScreenHeight()-hudHeight;
	if(drawBackground){
		int cornerW=boxSkin.first.getWidth();
		int cornerH=boxSkin.first.getHeight();
		painter.setColor(16382134);
		painter.fillRect(1,top+3,screenWidth-2,hudHeight-4);
		boxSkin.first.draw(painter,0,top);
		boxSkin.second.tileFill(painter,cornerW,top,screenWidth-cornerW*2,boxSkin.second.getHeight());
		boxSkin.first.drawRegionAt(painter,screenWidth-cornerW,top,0,0,cornerW,cornerH,2);
		int sideTop=top+cornerH;
		painter.setColor(8720219);
		painter.fillRect(0,sideTop,3,hudHeight-cornerH);
		painter.fillRect(screenWidth-3,sideTop,3,hudHeight-cornerH);
		painter.setColor(0);
		painter.drawLine(3,sideTop,3,sideTop+hudHeight-cornerH);
		painter.drawLine(screenWidth-3,sideTop,screenWidth-3,sideTop+hudHeight-cornerH);
		painter.setColor(8720219);
		painter.fillRect(0,top+hudHeight-16,screenWidth,16);
		painter.setColor(0);
		painter.drawLine(3,top+hudHeight-16,screenWidth-6+screenWidth,top+hudHeight-16);
	}
	// The left side always shows curBubble. The right side shows the bank icon while triggered,
	// otherwise pendingBubble.
	if(curBubble!=null||pendingBubble!=null){
		int y=hudTop;
		drawPlayer(painter,portraitX,y,curBubble,true,true);
		if(triggered){
			int bankX=screenWidth-fuzzBubble.getWidth()-portraitX;
			fuzzBubble.draw(painter,bankX,y);
		}
		else if(pendingBubble!=null){
			pendingBubble.drawPortrait(painter,rightPortraitX-4,y,true,true,true);
		}
	}
	if(bubbleOn){
		nearImg[which].draw(painter,bubbleAtX,bubbleAtY);
		drawBox(painter,bubbleX1,bubbleY1,bubbleW,bubbleH,which);
		// Text is centered vertically in the box and drawn at its middle x.
		int textY=bubbleY1+(bubbleH-bubbleLbl.height)/2;
		int textX=bubbleX1+bubbleW/2;
		// The font is shared, so its alignment is put back to 0 right after drawing.
		bubbleFont.alignment=2;
		bubbleFont.drawRuns(painter,bubbleLbl,textX,textY);
		bubbleFont.alignment=0;
	}
	if(fuzzOn){
		drawBox(painter,fuzzX1,fuzzY1,fuzzW,fuzzH,0);
		int textX=fuzzX1+fuzzW/2;
		int textY=fuzzY1+(fuzzH-fuzzText.height)/2;
		fuzzFont.alignment=2;
		fuzzFont.drawRuns(painter,fuzzText,textX,textY);
		fuzzFont.alignment=0;
	}
	if(transferring||bankFlying){
		// bills fly along a half sine arc
		int flyX=flyStartX+flyTime*flyDistX/1500;
		// Example: with flyStartX 7, flyDistX 100 and flyTime 750, flyX is 57. The lift is the
		// sine of the angle times flyArcHeight in fixed point, then turned back to an int.
		int angle=flyTime*flyArc/1500;
		int lift=FixedMath.multiply(FixedMath.sin(angle),FixedMath.toFixed(flyArcHeight));
		int flyY=flyBaseY-FixedMath.toInt(lift);
		int moneyDelta=toMoney-fromMoney;
		if(transferring){
			// Before arrival the count is linear. For example, from 100 to 400 at 500 ms shows 100
			// + 500*300/1500 = 200.
			if(arrived){
				shownMoney=toMoney;
			}
			else {
				shownMoney=fromMoney+flyTime*moneyDelta/1500;
			}
			if(receiver!=null){
				setSecondPlayer(receiver);
			}
			if(!arrived){
				flashAnim.getSelectedItem().draw(painter,flyX,flyY);
			}
		}
		else {
			// A bank flight draws the single fromBubble icon instead of bills.
			fromBubble.draw(painter,flyX,flyY);
		}
	}
	if(spinOn){
		drawSpin(painter);
	}
	// At most one of these panels is drawn per frame, in the same priority order that update
	// checks.
	if(weddingOn){
		paintWedding(painter);
	}
	else if(retireOn){
		paintRetire(painter);
	}
	else if(babyOn){
		paintBaby(painter);
	}
	if(explosionsOn){
		paintExplosions(painter);
	}
	// The frame extends one corner size beyond the text box on every side.
	if(textBoxOn){
		int boxX=textBox.getX();
		int boxY=textBox.getY();
		int boxW=textBox.getWidth();
		int boxH=textBox.getHeight();
		int cornerW=fuzzImg[0].getWidth();
		int cornerH=fuzzImg[0].getHeight();
		drawBox(painter,boxX-cornerW,boxY-cornerH,boxW+cornerW*2,boxH+cornerH*2,0);
		textBox.draw(painter);
	}
	// The cheat items are rebuilt from scratch on every paint.
	if(cheatTextOn){
		BitmapFont font=GameCanvas.instance.smallFont;
		if(showCheatText){
			// The cheat index is added to 209 to pick the resource text.
			int textId=209+cheatTextId;
			showMessage(0,Resources.getText(textId,null),font,-1);
		}
		if(showCheatCard){
			CareerCard entry=CareerCard.createCard(cheatCardIndex);
			ItemInfoPanel panel;
			(panel=new ItemInfoPanel()).setup(-1);
			panel.dirty=false;
			panel.setItem(entry);
			panel.drawCard(painter,0,(GameCanvas.instance.getScreenWidth()-panel.cardHeight)/2,10);
		}
		if(showCheatDetail){
			StwCard entry=StwCard.create(cheatDetailIndex);
			PageCarousel panel=new PageCarousel();
			panel.setup(-1);
			panel.dirty=false;
			int width=5*GameCanvas.instance.getScreenWidth()/8;
			panel.cardWidth=width*7/8;
			panel.loadPages(entry,width);
			panel.drawCard(painter,0,(GameCanvas.instance.getScreenWidth()-panel.cardHeight)/2,10);
		}
		if(showCheatAnim){
			switch(cheatAnimMode){
				case 0:
					// The animation cheats call the show methods on every paint, so each frame
					// sets up the panel again with time -1.
					showWedding(-1);
					paintWedding(painter);
					break;
				case 1:
					showBaby(-1);
					paintBaby(painter);
					break;
				case 2:
					showRetire(-1,true);
					paintRetire(painter);
					break;
				case 3:
					showRetire(-1,false);
					paintRetire(painter);
					break;
				default:
					break;
			}
		}
		painter.setColor(0);
		// Banner strip 40 pixels above the screen bottom.
		painter.fillRect(0,BaseCanvas.getInstance().getScreenHeight()-40,BaseCanvas.getInstance().getScreenWidth(),20);
		painter.setColor(65280);
		painter.getGraphics().drawString("Cheat Mode ON: Texts",GameCanvas.instance.getScreenWidth()/2,BaseCanvas.getInstance().getScreenHeight()-40,17);
	}
	if(GameCanvas.instance.wheelCheat){
		painter.setColor(0);
		painter.fillRect(0,BaseCanvas.getInstance().getScreenHeight()-60,BaseCanvas.getInstance().getScreenWidth(),20);
		painter.setColor(65280);
		painter.getGraphics().drawString("Cheat Mode ON: Wheel Spin",GameCanvas.instance.getScreenWidth()/2,BaseCanvas.getInstance().getScreenHeight()-60,17);
	}
}

/**
 * Draws the church inside the box, the bell, couple and hearts frames at offsets from the church
 * corner, then the caption and fireworks.
 */
private void paintWedding(Painter painter){
	int x=panelX;
	int y=panelY;
	drawBox(painter,x,y,panelW,panelH,0);
	int imgX=x+padX/2;
	int imgY=y+padY/2;
	churchImg.draw(painter,imgX,imgY);
	curtainAnim.getSelectedItem().draw(painter,imgX+bellX,imgY+bellY);
	pollAnim.getSelectedItem().draw(painter,imgX+coupleX,imgY+coupleY);
	heartbg.getSelectedItem().draw(painter,imgX+heartsX,imgY+heartsY);
	// Passing imgY centers the caption vertically between the screen top and the top of the image.
	drawCentered(painter,weddingText,imgY);
	paintExplosions(painter);
}

private void paintBaby(Painter painter){
	int x=panelX;
	int y=panelY;
	drawBox(painter,x,y,panelW,panelH,0);
	int imgX=x+padX/2;
	int imgY=y+padY/2;
	babyAnim.getSelectedItem().draw(painter,imgX,imgY);
	drawCentered(painter,babyText,imgY);
	paintExplosions(painter);
}

private void paintRetire(Painter painter){
	int x=panelX;
	int y=panelY;
	drawBox(painter,x,y,panelW,panelH,0);
	// Stores the panel's bottom edge for getRetireBottom.
	retireBottom=y+panelH;
	int imgX=x+padX/2;
	int imgY=y+padY/2;
	int bagsX;
	int bagsY;
	if(mansion){
		mansionImg.draw(painter,imgX,imgY);
		// The money bags are centered horizontally and bottom-aligned to the house image, measured
		// from the first animation frame.
		bagsX=imgX+(mansionImg.getWidth()-retireAnim.getItem(0).getWidth())/2;
		bagsY=imgY+mansionImg.getHeight()-retireAnim.getItem(0).getHeight();
	}
	else {
		countryImg.draw(painter,imgX,imgY);
		bagsX=imgX+(countryImg.getWidth()-retireAnim.getItem(0).getWidth())/2;
		bagsY=imgY+countryImg.getHeight()-retireAnim.getItem(0).getHeight();
	}
	retireAnim.getSelectedItem().draw(painter,bagsX,bagsY);
	paintExplosions(painter);
}

final void setPlayer(GameState player){
	setPlayer(player,false);
}

/**
 * clearRestore drops the players waiting to be restored, so an ending transfer leaves the new left
 * player in place. A null player returns before that step.
 */
final void setPlayer(GameState player,boolean clearRestore){
	curBubble=player;
	if(player==null){
		return;
	}
	if(clearRestore){
		restoreAfter=null;
		restoreAfterChain=null;
	}
}

/**
 * Setting any right player also hides the bank icon.
 */
final void setSecondPlayer(GameState player){
	pendingBubble=player;
	triggered=false;
}

// Shows a speech box with an arrow pointing at (x, y).
final void showBubble(int x,int y,CompactString text,BitmapFont font,int time,int style){
	bubbleFont=font;
	bubbleLbl.setText(text);
	bubbleTimer.start(time);
	bubbleOn=true;
	// The arrow is centered on x using the base arrow width.
	bubbleAtX=x-nearImg[0].getWidth()/2;
	bubbleAtY=y;
	which=style;
	int screenWidth=GameCanvas.instance.getScreenWidth();
	// The margin is six ascents, and text wraps at 7/8 of the screen minus that margin.
	int margin=bubbleFont.ascent*6;
	int wrapWidth=screenWidth*7/8-margin;
	bubbleLbl.layout(bubbleFont,wrapWidth);
	int textHeight=bubbleLbl.height;
	bubbleW=bubbleLbl.width+margin;
	bubbleH=textHeight+2*bubbleFont.height;
	if(bubbleH<minBoxHeight){
		bubbleH=minBoxHeight;
	}
	// The box is centered under the arrow, then clamped to the screen.
	bubbleX1=bubbleAtX-bubbleW/2;
	bubbleY1=bubbleAtY+nearImg[which].getHeight();
	// Clamping to the left edge returns at once, so the right-edge check is skipped. For example,
	// a 200-wide box on a 176 screen stays at x 0.
	if(bubbleX1<0){
		bubbleX1=0;
		return;
	}
	if(bubbleX1+bubbleW>screenWidth){
		bubbleX1=screenWidth-bubbleW;
	}
}

final void hideBubble(){
	bubbleOn=false;
}

// Shows a centered message box at the top; time -1 keeps it up.
final void showMessage(int anchorX,CompactString text,BitmapFont font,int time){
	fuzzFont=font;
	fuzzText.setText(text);
	int screenWidth=GameCanvas.instance.getScreenWidth();
	int margin=fuzzFont.ascent*6;
	int wrapWidth=screenWidth*7/8-margin;
	fuzzText.layout(fuzzFont,wrapWidth);
	// -1 becomes 1000000 ms, which keeps the box up until hideMessage.
	if(time==-1){
		time=1000000;
	}
	fuzzTimer.start(time);
	fuzzOn=true;
	fuzzY1=0;
	int textHeight=fuzzText.height;
	fuzzW=fuzzText.width+margin;
	fuzzH=textHeight+2*fuzzFont.height;
	if(fuzzH<minBoxHeight){
		fuzzH=minBoxHeight;
	}
	// The box is centered horizontally at the top of the screen.
	fuzzX1=(screenWidth-fuzzW)/2;
}

final void hideMessage(){
	fuzzOn=false;
}

/**
 * Advances one frame. It expires the speech and message boxes, steps the transfer cycle and the
 * bank flight, and times out the spin and the active panel.
 */
final void update(){
	if(bubbleOn&&bubbleTimer.isExpired()){
		bubbleOn=false;
	}
	if(fuzzOn&&fuzzTimer.isExpired()){
		fuzzOn=false;
	}
	if(transferring){
		flyTime+=GameCanvas.instance.getFrameTime();
		if(flyTime>=1500){
			// A chained first leg holds as arrived until 2500 ms, then starts the second leg.
			// chained is cleared first, so the second leg ends like a plain transfer.
			if(chained){
				if(flyTime>=2500){
					chained=false;
					arrived=false;
					boolean fromLeft=true;
					GameState target;
					GameState nextReceiver;
					// With no chainSource, the bank shows and the bills fly from the right, with
					// chainTarget as the left player. Otherwise chainSource becomes the left
					// player and the bills fly from the left toward chainTarget, or toward the
					// bank when chainTarget is null.
					if(chainSource==null){
						showBank();
						fromLeft=false;
						target=chainTarget;
						nextReceiver=null;
					}
					else {
						target=chainSource;
						if(chainTarget==null){
							showBank();
							nextReceiver=null;
						}
						else {
							nextReceiver=chainTarget;
						}
					}
					startTransfer(fromLeft,chainFrom,target,chainTo,nextReceiver);
				}
				else {
					arrived=true;
				}
			}
			else if(flyTime>=2500){
				transferring=false;
				triggered=false;
				// A pay round books the current payer's amount when its cycle ends. Payers go from
				// the end of wipe: with three payers, wipe[2], then wipe[1], then wipe[0].
				if(paying){
					GameState collector=wipe[collectorIndex];
					GameState payer=wipe[payRemaining-1];
					int amount;
					if(payPerUnit){
						amount=payer.getUnitCount()*payAmount;
					}
					else {
						amount=payAmount;
					}
					collector.addMoney(amount);
					payer.addMoney(-amount);
					payRemaining--;
					if(payRemaining<=0){
						paying=false;
						setSecondPlayer(null);
						transferring=false;
					}
					else {
						GameState nextPayer=wipe[payRemaining-1];
						int nextAmount;
						if(payPerUnit){
							nextAmount=nextPayer.getUnitCount()*payAmount;
						}
						else {
							nextAmount=payAmount;
						}
						// The next transfer counts up from the collector's money after the amount
						// just booked.
						int money=collector.money;
						startTransfer(false,money,collector,money+nextAmount,nextPayer);
					}
				}
				else {
					// A plain transfer puts back the left player it replaced and clears the right
					// side.
					if(restoreAfter!=null){
						setPlayer(restoreAfter,false);
						restoreAfter=null;
					}
					if(restoreAfterChain!=null){
						setPlayer(restoreAfterChain,false);
						setSecondPlayer(null);
						restoreAfterChain=null;
					}
					chainSource=null;
					chainTarget=null;
					receiver=null;
					setSecondPlayer(null);
				}
			}
			else {
				arrived=true;
			}
		}
	}
	// The bank flight ends at 1500 ms and clears the right player.
	if(bankFlying){
		flyTime+=GameCanvas.instance.getFrameTime();
		if(flyTime>=1500){
			bankFlying=false;
			pendingBubble=null;
		}
	}
	if(spinOn&&bTimed&&spinTimer.isExpired()){
		spinOn=false;
	}
	// Only the first active panel, in the order wedding, retire, baby, is timed out, which matches
	// the one paint draws.
	if(weddingOn){
		if(weddingTimer.isExpired()){
			weddingOn=false;
			return;
		}
	}
	else if(retireOn){
		if(retireTimer.isExpired()){
			retireOn=false;
			return;
		}
	}
	else if(babyOn&&babyTimer.isExpired()){
		babyOn=false;
	}
}

public final boolean isTransferring(){
	return transferring;
}

// Ends any running transfer at once.
public final void finishTransfer(){
	// Money trend marks are set to 0 on the players shown before the restore, and on the restored
	// ones.
	if(restoreAfter!=null){
		setMoneyTrend(0);
		restoreAfter.setMoneyTrend(0);
		setPlayer(restoreAfter,false);
		restoreAfter=null;
	}
	if(restoreAfterChain!=null){
		restoreAfterChain.setMoneyTrend(0);
		setMoneyTrend(0);
		setPlayer(restoreAfterChain,false);
		setSecondPlayer(null);
		restoreAfterChain=null;
	}
	if(pendingBubble!=null){
		pendingBubble.setMoneyTrend(0);
	}
	// the payments still due are booked now
	for(;paying&&payRemaining>0;payRemaining--){
		GameState payer=wipe[payRemaining-1];
		int amount=payPerUnit?payer.getUnitCount()*payAmount:payAmount;
		wipe[collectorIndex].addMoney(amount);
		payer.addMoney(-amount);
	}
	// Clears the running transfer, any remaining pay round and the chain.
	transferring=false;
	paying=false;
	chained=false;
	chainSource=null;
	chainTarget=null;
	receiver=null;
	setSecondPlayer(null);
}

// Formats an amount with thousands separators into out.
static void formatMoney(int amount,MutableString out){
	// Builds the text in the static label buffer, then sets out to titleText followed by that
	// label.
	MutableString separator=GameCanvas.instance.labelText;
	// groups counts the thousands groups above the last three digits. For example, 1234567 gives
	// 2. rest starts from the signed amount, and Java division truncates, so negatives count the
	// same.
	int groups=0;
	int rest=amount;
	if(amount<0){
		label.setText("-");
		amount=-amount;
	}
	else {
		label.setText("");
	}
	while((rest/=1000)!=0){
		groups++;
	}
	int divisor=1;
	int remaining=amount;
	if(amount==0){
		label.appendText("0");
		out.concat2(GameCanvas.instance.titleText.getBuffer(),label.getBuffer());
		return;
	}
	// Amounts below 100 are printed as they are. Amounts from 100 to 999 go on with groups 0,
	// divisor 1 and no padding.
	if(amount<100){
		label.appendInt(amount);
		out.concat2(GameCanvas.instance.titleText.getBuffer(),label.getBuffer());
		return;
	}
	// Example: 1234567 starts with divisor 1000000 and appends 1 and the separator, then 234 and
	// the separator. The last group, 567, is added after the loop. Groups after the first are
	// zero-padded to three digits, so 1005000 gives 1, 005 and 000.
	if(groups!=0){
		for(int i=0;i<groups;i++){
			divisor*=1000;
		}
		for(int i=0;i<groups;i++){
			int group=remaining/divisor;
			if(i!=0){
				if(group<10){
					label.appendText("00");
				}
				else if(group<100){
					label.appendText("0");
				}
			}
			label.appendInt(group);
			label.append2(separator);
			remaining-=group*divisor;
			divisor/=1000;
		}
	}
	int last;
	if((last=remaining/divisor)<10){
		label.appendText("00");
	}
	else if(last<100){
		label.appendText("0");
	}
	label.appendInt(last);
	out.concat2(GameCanvas.instance.titleText.getBuffer(),label.getBuffer());
}

/**
 * The text column starts 6 pixels right of the portrait, or at 0 when there is no player.
 */
private static int getTextX(int x,GameState player){
	if(player!=null){
		return x+player.getWidth()+6;
	}
	return 0;
}

// Flies an icon from the right side to the current player's text.
final void startBankFly(){
	bankFlying=true;
	flyStartX=rightPortraitX;
	// Flies from the right portrait to the left player's text column.
	flyDistX=getTextX(portraitX,curBubble)-rightPortraitX;
	int top=GameCanvas.instance.getScreenHeight()-hudHeight;
	GameState player=curBubble;
	// The y is the line one small-font height above the bottom of the left portrait.
	flyBaseY=player!=null?top+player.getHeight()-GameCanvas.instance.smallFont.height:0;
	flyOffset=0;
	flyArc=FixedMath.maxFixed(180);
	flyArcHeight=flashAnim.getItem(0).getHeight();
	flyTime=0;
}

final void startTransfer(boolean fromLeft,int from,GameState target,int to){
	startTransfer(fromLeft,from,target,to,null);
}

// Animates money flying between the two portraits while counting from -> to.
final void startTransfer(boolean fromLeft,int from,GameState target,int to,GameState receiver){
	arrived=false;
	// The current left player is kept for the restore. target becomes both the left player and the
	// player whose money is counted.
	restoreAfter=curBubble;
	setPlayer(target,false);
	moneyOwner=target;
	this.receiver=receiver;
	if(receiver!=null){
		setSecondPlayer(receiver);
	}
	transferring=true;
	flyTime=0;
	// fromLeft flies left to right; otherwise the bills fly from the right portrait toward the
	// left one.
	if(fromLeft){
		flyStartX=portraitX;
		flyDistX=rightPortraitX-portraitX;
	}
	else {
		flyStartX=rightPortraitX;
		flyDistX=portraitX-rightPortraitX;
	}
	// The flight's base y is half a bill above the portrait row.
	flyBaseY=hudTop-flashAnim.getItem(0).getHeight()/2;
	flyOffset=0;
	flyArc=FixedMath.maxFixed(180);
	flyArcHeight=flashAnim.getItem(0).getHeight();
	fromMoney=from;
	toMoney=to;
	shownMoney=from;
	// Trend 1 marks money rising and 2 marks it falling or unchanged. The receiver gets the
	// opposite mark.
	if(to>from){
		setMoneyTrend(1);
	}
	else {
		setMoneyTrend(2);
	}
	if(receiver!=null){
		if(from>to){
			setSecondMoneyTrend(1);
			return;
		}
		setSecondMoneyTrend(2);
	}
}

// Runs a transfer to the bank followed by a second transfer from the bank.
final void startChainedTransfer(GameState source,GameState target,int from,int to,GameState chainSource,GameState chainReceiver,int chainFrom,int chainTo){
	chained=true;
	arrived=false;
	// The left player before the chain is restored when the second leg ends.
	restoreAfterChain=curBubble;
	showBank();
	// The first leg flies from the bank side to the left, with target as the left player.
	startTransfer(false,from,target,to,null);
	this.chainSource=chainSource;
	// chainTarget is always null here, so the second leg from chainSource flies toward the bank.
	chainTarget=null;
	this.chainFrom=chainFrom;
	this.chainTo=chainTo;
}

final void showBank(){
	triggered=true;
}

/**
 * A time of -1 leaves the spin up until hideSpin.
 */
final void showSpin(int number,int time){
	spinAtPos=false;
	spinNumber=number;
	if(time!=-1){
		bTimed=true;
		spinTimer.start(time);
	}
	else {
		bTimed=false;
	}
	spinOn=true;
}

final void showSpinAt(int number,int x,int y){
	spinAtPos=true;
	spinNumber=number;
	spinOn=true;
	// The box is two digit widths wide and centered on x, with its top at y.
	int width=spinImg.getWidth()/10<<1;
	spinImg.getHeight();
	spinX=x-width/2;
	spinY=y;
}

final void clearSpinPos(){
	spinAtPos=false;
}

final void hideSpin(){
	spinOn=false;
	spinAtPos=false;
}

final void setMoneyTrend(int trend){
	if(curBubble!=null){
		curBubble.setMoneyTrend(trend);
	}
}

private void setSecondMoneyTrend(int trend){
	pendingBubble.setMoneyTrend(trend);
}

/**
 * The first call loads the church, couple, hearts, bell and fireworks. A non-null curtainAnim
 * marks that loading as done.
 */
final void showWedding(int time){
	weddingOn=true;
	if(curtainAnim==null){
		ImageLoader images=GameCanvas.instance.imageCache;
		churchImg=images.getImage("church.png");
		pollAnim=new ScrollList();
		pollAnim.reset(200);
		pollAnim.addItems(images,"couple",".png",4,false,false);
		heartbg=new ScrollList();
		if(heartbg==null){
			BaseCanvas.log("can't alloc heart anim");
		}
		else {
			heartbg.reset(200);
			heartbg.addItems(images,"hearts",".png",2,false,false);
			bellX=29;
			bellY=22;
			coupleX=8;
			coupleY=53;
			curtainAnim=new ScrollList();
			if(curtainAnim==null){
				BaseCanvas.log("can't alloc wedding anim");
			}
			else {
				curtainAnim.reset(200);
				curtainAnim.addItems(images,"bell",".png",3,false,false);
				loadExplosions();
			}
		}
	}
	weddingTimer.start(time);
	padX=8;
	padY=8;
	// The panel is the church plus 8 pixels, centered in the area above the HUD. For example, a
	// 176x208 screen, a 69 HUD and a 100x80 church give a 108x88 panel at x 34, y 25.
	panelW=churchImg.getWidth()+padX;
	panelH=churchImg.getHeight()+padY;
	panelX=(GameCanvas.instance.getScreenWidth()-panelW)/2;
	panelY=(GameCanvas.instance.getScreenHeight()-hudHeight-panelH)/2;
	if(weddingText==null){
		weddingText=new Label();
	}
	weddingText.setText(Resources.getText(99,null));
	weddingText.layout(GameCanvas.instance.smallFont,panelW);
	// Fireworks are placed, but stay off until setExplosions(true).
	setExplosions(false);
}

final void hideWedding(){
	weddingOn=false;
	explosionsOn=false;
}

final void showBaby(int time){
	babyOn=true;
	if(babyAnim==null){
		ImageLoader images=GameCanvas.instance.imageCache;
		babyAnim=new ScrollList();
		babyAnim.reset(150);
		babyAnim.addItems(images,"baby",".png",6,false,false);
	}
	babyTimer.start(time);
	padX=8;
	padY=8;
	// The panel is sized from the first baby frame and centered like the wedding panel.
	panelW=babyAnim.getItem(0).getWidth()+padX;
	panelH=babyAnim.getItem(0).getHeight()+padY;
	panelX=(GameCanvas.instance.getScreenWidth()-panelW)/2;
	panelY=(GameCanvas.instance.getScreenHeight()-hudHeight-panelH)/2;
	if(babyText==null){
		babyText=new Label();
	}
	babyText.setText(Resources.getText(139,null));
	babyText.layout(GameCanvas.instance.smallFont,panelW);
	setExplosions(false);
}

final void hideBaby(){
	babyOn=false;
	explosionsOn=false;
}

final void showRetire(int time,boolean mansion){
	retireOn=true;
	retireTimer.start(time);
	this.mansion=mansion;
	if(retireAnim==null){
		ImageLoader images=GameCanvas.instance.imageCache;
		retireAnim=new Animation();
		if(retireAnim==null){
			BaseCanvas.log("can't alloc moneybags");
		}
		else {
			// Eight frames rise through the money-bag images and fall back, holding the fifth
			// image for 500 ms.
			retireAnim.reset(200);
			retireAnim.addFrame(images.getImage("retiremil1.png"),100);
			retireAnim.addFrame(images.getImage("retiremil2.png"),100);
			retireAnim.addFrame(images.getImage("retiremil3.png"),100);
			retireAnim.addFrame(images.getImage("retiremil4.png"),100);
			retireAnim.addFrame(images.getImage("retiremil5.png"),500);
			retireAnim.addFrame(images.getImage("retiremil4.png"),100);
			retireAnim.addFrame(images.getImage("retiremil3.png"),100);
			retireAnim.addFrame(images.getImage("retiremil2.png"),100);
		}
	}
	ImageLoader images=GameCanvas.instance.imageCache;
	if(this.mansion){
		if(mansionImg==null){
			mansionImg=images.getImage("retire_mansion.png");
		}
	}
	else if(countryImg==null){
		countryImg=images.getImage("retire_country.png");
	}
	padX=8;
	padY=8;
	// The panel takes the mansion image size once that image is loaded, otherwise 88 by 88.
	if(mansionImg!=null){
		panelW=mansionImg.getWidth()+padX;
		panelH=mansionImg.getHeight()+padY;
	}
	else {
		panelW=80+padX;
		panelH=80+padY;
	}
	panelX=(GameCanvas.instance.getScreenWidth()-panelW)/2;
	panelY=(GameCanvas.instance.getScreenHeight()-hudHeight-panelH)/2;
	setExplosions(false);
}

/**
 * Re-places all five fireworks with new spots and delays whether it turns them on or off.
 */
public final void setExplosions(boolean on){
	if(!GameCanvas.instance.hasFireworks){
		return;
	}
	explosionsOn=on;
	for(int i=0;i<5;i++){
		placeExplosion(i);
	}
}

// Puts an explosion at a random spot outside the current panel.
private void placeExplosion(int index){
	if(explosionAnims==null){
		loadExplosions();
	}
	BaseCanvas canvas=GameCanvas.instance;
	int frameW=explosionAnims[0].getSelectedItem().getWidth();
	int frameH=explosionAnims[0].getSelectedItem().getHeight();
	int maxX=canvas.getScreenWidth()-frameW;
	int maxY=canvas.getScreenHeight()-hudHeight-frameH;
	int left=panelX-frameW;
	int right=panelX+panelW;
	int top=panelY-frameH;
	int bottom=panelY+panelH;
	// Random spots are drawn again while they overlap the panel grown by one frame size to the
	// left and top.
	int x=canvas.nextRandom()%maxX;
	int y=canvas.nextRandom()%maxY;
	while(x>left&&x<right&&y>top&&y<bottom){
		x=canvas.nextRandom()%maxX;
		y=canvas.nextRandom()%maxY;
	}
	explosionX[index]=x;
	explosionY[index]=y;
	// Start delay: 100 plus a random remainder below 500.
	int delay=100+canvas.nextRandom()%500;
	if(explosionTimers[index]==null){
		explosionTimers[index]=new CountdownTimer();
	}
	explosionTimers[index].start(delay);
	explosionStarted[index]=false;
}

public final void stopExplosions(){
	explosionsOn=false;
}

/**
 * Each firework waits for its timer, then starts and draws until its animation reports ready. It
 * is then re-placed and draws nothing that frame. The panel painters call this regardless of
 * explosionsOn.
 */
private void paintExplosions(Painter painter){
	if(!GameCanvas.instance.hasFireworks){
		return;
	}
	for(int i=0;i<5;i++){
		boolean visible=false;
		if(!explosionStarted[i]){
			if(explosionTimers[i].isExpired()){
				explosionStarted[i]=true;
				explosionAnims[i].layout();
				visible=true;
			}
		}
		else if(explosionAnims[i].isReady()){
			placeExplosion(i);
		}
		else {
			visible=true;
		}
		if(visible){
			explosionAnims[i].getSelectedItem().draw(painter,explosionX[i],explosionY[i]);
		}
	}
}

final void hideRetire(){
	retireOn=false;
}

final int getRetireBottom(){
	return retireBottom;
}

final void drawPlayer(Painter painter,int x,int y,GameState player,boolean highlight){
	drawPlayer(painter,x,y,player,highlight,false);
}

/**
 * Draws the portrait, the name, money with its icon, and the tile count with its icon. When no
 * transfer runs and no right player is shown, it adds the car box.
 */
private void drawPlayer(Painter painter,int x,int y,GameState player,boolean highlight,boolean animateMoney){
	if(player==null){
		return;
	}
	MutableString text=new MutableString();
	BitmapFont font=GameCanvas.instance.smallFont;
	BitmapFont nameFont=GameCanvas.instance.getTextFont();
	int lineHeight=font.height;
	font.alignment=0;
	player.drawPortrait(painter,x,y,true,highlight);
	int lineY=y;
	int textX=getTextX(x,player);
	nameFont.draw(painter,player.nameText,textX,lineY-2);
	lineY+=lineHeight;
	MutableString money=new MutableString();
	// The animated count is shown only on the left portrait and only for moneyOwner. Everywhere
	// else the stored money is shown.
	if(transferring&&animateMoney&&player==moneyOwner){
		formatMoney(shownMoney,money);
	}
	else {
		formatMoney(player.money,money);
	}
	moneyImg.draw(painter,textX,lineY);
	font.draw(painter,money.getBuffer(),textX+moneyImg.getWidth()+4,lineY+(moneyImg.getHeight()-lineHeight)/2-2);
	lineY+=lineHeight;
	fromBubble.draw(painter,textX,lineY);
	text.setText("");
	text.appendInt(player.tileCount);
	font.draw(painter,text.getBuffer(),textX+fromBubble.getWidth()+4,lineY+(fromBubble.getHeight()-lineHeight)/2-2);
	// The car sprite comes from player.slot, which indexes the four remapped cars.
	if(!transferring&&pendingBubble==null&&GameCanvas.instance.hasHudCar){
		carBoxImg.draw(painter,carBoxX,y);
		Sprite car=carImgs[player.slot];
		int carX=carBoxX+(carBoxImg.getWidth()-car.getWidth())/2;
		int carY=y+(carBoxImg.getHeight()-car.getHeight())/2;
		car.draw(painter,carX,carY);
		int[] pegs=player.marks;
		for(int i=0;i<6;i++){
			int offset=LABEL_FOR_DIRECTION[i]<<1;
			int dx=PEG_OFFSETS[offset];
			int dy=PEG_OFFSETS[offset+1];
			int peg;
			// A peg mark of -1 draws nothing, 0 draws a blue peg and any other value draws a pink
			// one.
			if((peg=pegs[LABEL_FOR_DIRECTION[i]])!=-1){
				if(peg==0){
					bluePegImg.draw(painter,carX+dx,carY+dy);
				}
				else {
					pinkPegImg.draw(painter,carX+dx,carY+dy);
				}
			}
		}
	}
}

final void paintSpin(Painter painter){
	drawSpin(painter);
}

final int getSpinWidth(){
	// Two digit widths plus 10. The sheet is ten digits wide, so a 200-pixel sheet gives 50.
	return (spinImg.getWidth()/10<<1)+10;
}

final int getSpinHeight(){
	return spinImg.getHeight()<<1;
}

// Draws the spin result box; spin_numbers.png holds the digits 0-9 side by side.
private void drawSpin(Painter painter){
	int screenWidth=GameCanvas.instance.getScreenWidth();
	int screenHeight=GameCanvas.instance.getScreenHeight();
	int width=getSpinWidth();
	int height=getSpinHeight();
	int x;
	int y;
	if(spinAtPos){
		x=spinX;
		y=spinY;
	}
	else {
		x=(screenWidth-width)/2;
		y=(screenHeight-height)/2;
	}
	int style;
	// Numbers map to box styles. Values outside 1 to 10 use style 1 and draw no digit.
	switch(spinNumber){
		case 1:
			style=1;
			break;
		case 2:
			style=1;
			break;
		case 3:
			style=3;
			break;
		case 4:
			style=3;
			break;
		case 5:
			style=5;
			break;
		case 6:
			style=6;
			break;
		case 7:
			style=0;
			break;
		case 8:
			style=4;
			break;
		case 9:
			style=2;
			break;
		case 10:
			style=2;
			break;
		default:
			style=1;
			break;
	}
	drawBox(painter,x,y,width,height,style);
	if(spinImg!=null&&spinNumber>=1&&spinNumber<=10){
		int digit;
		int digitX;
		// 10 is drawn as the digit 1 at the box's left edge, then 0 one digit width to its right.
		if((digit=spinNumber)==10){
			spinImg.drawRegion2(painter,x,y+(height-spinImg.getHeight())/2,spinImg.getWidth()/10,0,spinImg.getWidth()/10,spinImg.getHeight());
			digit%=10;
			digitX=x+spinImg.getWidth()/10;
		}
		else {
			// Single digits are centered horizontally in the box.
			digitX=x+(width/2-spinImg.getWidth()/10/2);
		}
		spinImg.drawRegion2(painter,digitX,y+(height-spinImg.getHeight())/2,digit*spinImg.getWidth()/10,0,spinImg.getWidth()/10,spinImg.getHeight());
	}
}

final int getHudHeight(){
	return hudHeight;
}

static void getMargins(int[] margins){
	margins[0]=12;
	margins[1]=12;
}

/**
 * Creates the arrays once. Each call resets all five animations and adds frames, red for odd
 * indices and yellow for even ones.
 */
private void loadExplosions(){
	if(!GameCanvas.instance.hasFireworks){
		return;
	}
	ImageLoader images=GameCanvas.instance.imageCache;
	if(explosionAnims==null){
		explosionAnims=new ScrollList[5];
		explosionX=new int[5];
		explosionY=new int[5];
		explosionTimers=new CountdownTimer[5];
		explosionStarted=new boolean[5];
	}
	for(int i=0;i<5;i++){
		if(explosionAnims[i]==null){
			explosionAnims[i]=new ScrollList();
		}
		explosionAnims[i].reset(200);
		if(i%2!=0){
			explosionAnims[i].addItems(images,"explosionRed",".png",4,false,false);
		}
		else {
			explosionAnims[i].addItems(images,"explosionYellow",".png",4,false,false);
		}
	}
}

// Every other player pays the collector in turn; returns the total duration or -1 if nobody pays.
final int startPayAll(int amount,int collector,GameState[] players,int count,boolean perUnit){
	paying=true;
	payPerUnit=perUnit;
	payAmount=amount;
	int found=0;
	// Payers are the players other than the collector. In per-unit mode, players with zero units
	// are skipped.
	for(int i=0;i<count;i++){
		if(i!=collector&&(!perUnit||players[i].getUnitCount()!=0)){
			wipe[found]=players[i];
			found++;
		}
	}
	if(found==0){
		paying=false;
		return -1;
	}
	// The collector is stored right after the payers, and every payer is still due.
	collectorIndex=found;
	wipe[collectorIndex]=players[collector];
	payRemaining=collectorIndex;
	int firstAmount;
	if(payPerUnit){
		firstAmount=wipe[payRemaining-1].getUnitCount()*payAmount;
	}
	else {
		firstAmount=payAmount;
	}
	int money=wipe[collectorIndex].money;
	// The first transfer counts the collector up by the last payer's amount, with that payer on
	// the right.
	startTransfer(false,money,wipe[collectorIndex],money+firstAmount,wipe[payRemaining-1]);
	// Each payer takes one 2500 ms cycle, so three payers give 7500.
	return 2500*collectorIndex;
}

final boolean isPayDone(){
	if(!paying){
		return true;
	}
	return false;
}

public final int getPortraitX(){
	return portraitX;
}

final void hideBackground(){
	drawBackground=false;
}

final void showBackground(){
	drawBackground=true;
}

final void showTextBox(){
	textBox=new MessageBox();
	int screenWidth=GameCanvas.instance.getScreenWidth();
	int screenHeight=GameCanvas.instance.getScreenHeight();
	ImageLoader images=GameCanvas.instance.imageCache;
	// The box starts at 1/8 of the screen width and is 3/4 as tall as the space above the OK
	// button, centered vertically.
	int x=screenWidth/8;
	int height=3*(screenHeight-GameCanvas.instance.getOkButtonY())/4;
	int y=(screenHeight-height)/2;
	textBox.setBounds(x,y,screenWidth-x*2,height);
	textBox.setStyle(GameCanvas.instance.smallFont,images.getImage("arrow_sm_down.png"),vanA[0]);
	textBox.setText(Resources.getText(341,null));
	textBoxOn=true;
}

final void hideTextBox(){
	textBox=null;
	textBoxOn=false;
}

final void updateCheatText(){
	if(BaseCanvas.getInstance().textCheat){
		cheatTextOn=true;
		return;
	}
	cheatTextOn=false;
}

final void handleKey(int key){
	// Keys reach the text box only while it is shown: key 6 scrolls down and key 1 scrolls up.
	if(textBoxOn){
		if(key==6){
			textBox.scrollDown();
			return;
		}
		if(key==1){
			textBox.scrollUp();
		}
	}
}

private static void drawCentered(Painter painter,Label text,int areaHeight){
	BitmapFont font=GameCanvas.instance.smallFont;
	int screenWidth=GameCanvas.instance.getScreenWidth();
	// The text is centered vertically between 0 and areaHeight, on a white backing that reaches 2
	// pixels beyond it on every side.
	int y=(areaHeight-text.height)/2;
	if(font==GameCanvas.instance.smallFont){
		painter.setColor(Painter.rgb(255,255,255));
		painter.fillRect((screenWidth-text.width)/2-2,y-2,text.width+4,text.height+4);
	}
	font.alignment=2;
	font.drawRuns(painter,text,screenWidth/2,y);
	font.alignment=0;
}
}
