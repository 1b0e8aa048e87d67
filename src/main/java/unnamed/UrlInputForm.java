/*
 * Runs the address entry screen: the user types or picks an address, gets completions and a short
 * list of recent addresses, and the result is opened through the BrowserController. Key and
 * pointer events go through onKeyPress and onKeyRelease, which switch among three modes held in
 * mode (editing the field, browsing suggestions, browsing history) and move selectedIndex. onHide
 * rebuilds the suggestion list from the typed text and four sources, and paintContent draws the
 * field, history rows and suggestion menu from the label arrays that onHide and
 * updateHistoryLabels fill. Confirming through command 63 in onValueChanged normalizes the scheme,
 * moves the address to the front of a history of at most ten entries saved in a record store, and
 * opens it. On touch screens, editing happens in a separate TextBox whose commands hand the text
 * back through commandAction.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class UrlInputForm extends BaseForm implements ValueListener, CommandListener {
    private static final int fontHeight;
    /**
     * fontHeight is assigned inside this initializer, so both constants come from the same font. A
     * 16 px font gives rows 20 px tall.
     */
    private static final int itemHeight = (fontHeight = TextRenderer.fontPlain.getHeight()) + 4;
    /**
     * Sized from "ABC" plus 2 so the widest of the three mode labels drawn in paintContent fits.
     */
    private static final int modeIndicatorWidth = TextRenderer.fontPlain.stringWidth("ABC") + 2;
    private EditableTarget inputField;
    /**
     * Body area between the tab header and the footer, recomputed in onBoundsChanged; all layout
     * below the title is measured from it.
     */
    private Rect2 bounds3;
    private int mode = 0;
    /**
     * Element 0 is always the search entry built in onHide, so choosing index 0 opens the raw text
     * instead of copying it into the field.
     */
    private Vector suggestions;
    private boolean suggestionsEnabled = true;
    private long lastInputTime;
    private boolean inputPending;
    /**
     * -1 means no row is selected; prepareMenu disables the delete item in that case.
     */
    private int selectedIndex = -1;
    /**
     * Truncated display copies of suggestions; null hides the suggestion menu, and paintContent
     * draws it only while both lists have the same length.
     */
    private String[] suggestionLabels;
    /**
     * Most recent first, capped at ten by onValueChanged and persisted by saveHistory.
     */
    private Vector history = new Vector();
    private String[] historyLabels = null;
    private BrowserController navigator = BrowserController.getNavigator();
    private int windowId;
    /**
     * Constraint 0 is the MIDP ANY constraint; showTextBox replaces this instance each time it
     * opens the editor.
     */
    private TextBox textBox = new TextBox("\u0412\u0432\u043e\u0434", "", 512, 0);
    /**
     * Command types 1 and 2 are the MIDP SCREEN and BACK types; commandAction tells the two apart
     * by identity.
     */
    private Command okCommand = new Command("\u0417\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e", 1, 1);
    private Command backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", 2, 1);

    /**
     * Rebuilds the suggestion list from the current field text, so the list follows every refresh
     * of the screen.
     */
    public final void onHide() {
        super.onHide();
        this.onStart();
        if (this.inputField == null) {
            return;
        }
        long elapsed;
        // After more than 2 seconds since the last key with input pending, the pending flag is
        // cleared and the timer restarts.
        if (this.inputField.isActive() && (elapsed = GeneralUtils.now() - this.lastInputTime) > 2000L && this.inputPending) {
            this.inputPending = false;
            this.lastInputTime = GeneralUtils.now();
        }
        String url;
        if ((url = this.inputField.getText()) == null) {
            return;
        }
        Vector candidates;
        (candidates = new Vector()).addElement(new StringBuffer().append("\u041f\u043e\u0438\u0441\u043a: ").append(url).toString());
        if (!url.startsWith("http://") && !"http://".startsWith(url) && !"hotpre://".startsWith(url) && !"dttp://".startsWith(url) && !"https://".startsWith(url)) {
            url = new StringBuffer().append("http://").append(url).toString();
        }
        if (url.length() < 8) {
            return;
        }
        if (url.endsWith(".")) {
            candidates.addElement(new StringBuffer().append(url).append("com").toString());
            candidates.addElement(new StringBuffer().append(url).append("cn").toString());
            candidates.addElement(new StringBuffer().append(url).append("com.cn").toString());
            candidates.addElement(new StringBuffer().append(url).append("net").toString());
            candidates.addElement(new StringBuffer().append(url).append("org").toString());
        }
        if (url.equals("http://w")) {
            candidates.addElement("http://wap.");
            candidates.addElement("http://www.");
        }
        if (this.suggestionsEnabled) {
            String rest = "";
            if (url.startsWith("http://")) {
                rest = url.substring("http://".length());
            }
            Vector bookmarks = BookmarkScreen.getBookmarks();
            Vector historyEntries = HistoryScreen.getHistory();
            Vector linkEntries;
            // Sources are consulted in a fixed order, so with the cap of eight the link entries
            // win over bookmarks, history screen entries and finally the local history.
            if ((linkEntries = LinkStore.getEntries()) != null) {
                addSuggestions(linkEntries, candidates, rest, url, 2);
            }
            if (bookmarks != null) {
                addSuggestions(bookmarks, candidates, rest, url, 1);
            }
            if (historyEntries != null) {
                addSuggestions(historyEntries, candidates, rest, url, 1);
            }
            if (this.history != null) {
                addSuggestions(this.history, candidates, rest, url, 3);
            }
        }
        this.suggestions = candidates;
        this.suggestionLabels = new String[this.suggestions.size()];
        for (int i = 0; i < this.suggestionLabels.length; ++i) {
            // Labels are cut to the field width minus 6 so they fit inside the menu drawn under
            // the field.
            int labelWidth = this.inputField.getBounds().width - 6;
            this.suggestionLabels[i] = GraphicsClip.truncateText((String)this.suggestions.elementAt(i), TextRenderer.fontPlain, labelWidth);
        }
    }

    // kind selects the element type of source: 1 = String[] pairs, 2 = KeyValue, 3 = String
    private static void addSuggestions(final Vector source, final Vector target, final String rest, final String url, final int kind) {
        // The size check runs before each add, so target holds at most eight entries, the search
        // entry included.
        for (int i = 0; i < source.size() && target.size() <= 7; ++i) {
            String candidate = "";
            switch (kind) {
                case 1: {
                    candidate = ((String[])source.elementAt(i))[1];
                    break;
                }
                case 2: {
                    candidate = ((KeyValue)source.elementAt(i)).value;
                    break;
                }
                case 3: {
                    candidate = (String)source.elementAt(i);
                    break;
                }
            }
            if (candidate.startsWith(rest) && !rest.equals(candidate) && target.indexOf(candidate) < 0) {
                target.addElement(candidate);
            }
            else if (candidate.startsWith(url) && !candidate.equals(url) && target.indexOf(candidate) < 0) {
                target.addElement(candidate);
            }
        }
    }

    /**
     * onBoundsChanged runs after inputField exists because it sizes the field; loadHistory appends
     * to the fresh history vector.
     */
    public UrlInputForm(final int windowId) {
        this.windowId = windowId;
        this.inputField = new EditableTarget("", 512, EditableTarget.DEFAULT_MODE);
        this.inputField.setFont(TextRenderer.fontPlain);
        this.inputField.setTouchMode(DeviceInfo.touchScreen);
        this.onBoundsChanged();
        this.inputField.setActive(true);
        this.inputField.setText("");
        this.selectedIndex = -1;
        this.suggestions = new Vector();
        this.history = new Vector();
        this.loadHistory();
    }

    public final void onBoundsChanged() {
        super.onBoundsChanged();
        // The field sits one item row below the body top, leaving room for the label row, with a 4
        // px inset on each side; the field chooses its own height.
        this.bounds3 = new Rect2(super.bounds.x, super.bounds.y + WidgetRenderer.tabHeight, super.bounds.width, super.bounds.height - WidgetRenderer.tabHeight - WidgetRenderer.footerHeight);
        this.inputField.setBounds(this.bounds3.x + 4, this.bounds3.y + UrlInputForm.itemHeight, this.bounds3.width - 8);
    }

    /**
     * History labels are built before the screen is shown because paintContent reads
     * historyLabels.
     */
    public final void show() {
        this.updateHistoryLabels();
        this.lastInputTime = GeneralUtils.now();
        super.display.showScreen(this, true);
    }

    public final void onHide3() {
        super.display.restoreScreen();
    }

    public final void onActivate() {
        super.display.resume();
    }

    public final void syncBounds() {
        super.syncBounds();
        super.display.pause();
    }

    /**
     * Writes a count of 0 and clears the present flag, so the next loadHistory reads no entries.
     */
    public static void reopen() {
        storeHistory(0, null);
    }

    private void updateHistoryLabels() {
        Image scaledIcon = WidgetRenderer.resizeImage(GeneralUtils.loadImage("/icon.png"), 20, 20);
        int iconHeight = 0;
        if (scaledIcon != null) {
            iconHeight = scaledIcon.getHeight();
        }
        // Row count is the body height minus the label row, the history heading row, the field and
        // a 2 px gap, divided by the row height and capped by the history size. A body 200 px tall
        // with 20 px rows and a 24 px field gives (200-40-24-2)/20 = 6 rows.
        int visibleRows = Math.min((this.bounds3.height - (UrlInputForm.itemHeight << 1) - this.inputField.getBounds().height - 2) / UrlInputForm.itemHeight, this.history.size());
        this.historyLabels = new String[visibleRows];
        for (int i = 0; i < visibleRows; ++i) {
            // The icon is square, so its height is also subtracted as its width, along with 12 px
            // of padding.
            this.historyLabels[i] = GraphicsClip.truncateText((String)this.history.elementAt(i), TextRenderer.fontPlain, this.bounds3.width - 12 - iconHeight);
        }
    }

    @Override
    protected final void prepareMenu() {
        // Each item gets the flag value 2 instead of 0 under the condition computed just before
        // it.
        super.activeMenu = new PopupMenu(0);
        int openFlags = 0;
        String text = this.inputField.getText().trim();
        // In history mode the address comes from the selected history row, so the field text is
        // not checked there.
        if (this.mode != 2 && !UrlUtils.isValidUrl(text)) {
            openFlags = 2;
        }
        super.activeMenu.addItem(new MenuItem("\u041e\u0442\u043a\u0440\u044b\u0442\u044c", 63, this, openFlags));
        int pasteFlags = 0;
        if (!ClipboardManager.getInstance(1).hasItems()) {
            pasteFlags = 2;
        }
        super.activeMenu.addItem(new MenuItem("\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c", 66, this, pasteFlags));
        int copyFlags = 0;
        if (text == null || text.length() == 0 || this.mode == 2) {
            copyFlags = 2;
        }
        super.activeMenu.addItem(new MenuItem("\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c", 65, this, copyFlags));
        // Clearing uses the same condition as copying: both need non-empty text outside history
        // mode.
        super.activeMenu.addItem(new MenuItem("\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c \u0432\u0432\u043e\u0434", 64, this, copyFlags));
        int deleteFlags = 0;
        // Deleting needs both a non-empty history and a selected row.
        if (this.history.size() == 0 || this.selectedIndex == -1) {
            deleteFlags = 2;
        }
        super.activeMenu.addItem(new MenuItem("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", 188, this, deleteFlags));
        super.activeMenu.addItem(new MenuItem("\u041d\u0430\u0437\u0430\u0434", 67, this, 0));
    }

    private static void drawItem(final String text, final int x, final int y, final int height, final Graphics graphics) {
        int textX = x;
        Image scaledIcon;
        // The icon is loaded and scaled on every call, then centered vertically in the row; the
        // text starts 4 px after it, or after x when there is no icon.
        if ((scaledIcon = WidgetRenderer.resizeImage(GeneralUtils.loadImage("/icon.png"), 20, 20)) != null) {
            int iconHeight = scaledIcon.getHeight();
            WidgetRenderer.drawClippedImage(scaledIcon, x, y + (height - iconHeight) / 2, 0, 0, iconHeight, iconHeight, Graphics.TOP | Graphics.LEFT, graphics);
            textX = x + iconHeight;
        }
        textX += 4;
        TextRenderer.drawText(text, textX, y + (height - UrlInputForm.fontHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
    }

    @Override
    protected final boolean onKeyRelease(final Event event) {
        // While the symbol picker is open, it receives every event.
        if (this.inputField.isPickerOpen()) {
            this.inputField.symbolPicker.handlePointer(event);
            return true;
        }
        if (260 == event.getType()) {
            // A tap on the field returns a list mode to editing; a tap while already editing opens
            // the full-screen TextBox.
            if (this.inputField.getBounds().contains(event.wParam, event.lParam)) {
                if (this.mode != 0) {
                    this.setMode(0);
                }
                else {
                    this.showTextBox();
                }
            }
            else {
                // listTop is the first y below the field. With listTop 60, 20 px rows and a tap at
                // y 105, index is (105-60)/20 = 2.
                final int listTop = this.bounds3.y + UrlInputForm.itemHeight + this.inputField.getBounds().height + 2;
                if (event.lParam > listTop) {
                    int index = (event.lParam - listTop) / UrlInputForm.itemHeight;
                    if (this.suggestionLabels != null && this.suggestionLabels.length > 0) {
                        // While suggestions are shown, row 0 is the search entry, and tapping it
                        // opens the trimmed field text.
                        if (index == 0) {
                            this.display.restoreScreen();
                            this.navigator.openDefaultUrl(this.inputField.getText().trim());
                            this.display.restoreScreen();
                        }
                        else if (index < this.suggestionLabels.length) {
                            this.inputField.setText((String)this.suggestions.elementAt(index));
                            return true;
                        }
                    }
                    // History rows start one row below listTop because of the heading row, so the
                    // decremented index is the history position; in the example above, index 2
                    // selects history entry 1.
                    if (--index >= 0 && this.historyLabels != null && this.historyLabels.length > 0) {
                        if (index < this.historyLabels.length) {
                            this.inputField.setText((String)this.history.elementAt(index));
                            this.setMode(0);
                        }
                    }
                    else if (index == 0) {
                        this.inputField.setText("http://www.facebook.com");
                        this.setMode(0);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Game actions compared below are MIDP Canvas constants: 1 is UP, 6 is DOWN and 8 is FIRE.
     */
    private void handleKey(final int keyCode) {
        if (this.inputField.isActive()) {
            if (this.inputField.getLength() == 0) {
                this.suggestionLabels = null;
            }
            // A confirm key on an empty field closes the screen; otherwise the field gets the key
            // first, and a consumed key records the time and marks input pending.
            if (this.inputField.getLength() <= 0 && this.display.isConfirmKey(keyCode)) {
                this.display.restoreScreen();
            }
            else if (this.inputField.handleKey(keyCode)) {
                this.lastInputTime = GeneralUtils.now();
                this.inputPending = true;
                return;
            }
        }
        final int gameAction = this.display.getGameAction(keyCode);
        // Keys that MainCanvas treats as game keys only reactivate the field.
        if (MainCanvas.isGameKey(keyCode)) {
            this.inputField.setActive(true);
            return;
        }
        // FIRE opens the TextBox on touch screens and otherwise acts like the Open menu command.
        if (gameAction == 8) {
            if (DeviceInfo.touchScreen) {
                this.showTextBox();
                return;
            }
            this.onValueChanged(63, -1);
        }
        else if (gameAction != 1 && gameAction == 6) {
            this.inputField.setActive(false);
            this.selectedIndex = 0;
            if (this.suggestionLabels != null && this.suggestionLabels.length > 0) {
                this.setMode(1);
                return;
            }
            this.setMode(2);
        }
    }

    // 0 = editing the field, 1 = browsing suggestions, 2 = browsing history
    private void setMode(final int mode) {
        // Editing clears the selection and activates the field; both list modes deactivate it and
        // select the first row.
        if (mode == 0) {
            this.selectedIndex = -1;
            this.inputField.setActive(true);
        }
        else if (mode == 2) {
            this.inputField.setActive(false);
            this.selectedIndex = 0;
        }
        else if (mode == 1) {
            this.inputField.setActive(false);
            this.selectedIndex = 0;
        }
        this.mode = mode;
    }

    /**
     * n is the command id passed by the menu items and soft keys created in prepareMenu and
     * updateLayout.
     */
    public final void onValueChanged(final int n, final int selectedIndex) {
        super.onValueChanged(n, selectedIndex);
        switch (n) {
            case 63: {
                String url;
                // The field text is used outside history mode; in history mode with an empty
                // history, the placeholder default address is used, matching the row that
                // paintContent draws.
                if (this.mode != 2) {
                    url = this.inputField.getText().trim();
                }
                else if (this.selectedIndex == 0 && this.history.isEmpty() && this.mode == 2) {
                    url = "http://www.facebook.com";
                }
                else {
                    url = (String)this.history.elementAt(this.selectedIndex);
                }
                // Normalization only runs on addresses of at least 8 characters; shorter ones go
                // straight to the validity check.
                if (url != null && url.length() >= 8) {
                    String scheme;
                    if ((scheme = url.substring(0, 8).toLowerCase()).startsWith("http://")) {
                        url = new StringBuffer().append("http://").append(url.substring(7)).toString();
                    }
                    if (scheme.startsWith("https://")) {
                        url = new StringBuffer().append("https://").append(url.substring(8)).toString();
                    }
                    if (url.length() >= 14 && url.substring(0, 14).equalsIgnoreCase("http://http://")) {
                        url = new StringBuffer().append("http://").append(url.substring(14)).toString();
                    }
                    if (url.length() >= 15 && url.substring(0, 15).equalsIgnoreCase("http://https://")) {
                        url = new StringBuffer().append("https://").append(url.substring(15)).toString();
                    }
                    if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("page://") && !url.startsWith("hotpre://")) {
                        url = new StringBuffer().append("http://").append(url).toString();
                    }
                }
                // A valid address is opened in this form's window with mode 1; anything else goes
                // to openDefaultUrl unchanged.
                if (UrlUtils.isValidUrl(url)) {
                    // History is updated only while the showFps setting is off. The address is
                    // moved to the front with duplicates removed, and the oldest entry is dropped
                    // past ten.
                    if (!Settings.getInstance().showFps) {
                        int index;
                        if ((index = this.indexOfHistory(url)) != -1) {
                            this.history.removeElementAt(index);
                        }
                        this.history.insertElementAt(url, 0);
                        if (this.history.size() > 10) {
                            this.history.removeElementAt(this.history.size() - 1);
                        }
                        this.saveHistory();
                    }
                    this.display.restoreScreen();
                    this.navigator.openPageInTab(this.windowId, 1, url, null);
                    return;
                }
                this.display.restoreScreen();
                this.navigator.openDefaultUrl(url);
                return;
            }
            case 64: {
                this.inputField.setText("");
                this.suggestionLabels = null;
                return;
            }
            case 65: {
                ClipboardManager.getInstance(1).addItem(this.inputField.getText());
                return;
            }
            case 66: {
                ClipboardManager.getInstance(1).showHistory(this.inputField);
                return;
            }
            case 67: {
                this.display.restoreScreen();
                return;
            }
            // Commands 93 to 95 come from the soft keys in updateLayout: clearing the field,
            // taking the selected suggestion, and closing the suggestion list.
            case 93: {
                this.inputField.clear();
                return;
            }
            case 94: {
                this.inputField.setText((String)this.suggestions.elementAt(this.selectedIndex));
                this.setMode(0);
                return;
            }
            case 95: {
                this.suggestionLabels = null;
                this.setMode(0);
                return;
            }
            case 101: {
                // Both picker commands reset the picker's closing flag before selecting a symbol
                // or closing.
                this.inputField.symbolPicker.closing = false;
                this.inputField.onSymbolSelected();
                break;
            }
            case 102: {
                this.inputField.symbolPicker.closing = false;
                this.onStart();
                break;
            }
            case 188: {
                // Deletes the selected history row and clamps the selection; with 3 entries and
                // row 2 selected, 2 entries remain and row 1 is selected.
                final int removeIndex = this.selectedIndex;
                if (this.history.size() != 0) {
                    this.history.removeElementAt(removeIndex);
                    this.saveHistory();
                    this.updateHistoryLabels();
                    if (this.history.size() > 0 && this.selectedIndex >= this.history.size()) {
                        this.selectedIndex = this.history.size() - 1;
                    }
                }
                break;
            }
            default:
                return;
        }
        // Only commands 101, 102 and 188 reach this shared refresh; the others return earlier.
        this.onStart();
    }

    private void loadHistory() {
        boolean hasHistory;
        int count;
        // Both the present flag and a positive count are needed; exactly count strings are read,
        // and on an exception the entries already read stay in history.
        if ((hasHistory = RecordStoreCache2.getDb3().getBoolean(131073)) && (count = RecordStoreCache2.getDb3().getInt(131074)) > 0) {
            byte[] data;
            if ((data = RecordStoreCache2.getDb3().getData(131075)) != null && data.length != 0) {
                try {
                    final ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                    final DataInputStream dataIn = new DataInputStream(byteIn);
                    for (int i = 0; i < count; ++i) {
                        this.history.addElement(dataIn.readUTF());
                    }
                    dataIn.close();
                    byteIn.close();
                    return;
                }
                catch (Exception ex) {
                    return;
                }
            }
        }
    }

    /**
     * Null entries are skipped and counted separately, so the stored count equals the number of
     * strings written, which loadHistory depends on.
     */
    private void saveHistory() {
        int count = 0;
        final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        final DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            for (int i = 0; i < this.history.size(); ++i) {
                final String entry = (String)this.history.elementAt(i);
                if (entry != null) {
                    dataOut.writeUTF(entry);
                    ++count;
                }
            }
            byteOut.flush();
            dataOut.close();
            byteOut.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // ByteArrayOutputStream still returns its bytes after close; after an exception, the bytes
        // written so far are stored with their matching count.
        storeHistory(count, byteOut.toByteArray());
    }

    // Persists the history: 131073 = present flag, 131074 = entry count, 131075 = serialized entries
    private static void storeHistory(final int count, final byte[] data) {
        // The present flag is set only for a positive count, so storing zero entries makes
        // loadHistory skip the data.
        if (count > 0) {
            RecordStoreCache2.getDb3().putBoolean(131073, true);
        }
        else {
            RecordStoreCache2.getDb3().putBoolean(131073, false);
        }
        RecordStoreCache2.getDb3().putInt(131074, count);
        RecordStoreCache2.getDb3().writeBytes(131075, data, true);
        RecordStoreCache2.getDb3().reopen();
    }

    private int indexOfHistory(final String url) {
        for (int i = 0; i < this.history.size(); ++i) {
            final String entry = (String)this.history.elementAt(i);
            // Matching is exact and case-sensitive, so addresses that differ only in case both
            // stay in the history.
            if (entry.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    private void showTextBox() {
        // A new TextBox is built from the current field text each time; commandAction copies its
        // text back only on the OK command.
        this.textBox = new TextBox("\u0412\u0432\u043e\u0434", this.inputField.getText(), 512, 0);
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.backCommand);
        this.textBox.setCommandListener(this);
        this.display.showDisplayableStacked(this.textBox, true);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command.equals(this.okCommand)) {
            this.inputField.setText(this.textBox.getString());
            this.display.restoreScreen();
            return;
        }
        if (command.equals(this.backCommand)) {
            this.display.restoreScreen();
        }
    }

    @Override
    public final void paintContent(final Graphics graphics) {
        WidgetRenderer.drawTextInRect("\u0412\u0432\u043e\u0434 URL", super.bounds, 0, graphics);
        graphics.setColor(ColorPalette.palette[0]);
        graphics.fillRect(this.bounds3.x, this.bounds3.y, this.bounds3.width, this.bounds3.height);
        int bodyY = this.bounds3.y;
        graphics.setColor(ColorPalette.palette[1]);
        TextRenderer.drawText("\u0412\u0432\u043e\u0434 URL: ", this.bounds3.x + 4, bodyY + (UrlInputForm.itemHeight - UrlInputForm.fontHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
        final int fieldY = bodyY + UrlInputForm.itemHeight;
        if (this.mode == 0) {
            final int fieldHeight = this.inputField.getBounds().height;
            final int fieldWidth = this.inputField.getBounds().width;
            WidgetRenderer.drawFrame(this.bounds3.x + 4, fieldY, fieldWidth, fieldHeight, graphics);
            if (this.inputField.isActive() && !DeviceInfo.touchScreen) {
                int offset = 0;
                if (this.suggestionLabels != null && this.suggestionLabels.length > 0) {
                    // While suggestions are shown, the mode indicator moves up by a row, the field
                    // height and 4 px, to fieldY minus a row minus 2, above the field, so the
                    // suggestion menu below does not cover it.
                    offset = -(UrlInputForm.itemHeight + fieldHeight + 4);
                }
                final int indicatorX = this.bounds3.x + fieldWidth - UrlInputForm.modeIndicatorWidth - 2;
                graphics.setColor(ColorPalette.palette[11]);
                graphics.fillRect(indicatorX, fieldY + fieldHeight + 2 + offset, UrlInputForm.modeIndicatorWidth + 4, UrlInputForm.itemHeight);
                graphics.setColor(ColorPalette.palette[12]);
                graphics.drawRect(indicatorX, fieldY + fieldHeight + 2 + offset, UrlInputForm.modeIndicatorWidth + 3, UrlInputForm.itemHeight - 1);
                final int modeValue = this.inputField.getMode();
                String label = "";
                // Any field mode other than these three leaves the indicator label empty.
                if (modeValue == EditableTarget.MODE_LOWER) {
                    label = "abc";
                }
                else if (modeValue == EditableTarget.MODE_UPPER) {
                    label = "ABC";
                }
                else if (modeValue == 0) {
                    label = "123";
                }
                graphics.setColor(ColorPalette.palette[13]);
                TextRenderer.drawText(label, indicatorX + (UrlInputForm.modeIndicatorWidth + 4) / 2, fieldY + offset + fieldHeight + 2 + (UrlInputForm.itemHeight - UrlInputForm.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, graphics);
            }
        }
        this.inputField.paintField(this.mode == 0, graphics);
        int historyY;
        // The suggestion menu starts at the same y as the history heading and is drawn after the
        // history, so it covers that area.
        final int suggestionY = historyY = fieldY + (this.inputField.getBounds().height + 2);
        graphics.setColor(ColorPalette.palette[1]);
        TextRenderer.drawText("\u041d\u0435\u0434\u0430\u0432\u043d\u044f\u044f \u0438\u0441\u0442\u043e\u0440\u0438\u044f", this.bounds3.x + 4, historyY + (UrlInputForm.itemHeight - UrlInputForm.fontHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
        final int rowY = historyY + UrlInputForm.itemHeight;
        int rowTop = rowY;
        if (this.historyLabels != null) {
            final int length;
            // With an empty history, one placeholder row shows the default address; it is
            // highlighted in history mode because Open and FIRE use that address there.
            if ((length = this.historyLabels.length) == 0) {
                if (this.mode == 2) {
                    WidgetRenderer.fillBox(this.bounds3.x + 4, rowTop, this.bounds3.width - 8, UrlInputForm.itemHeight, graphics);
                    graphics.setColor(ColorPalette.palette[2]);
                }
                else {
                    graphics.setColor(ColorPalette.palette[1]);
                }
                drawItem("http://www.facebook.com", this.bounds3.x + 4, rowTop, UrlInputForm.itemHeight, graphics);
            }
            else {
                int index = 0;
                // Rows stop once the next one would cross the body bottom, even if more labels
                // exist.
                while (rowTop + UrlInputForm.itemHeight < this.bounds3.y + this.bounds3.height && index < length) {
                    if (this.mode == 2 && index == this.selectedIndex) {
                        WidgetRenderer.fillBox(this.bounds3.x + 4, rowTop, this.bounds3.width - 8, UrlInputForm.itemHeight, graphics);
                        graphics.setColor(ColorPalette.palette[2]);
                    }
                    else {
                        graphics.setColor(ColorPalette.palette[1]);
                    }
                    drawItem(this.historyLabels[index], this.bounds3.x + 4, rowTop, UrlInputForm.itemHeight, graphics);
                    rowTop += UrlInputForm.itemHeight;
                    ++index;
                }
            }
        }
        if ((this.mode == 0 || this.mode == 1) && this.inputField.getText() != null && this.inputField.getText().trim().length() > 0 && this.suggestionLabels != null && this.suggestions.size() > 0 && this.suggestionLabels.length == this.suggestions.size()) {
            final Rect2 fieldBounds = this.inputField.getBounds();
            WidgetRenderer.drawMenu(this.suggestionLabels, TextRenderer.fontPlain, this.selectedIndex, fieldBounds.x, suggestionY, fieldBounds.width, graphics);
        }
        // The picker is painted last so it appears above the field and lists.
        if (this.inputField.isPickerOpen()) {
            this.inputField.symbolPicker.paint(graphics);
        }
    }

    @Override
    protected final void updateLayout() {
        // Soft keys are chosen in priority order: open menu, symbol picker, active field,
        // suggestion list, and otherwise the default pair.
        if (super.activeMenu != null) {
            super.leftCommand = new MenuItem("\u0412\u044b\u0431\u043e\u0440", 89, this, 0);
            super.rightCommand = new MenuItem("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 88, this, 0);
            return;
        }
        if (this.inputField.isPickerOpen()) {
            super.leftCommand = new MenuItem("\u0412\u044b\u0431\u043e\u0440", 101, this, 0);
            super.rightCommand = new MenuItem("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 102, this, 0);
            return;
        }
        if (this.inputField.isActive()) {
            super.leftCommand = new MenuItem("\u041c\u0435\u043d\u044e", 87, this, 0);
            // An empty field gets Back on the right soft key; once it has text, the same key
            // clears it.
            if (this.inputField.getLength() <= 0) {
                super.rightCommand = new MenuItem("\u041d\u0430\u0437\u0430\u0434", 67, this, 0);
                return;
            }
            super.rightCommand = new MenuItem("\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c", 93, this, 0);
            return;
        }
        else {
            if (this.mode == 1) {
                super.leftCommand = new MenuItem("\u0412\u044b\u0431\u043e\u0440", 94, this, 0);
                super.rightCommand = new MenuItem("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 95, this, 0);
                return;
            }
            super.leftCommand = new MenuItem("\u041c\u0435\u043d\u044e", 87, this, 0);
            super.rightCommand = new MenuItem("\u041d\u0430\u0437\u0430\u0434", 67, this, 0);
            return;
        }
    }

    @Override
    protected final boolean onKeyPress(final Event event) {
        if (event.getType() == 257) {
            if (this.mode == 0) {
                // In editing mode, keys go to the picker while its closing flag is set, and to
                // handleKey otherwise.
                if (this.inputField.symbolPicker.closing) {
                    this.inputField.symbolPicker.handleKey(event.wParam);
                }
                else {
                    this.handleKey(event.wParam);
                }
            }
            else if (this.mode == 2) {
                final int keyCode = event.wParam;
                final int gameAction;
                // In history mode, UP on the first row returns to editing, DOWN stops at the last
                // label, and FIRE copies the entry into the field instead of opening it.
                if ((gameAction = this.display.getGameAction(keyCode)) == 1) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }
                    else {
                        this.setMode(0);
                    }
                }
                else if (gameAction == 6) {
                    if (this.historyLabels != null && this.selectedIndex < this.historyLabels.length - 1) {
                        ++this.selectedIndex;
                    }
                }
                else if (gameAction == 8) {
                    if (this.history.size() > 0) {
                        this.inputField.setText((String)this.history.elementAt(this.selectedIndex));
                    }
                    else {
                        this.inputField.setText("http://www.facebook.com");
                    }
                    this.setMode(0);
                }
            }
            else if (this.mode == 1) {
                final int keyCode = event.wParam;
                final int gameAction = this.display.getGameAction(keyCode);
                // In suggestion mode, the menu key hides the list; help and game keys return to
                // editing and are then passed on to handleKey.
                if (this.display.isMenuKey(keyCode)) {
                    this.suggestionLabels = null;
                    this.setMode(0);
                }
                else if (!this.display.isHelpKey(keyCode) && !MainCanvas.isGameKey(keyCode)) {
                    if (gameAction == 8) {
                        // FIRE on row 0 opens the raw field text as the search entry; any other
                        // row copies its suggestion into the field.
                        if (this.selectedIndex == 0) {
                            this.display.restoreScreen();
                            this.navigator.openDefaultUrl(this.inputField.getText().trim());
                            this.display.restoreScreen();
                        }
                        else {
                            this.inputField.setText((String)this.suggestions.elementAt(this.selectedIndex));
                            this.setMode(0);
                        }
                    }
                    else if (gameAction == 1) {
                        if (this.selectedIndex <= 0) {
                            this.setMode(0);
                        }
                        else {
                            --this.selectedIndex;
                        }
                    }
                    else if (gameAction == 6 && this.suggestionLabels != null && this.selectedIndex < this.suggestionLabels.length - 1) {
                        ++this.selectedIndex;
                    }
                }
                else {
                    this.setMode(0);
                    this.handleKey(keyCode);
                }
            }
            // Runs after every key event of type 257, whatever the mode.
            this.onStart();
        }
        return true;
    }
}
