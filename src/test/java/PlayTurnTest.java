import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * On one running game: a new game with a chosen character and style, a turn, the map view and
 * status sheet, the AI players; plus the MessageBox rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTurnTest extends GameHarness {
	static volatile boolean fastDice;

	@BeforeClass
	public static void startGame() throws Exception {
		startToMenu();
		// Skips the still dice (2.5 s to 4 s) once fastDice is on; the faces are rolled already.
		Thread t = new Thread(() -> {
			while (true) {
				try {
					int end = GameScreen.msToFrames(4000) - 1;
					int counter = intField("actionCounter");
					if (fastDice && counter > 2 && counter < end)
						setField(screen, "actionCounter", end);
					Thread.sleep(5);
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stopFastDice() {
		fastDice = false;
	}

	static MapScreen board() {
		return screen.board;
	}

	static int human() {
		return screen.state.sel[1];
	}

	static int routeIndex(int[] p) {
		for (int i = 0; i < board().route.size(); i++)
			if (cell(i)[0] == p[0] && cell(i)[1] == p[1])
				return i;
		return -1;
	}

	static int firstRouteIndex(int tile) {
		for (int i = 0;; i++)
			if (tile(cell(i)) == tile)
				return i;
	}

	/** Puts a player's character on road cell i (the board's way: layer 1 holds index + 1). */
	static void place(int player, int i) {
		MapScreen b = board();
		int[] old = b.charPos[player];
		if (b.tileLayers[1][old[0]][old[1]] == player + 1)
			b.tileLayers[1][old[0]][old[1]] = 0;
		int[] c = cell(i);
		b.charPos[player] = new int[] { c[0], c[1] };
		b.tileLayers[1][c[0]][c[1]] = (byte) (player + 1);
		if (player == screen.currentPlayer)
			b.setPosition(c[0], c[1]);
	}

	/** The other players' turns to come, in order, starting after the human. */
	static int[] ais() {
		int k = 0;
		while (screen.turnOrder[k] != human())
			k++;
		return new int[] { screen.turnOrder[(k + 1) % 3], screen.turnOrder[(k + 2) % 3] };
	}

	/**
	 * Waits for the human's turn, action bar up, cutting short any hospital stay or card in effect
	 * on the way; then empties the AI hands so no card aims at the human.
	 */
	static void waitHumanTurn() throws Exception {
		PlayerAi h = screen.players[human()];
		waitFor("the human's turn", () -> {
			if (screen.currentPlayer != human() && h.phase != 0) {
				h.phase = 0;
				h.resetCards();
			}
			return screen.isPlayerTurn && h.nextState == 1 && !screen.popupOpen && screen.inputEnabled;
		}, 120000);
		for (int p : ais())
			screen.players[p].hand.removeAllElements();
	}

	/** Declines whatever the landing offers until the turn passes. */
	static void endHumanTurn() throws Exception {
		waitFor("the end of the human's turn", () -> {
			if (screen.currentPlayer != human())
				return true;
			Thread.sleep(200);
			if (screen.popupOpen || intField("phase") == 4 || intField("phase") == 8)
				press(SOFT_RIGHT);
			return false;
		}, 60000);
	}

	static TextSegment segment(MessageBox box, int line, int i) throws Exception {
		return (TextSegment) ((Vector) ((Vector) field(box, "lines")).elementAt(line)).elementAt(i);
	}

	@Test
	public void a_messageBoxWrapsTagsAndScrolls() throws Exception {
		MessageBox box = ((MessageBox[]) field(screen, "panels"))[1];
		int fi = GameCanvas.normalFont;
		int cw = Font.getFont(0, 0, new int[] { 8, 0, 16 }[fi]).charWidth('a') + GameCanvas.fontPadding[fi];
		// Room for exactly five 'a' (padding 10 + 16 across, 10 + 8 down) and two lines a page.
		int w = 5 * cw + 26;
		int h = 2 * GameCanvas.fontHeights[fi] + 18;
		box.setTextBounds("aaaaaaaaaaaa", 0, 0, w, h, fi);
		assertEquals(3, box.lineCount);
		assertEquals("aa", segment(box, 2, 0).text);
		box.setText("ab#cd");
		assertEquals(2, box.lineCount);
		assertEquals("cd", segment(box, 1, 0).text);

		// Tags are not drawn and take no width; a text that ends in tags keeps its last line.
		box.setText("<0xCC0000>ab<0x000000>cd<btn=3,2><time=1500><img=card_16><emotion=2>");
		screen.popupOpen = false;
		screen.inputEnabled = true;
		assertEquals(1, box.lineCount);
		assertEquals(0xCC0000, segment(box, 0, 0).color);
		assertEquals("cd", segment(box, 0, 1).text);
		assertEquals(0, segment(box, 0, 1).color);
		assertEquals(2 * cw, segment(box, 0, 1).offset);
		assertArrayEquals(new int[] { 3, 2 }, (int[]) field(box, "buttons"));
		assertEquals(Boolean.TRUE, field(box, "hasTimer"));
		assertEquals(1500, field(box, "timerLimit"));
		assertEquals("card_16", field(box, "imagePath"));
		assertEquals(2, screen.emotion);
		box.setText("x");
		assertEquals(Boolean.FALSE, field(box, "hasTimer"));

		// Five lines at two a page make three pages: scrolled line by line.
		box.setText("1#2#3#4#5");
		box.scrollDown();
		assertRange(box, 1, 3);
		for (int i = 0; i < 5; i++)
			box.scrollDown();
		assertRange(box, 3, 5);
		box.scrollUp();
		assertRange(box, 2, 4);
		// Seven lines make four pages: scrolled page by page, the last one short.
		box.setText("1#2#3#4#5#6#7");
		box.scrollDown();
		assertRange(box, 2, 4);
		for (int i = 0; i < 5; i++)
			box.scrollDown();
		assertRange(box, 6, 7);
		box.scrollUp();
		assertRange(box, 4, 6);
	}

	static void assertRange(MessageBox box, int first, int end) throws Exception {
		assertEquals("first line", first, field(box, "firstLine"));
		assertEquals("end line", end, field(box, "endLine"));
	}

	@Test
	public void b_newGameStartsWithChosenCharacterAndStyle() throws Exception {
		menuTo(0);
		press(FIRE);
		assertEquals(1, intField("menuPage"));
		String[] texts = (String[]) field(screen, "menuTexts");
		MessageBox text = ((MessageBox[]) field(screen, "panels"))[0];
		press(RIGHT);
		assertEquals(texts[3], field(text, "currentText"));
		press(SOFT_LEFT);
		assertEquals(4, intField("menuPage"));
		press(LEFT);
		assertEquals(texts[8], field(text, "currentText"));
		// A rent waiver left from before does not carry into the new game.
		screen.cooldown = 2;
		press(SOFT_LEFT);
		waitFor("play", () -> intField("screenState") == 3 && screen.activePlayer != null);
		assertArrayEquals(new int[] { 1, 3 }, new int[] { screen.state.sel[1], screen.state.sel[2] });
		assertArrayEquals(new int[] { 1, 3 }, new int[] { screen.state.keptChoices[1], screen.state.keptChoices[2] });
		assertEquals(3, screen.players[1].homeStyle);
		assertEquals(3, screen.players[1].hand.size());
		assertEquals(1, screen.level);
		assertEquals(0, board().level);
		assertEquals(0, screen.cooldown);
		MapScreen b = board();
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(b.buildingPos[i], b.charPos[i]);
			assertEquals(i + 1, b.tileLayers[1][b.charPos[i][0]][b.charPos[i][1]]);
		}
		// The human's home area starts with style 3's origin.
		assertEquals((byte) 154, b.tileLayers[1][b.buildingOffset[1][0]][b.buildingOffset[1][1]]);
	}

	@Test
	public void c_turnRollsWalksTheRoadAndComesBack() throws Exception {
		waitHumanTurn();
		PlayerAi h = screen.activePlayer;
		int toggle = intField("dieToggle");
		press(UP);
		assertEquals(toggle, intField("dieToggle"));
		h.effectFlags[7] = true;
		press(UP);
		assertEquals(1 - toggle, intField("dieToggle"));
		assertEquals(toggle == 1 ? 1 : 2, intField("dieCount"));
		if (intField("dieCount") == 2)
			press(DOWN);
		assertEquals(1, intField("dieCount"));
		clearRoadblocks();
		int start = routeIndex(board().charPos[human()]);
		press(FIRE);
		waitFor("the roll", () -> h.nextState >= 5);
		int steps = intField("rollSteps");
		assertEquals(intField("dieRollA") + 1, steps);
		// Every cell it stands on is the next road cell.
		int at = start;
		while (board().moving || h.nextState == 5) {
			int i = routeIndex(board().charPos[human()]);
			assertTrue(i == at || i == (at + 1) % board().route.size());
			at = i;
			Thread.sleep(10);
		}
		assertArrayEquals(cell(start + steps), board().charPos[human()]);
		int[] ais = ais();
		endHumanTurn();
		assertEquals(ais[0], screen.currentPlayer);
		waitFor("the second AI", () -> screen.currentPlayer == ais[1], 60000);
		waitFor("the human again", () -> screen.currentPlayer == human(), 60000);
	}

	@Test
	public void d_mapViewScrollsAndReturnsStatusSheetOpensAndCloses() throws Exception {
		screen.players[human()].effectFlags[7] = false;
		fastDice = true;
		waitHumanTurn();
		MapScreen b = board();
		for (int i = 0; i < 3; i++)
			press(RIGHT);
		press(FIRE);
		assertEquals(6, intField("phase"));
		// The arrows scroll a tile a press until the map's edge meets the screen's.
		GameCanvas.frameInterval = 40;
		pressTimes(LEFT, 80);
		int left = b.screenX;
		pressTimes(RIGHT, 80);
		int right = b.screenX;
		pressTimes(UP, 60);
		int top = b.screenY;
		pressTimes(DOWN, 60);
		GameCanvas.frameInterval = 250;
		assertEquals((b.rows - 1) * b.tileDx, left);
		assertEquals(screen.getWidth() - (b.cols + 1) * b.tileDx, right);
		assertEquals(screen.topBarHeight, top);
		assertEquals(screen.bottomBarY - b.mapHeight, b.screenY);
		press(FIRE);
		assertEquals(0, intField("phase"));
		assertEquals(0, intField("barChoice"));
		assertEquals(b.lastScreenX, b.screenX);
		assertEquals(b.lastScreenY, b.screenY);
		press(SOFT_LEFT);
		assertEquals(5, intField("phase"));
		press(SOFT_LEFT);
		assertEquals(0, intField("phase"));
		assertEquals(1, screen.activePlayer.nextState);
	}

	static void pressTimes(int key, int times) {
		for (int i = 0; i < times; i++)
			press(key);
	}

	/** A time= popup closes by itself and answers 0: here yes to the stop's offer. */
	@Test
	public void e_timedPopupClosesAloneAnsweringYes() throws Exception {
		int stop = firstRouteIndex(4);
		int next = stop + 1;
		while (tile(cell(next)) != 4)
			next++;
		place(human(), stop);
		screen.showMessage(0, 9);
		MessageBox box = (MessageBox) field(screen, "messageBox");
		box.setText(field(box, "currentText") + "<time=500>");
		assertTrue(screen.popupOpen);
		assertFalse(screen.inputEnabled);
		// The popup flag drops before the answer is handled, so the wait takes in the ride too.
		int[] to = cell(next);
		waitFor("the popup to close and the ride to the next stop",
				() -> !screen.popupOpen && Arrays.equals(to, board().charPos[human()]), 5000);
		waitFor("the next turn", () -> screen.currentPlayer != human(), 5000);
	}

	/** Road index of the first plot road cell from i on that its walker passes nothing at. */
	static int plotFrom(int i) {
		for (;; i++) {
			int t = tile(cell(i)), lot[] = lot(i);
			if ((t == 12 || t == 13) && tile(cell(i - 1)) != 9 && tile(lot) == 21)
				return i;
		}
	}

	static int tile(int[] c) {
		return board().tileLayers[0][c[0]][c[1]];
	}

	static int[] lot(int i) {
		int[] c = cell(i);
		return tile(c) == 12 ? new int[] { c[0], c[1] - 1 } : new int[] { c[0] - 1, c[1] };
	}

	/** Road index of the first plain cell from k on that its walker passes nothing at. */
	static int plainFrom(int k) {
		while (tile(cell(k)) != 5 || tile(cell(k - 1)) == 9)
			k++;
		return k;
	}

	/** The human rolls two steps from road cell k - 2 to a plain cell. */
	static void humanRollsToPlain(int k) throws Exception {
		place(human(), plainFrom(k) - 2);
		press(FIRE);
		endHumanTurn();
	}

	@Test
	public void f_aisPlayAndBuyCardsBuildAHomeAndBuyAPlot() throws Exception {
		waitHumanTurn();
		setField(screen, "rollRange", 0);
		int[] ai = ais();
		// The first AI holds only one-step cards one step before the store; the second has energy
		// for any home and stands two steps before a free plot.
		PlayerAi a = reset(ai[0], 6000, 0);
		for (int i = 0; i < 8; i++)
			a.hand.addElement(new Integer(1));
		int store = firstRouteIndex(3);
		place(ai[0], store - 1);
		PlayerAi b = reset(ai[1], 6000, 20);
		int homes = b.homeOptions.size();
		int plot = plotFrom(store + 4);
		place(ai[1], plot - 2);
		humanRollsToPlain(plot + 3);
		waitFor("the human's turn", () -> screen.currentPlayer == human(), 60000);
		assertArrayEquals(cell(store), board().charPos[ai[0]]);
		assertTrue("bought cards", a.hand.size() > 7);
		assertTrue(a.gold < 6000);
		assertEquals(homes - 1, b.homeOptions.size());
		assertTrue(b.energy < 20);
		assertArrayEquals(cell(plot), board().charPos[ai[1]]);
		assertEquals(22 + ai[1], tile(lot(plot)));
		assertArrayEquals(lot(plot), (int[]) b.ownedPlots.lastElement());
		assertEquals(5700, b.gold);
	}

	@Test
	public void g_aiBuildsOnItsPlotAndABankruptAiLeavesTheBoard() throws Exception {
		waitHumanTurn();
		int[] ai = ais();
		// Style 1 with the castle draws a card for each building.
		PlayerAi a = reset(ai[0], 6000, 0);
		a.homeStyle = 1;
		a.effectFlags[9] = true;
		int own = plotFrom(0);
		board().tileLayers[0][lot(own)[0]][lot(own)[1]] = (byte) (22 + ai[0]);
		place(ai[0], own - 2);
		int built = a.buildingCounts[0] + a.buildingCounts[1] + a.buildingCounts[2];
		// The second AI, with 50 gold, lands on the human's plot and cannot pay the rent.
		PlayerAi b = reset(ai[1], 50, 0);
		int[] freed = (int[]) b.ownedPlots.lastElement();
		int rent = plotFrom(own + 4);
		board().tileLayers[0][lot(rent)[0]][lot(rent)[1]] = (byte) (22 + human());
		place(ai[1], rent - 2);
		humanRollsToPlain(rent + 3);
		waitFor("the bankruptcy", () -> b.phase == 4, 60000);
		int[] lotA = lot(own);
		assertEquals(built + 1, a.buildingCounts[0] + a.buildingCounts[1] + a.buildingCounts[2]);
		assertEquals(1, a.hand.size());
		assertEquals(ai[0], ((board().tileLayers[1][lotA[0]][lotA[1]] & 0xff) - 193) % 9);
		assertEquals(ai[1] + 1, board().eliminatedChar);
		assertEquals(21, tile(freed));
		assertEquals(0, b.ownedPlots.size());
		waitHumanTurn();
		for (byte[] row : board().tileLayers[1])
			for (byte v : row)
				assertTrue("the bankrupt character is off the map", v != ai[1] + 1);
		press(FIRE);
		endHumanTurn();
		assertEquals(ai[0], screen.currentPlayer);
		waitFor("the human again", () -> {
			assertTrue(screen.currentPlayer != ai[1]);
			return screen.currentPlayer == human();
		}, 60000);
	}

	/** An AI short of 2000 gold holding card 23 but richest of all does not play it, and rolls. */
	@Test
	public void h_richestAiKeepingItsGoldCardStillRolls() throws Exception {
		waitHumanTurn();
		int ai = ais()[0];
		PlayerAi a = reset(ai, 1500, 0);
		a.hand.addElement(new Integer(23));
		for (int i = 0; i < 7; i++)
			a.hand.addElement(new Integer(1));
		int k = plainFrom(0);
		place(ai, k - 2);
		screen.players[human()].gold = 1000;
		screen.players[ais()[1]].gold = 1000;
		humanRollsToPlain(k + 3);
		assertEquals(ai, screen.currentPlayer);
		waitFor("the AI's roll", () -> a.nextState >= 5, 15000);
		assertEquals(8, a.hand.size());
		waitFor("the human's turn", () -> screen.currentPlayer == human(), 30000);
		assertArrayEquals(cell(k), board().charPos[ai]);
	}
}
