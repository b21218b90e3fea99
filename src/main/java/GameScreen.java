/*
 * Runs a three-player board game one frame at a time. run advances the token and resolves the tile
 * it lands on, while keyPressed feeds the human player's choices into the same shared fields:
 * phase, activePlayer.nextState, actionCounter and a set of frame timers. A turn follows
 * activePlayer.nextState: nextTurn sets -1, phase 0 of the loop moves it to 1 and then to 3 or 4,
 * a walk that ends while it is 5 resolves the landing tile at 7, and finishAction sets 8, after
 * which turnEndTimer calls nextTurn. Most outcomes go through showMessage, which stores the
 * category and index in msgIndex and fills messageBox; handleMessage later applies the effect for
 * that stored pair. changeState computes the layout sizes the first time the menu and play states
 * are entered, and saveGame and loadGame must read and write the same flat field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Main canvas for the game. It runs the frame loop on its own thread, paints every screen state
 * and routes key presses. screenState selects the screen: 0 logo, 1 splash, 2 menu, 3 play, 4
 * about.
 */
final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Set only at the end of changeState, after that state's images and strings are ready. run,
     * paintOverlay and keyPressed all branch on it, so an exception inside changeState leaves all
     * three on the old screen.
     */
    private static int screenState = 0;
    /**
     * The loop in run keeps going only while its own thread is the one stored here. The
     * constructor creates a thread only when this static field is still null, so a second instance
     * starts no second loop.
     */
    private static Thread gameThread = null;
    /**
     * Static frame counter that changeState, startNewGame, the win check in nextTurn and
     * bankruptcy in handleMessage reset to 0. Timed screens (logo, splash, game over, win) compare
     * it against msToFrames values, so each of those resets restarts the current timer.
     */
    public static int frameCount = 0;
    /**
     * Milliseconds between now and the next scheduled frame, computed at the end of each pass. The
     * loop sleeps for this long, with a floor of 1 ms.
     */
    private static long frameLag = 0L;
    /**
     * When false, keyPressed ignores every key except those sent to an open popup. AI turns, dice
     * and walk animations and confirmations clear it; the human's turn start and several message
     * answers set it again.
     */
    public boolean inputEnabled = true;
    /**
     * Gates the refresh call in run. changeState clears it while it swaps images and sets it again
     * at the end; the splash state clears it while calculateFrames runs.
     */
    private boolean needsRedraw = true;
    /**
     * Screen rectangle that showMessage centers the message box in. changeState(2) sets it to the
     * area between the bars, and changeState(3) moves viewBottom up to buttonY so boxes clear the
     * soft-key buttons.
     */
    public int viewTop;
    public int viewBottom;
    public int viewLeft;
    public int viewRight;
    /**
     * Height of the bar1 image, taken on the first entry to the menu. The map's upward scroll
     * limit and the debug text rows both start at this y.
     */
    public int topBarHeight = 0;
    /**
     * Top of the bottom bar. It stays 0 until the first menu entry, and changeState uses that 0 as
     * its sign that the menu layout still has to be computed.
     */
    public int bottomBarY = 0;
    /**
     * Height between the two bars. Phase 6 draws its red scroll frame inside this height.
     */
    private int boardHeight = 0;
    /**
     * Y at which the btn1 images of the soft keys are drawn. Panels are centered in the space
     * above it.
     */
    private int buttonY = 0;
    /**
     * word3 frame numbers for the left, middle and right soft-key labels; -1 hides that key.
     * Handlers set these before entering a phase, drawSoftKeys draws them, and setSoftKeys
     * overwrites them with whatever it is given.
     */
    private int softKeyLeft;
    private int softKeyMid;
    private int softKeyRight;
    /**
     * String table that changeState replaces: //MENU in the menu and //PLAY in play. The same
     * index therefore means a different text in each state, e.g. menuTexts[2] is the road template
     * only during play.
     */
    private String[] menuTexts = null;
    private int bottomBarHeight = 18;
    /**
     * While true, paintOverlay draws messageBox over the whole screen and keyPressed hands every
     * key to messageBox.handleKey before any other check.
     */
    public boolean popupOpen = false;
    /**
     * The one box shared by every showMessage call. A new message replaces the text of the
     * previous one.
     */
    private MessageBox messageBox = null;
    /**
     * Three boxes created with showBoard off. panels[0] carries the description text on the
     * character, style, card, store and home pages, and each page resets its bounds before use.
     */
    private MessageBox[] panels = new MessageBox[3];
    /**
     * Category and index of the last showMessage call. handleMessage branches on this same pair,
     * and formatCard adds the two values to pick its template, so they must stay set until the
     * message is answered.
     */
    private int[] msgIndex = new int[2];
    /**
     * First menuTexts index of each message category 0 to 6. showMessage adds the index to it, so
     * category 2 index 5 reads menuTexts[22 + 5] = menuTexts[27].
     */
    private int[] msgBase = {3, 16, 22, 29, 37, 47, 49};
    /**
     * Set by paintOverlay once the splash image has actually been drawn. run waits for it before
     * it calls calculateFrames.
     */
    private boolean splashLoaded = false;
    /**
     * Menu sub-page: 0 the main row, 1 character choice, 2 load slots, 3 the scrolling text page,
     * 4 home style choice. handleMenuKey and paintOverlay both branch on it.
     */
    private int menuPage = 0;
    /**
     * Cursor shared by several lists: main-menu position, load or save slot, and the target player
     * in phase 2. Each entry point resets it, because the lists differ in length.
     */
    private int menuCursor = 0;
    /**
     * Item count per menuPage, used to wrap the cursor. Entry 0 is overwritten with
     * menuOrder.length; 1 and 2 give three characters and three slots, 4 gives four home styles.
     */
    private int[] menuItemCounts = {5, 3, 3, 1, 4};
    /**
     * Size of the map_1 tile image, copied into board in changeState. tileDx and tileDy are half
     * of each value.
     */
    int tileWidth = 0;
    int tileHeight = 0;
    /**
     * Action code of the main-menu item under the cursor, always menuOrder[menuCursor]. It is also
     * the wordm frame drawn on the main row.
     */
    private int menuChoice;
    /**
     * Maps main-menu positions to action codes. Starting or loading a game puts 6 (resume) in
     * front, which gives seven entries; returning from a game over or a final win resets it to
     * six.
     */
    private static int[] menuOrder = null;
    private int panelX = 0;
    private int panelY = 0;
    private int panelW = 0;
    private int panelH = 0;
    /**
     * Geometry of one tiled menu row; the main row, slot rows and player rows all reuse it. The
     * values are computed once in changeState(2).
     */
    private int rowX = 0;
    private int rowY = 0;
    private int rowWidth = 0;
    private int rowHeight = 0;
    /**
     * Character page box. Its height holds one row of cells plus three lines of description text.
     */
    private int charPanelX;
    private int charPanelY;
    private int charPanelW;
    private int charPanelH;
    /**
     * One character cell: the char1 frame plus 30 px of padding in each direction.
     */
    private int charCellW = 0;
    private int charCellH = 0;
    private int charNameY = 0;
    private int charTextHeight = 0;
    /**
     * Home style page box. The same box is drawn again for the between-level style choice in
     * winPhase 2.
     */
    private int stylePanelX;
    private int stylePanelY;
    private int stylePanelW;
    private int stylePanelH;
    private int styleTextY = 0;
    private int styleTextHeight = 0;
    /**
     * Cleared by startNewGame. The play loop skips all turn logic until more than five frames have
     * passed since the reset.
     */
    private boolean startupDone;
    /**
     * Play sub-screen: 0 main turn flow, 1 map cell choice, 2 player choice, 3 hand list, 4 store,
     * 5 status sheet, 6 free map scroll, 7 home build, 8 road building, 9 elimination pause, 10
     * save slots.
     */
    private int phase = 0;
    /**
     * Item selected on the bottom action bar, 0 to 4. On fire it is roll, card list, home build,
     * map view or save, in that order.
     */
    private int barChoice = 0;
    private int bar3Y;
    private int bar4Y;
    private int dieRowY;
    /**
     * Set when the human player goes bankrupt. The play loop shows the game-over picture for 3 s
     * and then returns to the menu.
     */
    private boolean gameOver = false;
    /**
     * True while the player chosen in the menu (state.sel[1]) has the turn. Many branches use it
     * to pick between a screen for the human and an automatic choice for the AI.
     */
    public boolean isPlayerTurn = false;
    /**
     * Set by nextTurn when two players are out. It takes over the play loop and the drawing until
     * the win screens finish.
     */
    private boolean winShown = false;
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Current level, starting at 1. nextTurn raises it on a win, and a value above 3 means the
     * last level is done, so the win screen returns to the menu.
     */
    public int level = 1;
    /**
     * Offset added to currentPlayer * 3 to pick the face frame at the bottom left. nextTurn sets
     * it back to 0.
     */
    public int emotion = 0;
    /**
     * Delay in ms between finishAction and nextTurn. nextTurn always sets it to 800.
     */
    private int turnTimeout = 0;
    /**
     * The human's die choice while effectFlags[7] is set: 0 rolls one die, 1 rolls two. It
     * survives between turns and is read by nextTurn and loadGame.
     */
    private int dieToggle = 0;
    /**
     * A non-zero value starts the dice in phase 0. Handlers raise it from 0 to 1, the loop then
     * adds one per frame as the roll timer, and it returns to 0 when the roll is applied.
     */
    int actionCounter = 0;
    /**
     * Face index of each die, 0 to rollRange. It counts as face + 1 toward rollSteps and is also
     * the die frame that is drawn.
     */
    private int dieRollA = 0;
    private int dieRollB = 0;
    /**
     * 1 or 2 dice for the current roll. nextTurn, loadGame, the human's die toggle and the AI's
     * chance check all set it.
     */
    private int dieCount = 2;
    private int unusedCounter = 0;
    /**
     * Highest face index, so a die counts 1 to 6.
     */
    private int rollRange = 5;
    /**
     * Steps of the last roll: 2 to 12 with two dice, 1 to 6 with one. For player 2 it is held
     * until char3Frame reaches 4.
     */
    private int rollSteps = 0;
    /**
     * Card currently in focus. setCardData sets it from the cursor, formatCard from a random pick,
     * and the steal case in handleSelectPlayerKey from the stolen card. applyCard and the message
     * texts read it, and 0 means the pile is empty.
     */
    public int cardId = 0;
    /**
     * Index 0 is the store stock that openStore builds. Index 1 is the active player's hand vector
     * itself, not a copy, so removing from it in the store or the list changes the hand.
     */
    private Vector[] cardPiles = new Vector[2];
    /**
     * Selected index in each pile. The key handlers keep cardCursor = cardScroll + cardOffset:
     * cardScroll is the first of the five cards drawn and cardOffset is the column of the red
     * frame.
     */
    private int[] cardCursor = new int[2];
    private int[] cardScroll = new int[2];
    private int[] cardOffset = new int[2];
    /**
     * //GAME_CARD strings in pairs: name at (id - 1) * 2 and description right after it. The last
     * entry is the price template.
     */
    private String[] cardTexts = null;
    /**
     * Size of card_1; every card image is laid out on this grid with 1 px gaps.
     */
    private int cardWidth = 0;
    private int cardHeight = 0;
    private int cardPanelW = 0;
    private int cardPanelH = 0;
    private int cardPanelX = 0;
    private int cardPanelY = 0;
    private int cardTextX;
    private int cardTextY = 0;
    private int lineGap = 0;
    private int cardTextH = 0;
    /**
     * Store box, sized for two rows of cards (board2 height each), two number lines and three
     * lines of description.
     */
    private int storePanelW = 0;
    private int storePanelH = 0;
    private int storePanelX = 0;
    private int storePanelY = 0;
    /**
     * Store row in focus: 0 the stock, 1 the hand. openStore starts it at 0, and up or down flips
     * it.
     */
    private int cardSide = 0;
    private int storeTextY = 0;
    /**
     * Price of the focused card from cardPrices. Buying needs gold strictly above it.
     */
    private int cardPrice;
    /**
     * //HOME strings in pairs indexed by homeLevel; the last entry is the energy cost template.
     */
    private String[] homeTexts = null;
    private int buildPanelW = 0;
    private int buildPanelH = 0;
    private int buildPanelX;
    private int buildPanelY;
    private int buildIconX;
    private int buildIconY;
    private int buildTextX;
    private int buildTextY = 0;
    private int buildLineGap;
    private int buildTextHeight = 0;
    private int[] buildArrowX = new int[2];
    private int buildArrowY;
    /**
     * Position in activePlayer.homeOptions of the home on show. handleHomeBuildKey removes the
     * home at this position when it is built.
     */
    private int homeCardIndex = 0;
    /**
     * Tile id of that home. homeLevels and homeOffsets are indexed by this id minus 121.
     */
    private int homeBuildingId = 0;
    private int homeLevel = 0;
    /**
     * Energy the shown home costs, one less than its listed cost while effectFlags[6] is set.
     */
    private int homeBuildCost;
    /**
     * Cell where the last home was placed. It is written into tile layers 1 and 3 and then used to
     * center the view.
     */
    public int buildX;
    public int buildY;
    private String[] roadTexts;
    /**
     * Road building type 0 to 2. It indexes the base ids {193, 202, 211}, roadCosts,
     * roadPointTable, roadTexts and buildingCounts.
     */
    private int roadIndex = 0;
    private int roadPanelW = 0;
    private int roadPanelH = 0;
    private int roadPanelY;
    private int[] roadArrowX = new int[2];
    private int roadArrowY;
    private int roadIconX;
    private int roadIconY;
    private int roadBuildingId = 0;
    private int roadTextX;
    private int roadTextY;
    private String roadText;
    private int roadTextLineX;
    private int roadTextLineY;
    /**
     * Gold price of the building on offer after the style bonus. Message 2/1 and case 2/6 of
     * handleMessage overwrite it with upgrade prices.
     */
    int roadCost;
    /**
     * Energy points the building on offer adds.
     */
    private int roadPoints;
    /**
     * Zero when idle. confirmRoadBuilding starts it at 1, the play loop adds one per frame,
     * switches the tile marker at 500 ms and places the finished building at 1000 ms.
     */
    private int buildTimer = 0;
    /**
     * Animation counter of char3 on the character page. During play the same field delays player
     * 2's move after its roll.
     */
    public int char3Frame = 0;
    /**
     * Play order of the player indexes. startNewGame shuffles it and turnIndex points into it; the
     * save keeps it.
     */
    public int[] turnOrder = {0, 1, 2};
    public int turnIndex = 0;
    public int currentPlayer = 0;
    /**
     * Counts passes through turnOrder. Round 1 places the NPCs, later rounds tick their timers,
     * and the AI's one-die chance falls at rounds 16 and 31.
     */
    public int roundNumber = 0;
    /**
     * Zero when idle. It starts when nextState 8 is handled and calls nextTurn once turnTimeout
     * has passed.
     */
    private int turnEndTimer = 0;
    public MapScreen board = null;
    private String[] charNames;
    /**
     * Indexed by player number; turnOrder and charPos use the same numbers. changeState(2) and
     * loadGame replace all three objects.
     */
    public PlayerAi[] players = new PlayerAi[3];
    public PlayerAi activePlayer = null;
    private int statusPanelX;
    private int statusPanelY;
    /**
     * Set while phase 1 lets the human move cursorMapX and cursorMapY to pick a target cell for
     * cards 14, 17 and 18.
     */
    public boolean mapSelectMode = false;
    public int cursorMapX = 0;
    public int cursorMapY = 0;
    /**
     * Pending gold transfer. setTransfer stores it, message 0/2 names both sides and the amount,
     * and applyTransfer carries it out; -1 on either side is the bank.
     */
    private int transferFrom = 0;
    private int transferTo = 0;
    private int transferAmount = 0;
    /**
     * Target of a player card. handleSelectPlayerKey sets it from menuCursor; for an AI it must be
     * set before applyCard, which copies it back into menuCursor.
     */
    int selectedPlayer = 0;
    /**
     * //CHAR_STATE strings, indexed by the first value of each activeCards entry.
     */
    private String[] charStateTexts = null;
    /**
     * Turns left in which landing on another player's building charges no rent: message 4/2 sets
     * 3, each turn in nextTurn lowers it, and while it is above 0 message 4/8 is shown instead of
     * a transfer.
     */
    int cooldown = 0;
    /**
     * Delayed step run by the play loop. While eventTimer is above 0 it counts frames; once
     * eventDelay ms have passed it runs pendingEvent once and returns to 0.
     */
    public int eventTimer = 0;
    public int eventDelay = 0;
    public int pendingEvent = 0;
    /**
     * Frames spent in phase 9 after an AI player is eliminated. It moves the game on after 2 s.
     */
    private int idleTimer;
    private int randomIndex;
    /**
     * Plot that message 4/6 took from ownedPlots. When pendingEvent 1 fires with pendingRoad set,
     * layer 0 of this tile becomes 21 and layer 1 becomes 0.
     */
    public int[] pendingTile;
    public boolean pendingRoad;
    /**
     * Win sequence screen: 0 the result picture up to 4 s, 1 the ranking up to 8 s, 2 the style
     * choice for the next level with input on.
     */
    private int winPhase;
    private int winPanelX;
    private int winPanelY;
    private int winPanelW;
    private int winPanelH;
    private int winFaceX;
    private int winFaceY;
    private int winEndX;
    private int winEndY;
    /**
     * Presses of keys 7, 9, 1 and 3 in testMode. The sixth press toggles that key's option and
     * restarts its count.
     */
    private static int debugCount7 = 0;
    private static int debugCount9 = 0;
    private static int debugCount1 = 0;
    private static int debugCount3 = 0;
    private boolean showDebugInfo = false;
    private boolean showSpeedInfo = false;
    private boolean cheatMoney = false;
    private boolean showTestLabel = false;
    /**
     * Text shown by the test1 overlay: the AI's path through phase 0 and the last home shown.
     * nextTurn resets aiTrace.
     */
    private String aiTrace = "ai:";
    private String userTrace = "user:";
    private String debugNote = "d";
    private String debugLog = "aa";
    /**
     * False after a pass in which the canvas was hidden. run uses it to restart the music once on
     * return.
     */
    private boolean wasShown = true;

    public GameScreen(Game game) {
        super(game);
        // Main menu without resume: new game (0), load (1), sound (2), text page (3), about (5)
        // and exit (4).
        menuOrder = new int[]{0, 1, 2, 3, 5, 4};
        menuItemCounts[0] = menuOrder.length;
        menuChoice = 0;
        // Save data and options must exist before the thread starts, because run and the logo
        // screen read state.sel and state.askSound.
        state = new GameData(this, 2, 3, 3, 3);
        state.init();
        messageBox = new MessageBox(this);
        // showBoard off and the inherited padding are set on each panel; only messageBox keeps its
        // default settings.
        for (int i1 = 0; i1 < panels.length; i1++) {
            panels[i1] = new MessageBox(this);
            panels[i1].showBoard = false;
            panels[i1].padding = defaultPadding;
        }
        board = new MapScreen(this);
        // The thread is started last, after every object that run uses has been created.
        try {
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        } catch (Exception e1) {
        }
    }

    // Converts milliseconds to a frame count, rounded to the nearest frame.
    public static int msToFrames(int millis) {
        // frameInterval is the frame length in ms and must be at least 1. With 100 ms, 1500 ms
        // gives 15 frames and 1560 gives 16, because the remainder of 60 exceeds half a frame.
        int interval = (int) frameInterval;
        return millis / interval + (millis % interval > interval / 2 ? 1 : 0);
    }

    /**
     * Spends the card in cardId and starts its effect. Cards 1 to 13 move the token, 14, 17 and 18
     * need a map cell, 15, 20, 21, 24 and 25 need a player, and the others open a category 6
     * message whose answer in handleMessage applies the effect.
     */
    private void applyCard() {
        // nextState 3 is the same state the AI path sets after playTurn. phase returns to 0 so the
        // main flow resumes.
        activePlayer.nextState = 3;
        phase = 0;
        // The card is taken from the hand before its effect runs, so cancelling a later choice
        // does not give it back.
        activePlayer.removeCard(cardId);
        switch (cardId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                inputEnabled = false;
                // Card 13 moves 15 steps and cards 1 to 12 move their own number of steps. Input
                // stays off until the walk and landing are done.
                board.moveCharacter(cardId == 13 ? 15 : cardId);
                return;
            case 14:
            case 17:
            case 18:
                // The human enters phase 1 with the cursor on the token's cell and Confirm and
                // Cancel labels shown. An AI confirms at once through handleSelectMapKey with
                // whatever cursorMapX and cursorMapY already hold.
                if (isPlayerTurn) {
                    mapSelectMode = true;
                    cursorMapX = board.cellX;
                    cursorMapY = board.cellY;
                    softKeyLeft = 0;
                    softKeyMid = -1;
                    softKeyRight = 2;
                    phase = 1;
                    return;
                }
                handleSelectMapKey(leftSoftKey);
                return;
            case 15:
            case 20:
            case 21:
            case 24:
            case 25:
                // The human picks a target in phase 2 starting from the first row. An AI reuses
                // selectedPlayer as the cursor and confirms at once, as if it had pressed the left
                // soft key.
                if (isPlayerTurn) {
                    menuCursor = 0;
                    phase = 2;
                    return;
                }
                menuCursor = selectedPlayer;
                handleSelectPlayerKey(leftSoftKey);
                return;
            case 16:
                showMessage(6, 10);
                return;
            case 22:
                showMessage(6, 16);
                return;
            case 23:
                showMessage(6, 17);
                return;
            case 26:
                showMessage(6, 20);
                return;
            case 27:
                showMessage(6, 21);
                break;
            default:
                break;
        }
    }

    /**
     * Used by message 6/16: pools every hand, shuffles the pool and deals it back in player order,
     * so each player keeps the same number of cards but not the same cards.
     */
    private void shuffleHandCards() {
        int[] counts = new int[players.length];
        int total = 0;
        for (int i2 = 0; i2 < players.length; i2++) {
            // Sizes are recorded before the hands are emptied; the deal-back loop uses them.
            counts[i2] = players[i2].hand.size();
            total += counts[i2];
        }
        int[] cards = new int[total];
        int pos = -1;
        for (int i3 = 0; i3 < players.length; i3++) {
            for (int i4 = 0; i4 < counts[i3]; i4++) {
                pos++;
                cards[pos] = ((Integer) players[i3].hand.elementAt(i4)).intValue();
            }
            players[i3].hand.removeAllElements();
        }
        // Each pass swaps position total - 1 - i with a random index from 0 to total - 2. With two
        // cards they always trade places; with one or zero cards the loop does not run.
        for (int i3 = 0; i3 < total - 1; i3++) {
            int pick = randomInRange(0, total - 2);
            int tmp = cards[total - i3 - 1];
            cards[total - i3 - 1] = cards[pick];
            cards[pick] = tmp;
        }
        pos = -1;
        for (int i4 = 0; i4 < players.length; i4++) {
            for (int i5 = 0; i5 < counts[i4]; i5++) {
                pos++;
                players[i4].addCard(cards[pos]);
            }
        }
    }

    /**
     * Frame loop of the thread stored in gameThread. It runs startGame and loads the logo images
     * once, then each pass runs the logic of the current state, repaints when needsRedraw is set
     * and sleeps to hold a fixed rate. Storing another thread in gameThread ends the loop after
     * the current pass.
     */
    public final void run() {
        startGame();
        loadImages(stateImages[0]);
        // Absolute time of the next frame. It advances by frameInterval each pass, so a slow pass
        // is made up by a shorter sleep.
        long nextFrame = System.currentTimeMillis();
        Thread thread = Thread.currentThread();
        while (thread == gameThread) {
            // While hidden the loop does no logic or painting and waits a frame before it looks
            // again. wasShown records the hide so the entry track can be played again on return.
            if (!isShown()) {
                wasShown = false;
                try {
                    Thread.sleep(frameInterval);
                } catch (Exception e1) {
                }
                continue;
            }
            if (!wasShown) {
                // On becoming visible again, replay the track the current state played on entry. In
                // play that is the style track that startNewGame and loadGame play; in the menu it
                // is track 5, as played by changeState(2).
                if (screenState == 3) {
                    playMusic(1 + players[state.sel[1]].homeStyle, -1);
                } else if (screenState == 2) {
                    playMusic(5, -1);
                }
            }
            wasShown = true;
            try {
                switch (screenState) {
                    case 0:
                        // The logo stays 1.5 s. While askSound is set it waits instead for fire on
                        // the sound question, which keyPressed handles.
                        if (frameCount >= msToFrames(1500) && !state.askSound) {
                            changeState(1);
                        }
                        break;
                    case 1:
                        // calculateFrames runs only after the splash has been drawn and while
                        // framesReady is false. The move to the menu needs started and 7 s on the
                        // splash.
                        if (!framesReady && splashLoaded) {
                            needsRedraw = false;
                            calculateFrames();
                        }
                        if (started && frameCount >= msToFrames(7000)) {
                            changeState(2);
                            needsRedraw = true;
                        }
                        break;
                    case 2:
                        // Key repeat: while a key is held, the code in heldKey is handled again
                        // every third frame. lastRepeatFrame holds the frame of the last handling.
                        if (keyHeld && frameCount - lastRepeatFrame > 2) {
                            handleMenuKey(heldKey);
                            lastRepeatFrame = frameCount;
                        }
                        break;
                    case 3: {
                        // Local alias for the map; the walk and the tile switch below read and
                        // write its fields directly.
                        MapScreen map = board;
                        try {
                            // One board step takes two frames. The screen scrolls half a tile each
                            // frame, and every second frame the target cell advances and stepsLeft,
                            // the remaining step count, drops by one.
                            if (map.moving) {
                                map.animFrame++;
                                if (map.animFrame % 2 == 0) {
                                    map.stepsLeft--;
                                    if (map.stepsLeft == 0) {
                                        map.moving = false;
                                    }
                                    // Tile layer 2 holds a direction code 0 to 3 for each path
                                    // cell. The code of the current cell decides which way the
                                    // target cell moves.
                                    switch (map.tileLayers[2][map.cellX][map.cellY]) {
                                        case 0:
                                            map.targetX--;
                                            break;
                                        case 1:
                                            map.targetY++;
                                            break;
                                        case 2:
                                            map.targetX++;
                                            break;
                                        case 3:
                                            map.targetY--;
                                            break;
                                        default:
                                            break;
                                    }
                                    map.stepDone = true;
                                }
                                // The screen shifts by half of tileDx and tileDy each frame, using
                                // the direction of the cell being left, so two frames add up to
                                // one full tile step.
                                switch (map.tileLayers[2][map.cellX][map.cellY]) {
                                    case 0:
                                        map.screenX -= map.tileDx / 2;
                                        map.screenY += map.tileDy / 2;
                                        break;
                                    case 1:
                                        map.screenX -= map.tileDx / 2;
                                        map.screenY -= map.tileDy / 2;
                                        break;
                                    case 2:
                                        map.screenX += map.tileDx / 2;
                                        map.screenY -= map.tileDy / 2;
                                        break;
                                    case 3:
                                        map.screenX += map.tileDx / 2;
                                        map.screenY += map.tileDy / 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // stepDone marks a completed step: commit the target cell and record
                            // it as the current player's position.
                            if (map.stepDone) {
                                map.cellX = map.targetX;
                                map.cellY = map.targetY;
                                map.charPos[map.game.currentPlayer][0] = map.cellX;
                                map.charPos[map.game.currentPlayer][1] = map.cellY;
                                // Layer 1 value 91 is the blocker that card 14 places. Reaching it
                                // ends the walk at once, whatever the roll was.
                                if (map.tileLayers[1][map.cellX][map.cellY] == 91) {
                                    map.stepsLeft = 0;
                                    map.moving = false;
                                }
                                // Each step onto the player's own home cell, passing or stopping,
                                // pays 1500 gold and shows message 0/0.
                                if (map.buildingPos[map.game.currentPlayer][0] == map.cellX
                                        && map.buildingPos[map.game.currentPlayer][1] == map.cellY) {
                                    map.game.activePlayer.gold += 1500;
                                    map.game.showMessage(0, 0);
                                }
                                // The landing is resolved only when the last step ends while
                                // nextState is 5. The cell's previous layer 1 value is read before
                                // the token's id (player + 1) overwrites it.
                                if (map.stepsLeft == 0 && map.game.activePlayer.nextState == 5) {
                                    map.isReady = true;
                                    byte occupant = map.tileLayers[1][map.cellX][map.cellY];
                                    map.tileLayers[1][map.cellX][map.cellY] = (byte) (map.game.currentPlayer + 1);
                                    map.game.activePlayer.nextState = 6;
                                    map.game.inputEnabled = false;
                                    // 101 and 102 are NPC ids as placed by nextTurn (101 + type -
                                    // 1). They show message 5/0 or 5/1, whose answer sets
                                    // nextState 7; any other occupant goes to 7 at once.
                                    switch (occupant) {
                                        case 101:
                                        case 102:
                                            map.game.showMessage(5, occupant - 101);
                                            break;
                                        default:
                                            map.game.activePlayer.nextState = 7;
                                            break;
                                    }
                                }
                                map.stepDone = false;
                            }
                            // isReady is cleared first, so each landing runs this tile switch
                            // once. Layer 0 holds the tile kind.
                            if (map.isReady && map.game.activePlayer.nextState == 7) {
                                map.isReady = false;
                                switch (map.tileLayers[0][map.cellX][map.cellY]) {
                                    case 1: {
                                        int tries = 0;
                                        int chance;
                                        do {
                                            tries++;
                                            // A random entry is kept with chance
                                            // chanceTableA[entry] in 100; otherwise another is
                                            // drawn. After the sixth draw the last one stands
                                            // whatever its chance.
                                            chance = map.game.randomInRange(0, chanceTableA.length - 1);
                                        } while (map.game.randomInRange(1, 100) >= chanceTableA[chance] && tries <= 5);
                                        map.game.showMessage(3, chance);
                                        break;
                                    }
                                    case 2: {
                                        int tries = 0;
                                        int chance;
                                        do {
                                            tries++;
                                            chance = map.game.randomInRange(0, chanceTableB.length - 1);
                                        } while (map.game.randomInRange(1, 100) >= chanceTableB[chance] && tries <= 5);
                                        map.game.showMessage(4, chance);
                                        break;
                                    }
                                    case 3:
                                        // A non-zero cardSlots[3] blocks the store here, just as
                                        // it blocks the card and home menus in keyPressed.
                                        if (map.game.activePlayer.cardSlots[3] != 0) {
                                            map.game.finishAction();
                                            break;
                                        }
                                        if (map.game.isPlayerTurn) {
                                            map.game.inputEnabled = true;
                                            // The human opens the store with input on. An AI gets
                                            // message 1/5, which also runs playTurn(3) when it is
                                            // built.
                                            map.game.openStore();
                                            break;
                                        }
                                        map.game.showMessage(1, 5);
                                        break;
                                    case 4:
                                        // Tile kind 4 offers a choice only with effectFlags[5].
                                        // The human is asked by message 0/9, and an AI jumps
                                        // through message 0/11 five times in ten.
                                        if (map.game.activePlayer.effectFlags[5]) {
                                            if (map.game.isPlayerTurn) {
                                                map.game.showMessage(0, 9);
                                                break;
                                            }
                                            if (map.game.randomInRange(1, 10) <= 5) {
                                                map.game.showMessage(0, 11);
                                                break;
                                            }
                                            map.game.finishAction();
                                            break;
                                        }
                                        map.game.finishAction();
                                        break;
                                    case 9: {
                                        // owner is the first player whose home cell matches the
                                        // landing cell. Landing on one's own home shows 0/12,
                                        // whose answer pays 3000 gold.
                                        int owner = -1;
                                        for (int i1 = 0; i1 < 3; i1++) {
                                            if (map.buildingPos[i1][0] == map.cellX && map.buildingPos[i1][1] == map.cellY) {
                                                owner = i1;
                                                break;
                                            }
                                        }
                                        if (owner == map.game.currentPlayer) {
                                            map.game.showMessage(0, 12);
                                            break;
                                        }
                                        // The owner collects only with effectFlags[3]: 400 gold
                                        // per home built, so 3 homes cost 1200. applyTransfer
                                        // caps it at the payer's gold.
                                        if (map.game.players[owner].effectFlags[3]) {
                                            map.income = map.game.players[owner].homesBuilt() * 400;
                                            map.game.setTransfer(map.game.currentPlayer, owner, map.income);
                                            map.game.showMessage(0, 2);
                                            break;
                                        }
                                        map.game.finishAction();
                                        break;
                                    }
                                    case 12:
                                    case 13:
                                        // Tile kinds 12 and 13 are plots. getBuildAt gives their
                                        // owner (buKind, -1 when unowned), floor and type.
                                        map.currentBuild = map.getBuildAt(new int[]{map.cellX, map.cellY});
                                        if (map.currentBuild.isBuilding) {
                                            // With cardSlots[3] set only rent can happen: on
                                            // another player's building the player pays, and
                                            // otherwise the action ends.
                                            if (map.game.activePlayer.cardSlots[3] != 0) {
                                                if (map.currentBuild.buKind != -1 && map.currentBuild.buKind != map.game.currentPlayer) {
                                                    // computeRent fills plotOwner and income. cooldown
                                                    // then decides between message 4/8, which charges
                                                    // nothing, and a transfer to the owner.
                                                    map.computeRent();
                                                    if (map.game.cooldown > 0) {
                                                        map.game.showMessage(4, 8);
                                                        break;
                                                    }
                                                    map.game.setTransfer(map.game.currentPlayer, map.plotOwner, map.income);
                                                    map.game.showMessage(0, 2);
                                                    break;
                                                }
                                                map.game.finishAction();
                                                break;
                                            }
                                            if (map.game.isPlayerTurn) {
                                                // Human player: an unowned plot offers purchase
                                                // (2/0), an own empty plot opens road building,
                                                // floors 1 and 2 offer an upgrade (2/1), and floor 3
                                                // or more does nothing.
                                                if (map.currentBuild.buKind == -1) {
                                                    map.game.showMessage(2, 0);
                                                    break;
                                                }
                                                if (map.currentBuild.buKind == map.game.currentPlayer) {
                                                    if (map.currentBuild.buFloor == 0) {
                                                        map.game.setRoadBuilding(0);
                                                        break;
                                                    }
                                                    if (map.currentBuild.buFloor > 2) {
                                                        map.game.finishAction();
                                                        break;
                                                    }
                                                    map.game.showMessage(2, 1);
                                                    break;
                                                }
                                                map.computeRent();
                                                if (map.game.cooldown > 0) {
                                                    map.game.showMessage(4, 8);
                                                    break;
                                                }
                                                map.game.setTransfer(map.game.currentPlayer, map.plotOwner, map.income);
                                                map.game.showMessage(0, 2);
                                                break;
                                            }
                                            // AI player: it buys an unowned plot when its gold is
                                            // above 300, the same limit that handleMessage checks
                                            // for the human.
                                            if (map.currentBuild.buKind == -1) {
                                                if (map.game.activePlayer.gold > 300) {
                                                    map.game.showMessage(2, 4);
                                                    break;
                                                }
                                                map.game.finishAction();
                                                break;
                                            }
                                            if (map.currentBuild.buKind == map.game.currentPlayer) {
                                                if (map.currentBuild.buFloor == 0) {
                                                    if (map.game.activePlayer.gold > 600) {
                                                        // The AI picks a random building type and builds
                                                        // only while its gold is still above the roadCost
                                                        // that setRoadBuilding just worked out.
                                                        map.game.setRoadBuilding(map.game.randomInRange(0, 2));
                                                        if (map.game.activePlayer.gold > map.game.roadCost) {
                                                            map.game.showMessage(2, 5);
                                                            break;
                                                        }
                                                        map.game.finishAction();
                                                        break;
                                                    }
                                                    map.game.finishAction();
                                                    break;
                                                }
                                                if (map.currentBuild.buFloor > 2) {
                                                    map.game.finishAction();
                                                    break;
                                                }
                                                // An AI upgrade needs gold above the type's base
                                                // price from roadCosts, before any style bonus.
                                                if (map.game.activePlayer.gold > roadCosts[map.currentBuild.buType - 1]) {
                                                    map.game.showMessage(2, 6);
                                                    break;
                                                }
                                                map.game.finishAction();
                                                break;
                                            }
                                            map.computeRent();
                                            if (map.game.cooldown > 0) {
                                                map.game.showMessage(4, 8);
                                                break;
                                            }
                                            map.game.setTransfer(map.game.currentPlayer, map.plotOwner, map.income);
                                            map.game.showMessage(0, 2);
                                            break;
                                        }
                                        map.game.finishAction();
                                        break;
                                    default:
                                        map.game.finishAction();
                                        break;
                                }
                            }
                        } catch (Exception e1) {
                        }
                        // Game over holds 3 s and then restores the six-item menu. The end images
                        // are freed before changeState, which loads only the menu images.
                        if (gameOver) {
                            if (frameCount >= msToFrames(3000)) {
                                unloadImages(new String[]{"end_w", "gameover"});
                                menuOrder = new int[]{0, 1, 2, 3, 5, 4};
                                menuItemCounts[0] = menuOrder.length;
                                menuChoice = 0;
                                menuPage = 0;
                                menuCursor = 0;
                                gameOver = false;
                                changeState(2);
                            }
                        } else if (winShown) {
                            // After the last level the win screen holds 5 s and then returns to
                            // the menu. Below that level it moves through winPhase until the style
                            // choice.
                            if (level > 3) {
                                if (frameCount >= msToFrames(5000)) {
                                    unloadImages(new String[]{"end_w", "win1", "win2"});
                                    menuOrder = new int[]{0, 1, 2, 3, 5, 4};
                                    menuItemCounts[0] = menuOrder.length;
                                    menuChoice = 0;
                                    menuPage = 0;
                                    menuCursor = 0;
                                    gameOver = false;
                                    inputEnabled = true;
                                    popupOpen = false;
                                    winShown = false;
                                    changeState(2);
                                }
                            } else {
                                popupOpen = false;
                                if (frameCount <= msToFrames(4000)) {
                                    winPhase = 0;
                                } else if (frameCount <= msToFrames(8000)) {
                                    winPhase = 1;
                                } else {
                                    inputEnabled = true;
                                    winPhase = 2;
                                }
                            }
                        } else if (!startupDone) {
                            if (frameCount > 5) {
                                startupDone = true;
                            }
                        } else {
                            // While positive, eventTimer counts frames until eventDelay
                            // milliseconds have passed, then runs pendingEvent once.
                            if (eventTimer > 0) {
                                eventTimer++;
                                if (eventTimer > msToFrames(eventDelay)) {
                                    eventTimer = 0;
                                    // Events 0 and 2 start the dice. Event 1 finishes the plot
                                    // loss from message 4/6 and ends the action.
                                    switch (pendingEvent) {
                                        case 0:
                                        case 2:
                                            actionCounter++;
                                            break;
                                        case 1:
                                            if (pendingRoad) {
                                                MapScreen target = board;
                                                target.tileLayers[0][target.game.pendingTile[0]][target.game.pendingTile[1]] = 21;
                                                target.tileLayers[1][target.game.pendingTile[0]][target.game.pendingTile[1]] = 0;
                                                pendingRoad = false;
                                            }
                                            finishAction();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            switch (phase) {
                                case 0:
                                    // nextTurn leaves nextState at -1, so applyCards runs once at
                                    // the start of each turn.
                                    if (activePlayer.nextState == -1) {
                                        aiTrace = aiTrace + "b/";
                                        activePlayer.applyCards();
                                    }
                                    // A player phase of 2 or more skips straight to finishAction;
                                    // the turn goes on only for phases 0 and 1. popupOpen holds
                                    // this step until the box is closed.
                                    if (activePlayer.nextState == 0 && !popupOpen) {
                                        aiTrace = aiTrace + "c/";
                                        if (activePlayer.phase <= 1) {
                                            activePlayer.nextState = 1;
                                        } else {
                                            finishAction();
                                        }
                                    }
                                    // AI decision, taken once per turn at nextState 1. The human
                                    // makes the same choice through the bottom bar in keyPressed.
                                    if (!isPlayerTurn && activePlayer.nextState == 1) {
                                        aiTrace = aiTrace + "e/";
                                        if (activePlayer.effectFlags[7]) {
                                            int oneDieChance;
                                            // randomInRange(1, 10) < oneDieChance gives one die 6
                                            // times in ten in rounds 1 to 15, 4 in ten up to round
                                            // 30, and 2 in ten after that.
                                            if (roundNumber <= 15) {
                                                oneDieChance = 7;
                                            } else if (roundNumber > 15 && roundNumber <= 30) {
                                                oneDieChance = 5;
                                            } else {
                                                oneDieChance = 3;
                                            }
                                            dieCount = randomInRange(1, 10) < oneDieChance ? 1 : 2;
                                        }
                                        // Below 1200 gold the AI never builds a home. It plays a
                                        // card 7 times in ten when allowed, and otherwise rolls.
                                        if (activePlayer.gold < 1200) {
                                            aiTrace = aiTrace + "f/";
                                            if (activePlayer.cardSlots[3] == 0 && activePlayer.hand.size() >= 1 && randomInRange(1, 10) < 8) {
                                                activePlayer.playTurn(2);
                                                activePlayer.nextState = 3;
                                            } else {
                                                // Three passes in a row reset rank to 0, which
                                                // raises the home chance again.
                                                activePlayer.passCount++;
                                                if (activePlayer.passCount >= 3) {
                                                    activePlayer.rank = 0;
                                                    activePlayer.passCount = 0;
                                                }
                                                actionCounter++;
                                                activePlayer.nextState = 4;
                                            }
                                        } else {
                                            aiTrace = aiTrace + "g/";
                                            if (activePlayer.cardSlots[3] == 0) {
                                                int target;
                                                // Build a home when pickHome finds one, with
                                                // chance (4 - rank + energy) in 10; rank 0 and
                                                // energy 2 give 6 in 10. Each build raises rank,
                                                // which lowers the next chance.
                                                if ((target = activePlayer.pickHome()) != -1 && randomInRange(1, 10) < 5 - activePlayer.rank + activePlayer.energy) {
                                                    showHomeDetail(target);
                                                    showMessage(0, 10);
                                                    activePlayer.rank++;
                                                } else if (activePlayer.hand.size() >= 1 && randomInRange(1, 10) < 7 + activePlayer.hand.size() / 2) {
                                                    activePlayer.playTurn(2);
                                                    activePlayer.nextState = 3;
                                                    if (activePlayer.rank >= 2) {
                                                        activePlayer.level = 0;
                                                    }
                                                } else {
                                                    activePlayer.passCount++;
                                                    if (activePlayer.passCount >= 3) {
                                                        activePlayer.rank = 0;
                                                        activePlayer.passCount = 0;
                                                    }
                                                    actionCounter++;
                                                    activePlayer.nextState = 4;
                                                }
                                            } else {
                                                actionCounter++;
                                                activePlayer.nextState = 4;
                                            }
                                        }
                                    }
                                    // A roll runs while nextState is 4 or lower and actionCounter
                                    // is set, unless cardSlots[1] is positive. The view snaps back
                                    // to the saved position before the dice show.
                                    if (activePlayer.nextState <= 4 && actionCounter > 0) {
                                        inputEnabled = false;
                                        board.screenX = board.lastScreenX;
                                        board.screenY = board.lastScreenY;
                                        if (activePlayer.cardSlots[1] <= 0) {
                                            actionCounter++;
                                            // The faces change every frame for the first 2.5 s and
                                            // then hold. At 4 s the held faces become the roll.
                                            if (actionCounter < msToFrames(2500)) {
                                                dieRollA = randomInRange(0, rollRange);
                                                dieRollB = randomInRange(0, rollRange);
                                            }
                                            if (actionCounter >= msToFrames(4000)) {
                                                aiTrace = aiTrace + "h/";
                                                rollSteps = 0;
                                                actionCounter = 0;
                                                // For example, dieRollA 2 and dieRollB 4 give 3 + 5
                                                // = 8 steps with two dice and 3 with one.
                                                rollSteps = dieRollA + 1 + (dieCount == 2 ? dieRollB + 1 : 0);
                                                // Players 0 and 1 start walking at once. Player 2
                                                // starts char3Frame, and the step below moves it two
                                                // frames later.
                                                if (currentPlayer != 2) {
                                                    board.moveCharacter(rollSteps);
                                                } else {
                                                    char3Frame++;
                                                }
                                            }
                                        }
                                    }
                                    // char3Frame counts up from 1, and reaching 4, two frames
                                    // after the roll, moves player 2. The same field animates
                                    // char3 on the character page, so menu code zeroes it before
                                    // play.
                                    if (char3Frame > 0) {
                                        char3Frame++;
                                        if (char3Frame >= 4) {
                                            char3Frame = 0;
                                            board.moveCharacter(rollSteps);
                                        }
                                    }
                                    if (buildTimer > 0) {
                                        buildTimer++;
                                        // -65 is the mark confirmRoadBuilding writes; after 500 ms
                                        // it becomes -64, and that second mark is the only one
                                        // replaced at 1000 ms.
                                        if (buildTimer > msToFrames(500)
                                                && board.tileLayers[1][board.currentBuild.row][board.currentBuild.col] == -65) {
                                            board.tileLayers[1][board.currentBuild.row][board.currentBuild.col] = -64;
                                        }
                                        if (buildTimer > msToFrames(1000)) {
                                            buildTimer = 0;
                                            // Base id of each building type; adding currentPlayer
                                            // picks that player's version, so type 1 for player 2
                                            // is 202 + 2 = 204.
                                            int[] roadBuildingBase = {193, 202, 211};
                                            board.tileLayers[1][board.currentBuild.row][board.currentBuild.col] =
                                                    (byte) (roadBuildingBase[roadIndex] + board.game.currentPlayer);
                                            // effectFlags[0] raises the new building one floor at
                                            // once.
                                            if (activePlayer.effectFlags[0]) {
                                                System.out.println("currChar.isHomeBuilded[0]:" + activePlayer.effectFlags[0]);
                                                board.adjustBuilding(board.currentBuild.row, board.currentBuild.col, 1, 1);
                                            }
                                            finishAction();
                                        }
                                    }
                                    // finishAction sets nextState 8. Gold at or below 0 eliminates
                                    // the player through message 0/1. Otherwise card durations
                                    // tick and turnEndTimer ends the turn after turnTimeout, which
                                    // nextTurn sets to 800 ms.
                                    if (activePlayer.nextState == 8) {
                                        inputEnabled = false;
                                        if (activePlayer.gold <= 0) {
                                            board.eliminatedChar = currentPlayer + 1;
                                            showMessage(0, 1);
                                            activePlayer.nextState = 10;
                                        } else {
                                            popupOpen = false;
                                            turnEndTimer++;
                                            activePlayer.nextState = 10;
                                            activePlayer.tickCards();
                                        }
                                    }
                                    if (turnEndTimer > 0) {
                                        turnEndTimer++;
                                        if (turnEndTimer > msToFrames(turnTimeout)) {
                                            nextTurn();
                                            emotion = 0;
                                            turnEndTimer = 0;
                                        }
                                    }
                                    break;
                                case 6:
                                    // Phase 6 repeats a held direction key every frame, faster
                                    // than the every-third-frame repeat in the menu.
                                    if (keyHeld && frameCount - lastRepeatFrame > 0) {
                                        handleMapKey(heldKey);
                                        lastRepeatFrame = frameCount;
                                    }
                                    break;
                                case 9:
                                    // Phase 9 shows the eliminated AI's face for 2 s and then
                                    // passes the turn.
                                    idleTimer++;
                                    if (idleTimer >= msToFrames(2000)) {
                                        idleTimer = 0;
                                        phase = 0;
                                        nextTurn();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // refresh triggers the paint; paintOverlay then draws the frame.
                if (needsRedraw) {
                    refresh();
                }
                frameCount++;
                // When the loop has drifted more than one frame from the schedule in either
                // direction, the schedule restarts from now instead of catching up with a burst of
                // short frames.
                if (Math.abs(frameLag = (nextFrame += frameInterval) - System.currentTimeMillis()) > frameInterval) {
                    nextFrame = System.currentTimeMillis();
                }
                Thread.sleep(Math.max(1L, frameLag));
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Paints the whole screen on each call: a black clear, the current state's screen, the popup
     * box, and the test overlays last. Any exception ends the frame where it happened.
     */
    public final void paintOverlay() {
        try {
            setColorRgb(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            switch (screenState) {
                case 0:
                    // Until the logo image is in the cache, a loading text on a filled background
                    // is drawn instead.
                    if (imageCache.get("0logo.png") != null) {
                        int[] logoPos = {(getWidth() - getImageWidth("0logo")) / 2,
                                state.askSound ? 50 : (getHeight() - getImageHeight("0logo")) / 2};
                        int[] soundPos = {logoPos[0] + (getImageWidth("0logo") - getImageWidth("0sound")) / 2,
                                logoPos[1] + getImageHeight("0logo") + 30};
                        drawImage("0logo", logoPos[0], logoPos[1]);
                        if (state.askSound) {
                            drawImage("0sound", soundPos[0], soundPos[1]);
                            setColorRgb(65535);
                            // The frame sits on option (sel[0] + 1) % 2: sel[0] 1 puts it at
                            // offset 0 and sel[0] 0 puts it 55 px to the right.
                            graphics.drawRect(soundPos[0] + soundRectOffset[0] + (state.sel[0] + 1) % 2 * 55,
                                    soundPos[1] + soundRectOffset[1], soundRectSize[0], soundRectSize[1]);
                        }
                        break;
                    }
                    String loadingText = "\u8cc7\u6599\u8f09\u5165\u4e2d\uff0c\u8acb\u7a0d\u5019...";
                    int textWidth = getTextWidth(loadingText) + 2;
                    setColorRgb(26265);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    drawTextColored(loadingText, (getWidth() - textWidth) / 2, (getHeight() << 2) / 5, 16777215);
                    break;
                case 1:
                    if (imageCache.get("1splash.png") != null) {
                        drawImageCentered("1splash");
                        splashLoaded = true;
                    }
                    break;
                case 2:
                    drawImageCentered("1splash");
                    switch (menuPage) {
                        case 0:
                            drawTiledBox("board", rowX, rowY, rowWidth);
                            // The main row draws menuChoice as a wordm frame between two arrows,
                            // all centered on rowHeight.
                            drawFrame("wordm", rowX + 20 + getImageWidth("arrow1"),
                                    rowY + (rowHeight - getFrameHeight("wordm")) / 2 - 1, menuChoice);
                            drawImage("arrow1", rowX + 20, rowY + (rowHeight - getImageHeight("arrow1")) / 2);
                            drawImage("arrow2", rowX + 20 + getImageWidth("arrow1") + getFrameWidth("wordm"),
                                    rowY + (rowHeight - getImageHeight("arrow1")) / 2);
                            // With the sound item showing and sound off (sel[0] 0), an off overlay
                            // is drawn over the word.
                            if (menuChoice == 2 && state.sel[0] == 0) {
                                drawImage("wordm_off", (getWidth() - getFrameWidth("wordm")) / 2 + wordmOffset[0],
                                        rowY + (rowHeight - getFrameHeight("wordm")) / 2 + wordmOffset[1]);
                            }
                            break;
                        case 1:
                            drawFramedBox("board", charPanelX, charPanelY, charPanelW, charPanelH, 2);
                            for (int i2 = 0; i2 < menuItemCounts[1]; i2++) {
                                if (i2 == state.sel[1]) {
                                    // Only the selected character gets the inner framed cell.
                                    drawFramedBox("board", charPanelX + 14 + i2 * (charCellW + 15), charPanelY + 14,
                                            charCellW, charCellH, 0);
                                }
                                // Selected char1 and char2 alternate frames 4 and 5 every two
                                // frames. char3 cycles frames 5 to 9 on char3Frame, which this
                                // loop advances once per paint.
                                if (i2 != 2) {
                                    drawFrame("char" + (i2 + 1), charPanelX + 14 + i2 * (charCellW + 15) + 15,
                                            charPanelY + 14 + 15, i2 == state.sel[1] ? 4 + frameCount / 2 % 2 : 3);
                                } else {
                                    drawFrame("char3", charPanelX + 14 + i2 * (charCellW + 15) + 15, charPanelY + 14 + 15,
                                            i2 == state.sel[1] ? 5 + char3Frame % 5 : 5);
                                    char3Frame++;
                                }
                                if (i2 == state.sel[1]) {
                                    drawFrame("name", charPanelX + 14 + i2 * (charCellW + 15)
                                            + (charCellW - getFrameWidth("name")) / 2, charPanelY + 14 + charCellH + 2, i2);
                                }
                            }
                            // panels[0] holds the selected character's description, which
                            // handleMenuKey sets.
                            panels[0].draw();
                            break;
                        case 2:
                            drawFramedBox("board", panelX, panelY, panelW, panelH, 1);
                            for (int i2 = 0; i2 < 3; i2++) {
                                int y = panelY + 20 + i2 * (rowHeight + 2);
                                drawTiledBox("board", rowX, y, rowWidth);
                                // A row uses frame i + 7 when state.isSlotUsed(i) is true and i +
                                // 10 otherwise. The same check gates loading from that slot.
                                int frame = state.isSlotUsed(i2) ? i2 + 7 : i2 + 10;
                                drawFrame("wordm", rowX + 20 + getImageWidth("arrow1"),
                                        y + (rowHeight - getFrameHeight("wordm")) / 2, frame);
                                if (i2 == menuCursor) {
                                    drawImage("arrow2", rowX + 20, y + (rowHeight - getImageHeight("arrow1")) / 2);
                                    drawImage("arrow1", rowX + 20 + getImageWidth("arrow1") + getImageWidth("wordm"),
                                            y + (rowHeight - getImageHeight("arrow1")) / 2);
                                }
                            }
                            break;
                        case 3:
                            messageBox.draw();
                            break;
                        case 4: {
                            drawFramedBox("board", stylePanelX, stylePanelY, stylePanelW, stylePanelH, 2);
                            drawFrame("s_building", (getWidth() - getFrameWidth("s_building")) / 2, stylePanelY + 14 + 20,
                                    state.sel[2]);
                            int leftArrowX = stylePanelX + 14;
                            int rightArrowX = stylePanelX + stylePanelW - 14 - getImageWidth("arrow1");
                            int arrowY = stylePanelY + 14 + 20 + (getFrameHeight("s_building") - getImageHeight("arrow1")) / 2;
                            drawImage("arrow1", leftArrowX, arrowY);
                            drawImage("arrow2", rightArrowX, arrowY);
                            panels[0].draw();
                            break;
                        }
                        default:
                            break;
                    }
                    // A bottom bar is drawn for pages 1, 2 and 4. Pages 1 and 4 label only the
                    // left key; the load page labels both keys.
                    if (menuPage != 0 && menuPage != 3) {
                        graphics.setColor(0);
                        graphics.fillRect(0, getHeight() - bottomBarHeight, getWidth(), bottomBarHeight);
                        if (menuPage != 1 && menuPage != 4) {
                            if (menuPage != 0) {
                                drawSideKeys(3, 2);
                            }
                            break;
                        }
                        drawSideKeys(3, -1);
                    }
                    break;
                case 3:
                    drawPlayScreen();
                    break;
                case 4:
                    drawImageCentered("1splash");
                    drawFramedBox("board", (getWidth() - getImageWidth("about")) / 2 - 5,
                            (getHeight() - getImageHeight("about")) / 2 - 5,
                            getImageWidth("about") + 10, getImageHeight("about") + 10, 0);
                    drawImageCentered("about");
                    break;
                default:
                    break;
            }
            // The popup is drawn after the screen, so it covers whatever the current state drew.
            if (popupOpen) {
                messageBox.draw();
            }
            // showDebugInfo is only switched on in testMode, by the sixth press of key 7.
            if (showDebugInfo) {
                drawOutlinedText("test1:" + activePlayer.homesBuilt() + " " + activePlayer.homeOptions.size(), 0,
                        topBarHeight, 16711680, 16777215);
                drawOutlinedText("go_state:" + activePlayer.nextState, 0, topBarHeight + fontHeight, 16777215, 0);
                drawOutlinedText(aiTrace, 0, topBarHeight + 2 * fontHeight, 16777215, 0);
                drawOutlinedText("card_id:" + cardId, 0, topBarHeight + 3 * fontHeight, 16777215, 0);
                drawOutlinedText(userTrace, 0, topBarHeight + 4 * fontHeight, 16777215, 0);
                drawOutlinedText(debugNote, 0, topBarHeight + 5 * fontHeight, 16777215, 0);
                drawOutlinedText(debugLog, 0, topBarHeight + 6 * fontHeight, 16777215, 0);
            }
            if (showSpeedInfo) {
                drawOutlinedText("test2 : " + frameInterval, 0, fontHeight, 255, 16777215);
            }
            if (showTestLabel) {
                drawOutlinedText("test4", font.stringWidth("testMode1") + 10, 0, 0, 16777215);
            }
            // Free heap shown in KB at the top left.
            if (testMode) {
                drawOutlinedText(String.valueOf(Runtime.getRuntime().freeMemory() / 1024L) + " K", 0, 0, 16711680,
                        16777215);
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Draws play: the map, the top bar stats, the bottom bar, the active card effects, then the
     * layer for the current phase. Several phase cases call setSoftKeys, which also stores the
     * labels for the key handlers. Any exception ends the frame at that point.
     */
    private void drawPlayScreen() {
        try {
            board.paintMap();
            // While the token walks, the number of steps left is drawn at the map origin.
            if (activePlayer.nextState == 5) {
                drawNumber("no", board.stepsLeft, board.originX, board.originY, 0, false);
            }
            drawImage("bar1", 0, 0);
            drawNumber("no2", activePlayer.gold, statOffsets[0], 6, 0, false);
            // An AI's hand size is hidden behind frame 10 unless debug info is on; the human sees
            // count and limit.
            if (!isPlayerTurn && !showDebugInfo) {
                drawFrame("no2", statOffsets[1], 6, 10);
            } else {
                drawFraction("no2", activePlayer.hand.size(), activePlayer.handLimit, statOffsets[1], 6);
            }
            drawNumber("no2", activePlayer.energy, statOffsets[2], 6, 0, false);
            graphics.setColor(0);
            graphics.fillRect(0, getHeight() - bottomBarHeight, getWidth(), bottomBarHeight);
            if (isPlayerTurn) {
                drawSideKeys(0, 1);
            }
            // Each activeCards entry is {state text index, turns left}, listed one line apart
            // under the top bar.
            Vector activeCards = activePlayer.activeCards;
            int count;
            if ((count = activePlayer.activeCards.size()) > 0) {
                for (int i1 = 0; i1 < count; i1++) {
                    int[] entry = (int[]) activeCards.elementAt(i1);
                    drawOutlinedText(charStateTexts[entry[0]] + " X" + entry[1], 0, topBarHeight + 10 + fontHeight * i1, 0,
                            16777215);
                }
            }
            switch (phase) {
                case 0:
                    // The dice appear from the second roll frame on, because handlers only raise
                    // actionCounter to 1.
                    if (actionCounter > 1) {
                        if (dieCount == 1) {
                            drawFrame("die", (getWidth() - getFrameWidth("die")) / 2, (getHeight() - getFrameHeight("die")) / 2,
                                    dieRollA);
                        } else {
                            drawFrame("die", (getWidth() / 2 - getFrameWidth("die")) / 2,
                                    (getHeight() - getFrameHeight("die")) / 2, dieRollA);
                            drawFrame("die", getWidth() / 2 + (getWidth() / 2 - getFrameWidth("die")) / 2,
                                    (getHeight() - getFrameHeight("die")) / 2, dieRollB);
                        }
                    }
                    if (isPlayerTurn && !winShown) {
                        drawImage("bar3", 0, bar3Y);
                        // The one-or-two-dice picker shows only for the human at nextState 1, with
                        // effectFlags[7], while the roll item is selected. The red frame marks row
                        // dieToggle.
                        if (activePlayer.nextState == 1 && activePlayer.effectFlags[7] && barChoice == 0) {
                            drawImage("die2", barX[0], dieRowY);
                            setColorRgb(16711680);
                            graphics.drawRect(barX[0], dieRowY + dieToggle * getFrameHeight("die2"), getFrameWidth("die2"),
                                    getFrameHeight("die2"));
                            graphics.drawRect(barX[0] + 1, dieRowY + dieToggle * getFrameHeight("die2") + 1,
                                    getFrameWidth("die2") - 2, getFrameHeight("die2") - 2);
                        }
                        // bar4 shows the selected item as its own frame at its slot on the bar.
                        drawFrame("bar4", barX[0] + barChoice * getFrameWidth("bar4"), bar4Y, barChoice);
                    }
                    if (!winShown && !gameOver) {
                        // The face sheet has three frames per player; game over uses frame + 2 and
                        // the win uses frame + 1.
                        drawFrame("face", -8, getHeight() - bottomBarHeight - getFrameHeight("face"),
                                currentPlayer * 3 + emotion);
                    }
                    if (gameOver) {
                        drawFrame("face", gameOverFacePos[0], gameOverFacePos[1], currentPlayer * 3 + 2);
                        drawFrame("end_w", gameOverEndPos[0], gameOverEndPos[1], currentPlayer);
                        drawImage("gameover", gameOverPos[0], gameOverPos[1]);
                    }
                    if (winShown) {
                        switch (winPhase) {
                            case 0:
                                drawImage("rainbow", rainbowPos[0], rainbowPos[1]);
                                drawFrame("face", winFacePos[0], winFacePos[1], currentPlayer * 3 + 1);
                                drawFrame("end_w", winEndPos[0], winEndPos[1], currentPlayer + 3);
                                // The final win alternates two win2 frames each frame; earlier
                                // levels show win1.
                                if (level > 3) {
                                    drawFrame("win2", win2Pos[0], win2Pos[1], frameCount % 2);
                                    return;
                                }
                                drawImage("win1", winTextPos[0], winTextPos[1]);
                                return;
                            case 1: {
                                setColorRgb(0);
                                graphics.fillRect(0, 0, getWidth(), getHeight());
                                drawFramedBox("board", winPanelX, winPanelY, winPanelW, winPanelH, 2);
                                drawFrame("face", winFaceX, winFaceY, currentPlayer * 3 + frameCount / 2 % 2);
                                drawFrame("end_w", winEndX, winEndY, 7);
                                int slot = 0;
                                // The two other players' faces fill playerFaceX slots 0 and 1 in
                                // turn order.
                                for (int i2 = 0; i2 < 3; i2++) {
                                    if (turnOrder[i2] != currentPlayer) {
                                        drawFrame("face", playerFaceX[slot], getHeight() - getFrameHeight("face"),
                                                turnOrder[i2] * 3 + (frameCount / 2 % 2 << 1));
                                        slot++;
                                    }
                                    drawFrame("end_w", playerFaceX[2], getHeight() - getFrameHeight("end_w") - 10, 8);
                                }
                                return;
                            }
                            case 2: {
                                drawFramedBox("board", stylePanelX, stylePanelY, stylePanelW, stylePanelH, 2);
                                drawFrame("s_building", (getWidth() - getFrameWidth("s_building")) / 2,
                                        stylePanelY + 14 + 20, state.sel[2]);
                                int leftArrowX = stylePanelX + 14;
                                int rightArrowX = stylePanelX + stylePanelW - 14 - getImageWidth("arrow1");
                                int arrowY = stylePanelY + 14 + 20
                                        + (getFrameHeight("s_building") - getImageHeight("arrow1")) / 2;
                                drawImage("arrow1", leftArrowX, arrowY);
                                drawImage("arrow2", rightArrowX, arrowY);
                                panels[0].draw();
                                setSoftKeys(0, -1, -1);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    return;
                case 1:
                    setSoftKeys(0, -1, 2);
                    break;
                case 2:
                    drawFramedBox("board", panelX, panelY, panelW, panelH, 1);
                    for (int i1 = 0; i1 < 3; i1++) {
                        int y = panelY + 20 + i1 * (rowHeight + 2);
                        // Phase 3 and phase 4 players get a symbol in front of their name in the
                        // target list.
                        if (players[i1].phase == 3) {
                            drawFrame("symbol", rowX - getFrameWidth("symbol"), y + (rowHeight - getFrameHeight("symbol")) / 2,
                                    0);
                        } else if (players[i1].phase == 4) {
                            drawFrame("symbol", rowX - getFrameWidth("symbol"), y + (rowHeight - getFrameHeight("symbol")) / 2,
                                    1);
                        }
                        drawTiledBox("board", rowX, y, rowWidth);
                        drawFrame("name", rowX + 20 + getImageWidth("arrow1"), y + (rowHeight - getFrameHeight("name")) / 2,
                                i1);
                        if (i1 == menuCursor) {
                            drawImage("arrow2", rowX + 20, y + (rowHeight - getImageHeight("arrow1")) / 2);
                            drawImage("arrow1", rowX + 20 + getImageWidth("arrow1") + getImageWidth("name"),
                                    y + (rowHeight - getImageHeight("arrow1")) / 2);
                        }
                    }
                    setSoftKeys(0, -1, -1);
                    break;
                case 3:
                    drawCardList();
                    break;
                case 4:
                    drawStorePage();
                    break;
                case 5:
                    for (int i1 = 0; i1 < 3; i1++) {
                        drawImage("board4", statusPanelX, statusPanelY + getImageHeight("board4") * i1);
                        drawFrame("face", statusPanelX + faceOffset[0], statusPanelY + getImageHeight("board4") * i1 + faceOffset[1],
                                turnOrder[i1] * 3);
                        drawFrame("name", statusPanelX + nameOffset[0], statusPanelY + getImageHeight("board4") * i1 + nameOffset[1],
                                turnOrder[i1]);
                        drawNumber("no1", players[turnOrder[i1]].gold, statusPanelX + numberOffsets[0][0],
                                statusPanelY + numberOffsets[0][1] + getImageHeight("board4") * i1, 0, false);
                        drawNumber("no1", players[turnOrder[i1]].energy, statusPanelX + numberOffsets[1][0],
                                statusPanelY + numberOffsets[1][1] + getImageHeight("board4") * i1, 0, false);
                        drawNumber("no1", players[turnOrder[i1]].homesBuilt(), statusPanelX + numberOffsets[2][0],
                                statusPanelY + numberOffsets[2][1] + getImageHeight("board4") * i1, 0, false);
                        drawNumber("no1", players[turnOrder[i1]].buildingCounts[0], statusPanelX + numberOffsets[3][0],
                                statusPanelY + numberOffsets[3][1] + getImageHeight("board4") * i1, 0, false);
                        drawNumber("no1", players[turnOrder[i1]].buildingCounts[1], statusPanelX + numberOffsets[4][0],
                                statusPanelY + numberOffsets[4][1] + getImageHeight("board4") * i1, 0, false);
                        drawNumber("no1", players[turnOrder[i1]].buildingCounts[2], statusPanelX + numberOffsets[5][0],
                                statusPanelY + numberOffsets[5][1] + getImageHeight("board4") * i1, 0, false);
                    }
                    break;
                case 6:
                    setColorRgb(16711680);
                    graphics.drawRect(14, topBarHeight + 14, getWidth() - 28, boardHeight - 28);
                    graphics.drawRect(15, topBarHeight + 14 + 1, getWidth() - 28 - 2, boardHeight - 28 - 2);
                    break;
                case 7:
                    drawFramedBox("board", buildPanelX, buildPanelY, buildPanelW, buildPanelH, 0);
                    drawImage("building_" + homeBuildingId, buildIconX, buildIconY);
                    setColorRgb(16711680);
                    // (homeLevel - 1) << 1 is the name entry of that level, because minus binds
                    // tighter than shift; level 2 reads index 2.
                    drawText(homeTexts[homeLevel - 1 << 1], buildTextX, buildTextY);
                    panels[0].draw();
                    // The arrows show only when there is another home to cycle to.
                    if (activePlayer.homeOptions.size() > 1) {
                        drawImage("arrow1", buildArrowX[0], buildArrowY);
                        drawImage("arrow2", buildArrowX[1], buildArrowY);
                    }
                    drawSoftKeys();
                    break;
                case 8:
                    drawFramedBox("board", 0, roadPanelY, roadPanelW, roadPanelH, 0);
                    drawImage("arrow1", roadArrowX[0], roadArrowY);
                    drawImage("arrow2", roadArrowX[1], roadArrowY);
                    drawImage("building_" + roadBuildingId, roadIconX, roadIconY);
                    setColorRgb(16711680);
                    // The type name is drawn in red, then the filled cost line in black under it.
                    drawText(roadTexts[roadIndex], roadTextX, roadTextY);
                    setColorRgb(0);
                    drawText(roadText, roadTextLineX, roadTextLineY);
                    drawSoftKeys();
                    break;
                case 9:
                    drawFrame("face", loseFacePos[0], loseFacePos[1], currentPlayer * 3 + 2);
                    drawFrame("end_w", loseEndPos[0], loseEndPos[1], currentPlayer);
                    break;
                case 10:
                    // This case returns at once; the other phases fall out of the switch.
                    drawSaveSlots();
                    return;
                default:
                    return;
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Same slot rows as load page 2, with slot labels chosen by isSlotUsed, plus the soft keys
     * stored for phase 10.
     */
    private void drawSaveSlots() {
        drawFramedBox("board", panelX, panelY, panelW, panelH, 1);
        for (int i2 = 0; i2 < 3; i2++) {
            int y = panelY + 20 + i2 * (rowHeight + 2);
            drawTiledBox("board", rowX, y, rowWidth);
            int frame = state.isSlotUsed(i2) ? i2 + 7 : i2 + 10;
            drawFrame("wordm", rowX + 20 + getImageWidth("arrow1"), y + (rowHeight - getFrameHeight("wordm")) / 2, frame);
            if (i2 == menuCursor) {
                drawImage("arrow2", rowX + 20, y + (rowHeight - getImageHeight("arrow1")) / 2);
                drawImage("arrow1", rowX + 20 + getImageWidth("arrow1") + getImageWidth("wordm"),
                        y + (rowHeight - getImageHeight("arrow1")) / 2);
            }
        }
        drawSoftKeys();
    }

    /**
     * Draws the store: the stock row on top and the hand row below it, each with up to five cards,
     * a red frame on its cursor and a board image behind the focused row. The name and description
     * of cardId go below. Errors are printed and end the frame.
     */
    private void drawStorePage() {
        try {
            drawFramedBox("board", storePanelX, storePanelY, storePanelW, storePanelH, 0);
            int left = storePanelX + 14;
            int top = storePanelY + 14;
            int firstRowY = top + getFrameHeight("no1");
            if (cardSide == 0) {
                drawImage("board2", left, firstRowY);
            }
            if (cardPiles[cardSide].size() > 0) {
                // The count above the cards is for the focused row, shown as cursor + 1 over size.
                drawCenteredFraction("no1", cardCursor[cardSide] + 1, cardPiles[cardSide].size(), top);
            }
            if (cardPiles[0].size() > 0) {
                // Up to five cards from cardScroll on, 1 px apart; the frame column is cardOffset,
                // not the cursor index.
                int shown = cardPiles[0].size() >= 5 ? 5 : cardPiles[0].size();
                for (int i9 = 0; i9 < shown; i9++) {
                    int card = ((Integer) cardPiles[0].elementAt(cardScroll[0] + i9)).intValue();
                    drawImage("card_" + card, left + i9 * (cardWidth + 1) + cardListOffset[0], firstRowY + cardListOffset[1]);
                }
                setColorRgb(16711680);
                graphics.drawRect(left + cardOffset[0] * (cardWidth + 1) + cardListOffset[0], firstRowY + cardListOffset[1],
                        cardWidth - 1, cardHeight - 1);
                graphics.drawRect(left + cardOffset[0] * (cardWidth + 1) - 1 + cardListOffset[0],
                        firstRowY - 1 + cardListOffset[1], cardWidth + 1, cardHeight + 1);
            }
            int secondRowY = firstRowY + getImageHeight("board2");
            if (cardSide == 1) {
                drawImage("board3", left, secondRowY);
            }
            if (cardPiles[1].size() > 0) {
                int shown = cardPiles[1].size() >= 5 ? 5 : cardPiles[1].size();
                for (int i10 = 0; i10 < shown; i10++) {
                    int card = ((Integer) cardPiles[1].elementAt(cardScroll[1] + i10)).intValue();
                    drawImage("card_" + card, left + i10 * (cardWidth + 1) + cardListOffset2[0],
                            secondRowY + cardListOffset2[1]);
                }
                setColorRgb(16711680);
                graphics.drawRect(left + cardOffset[1] * (cardWidth + 1) + cardListOffset2[0], secondRowY + cardListOffset2[1],
                        cardWidth - 1, cardHeight - 1);
                graphics.drawRect(left + cardOffset[1] * (cardWidth + 1) - 1 + cardListOffset2[0],
                        secondRowY - 1 + cardListOffset2[1], cardWidth + 1, cardHeight + 1);
            }
            if (cardPiles[cardSide].size() > 0) {
                // Name at storeTextY, then the panel text that setCardData filled.
                drawText(cardTexts[cardId - 1 << 1], cardTextX, storeTextY);
                // With more than one line of text, info5 arrows mark the scrollable panel above
                // and below.
                if (panels[0].lineCount > 1) {
                    drawFrame("info5", panels[0].drawX, panels[0].scrollBarY - getFrameHeight("info5"), 0);
                    drawFrame("info5", panels[0].drawX, panels[0].scrollBarY + panels[0].textHeight, 1);
                }
                panels[0].draw();
            }
            drawSoftKeys();
        } catch (Exception e1) {
            System.out.println("paintStore err:" + e1.toString());
        }
    }

    /**
     * Draws the hand list of phase 3: the count, five visible cards from cardScroll, the frame on
     * cardOffset, and the focused card's text.
     */
    private void drawCardList() {
        drawFramedBox("board", cardPanelX, cardPanelY, cardPanelW, cardPanelH, 0);
        int left = cardPanelX + 14;
        int top = cardPanelY + 14;
        // The first card reads 1/n. The total comes from the player's hand, which is the same
        // vector as cardPiles[1].
        drawCenteredFraction("no1", cardCursor[1] + 1, activePlayer.hand.size(), top + 6);
        int rowTop = top + 12 + getFrameHeight("no1");
        int shown = cardPiles[1].size() >= 5 ? 5 : cardPiles[1].size();
        for (int i6 = 0; i6 < shown; i6++) {
            int card = ((Integer) cardPiles[1].elementAt(cardScroll[1] + i6)).intValue();
            drawImage("card_" + card, left + i6 * (cardWidth + 1), rowTop);
        }
        if (cardPiles[1].size() > 0) {
            setColorRgb(16711680);
            graphics.drawRect(left + cardOffset[1] * (cardWidth + 1), rowTop, cardWidth - 1, cardHeight - 1);
            graphics.drawRect(left + cardOffset[1] * (cardWidth + 1) - 1, rowTop - 1, cardWidth + 1, cardHeight + 1);
        }
        // The text is drawn only while the hand still has cards, because cardId is 0 once it is
        // empty.
        if (cardPiles[1].size() != 0) {
            drawText(cardTexts[cardId - 1 << 1], cardTextX, cardTextY);
            panels[0].draw();
        }
        drawSoftKeys();
    }

    // Draws "value/total" horizontally centered on the screen.
    private void drawCenteredFraction(String font, int value, int total, int y) {
        // Every character is one frame wide, so 3/12 is four frames and starts half of that width
        // left of the screen center.
        int length = ("" + value).length() + 1 + ("" + total).length();
        drawFraction(font, value, total, (getWidth() - length * getFrameWidth(font)) / 2, y);
    }

    private void drawFraction(String font, int value, int total, int x, int y) {
        int length = ("" + value).length();
        drawNumber(font, value, x, y, 0, false);
        // The separator is frame 11 in the no2 font and frame 12 in the others.
        drawFrame(font, x + length * getFrameWidth(font), y, font.equals("no2") ? 11 : 12);
        drawNumber(font, total, x + (length + 1) * getFrameWidth(font), y, 0, false);
    }

    /**
     * Draws a number with one frame per digit. Digits are placed right to left, ending length
     * frames after x. A negative value puts the sign frame 11 at x and shifts the digits one frame
     * to the right.
     */
    private void drawNumber(String font, int value, int x, int y, int unused, boolean unusedFlag) {
        int digits = Math.abs(value);
        int length = ("" + digits).length();
        if (value < 0) {
            int signX = x;
            if (value < 0) {
                drawFrame(font, signX, y, 11);
            } else {
                drawFrame(font, signX, y, 10);
            }
        }
        // For 305 at x with width w: right is x + 3w, and 5, 0, 3 land at x + 2w, x + w and x.
        int right = x + length * getFrameWidth(font);
        int start = value < 0 ? right + getFrameWidth(font) : right;
        for (int i8 = 0; i8 < length; i8++) {
            int digit = digits % 10;
            digits /= 10;
            drawFrame(font, start - (i8 + 1) * getFrameWidth(font), y, digit);
        }
    }

    /**
     * Draws text in outlineColor at all eight one-pixel offsets, then in textColor at its own
     * place, so it stays readable over any map.
     */
    private void drawOutlinedText(String text, int x, int y, int outlineColor, int textColor) {
        setColorRgb(outlineColor);
        drawText(text, x - 1, y - 1);
        drawText(text, x + 1, y - 1);
        drawText(text, x - 1, y + 1);
        drawText(text, x + 1, y + 1);
        drawText(text, x - 1, y);
        drawText(text, x + 1, y);
        drawText(text, x, y - 1);
        drawText(text, x, y + 1);
        setColorRgb(textColor);
        drawText(text, x, y);
    }

    // Draws a box from a 3x3 tile sheet; style 0 and 2 fill the inside, style 1 draws a rounded inner panel.
    public final void drawFramedBox(String image, int x, int y, int width, int height, int style) {
        int tileW = getImageWidth(image) / 3;
        int tileH = getImageHeight(image) / 3;
        // restW is what whole tiles leave over, and overW is how far the last tile slides back to
        // end flush. Width 50 with 16 px tiles gives cols 4, restW 2 and overW 14.
        int restW = width % tileW;
        int restH = height % tileH;
        int overW = tileW - restW;
        int overH = tileH - restH;
        int cols = restW == 0 ? width / tileW : width / tileW + 1;
        int rows = restH == 0 ? height / tileH : height / tileH + 1;
        // At least two tiles each way, so the four corners always fit.
        if (cols < 2) {
            cols = 2;
        }
        if (rows < 2) {
            rows = 2;
        }
        int innerCols = cols < 3 ? cols - 1 : cols - 2;
        int innerRows = rows < 3 ? rows - 1 : rows - 2;
        // Styles 0 and 2 fill the inside before the frame is drawn, so the edge tiles cover the 2
        // px overlap.
        if (style == 0) {
            setColorRgb(14206069);
            graphics.fillRect(x + tileW - 2, y + tileH - 2, width - tileW * 2 + 4, height - tileH * 2 + 4);
        }
        if (style == 2) {
            setColorRgb(14206069);
            graphics.fillRect(x + tileW - 2, y + tileH - 2, width - tileW * 2 + 4, height - tileH * 2 + 4);
        }
        // This loop only draws top-edge tiles (row 0) and left-edge tiles (col 0); the other edges
        // are drawn separately.
        for (int col = 0; col < innerCols; col++) {
            for (int row = 0; row < innerRows; row++) {
                if (col != 0 && row == 0) {
                    drawFrame(image, x + col * tileW, y, 1);
                } else if (col == 0 && row != 0) {
                    drawFrame(image, x, y + row * tileH, 3);
                }
            }
        }
        // The last top tile is shifted back by overW so it meets the corner; with exactly three
        // columns one tile is centered.
        if (cols > 3) {
            drawFrame(image, x + tileW * innerCols - (restW != 0 ? overW : 0), y, 1);
        } else if (cols == 3) {
            drawFrame(image, x + (width - tileW) / 2, y, 1);
        }
        if (rows > 3) {
            drawFrame(image, x, y + tileH * innerRows - (restH != 0 ? overH : 0), 3);
        } else if (rows == 3) {
            drawFrame(image, x, y + (height - tileH) / 2, 3);
        }
        // Bottom row y, shifted up by overH the same way.
        int bottomY = y + tileH * (rows - 1) - (restH != 0 ? overH : 0);
        if (cols > 3) {
            for (int col = 1; col < cols - 1; col++) {
                if (restW == 0) {
                    drawFrame(image, x + col * tileW, bottomY, 7);
                } else {
                    drawFrame(image, x + col * tileW - (col == cols - 2 ? overW : 0), bottomY, 7);
                }
            }
        } else if (cols == 3) {
            drawFrame(image, x + (width - tileW) / 2, bottomY, 7);
        }
        int rightX = x + tileW * (cols - 1) - (restW != 0 ? overW : 0);
        if (rows > 3) {
            for (int row = 1; row < rows - 1; row++) {
                if (restH == 0) {
                    drawFrame(image, rightX, y + row * tileH, 5);
                } else {
                    drawFrame(image, rightX, y + row * tileH - (row == rows - 2 ? overH : 0), 5);
                }
            }
        } else if (rows == 3) {
            drawFrame(image, rightX, y + (height - tileH) / 2, 5);
        }
        // Corners are drawn last so they sit over the edge tiles next to them.
        drawFrame(image, rightX, bottomY, 8);
        drawFrame(image, x, bottomY, 6);
        drawFrame(image, rightX, y, 2);
        drawFrame(image, x, y, 0);
        if (style == 1) {
            setColorRgb(0);
            // Style 1 draws a black rounded border and a filled rounded panel inside the frame.
            graphics.fillRoundRect(x + tileW - 3, y + tileH - 3, width - tileW * 2 + 6, height - tileH * 2 + 6, 10, 10);
            setColorRgb(14206069);
            graphics.fillRoundRect(x + tileW + 2, y + tileH + 2, width - tileW * 2 - 4, height - tileH * 2 - 4, 10, 10);
        }
    }

    // Draws a one-row menu bar from a 3x3 tile sheet.
    private void drawTiledBox(String image, int x, int y, int width) {
        int tileW = getImageWidth(image) / 3;
        int tileH = getImageHeight(image) / 3;
        int restW = width % tileW;
        int overW = tileW - restW;
        int cols = restW == 0 ? width / tileW : width / tileW + 1;
        // Builds the top two tile rows; the loop stops two columns short, and the rest are placed
        // flush below.
        for (int col = 0; col < cols - 2; col++) {
            for (int row = 0; row < 2; row++) {
                if (col == 0 && row == 0) {
                    drawFrame(image, x, y, 0);
                } else if (col != 0 && row == 0) {
                    drawFrame(image, x + col * tileW, y, 1);
                } else if (col == 0 && row != 0) {
                    drawFrame(image, x, y + row * tileH, 3);
                } else if (col != 0 && row != 0) {
                    drawFrame(image, x + col * tileW, y + row * tileH, 4);
                }
            }
        }
        int middleY = y + tileH;
        int lastX = x + tileW * (cols - 2) - (restW != 0 ? overW : 0);
        drawFrame(image, lastX, y, 1);
        drawFrame(image, lastX, middleY, 4);
        // The bottom row starts 1.5 tiles down, so a bar is 2.5 tiles high, which is the rowHeight
        // that changeState computes.
        int bottomY = y + tileH + tileH / 2;
        for (int col = 0; col < cols - 1; col++) {
            if (restW == 0) {
                drawFrame(image, x + col * tileW, bottomY, col == 0 ? 6 : 7);
            } else {
                drawFrame(image, x + col * tileW - (col == cols - 2 ? overW : 0), bottomY, col == 0 ? 6 : 7);
            }
        }
        // Right column, shifted back by overW like the last inner column.
        int rightX = x + tileW * (cols - 1) - (restW != 0 ? overW : 0);
        drawFrame(image, rightX, y, 2);
        drawFrame(image, rightX, y + tileH, 5);
        drawFrame(image, rightX, bottomY, 8);
    }

    private void drawSoftKeys() {
        setSoftKeys(softKeyLeft, softKeyMid, softKeyRight);
    }

    public final void drawLeftRightKeys(int left, int right) {
        setSoftKeys(left, -1, right);
    }

    /**
     * Stores and draws the soft-key labels; -1 hides a key. Because the fields are written here,
     * drawing a phase also sets the labels that the key handlers and drawSoftKeys see next.
     */
    private void setSoftKeys(int softKeyLeft, int softKeyMid, int softKeyRight) {
        this.softKeyLeft = softKeyLeft;
        this.softKeyMid = softKeyMid;
        this.softKeyRight = softKeyRight;
        if (softKeyLeft != -1) {
            drawImage("btn1", 0, buttonY);
            drawFrame("word3", 0, getHeight() - getFrameHeight("word3"), softKeyLeft);
        }
        if (this.softKeyMid != -1) {
            drawImage("btn1", (getWidth() - getImageWidth("btn1")) / 2, buttonY);
            drawFrame("word3", (getWidth() - getImageWidth("btn1")) / 2, getHeight() - getFrameHeight("word3"),
                    this.softKeyMid);
        }
        if (softKeyRight != -1) {
            drawImage("btn1", getWidth() - getImageWidth("btn1"), buttonY);
            drawFrame("word3", getWidth() - getFrameWidth("word3"), getHeight() - getFrameHeight("word3"), softKeyRight);
        }
    }

    /**
     * Draws only the word2 labels at the bottom corners, with no btn1 image and no fields changed,
     * for menu pages.
     */
    private void drawSideKeys(int left, int right) {
        if (left != -1) {
            drawFrame("word2", 0, getHeight() - getFrameHeight("word2"), left);
        }
        if (right != -1) {
            drawFrame("word2", getWidth() - getFrameWidth("word2"), getHeight() - getFrameHeight("word2"), right);
        }
    }

    /**
     * Builds a fresh random stock, points the second row at the player's hand, resets both
     * cursors, and shows the first stock card in phase 4. The stock is rebuilt on each visit.
     */
    public final void openStore() {
        try {
            phase = 4;
            cardPiles[0] = new Vector();
            int misses = 0;
            // The stock holds 25 cards with effectFlags[4] and 15 otherwise.
            int stock = activePlayer.effectFlags[4] ? 25 : 15;
            while (cardPiles[0].size() < stock) {
                int card = cardPool[randomInRange(0, cardPool.length - 1)];
                int roll = randomInRange(1, 100);
                misses++;
                // A drawn card is kept with chance cardChances[card - 1][0] in 100. After four
                // rejections in a row the fifth draw is kept whatever its chance.
                if (roll >= cardChances[card - 1][0] && misses < 5) {
                    continue;
                }
                misses = 0;
                cardPiles[0].addElement(new Integer(card));
            }
            // The hand row is the player's own vector, so buys and removals show at once in
            // activePlayer.hand.
            cardPiles[1] = activePlayer.hand;
            // A visit starts on the stock row, whichever row the last one was left on.
            cardSide = 0;
            cardCursor[1] = 0;
            cardCursor[0] = 0;
            cardScroll[1] = 0;
            cardScroll[0] = 0;
            cardOffset[1] = 0;
            cardOffset[0] = 0;
            // Panel arrows are hidden in the store; handleStoreKey shows them again on leaving.
            panels[0].showArrows = false;
            panels[0].setTextBounds("", storePanelX, storeTextY + lineGap, storePanelW, cardTextH, normalFont);
            softKeyLeft = 3;
            softKeyMid = -1;
            softKeyRight = 2;
            setCardData(0, cardCursor[0]);
        } catch (Exception e1) {
            System.out.println("setStoreCard err:" + e1.toString());
        }
    }

    /**
     * Enters phase 3 for the hand. An empty hand shows only the right key label 1; otherwise the
     * first card is focused.
     */
    private void openCardList(int i1, int i2, int i3) {
        try {
            phase = 3;
            if (players[currentPlayer].hand.size() == 0) {
                softKeyLeft = -1;
                softKeyMid = -1;
                softKeyRight = 1;
                return;
            }
            softKeyLeft = 4;
            softKeyMid = 6;
            softKeyRight = 2;
            // The list works on the hand vector itself, so the card list and applyCard remove from
            // the same object.
            cardPiles[1] = activePlayer.hand;
            cardCursor[1] = 0;
            cardScroll[1] = 0;
            cardOffset[1] = 0;
            panels[0].setTextBounds("", cardPanelX, cardTextY + lineGap, cardPanelW, cardTextH, normalFont);
            setCardData(1, cardCursor[1]);
        } catch (Exception e1) {
            System.out.println("setCardVector err:" + e1.toString());
        }
    }

    /**
     * Loads the card at index of the pile into cardId, the centered name x, cardPrice and the
     * panel text. For an empty pile or an index out of range, cardId becomes 0 and the panel text
     * is left as it was.
     */
    private void setCardData(int pile, int index) {
        try {
            if (cardPiles[pile].size() > 0 && index >= 0 && index <= cardPiles[pile].size() - 1) {
                cardId = ((Integer) cardPiles[pile].elementAt(index)).intValue();
                cardTextX = centerOffset(0, getWidth(), getTextWidth(cardTexts[cardId - 1 << 1]));
                cardPrice = cardPrices[cardId - 1];
                // The last cardTexts entry is the price template; its placeholder gets the price,
                // and the card's description follows.
                String text = fillTemplate(cardTexts[cardTexts.length - 1], new String[]{"" + cardPrice})
                        + cardTexts[(cardId - 1 << 1) + 1];
                panels[0].setText(text);
                return;
            }
            cardId = 0;
        } catch (Exception e1) {
            System.out.println("setCardData err:" + e1.toString());
        }
    }

    /**
     * Shows the home at index of activePlayer.homeOptions: id, level, energy cost, layout of icon,
     * arrows and text. Each home entry is {tile id, cost}. nextState 2 is set even when the index
     * is out of range.
     */
    private void showHomeDetail(int homeCardIndex) {
        this.homeCardIndex = homeCardIndex;
        try {
            activePlayer.nextState = 2;
            if (activePlayer.homeOptions.size() > 0 && homeCardIndex >= 0
                    && homeCardIndex <= activePlayer.homeOptions.size() - 1) {
                int[] home = (int[]) activePlayer.homeOptions.elementAt(homeCardIndex);
                System.out.println("HomeData[0] HomeData[1]:" + home[0] + " " + home[1]);
                homeBuildingId = home[0];
                // homeLevels is indexed from tile id 121, so id 123 reads homeLevels[2].
                homeLevel = homeLevels[homeBuildingId - 121];
                homeBuildCost = home[1];
                if (activePlayer.effectFlags[6]) {
                    homeBuildCost--;
                }
                userTrace = "hb:" + this.homeCardIndex + ":" + home[0] + "/" + home[1];
                if (home[1] <= 0 && debugNote.length() < 3) {
                    debugNote = currentPlayer + " " + this.homeCardIndex + "  " + home[0] + " " + home[1];
                }
                System.out.println("exp_Point_Cost:" + homeBuildCost);
                buildTextX = centerOffset(0, getWidth(), getTextWidth(homeTexts[homeLevel - 1 << 1]));
                buildIconX = centerOffset(0, getWidth(), getImageWidth("building_" + homeBuildingId));
                // The icon sits 6 px above the name line and is centered, with the arrows 10 px to
                // each side.
                buildIconY = buildTextY - 6 - getImageHeight("building_" + homeBuildingId);
                buildArrowX[0] = buildIconX - getImageWidth("arrow1") - 10;
                buildArrowX[1] = buildIconX + getImageWidth("building_" + homeBuildingId) + 10;
                buildArrowY = buildIconY + (getImageHeight("building_" + homeBuildingId) - getImageHeight("arrow1")) / 2;
                // The cost template gets the adjusted energy cost, and the description of this
                // level follows.
                String text = fillTemplate(homeTexts[homeTexts.length - 1], new String[]{"" + homeBuildCost})
                        + homeTexts[(homeLevel - 1 << 1) + 1];
                panels[0].setTextBounds(text, buildPanelX, buildTextY + buildLineGap, buildPanelW, buildTextHeight, normalFont);
            }
        } catch (Exception e1) {
            debugNote = debugNote + e1.toString();
        }
    }

    /**
     * Confirms the building setRoadBuilding chose, for the human in phase 8 and for an AI in
     * message 2/5: marks the construction, counts the building type, pays, then adds the points;
     * style 1 with the castle (effectFlags[9]) also draws a card.
     */
    private void confirmRoadBuilding() {
        // Layer 1 gets the -65 construction mark, and buildTimer starts the timed change to the
        // finished building in run.
        board.tileLayers[1][board.currentBuild.row][board.currentBuild.col] = -65;
        buildTimer++;
        activePlayer.buildingCounts[roadIndex]++;
        // Confirmation does not check gold; applyTransferAmount takes at most what the player has.
        applyTransferAmount(roadCost);
        activePlayer.energy += roadPoints;
        if (activePlayer.homeStyle == 1 && activePlayer.effectFlags[9]) {
            dealCards(1, currentPlayer);
        }
    }

    /**
     * Prepares the road building of type roadIndex for the current player: id, icon and arrow
     * layout, cost, points and the offer text. The human then confirms in phase 8; an AI caller
     * reads roadCost itself.
     */
    public final void setRoadBuilding(int roadIndex) {
        try {
            this.roadIndex = roadIndex;
            roadBuildingId = (new int[]{193, 202, 211})[roadIndex] + currentPlayer;
            roadIconX = (getWidth() - getImageWidth("building_" + roadBuildingId)) / 2;
            // Icons line up on the bottom of the tallest building (building_211), so types of
            // different heights share a baseline.
            roadIconY = roadPanelY + 14 + getImageHeight("building_211") - getImageHeight("building_" + roadBuildingId);
            roadArrowX[0] = (getWidth() - getImageWidth("building_211")) / 2 - getImageWidth("arrow1");
            roadArrowX[1] = roadArrowX[0] + getImageWidth("arrow1") + getImageWidth("building_211");
            roadArrowY = roadPanelY + 14 + (getImageHeight("building_211") - getImageHeight("arrow1")) / 2;
            roadTextLineX = 14;
            roadTextLineY = roadPanelY + 14 + getImageHeight("building_211") + 6 + fontHeight;
            roadTextX = (getWidth() - getTextWidth(roadTexts[roadIndex])) / 2;
            roadTextY = roadPanelY + 14 + getImageHeight("building_211") + 6;
            roadCost = roadCosts[roadIndex];
            roadPoints = roadPointTable[roadIndex][0];
            // effectFlags[9], the home from layout slot 10, adds a style bonus. Style 0 halves the
            // cost with truncation, so 1005 becomes 502; style 3 adds a point. Style 1's extra
            // card is drawn on confirm, in confirmRoadBuilding.
            if (activePlayer.effectFlags[9]) {
                switch (activePlayer.homeStyle) {
                    case 0:
                        roadCost = roadCost * 5 / 10;
                        break;
                    case 3:
                        roadPoints++;
                        break;
                    default:
                        break;
                }
            }
            // The template gets cost, production and points in that order.
            roadText = fillTemplate(menuTexts[2],
                    new String[]{"" + roadCost, "" + roadProduction[roadIndex][0], "" + roadPoints});
            if (isPlayerTurn) {
                inputEnabled = true;
                softKeyLeft = 3;
                softKeyMid = -1;
                softKeyRight = 2;
                phase = 8;
            }
        } catch (Exception e1) {
            System.out.println("setRoadData err:" + e1.toString());
        }
    }

    /**
     * Ends the key repeat that run does while keyHeld is set.
     */
    protected final void keyReleased(int keyCode) {
        keyHeld = false;
    }

    /**
     * Routes one key press. Test toggles are checked first, then an open popup takes the key, then
     * inputEnabled and the handlingKey guard may drop it. getGameAction values follow the MIDP
     * Canvas constants: 1 up, 2 left, 5 right, 6 down, 8 fire. The method is synchronized, so it
     * never runs alongside handleMessage or loadGame.
     */
    protected final synchronized void keyPressed(int keyCode) {
        try {
            // Keys 55, 57, 49 and 51 are the digits 7, 9, 1 and 3.
            if (testMode && keyCode == 55 && ++debugCount7 == 6) {
                debugCount7 = 0;
                showDebugInfo = !showDebugInfo;
            }
            if (testMode && keyCode == 57 && ++debugCount9 == 6) {
                debugCount9 = 0;
                showSpeedInfo = !showSpeedInfo;
            }
            if (testMode && keyCode == 49 && ++debugCount1 == 6) {
                debugCount1 = 0;
                cheatMoney = !cheatMoney;
                if (cheatMoney) {
                    // The money test gives the human 1000 gold and 4 energy each time it is
                    // switched on.
                    players[state.sel[1]].gold += 1000;
                    players[state.sel[1]].energy += 4;
                }
            }
            if (testMode && keyCode == 51 && ++debugCount3 == 6) {
                debugCount3 = 0;
                showTestLabel = !showTestLabel;
                // The label test also takes 1000 gold from both other players each time it
                // toggles.
                for (int i1 = 0; i1 < 3; i1++) {
                    if (i1 != state.sel[1]) {
                        players[i1].gold -= 1000;
                    }
                }
            }
            if (popupOpen) {
                messageBox.handleKey(keyCode);
                return;
            }
            if (!inputEnabled) {
                return;
            }
            if (handlingKey) {
                return;
            }
            // handlingKey stays set while a key is handled, and presses arriving meanwhile are
            // dropped.
            handlingKey = true;
            // Codes equal to rightSoftKey or leftSoftKey, compared by absolute value, never arm key
            // repeat. Other keys do, and run replays them while held.
            if (!handlingCommand && Math.abs(keyCode) != rightSoftKey && Math.abs(keyCode) != leftSoftKey) {
                heldKey = keyCode;
                keyHeld = true;
                lastRepeatFrame = frameCount;
            }
            keySwitch:
            switch (screenState) {
                case 0:
                    if (state.askSound) {
                        switch (getGameAction(keyCode)) {
                            case 2:
                            case 5:
                                // Left or right flips the sound option between 0 and 1 and stores
                                // it through setOption; fire leaves the logo.
                                state.sel[0]++;
                                state.sel[0] %= 2;
                                state.setOption(0, state.sel[0]);
                                break;
                            case 8:
                                changeState(1);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 2:
                    handleMenuKey(keyCode);
                    break;
                case 3: {
                    // Between levels (winPhase 2), left and right cycle the four home styles.
                    // leftSoftKey starts the next level with the chosen style.
                    if (winPhase == 2) {
                        System.out.println("lv_state == 2");
                        System.out.println("keyPressedSelectHome:" + keyCode);
                        if (Math.abs(keyCode) == leftSoftKey) {
                            state.setOption(2, state.sel[2]);
                            players[state.sel[1]].homeStyle = state.sel[2];
                            winShown = false;
                            winPhase = 0;
                            startNewGame();
                            break;
                        }
                        switch (getGameAction(keyCode)) {
                            case 1:
                                panels[0].scrollUp();
                                break;
                            case 2:
                                state.sel[2] = cycleIndex(state.sel[2], -1, 4);
                                panels[0].setText(menuTexts[76 + state.sel[2]]);
                                break;
                            case 5:
                                state.sel[2] = cycleIndex(state.sel[2], 1, 4);
                                panels[0].setText(menuTexts[76 + state.sel[2]]);
                                break;
                            case 6:
                                panels[0].scrollDown();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    switch (phase) {
                        case 0: {
                            // leftSoftKey: status sheet (phase 5). rightSoftKey returns to the
                            // menu with resume (6) selected.
                            if (Math.abs(keyCode) == leftSoftKey) {
                                phase = 5;
                                break keySwitch;
                            }
                            if (Math.abs(keyCode) == rightSoftKey) {
                                menuCursor = 0;
                                menuChoice = 6;
                                menuPage = 0;
                                changeState(2);
                                break keySwitch;
                            }
                            int action = getGameAction(keyCode);
                            // The bottom bar only reacts while the human is at nextState 1, i.e.
                            // before choosing an action this turn.
                            if (activePlayer.nextState == 1) {
                                switch (action) {
                                    case 1:
                                    case 6:
                                        // Up and down toggle one or two dice, and only with the
                                        // roll item selected and effectFlags[7] set.
                                        if (activePlayer.nextState == 1 && activePlayer.effectFlags[7] && barChoice == 0) {
                                            dieToggle = cycleIndex(dieToggle, 1, 2);
                                            dieCount = dieToggle == 0 ? 1 : 2;
                                        }
                                        break;
                                    case 2:
                                        barChoice = cycleIndex(barChoice, -1, 5);
                                        break;
                                    case 5:
                                        barChoice = cycleIndex(barChoice, 1, 5);
                                        break;
                                    case 8:
                                        switch (barChoice) {
                                            case 0:
                                                // Roll: input is cleared when the roll starts in
                                                // run.
                                                actionCounter++;
                                                activePlayer.nextState = 4;
                                                break;
                                            case 1:
                                                // A non-zero cardSlots[3] blocks both cards and
                                                // homes with message 0/8, which turns input back on.
                                                if (activePlayer.cardSlots[3] != 0) {
                                                    showMessage(0, 8);
                                                    break keySwitch;
                                                }
                                                if (activePlayer.hand.size() == 0) {
                                                    showMessage(1, 3);
                                                    break;
                                                }
                                                openCardList(4, 6, 2);
                                                break;
                                            case 2:
                                                if (activePlayer.cardSlots[3] != 0) {
                                                    showMessage(0, 8);
                                                    break keySwitch;
                                                }
                                                // With homes to build, phase 7 opens on the first
                                                // one; otherwise message 0/7 says there are none.
                                                if (activePlayer.homeOptions.size() > 0) {
                                                    homeCardIndex = 0;
                                                    softKeyRight = 2;
                                                    softKeyMid = -1;
                                                    softKeyLeft = 3;
                                                    showHomeDetail(0);
                                                    phase = 7;
                                                    break;
                                                }
                                                showMessage(0, 7);
                                                break;
                                            case 3:
                                                phase = 6;
                                                break;
                                            case 4:
                                                softKeyLeft = 0;
                                                softKeyMid = -1;
                                                softKeyRight = 2;
                                                phase = 10;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        case 1:
                            handleSelectMapKey(keyCode);
                            break;
                        case 2:
                            handleSelectPlayerKey(keyCode);
                            break;
                        case 3:
                            handleCardListKey(keyCode);
                            break;
                        case 4:
                            handleStoreKey(keyCode);
                            break;
                        case 5:
                            phase = 0;
                            break;
                        case 6:
                            handleMapKey(keyCode);
                            break;
                        case 7:
                            handleHomeBuildKey(keyCode);
                            break;
                        case 8: {
                            // Phase 8 confirm builds the offered type; cancel ends the action
                            // without building. Left and right change the type, and
                            // setRoadBuilding recomputes the offer after any other key.
                            if (Math.abs(keyCode) == leftSoftKey) {
                                inputEnabled = false;
                                confirmRoadBuilding();
                                phase = 0;
                                break;
                            }
                            if (Math.abs(keyCode) == rightSoftKey) {
                                phase = 0;
                                finishAction();
                                break;
                            }
                            switch (getGameAction(keyCode)) {
                                case 2:
                                    roadIndex = cycleIndex(roadIndex, -1, 3);
                                    break;
                                case 5:
                                    roadIndex = cycleIndex(roadIndex, 1, 3);
                                    break;
                                default:
                                    break;
                            }
                            setRoadBuilding(roadIndex);
                            break;
                        }
                        case 10: {
                            // Phase 10 saves into the slot under menuCursor on either the left key
                            // or fire.
                            if (Math.abs(keyCode) == leftSoftKey) {
                                saveGame();
                                phase = 0;
                                break;
                            }
                            if (Math.abs(keyCode) == rightSoftKey) {
                                phase = 0;
                                break;
                            }
                            switch (getGameAction(keyCode)) {
                                case 1:
                                    menuCursor = cycleIndex(menuCursor, -1, 3);
                                    break;
                                case 6:
                                    menuCursor = cycleIndex(menuCursor, 1, 3);
                                    break;
                                case 8:
                                    saveGame();
                                    phase = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Wait a frame before releasing handlingKey, so play handles at most about one
                    // key per frame.
                    try {
                        Thread.sleep(frameInterval);
                    } catch (Exception e1) {
                    }
                    break;
                }
                case 4: {
                    // About screen: direction keys, fire and either soft key return to the menu;
                    // other keys are ignored.
                    if (Math.abs(keyCode) != leftSoftKey && Math.abs(keyCode) != rightSoftKey) {
                        switch (getGameAction(keyCode)) {
                            case 1:
                            case 2:
                            case 5:
                            case 6:
                                changeState(2);
                                break keySwitch;
                            case 8:
                                break;
                            default:
                                break keySwitch;
                        }
                    }
                    changeState(2);
                    break;
                }
                default:
                    break;
            }
            handlingKey = false;
        } catch (Exception e1) {
        }
    }

    /**
     * Store keys. The left key buys on the stock row or removes from the hand on the hand row, the
     * right key leaves, up and down switch rows, left and right move the cursor, and 3 or 9 scroll
     * the description. Exceptions are dropped.
     */
    private void handleStoreKey(int keyCode) {
        try {
            if (Math.abs(keyCode) == leftSoftKey) {
                if (cardSide == 0) {
                    // A full hand shows 1/0; an empty stock does nothing.
                    if (cardPiles[1].size() >= activePlayer.handLimit) {
                        showMessage(1, 0);
                        return;
                    }
                    if (cardPiles[0].size() <= 0) {
                        return;
                    }
                    // Buying needs gold strictly above the price; equal gold shows 1/4.
                    if (activePlayer.gold > cardPrice) {
                        cardPiles[0].removeElementAt(cardCursor[0]);
                        if (cardPiles[0].size() == 0) {
                            softKeyLeft = -1;
                            softKeyMid = -1;
                            softKeyRight = 2;
                        }
                        activePlayer.addCard(cardId);
                        applyTransferAmount(cardPrice);
                        // After a removal the cursor steps back one, and the view scrolls back if
                        // it can, otherwise the frame moves left. This keeps cardCursor =
                        // cardScroll + cardOffset.
                        if (cardCursor[0] > 0) {
                            cardCursor[0]--;
                        }
                        if (cardScroll[0] > 0) {
                            cardScroll[0]--;
                        } else if (cardOffset[0] > 0) {
                            cardOffset[0]--;
                        }
                        setCardData(0, cardCursor[0]);
                        return;
                    }
                    showMessage(1, 4);
                    return;
                }
                // leftSoftKey on the hand side removes the selected card without payment.
                if (cardPiles[1].size() != 0) {
                    cardPiles[1].removeElementAt(cardCursor[1]);
                    if (cardCursor[1] > 0) {
                        cardCursor[1]--;
                    }
                    if (cardScroll[1] > 0) {
                        cardScroll[1]--;
                    } else if (cardOffset[1] > 0) {
                        cardOffset[1]--;
                    }
                    if (cardPiles[1].size() != 0) {
                        setCardData(1, cardCursor[1]);
                        return;
                    }
                    softKeyLeft = -1;
                    softKeyMid = -1;
                    softKeyRight = 2;
                }
                return;
            }
            if (Math.abs(keyCode) == rightSoftKey) {
                phase = 0;
                // Leaving the store turns the panel arrows back on and ends the action, so the
                // turn moves on to nextState 8.
                panels[0].showArrows = true;
                finishAction();
                return;
            }
            if (keyCode == 51) {
                panels[0].scrollUp();
            }
            if (keyCode == 57) {
                panels[0].scrollDown();
            }
            switch (getGameAction(keyCode)) {
                case 1:
                case 6:
                    // Each row keeps its own cursor; switching rows reloads the card text, and an
                    // empty row hides all keys but the right one.
                    cardSide++;
                    cardSide %= 2;
                    if (cardSide == 0) {
                        softKeyLeft = 3;
                    } else {
                        softKeyLeft = 4;
                    }
                    setCardData(cardSide, cardCursor[cardSide]);
                    if (cardPiles[cardSide].size() == 0) {
                        softKeyLeft = -1;
                        softKeyMid = -1;
                        softKeyRight = 2;
                    }
                    break;
                case 2:
                    if (cardPiles[cardSide].size() == 0) {
                        return;
                    }
                    if (cardCursor[cardSide] == 0) {
                        return;
                    }
                    // While the view is scrolled, the frame stays at column 2 and the row scrolls.
                    // Only columns above 2, or a row scrolled fully left, move the frame.
                    if (cardOffset[cardSide] > 2) {
                        cardOffset[cardSide]--;
                        cardCursor[cardSide]--;
                        break;
                    }
                    if (cardScroll[cardSide] <= 0) {
                        cardOffset[cardSide]--;
                        cardCursor[cardSide]--;
                        break;
                    }
                    cardScroll[cardSide]--;
                    cardCursor[cardSide]--;
                    break;
                case 5:
                    if (cardPiles[cardSide].size() == 0) {
                        return;
                    }
                    if (cardCursor[cardSide] == cardPiles[cardSide].size() - 1) {
                        return;
                    }
                    if (cardOffset[cardSide] < 2) {
                        cardOffset[cardSide]++;
                        cardCursor[cardSide]++;
                        break;
                    }
                    // Scrolling stops once the last five cards show: with 8 cards it stops at
                    // cardScroll 3, and the frame then walks to columns 3 and 4.
                    if (cardScroll[cardSide] >= cardPiles[cardSide].size() - 5) {
                        cardOffset[cardSide]++;
                        cardCursor[cardSide]++;
                        break;
                    }
                    cardScroll[cardSide]++;
                    cardCursor[cardSide]++;
                    break;
                default:
                    break;
            }
            setCardData(cardSide, cardCursor[cardSide]);
        } catch (Exception e1) {
        }
    }

    /**
     * Phase 6 keys scroll the map one tile step and clamp it to the map edges; fire snaps back to
     * the saved view and returns to phase 0. With showSpeedInfo on, the same keys change
     * frameInterval instead: up -5, left -50, right +50, down +5 ms.
     */
    private void handleMapKey(int keyCode) {
        switch (getGameAction(keyCode)) {
            case 1:
                if (showSpeedInfo) {
                    frameInterval -= 5L;
                    return;
                }
                board.screenY += board.tileDy;
                // The top edge of the map may not go below the top bar.
                if (board.screenY > topBarHeight) {
                    board.screenY = topBarHeight;
                    return;
                }
                break;
            case 2:
                if (showSpeedInfo) {
                    frameInterval -= 50L;
                    return;
                }
                board.screenX += board.tileDx;
                // The right limit depends on rows and the left limit below on cols, because the
                // map's x offset grows with both grid axes.
                if (board.screenX > (board.rows - 1) * board.tileDx) {
                    board.screenX = (board.rows - 1) * board.tileDx;
                    return;
                }
                break;
            case 5:
                if (showSpeedInfo) {
                    frameInterval += 50L;
                    return;
                }
                board.screenX -= board.tileDx;
                if (board.screenX + (board.cols + 1) * board.tileDx < getWidth()) {
                    board.screenX = getWidth() - (board.cols + 1) * board.tileDx;
                    return;
                }
                break;
            case 6:
                if (showSpeedInfo) {
                    frameInterval += 5L;
                    return;
                }
                board.screenY -= board.tileDy;
                // The bottom edge of the map may not rise above the bottom bar.
                if (board.screenY < bottomBarY - board.mapHeight) {
                    board.screenY = bottomBarY - board.mapHeight;
                    return;
                }
                break;
            case 8:
                barChoice = 0;
                phase = 0;
                board.screenX = board.lastScreenX;
                board.screenY = board.lastScreenY;
                break;
            default:
                break;
        }
    }

    /**
     * Applies a player-target card when the left key confirms the row under menuCursor, then lets
     * up and down wrap the cursor over the three rows. The AI calls this directly with leftSoftKey
     * after applyCard has set menuCursor.
     */
    private void handleSelectPlayerKey(int keyCode) {
        if (Math.abs(keyCode) == leftSoftKey) {
            inputEnabled = false;
            selectedPlayer = menuCursor;
            phase = 0;
            // A target whose phase is 2 or more is refused with message 0/4, and the card stays
            // spent.
            if (players[selectedPlayer].phase >= 2) {
                showMessage(0, 4);
                return;
            }
            switch (cardId) {
                case 15:
                    if (players[selectedPlayer].hand.size() > 0) {
                        Vector hand = players[selectedPlayer].hand;
                        // Card 15 takes a random card from the target's hand. The human gets
                        // message 6/9 naming it; an AI goes straight to the roll.
                        int pick = randomInRange(0, hand.size() - 1);
                        cardId = ((Integer) hand.elementAt(pick)).intValue();
                        hand.removeElementAt(pick);
                        activePlayer.addCard(cardId);
                        if (currentPlayer == state.sel[1]) {
                            showMessage(6, 9);
                            break;
                        }
                        actionCounter++;
                        break;
                    }
                    if (currentPlayer == state.sel[1]) {
                        showMessage(6, 23);
                        break;
                    }
                    actionCounter++;
                    break;
                case 20:
                    players[selectedPlayer].setStatus(3, 10, 3);
                    showMessage(6, 14);
                    break;
                case 21:
                    showMessage(6, 15);
                    break;
                case 24:
                    showMessage(6, 18);
                    break;
                case 25:
                    // Card 25 aimed at oneself ends the walk where it is and resolves the current
                    // tile.
                    if (menuCursor == currentPlayer) {
                        board.stepsLeft = 0;
                        board.isReady = true;
                        activePlayer.nextState = 7;
                        break;
                    }
                    players[selectedPlayer].setStatus(1, 3, 1);
                    showMessage(6, 19);
                    break;
                default:
                    break;
            }
        }
        switch (getGameAction(keyCode)) {
            case 1:
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = 2;
                    return;
                }
                break;
            case 6:
                menuCursor++;
                if (menuCursor >= 3) {
                    menuCursor = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies a map-target card at cursorMapX/cursorMapY on the left key, cancels on the right
     * key, and moves the cursor with the arrows. A refused target shows a message and keeps phase
     * 1.
     */
    private void handleSelectMapKey(int keyCode) {
        if (Math.abs(keyCode) == leftSoftKey) {
            switch (cardId) {
                case 14:
                    System.out.println("------------keyPressedSelectMap:" + cursorMapX + " " + cursorMapY);
                    // Card 14 places the 91 blocker only on an empty cell whose layer 0 kind is 20
                    // or lower.
                    if (board.tileLayers[1][cursorMapX][cursorMapY] == 0 && board.tileLayers[0][cursorMapX][cursorMapY] <= 20) {
                        board.tileLayers[1][cursorMapX][cursorMapY] = 91;
                        mapSelectMode = false;
                        phase = 0;
                        actionCounter++;
                        inputEnabled = false;
                        return;
                    }
                    showMessage(6, 24);
                    return;
                case 17: {
                    BuildInfo info;
                    // Card 17 raises one of one's own buildings that has 1 or 2 floors.
                    if ((info = board.getBuildData(cursorMapX, cursorMapY)).buKind == currentPlayer && info.buFloor >= 1
                            && info.buFloor < 3) {
                        board.adjustBuilding(cursorMapX, cursorMapY, 1, 1);
                        mapSelectMode = false;
                        phase = 0;
                        actionCounter++;
                        inputEnabled = false;
                        return;
                    }
                    showMessage(6, 26);
                    return;
                }
                case 18: {
                    BuildInfo info;
                    // Card 18 lowers any building with at least one floor, whoever owns it.
                    if ((info = board.getBuildData(cursorMapX, cursorMapY)).buFloor >= 1) {
                        board.adjustBuilding(cursorMapX, cursorMapY, -1, 1);
                        mapSelectMode = false;
                        phase = 0;
                        actionCounter++;
                        inputEnabled = false;
                        return;
                    }
                    showMessage(6, 24);
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // rightSoftKey cancels the selection and starts the dice; the card stays spent.
        if (Math.abs(keyCode) == rightSoftKey) {
            mapSelectMode = false;
            phase = 0;
            actionCounter++;
        }
        // Up and down change cursorMapX, and left and right change cursorMapY, each only onto a
        // cell that isBlocked does not reject.
        switch (getGameAction(keyCode)) {
            case 1:
                if (!board.isBlocked(cursorMapX - 1, cursorMapY)) {
                    cursorMapX--;
                    return;
                }
                break;
            case 2:
                if (!board.isBlocked(cursorMapX, cursorMapY - 1)) {
                    cursorMapY--;
                    return;
                }
                break;
            case 5:
                if (!board.isBlocked(cursorMapX, cursorMapY + 1)) {
                    cursorMapY++;
                }
                break;
            case 6:
                if (!board.isBlocked(cursorMapX + 1, cursorMapY)) {
                    cursorMapX++;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Phase 7 keys. The left key builds the shown home if energy allows, the right key cancels
     * back to nextState 1, left and right cycle homes, and up and down scroll the text. Every
     * other key refreshes the detail through showHomeDetail. The AI path reaches the build through
     * message 0/10.
     */
    private void handleHomeBuildKey(int keyCode) {
        System.out.println("keyPressedHomeBuild");
        if (Math.abs(keyCode) == leftSoftKey) {
            try {
                if (activePlayer.energy >= homeBuildCost) {
                    inputEnabled = false;
                    // The cell is the player's building offset plus the homeOffsets entry for this
                    // id and style: entry 3 gives x and entry 2 gives y.
                    buildX = board.buildingOffset[currentPlayer][0]
                            + homeOffsets[homeBuildingId - 121][activePlayer.homeStyle][3];
                    buildY = board.buildingOffset[currentPlayer][1]
                            + homeOffsets[homeBuildingId - 121][activePlayer.homeStyle][2];
                    // Layer 1 gets the home id and layer 3 the style, both of which saveGame
                    // keeps.
                    board.tileLayers[1][buildX][buildY] = (byte) homeBuildingId;
                    board.tileLayers[3][buildX][buildY] = (byte) activePlayer.homeStyle;
                    activePlayer.energy -= homeBuildCost;
                    int slot = 1;
                    // Searches layout rows 1 to 10 for this id; row n turns on effectFlags[n - 1].
                    // Row 3 raises the hand limit to 20, and row 9 makes each other player
                    // spend(2).
                    while (slot < 11) {
                        if (buildLayouts[activePlayer.homeStyle][slot][0] != homeBuildingId) {
                            slot++;
                            continue;
                        }
                        activePlayer.effectFlags[slot - 1] = true;
                        if (slot == 3) {
                            activePlayer.handLimit = 20;
                        }
                        if (slot == 9) {
                            for (int i3 = 0; i3 < 3; i3++) {
                                if (players[i3].playerIndex != currentPlayer) {
                                    players[i3].spend(2);
                                }
                            }
                        }
                        break;
                    }
                    // homeCardIndex must still point at the home shown, because the entry is
                    // removed by position.
                    activePlayer.homeOptions.removeElementAt(homeCardIndex);
                    barChoice = 0;
                    phase = 0;
                    board.setViewOffset(buildX, buildY, 2000, 2);
                    return;
                }
                showMessage(2, 3);
                return;
            } catch (Exception e1) {
                System.out.println("keyPressedHomeBuild err:" + e1.toString());
                return;
            }
        }
        if (Math.abs(keyCode) == rightSoftKey) {
            activePlayer.nextState = 1;
            phase = 0;
            return;
        }
        switch (getGameAction(keyCode)) {
            case 1:
                panels[0].scrollUp();
                break;
            case 2:
                homeCardIndex = cycleIndex(homeCardIndex, -1, activePlayer.homeOptions.size());
                break;
            case 5:
                homeCardIndex = cycleIndex(homeCardIndex, 1, activePlayer.homeOptions.size());
                break;
            case 6:
                panels[0].scrollDown();
                break;
            default:
                break;
        }
        showHomeDetail(homeCardIndex);
    }

    /**
     * Phase 3 keys. The left key discards, the right key closes, left and right move through the
     * hand, up and down scroll, and fire plays the focused card. With an empty hand any key closes
     * the list.
     */
    private void handleCardListKey(int keyCode) {
        if (activePlayer.hand.size() == 0) {
            phase = 0;
            menuCursor = 0;
            return;
        }
        // leftSoftKey discards the selected card. After the last one, cardCursor is -1 and only the
        // middle key remains.
        if (Math.abs(keyCode) == leftSoftKey) {
            menuCursor = 0;
            if (cardPiles[1].size() != 0) {
                cardPiles[1].removeElementAt(cardCursor[1]);
                if (cardCursor[1] > 0) {
                    cardCursor[1]--;
                }
                if (cardScroll[1] > 0) {
                    cardScroll[1]--;
                } else if (cardOffset[1] > 0) {
                    cardOffset[1]--;
                }
                if (cardPiles[1].size() != 0) {
                    setCardData(1, cardCursor[1]);
                    return;
                }
                cardCursor[1] = -1;
                softKeyRight = -1;
                softKeyLeft = -1;
                softKeyMid = 2;
            }
            return;
        }
        if (Math.abs(keyCode) == rightSoftKey) {
            phase = 0;
            menuCursor = 0;
            return;
        }
        try {
            switch (getGameAction(keyCode)) {
                case 1:
                    panels[0].scrollUp();
                    return;
                case 2:
                    if (cardCursor[1] == 0) {
                        break;
                    }
                    if (cardOffset[1] > 2) {
                        cardOffset[1]--;
                        cardCursor[1]--;
                    } else if (cardScroll[1] <= 0) {
                        cardOffset[1]--;
                        cardCursor[1]--;
                    } else {
                        cardScroll[1]--;
                        cardCursor[1]--;
                    }
                    setCardData(1, cardCursor[1]);
                    return;
                case 5:
                    if (cardCursor[1] == cardPiles[1].size() - 1) {
                        return;
                    }
                    if (cardOffset[1] < 2) {
                        cardOffset[1]++;
                        cardCursor[1]++;
                    } else if (cardScroll[1] >= cardPiles[1].size() - 5) {
                        cardOffset[1]++;
                        cardCursor[1]++;
                    } else {
                        cardScroll[1]++;
                        cardCursor[1]++;
                    }
                    setCardData(1, cardCursor[1]);
                    return;
                case 6:
                    panels[0].scrollDown();
                    return;
                case 8:
                    // Card 28 cannot be played from the hand; message 6/25 only turns input back
                    // on.
                    if (cardId == 28) {
                        showMessage(6, 25);
                        return;
                    }
                    // The view snaps back to the saved position before the card's effect moves or
                    // scrolls anything.
                    board.screenX = board.lastScreenX;
                    board.screenY = board.lastScreenY;
                    applyCard();
                    return;
                default:
                    return;
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Menu keys by page. The main row wraps over menuOrder and runs the item on fire, the
     * character and style pages change state.sel, the load page picks a slot, and the text page
     * scrolls. Exceptions are dropped.
     */
    private void handleMenuKey(int keyCode) {
        try {
            switch (menuPage) {
                case 0:
                    switch (getGameAction(keyCode)) {
                        case 2:
                            menuCursor = cycleIndex(menuCursor, -1, menuItemCounts[menuPage]);
                            menuChoice = menuOrder[menuCursor];
                            return;
                        case 5:
                            menuCursor = cycleIndex(menuCursor, 1, menuItemCounts[menuPage]);
                            menuChoice = menuOrder[menuCursor];
                            return;
                        case 8:
                            menuChoice = menuOrder[menuCursor];
                            switch (menuChoice) {
                                case 0:
                                    stopMusic();
                                    panels[0].setTextBounds(menuTexts[2 + state.sel[1]], charPanelX, charNameY, charPanelW,
                                            charTextHeight, normalFont);
                                    menuPage = 1;
                                    menuCursor = 0;
                                    return;
                                case 1:
                                    stopMusic();
                                    menuPage = 2;
                                    menuCursor = 0;
                                    return;
                                case 2:
                                    // Cycling by -1 over 2 flips the sound option between 0 and 1;
                                    // music stops at 0 and the menu track starts at 1.
                                    state.sel[0] = cycleIndex(state.sel[0], -1, 2);
                                    state.setOption(0, state.sel[0]);
                                    if (state.sel[0] == 0) {
                                        stopMusic();
                                        return;
                                    }
                                    playMusic(5, -1);
                                    return;
                                case 3:
                                    menuPage = 3;
                                    messageBox.setTextBounds(menuTexts[1], panelX, panelY, panelW, panelH, normalFont);
                                    return;
                                case 4:
                                    // Exit closes the save state before destroyApp.
                                    state.close();
                                    game.destroyApp(true);
                                    return;
                                case 5:
                                    changeState(4);
                                    return;
                                case 6:
                                    stopMusic();
                                    // Resume replays the style track and returns to play without
                                    // resetting anything.
                                    playMusic(1 + players[state.sel[1]].homeStyle, -1);
                                    changeState(3);
                                    return;
                                default:
                                    return;
                            }
                        default:
                            return;
                    }
                case 1:
                case 4: {
                    // leftSoftKey goes from the character page to the style choice. From there it
                    // starts level 1 and adds resume to the menu.
                    if (Math.abs(keyCode) == leftSoftKey) {
                        if (menuPage == 1) {
                            // The chosen character is stored before the style page opens, using
                            // that page's text block from index 5.
                            state.setOption(1, state.sel[1]);
                            menuCursor = 0;
                            panels[0].setTextBounds(menuTexts[5 + state.sel[2]], stylePanelX, styleTextY, stylePanelW,
                                    styleTextHeight, normalFont);
                            char3Frame = 0;
                            menuPage = 4;
                            return;
                        }
                        char3Frame = 0;
                        state.setOption(2, state.sel[2]);
                        players[state.sel[1]].homeStyle = state.sel[2];
                        // Starting a game puts resume first in the menu and always begins at level
                        // 1.
                        menuOrder = new int[]{6, 0, 1, 2, 3, 5, 4};
                        menuItemCounts[0] = menuOrder.length;
                        level = 1;
                        startNewGame();
                        changeState(3);
                        return;
                    }
                    // Page 1 edits sel[1] with texts from index 2, and page 4 edits sel[2] with
                    // texts from index 5.
                    int selIndex = menuPage == 1 ? 1 : 2;
                    int textBase = menuPage == 1 ? 2 : 5;
                    switch (getGameAction(keyCode)) {
                        case 1:
                            panels[0].scrollUp();
                            return;
                        case 2:
                            state.sel[selIndex] = cycleIndex(state.sel[selIndex], -1, menuItemCounts[menuPage]);
                            panels[0].setText(menuTexts[textBase + state.sel[selIndex]]);
                            // Switching to char3 restarts its animation at frame 5.
                            if (state.sel[1] == 2) {
                                char3Frame = 0;
                                return;
                            }
                            return;
                        case 5:
                            state.sel[selIndex] = cycleIndex(state.sel[selIndex], 1, menuItemCounts[menuPage]);
                            panels[0].setText(menuTexts[textBase + state.sel[selIndex]]);
                            if (state.sel[1] == 2) {
                                char3Frame = 0;
                            }
                            return;
                        case 6:
                            panels[0].scrollDown();
                            return;
                        default:
                            return;
                    }
                }
                case 2: {
                    if (Math.abs(keyCode) == leftSoftKey) {
                        // Loading an empty slot shows menuTexts[0] through category -1; a used
                        // slot loads and switches to play.
                        if (!state.isSlotUsed(menuCursor)) {
                            showMessage(-1, 0);
                            return;
                        }
                        loadGame();
                        return;
                    }
                    if (Math.abs(keyCode) == rightSoftKey) {
                        menuCursor = 0;
                        menuChoice = menuOrder[0];
                        menuPage = 0;
                        break;
                    }
                    switch (getGameAction(keyCode)) {
                        case 1:
                            menuCursor = cycleIndex(menuCursor, -1, menuItemCounts[menuPage]);
                            return;
                        case 6:
                            menuCursor = cycleIndex(menuCursor, 1, menuItemCounts[menuPage]);
                            return;
                        default:
                            return;
                    }
                }
                case 3:
                    switch (getGameAction(keyCode)) {
                        case 1:
                            messageBox.scrollUp();
                            return;
                        case 6:
                            messageBox.scrollDown();
                            return;
                        case 8:
                            menuCursor = 0;
                            menuChoice = menuOrder[0];
                            menuPage = 0;
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Adding count before the modulo keeps a step of -1 from going negative: (0 + 4 - 1) % 4 = 3.
     * Steps down to -count wrap correctly.
     */
    private static int cycleIndex(int value, int step, int count) {
        return (value + (count + step)) % count;
    }

    /**
     * Writes the game into the slot under menuCursor: header ints, turn order, the three home
     * blocks, view and walk cells, tile layers 0, 1 and 3 per cell, NPC positions, then one block
     * per player. loadGame reads in exactly this order, so a change must be made in both. Input is
     * off while it runs and back on afterwards, even on failure.
     */
    private void saveGame() {
        System.out.println("Save==========================================:" + menuCursor);
        inputEnabled = false;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            // The five header ints take 20 bytes, the size loadGame checks for a usable slot.
            out.writeInt(level);
            out.writeInt(roundNumber);
            out.writeInt(state.sel[1]);
            out.writeInt(currentPlayer);
            out.writeInt(turnIndex);
            for (int i1 = 0; i1 < turnOrder.length; i1++) {
                out.writeInt(turnOrder[i1]);
            }
            for (int i1 = 0; i1 < 3; i1++) {
                out.writeInt(board.buildingOffset[i1][0]);
                out.writeInt(board.buildingOffset[i1][1]);
                out.writeInt(board.buildingPos[i1][0]);
                out.writeInt(board.buildingPos[i1][1]);
            }
            out.writeInt(board.screenX);
            out.writeInt(board.screenY);
            out.writeInt(board.lastScreenX);
            out.writeInt(board.lastScreenY);
            out.writeInt(board.cellX);
            out.writeInt(board.cellY);
            out.writeInt(board.targetX);
            out.writeInt(board.targetY);
            // Three bytes per cell, row by row; layer 2 is not written.
            for (int i1 = 0; i1 < board.rows; i1++) {
                for (int i2 = 0; i2 < board.cols; i2++) {
                    out.writeByte(board.tileLayers[0][i1][i2]);
                    out.writeByte(board.tileLayers[1][i1][i2]);
                    out.writeByte(board.tileLayers[3][i1][i2]);
                }
            }
            for (int i1 = 0; i1 < board.lastPos.length; i1++) {
                out.writeInt(board.lastPos[i1][0]);
                out.writeInt(board.lastPos[i1][1]);
            }
            for (int i1 = 0; i1 < players.length; i1++) {
                out.writeInt(players[i1].phase);
                out.writeInt(players[i1].nextState);
                // The sizes of cardSlots, cardCharges and effectFlags are not written, so loadGame
                // must find arrays of the same length.
                for (int i2 = 0; i2 < players[i1].cardSlots.length; i2++) {
                    out.writeInt(players[i1].cardSlots[i2]);
                }
                for (int i2 = 0; i2 < players[i1].cardCharges.length; i2++) {
                    out.writeInt(players[i1].cardCharges[i2]);
                }
                out.writeBoolean(players[i1].hospitalCardUsed);
                out.writeInt(board.charPos[i1][0]);
                out.writeInt(board.charPos[i1][1]);
                out.writeInt(players[i1].homeStyle);
                // Variable lists are written as a count followed by the entries.
                out.writeInt(players[i1].homeOptions.size());
                for (int i2 = 0; i2 < players[i1].homeOptions.size(); i2++) {
                    int[] home = (int[]) players[i1].homeOptions.elementAt(i2);
                    out.writeInt(home[0]);
                    out.writeInt(home[1]);
                }
                for (int i2 = 0; i2 < players[i1].effectFlags.length; i2++) {
                    out.writeBoolean(players[i1].effectFlags[i2]);
                }
                out.writeInt(players[i1].ownedPlots.size());
                for (int i2 = 0; i2 < players[i1].ownedPlots.size(); i2++) {
                    int[] cell = (int[]) players[i1].ownedPlots.elementAt(i2);
                    out.writeInt(cell[0]);
                    out.writeInt(cell[1]);
                }
                for (int i2 = 0; i2 < 3; i2++) {
                    out.writeInt(players[i1].buildingCounts[i2]);
                }
                out.writeInt(players[i1].handLimit);
                out.writeInt(players[i1].hand.size());
                for (int i2 = 0; i2 < players[i1].hand.size(); i2++) {
                    out.writeInt(((Integer) players[i1].hand.elementAt(i2)).intValue());
                }
                out.writeInt(players[i1].gold);
                out.writeInt(players[i1].energy);
            }
            byte[] data = stream.toByteArray();
            state.saveData(menuCursor, data);
            stream.close();
            out.close();
        } catch (Exception e1) {
            System.out.println("Save err:" + e1.toString());
        }
        inputEnabled = true;
    }

    /**
     * Reads a slot written by saveGame and enters play. New PlayerAi objects are made first, so
     * nothing from the previous game is kept. Data shorter than 20 bytes leaves everything but
     * those new objects as it was. Errors are printed.
     */
    private synchronized void loadGame() {
        try {
            for (int i1 = 0; i1 < players.length; i1++) {
                players[i1] = new PlayerAi(this, i1);
            }
            byte[] data;
            if ((data = state.loadData(menuCursor)).length >= 20) {
                menuOrder = new int[]{6, 0, 1, 2, 3, 5, 4};
                menuItemCounts[0] = menuOrder.length;
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(stream);
                level = in.readInt();
                // setLevel runs before the tile bytes are read, so the saved tiles are the ones
                // kept.
                board.setLevel(level);
                roundNumber = in.readInt();
                // The saved character replaces state.sel[1], so later checks of who is human
                // follow the save.
                state.sel[1] = in.readInt();
                currentPlayer = in.readInt();
                turnIndex = in.readInt();
                for (int i1 = 0; i1 < turnOrder.length; i1++) {
                    turnOrder[i1] = in.readInt();
                }
                for (int i1 = 0; i1 < 3; i1++) {
                    board.buildingOffset[i1][0] = in.readInt();
                    board.buildingOffset[i1][1] = in.readInt();
                    board.buildingPos[i1][0] = in.readInt();
                    board.buildingPos[i1][1] = in.readInt();
                }
                board.screenX = in.readInt();
                board.screenY = in.readInt();
                board.lastScreenX = in.readInt();
                board.lastScreenY = in.readInt();
                board.cellX = in.readInt();
                board.cellY = in.readInt();
                board.targetX = in.readInt();
                board.targetY = in.readInt();
                for (int i1 = 0; i1 < board.rows; i1++) {
                    for (int i2 = 0; i2 < board.cols; i2++) {
                        board.tileLayers[0][i1][i2] = in.readByte();
                        board.tileLayers[1][i1][i2] = in.readByte();
                        board.tileLayers[3][i1][i2] = in.readByte();
                    }
                }
                for (int i1 = 0; i1 < board.lastPos.length; i1++) {
                    board.lastPos[i1][0] = in.readInt();
                    board.lastPos[i1][1] = in.readInt();
                }
                // eliminatedChar is cleared and then set again from any phase 4 player below.
                board.eliminatedChar = 0;
                for (int i1 = 0; i1 < players.length; i1++) {
                    players[i1].phase = in.readInt();
                    players[i1].nextState = in.readInt();
                    // An eliminated player (phase 4) sets eliminatedChar to its index + 1, as
                    // bankruptcy does during play.
                    if (players[i1].phase == 4) {
                        board.eliminatedChar = i1 + 1;
                    }
                    for (int i2 = 0; i2 < players[i1].cardSlots.length; i2++) {
                        players[i1].cardSlots[i2] = in.readInt();
                    }
                    for (int i2 = 0; i2 < players[i1].cardCharges.length; i2++) {
                        players[i1].cardCharges[i2] = in.readInt();
                    }
                    // Only the human's active card list is rebuilt after its slots are read.
                    if (i1 == state.sel[1]) {
                        players[i1].rebuildActiveList();
                    }
                    players[i1].hospitalCardUsed = in.readBoolean();
                    board.charPos[i1][0] = in.readInt();
                    board.charPos[i1][1] = in.readInt();
                    players[i1].homeStyle = in.readInt();
                    // The human's style track starts as soon as its style is read.
                    if (i1 == state.sel[1]) {
                        playMusic(1 + players[i1].homeStyle, -1);
                    }
                    players[i1].homeOptions = new Vector();
                    int homeCount = in.readInt();
                    for (int i2 = 0; i2 < homeCount; i2++) {
                        int homeId = in.readInt();
                        int homeCost = in.readInt();
                        int[] home = {homeId, homeCost};
                        players[i1].homeOptions.addElement(home);
                    }
                    // Exactly 10 flags are read, matching the effectFlags length that startNewGame
                    // uses.
                    players[i1].effectFlags = new boolean[10];
                    for (int i2 = 0; i2 < 10; i2++) {
                        players[i1].effectFlags[i2] = in.readBoolean();
                    }
                    int cellCount = in.readInt();
                    for (int i2 = 0; i2 < cellCount; i2++) {
                        int[] cell = {in.readInt(), in.readInt()};
                        players[i1].ownedPlots.addElement(cell);
                    }
                    for (int i2 = 0; i2 < 3; i2++) {
                        players[i1].buildingCounts[i2] = in.readInt();
                    }
                    players[i1].handLimit = in.readInt();
                    int cardCount = in.readInt();
                    for (int i2 = 0; i2 < cardCount; i2++) {
                        int card = in.readInt();
                        players[i1].hand.addElement(new Integer(card));
                    }
                    players[i1].gold = in.readInt();
                    players[i1].energy = in.readInt();
                }
                inputEnabled = true;
                isPlayerTurn = true;
                // NPC timers are not in the save and restart at random values from 2 to 6.
                int npcCount = board.npcTypes[level - 1].length;
                board.timers = new int[npcCount];
                for (int i1 = 0; i1 < npcCount; i1++) {
                    board.timers[i1] = randomInRange(2, 6);
                }
                activePlayer = players[currentPlayer];
                // As in nextTurn: the human rolls one die only when chosen with effectFlags[7].
                dieCount = currentPlayer == state.sel[1] && activePlayer.effectFlags[7] && dieToggle == 0 ? 1 : 2;
                cooldown = 0;
                changeState(3);
            }
        } catch (Exception e1) {
            System.out.println("Load err:" + e1.toString());
        }
    }

    /**
     * Resets the board for the current level and starts the first turn: turn order, token
     * positions, every player's stats and hand, styles, home layouts and tile colours. It ends
     * with nextTurn and a frameCount reset. Errors are printed.
     */
    private void startNewGame() {
        try {
            emotion = 0;
            roundNumber = 0;
            cooldown = 0;
            startupDone = false;
            board.setLevel(level);
            board.eliminatedChar = 0;
            turnOrder = new int[]{0, 1, 2};
            // Two swaps with a random position, each moving a random player to the front.
            for (int i3 = 0; i3 < 2; i3++) {
                int pick = randomInRange(0, 2);
                int tmp = turnOrder[0];
                turnOrder[0] = turnOrder[pick];
                turnOrder[pick] = tmp;
            }
            for (int i3 = 0; i3 < 3; i3++) {
                // Every token starts on its owner's home cell, and the view centers on the first
                // player in turn order.
                board.charPos[i3][0] = board.buildingPos[i3][0];
                board.charPos[i3][1] = board.buildingPos[i3][1];
            }
            board.setPosition(board.charPos[turnOrder[0]][0], board.charPos[turnOrder[0]][1]);
            for (int i3 = 0; i3 < players.length; i3++) {
                PlayerAi player = players[i3];
                player.homeOptions = new Vector();
                player.ownedPlots = new Vector();
                player.resetBoard();
                player.effectFlags = new boolean[10];
                player.hand = new Vector();
                player.handLimit = 12;
                // Starting gold comes from the player's priceTiers row for the level; energy
                // starts at 4 and the hand limit at 12.
                player.gold = player.priceTiers[player.game.level - 1][0];
                player.energy = 4;
                player.phase = 0;
                player.nextState = 0;
                player.buildingCounts = new int[3];
                player.passCount = 0;
                player.level = 0;
                player.rank = 0;
                player.hospitalCardUsed = false;
                if (player.playerIndex == player.game.state.sel[1]) {
                    // The human player starts with three random cards, never card 19.
                    Random cardRandom = new Random();
                    try {
                        for (int i4 = 0; i4 < 3; i4++) {
                            int card;
                            // Math.abs(nextInt()) % 28 + 1 gives 1 to 28; the short sleeps keep
                            // the draws apart.
                            for (card = Math.abs(cardRandom.nextInt()) % 28 + 1; card == 19;
                                    card = Math.abs(cardRandom.nextInt()) % 28 + 1) {
                                Thread.sleep(1L);
                            }
                            player.hand.addElement(new Integer(card));
                            Thread.sleep(1L);
                        }
                    } catch (Exception e1) {
                    }
                }
            }
            // AI players get a random style from 0 to 3. The human's style was chosen in the menu,
            // and its track is played.
            for (int i3 = 0; i3 < players.length; i3++) {
                if (players[i3].playerIndex != state.sel[1]) {
                    players[i3].homeStyle = randomInRange(0, 3);
                } else {
                    playMusic(1 + players[i3].homeStyle, -1);
                }
            }
            for (int i3 = 0; i3 < players.length; i3++) {
                // Row 0 of a style layout holds the home origin tile id. Rows 1 to 10 are the
                // buildable homes as {id, cost}, added to homeOptions by reference.
                board.tileLayers[1][board.buildingOffset[i3][0]][board.buildingOffset[i3][1]] =
                        (byte) buildLayouts[players[i3].homeStyle][0][0];
                for (int i4 = 1; i4 <= 10; i4++) {
                    players[i3].homeOptions.addElement(buildLayouts[players[i3].homeStyle][i4]);
                }
                for (int i4 = 0; i4 < 4; i4++) {
                    for (int i5 = 0; i5 < 5; i5++) {
                        // Layer 0 of each player's 4 by 5 home block gets the player index added,
                        // so player 2's tiles read two ids higher.
                        board.tileLayers[0][board.buildingOffset[i3][0] + i4][board.buildingOffset[i3][1] + i5] += i3;
                    }
                }
            }
            // turnIndex -1 makes nextTurn start at index 0 and count round 1, which places the
            // NPCs.
            turnIndex = -1;
            nextTurn();
            frameCount = 0;
        } catch (Exception e1) {
            System.out.println("initLevel err:" + e1.toString());
        }
    }

    /**
     * Switches the screen state. It frees the old state's images, loads the new ones, resets
     * frameCount, and does the setup of the new state: music, strings, and the layout on the first
     * visit. Play images are neither loaded nor freed here. A call for the current state does
     * nothing.
     */
    private void changeState(int newState) {
        if (screenState == newState) {
            return;
        }
        keyHeld = false;
        try {
            needsRedraw = false;
            // Pausing two frames with needsRedraw off gives the loop time to stop painting the old
            // state before its images are freed.
            Thread.sleep(frameInterval << 1);
            if (screenState != 3) {
                unloadImages(stateImages[screenState]);
            }
            if (newState != 3) {
                loadImages(stateImages[newState]);
            }
            frameCount = 0;
            switch (newState) {
                case 1:
                    playSplashMusic(0);
                    break;
                case 2:
                    stopMusic();
                    playMusic(5, -1);
                    menuTexts = loadStrings("//MENU");
                    // Menu layout and the three PlayerAi objects are made once, on the first menu
                    // entry, while bottomBarY is still 0.
                    if (bottomBarY == 0) {
                        topBarHeight = getImageHeight("bar1");
                        bottomBarY = getHeight() - bottomBarHeight;
                        boardHeight = bottomBarY - topBarHeight;
                        buttonY = getHeight() - getImageHeight("btn1");
                        viewTop = topBarHeight;
                        viewBottom = bottomBarY;
                        viewLeft = 0;
                        viewRight = getWidth();
                        rowHeight = (getFrameWidth("board") << 1) + getFrameWidth("board") / 2;
                        rowWidth = getImageWidth("wordm") + 2 * getImageWidth("arrow1") + 40;
                        rowX = (getWidth() - rowWidth) / 2;
                        rowY = getHeight() - 20 - rowHeight;
                        panelW = rowWidth + 60;
                        // panelH is three rows of rowHeight, two 2 px gaps and 40 px margin.
                        panelH = menuItemCounts[1] * rowHeight + (menuItemCounts[1] - 1 << 1) + 40;
                        panelX = rowX - 30;
                        panelY = (getHeight() - panelH) / 2;
                        charCellW = getFrameWidth("char1") + 30;
                        charCellH = getFrameHeight("char1") + 30;
                        // Character and style pages hold three lines of description text.
                        charTextHeight = panels[0].getNeededHeight(normalFont, 3);
                        charPanelW = 28 + charCellW * menuItemCounts[1] + 15 * (menuItemCounts[1] - 1);
                        charPanelH = 28 + charCellH + 27 + charTextHeight;
                        charPanelX = (getWidth() - charPanelW) / 2;
                        charPanelY = (buttonY - charPanelH) / 2;
                        charNameY = charPanelY + 14 + charCellH + 27;
                        styleTextHeight = panels[0].getNeededHeight(normalFont, 3);
                        stylePanelW = 68 + getFrameWidth("s_building");
                        stylePanelH = 68 + getFrameHeight("s_building") + styleTextHeight;
                        stylePanelX = (getWidth() - stylePanelW) / 2;
                        stylePanelY = (buttonY - stylePanelH) / 2;
                        styleTextY = stylePanelY + 14 + 40 + getFrameHeight("s_building");
                        tileWidth = getImageWidth("map_1");
                        tileHeight = getImageHeight("map_1");
                        for (int i1 = 0; i1 < players.length; i1++) {
                            players[i1] = new PlayerAi(this, i1);
                        }
                        // The map's step sizes are half a tile in each direction; tileDx and
                        // tileDy drive the walk scroll in run.
                        board.tileWidth = tileWidth;
                        board.tileHeight = tileHeight;
                        board.tileDx = board.tileWidth / 2;
                        board.tileDy = board.tileHeight / 2;
                        board.originX = (getWidth() - board.tileWidth) / 2;
                        board.originY = (getHeight() - board.tileHeight) / 2;
                    }
                    inputEnabled = true;
                    break;
                case 3:
                    // Play loads its own string tables each time it is entered, replacing the menu
                    // texts.
                    menuTexts = loadStrings("//PLAY");
                    cardTexts = loadStrings("//GAME_CARD");
                    homeTexts = loadStrings("//HOME");
                    roadTexts = loadStrings("//ROAD_BUILDING");
                    charStateTexts = loadStrings("//CHAR_STATE");
                    charNames = loadStrings("//CHAR_NAME");
                    viewBottom = buttonY;
                    viewTop = topBarHeight;
                    // Play layout is computed once, while cardWidth is still 0.
                    if (cardWidth == 0) {
                        bar3Y = getHeight() - bottomBarHeight - getImageHeight("bar3");
                        bar4Y = getHeight() - bottomBarHeight - getImageHeight("bar4");
                        dieRowY = bar4Y - getImageHeight("die2");
                        cardWidth = getImageWidth("card_1");
                        cardHeight = getImageHeight("card_1");
                        lineGap = fontHeight;
                        cardTextH = panels[0].getNeededHeight(normalFont, 3);
                        cardPanelW = 28 + (cardWidth * 5 + 4);
                        cardPanelH = 28 + (24 + getFrameHeight("no1") + cardHeight + lineGap + cardTextH);
                        cardPanelX = (getWidth() - cardPanelW) / 2;
                        cardPanelY = (getHeight() - cardPanelH) / 2;
                        cardTextY = cardPanelY + 14 + (18 + getFrameHeight("no1") + cardHeight);
                        storePanelW = 28 + getImageWidth("board2");
                        storePanelH = 28 + (6 + 2 * getFrameHeight("no1") + 2 * getImageHeight("board2") + lineGap + cardTextH);
                        storePanelX = (getWidth() - storePanelW) / 2;
                        storePanelY = (buttonY - storePanelH) / 2;
                        storeTextY = storePanelY + 14 + 6 + 2 * getImageHeight("board2") + getFrameHeight("no1");
                        statusPanelX = (getWidth() - getImageWidth("board4")) / 2;
                        statusPanelY = (buttonY - 3 * getImageHeight("board4")) / 2;
                        buildLineGap = fontHeight;
                        buildTextHeight = panels[0].getNeededHeight(normalFont, 3);
                        buildPanelW = 88 + getImageWidth("building_123");
                        buildPanelH = 28 + (18 + getImageHeight("building_123") + buildLineGap + buildTextHeight);
                        buildPanelX = (getWidth() - buildPanelW) / 2;
                        // The home box is centered between the top bar and the buttons, less one
                        // btn1 height.
                        buildPanelY = topBarHeight + (buttonY - topBarHeight - buildPanelH - getImageHeight("btn1")) / 2;
                        buildTextY = buildPanelY + 14 + (12 + getImageHeight("building_123"));
                        roadPanelW = getWidth();
                        roadPanelH = 28 + getImageHeight("building_211") + 6 + 4 * fontHeight;
                        roadPanelY = (buttonY - roadPanelH) / 2;
                        winPanelW = 28 + getFrameWidth("face") + getFrameWidth("end_w");
                        winPanelH = 28 + getFrameHeight("face");
                        winPanelX = (getWidth() - winPanelW) / 2;
                        winPanelY = (getHeight() - winPanelH) / 2;
                        winFaceX = winPanelX + 14;
                        winFaceY = winPanelY + 14;
                        winEndX = winFaceX + getFrameWidth("face");
                        winEndY = winFaceY + (getFrameHeight("face") - getFrameHeight("end_w")) / 2;
                    }
                    break;
                default:
                    break;
            }
            needsRedraw = true;
            // screenState changes only after setup has succeeded; on an exception the previous
            // state stays.
            screenState = newState;
        } catch (Exception e1) {
            System.out.println("setState:" + e1.toString());
        }
    }

    /**
     * abs of the remainder folds the range into 0 to max - min, so randomInRange(1, 10) gives 1 to
     * 10 inclusive. max must not be below min.
     */
    public final int randomInRange(int min, int max) {
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    /**
     * A target of -1 deals count cards to every player; otherwise only to that player.
     */
    private void dealCards(int count, int target) {
        if (target == -1) {
            for (int i3 = 0; i3 < players.length; i3++) {
                players[i3].drawCards(count);
            }
            return;
        }
        players[target].drawCards(count);
    }

    /**
     * Picks a random card for a message, using chance column 0 on the human's turn and column 1
     * otherwise, with up to six draws as in the tile chance rolls. formatCard sets cardId to the
     * result.
     */
    public final String randomCardText(int i1) {
        boolean playerTurn = isPlayerTurn;
        int tries = 0;
        int card;
        do {
            tries++;
            card = cardPool[randomInRange(0, cardPool.length - 1)];
        } while (randomInRange(1, 100) >= cardChances[card - 1][playerTurn ? 0 : 1] && tries <= 5);
        return formatCard(card, playerTurn);
    }

    private String formatCard(int card, boolean withImage) {
        // (card << 1) - 2 is the name entry: card 1 reads index 0 and card 3 reads index 4.
        String name = cardTexts[(card << 1) - 2];
        try {
            cardId = card;
            // The template is menuTexts at msgIndex[0] + msgIndex[1]; the image name is filled
            // only on the human's turn.
            return fillTemplate(menuTexts[msgIndex[0] + msgIndex[1]],
                    new String[]{withImage ? "card_" + card : "", name});
        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * Hands the turn to the next player still in play: steps turnIndex, counts rounds, places or
     * ticks NPCs, and sets up input and dice for a human or an AI. It leaves nextState at -1 and
     * starts the win sequence when two players are out.
     */
    private void nextTurn() {
        System.gc();
        turnTimeout = 800;
        barChoice = 0;
        emotion = 0;
        aiTrace = "a/";
        // Eliminated players (phase 4) are skipped by going round again, and each pass still
        // counts down cooldown.
        do {
            turnIndex++;
            turnIndex %= 3;
            if (cooldown > 0) {
                cooldown--;
            }
            if (turnIndex == 0) {
                roundNumber++;
                if (roundNumber == 1) {
                    // Place the NPCs of this level on free route cells at the start of the first round.
                    MapScreen map = board;
                    System.out.println("deployNPC: lv=" + map.level);
                    for (int i2 = 0; i2 < map.npcTypes[map.level].length; i2++) {
                        boolean placed = false;
                        while (!placed) {
                            // NPCs go on random route cells until each lands on one whose layer 1
                            // is empty.
                            int[] cell = (int[]) map.route.elementAt(map.game.randomInRange(0, map.route.size() - 1));
                            if (map.tileLayers[1][cell[0]][cell[1]] == 0) {
                                map.tileLayers[1][cell[0]][cell[1]] = (byte) (101 + map.npcTypes[map.level][i2] - 1);
                                map.lastPos[i2][0] = cell[0];
                                map.lastPos[i2][1] = cell[1];
                                map.timers[i2] = map.game.randomInRange(2, 6);
                                placed = true;
                            }
                        }
                    }
                }
                if (roundNumber > 1) {
                    board.updateNpcTimers();
                }
            }
            currentPlayer = turnOrder[turnIndex];
            activePlayer = players[currentPlayer];
            board.setPosition(board.charPos[currentPlayer][0], board.charPos[currentPlayer][1]);
        } while (activePlayer.phase == 4);
        debugLog = "a:";
        for (int i1 = 0; i1 < activePlayer.homeOptions.size(); i1++) {
            int[] home;
            if ((home = (int[]) activePlayer.homeOptions.elementAt(i1))[1] <= 0 && debugLog.length() <= 3) {
                System.out.println(home[0] + "/" + home[1]);
                debugLog = debugLog + home[0] + "/" + home[1] + "    ";
            }
        }
        if (currentPlayer == state.sel[1]) {
            inputEnabled = true;
            isPlayerTurn = true;
            // The human keeps the last dice choice only with effectFlags[7]; everyone else rolls
            // two.
            if (activePlayer.effectFlags[7]) {
                dieCount = dieToggle == 0 ? 1 : 2;
            } else {
                dieCount = 2;
            }
        } else {
            dieCount = 2;
            inputEnabled = false;
            isPlayerTurn = false;
            softKeyRight = -1;
            softKeyLeft = -1;
        }
        activePlayer.nextState = -1;
        int eliminated = 0;
        for (int i2 = 0; i2 < 3; i2++) {
            if (players[i2].phase == 4) {
                eliminated++;
            }
        }
        // With two players out, input stops, frameCount restarts for the win timings, level rises,
        // and the style text is readied for winPhase 2.
        if (eliminated == 2) {
            inputEnabled = false;
            frameCount = 0;
            winShown = true;
            level++;
            winPhase = 0;
            panels[0].setTextBounds(menuTexts[76 + state.sel[2]], stylePanelX, styleTextY, stylePanelW, styleTextHeight,
                    normalFont);
        }
    }

    /**
     * Builds the text for message category and index, stores the pair in msgIndex for
     * handleMessage, and places it in messageBox. Most messages use the character-panel size in
     * the normal font. Bankruptcy (0/1) uses a box one line high in the large font, at most the
     * screen wide. Category -1 reads menuTexts[0]. Errors are printed.
     */
    public final void showMessage(int category, int index) {
        try {
            System.out.println("===setMsg: whosTurn category  index x y ==" + currentPlayer + " " + category + " " + index
                    + " " + board.cellY + " " + board.cellX);
            boolean wide = true;
            int textIndex = 0;
            msgIndex[0] = category;
            msgIndex[1] = index;
            messageBox.getNeededHeight(normalFont, 2);
            getFrameHeight("face");
            getHeight();
            getImageHeight("btn1");
            if (category != -1) {
                // Text index = msgBase[category] + index; category 0 index 2 reads menuTexts[5].
                textIndex = msgBase[category] + index;
            }
            String text;
            switch (category) {
                case -1:
                    text = menuTexts[0];
                    break;
                case 0:
                    switch (msgIndex[1]) {
                        case 1:
                            wide = false;
                            text = fillTemplate(menuTexts[textIndex], new String[]{charNames[currentPlayer]});
                            break;
                        case 2:
                            text = fillTemplate(menuTexts[textIndex],
                                    new String[]{charNames[transferFrom], charNames[transferTo], "" + transferAmount});
                            break;
                        case 10:
                            text = fillTemplate(menuTexts[textIndex],
                                    new String[]{charNames[currentPlayer], homeTexts[homeLevel - 1 << 1]});
                            break;
                        case 11:
                            text = fillTemplate(menuTexts[textIndex], new String[]{charNames[currentPlayer]});
                            break;
                        default:
                            text = menuTexts[textIndex];
                            break;
                    }
                    break;
                case 1:
                    switch (msgIndex[1]) {
                        case 5:
                            text = fillTemplate(menuTexts[textIndex], new String[]{charNames[currentPlayer]});
                            // Showing message 1/5 also runs the AI's playTurn(3), on the store
                            // tile that message stands for.
                            activePlayer.playTurn(3);
                            break;
                        default:
                            text = menuTexts[textIndex];
                            break;
                    }
                    break;
                case 2:
                    switch (msgIndex[1]) {
                        case 1:
                            // The upgrade price uses the type's base cost and points for the
                            // building's current floor.
                            roadCost = roadCosts[board.currentBuild.buType - 1];
                            roadPoints = roadPointTable[board.currentBuild.buType - 1][board.currentBuild.buFloor];
                            text = fillTemplate(menuTexts[textIndex], new String[]{"" + roadCost, "" + roadPoints});
                            break;
                        case 4:
                            text = fillTemplate(menuTexts[textIndex], new String[]{charNames[currentPlayer]});
                            break;
                        case 5:
                        case 6:
                            text = fillTemplate(menuTexts[textIndex], new String[]{charNames[currentPlayer]});
                            break;
                        default:
                            text = menuTexts[textIndex];
                            break;
                    }
                    break;
                case 3:
                    text = menuTexts[textIndex];
                    break;
                case 4:
                    text = menuTexts[textIndex];
                    break;
                case 6:
                    switch (msgIndex[1]) {
                        case 0:
                            text = fillTemplate(menuTexts[textIndex],
                                    new String[]{charNames[currentPlayer], cardTexts[cardId - 1 << 1]});
                            break;
                        case 1:
                            text = fillTemplate(menuTexts[textIndex], new String[]{charNames[currentPlayer],
                                    charNames[selectedPlayer], cardTexts[cardId - 1 << 1]});
                            break;
                        case 9:
                            text = fillTemplate(menuTexts[textIndex], new String[]{cardTexts[cardId - 1 << 1]});
                            break;
                        case 10: {
                            int goldSum = 0;
                            int activeCount = 0;
                            for (int i7 = 0; i7 < players.length; i7++) {
                                if (players[i7].phase != 4) {
                                    goldSum += players[i7].gold;
                                    activeCount++;
                                }
                            }
                            // Average gold of the players still in, truncated: 1000, 2500 and 4001
                            // give 7501 / 3 = 2500.
                            transferAmount = goldSum / activeCount;
                            text = fillTemplate(menuTexts[textIndex], new String[]{"" + transferAmount});
                            break;
                        }
                        default:
                            text = menuTexts[textIndex];
                            break;
                    }
                    break;
                default:
                    text = menuTexts[textIndex];
                    break;
            }
            if (wide) {
                messageBox.setTextBounds(text, centerOffset(0, messageBox.owner.viewRight, charPanelW),
                        centerOffset(messageBox.owner.viewTop, messageBox.owner.viewBottom, charTextHeight), charPanelW,
                        charTextHeight, normalFont);
                return;
            }
            String rest = text;
            String plain = "";
            int open;
            int close;
            for (; (open = rest.indexOf("<")) != -1; rest = rest.substring(close + 1)) {
                close = rest.indexOf(">");
                plain = plain + rest.substring(0, open);
            }
            if (rest.length() != 0) {
                plain = plain + rest;
            }
            // At most as wide as nine large-font characters need, and never wider than the screen.
            int width = messageBox.getNeededWidth(largeFont, 9) > messageBox.owner.getWidth()
                    ? messageBox.owner.getWidth() : messageBox.getNeededWidth(largeFont, 9);
            int height = messageBox.getNeededHeight(largeFont, 1);
            messageBox.setTextBounds(text, centerOffset(0, messageBox.owner.viewRight, width),
                    centerOffset(messageBox.owner.viewTop, messageBox.owner.viewBottom, height), width, height, largeFont);
        } catch (Exception e1) {
            System.out.println("setMsg err:" + e1.toString());
        }
    }

    /**
     * Applies the effect of the message pair in msgIndex; choice is the option picked, 0 being the
     * first. Most branches end the action with finishAction or start the dice by raising
     * actionCounter, and a few only turn input back on. Exceptions are printed.
     */
    public final synchronized void handleMessage(int choice) {
        System.out.println("doMsg: whosTurn msg_Index[0] msg_Index[1] ==" + currentPlayer + " " + msgIndex[0] + " "
                + msgIndex[1]);
        try {
            messageSwitch:
            switch (msgIndex[0]) {
                case -1:
                    return;
                case 0:
                    switch (msgIndex[1]) {
                        case 1:
                            // Bankruptcy: the player's board is reset and its token removed. For
                            // the human the game-over timer starts; an AI goes to phase 9 for its
                            // 2 s pause.
                            activePlayer.resetBoard();
                            board.tileLayers[1][board.cellX][board.cellY] = 0;
                            if (isPlayerTurn) {
                                inputEnabled = false;
                                softKeyRight = -1;
                                softKeyMid = -1;
                                softKeyLeft = -1;
                                gameOver = true;
                                isPlayerTurn = false;
                                frameCount = 0;
                                break;
                            }
                            inputEnabled = false;
                            idleTimer++;
                            phase = 9;
                            break;
                        case 2:
                            applyTransfer();
                            finishAction();
                            break;
                        case 4:
                            actionCounter++;
                            break;
                        case 5:
                            // Message 0/5 costs 300 gold. Reaching 0 leads to bankruptcy;
                            // otherwise nextState is left as it was.
                            applyTransferAmount(300);
                            if (activePlayer.gold <= 0) {
                                board.eliminatedChar = currentPlayer + 1;
                                showMessage(0, 1);
                                activePlayer.nextState = 10;
                                break;
                            }
                            return;
                        case 7:
                        case 8:
                            inputEnabled = true;
                            break;
                        case 9:
                            if (choice == 0) {
                                board.gotoNextStop();
                                finishAction();
                                break;
                            }
                            finishAction();
                            break;
                        case 10:
                            // The AI's home build from the phase 0 decision runs through the same
                            // handler as the human's confirm key.
                            handleHomeBuildKey(leftSoftKey);
                            break;
                        case 11:
                            board.gotoNextStop();
                            finishAction();
                            break;
                        case 12:
                            activePlayer.gold += 3000;
                            finishAction();
                            return;
                        default:
                            return;
                    }
                    break;
                case 1:
                    switch (msgIndex[1]) {
                        case 0:
                            inputEnabled = true;
                            break;
                        case 4:
                            inputEnabled = true;
                            break;
                        case 5:
                            finishAction();
                            return;
                        default:
                            return;
                    }
                    break;
                case 2:
                    switch (msgIndex[1]) {
                        case 0:
                            if (choice == 0) {
                                // Buying a plot needs more than 300 gold. The plot is added to
                                // ownedPlots, the list message 4/6 later takes from.
                                if (activePlayer.gold <= 300) {
                                    showMessage(2, 2);
                                    break;
                                }
                                board.markBuildTile();
                                // The plot is recorded as {row, col} in the same form that message
                                // 4/6 removes later.
                                activePlayer.ownedPlots.addElement(new int[]{board.currentBuild.row, board.currentBuild.col});
                                applyTransferAmount(300);
                                finishAction();
                                break;
                            }
                            if (choice == 1) {
                                finishAction();
                                break;
                            }
                            return;
                        case 1:
                            if (choice == 0) {
                                // An upgrade needs gold above roadCost; otherwise message 2/2
                                // follows, whose answer only ends the action.
                                if (activePlayer.gold > roadCost) {
                                    applyTransferAmount(roadCost);
                                    activePlayer.energy += roadPoints;
                                    board.adjustBuilding(board.currentBuild.row, board.currentBuild.col, 1, 1);
                                    finishAction();
                                    break;
                                }
                                showMessage(2, 2);
                                break;
                            }
                            finishAction();
                            break;
                        case 2:
                            finishAction();
                            break;
                        case 3:
                            inputEnabled = true;
                            break;
                        case 4:
                            board.markBuildTile();
                            activePlayer.ownedPlots.addElement(new int[]{board.currentBuild.row, board.currentBuild.col});
                            applyTransferAmount(300);
                            finishAction();
                            break;
                        case 5:
                            confirmRoadBuilding();
                            break;
                        case 6:
                            // The AI upgrade pays without a gold check; applyTransferAmount takes
                            // at most what the player has.
                            roadCost = roadCosts[board.currentBuild.buType - 1];
                            roadPoints = roadPointTable[board.currentBuild.buType - 1][board.currentBuild.buFloor];
                            applyTransferAmount(roadCost);
                            activePlayer.energy += roadPoints;
                            board.adjustBuilding(board.currentBuild.row, board.currentBuild.col, 1, 1);
                            finishAction();
                            return;
                        default:
                            return;
                    }
                    break;
                case 3:
                    switch (msgIndex[1]) {
                        case 0:
                            activePlayer.gold += 10000;
                            break;
                        case 1:
                            // Halving truncates: 1501 gold leaves 750.
                            activePlayer.gold = activePlayer.gold / 2;
                            break;
                        case 2:
                            activePlayer.gold += 3000;
                            break;
                        case 3:
                            activePlayer.gold += 1000;
                            break;
                        case 4:
                            // Half the hand, rounded down, is discarded at random.
                            activePlayer.discardRandom(activePlayer.hand.size() / 2);
                            break;
                        case 5:
                            dealCards(1, -1);
                            break;
                        case 6:
                            activePlayer.energy++;
                            break;
                        case 7:
                            activePlayer.energy++;
                            break;
                        default:
                            break;
                    }
                    finishAction();
                    return;
                case 4:
                    switch (msgIndex[1]) {
                        case 0:
                            // Message 4/0 sets a status and sends the player to hospital, and it
                            // does not end the action.
                            players[currentPlayer].setStatus(0, 1, 3);
                            board.gotoHospital(currentPlayer, 1);
                            break messageSwitch;
                        case 1:
                            dealCards(2, currentPlayer);
                            break;
                        case 2:
                            cooldown = 3;
                            break;
                        case 3:
                            activePlayer.spend(1);
                            break;
                        case 4:
                            applyTransferAmount(5000);
                            break;
                        case 5:
                            activePlayer.energy += 2;
                            break;
                        case 6: {
                            // With no plots the player sees message 4/9 instead. Otherwise a
                            // random plot is taken from ownedPlots, its type count drops but not
                            // below 0, and pendingRoad marks the tile for pendingEvent 1 in run.
                            if (activePlayer.ownedPlots.size() == 0) {
                                showMessage(4, 9);
                                break messageSwitch;
                            }
                            randomIndex = randomInRange(0, activePlayer.ownedPlots.size() - 1);
                            pendingTile = (int[]) activePlayer.ownedPlots.elementAt(randomIndex);
                            activePlayer.ownedPlots.removeElementAt(randomIndex);
                            BuildInfo info;
                            if ((info = board.getBuildData(pendingTile[0], pendingTile[1])).buType >= 1) {
                                activePlayer.buildingCounts[info.buType - 1]--;
                                if (activePlayer.buildingCounts[info.buType - 1] < 0) {
                                    activePlayer.buildingCounts[info.buType - 1] = 0;
                                }
                            }
                            pendingRoad = true;
                            board.setViewOffset(pendingTile[0], pendingTile[1], 1500, 1);
                            break messageSwitch;
                        }
                        case 7:
                            activePlayer.gold += 1000;
                            break;
                        case 8:
                        case 9:
                            break;
                        default:
                            return;
                    }
                    finishAction();
                    return;
                case 5:
                    switch (msgIndex[1]) {
                        case 0:
                            activePlayer.energy++;
                            break;
                        case 1:
                            activePlayer.spend(1);
                            break;
                        default:
                            break;
                    }
                    // After an NPC message the landing goes on to its tile effect (nextState 7).
                    activePlayer.nextState = 7;
                    return;
                case 6:
                    switch (msgIndex[1]) {
                        case 0:
                        case 1:
                            applyCard();
                            return;
                        case 10:
                            // Every player still in gets the average that showMessage computed
                            // into transferAmount.
                            for (int i2 = 0; i2 < players.length; i2++) {
                                if (players[i2].phase != 4) {
                                    players[i2].gold = transferAmount;
                                }
                            }
                            actionCounter++;
                            return;
                        case 15:
                            // The target goes to hospital; the second gotoHospital value is 1 when
                            // the target is the player on turn and 0 for another player.
                            if (selectedPlayer == currentPlayer) {
                                players[selectedPlayer].setStatus(0, 1, 3);
                                board.gotoHospital(currentPlayer, 1);
                                return;
                            }
                            players[selectedPlayer].setStatus(0, 1, 3);
                            board.gotoHospital(selectedPlayer, 0);
                            return;
                        case 16:
                            shuffleHandCards();
                            actionCounter++;
                            return;
                        case 17: {
                            // Swap the gold of the richest and the poorest player still in the game.
                            int richest = 0;
                            int poorest = 0;
                            int maxGold = 0;
                            int minGold = Integer.MAX_VALUE;
                            for (int i6 = 0; i6 < 3; i6++) {
                                if (players[i6].phase != 4) {
                                    // Players out of the game are skipped; on ties the lower index
                                    // wins. maxGold starting at 0 keeps richest at 0 when nobody
                                    // has gold.
                                    if (players[i6].gold > maxGold) {
                                        richest = i6;
                                        maxGold = players[i6].gold;
                                    }
                                    if (players[i6].gold < minGold) {
                                        poorest = i6;
                                        minGold = players[i6].gold;
                                    }
                                }
                            }
                            players[richest].gold = minGold;
                            players[poorest].gold = maxGold;
                            actionCounter++;
                            return;
                        }
                        case 18: {
                            // Swap the board positions of the current and the selected player.
                            MapScreen map = board;
                            int mover = currentPlayer;
                            int other = selectedPlayer;
                            map.tileLayers[1][map.charPos[mover][0]][map.charPos[mover][1]] = (byte) (other + 1);
                            map.tileLayers[1][map.charPos[other][0]][map.charPos[other][1]] = (byte) (mover + 1);
                            int[] tmp = map.charPos[mover];
                            map.charPos[mover] = map.charPos[other];
                            map.charPos[other] = tmp;
                            map.setPosition(map.charPos[mover][0], map.charPos[mover][1]);
                            actionCounter++;
                            return;
                        }
                        case 20:
                            for (int i2 = 0; i2 < 3; i2++) {
                                // Each player draws up to their hand limit.
                                dealCards(players[i2].handLimit - players[i2].hand.size(), i2);
                            }
                            actionCounter++;
                            return;
                        case 21:
                            board.clearRoadMarks();
                            actionCounter++;
                            return;
                        case 22:
                            activePlayer.gold += 500;
                            return;
                        case 24:
                        case 25:
                        case 26:
                            inputEnabled = true;
                            return;
                        default:
                            actionCounter++;
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {
            System.out.println("doMsg err:" + e1.toString());
        }
    }

    // Replaces each "[...]" placeholder in the template with the next value.
    private static String fillTemplate(String template, String[] values) {
        // Each value replaces the text from the next "[" through the next "]". Values beyond the
        // number of placeholders add nothing, and the rest of the template is appended.
        // fillTemplate("Pay [] now", {"300"}) gives "Pay 300 now".
        String result = "";
        for (int i3 = 0; i3 < values.length; i3++) {
            int open = template.indexOf("[");
            int close = template.indexOf("]");
            if (open != -1) {
                result = result + template.substring(0, open);
                result = result + values[i3];
                template = template.substring(close + 1);
            }
        }
        if (template.length() != 0) {
            result = result + template;
        }
        return result;
    }

    public static int centerOffset(int start, int end, int size) {
        // centerOffset(0, 240, 100) is 70: the start of a size-long span centered between start
        // and end.
        return start + (end - start - size) / 2;
    }

    /**
     * Stores a transfer for message 0/2 to show; handleMessage applies it when that message is
     * answered.
     */
    public final void setTransfer(int transferFrom, int transferTo, int transferAmount) {
        this.transferFrom = transferFrom;
        this.transferTo = transferTo;
        this.transferAmount = transferAmount;
    }

    /**
     * Payment by the current player to the bank, carried out at once.
     */
    public final void applyTransferAmount(int transferAmount) {
        transferFrom = currentPlayer;
        transferTo = -1;
        this.transferAmount = transferAmount;
        applyTransfer();
    }

    // Moves gold between players; -1 as source or target means the bank.
    private void applyTransfer() {
        try {
            if (transferFrom != -1) {
                // A source that cannot cover the amount pays all it has and ends at 0, and
                // transferAmount is lowered to what was paid. With 700 gold and 1200 owed, the
                // target gets 700.
                if (transferAmount >= players[transferFrom].gold) {
                    transferAmount = players[transferFrom].gold;
                    if (transferTo != -1) {
                        players[transferTo].gold += players[transferFrom].gold;
                    }
                    players[transferFrom].gold = 0;
                    return;
                }
                if (transferTo != -1) {
                    players[transferTo].gold += transferAmount;
                }
                players[transferFrom].gold -= transferAmount;
                return;
            }
            // With the bank as source the target simply gains the amount.
            players[transferTo].gold += transferAmount;
        } catch (Exception e1) {
        }
    }

    /**
     * Ends the current action: input stops and nextState 8 makes phase 0 of the loop check for
     * bankruptcy and start the end-of-turn timer.
     */
    public final void finishAction() {
        inputEnabled = false;
        activePlayer.nextState = 8;
    }
}
