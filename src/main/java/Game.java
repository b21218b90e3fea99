/*
 * Shows a single GameScreen, built with this MIDlet, on the display at first start. A resume after
 * pauseApp skips that and leaves the current screen in place.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
	private GameScreen screen = new GameScreen(this);

	private static Display display = null;
	private static boolean wasPaused = false;

	protected void startApp() {
		if (wasPaused) {
			wasPaused = false;
		} else {
			if (display == null)
				display = Display.getDisplay(this);
			display.setCurrent(screen);
		}
	}

	protected void pauseApp() {
		wasPaused = true;
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
