/*
 * Drives the game through its harness in name order, so each test starts from the screen the one
 * before left: the first start with its sound question, the music switch, menu moves with help and
 * About, pause and restart, GameData's kept choices and slots, then the exit. Music checks go
 * through track(), which reaches the renderer's player by reflection and caches the parsed track
 * number per player object in lastPlayer and lastTrack. pauseAndStartAgain drives the host's pause
 * and resume and waits for a newly started player before comparing its track. The exit test sorts
 * last by name, since it ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.Sequence;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Start, sound, main menu and pause, and GameData's rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest extends GameHarness {
	/**
	 * Player object whose track was last parsed; while the renderer keeps the same player, track()
	 * returns lastTrack without reading the data again.
	 */
	private static Object lastPlayer;
	private static int lastTrack;

	@BeforeClass
	public static void startGame() throws Exception {
		start("game.jad");
	}

	static Object player() throws Exception {
		return field(field(GameCanvas.class, "renderer"), "player");
	}

	/** The track Renderer plays now (from the "placeholder n" name in its MIDI data), or -1. */
	static int track() throws Exception {
		Object p = player();
		if (p == null)
			return -1;
		// A new player object means a new track was sent, so its name is parsed once here.
		if (p != lastPlayer) {
			Sequence seq = (Sequence) field(p, "sequence");
			String s;
			if (seq != null) {
				s = new String(((MetaMessage) seq.getTracks()[0].get(0).getMessage()).getData(), "ISO-8859-1");
			} else {
				// Without a sound device the player never read its data.
				byte[] b = new byte[64];
				// Reads at most 64 bytes from the renderer's stream in one read call and decodes
				// just the bytes it returned.
				s = new String(b, 0, ((InputStream) field(field(GameCanvas.class, "renderer"), "stream")).read(b),
						"ISO-8859-1");
			}
			// Takes the single character after "placeholder " (12 characters long), so
			// "placeholder 5" gives '5' - '0' = 5.
			lastTrack = s.charAt(s.indexOf("placeholder ") + 12) - '0';
			lastPlayer = p;
		}
		// Each call also requires the player to be started, so a stopped player fails the test
		// instead of reporting its old track.
		assertEquals(Player.STARTED, ((Player) p).getState());
		return lastTrack;
	}

	static int[] sel() {
		return screen.state.sel;
	}

	@Test
	public void a_firstStartAsksAboutSoundThenSplashAndMenuPlayTheirTracks() throws Exception {
		waitFor("the logo image", () -> GameCanvas.imageCache.get("0logo.png") != null);
		assertTrue("no choices kept yet: the logo asks", screen.state.askSound);
		// Until the logo is cached a loading text shows, white on the blue fill.
		Object logo = GameCanvas.imageCache.remove("0logo.png");
		int[] rgb = new int[screen.getWidth() * screen.getHeight()];
		// The held frame is read back as whole-screen RGB to count pure white pixels, ignoring
		// alpha.
		paintHeld().getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		GameCanvas.imageCache.put("0logo.png", logo);
		int white = 0;
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xffffff) == 0xffffff)
				white++;
		assertTrue("the loading text is white", white > 0);
		GameScreen.frameCount = 100;
		Thread.sleep(800);
		assertEquals("the logo waits for the answer", 0, intField("screenState"));
		// LEFT then RIGHT both write keptChoices[0] at once; the RIGHT value 1 is the music-on
		// answer that test b then switches.
		press(LEFT);
		assertEquals(0, sel()[0]);
		assertEquals(0, screen.state.keptChoices[0]);
		press(RIGHT);
		assertEquals(1, screen.state.keptChoices[0]);
		press(FIRE);
		waitFor("the splash", () -> intField("screenState") == 1);
		assertEquals(0, track());
		waitFor("the splash frames", () -> screen.framesReady);
		GameScreen.frameCount = 1000;
		waitFor("the menu", () -> intField("screenState") == 2);
		assertEquals(5, track());
		assertEquals(0, intField("menuChoice"));
	}

	@Test
	public void b_menuEntry2TurnsTheMusicOffAndOn() throws Exception {
		menuTo(2);
		press(FIRE);
		// Entry 2 flips keptChoices[0] to 0 and stops the player, so track() gives -1.
		assertEquals(0, screen.state.keptChoices[0]);
		assertEquals(-1, track());
		// Back from About the menu sends its track again, held back while the music is off.
		menuTo(5);
		press(FIRE);
		press(FIRE);
		assertEquals(2, intField("screenState"));
		assertEquals(-1, track());
		menuTo(2);
		press(FIRE);
		assertEquals(1, screen.state.keptChoices[0]);
		assertEquals(5, track());
	}

	@Test
	public void c_menuCyclesAndHelpAndAboutOpenAndClose() throws Exception {
		menuTo(0);
		press(LEFT);
		assertEquals("left from the first entry wraps to exit", 4, intField("menuChoice"));
		press(RIGHT);
		press(RIGHT);
		assertEquals(1, intField("menuChoice"));

		menuTo(3);
		press(FIRE);
		assertEquals(3, intField("menuPage"));
		Object help = field(screen, "messageBox");
		int first = ((Integer) field(help, "firstLine")).intValue();
		press(DOWN);
		assertTrue("the help page scrolls down", ((Integer) field(help, "firstLine")).intValue() > first);
		press(UP);
		assertEquals(first, ((Integer) field(help, "firstLine")).intValue());
		press(FIRE);
		assertEquals(0, intField("menuPage"));
		assertEquals(0, intField("menuChoice"));

		menuTo(5);
		press(FIRE);
		assertEquals(4, intField("screenState"));
		press(49);
		assertEquals("other keys leave About open", 4, intField("screenState"));
		press(SOFT_RIGHT);
		assertEquals(2, intField("screenState"));
	}

	@Test
	public void d_pausedAndStartedAgainKeepsMenuAndPlayAndSendsTheirMusicAgain() throws Exception {
		menuTo(3);
		// Each of the five cycles must bring back the menu track, 5.
		for (int i = 0; i < 5; i++)
			pauseAndStartAgain(5);
		assertEquals(2, intField("screenState"));
		assertEquals(3, intField("menuChoice"));

		// Opens a new game and steps through its pages with the arrows and SOFT_LEFT up to play.
		menuTo(0);
		press(FIRE);
		press(RIGHT);
		press(SOFT_LEFT);
		press(RIGHT);
		press(RIGHT);
		press(SOFT_LEFT);
		waitFor("play", () -> intField("screenState") == 3 && screen.activePlayer != null);
		assertEquals("play starts the chosen style's track", 3, track());
		Object active = screen.activePlayer;
		for (int i = 0; i < 5; i++)
			pauseAndStartAgain(3);
		assertEquals(3, intField("screenState"));
		assertSame(active, screen.activePlayer);
	}

	/**
	 * The host pauses the MIDlet and shows its own screen for a second, then starts it again and
	 * gives the screen back, as the device does around a call. The game must send its track again.
	 */
	static void pauseAndStartAgain(int track) throws Exception {
		MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
		Object before = player();
		host.pauseApp();
		host.getDisplayAccess().setCurrent(new Form("call"));
		// Waiting for wasShown to drop makes the later setCurrent a real hidden-to-shown change.
		waitFor("the hidden loop", () -> !((Boolean) field(screen, "wasShown")).booleanValue());
		Thread.sleep(1000);
		host.startApp();
		host.getDisplayAccess().setCurrent(screen);
		// A started player that differs from the one before proves the track was sent again, not
		// just left playing.
		waitFor("the music sent again", () -> {
			Object p = player();
			return p != null && p != before && ((Player) p).getState() == Player.STARTED;
		}, 10000);
		assertEquals(track, track());
	}

	@Test
	public void e_gameDataKeepsChoicesAndSlotsAcrossARestart() throws Exception {
		// A fresh GameData reads what the earlier tests stored, so the sound question is not asked
		// again.
		GameData again = new GameData(screen, 2, 3, 3, 3);
		again.init();
		assertFalse("kept choices: no sound question", again.askSound);
		assertArrayEquals(new int[] { 1, 1, 2 }, again.sel);

		// A 40-byte record with one nonzero byte makes the round trip through slot 1 checkable
		// byte by byte.
		byte[] save = new byte[40];
		save[3] = 7;
		again.saveData(1, save);
		GameData third = new GameData(screen, 2, 3, 3, 3);
		third.init();
		assertTrue(third.isSlotUsed(1));
		assertArrayEquals(save, third.loadData(1));
		// An unused slot reports false and loads as an empty array.
		assertFalse(third.isSlotUsed(2));
		assertEquals(0, third.loadData(2).length);
	}

	/** Last: ends the MIDlet. Without --quit MicroEmulator does not exit the JVM but starts its launcher. */
	@Test
	public void z_exitEntryEndsTheMidlet() throws Exception {
		// SOFT_RIGHT is pressed until the menu shows, whatever screen the earlier tests left open.
		waitFor("the menu", () -> {
			if (intField("screenState") != 2)
				press(SOFT_RIGHT);
			return intField("screenState") == 2;
		}, 120000);
		menuTo(4);
		press(FIRE);
		// Exiting marks the MIDlet destroyed, drops it as the bridge's current MIDlet and clears
		// the first store.
		assertTrue((Boolean) field(midlet, "destroyed"));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertNull(((Object[]) field(screen.state, "stores"))[0]);
	}
}
