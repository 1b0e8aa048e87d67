/*
 * Keeps a clipboard history of up to ten strings, newest first, saved to a record store and shown
 * as a selectable list. addItem and the saved-history loader fill the history, and each change is
 * written back through saveHistory. showHistoryWithReturn builds the List, and commandAction
 * handles every command from it, its edit box and the delete-all alert. The OK command pastes the
 * chosen entry into whichever input object was passed as the destination. Each history index
 * matches the list row at the same index, and both are kept in step.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ClipboardManager implements CommandListener {

    private static ClipboardManager instance = new ClipboardManager(1);

    private static ClipboardManager pickerInstance = new ClipboardManager(3);

    private static final String EMPTY = "";

    /**
     * The mode that makes the constructor fetch the canvas and load the stored history; other
     * modes leave canvas and history null.
     */
    private static final int INSERT = 1;

    /**
     * Index of the entry opened by editCommand, read again when saveEditCommand stores the edited
     * text.
     */
    private int editIndex;

    private int mode = -1;

    private MainCanvas canvas;

    /**
     * Newest entry at index 0 and at most ten entries; the row order of historyList matches it.
     */
    private Vector history;

    /**
     * Command types follow MIDP: 2 is BACK, 1 is SCREEN and 4 is OK.
     */
    private Command backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", 2, 1);

    private Command okCommand = new Command("\u041e\u043a", 1, 1);

    private Command editCommand = new Command("\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c", 1, 1);

    private Command deleteCommand = new Command("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", 1, 1);

    private Command deleteAllCommand = new Command("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0435", 1, 1);

    private Command cancelEditCommand = new Command("\u041d\u0430\u0437\u0430\u0434", 2, 1);

    private Command saveEditCommand = new Command("\u041e\u043a", 4, 1);
    private Command sendSmsCommand = new Command("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c SMS", 1, 1);
    private Command searchCommand = new Command("\u041f\u043e\u0438\u0441\u043a", 1, 1);
    private Command weiboCommand = new Command("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c Weibo", 1, 1);

    private Command closeCommand = new Command("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 2, 1);

    private Command confirmDeleteAllCommand = new Command("\u041e\u043a", 4, 1);

    private List historyList;

    /**
     * Destination for a paste: a TextField, TextBox, EditableTarget or ScreenController, or null
     * when the list is only for browsing. commandAction's parameter has the same name, so this
     * field is always reached as this.target there.
     */
    private Object target;

    private BrowserController sender = BrowserController.getNavigator();

    /**
     * Screen that Back and a finished paste return to instead of restoring the canvas; it is
     * cleared after each paste attempt.
     */
    private Displayable returnScreen;

    private ClipboardManager(int i) {
        mode = i;

        if (mode == INSERT) {
            canvas = MainCanvas.getInstance();

            history = new Vector(10);

            loadHistory();
        }

    }

    public static ClipboardManager getInstance(int i) {
        return instance;
    }

    /**
     * False both when no history was ever created and when it is empty.
     */
    public final boolean hasItems() {
        return (history != null) && (history.size() > 0);
    }

    /**
     * Null and empty strings are ignored, and duplicates are stored again. With ten entries the
     * oldest, at index 9, is dropped before the insert at index 0, so the size stays at ten.
     */
    public final void addItem(String item) {
        if (item == null) {
            return;
        }

        if (item.equals(EMPTY)) {
            return;
        }

        if (history.size() >= 10) {
            history.removeElementAt(9);
        }

        history.insertElementAt(item, 0);

        saveHistory();

        canvas.showMessage("\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u0432 \u0431\u0443\u0444\u0435\u0440");
    }

    private void showNote(String msg) {
        Alert alert = new Alert("\u0417\u0430\u043c\u0435\u0442\u043a\u0430: ");

        alert.setString(msg);

        alert.setTimeout(2000);

        canvas.showAlert(alert);
    }

    public final void showHistory(Object destTarget) {
        showHistoryWithReturn(destTarget, null);
    }

    /**
     * With an empty history an alert is shown and the destination is not stored. Otherwise every
     * entry is shortened by formatItem into an implicit List, type 3.
     */
    public final void showHistoryWithReturn(Object destTarget, Displayable returnTo) {
        returnScreen = returnTo;

        if ((history == null) || (history.size() <= 0)) {
            Alert alert = new Alert("");

            alert.setString("\u0411\u0443\u0444\u0435\u0440 \u043e\u0431\u043c\u0435\u043d\u0430 \u043f\u0443\u0441\u0442!");

            alert.setTimeout(2000);

            canvas.showAlert(alert);

            canvas.setFullScreenMode(true);
        } else {
            target = destTarget;

            String[] arr = new String[history.size()];

            int histSize = history.size();

            for (int i = 0; i < histSize; i++) {
                arr[i] = formatItem((String) history.elementAt(i));
            }

            historyList = new List("\u0411\u0443\u0444\u0435\u0440 \u043e\u0431\u043c\u0435\u043d\u0430", 3, arr, null);

            // With a destination, selecting a row pastes it. Without one, selecting opens the
            // editor, and the search, share and SMS commands are added instead.
            Command selectCommand = editCommand;

            if (destTarget != null) {
                historyList.addCommand(okCommand);

                selectCommand = okCommand;
            }

            historyList.addCommand(editCommand);

            historyList.addCommand(deleteCommand);

            historyList.addCommand(deleteAllCommand);

            if (destTarget == null) {

                historyList.addCommand(searchCommand);
                historyList.addCommand(weiboCommand);
                historyList.addCommand(sendSmsCommand);

            }

            historyList.addCommand(backCommand);

            historyList.setSelectCommand(selectCommand);

            historyList.setCommandListener(this);

            canvas.showDisplayableStacked(historyList, false);
        }
    }

    /**
     * Prefixes the full length in brackets, then at most 30 characters. A 45-character entry shows
     * "(45" plus the fixed label, then ")", its first 30 characters and "...".
     */
    private static String formatItem(String item) {
        int itemLen = item.length();

        if (item.length() > 30) {
            item = item.substring(0, 30) + "...";
        }

        return "(" + itemLen + "\u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432" + ")" + item;
    }

    /**
     * Back, cancel-edit and close are handled before the empty-history check, so they still work
     * after every entry has been deleted.
     */
    public final void commandAction(Command send, Displayable target) {
        if (send == backCommand) {
            if (returnScreen != null) {
                canvas.showDisplayableStacked(returnScreen, false);
            } else {
                closeList();
            }

            return;
        }

        if (send == cancelEditCommand) {
            canvas.showDisplayableStacked(historyList, false);

            return;
        }

        if (send == closeCommand) {
            canvas.showDisplayableStacked(historyList, false);

            return;
        }

        if ((history == null) || (history.size() <= 0)) {
            return;
        }

        // Here the target is the Displayable that sent the command, which is the history List. The
        // row and the history element are removed at the same index to keep them aligned.
        if (send == deleteCommand) {
            List displayable = (List) target;

            int i = displayable.getSelectedIndex();

            displayable.delete(i);

            history.removeElementAt(i);

            saveHistory();
            return;
        }

        // Asks for confirmation first; confirmDeleteAllCommand does the deleting and closeCommand
        // only returns to the list.
        if (send == deleteAllCommand) {
            Alert alert = new Alert("\u0417\u0430\u043c\u0435\u0442\u043a\u0430: ");

            alert.addCommand(closeCommand);

            alert.addCommand(confirmDeleteAllCommand);

            alert.setString("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0435 \u043a\u043e\u043f\u0438\u0438");

            alert.setCommandListener(this);

            canvas.showDisplayableStacked(alert, false);

            return;
        }

        if (send == confirmDeleteAllCommand) {
            historyList.deleteAll();

            history.removeAllElements();

            saveHistory();

            canvas.showDisplayableStacked(historyList, false);
            return;
        }

        // Reads the caret, the text already present and the capacity of the destination, then
        // inserts at the caret. A ScreenController gets the value through checkWordLength, and an
        // unknown type just closes the list.
        if (send == okCommand) {
            List list = (List) target;

            int selectedItem = list.getSelectedIndex();

            String value = (String) history.elementAt(selectedItem);

            if ((value == null) || (this.target == null)) {

                returnScreen = null;

                return;

            }

            // Stays 0 for an EditableTarget, so the numeric check below never applies to it.
            int cnstrnts = 0;
            int pos = 0;
            int maxSize = 0;
            String tmpText = null;

            if (this.target instanceof TextField) {

                TextField text = (TextField) this.target;

                cnstrnts = text.getConstraints();

                tmpText = text.getString();

                pos = text.getCaretPosition();

                maxSize = text.getMaxSize();

            } else if (this.target instanceof TextBox) {
                TextBox text = (TextBox) this.target;

                cnstrnts = text.getConstraints();

                tmpText = text.getString();

                pos = text.getCaretPosition();

                maxSize = text.getMaxSize();

            } else if (this.target instanceof EditableTarget) {
                EditableTarget item = (EditableTarget) this.target;

                tmpText = item.getText();

                pos = item.getCaretPosition();

                maxSize = item.getMaxSize();

            } else if (this.target instanceof ScreenController) {
                ((ScreenController) this.target).checkWordLength(value);

                closeList();

                returnScreen = null;

                return;

            } else {
                closeList();

                returnScreen = null;

                return;

            }

            // 2 and 3 are the MIDP NUMERIC and PHONENUMBER values, compared exactly, with no
            // modifier flags. Entries that GeneralUtils.isDigits rejects are refused with a note.
            if (((cnstrnts == 2) || (cnstrnts == 3))
                    && !GeneralUtils.isDigits(value)) {

                closeList();

                showNote("\u0422\u0435\u043a\u0441\u0442 \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e \u0444\u043e\u0440\u043c\u0430\u0442\u0438\u0440\u043e\u0432\u0430\u043d");

                returnScreen = null;

                return;

            }

            boolean overLimit = false;

            // The paste is cut to the free space. With maxSize 100, 90 characters present and a
            // 25-character entry, only the first 10 are inserted and a note follows.
            if (value.length() > maxSize - tmpText.length()) {
                value = value.substring(0, maxSize - tmpText.length());

                overLimit = true;
            }

            if (this.target instanceof TextField) {
                ((TextField) this.target).insert(value, pos);

            } else if (this.target instanceof TextBox) {
                ((TextBox) this.target).insert(value, pos);

            } else if (this.target instanceof EditableTarget) {
                ((EditableTarget) this.target).insert(value, pos);
            }

            if (returnScreen != null) {
                canvas.showDisplayableStacked(returnScreen, false);
            } else {
                closeList();
            }

            // Shown after leaving the list, so the note appears over the screen being returned to.
            if (overLimit == true) {
                showNote("\u0411\u0443\u043a\u0432 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e");
            }

            returnScreen = null;

            return;
        }

        // Sends the entry, URL-encoded, as the msg query parameter through sender.openUrlOrSearch.
        if (send == weiboCommand) {
            List list = (List) target;

            int selectedItem = list.getSelectedIndex();

            sender.openUrlOrSearch(
                    "&stype=0&sbid=qqb&msg=" + UrlUtils.encodeUrl((String) history.elementAt(selectedItem), true));

            closeList();

            return;
        }

        if (send == searchCommand) {
            List list = (List) target;

            int selectedItem = list.getSelectedIndex();

            sender.openDefaultUrl((String) history.elementAt(selectedItem));

            closeList();

            return;
        }

        if (send == sendSmsCommand) {
            closeList();

            List list = (List) target;

            int selectedItem = list.getSelectedIndex();

            BrowserController.openPageSilently(null
                    , (String) history.elementAt(selectedItem), false);

            return;
        }

        // Uses historyList rather than the sending Displayable because the TextBox has not been
        // created yet. Constraint 0 allows any text, with room for 512 more characters than the
        // entry has.
        if (send == editCommand) {
            editIndex = historyList.getSelectedIndex();

            String item = (String) history.elementAt(editIndex);

            int maxSize = item.length() + 512;

            TextBox textBox = new TextBox("(" + (editIndex + 1) + ")", item, maxSize, 0);

            textBox.addCommand(cancelEditCommand);

            textBox.addCommand(saveEditCommand);

            textBox.setCommandListener(this);

            canvas.showDisplayableStacked(textBox, false);

            return;
        }

        // The sender here is the edit TextBox. An empty edit is stored as "none" rather than
        // dropping the entry.
        if (send == saveEditCommand) {
            TextBox displayable = (TextBox) target;

            String string = displayable.getString();

            if ((string == null) || string.equals(EMPTY)) {
                string = "none";
            }

            history.setElementAt(string, editIndex);

            saveHistory();

            string = formatItem((String) history.elementAt(editIndex));

            historyList.set(editIndex, string, null);

            // Builds and shows the list again with the same destination and return screen.
            instance.showHistoryWithReturn(this.target, returnScreen);
        }

    }

    /**
     * Drops the list and the destination, then lets the canvas bring back its previous screen.
     */
    private void closeList() {
        historyList = null;

        target = null;

        canvas.restoreScreen();

    }

    /**
     * Reads an int count followed by that many UTF strings from the same record that saveHistory
     * writes. Reading stops at ten entries, and on a read error the entries read so far are kept.
     */
    private void loadHistory() {
        if (history == null) {
            history = new Vector(10);
        }

        byte[] persist = RecordStoreCache2.getDb5().getData(1048576);

        if (persist == null) {
            return;
        }

        ByteArrayInputStream bai = new ByteArrayInputStream(persist);

        DataInputStream dis = new DataInputStream(bai);

        try {
            int i = 0;

            int len = dis.readInt();
            for (; (i < len) && (i < 10); i++) {
                String item = dis.readUTF();
                history.insertElementAt(item, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }

            try {
                bai.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the count, then each entry with writeUTF. writeUTF throws on a string longer than
     * 65535 encoded bytes, and the exception is only printed, so the record keeps its earlier
     * contents.
     */
    private void saveHistory() {
        if (history == null) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        DataOutputStream dos = new DataOutputStream(baos);

        try {
            int len = history.size();
            dos.writeInt(len);

            for (int i = 0; i < len; i++) {
                dos.writeUTF((String) history.elementAt(i));
            }

            baos.flush();

            byte[] data = baos.toByteArray();

            RecordStoreCache2.getDb5().writeBytes(1048576, data, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
            }

            try {
                baos.close();
            } catch (Exception e) {
            }
        }
    }
}
