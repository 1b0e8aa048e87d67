/*
 * Keeps a list of at most 50 download tasks in a shared store, shows it in a list view above a
 * page view, and runs the downloads one at a time through the HTTP communicator. setParent must
 * run first: it creates the static store and list that nearly every other method reads, and it
 * registers the connector that receives responses. New tasks go in at index 0, and
 * startNextDownload scans from the end, so the oldest pending task starts first and only while no
 * task has status 1. Key and pointer input either drives the list or, when selectMode is true,
 * goes to the page view. Menu and popup actions come back as action codes through onValueChanged.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class DownloadScreen extends ScreenController implements CommandListener {

    public static DownloadTask lastTask;
    /**
     * Static and shared by all instances; rebuildList and commandAction replace it with a new
     * view, so a reference taken earlier can go stale.
     */
    public static FileListView taskList;
    /**
     * Set from Folder.getInstance() in setParent; its tasks vector holds the newest task at index
     * 0, and flush is called after each change so the list persists.
     */
    private static Folder taskStore;
    /**
     * Set together with activeTask each time a request is sent; stopRequest closes it but leaves
     * the field set.
     */
    HttpRequest currentRequest;
    DownloadTask activeTask;
    /**
     * Incremented for each request, and its decimal string is passed to setRedirectUrl, so each
     * request gets a different value; it is static, so the count carries across instances.
     */
    public static int requestCounter;
    /**
     * Created per instance and registered with the HTTP communicator under type 3 in setParent; it
     * is reset before each new request.
     */
    private DownloadHandler connector;
    private SlideView session;
    private MarkupPage fallbackHandler;
    /**
     * True while input goes to the page view and false while it goes to the task list;
     * setTransferMode keeps the engine scene's enabled flag equal to it.
     */
    boolean selectMode;
    private TextBox renameBox;

    /**
     * Does not build the task list or store; setParent must be called before any method that
     * touches taskList or taskStore.
     */
    public DownloadScreen(int id, String title, MarkupPage fallbackHandler) {
        super(id, title);
        this.currentRequest = null;
        this.activeTask = null;
        this.connector = new DownloadHandler(this);
        this.fallbackHandler = fallbackHandler;
    }

    /**
     * The screen counts as idle whenever the parent stack reports it is not active.
     */
    public final boolean isIdle() {
        if (!((ScreenStack) this.parent).isActive()) {
            return true;
        }
        return false;
    }

    /**
     * Paints the accent background and the list, then shifts the origin down by the list's
     * scrollStep so the page view draws below it; the second translate undoes the shift so later
     * painting is not offset.
     */
    public final void paint(javax.microedition.lcdui.Graphics g) {
        g.setColor(ColorPalette.getAccentColor());
        g.fillRect(0, 0, this.bounds.width, this.bounds.height);
        taskList.paint(g);
        g.translate(0, taskList.scrollStep);
        this.pageView.render(g);
        g.translate(0, -taskList.scrollStep);
    }

    /**
     * Codes 122, 123 and 131 come from the popup built in onKeyPress case 9, 124 and 160 are
     * handled the same way, and unknown codes go to ScreenController.
     */
    public final void onValueChanged(int actionCode, int value) {
        switch (actionCode) {
            case 121:
                // In select mode the code is sent to the page view; otherwise the list's listener
                // is notified.
                if (this.selectMode) {
                    this.pageView.isLoaded();
                    return;
                }
                taskList.notifyListener();
                return;
            case 122:
                // The delete prompt shows only when the parent is inactive, the list has focus and
                // the selected status is neither -1 (returned when nothing is selected) nor -2;
                // otherwise the code is ignored.
                if (!((ScreenStack) this.parent).active && !this.selectMode && getSelectedStatus() != -2 && getSelectedStatus() != -1) {
                    ((BaseForm) this.parent).popup.show("Удалить задачу?", 1, BrowserController.THEME_KEY, true);
                    return;
                }
                return;
            // The reload prompt is shown whatever the selected task's status is.
            case 123:
                ((BaseForm) this.parent).popup.show("Загрузить снова?", 1, BrowserController.TAB_KEY, true);
                return;
            case 124:
                javax.microedition.lcdui.Form infoForm;
                DownloadTask selected;
                // Assumes a task is selected; a null selection would fail on the first field read
                // below.
                selected = (DownloadTask) taskList.getSelectedItem();
                infoForm = new javax.microedition.lcdui.Form("Детали задачи");
                javax.microedition.lcdui.StringItem fileItem = new javax.microedition.lcdui.StringItem("Имя:  ", selected.fileName);
                javax.microedition.lcdui.StringItem urlItem = new javax.microedition.lcdui.StringItem("URL:  ", selected.url);
                javax.microedition.lcdui.StringItem dirItem = new javax.microedition.lcdui.StringItem("Расположение:  ", selected.baseDir);
                String statusStr = "Не завершено";
                // Only status 3 counts as completed; every other status, including 4, is shown as
                // not completed.
                if (selected.status == 3) {
                    statusStr = "Завершено";
                }
                javax.microedition.lcdui.StringItem statusItem = new javax.microedition.lcdui.StringItem("Статус:  ", statusStr);
                javax.microedition.lcdui.StringItem totalItem = new javax.microedition.lcdui.StringItem("Размер:  ", "" + selected.total + " B");
                javax.microedition.lcdui.StringItem downItem = new javax.microedition.lcdui.StringItem("Загружено:  ", "" + selected.downloaded + " B");
                javax.microedition.lcdui.StringItem noteItem = new javax.microedition.lcdui.StringItem("Итог:  ", "Поддержка сервера");
                infoForm.append(fileItem);
                infoForm.append(urlItem);
                infoForm.append(dirItem);
                infoForm.append(statusItem);
                infoForm.append(totalItem);
                infoForm.append(downItem);
                infoForm.append(noteItem);
                // Command type 2 is a BACK command, and commandAction matches it by its label and
                // returns to the previous screen.
                infoForm.addCommand(new javax.microedition.lcdui.Command("Назад", 2, 0));
                infoForm.setCommandListener(this);
                this.display.showDisplayable(infoForm);
                return;
            // Setting status 0 puts the task back in the queue, but startNextDownload only starts
            // it when no other task currently has status 1.
            case 131:
                DownloadTask task;
                task = (DownloadTask) taskList.getSelectedItem();
                if (task != null) {
                    task.status = 0;
                    startNextDownload();
                    return;
                }
                return;
            // These codes are consumed here so they never reach the superclass.
            case 133:
            case 134:
            case 135:
            case 136:
            case 175:
                return;
            case 160:
                DownloadTask currentTask;
                currentTask = (DownloadTask) taskList.getSelectedItem();
                this.renameBox = null;
                // The box holds at least 64 characters, or the whole current name if it is longer,
                // so the name always fits; constraint 0 allows any text.
                this.renameBox = new javax.microedition.lcdui.TextBox("Переименовать", currentTask.fileName, Math.max(64, currentTask.fileName.length()), 0);
                // Command type 4 is OK, and its label is what commandAction checks to apply the
                // rename.
                this.renameBox.addCommand(new javax.microedition.lcdui.Command("Ок", 4, 0));
                this.renameBox.addCommand(new javax.microedition.lcdui.Command("Назад", 2, 0));
                this.renameBox.setCommandListener(this);
                this.display.showDisplayable(this.renameBox);
                return;
            default:
                super.onValueChanged(actionCode, value);
                return;
        }
    }

    public final void setParent(BaseForm parent) {
        // The store and list are built before super.setParent so they exist by the time the parent
        // starts using this screen.
        taskStore = Folder.getInstance();
        taskList = new FileListView(this, taskStore);
        // The list sits below the tab strip at y = tabHeight; rebuildList and commandAction create
        // the same rectangle when they replace the list.
        Rect2 bounds = new Rect2(0, WidgetRenderer.tabHeight, this.bounds.width, this.bounds.height);

        taskList.setBounds(bounds);
        HttpCommunicator.getInstance().addListener(3, this.connector);
        super.setParent(parent);
        ((Browser) this.pageView).getPageModel().modified = true;
        byte[] ctx;
        // Restore the page content saved under this record key
        ctx = RecordStoreCache2.getDb3().getData(524316);
        if (ctx != null) {
            try {
                super.setPageBytes(ctx, true);
            } catch (Exception e) {
                // A failed restore is only printed, so the screen still opens, with an empty page.
                e.printStackTrace();
            }
        }
        // The scene starts disabled, which matches selectMode being false, so input begins on the
        // list.
        Engine.getScene().setEnabled(false);
        ((Browser) this.pageView).setVisible(true);
    }

    public final boolean handleKey(Event event) {
        // Event types of 260 and above carry a position, with x in wParam and y in lParam; points
        // above the bottom of the list go to the list and the rest go to the page view, with y
        // rebased. For example, with tabHeight 20 and scrollStep 100, a touch at y 150 reaches the
        // page at y 30.
        if (event.getType() >= 260) {
            if (event.lParam < WidgetRenderer.tabHeight + taskList.scrollStep) {
                setTransferMode(false);
                taskList.handleEvent(event);
            } else {
                PageModel pageModel;
                pageModel = ((Browser) this.pageView).getPageModel();
                // With no page content the event is still consumed, but focus and selectMode do
                // not change.
                if (pageModel.root != null) {
                    setTransferMode(true);
                    if (event.getType() == 260) {
                        this.pageView.checkRange(event.wParam, event.lParam - (WidgetRenderer.tabHeight + taskList.scrollStep));
                    } else if (event.getType() == 261) {
                        // An input state with priority 8 is first sent action 176 before a type
                        // 261 event reaches the page.
                        if (this.inputState != null && this.inputState.priority == 8) {
                            onValueChanged(176, -1);
                        }
                        this.pageView.isInside(event.wParam, event.lParam - (WidgetRenderer.tabHeight + taskList.scrollStep));
                    } else if (event.getType() == 262) {
                        this.pageView.contains(event.wParam, event.lParam - (WidgetRenderer.tabHeight + taskList.scrollStep));
                    }

                }
            }
            return true;
        }
        // Every other event type is handled as a key press.
        return onKeyPress(event);
    }

    public final boolean onKeyPress(Event event) {
        // Only type 257 events are examined; every other type falls through and is reported as
        // handled.
        if (event.getType() == 257) {
            // lParam 8, or wParam 53 while the setting is disabled, goes to the superclass in
            // select mode; in list mode it notifies the list and restarts the screen.
            if (event.lParam == 8 || (!Settings.getInstance().getEnabled() && event.wParam == 53)) {
                if (this.selectMode) {
                    return super.handleKey(event);
                }
                taskList.notifyListener();
                onStart();
                return true;
            }
            // While an input state exists, every key is consumed; only priorities 8 and 9 pass it
            // on, as an update for lParam 8 and as coordinates otherwise.
            if (this.inputState != null) {
                switch (this.inputState.priority) {
                    case 8:
                    case 9:
                        if (event.lParam == 8) {
                            super.inputState.update();
                        } else {
                            super.inputState.contains(event.wParam, event.lParam);
                        }
                        return true;
                    default:
                        return true;
                }
            }

            // The help key opens the delete prompt when the parent is inactive and the list has
            // items, or is sent to the parent as 53 when the parent is active; otherwise it goes
            // on to the menu lookup.
            if (this.display.isHelpKey(event.wParam)) {
                if (!((ScreenStack) this.parent).isActive() && taskList.getItemCount() > 0) {
                    onValueChanged(122, -1);
                    return true;
                }
                if (((ScreenStack) this.parent).isActive()) {
                    this.parent.onValueChanged(53, -1);
                    return true;
                }
            }
            int parsedKey;
            Event menuEntry;
            // The key is looked up first by wParam and then by lParam, and the matched entry's
            // lParam picks the action below.
            menuEntry = MenuController.findEntry(event.wParam);
            if (menuEntry == null) {
                menuEntry = MenuController.findEntry(event.lParam);
            }
            if (menuEntry != null) {
                switch (menuEntry.lParam) {
                    case 1:
                        // With a later item selected, select mode steps within the page and list
                        // mode calls pageUp; on the first item or an empty list, item 0 is
                        // selected and the parent is set busy.
                        if (taskList.getItemCount() != 0 && taskList.getSelectedIndex() > 0) {
                            if (this.selectMode) {
                                return handleStep(event);
                            }
                            taskList.pageUp();
                        } else {
                            taskList.setSelectedIndex(0);
                            setBusy(true);
                        }
                        onStart();
                        break;
                    case 2:
                        ((ScreenStack) this.parent).setActive(false);
                        // From the last item, focus can move into the page view through
                        // advanceOrWait instead of moving down the list.
                        if (taskList.getSelectedIndex() >= taskList.getItemCount() - 1) {
                            return advanceOrWait(event);
                        }
                        taskList.pageDown();
                        onStart();
                        break;
                    case 3:
                        // In select mode handleStep runs twice and its results are ignored; the
                        // selection is then cleared whether or not select mode was on.
                        if (taskList.getItemCount() != 0 && taskList.getSelectedIndex() != 0) {
                            if (this.selectMode) {
                                handleStep(event);
                                handleStep(event);
                            }
                            taskList.clearSelection();
                        } else {
                            taskList.setSelectedIndex(0);
                            setBusy(true);
                        }
                        onStart();
                        break;
                    case 4:
                        ((ScreenStack) this.parent).setActive(false);
                        // Selects the last item and then tries twice to move into the page view;
                        // the return values are not used and the event is reported as handled.
                        taskList.selectLast();
                        advanceOrWait(event);
                        advanceOrWait(event);
                        onStart();
                        break;
                    case 5:
                    case 7:
                        // Both codes step through the page in select mode; in list mode the list
                        // moves only while the parent is inactive.
                        if (this.selectMode) {
                            return handleStep(event);
                        }
                        if (!((ScreenStack) this.parent).isActive()) {
                            taskList.moveUp2();
                            onStart();
                        }
                        break;
                    case 6:
                    case 8:
                        // At the last item the key moves focus into the page view rather than down
                        // the list.
                        if (taskList.getSelectedIndex() >= taskList.getItemCount() - 1) {
                            return advanceOrWait(event);
                        }
                        taskList.moveDown2();
                        onStart();
                        break;
                    case 9:
                        if (this.selectMode) {
                            return this.fallbackHandler.handleAction(event, true);
                        }
                        // The popup opens only when no dialog is open, the parent is inactive, a
                        // real task is selected and the list is not empty; if any check fails the
                        // key is returned unhandled.
                        if (this.parent.activeDialog == null && !((ScreenStack) this.parent).active && getSelectedStatus() != -2 && getSelectedStatus() != -1 && taskList.getItemCount() > 0) {
                            this.parent.activeDialog = new PopupMenu(2);

                            // Each item's last argument is 0 when its action applies and 2 when it
                            // does not: delete needs a status of at least 0, reload needs 3 or 4,
                            // and code 131 needs 2. A task with status 2 therefore gets 0, 2 and
                            // 0.
                            parsedKey = 2;
                            if (getSelectedStatus() >= 0) {
                                parsedKey = 0;
                            }
                            this.parent.activeDialog.addItem(new MenuItem("Удалить", 122, this, parsedKey));
                            parsedKey = 2;
                            if (getSelectedStatus() == 3 || getSelectedStatus() == 4) {
                                parsedKey = 0;
                            }
                            this.parent.activeDialog.addItem(new MenuItem("Загрузить снова", 123, this, parsedKey));
                            parsedKey = 2;
                            if (getSelectedStatus() == 2) {
                                parsedKey = 0;
                            }
                            this.parent.activeDialog.addItem(new MenuItem("Итог", 131, this, parsedKey));

                            ScreenStack screenStack = (ScreenStack) this.parent;
                            int x = screenStack.bounds2.width / 2;
                            // Centres the popup on the selected row relative to the first visible
                            // row; for example, with selected 5, top 3 and row height 30, y = 2 *
                            // 30 + 15 = 75, and a completed task (status 3) moves up half a row to
                            // 60.
                            int y = (taskList.getSelectedIndex() - taskList.getTopIndex()) * FileListView.itemHeight2 + FileListView.itemHeight2 / 2;

                            if (((DownloadTask) taskList.getSelectedItem()).status == 3) {
                                y -= FileListView.itemHeight2 / 2;
                            }

                            if (screenStack.activeDialog.getItemCount() > 0) {
                                // Keep the popup inside the visible area
                                int finalX = x + screenStack.bounds2.x;
                                int finalY = y + screenStack.bounds2.y;
                                // Moves the popup back inside the stack with a 5 pixel margin; for
                                // example, with width 240, popup width 100 and finalX 170, finalX
                                // becomes 135.
                                if (finalX + screenStack.activeDialog.bounds.width > screenStack.bounds2.width) {
                                    finalX = screenStack.bounds2.width - screenStack.activeDialog.bounds.width - 5;
                                }
                                if (finalY + screenStack.activeDialog.bounds.height > screenStack.bounds2.height) {
                                    finalY = (screenStack.bounds2.y + screenStack.bounds2.height) - screenStack.activeDialog.bounds.height - 5;
                                }
                                screenStack.activeDialog.setPosition(finalX, finalY);
                                screenStack.activeDialog.setOpen(true);
                                onStart();
                            }
                            return true;
                        }
                        return false;
                    case 10:
                        // Sets the palette level to -1 and then applies the current mode again, so
                        // the change takes effect at once.
                        ColorPalette.setLevel(-1);
                        ColorPalette.setMode(ColorPalette.getMode());
                        break;
                    // Code 13 is consumed without action, 14 and 15 go to the parent stack, and
                    // unknown codes are returned unhandled.
                    case 13:
                        return true;
                    case 14:
                        ((ScreenStack) this.parent).onExit();
                        break;
                    case 15:
                        ((ScreenStack) this.parent).onEnter();
                        break;
                    default:
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Restarts only while this screen is the stack's selected item, so a screen that is not
     * showing does not restart itself.
     */
    public final void onStart() {
        if (((ScreenStack) this.parent).getSelectedItem() == this) {
            super.onStart();
        }
    }

    /**
     * Once the store holds 50 tasks, the last entry, which is the oldest because new tasks go in
     * at index 0, is removed whatever its status; canAddTask reports whether that entry is still
     * at status 0, 1 or 2.
     */
    public final void addTask(DownloadTask task) {
        // At most 50 tasks are kept; the oldest one is dropped
        if (taskStore.tasks.size() == 50) {
            taskStore.tasks.removeElementAt(taskStore.getCount() - 1);
        }
        taskStore.tasks.insertElementAt(task, 0);
        taskStore.flush();
        FileListView.showFoldersFirst = true;
        taskList.rebuildItems(taskStore.tasks);
        // Adding a task returns focus to the list, clears the selection, and starts the new task
        // if nothing else is downloading.
        this.selectMode = false;
        Engine.getScene().setEnabled(this.selectMode);
        taskList.clearSelection();
        startNextDownload();
    }

    public static boolean isListFull() {
        if (taskStore.getCount() >= 50) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing for a complete task; unlike startNextDownload it does not check resumable,
     * change the status, open the task's streams or send a Content-Length header.
     */
    public final void startDownload(DownloadTask downloadTask) {
        if (!downloadTask.isComplete()) {
            HttpRequest request = new HttpRequest(56, downloadTask.url, null);
            String rangeHeader;
            // Large files are requested in parts of 307200 bytes
            if (downloadTask.total > 307200) {
                if (downloadTask.downloaded + 307200 < downloadTask.total) {
                    rangeHeader = new StringBuffer().append("bytes=").append(downloadTask.downloaded).append("-").append(downloadTask.downloaded + 307200).toString();
                } else {
                    rangeHeader = new StringBuffer().append("bytes=").append(downloadTask.downloaded).append("-").append(downloadTask.total).toString();
                }
                request.putHeader("range", rangeHeader);
            }

            this.connector.reset();
            request.setMethod(downloadTask.method);
            request.setCacheable(true);
            request.setRetryCount(1);
            requestCounter++;
            request.setRedirectUrl(new StringBuffer().append(requestCounter).append("").toString());
            request.putHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
            if (downloadTask.label != null && !downloadTask.label.trim().equals("")) {
                request.putHeader("Referer", downloadTask.label);
            }

            // These fields are set before fetch, so the connector sees the new task from the first
            // response onward.
            this.currentRequest = request;
            this.activeTask = downloadTask;
            HttpCommunicator.getInstance().fetch(request);
            return;
        }
    }

    /**
     * Starts a download only when no task has status 1; the store is flushed in every case, so
     * status changes made by callers are saved as well.
     */
    public final void startNextDownload() {
        DownloadTask active;
        DownloadTask pending;
        active = findTaskByState(1);
        if (active == null) {
            // findTaskByState scans from the end, so this is the oldest pending task.
            pending = findTaskByState(0);
            if (pending != null) {
                pending.status = 1;
                this.connector.reset();
                // The streams of an earlier task are closed before the new task becomes active.
                if (this.activeTask != pending && this.activeTask != null) {
                    this.activeTask.closeStreams();
                }

                HttpRequest request = new HttpRequest(56, pending.url, null);
                String rangeVal;
                // Range headers are sent only for resumable tasks: tasks over 307200 bytes are
                // fetched in 307200-byte parts, and smaller ones continue open-ended, for example
                // bytes=5000-, once some bytes are saved.
                if (pending.resumable) {
                    if (pending.total > 307200) {
                        if (pending.downloaded + 307200 < pending.total) {
                            rangeVal = new StringBuffer().append("bytes=").append(pending.downloaded).append("-").append(pending.downloaded + 307200).toString();
                        } else {
                            rangeVal = new StringBuffer().append("bytes=").append(pending.downloaded).append("-").append(pending.total).toString();
                        }
                        request.putHeader("range", rangeVal);
                    } else if (pending.downloaded > 0) {
                        request.putHeader("range", new StringBuffer().append("bytes=").append(pending.downloaded).append("-").toString());
                    }
                }
                request.setMethod(pending.method);
                request.setCacheable(true);
                request.setRetryCount(1);
                requestCounter++;
                request.setRedirectUrl(new StringBuffer().append(requestCounter).append("").toString());
                request.putHeader("Content-Length", "0");
                request.putHeader("Accept", "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
                if (pending.label != null && !pending.label.trim().equals("")) {
                    request.putHeader("Referer", pending.label);
                }
                this.currentRequest = request;
                this.activeTask = pending;
                // Tasks with flags 0 open their output, and the rest resume it, before the request
                // goes out.
                if (pending.flags == 0) {
                    pending.open();
                } else {
                    pending.resume();
                }
                HttpCommunicator.getInstance().fetch(request);
            }
        }
        taskStore.flush();
    }

    /**
     * Scans from the highest index down and returns the first task with the given state; statuses
     * -1 and -2 never match.
     */
    private static DownloadTask findTaskByState(int state) {
        for (int i = taskStore.tasks.size() - 1; i >= 0; i--) {
            DownloadTask task = (DownloadTask) taskStore.tasks.elementAt(i);
            if (task.status != -1 && task.status != -2 && task.status == state) {
                return task;
            }
        }
        return null;
    }

    public final void removeSelected() {
        boolean isLast;
        // Checked before removal, so after deleting the last item the selection moves to the new
        // last item.
        isLast = taskList.isLast();
        taskList.removeSelected();
        taskStore.flush();
        if (isLast) {
            taskList.setSelectedIndex(taskList.getItemCount() - 1);
        }
        if (findTaskByState(1) == null) {
            startNextDownload();
        }
        // The list is rebuilt and keeps the current index, since mode 2 reuses the saved index.
        rebuildList(2, taskList.getSelectedIndex());
        onStart();
    }

    public final void restartTask() {
        DownloadTask task;
        task = (DownloadTask) taskList.getSelectedItem();
        // Finished tasks (status 3 or 4) lose their file and restart at 0 bytes; any other task
        // keeps its downloaded count, so a resumable one continues from where it stopped.
        if (task.status == 3 || task.status == 4) {
            FileUtil.deleteFile(task.fileName, task.baseDir);
            task.downloaded = 0;
        }
        task.status = 0;
        startNextDownload();
        // Mode 1 selects the first item in the rebuilt list.
        rebuildList(1, 0);
    }

    public final void stopRequest() {
        if (this.currentRequest != null) {
            this.currentRequest.close();
        }
    }

    public final void onActivate() {
        Folder.getInstance().save();
        this.fallbackHandler.release();
    }

    /**
     * Resets the renderer's scroller, reloads the folder, and brings the scene back in line with
     * the current selectMode.
     */
    public final void syncBounds() {
        this.session = Engine.getRenderer().getScroller();
        this.session.reset();
        Folder.getInstance().load();
        this.pageView.showMenu();
        Engine.getScene().setEnabled(this.selectMode);
    }

    /**
     * Returns false only when the store is full and the oldest task, which addTask would drop,
     * still has status 0, 1 or 2.
     */
    public static boolean canAddTask() {
        if (taskStore.getCount() >= 50) {
            DownloadTask task;
            task = (DownloadTask) taskStore.tasks.lastElement();
            if (task.status == 2 || task.status == 1 || task.status == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles both the rename box and the details form, matching commands by label; either command
     * returns to the previous screen, and a failed rename changes nothing.
     */
    public final void commandAction(javax.microedition.lcdui.Command command, Displayable displayable) {
        if (command.getLabel().equals("Ок")) {
            DownloadTask task;
            boolean fileRenamed;
            int i;
            task = (DownloadTask) taskList.getSelectedItem();
            fileRenamed = FileUtil.renameFile(task.fileName, task.baseDir, this.renameBox.getString().trim());

            if (fileRenamed) {
                i = 0;
                while (i < taskStore.tasks.size()) {
                    DownloadTask currentTask;
                    currentTask = (DownloadTask) taskStore.tasks.elementAt(i);
                    // Matches by file name only, so just the first task with that name is renamed
                    // and its note is cleared.
                    if (currentTask.fileName.equals(task.fileName)) {
                        currentTask.fileName = this.renameBox.getString().trim();
                        currentTask.note = "";
                        taskStore.tasks.setElementAt(currentTask, i);
                        break;
                    }
                    i++;

                }
                taskStore.flush();
                FileListView.showDirectories = true;
                // The list view is rebuilt from the store so it shows the new name.
                taskList = new FileListView(this, taskStore);
                Rect2 bounds;
                bounds = new Rect2(0, WidgetRenderer.tabHeight, this.bounds.width, this.bounds.height);
                taskList.setBounds(bounds);
                taskList.onStart();
            }
            this.display.restoreScreen();
        } else if (command.getLabel().equals("Назад")) {
            this.display.restoreScreen();
        }
    }

    public static FileListView getTaskList() {
        return taskList;
    }

    /**
     * Rebuilds the list view from the store: modes 0 and 4 select the last item, mode 1 the first,
     * mode 2 savedIndex, and any other mode item 0.
     */
    public final void rebuildList(int mode, int savedIndex) {
        int targetIndex;
        taskList = new FileListView(this, taskStore);
        Rect2 bounds = new Rect2(0, WidgetRenderer.tabHeight, this.bounds.width, this.bounds.height);
        taskList.setBounds(bounds);
        targetIndex = 0;
        if (mode == 0 || mode == 4) {
            targetIndex = taskList.getItemCount() - 1;
        } else if (mode == 1) {
            targetIndex = 0;
        } else if (mode == 2) {
            targetIndex = savedIndex;
        }
        taskList.setSelectedIndex(targetIndex);
        taskList.onStart();
    }

    /**
     * Each focus change between list and page view goes through here, so the scene's enabled flag
     * always follows selectMode.
     */
    private void setTransferMode(boolean transfer) {
        this.selectMode = transfer;
        Engine.getScene().setEnabled(this.selectMode);
    }

    public final void onWarning(String warning) {
    }

    public final boolean isFocusable() {
        return this.pageView.isValid();
    }

    /**
     * Saves the page content under the key that setParent reads; with no page content it returns
     * early and leaves the page view and fallback handler in place.
     */
    public final void onHide3() {
        PageModel pageModel;
        byte[] ctxBytes;
        pageModel = ((Browser) this.pageView).getPageModel();
        if (pageModel.root == null) {
            return;
        }
        ctxBytes = super.getPageBytes();
        if (ctxBytes != null) {
            RecordStore2 cache;
            cache = RecordStoreCache2.getDb3();
            cache.writeBytes(524316, ctxBytes, true);
        }
        Engine.removeObject(this.pageView);
        this.fallbackHandler.release();
    }

    /**
     * Leaves select mode only when the first list item is selected.
     */
    public final void onPause2() {
        if (taskList.getSelectedIndex() == 0) {
            this.selectMode = false;
        }
    }

    /**
     * With an empty page, or when already in the page, the event goes to the fallback handler;
     * otherwise focus moves into the page and the event is consumed.
     */
    private boolean advanceOrWait(Event event) {
        PageModel pageModel;
        pageModel = ((Browser) this.pageView).getPageModel();
        if (pageModel.root == null || this.selectMode) {
            return this.fallbackHandler.handleAction(event, true);
        }
        setTransferMode(true);
        return true;
    }

    /**
     * At the page's start, focus moves back to the list; otherwise the fallback handler takes the
     * step.
     */
    private boolean handleStep(Event event) {
        if (((Browser) this.pageView).getPageModel().isAtStart(false)) {
            setTransferMode(false);
            return true;
        }
        return this.fallbackHandler.handleAction(event, true);
    }

    /**
     * True only when the page model's current node has type code 132.
     */
    public final boolean isDownloadComplete() {
        if (((Browser) this.pageView).getPageModel().currentNode.getTypeCode() == 132) {
            return true;
        }
        return false;
    }

    /**
     * The arguments are ignored; the page gets this screen's width and the canvas height left
     * after the footer, the tab strip and the list, for example 320 - 30 - 20 - 100 = 170.
     */
    public final void setBounds(int x, int y, int width, int height) {
        ((Browser) this.pageView).onPointer(this.bounds.width, (MainCanvas.getInstance().getHeight() - WidgetRenderer.footerHeight - WidgetRenderer.tabHeight) - taskList.scrollStep, 0);
    }

    public final void onItems(int itemType, Vector items) {
    }

    /**
     * Busy makes the parent active in display mode 3; otherwise the parent only reapplies its
     * orientation.
     */
    public final void setBusy(boolean busy) {
        if (busy) {
            ((ScreenStack) this.parent).setActive(true);
            ((ScreenStack) this.parent).setDisplayMode(3);
        } else {
            ((ScreenStack) this.parent).applyOrientation();
        }
    }

    /**
     * Returns -1 when nothing is selected, the same value the checks elsewhere treat as a task to
     * skip.
     */
    public static int getSelectedStatus() {
        if (taskList.getSelectedItem() == null) {
            return -1;
        }
        return ((DownloadTask) taskList.getSelectedItem()).status;
    }

}
