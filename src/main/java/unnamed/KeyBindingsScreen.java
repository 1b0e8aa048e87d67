/*
 * Keeps one shared screen that binds single-character keys to actions such as tabs, search and URL
 * input, saves them in a record and lets the user edit them in a list. The constructor loads saved
 * values into the key fields. showScreen builds a PairListView from those fields. The Вкл and Выкл
 * menu items write either the edited list or the unchanged fields back to record 65541 and close
 * the screen. buildMenuItems, saveSettings, loadSettings and getSettingsList all rely on the same
 * row order and numeric ids, so adding a binding means changing all four together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class KeyBindingsScreen extends BaseForm {
    /**
     * Defaults are character codes: 35 is '#', 42 is '*', 48 to 57 are '0' to '9' and 32 is a
     * space. Only the restore-defaults case reads these constants, and the field initialisers
     * below repeat the same values.
     */
    private static final int DEFAULT_TAB_MANAGER_KEY = 35;
    private static final int DEFAULT_SEARCH_KEY = 48;
    private static final int DEFAULT_URL_INPUT_KEY = 49;
    private static final int DEFAULT_OPEN_BOOKMARK_KEY = 50;
    private static final int DEFAULT_SAVE_BOOKMARK_KEY = 51;
    private static final int DEFAULT_NEW_TAB_KEY = 52;
    private static final int DEFAULT_CLOSE_TAB_KEY = 53;
    private static final int DEFAULT_FREE_COPY_KEY = 54;
    private static final int DEFAULT_TOGGLE_IMAGES_KEY = 55;
    private static final int DEFAULT_THEME_MANAGER_KEY = 56;
    private static final int DEFAULT_CLIPBOARD_BUFFER_KEY = 57;
    private static final int DEFAULT_LOADING_MANAGER_KEY = 42;
    private static final int DEFAULT_RELOAD_IMAGES_KEY = 32;
    private static final int DEFAULT_CLEAR_HISTORY_KEY = 32;
    private static final int DEFAULT_CLOSE_ALL_TABS_KEY = 32;
    private static final int DEFAULT_SAVE_IMAGE_KEY = 32;
    private static final int DEFAULT_HISTORY_KEY = 32;
    private static final int DEFAULT_EXTRA_KEY_1 = 32;
    private static final int DEFAULT_EXTRA_KEY_2 = 32;
    private static final int DEFAULT_EXTRA_KEY_3 = 32;
    private static final int DEFAULT_EXTRA_KEY_4 = 32;
    private static final int DEFAULT_EXTRA_KEY_5 = 32;
    private static final int DEFAULT_EXTRA_KEY_6 = 32;
    private static final int DEFAULT_PASSWORD_MANAGER_KEY = 32;
    /**
     * Popup item ids that onValueChanged switches on; prepareMenu passes the same numbers as
     * literals, so the two places must change together.
     */
    private static final int OPT_CHOOSE = 163;
    private static final int OPT_CANCEL = 164;
    private static final int OPT_RESTORE_DEFAULTS = 165;
    /**
     * Persisted under id 0. Вкл sets it true and Выкл sets it false just before saving, and each
     * new PairListView receives it.
     */
    public boolean enabled = false;
    public int tabsKey = 35;
    private int searchKey = 48;
    private int urlKey = 49;
    private int openTabKey = 50;
    private int saveKey = 51;
    private int newTabKey = 52;
    private int closeTabKey = 53;
    private int copyKey = 54;
    private int imagesKey = 55;
    private int themesKey = 56;
    private int bufferKey = 57;
    private int loadKey = 42;
    private int closeAllKey = 32;
    private int saveImageKey = 32;
    private int historyKey = 32;
    private int extraKey1 = 32;
    private int extraKey2 = 32;
    private int extraKey3 = 32;
    private int extraKey4 = 32;
    private int extraKey5 = 32;
    private int extraKey6 = 32;
    private int passwordKey = 32;
    private int reloadKey = 32;
    private int clearHistoryKey = 32;
    /**
     * Number of binding rows that buildMenuItems puts ahead of the MenuController extras,
     * currently 18; initView copies it into the view's editableCount.
     */
    private int tabCount = 0;
    /**
     * Stays null until initView runs. paintContent and every key handler dereference it, so
     * showScreen must run before the screen is painted or receives keys.
     */
    private PairListView menuView = null;
    private static KeyBindingsScreen instance = null;

    /**
     * Created on first call, and that first call also reads the stored record through the
     * constructor.
     */
    public static KeyBindingsScreen getInstance() {
        if (instance == null) {
            instance = new KeyBindingsScreen();
        }
        return instance;
    }

    private KeyBindingsScreen() {
        loadSettings();
    }

    /**
     * Painted in three layers: background fill, then title bar, then the list on top.
     */
    public final void paintContent(Graphics graphics) {
        graphics.setColor(ColorPalette.palette[0]);
        graphics.fillRect(0, 0, bounds.width, bounds.height);
        WidgetRenderer.drawTitleBar("Горяч. клавиши", 0, 0, bounds.width, WidgetRenderer.alignCenter, graphics);
        menuView.paint(graphics);
    }

    @Override
    protected final void prepareMenu() {
        // Rebuilt each time the popup opens; the Выкл item gets 2 as its last argument while
        // bindings are off and 0 otherwise.
        activeMenu = new PopupMenu(0);
        activeMenu.addItem(new MenuItem("Вкл", 163, this, 0));
        activeMenu.addItem(new MenuItem("Выкл", 164, this, enabled ? 0 : 2));
        activeMenu.addItem(new MenuItem("Стандарт", 165, this, 0));
    }

    @Override
    protected final void updateLayout() {
        // Soft commands depend on whether the popup is open: Выбор and Закрыть (ids 89, 88) while
        // it is, otherwise Меню (87) and Назад (0).
        leftCommand = null;
        rightCommand = null;
        if (activeMenu != null) {
            leftCommand = new MenuItem("Выбор", 89, this, 0);
            rightCommand = new MenuItem("Закрыть", 88, this, 0);
        } else {
            leftCommand = new MenuItem("Меню", 87, this, 0);
            rightCommand = new MenuItem("Назад", 0, this, 0);
        }
    }

    @Override
    public final void onValueChanged(int id, int value) {
        // The parent handler runs first for every id; only 0 and the three popup ids get extra
        // handling here, and id 0 simply closes the screen.
        super.onValueChanged(id, value);
        switch (id) {
            case 0:
                display.restoreScreen();
                break;
            case OPT_CHOOSE:
                enabled = true;
                // Takes keys from the edited list rows, so whatever the user typed becomes the new
                // field values and is written out.
                saveSettings(menuView.getItems());
                display.restoreScreen();
                break;
            case OPT_CANCEL:
                enabled = false;
                // Saves rows rebuilt from the current fields, which drops any edits made in the
                // view while still persisting enabled as false.
                saveSettings(buildMenuItems());
                display.restoreScreen();
                break;
            case OPT_RESTORE_DEFAULTS:
                tabsKey = DEFAULT_TAB_MANAGER_KEY;
                searchKey = DEFAULT_SEARCH_KEY;
                urlKey = DEFAULT_URL_INPUT_KEY;
                openTabKey = DEFAULT_OPEN_BOOKMARK_KEY;
                saveKey = DEFAULT_SAVE_BOOKMARK_KEY;
                newTabKey = DEFAULT_NEW_TAB_KEY;
                closeTabKey = DEFAULT_CLOSE_TAB_KEY;
                copyKey = DEFAULT_FREE_COPY_KEY;
                imagesKey = DEFAULT_TOGGLE_IMAGES_KEY;
                themesKey = DEFAULT_THEME_MANAGER_KEY;
                bufferKey = DEFAULT_CLIPBOARD_BUFFER_KEY;
                loadKey = DEFAULT_LOADING_MANAGER_KEY;
                reloadKey = DEFAULT_RELOAD_IMAGES_KEY;
                clearHistoryKey = DEFAULT_CLEAR_HISTORY_KEY;
                closeAllKey = DEFAULT_CLOSE_ALL_TABS_KEY;
                saveImageKey = DEFAULT_SAVE_IMAGE_KEY;
                historyKey = DEFAULT_HISTORY_KEY;
                extraKey1 = DEFAULT_EXTRA_KEY_1;
                extraKey2 = DEFAULT_EXTRA_KEY_2;
                extraKey3 = DEFAULT_EXTRA_KEY_3;
                extraKey4 = DEFAULT_EXTRA_KEY_4;
                extraKey5 = DEFAULT_EXTRA_KEY_5;
                extraKey6 = DEFAULT_EXTRA_KEY_6;
                passwordKey = DEFAULT_PASSWORD_MANAGER_KEY;
                // The view is rebuilt from the defaults first; loadSettings then reads the stored
                // record back into the fields, so the list shows defaults while the fields hold
                // whatever was last saved.
                initView();
                loadSettings();
                break;
        }
    }

    @Override
    protected final boolean onKeyPress(Event keyEvent) {
        // Only events of type 257 are acted on, yet every press is consumed because the method
        // always returns true.
        if (keyEvent.getType() == 257) {
            if (display.isMenuKey(keyEvent.wParam)) {
                if (rightCommand != null) {
                    MenuItem cmd = rightCommand;
                    // Fires the right soft command as if it were chosen, passing that item's width
                    // field as the id and -1 as the value.
                    cmd.owner.onValueChanged(cmd.width, -1);
                }
            } else if (MainCanvas.isGameKey(keyEvent.wParam)) {
                // Game keys reach the view as their own character code, e.g. 53 for '5'.
                menuView.typeChar(keyEvent.wParam);
            } else if (display.isHelpKey(keyEvent.wParam)) {
                // The help key enters code 32, a space, the same value most defaults use.
                menuView.typeChar(32);
            } else {
                menuView.handleKey2(keyEvent);
            }
        }
        return true;
    }

    @Override
    protected final boolean onKeyRelease(Event keyEvent) {
        // Releases go straight to the list view and are always consumed.
        menuView.handleEvent(keyEvent);
        return true;
    }

    public final void showScreen() {
        display.showScreen(this, true);
        // Runs after showScreen on every visit, so the view is rebuilt from the fields and unsaved
        // edits from a previous visit are lost.
        initView();
    }

    private void initView() {
        // The list fills the space between the tab strip and the footer, e.g. bounds 240x320 with
        // tabHeight 20 and footerHeight 20 give Rect2(0, 20, 240, 280).
        Rect2 rect = new Rect2(0, WidgetRenderer.tabHeight, bounds.width, bounds.height - WidgetRenderer.footerHeight - WidgetRenderer.tabHeight);
        menuView = new PairListView(buildMenuItems(), enabled);
        // tabCount is current here because buildMenuItems ran while the constructor arguments on
        // the previous line were evaluated.
        menuView.editableCount = tabCount;
        menuView.setBounds(rect);
    }

    /**
     * Rows are {label, one-character key} pairs. Rows 0 to 17 must keep the order in which
     * saveSettings reads them back by index.
     */
    private Vector buildMenuItems() {
        Vector items = new Vector();
        // The cast turns the stored code into the displayed text, e.g. 35 becomes "#".
        items.addElement(new String[] { "Вкладки", String.valueOf((char) tabsKey) });
        items.addElement(new String[] { "Поиск", String.valueOf((char) searchKey) });
        items.addElement(new String[] { "Ввод URL", String.valueOf((char) urlKey) });
        items.addElement(new String[] { "Открыть закладку", String.valueOf((char) openTabKey) });
        items.addElement(new String[] { "Сохр. как закладку", String.valueOf((char) saveKey) });
        items.addElement(new String[] { "Открыть в новой вкладке", String.valueOf((char) newTabKey) });
        items.addElement(new String[] { "Закрыть текущ. вкладку", String.valueOf((char) closeTabKey) });
        items.addElement(new String[] { "Своб. копир.", String.valueOf((char) copyKey) });
        items.addElement(new String[] { "Изобр.", String.valueOf((char) imagesKey) });
        items.addElement(new String[] { "Темы", String.valueOf((char) themesKey) });
        items.addElement(new String[] { "Буфер обмена", String.valueOf((char) bufferKey) });
        items.addElement(new String[] { "Загрузки", String.valueOf((char) loadKey) });
        items.addElement(new String[] { "Перез. изображ.", String.valueOf((char) reloadKey) });
        items.addElement(new String[] { "Очистить историю", String.valueOf((char) clearHistoryKey) });
        items.addElement(new String[] { "Закрыть все вкладки", String.valueOf((char) closeAllKey) });
        items.addElement(new String[] { "Сохр. изображ.", String.valueOf((char) saveImageKey) });
        items.addElement(new String[] { "История", String.valueOf((char) historyKey) });
        items.addElement(new String[] { "Менеджер паролей", String.valueOf((char) passwordKey) });
        Vector extras = MenuController.buildLabels();
        // Captured before the extras are appended, so it counts only the binding rows.
        tabCount = items.size();
        for (int i = 0; i < extras.size(); ++i) {
            items.addElement(extras.elementAt(i));
        }
        return items;
    }

    /**
     * Writes a flat sequence of int pairs (id, value): id 0 for enabled, then ids 1 to 17 and 24
     * for the keys. That makes 19 pairs, or 152 bytes. Fields are updated from the rows as they
     * are written.
     */
    private void saveSettings(Vector items) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(0);
            dos.writeInt(enabled ? 1 : 0);
            // Only the first character of each value is kept. An empty value throws at charAt, the
            // catch then skips the write, and any fields assigned before that row stay changed in
            // memory.
            tabsKey = ((String[]) items.elementAt(0))[1].charAt(0);
            dos.writeInt(1);
            dos.writeInt(tabsKey);
            searchKey = ((String[]) items.elementAt(1))[1].charAt(0);
            dos.writeInt(2);
            dos.writeInt(searchKey);
            urlKey = ((String[]) items.elementAt(2))[1].charAt(0);
            dos.writeInt(3);
            dos.writeInt(urlKey);
            openTabKey = ((String[]) items.elementAt(3))[1].charAt(0);
            dos.writeInt(4);
            dos.writeInt(openTabKey);
            saveKey = ((String[]) items.elementAt(4))[1].charAt(0);
            dos.writeInt(5);
            dos.writeInt(saveKey);
            newTabKey = ((String[]) items.elementAt(5))[1].charAt(0);
            dos.writeInt(6);
            dos.writeInt(newTabKey);
            closeTabKey = ((String[]) items.elementAt(6))[1].charAt(0);
            dos.writeInt(7);
            dos.writeInt(closeTabKey);
            copyKey = ((String[]) items.elementAt(7))[1].charAt(0);
            dos.writeInt(8);
            dos.writeInt(copyKey);
            imagesKey = ((String[]) items.elementAt(8))[1].charAt(0);
            dos.writeInt(9);
            dos.writeInt(imagesKey);
            themesKey = ((String[]) items.elementAt(9))[1].charAt(0);
            dos.writeInt(10);
            dos.writeInt(themesKey);
            bufferKey = ((String[]) items.elementAt(10))[1].charAt(0);
            dos.writeInt(11);
            dos.writeInt(bufferKey);
            loadKey = ((String[]) items.elementAt(11))[1].charAt(0);
            dos.writeInt(12);
            dos.writeInt(loadKey);
            reloadKey = ((String[]) items.elementAt(12))[1].charAt(0);
            dos.writeInt(13);
            dos.writeInt(reloadKey);
            clearHistoryKey = ((String[]) items.elementAt(13))[1].charAt(0);
            dos.writeInt(14);
            dos.writeInt(clearHistoryKey);
            closeAllKey = ((String[]) items.elementAt(14))[1].charAt(0);
            dos.writeInt(15);
            dos.writeInt(closeAllKey);
            saveImageKey = ((String[]) items.elementAt(15))[1].charAt(0);
            dos.writeInt(16);
            dos.writeInt(saveImageKey);
            historyKey = ((String[]) items.elementAt(16))[1].charAt(0);
            dos.writeInt(17);
            dos.writeInt(historyKey);
            passwordKey = ((String[]) items.elementAt(17))[1].charAt(0);
            // The password key uses id 24 to match loadSettings; ids 18 to 23, the extra keys, are
            // not written here.
            dos.writeInt(24);
            dos.writeInt(passwordKey);
            bos.flush();
            byte[] data = bos.toByteArray();
            // Same record key that loadSettings reads.
            RecordStoreCache2.getDb3().writeBytes(65541, data, true);
        } catch (Exception e) {
        } finally {
            try { dos.close(); } catch (Exception ignored) {}
            try { bos.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Reads the int pairs written by saveSettings and assigns each value by its id, so the order
     * of pairs in the record does not matter.
     */
    private void loadSettings() {
        RecordStore2 store = RecordStoreCache2.getDb3();
        byte[] data = store.getData(65541);
        // With no stored record, the field initialisers stay in effect.
        if (data == null) {
            return;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {
            // Reads at most 24 pairs. A record from saveSettings holds 19, so the 20th readInt
            // runs out of data, and the caught exception ends the loop with the values already
            // read kept.
            for (int i = 1; i < 25; ++i) {
                int id = dis.readInt();
                int val = dis.readInt();
                // Unknown ids are skipped; if an id repeats, the later value wins.
                switch (id) {
                    case 0: enabled = val != 0; break;
                    case 1: tabsKey = val; break;
                    case 2: searchKey = val; break;
                    case 3: urlKey = val; break;
                    case 4: openTabKey = val; break;
                    case 5: saveKey = val; break;
                    case 6: newTabKey = val; break;
                    case 7: closeTabKey = val; break;
                    case 8: copyKey = val; break;
                    case 9: imagesKey = val; break;
                    case 10: themesKey = val; break;
                    case 11: bufferKey = val; break;
                    case 12: loadKey = val; break;
                    case 13: reloadKey = val; break;
                    case 14: clearHistoryKey = val; break;
                    case 15: closeAllKey = val; break;
                    case 16: saveImageKey = val; break;
                    case 17: historyKey = val; break;
                    case 18: extraKey1 = val; break;
                    case 19: extraKey2 = val; break;
                    case 20: extraKey3 = val; break;
                    case 21: extraKey4 = val; break;
                    case 22: extraKey5 = val; break;
                    case 23: extraKey6 = val; break;
                    case 24: passwordKey = val; break;
                }
            }
        } catch (Exception e) {
        } finally {
            try { dis.close(); } catch (Exception ignored) {}
            try { bis.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Returns {id, key} pairs for the bindings whose key passes MainCanvas.isGameKey, ordered by
     * key as insertSorted defines. It reads the fields only, so unsaved list edits are not
     * included.
     */
    public final Vector getSettingsList() {
        Vector result = new Vector();
        insertSorted(result, new int[] { 1, tabsKey });
        insertSorted(result, new int[] { 2, searchKey });
        insertSorted(result, new int[] { 3, urlKey });
        insertSorted(result, new int[] { 4, openTabKey });
        insertSorted(result, new int[] { 5, saveKey });
        insertSorted(result, new int[] { 6, newTabKey });
        insertSorted(result, new int[] { 7, closeTabKey });
        insertSorted(result, new int[] { 8, copyKey });
        insertSorted(result, new int[] { 9, imagesKey });
        insertSorted(result, new int[] { 10, themesKey });
        insertSorted(result, new int[] { 11, bufferKey });
        insertSorted(result, new int[] { 12, loadKey });
        insertSorted(result, new int[] { 13, reloadKey });
        insertSorted(result, new int[] { 14, clearHistoryKey });
        insertSorted(result, new int[] { 15, closeAllKey });
        insertSorted(result, new int[] { 16, saveImageKey });
        insertSorted(result, new int[] { 17, historyKey });
        insertSorted(result, new int[] { 18, extraKey1 });
        insertSorted(result, new int[] { 19, extraKey2 });
        insertSorted(result, new int[] { 20, extraKey3 });
        insertSorted(result, new int[] { 21, extraKey4 });
        insertSorted(result, new int[] { 22, extraKey5 });
        insertSorted(result, new int[] { 23, extraKey6 });
        insertSorted(result, new int[] { 24, passwordKey });
        return result;
    }

    /**
     * Insertion sort step: pairs whose key is not a game key are dropped, and the rest go into
     * result in key order.
     */
    private void insertSorted(Vector result, int[] pair) {
        int key = pair[1];
        if (!MainCanvas.isGameKey(key)) {
            return;
        }
        // '*' and '#' are ordered after the digit keys
        int sortKey = 42 == key ? 50 + key : key;
        // After both steps '*' (42) sorts as 92 and '#' (35) as 95, both above '0' to '9' (48 to
        // 57), giving the order 0 to 9, then *, then #.
        sortKey = 35 == sortKey ? 60 + sortKey : sortKey;
        // Scans from the end and inserts right after the last entry with a strictly smaller sort
        // key. With equal keys the newer pair therefore lands before the older one; inserting
        // {2,'5'} into [{1,'5'}] gives [{2,'5'}, {1,'5'}].
        for (int i = result.size() - 1; i >= 0; --i) {
            int[] other = (int[]) result.elementAt(i);
            int otherSort = 42 == other[1] ? 50 + other[1] : other[1];
            otherSort = 35 == otherSort ? 60 + otherSort : otherSort;
            if (otherSort < sortKey) {
                result.insertElementAt(pair, i + 1);
                return;
            }
        }
        // Reached when result is empty or every entry sorts at or above this key.
        result.insertElementAt(pair, 0);
    }
}
