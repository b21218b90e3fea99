import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The card store and playing cards from the hand, then the PlayerAi card rules. The two
 * AI players are kept in phase 3 so that their turns end at once and the human's turn comes back
 * in about three seconds; the game's Random is replaced by a scripted one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardsTest extends GameHarness {
	static int hum;
	static int ai;
	static PlayerAi me;
	static MapScreen b;
	static Script rnd = new Script();

	/** Gives queued values, or fixed while it is set, else real random numbers. */
	static class Script extends Random {
		volatile Integer fixed;
		final LinkedList<Integer> q = new LinkedList<Integer>();

		public synchronized int nextInt() {
			if (fixed != null)
				return fixed;
			Integer v = q.poll();
			return v != null ? v : super.nextInt();
		}

		/** Values that make randomCardText or drawCards keep card with weight column col. */
		synchronized void card(int card, int col) {
			int idx = card < 19 ? card - 1 : card - 2;
			for (int i = Drawable.cardChances[card - 1][col] > 0 ? 5 : 0; i < 6; i++) {
				q.add(idx);
				q.add(0);
			}
		}
	}

	@BeforeClass
	public static void begin() throws Exception {
		startToMenu();
		startNewGame();
		setField(screen, "random", rnd);
		hum = screen.state.sel[1];
		ai = (hum + 1) % 3;
		me = screen.players[hum];
		b = screen.board;
		for (int i = 0; i < 3; i++)
			if (i != hum)
				screen.players[i].phase = 3;
	}

	static void waitIdle() throws Exception {
		waitFor("the human's turn", () -> screen.isPlayerTurn && screen.activePlayer == me && me.nextState == 1
				&& !screen.popupOpen && intField("phase") == 0 && screen.inputEnabled && screen.actionCounter == 0
				&& screen.eventTimer == 0, 60000);
	}

	/** Puts the human on a route cell and clears the road of blocks and NPCs. */
	static void place(int routeIdx) {
		int[] c = cell(routeIdx);
		b.tileLayers[1][b.charPos[hum][0]][b.charPos[hum][1]] = 0;
		b.charPos[hum][0] = c[0];
		b.charPos[hum][1] = c[1];
		b.clearRoadMarks();
		b.setPosition(c[0], c[1]);
	}

	static void hand(PlayerAi p, int... cards) {
		p.hand.removeAllElements();
		for (int c : cards)
			p.hand.addElement(new Integer(c));
	}

	static Vector list(int... cards) {
		Vector v = new Vector();
		for (int c : cards)
			v.addElement(new Integer(c));
		return v;
	}

	/** Action bar entry 1, then fire on the first card of the hand. */
	static void playFirstCard() throws Exception {
		for (int i = 0; i < 5 && intField("barChoice") != 1; i++)
			press(RIGHT);
		press(FIRE);
		assertEquals(3, intField("phase"));
		press(FIRE);
	}

	static void waitPopupClosed() throws Exception {
		waitFor("the message to close", () -> !screen.popupOpen && screen.inputEnabled);
	}

	/** The next roll shows two ones: two steps. */
	static void rollTwo() throws Exception {
		rnd.fixed = 0;
		waitFor("the move", () -> me.nextState == 5);
		rnd.fixed = null;
	}

	@Test
	public void a_card28RefusedThenDiscarded() throws Exception {
		waitIdle();
		hand(me, 28, 1);
		playFirstCard();
		assertArrayEquals(new int[] { 6, 25 }, msg());
		assertTrue(screen.popupOpen);
		press(SOFT_RIGHT);
		assertEquals(list(28, 1), me.hand);
		assertEquals(3, intField("phase"));
		press(SOFT_LEFT);
		assertEquals(list(1), me.hand);
		press(SOFT_LEFT);
		assertEquals(0, me.hand.size());
		press(SOFT_RIGHT);
		assertEquals(0, intField("phase"));
		// With no card left, entry 1 only says so.
		press(FIRE);
		assertArrayEquals(new int[] { 1, 3 }, msg());
		press(SOFT_LEFT);
		assertEquals(0, intField("phase"));
		assertEquals(1, me.nextState);
	}

	@Test
	public void b_storeBuyRefusedAndDiscard() throws Exception {
		waitIdle();
		place(3);
		hand(me, 1);
		me.gold = 5000;
		playFirstCard();
		waitFor("the store", () -> intField("phase") == 4);
		assertArrayEquals(cell(4), b.charPos[hum]);
		Vector stock = ((Vector[]) field(screen, "cardPiles"))[0];
		assertEquals(15, stock.size());
		int price = intField("cardPrice");
		int card = screen.cardId;
		press(SOFT_LEFT);
		assertEquals(list(card), me.hand);
		assertEquals(5000 - price, me.gold);
		assertEquals(14, stock.size());
		// Gold equal to the price is not enough.
		me.gold = intField("cardPrice");
		press(SOFT_LEFT);
		assertArrayEquals(new int[] { 1, 4 }, msg());
		press(SOFT_LEFT);
		assertEquals(1, me.hand.size());
		// A full hand is refused before the gold is looked at.
		me.gold = 50000;
		while (me.hand.size() < me.handLimit)
			me.hand.addElement(new Integer(2));
		press(SOFT_LEFT);
		assertArrayEquals(new int[] { 1, 0 }, msg());
		press(SOFT_LEFT);
		assertEquals(14, stock.size());
		// Down goes to the hand row, where confirm discards for free.
		press(DOWN);
		press(SOFT_LEFT);
		assertEquals(11, me.hand.size());
		assertEquals(50000, me.gold);
		press(SOFT_RIGHT);
		assertEquals(0, intField("phase"));
	}

	@Test
	public void c_storeOpensOnTheStock() throws Exception {
		// The last visit was left on the hand row; a new visit buys again.
		waitIdle();
		hand(me, 1);
		screen.openStore();
		press(SOFT_LEFT);
		assertEquals(2, me.hand.size());
		press(SOFT_RIGHT);
	}

	@Test
	public void d_card13Moves15() throws Exception {
		waitIdle();
		place(29);
		hand(me, 13);
		playFirstCard();
		assertEquals(0, me.hand.size());
		waitFor("the walk", () -> me.nextState >= 8);
		assertArrayEquals(cell(14), b.charPos[hum]);
	}

	@Test
	public void e_card14BlocksTheChosenCell() throws Exception {
		waitIdle();
		place(14);
		hand(me, 14);
		playFirstCard();
		assertEquals(1, intField("phase"));
		assertArrayEquals(cell(14), new int[] { screen.cursorMapX, screen.cursorMapY });
		// The human's own cell is taken.
		press(SOFT_LEFT);
		assertArrayEquals(new int[] { 6, 24 }, msg());
		waitPopupClosed();
		// The cursor stops at the last cell on screen.
		for (int i = 0; i < 10; i++)
			press(LEFT);
		assertTrue(b.isBlocked(screen.cursorMapX, screen.cursorMapY - 1));
		assertFalse(b.isBlocked(screen.cursorMapX, screen.cursorMapY));
		while (screen.cursorMapY < cell(15)[1])
			press(RIGHT);
		press(DOWN);
		int[] c = cell(15);
		assertArrayEquals(c, new int[] { screen.cursorMapX, screen.cursorMapY });
		press(SOFT_LEFT);
		assertEquals(91, b.tileLayers[1][c[0]][c[1]]);
		// Whatever the roll, the walk ends on the block.
		waitFor("the walk", () -> me.nextState >= 8);
		assertArrayEquals(c, b.charPos[hum]);
	}

	@Test
	public void f_card20BarsTheChosenPlayer() throws Exception {
		waitIdle();
		place(12);
		hand(me, 20);
		PlayerAi target = screen.players[ai];
		target.phase = 0;
		playFirstCard();
		assertEquals(2, intField("phase"));
		while (intField("menuCursor") != ai)
			press(DOWN);
		press(SOFT_LEFT);
		assertEquals(10, target.cardSlots[3]);
		assertEquals(3, target.cardCharges[9]);
		assertArrayEquals(new int[] { 6, 14 }, msg());
		target.phase = 3;
		rollTwo();
		waitFor("the walk", () -> me.nextState >= 8);
		assertArrayEquals(cell(14), b.charPos[hum]);
	}

	@Test
	public void g_card23SwapsRichestAndPoorest() throws Exception {
		waitIdle();
		place(12);
		hand(me, 23);
		PlayerAi p1 = screen.players[ai], p2 = screen.players[(hum + 2) % 3];
		me.gold = 5000;
		p1.gold = 800;
		p2.gold = 2000;
		playFirstCard();
		assertArrayEquals(new int[] { 6, 17 }, msg());
		rollTwo();
		assertEquals(800, me.gold);
		assertEquals(5000, p1.gold);
		assertEquals(2000, p2.gold);
		waitFor("the walk", () -> me.nextState >= 8);
	}

	@Test
	public void h_hospitalWithAndWithoutCard28() throws Exception {
		waitIdle();
		me.gold = 5000;
		// selectedPlayer is left from an earlier card; a fate hospital visit must not read it.
		screen.selectedPlayer = ai;
		hand(me, 28, 1);
		me.setStatus(0, 1, 3);
		assertEquals(5500, me.gold);
		assertEquals(list(1), me.hand);
		assertTrue(me.hospitalCardUsed);
		assertEquals(3, me.phase);
		me.setStatus(0, 1, 3);
		assertEquals(5100, me.gold);
		assertFalse(me.hospitalCardUsed);
		// Sent there by the current player's card: nobody pays.
		PlayerAi other = screen.players[ai];
		other.gold = 3000;
		other.setStatus(0, 1, 3);
		assertEquals(3000, other.gold);
		assertEquals(5100, me.gold);
		other.resetCards();
		me.resetCards();
		me.phase = 0;
	}

	@Test
	public void i_statusSlotsTickAndExpiry() throws Exception {
		waitIdle();
		PlayerAi p = new PlayerAi(screen, ai);
		p.setStatus(2, 5, 2);
		assertEquals(5, p.cardSlots[2]);
		assertEquals(2, p.cardCharges[4]);
		assertArrayEquals(new int[] { 4, 2 }, (int[]) p.activeCards.elementAt(0));
		// A new type in the slot stops the old one's count.
		p.setStatus(2, 6, 1);
		assertEquals(0, p.cardCharges[4]);
		assertEquals(1, p.cardCharges[5]);
		p.tickCards();
		assertEquals(0, p.activeCards.size());
		assertEquals(6, p.cardSlots[2]);
		p.applyCards();
		assertEquals(0, p.cardSlots[2]);
		// A hospital stay that runs out puts the player back on the spawn cell.
		place(14);
		me.gold = 5000;
		me.setStatus(0, 1, 1);
		me.tickCards();
		me.applyCards();
		assertEquals(0, me.cardSlots[0]);
		assertEquals(0, me.phase);
		assertArrayEquals(b.spawnPos, b.charPos[hum]);
		assertArrayEquals(b.spawnPos, new int[] { b.cellX, b.cellY });
		assertEquals(0, b.tileLayers[1][cell(14)[0]][cell(14)[1]]);
	}

	@Test
	public void j_drawCardsWeightsAndLimit() throws Exception {
		waitIdle();
		// Drawing on one's own turn uses weight column 0, where card 17 has 25.
		PlayerAi own = new PlayerAi(screen, hum);
		rnd.card(17, 0);
		own.drawCards(1);
		assertEquals(list(17), own.hand);
		// Another player uses column 1, where 17 has 0: it is drawn again.
		PlayerAi other = new PlayerAi(screen, ai);
		rnd.q.addAll(Arrays.asList(16, 0, 0, 0));
		other.drawCards(1);
		assertEquals(list(1), other.hand);
		other.handLimit = 2;
		other.drawCards(3);
		assertEquals(2, other.hand.size());
		assertArrayEquals(new int[] { 1, 2 }, msg());
		screen.popupOpen = false;
		screen.inputEnabled = true;
	}

	@Test
	public void k_pickTargetNeedsEnergy() throws Exception {
		PlayerAi p = new PlayerAi(screen, ai);
		p.homeOptions = new Vector();
		assertEquals(-1, p.pickHome());
		p.homeOptions.addElement(new int[] { 121, 3 });
		p.homeOptions.addElement(new int[] { 122, 5 });
		assertEquals(8, p.homesBuilt());
		p.energy = 2;
		rnd.q.add(0);
		assertEquals(-1, p.pickHome());
		// effectFlags[6] takes one off each cost.
		p.effectFlags[6] = true;
		rnd.q.add(0);
		assertEquals(0, p.pickHome());
	}

	/** Runs body as if it were ai's turn, with the human's turn held still. */
	static void asAi(Runnable body) throws Exception {
		waitIdle();
		me.nextState = 10;
		screen.currentPlayer = ai;
		screen.isPlayerTurn = false;
		try {
			body.run();
		} finally {
			rnd.q.clear();
			screen.currentPlayer = hum;
			screen.isPlayerTurn = true;
			screen.popupOpen = false;
			screen.inputEnabled = true;
			screen.actionCounter = 0;
			me.nextState = 1;
		}
	}

	@Test
	public void l_aiBuysCards() throws Exception {
		PlayerAi p = screen.players[ai];
		asAi(() -> {
			hand(p);
			p.gold = 2000;
			p.playTurn(3);
			assertEquals(0, p.hand.size());
			p.gold = 5000;
			hand(p, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
			p.playTurn(3);
			assertEquals(10, p.hand.size());
			// Three to buy: 17 and 18 as the first two, then 25 (AI weight 0) is passed over.
			hand(p);
			rnd.q.add(1);
			rnd.card(17, 1);
			rnd.card(18, 1);
			rnd.card(25, 1);
			rnd.card(1, 1);
			p.playTurn(3);
			assertEquals(list(17, 18, 1), p.hand);
			assertEquals(5000 - 1200 - 1000 - 300, p.gold);
		});
	}

	@Test
	public void m_aiChoosesACard() throws Exception {
		PlayerAi p = screen.players[ai], p2 = screen.players[(hum + 2) % 3];
		int[] shown = (int[]) field(screen, "msgIndex");
		asAi(() -> {
			// Poor, holding 23, with a richer player: plays 23.
			p.gold = 1500;
			me.gold = 5000;
			p2.gold = 500;
			hand(p, 23);
			p.playTurn(2);
			assertEquals(23, screen.cardId);
			assertArrayEquals(new int[] { 6, 0 }, shown.clone());
			screen.popupOpen = false;
			// Poor but the richest: keeps 16.
			me.gold = 1000;
			hand(p, 16);
			shown[0] = -9;
			p.playTurn(2);
			assertEquals(-9, shown[0]);
			assertEquals(list(16), p.hand);
			// The list order picks 21 over 1 and 27, aimed at the human.
			p.gold = 5000;
			hand(p, 1, 27, 21);
			p.playTurn(2);
			assertEquals(21, screen.cardId);
			assertEquals(hum, screen.selectedPlayer);
			assertArrayEquals(new int[] { 6, 1 }, shown.clone());
			screen.popupOpen = false;
			// 17 is of no use to an AI: discarded, and the roll comes next.
			screen.actionCounter = 0;
			hand(p, 17);
			p.playTurn(2);
			assertEquals(0, p.hand.size());
			assertEquals(4, p.nextState);
			assertEquals(1, screen.actionCounter);
		});

		// 27 and 26 need no target. On real turns each is shown through 6/0 and acts when its
		// notice is closed. 27's holder has a full hand, so 26 gives it nothing whichever goes
		// first.
		waitIdle();
		hand(reset(ai, 5000, 0), 27, 1, 1, 1, 1, 1, 1, 1);
		p.handLimit = 8;
		hand(reset(p2.playerIndex, 5000, 0), 26, 1, 1, 1, 1, 1, 1, 1);
		hand(me, 2, 2, 2);
		place(12);
		press(FIRE);
		rollTwo();
		Vector seen = otherTurns((n, closed) -> {
			if (n == 21 && !closed) {
				int i = 0;
				while (b.tileLayers[1][cell(i)[0]][cell(i)[1]] != 0)
					i++;
				b.tileLayers[1][cell(i)[0]][cell(i)[1]] = 91;
			}
			for (int i = 0; n == 21 && closed && i < b.route.size(); i++)
				assertTrue("road marks cleared", (b.tileLayers[1][cell(i)[0]][cell(i)[1]] & 0xff) <= 3);
			for (int i = 0; n == 20 && closed && i < 3; i++)
				assertEquals("hands filled", screen.players[i].handLimit, screen.players[i].hand.size());
		});
		assertTrue(seen.contains(620) && seen.contains(621));

		// 22 pools all hands and deals them back; the scripted shuffle moves every card one place.
		hand(reset(ai, 5000, 0), 22, 1, 1, 1, 1, 1, 1, 1);
		p.handLimit = 12;
		p2.phase = 3;
		hand(p2);
		hand(me, 2, 2, 2);
		place(12);
		press(FIRE);
		rollTwo();
		seen = otherTurns((n, closed) -> {
			if (n == 16)
				rnd.fixed = closed ? null : 0;
			if (n == 16 && closed) {
				assertEquals(3, me.hand.size());
				assertTrue("hands shuffled", me.hand.contains(1));
				assertEquals(7, p.hand.size());
			}
		});
		assertTrue(seen.contains(616));
	}

	interface Notice {
		void closing(int index, boolean closed) throws Exception;
	}

	/**
	 * Plays the other turns until the human's turn is back, closing each notice that waits for a
	 * key; n runs just before and just after a card notice 6/index is closed. Returns the notices
	 * closed, as category * 100 + index.
	 */
	static Vector otherTurns(Notice n) throws Exception {
		Vector seen = new Vector();
		waitFor("the other turns", () -> screen.currentPlayer != hum);
		String[] texts = (String[]) field(screen, "menuTexts");
		int[] base = (int[]) field(screen, "msgBase");
		waitFor("the human's turn again", () -> {
			// The popup opens before the box reads its text's time= tag, so a press could close a
			// timed notice as it is laid out, and its effect then races the layout. Whether a
			// notice waits for a key is read from its own text instead, once the popup is open.
			int[] m = screen.popupOpen ? msg() : null;
			if (m != null && texts[base[m[0]] + m[1]].indexOf("time=") == -1) {
				seen.addElement(new Integer(m[0] * 100 + m[1]));
				if (m[0] == 6)
					n.closing(m[1], false);
				press(SOFT_LEFT);
				if (m[0] == 6)
					n.closing(m[1], true);
			}
			return screen.currentPlayer == hum;
		}, 90000);
		waitIdle();
		return seen;
	}
}
