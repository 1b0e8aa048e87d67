package unnamed;

/**
 * The focused element of a page: kind, link, text, image and position on the screen.
 */
public final class PageElement
{
	/** 1 link, 2 image, 3 button, 4 text, 5 password, 6 text area, 7 select, 10 speed-dial cell, 11 other. */
	public byte type;
	public String url;
	public String text;
	public String imageUrl;
	public long imageLength;
	public int dialKey = -1;
	public int x;
	public int y;
	public int offsetX;
	public int height;
}
