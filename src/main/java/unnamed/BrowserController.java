/*
 * Runs a J2ME web browser through one controller. start3 shows a splash screen and starts
 * initialization on an ActionThread. initialize then restores stored state and any tabs saved in
 * the "hib" record store, loads the home page into tab 0 and starts push handling; shutdown stops
 * the services and writes the tabs back. The single instance, created in the static block, listens
 * to every form it builds and dispatches their commands in commandAction, using pendingAction for
 * the shared OK command. Pages open through openPageInTab, which inserts a ScreenController beside
 * the selected tab and sends the request to ConnectionFactory. Downloads pass through a FIFO queue
 * with at most one current task, while SMS sending, the bookshelf, the search site, host checks
 * and a small result cache keep their own state here.
 */
package unnamed;

import com.qq.main.MainMidlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements both LCDUI listener interfaces: form commands arrive in commandAction(Command,
 * Displayable), and item commands, handled only for pasteCommand on a TextField, arrive in
 * commandAction(Command, Item). The constructor is private and the static block creates the only
 * instance, so code here that goes through instance and code that goes through this act on the
 * same object.
 */
public final class BrowserController implements CommandListener, ItemCommandListener {
    /**
     * Created in initialize after the palette and menu state are restored; loadHomePage, the exit
     * command and the update dialog read it, so they depend on initialize having reached that
     * point.
     */
    public TrafficHelper navigator;

    // 键值
    public static final int SEARCH_KEY = ScrollTextPanel.nextId();
    public static final int BOOKMARK_KEY = ScrollTextPanel.nextId();
    public static final int HISTORY_KEY = ScrollTextPanel.nextId();
    public static final int DOWNLOAD_KEY = ScrollTextPanel.nextId();
    public static final int SETTINGS_KEY = ScrollTextPanel.nextId();
    public static final int SESSION_KEY = ScrollTextPanel.nextId();
    public static final int PAGE_KEY = ScrollTextPanel.nextId();
    public static final int ALERT_KEY = ScrollTextPanel.nextId();
    public static final int THEME_KEY = ScrollTextPanel.nextId();
    public static final int TAB_KEY = ScrollTextPanel.nextId();
    public static final int ERROR_KEY = ScrollTextPanel.nextId();
    /**
     * Declared without an initializer and assigned in the static block; static initializers run in
     * source order, so these keys draw their ids after every field-initialized key and DIALOG_ id
     * in the class.
     */
    public static final int CONNECT_KEY;
    public static final int CLEAR_KEY;
    public static final int SMS_KEY;
    public static final int CALL_KEY;
    public static final int PROXY_KEY;
    public static final int ABOUT_KEY;

    // 对话框 (popup ids)
    public static final int DIALOG_DOWNLOAD = ALERT_KEY;
    /**
     * Popup ids reuse key values: DIALOG_DOWNLOAD equals ALERT_KEY, DIALOG_DELETE_TASK equals
     * THEME_KEY, DIALOG_RESTART_TASK equals TAB_KEY and DIALOG_OPEN_FILE equals PAGE_KEY, so a
     * comparison on one of these ids cannot tell the two names of a pair apart.
     */
    public static final int DIALOG_DELETE_TASK = THEME_KEY;
    public static final int DIALOG_RESTART_TASK = TAB_KEY;
    public static final int DIALOG_OPEN_FILE = PAGE_KEY;
    /**
     * Assigned SMS_KEY in the static block, so it shares that id too.
     */
    public static final int DIALOG_SAVE_ACCOUNT;
    /**
     * From here each DIALOG_ id calls nextId in declaration order during class initialization.
     */
    public static final int DIALOG_CONFIRM = ScrollTextPanel.nextId();
    public static final int DIALOG_LOAD_FAILED = ScrollTextPanel.nextId();
    public static final int DIALOG_RETRY = ScrollTextPanel.nextId();
    public static final int DIALOG_OPEN_URL = ScrollTextPanel.nextId();
    public static final int DIALOG_RESTORE_PAGE = ScrollTextPanel.nextId();
    public static final int DIALOG_UPDATE_CHECK = ScrollTextPanel.nextId();
    public static final int DIALOG_UPDATE_INFO = ScrollTextPanel.nextId();
    public static final int DIALOG_UPDATE_REQUIRED = ScrollTextPanel.nextId();
    public static final int DIALOG_DELETE_SPEED_DIAL = ScrollTextPanel.nextId();
    public static final int DIALOG_BOOKMARKS_FULL = ScrollTextPanel.nextId();
    public static final int DIALOG_SPEED_DIAL_FULL = ScrollTextPanel.nextId();
    public static final int DIALOG_NOTICE = ScrollTextPanel.nextId();

    /**
     * Set to true in the static block; no code in this class clears it.
     */
    public static boolean firstRun;

    /**
     * Overwritten near the end of initialize: it is true only when the int stored under key 524303
     * in getDb3() is 0.
     */
    public boolean autoLoad = true;

    public boolean sendingSms;

    private MIDlet midlet;
    /**
     * Bound to the MainCanvas singleton when the instance is created; every screen change in this
     * class goes through it with showScreen, showDisplayableStacked or restoreScreen.
     */
    public MainCanvas display = MainCanvas.getInstance();

    /**
     * Tab container. Index 0 holds the blank ScreenController built in initialize, which
     * loadHomePage fills, while savePageStack and handleTask only look at indexes from 1. The
     * popup used for confirmations and errors is also taken from it.
     */
    public MarkupPage tabs;

