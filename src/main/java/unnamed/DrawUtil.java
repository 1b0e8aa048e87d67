package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers: translucent fills, frames, bevels, masks and image scaling.
 */
public final class DrawUtil {

    /** Fills the area with an ARGB colour, blending it over what is drawn there (tiles of up to 16 rows). */
    public static void fillTiled(Graphics g, int x, int y, int width, int height, int argb) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int rows = height < 16 ? height : 16;
        int[] pixels = new int[width * rows];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        Image tile = Image.createRGBImage(pixels, width, rows, true);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, height);
        for (int j = 0; j < height; j += rows) {
            g.drawImage(tile, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Draws a two-pixel frame of the given colour around the box. */
    public static void drawFrame(int x, int y, int width, int height, int color, Graphics g) {
        g.setColor(color);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
    }

    /** Fills the box in two tones: the upper half light, the lower half dark. */
    public static void drawBevel(int x, int y, int width, int height, int light, int dark, Graphics g) {
        g.setColor(dark);
        g.fillRect(x, y, width, height);
        g.setColor(light);
        g.fillRect(x, y, width, height >> 1);
    }

    /** Returns an image of the same size where every non-transparent pixel is the ARGB colour. */
    public static Image applyMask(Image image, int argb) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFF000000) != 0) {
                pixels[i] = argb;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /** Scales the image to width x height (nearest pixel); returns it as is when the size matches. */
    public static Image scaleImage(Image image, int width, int height) {
        if (image == null || width <= 0 || height <= 0) {
            return image;
        }
        int oldWidth = image.getWidth();
        int oldHeight = image.getHeight();
        if (oldWidth == width && oldHeight == height) {
            return image;
        }
        int[] source = new int[oldWidth * oldHeight];
        image.getRGB(source, 0, oldWidth, 0, 0, oldWidth, oldHeight);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * oldHeight / height * oldWidth;
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = source[row + x * oldWidth / width];
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}
