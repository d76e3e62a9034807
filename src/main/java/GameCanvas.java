
/**
 * Drives the application. initialize reads feature flags, loads fonts, text resources and saved
 * options, loads the menu images at once, sets up two soft-key buttons and installs the splash
 * screen. Each update flushes the mode stack, shows the current screen, then runs a load state
 * machine. In that machine, pendingLoad registers the game images, loading pulls one image per
 * tick and fills the bar to 75, and transitioning builds the game scene in five steps before it
 * replaces the current mode. Key events go to the current mode and are dropped while a mode action
 * is pending. Options persist as a three-byte record.
 */
final class GameCanvas extends BaseCanvas {

	private int boardLimit = 400;

	Sprite splashTitle;
	Sprite lifeIcon;
	ImageLoader imageCache;

	BitmapFont smallFont;
	private BitmapFont boldFont;
	private BitmapFont largeFont;

	ModeStack sceneManager;
	private ButtonFactory statsStore;

	/** Sound manager. */
	private SoundPlayer soundManager;

	private int leftKeyCode;

	SpriteDrawer okButton;

	private int rightKeyCode;
	private SpriteDrawer cornerButton;
	private int okKeyCode;

	private int backKeyCode;
	private SpriteDrawer okTarget;
	SpriteDrawer activeButton;

	int lastIconId;

	private boolean pendingLoad;
	private boolean loading;
	private boolean passAndPlay;
	private int loadProgress;
	private boolean resumeMode;
	/**
	 * Set by the constructor; CareerCard and iconForIndex reach the canvas and its image cache
	 * through it.
	 */
	static GameCanvas instance;

	private int tickCount;
	/** Stepwise construction of the game scene. */
	private boolean transitioning;

	/**
	 * Which of the five scene-building steps in update runs next, from 0 to 4.
	 */
	private int transitionStep;
	GameScreen currentScene;
	boolean carSpritesLoaded;
	private boolean finishing;
	private boolean loadedOnce;

	int language;
	MutableString titleText;
	MutableString labelText;
	boolean hasStartStop;
	boolean hasBoardAnims;

	boolean hasNiceBg;
	boolean hasHudCar;
	private boolean hasAllFonts;
	boolean hasFireworks;
	boolean hasSkidMarks;

	boolean hasPaletteChange;
	boolean flagL;
	private boolean flagW;

	private CompactString versionText;

	boolean gameOver;

	private boolean firstRun;

	private boolean splashPending;

	private CountdownTimer timer = new CountdownTimer();

	private TrackBoard trackBoard;
	private GameHud gameHud;

	Sprite tileImages [][] = new Sprite [4][16];

	Sprite[][] spriteSheets;

	Sprite[][] backgroundTiles;

	boolean exitRequested;
	/**
	 * The bold font is loaded only when the ALL_FONTS flag is present, so without that flag the
	 * small font is returned, which is always loaded.
	 */
	final BitmapFont getTextFont()
	{
		
		if ( hasAllFonts )
		
			return boldFont;		
		
		return smallFont;		 
	}

	final SoundPlayer getAudio() {
		return soundManager;
	}

	/**
	 * Options are saved before audio shuts down, since saveLifeState reads the sound and vibration
	 * settings from the sound manager.
	 */
	final void quit() {
		saveLifeState();
		soundManager.shutdown();
		stop();
		FGApp.midlet.notifyDestroyed();
	}

	final boolean isFirstRun() {
		return firstRun && !gameOver;
	}

	/**
	 * language starts at -1 so that the first setLanguage call, even for 0, is not skipped by its
	 * equality check.
	 */
	GameCanvas() {
		instance = this;
		language = -1;				
	}

