/*
 * Keeps a shared browsing history of title and URL pairs and shows it as a selectable list that
 * either opens an entry in a tab or hands the entry back to a bookmark editor. A single static
 * Vector of two-element String arrays (title at 0, URL at 1) is loaded lazily from
 * RecordStoreCache2 under slot 1 and written back after each change. Menu choices, soft keys and
 * popup buttons all arrive as command ids in onValueChanged, which dispatches on them. prepareMenu
 * and updateLayout decide which ids the user can send, based on list size, selection and popup
 * state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 浏览历史屏幕类
 * 显示和管理浏览历史记录
 * 继承自BaseForm界面基类
 */
public final class HistoryScreen extends BaseForm {
    /**
     * Navigator that receives page-open requests in browse mode; the picker constructor replaces
     * it with the caller-supplied controller.
     */
    private BrowserController host = BrowserController.getNavigator();
    /**
     * Taken once per class load so that an OK press (command 98) can tell the delete-all
     * confirmation apart from the informational popups shown under BrowserController.SESSION_KEY.
     */
    private static final int historyDialogId = ScrollTextPanel.nextId();
    /**
     * Shared by every instance and the static helpers; stays null until ensureLoaded runs, newest
     * entry at index 0.
     */
    private static Vector history;
    private ScrollableList historyList = null;
    private int screenMode = 1;
    /**
     * 1 selects browse mode (open the URL in a tab), 2 selects picker mode (return title and URL
     * to callback).
     */
    private byte kind = 1;
    private BookmarkScreen callback;

    /**
     * Browse-mode screen; screenMode is passed on to openPageInTab, and the list starts with
     * nothing selected.
     */
    public HistoryScreen(int screenMode) {
        this.screenMode = screenMode;
        ensureLoaded();
        this.historyList = new ScrollableList(history, this, "\u041d\u0435\u0442 \u0438\u0441\u0442\u043e\u0440\u0438\u0438");
        this.historyList.setSelectedIndex(-1);
    }

    /**
     * Picker-mode screen: choosing an entry sends its title and URL to caller through
     * setEditedValues and then closes.
     */
    public HistoryScreen(BrowserController host, int selectMode, byte viewMode, BookmarkScreen caller) {
        this.screenMode = 1;
        this.kind = 2;
        this.host = host;
        this.callback = caller;
        ensureLoaded();
        this.historyList = new ScrollableList(history, this, "没有历史记录");
    }

    public static Vector getHistory() {
        ensureLoaded();
        return history;
    }

    /**
     * The list gets the area between the tab strip and the footer, so its height is the screen
     * height minus both bars.
     */
    public final void show() {
        this.display.showScreen(this, false);
        Rect2 listBounds = new Rect2(0, WidgetRenderer.tabHeight, this.bounds.width, this.bounds.height - WidgetRenderer.footerHeight - WidgetRenderer.tabHeight);
        this.historyList.setBounds(listBounds);
    }

    /**
     * Reads storage only on the first call; later calls reuse the in-memory Vector, so changes
     * reach storage only through saveHistory.
     */
    private static void ensureLoaded() {
        if (history == null) {
            history = new Vector();
            RecordStoreCache2.getInstance().loadStrings(history, (byte) 1);
        }
    }

    /**
     * Built only when history has entries; otherwise activeMenu is an empty PopupMenu. Entries
     * that act on one item get state 2 while nothing is selected and 0 once a row is selected,
     * whereas delete-all always gets 0.
     */
    protected final void prepareMenu() {
        this.activeMenu = new PopupMenu(0);
        int historyCount = history.size();
        if (historyCount > 0) {
            int enabledState = 2;
            if (this.historyList.getSelectedIndex() >= 0) {
                enabledState = 0;
            }

            this.activeMenu.addItem(new MenuItem("\u041e\u0442\u043a\u0440\u044b\u0442\u044c", 43, this, enabledState));
            this.activeMenu.addItem(new MenuItem("\u041a\u0430\u043a \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0430", 56, this, enabledState));
            this.activeMenu.addItem(new MenuItem("\u0412 \u0431\u044b\u0441\u0442\u0440\u044b\u0439 \u043d\u0430\u0431\u043e\u0440", 171, this, enabledState));
            this.activeMenu.addItem(new MenuItem("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", 55, this, enabledState));
            this.activeMenu.addItem(new MenuItem("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0435", 44, this, 0));
        }

    }

