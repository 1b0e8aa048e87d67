package unnamed;

import java.util.Vector;

/**
 * An event posted on the loader's event bus (MenuList): its kind, the page id and page key it concerns, and a text or a list.
 */
public final class NamedItem {
    private static int lastId = 0;

    public int kind;
    public String name;
    public String value;
    public String title;
    public Vector children;

    public NamedItem(int kind, String name, String value) {
        this.kind = kind;
        this.name = name;
        this.value = value;
    }

    // a fresh numeric id for a request or a page
    public static synchronized String nextId() {
        lastId++;
        return String.valueOf(lastId);
    }
}
