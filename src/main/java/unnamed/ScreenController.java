/*
 * Hosts one browser page: it owns a ViewController page view, an optional ConfirmDialog banner
 * drawn above the page, a ProgressBar and the currently focused input Component. Key and pointer
 * events go first to a type-1 banner, then to the page view or the input component, with y shifted
 * below the screen top and the banner. Numeric action codes arrive in onValueChanged and go to the
 * page view, the shared navigator, the clipboard or the input component. onItems turns loader
 * notifications carrying kilobyte counts into progress text and percentages. The page view and
 * progress bar are created only in setParent, so the methods that use them depend on it having run
 * first.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class ScreenController extends BaseForm implements ResultListener, ViewListener, CommandListener {
    /**
     * Shared navigator singleton; most callbacks below only forward their arguments to it.
     */
    private BrowserController navigator = BrowserController.getNavigator();
    public ViewController pageView;
    /**
     * Set by onState and cleared by onRefresh; its priority decides how handleKey routes key
     * events.
     */
    public Component inputState;
    /**
     * Static, so every instance shares these three commands; commandAction tells them apart with
     * equals. Types 2, 4 and 1 are the MIDP BACK, OK and SCREEN command types.
     */
    private static Command cmdBack = new Command("\u041d\u0430\u0437\u0430\u0434", 2, 2);
    private static Command cmdOk = new Command("\u041e\u043a", 4, 1);
    private static Command cmdPaste = new Command("\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c", 1, 3);
    public ProgressBar progress = null;
    private ConfirmDialog banner;
    /**
     * Set while the banner holds focus; syncBounds reads it to decide between keeping the scene
     * disabled and calling hideBanner.
     */
    protected boolean bannerPending;
    public boolean visible = true;

    /**
     * Ignores i and mode and always passes -1 to the base form.
     */
    public ScreenController(int i, String title, byte mode) {
        super(-1, title);
    }

    public ScreenController(int i, String title) {
        super(i, title);
    }

    public boolean handleKey(Event event) {
        boolean handled = false;
        // Only a type-1 banner sees events before the page; a type-2 banner is drawn but never
        // gets input here.
        if (banner != null && banner.type == 1) {
            // For event type 260, a hit inside the banner marks it pending; a hit elsewhere clears
            // the flag and re-enables the scene.
            if (event.getType() == 260) {
                if (banner.bounds.contains(event.wParam, event.lParam)) {
                    bannerPending = true;
                } else {
                    bannerPending = false;
                    Theme scene = Engine.getScene();
                    scene.setEnabled(true);
                }
            }
            // Assignment inside the condition: handled records whether the banner took the event,
            // and the method stops there if it did.
            if (handled = banner.handleKey(event)) {
                return true;
            }
        }
        // Turns the event y into page-local coordinates: with lParam 120, bounds.y 20 and a
        // 30-pixel banner, y becomes 70.
        int y = event.lParam - bounds.y;
        if (banner != null) y -= banner.bounds.height;
        switch (event.getType()) {
            case 262:
                handled = pageView.contains(event.wParam, y);
                break;

            case 261:
                // With a priority-8 input component, event 261 first runs action 176, which shows
                // the component, before the page sees the event.
                if (inputState != null && inputState.priority == 8)
                    onValueChanged(176, -1);
                handled = pageView.isInside(event.wParam, y);
                break;

            case 260:
                handled = pageView.checkRange(event.wParam, y);
                break;

            case 257:
                if (inputState == null) {
                    // With the setting off, key code 53 is rewritten to lParam 8, so it takes the
                    // same path as lParam 8.
                    if (!Settings.getInstance().getEnabled() && 53 == event.wParam)
                        event.lParam = 8;
                    if (event.lParam == 8)
                        handled = pageView.isLoaded();
                    else
                    if (display.isHelpKey(event.wParam)) {
                        ((ScreenStack) parent).onValueChanged(190, -1);
                        handled = true;
                    } else
                    if (display.isMenuKey(event.wParam)) {
                        if (pageView.isAllowed())
                            pageView.goBack();
                        handled = true;
                    } else
                        handled = false;
                    break;
                }
                // Once an input component is set, every key event counts as handled, even when its
                // priority matches no case.
                switch (inputState.priority) {
                    case 9:
                    case 8:
                    case 7:
                    case 2:
                        // For priorities 9, 8, 7 and 2, lParam 8 updates the component; any other
                        // key is passed to contains with the raw coordinates.
                        if (event.lParam == 8)
                            inputState.update();
                        else
                            inputState.contains(event.wParam, event.lParam);
                        break;

                    case 1:
                        if (event.lParam == 8)
                            inputState.show();
                        else
                            inputState.contains(event.wParam, event.lParam);
                        break;

                    // Priority 5 adds one more case: the help key releases the component.
                    case 5:
                        if (event.lParam == 8) {
                            inputState.show();
                        } else
                        if (display.isHelpKey(event.wParam))
                            inputState.release();
                        else
                            inputState.contains(event.wParam, event.lParam);
                        break;

                    default:
                        break;
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled;
    }

    public void paint(Graphics graphics) {
        int bannerHeight = 0;
        if (banner != null) {
            bannerHeight += banner.bounds.height;
            banner.paint(graphics);
        }
        // The page is drawn shifted down by the banner height, and the translate is undone so
        // later drawing on the same Graphics keeps its origin.
        graphics.translate(0, bannerHeight);
        pageView.render(graphics);
        graphics.translate(0, -bannerHeight);
    }

    public void onActivate() {
        pageView.hideMenu();
    }

    public void syncBounds() {
        pageView.showMenu();
        // Only acts when the parent is not in display mode 3. A pending banner keeps the scene
        // disabled; otherwise hideBanner re-enables it.
        if (((ScreenStack) parent).displayMode != 3)
            if (banner != null && bannerPending) {
                Theme scene = Engine.getScene();
                scene.setEnabled(false);
            } else {
                hideBanner();
            }
    }

    public void onHide3() {
        Engine.removeObject(pageView);
    }

    public void onValueChanged(int i, int j) {
        // A type-1 banner may consume the action code before any page action runs.
        if (banner != null && banner.type == 1 && banner.handleKeyCode(i)) return;
        // Read before the switch because cases 72, 32, 73, 50, 116 and 139 read fields of this
        // element.
        PageElement viewElement = pageView.getCurrentScreen();
        switch (i) {
            case 2:
                if (((ScreenStack) parent).getSelectedIndex() == 0)
                    navigator.loadHomePage();
                else
                    pageView.start();
                // j of -101 or -102 also notifies the menu controller; onFinish passes -1, so that
                // route never does.
                if ((j == -101 || j == -102))
                    MenuController.updateScreenState(true);
                break;

            case 10:
                pageView.isKeyHandled(j);
                if (j == -101 || j == -102)
                    MenuController.dispatchCommand(5);
                break;

            // Cases 19, 21 and 24 call applyOrientation on the parent while it is active, and run
            // the page action only when it is not.
            case 19:
                if (((ScreenStack) parent).active)
                    ((ScreenStack) parent).applyOrientation();
                else
                    pageView.resetState();
                if ((j == -101 || j == -102))
                    MenuController.dispatchCommand(2);
                break;

            case 20:
                if (!((ScreenStack) parent).active) {
                    pageView.clear();
                    if ((j == -101 || j == -102))
                        MenuController.dispatchCommand(1);
                }
                break;

            case 21:
                if (((ScreenStack) parent).active)
                    ((ScreenStack) parent).applyOrientation();
                else
                    pageView.previous();
                // Here the menu command also needs the settings flag, unlike cases 2, 10 and 19.
                if ((j == -101 || j == -102) && Settings.getInstance().getEnabled())
                    MenuController.dispatchCommand(4);
                break;

            case 22:
                if (!((ScreenStack) parent).active) {
                    pageView.next();
                    if ((j == -101 || j == -102) && Settings.getInstance().getEnabled())
                        MenuController.dispatchCommand(3);
                }
                break;

            case 23:
                if (!((ScreenStack) parent).active)
                    pageView.refresh();
                break;

            case 24:
                if (((ScreenStack) parent).active)
                    ((ScreenStack) parent).applyOrientation();
                else
                    pageView.select();
                break;

            case 25:
                pageView.cancel();
                break;

            case 26:
                pageView.confirm();
                break;

            case 114:
                pageView.pause();
                break;

            case 152:
                pageView.dispose();
                break;

            case 30:
                String pageText = pageView.getText();
                ClipboardManager.getInstance(1).addItem(pageText);
                break;

            case 31:
                String target = pageView.getItems().target;
                ClipboardManager.getInstance(1).addItem(target);
                break;

            case 33:
                String fieldText = pageView.getTitle();
                // Clipboard history is offered only when the page has a title, with this screen as
                // the paste target.
                if (fieldText != null) {
                    ClipboardManager.getInstance(1).showHistory(this);
                }
                break;

            case 72:
                String elementText = viewElement.text;
                ClipboardManager.getInstance(1).addItem(elementText);
                break;

            case 32:
                String elementUrl = viewElement.url;
                ClipboardManager.getInstance(1).addItem(elementUrl);
                break;

            case 73:
                String imageUrl = viewElement.imageUrl;
                ClipboardManager.getInstance(1).addItem(imageUrl);
                break;

            case 50:
                // Opens the element's link in a tab only when it has a URL, passing the page tag
                // along.
                if (viewElement.url != null) {
                    pageView.resume();
                    navigator.openPageInTab(-1, -1, viewElement.url, pageView.getTag());
                }
                break;

            case 96:
                // Stops loading, clears the progress bar, resumes the display and repaints.
                pageView.stop();
                progress.reset();
                display.resume();
                onStart();
                break;

            case 97:
                pageView.goBack();
                break;

            case 116:
                String reloadImageUrl = viewElement.imageUrl;
                pageView.setTitle(reloadImageUrl);
                break;

            case 139:
                ((MarkupPage) parent).showMessage(viewElement.imageUrl, viewElement.imageLength);
                break;

            case 172:
                if (inputState != null)
                    inputState.show();
                break;

            case 173:
                if (inputState != null)
                    inputState.hide();
                break;

            case 179:
                if (inputState != null)
                    inputState.hide();
                break;

            case 176:
                if (inputState != null)
                    inputState.show();
                break;

            case 177:
                if (inputState != null)
                    inputState.hide();
                break;

            case 92:
                if (inputState != null)
                    inputState.show();
                break;

            case 93:
                if (inputState != null)
                    inputState.release();
                break;

            case 94:
                if (inputState != null)
                    inputState.show();
                break;

            case 95:
                if (inputState != null)
                    inputState.hide();
                break;

            case 174:
                navigator.openUrlOrSearch(null);
                break;

            case 180:
                ((ScreenStack) parent).applyOrientation();
                pageView.reload();
                break;

            case 183:
                String selectedText = pageView.getDescription();
                ClipboardManager.getInstance(1).addItem(selectedText);
                if (inputState != null)
                    inputState.show();
                break;

            case 184:
                String selectedAddress = pageView.getDescription();
                BrowserController.getNavigator().openDefaultUrl(selectedAddress);
                if (inputState != null)
                    inputState.show();
                break;

            case 195:
                String selectedContent = pageView.getDescription();
                boolean addHost = false;
                BrowserController.openPageSilently(null, selectedContent, addHost);
                if (inputState != null)
                    inputState.show();
                break;

            case 185:
                break;

            // Unknown codes return; case 185 breaks to the same effect.
            default:
                return;
        }
    }

    public void onItems(int i, Vector vector) {
        switch (i) {
            case 701:
                if (progress != null && vector != null) {
                    // Element 0 holds the kilobytes received so far; element 1, when present,
                    // holds the total.
                    String text = "\u0412\u044b\u0433\u0440\u0443\u0437\u0438\u0442\u044c: " + vector.elementAt(0) + "K";
                    if (vector.size() > 1) {
                        String total;
                        // A total of "0" is skipped, so the percentage below never divides by
                        // zero.
                        if ((total = (String) vector.elementAt(1)) != null && !total.equals("0")) {
                            text = text + "/" + vector.elementAt(1) + "K";
                            progress.animated = false;
                            // Integer percentage: "150" of "600" gives 15000 / 600 = 25.
                            progress.setProgress((Integer.parseInt((String) vector.elementAt(0)) * 100) / Integer.parseInt((String) vector.elementAt(1)));
                        }
                    }
                    progress.setText(text, BrowserController.SEARCH_KEY);
                }
                break;

            // Connection start for codes 510 and 710: activates and zeroes the bar, sets the
            // status text and pauses the display.
            case 510:
            case 710:
                progress.active = true;
                progress.setProgress(0);
                progress.clearText(BrowserController.SEARCH_KEY);
                progress.setText("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435...");
                display.pause();
                break;

            case 511:
            case 512:
            case 514:
            case 711:
            case 712:
                String status = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0434\u0430\u043d\u043d\u044b\u0445...";
                if (vector != null) {
                    int j;
                    // A non-numeric count makes Integer.valueOf throw NumberFormatException; only
                    // a positive count is added to the text.
                    if ((j = Integer.valueOf((String) vector.elementAt(0))) > 0)
                        status = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0434\u0430\u043d\u043d\u044b\u0445..." + vector.elementAt(0) + "K";
                }
                progress.setText(status, BrowserController.SEARCH_KEY);
                progress.setProgress(0);
                break;

            default:
                break;

            // These cases follow default, but switch order does not matter. They end loading:
            // clear an active bar, resume the display and set the navigator loading flag.
            case 713:
            case 518:
                if (progress.isActive()) {
                    progress.reset();
                    display.resume();
                }
                navigator.loading = true;
                // The tip pops up once per run, because firstRun is cleared, and only while the
                // stored value under key 524303 is zero.
                if (BrowserController.firstRun && RecordStoreCache2.getDb3().getInt(524303) == 0) {
                    BrowserController.firstRun = false;
                    ((ScreenStack) parent).popup.show("\u0421\u043e\u0432\u0435\u0442\u044b: \u0415\u0441\u043b\u0438 \u0443 \u0432\u0430\u0441 \u0447\u0430\u0441\u0442\u044b\u0435 \u043f\u0440\u043e\u0431\u043b\u0435\u043c\u044b \u0441 \u0441\u0435\u0442\u044c\u044e , \u0437\u0430\u0439\u0434\u0438\u0442\u0435 \u0432 \u041f\u043e\u043c\u043e\u0449\u044c-> \u0418\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u0438. ", 1, BrowserController.SESSION_KEY, true);
                }
                onStart();
                break;

            case 515:
            case 516:
            case 517:
                String imageStatus = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0438\u0437\u043e\u0431\u0440\u0430\u0436...";
                if (vector != null) {
                    int j;
                    if ((j = Integer.valueOf((String) vector.elementAt(0))) > 0)
                        imageStatus = "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0438\u0437\u043e\u0431\u0440\u0430\u0436..." + vector.elementAt(0) + "K";
                }
                progress.setText(imageStatus, BrowserController.SEARCH_KEY);
                progress.setProgress(0);
                break;
        }
    }

    public final boolean onPrompt(String url, int i, String caller) {
        int mode = 0;
        // Source 1 opens in mode 8, any other in mode 0; the method always returns true.
        if (1 == i) mode = 8;
        navigator.openPageInTab(2, mode, url, caller);
        return true;
    }

    public final void onLink(String title, String value, boolean password, String format, int max) {
        // Default capacity is 256 characters, replaced by max when max is positive.
        int j = 256;
        if (max > 0) j = max;
        int k = 0;
        // A format containing 'n' selects MIDP constraint 2 (NUMERIC); password ORs in 0x10000
        // (PASSWORD).
        if (format != null && format.toLowerCase().indexOf('n') != -1)
            k = 2;
        if (password)
            k = 0x10000 | k;
        if (title == null) title = "";
        if (value == null) value = "";
        // The initial value is cut to capacity because a TextBox rejects text longer than its
        // maximum size.
        if (value.length() > j)
            value = value.substring(0, j);
        Displayable textbox = new TextBox(title, value, j, k);
        textbox.addCommand(cmdOk);
        textbox.addCommand(cmdBack);
        // Paste is offered only when the clipboard already holds items.
        if (ClipboardManager.getInstance(1).hasItems())
            textbox.addCommand(cmdPaste);
        textbox.setCommandListener(this);
        display.showDisplayableStacked(textbox, true);
    }

    public final void onAttribute(String title, String text) {
        // Free-text box with capacity 5120 and no constraints; the same command listener handles
        // its result.
        Displayable tbox = new TextBox(title, text, 5120, 0);
        tbox.addCommand(cmdOk);
        tbox.addCommand(cmdBack);
        if (ClipboardManager.getInstance(1).hasItems())
            tbox.addCommand(cmdPaste);
        tbox.setCommandListener(this);
        display.showDisplayableStacked(tbox, true);
    }

    public final void onTitle(String number) {
        navigator.showCallConfirm(number);
    }

    public final void confirm(String number, String text) {
        navigator.showSmsForm(number, text);
    }

    public final void onFinish() {
        onValueChanged(2, -1);
    }

    public final void onLoadComplete() {
        if (progress.isActive()) {
            progress.reset();
            display.resume();
        }
        onStart();
    }

    public final void paintContent(Graphics graphics) {
    }

    protected final void updateLayout() {
    }

    protected final void prepareMenu() {
    }

    public final void onIdle() {
    }

    public final void onShow() {
        Theme scene = Engine.getScene();
        scene.setEnabled(false);
        // With a type-1 banner, focus goes to the banner with selection 1; otherwise the parent
        // switches to display mode 3.
        if (banner != null && banner.type == 1) {
            bannerPending = true;
            banner.selection = 1;
            onStart();
        } else {
            ((ScreenStack) parent).setDisplayMode(3);
        }
    }

    public final void onUrl(String message) {
        navigator.loadUrlAt(message, 1, BrowserController.SESSION_KEY);
    }

    public final void onState(Component component) {
        inputState = component;
        // A priority-6 component makes the navigator open the browser with this screen.
        if (inputState.priority == 6)
            BrowserController.openBrowser(this);
    }

    public final void onClear() {
        navigator.showSearch(2);
    }

    public final void onBack() {
        navigator.openBookmarkList(2);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Back and Ok both restore the previous screen; Ok first hands the typed text to the page
        // view.
        if (command.equals(cmdBack))
            display.restoreScreen();
        else
        if (command.equals(cmdOk)) {
            pageView.setInputText(((TextBox) displayable).getString());
            display.restoreScreen();
        } else
        if (command.equals(cmdPaste)) {
            // Paste keeps the text box open and shows clipboard history aimed at it.
            ClipboardManager.getInstance(1).showHistory((TextBox) displayable);
        }
    }

    public void setBounds(int i, int j, int k, int l) {
        super.setBounds(i, j, k, l);
        // The page view gets the new width and height plus the banner height as its top offset, 0
        // without a banner.
        pageView.onPointer(k, l, banner == null ? 0 : banner.bounds.height);
    }

    public void setParent(BaseForm viewElement) {
        super.setParent(viewElement);
        // Bounds are copied from the parent's bounds2 rectangle, and the page view is created at
        // that size.
        bounds = new Rect2(((ScreenStack) viewElement).bounds2);
        pageView = Engine.addObject(this, bounds.width, bounds.height, banner == null ? 0 : banner.bounds.height);
        // The progress bar is 3 pixels plus the parent's clear width narrower than the display.
        progress = new ProgressBar(display.getWidth() - 3 - MarkupPage.CLEAR_WIDTH);
    }

    public final void onCancel() {
        BrowserController.openSettings(2);
    }

    public final void onClose() {
        navigator.openFavorites(2);
    }

    public final void onScroll() {
        navigator.showSplash();
    }

    public final void onRefresh() {
        inputState = null;
    }

    public final void onTitle2(String scheme, String param) {
        int mode = 0;
        // Scheme names match case-insensitively: one gives mode 4, the other mode 3, and any other
        // scheme mode 0.
        if ("mttfavorite".equalsIgnoreCase(scheme))
            mode = 4;
        else
        if ("mtthistory".equalsIgnoreCase(scheme))
            mode = 3;
        // The parameter is split in two: the URL in parts[0] and the caller in parts[1].
        String parts[] = GeneralUtils.splitTmpParam(param);
        navigator.openPageInTab(2, mode, parts[0], parts[1]);
    }

    public final void onFinished() {
        if (inputState != null)
            inputState.hide();
        onStart();
    }

    public final void onResult(String source, String text, int i) {
        if (inputState != null)
            inputState.setLabel(FileUtil.buildUrl(source, text));
    }

    public final void onSubmit(String url, String method, String fileName, Hashtable hashtable) {
        // Clears any active progress before queuing the download, like onLoadComplete does.
        if (progress.isActive()) {
            progress.reset();
            display.resume();
        }
        navigator.queueDownload(url, method, fileName, hashtable);
        onStart();
    }

    // The built-in home page is not recorded
    public final void onPageVisited(String title, String url) {
        // Pages without a title or URL are also skipped; the rest go to both history and the link
        // store.
        if (title != null && url != null && !url.equals("app://homepage.example/")) {
            HistoryScreen.addEntry(title, url);
            LinkStore.add(title, url);
        }
    }

    public final void onError(String url) {
    }

    public final byte[] getPageBytes() {
        if (pageView != null)
            return pageView.readData();
        return null;
    }

    public final void setPageBytes(byte data[], boolean flag) {
        if (pageView != null)
            pageView.writeData(data, flag);
    }

    public final boolean isBusy() {
        // Returns true only when the setting is on and at least one saved account exists, after
        // building the popup menu.
        if (!Settings.getInstance().showGrid) return false;
        BookmarkScreen.ensureAccountsLoaded();
        if (BookmarkScreen.accounts.size() == 0) return false;
        ((MarkupPage) parent).buildPopupMenu(false);
        return true;
    }

    public final boolean confirm2(String user, String password) {
        if (!Settings.getInstance().showGrid) return false;
        int i;
        // An account already saved for this user and password needs no prompt.
        if ((i = BookmarkScreen.indexOfAccount(user, password)) >= 0) return false;
        navigator.loadUrlAt("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0434\u043b\u044f \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u043e\u0433\u043e \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435 ", 4, BrowserController.SMS_KEY);
        return true;
    }

    public final int decodeFirst(byte data[]) {
        return BrowserController.decodeFirst(data);
    }

    public final boolean canGoBack() {
        return pageView.isAllowed();
    }

    public boolean isFocusable() {
        return pageView.isValid();
    }

    public void onPause2() {
        // A type-1 banner shown while the scene is disabled stays pending with selection 0; in
        // every other case the banner is hidden.
        if (banner != null && banner.type == 1 && !Engine.getScene().isEnabled()) {
            banner.selection = 0;
            bannerPending = true;
        } else {
            hideBanner();
        }
    }

    public final void hideBanner() {
        bannerPending = false;
        Theme scene = Engine.getScene();
        scene.setEnabled(true);
    }

    /**
     * Clears the pending flag and sets selection to -1, which no other method sets.
     */
    public final void onResume() {
        bannerPending = false;
        if (banner != null) banner.selection = -1;
    }

    public final void onEvent(int i, String text, String url) {
        // A positive code creates a banner: code 1 makes a type-2 banner and loads url when it is
        // non-empty; any other positive code, say 3, makes a type-1 banner that takes input first.
        if (i > 0) {
            int j = 1;
            if (i == 1) {
                j = 2;
                if (url.length() > 0) {
                    pageView.load(url, false);
                }
            }
            banner = new ConfirmDialog((byte) j, text, (ScreenStack) parent, this);
            // The page view is told the new banner height so content starts below it.
            pageView.onPointer(bounds.width, bounds.height, banner.bounds.height);
            onStart();
        } else {
            banner = null;
            pageView.onPointer(bounds.width, bounds.height, 0);
            onStart();
        }
    }

    public final void closeTab(boolean markHost, boolean showNotice) {
        // The host is marked even when there is no banner; everything after the early return needs
        // one.
        if (markHost) BrowserController.markHost(UrlUtils.getDomainSuffix(pageView.getLabel()));
        if (banner == null) return;
        banner = null;
        pageView.onPointer(bounds.width, bounds.height, 0);
        // The banner is already null here, so onPause2 always takes its hideBanner branch.
        onPause2();
        if (showNotice) {
            // The optional notice stays up for 3000 ms.
            display.showMessageFor("\u0411\u0440\u0430\u0443\u0437\u0435\u0440 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435 \u0431\u0443\u0434\u0435\u0442 \u0434\u0430\u0432\u0430\u0442\u044c \u0441\u043e\u0432\u0435\u0442\u044b \u043f\u043e \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u0438!", 3000L);
        }
        onStart();
    }

    public final void checkWordLength(String pasted) {
        String current = pageView.getTitle();
        // Appends the pasted text to the current title; a true result from setInputText shows a
        // message.
        if (pageView.setInputText(current + pasted))
            display.showMessage("\u0411\u0443\u043a\u0432 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e");
    }

    public final void onExit() {
        // Key 524329 works as a show-once flag: the message appears while it is 0, and it is then
        // set to 1.
        if (RecordStoreCache2.getDb3().getInt(524329) == 0) {
            navigator.loadUrlAt("\u6e29\u99a8\u63d0\u793a\uff1a\u6d4f\u89c8\u5668\u53ef\u4e3a\u60a8\u5b9a\u65f6\u63d0\u9192\u6700\u65b0\u7684QQ\u6d88\u606f\u548c\u5fae\u535a\u6d88\u606f\uff0c\u8bf7\u5728\u6d88\u606f\u76d2\u9996\u9875\u201c\u5f00\u542f\u201d\u6d88\u606f\u63d0\u9192\u529f\u80fd", 1, BrowserController.ABOUT_KEY);
            RecordStoreCache2.getDb3().putInt(524329, 1);
        }
    }
}
