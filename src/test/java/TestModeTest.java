import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** Test mode, started from a jad with IS_TEST_MODE: true. */
public class TestModeTest extends GameHarness {

	static boolean flag(String name) throws Exception {
		return ((Boolean) field(screen, name)).booleanValue();
	}

	/** Presses key six times; the switch must stay off until the sixth press. */
	static void sixTimes(int key, String name) throws Exception {
		for (int i = 0; i < 5; i++)
			press(key);
		assertFalse(name + " after five presses", flag(name));
		press(key);
		assertTrue(name + " after six presses", flag(name));
	}

	/** Counts the pure red pixels the screen paints in its top-left corner, with its own repaints held. */
	static int redTopLeft() throws Exception {
		int[] rgb = new int[40 * 10];
		paintHeld().getRGB(rgb, 0, 40, 0, 0, 40, 10);
		int n = 0;
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xffffff) == 0xff0000)
				n++;
		return n;
	}

	@Test
	public void sixPressesToggleTheSwitchesAndFreeMemoryShows() throws Exception {
		File jad = File.createTempFile("testmode", ".jad");
		jad.deleteOnExit();
		try (FileWriter w = new FileWriter(jad)) {
			w.write("MIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\nMIDlet-1: Game,,Game\n"
					+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\nIS_TEST_MODE: true\n");
		}
		start(jad.getPath());
		assertTrue(GameCanvas.testMode);
		startToMenu();
		startNewGame();
		int me = screen.state.sel[1];
		waitFor("the human's turn", () -> screen.isPlayerTurn && screen.activePlayer.nextState == 1
				&& screen.inputEnabled && !screen.popupOpen, 120000);

		assertTrue("the free memory shows", redTopLeft() > 0);
		GameCanvas.testMode = false;
		assertEquals("nothing red there without test mode", 0, redTopLeft());
		GameCanvas.testMode = true;

		sixTimes(55, "showDebugInfo");
		int[] gold = { screen.players[0].gold, screen.players[1].gold, screen.players[2].gold };
		int energy = screen.players[me].energy;
		sixTimes(51, "showTestLabel");
		sixTimes(49, "cheatMoney");
		for (int i = 0; i < 3; i++)
			assertEquals(gold[i] + (i == me ? 1000 : -1000), screen.players[i].gold);
		assertEquals(energy + 4, screen.players[me].energy);

		// Speed keys: in the map view, right slows the frames by 50 ms instead of scrolling.
		sixTimes(57, "showSpeedInfo");
		setField(screen, "phase", Integer.valueOf(6));
		long interval = GameCanvas.frameInterval;
		int x = screen.board.screenX;
		press(RIGHT);
		assertEquals(interval + 50, GameCanvas.frameInterval);
		assertEquals(x, screen.board.screenX);
		press(LEFT);
		for (int i = 0; i < 6; i++)
			press(57);
		assertFalse(flag("showSpeedInfo"));
		press(RIGHT);
		assertEquals(interval, GameCanvas.frameInterval);
		assertTrue(screen.board.screenX != x);
	}
}
