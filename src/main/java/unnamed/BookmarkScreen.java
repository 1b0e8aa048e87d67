/*
 * Shows and edits two stored lists of string arrays: bookmarks as {title, url} and accounts as
 * {title, login, password}. Each list can appear either as a scrollable list or as a field editor
 * on the same screen. Both lists are static Vectors loaded lazily from RecordStoreCache2 under
 * keys 2 and 6 and saved back after changes, so every instance and the static helpers share one
 * copy. Menu items, soft keys and popups carry numeric action ids that come back into
 * onValueChanged, which runs create, edit, delete, reorder, open and save. Typed text arrives
 * through a TextBox and commandAction, which stores it in the field picked by focusIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

// 书签与账户管理页面
public final class BookmarkScreen extends BaseForm  implements CommandListener{

	
	/**
	 * Navigator obtained once in the constructor; used to open a chosen bookmark in a tab, to fill
	 * login details from an account, and to build the import screen.
	 */
	private BrowserController resources;       // 浏览器资源控制器
		
	/**
	 * Touch target of the first editor field, which is the title in both kinds; layout sets it to
	 * the same coordinates paintContent draws the field at.
	 */
	private Rect2 titleArea;       // 第一个输入框区域（标题）
	/**
	 * Touch target of the second field, which is the URL for bookmarks and the login for accounts;
	 * layout places it 2*i+12 pixels below titleArea.
	 */
	private Rect2 secondArea;      // 第二个输入框区域（URL / 用户名）
	/**
	 * Touch target of the third field, which onKeyRelease only checks in account mode; layout
	 * places it another 2*i+12 pixels below secondArea.
	 */
	private Rect2 passwordArea;    // 第三个输入框区域（密码）

    // 页面模式
    private static final byte LIST_MODE    = 0;
    /**
     * With EDITOR_MODE set, paintContent draws the input fields instead of the list, and key and
     * touch events move focus between fields or open text boxes.
     */
    private static final byte EDITOR_MODE  = 1;

    // 页面类型
    private static final byte MODE_BOOKMARKS = 0;
    /**
     * Picks which static Vector, which editor fields and which menu entries the screen works with;
     * it is fixed at construction.
     */
    private static final byte MODE_ACCOUNTS  = 1;

    /**
     * Popup id used for a delete confirmation; case 98 of onValueChanged compares
     * popup.getSelectedIndex() with it to know that OK means delete.
     */
    private static final int deleteConfirmId = ScrollTextPanel.nextId();    // 删除确认 dialog 的 ID

	/**
	 * Popup id used when a save hits a duplicate title; OK on that popup writes the edited values
	 * over the entry at foundIndex.
	 */
	private static final int replaceConfirmId = ScrollTextPanel.nextId();   // 替换确认 dialog 的 ID

    /**
     * Holds LIST_MODE or EDITOR_MODE; it starts at LIST_MODE because a byte field defaults to
     * zero.
     */
    private byte mode;              // 当前模式（列表/编辑）

    /**
     * Holds MODE_BOOKMARKS or MODE_ACCOUNTS as passed to the constructor.
     */
    private byte kind;              // 类型（书签/账户）

	/**
	 * Working copy of the bookmark title while the editor is open; it is copied into the Vector
	 * only by saveBookmark or the replace confirmation.
	 */
	private String editTitle; // 编辑用的标题

	private String editUrl;   // 编辑用的 URL

	/**
	 * Working copy of the account title; addAccount cuts it to 256 characters, the same limit the
	 * title TextBox has.
	 */
	private String editAccountTitle; // 编辑用的账户标题

	/**
	 * Working copy of the account login, written from the TextBox when focusIndex is 1 in account
	 * mode.
	 */
	private String editLogin;   // 编辑用的登录名

	/**
	 * Working copy of the account password; an empty TextBox result never overwrites it, so
	 * leaving the box blank keeps the old value.
	 */
	private String editPassword;     // 编辑用的密码

    /**
     * Editor field with focus: 0 title, 1 URL or login, 2 password, which only account mode
     * reaches. It picks which field commandAction writes and which frame paintContent draws.
     */
    private int focusIndex;         // 当前焦点字段索引

    /**
     * List widget built over the shared Vector itself, so its reorder and remove calls change the
     * same data that persistBookmarks and persistAccounts save.
     */
    private ScrollableList list;    // 列表控件

    /**
     * Index of the entry being edited, or -1 for a new one; saveBookmark and saveAccount append
     * when it is -1 and overwrite in place otherwise.
     */
    private int editIndex;          // 正在编辑的列表索引（新建时为 -1）

	/**
	 * Index of an existing entry with the same title, set by indexOfName during a save and read
	 * again when the user confirms replacement.
	 */
	private int foundIndex;      // 查找到的索引

    /**
     * Set when a bookmark change has not been written to storage yet; it is cleared after
     * persistBookmarks runs on leaving the screen or opening a bookmark.
     */
    private boolean dirty;          // 数据是否有修改

    /**
     * Passed to openPageInTab as the first argument when a bookmark is opened.
     */
    private int sourceId;           // 来源 ID

	/**
	 * Shared bookmark list of String[2] {title, url}; null until ensureBookmarksLoaded or
	 * parseBookmarks creates it.
	 */
	private static Vector bookmarks;    // 书签列表

	/**
	 * Shared account list of String[3] {title, login, password}; public and null until
	 * ensureAccountsLoaded runs.
	 */
	public static Vector accounts;    // 账户列表

    /**
     * TextBox currently on screen for one field; it is rebuilt on every showTextBox call and read
     * back in commandAction.
     */
    private TextBox textBox;        // 文本输入框

    /**
     * Command type 4 is Command.OK; when chosen it copies the TextBox text into the focused field.
     */
    private Command okCommand;      // 确认命令

    /**
     * Added to a TextBox only when clipboard 1 holds items; it opens the clipboard history, which
     * returns its result into the same TextBox.
     */
    private Command pasteCommand;   // 粘贴命令

    /**
     * Command type 2 is Command.BACK; it returns to this screen without copying any text.
     */
    private Command backCommand;    // 返回命令

    /**
     * The two list kinds use different Vectors and empty-list texts; only a bookmark list starts
     * with no selection, so the first key or touch can act on the parent container first.
     */
    public BookmarkScreen(byte kind, int sourceId) {
        // The navigator is cached here because several actions call it later.
        resources = BrowserController.getNavigator();
		titleArea = new Rect2();
        secondArea = new Rect2();
        passwordArea = new Rect2();
        this.textBox = null;
        // Commands are created once and reused for every TextBox this screen opens, so
        // commandAction can match them with equals.
        this.okCommand = new Command("OK", 4, 0);
        this.pasteCommand = new Command("\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c", 4, 2);
        this.backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", 2, 0);
        this.dirty = false;
        this.list = null;
        // Fields start empty rather than null, so paintContent can call length() on them before
        // anything has been edited.
        this.editTitle = "";
        this.editUrl = "";
        this.editAccountTitle = "";
        this.editLogin = "";
        this.editPassword = "";
        this.sourceId = 1;

		    this.kind = kind;
		    // The value passed in replaces the default of 1 set just above.
		    this.sourceId = sourceId;
		
		        if (kind == MODE_BOOKMARKS) {
		            // The list widget keeps a reference to this Vector, so it has to be loaded
		            // before the ScrollableList is built.
		            ensureBookmarksLoaded();
		            list = new ScrollableList(bookmarks, this, "\u041d\u0435\u0442 \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a");
		            // Index -1 means no row is selected; prepareMenu then gives the entries that
		            // need a selection state 2.
		            list.setSelectedIndex(-1);
		        } else if (kind == MODE_ACCOUNTS) {
		            // Loading accounts here also lets the static indexOfAccount find them later
		            // without another store read.
		            ensureAccountsLoaded();
		            list = new ScrollableList(accounts, this, "\u041d\u0435\u0442 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u043e\u0432");
		        }
	}

	// 计算和设置界面各区域的位置和大小
	// 设置列表区域和各输入框区域
	public final void layout() {
		// The list fills the space between the tab bar and the footer; for example, with bounds
		// height 300, tab 20 and footer 30, it gets y 20 and height 250.
		Rect2 listBounds = new Rect2(0, WidgetRenderer.tabHeight, bounds.width, bounds.height - WidgetRenderer.footerHeight - WidgetRenderer.tabHeight);
		list.setBounds(listBounds);
        
        // Field height: bold font height plus 2. With a font height of 14, i is 16.
        int i = TextRenderer.fontBold.getHeight() + 2;
        // This y equals the one paintContent reaches for the first text field (tab + font height +
        // 6). With tab 20 and font 14 the title field sits at y 40, 16 high and bounds.width - 18
        // wide.
        titleArea.set(6, WidgetRenderer.tabHeight + i + 4, bounds.width - 8 - 10, i);

        secondArea.set(titleArea);

        // The step of 2*i+12 matches paintContent's gap from one field to the next (label height
        // plus spacing). With i = 16 the second field is at y 84.
        secondArea.y += i + i + 12;

        passwordArea.set(secondArea);
        // The password field follows with the same step; with the numbers above it sits at y 128.
        passwordArea.y += i + i + 12;

        // Redisplays the screen after an account screen or any editor-mode layout change, so
        // addBookmark, addAccount and case 41 appear at once after they switch mode.
        if (kind == MODE_ACCOUNTS || mode == EDITOR_MODE) {
            display.showScreen(this, true);
        }
	}

    /**
     * Finds an entry by exact title (element 0), looking in accounts or bookmarks according to
     * kind. It returns the first match or -1, and the save methods use it to detect duplicate
     * titles.
     */
    private int indexOfName(String name) {
        Vector vector = bookmarks;

        if (kind == MODE_ACCOUNTS) {
            vector = accounts;
        }

        for (int i = 0; i < vector.size(); i++) {
            String title;

            // String.equals is case sensitive, so "News" and "news" count as different titles.
            if ((title = ((String[]) vector.elementAt(i))[0]).equals(name)) {
                return i;
            }
        }

        return -1;
    }

	// 在账户列表中查找指定用户名和密码的账户
    public static int indexOfAccount(String login, String password) {
		// Static callers can run this before any screen instance exists, so loading is forced
		// here.
		ensureAccountsLoaded();
		int i = accounts.size();

		// Linear scan; the first account whose login (element 1) and password (element 2) both
		// match wins, and the title is ignored.
		for (int i1 = 0; i1 < i; i1++) {
			String as[] = (String[]) accounts.elementAt(i1);

			if (login.equals(as[1])
					&& password.equals(as[2])) {
				return i1;
			}
		}
		
		// -1 means no stored account has this exact login and password pair.
		return -1;
	}

	// 添加新书签
    public final void addBookmark(String title, String url) {
        // Null inputs become empty strings, so the editor fields and paintContent always have a
        // string to measure.
        if (title == null) {
            title = "";
        }
        if (url == null) {
            url = "";
        }
        
        // The values are stored before the size check, so they stay in the fields even when the
        // editor does not open.
        this.editTitle = title;
        this.editUrl = url;

        // At most 50 bookmarks; at the limit a popup is shown and the screen stays in list mode.
        // saveBookmark checks the same limit again for new entries.
        if (bookmarks.size() >= 50) {
            super.popup.show("\u0421\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d. \u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e. ", 1,
                    BrowserController.SESSION_KEY, true);
			return;
        }

		// Focus goes to the title field, and layout shows the editor.
		mode = EDITOR_MODE;
		focusIndex = 0;
		layout();
        // -1 marks a new entry, so saving appends instead of overwriting; paintContent also uses
        // it to choose the title bar text.
        editIndex = -1;
	}

	// 添加新账户
    public final void addAccount(String name, String login, String password) {
        // Same null handling as addBookmark, applied to all three account fields.
        if (name == null) {
            name = "";
        }
        if (login == null) {
            login = "";
        }
        if (password == null) {
            password = "";
        }
		
		// enforce length before starting edit
		if (name.length() > 256) {
			// Keeps a prefilled title within the 256-character limit of the title TextBox, so
			// reopening it cannot fail on a longer default.
			name = name.substring(0, 256);
		}

		this.editAccountTitle = name;
        this.editLogin = login;
        this.editPassword = password;
		
		// Accounts share the 50-entry limit. The popup goes to whichever BaseForm is currently
		// shown, because this screen may not be on display when it is called.
		if (accounts.size() >= 50) {
            ViewElement screen;

            if ((screen = display.getCurrentScreen()) instanceof BaseForm) {
                ((BaseForm) screen).popup
                        .show(
                                "\u041c\u0435\u043d\u0435\u0434\u0436\u0435\u0440 \u043f\u0430\u0440\u043e\u043b\u0435\u0439 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d. \u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e. ",
                                1, BrowserController.SESSION_KEY, true);
            }
			
			// Nothing is shown if the current screen is not a BaseForm; the editor still does not
			// open.
			return;
		}

		// Same editor entry steps as addBookmark: title field focused, layout shows the screen,
		// and -1 marks a new entry.
		mode = EDITOR_MODE;
		focusIndex = 0;
		layout();
        editIndex = -1;
	}

	// 保存书签（更新或新建）
    private synchronized void saveBookmark(int an, String title, String url) {
        // A title of only spaces counts as empty; the popup text is built from a field label plus
        // a generic prompt.
        if (title == null || title.trim().length() <= 0) {
            StringBuffer buffer = new StringBuffer(16);

            buffer.append("\u0418\u043c\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0438");
            buffer.append("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u0435");

            super.popup.show(buffer.toString(), 1, BrowserController.SESSION_KEY, true);
			return;
        }

        if (url != null) {
            // The URL is trimmed before every check below, so surrounding spaces never reach
            // storage.
            url = url.trim();
        }
        if (url != null && url.startsWith("http://http://")) {
            url = url.substring(7);
        }
        if (url != null && !url.trim().equals("")) {
            // The limit only blocks appending; editing an existing entry at 50 is allowed.
            if (an == -1 && bookmarks.size() >= 50) {
                super.popup.show(
                        "\u0421\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u043a\u043b\u0430\u0434\u043e\u043a \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d. \u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e. ",
                        1, BrowserController.SESSION_KEY, true);
                // The editor is left here, unlike the other validation failures, so the user
                // returns to the list.
                super.popup.setActive(true);
				mode = LIST_MODE;
				display.restoreScreen();
				return;
            }

            // 检查是否与其他书签重名
            foundIndex = indexOfName(title);

            // A duplicate counts when a new entry's title matches any entry, or an edited entry's
            // title matches a different one. For example, editing index 3 to a title found at 1
            // asks for confirmation, while keeping index 3's own title does not.
            if ((an == -1 && foundIndex != -1)
                    || (an != -1 && foundIndex != -1 && foundIndex != an)) {
                super.popup.show(
                        "\u0422\u0430\u043a\u0430\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0430 \u0443\u0436\u0435 \u0435\u0441\u0442\u044c. \u0417\u0430\u043c\u0435\u043d\u0438\u0442\u044c? ",
                        2, replaceConfirmId, true);
                // The save stops here; foundIndex keeps the match so the replace branch of case 98
                // can use it.
                super.popup.setActive(true);
				return;
            }

            // A fresh array is stored, so the list never shares one array between two entries.
            String[] as = new String[2];

            as[0] = title;
            as[1] = url;

            if (an == -1) {
                bookmarks.addElement(as);
            } else {
                bookmarks.setElementAt(as, an);
            }

            // Only marked dirty here; the write happens below or later when the screen is left.
            dirty = true;
            mode = LIST_MODE;

            display.restoreScreen();
            // Writes to storage only when restoreScreen has moved to another screen. If this
            // screen is still current, dirty stays true and cases 38 and 40 save later.
            if (!display.getCurrentScreen().equals(this) && dirty) {
                boolean worked = persistBookmarks();
                if (worked) {
                    // The success message is shown only when the store write returned status 0.
                    MainCanvas.getInstance().showMessageIfIdle(
                            "\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e");
                }
                dirty = false;
            }
        } else {
            // An empty URL reaches here, and the same popup format is used with the URL label.
            StringBuffer buffer = new StringBuffer(16);

            buffer.append("URL \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0438 ");
            buffer.append("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u0435");

            super.popup.show(buffer.toString(), 1, BrowserController.SESSION_KEY, true);
        }
	}

	// 保存账户（更新或新建）
	private synchronized void saveAccount(int an, String title, String login,
			String password) {
        // The buffer ends up holding the label of the first empty field in title, login, password
        // order, or becomes null when all three are filled.
        StringBuffer missingField = new StringBuffer(16);

        if (title == null || title.trim().length() <= 0) {
            missingField.append("\u0417\u0430\u0433\u043e\u043b\u043e\u0432\u043e\u043a");
        } else if (login == null || login.trim().length() <= 0) {
            missingField.append("\u0418\u043c\u044f \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f");
        } else if (password == null || password.trim().length() <= 0) {
            missingField.append("\u041f\u0430\u0440\u043e\u043b\u044c");
        } else {
            missingField = null;
        }

		// Only one missing field is reported per attempt, even if several are empty.
		if (missingField != null) {
			missingField.append("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u0435");
            super.popup.show(missingField.toString(), 1, BrowserController.SESSION_KEY, true);
			return;
		}

        // As in saveBookmark, a full list blocks only new accounts and returns to the list view.
        if (an == -1 && accounts.size() >= 50) {
            super.popup.show(
                            "\u041c\u0435\u043d\u0435\u0434\u0436\u0435\u0440 \u043f\u0430\u0440\u043e\u043b\u0435\u0439 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d. \u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e. ",
                            1, BrowserController.SESSION_KEY, true);
            mode = LIST_MODE;

			display.restoreScreen();
			return;
		}

        // Account titles must be unique, checked the same way as bookmark titles, since kind makes
        // indexOfName search accounts.
        foundIndex = indexOfName(title);

		if (an == -1 && foundIndex != -1
				|| an != -1 && foundIndex != -1 && foundIndex != an) {
            super.popup.show(
							"\u0410\u043a\u043a\u0430\u0443\u043d\u0442 \u0441 \u0442\u0430\u043a\u0438\u043c \u0438\u043c\u0435\u043d\u0435\u043c \u0443\u0436\u0435 \u0435\u0441\u0442\u044c. \u0417\u0430\u043c\u0435\u043d\u0438\u0442\u044c? ",
							2, replaceConfirmId, true);
        } else {
			// Unlike bookmarks, accounts are written to storage right away rather than through a
			// dirty flag.
			String as[] = new String[3];
			as[0] = title;
			as[1] = login;
			as[2] = password;
			
            if (an == -1) {
				accounts.addElement(as);
            } else {
				accounts.setElementAt(as, an);
			}
            // The mode switches before restoreScreen so the next paint draws the list.
            mode = LIST_MODE;
			
			persistAccounts();
			
            display.restoreScreen();
		}
	}

	// 将书签数据持久化到存储器
	private synchronized boolean persistBookmarks() {
        short status;
        // saveStrings returns 0 on success; any other value shows a popup and returns false, so
        // callers know nothing was stored.
        if ((status = RecordStoreCache2.getInstance().saveStrings(bookmarks,
                        (byte) 2)) != 0) {
            // Status 3 gets its own popup text; all other non-zero statuses share a second one.
            if (status == 3) {
                super.popup
                        .show(
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0443: \u043d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043f\u0430\u043c\u044f\u0442\u0438. ",
                                1, BrowserController.SESSION_KEY, true);
            } else {
                super.popup
                        .show(
                                "\u041e\u043f\u0435\u0440\u0430\u0446\u0438\u044f \u043d\u0435 \u0443\u0434\u0430\u043b\u0430\u0441\u044c: \u0432\u0430\u0448 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f. ",
                                1, BrowserController.SESSION_KEY, true);
			}
            return false;
		}

        // After a successful write the new bookmark count goes to Engine.setFrameDelay, as
        // parseBookmarks does.
        Engine.setFrameDelay(bookmarks.size());

        return true;
	}

	// 将账户数据持久化到存储器
	private synchronized void persistAccounts() {
		short status;
        // Same status handling as persistBookmarks with store key 6, but no result is returned and
        // nothing is called after success.
        if ((status = RecordStoreCache2.getInstance().saveStrings(accounts, (byte) 6)) != 0) {
			if (status == 3) {
                super.popup
                        .show(
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0443: \u043d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043f\u0430\u043c\u044f\u0442\u0438. ",
                                1, BrowserController.SESSION_KEY, true);
			} else {
                super.popup
                        .show(
                                "\u041e\u043f\u0435\u0440\u0430\u0446\u0438\u044f \u043d\u0435 \u0443\u0434\u0430\u043b\u0430\u0441\u044c: \u0432\u0430\u0448 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f. ",
                                1, BrowserController.SESSION_KEY, true);
            }
		}
	}

	// 確保書籤資料已從存儲器載入至記憶體快取中
    private static void ensureBookmarksLoaded() {
        // Loads only on first use, so later calls reuse the in-memory Vector and any changes not
        // yet saved stay in it.
        if (bookmarks == null) {
            bookmarks = new Vector();
            RecordStoreCache2.getInstance().loadStrings(bookmarks,
                    (byte) 2);
        }
    }

	// 確保帳戶資料已從存儲器載入至記憶體快取中
    public static void ensureAccountsLoaded() {
        // Lazy loading like ensureBookmarksLoaded; it is public so other code can use the accounts
        // field directly after calling it.
        if (accounts == null) {
            accounts = new Vector();
            RecordStoreCache2.getInstance().loadStrings(accounts,
                    (byte) 6);
        }
    }

	// 回傳書籤資料的 Vector，若尚未載入則會先觸發載入流程
    public static Vector getBookmarks() {
        // Always returns a non-null Vector, unlike peekBookmarks.
        ensureBookmarksLoaded();
        
        return bookmarks;
    }

	// 构建列表模式下的菜单
    public final void prepareMenu() {
        // The menu is rebuilt from scratch on each open, so item states follow the current
        // selection and size.
        super.activeMenu = new PopupMenu(0);

        switch (mode) {
        case LIST_MODE:
            // Counts the Vector that matches kind to decide which entries need a selected row.
            int count = 0;
            if (kind == MODE_BOOKMARKS) {
                count = bookmarks.size();
            } else if (kind == MODE_ACCOUNTS) {
                count = accounts.size();
            }

            // State 0 needs a non-empty list and a selection; otherwise 2. Create always uses 0.
            byte op = (byte) (count > 0 && list.getSelectedIndex() >= 0 ? 0
                    : 2);

            if (kind == MODE_BOOKMARKS) {
                // Bookmark mode offers open (action 38) and add-to-speed-dial (171); account mode
                // offers only select (153).
                super.activeMenu.addItem(new MenuItem(
                        "\u041f\u0435\u0440\u0435\u0439\u0442\u0438", 38, this, op));
                super.activeMenu.addItem(new MenuItem(
                        "\u0412 \u0431\u044b\u0441\u0442\u0440\u044b\u0439 \u043d\u0430\u0431\u043e\u0440", 171, this, op));
            } else if (kind == MODE_ACCOUNTS) {
                super.activeMenu.addItem(new MenuItem(
                        "\u0412\u044b\u0431\u043e\u0440", 153, this, op));
            }

            super.activeMenu.addItem(new MenuItem(
                    "\u0421\u043e\u0437\u0434\u0430\u0442\u044c", 39, this, 0));

            super.activeMenu.addItem(new MenuItem(
                    "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c", 41, this, op));

            super.activeMenu.addItem(new MenuItem(
                    "\u0423\u0434\u0430\u043b\u0438\u0442\u044c", 42, this, op));

            // Move needs at least two entries; it gets state 1 and opens a submenu in case 84
            // instead of acting directly.
            op = (byte) (count > 1 && list.getSelectedIndex() >= 0 ? 1
                    : 2);

            MenuItem moveItem = new MenuItem(
                    "\u041f\u0435\u0440\u0435\u043c\u0435\u0441\u0442\u0438\u0442\u044c", 84, this, op);
            super.activeMenu.addItem(moveItem);

            break;
        default:
            break;
        }
    }

    /**
     * Fills a menu with the four reorder actions 80 to 83. It returns false without adding
     * anything when the list is empty; up and top get state 2 at the first row, and down and
     * bottom get state 2 at the last.
     */
    private boolean addListCommands(PopupMenu parentMenu) {
        int selectedIdx = list.getSelectedIndex();

        int count = 0;

        if (kind == MODE_BOOKMARKS) {
            count = bookmarks.size();
        } else if (kind == MODE_ACCOUNTS) {
            count = accounts.size();
        }

        if (count == 0) {
            return false;
        }

        // The count == 0 test cannot be true here because of the early return above; what matters
        // is no selection or the first row.
        byte op = (byte) (count == 0 || selectedIdx == -1 || selectedIdx == 0 ? 2
                : 0);

        MenuItem menuItem = new MenuItem("\u0412\u0432\u0435\u0440\u0445", 80,
                this, op);

        parentMenu.addItem(menuItem);

        // With 5 entries and row 4 selected, count - 1 is 4, so down gets state 2.
        op = (byte) (count == 0 || selectedIdx == -1 || selectedIdx == (count - 1) ? 2
                : 0);

        menuItem = new MenuItem("\u0412\u043d\u0438\u0437", 81, this, op);

        parentMenu.addItem(menuItem);

        op = (byte) (count == 0 || selectedIdx == -1 || selectedIdx == 0 ? 2
                : 0);

        menuItem = new MenuItem("\u041d\u0430\u0447\u0430\u043b\u043e", 82, this, op);

		parentMenu.addItem(menuItem);

        op = (byte) (count == 0 || selectedIdx == -1 || selectedIdx == (count - 1) ? 2
                : 0);

        menuItem = new MenuItem("\u041a\u043e\u043d\u0435\u0446", 83, this, op);

        parentMenu.addItem(menuItem);

        return true;
    }

    private void showContextMenu() {
        // The new menu becomes activeDialog before the checks, so an early return still leaves it
        // set.
        super.activeDialog = new PopupMenu(2);

        boolean menuNotEmpty = addListCommands(super.activeDialog);
        if (!menuNotEmpty) {
            return;
        }

        int selectedIdx = list.getSelectedIndex();
        if (selectedIdx < 0) {
            return;
        }

        // The menu is right-aligned 20 pixels from the screen edge.
        int popupX = display.getWidth() - super.activeDialog.bounds.width - 20;
        // Vertical position follows the selected row on screen. With row 5 selected, top index 3
        // and tab 20, y is 20 + 3*24 = 92.
        int popupY = WidgetRenderer.tabHeight
                + ((selectedIdx - list.getTopIndex() + 1) * 24);

        if (super.activeDialog.getItemCount() > 0) {
            // If the menu would run past the footer, it moves up so its bottom touches the footer
            // edge.
            if (popupY + super.activeDialog.bounds.height > display.getHeight()
                    - WidgetRenderer.footerHeight) {
                popupY = display.getHeight() - WidgetRenderer.footerHeight
                        - super.activeDialog.bounds.height;
            }

            super.activeDialog.setPosition(popupX, popupY);
            super.activeDialog.setOpen(true);

            // onStart is called after opening, as onKeyPress also does after a focus change.
            onStart();
        }
    }

    /**
     * Central dispatcher for the action ids carried by menu items, soft keys and popups built
     * elsewhere in this class; the base class handles the id first.
     */
    public final void onValueChanged(int actionId, int itemIndex) {
        super.onValueChanged(actionId, itemIndex);

        switch (actionId) {
        case 39:
            if (kind == MODE_BOOKMARKS) {
                addBookmark("", "http://");
            } else if (kind == MODE_ACCOUNTS) {
                addAccount("", "", "");
            }
            break;
        case 38:
            if (bookmarks.size() > 0) {
				display.restoreScreen();
                // The selected row text is split by GeneralUtils.splitTmpParam, and its two parts
                // go to openPageInTab.
                String target = list.getSelectedText();
				String[] parts2 = GeneralUtils.splitTmpParam(target);

				resources.openPageInTab(sourceId, 2,
				    parts2[0], parts2[1]);
				
                // Opening a bookmark leaves the screen, so changes not yet saved are written now.
                if (dirty) {
					persistBookmarks();
					dirty = false;
				}
			}
			break;
        case 153:
		    if (accounts.size() > 0) {
		        int photoIndex = list.getSelectedIndex();
				
		        // Takes the login and password (elements 1 and 2) of the selected account and
		        // hands them to the navigator. A false result shows a popup and keeps this screen.
		        String[] parts = (String[]) accounts.elementAt(photoIndex);
		        if (resources.saveBookmark(parts[1], parts[2])) {
					display.restoreScreen();
				} else {
                    super.popup
                            .show(
                                    "\u0422\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0448\u044c \u0432\u0432\u0435\u0441\u0442\u0438 \u0434\u0435\u0442\u0430\u043b\u0438 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430 \u043d\u0430 \u044d\u0442\u043e\u0439 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0435. ",
                                    1, BrowserController.SESSION_KEY, true);
				}
			}
            break;
        case 155:
            if (kind == MODE_BOOKMARKS) {
                // Action 155 reuses open (38) or select (153) according to kind; the -1 index is
                // ignored by both.
                onValueChanged(38, -1);
            } else if (kind == MODE_ACCOUNTS) {
                onValueChanged(153, -1);
			}
            break;
        case 41:
            // 以选中项内容进入编辑模式
            if (kind == MODE_BOOKMARKS) {
                // Copies the selected entry into the editor fields, skipping null parts so the
                // fields never become null.
                String[] parts = (String[]) bookmarks.elementAt(list.getSelectedIndex());
                if (parts[0] != null) {
                    editTitle = parts[0];
                }
                if (parts[1] != null) {
                    editUrl = parts[1];
                }
                mode = EDITOR_MODE;
                focusIndex = 0;
                // The selected index becomes editIndex, so saving overwrites this entry instead of
                // appending.
                editIndex = list.getSelectedIndex();
                layout();
            } else if (kind == MODE_ACCOUNTS) {
                String[] parts = (String[]) accounts.elementAt(list.getSelectedIndex());
                if (parts[0] != null) {
                    editAccountTitle = parts[0];
                }
                if (parts[1] != null) {
                    editLogin = parts[1];
                }
                if (parts[2] != null) {
                    editPassword = parts[2];
                }
                mode = EDITOR_MODE;
                focusIndex = 0;
                editIndex = list.getSelectedIndex();
                layout();
            }
			break;
        case 40:
            // In list mode Back leaves the screen and writes pending bookmark changes; in editor
            // mode it only returns to the list and drops the unsaved field edits.
            display.restoreScreen();
            if (mode == LIST_MODE) {
                if (dirty) {
                    persistBookmarks();
					dirty = false;
				}
            } else if (mode == EDITOR_MODE) {
                mode = LIST_MODE;
			}
            break;
        case 42:
            if (kind == MODE_BOOKMARKS) {
                // Deletion always asks first; the actual removal happens in case 98 when popup id
                // deleteConfirmId is confirmed.
                if (list.getSelectedIndex() >= 0 && bookmarks.size() > 0) {
                    super.popup
                            .show(
                                    "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0435 \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0438?",
                                    2, deleteConfirmId, true);
                }
            } else if (kind == MODE_ACCOUNTS) {
                if (list.getSelectedIndex() >= 0 && accounts.size() > 0) {
                    super.popup
                            .show(
                                    "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0435 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u044b?",
                                    2, deleteConfirmId, true);
                }
            }
            break;
        case 84:
            PopupMenu movePopupMenu = new PopupMenu(1);

            // The inner switch always takes case 84 here, so the submenu is filled with the four
            // reorder actions.
            switch (actionId) {
            case 84:
                addListCommands(movePopupMenu);
                break;
            default:
                break;
            }

            // The submenu hangs off the current menu under id 84.
            super.activeMenu.attachSubMenu(movePopupMenu, actionId);
            break;
        case 192:
            if (kind == MODE_BOOKMARKS) {
                // Action 192 comes from the editor's left soft key, which updateLayout sets only
                // for an untouched new bookmark; it opens a HistoryScreen with this screen as its
                // last argument.
                HistoryScreen historyScreen = new HistoryScreen(resources, 1,
                        (byte) 2, this);

                historyScreen.show();
            }
            break;
        case 80:
            // The move methods report whether the order changed; only then is the matching list
            // written, so a move at the edge costs no store write.
            if (list.moveUp()) {
                if (kind == MODE_BOOKMARKS) {
						persistBookmarks();
                    } else if (kind == MODE_ACCOUNTS) {
						persistAccounts();
					}
				}
            break;
        case 81:
            if (list.moveDown()) {
                if (kind == MODE_BOOKMARKS) {
						persistBookmarks();
                    } else if (kind == MODE_ACCOUNTS) {
						persistAccounts();
					}
				}
            break;
        case 82:
            // Moving to the top or bottom saves the same way as a one-step move.
            if (list.moveToTop()) {
                if (kind == MODE_BOOKMARKS) {
						persistBookmarks();
                    } else if (kind == MODE_ACCOUNTS) {
						persistAccounts();
					}
				}
            break;
        case 83:
            if (list.moveToBottom()) {
                if (kind == MODE_BOOKMARKS) {
						persistBookmarks();
                    } else if (kind == MODE_ACCOUNTS) {
						persistAccounts();
					}
				}
            break;
        case 171:
            if (kind == MODE_BOOKMARKS) {
                int photoIndex = list.getSelectedIndex();
                // Adds the selected bookmark to speed dial as (url, title); false shows a popup
                // and true shows a 2000 ms message.
                String[] parts = (String[]) bookmarks.elementAt(photoIndex);

                boolean worked = SpeedDialScreen.addShortcut(parts[1],
                        parts[0]);

                if (worked) {
                    display
                            .showMessageAt(
                                    "\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e.",
                                    2000L, -1, -1, true);
                } else {
                    super.popup
                            .show(
                                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c:  \u0441\u043f\u0438\u0441\u043e\u043a \u0431\u044b\u0441\u0442\u0440\u043e\u0433\u043e \u043d\u0430\u0431\u043e\u0440\u0430 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d.",
                                    1, BrowserController.SESSION_KEY, true);
                }
            }
            break;
        case 156:
			display.restoreScreen();
            break;
        case 85:
            if (kind == MODE_BOOKMARKS) {
                // Save action 85 passes the working copies to the save method for the current
                // kind; validation and the duplicate prompt happen there.
                saveBookmark(editIndex, editTitle, editUrl);
            } else if (kind == MODE_ACCOUNTS) {
                saveAccount(editIndex, editAccountTitle, editLogin, editPassword);
			}
            break;
        case 87:
            // Action 87 is the list-mode Menu soft key; the menu is rebuilt each time, so item
            // states are current.
            prepareMenu();

            super.activeMenu.setOpen(true);
            break;
        case 98:
            // OK on a popup: the popup id decides whether it confirms a delete, confirms a
            // replace, or only dismisses an info popup.
            if (super.popup.getSelectedIndex() == deleteConfirmId) {
                if (kind == MODE_BOOKMARKS) {
                    // finishEditing removes the selected bookmark, saves and hands focus back to
                    // the parent if the list is now empty.
                    finishEditing();
                } else if (kind == MODE_ACCOUNTS) {
                    list.removeSelected();
                    persistAccounts();
                }

                super.popup.reset();
            } else if (super.popup.getSelectedIndex() == replaceConfirmId) {
                if (kind == MODE_BOOKMARKS) {
                    String[] parts = new String[2];
                    parts[0] = editTitle;
                    parts[1] = editUrl;
			
                    if (foundIndex == -1) {
                        // If no duplicate was recorded, the selected row is overwritten instead.
                        foundIndex = list.getSelectedIndex();
                    }
                    // The duplicate entry takes the edited values. Then the entry being edited is
                    // removed, so editing index 3 into a title at index 1 leaves one merged entry
                    // at 1.
                    bookmarks.setElementAt(parts, foundIndex);

                    if (editIndex >= 0) {
                        bookmarks.removeElementAt(editIndex);
                    }

                    dirty = true;
                    mode = LIST_MODE;

                    display.restoreScreen();
                    // Saved and reported the same way as in saveBookmark: only when restoreScreen
                    // moved away from this screen.
                    if (!display.getCurrentScreen().equals(this) && dirty) {
                        boolean worked = persistBookmarks();
                if (worked) {
                    MainCanvas.getInstance().showMessageIfIdle(
                            "\u0423\u0441\u043f\u0435\u0448\u043d\u043e \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e");
                }
                dirty = false;
			}
                } else if (kind == MODE_ACCOUNTS) {
                    String[] parts = new String[3];

                    parts[0] = editAccountTitle;
					parts[1] = editLogin;
					parts[2] = editPassword;

                    if (foundIndex == -1) {
                        foundIndex = list.getSelectedIndex();
                    }
                    // Accounts merge the same way as bookmarks but are written to storage at once,
                    // with no dirty flag.
                    accounts.setElementAt(parts, foundIndex);
					
                    if (editIndex >= 0) {
                        accounts.removeElementAt(editIndex);
                    }
                    mode = LIST_MODE;

                    persistAccounts();

                    display.restoreScreen();
                }

                super.popup.reset();
            } else if (super.popup.getSelectedIndex() == BrowserController.SESSION_KEY) {
                // Info popups shown with BrowserController.SESSION_KEY need only to be closed.
                super.popup.reset();
			}
            break;
        case 99:
            // Action 99 is the second soft key that updateLayout adds for popups whose mode is
            // neither 1 nor 3.
            super.popup.reset();
            break;
        default:
            break;
        }
    }

    /**
     * Replaces the shared bookmark list with the entries decoded from data and writes them to
     * store key 2. Element 0 of the result is the store status, or -1 on any exception; element 1
     * is the number of decoded entries, which stays 0 when the list is missing or empty.
     */
    public static int[] parseBookmarks(byte[] data) {
        int[] returnValue = new int[2];

		try {
            JceStruct rootStruct = JceStruct.create((short) 32);

            ByteSource byteSource = new ByteSource(data);

			// Strings in the stream are read as UTF-8.
			byteSource.setEncoding("UTF-8");

			rootStruct.readFrom(byteSource);

            // The old list is dropped before the entries are read, so a failure during reading can
            // leave bookmarks empty or partly filled.
            bookmarks = new Vector();

            Vector itemBookList = (Vector) rootStruct.getField("vBookMark");

			if (itemBookList != null && itemBookList.size() > 0) {

            	returnValue[1] = itemBookList.size();

                for (int i = 0; i < itemBookList.size(); i++) {
                    JceStruct itemBook = (JceStruct) itemBookList.elementAt(i);
 
                    String[] strarr = new String[2];
            	    	    
                    // Each entry keeps only sTitle and sUrl, in the same {title, url} shape the
                    // rest of the class uses.
                    strarr[0] = (String) itemBook.getField("sTitle");
                    strarr[1] = (String) itemBook.getField("sUrl");
                    bookmarks.addElement(strarr);
                }
            }

            // Even an empty result is written, which clears the stored bookmarks.
            returnValue[0] = RecordStoreCache2.getInstance().saveStrings(bookmarks,
                    (byte) 2);

            // As in persistBookmarks, the count is passed to Engine.setFrameDelay only after a
            // successful write.
            if (0 == returnValue[0]) {
                Engine.setFrameDelay(bookmarks.size());
            }
        } catch (Exception ex) {
            returnValue[0] = -1;
        }

        return returnValue;
    }

    /**
     * Encodes the shared bookmark list into the same structure parseBookmarks reads, and returns
     * the bytes or null if writing fails.
     */
    public static byte[] serializeBookmarks() {
        ensureBookmarksLoaded();

		JceStruct rootStruct = JceStruct.create((short) 32);

        for (int i = 0; i < bookmarks.size(); i++) {
            String[] bookmark = (String[]) bookmarks.elementAt(i);
		    
            // Each entry gets type 1, a 1-based id and parent id 0; three bookmarks get ids 1, 2,
            // 3.
            JceStruct itemBook = JceStruct.create((short) 31);

            itemBook.setField("bType", new Byte((byte) 1));
            itemBook.setField("iID", new Integer(i + 1));
            itemBook.setField("iParentId", new Integer(0));
            itemBook.setField("sTitle", bookmark[0]);
            itemBook.setField("sUrl", bookmark[1]);

            // Entries go into the vBookMark Vector that the root struct already holds.
            Vector itemBookList = (Vector) rootStruct.getField("vBookMark");

			itemBookList.addElement(itemBook);
        }

        byte[] struct = null;

        try {
            ByteSink byteSink = new ByteSink();
            rootStruct.writeTo(byteSink);
            struct = byteSink.toByteArray();
        } catch (Exception ex) {
        }
        // Null means writeTo threw; the exception is swallowed.
        return struct;
    }

    // 删除选中的书签并保存
    private synchronized void finishEditing() {
			// Removal goes through the list widget, which holds the same Vector, and the result is
			// written at once.
			list.removeSelected();

			persistBookmarks();
			
        // An empty bookmark list has nothing to select, so focus goes back to the parent.
        if (kind == MODE_BOOKMARKS && bookmarks.size() == 0) {
            finishSelection(true);
        }
    }

    // 书签模式下切换列表与上层容器之间的焦点
    public final void finishSelection(boolean keepSelection) {
			// Has an effect only in bookmark mode. keepSelection true clears the row selection and
			// activates the parent ScreenStack; false deactivates the parent and selects row 0 if
			// nothing was selected.
			if (kind == MODE_BOOKMARKS) {

            if (keepSelection) {
               	list.setSelectedIndex(-1);
                ((ScreenStack) super.parent).setActive(true);
                return;
            }
            ((ScreenStack) super.parent).setActive(false);
            if (list.getSelectedIndex() == -1) {
                list.setSelectedIndex(0);
            }
			}
		}

    public final boolean onKeyRelease(Event superEvent) {

        // In list mode every release goes to the list widget. In editor mode only events of type
        // 260 are handled, as touches whose wParam and lParam are tested as x and y against the
        // field areas.
        if (mode == LIST_MODE) {
			list.handleEvent(superEvent);
        } else if (EDITOR_MODE == mode) {
            if (260 == superEvent.getType()) {
                if (titleArea.contains(superEvent.wParam, superEvent.lParam)) {
                    focusIndex = 0;
                    showTitleBox();
                } else if (secondArea.contains(superEvent.wParam, superEvent.lParam)) {
                    focusIndex = 1;

                    if (kind == MODE_BOOKMARKS) {
                        showUrlBox();
                    } else if (kind == MODE_ACCOUNTS) {
                        showLoginBox();
                    }
                } else if (kind == MODE_ACCOUNTS
                        && passwordArea.contains(superEvent.wParam, superEvent.lParam)) {
                    focusIndex = 2;
                    showPasswordBox();
                }
            }
        }

        // Always false, so callers see the release as not consumed.
        return false;
    }

    private void showTextBox(String title, String defaultValue, int maxSize,
            int constraints) {
        // maxSize and constraints go to the MIDP TextBox unchanged, and the box opens with the
        // current field value.
        this.textBox = new TextBox(title, defaultValue, maxSize, constraints);

        this.textBox.addCommand(this.okCommand);

        // Paste is offered only when clipboard 1 has items at the moment the box opens.
        if (ClipboardManager.getInstance(1).hasItems()) {
            this.textBox.addCommand(this.pasteCommand);
        }

        this.textBox.addCommand(this.backCommand);

        this.textBox.setCommandListener(this);

        // The box is shown stacked over this screen; commandAction returns here with showScreen.
        display.showDisplayableStacked(this.textBox, false);
    }

    private void showTitleBox() {
        if (kind == MODE_BOOKMARKS) {
            // Both title boxes allow 256 characters with no input constraint (0 is TextField.ANY).
            showTextBox("\u0418\u043c\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0438",
                    editTitle, 256,
                    0);
        } else if (kind == MODE_ACCOUNTS) {
            showTextBox("\u0417\u0430\u0433\u043e\u043b\u043e\u0432\u043e\u043a",
                    editAccountTitle, 256,
                    0);
		}
	}

    private void showUrlBox() {
        // Constraint 4 is TextField.URL, and the limit is 512 characters.
        showTextBox("URL \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0438 ", editUrl,
                512, 4);
	}

    private void showLoginBox() {
        showTextBox("\u0418\u043c\u044f \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f", editLogin,
	        256, 0);
	}

    private void showPasswordBox() {
        // Opens empty rather than with editPassword, and 65536 is the TextField.PASSWORD flag.
        // commandAction keeps the old password if OK is chosen with nothing typed.
        showTextBox("\u041f\u0430\u0440\u043e\u043b\u044c", "",
                256, 65536);
	}

    public final void commandAction(Command cmd, Displayable window) {
        // OK stores the text in the field picked by focusIndex and kind, so focusIndex has to be
        // set before the box opens, as onKeyRelease and onKeyPress do.
        if (cmd.equals(this.okCommand)) {
            if (focusIndex == 0) {
                if (kind == MODE_BOOKMARKS) {
					editTitle = textBox.getString();
                } else if (kind == MODE_ACCOUNTS) {
					editAccountTitle = textBox.getString();
				}
            } else if (focusIndex == 1) {
                if (kind == MODE_BOOKMARKS) {
					editUrl = textBox.getString();
                } else if (kind == MODE_ACCOUNTS) {
					editLogin = textBox.getString();
				}
            } else if (focusIndex == 2) {
                // 空输入不覆盖原密码
                if (textBox.getString().length() > 0) {
					editPassword = textBox.getString();
				}
			}

			// Returns to this screen after storing the text; the new value appears on the next
			// paint.
			display.showScreen(this, false);

        } else if (cmd.equals(this.backCommand)) {
            display.showScreen(this, false);
        } else if (cmd.equals(this.pasteCommand)) {
            // The clipboard history is given the TextBox as both target and return screen, so the
            // user comes back to the same box.
            ClipboardManager.getInstance(1)
                    .showHistoryWithReturn(this.textBox, this.textBox);
            }
    }

    /**
     * Returns the field as it is, without loading; null if nothing has loaded the bookmarks yet.
     */
    public static Vector peekBookmarks() {
        return bookmarks;
    }

	// 绘制列表或编辑界面
    public final void paintContent(Graphics g) {
        switch (mode) {
        case LIST_MODE:
			
			// Clears the whole screen with palette color 0 before drawing.
			g.setColor(ColorPalette.palette[0]);
			g.fillRect(0, 0, bounds.width, bounds.height);

            String title = null;

            // Only the account list gets a title bar drawn here.
            if (kind == MODE_ACCOUNTS) {
                title = "\u041c\u0435\u043d\u0435\u0434\u0436\u0435\u0440 \u043f\u0430\u0440\u043e\u043b\u0435\u0439";

                WidgetRenderer.drawTitleBar("\u041c\u0435\u043d\u0435\u0434\u0436\u0435\u0440 \u043f\u0430\u0440\u043e\u043b\u0435\u0439", 0, 0,
                        bounds.width, WidgetRenderer.alignCenter, g);
            }

			list.paint(g);
            break;
        case EDITOR_MODE:
			g.setColor(ColorPalette.palette[0]);
			g.fillRect(0, 0, bounds.width, bounds.height);
			
            title = null;
            // The title bar text depends on editIndex: a new entry (-1) and an edit of an existing
            // entry get different titles for each kind.
            if (mode == EDITOR_MODE && editIndex < 0) {
                if (kind == MODE_BOOKMARKS) {
                    title = "\u0421\u043e\u0445\u0440. \u043a\u0430\u043a \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0443";
                } else if (kind == MODE_ACCOUNTS) {
                    title = "\u0421\u043e\u0445\u0440. \u0430\u043a\u043a\u0430\u0443\u043d\u0442";
			}
            } else if (mode == EDITOR_MODE && editIndex >= 0) {
                if (kind == MODE_BOOKMARKS) {
                    title = "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0443";
                } else if (kind == MODE_ACCOUNTS) {
                    title = "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442";
			}
		}

            WidgetRenderer.drawTitleBar(title, 0, 0, bounds.width,
                    WidgetRenderer.alignCenter, g);

            g.setFont(TextRenderer.fontPlain);

            // i is the bold font height without the +2 that layout adds, so the +2 terms below
            // bring the positions back in line with titleArea and the others.
            int i = TextRenderer.fontBold.getHeight();

            int y = WidgetRenderer.tabHeight;

            String label = null;
            String value = null;

            if (kind == MODE_BOOKMARKS) {
                label = "\u0418\u043c\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0438";
                value = editTitle;
            } else if (kind == MODE_ACCOUNTS) {
                label = "\u0417\u0430\u0433\u043e\u043b\u043e\u0432\u043e\u043a";
                value = editAccountTitle;
            }

            g.setColor(ColorPalette.palette[1]);
            TextRenderer.drawText(label, 6, y, 20, g);

            // Moves past the label to the field: tab + h + 6, the same y as titleArea.
            y += i + 2 + 4;

            // Draws the first field at the same place and size as titleArea (width bounds.width -
            // 18, height h + 2); the value is the title for the current kind.
            WidgetRenderer.drawTextField(value, TextRenderer.fontPlain, 6, y, bounds.width - 8 - 10,
                    i + 2, editTitle.length(), false, false, true,
                    false, null, g);
            // The frame marks the focused field and moves as focusIndex changes.
            if (focusIndex == 0) {
                WidgetRenderer.drawFrame(6, y, bounds.width - 8 - 10,
                        i + 2, g);
            }

            // Together with the next step this adds 2h + 16, matching the 2*i+12 step in layout
            // where i = h + 2.
            y += i + 2 + 6 + 2;

            if (kind == MODE_BOOKMARKS) {
                label = "URL \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0438 ";
                value = editUrl;
            } else if (kind == MODE_ACCOUNTS) {
                label = "\u0418\u043c\u044f \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f";
                value = editLogin;
            }

            g.setColor(ColorPalette.palette[1]);
            TextRenderer.drawText(label, 6, y, 20, g);

            // Second field position, which matches secondArea.
            y += i + 2 + 4;

            WidgetRenderer.drawTextField(value, TextRenderer.fontPlain, 6, y, bounds.width - 8 - 10,
                    i + 2, value.length(), false, false, true, false,
                    null, g);
            if (focusIndex == 1) {
                WidgetRenderer.drawFrame(6, y, bounds.width - 8 - 10,
                        i + 2, g);
            }

            // The password field appears only for accounts, one more field step below.
            if (kind == MODE_ACCOUNTS) {
                y += i + 2 + 6 + 2;

                g.setColor(ColorPalette.palette[1]);
                TextRenderer
                        .drawText(
                                "\u041f\u0430\u0440\u043e\u043b\u044c",
                                6, y, 20, g);

                y += i + 2 + 4;

                // 密码以星号显示
                StringBuffer passwordBuffer = new StringBuffer(this.editPassword);
                
			// Every character is replaced with '*', so the field length matches the real password
			// but its text is never drawn.
			for (int i1 = 0; i1 < this.editPassword.length(); i1++) {
                    passwordBuffer.setCharAt(i1, '*');
			}

                WidgetRenderer.drawTextField(passwordBuffer.toString(),
                        TextRenderer.fontPlain, 6, y, bounds.width - 8 - 10, i + 2,
                        this.editPassword.length(), false, false, true, false, null,
                        g);
                if (focusIndex == 2) {
                    WidgetRenderer
                            .drawFrame(6, y, bounds.width - 8 - 10, i + 2, g);
            		}
		}
            break;
        default:
            break;
		}
    }

    public final void updateLayout() {
        // An open popup takes over the soft keys: OK (98) always, and Close (99) unless the popup
        // mode is 1 or 3, so info popups get a single key.
        if (super.popup.isActive()) {
            super.leftCommand = new MenuItem("OK", 98, this,
                    0);

            int current = super.popup.getMode();

            if (current != 1
                    && current != 3) {
                super.rightCommand = new MenuItem(
                        "\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 99, this,
                        0);
            } else {
                super.rightCommand = null;
            }

        } else if (mode == LIST_MODE) {
            // The default list keys are Menu (87) and Back (40); an open menu or context dialog
            // replaces them with its own select and close ids.
            super.leftCommand = new MenuItem("\u041c\u0435\u043d\u044e", 87,
                    this, 0);

            super.rightCommand = new MenuItem("\u041d\u0430\u0437\u0430\u0434",
                    40, this, 0);

            if (super.activeMenu != null) {
                super.leftCommand = new MenuItem(
                        "\u0412\u044b\u0431\u043e\u0440", 89, this,
                        0);

                super.rightCommand = new MenuItem(
                        "\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 88, this,
                        0);
            } else if (super.activeDialog != null) {
                super.leftCommand = new MenuItem(
                        "\u0412\u044b\u0431\u043e\u0440", 90, this,
                        0);

                super.rightCommand = new MenuItem(
                        "\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 91, this,
                        0);
            }
        } else if (mode == EDITOR_MODE) {
            if ("".equals(editTitle)
                    && "http://".equals(editUrl)) {
                super.leftCommand = new MenuItem("\u0418\u043c\u043f\u043e\u0440\u0442", 192,
                        this, 0);
            } else {
                super.leftCommand = new MenuItem(
                        "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", 85, this,
                        0);
            }

            // Back (40) in editor mode returns to the list without saving.
            super.rightCommand = new MenuItem("\u041d\u0430\u0437\u0430\u0434",
                    40, this, 0);
        }
    }

    public final boolean onKeyPress(Event superEvent) {
        // Only events of type 257 are handled. MenuController.findEntry maps wParam, and then
        // lParam if the first gives nothing, to an entry whose lParam picks the action.
        if (superEvent.getType() == 257) {
			Event genericEvent = MenuController.findEntry(superEvent.wParam);

            if (genericEvent == null) {
                genericEvent = MenuController.findEntry(superEvent.lParam);
			}
			
            switch (mode) {
            case LIST_MODE:
                // The help key acts as delete (42) and opens the delete confirmation.
                if (display.isHelpKey(superEvent.wParam)) {
                    onValueChanged(42, -1);
                } else if (genericEvent != null && genericEvent.lParam == 9) {
                    // lParam 9 opens the context menu of reorder actions unless a dialog is
                    // already open.
                    if (super.activeDialog == null) {
                        showContextMenu();
                    }
                } else if (genericEvent != null
                        && (genericEvent.lParam == 7 || genericEvent.lParam == 5)
                            && kind == MODE_BOOKMARKS
                            && (list.getSelectedIndex() == 0 || bookmarks.size() == 0)) {
                    list.setSelectedIndex(-1);

                    ((ScreenStack) super.parent).setActive(true);
                } else {
					// Every other key goes to the list for scrolling and selection.
					list.handleKey2(superEvent);
				}
                
					break;
			case EDITOR_MODE:

                switch (superEvent.lParam) {
				case 6:

                    if (kind == MODE_BOOKMARKS) {
                        // lParam 6 moves focus one field forward and wraps: 0, 1, 0 for bookmarks
                        // and 0, 1, 2, 0 for accounts.
                        focusIndex = (focusIndex + 1) % 2;
                    } else if (kind == MODE_ACCOUNTS) {
                        focusIndex = (focusIndex + 1) % 3;
					}

                    onStart();

					break;
                case 1:

                    if (kind == MODE_BOOKMARKS) {
                        focusIndex = (focusIndex + 1) % 2;
                    } else if (kind == MODE_ACCOUNTS) {
                        // lParam 1 moves one field back; for accounts (f + 2) % 3 wraps 0 to 2.
                        // With two bookmark fields, forward and back are the same step.
                        focusIndex = (focusIndex + 2) % 3;
					}

                    onStart();

                    break;
                case 8:

                    // lParam 8 opens the TextBox for the focused field, as a touch on that field
                    // does.
                    if (focusIndex == 0) {
                        showTitleBox();
                    } else if (focusIndex == 1) {
                        if (kind == MODE_BOOKMARKS) {
                            showUrlBox();
                        } else if (kind == MODE_ACCOUNTS) {
                            showLoginBox();
                        }
                    } else if (focusIndex == 2) {
                        if (kind == MODE_ACCOUNTS) {
                            showPasswordBox();
                        }
                        }

					break;
                default:
					break;
				}

                break;
            default:
				break;
			}
        }

        // Always true, so key presses are reported as consumed in both modes.
        return true;
    }

    public final void onInput(Event event) {
        // Same context-menu trigger (lParam 9) as onKeyPress, for events that arrive through
        // onInput.
        if (event.lParam == 9 && super.activeDialog == null) {
            showContextMenu();
        }
    }

    public final void setEditedValues(String title, String url) {
        // Sets the bookmark editor values directly without layout or a repaint; updateLayout then
        // picks save or import from these values.
        this.editUrl = url;
        this.editTitle = title;
        }

    public static void clearBookmarks() {
        ensureBookmarksLoaded();
        // Clears the shared list in memory and writes the empty list to store key 2; the status
        // returned by saveStrings is ignored.
        bookmarks.removeAllElements();
        RecordStoreCache2.getInstance().saveStrings(bookmarks,
                (byte) 2);
        }

    public static void clearAccounts() {
        ensureAccountsLoaded();
		// Same as clearBookmarks for accounts under store key 6.
		accounts.removeAllElements();
        RecordStoreCache2.getInstance().saveStrings(accounts,
                (byte) 6);
		}

    public static int bookmarkCount() {
        // Loads the list first if needed, so the count reflects stored bookmarks even before any
        // screen has opened.
        ensureBookmarksLoaded();
        return bookmarks.size();
		}
}
