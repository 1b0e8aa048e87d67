/*
 * Implements a tabbed page container: a strip of up to three tab titles across the top, with the
 * selected tab's form drawn below it. Commands arrive as numeric ids through onValueChanged.
 * Menus, soft keys, touch gestures and key bindings all build MenuItem objects carrying those ids,
 * and selecting an item sends its id back. Display mode 1 collapses the header to an 8-pixel bar,
 * 2 is the normal layout, and 3 gives focus to the tab strip. scrollOffset, the index of the first
 * visible tab, is shared by painting, touch handling and tab switching. Overlays (menus, popup,
 * tab list, image-save box) get keys and soft keys ahead of the page.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each tab is an item of the inherited stack. Index 0 is treated as the home tab: its strip title
 * is replaced, and its close commands get menu state 2 wherever this class builds them.
 */
public final class MarkupPage extends ScreenStack implements ValueListener, PushListener {
    /**
     * Pixel width of the "Очистить" label in the plain font plus 10 pixels of padding. It is
     * computed once, when the class is initialised.
     */
    public static final int CLEAR_WIDTH = TextRenderer.fontPlain.stringWidth("Очистить") + 10;
    private BrowserController browser = null;
    /**
     * Time of the last footer repaint requested by onHide. It is compared against refreshDelay to
     * throttle those repaints.
     */
    private long lastUpdateTime;
    /**
     * Milliseconds between footer repaints. onHide sets it to 100 while the selected page shows a
     * progress bar and to 10000 otherwise.
     */
    private int refreshDelay;
    /**
     * Tab-list overlay created by command 68. It is painted and given keys only while isChanged()
     * is true, and commands 106 and 107 reset it.
     */
    private TabListScreen contextMenu;
    /**
     * Image-save box created lazily by showMessage. It is painted and given keys while isBusy() is
     * true. Commands 140 and 141 clear the busy flag and null the field, so the next showMessage
     * builds a fresh one.
     */
    private SaveImageScreen messageBox;
    /**
     * Set by handleCommandKey in collapsed mode so the soft keys are painted. onSelect(4) clears
     * it again after the scheduled delay.
     */
    private boolean dialogOpen;
    /**
     * Tab marker icon, loaded on the first paint that needs it. If loading yields null, the load
     * is tried again on each later paint.
     */
    private Image markIcon;

    public MarkupPage() {
        // Starts with the slow footer refresh. onHide lowers it only while a page progress bar is
        // active.
        this.refreshDelay = 10000;
        this.contextMenu = null;
        this.messageBox = null;
        this.dialogOpen = false;
        this.browser = BrowserController.getNavigator();
        this.showShade = true;
        // Called last so the initial layout (mode 2 with the full header) is computed from the
        // display the superclass provides.
        onBoundsChanged();
    }

    @Override
    public final void onBoundsChanged() {
        // Assigned directly instead of through setDisplayMode, so none of that method's
        // activation, pause or resume hooks run on a bounds change.
        this.displayMode = 2;
        // The content area sits below the title strip and above the footer. For example, a
        // 320-pixel display with titleHeight 20 and footerHeight 30 gives y 20 and height 270.
        this.bounds2 = new Rect2(0, titleHeight, this.display.getWidth(), (this.display.getHeight() - titleHeight) - WidgetRenderer.footerHeight);
        // The touch zone for the tab strip is the top titleHeight rows across the content width.
        // onKeyRelease hit-tests taps against it.
        this.clipRect.set(0, 0, this.bounds2.width, titleHeight);
    }

    @Override
    public final void paintContent(Graphics graphics) {
        // Nothing is drawn when there is no selected tab.
        BaseForm item = getSelectedItem();
        if (item != null) {
            if (this.displayMode != 1) {
                // The form paints in its own coordinates, so the origin is shifted down by the
                // header height and restored before the header is drawn over the top rows.
                graphics.translate(0, titleHeight);
                item.paint(graphics);
                graphics.translate(0, -titleHeight);
                // Tab strip along the top, with scroll arrows when there is more than one tab
                int arrowWidth = 7;
                if (getItemCount() < 2) {
                    arrowWidth = 0;
                } else {
                    drawScrollArrow(3, false, this.active, 0, graphics);
                    drawScrollArrow(3, true, this.active, this.display.getWidth() - 7, graphics);
                }
                int tabX = arrowWidth;
                int totalItems = getItemCount();
                // At most three tabs are shown at once, starting at scrollOffset.
                int drawCount = Math.min(totalItems, 3);
                int tabWidth = totalItems < 2 ? (this.display.getWidth() - (arrowWidth * 2)) / 2 : (this.display.getWidth() - (arrowWidth * 2)) / drawCount;
                for (int tab = this.scrollOffset; tab < this.scrollOffset + drawCount; tab++) {
                    // The modulo keeps the item index inside the tab count for any scrollOffset
                    // the loop starts from.
                    int index = tab % totalItems;
                    BaseForm tabItem = getItem(index);
                    if (tabItem == null) {
                        break;
                    }
                    // The last visible tab absorbs the rounding remainder so the strip reaches the
                    // right arrow. With 75-pixel cells starting at 7 and 82, the third starts at
                    // 157 and gets 240 - 7 - 157 = 76 pixels.
                    if (tab == (this.scrollOffset + drawCount) - 1) {
                        tabWidth = (this.display.getWidth() - arrowWidth) - tabX;
                    }
                    int color;
                    // The selected tab's text colour depends on whether it is the only tab shown
                    // and whether the strip has focus. Its frame is drawn with the selected flag
                    // set, and other tabs use a fixed colour and an unselected frame.
                    if (index == getSelectedIndex()) {
                        if (1 == drawCount) {
                            color = ColorPalette.palette[67];
                        } else if (this.active) {
                            color = ColorPalette.palette[40];
                        } else {
                            color = ColorPalette.palette[41];
                        }
                        drawItemFrame(tabX, tabWidth, graphics, true, this.active, true, true);
                    } else {
                        color = ColorPalette.palette[67];
                        drawItemFrame(tabX, tabWidth, graphics, false, this.active, true, true);
                    }
                    int iconWidth = 0;
                    // Only page tabs whose pageView reports isReady get the icon. Its width is
                    // subtracted from the title space and shifts the centred title right.
                    if (tabItem instanceof ScreenController && ((ScreenController) tabItem).pageView.isReady()) {
                        if (this.markIcon == null) {
                            this.markIcon = WidgetRenderer.loadScaledImage("/mtt.png", 2, 0, 12, 12);
                        }
                        if (this.markIcon != null) {
                            iconWidth = this.markIcon.getWidth();
                            graphics.drawImage(this.markIcon, tabX + 2, titleHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                        }
                    }
                    graphics.setColor(color);
                    // The title is cut to the cell width minus a 5-pixel margin and any icon width
                    // before drawing.
                    String title = GraphicsClip.truncateText(tabItem.getTitle(), TextRenderer.fontPlain, (tabWidth - 5) - iconWidth);
                    // The first slot of the loop always shows the home label instead of the page
                    // title, whatever that page contains.
                    if (tab == 0) {
                        title = "Дом. страница";
                    }
                    graphics.setFont(TextRenderer.fontPlain);
                    if (title != null) {
                        // Vertically centres one line of text in the header. With titleHeight 20
                        // and lineHeight 14 the text starts at y 3.
                        int textY = (titleHeight - this.lineHeight) / 2;
                        // The horizontal centre of the space right of the icon is tabX +
                        // (iconWidth + tabWidth) / 2. With tabX 82, icon 12 and width 75 this
                        // gives 125, plus one pixel.
                        TextRenderer.drawText(title, tabX + ((iconWidth + tabWidth) / 2) + 1, textY, Graphics.HCENTER | Graphics.TOP, graphics);
                    }
                    tabX += tabWidth;
                }
                // The two-tone separator under the strip is drawn only when two or more tabs are
                // visible. Its colours switch when the strip has focus.
                if (drawCount > 1) {
                    int topLineColor = ColorPalette.palette[54];
                    int bottomLineColor = ColorPalette.palette[56];
                    if (this.active) {
                        topLineColor = ColorPalette.palette[62];
                        bottomLineColor = ColorPalette.palette[60];
                    }
                    graphics.setColor(topLineColor);
                    graphics.drawLine(0, titleHeight - 2, this.display.getWidth(), titleHeight - 2);
                    graphics.setColor(bottomLineColor);
                    graphics.drawLine(0, titleHeight - 1, this.display.getWidth(), titleHeight - 1);
                }
                // Mode 2 and 3 painting ends here, and the collapsed-bar drawing below runs only
                // in mode 1.
                return;
            }
            // In mode 1 the content starts at y 8, matching the bounds that setDisplayMode(1)
            // gives bounds2.
            graphics.translate(0, 8);
            item.paint(graphics);
            graphics.translate(0, -8);
            // Collapsed header: a small arrow marks the hidden tab strip
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.display.getWidth(), 8);
            // 16777215 is 0xFFFFFF, so the arrow is drawn in white on the black bar.
            graphics.setColor(16777215);
            int midX = this.display.getWidth() / 2;
            // Five rows widening by one pixel on each side draw a triangle from 1 to 9 pixels
            // wide, centred on the screen.
            graphics.drawLine(midX, 2, midX, 2);
            graphics.drawLine(midX - 1, 3, midX + 1, 3);
            graphics.drawLine(midX - 2, 4, midX + 2, 4);
            graphics.drawLine(midX - 3, 5, midX + 3, 5);
            graphics.drawLine(midX - 4, 6, midX + 4, 6);
        }
    }

    @Override
    public final void paintSoftKeys(Graphics g) {
        BaseForm item = getSelectedItem();
        // In any mode except 1 the soft keys are always drawn. In collapsed mode they appear only
        // while something needs them: the timed dialogOpen flag, an open menu, dialog or popup, or
        // an active page progress bar.
        if (this.displayMode != 1 || this.dialogOpen || this.activeMenu != null || this.activeDialog != null || this.popup.isActive() || (item instanceof ScreenController && ((ScreenController) item).progress.isActive())) {
            super.paintSoftKeys(g);
        }
    }

