/*
 * Data holder for a labelled item with hint, subtitle, tag and selection flag. The constructor
 * copies curMax into both maxSize and startSize and always sets state to 1.
 */
package unnamed;

public final class TextItem {

    int minSize = 0;

    byte state = 0;

    int startSize = 0;

    int maxSize = 0;

    int step = 1;

    CommandHandler owner = null;

    public String label = null;

    public String hint = null;

    public String subtitle = null;

    public boolean selected = false;

    public String tag = null;

    public TextItem(int min, byte st, int curMax, int st2, CommandHandler own) {
        owner = own;

        state = 1;

        minSize = min;

        maxSize = curMax;

        startSize = curMax;

        step = st2;
    }
}