    /**
     * Chooses soft keys by priority: an open popup first, then an open menu, then the plain list.
     * The left key appears only when history is non-empty, and its command depends on kind.
     */
    protected final void updateLayout() {
        this.leftCommand = null;
        this.rightCommand = null;
        if (this.popup.isActive()) {
            int popupKind;
            // Popup modes 1 and 3 get only the OK key; every other mode also gets a close key
            // (99).
            if ((popupKind = this.popup.getMode()) != 1 && popupKind != 3) {
                this.rightCommand = new MenuItem("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 99, this, 0);
            } else {
                this.rightCommand = null;
            }

            this.leftCommand = new MenuItem("\u041e\u043a", 98, this, 0);
        } else if (this.activeMenu != null) {
            this.leftCommand = new MenuItem("\u0412\u044b\u0431\u043e\u0440", 89, this, 0);
            this.rightCommand = new MenuItem("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 88, this, 0);
        } else {
            if (history.size() > 0) {
                if (this.kind == 1) {
                    this.leftCommand = new MenuItem("\u041c\u0435\u043d\u044e", 87, this, 0);
                } else if (this.kind == 2) {
                    this.leftCommand = new MenuItem("\u041e\u043a", 192, this, 0);
                }
            }

            this.rightCommand = new MenuItem("\u041d\u0430\u0437\u0430\u0434", 45, this, 0);
        }
    }

    public final void paintContent(Graphics g) {
        g.setColor(ColorPalette.palette[0]);
        g.fillRect(0, 0, this.bounds.width, this.bounds.height);
        WidgetRenderer.drawTitleBar("\u041e\u0431\u0437\u043e\u0440 \u0438\u0441\u0442\u043e\u0440\u0438\u0438", 0, 0, this.bounds.width, WidgetRenderer.alignCenter, g);
        this.historyList.paint(g);
    }

    /**
     * Central command dispatcher; the base class handles the id first, then each case below either
     * returns or falls out of the switch.
     */
    public final void onValueChanged(int commandId, int arg) {
        super.onValueChanged(commandId, arg);
        String entryUrl;
        switch (commandId) {
            case 43:
            case 155:
                // Browse mode: takes the URL of the selected entry, falling back to an empty
                // string when history is empty or the entry is not a pair, and opens a page only
                // for a non-empty URL.
                if (this.kind == 1) {
                    int selected = this.historyList.getSelectedIndex();
                    String url;
                    if (history != null && history.size() != 0) {
                        url = "";
                        String[] entry;
                        if ((entry = (String[]) history.elementAt(selected)) != null && entry.length == 2) {
                            url = entry[1];
                        }

                        entryUrl = url;
                    } else {
                        entryUrl = "";
                    }

                    url = entryUrl;
                    if (entryUrl != null && entryUrl.length() > 0) {
                        // The history screen is removed before the page opens. splitTmpParam
                        // breaks the stored URL into the two arguments that openPageInTab takes.
                        this.display.restoreScreen();
                        String[] params = GeneralUtils.splitTmpParam(url);
                        this.host.openPageInTab(this.screenMode, 3, params[0], params[1]);
                    }

                    return;
                }

                // Picker mode: returns the selected title (field false) and URL (field true) to
                // the caller, then closes.
                if (this.kind == 2) {
                    if (this.callback != null) {
                        this.callback.setEditedValues(getEntryField(this.historyList.getSelectedIndex(), false), getEntryField(this.historyList.getSelectedIndex(), true));
                    }

                    this.display.restoreScreen();
                    return;
                }
                break;
            case 44:
                this.popup.show("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u044e \u0438\u0441\u0442\u043e\u0440\u0438\u044e?", 2, historyDialogId, true);
                return;
            case 45:
                this.display.restoreScreen();
                return;
            // Deletes the highlighted row and saves at once; when the last row goes, the selection
            // is cleared and focus passes to the parent stack.
            case 55:
                if (history.size() > 0) {
                    this.historyList.removeSelected();
                    saveHistory();
                    if (history.size() == 0) {
                        this.refreshSelection(true);
                    }
                }
                break;
            // Copies the selected pair into bookmarks when BrowserController allows another
            // record; otherwise shows a one-button notice keyed by SESSION_KEY.
            case 56:
                if (history.size() > 0) {
                    if (this.historyList.getSelectedIndex() < 0) {
                        return;
                    }

                    if (BrowserController.canAddRecord()) {
                        String[] entry;
                        if ((entry = (String[]) history.elementAt(this.historyList.getSelectedIndex())) != null && entry.length == 2) {
                            BrowserController.addRecord(entry[0], entry[1]);
                        }

                        return;
                    }

                    this.popup.show("\u0421\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d.\u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e. ", 1, BrowserController.SESSION_KEY, true);
                    return;
                }
                break;
            // OK on a popup: the key saved with popup.show tells which dialog is answering. Only
            // the delete-all confirmation changes data; it empties the list, saves, and clears the
            // selection.
            case 98:
                if (this.popup.getSelectedIndex() == BrowserController.SESSION_KEY) {
                    this.popup.reset();
                } else if (this.popup.getSelectedIndex() == historyDialogId) {
                    this.popup.reset();
                    history.removeAllElements();
                    saveHistory();
                    this.refreshSelection(true);
                }
                break;
            case 99:
                this.popup.reset();
                break;
            // Speed-dial entries take the URL first and the title second, which reverses the
            // stored order. Success shows a two-second message; failure shows a popup.
            case 171:
                if (history.size() <= 0) {
                    break;
                }

                if (this.historyList.getSelectedIndex() < 0) {
                    return;
                }

                String[] historyEntry;
                if ((historyEntry = (String[]) history.elementAt(this.historyList.getSelectedIndex())) != null && historyEntry.length == 2) {
                    boolean shortcutAdded = SpeedDialScreen.addShortcut(historyEntry[1], historyEntry[0]);
                    if (shortcutAdded) {
                        this.display.showMessageAt("\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e.", 2000L, -1, -1, true);
                        break;
                    }

                    this.popup.show("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c: \u0441\u043f\u0438\u0441\u043e\u043a \u0431\u044b\u0441\u0442\u0440\u043e\u0433\u043e \u043d\u0430\u0431\u043e\u0440\u0430 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d. ", 1, BrowserController.SESSION_KEY, true);
                }
                break;
            // The picker's soft-key OK: values are sent only when a row is selected, but the
            // screen closes in every case.
            case 192:
                if (this.callback != null && this.historyList.getSelectedIndex() >= 0) {
                    this.callback.setEditedValues(getEntryField(this.historyList.getSelectedIndex(), false), getEntryField(this.historyList.getSelectedIndex(), true));
                }

                this.display.restoreScreen();
        }

    }

    /**
     * Key releases go straight to the list.
     */
    public final boolean onKeyRelease(Event event) {
        return this.historyList.handleEvent(event);
    }

    /**
     * Acts only on event type 257 and always returns true, so the key is never passed further. The
     * raw key code is first mapped through MenuController from wParam, then from lParam.
     */
    public final boolean onKeyPress(Event event) {
        if (event.getType() == 257) {
            Event mappedEvent = MenuController.findEntry(event.wParam);
            if (mappedEvent == null) {
                mappedEvent = MenuController.findEntry(event.lParam);
            }

            if (this.display.isMenuKey(event.wParam)) {
                if (this.rightCommand == null) {
                    return true;
                }

                // Runs the right soft-key command on its owner, using the command's width field as
                // the id.
                this.rightCommand.owner.onValueChanged(this.rightCommand.width, -1);
            } else if (this.display.isHelpKey(event.wParam)) {
                // The help key doubles as delete-selected.
                this.onValueChanged(55, -1);
            } else if (mappedEvent != null && (mappedEvent.lParam == 7 || mappedEvent.lParam == 5) && (this.historyList.getSelectedIndex() == 0 || history.size() == 0)) {
                this.historyList.setSelectedIndex(-1);
                ((ScreenStack) this.parent).setActive(true);
            } else {
                this.historyList.handleKey2(event);
            }
        }

        return true;
    }

    public static int getHistoryCount() {
        return history.size();
    }

    /**
     * Writes the whole Vector back to storage slot 1 and returns the store's short result.
     */
    private static short saveHistory() {
        return RecordStoreCache2.getInstance().saveStrings(history, (byte) 1);
    }

    /**
     * Records a visit at the top of the list. An entry with the same URL, or else the same title,
     * is moved to the front and replaced by the new pair. An empty or null URL is ignored.
     */
    public static void addEntry(String title, String url) {
        if (history == null) {
            ensureLoaded();
        }

        if (url != null && url.length() != 0) {
            if (title == null) {
                title = "";
            }

            String[] newEntry = new String[2];
            newEntry[0] = title;
            newEntry[1] = url;
            int historySize = history.size();
            int entryIndex;
            // A null title becomes "" and findEntry never matches an empty value, so untitled
            // pages are deduplicated only by URL.
            if ((entryIndex = findEntry(newEntry[1], 1)) != -1) {
                history.removeElementAt(entryIndex);
                history.insertElementAt(newEntry, 0);
                saveHistory();
            } else if ((entryIndex = findEntry(newEntry[0], 0)) != -1) {
                history.removeElementAt(entryIndex);
                history.insertElementAt(newEntry, 0);
                saveHistory();
            } else {
                // Keeps at most 50 entries. For example, with 53 stored, indexes 52 down to 49 are
                // removed, leaving 49, and the insert brings the count back to 50.
                if (historySize >= 50) {
                    for (int i = historySize - 1; i >= 49; i--) {
                        history.removeElementAt(i);
                    }
                }

                history.insertElementAt(newEntry, 0);
                saveHistory();
            }

        }
    }

    /**
     * Linear search on field 0 (title) or any other value (URL); returns the first matching index,
     * or -1 when the value is empty or not found.
     */
    private static int findEntry(String value, int field) {
        if (value.length() == 0) {
            return -1;
        } else {
            for (int i = 0; i < history.size(); i++) {
                String fieldValue;
                if (field == 0) {
                    fieldValue = ((String[]) history.elementAt(i))[0];
                } else {
                    fieldValue = ((String[]) history.elementAt(i))[1];
                }

                if (fieldValue.equals(value)) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Loads first if needed, so the stored copy is emptied even when the screen was never opened.
     */
    public static void clearHistory() {
        if (history == null) {
            ensureLoaded();
        }

        history.removeAllElements();
        saveHistory();
    }

    /**
     * true hands focus to the parent stack with nothing selected; false takes focus back from the
     * stack and selects the first row if none is selected.
     */
    public final void refreshSelection(boolean clearSelection) {
        if (clearSelection) {
            this.historyList.setSelectedIndex(-1);
            ((ScreenStack) this.parent).setActive(true);
        } else {
            ((ScreenStack) this.parent).setActive(false);
            if (this.historyList.getSelectedIndex() == -1) {
                this.historyList.setSelectedIndex(0);
            }
        }

    }

    /**
     * Returns "" for an empty history or a malformed entry; urlField picks index 1, otherwise the
     * title at index 0.
     */
    private static String getEntryField(int index, boolean urlField) {
        String value;
        if (history != null && history.size() != 0) {
            value = "";
            String[] entry;
            if ((entry = (String[]) history.elementAt(index)) != null && entry.length == 2) {
                value = entry[urlField ? 1 : 0];
            }

            return value;
        } else {
            return "";
        }
    }
}
