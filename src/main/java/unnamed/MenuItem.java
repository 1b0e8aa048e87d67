/*
 * Holds a menu entry's text, width, owning listener and a flag word whose bits 1, 2 and 8 report
 * selectable, enabled and visible.
 */
package unnamed;

public final class MenuItem {
	public String text;
	public int width;
	public ValueListener owner;
	public int count = 0;
	public byte mode;

	int flags;

	public MenuItem(String text, int width, ValueListener owner, int flags) {
		this.width = width;
		this.owner = owner;
		this.flags = flags;
		this.text = GraphicsClip.truncateText(text, TextRenderer.fontPlain, WidgetRenderer.cjkWidth * 10); //最多10个汉字
	}

	public final boolean isSelectable() {
		return (flags & 1) != 0;
	}

	public final boolean isEnabled() {
		return (flags & 2) != 0;
	}

	public final boolean isVisible() {
		return (flags & 8) != 0;
	}

}