    @Override
    public final void paintPopups(Graphics g) {
        // Superclass popups are painted first, so the progress bar, tab list and image-save box
        // appear above them.
        super.paintPopups(g);
        BaseForm item = getSelectedItem();
        if (item instanceof ScreenController) {
            ScreenController screen = (ScreenController) item;
            if (screen.progress.isActive()) {
                int progress = screen.progress.getProgress();
                // While the bar is animated it creeps forward by 4 on each paint but stops
                // advancing once it reaches 90. For example 86 becomes 90 and then stays, and 89
                // becomes 93. The highest value it can reach this way is 93.
                if (progress < 90 && screen.progress.animated) {
                    progress += 4;
                    screen.progress.setProgress(progress);
                }
                // The bar is drawn 3 pixels from the left at the top edge of the footer.
                screen.progress.paint(3, this.display.getHeight() - WidgetRenderer.footerHeight, g);
            }
        }
        TabListScreen tabListScreen = this.contextMenu;
        // The tab list takes part in painting only while its changed flag is set. Commands 106 and
        // 107 reset it.
        if (tabListScreen != null && tabListScreen.isChanged()) {
            this.contextMenu.paint(g);
        }
        SaveImageScreen saveImageScreen = this.messageBox;
        if (saveImageScreen != null && saveImageScreen.isBusy()) {
            this.messageBox.paint(g);
        }
    }

