/*
 * Runs one board game for up to four seats on top of a TrackBoard and a GameHud. It builds the
 * decks and seats, or restores them from a saved record, and drives a numeric state machine. The
 * state machine is advanced by the per-frame onShow, by onUpdate (which reads canvas.lastIconId
 * after a pushed screen has set it) and by the key handlers. All of these share state,
 * currentIndex, subRound, pendingIndex, the timer and the players array. saveGame writes fields in
 * the same order that enter reads them back, so the two must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class GameScreen extends Screen {
   /**
    * Fixed-point form of 185, set in the static block, used as the rate that moves the power bar
    * value aiTick while in state 20.
    */
   private static final int SPEED_FIXED;
   /**
    * Holds the interrupted state while the textCheat flag forces state 29; -1 means nothing is
    * held.
    */
   private int savedState;
   /**
    * Starts at -2 so that, under wheelCheat, the first key seen in state 20 only arms it to -1.
    * Otherwise it is -1, or the spin value about to be passed to board.setTarget.
    */
   private int pendingKey = -2;
   /**
    * One walker per seat, recreated in enter and handed to each GameState when it is initialised
    * or read.
    */
   private Walker[] walkers;
   TrackBoard board;
   GameHud hud;
   /**
    * Seat order indexed by currentIndex and pendingIndex; entries past playerCount are null after
    * rebuildOrder.
    */
   GameState[] players;
   /**
    * Scratch array used while seats are chosen in handleChoice and while they are reordered by
    * finish position.
    */
   GameState[] rankedPlayers;
   int playerCount;
   /**
    * Career deck built from card ids 0 to 5; a second deck uses ids 6 to 11, and both go to
    * dealCards.
    */
   private ItemListCodec careerItems;
   private ItemListCodec altItems;
   /**
    * List of 25 IndexedNode values handed to the board, built by pushing onto the head.
    */
   private NodeListCodec nodeList;
   /**
    * Twenty-one StwCards, dealt three per seat once the seats are chosen.
    */
   StwCardListCodec lifeNodes;
   /**
    * Current state code; set through setState so its side effects run, except when read back
    * directly.
    */
   int state;
   int currentIndex;
   boolean firstRound;
   /**
    * Ten entries, 0 for free and 1 for taken; nextPlayer only draws from indexes 0 to 8.
    */
   int[] usedSlots;
   private int humanIndex;
   private int homeSlot;
   /**
    * Per-seat board cursor value recorded during the finish round; -1 means not yet recorded.
    */
   int[] finishPositions;
   /**
    * Seat whose turn it is while subRound is true; it is advanced in onShow case 41.
    */
   int pendingIndex;
   int turnCount;
   /**
    * True from handleChoice until every seat has a finish position; saveGame refuses to write
    * while it is set.
    */
   boolean subRound;
   Sprite[][] carFrames;
   private Sprite[][] startFrames;
   private Sprite[][] stopFrames;
   /**
    * Set when back opens the ChoiceScreen and all canvas timers are paused; the next onUpdate
    * resumes them.
    */
   private boolean needsRefresh;
   CountdownTimer timer = new CountdownTimer();
   private MutableString bonusText;
   MutableString infoText;
   /**
    * The first time the board reports state 53 or 56, only the prompt is announced and the
    * matching flag is set. The second time, the spin result is applied and the flag is cleared
    * later in state 26 or 27.
    */
   private boolean bonusOffered;
   private boolean swapOffered;
   /**
    * True right after a restore; it makes onUpdate skip one pass and makes prepareRound skip
    * portraits and the initial save.
    */
   private boolean restored;
   MutableString scratchText;
   /**
    * Power bar position in the range 0 to 200, reset to 0 when state 20 is entered.
    */
   private int aiTick;
   private CompactString headerText;
   private CompactString valueText;
   private CompactString bottomText;
   private GameCanvas canvas;
   boolean passAndPlay;
   private boolean tipActive;

   /**
    * Registers every image the screen will look up later. The start and stop car sequences are
    * registered only when hasStartStop is set, matching the check in loadSprites.
    */
   static void loadImages(ImageLoader loader) {
      loader.register("port1.png");
      loader.register("port2.png");
      loader.register("port3.png");
      loader.register("port4.png");
      loader.register("rank_places.png");
      loader.registerSequence("carGred", ".png", 16, false, false);
      if (GameCanvas.instance.hasStartStop) {
         loader.registerSequence("carGstart01_red", ".png", 16, false, false);
         loader.registerSequence("carGstop01_red", ".png", 16, false, false);
      }

   }

   /**
    * Sizes every per-seat array for four seats and caches the canvas. No seats, decks or HUD exist
    * until enter runs, so enter must come before any frame or key callback.
    */
   GameScreen() {
      this.timer = new CountdownTimer();
      this.savedState = -1;
      this.walkers = new Walker[4];
      this.players = new GameState[4];
      this.rankedPlayers = new GameState[4];
      this.usedSlots = new int[10];
      this.finishPositions = new int[4];
      this.timer = new CountdownTimer();
      this.bonusText = new MutableString();
      this.infoText = new MutableString();
      this.scratchText = new MutableString();
      this.canvas = GameCanvas.instance;
      this.passAndPlay = false;
   }

   /**
    * Builds a fresh game: two six-card career decks, the node list, the StwCard deck and four
    * seats, then hands them all to the board. It enters state 4, so the next onUpdate clears the
    * HUD player and opens the seat setup screen.
    */
   private void initNewGame() {
      this.currentIndex = 0;
      this.firstRound = true;

      int i;
      // All ten slot entries start free.
      for(i = 0; i < 10; ++i) {
         this.usedSlots[i] = 0;
      }

      // Cards are appended in id order and count is set by hand, so the count must match the six
      // cards created.
      this.careerItems = new ItemListCodec();
      this.careerItems.count = 6;
      this.careerItems.head = CareerCard.createCard(0);
      Node node = this.careerItems.head;

      for(i = 1; i <= 5; ++i) {
         node.next = CareerCard.createCard(i);
         node = node.next;
      }

      // Ends the list after the sixth card.
      node.next = null;
      this.altItems = new ItemListCodec();
      this.altItems.count = 6;
      this.altItems.head = CareerCard.createCard(6);
      node = this.altItems.head;

      for(i = 7; i <= 11; ++i) {
         node.next = CareerCard.createCard(i);
         node = node.next;
      }

      node.next = null;
      // Nodes are pushed onto the head, so the final order is reversed. Three 50000 nodes lead,
      // followed by four 40000, five 30000, six 20000 and seven 10000, giving 1+6+6+5+4+3 = 25 to
      // match count.
      this.nodeList = new NodeListCodec();
      this.nodeList.head = new IndexedNode(10000, null);
      this.nodeList.count = 1;

      for(i = 0; i < 6; ++i) {
         this.nodeList.head = new IndexedNode(10000, this.nodeList.head);
         ++this.nodeList.count;
      }

      for(i = 0; i < 6; ++i) {
         this.nodeList.head = new IndexedNode(20000, this.nodeList.head);
         ++this.nodeList.count;
      }

      for(i = 0; i < 5; ++i) {
         this.nodeList.head = new IndexedNode(30000, this.nodeList.head);
         ++this.nodeList.count;
      }

      for(i = 0; i < 4; ++i) {
         this.nodeList.head = new IndexedNode(40000, this.nodeList.head);
         ++this.nodeList.count;
      }

      for(i = 0; i < 3; ++i) {
         this.nodeList.head = new IndexedNode(50000, this.nodeList.head);
         ++this.nodeList.count;
      }

      // One kind-2 card plus four more makes five, then four each of kinds 3, 4, 1 and 0, for 21
      // in total to match count.
      this.lifeNodes = new StwCardListCodec();
      this.lifeNodes.count = 21;
      this.lifeNodes.head = StwCard.create(2);
      StwCard cardNode = (StwCard)this.lifeNodes.head;

      for(i = 0; i < 4; ++i) {
         cardNode.next = StwCard.create(2);
         cardNode = (StwCard)cardNode.next;
      }

      for(i = 0; i < 4; ++i) {
         cardNode.next = StwCard.create(3);
         cardNode = (StwCard)cardNode.next;
      }

      for(i = 0; i < 4; ++i) {
         cardNode.next = StwCard.create(4);
         cardNode = (StwCard)cardNode.next;
      }

      for(i = 0; i < 4; ++i) {
         cardNode.next = StwCard.create(1);
         cardNode = (StwCard)cardNode.next;
      }

      for(i = 0; i < 4; ++i) {
         cardNode.next = StwCard.create(0);
         cardNode = (StwCard)cardNode.next;
      }

      cardNode.next = null;
      // Every seat starts with the flag argument true and its own walker. The seat index is the
      // last argument, and the first argument runs 3, 2, 0, 1 across the four seats.
      this.players[0] = new GameState();
      this.players[0].init(3, Resources.getText(123, null), 0, true, this.walkers[0], 0);
      this.players[1] = new GameState();
      this.players[1].init(2, Resources.getText(124, null), 1, true, this.walkers[1], 1);
      this.playerCount = 4;
      this.players[2] = new GameState();
      this.players[2].init(0, Resources.getText(125, null), 0, true, this.walkers[2], 2);
      this.players[3] = new GameState();
      this.players[3].init(1, Resources.getText(126, null), 1, true, this.walkers[3], 3);
      this.board = GameCanvas.instance.getTrackBoard();
      // Passes 0 in the position where the restore path passes playerCount. The count reaches the
      // board later through setPlayerCount, once the finish ranking is done.
      this.board.setup(this.players, this.nodeList, this.careerItems, this.altItems, this.lifeNodes, 0, this.hud);
      // State 4 makes the next onUpdate call startSetup.
      this.setState(4);
      this.subRound = false;
   }

   /**
    * Serialises the whole game into one record and saves it under a name chosen by passAndPlay.
    * The conditions that make it return early (subRound, or states 12, 4 and 22) are the same ones
    * under which exitToMenu deletes the record.
    */
   final void saveGame() {
      // Only save while every pile is present, unless this is the pass-and-play game
      if ((this.careerItems == null || this.careerItems.count == 0 || this.altItems == null || this.altItems.count == 0 || this.nodeList == null || this.nodeList.count == 0 || this.lifeNodes == null || this.lifeNodes.count == 0) && !this.passAndPlay) {
         return;
      }

      // In these states the stored record is left as it was at the last successful save.
      if (this.subRound || this.state == 12 || this.state == 4 || this.state == 22) {
         return;
      }

      // Field order is currentIndex, firstRound, ten slots, four decks, playerCount, each seat,
      // state, subRound, pendingIndex, humanIndex, then the writeTo hook; enter reads them in
      // exactly this order.
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      StreamHelper.writeInt(stream, this.currentIndex);
      StreamHelper.writeBoolean(stream, this.firstRound);

      int i;
      for(i = 0; i < 10; ++i) {
         StreamHelper.writeInt(stream, this.usedSlots[i]);
      }

      this.careerItems.writeTo(stream);
      this.altItems.writeTo(stream);
      this.nodeList.writeList(stream);
      this.lifeNodes.writeTo(stream);
      StreamHelper.writeInt(stream, this.playerCount);

      for(i = 0; i < this.playerCount; ++i) {
         this.players[i].writeTo(stream);
      }

      StreamHelper.writeInt(stream, this.state);
      StreamHelper.writeBoolean(stream, this.subRound);
      StreamHelper.writeInt(stream, this.pendingIndex);
      StreamHelper.writeInt(stream, this.humanIndex);
      this.writeTo(stream);
      // The record buffer is sized exactly to the serialised bytes before the copy.
      ByteArray record = new ByteArray();
      byte[] bytes = stream.toByteArray();
      record.allocate(bytes.length);
      System.arraycopy(bytes, 0, record.data, 0, bytes.length);
      RecordStorage.save(this.passAndPlay ? "LIFEP" : "LIFEG", record);

      // Closing a ByteArrayOutputStream does nothing in the Java library; the catch only meets the
      // checked exception.
      try {
         stream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Not final, so a subclass can choose the mode; here it always clears passAndPlay, which
    * selects the "LIFEG" record name.
    */
   void setPlayMode() {
      this.passAndPlay = false;
   }

   /**
    * Resets per-session flags, creates four new walkers and then restores or starts a game. If the
    * canvas has no HUD it only logs, leaving the decks, seats and board unset.
    */
   final void enter(boolean loadSaved) {
      this.tipActive = false;
      this.restored = loadSaved;
      this.bonusOffered = false;
      this.swapOffered = false;
      this.setPlayMode();

      int i;
      for(i = 0; i < 4; ++i) {
         this.walkers[i] = new Walker();
         this.walkers[i].setDoubleHeadings(true);
      }

      this.hud = GameCanvas.instance.getGameHud();
      if (this.hud == null) {
         BaseCanvas.log("hud is null");
      } else {
         this.hud.reset();
         if (loadSaved) {
            // Reads fields in the order saveGame writes them; a change on either side breaks the
            // other.
            ByteArray record = RecordStorage.load(this.passAndPlay ? "LIFEP" : "LIFEG");
            ByteArrayInputStream stream = new ByteArrayInputStream(record.data);
            this.currentIndex = StreamHelper.readInt(stream);
            this.firstRound = StreamHelper.readBoolean(stream);

            for(i = 0; i < 10; ++i) {
               this.usedSlots[i] = StreamHelper.readInt(stream);
            }

            this.careerItems = new ItemListCodec();
            this.careerItems.readFrom(stream);
            this.altItems = new ItemListCodec();
            this.altItems.readFrom(stream);
            this.nodeList = new NodeListCodec();
            this.nodeList.readList(stream);
            this.lifeNodes = new StwCardListCodec();
            this.lifeNodes.readFrom(stream);
            this.playerCount = StreamHelper.readInt(stream);

            for(i = 0; i < this.playerCount; ++i) {
               this.players[i] = new GameState();
               this.players[i].readFrom(stream, this.walkers[i]);
               // assignSlot gives each restored seat its car frames, name text and portrait from
               // the stored slot and side.
               this.assignSlot(this.players[i], this.players[i].slot, this.players[i].side);
               // Every seat gets standing 0 until the next sortPlayers call ranks them.
               this.players[i].setStanding(0);
            }

            this.board = GameCanvas.instance.getTrackBoard();
            this.board.setup(this.players, this.nodeList, this.careerItems, this.altItems, this.lifeNodes, this.playerCount, this.hud);
            this.board.refreshPlayers();
            // The state is restored only after the board exists, because setState(20) reads the
            // board cursor and other cases touch the HUD.
            this.setState(StreamHelper.readInt(stream));
            this.subRound = StreamHelper.readBoolean(stream);
            this.pendingIndex = StreamHelper.readInt(stream);
            this.humanIndex = StreamHelper.readInt(stream);
            this.board.setRotation(this.humanIndex);
            this.restored = true;
            this.board.setActivePlayer(this.currentIndex);
            // Except for states 2 and 15, startTurn re-announces the current seat, which replaces
            // the restored state with 14, 7 or 20.
            if (this.state != 2 && this.state != 15) {
               this.startTurn(false);
            }

            // The hook reads whatever writeTo appended, which is always the last part of the
            // record.
            this.readFrom(stream);

            try {
               stream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }

         } else {
            this.initNewGame();
         }
      }
   }

   final void recenterView() {
      this.centerView(true);
   }

   /**
    * Fills the 4x16 car frame tables once per GameCanvas, guarded by carSpritesLoaded. Colour 0 is
    * looked up directly, and colours 1 to 3 are produced by remapping the red images with a
    * palette. The tables are shared through the canvas, and this screen only keeps references to
    * them.
    */
   final void loadSprites() {
      GameCanvas game = GameCanvas.instance;
      if (!game.carSpritesLoaded) {
         ImageLoader loader = game.imageCache;
         if (game.hasStartStop) {
            // The start and stop tables are allocated only with hasStartStop; without it,
            // prepareRound and assignSlot pass null instead of reading them.
            game.spriteSheets = new Sprite[4][16];
            game.backgroundTiles = new Sprite[4][16];
         }

         int color;
         for(color = 0; color < 16; ++color) {
            game.tileImages[0][color] = loader.lookupSequence("carGred", ".png", color, false, false);
            if (game.hasStartStop) {
               game.spriteSheets[0][color] = loader.lookupSequence("carGstart01_red", ".png", color, false, false);
               game.backgroundTiles[0][color] = loader.lookupSequence("carGstop01_red", ".png", color, false, false);
            }
         }

         // The other car colours are the red frames recoloured with a palette
         PaletteRemapper remapper = new PaletteRemapper();
         MutableString fileName = new MutableString();

         // Each colour loads its palette once before remapping all 16 of its frames.
         for(color = 1; color <= 3; ++color) {
            switch(color) {
            case 1:
               remapper.loadPalette("car_yellow.plf");
               break;
            case 2:
               remapper.loadPalette("car_blue.plf");
               break;
            case 3:
               remapper.loadPalette("car_green.plf");
               break;
            }

            for(int frame = 0; frame < 16; ++frame) {
               // Frame indexes start at 0 but file numbers at 1, so frame 2 reads "carGred3.png".
               fileName.setText("carGred");
               fileName.appendInt(frame + 1);
               fileName.appendText(".png");
               game.tileImages[color][frame] = remapper.remapImage(fileName.getNativeText());
               if (game.hasStartStop) {
                  fileName.setText("carGstart01_red");
                  fileName.appendInt(frame + 1);
                  fileName.appendText(".png");
                  game.spriteSheets[color][frame] = remapper.remapImage(fileName.getNativeText());
                  fileName.setText("carGstop01_red");
                  fileName.appendInt(frame + 1);
                  fileName.appendText(".png");
                  game.backgroundTiles[color][frame] = remapper.remapImage(fileName.getNativeText());
               }
            }
         }

         game.carSpritesLoaded = true;
      }

      this.carFrames = game.tileImages;
      this.startFrames = game.spriteSheets;
      this.stopFrames = game.backgroundTiles;
   }

   /**
    * Binds each seat's walker to the frames of its car slot. In a fresh game it also sets
    * portraits by slot (0→port3, 1→port4, 2→port2, 3→port1); restored seats already got portraits
    * by side in assignSlot.
    */
   final void prepareRound() {
      ImageLoader loader = this.canvas.imageCache;

      for(int i = 0; i < this.playerCount; ++i) {
         int slot = this.players[i].slot;
         if (GameCanvas.instance.hasStartStop) {
            this.players[i].walker.init(this.carFrames[slot], this.startFrames[slot], this.stopFrames[slot]);
         } else {
            this.players[i].walker.init(this.carFrames[slot], null, null);
         }

         if (!this.restored) {
            switch(slot) {
            case 0:
               this.players[i].setPortrait(loader, "port3", 1);
               break;
            case 1:
               this.players[i].setPortrait(loader, "port4", 1);
               break;
            case 2:
               this.players[i].setPortrait(loader, "port2", 1);
               break;
            case 3:
               this.players[i].setPortrait(loader, "port1", 0);
            }
         }
      }

      // Shows the current seat, sets the OK and back icons, plays sound 9, and writes the first
      // save of a fresh game.
      this.hud.setPlayer(this.players[this.currentIndex]);
      this.canvas.setOkIcon(3);
      this.canvas.setBackIcon(4);
      this.canvas.getAudio().playSound(9);
      this.needsRefresh = false;
      if (!this.restored) {
         this.saveGame();
      }

      // These three texts label the power bar drawn by onPaint in state 20.
      this.headerText = Resources.getText(206, null);
      this.valueText = Resources.getText(207, null);
      this.bottomText = Resources.getText(208, null);
      // On the first run of a fresh single-device game, the HUD text box is shown; OK in state 28
      // later dismisses it.
      if (this.canvas.isFirstRun() && !this.passAndPlay && !this.restored) {
         this.hud.showTextBox();
      }

   }

   /**
    * Per-frame step. While textCheat is set it parks the current state once and holds state 29,
    * restoring the parked state when the flag clears. Otherwise it either shows final results when
    * every seat is retired, or updates the walkers, board and HUD and advances timed or
    * board-driven states.
    */
   public final void onShow() {
      int i;
      if (GameCanvas.instance.textCheat) {
         if (this.savedState == -1) {
            this.savedState = this.state;
         }

         this.setState(29);
      } else {
         if (this.savedState != -1) {
            this.setState(this.savedState);
            this.savedState = -1;
         }

         if (this.passAndPlay) {
            this.hud.hideTextBox();
         }

         this.updateButtons();
         boolean allRetired = true;

         for(i = 0; i < this.playerCount; ++i) {
            allRetired = allRetired && this.players[i].retired;
         }

         if (allRetired) {
            // State 13 makes the next onUpdate leave for the main menu. Each seat's score is its
            // money plus the value of every tile it holds; for example, 50000 money with tiles of
            // 20000 and 10000 scores 80000.
            this.setState(13);
            FinalScoreScreen results = new FinalScoreScreen();
            GameState[] allPlayers = this.players;
            GameHud gameHud = this.hud;
            int count = this.playerCount;
            GameCanvas.clearLifeRecords();
            results.count = count;
            results.hud = gameHud;
            results.players = allPlayers;
            int[] scores = new int[4];
            GameState[] remaining = new GameState[4];

            int index;
            IndexedNode tile;
            for(index = 0; index < results.count; ++index) {
               scores[index] = results.players[index].money;

               for(tile = results.players[index].tiles; tile != null; tile = (IndexedNode)tile.next) {
                  scores[index] += tile.value;
               }
            }

            for(index = 0; index < count; ++index) {
               remaining[index] = allPlayers[index];
            }

            for(index = count; index < 4; ++index) {
               remaining[index] = null;
            }

            // Rank the players by final score, best first
            for(index = 0; index < count; ++index) {
               // Selection by repeated maximum: strict greater-than keeps the lower seat on ties,
               // and a picked seat is nulled out. For scores {80000, 120000, 80000} the entries
               // become seat 1, seat 0, seat 2.
               int best = -1;
               int bestScore = -9999999;

               for(int candidate = 0; candidate < results.count; ++candidate) {
                  if (remaining[candidate] != null && scores[candidate] > bestScore) {
                     bestScore = scores[candidate];
                     best = candidate;
                  }
               }

               results.scores[index] = bestScore;
               results.entries[index] = remaining[best];
               remaining[best] = null;
            }

            ImageLoader loader = GameCanvas.instance.imageCache;
            if (GameCanvas.instance.hasNiceBg) {
               results.background = loader.getImage("splash_b2.png");
            } else {
               results.background = null;
            }

            // Footer text is text 159 followed by the top entry's name.
            results.header = ButtonFactory.createButton(158);
            MutableString winnerText = new MutableString();
            winnerText.concat2(Resources.getText(159, null), results.entries[0].nameText);
            results.footer = new MutableString(winnerText);
            results.hud.setPlayer(null);
            results.hud.setSecondPlayer(null);
            results.hud.hideSpin();
            results.hud.hideBubble();
            results.hud.hideMessage();
            results.hud.hideBackground();
            // Sound 8 plus HUD explosions when the top entry is not a computer player; sound 7
            // otherwise.
            if (!results.entries[0].computer) {
               GameCanvas.instance.getAudio().playSound(8);
               results.hud.setExplosions(true);
            } else {
               GameCanvas.instance.getAudio().playSound(7);
            }

            this.canvas.sceneManager.pushMode(results);

         } else {
            // All four walkers are updated even with fewer seats, since enter always creates four.
            for(i = 0; i < 4; ++i) {
               this.walkers[i].update(this.canvas.getFrameTime());
            }

            this.board.update();
            this.hud.update();
            // onUpdate state 3 sets tipActive so the spin display is hidden on the following
            // frame.
            if (this.tipActive) {
               this.hud.hideSpin();
               this.tipActive = false;
            }

            switch(this.state) {
            case 1:
               // State 1 waits for the board to leave its shot state, then hands over to state 5.
               if (!this.board.isShotState()) {
                  this.setState(5);
               }
               break;
            case 2:
               // Career pick for the current seat. A non-computer seat gets a CareerScreen whose
               // choice comes back through onUpdate case 2. A computer seat picks by nextRandom()
               // % 2: on 0 it deals with true and announcePlace moves to state 8, otherwise it
               // deals with false and moves to state 9.
               this.hud.setPlayer(this.players[this.currentIndex]);
               if (!this.players[this.currentIndex].computer) {
                  this.board.clearPending();
                  this.hud.hideSpin();
                  this.hud.hideBubble();
                  CareerScreen resultScreen = new CareerScreen();
                  resultScreen.enter();
                  resultScreen.wrapsDisabled = true;
                  this.canvas.sceneManager.pushMode(resultScreen);
               } else {
                  int coin = this.canvas.nextRandom() % 2;
                  if (coin == 0) {
                     this.board.dealFromStack(this.players[this.currentIndex].walker, true);
                     this.announcePlace(true);
                  } else {
                     this.board.dealFromStack(this.players[this.currentIndex].walker, false);
                     this.announcePlace(false);
                  }

                  this.board.placeStack(this.players[this.currentIndex].walker);
               }
               break;
            case 3:
               this.showCareerCard();
               break;
            case 5:
               // Standings are refreshed before the board state is examined.
               this.sortPlayers();
               i = this.board.getState();
               switch(i) {
               case 0:
                  this.checkRoundEnd();
                  break;
               case 22:
                  // Board state 22 means a career card is drawn. A non-computer seat first sees a
                  // carousel of careerItems.count card backs and state 6 handles the result; a
                  // computer seat draws at once.
                  this.setState(6);
                  if (!this.players[this.currentIndex].computer) {
                     CarouselMenu carousel = new CarouselMenu();
                     int cardCount = this.careerItems.count;
                     Sprite cardBack = GameCanvas.instance.imageCache.getImage("cardback.png");
                     CompactString prompt = Resources.getText(36, null);
                     carousel.init(cardCount, cardBack, 1, prompt);
                     GameCanvas.instance.sceneManager.pushMode(carousel);
                  } else {
                     this.showCareerCard();
                  }
                  break;
               case 40:
                  CompactString message = Resources.getText(107, null);
                  this.hud.showMessage(0, message, this.canvas.smallFont, -1);
                  this.setState(20);
                  break;
               case 41:
                  // Finish round: this seat's finish position is the board cursor. Until every
                  // seat has one, the next seat is announced; afterwards the seats are reordered
                  // by finish position, highest first.
                  this.finishPositions[this.pendingIndex] = this.board.getCursorX();
                  ++this.turnCount;
                  ++this.pendingIndex;
                  if (this.pendingIndex < this.playerCount) {
                     this.announceFinish();
                  } else {
                     int rankedCount = 0;

                     for(int place = 0; place < this.playerCount; ++place) {
                        int bestPosition = -10;
                        int bestIndex = -1;

                        // Strict greater-than keeps the lower seat on ties; a picked seat is set
                        // to -1. For positions {3, 7, 5} the new order is seat 1, seat 2, seat 0.
                        for(int candidate = 0; candidate < this.playerCount; ++candidate) {
                           if (this.finishPositions[candidate] > bestPosition) {
                              bestPosition = this.finishPositions[candidate];
                              bestIndex = candidate;
                           }
                        }

                        this.players[rankedCount] = this.rankedPlayers[bestIndex];
                        this.rankedPlayers[bestIndex] = null;
                        ++rankedCount;
                        this.finishPositions[bestIndex] = -1;
                     }

                     // With subRound cleared, saves are allowed again; rebuildOrder restarts at
                     // seat 0 in state 2.
                     this.subRound = false;
                     this.board.setPlayerCount(this.playerCount);
                     this.rebuildOrder();
                     this.saveGame();
                  }
                  break;
               case 50:
                  this.startTurn(true);
                  break;
               case 53:
                  // First visit only announces the prompt. On the second visit the cursor gives
                  // the payout: 8 to 10 pays 10000, 5 to 7 pays 5000, anything else pays nothing.
                  // For example, a cursor of 6 pays 5000.
                  if (this.bonusOffered) {
                     int spin = this.board.getCursorX();
                     int bonus = 0;
                     if (spin <= 10 && spin >= 8) {
                        bonus = 10000;
                     } else if (spin >= 5 && spin <= 7) {
                        bonus = 5000;
                     }

                     if (bonus == 0) {
                        if (this.players[this.currentIndex].computer) {
                           CompactString noBonusText = Resources.getText(326, null);
                           this.infoText.concat2(noBonusText, this.players[this.currentIndex].nameText);
                           this.hud.showMessage(0, this.infoText.getBuffer(), GameCanvas.instance.smallFont, 3000);
                        } else {
                           CompactString noBonusText = Resources.getText(327, null);
                           this.hud.showMessage(0, noBonusText, GameCanvas.instance.smallFont, 3000);
                        }

                        this.timer.start(3000);
                     }

                     if (bonus != 0) {
                        GameHud.formatMoney(bonus, this.bonusText);
                        if (this.players[this.currentIndex].computer) {
                           CompactString bonusMessage = Resources.getText(324, null);
                           this.infoText.concat3(bonusMessage, this.players[this.currentIndex].nameText, this.bonusText.getBuffer());
                        } else {
                           CompactString bonusMessage = Resources.getText(325, null);
                           this.infoText.concat2(bonusMessage, this.bonusText.getBuffer());
                        }

                        // startPayAll returns the animation length, which is used for both the
                        // message and the timer so state 26 waits out the payment.
                        int duration = this.hud.startPayAll(bonus, this.currentIndex, this.players, this.playerCount, false);
                        this.hud.showMessage(0, this.infoText.getBuffer(), GameCanvas.instance.smallFont, duration);
                        this.timer.start(duration);
                     }

                     // State 26 proceeds only when the timer has expired and the HUD reports the
                     // payment done.
                     this.setState(26);
                  } else {
                     this.announce(true, true, false);
                     this.bonusOffered = true;
                  }
                  break;
               case 56:
                  if (this.swapOffered) {
                     // The payout is ten thousand times the cursor; a cursor of 4 adds 40000.
                     int amount = this.board.getCursorX() * 10000;
                     GameHud.formatMoney(amount, this.bonusText);
                     if (this.players[this.currentIndex].computer) {
                        CompactString swapMessage = Resources.getText(334, null);
                        this.infoText.concat3(swapMessage, this.players[this.currentIndex].nameText, this.bonusText.getBuffer());
                     } else {
                        CompactString swapMessage = Resources.getText(335, null);
                        this.infoText.concat2(swapMessage, this.bonusText.getBuffer());
                     }

                     this.hud.showMessage(0, this.infoText.getBuffer(), GameCanvas.instance.smallFont, 3000);
                     this.timer.start(3000);
                     this.setState(27);
                     this.hud.showBank();
                     GameCanvas.instance.nextRandom();
                     GameCanvas.instance.getAudio().playSound(11);
                     // The transfer animates from the old balance to old plus amount before
                     // addMoney changes the balance.
                     this.hud.startTransfer(false, this.players[this.currentIndex].money, this.players[this.currentIndex], this.players[this.currentIndex].money + amount);
                     this.players[this.currentIndex].addMoney(amount);
                  } else {
                     this.announce(true, false, true);
                     this.swapOffered = true;
                  }
               }
               break;
            case 7:
               if (this.timer.isExpired()) {
                  int activeIndex;
                  // During the finish round the acting seat is pendingIndex rather than
                  // currentIndex. Only a computer seat moves on to state 1 automatically; other
                  // seats wait for a key.
                  if (this.subRound) {
                     activeIndex = this.pendingIndex;
                  } else {
                     activeIndex = this.currentIndex;
                  }

                  if (this.players[activeIndex].computer) {
                     this.setState(1);
                  }
               }
               break;
            case 8:
               if (this.timer.isExpired()) {
                  this.startTurn(false);
               }
               break;
            case 9:
               if (this.timer.isExpired()) {
                  this.setState(3);
               }
               break;
            case 11:
               if (this.timer.isExpired()) {
                  this.announce(false, false, false);
               }
               break;
            case 14:
               if (this.timer.isExpired()) {
                  // State 14 lasts the 1500 ms started by announce; the flag is cleared before
                  // moving on so it costs only one turn.
                  this.players[this.currentIndex].losesTurn = false;
                  this.nextAndAnnounce();
               }
               break;
            case 20:
               i = this.canvas.getFrameTime();
               // The bar value advances by FixedMath.scaleValue with SPEED_FIXED and the frame
               // time, then one subtraction brings it back to 200 or below.
               this.aiTick = FixedMath.toInt(FixedMath.scaleValue(FixedMath.toFixed(this.aiTick), SPEED_FIXED, i));
               if (this.aiTick > 200) {
                  this.aiTick -= 200;
               }
               break;
            case 25:
               if (this.timer.isExpired()) {
                  this.hud.hideSpin();
                  this.announce(false, false, false);
               }
               break;
            case 26:
               // Both the timer and the HUD payment must finish before the board shot runs and the
               // turn is settled.
               if (this.timer.isExpired() && this.hud.isPayDone()) {
                  this.bonusOffered = false;
                  this.board.takeShot();
                  this.checkRoundEnd();
               }
               break;
            case 27:
               if (this.timer.isExpired()) {
                  this.swapOffered = false;
                  this.board.hidePrompt();
                  this.checkRoundEnd();
               }
            }

         }
      }
   }

   /**
    * Draws the board and HUD, and in state 20 a power bar half the screen wide, centred, 12 pixels
    * above the HUD. With a 240-pixel screen the bar is 120 wide at x 60, and aiTick 150 gives
    * level 50 and a 60-pixel fill.
    */
   public final void onPaint(Painter painter) {
      this.board.draw(painter);
      this.hud.paint(painter);
      if (this.state == 20) {
         int screenWidth = this.canvas.getScreenWidth();
         int barWidth = screenWidth / 2;
         int barX = (screenWidth - barWidth) / 2;
         int barY = this.canvas.getScreenHeight() - this.hud.getHudHeight() - 12;
         // The power bar rises to 100 and falls back down to 200
         int level = this.aiTick;
         if (this.aiTick >= 100) {
            level = 200 - this.aiTick;
         }

         this.hud.hideBubble();
         int fillWidth = level * barWidth / 100;
         painter.setColor(0);
         // The black outline sits one pixel outside the six-pixel-high white track.
         painter.drawRect(barX - 1, barY - 1, barWidth + 2, 7);
         painter.setColor(Painter.rgb(255, 255, 255));
         painter.fillRect(barX, barY, barWidth, 6);
         painter.setColor(Painter.rgb(0, 255, 0));
         painter.fillRect(barX, barY, fillWidth, 6);
         BitmapFont font = GameCanvas.instance.getTextFont();
         // The header text ends two pixels left of the bar, the value starts two pixels right of
         // it, and the bottom text is centred one font line above.
         int headerWidth = font.measure(this.headerText);
         font.draw(painter, this.headerText, barX - headerWidth - 2, barY);
         font.draw(painter, this.valueText, barX + barWidth + 2, barY);
         int bottomWidth = font.measure(this.bottomText);
         CompactString bottom = this.bottomText;
         int bottomX = barX + (barWidth - bottomWidth) / 2;
         font.draw(painter, bottom, bottomX, barY - font.spacing);
      }

   }

   /**
    * Handles the value a pushed screen left in lastIconId, then steps the board. After back was
    * used, it resumes paused timers and either leaves (icon 1) or refreshes buttons. State 17
    * ignores everything, and the first pass after a restore is skipped.
    */
   public final void onUpdate() {
      if (this.needsRefresh) {
         ObjectList timers = this.canvas.getTimers();

         for(int i = 0; i < timers.getCount(); ++i) {
            CountdownTimer pausedTimer = (CountdownTimer)timers.get(i);
            pausedTimer.resume();
         }

         this.needsRefresh = false;
         if (this.canvas.lastIconId == 1) {
            this.exitToMenu();
         } else {
            this.updateButtons();
         }

      } else if (this.state != 17) {
         if (this.restored) {
            this.restored = false;
         } else {
            switch(this.state) {
            case 2:
               // A non-zero icon deals with false and offers a card carousel, with state 21
               // leading to state 3. A zero icon deals with true and waits three seconds in state
               // 25.
               if (this.canvas.lastIconId != 0) {
                  this.setState(21);
                  this.board.dealFromStack(this.players[this.currentIndex].walker, false);
                  CarouselMenu carousel = new CarouselMenu();
                  int cardCount = this.careerItems.count;
                  Sprite cardBack = this.canvas.imageCache.getImage("cardback.png");
                  CompactString prompt = Resources.getText(36, null);
                  carousel.init(cardCount, cardBack, 1, prompt);
                  this.canvas.sceneManager.pushMode(carousel);
               } else {
                  this.board.dealFromStack(this.players[this.currentIndex].walker, true);
                  this.setState(25);
                  this.timer.start(3000);
                  this.hud.hideSpin();
                  this.hud.hideMessage();
               }

               this.board.placeStack(this.players[this.currentIndex].walker);
               break;
            case 3:
               // Announces the turn and flags tipActive so onShow hides the spin next frame.
               this.announce(false, false, false);
               this.board.placeStack(this.players[this.currentIndex].walker);
               this.tipActive = true;
               break;
            case 4:
               this.hud.setPlayer(null);
               this.startSetup();
               break;
            case 6:
               // A non-computer seat sees the drawn card first and advances on the next pass
               // through state 23; a computer seat is dealt and advanced at once.
               if (!this.players[this.currentIndex].computer) {
                  this.showCareerCard();
                  this.players[this.currentIndex].dealCards(this.careerItems, this.altItems);
                  this.setState(23);
               } else {
                  this.players[this.currentIndex].dealCards(this.careerItems, this.altItems);
                  this.nextPlayer();
                  this.announce(false, false, false);
               }
               break;
            case 12:
               // Icon -1 leaves to the menu. handleChoice(true) returns without changes, so only
               // announceFinish runs, starting the finish round with pendingIndex.
               if (GameCanvas.instance.lastIconId == -1) {
                  this.exitToMenu();
                  GameCanvas.instance.lastIconId = 0;
                  return;
               }

               this.handleChoice(true);
               this.announceFinish();
               break;
            case 13:
               this.exitToMenu();
               return;
            case 18:
               // Option browsing ends, and the turn restarts, once the board is back in state 25
               // or 11.
               int boardState = this.board.getState();
               if (boardState == 25 || boardState == 11) {
                  this.startTurn(true);
               }
               break;
            case 19:
               this.startTurn(true);
               break;
            case 21:
               this.setState(3);
               break;
            case 22:
               // Result of the setup grid pushed by startSetup: -1 leaves, otherwise the packed
               // choice is decoded. Then each seat takes three StwCards; three seats use 9 of the
               // 21.
               if (GameCanvas.instance.lastIconId == -1) {
                  this.exitToMenu();
                  return;
               }

               this.handleChoice(false);

               for(int player = 0; player < this.playerCount; ++player) {
                  for(int card = 0; card < 3; ++card) {
                     this.players[player].addCard((StwCard)this.lifeNodes.takeCard());
                  }
               }

               this.setState(24);
               PlayerGridScreen menu = new PlayerGridScreen();
               menu.setup(this.rankedPlayers, this.hud, true, false, this.humanIndex, null, false);
               menu.cursorHidden = true;
               menu.messages.setBuffer(Resources.getText(199, null));
               GameCanvas.instance.sceneManager.pushMode(menu);
               break;
            case 23:
               this.nextPlayer();
               if (!this.firstRound && this.state != 11 && this.state != 15) {
                  this.announce(false, false, false);
               }
               break;
            case 24:
               // idle is empty here, so in pass-and-play mode state 24 simply stays.
               if (this.passAndPlay) {
                  this.idle();
               } else {
                  this.openPageMenu();
               }
            }

            // While the board is in state 11 or 25, icon -1 switches to option browsing in state
            // 18.
            if (this.board.getState() == 11 || this.board.getState() == 25) {
               if (this.canvas.lastIconId == -1) {
                  this.setState(18);
               }
            }

            this.board.runFrame();
            this.updateButtons();
         }
      }
   }

   public final void onHide() {
      this.canvas.setOkVisible(false);
      this.canvas.setBackVisible(false);
   }

   public final void onExit() {
   }

   /**
    * Three key routes. OK in state 28 starts the finish round. Back pauses every canvas timer and
    * opens the ChoiceScreen. OK in any other state opens the SelectionMenu. Any other key goes to
    * the HUD, then drives the state 29 editor or the state 20 spin.
    */
   public final void onKeyDown(int key) {
      // The final else branch runs only for OK, by selection or okKey, while in state 28.
      if (!this.canvas.isOkSelected(key) && key != this.canvas.okKey || this.state != 28) {
         if (this.canvas.isBackSelected(key)) {
            this.needsRefresh = true;
            ObjectList timers = this.canvas.getTimers();

            for(int i = 0; i < timers.getCount(); ++i) {
               CountdownTimer runningTimer = (CountdownTimer)timers.get(i);
               runningTimer.pause();
            }

            ChoiceScreen choice = new ChoiceScreen();
            // Mode 1 during the finish round, 2 when the humanIndex seat is not the one playing, 0
            // otherwise.
            int mode = 0;
            if (this.subRound) {
               mode = 1;
            } else if (this.humanPlayer() != this.players[this.currentIndex]) {
               mode = 2;
            }

            choice.start(this.humanPlayer(), this.hud, this.usedSlots, mode);
            this.canvas.sceneManager.pushMode(choice);
         } else if (this.canvas.isOkSelected(key)) {
            // Frame 2 of each of the four colours serves as that colour's icon.
            Sprite[] icons = new Sprite[]{this.carFrames[0][2], this.carFrames[1][2], this.carFrames[2][2], this.carFrames[3][2]};
            SelectionMenu selection = new SelectionMenu();
            GameState viewer = this.humanPlayer();
            selection.hud = this.hud;
            selection.players = this.players;
            selection.carIcons[0] = icons[0];
            selection.carIcons[1] = icons[1];
            selection.carIcons[2] = icons[2];
            selection.carIcons[3] = icons[3];
            selection.viewer = viewer;
            selection.finished = false;
            selection.cancelled = false;
            this.canvas.sceneManager.pushMode(selection);
            // Opening the menu completes any money transfer animation at once.
            if (this.hud.isTransferring()) {
               this.hud.finishTransfer();
            }
         } else {
            this.hud.handleKey(key);
            if (this.state == 29) {
               // Key 42 moves to the next row, 2/52 and 5/54 lower or raise the active row's value
               if (key == 42) {
                  if (this.hud.showCheatText) {
                     this.hud.showCheatText = false;
                     this.hud.showCheatCard = true;
                  } else if (this.hud.showCheatCard) {
                     this.hud.showCheatCard = false;
                     this.hud.showCheatDetail = true;
                  } else if (this.hud.showCheatDetail) {
                     this.hud.showCheatDetail = false;
                     this.hud.showCheatAnim = true;
                  }
               }

               // Limits keep cheatTextId in 0 to 99, since 209 + id must stay below 309; the card
               // and detail indexes stay in 0 to 11, and cheatAnimMode in 0 to 3.
               if (this.hud.showCheatText) {
                  if ((key == 2 || key == 52) && this.hud.cheatTextId > 0) {
                     --this.hud.cheatTextId;
                  }

                  if ((key == 5 || key == 54) && 209 + this.hud.cheatTextId < 309) {
                     ++this.hud.cheatTextId;
                  }
               }

               if (this.hud.showCheatCard) {
                  if ((key == 2 || key == 52) && this.hud.cheatCardIndex > 0) {
                     --this.hud.cheatCardIndex;
                  }

                  if ((key == 5 || key == 54) && this.hud.cheatCardIndex < 11) {
                     ++this.hud.cheatCardIndex;
                  }
               }

               if (this.hud.showCheatDetail) {
                  if ((key == 2 || key == 52) && this.hud.cheatDetailIndex > 0) {
                     --this.hud.cheatDetailIndex;
                  }

                  if ((key == 5 || key == 54) && this.hud.cheatDetailIndex < 11) {
                     ++this.hud.cheatDetailIndex;
                  }
               }

               if (this.hud.showCheatAnim) {
                  if ((key == 2 || key == 52) && this.hud.cheatAnimMode > 0) {
                     --this.hud.cheatAnimMode;
                  }

                  if ((key == 5 || key == 54) && this.hud.cheatAnimMode < 3) {
                     ++this.hud.cheatAnimMode;
                  }
               }
            }

            if (this.state == 20) {
               if (GameCanvas.instance.wheelCheat) {
                  // Digit keys 1 to 9 force that spin and 0 forces 10. Any other key leaves
                  // pendingKey at -1 and falls through to the normal power bar handling.
                  if (this.pendingKey == -2) {
                     this.pendingKey = -1;
                     return;
                  }

                  switch(key) {
                  case 48:
                     this.pendingKey = 10;
                     break;
                  case 49:
                     this.pendingKey = 1;
                     break;
                  case 50:
                     this.pendingKey = 2;
                     break;
                  case 51:
                     this.pendingKey = 3;
                     break;
                  case 52:
                     this.pendingKey = 4;
                     break;
                  case 53:
                     this.pendingKey = 5;
                     break;
                  case 54:
                     this.pendingKey = 6;
                     break;
                  case 55:
                     this.pendingKey = 7;
                     break;
                  case 56:
                     this.pendingKey = 8;
                     break;
                  case 57:
                     this.pendingKey = 9;
                  }

                  if (this.pendingKey != -1) {
                     this.board.setTarget(this.pendingKey);
                     this.setState(1);
                     this.pendingKey = -1;
                     return;
                  }
               }

               if (key == this.canvas.okKey || key == 53) {
                  // Map the power bar position onto a spin value from 1 to 9
                  this.pendingKey = this.board.getCursorX() + this.aiTick * 10 / 100;
                  // Example: cursor 7 with aiTick 150 gives 7 + 15 = 22, then 22 % 10 = 2.
                  this.pendingKey %= 10;
                  if (this.pendingKey < 0) {
                     this.pendingKey += 10;
                  }

                  if (this.pendingKey > 9) {
                     this.pendingKey -= 10;
                  }

                  // A result of 0 becomes 1, so a cursor of 10 with aiTick 0 spins 1.
                  if (this.pendingKey == 0) {
                     ++this.pendingKey;
                  }

                  this.board.setTarget(this.pendingKey);
                  this.setState(1);
                  this.pendingKey = -1;
               }
            }
         }
      } else {
         // OK in state 28 closes the text box, sets exitRequested, enters state 12, announces the
         // first finish turn and re-centres with the HUD.
         this.hud.hideTextBox();
         this.canvas.exitRequested = true;
         this.setState(12);
         this.handleChoice(true);
         this.announceFinish();
         this.centerView(true);
         this.hud.showBackground();
      }
   }

   /**
    * While the acting seat is a computer player and wheelCheat is set, releasing a digit forces
    * the spin. OK or 5 during a computer turn can launch the move; otherwise each state handles
    * its own keys, and states 15 and 16 fall through to idle.
    */
   public final void onKeyUp(int key) {
      if ((this.subRound && this.players[this.pendingIndex].computer || !this.subRound && this.players[this.currentIndex].computer) && GameCanvas.instance.wheelCheat) {
         int target = -1;
         switch(key) {
         case 48:
            target = 10;
            break;
         case 49:
            target = 1;
            break;
         case 50:
            target = 2;
            break;
         case 51:
            target = 3;
            break;
         case 52:
            target = 4;
            break;
         case 53:
            target = 5;
            break;
         case 54:
            target = 6;
            break;
         case 55:
            target = 7;
            break;
         case 56:
            target = 8;
            break;
         case 57:
            target = 9;
         }

         if (target != -1) {
            this.board.setTarget(target);
            this.setState(1);
            return;
         }
      }

      if ((key == this.canvas.okKey || key == 53) && (this.subRound && this.players[this.pendingIndex].computer || !this.subRound && this.players[this.currentIndex].computer)) {
         boolean launch = false;
         switch(this.state) {
         case 1:
            launch = true;
            break;
         case 3:
         case 7:
            launch = this.players[this.currentIndex].walker.hasStarted();
            break;
         case 9:
            this.setState(3);
         }

         if (launch) {
            // The board stays disabled only when launching from state 1 outside the finish round.
            boolean enabled = false;
            if (this.state != 1 || this.subRound) {
               enabled = true;
            }

            this.setState(5);
            this.board.setEnabled(enabled);
            return;
         }
      }

      switch(this.state) {
      case 1:
         return;
      case 10:
         // A non-computer seat confirms the shot with OK or 5; the board waits 250 ms before
         // shooting.
         if (key != this.canvas.okKey && key != 53 || this.players[this.currentIndex].computer) {
            return;
         }

         this.hud.hideBubble();
         this.board.setShotDelay(250, -1);
         this.setState(1);
         return;
      case 15:
         // Waits for the 250 ms started on entering state 15. After the first round it idles and
         // announces unless the state became 16; during the first round it breaks to the idle call
         // at the end.
         if (!this.timer.isExpired()) {
            return;
         }

         if (!this.firstRound) {
            this.idle();
            if (this.state != 16) {
               this.announce(false, false, false);
            }
            return;
         }
         break;
      case 16:
         if (!this.timer.isExpired()) {
            return;
         }
         break;
      case 18:
         // Key 35 steps forward through options and key 42 steps back. On OK, board state 45 or a
         // pending turn cancels, and state 19 makes onUpdate restart the turn; otherwise the
         // selection is confirmed and the spin resumes.
         if (key == 35) {
            this.board.nextOption();
            return;
         } else if (key == 42) {
            this.board.prevOption();
            return;
         } else if (key != this.canvas.okKey && key != 53) {
            return;
         } else {
            if (this.board.getState() == 45 || this.board.pendingTurn) {
               this.board.cancelSelection();
               this.setState(19);
               return;
            }

            this.hud.hideSpin();
            this.board.confirmSelection();
            this.announce(false, false, false);
            this.setState(20);
            this.updateButtons();
            return;
         }
      case 20:
         // Keys 35 and 42 open options only outside the finish round and for a seat that has not
         // retired.
         if (!this.subRound && (key == 35 || key == 42) && !this.players[this.currentIndex].retired) {
            this.hud.hideSpin();
            this.hud.hideBubble();
            this.hud.hideMessage();
            this.setState(18);
            this.board.openOptions();
            return;
         }

         return;
      case 25:
         // OK is ignored until more than 250 ms of the state 25 timer have passed.
         if (key != this.canvas.okKey && key != 53 || this.timer.getElapsed() <= 250) {
            return;
         }

         this.hud.hideSpin();
         this.announce(false, false, false);
         return;
      default:
         return;
      }

      this.idle();
   }

   /**
    * Draws the top career card for the current seat and shows it in a panel. The panel stays until
    * dismissed (-1) for a non-computer seat and lasts 3000 ms for a computer seat; an empty deck
    * only logs.
    */
   private void showCareerCard() {
      this.canvas.getAudio().playSound(6);
      CareerCard card = (CareerCard)this.careerItems.takeCard();
      if (card == null) {
         BaseCanvas.log("AI drew NULL career card!");
      } else {
         this.players[this.currentIndex].setCareer(card, false);
         ItemInfoPanel panel = new ItemInfoPanel();
         int duration;
         if (!this.players[this.currentIndex].computer) {
            duration = -1;
         } else {
            duration = 3000;
         }

         panel.setup(duration);
         panel.setItem(card);
         this.canvas.sceneManager.pushMode(panel);
      }
   }

   final void exitFlag() {
      this.announce(false, false, false);
   }

   /**
    * Passes its flag as announce's first argument with both bonus flags off.
    */
   void startTurn(boolean isHuman) {
      this.announce(isHuman, false, false);
   }

   /**
    * Shows the turn message and picks the next state. When isHuman is set, the text comes from the
    * bonus flags; otherwise it comes from retired, losesTurn or a normal turn. A computer seat
    * gets its name appended for 1500 ms; other seats keep the message until dismissed. The bonus
    * flags matter only when isHuman is true.
    */
   private void announce(boolean isHuman, boolean isBonus1, boolean isBonus2) {
      GameState player = this.players[this.currentIndex];
      this.hud.setPlayer(this.players[this.currentIndex], true);
      // Buttons are not refreshed during the finish round.
      if (!this.subRound) {
         this.updateButtons();
      }

      MutableString message = new MutableString();
      if (player.computer) {
         CompactString text;
         if (isHuman) {
            if (isBonus1) {
               text = Resources.getText(322, null);
            } else if (isBonus2) {
               text = Resources.getText(332, null);
            } else {
               text = Resources.getText(64, null);
            }
         } else if (player.retired) {
            text = Resources.getText(163, null);
         } else if (player.losesTurn) {
            text = Resources.getText(164, null);
         } else {
            text = Resources.getText(63, null);
         }

         message.concat2(text, player.nameText);
         this.hud.showMessage(0, message.getBuffer(), this.canvas.getTextFont(), 1500);
      } else {
         CompactString text;
         if (isHuman) {
            if (isBonus1) {
               text = Resources.getText(323, null);
            } else if (isBonus2) {
               text = Resources.getText(333, null);
            } else {
               text = Resources.getText(61, null);
            }
         } else if (player.retired) {
            text = Resources.getText(162, null);
         } else if (player.losesTurn) {
            text = Resources.getText(165, null);
         } else {
            text = Resources.getText(62, null);
         }

         this.hud.showMessage(0, text, this.canvas.getTextFont(), -1);
         this.board.clearPending();
      }

      // A lost turn takes priority: state 14 for 1500 ms. A computer seat goes to state 7 with a
      // matching shot delay, and any other seat goes straight to state 20.
      if (player.losesTurn) {
         this.setState(14);
         this.timer.start(1500);
      } else if (player.computer) {
         this.setState(7);
         this.timer.start(1500);
         this.board.setShotDelay(1500, -1);
      } else {
         this.setState(20);
      }
   }

   /**
    * Same pattern as announce for the pendingIndex seat during the finish round, with texts 128
    * and 129 and no lost-turn branch.
    */
   void announceFinish() {
      MutableString message = new MutableString();
      this.hud.setPlayer(this.players[this.pendingIndex]);
      if (this.players[this.pendingIndex].computer) {
         CompactString text = Resources.getText(128, null);
         message.concat2(text, this.players[this.pendingIndex].nameText);
         this.hud.showMessage(0, message.getBuffer(), this.canvas.getTextFont(), 1500);
      } else {
         this.board.clearPending();
         CompactString text = Resources.getText(129, null);
         this.hud.showMessage(0, text, this.canvas.getTextFont(), -1);
      }

      if (this.players[this.pendingIndex].computer) {
         this.setState(7);
         this.timer.start(1500);
         this.board.setShotDelay(1500, -1);
      } else {
         this.setState(20);
      }

   }

   /**
    * With autoSlot the text depends on marks[0] (65 when 0, 66 otherwise) and state 8 follows;
    * without it, text 67 and state 9. Both wait 1500 ms.
    */
   private void announcePlace(boolean autoSlot) {
      MutableString message = new MutableString();
      if (autoSlot) {
         CompactString text;
         if (this.players[this.currentIndex].marks[0] == 0) {
            text = Resources.getText(65, null);
         } else {
            text = Resources.getText(66, null);
         }

         message.concat2(text, this.players[this.currentIndex].nameText);
         this.setState(8);
      } else {
         CompactString text = Resources.getText(67, null);
         message.concat2(text, this.players[this.currentIndex].nameText);
         this.setState(9);
      }

      this.hud.showMessage(0, message.getBuffer(), this.canvas.getTextFont(), 1500);
      this.timer.start(1500);
   }

   /**
    * Moves to the next seat, and wrapping to seat 0 ends the first round; while still in the first
    * round, state 2 makes the seat pick a career. After the first round, an idle computer seat
    * pays 10000 for a random free slot. The game is saved at the end.
    */
   void nextPlayer() {
      ++this.currentIndex;
      if (this.currentIndex >= this.playerCount) {
         this.currentIndex = 0;
         this.firstRound = false;
      }

      if (this.firstRound) {
         this.setState(2);
      }

      this.sortPlayers();
      GameState player = this.players[this.currentIndex];
      if (!this.subRound) {
         this.updateButtons();
      }

      this.hud.setPlayer(this.players[this.currentIndex], true);
      this.board.setActivePlayer(this.currentIndex);
      if (!this.firstRound && player.computer && player.isIdle()) {
         // Pick a random free slot out of the nine
         int slot;
         // Redraws until it hits a zero entry among indexes 0 to 8, so at least one of them must
         // be free.
         for(slot = this.canvas.nextRandom() % 9; this.usedSlots[slot] != 0; slot = this.canvas.nextRandom() % 9) {
         }

         player.number = slot;
         player.addMoney(-10000);
         this.usedSlots[slot] = 1;
         this.setState(11);
         this.timer.start(3000);
         MutableString numberText = new MutableString("");
         // The shown number is one-based: slot 0 is displayed as 1.
         numberText.appendInt(slot + 1);
         numberText.toBuffer();
         CompactString text = Resources.getText(120, null);
         this.infoText.concat3(text, player.nameText, numberText.getBuffer());
         this.hud.showMessage(0, this.infoText.getBuffer(), this.canvas.smallFont, 3000);
      }

      this.saveGame();
   }

   void idle() {
   }

   final void updateButtons() {
      // OK and back show with icons 3 and 4 in states 20 and 5. State 28 shows only OK, and every
      // other state hides both.
      if (this.state != 20 && this.state != 5) {
         if (this.state == 28) {
            this.canvas.setOkVisible(true);
            this.canvas.setBackIcon(0);
            this.canvas.setBackVisible(false);
         } else {
            this.canvas.setOkVisible(false);
            this.canvas.setBackVisible(false);
         }
      } else {
         this.canvas.setOkIcon(3);
         this.canvas.setBackIcon(4);
         this.canvas.setOkVisible(true);
         this.canvas.setBackVisible(true);
      }

   }

   private void exitToMenu() {
      // Deletes the record in the same states where saveGame refuses to write. Then it swaps in
      // the main menu, clears both cheat flags and parks in state 17, which onUpdate ignores.
      if (this.subRound || this.state == 12 || this.state == 4 || this.state == 22) {
         RecordStorage.delete(this.passAndPlay ? "LIFEP" : "LIFEG");
      }

      MainMenu menu = new MainMenu();
      menu.onEnter();
      this.canvas.sceneManager.replaceMode(menu);
      GameCanvas.instance.wheelCheat = false;
      GameCanvas.instance.textCheat = false;
      this.setState(17);
   }

   /**
    * Binds the walker to the car slot's frames, loading them first if needed. Side picks the name
    * text, portrait and marks[0] (0 for sides 0 and 2, 1 for sides 1 and 3). An unknown side only
    * logs, leaving the name and marks unchanged, but side and slot are still stored.
    */
   final void assignSlot(GameState player, int slot, int side) {
      this.loadSprites();
      ImageLoader loader = this.canvas.imageCache;
      if (GameCanvas.instance.hasStartStop) {
         player.walker.init(this.carFrames[slot], this.startFrames[slot], this.stopFrames[slot]);
      } else {
         player.walker.init(this.carFrames[slot], null, null);
      }

      switch(side) {
      case 0:
         player.nameText = Resources.getText(123, null);
         player.marks[0] = 0;
         break;
      case 1:
         player.nameText = Resources.getText(124, null);
         player.marks[0] = 1;
         break;
      case 2:
         player.nameText = Resources.getText(125, null);
         player.marks[0] = 0;
         break;
      case 3:
         player.nameText = Resources.getText(126, null);
         player.marks[0] = 1;
         break;
      default:
         BaseCanvas.log("error setting player name!");
      }

      player.side = side;
      player.slot = slot;
      switch(side) {
      case 0:
         player.setPortrait(loader, "port1", 0);
         break;
      case 1:
         player.setPortrait(loader, "port2", 1);
         break;
      case 2:
         player.setPortrait(loader, "port3", 1);
         break;
      case 3:
         player.setPortrait(loader, "port4", 1);
      }

   }

   /**
    * Pushes the seat grid with one car icon per colour; state 22 makes onUpdate decode its result.
    */
   void startSetup() {
      Sprite[] icons = new Sprite[]{this.carFrames[0][2], this.carFrames[1][2], this.carFrames[2][2], this.carFrames[3][2]};
      PlayerGridScreen menu = new PlayerGridScreen();
      menu.setup(this.players, this.hud, false, false, -1, icons, true);
      this.canvas.sceneManager.pushMode(menu);
      this.setState(22);
   }

   /**
    * With skip set it does nothing. Otherwise it decodes the packed choice, puts the humanIndex
    * seat first, and gives the other seats distinct random cars and characters. It then picks
    * playerCount-1 of them at random and rebuilds players from that list.
    */
   void handleChoice(boolean skip) {
      if (!skip) {
         if (this.canvas.lastIconId == -1) {
            this.exitToMenu();
         } else {
            // The choice packs the car slot, the character and the player count into one int
            int choice = this.canvas.lastIconId;
            // Example: 0x00020103 gives slot 2, side 1 and a count of 3.
            int slot = choice >> 16 & 255;
            int side = choice >> 8 & 255;
            this.playerCount = choice & 255;
            // The seat at the index equal to the chosen side becomes the non-computer player and
            // moves to rankedPlayers[0].
            this.humanIndex = side;
            this.homeSlot = slot;
            this.pendingIndex = 0;
            this.subRound = true;
            this.turnCount = 0;
            this.players[this.humanIndex].side = side;
            this.players[this.humanIndex].slot = this.homeSlot;
            this.assignSlot(this.players[this.humanIndex], this.homeSlot, side);
            this.players[this.humanIndex].computer = false;
            this.rankedPlayers[0] = this.players[this.humanIndex];
            this.players[this.humanIndex] = null;
            int[] freeSlots = new int[4];
            int[] freeSides = new int[4];

            int i;
            for(i = 0; i < 4; ++i) {
               freeSlots[i] = 1;
               freeSides[i] = 1;
            }

            freeSlots[this.homeSlot] = 0;
            freeSides[side] = 0;

            // Each other seat retries random draws until it hits a car slot and a side no one
            // holds yet.
            for(i = 0; i < 4; ++i) {
               if (i != this.humanIndex) {
                  int otherSlot;
                  do {
                     otherSlot = this.canvas.nextRandom() % 4;
                  } while(freeSlots[otherSlot] == 0);

                  freeSlots[otherSlot] = 0;

                  int otherSide;
                  for(otherSide = this.canvas.nextRandom() % 4; freeSides[otherSide] == 0; otherSide = this.canvas.nextRandom() % 4) {
                  }

                  freeSides[otherSide] = 0;
                  this.assignSlot(this.players[i], otherSlot, otherSide);
               }
            }

            // Picks the remaining playerCount-1 seats at random among those not yet taken; with a
            // count of 3, two of the three other seats join and one is dropped.
            for(i = 1; i < this.playerCount; ++i) {
               int pick;
               for(pick = this.canvas.nextRandom() % 4; this.players[pick] == null; pick = this.canvas.nextRandom() % 4) {
               }

               this.rankedPlayers[i] = this.players[pick];
               this.players[pick] = null;
            }

            // players now holds the chosen seats with the non-computer one at index 0, and every
            // finish position is reset to -1.
            for(i = 0; i < 4; ++i) {
               this.players[i] = null;
               this.finishPositions[i] = -1;
            }

            for(i = 0; i < this.playerCount; ++i) {
               this.players[i] = this.rankedPlayers[i];
            }

            // If several seats are not computer players, the last one becomes humanIndex.
            for(i = 0; i < this.playerCount; ++i) {
               if (!this.players[i].computer) {
                  this.humanIndex = i;
               }
            }

         }
      }
   }

   /**
    * Restarts play from seat 0 in state 2. Each seat is marked dirty and given its seat order as
    * standing, seats past playerCount are cleared, and the board is rotated towards humanIndex.
    */
   void rebuildOrder() {
      this.board.clearPending();
      this.currentIndex = 0;

      int i;
      for(i = 0; i < this.playerCount; ++i) {
         this.players[i].dirty = true;
         if (!this.players[i].computer) {
            this.humanIndex = i;
         }

         this.players[i].setStanding(i);
      }

      for(i = this.playerCount; i < 4; ++i) {
         this.players[i] = null;
      }

      this.board.setRotation(this.humanIndex);
      this.board.setActivePlayer(0);
      this.setState(2);
   }

   void nextAndAnnounce() {
      this.nextPlayer();
      this.announce(false, false, false);
   }

   GameState humanPlayer() {
      return this.players[this.humanIndex];
   }

   void checkRoundEnd() {
      // When the walker has finished its path on a waypoint other than kind 24, the same seat goes
      // again. Otherwise play passes on, with an announcement only after the first round and when
      // the state is not 11 or 15, which have their own follow-up.
      if (this.players[this.currentIndex].walker.isPathComplete() && this.players[this.currentIndex].walker.getCurrentWaypoint().kind != 24) {
         this.startTurn(true);
      } else {
         this.nextPlayer();
         if (!this.firstRound && this.state != 11 && this.state != 15) {
            this.announce(false, false, false);
         }
      }
   }

   /**
    * Empty hook; saveGame calls it last, so anything written here sits at the end of the record.
    */
   void writeTo(ByteArrayOutputStream out) {
   }

   /**
    * Empty hook; enter calls it last, mirroring writeTo.
    */
   void readFrom(ByteArrayInputStream in) {
   }

   /**
    * Side effects by state: 1 hides the message, 3 hides spin and bubble, 15 starts a 250 ms
    * timer, 20 resets aiTick and shows the spin at the cursor, and 29 refreshes the cheat text.
    */
   final void setState(int stateCmd) {
      this.state = stateCmd;
      switch(this.state) {
      case 1:
         this.hud.hideMessage();
         break;
      case 3:
         this.hud.hideSpin();
         this.hud.hideBubble();
         break;
      case 15:
         this.timer.start(250);
         break;
      case 20:
         this.aiTick = 0;
         this.hud.hideSpin();
         int cursor = this.board.getCursorX();
         this.hud.showSpin(cursor, -1);
         break;
      case 29:
         this.hud.updateCheatText();
      }

   }

   /**
    * Ranks by money plus salary, using maxSalary when it is not -1. The bubble sort swaps only on
    * a strictly lower total, so ties keep seat order. For totals {30000, 50000, 30000} the
    * standings are seat 1→0, seat 0→1, seat 2→2.
    */
   final void sortPlayers() {
      int[] totals = new int[4];
      int[] order = new int[4];
      int j = 0;

      int i;
      for(i = 0; i < 4; ++i) {
         totals[i] = -1;
         order[i] = i;
      }

      for(i = 0; i < this.playerCount; ++i) {
         totals[i] = this.players[i].money;
         if (this.players[i].career != null) {
            if (this.players[i].career.maxSalary != -1) {
               totals[i] += this.players[i].career.maxSalary;
            } else {
               totals[i] += this.players[i].career.salary;
            }
         }
      }

      for(i = 0; i < this.playerCount; ++i) {
         for(j = this.playerCount - 1; j > i; --j) {
            if (totals[j - 1] < totals[j]) {
               int swap = totals[j];
               totals[j] = totals[j - 1];
               totals[j - 1] = swap;
               swap = order[j];
               order[j] = order[j - 1];
               order[j - 1] = swap;
            }
         }
      }

      for(i = 0; i < this.playerCount; ++i) {
         this.players[order[i]].setStanding(i);
      }

   }

   /**
    * Centres the track in the view, reserving HUD height when asked. A 240-wide screen with a
    * 300-wide track gives -((240-300)>>1) = 30 as the x offset.
    */
   private void centerView(boolean withHud) {
      int screenWidth = this.canvas.getScreenWidth();
      int screenHeight = this.canvas.getScreenHeight();
      int trackWidth = this.board.getTrackWidth();
      int trackHeight = this.board.getTrackHeight();
      int viewHeight;
      if (withHud) {
         viewHeight = screenHeight - this.hud.getHudHeight();
      } else {
         viewHeight = screenHeight;
      }

      this.board.setViewport(-(screenWidth - trackWidth >> 1), -(viewHeight - trackHeight >> 1), screenWidth, viewHeight);
   }

   /**
    * Shows the current seat's pages, then picks the next state: 28 on a first single-device run,
    * where the view also drops the HUD and background; 24 in pass-and-play; otherwise 12.
    */
   final void openPageMenu() {
      PageCarousel pages = new PageCarousel();
      pages.reloadPages(this.players[this.currentIndex].head);
      pages.flag = false;
      pages.wrapsDisabled = true;
      pages.showSplash = true;
      pages.layout = GameCanvas.instance.getTextFont();
      pages.title = new Label();
      pages.title.setText(Resources.getText(205, null));
      pages.title.layout(pages.layout, GameCanvas.instance.getScreenWidth() * 7 / 8);
      GameCanvas.instance.sceneManager.pushMode(pages);
      if (this.canvas.isFirstRun() && !this.passAndPlay) {
         this.setState(28);
         this.centerView(false);
         this.hud.hideBackground();
      } else if (this.passAndPlay) {
         this.setState(24);
      } else {
         this.setState(12);
      }

   }

   static {
      SPEED_FIXED = FixedMath.toFixed(185);
   }
}
