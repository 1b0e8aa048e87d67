package unnamed;

// One speed-dial cell: the page it opens, its caption and icon, and its slot (0..7).
public final class ShortcutItem {

    public String url;

    public String name;

    public String iconPath;

    public int hits;

    public int lastUsed;

    public int index;

    public ShortcutItem(String url, String name, String iconPath, int hits, int lastUsed, int index) {
        this.url = url;
        this.name = name;
        this.iconPath = iconPath;
        this.hits = hits;
        this.lastUsed = lastUsed;
        this.index = index;
    }
}
