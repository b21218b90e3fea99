/**
 * One coloured run of a wrapped MessageBox line, drawn offset pixels from the line's left edge.
 */
final class TextSegment {
	int color;
	String text;
	int offset;

	TextSegment(int color, String text, int offset) {
		this.color = color;
		this.text = text;
		this.offset = offset;
	}
}
