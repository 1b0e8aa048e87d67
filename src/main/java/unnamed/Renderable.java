package unnamed;

import javax.microedition.lcdui.Graphics;

/** Paints a page model on the screen; implemented by PageRenderer, held by Engine. */
public interface Renderable {
    void paint(Graphics g, PageModel page);
    void scrollBy(int delta);
    void setSize(int width, int height);
    SlideView getScroller();
    byte[] captureArgb();
}
