package fire;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

class TypewriterAnimation implements Runnable {
	Graphics graphics;
	FontMetrics metrics;
	int startX, width, baselineY, startBaseline;
	String text;
	char chars[];
	int textOffset;	// index of first displayed character
	int currentX;	// rightmost character location
	int topY;		// top scan line
	int color;
	int delay;		// milliseconds between steps
	private int counter;
	Thread thread;

	public TypewriterAnimation(String text, int width, int baseline,
	Graphics graphics, int currentX, int textOffset, int topScanLine,
	String fontName, int fontStyle, int fontSize, int color, int delay) {
		this.graphics = graphics;
		this.graphics.setFont(new Font(fontName, fontStyle, fontSize));
		this.color = color;
		metrics = this.graphics.getFontMetrics();
		// Centers the text horizontally, e.g. width 400 and a text width of 100 give startX 150.
		startX = (width - metrics.stringWidth(text)) / 2;
		this.width = width;
		startBaseline = baseline;
		baselineY = baseline + metrics.getDescent();
		this.text = text;
		chars = text.toCharArray();
		this.currentX = currentX;
		this.textOffset = textOffset;
		this.topY = topScanLine;
		this.delay = delay;
		thread = new Thread(this);
		thread.start();
	}

	// Thread of flowing text.
	public void run() {
		int riseStep = 1;	// step sizes along the slope of the baseline
		int runStep = 1;
		int delta = baselineY - topY;
		// The larger of the vertical distance and the remaining horizontal room, divided by the
		// smaller, gives the step size on that axis. For example, delta 40 with room 10 gives
		// riseStep 4. A zero divisor is caught and leaves the step at 1.
		if (delta > (width - metrics.charWidth('щ') - currentX)) {
			try {
				riseStep = delta / (width - metrics.charWidth('щ') - currentX);
			}
			catch (ArithmeticException e) {
			}
		}
		else {
			try {
				runStep = (width - metrics.charWidth('щ') - currentX) / delta;
			}
			catch (ArithmeticException e) {
			}

		}
		while (topY < baselineY && currentX <= (width - metrics.charWidth('щ'))) {
			// Horizontal runs
			while (baselineY - topY <= metrics.getHeight() && (width - metrics.charWidth('щ') - currentX) > 1) {
				// Takes the full runStep only if more than one pixel of room would remain, and
				// otherwise a single pixel.
				if ((width - metrics.charWidth('щ') - (currentX + runStep)) > 1)
					currentX = currentX + runStep;
				else
					currentX++;
				try {
					Thread.sleep(delay);
				}
				catch (InterruptedException e) {
				}
			}
			// Vertical runs
			while (baselineY - topY > 1 && (width - metrics.charWidth('щ') - currentX) == 1) {
				if (topY < baselineY - riseStep)
					baselineY = baselineY - riseStep;
				else
					baselineY--;
				try {
					Thread.sleep(delay);
				}
				catch (InterruptedException e) {
				}
			}
			currentX++;
			baselineY--;
			try {
				Thread.sleep(delay);
			}
			catch (InterruptedException e) {
			}
		}
		// Slides back left at a fixed 5 ms pace, independent of delay.
		while ((startX + metrics.stringWidth(text.substring(textOffset))) >= (width - currentX)) {
			currentX--;
			try {
				Thread.sleep(5);
			}
			catch (InterruptedException e) {
			}
		}
		thread = null;
	}
}
