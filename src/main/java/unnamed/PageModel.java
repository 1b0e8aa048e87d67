/*
 * Keeps one page's node tree with the flat lists derived from it, moves focus and vertical scroll
 * over those lists, and converts the tree to and from a compressed byte form. rebuildNodes walks
 * the tree depth-first through indexNode, sorts nodes into lists by type code, picks the initial
 * focus, then reruns the text search. scrollForward and scrollBack step through visibleNodes with
 * findNextFocus and findPrevFocus; those helpers report how far they moved through the shared
 * stepSize and backStep fields, and clampScroll bounds the result. buildCache compresses and drops
 * the tree, restoreFromCache brings it back and reindexes it, and serialize writes view state plus
 * the compressed tree and then releases everything. getInputNodes and getInputValues fill the
 * lists on demand while populated is still false.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PageModel {
    public DomNode root;
    public DomNode currentNode;
    public CompressedStore codec;
    /**
     * Nodes with type code 132, in tree order; indexNode fills it and clearLists empties it.
     */
    public Vector anchors = new Vector();
    /**
     * Nodes with type code -369; getPasswordFields reads their styleName and first attribute to
     * find a password field by name.
     */
    private Vector extraNodes = new Vector();
    /**
     * Nodes with type code -568 or 568, cast to DisplayItem. clearLists does not empty this list;
     * rebuildNodes, release and serialize do.
     */
    private Vector inputNodes = new Vector();
    /**
     * Focus order used by all navigation. It may hold disabled nodes, which is why the focus
     * finders test isHidden; currentIndex indexes into it.
     */
    public Vector visibleNodes = new Vector();
    /**
     * Nodes with type code 259; in cache mode each field node found later in tree order is
     * attached to the most recent one.
     */
    private Vector formNodes = new Vector();
    /**
     * Field nodes with type codes -730, -111, 111 and 493, in tree order; password detection scans
     * it.
     */
    public ItemList2 nodeStore = new ItemList2();
    /**
     * Index of currentNode in visibleNodes; -1 means no focus has been chosen, which lets
     * rebuildNodes pick one.
     */
    public int currentIndex = -1;
    public int viewWidth;
    public int viewHeight;
    /**
     * Acts as total content height: clampScroll keeps scrollY between viewHeight - targetY and 0,
     * so with viewHeight 300 and targetY 1000 scrollY stays within -700..0.
     */
    public int targetY;
    public int scrollX;
    /**
     * Zero or negative content offset; a node at content y is drawn at y + scrollY.
     */
    public int scrollY;
    public String encoding = "UTF-8";
    /**
     * Compressed tree record followed by the title, produced by buildCache and consumed by
     * restoreFromCache or serialize.
     */
    byte[] cachedBytes;
    public boolean enabled = true;
    public boolean ready = true;
    /**
     * Set once buildCache has run on a tree; restoreFromCache needs it together with cachedBytes.
     */
    boolean cacheValid;
    boolean released;
    public String url;
    public String homeUrl;
    private Vector searchResults;
    private String searchText;
    public PageInfo pageInfo;
    public int viewportScale = 101;
    /**
     * Set by findNextFocus to how many entries it moved past; scrollForward adds it to a running
     * step so the next search starts beyond them.
     */
    int stepSize = 1;
    public DomNode treeRoot;
    public TextSelection layoutInfo;
    public boolean modified;
    /**
     * Becomes true after the first rebuildNodes; until then getInputNodes and getInputValues fill
     * the lists themselves.
     */
    private boolean populated;
    /**
     * Cached two-slot result of getPasswordFields (slot 0 user field, slot 1 password field);
     * clearLists resets it so the next call scans again.
     */
    private Control[] passwordFields;
    public String title;
    /**
     * Set by findPrevFocus to how many entries it moved back past; scrollBack adds it to its
     * running step.
     */
    int backStep = 1;
    public int level; // -- the security check's verdict on this page, and its warning
    public String warning;

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isHomepage() {
        // Compares the whole url string against two fixed addresses; any other url, null included,
        // gives false.
        return ("tencent://homepage/".equals(url) || "http://3g.qq.com/".equals(url) ? true : false);
    }

    public final void scrollTo(int i) {
        // The new content height can leave the current offset out of range, so the code below
        // brings scrollY back inside it.
        targetY = i;
        int oldScrollY = scrollY;
        // A positive offset, or content no taller than the view, resets to 0. Otherwise, if the
        // view bottom now lies past the end, it is pulled back: viewHeight 300, scrollY -800,
        // targetY 1000 gives 1000 < 1100, so scrollY becomes -700.
        if (scrollY <= 0 && targetY >= viewHeight) {
            if (scrollY < 0 && targetY < viewHeight - scrollY) {
                scrollY = viewHeight - targetY;
            }
        } else {
            scrollY = 0;
        }
        SlideView slide = Engine.getRenderer().getScroller();
        int delta = oldScrollY - scrollY;
        // A pending slide in direction 3 is resized by the same amount the offset just moved; from
        // -800 to -700 the delta is -100, shrinking it by 100. Once it reaches zero the slide is
        // ended and marked idle.
        if (slide.slidePending && 3 == slide.slideDirection && delta != 0) {
            slide.slideRemaining = slide.slideSize += delta;
            if (slide.slideSize <= 0) {
                slide.slideSize = slide.slideRemaining = 0;
                slide.slideDirection = 0;
                slide.slidePending = false;
                slide.idle = true;
            }
        }
    }

    public final String getTitle() {
        return (this.pageInfo != null ? this.pageInfo.label : "");
    }

    public final void rebuildNodes(boolean cacheMode) {
        // inputNodes is cleared separately because clearLists leaves it untouched.
        clearLists();
        if (inputNodes != null) {
            inputNodes.removeAllElements();
        }
        indexNode(root, cacheMode);
        populated = true;
        if ((visibleNodes != null) && (visibleNodes.size() > 0)) {
            // Only for a fresh, non-cache build of a page whose homeUrl is one fixed address: the
            // first ButtonItem with a fixed theme name gets the initial focus.
            if (currentIndex == -1 && !cacheMode && visibleNodes != null && homeUrl.equals("tencent://homepage/")) {
                for (int i = 0, num = visibleNodes.size(); i < num; i++) {
                    DomNode element = (DomNode) visibleNodes.elementAt(i);
                    if (element instanceof ButtonItem && ((ButtonItem) element).theme.equals("mttsnapshot")) {
                        currentIndex = i;
                        break;
                    }
                }
            }
            // Fallback: the first enabled node whose type code is not -568 or 568; if none
            // qualifies, index 0 is kept.
            if (currentIndex == -1) {
                currentIndex = 0;
                for (int i = 0; i < visibleNodes.size(); i++) {
                    DomNode element = (DomNode) visibleNodes.elementAt(i);
                    if (element.getTypeCode() != -568 && element.getTypeCode() != 568 && element.isEnabled()) {
                        currentIndex = i;
                        break;
                    }
                }
            }
            // currentIndex can carry over from before the rebuild and exceed the new list size;
            // then nothing is selected.
            if (currentIndex >= 0 && currentIndex < visibleNodes.size()) {
                currentNode = (DomNode) visibleNodes.elementAt(currentIndex);
                currentNode.setSelected(true);
            }
        }
        searchNodes();
    }

    private void searchNodes() {
        // The vector is reused so callers holding it see the new results.
        if (searchResults == null) {
            searchResults = new Vector(1);
        } else {
            searchResults.removeAllElements();
        }
        if (searchText != null && visibleNodes != null) {
            for (int i = 0, num = visibleNodes.size(); i < num; i++) {
                DomNode childNode = (DomNode) visibleNodes.elementAt(i);
                if (childNode instanceof TextElement) {
                    char[] chars = ((TextElement) childNode).text;
                    String text = null;
                    if (chars != null) {
                        text = new String(chars);
                    }
                    // Matching is exact, on the whole text of a TextElement. What is recorded is
                    // not the text node itself but its direct children of type code -464.
                    if (text != null && text.equals(searchText)) {
                        collectItems(searchResults, childNode);
                    }
                }
            }
        }
    }

    public final void setSearchText(String text) {
        searchText = text;
        searchNodes();
    }

    private void indexNode(DomNode node, boolean cacheMode) {
        // Pre-order traversal: a node is classified before its children, so list order follows
        // document order.
        if (node != null) {
            // The if chain puts each node in at most one type list; membership in visibleNodes is
            // decided separately below.
            if (node.typeCode == -568 || node.typeCode == 568) {
                DisplayItem item = (DisplayItem) node;
                inputNodes.addElement(item);
            } else if (node.typeCode == 259) {
                FormElement form = (FormElement) node;
                formNodes.addElement(form);
            } else if ((node.typeCode == -730) || (node.typeCode == -111) || (node.typeCode == 111) || (node.typeCode == 493)) {
                // Form fields are attached to forms only in cache mode, to the last form seen so
                // far in tree order.
                if (cacheMode && (formNodes.size() > 0)) {
                    FormElement form = (FormElement) formNodes.lastElement();
                    form.addItem(node);
                }
                nodeStore.addItem(node);
            } else if (node.typeCode == -369) {
                extraNodes.addElement(node);
            } else if (node.typeCode == 132) {
                anchors.addElement(node);
            }
            // Nodes for which needsValue is true are kept only when the parent is not type code
            // 132 or that parent is focused, and their enabled flag is recomputed from isReachable
            // first. Other nodes need a styleName or tagName and must already be enabled.
            if (node.needsValue()) {
                DomNode parent = node.getParent();
                if (parent.typeCode != 132 || ((ButtonItem) parent).focused) {
                    node.setEnabled(node.isReachable());
                    visibleNodes.addElement(node);
                }
            } else if ((node.styleName != null || node.tagName != null) && node.isEnabled()) {
                visibleNodes.addElement(node);
            }
            DomNode childNode = node.firstChild;
            while (childNode != null) {
                indexNode(childNode, cacheMode);
                childNode = childNode.nextSibling;
            }
        }
    }

    private static void collectItems(Vector out, DomNode node) {
        if (out == null) {
            return;
        }
        // Only direct children are examined; deeper descendants of type code -464 are not
        // collected.
        DomNode childNode = node.firstChild;
        while (childNode != null) {
            switch (childNode.getTypeCode()) {
                case -464:
                    out.addElement(childNode);
                    break;
            }
            childNode = childNode.nextSibling;
        }
    }

    public final Vector getInputNodes() {
        // Building in cache mode skips the initial-focus rule tied to homeUrl and attaches fields
        // to forms.
        if (!populated) {
            rebuildNodes(true);
        }
        return inputNodes;
    }

    public final boolean hasVisibleInput(String name) {
        if (name == null) {
            return false;
        }
        Vector inputs = getInputNodes();
        for (int i = 0, num = inputs.size(); i < num; i++) {
            DisplayItem item = (DisplayItem) inputs.elementAt(i);
            // A label match alone is not enough; the input must also overlap the current viewport.
            if (item.label != null && item.label.equals(name) && isVisible(item)) {
                return true;
            }
        }
        return false;
    }

    public final byte[] buildCache() {
        DomNode node = this.root;
        // After one run cacheValid stays true until invalidateCache, so later calls only clear the
        // lists and keep the existing bytes.
        if (this.cacheValid) {
            this.clearLists();
        } else if (node != null && !this.cacheValid) {
            try {
                // Set before writing, so if the write throws, the flag is still true and
                // cachedBytes keeps its previous value.
                this.cacheValid = true;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(out);
                // Layout is the tree record then the title as UTF; restoreFromCache reads them
                // back in this order.
                CompressedStore.writeRecord(dos, node);
                if (title == null) {
                    title = "";
                }
                // writeUTF throws on null, hence the empty-string default just above.
                dos.writeUTF(title);
                byte[] raw = out.toByteArray();
                out.close();
                dos.close();
                // The tree is released only after its bytes are captured.
                CompressedStore.releaseRecord(this.root);
                clearLists();
                this.cachedBytes = Compressor.compress(raw);
            } catch (Throwable e) {
            }
        }
        // In every branch the live tree and its helpers are dropped; the page now exists only as
        // cachedBytes.
        this.layoutInfo = null;
        this.codec = null;
        this.currentNode = null;
        this.root = null;
        return this.cachedBytes;
    }

    private void clearLists() {
        // inputNodes is left alone here; callers that rebuild clear it themselves.
        if (formNodes != null) {
            formNodes.removeAllElements();
        }
        if (visibleNodes != null) {
            visibleNodes.removeAllElements();
        }
        if (nodeStore != null) {
            nodeStore.items.removeAllElements();
        }
        if (extraNodes != null) {
            extraNodes.removeAllElements();
        }
        if (anchors != null) {
            anchors.removeAllElements();
        }
        passwordFields = null;
    }

    public final void invalidateCache() {
        // Forces the next buildCache to serialize the tree again.
        cachedBytes = null;
        cacheValid = false;
    }

    public final void restoreFromCache() throws IOException {
        // Without both cached bytes and the valid flag there is nothing to restore, and the call
        // does nothing.
        if (cachedBytes != null && cacheValid) {
            byte[] raw = Compressor.decompress(cachedBytes);
            ByteArrayInputStream in = new ByteArrayInputStream(raw);
            DataInputStream dis = new DataInputStream(in);
            DomNode restored = new DomNode();
            CompressedStore.readRecord(dis, restored);
            try {
                // A missing or unreadable title leaves the previous title in place.
                title = dis.readUTF();
            } catch (Exception e) {
            }
            this.root = restored;
            in.close();
            dis.close();
            // Rebuilding in cache mode restores the lists and form membership for the restored
            // tree.
            rebuildNodes(true);
        }
    }

    public final void updateTreeRoot() {
        if (codec != null) {
            treeRoot = codec.backup;
        }
    }

    public final PageInfo getPageInfo() {
        return pageInfo;
    }

    public final boolean isCurrentBreak() {
        if (currentNode == null) {
            return false;
        }
        // True only for the two type codes -111 and 111.
        return ((currentNode.getTypeCode() == -111) || (currentNode.getTypeCode() == 111) ? true : false);
    }

    DomNode findNextFromCurrent() {
        DomNode item = null;
        if (this.currentNode != null) {
            // The search starts after currentIndex, so with no current node there is no next node.
            item = findNextFocus(this.currentIndex);
        }
        return item;
    }

    // Returns the next enabled node after index i, skipping the children of collapsed anchors;
    // stepSize keeps growing by the number of skipped entries.
    DomNode findNextFocus(int i) {
        stepSize = 1;
        if (visibleNodes == null || visibleNodes.size() == 0) {
            return null;
        }
        while (true) {
            DomNode item;
            // At or past the last index the result is null, which isHidden treats as not hidden,
            // so the loop returns null.
            if (i >= visibleNodes.size() - 1) {
                item = null;
            } else {
                item = getNode(i + 1);
                ButtonItem anchor = firstAnchor(item);
                // The loop moves stepSize forward while each entry still has any type-132
                // ancestor. Example: from i=2, if entries 3 and 4 sit under a collapsed anchor and
                // entry 5 does not, stepSize ends at 3 and entry 5 is the candidate.
                if (anchor != null && !anchor.focused) {
                    for (stepSize++; (i + stepSize <= visibleNodes.size() - 1) && firstAnchor(item = (DomNode) visibleNodes.elementAt(i + stepSize)) != null; stepSize++)
                        ;
                    // Running off the end of the list inside a collapsed anchor yields no
                    // candidate.
                    if (i + stepSize == visibleNodes.size()) {
                        item = null;
                    }
                }
            }
            if (!isHidden(item)) {
                return item;
            }
            i++;
        }
    }

    static ButtonItem firstAnchor(DomNode element) {
        if (element == null) {
            return null;
        }
        DomNode parent = element.getParent();
        // The search starts at the parent, so a type-132 node is not its own anchor.
        while (parent != null && parent.getTypeCode() != 132) {
            parent = parent.getParent();
        }
        return ((parent != null) ? (ButtonItem) parent : null);
    }

    static boolean isHidden(DomNode element) {
        // Null counts as not hidden, so the focus finders stop and return null at either end.
        if (element != null) {
            return !element.isEnabled();
        }
        return false;
    }

    public final int scrollForward() {
        // Returns the distance scrolled as a positive number, or 0 when the offset did not change.
        Bounds2 targetHotspot, currentHotspot;
        int baseScrollY = scrollY;
        DomNode node = findNextFromCurrent();
        int step = stepSize;
        // One scroll step in pixels; a page of movement is one step, a jump past a far target is
        // two.
        int pageStep = Engine.getScene().getScrollStep();

        // With no focusable node ahead, the page just scrolls one step.
        if (node == null) {
            scrollY -= pageStep;
            clampScroll();
            return Math.abs(scrollY - baseScrollY);
        }
        currentHotspot = currentNode.getScope();
        // Type-132 nodes are measured by their normalState bounds instead of their scope.
        if (currentNode.getTypeCode() == 132) {
            currentHotspot = ((ButtonItem) currentNode).normalState;
        }
        targetHotspot = node.getScope();

        if (targetHotspot == null) {
            return 0;
        }
        if (node.getTypeCode() == 132) {
            targetHotspot = ((ButtonItem) node).normalState;
        }
        if (currentNode.isEnabled()) {
            // Skips candidates that start above the current node's bottom, which sit on the same
            // row, until one starts below it. step grows by stepSize each time so each search
            // starts beyond what was already passed.
            while (targetHotspot.top < currentHotspot.bottom - 1) {
                node = findNextFocus(currentIndex + step);
                step += stepSize;
                if (node == null) {
                    scrollY -= pageStep;
                    clampScroll();
                    return Math.abs(scrollY - baseScrollY);
                }
                targetHotspot = node.getScope();
                if (targetHotspot == null) {
                    break;
                }
                if (node.getTypeCode() == 132) {
                    targetHotspot = ((ButtonItem) node).normalState;
                }
            }
        }

        // If the candidate starts within or above the viewport bottom, focus moves; otherwise the
        // page scrolls two steps and focus stays.
        if (targetHotspot != null && targetHotspot.top + scrollY <= viewHeight) {
            int targetBottom = targetHotspot.bottom;
            // Candidates examined are limited to a band one target-height tall (at most one page
            // step) below the first candidate's bottom.
            int targetHeight = targetHotspot.bottom - targetHotspot.top;
            if (targetHeight > pageStep) {
                targetHeight = pageStep;
            }
            int sourceLeft = currentHotspot.left;
            int leftDistance = targetHotspot.left - sourceLeft;
            if (leftDistance < 0) {
                leftDistance = -leftDistance;
            }
            DomNode selectedNode;
            // Walk on while the following nodes lie horizontally closer to the current one
            do {
                selectedNode = node;
                node = findNextFocus(currentIndex + step);
                step += stepSize;
                if (node == null) {
                    break;
                }
                targetHotspot = node.getScope();
                if (node.getTypeCode() == 132) {
                    targetHotspot = ((ButtonItem) node).normalState;
                }
                if (targetHotspot == null) {
                    break;
                }
                int nextDistance = targetHotspot.left - sourceLeft;
                if (nextDistance < 0) {
                    nextDistance = -nextDistance;
                }
                if (leftDistance <= nextDistance) {
                    break;
                }
                leftDistance = nextDistance;
            } while (targetHotspot.bottom - targetBottom < targetHeight);
            selectNode(selectedNode);
            // targetHotspot here is the last hotspot examined, not necessarily the selected one;
            // if it reaches the viewport bottom, or the old node was within a step of it, the page
            // scrolls one step.
            if (targetHotspot != null && targetHotspot.bottom + scrollY >= viewHeight) {
                scrollY -= pageStep;
                clampScroll();
            } else if (currentHotspot.bottom + scrollY >= viewHeight - pageStep) {
                scrollY -= pageStep;
                clampScroll();
            }
        } else {
            scrollY -= pageStep << 1;
            clampScroll();
        }

        // Scrolling must never move content below its top.
        if (scrollY > 0) {
            scrollY = 0;
        }
        if (scrollY != baseScrollY) {
            return Math.abs(scrollY - baseScrollY);
        }
        return 0;
    }

    /**
     * conservative also counts the focus as at the start when it sits on the same row as the first
     * node, meaning the first node's bottom lies below the current node's top + 1.
     */
    boolean isAtStart(boolean conservative) {
        DomNode current = null;
        Bounds2 currentHotspot = null, nextHotspot = null;
        if (visibleNodes != null && visibleNodes.size() > 0) {
            if (currentNode != null) {
                currentHotspot = currentNode.getScope();
            }
            current = (DomNode) visibleNodes.elementAt(0);
            if (current != null) {
                nextHotspot = current.getScope();
                if (current.typeCode == 132) {
                    nextHotspot = ((ButtonItem) current).normalState;
                }
            }
            boolean nearTop = (currentNode == null) || (currentNode == current) || (conservative && nextHotspot != null && currentHotspot != null && nextHotspot.bottom > currentHotspot.top + 1);
            if (nearTop && scrollY == 0) {
                return true;
            }
        } else {
            // With an empty list the start is reached when there is no content height; a released
            // list (null) only needs a zero offset.
            if (targetY == 0) {
                return true;
            }
            if (visibleNodes == null && scrollY == 0) {
                return true;
            }
        }
        return false;
    }

    public final int scrollBack() {
        Bounds2 targetHotspot, currentHotspot;
        // -1 tells the caller nothing lies before the current position.
        if (isAtStart(true)) {
            return -1;
        }
        int pageStep = Engine.getScene().getScrollStep();
        int baseScrollY = scrollY;
        DomNode node = findPrevFromCurrent();
        int step = backStep;
        // Results of scrollBack are negative distances; with nothing focusable before, the page
        // scrolls up one step but not past offset 0.
        if (node == null) {
            if (scrollY < 0) {
                scrollY += pageStep;
                if (scrollY > 0) {
                    scrollY = 0;
                }
                return -Math.abs(scrollY - baseScrollY);
            }
            return 0;
        }

        currentHotspot = currentNode.getScope();
        if (currentNode.getTypeCode() == 132) {
            currentHotspot = ((ButtonItem) currentNode).normalState;
        }
        targetHotspot = node.getScope();
        if (targetHotspot == null) {
            return 0;
        }
        if (node.getTypeCode() == 132) {
            targetHotspot = ((ButtonItem) node).normalState;
        }

        while (true) {
            // Skips candidates that still reach below the current node's top (same row) until one
            // ends above it.
            if (targetHotspot.bottom <= currentHotspot.top + 1) {
                break;
            }
            node = findPrevFocus(currentIndex - step);
            step += backStep;
            if (node == null) {
                if (scrollY < 0) {
                    scrollY += pageStep;
                    if (scrollY > 0) {
                        scrollY = 0;
                    }
                    return -Math.abs(scrollY - baseScrollY);
                }
                return 0;
            }
            targetHotspot = node.getScope();
            if (node.getTypeCode() == 132) {
                targetHotspot = ((ButtonItem) node).normalState;
            }
        }

        // If the candidate ends below the viewport top, focus moves; otherwise the page scrolls up
        // two steps.
        if (targetHotspot.bottom + scrollY > 0) {
            int targetBottom = targetHotspot.bottom;
            int targetHeight = targetHotspot.bottom - targetHotspot.top;
            if (targetHeight > pageStep) {
                targetHeight = pageStep;
            }
            int sourceLeft = currentHotspot.left;
            int leftDistance = targetHotspot.left - sourceLeft;
            if (leftDistance < 0) {
                leftDistance = -leftDistance;
            }
            DomNode selectedNode;
            // Walk back while the preceding nodes lie horizontally closer to the current one
            do {
                selectedNode = node;
                node = findPrevFocus(currentIndex - step);
                step += backStep;
                if (node == null) {
                    break;
                }
                targetHotspot = node.getScope();
                if (node.getTypeCode() == 132) {
                    targetHotspot = ((ButtonItem) node).normalState;
                }
                if (targetHotspot == null) {
                    break;
                }
                int nextDistance = targetHotspot.left - sourceLeft;
                if (nextDistance < 0) {
                    nextDistance = -nextDistance;
                }
                if (leftDistance <= nextDistance) {
                    break;
                }
                leftDistance = nextDistance;
            } while (targetBottom - targetHotspot.bottom < targetHeight);
            selectNode(selectedNode);
            // Scrolls up one step when the last examined hotspot is above the viewport, or the old
            // node was within a step of its top.
            if (targetHotspot != null && targetHotspot.top + scrollY < 0 && scrollY < 0) {
                scrollY += pageStep;
                if (scrollY > 0) {
                    scrollY = 0;
                }
            } else if (currentHotspot.top + scrollY < pageStep && scrollY < 0) {
                scrollY += pageStep;
                if (scrollY > 0) {
                    scrollY = 0;
                }
            }
        } else {
            scrollY += pageStep << 1;
            if (scrollY > 0) {
                scrollY = 0;
            }
        }

        if (scrollY != baseScrollY) {
            return -Math.abs(scrollY - baseScrollY);
        }
        return 0;
    }

    DomNode getNode(int i) {
        DomNode item = null;
        // An index past the end gives null instead of an exception.
        if (visibleNodes != null && visibleNodes.size() > i) {
            item = (DomNode) visibleNodes.elementAt(i);
        }
        return item;
    }

    // Returns the previous enabled node before index i, skipping the children of collapsed anchors;
    // backStep keeps growing by the number of skipped entries.
    DomNode findPrevFocus(int i) {
        backStep = 1;
        if (visibleNodes == null || visibleNodes.size() == 0) {
            return null;
        }
        while (true) {
            DomNode item;
            // Index 0 and below give no candidate, which ends the loop with null.
            if (i <= 0) {
                item = null;
            } else {
                item = getNode(i - 1);
                ButtonItem anchor = firstAnchor(item);
                if (anchor != null && !anchor.focused) {
                    // Mirror of findNextFocus: backStep grows while entries before i still have a
                    // type-132 ancestor.
                    for (backStep++; (i - backStep >= 0) && firstAnchor(item = (DomNode) visibleNodes.elementAt(i - backStep)) != null; backStep++)
                        ;
                    // Running off the start of the list inside a collapsed anchor yields no
                    // candidate.
                    if (i - backStep == -1) {
                        item = null;
                    }
                }
            }
            if (!isHidden(item)) {
                return item;
            }
            i--;
        }
    }

    void setCurrent(DomNode newNode, int i) {
        // A null node or negative index leaves focus unchanged; a disabled node becomes current
        // without being marked selected.
        if (newNode != null && i >= 0) {
            if (currentNode != null) {
                currentNode.setSelected(false);
            }
            currentNode = newNode;
            currentIndex = i;
            if (currentNode.isEnabled()) {
                currentNode.setSelected(true);
            }
        }
    }

    void selectFirst() {
        if (visibleNodes == null || visibleNodes.size() == 0) {
            return;
        }
        int i = -1;
        DomNode element;
        // Stops at the first non-hidden entry; if every entry is hidden, the last entry becomes
        // current.
        do {
            element = (DomNode) visibleNodes.elementAt(++i);
        } while (isHidden(element) && i < visibleNodes.size() - 1);
        setCurrent(element, i);
    }

    void selectLast() {
        if (visibleNodes == null || visibleNodes.size() == 0) {
            return;
        }
        int i = visibleNodes.size();
        DomNode element;
        // Mirror of selectFirst: if every entry is hidden, entry 0 becomes current.
        do {
            element = (DomNode) visibleNodes.elementAt(--i);
        } while (isHidden(element) && i > 0);
        setCurrent(element, i);
    }

    DomNode findPrevFromCurrent() {
        DomNode item = null;
        if (this.currentNode != null) {
            item = findPrevFocus(this.currentIndex);
        }
        return item;
    }

    boolean selectNode(DomNode node) {
        boolean isEnabled;
        int index = -1;
        if (node != null && visibleNodes != null) {
            // indexOf compares with equals in a linear scan; a node not in the list leaves focus
            // unchanged.
            index = visibleNodes.indexOf(node);
        }
        if (node != null && index >= 0) {
            if (currentNode != null) {
                currentNode.setSelected(false);
            }
            currentNode = node;
            currentIndex = index;
            isEnabled = currentNode.isEnabled();
            if (isEnabled) {
                currentNode.setSelected(true);
            }
        } else {
            isEnabled = false;
        }
        // Returns whether the new current node is enabled, false if no move happened.
        return isEnabled;
    }

    public final boolean isSearchResult(DomNode node) {
        if (searchResults != null) {
            // Results are the type -464 children gathered by searchNodes, not the matched text
            // nodes.
            return ((searchResults.indexOf(node) != -1) ? true : false);
        }
        return false;
    }

    public final DomNode getFirstSearchResult() {
        DomNode item = null;
        if (searchResults != null && searchResults.size() > 0) {
            item = (DomNode) searchResults.elementAt(0);
        }
        return item;
    }

    public final DomNode getRoot() {
        return root;
    }

    public final void release() {
        // Each list is emptied and then set to null; afterwards isAtStart treats the null
        // visibleNodes as being at the start.
        if (formNodes != null) {
            formNodes.removeAllElements();
            formNodes = null;
        }
        if (visibleNodes != null) {
            visibleNodes.removeAllElements();
            visibleNodes = null;
        }
        if (nodeStore != null) {
            nodeStore.items.removeAllElements();
            nodeStore = null;
        }
        if (anchors != null) {
            anchors.removeAllElements();
            anchors = null;
        }
        if (inputNodes != null) {
            inputNodes.removeAllElements();
            inputNodes = null;
        }
        searchResults = null;
        if (root != null) {
            // Node records are released before the root reference is dropped.
            CompressedStore.releaseRecord(root);
            root = null;
        }
        root = null;
        treeRoot = null;
        codec = null;
        released = false;
    }

    public final void resetInputs(DomNode node) {
        if (node == null) {
            return;
        }
        // Only nodes with type code -568 or 568 are cleared, but the walk visits the whole
        // subtree.
        if (node.getTypeCode() == -568 || node.getTypeCode() == 568) {
            ((DisplayItem) node).clearImages();
        }
        for (DomNode child = node.firstChild; child != null; child = child.nextSibling) {
            resetInputs(child);
        }
    }

    public final byte[] serialize() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        try {
            // Layout: four ints, a boolean, an optional page-info block, length-prefixed cache
            // bytes, then the input count.
            dos.writeInt(scrollX);
            dos.writeInt(scrollY);
            dos.writeInt(currentIndex);
            dos.writeInt(targetY);
            dos.writeBoolean(enabled);

            if (pageInfo != null) {
                dos.writeBoolean(true);
                PageInfo info = pageInfo;
                // writeUTF throws on null, so missing strings are stored as empty, and a missing
                // detail as a fixed encoding name.
                if (info.label == null) {
                    info.label = "";
                }
                if (info.source == null) {
                    info.source = "";
                }
                if (info.target == null) {
                    info.target = "";
                }
                if (info.detail == null) {
                    info.detail = "UTF-8";
                }
                dos.writeUTF(info.label);
                dos.writeUTF(info.source);
                dos.writeUTF(info.target);
                dos.writeUTF(info.detail);
                dos.writeInt(info.rowIndex);
                dos.writeInt(info.colIndex);
                dos.writeInt(info.linkColor);
                dos.writeInt(info.visitedColor);
                // The page info is cleared once written.
                pageInfo = null;
            } else {
                dos.writeBoolean(false);
            }

            if (cachedBytes == null) {
                // buildCache only writes bytes if the tree is still present and no valid cache
                // exists; otherwise a length of 0 is written.
                buildCache();
            }
            if (cachedBytes != null) {
                dos.writeInt(cachedBytes.length);
                dos.write(cachedBytes, 0, cachedBytes.length);
                cachedBytes = null;
            } else {
                dos.writeInt(0);
            }
            dos.writeInt(inputNodes.size());

            // After writing, the model keeps no tree, lists or cached bytes.
            CompressedStore.releaseRecord(root);
            clearLists();
            layoutInfo = null;
            codec = null;
            currentNode = null;
            root = null;
            inputNodes.removeAllElements();
            inputNodes = null;
            return out.toByteArray();
        } catch (IOException ioe) {
            return null;
        }
    }

    public final Vector getInputValues() {
        if (!populated) {
            try {
                restoreFromCache();
            } catch (Exception e) {
            }
        }
        // Labels come back in input order and may include null labels.
        int size = inputNodes.size();
        Vector labels = new Vector(1);
        for (int i = 0; i < size; i++) {
            DisplayItem item = (DisplayItem) inputNodes.elementAt(i);
            labels.addElement(item.label);
        }
        return labels;
    }

    public final boolean isVisible(DomNode item) {
        if (item == null) {
            return false;
        }
        Bounds2 scope = item.getScope();
        // The viewport in content coordinates starts at -scrollY: with scrollY -500 and viewHeight
        // 300 it spans 500 to 800. The overlap test is strict, so a node only touching an edge is
        // not visible.
        int top = -scrollY;
        int bottom = top + viewHeight;
        int left = -scrollX;
        int right = left + viewWidth;
        return scope.top < bottom && scope.bottom > top && scope.left < right && scope.right > left;
    }

    public final Control[] getPasswordFields() {
        // Once computed, even with both slots null, the result is reused until clearLists resets
        // it.
        if (passwordFields != null) {
            return passwordFields;
        }
        passwordFields = new Control[2];
        Control usernameTarget = null;
        boolean found = false;
        DomNode fieldNode;
        for (int i = 0, n = nodeStore.items.size(); i < n; i++) {
            switch ((fieldNode = nodeStore.getItem(i)).getTypeCode()) {
                case -730: {
                    Control field = (Control) fieldNode;
                    // Type 5 fields always count as passwords; type 9 fields count only when a
                    // name looks like one, otherwise each becomes the latest user-field candidate,
                    // so the user field is the last such field before the password.
                    switch (field.inputType) {
                        case 9:
                            if (isPasswordField(field)) {
                                passwordFields[1] = field;
                                found = true;
                                break;
                            }
                            usernameTarget = field;
                            break;
                        case 5:
                            if (isPasswordField(field)) {
                                passwordFields[1] = field;
                                found = true;
                            }
                            break;
                    }
                }
                break;
            }
            if (found) {
                break;
            }
        }
        if (found) {
            passwordFields[0] = usernameTarget;
        } else if (enabled) {
            DomNode scriptNode;
            String[] pair;
            String expression;
            for (int i = 0, n = extraNodes.size(); i < n; i++) {
                String styleName = (scriptNode = (DomNode) extraNodes.elementAt(i)).styleName;
                if (isPasswordName(styleName) && (pair = MarkupUtils.parseVariableSpec(GeneralUtils.bytesToString(scriptNode.attributes[0]))) != null) {
                    expression = pair[0];
                } else {
                    expression = null;
                }
                if (expression != null) {
                    // Type 9 fields scanned before the match become the user candidate; a later
                    // matching extra node overwrites both slots.
                    for (int j = 0, m = nodeStore.items.size(); j < m; j++) {
                        if ((fieldNode = nodeStore.getItem(j)).getTypeCode() == -730) {
                            if (expression.equals(fieldNode.styleName)) {
                                passwordFields[1] = (Control) fieldNode;
                                found = true;
                                break;
                            }
                            Control possibleUser = (Control) fieldNode;
                            if (possibleUser.inputType == 9) {
                                usernameTarget = possibleUser;
                            }
                        }
                    }
                }
                if (found) {
                    passwordFields[0] = usernameTarget;
                }
            }

        }
        return passwordFields;
    }

    private boolean isPasswordField(Control control) {
        if (control.inputType == 5) {
            return true;
        }
        if (control.inputType == 9) {
            if (isPasswordName(control.styleName)) {
                return true;
            }
            if (isPasswordName(control.tagName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPasswordName(String name) {
        if (name == null) {
            return false;
        }

        // Case-insensitive: "userPwd" matches by suffix, while "p" and "pass" must match exactly.
        name = name.toLowerCase();
        return (name.endsWith("password") || name.endsWith("pwd") || name.endsWith("passwd") || name.equals("p") || name.equals("pass"));
    }

    public final void selectPasswordField(Control passwordField) {
        DomNode item;
        for (int i = 0, n = nodeStore.items.size(); i < n; i++) {
            if ((item = nodeStore.getItem(i)).getTypeCode() == -730) {
                Control field = (Control) item;
                // Unchecks every type 6 field sharing the given field's styleName (ignoring case),
                // so only the given field stays checked.
                if (field.inputType == 6 && field.styleName != null && field.styleName.equalsIgnoreCase(passwordField.styleName)) {
                    field.checked = false;
                }
            }
        }
        passwordField.checked = true;
    }

    public final boolean hasPendingScroll() {
        // False only when the view bottom is exactly at targetY; with viewHeight 300 and targetY
        // 1000 that is scrollY -700.
        return !(-scrollY + viewHeight == targetY);
    }

    public final boolean hasOffset() {
        return !(scrollY == 0);
    }

    public final void clampScroll() {
        // The lower bound is applied first and the cap at 0 last, so content shorter than the view
        // ends at 0: viewHeight 300, targetY 200 gives 100, then 0.
        if (scrollY < viewHeight - targetY) {
            scrollY = viewHeight - targetY;
        }
        if (scrollY > 0) {
            scrollY = 0;
        }
    }

}