    // SMS 表单
    private Command sendCommand = new Command("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c", 4, 0);
    /**
     * The Command type arguments are MIDP constants (4 is OK, 2 BACK, 3 CANCEL, 1 SCREEN), and the
     * last argument is the priority. commandAction matches commands by identity or equals on these
     * objects, so each form must add these same instances.
     */
    private Command closeCommand = new Command("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 2, 0);
    /**
     * Rebuilt by buildSmsForm on each call; sendCommand does nothing while this form or either
     * field is still null.
     */
    private Form smsForm = null;
    private TextField phoneField = null;
    private TextField contentField = null;
    private Command backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", 2, 1);
    private Command pasteCommand = new Command("\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c", 1, 3);

    // Alert对话框
    private Command detailsCommand = new Command("\u0414\u0435\u0442\u0430\u043b\u0438", 1, 1);
    /**
     * The OK branch reads it: 2005, set in showCallConfirm, dials dialNumber; 2006 rebuilds the
     * SMS form; any other value makes OK do nothing. Nothing here resets it after use.
     */
    private int pendingAction = 0;   // 用于确定OK命令的用途
    private Command okCommand = new Command("\u041e\u043a", 1, 1);
    private Command closeAlertCommand = new Command("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 3, 1);

    /**
     * Created by handleTask the first time no DownloadScreen tab is found, and reused whenever a
     * manager tab has to be inserted again.
     */
    private DownloadScreen taskManager;

    // SMS发送
    private String smsNumber;
    private String smsText;
    /**
     * Set to an empty string each time sendCommand accepts a message.
     */
    public String smsPrefix;
    /**
     * Tags SMS results so that onSmsResult ignores any other id. As an instance field it draws its
     * id when the static block constructs the instance, which is after STOP_KEY.
     */
    private int smsResultId = ScrollTextPanel.nextId();

    // 呼叫确认
    private String dialNumber = "";

    /**
     * Consumed by confirmCall, which opens it in the selected tab before dialing and then resets
     * it to empty.
     */
    public String pendingUrl = "";

    // 搜索
    private Form searchForm;
    /**
     * Passed as the target argument of openPageInTab when a search runs.
     */
    private int searchTab;
    private TextField searchField;
    /**
     * Index into the search-site lists. -1 means not read yet; showSearch and openDefaultUrl then
     * call restoreSelectedSite, which always leaves a value of 0 or more.
     */
    private int selectedSite = -1;

    /**
     * A separate Back command for the search form, so that its branch can store the chosen site
     * before closing.
     */
    private Command searchBackCommand = new Command("\u041d\u0430\u0437\u0430\u0434", 2, 1);
    private Command searchCommand = new Command("\u041f\u043e\u0438\u0441\u043a", 1, 1);
    private Command clearInputCommand = new Command("\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c \u0432\u0432\u043e\u0434", 1, 2);
    private Command copyCommand = new Command("\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c", 1, 3);
    private Command pasteSearchCommand = new Command("\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c", 1, 4);

    /**
     * Rebuilt by each showSearch call. Its indexes must line up with TrafficHelper.getEntries(0),
     * because the search branch reads list[selectedSite] by the same index.
     */
    private ChoiceGroup siteChoice;

    // 警告对话框
    private Command okAlertCommand = new Command("\u041e\u043a", 1, 1);
    private Command exitCommand = new Command("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 1, 1);

    private Form themeForm;
    private ChoiceGroup themeChoice;
    private ChoiceGroup highlightChoice;

    /**
     * Labels for themeChoice. The selected index goes straight to ColorPalette.setMode, so the
     * position of each label decides which mode it picks.
     */
    private String[] colorNames = {"\u0421\u0438\u043d\u044f\u044f", "\u0420\u043e\u0437\u043e\u0432\u0430\u044f",
            "\u041d\u043e\u0447\u043d\u0430\u044f"};

    private Command saveCommand = new Command("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", 1, 0);
    private Command backThemeCommand = new Command("\u041d\u0430\u0437\u0430\u0434", 2, 0);

    public static final int REFRESH_KEY;
    public static final int BACK_KEY;
    public static final int STOP_KEY;

    // 单例实例
    private static BrowserController instance;

    public boolean loading;

    /**
     * Set by openHistoryPage to the page it last opened.
     */
    DownloadPage taskScreen;

    /**
     * Guards savePageStack, which clears it on entry and never sets it back, so tabs are written
     * at most once. quit clears it as well, and shutdown calls savePageStack only while it is
     * true.
     */
    private boolean ready = true;

    /**
     * Assigned in initialize before applySettings runs, because applySettings calls
     * setCookiesEnabled and setRequestFilterEnabled on it.
     */
    public HttpCommunicator network;

    /**
     * Taken at the start of initialize.
     */
    public long startTime = 0L;

    /**
     * Set after the home page loads in initialize; it stays false if an exception stops
     * initialization before that point.
     */
    public boolean started;

    /**
     * Makes start3 run its startup sequence only on the first call.
     */
    private boolean startupPending = true;

    // 时间间隔表单
    private Command okIntervalCommand = new Command("\u041e\u043a", 1, 1);
    private Command cancelIntervalCommand = new Command("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", 2, 1);

    /**
     * Set by openUrlOrSearch when it is called without a target.
     */
    public PageElement currentPage = null;

    /**
     * Set by openUrlOrSearch to the target it received, before it opens the session-id URL
     * instead.
     */
    public String pendingPageUrl = null;

    /**
     * Working copy of the bookshelf as {title, url} String pairs; getBookshelf reloads it from
     * record type 100 on every call.
     */
    private Vector bookshelf = new Vector();

    /**
     * Static set of hosts recorded by markHost. It stays null until the first mark, which is why
     * isAllowed checks it for null.
     */
    private static Hashtable allowedHosts;

    /**
     * Static list whose members isAllowed also accepts; it is created in the static block and
     * replaced as a whole by setCache.
     */
    private static Vector blockedList;

    /**
     * JceStruct results keyed by host, read by handleBlocked before it sends a new request;
     * putCallback keeps it at no more than 21 entries.
     */
    private Hashtable callbacks = new Hashtable(1);

    /**
     * The one task in progress; startNextDownload starts nothing while this is non-null.
     */
    DownloadTask currentDownload = null;
    /**
     * Waiting tasks in FIFO order: queueDownload appends and startNextDownload takes the first
     * element.
     */
    private Vector downloadQueue = new Vector();

    /**
     * Last DownloadPage opened for a download; openDownloadPage opens no new page while this one
     * is still loading.
     */
    private DownloadPage downloadScreen = null;

    /**
     * Whether sendCommand appends TrafficHelper.getServerUrl() to the message; buildSmsForm sets
     * it from its addHost argument.
     */
    private boolean smsPending;

    /**
     * Keyword list for isBookPage, filled from TrafficHelper key 524313 whenever it is empty.
     */
    private Vector downloads = new Vector();

    /**
     * Both are cleared when OK runs with pendingAction 2006.
     */
    private String pendingTitle;
    private String pendingAddress;

    /**
     * Private, so the object built in the static block stays the only instance.
     */
    private BrowserController() {
        // 默认构造函数 - 防止外部实例化
    }

    // 获取单例的公共方法
    public static BrowserController getNavigator() {
        // Returns the instance created in the static block, which is non-null once the class is
        // initialized.
        return instance;
    }

    //**** 生命周期方法

    final void initialize() {
        // Steps run in a fixed order: record caches first, then the viewport size for
        // TrafficHelper, the engine and network, stored palette and menu, settings, tabs,
        // saved-tab restore, home page and push. An exception at any step is printed and skips all
        // later steps, leaving started false.
        try {
            startTime = GeneralUtils.now();

            // The platform id picks the text baseline offset: 1 gives -1, 2 and 4 give 1 and also
            // turn Engine.active off, 3 gives 0, and any other id leaves the renderer unchanged.
            switch (DeviceInfo.getPlatformId()) {
                case 1:
                    TextRenderer.setOffsetY(-1);
                    break;
                case 2:
                case 4:
                    TextRenderer.setOffsetY(1);
                    Engine.active = false;
                    break;
                case 3:
                    TextRenderer.setOffsetY(0);
                    break;
                default:
                    break;
            }

            // Initialized before the palette restore and the autoLoad flag below read values
            // through getDb3().
            RecordStoreCache2.getInstance().init();

            TrafficHelper.clearAll();

            TrafficHelper.setDisplayWidth(display.getViewport().width);
            TrafficHelper.setLimit(display.getViewport().height);

            Engine.start2();

            this.network = HttpCommunicator.getInstance();

            // The network layer gets a record built from screen width, screen height and
            // plain-font height, plus the platform string as user agent, before any page is
            // requested in this method.
            this.network.setQua(TrafficHelper.formatRecord(display.getWidth(), display.getHeight(), TextRenderer.fontPlain.getHeight()));
            this.network.setUserAgent(DeviceInfo.getPlatform());

            int splashShown = 0;
            // When isModeOff() is true a SplashScreen of kind 2 is shown, and splashShown records
            // that so the polling loop further down waits for it to close.
            if (HttpCommunicator.isModeOff()) {
                SplashScreen splashCanvas = new SplashScreen(2);
                display.showScreen(splashCanvas, false);
                splashShown = 1;
            }

            TrafficScreen.restoreState();

            MenuController.refreshMenu();

            // 恢复调色板级别和模式
            if (RecordStoreCache2.getDb3().getData(65545) != null) {
                // The level is applied only when key 65545 holds data; the mode under key 65538 is
                // applied either way.
                ColorPalette.setLevel(RecordStoreCache2.getDb3().getInt(65545));
            }
            ColorPalette.setMode(RecordStoreCache2.getDb3().getInt(65538));

            // Created only after the palette and menu state are in place; applySettings right
            // after it uses the network assigned above.
            this.navigator = new TrafficHelper();

            this.applySettings();

            // With showHints on, the tab bar is reversed and set to display mode 1; openPageInTab
            // and handleTask keep mode 1 and otherwise switch to mode 3.
            this.tabs = new MarkupPage();
            if (Settings.getInstance().showHints) {
                this.tabs.reverse = true;
                this.tabs.setDisplayMode(1);
            }

            // Tab 0 is a blank ScreenController that loadHomePage fills later. It is added, made
            // visible and selected before any saved tab is restored.
            ScreenController firstPage = new ScreenController(-1, "\u041f\u0443\u0441\u0442\u0430\u044f \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430",
                    (byte) 0);
            this.tabs.addItem(firstPage);
            firstPage.pageView.setVisible(true);
            this.tabs.setActive(false);
            this.tabs.selectTab(0);
            this.ready = true;

            RecordStore2 rms = new RecordStore2();
            // Opens the backup written by savePageStack without creating it; a missing store
            // leaves opened false and the restore is skipped.
            boolean opened = rms.open("hib", false);
            try {
                // 恢复上次退出时保存的页面
                if (opened && rms.maxId > 0) {
                    // The record layout matches savePageStack: record 1 holds the tab count,
                    // record 2 the selected index, then one record per page, then the resource
                    // names. Example: two saved tabs give pages in records 3 and 4 and names in
                    // record 5.
                    int index = 1;
                    int tabCount = rms.getData(index++)[0];
                    int navIndex = rms.getData(index++)[0];
                    byte[] pageData = null;
                    for (int i = 0; i < tabCount; i++) {
                        // Restored tabs are appended after tab 0 in saved order, so the saved
                        // selected index points at the same tab again. A null record adds no tab.
                        if (null != (pageData = rms.getData(index++))) {
                            ScreenController tab = new ScreenController(-1,
                                    "\u041f\u0443\u0441\u0442\u0430\u044f \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430",
                                    (byte) 0);
                            this.tabs.addItem(tab);
                            tab.setPageBytes(pageData, false);
                        }
                    }
                    byte[] namesData = rms.getData(index);
                    Engine.loadResources(namesData);

                    // A saved selection of 0 means the home tab was current, so nothing is
                    // selected here. Otherwise that tab is selected and the tab bar activated, the
                    // scene is disabled, and display mode becomes 3 unless it is 1.
                    if (navIndex != 0) {
                        this.tabs.selectTab(navIndex);
                        this.tabs.setActive(true);
                        Engine.getScene().setEnabled(false);
                        if (1 != this.tabs.displayMode) {
                            this.tabs.displayMode = 3;
                        }
                    }
                    // 现在清除备份
                    rms.close();
                    // The backup is deleted after a full restore, so it is read at most once. An
                    // exception before this point skips the deletion and leaves the store for the
                    // next start.
                    rms.reset();
                    RecordStore2.deleteStore("hib");
                }
            } catch (Exception e) {
            }

            // The home page loads into tab 0 even when a restored tab is the selected one.
            this.loadHomePage();
            this.started = true;

            // 等待启动画面关闭
            if (splashShown != 0) {
                // Polls every 500 ms until the splash screen is replaced, so navigator.reload runs
                // only after the splash has closed.
                while (display.getCurrentScreen() instanceof SplashScreen) {
                    Thread.sleep(500L);
                }
            }
            this.navigator.reload();
            this.autoLoad = (0 == RecordStoreCache2.getDb3().getInt(524303));

            // Push handling starts last, after tabs, settings and the home page are in place.
            PushManager.getInstance().start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the open tabs to the "hib" store so initialize can restore them. Tab 0 is the home
     * page and is not saved.
     */
    public final void savePageStack() {
        if (!this.ready)
            return;

        // ready is cleared before anything else and never set back, so a second call returns at
        // once. A wait splash of kind 3 is shown while the tabs are written.
        this.ready = false;
        SplashScreen wait = new SplashScreen(3);
        this.display.showScreen(wait, false);

        try {
            int tabCount = tabs.getItemCount();
            int selected = tabs.getSelectedIndex();
            // saveCount is the number of tabs after tab 0. Example: 4 tabs with a DownloadScreen
            // last gives 3, then 2, so tabs 1 and 2 are saved. If the download tab was selected,
            // the saved selection falls back to 0.
            int saveCount = tabCount - 1;
            // 如果最后一页是下载页，则跳过它。
            if (tabCount > 1 && tabs.getItem(saveCount) instanceof DownloadScreen) {
                if (tabs.getSelectedItem() instanceof DownloadScreen) {
                    selected = 0;
                }
                saveCount -= 1;
            }
            // Only the home tab, or the home tab plus a trailing download tab, is open, so nothing
            // is written.
            if (saveCount <= 0) {
                return;
            }
            RecordStore2 rms = new RecordStore2();
            // Opened with create set, so the store is made on the first save.
            boolean opened = rms.open("hib", true);
            // The count and the selected index are each stored as a single byte in records 1 and
            // 2.
            int index = 1;
            if (opened) {
                // 1-页面数量
                rms.writeBytes(index++, new byte[]{(byte) saveCount}, true);
                // 2-选定的页面
                rms.writeBytes(index++, new byte[]{(byte) selected}, true);
                // 3-页面数据
                for (int i = 1; i < saveCount + 1; i++) {
                    // Only ScreenController tabs with non-null page bytes take a record, so index
                    // counts records written rather than tabs.
                    if (tabs.getItem(i) instanceof ScreenController) {
                        ScreenController tab = (ScreenController) tabs.getItem(i);
                        byte[] data = tab.getPageBytes();
                        if (data != null) {
                            rms.writeBytes(index++, data, true);
                        }
                    }
                }
                // 4-资源名称
                rms.writeBytes(index, Engine.getInstance().serializeNames(), true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first value that BookmarkScreen.parseBookmarks yields for the given bytes.
     */
    public static int decodeFirst(byte[] firstBookmark) {
        return BookmarkScreen.parseBookmarks(firstBookmark)[0];
    }

    /**
     * Builds a fresh search form on each call, keeping the previous field text and the remembered
     * site, and stacks it over the current screen; its commands come back through commandAction.
     */
    public final void showSearch(int index) {
        this.searchTab = index;

        String[] names = TrafficHelper.getKeys(0);

        this.siteChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, names, null);

        // 从RMS加载上次使用的站点
        if (this.selectedSite < 0) {
            this.restoreSelectedSite();
        }

        // An index at or past the list length, for example 5 with 3 names, sets no selection, so
        // the exclusive group keeps its own default.
        if (this.selectedSite < names.length) {
            this.siteChoice.setSelectedIndex(this.selectedSite, true);
        }

        // 保留上次输入的文本
        String lastText = "";
        // searchField still holds the previous form's field, so its text carries over; on the
        // first call it is null and the field starts empty.
        if (this.searchField != null) {
            lastText = this.searchField.getString();
        }

        this.searchForm = new Form("\u041f\u043e\u0438\u0441\u043a");

        // Holds at most 30 characters; constraint 0 is TextField.ANY.
        this.searchField = new TextField("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0441\u043b\u043e\u0432\u043e", lastText, 30, 0);
        this.searchForm.append(this.searchField);
        this.searchForm.append(this.siteChoice);

        this.searchForm.addCommand(this.searchBackCommand);
        this.searchForm.addCommand(this.searchCommand);
        this.searchForm.addCommand(this.copyCommand);
        ClipboardManager clipboard = ClipboardManager.getInstance(1);
        // The paste command is added only if the clipboard has entries when the form is built; the
        // form is not updated later.
        if (clipboard.hasItems()) {
            this.searchForm.addCommand(this.pasteSearchCommand);
        }
        this.searchForm.addCommand(this.clearInputCommand);
        this.searchForm.setCommandListener(this);

        this.display.showDisplayableStacked(this.searchForm, true);
    }

    /**
     * Builds a task from the URL and the response attributes, queues it and tries to start it. It
     * is synchronized like startNextDownload, so the queue and the current task change together.
     */
    public final synchronized void queueDownload(String url, String fileName, String sizeText, Hashtable attrs) {
        DownloadTask task = new DownloadTask(Folder.getInstance());
        task.url = url;
        task.baseDir = Folder.getBaseDir();

        task.fileName = fileName;
        // The Referer attribute becomes the task label; supportRange, when present, must be a
        // Boolean and sets resumable.
        task.label = attrs != null ? (String) attrs.get("Referer") : null;

        Object supportRange;
        if (null != attrs && null != (supportRange = attrs.get("supportRange"))) {
            task.resumable = ((Boolean) supportRange).booleanValue();
        }

        // The size stays 0 for a null, blank or non-numeric sizeText. Example: "2048" gives 2048,
        // while "2 KB" prints the exception and gives 0.
        int size = 0;

        try {
            if (sizeText != null && !sizeText.trim().equals("")) {
                size = Integer.parseInt(sizeText);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        task.total = size;

        this.downloadQueue.addElement(task);
        this.startNextDownload();
    }

    /**
     * Starts the head of the queue only when no task is current and the queue is not empty.
     */
    public final synchronized void startNextDownload() {
        if (this.currentDownload != null) {
            return;
        }
        if (this.downloadQueue.size() <= 0) {
            return;
        }
        this.currentDownload = (DownloadTask) this.downloadQueue.firstElement();
        this.downloadQueue.removeElement(this.currentDownload);
        // If Folder already holds the URL, a confirmation popup with ALERT_KEY is shown and the
        // task stays current, so later calls return at the first check while currentDownload is
        // set.
        if (Folder.getInstance().exists(currentDownload.url)) {
            instance.loadUrlAt("\u0424\u0430\u0439\u043b \u0443\u0436\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442. \u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0441\u043d\u043e\u0432\u0430? ",
                    1, ALERT_KEY);
            return;
        }
        openDownloadPage();
    }

    public final void openDownloadPage() {
        // Opens a DownloadPage for the current task unless the previous download page is still
        // loading; an exception is printed and leaves the screen unchanged.
        if (this.currentDownload != null && (this.downloadScreen == null || !this.downloadScreen.isLoading())) {
            try {
                DownloadPage page = new DownloadPage(this.tabs);
                this.downloadScreen = page;
                page.setFileInfo(this.currentDownload);
                page.showTip();
                this.display.showScreen(page, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a DownloadPage with no file and its network-error view; it is kept in taskScreen, not
     * downloadScreen.
     */
    public final void openHistoryPage() {
        try {
            DownloadPage page = new DownloadPage(this.tabs);
            this.taskScreen = page;
            page.setFileInfo(null);
            page.showNetworkError();
            this.display.showScreen(page, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the SMS form with the server address set to be appended when the message is sent.
     */
    public final void showSmsForm(String number, String content) {
        this.buildSmsForm(number, content, true);
    }

    /**
     * Rebuilds the whole form on each call and stacks it. addHost becomes smsPending, which
     * sendCommand checks. content must be non-null, because its length sizes the field.
     */
    private void buildSmsForm(String number, String content, boolean addHost) {
        this.smsPending = addHost;

        this.smsForm = new Form("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c SMS");

        this.smsForm.addCommand(this.sendCommand);
        this.smsForm.addCommand(this.closeCommand);

        this.contentField = null;
        this.phoneField = null;
        StringItem headerLabel = new StringItem("\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440: ",
                "", Item.PLAIN);
        this.smsForm.append(headerLabel);
        // Numeric field of at most 20 characters, the same limit that startSmsSending checks.
        this.phoneField = new TextField("", number, 20, TextField.NUMERIC);
        this.smsForm.append(this.phoneField);

        StringItem bodyLabel = new StringItem("\u0421\u043e\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u0435", "", Item.PLAIN);
        this.smsForm.append(bodyLabel);
        // The content field accepts the given text plus up to 512 more characters.
        this.contentField = new TextField("", content, content.length() + 512, TextField.ANY);
        this.smsForm.append(this.contentField);
        this.smsForm.append("\u0421\u043e\u0432\u0435\u0442\u044b:\n1)\u0422\u0430\u0440\u0438\u0444 \u0434\u043b\u044f SMS \u043f\u0440\u0438\u043c\u0435\u043d\u044f\u0435\u0442\u0441\u044f. \n2)\u0414\u043b\u0438\u043d\u043d\u044b\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u043c\u043e\u0433\u0443\u0442 \u043f\u0440\u0438\u0432\u0435\u0441\u0442\u0438 \u043a \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u0438 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438.");

        this.smsForm.setCommandListener(this);
        this.display.showDisplayableStacked(this.smsForm, true);
    }

    // 在当前选项卡中打开，若当前为第一个选项卡则新开选项卡
    public final boolean openLink(int target, int mode, String location) {
        // Tab 0 is the home page, so a link opened from it always goes to a new tab through
        // openPageInTab.
        if (this.tabs.getSelectedIndex() == 0) {
            return this.openPageInTab(target, mode, location, null);
        }

        BaseForm tab = this.tabs.getSelectedItem();
        // Any other tab type, such as the download manager, returns false and loads nothing.
        if (tab instanceof ScreenController) {
            location = UrlUtils.resolveUrlDecoded(location, "http://");
            ViewController pageView = ((ScreenController) tab).pageView;
            pageView.openDialog(location, false, null);
            ConnectionFactory.getInstance().request(target, mode, location);
            return true;
        }
        return false;
    }

    // 在新选项卡中打开页面
    public final boolean openPageInTab(int target, int mode, String location, String caller) {
        // The new tab goes right after the selected one and becomes selected. Example: with tabs 0
        // to 3 and tab 1 selected, it becomes index 2, and the old tabs 2 and 3 move up by one.
        int newIndex = this.tabs.selectedIndex;
        newIndex++;

        ScreenController newTab = new ScreenController(-1, "\u041f\u0443\u0441\u0442\u0430\u044f \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430",
                (byte) 0);
        this.tabs.insertItem(newTab, newIndex);
        this.tabs.selectTab(newIndex);
        if (1 != this.tabs.displayMode) {
            this.tabs.setDisplayMode(3);
        }

        location = UrlUtils.resolveUrlDecoded(location, "http://");

        boolean current = true;
        // Target 2 with mode 0, 8 or 7 opens the tab in the background: the view gets current
        // false and the tab is marked not visible. Every other combination opens it in front.
        if (target == 2 && (mode == 0 || mode == 8 || mode == 7)) {
            current = false;
            newTab.visible = false;
        }
        ViewController pageView = newTab.pageView;
        pageView.openDialog(location, current, caller);

        // More than 10 tabs after the insert shows a two-second notice; the tab is opened anyway.
        if (this.tabs.getItemCount() > 10) {
            MainCanvas.getInstance().showMessageFor("\u041e\u0442\u043a\u0440\u044b\u0442\u043e \u043c\u043d\u043e\u0433\u043e \u0432\u043a\u043b\u0430\u0434\u043e\u043a. \u0421\u0442\u0440\u0430\u043d\u0438\u0446\u044b \u043c\u043e\u0433\u0443\u0442 \u0433\u0440\u0443\u0437\u0438\u0442\u0441\u044f \u043c\u0435\u0434\u043b\u0435\u043d\u043d\u043e. ",
                    2000L);
        }

        // The request is sent only after the view has been set up, and the method returns true for
        // every call.
        ConnectionFactory.getInstance().request(target, mode, location);
        return true;
    }

    /**
     * Only pasteCommand on a TextField is handled, by opening the clipboard history for that
     * field.
     */
    public final void commandAction(Command c, Item item) {
        if (c.equals(this.pasteCommand) && item instanceof TextField) {
            ClipboardManager.getInstance(1).showHistory((TextField) item);
        }
    }

    /**
     * Dispatches every command of the forms built here. Most branches use equals, exitCommand and
     * okAlertCommand compare by identity, and an unmatched command does nothing.
     */
    public final void commandAction(Command c, Displayable s) {
        // Cancelling a confirmation restores the previous screen, resets the tab popup and
        // refreshes the viewport.
        if (c.equals(this.closeAlertCommand)) {
            this.display.restoreScreen();
            this.tabs.popup.reset();
            this.display.refreshViewport();
        } else if (c.equals(this.pasteCommand)) {
            if (s instanceof TextBox) {
                ClipboardManager.getInstance(1).showHistory((TextBox) s);
            }
        } else if (c.equals(this.okCommand)) {
            // 2005 comes from showCallConfirm; it dials dialNumber and then closes the form.
            switch (this.pendingAction) {
                case 2005:
                    this.dialPhone(this.dialNumber);
                    this.display.restoreScreen();
                    break;
                case 2006:
                    // The form is rebuilt with a null number and null content, keeping the current
                    // smsPending.
                    this.buildSmsForm(null, null, this.smsPending);
                    this.pendingTitle = null;
                    this.pendingAddress = null;
                    break;
                default:
                    break;
            }
        } else if (c.equals(this.sendCommand)) {
            // Ignores a send that arrives before buildSmsForm has made the form and both fields.
            if (this.phoneField == null || this.contentField == null || this.smsForm == null) {
                return;
            }

            String number = this.phoneField.getString();
            String content = this.contentField.getString();

            // An empty number or empty content shows an info alert and leaves the form open.
            if (number == null || number.length() == 0) {
                this.display.showAlert(new Alert("\u0417\u0430\u043c\u0435\u0442\u043a\u0430: ",
                        "\u041d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u043e\u0433\u043e",
                        null, AlertType.INFO));
                return;
            }

            if (content == null || content.length() == 0) {
                this.display.showAlert(new Alert("\u0417\u0430\u043c\u0435\u0442\u043a\u0430: ",
                        "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0441\u043d\u0430\u0447\u0430\u043b\u0430 \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u0435",
                        null, AlertType.INFO));
                return;
            }

            // With smsPending set, TrafficHelper.getServerUrl() is appended directly after the
            // user's text.
            if (this.smsPending) {
                content += TrafficHelper.getServerUrl();
            }

            // 去掉国家代码前缀
            if (number.startsWith("86")) {
                // The "86" test comes first; "+86..." does not start with "86", so it reaches the
                // second branch. Example: both "8612345" and "+8612345" become "12345".
                number = number.substring(2);
            } else if (number.startsWith("+86")) {
                number = number.substring(3);
            }
            // Stored for sendTextMessage, and smsPending is then forced true. startSmsSending
            // starts no thread unless the number has at most 20 characters and passes
            // GeneralUtils.isDigits.
            this.smsNumber = number;
            this.smsText = content;
            this.smsPrefix = "";
            this.smsPending = true;
            this.startSmsSending();
            this.display.restoreScreen();
        } else if (c.equals(this.closeCommand)) {
            this.display.restoreScreen();
        } else if (c.equals(this.searchBackCommand)) {
            // 存储所选站点
            int site = this.siteChoice.getSelectedIndex();
            // The site is saved only when it changed, stored as the host of its entry under key
            // 65544.
            if (this.selectedSite != site) {
                this.selectedSite = site;
                BrowserController.saveSelectedSite(site);
            }

            // With Settings.showFps set, the search text is cleared when the form closes;
            // otherwise showSearch shows it again next time.
            if (Settings.getInstance().showFps) {
                this.searchField.setString("");
            }
            this.display.restoreScreen();
        } else if (c.equals(this.searchCommand)) {
            if (this.searchField != null) {
                String search = this.searchField.getString();
                // An empty query shows an error alert and keeps the form up.
                if (search == null || search.length() <= 0) {
                    Alert alert = new Alert("\u041e\u0448\u0438\u0431\u043a\u0430",
                            "\u041d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0435 \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u0435. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0441\u043d\u043e\u0432\u0430 .",
                            null, AlertType.INFO);
                    this.display.showAlert(alert);
                    return;
                }

                String[] list = TrafficHelper.getEntries(0);
                int site = this.siteChoice.getSelectedIndex();
                if (this.selectedSite != site) {
                    this.selectedSite = site;
                    BrowserController.saveSelectedSite(site);
                }

                String encodedQuery = UrlUtils.encodeUrl(search, true);

                // The query URL is the selected site's entry with the encoded search text
                // appended, with no separator added between them.
                search = new StringBuffer().append(list[this.selectedSite]).append(encodedQuery).toString();

                if (Settings.getInstance().showFps) {
                    this.searchField.setString("");
                }
                this.display.restoreScreen();
                // Opened with searchTab as target and mode 7, so a target of 2 puts the result tab
                // in the background, as openPageInTab decides.
                this.openPageInTab(this.searchTab, 7, search, null);
            }
        } else if (c.equals(this.clearInputCommand)) {
            if (this.searchField != null) {
                this.searchField.setString("");
            }
        } else if (c.equals(this.copyCommand)) {
            if (this.searchField != null) {
                String copyText = this.searchField.getString();
                if (copyText != null && copyText.length() > 0) {
                    ClipboardManager clipboard = ClipboardManager.getInstance(1);
                    clipboard.addItem(copyText);
                }
            }
        } else if (c.equals(this.pasteSearchCommand)) {
            if (this.searchField != null) {
                ClipboardManager clipboard = ClipboardManager.getInstance(1);
                clipboard.showHistory(this.searchField);
            }
        } else if (c.equals(this.backCommand)) {
            this.display.restoreScreen();
        } else if (c.equals(this.detailsCommand)) {
            // Opens TrafficHelper.getLabel(3) through openLink, then closes the stacked form.
            this.openLink(-1, -1, TrafficHelper.getLabel(3));
            this.display.restoreScreen();
        } else if (c == this.exitCommand) {
            // Exit quits only when the navigator reports ready; otherwise the dialog just closes.
            if (this.navigator.isReady()) {
                this.quit();
            } else {
                this.display.restoreScreen();
            }
        } else if (c == this.okAlertCommand) {
            // The navigator's status text is used as the address to open; when it is null the
            // dialog closes instead.
            String updateUrl = this.navigator.getStatusText();
            if (updateUrl == null) {
                this.display.restoreScreen();
                return;
            }

            try {
                // 补上协议
                if (updateUrl.indexOf("://") < 0) {
                    updateUrl = "http://" + updateUrl;
                }
                updateUrl = UrlUtils.encodeQueryString(updateUrl, true);
                // platformRequest hands the address to the device and the browser then quits. If
                // the device has no handler, the exception is printed and the app stays open.
                this.display.getMIDlet().platformRequest(updateUrl);
                this.quit();
            } catch (ConnectionNotFoundException cnfe) {
                cnfe.printStackTrace();
            }
        } else if (c.equals(this.saveCommand)) {
            // The highlight level is the choice index plus one, the inverse of showThemes, so
            // index 0 gives level 1. Only the mode is saved here, under key 65538 and only when it
            // changed; initialize reads the level back from key 65545.
            int oldMode = ColorPalette.getMode();
            ColorPalette.setLevel(this.highlightChoice.getSelectedIndex() + 1);
            ColorPalette.setMode(this.themeChoice.getSelectedIndex());
            if (oldMode != ColorPalette.getMode()) {
                RecordStoreCache2.getDb3().putInt(65538, ColorPalette.getMode());
            }
            this.display.restoreScreen();
            // When Settings.getEnabled() is true, the menu controller gets repeat key 11 with
            // argument 1 after the form has closed.
            if (Settings.getInstance().getEnabled()) {
                MenuController.handleRepeatKey((byte) 11, 1);
            }
        } else if (c.equals(this.backThemeCommand)) {
            this.display.restoreScreen();
        } else if (c.equals(this.okIntervalCommand)) {
            // The cast holds because okIntervalCommand is added only to the TextBox from
            // showIntervalInput.
            String result = ((TextBox) s).getString();
            if (result != null && result.length() > 0) {
                try {
                    int interval;
                    // Values below 20 stack a two-second alert and keep the box open. Example:
                    // "15" is refused, while "45" goes to the selected page's setLevel and the box
                    // closes. A non-numeric entry, or a selected tab that is not a page, throws
                    // and is ignored.
                    if ((interval = Integer.parseInt(result)) < 20) {
                        Alert alert = new Alert("");
                        alert.setString("\u041c\u0438\u043d\u0438\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u0438\u043d\u0442\u0435\u0440\u0432\u0430\u043b \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f 20 \u0441\u0435\u043a\u0443\u043d\u0434.");
                        alert.setTimeout(2000);
                        this.display.showDisplayableStacked(alert, false);
                    } else {
                        ScreenController screen = (ScreenController) this.tabs.getSelectedItem();
                        ViewController page = screen.pageView;
                        page.setLevel(interval);
                        this.display.restoreScreen();
                    }
                } catch (Exception e) {
                    // 错误 - 不执行任何操作
                }
            }
        } else if (c.equals(this.cancelIntervalCommand)) {
            this.display.restoreScreen();
        }
    }

    /**
     * Starts an ActionThread for this controller with code 2.
     */
    public final void startAsyncTask() {
        ActionThread thread = new ActionThread(this, 2);
        thread.start();
    }

    public final void quit() {
        // ready is cleared before the MIDlet quits, so a later shutdown does not call
        // savePageStack.
        this.ready = false;
        ((MainMidlet) this.display.getMIDlet()).quitApp();
    }

    /**
     * Pushes the current Settings into the scene, engine, network and loader, and needs network to
     * be assigned already. By this code musicOn drives cookies, soundOn prefetching, fullScreen
     * persistent connections, and debugMode turns the request filter off.
     */
    public final void applySettings() {
        Theme scene = Engine.getScene();
        Settings settings = Settings.getInstance();
        scene.setFontSize(settings.dataSize);
        scene.setSpacing(settings.level);
        scene.setAlpha(settings.difficulty);

        Engine.setFrameDelay(settings.difficulty);

        this.network.setCookiesEnabled(settings.musicOn);

        RequestLoader loader = RequestLoader.getInstance();
        loader.prefetchEnabled = settings.soundOn;

        // The modified scene is set back on the engine, and the viewport is refreshed after it.
        Engine.setScene(scene);
        this.display.refreshViewport();

        HttpCommunicator.persistentConnections = settings.fullScreen;

        Engine.setDisplayFlag(settings.showBackground);

        this.network.setRequestFilterEnabled(!settings.debugMode);
    }

    /**
     * Called from sendTextMessage; a result with any other id is ignored. Success shows a message;
     * failure shows the tab popup with DOWNLOAD_KEY as its id.
     */
    private void onSmsResult(boolean ok, int sourceId) {
        if (sourceId == this.smsResultId) {
            if (ok) {
                this.display.showMessage("SMS \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e");
                return;
            }
            this.tabs.popup.showAt(1, DOWNLOAD_KEY);
            this.tabs.popup.setText("SMS \u043d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e");
        }
    }

    // 显示关于对话框
    public final void showAbout() {
        // Fixed about text in a stacked form that backCommand closes.
        Form form = new Form("\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435");
        form.append("QQBrowser2.1(Java)Build0005\n\nCopyright @ 2011 Example Soft.\nAll Rights Reserved.\n\n\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u0438\u0439: [Example Translator] \n\n\u042d\u0442\u0430 \u0432\u0435\u0440\u0441\u0438\u044f \u0434\u043b\u044f \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u043e\u0432 \u0441 Java . Example Team \u043d\u0435 \u043d\u0435\u0441\u0435\u0442 \u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0441\u0442\u0438 \u043f\u0440\u0438 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u0438 \u044d\u0442\u043e\u0439 \u0432\u0435\u0440\u0441\u0438\u0438 \u043d\u0430 \u0434\u0440\u0443\u0433\u0438\u0445 \u041e\u0421. \u042d\u0442\u043e \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e \u043f\u0440\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435, \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0435 \u0438 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u0438, \u0432\u044b \u0442\u043e\u043b\u044c\u043a\u043e \u043e\u043f\u043b\u0430\u0447\u0438\u0432\u0430\u0435\u0442\u0435 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0442\u0440\u0430\u0444\u0438\u043a. \u0423\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u044f \u0438 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u044f \u044d\u0442\u043e \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438 \u0432\u044b \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438 \u0441\u043e\u0433\u043b\u0430\u0448\u0430\u0435\u0442\u0435\u0441\u044c \u0441  QQ Browser Permission License Agreement.");
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        this.display.showDisplayableStacked(form, true);
    }

    // 电话呼叫确认
    public final void showCallConfirm(String number) {
        // The "%U" placeholder in the message is replaced by the number. pendingAction 2005 routes
        // the OK command to dialing, and dialNumber is stored for that branch.
        String msg = GeneralUtils.replaceFrom("\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u043f\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u044c %U?",
                0, "%U", number);
        Form form = new Form("\u0418\u0437\u0432\u0435\u0449\u0435\u043d\u0438\u0435: ");
        form.addCommand(this.okCommand);
        form.addCommand(this.closeAlertCommand);
        form.append(msg);
        form.setCommandListener(this);
        this.pendingAction = 2005;
        this.display.showDisplayableStacked(form, true);
        this.dialNumber = number;
    }

    /**
     * If pendingUrl is set and the selected tab is a page, that URL is opened there and cleared
     * first; the stored number is then dialed without asking for confirmation.
     */
    public final void confirmCall() {
        if (this.pendingUrl != null && this.pendingUrl.length() > 0) {
            BaseForm tab = this.tabs.getSelectedItem();
            if (tab instanceof ScreenController) {
                ((ScreenController) tab).pageView.openDialog(this.pendingUrl, false, null);
            }
            this.pendingUrl = "";
        }
        this.dialPhone(this.dialNumber);
    }

    private void dialPhone(String number) {
        try {
            // platformRequest returns true when the MIDlet must exit before the device can carry
            // out the request, and only then is the alert shown. A missing handler is printed and
            // nothing else happens.
            boolean success = this.display.getMIDlet().platformRequest("tel:" + number);

            if (success) {
                Alert alertPage = new Alert("\u0417\u0430\u043c\u0435\u0442\u043a\u0430: ",
                        "\u041d\u0430\u0436\u043c\u0438 O\u043a \u0434\u043b\u044f \u0432\u044b\u0445\u043e\u0434\u0430 \u0438\u0437 \u0431\u0440\u0430\u0443\u0437\u0435\u0440\u0430 \u0438 \u043d\u0430\u0447\u0430\u043b\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f. ",
                        null, AlertType.INFO);
                this.display.showAlert(alertPage);
            }
        } catch (ConnectionNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
    }

    /**
     * Update prompt: okAlertCommand opens the navigator's status address and quits, while
     * exitCommand either quits or closes the form.
     */
    public final void showAlertDialog() {
        Form form = new Form("\u0417\u0430\u043c\u0435\u0442\u043a\u0430: ");
        form.addCommand(this.okAlertCommand);
        form.addCommand(this.exitCommand);
        form.append("\u041d\u0430\u0436\u043c\u0438 O\u043a \u0434\u043b\u044f \u0432\u044b\u0445\u043e\u0434\u0430 \u0438\u0437 \u0431\u0440\u0430\u0443\u0437\u0435\u0440\u0430 \u0438 \u043d\u0430\u0447\u0430\u043b\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f. ");
        form.setCommandListener(this);
        this.display.showDisplayableStacked(form, false);
    }

    /**
     * Syncs and flushes the navigator, then loads its log text into the view of tab 0, which must
     * be a ScreenController.
     */
    public final void loadHomePage() {
        this.navigator.sync();
        this.navigator.flushLog();

        ViewController homePage = ((ScreenController) this.tabs.getItem(0)).pageView;
        homePage.load(this.navigator.getLogText(), true);
    }

    /**
     * Shows message in the tab popup with the given mode and popup id; startNextDownload uses it
     * with ALERT_KEY.
     */
    public final void loadUrlAt(String message, int mode, int dialogId) {
        this.tabs.popup.show(message, mode, dialogId, true);
    }

    /**
     * Builds the theme form with the current palette mode and level preselected, where level 1
     * maps to highlight index 0; saveCommand applies the choices.
     */
    public final void showThemes() {
        this.themeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, this.colorNames, null);
        this.highlightChoice = new ChoiceGroup("\u041f\u043e\u0434\u0441\u0432\u0435\u0442\u043a\u0430", ChoiceGroup.EXCLUSIVE, KeyHints.zoomLevels, null);

        boolean screenFlag = Settings.getInstance().getEnabled();

        if (screenFlag) {
            this.themeForm = new Form("\u0422\u0435\u043c\u044b");
        } else {
            this.themeForm = new Form("\u0422\u0435\u043c\u044b");
        }

        this.themeForm.append(this.themeChoice);
        this.themeChoice.setSelectedIndex(ColorPalette.getMode(), true);
        this.highlightChoice.setSelectedIndex((ColorPalette.level - 1), true);
        this.themeForm.append(this.highlightChoice);

        this.themeForm.addCommand(this.saveCommand);
        this.themeForm.addCommand(this.backThemeCommand);

        this.themeForm.setCommandListener(this);
        this.display.showDisplayableStacked(this.themeForm, true);
    }

    /**
     * Fixed help text in a stacked form that backCommand closes.
     */
    public final void showInstructions() {
        Form form = new Form("\u0418\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u0438");
        form.append("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438\n\n1.\u0415\u0441\u043b\u0438 \u043f\u0440\u043e\u0431\u043b\u0435\u043c\u044b \u0441\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u043c \u0431\u0443\u0434\u0443\u0442 \u0447\u0430\u0441\u0442\u043e, \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u0435 \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f.\n\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0435 QQ Browser. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 ->\u0420\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f (\u0438\u043b\u0438 \u0434\u0440\u0443\u0433\u0438\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0441\u0432\u044f\u0437\u0430\u043d\u043d\u044b\u0435 \u0441 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u043c). \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0441\u0442\u0440\u043e\u043a\u0438 \u0442\u043e\u043b\u044c\u043a\u043e \u043e\u0434\u0438\u043d \u0440\u0430\u0437.\n\nII. \u041a\u043e\u043d\u0442\u0435\u043a\u0441\u0442\u043d\u043e\u0435 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u0435\n\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u0438 \u0443\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439\u0442\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u0438 \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f \u0434\u043b\u044f \u0443\u0441\u043a\u043e\u0440\u0435\u043d\u0438\u044f \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u044f \u043a\u0443\u0440\u0441\u043e\u0440\u0430.\n\n[Classic]\n1: \u0412\u0432\u0435\u0440\u0445 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b\n2: \u0412\u043f\u0435\u0440\u0435\u0434\n3: \u041d\u0430\u0447\u0430\u043b\u043e\n4: \u0412\u043d\u0438\u0437 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b\n5: \u041a\u043e\u043d\u0442\u0435\u043a\u0441\u0442\u043d\u043e\u0435 \u043c\u0435\u043d\u044e\n6: \u041a\u043e\u043d\u0435\u0446\n7: \u041f\u0440\u0435\u0434. \u0432\u043a\u043b\u0430\u0434\u043a\u0430.\n8: \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c\n9: \u0421\u043b\u0435\u0434. \u0432\u043a\u043b\u0430\u0434\u043a\u0430.\n0: \u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u043a\u0438\u043d\n*: \u0412\u043e \u0432\u0435\u0441\u044c \u044d\u043a\u0440\u0430\u043d\n#: \u0421\u043f\u0438\u0441\u043e\u043a \u0432\u043a\u043b\u0430\u0434\u043e\u043a\n\n[Scroll Page]\n1: \u041a\u043e\u043d\u0442\u0435\u043a\u0441\u0442\u043d\u043e\u0435 \u043c\u0435\u043d\u044e\n2: \u0412\u0432\u0435\u0440\u0445 \u0441\u0442\u0440\u0430\u043d.\n3: \u0421\u043b\u0435\u0434. \u0432\u043a\u043b\u0430\u0434\u043a\u0430\n4: \u0412\u043d\u0438\u0437 \u0441\u0442\u0440\u0430\u043d.\n5: \u041e\u043a\n6: \u0421\u0442\u0440. \u0432\u043d\u0438\u0437\n7: \u041d\u0430\u0437\u0430\u0434\n8: \u0412\u043d\u0438\u0437\n9: \u0412\u043f\u0435\u0440\u0435\u0434\n0: \u0413\u043b\u0430\u0432\u043d\u0430\u044f \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430\n*: \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c\n\nIII. \u0422\u0440\u0430\u0444\u0438\u043a\n\u0412\u043e\u0437\u043c\u043e\u0436\u043d\u043e, \u0432\u0430\u043c \u043f\u0440\u0438\u0434\u0435\u0442\u0441\u044f \u043f\u043b\u0430\u0442\u0438\u0442\u044c \u0437\u0430 \u0443\u0441\u043b\u0443\u0433\u0438 \u0441\u0435\u0442\u0438. \u0414\u043b\u044f \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0439 \u0441\u0442\u0430\u0432\u043a\u0438, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430,\u043e\u0431\u0440\u0430\u0442\u0438\u0442\u0435\u0441\u044c \u043a \u043f\u043e\u0441\u0442\u0430\u0432\u0449\u0438\u043a\u0443 \u0443\u0441\u043b\u0443\u0433.\n\nIV. \u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b\n\u0420\u0430\u0437\u043c\u0435\u0440 \u0448\u0440\u0438\u0444\u0442\u0430: \n\n\u041f\u0440\u043e\u0441\u0442\u0440. \u043c\u0435\u0436\u0434\u0443 \u043b\u0438\u043d\u0438\u044f\u043c\u0438: \u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u043f\u0440\u043e\u0441\u0442\u0440\u0430\u043d\u0441\u0442\u0432\u043e \u043c\u0435\u0436\u0434\u0443 \u0434\u0432\u0443\u043c\u044f \u043b\u0438\u043d\u0438\u044f\u043c\u0438.\n\n\u041f\u043e\u0434\u0447\u0435\u0440\u043a. \u0441\u0441\u044b\u043b\u043a\u0438: \u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0438\u043b\u0438 \u043d\u0435\u0442 \u0447\u0442\u043e\u0431\u044b \u0433\u0438\u043f\u0435\u0440\u0441\u0441\u044b\u043b\u043a\u0430 \u043e\u0442\u043e\u0431\u0440\u0430\u0436\u0430\u043b\u0430\u0441\u044c \u043f\u043e\u0434\u0447\u0435\u0440\u043a\u043d\u0443\u0442\u044b\u043c \u0442\u0435\u043a\u0441\u0442\u043e\u043c \n\n\u041a\u0430\u0447\u0435\u0441\u0442\u0432\u043e \u0438\u0437\u043e\u0431\u0440.: \u0415\u0441\u043b\u0438 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u043e, \u0442\u043e \u043e\u0442\u043e\u0431\u0440\u0430\u0436\u0430\u0435\u0442\u0441\u044f \u0442\u043e\u043b\u044c\u043a\u043e \u0442\u0435\u043a\u0441\u0442.\n\n\u0427\u0430\u0441\u044b: \u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u0442\u0435\u043a\u0443\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u0432 \u043d\u0438\u0436\u043d\u0435\u0439 \u0447\u0430\u0441\u0442\u0438 \u044d\u043a\u0440\u0430\u043d\u0430\n\n\u0410\u0432\u0442\u043e\u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435: \u0415\u0441\u043b\u0438 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u043e, \u0432 \u0442\u043e \u0432\u0440\u0435\u043c\u044f \u043a\u0430\u043a \u0432\u044b \u043f\u0440\u043e\u0441\u043c\u0430\u0442\u0440\u0438\u0432\u0430\u0435\u0442\u0435 \u0432\u0435\u0431 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443,\u0431\u0440\u0430\u0443\u0437\u0435\u0440 \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438 \u043e\u0442\u043a\u0440\u043e\u0435\u0442 \u043f\u043e\u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0435 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b. \n\nCookies: Cookies \u0448\u0438\u0444\u0440\u0443\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0435, \u0445\u0440\u0430\u043d\u044f\u0449\u0438\u0435\u0441\u044f \u0432 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 \u0434\u043b\u044f \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f. \u0420\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u0443\u0435\u0442\u0441\u044f \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0435\u0433\u043e. \n\n\u0413\u043e\u0440\u044f\u0447\u0438\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u044b: \u0432\u044b\u0431\u043e\u0440 \u0438\u0437 \u0434\u0432\u0443\u0445 \u0437\u0430\u0434\u0430\u043d\u043d\u044b\u0445 \u0441\u0442\u0438\u043b\u0435\u0439,\u043a\u043b\u0430\u0441\u0441\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u0438 Flipping. \u041a\u0430\u0436\u0434\u044b\u0439 \u0441\u0442\u0438\u043b\u044c \u043f\u0440\u0435\u0434\u043e\u0441\u0442\u0430\u0432\u043b\u044f\u0435\u0442 \u0440\u0430\u0437\u043b\u0438\u0447\u043d\u044b\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043a\u043b\u0430\u0432\u0438\u0448 \u0431\u044b\u0441\u0442\u0440\u043e\u0433\u043e \u0432\u044b\u0437\u043e\u0432\u0430.\n\n\u0421\u043f\u0438\u0441\u043e\u043a \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u043e\u0432: \u0421\u043b\u0435\u0434\u0443\u0435\u0442 \u043b\u0438 \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u043e\u0432\n\n5. \u0414\u0440\u0443\u0433\u0438\u0435 \n\n\u0421\u043f\u0438\u0441\u043e\u043a \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u043e\u0432: \u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0432\u0430\u0448\u0438 \u0447\u0430\u0441\u0442\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435,\u0430 \u0442\u0430\u043a\u0436\u0435 \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u043e\u0432,\u043a\u043e\u0433\u0434\u0430 \u0432\u0430\u043c \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u0432\u0435\u0441\u0442\u0438 \u0443\u0447\u0435\u0442\u043d\u0443\u044e \u0437\u0430\u043f\u0438\u0441\u044c. \u0410\u043a\u043a\u0430\u0443\u043d\u0442 \u0438 \u043f\u0430\u0440\u043e\u043b\u044c \u0431\u0443\u0434\u0435\u0442 \u0432 \u0437\u0430\u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u043d\u043e\u043c \u0432\u0438\u0434\u0435 \u0434\u043b\u044f \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0435\u043d\u0438\u044f \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438. ");
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.showDisplayableStacked(form, true);
    }

    public final void showSplash() {
        SplashScreen splash = new SplashScreen(1);
        display.showScreen(splash, false);
    }

    //**** 设置

    public static void clearCache() {
        // Opens the settings view of SettingsScreen.
        SettingsScreen.getInstance().showSettings();
    }

    public static void resetSession() {
        // Opens the key bindings screen.
        KeyBindingsScreen.getInstance().showScreen();
    }

    //**** 菜单
    public final void openBookmarkList(int id) {
        // Opens the bookmark and history pair on tab index 1, which is the history pane;
        // openFavorites uses index 0, the bookmarks pane.
        showMenuTabs(id, 1);
    }

    /**
     * Adds a bookmark through a new BookmarkScreen of kind 0; canAddRecord checks the limit.
     */
    public static void addRecord(String title, String url) {
        (new BookmarkScreen((byte) 0, 1)).addBookmark(title, url);
    }

    /**
     * Builds a BookmarkScreen before reading peekBookmarks. With up to 49 stored bookmarks it
     * returns true; with 50 or more it returns false.
     */
    public static boolean canAddRecord() {
        new BookmarkScreen((byte) 0, 1);
        if (BookmarkScreen.peekBookmarks().size() >= 50) {
            return false;
        }
        return true;
    }

    /**
     * Opens the history clear view of SettingsScreen.
     */
    public static void clearCpEntries() {
        SettingsScreen.getInstance().showHistoryClear();
    }

    public final void openFavorites(int id) {
        showMenuTabs(id, 0);
    }

    // 书签和历史两个标签页
    private static void showMenuTabs(int id, int tabIndex) {
        // Bookmarks are added first and history second, so tabIndex 0 selects bookmarks and 1
        // selects history. Each pane is laid out or shown before the tab view is activated and
        // displayed.
        PagedTabView tabs = new PagedTabView();

        BookmarkScreen bookmarks = new BookmarkScreen((byte) 0, id);
        bookmarks.title = "\u0417\u0430\u043a\u043b\u0430\u0434\u043a\u0438";
        tabs.leftPane = bookmarks;
        tabs.addItem(bookmarks);
        bookmarks.layout();
        HistoryScreen history = new HistoryScreen(id);
        history.title = "\u0418\u0441\u0442\u043e\u0440\u0438\u044f";
        tabs.rightPane = history;
        tabs.addItem(history);
        history.show();
        tabs.setActive(true);
        tabs.selectTab(tabIndex);
        tabs.showPage();
    }

    /**
     * Shows a UrlInputForm for the given id.
     */
    public static void openSettings(int id) {
        (new UrlInputForm(id)).show();
    }

    /**
     * Both overloads show a BrowseDialog with the same fixed label; the second also passes a
     * caller title and false.
     */
    public static void openBrowser(ResultListener target) {
        (new BrowseDialog()).show(target, "\u6d4f\u89c8");
    }

    public static void openBrowser(ResultListener target, String title) {
        (new BrowseDialog()).showWithOptions(target, title, false, "\u6d4f\u89c8");
    }

    // 打开下载管理选项卡，并可添加任务
    public final void handleTask(DownloadTask task) {
        // Shows the download manager tab and adds task when it is non-null. The search runs from
        // the last tab down to index 1, so tab 0 is never taken, and the first DownloadScreen
        // found is reused and selected.
        int tabCount = tabs.getItemCount();

        // 查找下载管理选项卡
        int count = tabs.getItemCount();
        int index = -1;
        for (int i = count - 1; i > 0; i--) {
            if (this.tabs.getItem(i) instanceof DownloadScreen) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            BaseForm tab = tabs.getItem(index);
            if (null != task) {
                // A full list still accepts the task when DownloadScreen.canAddTask() allows it;
                // otherwise the list-full popup with ERROR_KEY is shown and the tab is not
                // selected.
                if (DownloadScreen.isListFull()) {
                    if (DownloadScreen.canAddTask()) {
                        taskManager.addTask(task);
                        return;
                    }
                    this.tabs.popup.show("\u0421\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u0434\u0430\u0447 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d. \u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e.",
                            2, ERROR_KEY, true);
                    return;
                }
                ((DownloadScreen) tab).addTask(task);
            }
            this.tabs.selectTab(index);
            return;
        }

        // With no manager tab open, the cached taskManager is reused or created with id tabCount +
        // 1, then appended at the end and selected. Example: with 3 tabs it goes to index 3.
        if (taskManager == null) {
            taskManager = new DownloadScreen(tabCount + 1,
                    "\u041c\u0435\u043d\u0435\u0434\u0436\u0435\u0440 \u0437\u0430\u0433\u0440\u0443\u0437\u043e\u043a",
                    this.tabs);
        }

        this.tabs.insertItem(taskManager, tabCount);
        this.tabs.selectTab(tabCount);
        if (null != task) {
            if (!DownloadScreen.isListFull()) {
                taskManager.addTask(task);
            } else {
                if (DownloadScreen.canAddTask()) {
                    taskManager.addTask(task);
                } else {
                    this.tabs.popup.show("\u0421\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u0434\u0430\u0447 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d. \u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e.",
                            2, ERROR_KEY, true);
                }
            }
        } else {
            // Without a task, the tab bar switches to display mode 3 unless it is in mode 1.
            if (1 != this.tabs.displayMode) {
                this.tabs.setDisplayMode(3);
            }
        }
    }

    // 用所选搜索站点打开地址，没有站点时用默认前缀
    public final void openDefaultUrl(String address) {
        // The address is appended to the selected search-site URL. TrafficHelper.getLabel(0) is
        // used instead when there is no list, the index is out of range or the entry is empty. The
        // result opens in a new tab.
        String result = null;
        String[] sites = TrafficHelper.getEntries(0);
        String siteUrl;
        if (sites != null) {
            int length = sites.length;
            if (this.selectedSite < 0) {
                this.restoreSelectedSite();
            }
            if (this.selectedSite < length && (siteUrl = sites[this.selectedSite]) != null && siteUrl.length() > 0) {
                result = siteUrl;
            }
        }
        if (result == null) {
            result = new StringBuffer().append(TrafficHelper.getLabel(0)).append(address).toString();
        } else {
            result = new StringBuffer().append(result).append(address).toString();
        }
        this.loadUrl(1, null, result);
    }

    /**
     * Only target is used: it always opens in a new tab with target and mode -1.
     */
    public final void loadUrl(int id, String cs, String target) {
        this.openPageInTab(-1, -1, target, null);
    }

    public final void openUrlOrSearch(String target) {
        // With a target, it is stored in pendingPageUrl and the session-id URL is opened instead.
        // With no target, the current page's type picks the account URL (type 2) or the session-id
        // URL, and no current page leaves url null.
        String url = null;
        if (target != null) {
            this.pendingPageUrl = target;
            url = TrafficHelper.getSessionId();
        } else {
            this.currentPage = ((ScreenController) this.tabs.getSelectedItem()).pageView.getCurrentScreen();
            if (this.currentPage != null) {
                if (this.currentPage.type == 2) {
                    url = TrafficHelper.getAccount();
                } else {
                    url = TrafficHelper.getSessionId();
                }
            }
        }
        this.openPageInTab(-1, -1, url, null);
    }

    /**
     * Lays out a BookmarkScreen of kind 1, the same kind that addFavorite stores accounts in.
     */
    public static void showFavoritesList() {
        (new BookmarkScreen((byte) 1, 1)).layout();
    }

    public static void addFavorite(String title, String login, String password) {
        (new BookmarkScreen((byte) 1, 1)).addAccount(title, login, password);
    }

    /**
     * Returns the selected page view's matches(title, host) result, or false when the selected tab
     * is not a page.
     */
    public final boolean saveBookmark(String title, String host) {
        BaseForm tab;
        if ((tab = this.tabs.getSelectedItem()) instanceof ScreenController) {
            ViewController page = ((ScreenController) tab).pageView;
            return page.matches(title, host);
        } else {
            return false;
        }
    }

    /**
     * Entry point from the MIDlet. Only the first call shows splash kind 0, makes the canvas
     * current, starts it and runs initialization on an ActionThread with code 1; later calls only
     * store the MIDlet.
     */
    public final void start3(MIDlet midlet) {
        this.midlet = midlet;
        if (this.startupPending) {
            this.startupPending = false;
            MainCanvas canvas = MainCanvas.getInstance().setMIDlet(this.midlet);
            canvas.showScreen(new SplashScreen(0), false);
            Display.getDisplay(this.midlet).setCurrent(canvas);
            canvas.start4();
            // 在后台线程中初始化
            new ActionThread(this, 1).start();
        }
    }

    /**
     * Stops key repeat on the canvas.
     */
    public final void refreshScreen() {
        this.display.stopRepeat();
    }

    //**** 系统功能

    public final void shutdown() {
        // Shuts down in order: the engine, file cleanup with errors ignored, connections, the tab
        // backup while ready, the display, a last engine update and cookies, then the record
        // cache, with its third store closed last.
        Engine.stop();

        try {
            Folder.getInstance().cleanup();
        } catch (Exception e) {
        }

        ConnectionFactory.getInstance().stop();

        if (this.ready) {
            this.savePageStack();
        }

        this.display.stop();
        Engine.update();
        CookieManager.getInstance().shutdown();
        RecordStoreCache2.getInstance().reset();
        RecordStoreCache2.getDb3().close();
    }

    /**
     * A null text or number, a number longer than 20 characters or one that fails isDigits starts
     * no thread and shows nothing.
     */
    public final void startSmsSending() {
        if (this.smsText != null && this.smsNumber != null
                && this.smsNumber.length() <= 20 && GeneralUtils.isDigits(this.smsNumber)) {
            ActionThread thread = new ActionThread(this, 3);
            thread.start();
        }
    }

    /**
     * Opens TrafficHelper.getDeviceId() as a URL in a new tab.
     */
    public final void openHelp() {
        this.loadUrl(1, null, TrafficHelper.getDeviceId());
    }

    public final void openCurrentPageShare() {
        // Opens the share address from TrafficHelper.getLocale(). When the page URL is not "1",
        // title and addr parameters are appended: the page path and its label after
        // removeSessionId and stripProtocolPrefix, both URL-encoded, with null values sent as
        // empty.
        String url = "";
        BaseForm form = this.tabs.getSelectedItem();
        ViewController pageView = ((ScreenController) form).pageView;
        String host = TrafficHelper.getLocale();
        if (pageView != null && !pageView.getUrl().equals("1")) {
            url = pageView.getPath();
            String gateway = pageView.getLabel();

            if (gateway != null && gateway.length() > 0) {
                gateway = GeneralUtils.removeSessionId(gateway);
                gateway = GeneralUtils.stripProtocolPrefix(gateway);
            }

            if (gateway == null) {
                gateway = "";
            }

            if (url == null) {
                url = "";
            }

            host = new StringBuffer().append(host).append("?title=").append(UrlUtils.encodeUrl(url, true))
                    .append("&addr=").append(UrlUtils.encodeUrl(gateway, true)).toString();
        }
        this.loadUrl(1, null, host);
    }

    /**
     * Numeric TextBox prefilled with "30" that takes up to 6 digits; okIntervalCommand enforces
     * the minimum of 20.
     */
    public final void showIntervalInput() {
        TextBox box = new TextBox("\u0418\u043d\u0442\u0435\u0440\u0432\u0430\u043b \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f (\u0441\u0435\u043a)",
                "30", 6, TextField.NUMERIC);
        box.addCommand(this.okIntervalCommand);
        box.addCommand(this.cancelIntervalCommand);
        box.setCommandListener(this);
        this.display.showDisplayableStacked(box, false);
    }

    /**
     * Opens the SpeedDialScreen editor for option.
     */
    public static void openNovel(int option) {
        SpeedDialScreen speedDial = new SpeedDialScreen();
        speedDial.showEditor(option);
    }

    // 添加到书架，相同地址或相同bookid的记录不重复
    public final void addHistory(String title, String url) {
        // Reloads the stored list first so that the checks see saved entries, then returns for a
        // null or empty url.
        this.getBookshelf();
        if (url == null || url.length() == 0) {
            return;
        }
        if (title == null) {
            title = "";
        }
        String[] newRec = new String[2];
        newRec[0] = title.trim();
        newRec[1] = url.trim();
        String[] oldRec;
        String oldBookId, newBookId;
        // An exact URL match, after trimming, keeps the old entry unchanged. Two URLs with the
        // same non-empty book id, such as "a?bookid=7&p=1" and "b?bookid=7&p=2", replace the old
        // entry in place, and the list is saved.
        for (int i = 0; i < this.bookshelf.size(); i++) {
            oldRec = (String[]) this.bookshelf.elementAt(i);
            if (newRec[1].equals(oldRec[1])) {
                return;
            }
            oldBookId = BrowserController.extractBookId(oldRec[1]);
            newBookId = BrowserController.extractBookId(newRec[1]);
            if (!oldBookId.equals("") && !newBookId.equals("")) {
                if (oldBookId.equals(newBookId)) {
                    // 用新纪录替换
                    this.bookshelf.setElementAt(newRec, i);
                    this.saveBookshelf();
                    return;
                }
            }
        }
        // At 20 entries the oldest, at index 0, is dropped before the append, so the size stays
        // 20; below that the list grows by one. Every change is saved right away.
        if (this.bookshelf.size() >= 20) {
            // 删除最旧的记录
            this.bookshelf.removeElementAt(0);
            this.bookshelf.addElement(newRec);
            this.saveBookshelf();
            return;
        }
        this.bookshelf.addElement(newRec);
        this.saveBookshelf();
    }

    private static String extractBookId(String address) {
        // Returns the text between "bookid=" and the next "&"; for example "x?bookid=42&p=1" gives
        // "42". Without "bookid=" or a following "&", substring throws and the empty string is
        // returned.
        String bookId = "";
        try {
            String searchTerm = "bookid=";
            int idx = address.indexOf(searchTerm);
            address = address.substring(idx);
            idx = address.indexOf("&");
            bookId = address.substring(searchTerm.length(), idx);
        } catch (Exception e) {
        }
        return bookId;
    }

    private void saveBookshelf() {
        // Writes the {title, url} pairs as record type 100, the type that getBookshelf reads.
        RecordStoreCache2.getInstance().saveStrings(this.bookshelf, (byte) 100);
    }

    public final Vector getBookshelf() {
        // Clears and reloads from storage on every call, so unsaved changes to the vector are
        // lost; callers get the same vector object each time.
        if (this.bookshelf == null) {
            this.bookshelf = new Vector();
        }
        this.bookshelf.removeAllElements();
        RecordStoreCache2.getInstance().loadStrings(this.bookshelf, (byte) 100);
        return this.bookshelf;
    }

    public final void setDownloads(Vector list) {
        // The previous vector is emptied before it is replaced, so anyone still holding it sees it
        // empty.
        this.downloads.removeAllElements();
        this.downloads = list;
    }

    public final Vector getDownloads() {
        // Loaded from key 524313 only when empty, so an empty store triggers another load on each
        // call.
        if (this.downloads.size() == 0) {
            TrafficHelper.storeItems(this.downloads, 524313);
        }
        return this.downloads;
    }

    // 地址同时包含关键字和bookid时为书籍页面
    public final boolean isBookPage(String url) {
        boolean isDownload = false;
        boolean isBookPage = false;
        if (this.downloads.size() == 0) {
            TrafficHelper.storeItems(this.downloads, 524313);
        }
        String keyword;
        for (int i = 0; i < this.downloads.size(); i++) {
            keyword = (String) this.downloads.elementAt(i);
            if (!keyword.trim().equals("") && url.indexOf(keyword) != -1) {
                isDownload = true;
                break;
            }
        }
        if (url.indexOf("bookid=") != -1) {
            isBookPage = true;
        }
        if (isDownload && isBookPage) {
            return true;
        }
        return false;
    }

    public final void openDefaultHome() {
        // Opens TrafficHelper.getToken() in a new tab.
        this.loadUrl(1, null, TrafficHelper.getToken());
    }

    public static void setCache(Vector list) {
        // Empties the old list before adopting the new one.
        BrowserController.blockedList.removeAllElements();
        BrowserController.blockedList = list;
    }

    public static Vector getCache() {
        return BrowserController.blockedList;
    }

    public static void markHost(String address) {
        // A null address is ignored; the table records presence only, with Boolean.TRUE.
        if (allowedHosts == null) {
            allowedHosts = new Hashtable(1);
        }
        if (address != null) {
            allowedHosts.put(address, Boolean.TRUE);
        }
    }

    public static boolean isAllowed(String link) {
        // Checks in order: an exact markHost entry, membership in blockedList through
        // TrafficHelper.containsItem, then TrafficHelper.isValid. The first check that succeeds
        // decides, and a null link returns false.
        boolean result = false;
        if (link == null) {
            return false;
        }
        if (allowedHosts != null) {
            result = Boolean.TRUE.equals(allowedHosts.get(link));
        }
        if (!result && blockedList != null) {
            result = TrafficHelper.containsItem(link, blockedList);
        }
        if (!result && TrafficHelper.isValid(link)) {
            result = true;
        }
        return result;
    }

    public final void putCallback(String name, JceStruct resp) {
        if (this.callbacks == null) {
            this.callbacks = new Hashtable(1);
        }
        // 限制缓存数量
        if (this.callbacks.size() > 20) {
            // Above 20 entries, one key, whichever the Hashtable enumerates first, is removed
            // before the insert. At 21 entries one goes and the new one brings the count back to
            // 21, so the cache never grows past 21. Removal happens even when name is null, which
            // inserts nothing.
            this.callbacks.remove(this.callbacks.keys().nextElement());
        }
        if (name != null) {
            this.callbacks.put(name, resp);
        }
    }

    public final void refreshIfCurrent(String name) {
        // When name equals the selected page's URL, that tab's closeTab(false, false) is called;
        // the selected tab must be a ScreenController.
        if (name.equals(((ScreenController) this.tabs.getSelectedItem()).pageView.getUrl())) {
            ((ScreenController) this.tabs.getSelectedItem()).closeTab(false, false);
        }
    }

    public final void handleBlocked(String link, String referrer) {
        // Runs only when Settings.hapticOn is set, the selected tab is visible and debugMode is
        // off.
        if (!Settings.getInstance().hapticOn)
            return;

        if (!((ScreenController) this.tabs.getSelectedItem()).visible)
            return;

        if (Settings.getInstance().debugMode)
            return;

        // Works on the link's domain suffix. An allowed host closes the selected tab when referrer
        // is its URL; a cached result for the host is applied with referrer and link; otherwise a
        // new request is sent.
        String host = UrlUtils.getDomainSuffix(link);
        if (BrowserController.isAllowed(host)) {
            ViewController page;
            if ((page = ((ScreenController) this.tabs.getSelectedItem()).pageView) != null && referrer.equals(page.getUrl())) {
                ((ScreenController) BrowserController.instance.tabs.getSelectedItem()).closeTab(false, false);
            }
            return;
        }
        if (host != null && null != BrowserController.instance.callbacks.get(host)) {
            // 使用缓存的结果
            BrowserController.instance.applyCallback((JceStruct) BrowserController.instance.callbacks.get(host), referrer, link);
            return;
        }
        // The request is gzip-enabled and carries referrer as its content type, two extra headers
        // and a fresh NamedItem id as redirect value; it is sent only when network is set.
        HttpRequest request = new HttpRequest(link);
        request.setGzip(true);
        request.setContentType(referrer);
        request.putHeader("BrokerRequestType", "Security");
        request.putHeader("cType", String.valueOf(0));
        request.setRedirectUrl(NamedItem.nextId());
        if (this.network != null) {
            this.network.fetch(request);
        }
    }

    public final void applyCallback(JceStruct callback, String host, String url) {
        // Attaches the result only when host equals the selected page's URL. handleBlocked passes
        // referrer here, so a tab that has moved to another page is left alone.
        ViewController page = ((ScreenController) this.tabs.getSelectedItem()).pageView;
        if (host.equals(page.getUrl())) {
            page.attach(callback, url);
        }
    }

    private static void saveSelectedSite(int selectedSite) {
        String[] list = TrafficHelper.getEntries(0);
        String host;
        // Stores the host of the chosen entry as chars under key 65544; an index past the list or
        // an entry with no host writes nothing.
        if (list != null && selectedSite < list.length &&
                (host = UrlUtils.getHost(list[selectedSite])) != null &&
                host.length() > 0) {
            RecordStoreCache2.getDb3().putChars(65544, host.toCharArray());
        }
    }

    private void restoreSelectedSite() {
        // Starts from 0, then picks the first entry whose host equals the stored one. Because a
        // host is stored instead of an index, the site is still found after the list is reordered.
        char[] siteChars = RecordStoreCache2.getDb3().getChars(65544);
        this.selectedSite = 0;
        String[] list;
        if (siteChars != null && (list = TrafficHelper.getEntries(0)) != null) {
            int length = list.length;
            String storedHost = new String(siteChars);
            for (int i = 0; i < length; i++) {
                if (storedHost.equals(UrlUtils.getHost(list[i]))) {
                    this.selectedSite = i;
                    return;
                }
            }
        }
    }

    public static void openPageSilently(String number, String content, boolean addHost) {
        // Opens the SMS form on the singleton with content, a null number and no server-address
        // suffix.
        instance.buildSmsForm(null, content, false);
    }

    static void sendTextMessage(BrowserController controller) {
        MessageConnection conn = null;
        try {
            String addr = new StringBuffer().append("sms://").append(controller.smsNumber).toString();

            conn = (MessageConnection) Connector.open(addr);

            TextMessage textMsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            textMsg.setPayloadText(controller.smsText);

            if (addr != null) {
                textMsg.setAddress(addr);
            }

            conn.send(textMsg);
            controller.onSmsResult(true, controller.smsResultId);
        } catch (Exception e) {
            controller.onSmsResult(false, controller.smsResultId);
        } finally {
            // The connection is closed in every case, and errors from closing are ignored.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }

    static {
        // Draws one id and discards it, so CONNECT_KEY is not the id right after DIALOG_NOTICE;
        // all field-initialized ids are drawn before this block runs.
        ScrollTextPanel.nextId();
        CONNECT_KEY = ScrollTextPanel.nextId();
        CLEAR_KEY = ScrollTextPanel.nextId();
        SMS_KEY = ScrollTextPanel.nextId();
        DIALOG_SAVE_ACCOUNT = SMS_KEY;
        CALL_KEY = ScrollTextPanel.nextId();
        PROXY_KEY = ScrollTextPanel.nextId();
        ABOUT_KEY = ScrollTextPanel.nextId();
        firstRun = true;
        REFRESH_KEY = ScrollTextPanel.nextId();
        BACK_KEY = ScrollTextPanel.nextId();
        STOP_KEY = ScrollTextPanel.nextId();

        // 初始化单例实例
        instance = new BrowserController();

        // Created here so that setCache and isAllowed find a list on first use.
        blockedList = new Vector();
    }
}
