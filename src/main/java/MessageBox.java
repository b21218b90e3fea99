/*
 * Shows tagged text in a framed box, either a page at a time or as a sliding window of lines.
 * setTextBounds fixes position, padding and lines per page. setText then reads <...> tags for
 * color, buttons, timer, image and emotion and wraps the remaining text into lines of colored
 * segments. draw renders the box, scroll bar, arrows and visible lines once per frame and fires
 * the timer, while handleKey scrolls or closes the popup through the owner. firstLine and endLine
 * bound the visible lines, and cursor and cursorMax track the scroll position.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class MessageBox implements Drawable {
	GameScreen owner = null;

	public boolean showBoard = true;
	public boolean showArrows = true;

	private String currentText = "";
	private int lastX = -1;

	private int lastY = -1;

	private int width;

	private int height;

	private int fontIndex;

	private int linesPerPage;

	/**
	 * Left, top, right and bottom insets. The constructor points this at
	 * GameScreen.defaultPadding, so that array is shared, not copied.
	 */
	int[] padding = new int[4];

	int drawX;

	private int drawY;

	private int textWidth;

	public int textHeight;

	private int lineSpacing = 0;

	public int scrollBarX = 0;

	public int scrollBarY;

	private int textColor = 0;

	private boolean hasButtons = false;

	private int[] buttons = new int[2];

	private boolean hasTimer = false;

	private int timerLimit = 0;

	private int timerCount = 0;

	private boolean hasImage = false;

	private String imagePath = "";

	private Vector lines = null;

	public int pageCount = 0;

	private int currentPage = 0;

	int lineCount = 0;

	private int firstLine = 0;

	private int endLine = 0;

	/**
	 * 0 steps a page at a time; 1 slides the window by one line.
	 */
	private int scrollMode = 0;

	private int cursor = 0;

	/**
	 * Number of scroll positions; the scroll bar and arrows appear only when it exceeds 1.
	 */
	private int cursorMax = -1;

	public MessageBox(GameScreen owner) {
		this.owner = owner;
		padding = GameScreen.defaultPadding;
	}

	public final void setText(String text) {
		// These flags are set on every call, even when the text is unchanged. btn= or time= opens
		// the popup, and time= also blocks input and restarts the timer.
		if (text.indexOf("btn=") != -1 || text.indexOf("time=") != -1) {
			owner.popupOpen = true;
			owner.inputEnabled = true;

			if (text.indexOf("time=") != -1) {
				hasTimer = true;
				timerCount = 0;
				owner.inputEnabled = false;
			}
		}

		// Layout is rebuilt only when the text changes, so a new box size with the same text keeps
		// the old wrapping.
		if (!currentText.equals(text)) {
			try {
				cursorMax = 0;
				cursor = 0;
				firstLine = 0;
				endLine = 0;
				currentPage = 0;
				pageCount = 1;
				buttons[1] = -1;
				buttons[0] = -1;
				hasButtons = false;
				hasTimer = false;
				hasImage = false;
				int length = text.length();

				StringBuffer buffer = new StringBuffer();
				StringBuffer tagBuffer = new StringBuffer();

				boolean inTag = false;
				Vector segments = new Vector();

				textColor = 0;
				int segmentOffset = 0;
				if (lines == null) {
					lines = new Vector();
				} else {
					lines.removeAllElements();
				}

				int lineWidth = 0;
				Font font = owner.font;

				int idx;
				for (idx = 0; idx < length; idx++) {
					char charAt;

					if ((charAt = text.charAt(idx)) == '<') {
						// A tag closes the pending segment, and the next segment starts at the
						// current line width, so a color change mid-line continues where the text
						// stopped. Tag characters add no width.
						if (buffer.length() != 0) {
							TextSegment segment = new TextSegment(textColor,
									buffer.toString(), segmentOffset);

							segmentOffset = lineWidth;
							buffer.delete(0, buffer.length());
							segments.addElement(segment);
						}

						inTag = true;
					}

					if (inTag) {
						if (charAt != '<' && charAt != '>') {
							tagBuffer.append(charAt);
						} else if (charAt == '>') {
							String tagText = tagBuffer.toString();
							tagBuffer.delete(0, tagBuffer.length());

							parseTag(tagText);
							inTag = false;
						}
					} else {
						// Width includes the new character before the check. Exceeding textWidth
						// wraps the line, while LF or '#' force a break and are dropped. Each
						// element of lines is one line of segments.
						if ((lineWidth += font.charWidth(charAt)
								+ GameScreen.fontPadding[GameScreen.fontIndex]) > textWidth
								|| charAt == 10 || charAt == '#') {
							// With textWidth 100 and 12-pixel characters with no padding, the
							// ninth character brings the width to 108, so eight characters stay
							// and the ninth starts the next line at width 12.
							if (charAt != 10 && charAt != '#') {
								// line is full: wrap and carry the character over
								TextSegment segment = new TextSegment(
										textColor, buffer.toString(),
										segmentOffset);
								segmentOffset = 0;
								segments.addElement(segment);
								lines.addElement(segments);

								buffer.delete(0, buffer.length());
								segments = new Vector();
								buffer.append(charAt);
								lineWidth = font.charWidth(charAt)
										+ GameScreen.fontPadding[GameScreen.fontIndex];
							} else {
								TextSegment segment = new TextSegment(
										textColor, buffer.toString(),
										segmentOffset);
								segmentOffset = 0;
								segments.addElement(segment);
								lineWidth = 0;
								lines.addElement(segments);

								buffer.delete(0, buffer.length());
								segments = new Vector();
							}
						} else {
							buffer.append(charAt);
						}
					}
				}

				// The last line also ends when the text ends in a tag, with its segments closed.
				if (buffer.length() > 0 || segments.size() > 0) {
					segments.addElement(new TextSegment(textColor, buffer
							.toString(), segmentOffset));
					lines.addElement(segments);
					buffer.delete(0, buffer.length());
				}

				currentText = text;
				System.gc();

				lineCount = lines.size();

				// Pages round up: 7 lines at 3 per page give 2 + 1 = 3 pages.
				if (lineCount > linesPerPage) {
					pageCount = lineCount / linesPerPage
							+ (lineCount % linesPerPage > 0 ? 1 : 0);
				} else {
					pageCount = 1;
				}

				// Up to three pages scroll by line, with cursorMax = lineCount - linesPerPage + 1
				// (5 for 7 lines at 3 per page); more pages scroll by page. With one page neither
				// runs, so cursorMax stays 0 and no scroll bar shows.
				if (pageCount > 1) {
					if (pageCount <= 3) {
						setScrollMode(1);
					} else {
						setScrollMode(0);
					}
				}

				updatePageRange();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only the first listed prefix found anywhere in the tag is used. Color values are hex, btn=
	 * fills buttons from comma-separated numbers, and emotion= goes straight to the owner.
	 */
	private void parseTag(String tag) {
		String[] tags = { "0x", "btn=", "time=", "img=", "emotion=" };
		int match = 0;

		for (int i = 0; i < tags.length; i++) {
			if ((match = tag.indexOf(tags[i])) != -1) {
				String tagValue = tag.substring(match + tags[i].length());
				switch (i) {
				case 0:
					textColor = Integer.parseInt(tagValue, 16);
					return;
				case 1:
					hasButtons = true;
					String[] parts = GameScreen.splitCommas(tagValue);
					for (i = 0; i < parts.length; i++) {
						buttons[i] = Integer.parseInt(parts[i]);
					}

					return;
				case 2:
					hasTimer = true;
					timerLimit = Integer.parseInt(tagValue);
					timerCount = 0;
					return;
				case 3:
					hasImage = true;
					imagePath = tagValue;
					return;
				case 4:
					owner.emotion = Integer.parseInt(tagValue);
				default:
					return;
				}
			}
		}
	}

	/**
	 * Values are cached: drawX and drawY change only with x or y, and the layout values only with
	 * box size or font index. The owner font is set first, so fontHeight and the font setText
	 * measures with match fontIndex. Height 60 with top and bottom padding of 4 and font height 16
	 * gives textHeight 52 and 3 lines per page.
	 */
	public final void setTextBounds(String text, int x, int y, int boxWidth, int boxHeight, int fontIndex) {
		try {
			if (x != lastX) {
				drawX = x + padding[0];
				lastX = x;
			}

			if (y != lastY) {
				drawY = y + padding[1];
				lastY = y;
			}

			try {
				owner.setFontSize(fontIndex);

				if (width != boxWidth || height != boxHeight
						|| this.fontIndex != fontIndex) {
					width = boxWidth;
					height = boxHeight;
					this.fontIndex = fontIndex;
					lineSpacing = GameScreen.fontHeight;
					textWidth = width - padding[0] - padding[2];
					textHeight = height - padding[1] - padding[3];
					linesPerPage = textHeight / lineSpacing;
				}
			} catch (Exception e) {
			}

			setText(text);
		} catch (Exception e) {
		}
	}

	private void setScrollMode(int mode) {
		scrollMode = mode;

		if (scrollMode == 0) {
			cursorMax = pageCount;
		} else {
			cursorMax = lineCount - linesPerPage + 1;
		}
	}

	private void updatePageRange() {
		firstLine = currentPage * linesPerPage;
		endLine = 0;

		if (currentPage == pageCount - 1) {
			endLine = lineCount;
		} else {
			endLine = firstLine + linesPerPage;
		}
	}

	/**
	 * cursor stays between 0 and cursorMax - 1. In line mode the window slides only while lines
	 * remain below it, which keeps its height fixed.
	 */
	public final void scrollDown() {
		cursor++;

		if (cursor > cursorMax - 1) {
			cursor = cursorMax - 1;
		}

		if (scrollMode == 0) {
			currentPage++;

			if (currentPage >= pageCount - 1) {
				currentPage = pageCount - 1;
			}

			updatePageRange();
		} else {
			endLine++;

			if (endLine > lineCount) {
				endLine = lineCount;
			} else {
				firstLine++;
			}
		}
	}

	/**
	 * In line mode the window moves up only while firstLine is above 0.
	 */
	public final void scrollUp() {
		cursor--;

		if (cursor < 0) {
			cursor = 0;
		}

		if (scrollMode == 0) {
			currentPage--;

			if (currentPage < 0) {
				currentPage = 0;
			}

			updatePageRange();
		} else {
			firstLine--;

			if (firstLine < 0) {
				firstLine = 0;
			} else {
				endLine--;
			}
		}
	}

	/**
	 * The key sign is ignored. The left and right soft keys close the popup and report 0 and 1;
	 * UP and DOWN scroll.
	 */
	protected final synchronized void handleKey(int keyCode) {
		int cmd = -1;

		if (Math.abs(keyCode) == GameScreen.leftSoftKey) {
			cmd = 0;
		}

		if (Math.abs(keyCode) == GameScreen.rightSoftKey) {
			cmd = 1;
		}

		if (cmd != -1) {
			owner.popupOpen = false;
			owner.handleMessage(cmd);
		} else {

			// Game actions 1 and 6 are the Canvas UP and DOWN codes.
			if ((cmd = owner.getGameAction(keyCode)) == 1) {
				scrollUp();
			}
			if (cmd == 6) {
				scrollDown();
			}
		}
	}

	/**
	 * Room for nine characters of font index lineHeight plus left and right padding; the padding
	 * argument is not used. A width of 14 with padding 4 and 4 gives 134.
	 */
	public final int getNeededWidth(int lineHeight, int padding) {
		return GameScreen.fontWidths[lineHeight] * 9 + this.padding[0]
				+ this.padding[2];
	}

	/**
	 * Height of padding rows of font index lineHeight, plus top and bottom padding.
	 */
	public final int getNeededHeight(int lineHeight, int padding) {
		System.out.println("fs view.allfontH[fs]:" + lineHeight + " "
				+ GameScreen.fontHeights[lineHeight]);
		int totalHeight = GameScreen.fontHeights[lineHeight] * padding
				+ this.padding[1] + this.padding[3];
		return totalHeight;
	}

	/**
	 * Called once per frame. The timer counts calls to draw, and on reaching its limit it acts
	 * like a left soft key press.
	 */
	public final void draw() {
		try {
			int localColor;
			if (hasTimer) {
				timerCount++;

				// timerLimit is converted by msToFrames and compared against the number of draw
				// calls.
				if (timerCount >= GameScreen
						.msToFrames(timerLimit)) {
					hasTimer = false;
					owner.popupOpen = false;
					handleKey(GameScreen.leftSoftKey);
				}
			}

			// The image is centered between 0 and owner.viewRight and placed 4 pixels above the
			// box.
			if (hasImage && !imagePath.equals("")) {
				owner.drawImage(imagePath, GameScreen.centerOffset(0,
						owner.viewRight, owner.getImageWidth(imagePath)), lastY
						- owner.getImageHeight(imagePath) - 4);
			}

			// Restores this box's font if other drawing has changed it since setTextBounds.
			if (fontIndex != GameScreen.fontIndex) {
				owner.setFontSize(fontIndex);
			}

			if (showBoard) {
				owner.drawFramedBox("board", lastX, lastY, width, height, 0);
			}

			if (cursorMax > 1) {
				scrollBarX = drawX + textWidth + 2;
				scrollBarY = drawY;

				owner.setColorRgb(13421823);
				owner.graphics.fillRect(scrollBarX, scrollBarY, 5, textHeight);

				// The thumb's height is textHeight / cursorMax. Its last position is pinned to the
				// bottom so rounding leaves no gap: textHeight 52 with 5 positions gives a
				// 10-pixel thumb at offset 42 rather than 40.
				int scrollThumbHeight = textHeight / cursorMax;

				localColor = cursor == cursorMax - 1 ? scrollBarY
						+ textHeight - scrollThumbHeight
						: scrollBarY + scrollThumbHeight * cursor;
				// White top and left edges with black bottom and right edges outline the thumb.
				owner.setColorRgb(16777215);
				owner.graphics.drawLine(scrollBarX, localColor, scrollBarX + 5
						- 1, localColor);
				owner.graphics.drawLine(scrollBarX, localColor, scrollBarX,
						localColor + scrollThumbHeight);
				owner.setColorRgb(0);
				owner.graphics.drawLine(scrollBarX, localColor
						+ scrollThumbHeight, scrollBarX + 5 - 1, localColor
						+ scrollThumbHeight);
				owner.graphics.drawLine(scrollBarX + 5 - 1, localColor,
						scrollBarX + 5 - 1, localColor + scrollThumbHeight);

				// Arrow frame 0 appears above the box unless at the top; frame 1 appears below it
				// unless at the bottom.
				if (showArrows) {
					if (cursor != 0) {
						owner
								.drawFrame(
										"arrow",
										lastX
												+ (width - owner
														.getFrameWidth("arrow"))
												/ 2, lastY
														- owner
																.getFrameHeight("arrow"),
										0);
					}

					if (cursor != cursorMax - 1) {
						owner.drawFrame("arrow", lastX
								+ (width - owner.getFrameWidth("arrow")) / 2,
								lastY + height, 1);
					}
				}
			}

			// localColor is reused here as the line index. Each row sits lineSpacing below the
			// previous one, counted from firstLine, and each segment is drawn at its stored
			// offset.
			for (localColor = firstLine; localColor < endLine; localColor++) {
				Vector line = (Vector) lines.elementAt(localColor);

				for (int j = 0; j < line.size(); j++) {
					TextSegment segment = (TextSegment) line.elementAt(j);
					owner.setColorRgb(segment.color);

					owner.drawText(segment.text, drawX + segment.offset, drawY
							+ lineSpacing * (localColor - firstLine));
				}

			}

			// Button values stay -1 unless a btn= tag set them.
			if (hasButtons) {
				owner.drawLeftRightKeys(buttons[0], buttons[1]);
			}
		} catch (Exception e) {
		}
	}
}