	public final void initialize(){
		splashPending = false;
		transitioning = false;
		tickCount = 0;

		imageCache = new ImageLoader();
		imageCache.allocate(384);

		resumeMode = false;
		hasFireworks = hasSkidMarks = hasPaletteChange = flagL = hasStartStop = false;
		hasBoardAnims = hasNiceBg = hasHudCar = hasAllFonts = false;
		// Each feature flag depends only on whether getFlag returns non-null; the returned value
		// itself is never read.
		if (getFlag("START_STOP") != null ) {
			hasStartStop = true;
		}
		if (getFlag("BOARD_ANIMS") != null) {
			hasBoardAnims = true;
		}
		if (getFlag("NICE_BG") != null) {
			hasNiceBg = true;
		}
		if (getFlag("HUD_CAR") != null) {
			hasHudCar = true;
		}
		if (getFlag("ALL_FONTS") != null) {
			hasAllFonts = true;
		}
		if ( getFlag("USE_FIREWORKS") != null ) {
			hasFireworks =  true;
		}
		if ( getFlag("SKID_MARKS") != null) {
			hasSkidMarks = true;
		}
		if (getFlag("PALETTE_CHANGE") != null ) {
			hasPaletteChange = true;
		}
		flagW = flagL = false;
		
		if (hasAllFonts){
			smallFont = new BitmapFont();
			smallFont.load("font_small.png", "font_small.rff");

			boldFont = new BitmapFont();
			boldFont.load("font_small_bold.png", "font_small_bold.rff");
			largeFont = new BitmapFont();
			
			largeFont.load("font_large.png", "font_large.rff");
		}else {
			smallFont = new BitmapFont();
			smallFont.load("font_small.png", "font_small.rff");
			}
		statsStore = new ButtonFactory();
		Resources.init(FGApp.midlet);
		// Resources are set up here, before the option load below, because setLanguage calls
		// Resources.setLanguage and Resources.load.
		Resources.loadHeader(StreamHelper.readResource("hdr").data);
		gameOver = false;

		// Created before the options are read, because loadLifeState writes the sound and
		// vibration settings into it.
		soundManager = new SoundPlayer();
		// the saved options, or a first run
		if (!RecordStorage.exists("LIFEO")) {
			firstRun = true;
			setLanguage(0);
		}
		else if (loadLifeState()) {
				firstRun = false;
		}
		else {
			firstRun = true;
			setLanguage(0);
		}

		soundManager.start();

		 imageCache.register("button_off.png");
		 imageCache.register("button_on.png");
		 imageCache.register("splash_b.png");
		if ( hasNiceBg ) {
			imageCache.register ("splash_b2.png");

		}
		 imageCache.register("icon_back.png");
		imageCache.register("icon_cancel.png");

		imageCache.register("icon_player.png");
		imageCache.register("icon_menu.png");
		imageCache.register("icon_ok.png");

		 imageCache.register("arrow_sm_down.png");
		imageCache.register("spinnerSpinning2.png");

		// Loads every registered menu image now, one per loadNext call, until loadIndex reaches
		// count, so the buttons below can fetch their icons.
		while (!(imageCache.count <= imageCache.loadIndex))
		{
			imageCache.loadNext();
		}

		getAudio().loadSounds();

		okButton = new SpriteDrawer();
		cornerButton = new SpriteDrawer();
		// The ok button sits bottom-left on the left soft key and the corner button bottom-right
		// on the right soft key. okTarget and activeButton pick which drawer setOkIcon and
		// setBackIcon change.
		leftKeyCode = leftSoftKey;
		rightKeyCode = rightSoftKey;
		okButton.setFrame(imageCache.getImage("icon_ok.png"), 0);
		cornerButton.setFrame(imageCache.getImage("icon_ok.png"), 0);
		okButton.setPosition(0, getScreenHeight() - okButton.span);
		cornerButton.setPosition(getScreenWidth() - cornerButton.offset, getScreenHeight() - cornerButton.span);
		backKeyCode = rightKeyCode;	
		activeButton = cornerButton;
		okKeyCode = leftKeyCode;
		okTarget = okButton;
		setOkIcon(0);
		setBackIcon(2);
		SplashScreen splash;
		(splash = new SplashScreen()).onEnter();
		sceneManager = new ModeStack();
		sceneManager.replaceMode(splash);
		loading = false;
		loadProgress = 0;
		pendingLoad = false;
		finishing = false;
		loadedOnce = false;
		String appProperty;
		if ((appProperty = FGApp.midlet.getAppProperty("MIDlet-Version")) == null)
			appProperty = "NO VERS";
		versionText = new CompactString(appProperty);
		smallFont.measure(versionText);
        
		return;
	}
	
