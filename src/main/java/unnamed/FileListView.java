package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * UI component to display scrollable list of DownloadTask items
 *
 */
final public class FileListView extends ScrollableList {

    private DownloadScreen owner = null;
    public static final int itemHeight2 = 8 + (TextRenderer.fontPlain.getHeight() << 1);
    public static final int headerHeight = 12 + TextRenderer.fontPlain.getHeight();
    private Folder source = null;
    public static boolean showFoldersFirst = false;
    public static boolean showDirectories = false;
    public int scrollStep;

    public FileListView(DownloadScreen owner, Folder source) {
        this.owner = owner;
        this.source = source;
        // initialize items vector
        if (super.items == null) {
            super.items = new Vector();
        }
        if (source.tasks.size() != 0) {
            Object arr[] = new Object[source.tasks.size()];
            source.tasks.copyInto(arr);
            for (int i = 0; i < arr.length; i++) {
                super.items.addElement(arr[i]);
            }
        }
        // build display items
        rebuildItems(super.items);

        itemHeight = itemHeight2;
    }

    public final void notifyListener() {
        DownloadTask item = (DownloadTask) items.elementAt(selectedIndex);
        if (item.status == 1) {
            item.flags++;
            item.status = 2;
            owner.stopRequest();     // stop current request
        } else if (item.status == 0) {
            item.flags++;
            item.status = 2;
        } else if (item.status == 2) {
            if (item.downloaded == item.total) {
                item.status = 3;
            } else {
                item.status = 0;
            }
        } else if (item.status == -1) {
            // first header: toggle its group
            showFoldersFirst = !showFoldersFirst;
            rebuildItems(source.tasks);
            onStart();
            return;
        } else if (item.status == -2) {
            // second header: toggle its group
            showDirectories = !showDirectories;
            rebuildItems(source.tasks);
            onStart();
            return;
        } else if (item.status == 3) {
            ((BaseForm) owner.parent).popup.show("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0444\u0430\u0439\u043b?(\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430,\u0432\u044b\u0439\u0434\u0438\u0442\u0435 \u0438\u0437 \u0431\u0440\u0430\u0443\u0437\u0435\u0440\u0430 \u0438 \u043e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0444\u0430\u0439\u043b \u0441\u043d\u043e\u0432\u0430, \u0435\u0441\u043b\u0438 \u044d\u0442\u043e \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c)",
                    1, BrowserController.PAGE_KEY, true);
            return;
        }
        // start next download
        owner.startNextDownload();
    }

    public final void paint(Graphics g) {

        // draw
        if (items.size() > 0) {
            for (int j = 0; j < items.size(); j++) {
                if (j >= topIndex && j - topIndex < visibleCount + 1) {
                    int row = j - topIndex;
                    int y = 0;
                    DownloadTask item = (DownloadTask) items.elementAt(j);
                    if (item.status == -1) {
                        y = 0;
                    } else if (item.status == 3) {
                        y = (row - 2) * itemHeight2 + (headerHeight << 1);    // below both headers
                    } else {
                        y = (row - 1) * itemHeight2 + headerHeight;           // below the first header
                    }
                    item.draw(g, y, bounds.width, (selectedIndex == j && owner.isIdle() && !owner.selectMode), j % 2 == 1);
                }
            }
        }

        // scrollbars
        WidgetRenderer.drawScrollbar(selectedIndex, items.size(), visibleCount, bounds.width - 3, 0, (headerHeight << 1) + itemHeight2 * 3, g);
    }

    /**
     * Set dimensions for this component
     */
    public final void setBounds(Rect2 bounds) {
        this.bounds = new Rect2(bounds);
        visibleCount = 5;
        topIndex = 0;
        selectedIndex = 0;
    }

    /**
     * Delete one item, and from source folder as well.
     */
    public final void removeSelected() {
        DownloadTask item = (DownloadTask) items.elementAt(getSelectedIndex());
        items.removeElementAt(getSelectedIndex());
        FileUtil.deleteFile(item.fileName, item.baseDir);
        // remove the matching entry from the source folder
        for (int i = 0; i < source.tasks.size(); i++) {
            DownloadTask e = (DownloadTask) source.tasks.elementAt(i);
            if (e.fileName.equals(item.fileName)) {
                source.tasks.removeElementAt(i);
                break;
            }
        }
    }

    public final Object getSelectedItem() {
        if (items.size() == 0 || getSelectedIndex() == -1) {
            return null;
        }
        return items.elementAt(getSelectedIndex());
    }

    public final void setSelectedIndex(int newIndex) {
        selectedIndex = newIndex;
    }

