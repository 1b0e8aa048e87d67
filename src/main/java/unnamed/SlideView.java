/*
 * Keeps an off-screen snapshot of a page and paints it to the screen, wrapped vertically by a
 * scroll offset and optionally sliding in from one edge. setSize makes the snapshot and startSlide
 * queues a slide. beginFrame builds the queued slide strip and returns the snapshot's Graphics
 * clipped to the strip being redrawn. paint draws the result and steps any slide once per call.
 * decodeIcon separately turns raw ARGB bytes into an image.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideView
{
	public boolean idle = true;
	public boolean slidePending = false;
	public int slideDirection = 0;
	public int slideSize = 0;
	public int slideRemaining = 0;
	private Image slideImage;
	Image snapshot;
	Graphics snapshotGraphics;
	/**
	 * 0xffffffff means no fill; any other colour is painted over the redrawn strip in beginFrame.
	 */
	int bgColor = 0xffffffff;
	int x;
	int y;
	int width;
	int height;
	int scrollOffset;
	int scrollSpeed;
	int[] offsets;
	int offsetIndex;
	int baseY;
	int drawY;
	int pageHeight;
	public boolean enabled;
	public int lastImageX;

	public final void setSize(int left, int top, int newWidth, int newHeight) {
		this.x = 0;
		this.y = 0;
		// The snapshot is recreated only when the size changes, so same-size calls keep its
		// contents. A new snapshot starts filled with the scene's background colour.
		if (newWidth != this.width || newHeight != this.height) {
			this.width = newWidth;
			this.height = newHeight;
			this.pageHeight = newHeight;
			this.snapshot = Image.createImage(newWidth, newHeight);
			this.snapshotGraphics = this.snapshot.getGraphics();
			this.snapshotGraphics.setColor(Engine.getScene().getBackgroundColor());
			this.snapshotGraphics.fillRect(0, 0, newWidth, newHeight);
		}

		this.reset();
	}

	public final void startSlide(int direction, int size) {
		if (this.enabled) {
			if (this.snapshot == null) {
				return;
			}

			// Only directions 1 to 4 with a positive size start a slide; otherwise, or when the
			// view is disabled or has no snapshot, the call does nothing.
			if (direction <= 0 || direction > 4 || size <= 0) {
				return;
			}

			this.slideSize = size;
			this.slideRemaining = size;
			this.slideDirection = direction;
			this.slidePending = true;
			this.idle = false;
		}

	}

	public final void reset() {
		this.scrollOffset = 0;
		this.scrollSpeed = 0;
		this.offsetIndex = 0;
		this.baseY = this.y;
		this.offsets = new int[]{this.pageHeight};
	}

	public final Graphics beginFrame() {
		if (this.slidePending) {
			this.slidePending = false;
			// Directions 1 and 2 slide horizontally with a full-height strip slideSize wide, and 3
			// and 4 slide vertically with a full-width strip slideSize high.
			int partWidth = this.slideDirection < 3 ? this.slideSize : this.width;
			int partHeight = this.slideDirection > 2 ? this.slideSize : this.height;
			this.slideImage = Image.createImage(partWidth, partHeight);
			Graphics partGraphics = this.slideImage.getGraphics();
			int cropX = 0;
			int cropY = 0;
			// Directions 1 and 3 copy the snapshot's right or bottom edge, and 2 and 4 copy its
			// left or top edge.
			if (1 == this.slideDirection) {
				cropX = this.width - this.slideSize;
			} else if (3 == this.slideDirection) {
				cropY = this.height - this.slideSize;
			}

			ThemeRenderer.drawImagePart(this.snapshot, 0, 0, cropX, cropY, partWidth, partHeight, Graphics.TOP | Graphics.LEFT, partGraphics);
		}

		int offset = 0;
		if (this.offsets != null) {
			offset = this.offsets[this.offsetIndex];
		}

		int visibleHeight = Math.abs(offset);
		// When not scrolling down, the strip start wraps modulo pageHeight; e.g. page 300,
		// scrollOffset 50 and strip height 100 give (50-100+300)%300 = 250.
		if (this.scrollSpeed > 0) {
			this.drawY = this.scrollOffset;
		} else {
			this.drawY = (this.scrollOffset - visibleHeight + this.pageHeight) % this.pageHeight;
		}

		this.snapshotGraphics.translate(this.x, this.drawY);
		this.snapshotGraphics.setClip(0, 0, this.width, visibleHeight);
		if (this.bgColor != 0xffffffff) {
			this.snapshotGraphics.setColor(this.bgColor);
			this.snapshotGraphics.fillRect(0, 0, this.width, visibleHeight);
		}

		return this.snapshotGraphics;
	}

	/**
	 * A rectangle counts as visible if it overlaps the rows about to be redrawn: the top
	 * -scrollSpeed rows when scrollSpeed is negative, the bottom scrollSpeed rows when it is
	 * positive, or the whole page when still with offsets at their reset value.
	 */
	public final boolean isVisible(int left, int top, int w, int h) {
		boolean visible = false;
		if (this.scrollSpeed < 0) {
			visible = intersects(left, top, w, h, 0, 0, this.width, -this.scrollSpeed);
		} else if (this.scrollSpeed > 0) {
			visible = intersects(left, top, w, h, 0, 0 + this.pageHeight - this.scrollSpeed, this.width, this.scrollSpeed);
		} else if (this.offsets != null && this.offsets[0] == this.pageHeight) {
			visible = intersects(left, top, w, h, 0, 0, this.width, this.pageHeight);
		}

		return visible;
	}

	public final void paint(Graphics g) {
		int color = g.getColor();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// The snapshot wraps vertically: rows from scrollOffset down fill the top topHeight
		// pixels, and rows above scrollOffset are drawn beneath them. For example, page 300 with
		// offset 100 shows rows 100-299 and then rows 0-99.
		int topHeight = this.pageHeight - this.scrollOffset;
		g.setClip(this.x, this.y, this.width, topHeight);
		if (this.slideRemaining > 0) {
			int slideX = this.x;
			int slideY = this.y - this.scrollOffset;
			int imageX = this.x;
			int imageY = this.y - this.scrollOffset;
			// During a slide the strip enters from one edge while the snapshot is pushed by
			// slideRemaining; e.g. direction 2 with width 240, size 240 and remaining 180 puts the
			// strip at x 60 and the snapshot at x -180.
			if (1 == this.slideDirection) {
				slideX += this.slideRemaining - this.slideSize;
				imageX += this.slideRemaining;
			} else if (2 == this.slideDirection) {
				slideX += this.width - this.slideRemaining;
				imageX -= this.slideRemaining;
			} else if (3 == this.slideDirection) {
				slideY += this.slideRemaining - this.slideSize;
				imageY += this.slideRemaining;
			} else if (4 == this.slideDirection) {
				slideY += this.height - this.slideRemaining;
				imageY -= this.slideRemaining;
			}

			if (this.slideImage != null) {
				g.drawImage(this.slideImage, slideX, slideY, Graphics.TOP | Graphics.LEFT);
			}

			// Each call then reduces the remaining distance by size/4+1; e.g. size 100 steps by
			// 26, so remaining goes 74, 48, 22, -4.
			this.lastImageX = imageX;
			g.drawImage(this.snapshot, imageX, imageY, Graphics.TOP | Graphics.LEFT);
			// One step of the slide per painted frame: it ends after four frames.
			this.slideRemaining -= this.slideSize / 4 + 1;
		} else {
			this.idle = true;
			this.slideDirection = 0;
			this.slideImage = null;
			g.drawImage(this.snapshot, this.x, this.y - this.scrollOffset, Graphics.TOP | Graphics.LEFT);
		}

		if (this.scrollOffset != 0) {
			g.setClip(this.x, this.y + topHeight, this.width, this.scrollOffset);
			g.drawImage(this.snapshot, this.x, this.y + topHeight, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.setColor(color);
	}

	private static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		// Overlap uses strict comparisons, so rectangles that only share an edge do not intersect.
		return ay + ah > by && by + bh > ay && bx + bw > ax && ax + aw > bx;
	}

	// Builds a 53x53 image from big-endian ARGB ints.
	public static Image decodeIcon(byte[] data, int iconWidth, int iconHeight) {
		Image image = null;

		try {
			int[] pixels = new int[2809];
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

			// Exactly 2809 = 53*53 pixels are read. Bytes missing at the end of data stay zero,
			// and with processAlpha false those pixels show as opaque black.
			for (int i = 0; i < pixels.length; ++i) {
				byte[] quad = new byte[4];
				stream.read(quad);
				pixels[i] = quad[0] << 24 | (255 & quad[1]) << 16 | (255 & quad[2]) << 8 | 255 & quad[3];
			}

			image = Image.createRGBImage(pixels, 53, 53, false);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return image;
	}
}
