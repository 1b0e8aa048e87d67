package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The page view of one tab: loads pages through RequestLoader, lays them out and paints them,
 * moves the focus, works links and forms, and keeps the back/forward history.
 */
public final class Browser implements ViewController, ResultListener2, PushListener {

    private static int lastId = 0;

    private ViewListener listener;

    // id of the page session in RequestLoader; the first view made (the home tab) is "1"
    private String id;

    private PageModel page = new PageModel();

    // the load of the shown page: the loader closes its session when the load is over
    private Document document;

    // history: PageModel entries, page is entries.elementAt(index)
    private Vector entries = new Vector();

    private int index = -1;

    private LayoutEngine layouter = new LayoutEngine();

    private int width;

    private int height;

    private boolean registered;

    // auto-refresh interval (seconds), 0 = off
    private int refreshSeconds;

    private int timerId = Scheduler.newId();

    // a form submit held until the listener decides (confirm2)
    private Control heldSubmit;

    private int pressY;

    private boolean dragged;

    public Browser(ViewListener listener) {
        this.listener = listener;
        this.id = String.valueOf(++lastId);
    }

    public final PageModel getPageModel() {
        return page;
    }

    // ---- loading

    private void register() {
        if (!registered && RequestLoader.getInstance().statisticsReporter != null) {
            RequestLoader.getInstance().statisticsReporter.addLabeled(id, 0, this);
            registered = true;
        }
    }

    // Starts a new history entry for url and makes it the shown page.
    private void addEntry(String url) {
        if (page.root != null) {
            page.buildCache();
        }
        while (entries.size() > index + 1) {
            entries.removeElementAt(entries.size() - 1);
        }
        page = new PageModel();
        page.url = url;
        page.viewWidth = width;
        page.viewHeight = height;
        entries.addElement(page);
        index = entries.size() - 1;
        register();
    }

    public final void openDialog(String url, boolean foreground, String referer) {
        if (url == null || url.length() == 0) {
            return;
        }
        String lower = url.toLowerCase();
        if (lower.startsWith("tel:")) {
            listener.onTitle(url.substring(4));
            return;
        }
        if (lower.startsWith("wtai:")) {
            listener.onTitle(url.substring(url.lastIndexOf(';') + 1));
            return;
        }
        if (lower.startsWith("sms:")) {
            String number = url.substring(4);
            String text = "";
            int query = number.indexOf('?');
            if (query >= 0) {
                text = GeneralUtils.getQueryParam("body", number.substring(query + 1));
                if (text != null) {
                    text = UrlUtils.decodeUrl(text, true);
                }
                number = number.substring(0, query);
            }
            listener.confirm(number, text == null ? "" : text);
            return;
        }
        if (lower.startsWith("mailto:")) {
            listener.onError(url);
            return;
        }
        if (lower.startsWith("javascript:")) {
            return;
        }
        int hash = url.indexOf('#');
        if (hash == 0 || hash > 0 && page.root != null && url.substring(0, hash).equals(withoutFragment(page.homeUrl))) {
            scrollToAnchor(url.substring(hash));
            return;
        }
        if (lower.startsWith("download://install/")) {
            listener.onError(url.substring(19));
            return;
        }
        addEntry(url);
        fetch(url, referer);
        repaint();
    }

    // A reference within the shown page (#id, as a WML card or an element names itself): scrolls to it.
    private void scrollToAnchor(String ref) {
        jumpTo(ref);
        listener.onLoadComplete();
        repaint();
    }

    private void jumpTo(String ref) {
        DomNode node = findAnchor(page.root, ref);
        if (node != null && node.getScope() != null) {
            page.scrollY = -node.getScope().top;
            page.clampScroll();
            focusVisible();
        }
    }

    private static String withoutFragment(String url) {
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }

