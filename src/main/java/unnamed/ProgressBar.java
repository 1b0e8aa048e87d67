/*
 * Draws a one-line labelled progress bar with themed gradients and, while animated, moves its own
 * progress forward. setText stores the label and drops the cached first wrapped line, which paint
 * rebuilds when needed. With no label, paint marks the bar inactive and draws nothing. Each
 * animated paint adds 4 while progress is below 96.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar
{
	private static final Font font;
	private static final int fontHeight;
	private int progress = 0;
	private String text = null;
	public boolean active = false;
	private int width;
	private final int barHeight;
	private String displayText = null;
	public boolean animated = true;

	public ProgressBar(int width) {
		this.width = width;
		this.barHeight = fontHeight + 4;
	}

	public final void reset() {
		this.active = false;
		this.text = null;
		this.displayText = null;
	}

	public final void paint(int x, int y, Graphics g) {
		if (this.displayText == null) {
			if (this.text == null) {
				this.active = false;
				return;
			}

			// Only the first wrapped line is shown, fitted to the bar width less 6 pixels.
			this.displayText = new String((char[])GeneralUtils.wrapTextFlagged(this.text, font, this.width - 6, true).elementAt(0));
		}

		g.setFont(font);
		int frameColor = ColorPalette.palette[35];
		int fillColor = ColorPalette.palette[34];
		int shadeTop = ColorPalette.palette[75];
		int shadeBottom = ColorPalette.palette[76];
		ThemeRenderer.drawGradient(4, y + 1, this.width - 2, 4, shadeTop, shadeBottom, 1, false, g);
		g.setColor(fillColor);
		g.fillRect(4, y + 5, this.width - 2, this.barHeight - 6);
		g.setColor(frameColor);
		g.drawRect(3, y, this.width - 1, this.barHeight - 1);
		int filled;
		// Fill width is progress as a percentage of width-4 pixels; e.g. width 104 at 50 gives 50
		// pixels, and a value of 0 or less draws no fill.
		if ((filled = this.progress * (this.width - 4) / 100) > 0) {
			int upperStart = ColorPalette.palette[42];
			int upperEnd = ColorPalette.palette[43];
			int lowerStart = ColorPalette.palette[44];
			int lowerEnd = ColorPalette.palette[45];
			// The lower gradient takes the leftover rows, so an odd bar height is fully covered.
			ThemeRenderer.drawGradient(4, y + 1, filled, (this.barHeight - 2) / 2, upperStart, upperEnd, 1, false, g);
			ThemeRenderer.drawGradient(4, y + this.barHeight / 2, filled, this.barHeight - this.barHeight / 2 - 1, lowerStart, lowerEnd, 1, false, g);
		}

		int textColor = ColorPalette.palette[36];
		int edgeDark = ColorPalette.palette[37];
		int edgeLight = ColorPalette.palette[38];
		g.setColor(edgeDark);
		// The two-pixel edge marks the end of the fill and is drawn even at zero progress.
		g.drawLine(filled + 3 - 1, y + 1, filled + 3 - 1, y + this.barHeight - 2);
		g.setColor(edgeLight);
		g.drawLine(filled + 3, y + 1, filled + 3, y + this.barHeight - 2);
		g.setColor(textColor);
		TextRenderer.drawText(this.displayText, 6, y + (this.barHeight - fontHeight) / 2, 20, g);
		Rect2 savedClip = GraphicsClip.saveClip(g);
		g.setClip(3, y, filled, this.barHeight);
		GraphicsClip.restoreClip(savedClip, g);
		if (this.progress < 96 && this.animated) {
			this.progress += 4;
		}

	}

	public final boolean isActive() {
		return this.active;
	}

	public final void setText(String text) {
		this.text = text;
		this.displayText = null;
	}

	public final void clearText(int code) {
		this.setText((String)null);
	}

	public final void setText(String text, int code) {
		this.setText(text);
	}

	public final int getProgress() {
		return this.progress;
	}

	public final void setProgress(int progress) {
		// Progress is capped at 100 but not held at 0 or above.
		this.progress = Math.min(progress, 100);
	}

	static {
		// Font metrics are read once for all bars when the class loads.
		font = TextRenderer.fontPlain;
		fontHeight = font.getHeight();
	}
}