    public final int getItemCount() {
        return items.size();
    }

    /*
     * Reset scroll position and selection
     */
    public final void clearSelection() {
        topIndex = 0;
        selectedIndex = 0;
    }

    /**
     * Select last item in list and scroll to it if needed.
     */
    public final void selectLast() {
        int total = items.size();
        if (total > 0) {
            selectedIndex = total - 1; // last index
            if (total <= visibleCount) {
                topIndex = 0;
            } else {
                topIndex = selectedIndex - visibleCount + 1;
            }
        }
    }

    /**
     * Page up: scroll up by visibleCount items.
     */
    public final void pageUp() {
        selectedIndex = selectedIndex - visibleCount;
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (topIndex > selectedIndex) {
            topIndex = selectedIndex;
        }
    }

    /**
     * Page down: scroll down by visibleCount items.
     */
    public final void pageDown() {
        if (selectedIndex == -1) {
            selectedIndex = 0;
        } else {
            selectedIndex = selectedIndex + visibleCount;
        }
        if (selectedIndex > items.size() - 1) {
            selectedIndex = items.size() - 1;
        }
        if (items.size() <= visibleCount) {
            topIndex = 0;
        } else {
            topIndex = Math.min(selectedIndex, items.size() - visibleCount);
        }
    }

    public final void moveDown2() {
        owner.setBusy(false); // reset busy state
        if (selectedIndex < items.size() - 1) {
            selectedIndex++;
        }
        // scroll down if selection moved below visible area
        if (selectedIndex > topIndex + visibleCount - 1) {
            topIndex++;
        }
    }

    public final void moveUp2() {
        // move selection up
        if (items.size() != 0 && selectedIndex > 0) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            // scroll up if selection moved above visible area
            if (selectedIndex < topIndex + 2 && topIndex > 0) {
                topIndex--;
            }
        } else {
            selectedIndex = 0; // reset selection
            topIndex = 0; // reset scroll
            owner.setBusy(true); // set busy state
        }
    }

    /**
     * Build display items from the given entries and the two group toggles.
     * Modifies the existing items vector in place to preserve references.
     */
    public final void rebuildItems(Vector entries) {
        if (entries == null) {
            return;
        }
        // Separate entries with status 3 from the others; statuses -1 and -2 are headers
        final Vector folders = new Vector(); 
        final Vector files = new Vector();
        int fileCount = 0;
        int folderCount = 0;
        Enumeration e = entries.elements();
        while (e.hasMoreElements()) {
            DownloadTask src = (DownloadTask) e.nextElement();
            if (src.status != -1 && src.status != -2) {
                if (src.status == 3) {
                    folders.addElement(src);
                    folderCount++;
                } else {
                    files.addElement(src);
                    fileCount++;
                }
            }
        }
        // clear and repopulate existing vector (preserves items object reference)
        if (items == null) {
            return;
        }
        items.removeAllElements();

        // first header item
        DownloadTask header = new DownloadTask(source);
        header.status = -1;
        header.priority = fileCount;
        items.addElement(header);

        if (showFoldersFirst) {
            Enumeration it = files.elements();
            while (it.hasMoreElements()) {
                DownloadTask src = (DownloadTask) it.nextElement();
                items.addElement(src);
            }
        }

        // second header item
        header = new DownloadTask(source);
        header.status = -2;
        header.priority = folderCount;
        items.addElement(header);

        if (showDirectories) {
            Enumeration it = folders.elements();
            while (it.hasMoreElements()) {
                DownloadTask src = (DownloadTask) it.nextElement();
                items.addElement(src);
            }
        }
        if (items.size() > 0) {
            scrollStep = ((items.size() - 2) * itemHeight2) + (headerHeight << 1);
            if (scrollStep > (headerHeight << 1) + itemHeight2 * 3) {
                scrollStep = (headerHeight << 1) + itemHeight2 * 3;
            }
        }

        if (((ScreenController) owner).pageView != null) {
            ((ScreenController) owner).pageView.onPointer(this.bounds.width,
                    MainCanvas.getInstance().getHeight() - WidgetRenderer.footerHeight
                    - WidgetRenderer.tabHeight - scrollStep,
                    0);
            ((Browser) ((ScreenController) owner).pageView).repaint();
            ((Browser) ((ScreenController) owner).pageView).getPageModel().scrollY = 0;
        }
    }

    public final void resetView(boolean showProperty, boolean showLinks) {
        // reset state
        showFoldersFirst = false;
        showDirectories = false;
        rebuildItems(source.tasks);
        selectedIndex = items.size() - 1;
        topIndex = 0;
    }
}
