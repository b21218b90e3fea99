import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Home building, save, load and resume, game over and level wins in one game run: level 1 for the
 * home, the save and the human's bankruptcy, then a new game won through levels 1 to 3.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeSaveEndTest extends GameHarness {

	@BeforeClass
	public static void startGame() throws Exception {
		startToMenu();
		startNewGame();
	}

	static PlayerAi human() {
		return screen.players[screen.state.sel[1]];
	}

	/** The human's action bar, waiting for a choice. */
	static boolean atBar() throws Exception {
		return intField("screenState") == 3 && screen.isPlayerTurn && screen.activePlayer == human()
				&& screen.activePlayer.nextState == 1 && !screen.popupOpen && screen.inputEnabled
				&& intField("phase") == 0 && !(Boolean) field(screen, "winShown");
	}

	/**
	 * Plays on as a user would until c holds: rolls from the human's action bar (moving its cursor
	 * to the dice first), declines every offer that waits for a key and leaves the store and the
	 * building chooser.
	 */
	static void playUntil(String what, Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			if (screen.popupOpen) {
				if (!(Boolean) field(field(screen, "messageBox"), "hasTimer"))
					press(SOFT_RIGHT);
			} else if (atBar()) {
				press(intField("barChoice") == 0 ? FIRE : RIGHT);
			} else if (screen.isPlayerTurn && screen.inputEnabled
					&& (intField("phase") == 4 || intField("phase") == 8)) {
				press(SOFT_RIGHT);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Plays until the level is won. While a turn ends, the opponent who plays next gets -100000
	 * gold and an empty hand, so the real turn ends in its bankruptcy (message 0/1). The human
	 * gets enough gold to outlast any tax or rent meanwhile.
	 */
	static void eliminateOpponents() throws Exception {
		human().gold = 1000000;
		playUntil("the level won", () -> {
			if (screen.activePlayer.nextState == 10) {
				int i = screen.turnIndex;
				do
					i = (i + 1) % 3;
				while (screen.players[screen.turnOrder[i]].phase == 4);
				PlayerAi next = screen.players[screen.turnOrder[i]];
				if (next != human()) {
					next.gold = -100000;
					next.hand.removeAllElements();
				}
			}
			return (Boolean) field(screen, "winShown");
		}, 240000);
	}

	@Test
	public void a_homeNeedsEnergyThenBuildsIntoTheHomeAreaWithItsEffect() throws Exception {
		playUntil("the action bar", HomeSaveEndTest::atBar, 90000);
		PlayerAi me = human();
		assertEquals(0, me.homeStyle);
		me.energy = 0;
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		assertEquals(7, intField("phase"));
		press(SOFT_LEFT);
		assertTrue("refused without energy", screen.popupOpen);
		assertArrayEquals(new int[] { 2, 3 }, msg());
		assertEquals(10, me.homeOptions.size());
		press(SOFT_LEFT);
		assertEquals(7, intField("phase"));

		// The third home of style 0 is 124 (cost 1, slot 3: hand limit 20), at row 1, column 0 of
		// the home area.
		me.energy = 3;
		press(RIGHT);
		press(RIGHT);
		assertEquals(124, intField("homeBuildingId"));
		press(SOFT_LEFT);
		int[] o = screen.board.buildingOffset[screen.state.sel[1]];
		assertEquals((byte) 124, screen.board.tileLayers[1][o[0] + 1][o[1]]);
		assertEquals(2, me.energy);
		assertEquals(9, me.homeOptions.size());
		assertTrue(me.effectFlags[2]);
		assertEquals(20, me.handLimit);
		assertEquals(0, intField("phase"));
	}

	@Test
	public void b_anAiBuildsItsHomeThroughMessage0_10() throws Exception {
		for (PlayerAi p : screen.players)
			if (p != human())
				p.energy = 30;
		playUntil("message 0/10", () -> screen.popupOpen && msg()[0] == 0 && msg()[1] == 10, 120000);
		PlayerAi ai = screen.activePlayer;
		int id = intField("homeBuildingId");
		int homes = ai.homeOptions.size();
		waitFor("the home built", () -> ai.homeOptions.size() == homes - 1);
		int slot = 1;
		while (Drawable.buildLayouts[ai.homeStyle][slot][0] != id)
			slot++;
		int[] o = screen.board.buildingOffset[ai.playerIndex];
		int[] at = Drawable.homeOffsets[id - 121][ai.homeStyle];
		assertEquals((byte) id, screen.board.tileLayers[1][o[0] + at[3]][o[1] + at[2]]);
		assertTrue(ai.effectFlags[slot - 1]);
		for (PlayerAi p : screen.players)
			if (p != human())
				p.energy = 0;
	}

	@Test
	public void c_saveLoadAndResume() throws Exception {
		playUntil("the action bar", HomeSaveEndTest::atBar, 120000);
		PlayerAi me = human();
		int gold = me.gold;
		Vector hand = (Vector) me.hand.clone();
		int[] pos = screen.board.charPos[me.playerIndex].clone();
		// Saved with a ban from card 20, one die chosen with the one-or-two-dice home, and the NPCs
		// where they stand.
		me.setStatus(3, 10, 2);
		me.effectFlags[7] = true;
		for (int i = 0; i < 2 && intField("dieCount") != 1; i++)
			press(UP);
		assertEquals(1, intField("dieCount"));
		int[][] npcs = { screen.board.lastPos[0].clone(), screen.board.lastPos[1].clone() };
		press(LEFT);
		press(FIRE);
		assertEquals(10, intField("phase"));
		for (int i = 0; i < 3 && intField("menuCursor") != 1; i++)
			press(DOWN);
		press(SOFT_LEFT);
		assertTrue(screen.state.isSlotUsed(1));
		assertFalse(screen.state.isSlotUsed(0));
		press(SOFT_RIGHT);
		assertEquals(2, intField("screenState"));
		// Back from the load page and from the help page the entry shown is resume, which fire runs.
		menuTo(1);
		press(FIRE);
		press(SOFT_RIGHT);
		assertEquals(0, intField("menuCursor"));
		assertEquals(6, intField("menuChoice"));
		menuTo(3);
		press(FIRE);
		press(FIRE);
		assertEquals(0, intField("menuCursor"));
		assertEquals(6, intField("menuChoice"));
		press(RIGHT);
		assertEquals(0, intField("menuChoice"));

		// Changed after the save, so the load must bring the saved values back; no rent waiver nor
		// dice count is carried into the loaded game.
		me.gold = 1;
		screen.cooldown = 2;
		setField(screen, "dieCount", 2);
		me.hand.removeAllElements();
		screen.board.charPos[me.playerIndex] = new int[] { 0, 0 };
		screen.level = 3;
		menuTo(1);
		press(FIRE);
		press(SOFT_LEFT);
		assertTrue("an empty slot is refused", screen.popupOpen);
		assertArrayEquals(new int[] { -1, 0 }, msg());
		assertEquals(((String[]) field(screen, "menuTexts"))[0], field(field(screen, "messageBox"), "currentText"));
		press(SOFT_LEFT);
		assertEquals(2, intField("screenState"));
		press(DOWN);
		press(SOFT_LEFT);
		assertEquals(3, intField("screenState"));
		me = human();
		assertEquals(1, screen.level);
		assertEquals(gold, me.gold);
		assertEquals(hand, me.hand);
		assertArrayEquals(pos, screen.board.charPos[me.playerIndex]);
		assertTrue(me.effectFlags[2]);
		assertTrue(atBar());
		assertEquals(0, screen.cooldown);
		assertEquals(1, intField("dieCount"));
		assertArrayEquals(npcs, screen.board.lastPos);
		// The NPCs move on from where they stood: no marker is left behind.
		screen.board.timers = new int[] { 1, 1 };
		screen.board.updateNpcTimers();
		int markers = 0;
		for (byte[] row : screen.board.tileLayers[1])
			for (byte v : row)
				if (v == 101 || v == 102)
					markers++;
		assertEquals(2, markers);
		// The ban is kept: the hand is refused.
		assertEquals(10, me.cardSlots[3]);
		assertArrayEquals(new int[] { 9, 2 }, (int[]) me.activeCards.elementAt(0));
		while (intField("barChoice") != 1)
			press(RIGHT);
		press(FIRE);
		assertArrayEquals(new int[] { 0, 8 }, msg());
		press(SOFT_LEFT);
		me.resetCards();
		me.phase = 0;

		// Resume is the first menu entry while a game exists.
		press(SOFT_RIGHT);
		assertEquals(6, intField("menuChoice"));
		press(FIRE);
		assertEquals(3, intField("screenState"));
		assertTrue(atBar());
	}

	@Test
	public void d_bankruptcyShowsGameOverThenTheMenuWithoutResume() throws Exception {
		playUntil("the action bar", HomeSaveEndTest::atBar, 120000);
		human().gold = -100000;
		playUntil("game over", () -> (Boolean) field(screen, "gameOver"), 60000);
		assertArrayEquals(new int[] { 0, 1 }, msg());
		assertEquals(3, intField("screenState"));
		waitFor("the menu", () -> intField("screenState") == 2, 6000);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 5, 4 }, (int[]) field(GameScreen.class, "menuOrder"));
	}

	@Test
	public void e_twoOpponentsOutWinTheLevelAndTheNextStyleStartsLevel2() throws Exception {
		startNewGame();
		eliminateOpponents();
		assertEquals(2, screen.level);
		waitFor("the style page", () -> intField("winPhase") == 2, 12000);
		press(RIGHT);
		assertEquals(1, screen.state.sel[2]);
		press(SOFT_LEFT);
		PlayerAi me = human();
		assertEquals(1, me.homeStyle);
		assertEquals(1, screen.board.level);
		assertEquals(GameHarness.class.getResourceAsStream("/L2.MAP").read(), screen.board.cols);
		int[] o = screen.board.buildingOffset[me.playerIndex];
		assertEquals((byte) 132, screen.board.tileLayers[1][o[0]][o[1]]);
		assertEquals(8000, me.gold);
		for (PlayerAi p : screen.players)
			assertEquals(0, p.phase);
		assertFalse((Boolean) field(screen, "winShown"));
	}

	@Test
	public void f_winningLevel3ReturnsToTheMenu() throws Exception {
		eliminateOpponents();
		waitFor("the style page", () -> intField("winPhase") == 2, 12000);
		press(SOFT_LEFT);
		assertEquals(3, screen.level);
		assertEquals(GameHarness.class.getResourceAsStream("/L3.MAP").read(), screen.board.cols);
		eliminateOpponents();
		assertEquals(4, screen.level);
		waitFor("the menu", () -> intField("screenState") == 2, 8000);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 5, 4 }, (int[]) field(GameScreen.class, "menuOrder"));
	}
}