	/**
	 * The platform back key is folded into the right soft key, and input is ignored while the mode
	 * stack has an action pending.
	 */
	public final void keyPressed(int i1){
		if (i1 == backKey)   i1 = rightSoftKey;
		if (sceneManager.nextAction != -1 ) {
			return;
		}
		ModeStack sceneManager = this.sceneManager;
		int key = i1;
		ModeStack stack = sceneManager;
		Screen screen;
		if ((screen = sceneManager.currentMode()) != null )
			screen.onKeyDown(key);
		return;
	}

	public final void keyReleased(int i1){
		if ( sceneManager.nextAction != -1 ) {
			return;
		}
		ModeStack sceneManager = this.sceneManager;
		int key = i1;
		ModeStack stack = sceneManager;
		Screen screen;
		if ( (screen = sceneManager.currentMode() ) != null )
			screen.onKeyUp(key);
		return;
	}

	public final void render(Painter painter){
		if (splashPending) {
			// pause sets splashPending during a load, so a single splash frame is painted under
			// the next repaint.
			Backdrop.drawFrame(painter, imageCache.getImage("splash_b.png"));
			splashPending = false;
		}
		ModeStack sceneManager = this.sceneManager;
		Painter painter1 = painter;
		ModeStack stack = sceneManager;
		Screen screen;
		if ((screen = sceneManager.currentMode()) != null)
			screen.onPaint(painter1);
	        if ( !loading ) {
	        	okButton.paint(painter);
	            cornerButton.paint(painter);
	        }
	    // progress bar while assets load and the scene is built
	    if ( (( loading || transitioning) || finishing ) ) {
	            // The bar is half the screen wide, centred, 12 pixels above the bottom. On a
	            // 240-pixel screen it spans x 60 to 180, and a loadProgress of 50 fills 60 pixels.
	            int i = getScreenWidth() / 2;
	            int j = (getScreenWidth() - i) / 2;
	            int k = getScreenHeight() - 12;
	            int l = ((loadProgress * i) / 100);
	            painter.setColor(0);
	            painter.drawRect(j-1, k-1, i + 2, 7);
	            painter.setColor(Painter.rgb(255, 255, 255));
	            painter.fillRect(j, k, i, 6);
	            painter.setColor(Painter.rgb(0, 255, 0));
	            painter.fillRect(j, k, l, 6);
	    }
	        // When a transition is finishing but the game images were never registered, this asks
	        // the next update to register them.
	        if ((finishing && !loadedOnce)) {
	            	pendingLoad = true;
	        }
	
	}

