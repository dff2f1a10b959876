/*
 * Splits a text on a delimiter string into non-empty pieces that next hands out in order, and
 * offers two static drawing helpers: a box overlap test and a wrapping text painter that clips to
 * its box and puts the caller's clip back afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Tokenizer that skips empty pieces ("a||b|" gives a, b), with ArrowGameCanvas's box helpers.
public final class DelimitedText {
	private Vector pieces = new Vector();

	private int position;

	/**
	 * Empty pieces (two delimiters in a row, a leading or trailing delimiter, an empty text) are
	 * skipped: "SM-HIM 1 " with no shots gives no piece instead of one empty shot.
	 */
	public DelimitedText(String text, String delim) {
		if (text == null) {
			return;
		}
		int start = 0;
		// The loop runs while start <= length so a last piece ending at the text's end is taken;
		// it stops once start passes the end. Tracing "a||b|" with "|": a is added, start 2 finds
		// the delimiter at 2 (empty, skipped), b is added from 3 to 4, and start 5 finds none, so
		// end = 5 gives nothing and start 6 ends the loop.
		while (start <= text.length()) {
			int end = text.indexOf(delim, start);
			if (end < 0) {
				end = text.length();
			}
			if (end > start) {
				this.pieces.addElement(text.substring(start, end));
			}
			start = end + delim.length();
		}
	}

	// The number of pieces, taken or not.
	public final int count() {
		return this.pieces.size();
	}

	// The next piece, or null when all have been taken.
	public final String next() {
		if (this.position >= this.pieces.size()) {
			return null;
		}
		return (String) this.pieces.elementAt(this.position++);
	}

	/**
	 * Boxes cover x to x + w - 1, so boxes that only touch at an edge do not overlap.
	 */
	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * Wraps text to the box width (at any character, or at '\n') and draws the lines from
	 * firstLine on, lineGap pixels apart, as far as the box height allows; centered puts each
	 * line in the middle of the box, otherwise at its left edge.
	 */
	public static void drawText(String text, Graphics graphics, int x, int y,
			int width, int height, int lineGap, int firstLine,
			boolean centered, int color, Font font) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, width, height);
		graphics.setFont(font);
		graphics.setColor(color);
		int lineHeight = font.getHeight() + lineGap;
		int line = 0;
		int top = y;
		int start = 0;
		// Each pass measures one line: end grows while the next character still fits in width, and
		// the first character is always taken even if it is wider than the box, so every pass
		// moves forward.
		while (start < text.length() && top < y + height) {
			int end = start;
			while (end < text.length() && text.charAt(end) != '\n'
					&& (end == start || font.substringWidth(text, start, end
							- start + 1) <= width)) {
				end++;
			}
			// Lines before firstLine are measured but not drawn and do not move top, so a caller
			// scrolls by raising firstLine.
			if (line >= firstLine) {
				if (centered) {
					graphics.drawString(text.substring(start, end), x + width
							/ 2, top, Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.drawString(text.substring(start, end), x, top,
							Graphics.TOP | Graphics.LEFT);
				}
				top += lineHeight;
			}
			line++;
			start = end;
			// A '\n' ends the line without being drawn; skipping it here starts the next line
			// after it.
			if (start < text.length() && text.charAt(start) == '\n') {
				start++;
			}
		}
		// The caller's clip is put back so later drawing is not held to this box.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
