import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's music through MMAPI, one MIDI track per event: 0 the splash, 1 to 4 the home
 * styles in play, 5 the menu. Track n is the resource /music/n.mid. The real music is missing, so
 * each track is a blank placeholder: a valid MIDI file holding four seconds of silence.
 */
final class Renderer {
	private Player player = null;
	private InputStream stream = null;

	/**
	 * Stops the current track and plays track loopCount times; -1 loops for ever. Failures,
	 * including a missing sound device, are printed and leave no track playing.
	 */
	public synchronized void play(int track, int loopCount) {
		stop();
		try {
			stream = getClass().getResourceAsStream("/music/" + track + ".mid");
			if (stream == null) {
				System.out.println("playMusic err:" + track + " no track");
				return;
			}

			player = Manager.createPlayer(stream, "audio/midi");
			player.setLoopCount(loopCount);
			player.start();
		} catch (Exception e) {
			System.out.println("playMusic err:" + track + " " + e.toString());
			stop();
		}
	}

	/**
	 * Stops and closes the current player, if any.
	 */
	public synchronized void stop() {
		if (player != null) {
			try {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				player.close();
			} catch (Exception e) {
				System.out.println("stopMusic err:" + e.toString());
			}
			player = null;
		}

		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
			stream = null;
		}
	}
}