	public final void update(){

		tickCount = tickCount + 1;
		ModeStack sceneManager;
		(sceneManager = this.sceneManager).flush();
			Screen screen;
			if ((screen = sceneManager.currentMode()) != null)
				screen.onShow();
			sceneManager.flush();

			// Game images are registered only on the first load. Later transitions go straight to
			// the loading phase with what the cache already holds.
			if (pendingLoad) {
				if (!loadedOnce) {
					ImageLoader loader =  (instance = GameCanvas.instance).imageCache;
					loader.registerSequence("house", ".png", 6, true, false);
					TrackBoard.loadAssets(loader);
					loader.registerSequence("career", ".png", 6, true, false);
					loader.registerSequence("ccareer", ".png", 6, true, false);
					GameHud.setImagePath(loader);
					CardBase.loadImages(loader);
					CareerScreen.loadImages(loader);
					GameScreen.loadImages(loader);
					loader.register("shareWealth.png");
					loader.register("exemption.png");
					loader.register("spin2win.png");

					loader.registerSequence("shome", ".png", 6, true, false);
					SelectScreen.loadImages(loader);
				}

				loadedOnce = true;
				loading = true;
				setBackVisible(false);
				setOkVisible(false);
				pendingLoad = false;
			} else if (loading) {
				// Loading one image per tick lets each frame repaint the progress bar between
				// images.
				imageCache.loadNext();
				ImageLoader imageCache = this.imageCache;
				int zero = 0;
				ImageLoader loader = imageCache;
				int percent;
		        // Percent is 100 * loadIndex / count, clamped to 0..100, or 0 when nothing is
		        // registered; 30 of 120 images gives 25.
		        if (imageCache.count == 0){
		        	percent = 0;
		        		}
		        else {
		        	ImageLoader loader1 = imageCache;
		            int raw = 100*imageCache.loadIndex;
		            ImageLoader loader2 = imageCache;
		            int clamped;
		            if (( clamped = raw / imageCache.count) < 0)
		     			clamped = 0;
		            if ( clamped > 100)
		            	clamped = 100;
		            percent = clamped;
		        	}
		        
		        
		        int progress = percent;
		        // Loading fills the bar up to 75, so 25 percent shows 18. The four build steps
		        // then add 6 each, ending at 99.
		        loadProgress = (progress * 3) / 4;
		        // Only an exact 100 percent ends loading and starts the build steps at step 0.
		        if (progress == 100) {
		        	loading = false;
		        	transitioning = true;
		        	transitionStep = 0;
		        }
		        return;
			}
			else {
				if (!transitioning) return;
					
					switch(transitionStep)
					{
					case 0:	
						// Pass-and-play builds a BattleScreen instead of a GameScreen, and
						// resumeMode from requestTransition is passed to enter.
						if (passAndPlay) currentScene = new BattleScreen();
						
						else	currentScene = new GameScreen();
						currentScene.enter(resumeMode);
						transitionStep = 1;
						loadProgress += 6;
						break;
						
					case 1:
						currentScene.recenterView();
						transitionStep = 2;
						loadProgress += 6;
						break;
					
					case 2:
						currentScene.loadSprites();
						transitionStep = 3;
						loadProgress += 6;
						break;
					
					case 3:
						currentScene.prepareRound();
						transitionStep = 4;
						loadProgress += 6;
						break;
					
					case 4:
						// The built scene replaces the current mode, and clearing transitioning
						// and finishing removes the progress bar.
						sceneManager.replaceMode(currentScene);
						transitioning = false;
						finishing = false;
						break;
					}
			}
				 return;

	}

	final TrackBoard getTrackBoard(){
		if( trackBoard == null )
			{
			trackBoard = new TrackBoard() ;
		}
		return trackBoard;
	}	
	final GameHud getGameHud(){
		if ( gameHud == null )
			{
			gameHud = new GameHud();
		}
		return gameHud;
	}	

	/**
	 * A pause during loading or scene building makes the next render repaint the splash frame; the
	 * current mode also gets onExit.
	 */
	public final void pause(){
		if ( (loading || transitioning) )
			splashPending = true;
		ModeStack sceneManager;
		Screen screen;
		if ( this.sceneManager != null && (screen = (sceneManager = this.sceneManager).currentMode()) != null )
			screen.onExit();
		return;
	}

	
	public final void onShutdown(){
		saveLifeState();
		return;
	}

	/**
	 * Pops the current mode and queues the image load that the next update starts. resume and
	 * passAndPlay are kept for the first build step.
	 */
	public final void requestTransition(boolean resume, boolean passAndPlay){
		sceneManager.popMode();
		pendingLoad = true;
		finishing = true;
		resumeMode = resume;
		this.passAndPlay = passAndPlay;
	}
	
	/**
	 * True only while the ok button is shown and the key is the left soft key.
	 */
	final boolean isOkSelected(int i1){
		
		return okTarget.visible && i1 == okKeyCode;
	}

	final void setOkVisible(boolean z){
		okTarget.visible = z;
		return;
	}

	/**
	 * Rebinds and shows the ok button. If it is the corner drawer, it is re-anchored to the
	 * bottom-right from its offset and span.
	 */
	final void setOkIcon(int i1){
		okTarget.bindImage(iconForIndex(i1));
		okTarget.visible = true;
		int offset;
		if ( okTarget == cornerButton) {
				offset = cornerButton.offset;
				cornerButton.setPosition(getScreenWidth() - offset, getScreenHeight() - cornerButton.span);
		}
		return;
	}

