/*
 * Full-screen canvas base that loads shared resources and draws them. Images come from /images/
 * and are cached by name plus .png. calculateFrames splits listed sheets into equal frames, which
 * drawFrame clips out. /String.txt is first scanned with a null key to index its sections by
 * header; a key then returns that section's lines. paint picks the normal and large font indices
 * on its first call, then hands over to paintOverlay. The drawing helpers use the Graphics that
 * paint stores, so they work only after a paint.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Drawable, CommandListener {
	public Game game = null;

	private static boolean musicEnabled = true;
	public static long frameInterval = 250L;
	private static boolean commandsEnabled = true;

	public static boolean testMode = false;
	public static int leftSoftKey = 6;
	public static int rightSoftKey = 7;

	public GameData state = null;

	public static boolean started = false;
	/**
	 * Static and shared; keys carry the .png suffix, and entries stay until unloadImages removes
	 * them.
	 */
	public static Hashtable imageCache = new Hashtable();
	/**
	 * Holds two kinds of int arrays: {frame width, frame height, columns, rows} under image names
	 * from calculateFrames, and {byte offset, byte length} under section headers from
	 * loadStrings(null).
	 */
	private Hashtable frameInfo = new Hashtable();
	private int bufferSize = 2000;

	public boolean framesReady = false;
	public Graphics graphics = null;

	public Font font = null;

	public static int fontIndex = 0;

	private static int charWidth = 0;
	public static int fontHeight = 0;
	public static int[] fontHeights = { 0, 0, 0 };
	public static int[] fontWidths = { 0, 0, 0 };
	private static int[] baselines = { 0, 0, 0 };

	public static int normalFont = 0;
	public static int largeFont = 2;

	public static boolean keyHeld = false;

	public static int heldKey = 0;
	public static int lastRepeatFrame = 0;

	private static Renderer renderer = new Renderer();

	private Command leftCommand = null;
	private Command rightCommand = null;

	public static boolean handlingCommand = false;
	public static boolean handlingKey = false;

	public GameCanvas(Game game) {
		try {
			this.game = game;

			setFullScreenMode(true);

			String testProp;
			// Test mode is on only when the IS_TEST_MODE application property is exactly true; any
			// exception during setup is ignored.
			if ((testProp = game.getAppProperty("IS_TEST_MODE")) != null
					&& testProp.equals("true"))
				testMode = true;

			// With commands disabled, this canvas listens for its own commands and the soft keys
			// take codes 101 (left) and 100 (right).
			if (!commandsEnabled) {
				setCommandListener(this);
				leftSoftKey = 101;
				rightSoftKey = 100;
			}
		} catch (Exception e) {
		}
	}

	public final void startGame() {
		loadStrings(GameScreen.stringKeys[0]);
		loadStrings(null);
		started = true;
	}

	/**
	 * Each frameNames entry is name,columns,rows, and a frame's size is the image size divided by
	 * that grid, e.g. a 96x32 sheet with 3,1 gives 32x32 frames. Any exception stops the remaining
	 * entries, yet framesReady is still set, so later calls do nothing.
	 */
	public final void calculateFrames() {
		if (framesReady)
			return;

		int frameW = 0, frameH = 0;

		String imageName = null;
		try {
			for (int i = 0; i < frameNames.length; i++) {
				String frameInfo = frameNames[i];
				String[] parts = GameScreen.splitCommas(frameInfo);

				imageName = parts[0];
				loadImages(new String[] { imageName });

				int cols = Integer.parseInt(parts[1]);
				int rows = Integer.parseInt(parts[2]);

				frameW = getImageWidth(imageName) / cols;
				frameH = getImageHeight(imageName) / rows;

				this.frameInfo.put(imageName, new int[] { frameW, frameH, cols,
						rows });
			}
		} catch (Exception e) {
			System.out.println("calculateFrameWH err:" + imageName + ".png -" + e.toString());
		}

		framesReady = true;
	}

	/**
	 * With a null key it only indexes sections and returns null. With a key it returns that
	 * section's lines, or null when the key is unknown or reading fails, since every exception is
	 * caught.
	 */
	public final String[] loadStrings(String key) {
		InputStream inputStream = null;
		String[] result = null;

		try {
			InputStream in = getClass()
					.getResourceAsStream("/String.txt");
			inputStream = in;

			if (key != null) {
				int[] range = (int[]) frameInfo.get(key);
				in.skip(range[0]);

				byte[] buffer = new byte[range[1]];

				int bytesRead;
				if ((bytesRead = in.read(buffer)) != -1) {
					// A read may return fewer bytes than asked; reading goes on until the section
					// is full.
					int n;
					while (bytesRead < buffer.length
							&& (n = in.read(buffer, bytesRead, buffer.length - bytesRead)) != -1) {
						bytesRead += n;
					}
					Vector strings = new Vector();

					byte[] lineBytes = new byte[bufferSize];
					int writePos = 0;

					// Lines end at CR; LF, CR and zero bytes are dropped and the rest is decoded
					// as UTF-8, so any text after the section's last CR is not returned.
					for (int i = 0; i < buffer.length; i++) {
						int b = buffer[i];

						if ((byte) b != 10 && (byte) b != 13 && (byte) b != 0) {
							lineBytes[writePos++] = (byte) b;
						}

						if ((byte) b == 13) {
							String line = new String(lineBytes, 0, writePos, "UTF-8");
							strings.addElement(line);
							lineBytes = new byte[bufferSize];
							writePos = 0;
						}
					}

					result = new String[strings.size()];
					strings.copyInto(result);
				}
			} else {
				int b;
				String savedKey2 = "";

				int savedStart = 0;
				int keyCount = 0;
				int totalBytes = 0;
				int writePos = 0;
				byte[] line = new byte[bufferSize];

				// Bytes are read one at a time; reading stops at end of stream or when a single
				// line fills the buffer.
				while ((b = in.read()) != -1 && writePos < line.length) {
					totalBytes++;

					if ((byte) b != 10 && (byte) b != 13 && (byte) b != 0) {
						line[writePos++] = (byte) b;
					}

					if ((byte) b == 13) {
						String lineStr = new String(line, 0, writePos, "UTF-8");

						// A line containing // is a section header, keyed by the text from // to
						// the line's end, and its section starts just after its CR. A section is
						// recorded only when the next header is met, with length equal to the
						// bytes read since it began minus the new header's character count, so the
						// last header only closes the section before it.
						if (lineStr.indexOf("//") != -1) {
							keyCount++;
							if (keyCount == 1) {
								savedKey2 = lineStr.substring(lineStr
										.indexOf("//"));
								savedStart = totalBytes;
							} else {
								int savedLen = totalBytes - savedStart
										- lineStr.length();
								frameInfo.put(savedKey2, new int[] { savedStart, savedLen });
								savedKey2 = lineStr.substring(lineStr.indexOf("//"));
								savedStart = totalBytes;
							}
						}

						line = new byte[2000];
						writePos = 0;
					}
				}
			}
		} catch (Exception e) {
			System.out.println("loadStrings err:" + e.toString());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}

		return result;
	}

	public final int getTextWidth(String str) {
		return font.stringWidth(str);
	}

	/**
	 * Names already cached are not reloaded; the first image that fails is only logged and stops
	 * the rest of the list.
	 */
	public static void loadImages(String[] names) {

		String fullName = "";
		try {
			for (int i = 0; i < names.length; i++) {
				fullName = names[i] + ".png";

				Image img;
				if ((img = (Image) imageCache.get(fullName)) == null) {
					img = Image.createImage("/images/" + fullName);
					imageCache.put(fullName, img);
				}
			}
		} catch (Exception e) {
			System.out.println("loadImage err:" + fullName + " " + e.toString());
		}
	}

	/**
	 * Drops only the cache entry; the next draw or size query loads the image again.
	 */
	public static void unloadImages(String[] names) {
		try {
			for (int i = 0; i < names.length; i++) {
				Image img;
				if ((img = (Image) imageCache.get(names[i] + ".png")) != null) {

					imageCache.remove(names[i] + ".png");
				}
			}
		} catch (Exception e) {
		}
	}

	public final void playSplashMusic(int unused) {
		playMusic(0, 1);
	}

	public final void playMusic(int track, int loopCount) {
		// Music plays only while musicEnabled and keptChoices[0] is nonzero; state must be set
		// before input arrives.
		if (musicEnabled && state.keptChoices[0] != 0) {
			renderer.play(track, loopCount);
		}
	}

	public static void stopMusic() {
		renderer.stop();
	}

	public void paint(Graphics g) {
		graphics = g;
		// charWidth becomes nonzero after setFontSize measures a font whose glyph width plus
		// padding is nonzero, so the measuring runs once.
		if (charWidth == 0) {
			for (int i = 0; i < 3; i++) {
				setFontSize(i);
			}

			// Both start at 100, so a font 100 or more away from a target is never chosen. The
			// loop runs from the largest index down with a strict <, so a tie goes to the larger
			// index.
			int mn = 100;
			int mx = 100;
			for (int i = fontHeights.length - 1; i >= 0; i--) {
				int abs = Math.abs(fontHeights[i] - targetSize[0]);
				if (abs < mn) {
					mn = abs;
					normalFont = i;
				}
				abs = Math.abs(fontHeights[i] - targetSize[1]);
				if (abs < mx) {
					mx = abs;
					largeFont = i;
				}
			}

			// The two picks must differ: normal steps down one, or large steps up from index 0.
			// With heights {12,14,18} and targets 14 and 15, both pick 1 and normal then becomes
			// 0. The large pick is undone if its width exceeds maxSize[1] by more than 2.
			if (normalFont == largeFont) {
				if (normalFont >= 1) {
					normalFont = normalFont - 1;
				} else {
					largeFont = largeFont + 1;
				}

				if (fontWidths[largeFont] - maxSize[1] > 2) {
					largeFont = normalFont;
				}
			}
		}

		paintOverlay();
	}

	public final void refresh() {
		repaint();
	}

	public void paintOverlay() {
	}

	/**
	 * Splits 0xRRGGBB into channels, e.g. 0x336699 gives 51, 102 and 153.
	 */
	protected final void setColorRgb(int rgb) {
		graphics.setColor(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff);
	}

	/**
	 * Indices 0, 1 and 2 map to the MIDP small, medium and large sizes (8, 0, 16) in the system
	 * face and plain style. Needs graphics from paint. The recorded width is one CJK glyph plus
	 * that index's fontPadding.
	 */
	protected final void setFontSize(int size) {
		fontIndex = size;
		int actualSize = 0;
		switch (size) {
		case 0:
			actualSize = 8;
			break;
		case 1:
			actualSize = 0;
			break;
		case 2:
			actualSize = 16;
			break;
		}

		font = Font.getFont(0, 0, actualSize);
		graphics.setFont(font);
		fontHeight = font.getHeight();
		charWidth = font.stringWidth("中") + fontPadding[fontIndex];
		fontHeights[size] = fontHeight;
		fontWidths[size] = charWidth;
		baselines[size] = font.getBaselinePosition();
	}

	protected final void drawText(String text, int x, int y) {
		drawTextLines(text, x, y, -1, -1);
	}

	protected final void drawTextColored(String text, int x, int y, int color) {
		drawTextLines(text, x, y, color, -1);
	}

	/**
	 * fontIdx is not used; the current fontIndex is reapplied, and any exception silently ends the
	 * drawing.
	 */
	private void drawTextLines(String text, int x, int y, int fontColor,
			int fontIdx) {
		try {
			setFontSize(fontIndex);
			if (fontColor != -1) {
				setColorRgb(fontColor);
			}
			int sepIdx;
			// '#' separates lines
			while ((sepIdx = text.indexOf('#')) != -1) {
				String line = text.substring(0, sepIdx);

				for (int i = 0; i < line.length(); i++) {
					char ch = line.charAt(i);
					font.charWidth(ch);
				}

				graphics.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);

				text = text.substring(sepIdx + 1);
				// Each '#' moves the next line down by one font height; a#b#c at y=10 with height
				// 12 draws at 10, 22 and 34.
				y += fontHeight;
			}

			graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
		}
	}

	protected final void drawImage(String imageName, int x, int y) {
		drawImageRepeated(imageName, x, y, 0);
	}

	protected final void drawImageRepeated(String imageName, int x, int y, int repeat) {
		try {
			Image img;
			if ((img = (Image) imageCache.get(imageName + ".png")) == null) {
				loadImages(new String[] { imageName });
				img = (Image) imageCache.get(imageName + ".png");
			}

			if (repeat == 0) {
				graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				// draws the image mirrored horizontally, one column at a time
				for (int i = 0; i < img.getWidth(); i++) {
					graphics.setClip(x + i, y, 1, img.getHeight());
					// The 2*i offset places source column w-1-i in the one-pixel clip at x+i; for
					// a 4-pixel-wide image, output column 0 shows source column 3. The clip is
					// then reset to the whole canvas, not to its previous value.
					graphics.drawImage(img, x - img.getWidth() + 1 + i * 2, y,
							Graphics.TOP | Graphics.LEFT);
				}

				graphics.setClip(0, 0, getWidth(), getHeight());
			}
		} catch (Exception e) {
		}
	}

	public final int[] drawImageCentered(String args) {
		try {
			int x = (getWidth() - getImageWidth(args)) / 2;
			int y = (getHeight() - getImageHeight(args)) / 2;

			drawImage(args, x, y);
			return new int[] { x, y };
		} catch (Exception e) {
			return null;
		}
	}

	public final int getImageWidth(String imageName) {
		Image img;

		// Loads the image on demand; if loading fails the lookup stays null and getWidth throws,
		// which drawImageCentered turns into a null result.
		if ((img = (Image) imageCache.get(imageName + ".png")) == null) {
			loadImages(new String[] { imageName });
			img = (Image) imageCache.get(imageName + ".png");
		}

		return img.getWidth();
	}

	public final int getImageHeight(String imageName) {
		Image img;

		if ((img = (Image) imageCache.get(imageName + ".png")) == null) {
			loadImages(new String[] { imageName });
			img = (Image) imageCache.get(imageName + ".png");
		}

		return img.getHeight();
	}

	/**
	 * Needs calculateFrames to have recorded args. Frames run left to right, then top to bottom;
	 * with 3 columns, frame 4 is column 1, row 1. The sheet is shifted so that this frame lands at
	 * x,y, and the clip hides the rest.
	 */
	protected final void drawFrame(String args, int x, int y, int frameIdx) {
		int[] dims;
		dims = (int[]) frameInfo.get(args);

		int frameW = dims[0];
		int frameH = dims[1];

		int col = frameIdx % dims[2];
		int row = frameIdx / dims[2];

		graphics.setClip(x, y, frameW, frameH);
		drawImage(args, x - col * frameW, y - row * frameH);
		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	public final int getFrameWidth(String frameKey) {
		int[] dims = (int[]) frameInfo.get(frameKey);
		return dims[0];
	}

	public final int getFrameHeight(String frameKey) {
		int[] dims = (int[]) frameInfo.get(frameKey);
		return dims[1];
	}

	/**
	 * Empty fields are kept: a,,b gives three parts with an empty middle one, and a string without
	 * commas comes back as the only part.
	 */
	public static String[] splitCommas(String input) {
		int commaCount = 0;
		for (int i = 0; i < input.length(); i++) {
			if (input.charAt(i) == ',') {
				commaCount++;
			}
		}

		String[] parts = new String[commaCount + 1];
		String remaining = input;

		for (int i = 0; i <= commaCount; i++) {
			int idx;
			if ((idx = remaining.indexOf(',')) == -1) {
				idx = remaining.length();
			}

			parts[i] = remaining.substring(0, idx);
			if (i != commaCount) {
				remaining = remaining.substring(idx + 1);
			}
		}

		return parts;
	}

	/**
	 * Acts only when commands are disabled and c is null; it then presses the right soft key and
	 * then the left one, with handlingCommand set throughout.
	 */
	public void commandAction(Command c, Displayable s) {
		handlingCommand = true;

		if (!commandsEnabled && c == null) {
			keyPressed(rightSoftKey);
		}

		if (!commandsEnabled && c == null) {
			keyPressed(leftSoftKey);
		}

		handlingCommand = false;
	}

	/**
	 * Number keys 2, 4, 8, 6 and 5 map to the Canvas UP, LEFT, DOWN, RIGHT and FIRE actions (1, 2,
	 * 6, 5, 8). Other codes go to the platform, and 0 is returned if that throws.
	 */
	public int getGameAction(int keyCode) {
		int action = 0;

		switch (keyCode) {
		case 50:
			action = 1;
			return action;
		case 52:
			action = 2;
			return action;
		case 56:
			action = 6;
			return action;
		case 54:
			action = 5;
			return action;
		case 53:
			action = 8;
			return action;
		default:
			try {
				action = super.getGameAction(keyCode);
				return action;
			} catch (Exception e) {
				return action;
			}
		}
	}
}