    @Override
    public final void onValueChanged(int id, int value) {
        // The superclass handles the id first. The switch below then adds this page's own handling
        // for the same id.
        super.onValueChanged(id, value);
        switch (id) {
            case 1:
                // Toggles full-screen. Entering sets reverse and collapses to mode 1, and leaving
                // returns to mode 2. The new flag is written to Settings and saved on every
                // toggle.
                if (this.reverse) {
                    this.reverse = false;
                    setDisplayMode(2);
                } else {
                    this.reverse = true;
                    setDisplayMode(1);
                    applyOrientation();
                }
                Settings prefs = Settings.getInstance();
                prefs.setShowHints(this.reverse);
                prefs.save();
                // The full-screen hint is skipped for value -100, which onInput passes for
                // bound-key shortcuts. It is also skipped unless the Settings enabled flag is on.
                if (this.reverse && value != -100 && Settings.getInstance().getEnabled()) {
                    MainCanvas.getInstance().showMessageIfIdle("* - Полный экран");
                    return;
                }
                return;
            case 3:
            case 5:
            case 6:
            case 17:
            case 49:
            case 69:
            case 109:
            case 125:
                // These ids are submenu headers from prepareMenu or the download list. createMenu
                // builds the matching submenu, which is attached under the id that opened it.
                this.activeMenu.attachSubMenu(createMenu(id), id);
                return;
            case 4:
                BrowserController.clearCache();
                return;
            case 7:
                this.browser.openBookmarkList(1);
                return;
            case 8:
                BrowserController.openSettings(1);
                return;
            case 27:
                this.activeMenu.attachSubMenu(createMenu(id), id);
                return;
            case 28:
            case 108:
            case 157:
                // 157 is sent by the home tab's right soft key (see updateLayout) and opens
                // favorites in mode 2. 28 and 108 open them in mode 1.
                if (id == 157) {
                    this.browser.openFavorites(2);
                    return;
                }
                this.browser.openFavorites(1);
                return;
            case 29:
                // Saves the current page as a bookmark when there is room. Otherwise a popup
                // reports that the list is full.
                boolean canAdd = BrowserController.canAddRecord();
                if (canAdd) {
                    ScreenController screen = (ScreenController) getSelectedItem();
                    ViewController pageView = screen.pageView;
                    PageInfo pageInfo = pageView.getItems();
                    String title = "";
                    String url = "";
                    if (pageInfo != null) {
                        title = pageInfo.label;
                        String sourceHost = UrlUtils.getHost(pageInfo.source);
                        String targetHost = UrlUtils.getHost(pageInfo.target);
                        // The target URL is kept only when it is on the same host as the source,
                        // compared ignoring case, and the source is used otherwise. For example,
                        // source a.com/x with target a.com/y saves a.com/y, while target b.com/y
                        // saves a.com/x. A null pageInfo leaves both title and URL empty.
                        if (sourceHost != null && sourceHost.equalsIgnoreCase(targetHost)) {
                            url = pageInfo.target;
                        } else {
                            url = pageInfo.source;
                        }
                    }
                    String clean = GeneralUtils.stripProtocolPrefix(url);
                    // The protocol prefix is stripped and the page tag appended before storing.
                    BrowserController.addRecord(title, GeneralUtils.appendTmpParam(clean, pageView.getTag()));
                    return;
                }
                this.popup.show("Список закладок заполнен. Удалите несколько. ", 1, BrowserController.DIALOG_BOOKMARKS_FULL, true);
                return;
            case 35:
                this.browser.showSearch(1);
                return;
            case 36:
                this.browser.loadHomePage();
                // After loading the home page the home tab, index 0, is brought into view and
                // selected.
                selectTab(0);
                return;
            case 37:
                // With the showFps setting on, the app quits at once. Otherwise a restore-page
                // dialog is shown, whose soft keys updateLayout maps to 144 (start) and 145
                // (quit).
                if (Settings.getInstance().showFps) {
                    this.browser.quit();
                    return;
                }
                this.browser.loadUrlAt("Открыть эту страницу при следующем входе?", 1, BrowserController.DIALOG_RESTORE_PAGE);
                return;
            case 51:
                // Previous tab. Tab switching is ignored when there is only one tab.
                if (getItemCount() > 1) {
                    onExit();
                    setDisplayMode(this.displayMode);
                    // Values -101 and -102 additionally dispatch menu command 7, but only when the
                    // Settings enabled flag is on.
                    if ((value == -101 || value == -102) && Settings.getInstance().getEnabled()) {
                        MenuController.dispatchCommand(7);
                        return;
                    }
                    return;
                }
                return;
            case 52:
                // Next tab. The -101 or -102 follow-up here dispatches command 6 without checking
                // the enabled flag.
                if (getItemCount() > 1) {
                    onEnter();
                    setDisplayMode(this.displayMode);
                    if (value == -101 || value == -102) {
                        MenuController.dispatchCommand(6);
                        return;
                    }
                    return;
                }
                return;
            case 53:
                // Closes the current tab. The value is passed on to MenuController.showHint.
                scrollLeft();
                MenuController.showHint(value);
                return;
            case 54:
                // Closes all tabs and scrolls the strip back to the first tab.
                resetScroll();
                MenuController.showHint(value);
                return;
            case 57:
                this.browser.showInstructions();
                return;
            case 58:
                this.browser.openLink(1, 6, TrafficHelper.getLabel(1));
                return;
            case 59:
                this.browser.openLink(1, 6, TrafficHelper.getLabel(2));
                return;
            case 60:
                TrafficScreen.refreshStats();
                return;
            case 61:
                // The update-check popup is shown before the navigator commits. Its close key (id
                // 99) later calls loadState on the same navigator.
                this.popup.show("Проверка обновлений...", 4, BrowserController.DIALOG_UPDATE_CHECK, true);
                TrafficHelper navService = this.browser.navigator;
                navService.commitChanges();
                return;
            case 62:
                this.browser.showAbout();
                return;
            case 68:
                // A new tab list replaces any earlier one. It is marked changed so it is painted
                // and receives keys.
                this.contextMenu = new TabListScreen(this);
                this.contextMenu.setChanged(true);
                onStart();
                // Value -103 also advances the MenuController state.
                if (value == -103) {
                    MenuController.advanceState((byte) 8, true);
                }
                // With a single entry and a -101 or -102 value, a state hint is built.
                if (this.contextMenu.items.size() == 1 && (value == -101 || value == -102)) {
                    MenuController.buildStateHint();
                    return;
                }
                return;
            case 70:
                BrowserController.clearCpEntries();
                return;
            case 71:
                this.browser.showThemes();
                return;
            case 78:
                keepOnlySelected();
                // Only the selected tab remains, so the strip restarts at its first slot.
                this.scrollOffset = 0;
                return;
            case 79:
                this.browser.showSmsForm("", "Привет, я использую QQ Browser, он быстрый, крутой и бесплатный! Ты тоже можешь его скачать!");
                return;
            case 86:
                this.browser.showSplash();
                return;
            case 87:
                if (!Settings.getInstance().getEnabled()) {
                    return;
                }
                break;
            case 98:
                // Confirm key of the generic popup.
                handleDialogConfirm();
                return;
            case 99: {
                // Close key of the generic popup. The popup's selected index identifies which
                // dialog is open, and each known dialog has its own close action before the popup
                // is reset.
                int dialogId = this.popup.getSelectedIndex();
                if (dialogId == BrowserController.DIALOG_UPDATE_INFO) {
                    this.browser.navigator.saveState();
                    this.popup.reset();
                    return;
                }
                if (dialogId == BrowserController.DIALOG_UPDATE_REQUIRED) {
                    this.browser.quit();
                    return;
                }
                if (dialogId == BrowserController.DIALOG_SAVE_ACCOUNT) {
                    ((ScreenController) getSelectedItem()).pageView.cancel(false);
                    this.popup.reset();
                    return;
                }
                if (dialogId == BrowserController.DIALOG_UPDATE_CHECK) {
                    this.browser.navigator.loadState();
                    this.popup.reset();
                    return;
                }
                this.popup.reset();
                return;
            }
            case 106:
                // Switches to the tab picked in the tab list. selectIndex ignores an out-of-range
                // pick.
                selectIndex(this.contextMenu.getSelectedIndex());
                this.contextMenu.reset();
                return;
            case 107:
                this.contextMenu.reset();
                return;
            case 111:
                this.browser.handleTask(null);
                return;
            case 117:
                this.popup.reset();
                this.browser.openDownloadPage();
                return;
            case 118:
                this.popup.reset();
                // Dismissing the download prompt drops the pending download before the next one is
                // started.
                this.browser.currentDownload = null;
                this.browser.startNextDownload();
                return;
            case 130:
                this.popup.reset();
                return;
            case 126: {
                this.popup.reset();
                BaseForm form = getSelectedItem();
                if (form instanceof DownloadScreen) {
                    ((DownloadScreen) form).removeSelected();
                    return;
                }
                return;
            }
            case 127:
                this.popup.reset();
                return;
            case 128: {
                BaseForm form = getSelectedItem();
                if (form instanceof DownloadScreen) {
                    ((DownloadScreen) form).restartTask();
                }
                this.popup.reset();
                return;
            }
            case 129:
                this.popup.reset();
                return;
            case 139: {
                ScreenController screen = (ScreenController) getSelectedItem();
                ViewController pageView = screen.pageView;
                PageElement focused = pageView.getCurrentScreen();
                // Opens the image-save box for the focused element's image URL. The image length
                // becomes the box's lastTick.
                showMessage(focused.imageUrl, focused.imageLength);
                return;
            }
            case 140:
                this.messageBox.setBusy(false);
                // Saves the image, then discards the box so the next save builds a new one.
                this.messageBox.saveToFile();
                this.messageBox = null;
                onStart();
                return;
            case 141:
                this.messageBox.setBusy(false);
                this.messageBox = null;
                onStart();
                return;
            case 144:
                this.browser.startAsyncTask();
                return;
            case 145:
                this.browser.quit();
                return;
            case 148:
                this.browser.showIntervalInput();
                return;
            case 149: {
                ScreenController screen = (ScreenController) getSelectedItem();
                ViewController pageView = screen.pageView;
                // Turns page auto-refresh off by setting its level to 0.
                pageView.setLevel(0);
                return;
            }
            case 151: {
                ScreenController screen = (ScreenController) getSelectedItem();
                ViewController pageView = screen.pageView;
                String[] account = pageView.getItems2();
                // Stores the page's login as a favorite keyed by page path plus "-" plus the user
                // name. Elements 0 and 1 of the returned pair are passed as name and second field.
                BrowserController.addFavorite(pageView.getPath() + "-" + account[0], account[0], account[1]);
                return;
            }
            case 154:
                if (value >= 0) {
                    // A non-negative value indexes BookmarkScreen.accounts, and fields 1 and 2 of
                    // that entry are passed to saveBookmark. A negative value opens the full
                    // favorites list.
                    String[] pair = (String[]) BookmarkScreen.accounts.elementAt(value);
                    this.browser.saveBookmark(pair[1], pair[2]);
                    return;
                }
                BrowserController.showFavoritesList();
                return;
            case 158:
                this.browser.openHelp();
                return;
            case 161:
                this.activeMenu.attachSubMenu(createMenu(id), id);
                return;
            case 162:
                BrowserController.resetSession();
                return;
            case 165: {
                ScreenController screen = (ScreenController) getSelectedItem();
                ViewController pageView = screen.pageView;
                PageElement focused = pageView.getCurrentScreen();
                // Opens the editor for the focused speed-dial cell, identified by its dialKey.
                BrowserController.openNovel(focused.dialKey);
                return;
            }
            case 166:
                // Only asks for confirmation. The deletion itself happens in handleDialogConfirm
                // for DIALOG_DELETE_SPEED_DIAL.
                this.browser.loadUrlAt("Вы действительно хотите удалить этот быстрый набор? ", 2, BrowserController.DIALOG_DELETE_SPEED_DIAL);
                return;
            case 167: {
                ScreenController screen = (ScreenController) getSelectedItem();
                ViewController pageView = screen.pageView;
                pageView.update();
                return;
            }
            case 171: {
                ScreenController screen = (ScreenController) getSelectedItem();
                ViewController pageView = screen.pageView;
                // Uses the page source URL without its protocol, or an empty string when no page
                // info exists. The page tag is appended before adding it with the page path.
                String url = GeneralUtils.stripProtocolPrefix(pageView.getItems() != null ? pageView.getItems().source : "");
                String encoded = GeneralUtils.appendTmpParam(url, pageView.getTag());
                boolean added = SpeedDialScreen.addShortcut(encoded, pageView.getPath());
                // addShortcut returning false is treated as a full speed-dial list and reported in
                // a dialog.
                if (!added) {
                    this.browser.loadUrlAt("Не удалось добавить:  список быстрого набора заполнен. ", 2, BrowserController.DIALOG_SPEED_DIAL_FULL);
                    return;
                }
                if (pageView.getItems() != null) {
                    SpeedDialScreen.refreshSnapshot(GeneralUtils.stripProtocolPrefix(pageView.getItems().source));
                }
                // Success message shown for 2000 ms.
                this.display.showMessageAt("Успешно добавлено.", 2000L, -1, -1, true);
                return;
            }
            case 181: {
                this.popup.reset();
                BaseForm form = getSelectedItem();
                if (form instanceof DownloadScreen) {
                    // Opens the selected finished download through the content handler registry.
                    // The path is the task's base directory plus its file name.
                    DownloadTask task = (DownloadTask) DownloadScreen.getTaskList().getSelectedItem();
                    String path = task.baseDir + task.fileName;
                    try {
                        Registry.getRegistry("com.qq.main.MainMidlet").invoke(new Invocation(path));
                    } catch (Exception e) {
                        // If the invocation throws, nothing further happens.
                        return;
                    }
                }
                break;
            }
            case 186:
                Settings cfg = Settings.getInstance();
                String message = "Установить блок изображ.";
                // The message is chosen from the old value, before it flips. A difficulty of 0
                // selects the display message and then becomes 3, and any other value becomes 0.
                if (cfg.difficulty == 0) {
                    message = "Установить отображение изображ.";
                }
                cfg.difficulty = (byte) (cfg.difficulty == 0 ? 3 : 0);
                MainCanvas.getInstance().showMessageAt(message, 2000L, -1, -1, false);
                // The settings screen cache is refreshed so it shows the new value.
                SettingsScreen.getInstance().refreshCache();
                return;
            case 187:
                this.browser.openCurrentPageShare();
                return;
            case 190: {
                ScreenController screen = (ScreenController) getSelectedItem();
                ViewController pageView = screen.pageView;
                PageElement focused = pageView.getCurrentScreen();
                // The same key either deletes a speed-dial cell (type 10) or closes the current
                // tab, by re-entering this method with id 166 or 53.
                if (focused == null || focused.type != 10) {
                    onValueChanged(53, -1);
                    return;
                } else {
                    onValueChanged(166, -1);
                    return;
                }
            }
            case 191:
                // Shows the clipboard history when it has items, otherwise a short empty-clipboard
                // message.
                if (ClipboardManager.getInstance(1).hasItems()) {
                    ClipboardManager.getInstance(1).showHistory(null);
                    return;
                } else {
                    this.display.showMessage("Буфер обмена пуст!");
                    return;
                }
            case 193:
                this.browser.openDefaultHome();
                break;
            case 194:
                // Reapplies the palette's current mode after the level is set to -1.
                ColorPalette.setLevel(-1);
                ColorPalette.setMode(ColorPalette.getMode());
                // The screen update for -101 or -102 needs the Settings enabled flag.
                if ((value == -101 || value == -102) && Settings.getInstance().getEnabled()) {
                    MenuController.updateScreen();
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handleDialogConfirm() {
        // The dialog id is read first so the branches below can still use it after the popup is
        // reset.
        int dialogId = this.popup.getSelectedIndex();
        this.popup.reset();
        // Load-failed and retry dialogs both end in the history page (the last line of this
        // method). All other ids take their own branch.
        if (dialogId != BrowserController.DIALOG_LOAD_FAILED && dialogId != BrowserController.DIALOG_RETRY) {
            if (dialogId == BrowserController.DIALOG_CONFIRM) {
                this.browser.confirmCall();
                return;
            }
            if (dialogId == BrowserController.DIALOG_OPEN_URL) {
                // Opens the URL held by the browser in the current page, if there is one, and then
                // empties it. An empty or null URL does nothing.
                if (this.browser.pendingUrl != null && this.browser.pendingUrl.length() > 0) {
                    if (getSelectedItem() instanceof ScreenController) {
                        ((ScreenController) getSelectedItem()).pageView.openDialog(this.browser.pendingUrl, false, null);
                    }
                    this.browser.pendingUrl = "";
                    return;
                }
            } else {
                // Both update dialogs use "Узнать больше" as their confirm key, which opens the
                // browser's alert dialog.
                if (dialogId == BrowserController.DIALOG_UPDATE_INFO || dialogId == BrowserController.DIALOG_UPDATE_REQUIRED) {
                    this.browser.showAlertDialog();
                    return;
                }
                if (dialogId == BrowserController.DIALOG_SAVE_ACCOUNT) {
                    ViewController page = ((ScreenController) getSelectedItem()).pageView;
                    String[] account = page.getItems2();
                    // Stores the login as a favorite keyed by path and user name, as command 151
                    // does, and then closes the prompt.
                    BrowserController.addFavorite(page.getPath() + "-" + account[0], account[0], account[1]);
                    page.cancel(false);
                    return;
                }
                if (dialogId == BrowserController.DIALOG_DELETE_SPEED_DIAL) {
                    PageElement focused = ((ScreenController) getSelectedItem()).pageView.getCurrentScreen();
                    // Removes the speed-dial cell under focus.
                    SpeedDialScreen.clearShortcut(focused.dialKey);
                    return;
                }
                if (dialogId == BrowserController.DIALOG_SPEED_DIAL_FULL) {
                    return;
                }
            }
            return;
        }
        this.browser.openHistoryPage();
    }

    // Soft keys depend on the open popup, menu or the page's input state
    @Override
    protected final void updateLayout() {
        // Default keys are Menu on the left and, on the home tab only, Bookmarks on the right.
        // Each later block replaces them for the state that has priority.
        this.leftCommand = new MenuItem("Меню", 87, this, 0);
        this.rightCommand = null;
        if (this.selectedIndex == 0) {
            this.rightCommand = new MenuItem("Закладки", 157, this, 0);
        }
        if (this.popup.isActive()) {
            this.leftCommand = new MenuItem("Ок", 98, this, 0);
            // Popup modes 1 and 3 get no right key. Several dialogs below override both keys.
            int style = this.popup.getMode();
            if (style != 1 && style != 3) {
                this.rightCommand = new MenuItem("Закрыть", 99, this, 0);
            } else {
                this.rightCommand = null;
            }
            // Each dialog id maps its keys to the close or confirm ids that onValueChanged handles
            // for that dialog.
            if (this.popup.getSelectedIndex() == BrowserController.DIALOG_UPDATE_INFO) {
                this.leftCommand = new MenuItem("Узнать больше", 98, this, 0);
                this.rightCommand = new MenuItem("Закрыть", 99, this, 0);
                return;
            }
            if (this.popup.getSelectedIndex() == BrowserController.DIALOG_UPDATE_REQUIRED) {
                this.leftCommand = new MenuItem("Узнать больше", 98, this, 0);
                this.rightCommand = new MenuItem("Выход", 99, this, 0);
                return;
            }
            if (this.popup.getSelectedIndex() == BrowserController.DIALOG_RETRY) {
                this.leftCommand = new MenuItem("Повторить", 98, this, 0);
                this.rightCommand = new MenuItem("Назад", 99, this, 0);
                return;
            }
            if (this.popup.getSelectedIndex() == BrowserController.DIALOG_DOWNLOAD) {
                this.leftCommand = new MenuItem("Ок", 117, this, 0);
                this.rightCommand = new MenuItem("Закрыть", 118, this, 0);
                return;
            }
            if (this.popup.getSelectedIndex() == BrowserController.DIALOG_DELETE_TASK) {
                this.leftCommand = new MenuItem("Ок", 126, this, 0);
                this.rightCommand = new MenuItem("Закрыть", 127, this, 0);
                return;
            }
            if (this.popup.getSelectedIndex() == BrowserController.DIALOG_OPEN_FILE) {
                this.leftCommand = new MenuItem("Ок", 181, this, 0);
                this.rightCommand = new MenuItem("Закрыть", 129, this, 0);
                return;
            }
            if (this.popup.getSelectedIndex() == BrowserController.DIALOG_RESTART_TASK) {
                this.leftCommand = new MenuItem("Ок", 128, this, 0);
                this.rightCommand = new MenuItem("Закрыть", 129, this, 0);
                return;
            }
            if (this.popup.getSelectedIndex() == BrowserController.DIALOG_NOTICE) {
                this.leftCommand = new MenuItem("Ок", 130, this, 0);
                this.rightCommand = null;
                return;
            }
            if (this.popup.getSelectedIndex() == BrowserController.DIALOG_RESTORE_PAGE) {
                this.leftCommand = new MenuItem("Ок", 144, this, 0);
                this.rightCommand = new MenuItem("Закрыть", 145, this, 0);
                return;
            } else {
                // The update check has only a close key while it runs.
                if (this.popup.getSelectedIndex() == BrowserController.DIALOG_UPDATE_CHECK) {
                    this.leftCommand = null;
                    this.rightCommand = new MenuItem("Закрыть", 99, this, 0);
                    return;
                }
                return;
            }
        }
        // An open main menu or key-binding dialog takes the keys next, with select and close ids
        // handled by the superclass.
        if (this.activeMenu != null) {
            this.leftCommand = new MenuItem("Выбор", 89, this, 0);
            this.rightCommand = new MenuItem("Закрыть", 88, this, 0);
            return;
        }
        if (this.activeDialog != null) {
            this.leftCommand = new MenuItem("Выбор", 90, this, 0);
            this.rightCommand = new MenuItem("Закрыть", 91, this, 0);
            return;
        }
        // Tab list, then image-save box, take precedence over the page's own keys.
        if (this.contextMenu != null && this.contextMenu.isChanged()) {
            this.leftCommand = new MenuItem("Выбор", 106, this, 0);
            this.rightCommand = new MenuItem("Назад", 107, this, 0);
            return;
        }
        if (this.messageBox != null && this.messageBox.isBusy()) {
            this.leftCommand = new MenuItem("Ок", 140, this, 0);
            this.rightCommand = new MenuItem("Закрыть", 141, this, 0);
            return;
        }
        if (getSelectedItem() instanceof ScreenController) {
            ScreenController screen = (ScreenController) getSelectedItem();
            // While a page loads, only a close key (96) is shown, and it is sent to the page
            // itself.
            if (screen.progress.isActive()) {
                this.rightCommand = new MenuItem("Закрыть", 96, screen, 0);
                this.leftCommand = null;
                return;
            } else if (screen.inputState != null) {
                // The page's input-state priority picks the key pair. 5 gives OK and Clear, 1 or 2
                // give Select and Close, 7, 8 and 9 give their own pairs, and 6 falls back to
                // normal page keys. Any other priority keeps the defaults set at the top.
                int priority = screen.inputState.priority;
                if (priority == 5) {
                    this.leftCommand = new MenuItem("Ок", 92, screen, 0);
                    this.rightCommand = new MenuItem("Очистить", 93, screen, 0);
                    return;
                } else if (priority == 1 || priority == 2) {
                    this.leftCommand = new MenuItem("Выбор", 94, screen, 0);
                    this.rightCommand = new MenuItem("Закрыть", 95, screen, 0);
                    return;
                } else if (priority == 7) {
                    this.leftCommand = new MenuItem("Ок", 172, screen, 0);
                    this.rightCommand = new MenuItem("Закрыть", 173, screen, 0);
                    return;
                } else if (priority == 8) {
                    this.leftCommand = new MenuItem("Старт", 176, screen, 0);
                    this.rightCommand = new MenuItem("Закрыть", 177, screen, 0);
                    return;
                } else if (priority == 9) {
                    // The left key for priority 9 goes to this page and the right key to the
                    // page's screen.
                    this.leftCommand = new MenuItem("Ок", 178, this, 0);
                    this.rightCommand = new MenuItem("Закрыть", 179, screen, 0);
                    return;
                } else if (priority == 6) {
                    buildMenuFor(screen);
                    return;
                } else {
                    return;
                }
            } else {
                buildMenuFor(screen);
                return;
            }
        }
        if (getSelectedItem() instanceof DownloadScreen) {
            // The download tab gets only a close key, which closes the tab via id 53.
            this.rightCommand = new MenuItem("Закрыть", 53, this, 0);
        }
    }

    private void buildMenuFor(ScreenController screen) {
        // When pageView.isAllowed() is true, the right key sends 97 to the page. Otherwise it
        // closes the tab, except on the home tab, which keeps the Bookmarks key set earlier.
        if (screen.pageView.isAllowed()) {
            this.rightCommand = new MenuItem("Назад", 97, screen, 0);
        } else if (this.selectedIndex != 0) {
            this.rightCommand = new MenuItem("Закрыть", 53, this, 0);
        }
    }

    @Override
    public final void onHide() {
        BaseForm item = getSelectedItem();
        if (item instanceof ScreenController) {
            ScreenController screen = (ScreenController) item;
            // Page tabs switch the footer refresh to 100 ms while loading and 10000 ms otherwise.
            // Other tab kinds keep the last delay.
            if (screen.progress != null && ((ScreenController) getSelectedItem()).progress.isActive()) {
                this.refreshDelay = 100;
            } else {
                this.refreshDelay = 10000;
            }
        }
        long ts = GeneralUtils.now();
        long delta = ts - this.lastUpdateTime;
        // Marks only the footer strip dirty once the delay has passed. For example, with the last
        // repaint at 1000, now 1150 and a 100 ms delay, 150 > 100 triggers a repaint and stores
        // 1150.
        if (delta > this.refreshDelay) {
            this.display.markDirty(0, this.display.getHeight() - WidgetRenderer.footerHeight, this.display.getWidth(), WidgetRenderer.footerHeight);
            this.lastUpdateTime = ts;
        }
    }

    @Override
    public final void prepareMenu() {
        // A new menu is built on every call, replacing any earlier one.
        this.activeMenu = new PopupMenu(0);
        BaseForm item = getSelectedItem();
        if (item instanceof ScreenController && !(item instanceof DownloadScreen)) {
            ScreenController screen = (ScreenController) getSelectedItem();
            // While a page is in an input state, the main menu is empty except for priority 9,
            // which offers copy, search and SMS.
            if (screen.inputState != null) {
                if (screen.inputState.priority == 9) {
                    this.activeMenu.addItem(new MenuItem("Копировать", 183, screen, 0));
                    this.activeMenu.addItem(new MenuItem("Поиск", 184, screen, 0));
                    this.activeMenu.addItem(new MenuItem("Отправить SMS", 195, screen, 0));
                    return;
                }
                return;
            }
            // The submenu headers use state 1. Their ids lead onValueChanged to attach the
            // submenus from createMenu.
            this.activeMenu.addItem(new MenuItem("Закладки", 6, this, 1));
            this.activeMenu.addItem(new MenuItem("Открыть", 3, this, 1));
            this.activeMenu.addItem(new MenuItem("Вкладки", 49, this, 1));
            this.activeMenu.addItem(new MenuItem("Инструменты", 109, this, 1));
            this.activeMenu.addItem(new MenuItem("Навигация", 17, this, 1));
            this.activeMenu.addItem(new MenuItem("Настройки", 69, this, 1));
            this.activeMenu.addItem(new MenuItem("Помощь", 5, this, 1));
            this.activeMenu.addItem(new MenuItem("Выход", 37, this, 0));
            return;
        }
        if (item instanceof DownloadScreen) {
            DownloadScreen downloads = (DownloadScreen) item;
            // Download tab in priority 9 input state gets copy, search, Weibo and SMS instead of
            // task actions.
            if (downloads.inputState != null && downloads.inputState.priority == 9) {
                this.activeMenu.addItem(new MenuItem("Копировать", 183, item, 0));
                this.activeMenu.addItem(new MenuItem("Поиск", 184, item, 0));
                this.activeMenu.addItem(new MenuItem("Отправить Weibo", 185, item, 0));
                this.activeMenu.addItem(new MenuItem("Отправить SMS", 195, item, 0));
                return;
            }
            // Menu state per task action in the order of the items below, with 2 where the action
            // does not apply and 0 where it does. All entries stay 2 while the tab strip has
            // focus.
            int[] itemStates = {2, 2, 2, 2, 2, 2, 2};
            String openLabel = "Открыть";
            if (!this.active) {
                // In select mode only open is enabled, labelled open/close once the download is
                // complete.
                if (downloads.selectMode) {
                    itemStates[0] = 0;
                    if (downloads.isDownloadComplete()) {
                        openLabel = "Открыть/Закрыть";
                    }
                } else {
                    int status = DownloadScreen.getSelectedStatus();
                    // Statuses -1 and -2 enable only the open/close item. Status 3 enables open,
                    // delete, rename slot unchanged, reload and details. Statuses 1, 2, 4 and 0
                    // enable delete and details, plus summary for 2 and reload for 4.
                    if (status != -1 && status != -2) {
                        if (status == 3) {
                            itemStates[0] = 0;
                            itemStates[1] = 0;
                            itemStates[2] = 0;
                            itemStates[3] = 0;
                            itemStates[5] = 0;
                            itemStates[6] = 0;
                        } else if (status == 2 || status == 1) {
                            itemStates[1] = 0;
                            if (status == 2) {
                                itemStates[4] = 0;
                            }
                            itemStates[5] = 0;
                        } else if (status == 4) {
                            itemStates[1] = 0;
                            itemStates[3] = 0;
                            itemStates[5] = 0;
                        } else if (status == 0) {
                            itemStates[1] = 0;
                            itemStates[5] = 0;
                        }
                    } else {
                        itemStates[0] = 0;
                        openLabel = "Открыть/Закрыть";
                    }
                }
            }
            this.activeMenu.addItem(new MenuItem(openLabel, 121, getSelectedItem(), itemStates[0]));
            this.activeMenu.addItem(new MenuItem("Удалить", 122, getSelectedItem(), itemStates[1]));
            this.activeMenu.addItem(new MenuItem("Переименовать", 160, getSelectedItem(), itemStates[2]));
            this.activeMenu.addItem(new MenuItem("Загрузить снова", 123, getSelectedItem(), itemStates[3]));
            this.activeMenu.addItem(new MenuItem("Итог", 131, getSelectedItem(), itemStates[4]));
            this.activeMenu.addItem(new MenuItem("Детали задачи", 124, getSelectedItem(), itemStates[5]));
        }
    }

    private PopupMenu createMenu(int type) {
        // Submenus are built fresh for each request. A type with no matching case returns an empty
        // menu.
        PopupMenu menu = new PopupMenu(1);
        BaseForm item = getSelectedItem();
        if (item instanceof ScreenController) {
            ScreenController controller = (ScreenController) getSelectedItem();
            ViewController page = controller.pageView;
            PageElement screen = page.getCurrentScreen();
            // The home tab disables tab closing and image reloading in the submenus below.
            boolean onHomeTab = this.selectedIndex == 0;
            switch (type) {
                case 3:
                    menu.addItem(new MenuItem("Дом. страница", 36, this, 0));
                    menu.addItem(new MenuItem("Поиск", 35, this, 0));
                    menu.addItem(new MenuItem("Ввод URL", 8, this, 0));
                    menu.addItem(new MenuItem("История", 7, this, 0));
                    menu.addItem(new MenuItem("Менеджер паролей", 154, this, 0));
                    break;
                case 5:
                    menu.addItem(new MenuItem("Инструкции", 57, this, 0));
                    menu.addItem(new MenuItem("Данные", 60, this, 0));
                    menu.addItem(new MenuItem("Проверить сеть", 86, this, 0));
                    menu.addItem(new MenuItem("Обратная связь", 59, this, 0));
                    menu.addItem(new MenuItem("Обновление", 61, this, 0));
                    menu.addItem(new MenuItem("О программе", 62, this, 0));
                    break;
                case 6:
                    menu.addItem(new MenuItem("Закладки", 108, this, 0));
                    // Saving as a bookmark or speed dial gets state 2 on the home tab.
                    int bookmarkState = this.selectedIndex == 0 ? 2 : 0;
                    menu.addItem(new MenuItem("Сохр.как закладку", 29, this, bookmarkState));
                    menu.addItem(new MenuItem("В быстрый набор", 171, this, bookmarkState));
                    if (getSelectedIndex() == 0) {
                        break;
                    }
                    break;
                case 17:
                    // With the Settings enabled flag on, the labels show the numeric-key shortcuts
                    // of that layout, and otherwise the alternate keys.
                    boolean enabled = Settings.getInstance().getEnabled();
                    String refreshLabel = enabled ? "Обновить [8]" : "Обновить [*]";
                    menu.addItem(new MenuItem(refreshLabel, 2, getSelectedItem(), 0));
                    int forwardState = 2;
                    // Forward is offered only when the page has forward history.
                    if (page.canGoForward()) {
                        forwardState = 0;
                    }
                    String forwardLabel = enabled ? "Далее [2]" : "Далее [9]";
                    menu.addItem(new MenuItem(forwardLabel, 10, getSelectedItem(), forwardState));
                    String topLabel = enabled ? "В начало [3]" : "Начало";
                    menu.addItem(new MenuItem(topLabel, 22, getSelectedItem(), 0));
                    String bottomLabel = enabled ? "В конец [6]" : "Низ";
                    menu.addItem(new MenuItem(bottomLabel, 21, getSelectedItem(), 0));
                    String pageUpLabel = enabled ? "Вверх стран. [1]" : "Вверх стран. [4]";
                    menu.addItem(new MenuItem(pageUpLabel, 20, getSelectedItem(), 0));
                    String pageDownLabel = enabled ? "Вниз стран.[4]" : "Вниз стран. [6]";
                    menu.addItem(new MenuItem(pageDownLabel, 19, getSelectedItem(), 0));
                    break;
                case 49:
                    boolean enabled2 = Settings.getInstance().getEnabled();
                    int newTabState = 2;
                    // A new tab can be opened only for a focused element with a non-empty URL, and
                    // not while the tab strip has focus (mode 3).
                    if (screen != null && this.displayMode != 3 && screen.url != null && screen.url.length() > 0) {
                        newTabState = 0;
                    }
                    menu.addItem(new MenuItem("Открыть в нов. вкладке", 50, getSelectedItem(), newTabState));
                    // Previous and next tab need at least two tabs.
                    int prevTabState = getItemCount() < 2 ? 2 : 0;
                    String prevTabLabel = enabled2 ? "Пред. вкладка [7]" : "Пред. вкладка";
                    menu.addItem(new MenuItem(prevTabLabel, 51, this, prevTabState));
                    int nextTabState = getItemCount() < 2 ? 2 : 0;
                    String nextTabLabel = enabled2 ? "След. вкладка [9]" : "След. вкладка [3]";
                    menu.addItem(new MenuItem(nextTabLabel, 52, this, nextTabState));
                    KeyBindingsScreen keyBindings = KeyBindingsScreen.getInstance();
                    String tabMenuLabel = "Вкладки";
                    // When key bindings are on and the tabs key is not 32, the label shows that
                    // key's character. With bindings off, it shows the default key.
                    if (keyBindings.enabled) {
                        if (keyBindings.tabsKey != 32) {
                            tabMenuLabel = "Window List[#" + ((char) keyBindings.tabsKey) + "key]";
                        }
                    } else {
                        tabMenuLabel = "Вкладки [#]";
                    }
                    menu.addItem(new MenuItem(tabMenuLabel, 68, this, 0));
                    int closeState = this.selectedIndex == 0 ? 2 : 0;
                    menu.addItem(new MenuItem("Закр. текущ. вкладку", 53, this, closeState));
                    int closeAllState = getItemCount() < 2 ? 2 : 0;
                    menu.addItem(new MenuItem("Закр. все вкладки", 54, this, closeAllState));
                    break;
                case 69:
                    boolean enabled3 = Settings.getInstance().getEnabled();
                    String fullScreenLabel = enabled3 ? this.reverse ? "Восстановить [*]" : "Полный экран [*]" : this.reverse ? "Отмен. полный экран" : "Полный экран";
                    menu.addItem(new MenuItem(fullScreenLabel, 1, this, 0));
                    menu.addItem(new MenuItem("Темы", 71, this, 0));
                    String highlightLabel = enabled3 ? "Подсветка[0]" : "Подсветка";
                    menu.addItem(new MenuItem(highlightLabel, 194, this, 0));
                    menu.addItem(new MenuItem("Настройки", 4, this, 0));
                    menu.addItem(new MenuItem("Горяч. клавиши", 162, this, 0));
                    break;
                case 109:
                    PageInfo content = page.getItems();
                    int focusType = screen != null ? screen.type : 0;
                    menu.addItem(new MenuItem("Свобод. копир.", 180, getSelectedItem(), 0));
                    menu.addItem(new MenuItem("Копировать", 161, this, 1));
                    try {
                        int pasteState = 2;
                        // Paste is enabled only for focus types 4, 5 and 11 when the clipboard has
                        // items. Any exception from the clipboard check is swallowed and the paste
                        // item is then left out.
                        if (ClipboardManager.getInstance(1).hasItems() && (focusType == 4 || focusType == 5 || focusType == 11)) {
                            pasteState = 0;
                        }
                        menu.addItem(new MenuItem("Вставить", 33, getSelectedItem(), pasteState));
                    } catch (Exception e) {
                    }
                    menu.addItem(new MenuItem("Буфер обмена", 191, this, 0));
                    // Saving an image needs the focused element to pass SaveImageScreen.isVisible.
                    int saveImageState = SaveImageScreen.isVisible(screen) ? 0 : 2;
                    menu.addItem(new MenuItem("Сохр. изображ.", 139, getSelectedItem(), saveImageState));
                    // Image reload needs a non-home tab with page content.
                    int reloadImagesState = (onHomeTab || content == null) ? 2 : 0;
                    menu.addItem(new MenuItem("Перезагр. изображ.", 114, getSelectedItem(), reloadImagesState));
                    menu.addItem(new MenuItem("Очистить историю", 70, this, 0));
                    menu.addItem(new MenuItem("Загрузки", 111, this, 0));
                    break;
                case 161:
                    PageInfo items = page.getItems();
                    String text = page.getText();
                    Theme engine = Engine.getScene();
                    int elementType = 0;
                    if (screen != null) {
                        elementType = screen.type;
                    }
                    int copyTextState = 2;
                    // Copying the selected text or URL needs a focused element of type 1, 4 or 6
                    // and an enabled scene. Text also must be non-empty.
                    if (elementType == 1 || elementType == 4 || elementType == 6) {
                        if (screen.text != null && !screen.text.equals("") && engine.isEnabled()) {
                            copyTextState = 0;
                        }
                    }
                    menu.addItem(new MenuItem("Выбр. текст", 72, getSelectedItem(), copyTextState));
                    int copyUrlState = 2;
                    if ((elementType == 1 || elementType == 4 || elementType == 6) && screen.url != null && engine.isEnabled()) {
                        copyUrlState = 0;
                    }
                    menu.addItem(new MenuItem("URL выбрано", 32, getSelectedItem(), copyUrlState));
                    // Whole-page text needs non-null text, and all URLs needs page info with a
                    // target.
                    int allTextState = text != null ? 0 : 2;
                    menu.addItem(new MenuItem("Весь текст", 30, getSelectedItem(), allTextState));
                    int allUrlsState = (items != null && items.target != null) ? 0 : 2;
                    menu.addItem(new MenuItem("Все URL", 31, getSelectedItem(), allUrlsState));
                    break;
            }
        } else if (item instanceof DownloadScreen) {
            switch (type) {
                case 125:
                    menu.addItem(new MenuItem("Переименовать", 133, getSelectedItem(), 0));
                    menu.addItem(new MenuItem("Копировать URL", 134, getSelectedItem(), 0));
                    menu.addItem(new MenuItem("Отправить URL", 135, getSelectedItem(), 0));
                    menu.addItem(new MenuItem("Удалить все", 136, getSelectedItem(), 0));
                    break;
            }
        }
        return menu;
    }

    @Override
    public final boolean onKeyPress(Event event) {
        boolean handled = false;
        // Only events of type 257 are handled. Anything else is reported as unhandled.
        if (257 != event.getType()) {
            return false;
        }
        boolean numScroll = Settings.getInstance().getEnabled();
        // wParam 35 with key bindings enabled opens the user's quick-action list instead of normal
        // handling. On the download tab the key is consumed with no list.
        if (35 == event.wParam && KeyBindingsScreen.getInstance().enabled) {
            if (!(getSelectedItem() instanceof DownloadScreen)) {
                this.activeDialog = new PopupMenu(2);
                KeyBindingsScreen keyBindings = KeyBindingsScreen.getInstance();
                Vector values = keyBindings.getSettingsList();
                for (int i = 0; i < values.size(); i++) {
                    ViewController page = null;
                    MenuItem item = null;
                    // Each binding is an int pair. Element 0 selects the action below and element
                    // 1 is copied into the item's count.
                    int[] binding = (int[]) values.elementAt(i);
                    ScreenController controller = (ScreenController) getSelectedItem();
                    page = controller.pageView;
                    // A page tab without a pageView consumes the key and opens nothing.
                    if (page == null) {
                        return true;
                    }
                    PageElement screen = page.getCurrentScreen();
                    int state = 2;
                    switch (binding[0]) {
                        case 1:
                            item = new MenuItem("Вкладки", 68, this, 0);
                            break;
                        case 2:
                            item = new MenuItem("Поиск", 35, this, 0);
                            break;
                        case 3:
                            item = new MenuItem("Ввод URL", 8, this, 0);
                            break;
                        case 4:
                            item = new MenuItem("Закладки", 108, this, 0);
                            break;
                        case 5:
                            int bookmarkState = this.selectedIndex == 0 ? 2 : 0;
                            item = new MenuItem("Сохр.как закладку", 29, this, bookmarkState);
                            break;
                        case 6:
                            // Opening in a new tab needs a focused element of type 1 while the
                            // strip does not have focus.
                            if ((getSelectedItem() instanceof ScreenController) && !isActive() && screen != null && 1 == screen.type) {
                                state = 0;
                            }
                            item = new MenuItem("Открыть в нов. вкладке", 50, getSelectedItem(), state);
                            break;
                        case 7:
                            int closeState = this.selectedIndex == 0 ? 2 : 0;
                            item = new MenuItem("Закр. текущ. вкладку", 53, this, closeState);
                            break;
                        case 8:
                            item = new MenuItem("Свобод. копир.", 180, getSelectedItem(), 0);
                            break;
                        case 9:
                            String label = "Показ изображ.";
                            if (Settings.getInstance().difficulty != 0) {
                                label = "Блок изображ.";
                            }
                            item = new MenuItem(label, 186, this, 0);
                            break;
                        case 10:
                            item = new MenuItem("Темы", 71, this, 0);
                            break;
                        case 11:
                            item = new MenuItem("Буфер обмена", 191, this, 0);
                            break;
                        case 12:
                            item = new MenuItem("Загрузки", 111, this, 0);
                            break;
                        case 13:
                            // Image reload is offered only off the home tab and when the page
                            // reports hasError.
                            int reloadImagesState = (this.selectedIndex == 0 || !((ScreenController) getSelectedItem()).pageView.hasError()) ? 2 : 0;
                            item = new MenuItem("Перезагр. изображ.", 114, getSelectedItem(), reloadImagesState);
                            break;
                        case 14:
                            item = new MenuItem("Очистить историю", 70, this, 0);
                            break;
                        case 15:
                            int closeAllState = getItemCount() < 2 ? 2 : 0;
                            item = new MenuItem("Закр. все вкладки", 54, this, closeAllState);
                            break;
                        case 16:
                            // Save image needs a focused element of type 2 while the strip does
                            // not have focus.
                            if (!this.active && screen != null && screen.type == 2) {
                                state = 0;
                            }
                            item = new MenuItem("Сохр. изображ.", 139, getSelectedItem(), state);
                            break;
                        case 17:
                            item = new MenuItem("История", 7, this, 0);
                            break;
                        case 24:
                            item = new MenuItem("Менеджер паролей", 154, this, 0);
                            break;
                    }
                    if (item != null) {
                        item.count = binding[1];
                        this.activeDialog.addItem(item);
                    }
                }
                if (this.activeDialog.getItemCount() > 0) {
                    // Centred horizontally in the viewport, clamped to 0 when wider, and placed 4
                    // pixels below the top of the content area.
                    int left = (this.display.getViewport().width - this.activeDialog.getWidth()) / 2;
                    if (left < 0) {
                        left = 0;
                    }
                    this.activeDialog.setPosition(left, this.bounds2.y + 4);
                    this.activeDialog.setOpen(true);
                    onStart();
                    return true;
                }
                // Bindings that produced no items leave no dialog open.
                this.activeDialog = null;
                return true;
            }
            return true;
        }
        // With the strip focused, lParam 2 and 5 move to the previous and next tab. lParam 6, or
        // keys 56 and 53 when the Settings enabled flag is off, call applyOrientation. lParam 8
        // opens the tab popup.
        if (this.active) {
            if (2 == event.lParam) {
                handled = true;
                onExit();
            } else if (5 == event.lParam) {
                handled = true;
                onEnter();
            } else if (6 == event.lParam || (!numScroll && event.wParam == 56)) {
                applyOrientation();
                handled = true;
            } else if (event.lParam == 8) {
                buildPopupMenu(true);
                handled = true;
            } else if (!numScroll && event.wParam == 53) {
                applyOrientation();
                handled = true;
            }
        }
        // Unhandled keys go to the selected form, then to the key-binding table in handleAction.
        if (!handled) {
            BaseForm form = getSelectedItem();
            handled = form.handleKey(event);
        }
        if (!handled) {
            handleAction(event, numScroll);
        }
        return false;
    }

    public final boolean handleAction(Event event, boolean numScroll) {
        // The binding table is searched by wParam first and then by lParam.
        Event evt = MenuController.findEntry(event.wParam);
        if (null == evt) {
            evt = MenuController.findEntry(event.lParam);
        }
        if (null != evt) {
            // Some entries advance the MenuController state only in one scroll layout. For
            // example, 3 and 4 advance only when the enabled flag is on, and 7 and 8 only when it
            // is off.
            switch (evt.lParam) {
                case 1:
                    MenuController.advanceState((byte) 1, true);
                    break;
                case 2:
                    MenuController.advanceState((byte) 2, true);
                    break;
                case 3:
                    if (numScroll) {
                        MenuController.advanceState((byte) 3, true);
                        break;
                    }
                    break;
                case 4:
                    if (numScroll) {
                        MenuController.advanceState((byte) 4, true);
                        break;
                    }
                    break;
                case 7:
                    if (!numScroll) {
                        MenuController.advanceState((byte) 3, true);
                        break;
                    }
                    break;
                case 8:
                    if (!numScroll) {
                        MenuController.advanceState((byte) 4, true);
                        break;
                    }
                    break;
                case 10:
                    if (numScroll) {
                        MenuController.advanceState((byte) 11, true);
                        break;
                    }
                    break;
                case 11:
                    MenuController.advanceState((byte) 8, true);
                    break;
                case 13:
                    MenuController.advanceState((byte) 12, true);
                    break;
                case 14:
                    if (numScroll) {
                        MenuController.advanceState((byte) 7, true);
                        break;
                    }
                    break;
                case 15:
                    MenuController.advanceState((byte) 6, true);
                    break;
            }
            // The found entry is dispatched through onInput, whatever state advance happened.
            onInput(evt);
            return true;
        }
        return false;
    }

    @Override
    public final boolean handleOverlays(Event event) {
        // The superclass overlays come first. The tab list, if visible, then takes the event ahead
        // of the image-save box.
        boolean processed = super.handleOverlays(event);
        if (!processed) {
            TabListScreen tabListScreen = this.contextMenu;
            if (tabListScreen != null && tabListScreen.isChanged()) {
                processed = this.contextMenu.handleKey(event);
            } else {
                SaveImageScreen saveImageScreen = this.messageBox;
                if (saveImageScreen != null && saveImageScreen.isBusy()) {
                    processed = this.messageBox.handleKey(event);
                }
            }
        }
        return processed;
    }

    public final void onInput(Event event) {
        switch (event.lParam) {
            // Entries 1 to 8 and 13, 16 and 17 forward a command id to the selected form with
            // value -100, so its handlers can tell a shortcut from a menu choice.
            case 1:
                getSelectedItem().onValueChanged(20, -100);
                return;
            case 2:
                getSelectedItem().onValueChanged(19, -100);
                return;
            case 3:
                getSelectedItem().onValueChanged(22, -100);
                return;
            case 4:
                getSelectedItem().onValueChanged(21, -100);
                return;
            case 5:
                getSelectedItem().onValueChanged(25, -100);
                return;
            case 6:
                getSelectedItem().onValueChanged(26, -100);
                return;
            case 7:
                getSelectedItem().onValueChanged(23, -100);
                return;
            case 8:
                getSelectedItem().onValueChanged(24, -100);
                return;
            case 9:
                // The focus popup is suppressed on a page tab while it loads, while a banner is
                // pending, or while a dialog is open. The download tab skips these checks.
                if (!(getSelectedItem() instanceof DownloadScreen) && (((ScreenController) getSelectedItem()).progress.isActive() || ((ScreenController) getSelectedItem()).bannerPending || this.activeDialog != null)) {
                    return;
                }
                buildPopupMenu(true);
                return;
            case 10:
                ColorPalette.setLevel(-1);
                ColorPalette.setMode(ColorPalette.getMode());
                // The new palette mode is stored under key 65538 so it persists.
                RecordStoreCache2.getDb3().putInt(65538, ColorPalette.getMode());
                onStart();
                return;
            case 11:
                onValueChanged(68, -100);
                return;
            case 12:
                onValueChanged(1, -100);
                return;
            case 13:
                getSelectedItem().onValueChanged(2, -100);
                return;
            case 14:
                onValueChanged(51, -100);
                return;
            case 15:
                onValueChanged(52, -100);
                return;
            case 16:
                getSelectedItem().onValueChanged(10, -100);
                return;
            case 17:
                getSelectedItem().onValueChanged(97, -100);
                return;
            case 18:
                // Jumps straight to the home tab.
                selectIndex(0);
                return;
            default:
                return;
        }
    }

    @Override
    protected final boolean onKeyRelease(Event event) {
        boolean processed = false;
        // Type 260 starts a touch. Its x is stored in focusIndex for the drag and swipe checks
        // under type 261.
        if (260 == event.getType()) {
            this.focusIndex = event.wParam;
            // A touch in the strip gives the strip focus (mode 3). With two or more visible tabs,
            // the margins scroll by one and the middle selects a tab.
            if (this.clipRect.contains(event.wParam, event.lParam)) {
                this.touched = true;
                processed = true;
                setDisplayMode(3);
                int drawCount = Math.min(getItemCount(), 3);
                if (drawCount >= 2) {
                    if (event.wParam < this.clipRect.x + this.marginLeft) {
                        if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                            onStart();
                        }
                    } else if (event.wParam > (this.clipRect.x + this.clipRect.width) - this.marginRight) {
                        // Scrolling right stops once the last three tabs are visible.
                        if (this.scrollOffset + 3 < getItemCount()) {
                            this.scrollOffset++;
                            onStart();
                        }
                    } else {
                        // Maps the touch x to a visible slot. For example, with width 240, both
                        // margins 10 and three tabs, the cells are 73 wide, so x 120 gives offset
                        // 110 and slot 1, and tab scrollOffset + 1 is selected.
                        int stripWidth = (this.clipRect.width - this.marginLeft) - this.marginRight;
                        int tabWidth = stripWidth / drawCount;
                        int offsetX = (event.wParam - this.clipRect.x) - this.marginLeft;
                        int firstTab = this.scrollOffset;
                        int tabIndex = offsetX / tabWidth;
                        selectIndex(firstTab + tabIndex);
                    }
                }
            }
        } else if (261 == event.getType()) {
            if (this.touched) {
                processed = true;
                if (getItemCount() > 1) {
                    int drawCount = Math.min(getItemCount(), 3);
                    int tabWidth = ((this.clipRect.width - this.marginLeft) - this.marginRight) / drawCount;
                    // A drag along the strip scrolls by whole tab widths once it exceeds one
                    // width. For example, from 200 to 40 with 73-pixel tabs, the shift is 160 / 73
                    // = 2.
                    if (Math.abs(event.wParam - this.focusIndex) > tabWidth) {
                        int tabShift = (this.focusIndex - event.wParam) / tabWidth;
                        this.scrollOffset += tabShift;
                        // The upper clamp runs first, and the lower clamp then fixes the negative
                        // value it gives when fewer than three tabs exist.
                        if (this.scrollOffset + 3 > getItemCount()) {
                            this.scrollOffset = getItemCount() - 3;
                        }
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        }
                        this.focusIndex = event.wParam;
                        onStart();
                    }
                }
            } else if (this.focusIndex > 0 && getItemCount() > 1) {
                // A horizontal swipe over the content wider than 3/5 of the viewport, 144 pixels
                // on a 240-pixel screen, sends 10 to the form for a rightward swipe and 97 for a
                // leftward one. focusIndex is then reset to the current x so a long swipe can
                // trigger again.
                int deltaX = Math.abs(event.wParam - this.focusIndex);
                if (deltaX > (this.display.getViewport().width * 3) / 5) {
                    if (event.wParam > this.focusIndex) {
                        getSelectedItem().onValueChanged(10, -1);
                    } else {
                        getSelectedItem().onValueChanged(97, -1);
                    }
                    this.focusIndex = event.wParam;
                }
            }
        } else if (262 == event.getType() && this.touched) {
            // Type 262 ends a strip touch. focusIndex -1 disables the swipe check until the next
            // touch.
            this.focusIndex = -1;
            processed = true;
            this.touched = false;
        }
        // Events not taken by the strip return a focused strip to the mode matching the
        // full-screen flag, and the event is then passed to the form.
        if (!processed) {
            if (this.active) {
                if (this.reverse) {
                    setDisplayMode(1);
                } else {
                    setDisplayMode(2);
                }
            }
            BaseForm item = getSelectedItem();
            item.handleKey(event);
        }
        // Touch events are always reported as consumed.
        return true;
    }

    public final void onEnter() {
        int total = getItemCount();
        int index = getSelectedIndex();
        // Does nothing when there are no tabs or the selection is out of range.
        if (getSelectedIndex() < 0 || getSelectedIndex() > total - 1 || total == 0) {
            return;
        }
        int prevIndex = index;
        if (index < total - 1) {
            index++;
            // Scrolls so the new tab is the last of three visible. For example, moving from tab 2
            // to 3 with offset 0 sets the offset to 1, showing tabs 1 to 3.
            if (index >= this.scrollOffset + 3) {
                this.scrollOffset = index - 3;
                this.scrollOffset++;
            }
        } else {
            // After the last tab, selection wraps to the home tab with the strip scrolled back to
            // the start.
            index = 0;
            this.scrollOffset = 0;
        }
        boolean change = selectTab(index);
        // The sound plays only when selectTab reports a change and the index moved.
        if (change && prevIndex != index) {
            playScrollSound(prevIndex, index);
        }
    }

    private static void playScrollSound(int prevIndex, int nextIndex) {
        // Moving to a lower index, including a wrap from the last tab to 0, sends 6. Otherwise 7
        // is sent.
        if (prevIndex > nextIndex) {
            MenuController.handleRepeatKey((byte) 6, 1);
        } else {
            MenuController.handleRepeatKey((byte) 7, 1);
        }
    }

    public final void onExit() {
        int total = getItemCount();
        int index = getSelectedIndex();
        if (index < 0 || index > total - 1 || total == 0) {
            return;
        }
        int prevIndex = index;
        if (index > 0) {
            index--;
            // Moving left past the first visible tab makes the new tab the first visible one.
            if (index < this.scrollOffset) {
                this.scrollOffset = index;
            }
        } else {
            // Before the first tab, selection wraps to the last one and the strip shows the final
            // three. With 5 tabs the offset becomes 2, and the offset is clamped to 0 when there
            // are fewer than 3 tabs.
            index = total - 1;
            this.scrollOffset = total - 3;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
        boolean change = selectTab(index);
        if (change && prevIndex != index) {
            playScrollSound(prevIndex, index);
        }
    }

    public final boolean selectIndex(int index) {
        // Rejects indexes outside the tab list before selectTab adjusts the scroll.
        if (index < 0 || index >= getItemCount()) {
            return false;
        }
        return selectTab(index);
    }

    public final boolean selectTab(int index) {
        // Keeps the index inside the three visible slots, scrolling back if it lies before them or
        // forward if it lies after.
        if (this.scrollOffset > index) {
            this.scrollOffset = index;
        }
        if (index >= this.scrollOffset + 3) {
            this.scrollOffset = index - 3;
            this.scrollOffset++;
        }
        // When at least three tabs exist but fewer than three remain after the offset, the offset
        // is pulled back. For example, with 5 tabs, offset 3 and index 4, the offset becomes 2,
        // showing tabs 2 to 4.
        if (getItemCount() - this.scrollOffset < 3 && getItemCount() >= 3) {
            if (this.scrollOffset > 0) {
                this.scrollOffset--;
            } else {
                index = 2;
            }
        }
        boolean selected = super.selectItem(index, true);
        return selected;
    }

    @Override
    public final void setDisplayMode(int mode) {
        // Repeating the current mode has no effect. Each real change re-lays out the items and
        // records the new mode.
        if (mode == this.displayMode) {
            return;
        }
        Theme engine = Engine.getScene();
        switch (mode) {
            case 1:
                // Mode 1 gives the content everything below the 8-pixel bar, with no footer space.
                this.bounds2.y = 8;
                this.bounds2.height = this.display.getHeight() - 8;
                setActive(false);
                break;
            case 2:
                this.bounds2.y = titleHeight;
                this.bounds2.height = (this.display.getHeight() - titleHeight) - WidgetRenderer.footerHeight;
                // Mode 2 brings this page to the front if another screen is shown, takes focus
                // from the strip, and calls onPause2 on the selected form.
                if (!this.display.getCurrentScreen().equals(this)) {
                    this.display.showScreen(this, false);
                }
                setActive(false);
                getSelectedItem().onPause2();
                break;
            case 3:
                this.bounds2.y = titleHeight;
                this.bounds2.height = (this.display.getHeight() - titleHeight) - WidgetRenderer.footerHeight;
                // Mode 3 disables the scene, resumes every tab's form, and gives focus to the
                // strip.
                engine.setEnabled(false);
                int itemCount = getItemCount();
                for (int i = 0; i < itemCount; i++) {
                    BaseForm item = getItem(i);
                    item.onResume();
                }
                if (!this.display.getCurrentScreen().equals(this)) {
                    this.display.showScreen(this, false);
                }
                setActive(true);
                break;
        }
        // Items are laid out against the new bounds before the mode is stored.
        layoutItems();
        this.displayMode = mode;
        onStart();
    }

    // Builds the popup for the focused page element, for the tab strip, or the saved-account list
    public final void buildPopupMenu(boolean atFocus) {
        this.activeDialog = new PopupMenu(2);
        int x = 0;
        int y = 0;
        int selected = this.selectedIndex;
        boolean onPage = getSelectedItem() instanceof ScreenController;
        if (atFocus) {
            // On a page tab whose strip is not focused, the menu depends on the focused element's
            // type. It applies only when the element is vertically visible and the strip is not in
            // mode 3.
            if (onPage && !isActive()) {
                ViewController page = ((ScreenController) getSelectedItem()).pageView;
                Theme engine = Engine.getScene();
                PageElement focused = page.getCurrentScreen();
                if (selected >= 0 && page != null && focused != null && isVisible(focused) && this.displayMode != 3) {
                    byte type = focused.type;
                    switch (type) {
                        case 1: {
                            int openState = 0;
                            if (focused.url == null || focused.url.length() == 0) {
                                openState = 2;
                            }
                            this.activeDialog.addItem(new MenuItem("Открыть в нов. вкладке", 50, getSelectedItem(), openState));
                            int closeState = 0;
                            if (selected == 0) {
                                closeState = 2;
                            }
                            this.activeDialog.addItem(new MenuItem("Закр. текущ. вкладку", 53, this, closeState));
                            this.activeDialog.addItem(new MenuItem("Свобод. копир.", 180, getSelectedItem(), 0));
                            int textState = 0;
                            if (focused.text == null || !engine.isEnabled()) {
                                textState = 2;
                            }
                            this.activeDialog.addItem(new MenuItem("Выбр. текст", 72, getSelectedItem(), textState));
                            int urlState = 0;
                            if (focused.url == null || !engine.isEnabled()) {
                                urlState = 2;
                            }
                            this.activeDialog.addItem(new MenuItem("URL выбрано", 32, getSelectedItem(), urlState));
                            break;
                        }
                        case 2: {
                            int openState = 0;
                            if (focused.url == null || focused.url.length() == 0) {
                                openState = 2;
                            }
                            this.activeDialog.addItem(new MenuItem("Открыть в нов. вкладке", 50, getSelectedItem(), openState));
                            int closeState = 0;
                            if (selected == 0) {
                                closeState = 2;
                            }
                            this.activeDialog.addItem(new MenuItem("Закр. текущ. вкладку", 53, this, closeState));
                            int imageUrlState = 0;
                            if (focused.imageUrl == null || focused.imageUrl.length() == 0) {
                                imageUrlState = 2;
                            }
                            this.activeDialog.addItem(new MenuItem("Копировать URL изобр.", 73, getSelectedItem(), imageUrlState));
                            int urlState = 0;
                            if (focused.url == null || !engine.isEnabled()) {
                                urlState = 2;
                            }
                            this.activeDialog.addItem(new MenuItem("URL выбрано", 32, getSelectedItem(), urlState));
                            int saveState = 0;
                            this.activeDialog.addItem(new MenuItem("Обнов. изображ.", 116, getSelectedItem(), 0));
                            if (!SaveImageScreen.isVisible(focused)) {
                                saveState = 2;
                            }
                            this.activeDialog.addItem(new MenuItem("Сохр. изображ.", 139, getSelectedItem(), saveState));
                            break;
                        }
                        case 4:
                        case 5:
                        case 6:
                        case 7: {
                            // Account entries appear only off the home tab and on pages with a
                            // login form. Saving is offered only when both name and second field
                            // are non-empty.
                            if (this.selectedIndex != 0 && page.hasLoginForm()) {
                                this.activeDialog.addItem(new MenuItem("Выбор аккаунтов", 154, this, 0));
                                String[] account = page.getItems2();
                                int saveState = 0;
                                if (account[0] == null || account[0].length() == 0 || account[1] == null || account[1].length() == 0) {
                                    saveState = 2;
                                }
                                this.activeDialog.addItem(new MenuItem("Сохр. аккаунт", 151, this, saveState));
                            }
                            int copyState = 0;
                            // Copy is disabled for types 5 and 7 and for empty text. Paste is
                            // disabled only for type 7.
                            if (focused.text == null || focused.text.equals("") || !engine.isEnabled() || type == 7 || type == 5) {
                                copyState = 2;
                            }
                            this.activeDialog.addItem(new MenuItem("Копировать", 72, getSelectedItem(), copyState));
                            int pasteState = 2;
                            if (ClipboardManager.getInstance(1).hasItems() && type != 7) {
                                pasteState = 0;
                            }
                            this.activeDialog.addItem(new MenuItem("Вставить", 33, getSelectedItem(), pasteState));
                            int closeState = 0;
                            if (selected == 0) {
                                closeState = 2;
                            }
                            this.activeDialog.addItem(new MenuItem("Закр. текущ. вкладку", 53, this, closeState));
                            break;
                        }
                        case 10: {
                            // Type 10 is a speed-dial cell and gets edit, delete and move items.
                            MenuController.advanceState((byte) 13, true);
                            this.activeDialog.addItem(new MenuItem("Изменить", 165, this, 0));
                            int deleteState = 0;
                            if (focused.url == null || focused.url.equals("")) {
                                deleteState = 2;
                            }
                            this.activeDialog.addItem(new MenuItem("Удалить", 166, this, deleteState));
                            this.activeDialog.addItem(new MenuItem("Перемещение", 167, this, 0));
                            break;
                        }
                        case 11: {
                            int closeState = 0;
                            if (selected == 0) {
                                closeState = 2;
                            }
                            this.activeDialog.addItem(new MenuItem("Закр. текущ. вкладку", 53, this, closeState));
                            this.activeDialog.addItem(new MenuItem("Свобод. копир.", 180, getSelectedItem(), 0));
                            int textState = 0;
                            if (focused.text == null || !engine.isEnabled()) {
                                textState = 2;
                            }
                            this.activeDialog.addItem(new MenuItem("Выбр. текст", 72, getSelectedItem(), textState));
                            break;
                        }
                        default:
                            break;
                    }
                    // The popup is anchored under the element. Type 8 uses a fixed 31-pixel offset
                    // instead of the element height.
                    x = focused.x + focused.offsetX;
                    if (type == 8) {
                        y = focused.y + 31;
                    } else {
                        y = focused.y + focused.height;
                    }
                } else if (selected >= 0 && page != null && this.displayMode != 3) {
                    int closeState = 0;
                    if (selected == 0) {
                        closeState = 2;
                    }
                    this.activeDialog.addItem(new MenuItem("Закр. текущ. вкладку", 53, this, closeState));
                    this.activeDialog.addItem(new MenuItem("Свобод. копир.", 180, getSelectedItem(), 0));
                    x = this.bounds2.width / 2;
                    y = this.bounds2.height / 3;
                }
            } else if (getItemCount() > 0 && isActive()) {
                int closeState = 0;
                if (selected == 0) {
                    closeState = 2;
                }
                this.activeDialog.addItem(new MenuItem("Закр. текущ. вкладку", 53, this, closeState));
                int closeOthersState = 0;
                // "Close others" needs more than the tab being kept. Off the home tab it needs
                // three tabs, and on the home tab two.
                if ((selected != 0 && getItemCount() < 3) || (selected == 0 && getItemCount() < 2)) {
                    closeOthersState = 2;
                }
                this.activeDialog.addItem(new MenuItem("Закр. другие вкладки", 78, this, closeOthersState));
                int closeAllState = 0;
                if (getItemCount() < 2) {
                    closeAllState = 2;
                }
                this.activeDialog.addItem(new MenuItem("Закр. все вкладки", 54, this, closeAllState));
                if (onPage && getSelectedIndex() != 0) {
                    ViewController page = ((ScreenController) getSelectedItem()).pageView;
                    // The auto-refresh toggle shows the item that reverses the page's current
                    // isReady state.
                    if (page.isReady()) {
                        this.activeDialog.addItem(new MenuItem("Выкл автообновление", 149, this, 0));
                    } else {
                        this.activeDialog.addItem(new MenuItem("Автообновление", 148, this, 0));
                    }
                }
                // Place the popup under the selected tab when it is shown in the strip
                int headerX = 0;
                int count = getItemCount();
                int shownTabs = Math.min(count, 3);
                if (shownTabs > 1) {
                    // Slot spacing here is half the strip width minus 16, split over the gaps
                    // between visible tabs. For example, with width 240 and 3 tabs, 224 / 2 / 2 =
                    // 56, so slots start at 9, 65 and 121.
                    int tabSpacing = (this.clipRect.width - 16) / 2 / (shownTabs - 1);
                    int tabX = this.clipRect.x + 8 + 1;
                    for (int tab = this.scrollOffset; tab < shownTabs + this.scrollOffset; tab++) {
                        if (tab % count == getSelectedIndex()) {
                            headerX = tabX;
                            break;
                        }
                        tabX += tabSpacing;
                    }
                }
                x = headerX;
                // If the selected tab is not in a visible slot, or only one tab shows, the popup
                // is centred over the content instead.
                if (headerX == 0) {
                    x = this.bounds2.x + (this.bounds2.width - this.activeDialog.getWidth()) / 2;
                }
                y = 0;
            }
        } else if (onPage) {
            // The non-focus call lists saved accounts: manual entry, all accounts (state 4), and
            // up to three saved names with state 8. Each name item's mode holds its index in
            // BookmarkScreen.accounts.
            ViewController page = ((ScreenController) getSelectedItem()).pageView;
            PageElement focused = page.getCurrentScreen();
            if (page != null && focused != null && isVisible(focused)) {
                this.activeDialog.addItem(new MenuItem("Ввод вручную", 152, getSelectedItem(), 0));
                this.activeDialog.addItem(new MenuItem("Все аккаунты", 154, this, 4));
                int shown = BookmarkScreen.accounts.size() > 3 ? 3 : BookmarkScreen.accounts.size();
                for (int k = 0; k < shown; k++) {
                    String name = ((String[]) BookmarkScreen.accounts.elementAt(k))[1];
                    MenuItem accountItem = new MenuItem(name, 154, this, 8);
                    accountItem.mode = (byte) k;
                    this.activeDialog.addItem(accountItem);
                }
                x = focused.x + focused.offsetX;
                y = focused.y + focused.height;
            }
        }
        if (this.activeDialog.getItemCount() > 0) {
            int left = x + this.bounds2.x;
            int top = y + this.bounds2.y;
            // Keeps the popup inside the content area. For example, with width 240, popup width
            // 100 and left 180, the popup moves to 135. The bottom is clamped the same way.
            if (left + this.activeDialog.getWidth() > this.bounds2.width) {
                left = this.bounds2.width - this.activeDialog.getWidth() - 5;
            }
            if (top + this.activeDialog.getHeight() > this.bounds2.height) {
                top = this.bounds2.y + this.bounds2.height - this.activeDialog.getHeight() - 5;
            }
            // In collapsed mode the popup is raised by the footer height.
            if (this.displayMode == 1) {
                top -= WidgetRenderer.footerHeight;
            }
            this.activeDialog.setPosition(left, top);
            this.activeDialog.setOpen(true);
            onStart();
            return;
        }
        // An empty menu is dropped rather than opened.
        this.activeDialog = null;
    }

    private boolean isVisible(PageElement item) {
        if (item == null) {
            return false;
        }
        int y = item.y;
        // An element is visible when any row overlaps the content height. With height 270, y -10
        // and height 20 is visible, while y 270 is not.
        if (y >= this.bounds2.height || y + item.height <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean handleCommandKey(Event event) {
        boolean processed;
        // In collapsed mode with no right command, back or confirm first reveals the soft keys.
        // Scheduler task 4 is set for 3000 ms, and onSelect(4) hides them again.
        if (257 == event.getType() && (this.display.isBackKey(event.wParam) || this.display.isConfirmKey(event.wParam)) && this.displayMode == 1 && this.rightCommand == null) {
            processed = true;
            this.dialogOpen = true;
            onStart();
            Scheduler.getInstance().schedule(4, 3000L, this);
        } else {
            processed = super.handleCommandKey(event);
        }
        return processed;
    }

    public final void showMessage(String text, long rate) {
        // Reuses the existing box when one exists and re-initialises it from the URL.
        if (this.messageBox == null) {
            this.messageBox = new SaveImageScreen(this);
        }
        this.messageBox.initFromUrl(text);
        this.messageBox.lastTick = rate;
        // Open menus and dialogs are closed so the box gets keys and soft keys ahead of them.
        PopupMenu menu = this.activeMenu;
        if (menu != null && menu.isOpen()) {
            this.activeMenu.setOpen(false);
        }
        PopupMenu popupMenu = this.activeDialog;
        if (popupMenu != null && popupMenu.isOpen()) {
            this.activeDialog.setOpen(false);
        }
        this.messageBox.setBusy(true);
        onStart();
    }

    @Override
    public final void onSelect(int id) {
        // Only scheduler id 4 is handled. It ends the timed soft-key display started in
        // handleCommandKey.
        switch (id) {
            case 4:
                this.dialogOpen = false;
                onStart();
                return;
            default:
                return;
        }
    }

    public final void scrollLeft() {
        // Removes the current tab and steps the strip back by one, clamped at 0. If the selection
        // would then be beyond the third visible slot, the step is undone.
        removeSelectedItem();
        this.scrollOffset--;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        if (this.selectedIndex - this.scrollOffset > 2) {
            this.scrollOffset++;
        }
    }

    public final void resetScroll() {
        // Clears the tabs and restarts the strip at its first slot.
        resetItems();
        this.scrollOffset = 0;
    }

    // The download tab is left or closed: its item popup leaves the tab strip
    public final void release() {
        this.activeDialog = null;
    }
}