	/**
	 * Returns the ok button's span, the distance initialize raised it from the screen bottom.
	 */
	final int getOkButtonY(){
		return okButton.span;
	}
	final void setBackIcon(int id)
	{
	
		activeButton.bindImage(iconForIndex(id));
		activeButton.visible = true;
		if ( activeButton == cornerButton) {
					
			int offset;
			offset = cornerButton.offset;
			cornerButton.setPosition(( getScreenWidth()) - offset, getScreenHeight() - cornerButton.span);
		}
	}
	/**
	 * True only while the back button is shown and the key is the right soft key, which keyPressed
	 * also maps the platform back key to.
	 */
	final boolean isBackSelected(int i1){
		
		return activeButton.visible && i1 == backKeyCode;
	}

	final void setBackVisible(boolean z)
	{
		
		activeButton.visible = z;
	}

	/**
	 * Maps 0 to ok, 1 to cancel, 2 to back, 3 to player and 4 to menu; any other index falls back
	 * to the ok icon.
	 */
	private static Sprite iconForIndex(int idx)
	{
		ImageLoader loader = (instance = instance).imageCache;
		switch(idx)
		{
		case 0:
			return loader.getImage("icon_ok.png");
		case 1:
			return loader.getImage("icon_cancel.png");
		case 2:
			return loader.getImage("icon_back.png");
		case 3:
			return loader.getImage("icon_player.png");
		case 4:
			return loader.getImage("icon_menu.png");
		}
		
		return loader.getImage("icon_ok.png");
	}
	

	/**
	 * Does nothing if lang is already the current language. Otherwise it loads text tables 1 and 2
	 * and picks the title and life images, with any code but 1, 3 or 4 getting the English pair.
	 * It then rebuilds both labels after the tables are loaded.
	 */
	final void setLanguage(int lang){

		if (lang == language) return;
		Resources.setLanguage(lang);
		Resources.load(1);
		Resources.load(2);
		language = lang;
		switch ( lang )
		{
		
		case 1: //French
			this.splashTitle = Sprite.load("splash_t_fr.png");
			lifeIcon = Sprite.load("icon_life_fr.png");
			break;
			
			
		case 3: //German
			this.splashTitle = Sprite.load("splash_t_de.png");
			lifeIcon = Sprite.load("icon_life_de.png");
			break;
			
		
		case 4: //Spanish
			this.splashTitle = Sprite.load("splash_t_es.png");
			lifeIcon = Sprite.load("icon_life_es.png");
			break;
			
		default: //English
			this.splashTitle = Sprite.load("splash_t_en.png");
			lifeIcon = Sprite.load("icon_life_en.png");
			break;
			
		}	

		labelText = ButtonFactory.createButton(32);
		titleText = ButtonFactory.createButton(39);
	}

	/**
	 * Deletes the LIFEG and LIFEP records but keeps the LIFEO options record.
	 */
	public static void clearLifeRecords()
	{
		RecordStorage.delete("LIFEG");
		RecordStorage.delete("LIFEP");
	}

	final void saveLifeState(){
		
		ByteArray header;
		(header = new ByteArray()).allocate(8);
		// Record layout is byte 0 language, byte 1 sound on as 1, byte 2 vibration on as 1. The
		// buffer holds 8 bytes, but only 3 are saved.
		header.data[0] = (byte)language;

		boolean firstFlag;
		int i1 = (firstFlag = getAudio().isSoundEnabled()) ? 1 : 0;
		header.data[1] = (byte) i1;
		
		boolean secondFlag;
		int i2 = (secondFlag = getAudio().isVibrationEnabled()) ? 1 : 0;
		header.data[2] = (byte) i2;
		header.length = 3;
		RecordStorage.save("LIFEO", header);
	}

		/**
		 * Reads the layout that saveLifeState writes, and any byte other than 1 turns a setting
		 * off. Returns false if no record exists, leaving the settings unchanged.
		 */
		public final boolean loadLifeState(){

			if (RecordStorage.exists("LIFEO")) {
			ByteArray header;
			
			setLanguage((header = RecordStorage.load("LIFEO")).data[0]);
			byte b;

			boolean z = (b = header.data[1]) == 1;
			getAudio().setSoundEnabled(z);
			
			
			byte b1;
			boolean z1 = (b1 = header.data[2]) == 1;
			getAudio().setVibrationEnabled(z1);
			
			return true;
			}
			return false;
		}

}
