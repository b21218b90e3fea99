import static org.junit.Assert.*;

import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Landing: the human (once an AI) is put before a tile and walked onto it by the run loop;
 * popups are answered with the soft keys. Turns go back to the human, so the AIs stay still. Then
 * the MapScreen rules the landings rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LandingTest extends GameHarness {
	/** Serves queued values to GameScreen.randomInRange, then a fixed value or real ones. */
	static class Script extends Random {
		final LinkedList<Integer> queue = new LinkedList<Integer>();
		Integer fixed;

		public synchronized int nextInt() {
			return !queue.isEmpty() ? queue.removeFirst() : fixed != null ? fixed : super.nextInt();
		}
	}

	static Script rnd = new Script();
	static MapScreen b;
	static int h;
	static PlayerAi me;

	@BeforeClass
	public static void begin() throws Exception {
		startToMenu();
		startNewGame();
		b = screen.board;
		h = screen.state.sel[1];
		me = screen.players[h];
		setField(screen, "random", rnd);
		awaitTurn();
		screen.cooldown = 0;
	}

	static boolean isMsg(int cat, int idx) throws Exception {
		int[] m = msg();
		return m[0] == cat && m[1] == idx;
	}

	static String text() throws Exception {
		return (String) field(field(screen, "messageBox"), "currentText");
	}

	static void awaitMsg(int cat, int idx) throws Exception {
		waitFor("message " + cat + "/" + idx, () -> screen.popupOpen && isMsg(cat, idx));
	}

	/** Waits for the human's action bar; turns that end meanwhile pass to the human again. */
	static void awaitTurn() throws Exception {
		waitFor("the human's action bar", () -> {
			if (screen.activePlayer == me && me.nextState < 8)
				screen.turnIndex = (seat(h) + 2) % 3;
			return screen.isPlayerTurn && screen.activePlayer == me && me.nextState == 1 && !screen.popupOpen
					&& intField("phase") == 0;
		});
	}

	static int seat(int p) {
		for (int i = 0; i < 3; i++)
			if (screen.turnOrder[i] == p)
				return i;
		return -1;
	}

	/** First route cell with this terrain. */
	static int[] road(int terrain) {
		for (int i = 0; i < b.route.size(); i++) {
			int[] c = (int[]) b.route.elementAt(i);
			if (b.tileLayers[0][c[0]][c[1]] == terrain)
				return c;
		}
		throw new AssertionError("no road tile " + terrain);
	}

	/** Moves player p's marker to cell c without touching the view. */
	static void put(int p, int[] c) {
		int[] o = b.charPos[p];
		if (b.tileLayers[1][o[0]][o[1]] == p + 1)
			b.tileLayers[1][o[0]][o[1]] = 0;
		b.charPos[p] = new int[] { c[0], c[1] };
		b.tileLayers[1][c[0]][c[1]] = (byte) (p + 1);
	}

	/** Puts the human steps cells before target (holding obj), queues picks, moves as a roll does. */
	static void walk(int[] target, int steps, int obj, int... picks) throws Exception {
		awaitTurn();
		int[] from = target;
		for (int i = 0; i < steps; i++)
			from = b.getPrevRoad(from[0], from[1]);
		for (int j = 0; j < 3; j++)
			if (j != h && b.charPos[j][0] == target[0] && b.charPos[j][1] == target[1])
				put(j, b.buildingPos[j]);
		put(h, from);
		b.setPosition(from[0], from[1]);
		b.tileLayers[1][target[0]][target[1]] = (byte) obj;
		for (int v : picks)
			rnd.queue.add(v);
		b.moveCharacter(steps);
	}

	static void land(int[] target, int... picks) throws Exception {
		walk(target, 1, 0, picks);
	}

	static void landAndSettle(int[] target, int... picks) throws Exception {
		land(target, picks);
		awaitTurn();
	}

	static void setPlot(BuildInfo lot, int owner, int objectId) {
		b.tileLayers[0][lot.row][lot.col] = (byte) (owner < 0 ? 21 : 22 + owner);
		b.tileLayers[1][lot.row][lot.col] = (byte) objectId;
	}

	static int at(int layer, BuildInfo lot) {
		return b.tileLayers[layer][lot.row][lot.col] & 0xff;
	}

	static void hand(PlayerAi p, int n) {
		p.hand.removeAllElements();
		for (int i = 0; i < n; i++)
			p.hand.addElement(new Integer(1 + i));
	}

	@Test
	public void a_freePlotIsDeclinedBoughtOrRefused() throws Exception {
		int[] cell = road(12);
		BuildInfo lot = b.getBuildAt(cell);
		setPlot(lot, -1, 0);
		int gold = me.gold = 5000;
		land(cell);
		awaitMsg(2, 0);
		press(SOFT_RIGHT);
		awaitTurn();
		assertEquals(21, at(0, lot));
		assertEquals(gold, me.gold);

		land(cell);
		awaitMsg(2, 0);
		press(SOFT_LEFT);
		awaitTurn();
		assertEquals(22 + h, at(0, lot));
		assertEquals(gold - 300, me.gold);
		assertArrayEquals(new int[] { lot.row, lot.col }, (int[]) me.ownedPlots.lastElement());

		int[] cell2 = b.nextCell(cell[0], cell[1]);
		BuildInfo lot2 = b.getBuildAt(cell2);
		setPlot(lot2, -1, 0);
		me.gold = 300;
		land(cell2);
		awaitMsg(2, 0);
		press(SOFT_LEFT);
		awaitMsg(2, 2);
		press(SOFT_LEFT);
		awaitTurn();
		assertEquals(21, at(0, lot2));
		assertEquals(300, me.gold);
		me.gold = 5000;
	}

	@Test
	public void b_ownPlotIsBuiltInTheChooserThenUpgraded() throws Exception {
		int[] cell = road(12);
		BuildInfo lot = b.getBuildAt(cell);
		me.energy = 4;
		land(cell);
		waitFor("the building chooser", () -> intField("phase") == 8);
		press(RIGHT);
		press(SOFT_LEFT);
		awaitTurn();
		assertEquals(202 + h, at(1, lot));
		assertEquals(4000, me.gold);
		assertEquals(6, me.energy);
		assertEquals(1, me.buildingCounts[1]);

		land(cell);
		awaitMsg(2, 1);
		press(SOFT_LEFT);
		awaitTurn();
		assertEquals(205 + h, at(1, lot));
		assertEquals(3000, me.gold);
		assertEquals(8, me.energy);

		setPlot(lot, h, 208 + h);
		landAndSettle(cell);
		assertEquals(208 + h, at(1, lot));
		assertEquals(3000, me.gold);
	}

	@Test
	public void c_rentIsPaidToTheOwnerAndWaivedWhileRentFree() throws Exception {
		int o = (h + 1) % 3;
		int[] cell = road(13);
		BuildInfo lot = b.getBuildAt(cell);
		int[] c2 = b.nextCell(cell[0], cell[1]);
		BuildInfo next = b.getBuildAt(c2);
		setPlot(lot, o, 193 + o);
		setPlot(next, o, 0);
		setPlot(b.getBuildAt(b.nextCell(c2[0], c2[1])), -1, 0);
		int rent = 2 * Drawable.incomeTable[0][0];
		int mine = me.gold, theirs = screen.players[o].gold;
		landAndSettle(cell);
		assertTrue(isMsg(0, 2));
		assertEquals(mine - rent, me.gold);
		assertEquals(theirs + rent, screen.players[o].gold);

		landAndSettle(road(2), 2, 0);
		assertTrue(isMsg(4, 2));
		assertTrue(screen.cooldown > 0);
		landAndSettle(cell);
		assertTrue(isMsg(4, 8));
		assertEquals(mine - rent, me.gold);
		screen.cooldown = 0;
	}

	@Test
	public void d_ownBuildingPositionPaysWhenPassedAndMoreWhenLandedOn() throws Exception {
		int[] pos = b.buildingPos[h], after = b.nextCell(pos[0], pos[1]);
		int gold = me.gold;
		walk(b.nextCell(after[0], after[1]), 3, 0);
		awaitTurn();
		assertEquals(5, b.tileLayers[0][b.charPos[h][0]][b.charPos[h][1]]);
		assertTrue(isMsg(0, 0) && text().contains("1500"));
		assertEquals(gold + 1500, me.gold);

		landAndSettle(pos);
		assertTrue(isMsg(0, 12) && text().contains("3000"));
		assertEquals(gold + 1500 + 1500 + 3000, me.gold);
		me.gold = 5000;
	}

	@Test
	public void e_anotherBuildingPositionChargesOnlyWithTheTollHome() throws Exception {
		int o = (h + 2) % 3;
		PlayerAi owner = screen.players[o];
		int[] pos = b.buildingPos[o];
		int gold = me.gold, theirs = owner.gold;
		boolean[] flags = owner.effectFlags;
		owner.effectFlags = new boolean[10];
		landAndSettle(pos);
		assertEquals(gold, me.gold);

		Vector homes = owner.homeOptions;
		owner.homeOptions = new Vector();
		for (int i = homes.size() - 7; i < homes.size(); i++)
			owner.homeOptions.addElement(homes.elementAt(i));
		owner.effectFlags[3] = true;
		land(pos);
		// The popup opens before its text is laid out, so the wait takes in the text too.
		waitFor("the 1200 toll", () -> screen.popupOpen && isMsg(0, 2) && text().contains("1200"));
		awaitTurn();
		assertEquals(gold - 1200, me.gold);
		assertEquals(theirs + 1200, owner.gold);
		owner.effectFlags = flags;
		owner.homeOptions = homes;
	}

	@Test
	public void f_stopOffersTheRideOnlyWithTheStationHome() throws Exception {
		int[] stop = road(4), next = b.nextCell(stop[0], stop[1]);
		while (b.tileLayers[0][next[0]][next[1]] != 4)
			next = b.nextCell(next[0], next[1]);
		landAndSettle(stop);
		assertArrayEquals(stop, b.charPos[h]);

		me.effectFlags[5] = true;
		land(stop);
		awaitMsg(0, 9);
		press(SOFT_RIGHT);
		awaitTurn();
		assertArrayEquals(stop, b.charPos[h]);

		land(stop);
		awaitMsg(0, 9);
		press(SOFT_LEFT);
		awaitTurn();
		assertArrayEquals(next, b.charPos[h]);
		assertEquals(h + 1, b.tileLayers[1][next[0]][next[1]]);
		// The stop is left empty, but an NPC (101 or 102) may walk onto it once the turn has passed.
		int left = b.tileLayers[1][stop[0]][stop[1]];
		assertTrue("the stop holds " + left, left == 0 || left == 101 || left == 102);
		me.effectFlags[5] = false;
	}

	@Test
	public void g_storeOpensAndClosesButIsSkippedWhileBarred() throws Exception {
		int[] store = road(3);
		land(store);
		waitFor("the store", () -> intField("phase") == 4 && screen.inputEnabled);
		press(SOFT_RIGHT);
		awaitTurn();
		me.setStatus(3, 10, 3);
		landAndSettle(store);
		assertArrayEquals(store, b.charPos[h]);
		me.resetCards();
		me.phase = 0;
	}

	@Test
	public void h_meetingAnNpcActsBeforeTheTile() throws Exception {
		int gold = me.gold, energy = me.energy;
		walk(road(1), 1, 101, 3, 0);
		awaitMsg(5, 0);
		awaitTurn();
		assertTrue(isMsg(3, 3));
		assertEquals(energy + 1, me.energy);
		assertEquals(gold + 1000, me.gold);
		assertEquals(h + 1, b.tileLayers[1][b.charPos[h][0]][b.charPos[h][1]]);

		walk(road(5), 1, 102);
		awaitTurn();
		assertTrue(isMsg(5, 1));
		assertEquals(energy, me.energy);
	}

	@Test
	public void i_chanceTileOneGoldOutcomes() throws Exception {
		int[][] cases = { { 0, 15001 }, { 1, 2500 }, { 2, 8001 }, { 3, 6001 } };
		for (int[] c : cases) {
			me.gold = 5001;
			landAndSettle(road(1), c[0], 0);
			assertTrue(isMsg(3, c[0]));
			assertEquals(c[1], me.gold);
		}
		me.gold = 5000;
	}

	@Test
	public void j_chanceTileOneCardAndEnergyOutcomes() throws Exception {
		hand(me, 5);
		landAndSettle(road(1), 4, 0);
		assertEquals(3, me.hand.size());
		hand(screen.players[(h + 1) % 3], 0);
		landAndSettle(road(1), 5, 0);
		assertEquals(4, me.hand.size());
		assertEquals(1, screen.players[(h + 1) % 3].hand.size());
		for (int k = 6; k <= 7; k++) {
			int energy = me.energy;
			landAndSettle(road(1), k, 0);
			assertTrue(isMsg(3, k));
			assertEquals(energy + 1, me.energy);
		}
	}

	@Test
	public void k_chanceTileTwoOutcomes() throws Exception {
		int[] tile = road(2);
		int o = (h + 1) % 3;
		int[][] beds = (int[][]) field(b, "hospitalPos");
		int[] home = b.charPos[o];
		put(o, beds[0]);
		hand(me, 1);
		walk(tile, 1, 0, 0, 0);
		waitFor("the hospital", () -> me.phase == 3 && screen.eventTimer > 0);
		int gold = me.gold;
		assertArrayEquals(beds[1], b.charPos[h]);
		assertEquals(h + 1, b.tileLayers[1][beds[1][0]][beds[1][1]]);
		assertEquals(o + 1, b.tileLayers[1][beds[0][0]][beds[0][1]]);
		awaitTurn();
		assertArrayEquals(b.spawnPos, b.charPos[h]);
		assertEquals(gold - 600, me.gold);
		put(o, home);

		hand(me, 1);
		landAndSettle(tile, 1, 0);
		assertEquals(3, me.hand.size());
		int energy = me.energy;
		landAndSettle(tile, 3, 0);
		assertEquals(energy - 1, me.energy);
		landAndSettle(tile, 5, 0);
		assertEquals(energy + 1, me.energy);
		me.gold = 8000;
		landAndSettle(tile, 4, 0);
		assertEquals(3000, me.gold);
		landAndSettle(tile, 7, 0);
		assertEquals(4000, me.gold);

		BuildInfo lot = b.getBuildAt(road(12));
		assertEquals(1, me.ownedPlots.size());
		landAndSettle(tile, 6, 0, 0);
		assertEquals(21, at(0, lot));
		assertEquals(0, at(1, lot));
		assertEquals(0, me.buildingCounts[1]);
		assertEquals(0, me.ownedPlots.size());
		landAndSettle(tile, 6, 0);
		assertTrue(isMsg(4, 9));
	}

	@Test
	public void l_aiBuysAFreePlot() throws Exception {
		int o = (h + 1) % 3;
		PlayerAi ai = screen.players[o];
		int[] cell = road(12);
		BuildInfo lot = b.getBuildAt(cell);
		awaitTurn();
		setPlot(lot, -1, 0);
		ai.energy = 0;
		ai.effectFlags = new boolean[10];
		ai.hand.removeAllElements();
		ai.resetCards();
		ai.phase = 0;
		ai.gold = 5000;
		walk(road(5), 1, 0);
		screen.turnIndex = (seat(o) + 2) % 3;
		waitFor("the AI's roll", () -> screen.activePlayer == ai && ai.nextState == 4);
		rnd.fixed = 0;
		screen.turnIndex = (seat(h) + 2) % 3;
		int[] from = b.getPrevRoad(cell[0], cell[1]);
		from = b.getPrevRoad(from[0], from[1]);
		put(o, from);
		b.setPosition(from[0], from[1]);
		b.tileLayers[1][cell[0]][cell[1]] = 0;
		waitFor("the AI's move", () -> ai.nextState >= 5);
		rnd.fixed = null;
		awaitMsg(2, 4);
		awaitTurn();
		assertEquals(22 + o, at(0, lot));
		assertEquals(4700, ai.gold);
		assertArrayEquals(new int[] { lot.row, lot.col }, (int[]) ai.ownedPlots.lastElement());
	}

	static MapScreen map(int level) {
		MapScreen m = new MapScreen(screen);
		m.setLevel(level);
		return m;
	}

	@Test
	public void m_buildDataReadsOwnerTypeAndFloor() throws Exception {
		MapScreen m = map(1);
		int[] c12 = road(12), c13 = road(13);
		BuildInfo side = m.getBuildAt(c12), up = m.getBuildAt(c13);
		assertArrayEquals(new int[] { c12[0], c12[1] - 1 }, new int[] { side.row, side.col });
		assertArrayEquals(new int[] { c13[0] - 1, c13[1] }, new int[] { up.row, up.col });
		assertTrue(side.isBuilding);
		assertEquals(-1, side.buKind);
		assertEquals(0, side.buFloor);
		assertFalse(m.getBuildData(c12[0], c12[1]).isBuilding);
		assertFalse(m.getBuildData(m.rows, 0).isBuilding);
		for (int id = 193; id <= 219; id++) {
			int k = (id - 193) % 3;
			m.tileLayers[0][up.row][up.col] = (byte) (22 + k);
			m.tileLayers[1][up.row][up.col] = (byte) id;
			BuildInfo i = m.getBuildAt(c13);
			String at = "id " + id;
			assertEquals(at, k, i.buKind);
			assertEquals(at, 1 + (id - 193) / 9, i.buType);
			assertEquals(at, 1 + (id - 193) % 9 / 3, i.buFloor);
		}
	}

	@Test
	public void n_adjustBuildingRaisesAndLowersAFloor() throws Exception {
		MapScreen m = map(1);
		for (int id = 193; id <= 219; id++) {
			int floor = 1 + (id - 193) % 9 / 3;
			m.tileLayers[1][0][0] = (byte) id;
			m.adjustBuilding(0, 0, 1, 1);
			assertEquals("up " + id, floor < 3 ? id + 3 : id, m.tileLayers[1][0][0] & 0xff);
			m.tileLayers[1][0][0] = (byte) id;
			m.adjustBuilding(0, 0, -1, 1);
			assertEquals("down " + id, floor > 1 ? id - 3 : 0, m.tileLayers[1][0][0] & 0xff);
		}
	}

	static int rent(MapScreen m, int[] road) {
		m.cellX = road[0];
		m.cellY = road[1];
		m.currentBuild = m.getBuildAt(road);
		m.computeRent();
		return m.income;
	}

	@Test
	public void o_rentCountsTheRunAlongTheRoadAndItsBonuses() throws Exception {
		MapScreen m = map(1);
		int o = (h + 2) % 3;
		PlayerAi p = screen.players[o];
		int style = p.homeStyle;
		boolean[] flags = p.effectFlags;
		p.effectFlags = new boolean[10];
		int[] c = b.nextCell(road(13)[0], road(13)[1]);
		int r = c[0] - 1;
		for (int col = c[1] - 1; col <= c[1] + 1; col++)
			m.tileLayers[0][r][col] = (byte) (22 + o);
		assertEquals(300, rent(m, c));
		m.tileLayers[0][r][c[1] - 1] = (byte) (22 + h);
		assertEquals(200, rent(m, c));
		m.tileLayers[1][r][c[1]] = (byte) (205 + o);
		int rent = 2 * Drawable.incomeTable[1][1];
		assertEquals(rent, rent(m, c));
		p.effectFlags[1] = true;
		assertEquals(2 * rent, rent(m, c));
		p.effectFlags[9] = true;
		p.homeStyle = 2;
		assertEquals(3 * rent, rent(m, c));
		p.homeStyle = 0;
		assertEquals(2 * rent, rent(m, c));
		p.effectFlags = flags;
		p.homeStyle = style;

		int[] side = b.nextCell(road(12)[0], road(12)[1]);
		for (int row = side[0] - 1; row <= side[0] + 1; row++)
			m.tileLayers[0][row][side[1] - 1] = (byte) (22 + o);
		assertEquals(300, rent(m, side));
	}

	@Test
	public void p_everyLevelRouteClosesThroughItsTiles() throws Exception {
		for (int lv = 1; lv <= 3; lv++) {
			MapScreen m = map(lv);
			int n = m.route.size();
			assertTrue(n > 8);
			java.util.HashSet<String> seen = new java.util.HashSet<String>();
			for (int i = 0; i < n; i++) {
				int[] c = (int[]) m.route.elementAt(i);
				String at = "L" + lv + " " + c[0] + "," + c[1];
				assertTrue(at, seen.add(c[0] + "," + c[1]));
				assertArrayEquals(at, (int[]) m.route.elementAt((i + 1) % n), m.nextCell(c[0], c[1]));
				int t = m.tileLayers[0][c[0]][c[1]];
				assertTrue(at, t >= 1 && t < 20);
				if (t == 12 || t == 13)
					assertEquals(at, -1, m.getBuildAt(c).buKind);
				assertEquals(at, t == 12 || t == 13, m.getBuildAt(c).isBuilding);
			}
			for (int i = 0; i < 3; i++) {
				int[] p = m.buildingPos[i];
				assertTrue("L" + lv, seen.contains(p[0] + "," + p[1]));
				assertEquals(9, m.tileLayers[0][p[0]][p[1]]);
			}
			int[][] beds = (int[][]) field(m, "hospitalPos");
			for (int[] bed : beds)
				assertEquals("L" + lv, 0, m.tileLayers[1][bed[0]][bed[1]]);
		}
	}
}
