/*
 * Wraps a string into lines that fit a rectangle and draws them bottom-aligned. The line list is
 * cached and rebuilt only when the text size, the bounds or the line spacing change. Both
 * setBounds and setPaint must be called before draw, because layout needs the paint's text size
 * and the bounds' width and height.
 */
package com.brirotec.calendar_plus.components.helpers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class StringDrawer {

	final private String text;
	private int lineSpacing;
	private Rect bounds;
	private Paint paint;
	private float lineHeight;
	private ArrayList<String> lines;

	public StringDrawer(String text) {
		this.text = text == null ? "" : text;
	}

	/**
	 * Overload that compares content with a plain String; it does not override Object.equals. A
	 * null argument gives false.
	 */
	public boolean equals(String textnew) {
		return textnew == null ? false : this.text.contentEquals(textnew);
	}

	public void setPaint(Paint paint) {
		// Re-layout happens only when the text size changes and bounds are already set. Any other
		// paint change just swaps the object.
		if (this.paint == null || this.paint.getTextSize() != paint.getTextSize()) {
			this.paint = paint;
			if (bounds != null) {
				lineHeight = paint.getTextSize() + lineSpacing;
				lines = getStringsToDraw();
			}
		} else {
			this.paint = paint;
		}
	}

	public void setBounds(Rect bounds, int lineSpacing) {
		if (this.lineSpacing != lineSpacing || this.bounds == null || this.bounds.left != bounds.left || this.bounds.right != bounds.right || this.bounds.bottom != bounds.bottom || this.bounds.top != bounds.top) {
			this.bounds = bounds;
			if (paint == null) {
				lineHeight = 0 + lineSpacing;
			} else {
				lineHeight = paint.getTextSize() + lineSpacing;
			}
			this.lineSpacing = lineSpacing;
			// Without a paint, setPaint lays the lines out once it comes.
			if (paint != null) lines = getStringsToDraw();
		}
	}

	/**
	 * The line limit is the bounds height divided by the line height: with a height of 100, text
	 * size 30 and spacing 5, that is 35 per line, so 2 lines. Each pass trims leading and trailing
	 * whitespace and asks breakText how many characters fit the width. Text past the last line is
	 * dropped.
	 */
	public ArrayList<String> getStringsToDraw() {
		int linesMax = (int) (bounds.height() / lineHeight);
		ArrayList<String> lines = new ArrayList<String>();
		for (int current = 0; current < text.length();) {
			String remaining = text.substring(current, text.length());
			String trimmed = remaining.trim();
			int next = paint.breakText(trimmed, true, bounds.width(), null);
			// Zero fitting characters (only whitespace left, or a width too narrow for one
			// character) ends the layout, which also prevents an endless loop.
			if (next == 0) {
				break;
			}
			lines.add(trimmed.substring(0, next));
			// Advances past the leading whitespace that was trimmed plus the characters consumed.
			current += remaining.indexOf(trimmed) + next;
			if (lines.size() >= linesMax) {
				break;
			}
		}
		return lines;
	}

	/**
	 * The last line goes on the bottom edge as its baseline, and earlier lines go one lineHeight
	 * above each other. Centering uses the measured width of each line.
	 */
	public void draw(Canvas canvas, boolean center) {
		float posY = bounds.bottom;
		for (int i = lines.size() - 1; i >= 0; i--) {
			String line = lines.get(i);
			float posX = bounds.left;
			if (center) {
				float textWidth = paint.measureText(line);
				posX += ((bounds.width() - textWidth) / 2f);
			}
			canvas.drawText(line, posX, posY, paint);
			posY -= lineHeight;
		}
	}

}