    private static DomNode findAnchor(DomNode node, String ref) {
        for (; node != null; node = node.nextSibling) {
            if (ref.equals(node.tagName) || ref.substring(1).equals(node.tagName)) {
                return node;
            }
            DomNode found = findAnchor(node.firstChild, ref);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The markup of the built-in pages of the download dialog, else null.
    private static String internalPage(String url) {
        if (url.startsWith("download://save")) {
            return DownloadPage.formHtml;
        }
        if (url.startsWith("download://") || url.startsWith("tencent://networkerror")) {
            return DownloadPage.pageHtml;
        }
        return null;
    }

    // What the links of this page resolve against: nothing for the built-in pages, whose links are absolute
    private String base() {
        return internalPage(page.url.toLowerCase()) != null ? null : page.homeUrl;
    }

    private void fetch(String url, String referer) {
        String markup = internalPage(url.toLowerCase());
        if (markup != null) {
            RequestLoader.getInstance().requestHomepage(id, markup, false);
            track();
            return;
        }
        Hashtable headers = null;
        if (referer != null) {
            headers = new Hashtable(1);
            headers.put("Referer", referer);
        }
        register();
        RequestLoader.getInstance().postRequest(id, url, "GET", headers, null, null, false, null);
        track();
    }

    // Keeps the document the loader has just made for this page.
    private void track() {
        document = RequestLoader.getInstance().sessionStore.getEntry(id);
    }

    // home: s is the home page, its markup or its URL; else s is a URL
    public final void load(String s, boolean home) {
        if (!home || s == null || UrlUtils.getProtocolType(s) != 0) {
            openDialog(s, true, null);
            return;
        }
        addEntry("tencent://homepage/");
        if (s.startsWith("tencent://homepage/")) {
            try {
                s = new String(FileUtil.readAll(getClass().getResourceAsStream("/home.html")), "UTF-8");
            } catch (Exception e) {
                s = "";
            }
        }
        RequestLoader.getInstance().requestHomepage(id, s, true);
        track();
    }

    public final void start() {
        if (page.url == null || page.url.startsWith("tencent://homepage/")) {
            return;
        }
        fetch(page.url, null);
    }

    // Stop: the entry of a load stopped before its page came is dropped, the page before it shown again.
    public final void stop() {
        endLoad();
        if (page.root == null && index > 0) {
            entries.removeElementAt(index);
            switchTo(index - 1);
        }
    }

    private void endLoad() {
        document = null;
        RequestLoader.getInstance().clearUrl(id);
    }

    private void switchTo(int i) {
        endLoad();
        if (page.root != null) {
            page.buildCache();
        }
        index = i;
        page = (PageModel) entries.elementAt(i);
        try {
            page.restoreFromCache();
        } catch (Exception e) {
        }
        if (page.root == null) {
            start();
        } else {
            layoutPage();
            listener.onWarning(page.getTitle());
            if (Settings.getInstance().debugMode) {
                listener.onEvent(page.level, page.warning, "");  // the proxy brought the verdict with the page's load
            }
            checkSecurity();
        }
        repaint();
    }

    public final void goBack() {
        if (index > 0) {
            switchTo(index - 1);
        }
    }

    public final boolean isKeyHandled(int from) {
        if (index < entries.size() - 1) {
            switchTo(index + 1);
            return true;
        }
        return false;
    }

    public final boolean isAllowed() {
        return index > 0;
    }

    public final boolean canGoForward() {
        return index < entries.size() - 1;
    }

    public final void init() {
        endLoad();
        entries.removeAllElements();
        index = -1;
        page = new PageModel();
        repaint();
    }

    // ---- ResultListener2: the load messages of this page (100 page, 106 error page, 101/105 image)

    public final void onDataWithList(int kind, Object first, Vector rest) {
        synchronized (Engine.getInstance().getLock()) {
            switch (kind) {
                case 100:
                case 106:
                    showDocument((String) first, rest.isEmpty() ? null : (Document) rest.elementAt(0));
                    break;
                case 101:
                case 105:
                    layoutPage();
                    repaint();
                    break;
            }
        }
    }

    // The document of this page was (re)parsed: show it. loaded: the document the message is of, if it says.
    private void showDocument(String title, Document loaded) {
        if (internalPage(page.url.toLowerCase()) != null || page.url.startsWith("tencent://homepage/")) {
            track();  // a built-in page's (or the home page's) message comes before fetch() (load()) has kept the document it made
        }
        if (document != null && loaded != null && loaded != document) {
            if (!loaded.keepPage) {
                return;  // a document this page does not show, such as the preview of its "Next" link
            }
            // the loader has followed a timer or an onenterforward of the page into this session
            addEntry(loaded.url);
            document = loaded;
        }
        if (document == null || document.root == null) {
            return;
        }
        boolean first = page.root != document.root;  // a page's first show, or a reload's
        page.root = document.root;
        page.homeUrl = document.originalUrl == null ? page.url : document.originalUrl;
        if (document.charset != null) {
            page.encoding = document.charset;
        }
        page.pageInfo = document.pageInfo;
        page.pageInfo.label = title;
        page.pageInfo.source = page.url;
        page.pageInfo.target = document.url;
        page.pageInfo.detail = document.charset;
        page.title = title;
        page.enabled = document.isWml();
        page.rebuildNodes(false);
        layoutPage();
        int hash = page.url.indexOf('#');
        if (loaded != null && hash > 0) {
            // the page is in whole: show the card or element its address names
            jumpTo(page.url.substring(hash));
        }
        if (refreshSeconds > 0) {
            // the next auto-refresh counts from this load
            Scheduler.getInstance().schedule(timerId, refreshSeconds * 1000L, this);
        }
        if (first) {
            page.invalidateCache();  // a reload's page is kept anew when it is left
            listener.onWarning(title);
            checkSecurity();
        }
        repaint();
    }

    // Asks the security check about the shown page: its verdict comes back through attach.
    private void checkSecurity() {
        if (UrlUtils.getProtocolType(page.url) != 0) {
            BrowserController.getNavigator().handleBlocked(page.url, id);
        }
    }

    public final void onRecord(String pageId, String url, String referer) {
        openDialog(url, true, referer);
    }

    public final void onRecordWithParams(String url, String fileName, String length, Hashtable params) {
        listener.onSubmit(url, fileName, length, params);
        stop();  // the link brought a download, not a page
    }

    public final void onPair(String title, String url) {
        listener.onPageVisited(title, url);
    }

    public final void onList(int kind, Vector values) {
        listener.onItems(kind, values);
    }

    public final void onMessage(int kind, String text) {
        listener.onLoadComplete();
    }

    // ---- auto-refresh

    public final void setLevel(int seconds) {
        refreshSeconds = seconds;
        if (seconds > 0) {
            Scheduler.getInstance().schedule(timerId, seconds * 1000L, this);
        } else {
            Scheduler.getInstance().cancel(timerId);
        }
    }

    public final boolean isReady() {
        return refreshSeconds > 0;
    }

    public final void onSelect(int timer) {
        if (timer == timerId && refreshSeconds > 0) {
            start();
        }
    }

    // ---- view

    private void layoutPage() {
        if (page.root == null) {
            return;
        }
        page.viewWidth = width;
        page.viewHeight = height;
        layouter.layoutFrom(page, null, width, height);
        page.clampScroll();
    }

    // Has the page painted anew and the screen refreshed.
    final void repaint() {
        page.ready = true;
        MainCanvas.getInstance().refreshViewport();
    }

    public final void onPointer(int w, int h, int top) {
        boolean changed = w != width || h - top != height;
        width = w;
        height = h - top;
        if (changed) {
            layoutPage();
            repaint();
        }
    }

    public final void render(Graphics g) {
        Renderable renderer = Engine.getRenderer();
        synchronized (Engine.getInstance().getLock()) {
            renderer.setSize(width, height);
            renderer.paint(g, page);
        }
    }

    public final boolean isValid() {
        return !Engine.getRenderer().getScroller().idle;
    }

    public final void showMenu() {
        Engine.setCurrent(this);
        repaint();
    }

    public final void hideMenu() {
        resume();
    }

    public final void setVisible(boolean visible) {
        if (visible) {
            Engine.setCurrent(this);
        }
    }

    public final void setFocused(boolean changed) {
        if (changed) {
            layoutPage();
        }
        repaint();
    }

    // 101 normal, 102 a select list is open
    final void setMode(int mode) {
        page.viewportScale = mode;
        if (mode == 101) {
            page.layoutInfo = null;
            listener.onRefresh();
        }
        repaint();
    }

    // Closes an open select list.
    public final void resume() {
        if (page.viewportScale == 102) {
            setMode(101);
        }
    }

    // ---- keys

    public final void refresh() {
        if (page.viewportScale == 102) {
            moveOption(-1);
            return;
        }
        if (page.scrollBack() == -1) {
            listener.onShow();
        } else if (page.currentNode == null) {
            focusVisible();
        }
        repaint();
    }

    public final void select() {
        if (page.viewportScale == 102) {
            moveOption(1);
            return;
        }
        page.scrollForward();
        if (page.currentNode == null) {
            focusVisible();
        }
        repaint();
    }

    public final void cancel() {
        if (page.viewportScale == 102) {
            moveOption(-1);
            return;
        }
        DomNode node = page.findPrevFromCurrent();
        if (node != null) {
            page.selectNode(node);
            showFocus();
        } else if (page.isAtStart(false)) {
            listener.onShow();
        }
        repaint();
    }

    public final void confirm() {
        if (page.viewportScale == 102) {
            moveOption(1);
            return;
        }
        DomNode node = page.findNextFromCurrent();
        if (node != null) {
            page.selectNode(node);
            showFocus();
        }
        repaint();
    }

    public final void clear() {
        resume();
        page.scrollY += page.viewHeight - Engine.getScene().getScrollStep();
        page.clampScroll();
        focusVisible();
        repaint();
    }

    public final void resetState() {
        resume();
        page.scrollY -= page.viewHeight - Engine.getScene().getScrollStep();
        page.clampScroll();
        focusVisible();
        repaint();
    }

    public final void next() {
        resume();
        page.scrollY = 0;
        page.selectFirst();
        repaint();
    }

    public final void previous() {
        resume();
        page.scrollY = page.viewHeight - page.targetY;
        page.clampScroll();
        page.selectLast();
        repaint();
    }

    // Scrolls so that the focused node is on the screen.
    private void showFocus() {
        Bounds2 scope = scopeOf(page.currentNode);
        if (scope == null) {
            return;
        }
        if (scope.top + page.scrollY < 0) {
            page.scrollY = -scope.top;
        } else if (scope.bottom + page.scrollY > page.viewHeight) {
            page.scrollY = page.viewHeight - scope.bottom;
        }
        page.clampScroll();
    }

    // After a page jump: moves the focus to the first node on the screen, or drops it when none is on the screen.
    private void focusVisible() {
        if (page.currentNode != null && page.isVisible(page.currentNode) || page.visibleNodes == null) {
            return;
        }
        for (int i = 0; i < page.visibleNodes.size(); i++) {
            DomNode node = (DomNode) page.visibleNodes.elementAt(i);
            if (node.isEnabled() && node.getScope() != null && page.isVisible(node)) {
                page.selectNode(node);
                return;
            }
        }
        if (page.currentNode != null) {
            page.currentNode.setSelected(false);
            page.currentNode = null;
        }
    }

    private static Bounds2 scopeOf(DomNode node) {
        if (node == null) {
            return null;
        }
        if (node.getTypeCode() == 132) {
            return ((ButtonItem) node).normalState;
        }
        return node.getScope();
    }

    private void moveOption(int step) {
        GroupElement list = (GroupElement) page.currentNode;
        int row = list.endOffset + step;
        if (row >= 0 && row < list.getChildCount()) {
            list.endOffset = row;
        }
        // the open list shows x rows from row `height` (PageRenderer): keep the highlighted one among them
        if (list.endOffset < list.height) {
            list.height = list.endOffset;
        } else if (list.endOffset >= list.height + list.x) {
            list.height = list.endOffset - list.x + 1;
        }
        repaint();
    }

    // A followed link is drawn in the a:visited colour (TextNode.active).
    private static void markVisited(DomNode node) {
        for (DomNode child = node.firstChild; child != null; child = child.nextSibling) {
            if (child instanceof TextNode) {
                ((TextNode) child).active = true;
            }
            markVisited(child);
        }
    }

    // FIRE on the focused element
    public final boolean isLoaded() {
        DomNode node = page.currentNode;
        if (node == null || page.root == null) {
            return false;
        }
        switch (node.getTypeCode()) {
            case 246:
            case -246: {
                TextElement link = (TextElement) node;
                markVisited(link);
                if (link.text != null) {
                    openDialog(UrlUtils.resolveUrlDecoded(new String(link.text), base()), true, page.url);
                }
                return true;
            }
            case -576:
            case -456:
                for (DomNode child = node.firstChild; child != null; child = child.nextSibling) {
                    if (child.getTypeCode() == -497) {
                        go(child);
                    }
                }
                return true;
            case 111:
            case -111: {
                GroupElement list = (GroupElement) node;
                if (page.viewportScale == 102) {
                    OptionElement option = (OptionElement) list.getChild(list.endOffset);
                    if (list.multiple) {
                        if (option != null) {
                            option.selected = !option.selected;
                        }
                        repaint();
                        return true;
                    }
                    list.selectedIndex = list.endOffset;
                    setMode(101);
                    layoutPage();
                    return true;
                }
                list.endOffset = list.selectedIndex < 0 ? 0 : list.selectedIndex;
                layouter.fitRows(page, list, width, height);
                moveOption(0);
                setMode(102);
                return true;
            }
            case 493:
                listener.onAttribute(fieldTitle(node), ((StoredItem) node).note);
                return true;
            case 1000: {
                String url = GeneralUtils.bytesToString(node.attributes[1]);
                if (url == null || url.length() == 0) {
                    BrowserController.openNovel(GeneralUtils.readInt(node.attributes[5], 0));
                } else {
                    openDialog(UrlUtils.resolveUrlDecoded(url, "http://"), true, null);
                }
                return true;
            }
            case 132:
                ((ButtonItem) node).focused = !((ButtonItem) node).focused;
                page.rebuildNodes(false);
                layoutPage();
                repaint();
                return true;
            case -730:
                return activate((Control) node);
        }
        return false;
    }

    // A WML <go>: its address and postfields with the deck's variables, sent as ResponseHandler.openLink builds them.
    private void go(DomNode go) {
        String href = GeneralUtils.trimControlChars(go.attributes[0]);
        if (href == null || href.trim().length() == 0) {
            return;
        }
        boolean utf8 = TextDecoder.isUtf8(page.encoding);
        String url = UrlUtils.resolveUrlDecoded(MarkupUtils.expandVariables(page.nodeStore, href.trim(), utf8), base());
        String query = MarkupUtils.buildQueryString(go, page.nodeStore, utf8);
        if (query.endsWith("&")) {
            query = query.substring(0, query.length() - 1);
        }
        if ("POST".equalsIgnoreCase(GeneralUtils.trimControlChars(go.attributes[2]))) {
            post(url, utf8 ? GeneralUtils.encodeUtf8(query) : query.getBytes());
        } else {
            openDialog(query.length() == 0 ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + query, true, page.url);
        }
    }

    // Posts a body to action as a new history entry.
    private void post(String action, byte[] body) {
        Hashtable headers = new Hashtable(1);
        headers.put("Referer", page.url);
        addEntry(action);
        RequestLoader.getInstance().submitRequest(id, action, "POST", headers, body);
        track();
        repaint();
    }

    private boolean activate(Control control) {
        FormElement form = formOf(control);
        if ("mttsearch".equals(control.typeName)) {
            listener.onClear();
            return true;
        }
        if ("mtturl".equals(control.typeName)) {
            listener.onCancel();
            return true;
        }
        switch (control.inputType) {
            case 0:
                if ("refresh".equals(control.mttOnClick)) {
                    listener.onFinish();
                } else if ("networktest".equals(control.mttOnClick)) {
                    listener.onScroll();
                }
                return true;
            case 1:
                control.checked = !control.checked;
                break;
            case 6:
                if (form != null) {
                    form.activateOnly(control);
                } else {
                    control.checked = true;
                }
                break;
            case 7:
                if (form != null) {
                    form.restoreDefaults();
                }
                break;
            case 4:
            case 8:
                submit(control, false);
                return true;
            case 10:
                chooseFile(control);
                return true;
            case 5:
            case 9:
                if (hasLoginForm() && listener.isBusy()) {
                    return true;
                }
                dispose();
                return true;
            default:
                return false;
        }
        layoutPage();
        repaint();
        return true;
    }

    // A file field: the listener opens the file chooser, whose answer becomes the field's value.
    private void chooseFile(final Control field) {
        listener.onState(new Component(6) {
            public boolean contains(int keyCode, int action) {
                return true;
            }

            public void update() {
            }

            public void show() {
            }

            public void release() {
            }

            public void hide() {
                setMode(101);
            }

            public void setLabel(String label) {
                field.value = label;
                layoutPage();
            }
        });
    }

    private static FormElement formOf(DomNode node) {
        if (node instanceof Control && ((Control) node).form != null) {
            return ((Control) node).form;
        }
        for (DomNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
            if (parent.getTypeCode() == 259) {
                return (FormElement) parent;
            }
        }
        return null;
    }

    private void submit(Control button, boolean confirmed) {
        FormElement form = formOf(button);
        if (form == null) {
            return;
        }
        if (!confirmed && hasLoginForm()) {
            String[] account = getItems2();
            if (listener.confirm2(account[0], account[1])) {
                heldSubmit = button;
                return;
            }
        }
        String action = page.url;
        if (form.url != null && form.url.length() > 0) {
            action = UrlUtils.resolveUrlDecoded(form.url, base());
        }
        if (action.startsWith("download://")) {
            // the save form of the download dialog: the owner saves the file
            listener.onSubmit(action, null, null, null);
            return;
        }
        String query = form.encodeForm(button, page.encoding);
        if ("multipart/form-data".equalsIgnoreCase(form.contentType)) {
            // the parts in the body, the file part streamed from its file by the loader
            HttpRequest3 request = new HttpRequest3(action);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (form.encodeMultipart(request, body, button) != 1) {
                return;
            }
            request.method = "POST";
            request.body = body.toByteArray();
            request.addHeader("Content-Type", "multipart/form-data; boundary=9200DF34328C1986EB810E75487ED2941EAC28CC6");
            request.addHeader("Referer", page.url);
            addEntry(action);
            HttpRequest3.send(id, request, false);
            track();
            repaint();
            return;
        }
        if ("POST".equalsIgnoreCase(form.method)) {
            post(action, GeneralUtils.encodeUtf8(query));
            return;
        }
        action = withoutFragment(action);
        openDialog(action + (action.indexOf('?') < 0 ? "?" : "&") + query, true, page.url);
    }

    // Goes on with (drop false) or drops a submit held for the listener.
    public final void cancel(boolean drop) {
        Control button = heldSubmit;
        heldSubmit = null;
        if (button != null && !drop) {
            submit(button, true);
        }
    }

    // ---- fields

    private static String fieldTitle(DomNode node) {
        return node.styleName == null ? "" : node.styleName;
    }

    // Edits the focused field in a text box.
    public final void dispose() {
        DomNode node = page.currentNode;
        if (node instanceof Control) {
            Control field = (Control) node;
            listener.onLink(fieldTitle(field), field.value, field.inputType == 5, field.format, (int) field.maxLength);
        } else if (node != null && node.getTypeCode() == 493) {
            listener.onAttribute(fieldTitle(node), ((StoredItem) node).note);
        }
    }

    // Text of the focused field, null if the focus is not on a text field.
    public final String getTitle() {
        DomNode node = page.currentNode;
        if (node instanceof Control && (((Control) node).inputType == 9 || ((Control) node).inputType == 5)) {
            return ((Control) node).value == null ? "" : ((Control) node).value;
        }
        if (node != null && node.getTypeCode() == 493) {
            return ((StoredItem) node).note == null ? "" : ((StoredItem) node).note;
        }
        return null;
    }

    // Sets the text of the focused field; true if it was cut to the field's length.
    public final boolean setInputText(String text) {
        DomNode node = page.currentNode;
        boolean cut = false;
        if (node instanceof Control) {
            Control field = (Control) node;
            if (field.maxLength > 0 && text.length() > field.maxLength) {
                text = text.substring(0, (int) field.maxLength);
                cut = true;
            }
            field.value = text;
        } else if (node != null && node.getTypeCode() == 493) {
            ((StoredItem) node).note = text;
        } else {
            return false;
        }
        layoutPage();
        repaint();
        return cut;
    }

    public final boolean hasLoginForm() {
        return page.root != null && page.getPasswordFields()[1] != null;
    }

    // {user, password} of the login form
    public final String[] getItems2() {
        String[] account = new String[2];
        if (page.root != null) {
            Control[] fields = page.getPasswordFields();
            if (fields[0] != null) {
                account[0] = fields[0].value;
            }
            if (fields[1] != null) {
                account[1] = fields[1].value;
            }
        }
        return account;
    }

    // Fills the login form with a saved account.
    public final boolean matches(String user, String password) {
        if (!hasLoginForm()) {
            return false;
        }
        Control[] fields = page.getPasswordFields();
        if (fields[0] != null) {
            fields[0].value = user;
        }
        fields[1].value = password;
        layoutPage();
        repaint();
        return true;
    }

    // ---- pointer

    private DomNode nodeAt(int x, int y) {
        if (page.visibleNodes == null) {
            return null;
        }
        for (int i = 0; i < page.visibleNodes.size(); i++) {
            DomNode node = (DomNode) page.visibleNodes.elementAt(i);
            if (node.isEnabled() && node.isInRange(x, y)) {
                return node;
            }
        }
        return null;
    }

    public final boolean checkRange(int x, int y) {
        pressY = y;
        dragged = false;
        if (page.layoutInfo != null) {
            page.layoutInfo.setCursorAt(x - page.scrollX, y - page.scrollY, false);
        } else {
            DomNode node = nodeAt(x - page.scrollX, y - page.scrollY);
            if (node != null) {
                page.selectNode(node);
            }
        }
        repaint();
        return true;
    }

    public final boolean isInside(int x, int y) {
        dragged = true;
        if (page.layoutInfo != null) {
            page.layoutInfo.setCursorAt(x - page.scrollX, y - page.scrollY, true);
        } else {
            page.scrollY += y - pressY;
            page.clampScroll();
            pressY = y;
        }
        repaint();
        return true;
    }

    public final boolean contains(int x, int y) {
        if (!dragged && page.layoutInfo == null && page.currentNode != null
                && page.currentNode == nodeAt(x - page.scrollX, y - page.scrollY)) {
            return isLoaded();
        }
        return true;
    }

    // ---- free copy: EndPointKeyHandler (start point), then KeyActionHandler (end point)

    public final void reload() {
        if (page.root == null) {
            return;
        }
        page.layoutInfo = new TextSelection(page);
        listener.onState(new EndPointKeyHandler(this, 0));
        repaint();
    }

    final void refreshState() {
        listener.onState(new KeyActionHandler(this, 0));
        repaint();
    }

    public final String getDescription() {
        if (page.layoutInfo == null) {
            return null;
        }
        return (String) page.layoutInfo.getSelection(true)[1];
    }

    // ---- page content

    public final PageElement getCurrentScreen() {
        DomNode node = page.currentNode;
        if (node == null || page.root == null) {
            return null;
        }
        PageElement element = new PageElement();
        Bounds2 scope = scopeOf(node);
        if (scope != null) {
            element.x = scope.left;
            element.y = scope.top + page.scrollY;
            element.height = scope.bottom - scope.top;
        }
        element.offsetX = page.scrollX;
        element.text = textOf(node);
        switch (node.getTypeCode()) {
            case 246:
            case -246:
                element.type = 1;
                if (((TextElement) node).text != null) {
                    element.url = UrlUtils.resolveUrlDecoded(new String(((TextElement) node).text), base());
                }
                for (DomNode child = node.firstChild; child != null; child = child.nextSibling) {
                    if (child.getTypeCode() == 568 || child.getTypeCode() == -568) {
                        element.type = 2;
                        element.imageUrl = ((DisplayItem) child).label;
                    }
                }
                break;
            case 568:
            case -568:
                element.type = 2;
                element.imageUrl = ((DisplayItem) node).label;
                break;
            case -730:
                switch (((Control) node).inputType) {
                    case 9:
                        element.type = 4;
                        break;
                    case 5:
                        element.type = 5;
                        break;
                    case 10:
                        element.type = 9;  // a file field (DownloadPage's folder)
                        break;
                    default:
                        element.type = 3;
                        break;
                }
                element.text = ((Control) node).value;
                break;
            case 493:
                element.type = 6;
                element.text = ((StoredItem) node).note;
                break;
            case 111:
            case -111:
                element.type = 7;
                break;
            case 1000:
                element.type = 10;
                element.text = GeneralUtils.bytesToString(node.attributes[0]);
                element.url = GeneralUtils.bytesToString(node.attributes[1]);
                element.dialKey = GeneralUtils.readInt(node.attributes[5], 0);
                break;
            default:
                element.type = 11;
                break;
        }
        if (element.imageUrl != null) {
            element.imageLength = Engine.getResourceSize(element.imageUrl);
        }
        return element;
    }

    // The text of the text nodes under node.
    private static String textOf(DomNode node) {
        StringBuffer text = new StringBuffer();
        appendText(node, text);
        return text.length() == 0 ? null : text.toString();
    }

    private static void appendText(DomNode node, StringBuffer text) {
        if (node instanceof TextNode && ((TextNode) node).chars != null) {
            text.append(((TextNode) node).chars);
        } else if (node.getTypeCode() == 67 || node.getTypeCode() == -67) {
            text.append('\n');
        }
        for (DomNode child = node.firstChild; child != null; child = child.nextSibling) {
            appendText(child, text);
        }
    }

    public final String getText() {
        if (page.root == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        appendText(page.root, text);
        return text.toString();
    }

    public final PageInfo getItems() {
        return page.pageInfo;
    }

    public final String getUrl() {
        return id;
    }

    public final String getLabel() {
        return page.url;
    }

    public final String getPath() {
        return page.getTitle();
    }

    public final String getTag() {
        return page.url;
    }

    public final boolean hasError() {
        return page.root != null;
    }

    // Reloads the page with its images.
    public final void pause() {
        if (page.root != null) {
            page.resetInputs(page.root);
        }
        start();
    }

    // Reloads one image.
    public final void setTitle(String imageUrl) {
        Vector images = page.root == null ? new Vector() : page.getInputNodes();
        for (int i = 0; i < images.size(); i++) {
            DisplayItem image = (DisplayItem) images.elementAt(i);
            if (imageUrl != null && imageUrl.equals(image.label)) {
                image.clearImages();
            }
        }
        start();
    }

    // The security check of this page answered: show its warning.
    public final void attach(JceStruct answer, String url) {
        page.level = ((Byte) answer.getField("cLevel")).byteValue();
        page.warning = (String) answer.getField("sMsg");
        listener.onEvent(page.level, page.warning, "");
    }

    // Moves the focused speed-dial cell with the keys.
    public final void update() {
        DomNode node = page.currentNode;
        if (node != null && node.getTypeCode() == 1000) {
            listener.onState(new DialMoveHandler(this, GeneralUtils.readInt(node.attributes[5], 0)));
        }
    }

    // ---- state

    public final byte[] readData() {
        return page.serialize();
    }

    public final void writeData(byte[] data, boolean restore) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            PageModel saved = new PageModel();
            saved.scrollX = in.readInt();
            saved.scrollY = in.readInt();
            saved.currentIndex = in.readInt();
            saved.targetY = in.readInt();
            saved.enabled = in.readBoolean();
            if (in.readBoolean()) {
                saved.pageInfo = new PageInfo();
                saved.pageInfo.label = in.readUTF();
                saved.pageInfo.source = in.readUTF();
                saved.pageInfo.target = in.readUTF();
                saved.pageInfo.detail = in.readUTF();
                saved.pageInfo.rowIndex = in.readInt();
                saved.pageInfo.colIndex = in.readInt();
                saved.pageInfo.linkColor = in.readInt();
                saved.pageInfo.visitedColor = in.readInt();
                saved.url = saved.pageInfo.source;
                saved.title = saved.pageInfo.label;
                saved.encoding = saved.pageInfo.detail;
            }
            int length = in.readInt();
            if (length > 0) {
                saved.cachedBytes = new byte[length];
                in.readFully(saved.cachedBytes);
                saved.cacheValid = true;
            }
            entries.addElement(saved);
            switchTo(entries.size() - 1);
        } catch (Exception e) {
        }
    }

    public final void commit() {
        setLevel(0);
    }

    public final void remove(String pageId) {
        RequestLoader.getInstance().clearUrl(pageId == null ? id : pageId);
    }

    // Keeps only the shown page's tree in memory.
    public final void flush() {
        for (int i = 0; i < entries.size(); i++) {
            PageModel entry = (PageModel) entries.elementAt(i);
            if (entry != page && entry.root != null) {
                entry.buildCache();
            }
        }
    }

    // The view is taken away.
    public final void save() {
        setLevel(0);
        endLoad();
        if (RequestLoader.getInstance().statisticsReporter != null) {
            RequestLoader.getInstance().statisticsReporter.removeEntry(this);
        }
        registered = false;
    }
}
