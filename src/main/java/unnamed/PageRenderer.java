/*
 * Paints a laid-out page tree in two layers: first into the off-screen buffer of a SlideView,
 * which is then copied to the target Graphics, and then as overlays drawn straight onto that
 * target for a select element's option list, the selected current node, selection highlights and
 * carets. paint drives it all: it replays the slide steps queued by scrollBy, repainting the tree
 * each time through the recursive paintNode, which picks a painter by node type code. The theme
 * and the selection coordinates are copied into fields at each paint and read by the helpers.
 * setSize must run before painting, since the constructor leaves the viewport at zero size.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders a page's node tree onto a graphics context, with scroll
 * animation and text selection support.
 *
 * @see SlideView
 */
public final class PageRenderer implements Renderable {

    /**
     * Off-screen slide buffer. Every tree repaint inside the scroll loop of paint draws into its
     * frame graphics, and scrollBy and toScreenY read and write its offsets, offsetIndex, baseY
     * and slideDirection.
     */
    private SlideView scroller;

    /**
     * Loaded on first use by getDownloadIcon and then reused. It is the fallback drawn when an
     * image cannot be shown.
     */
    private Image downloadIcon;

    /**
     * Set only by setSize. paint clips to this width, and paintCaret clamps caret and label
     * positions against it.
     */
    private int viewWidth;

    /**
     * Set only by setSize. paint clips to this height, and scrollBy drops any slide whose size
     * reaches it.
     */
    private int viewHeight;

    /**
     * Copied from page.layoutInfo on every paint. It is null when the page has no selection, and
     * in that case selectionMode is -1 and the selection coordinate fields below are not
     * refreshed.
     */
    private TextSelection selectionRange;

    /**
     * Holds the trackingState of selectionRange, or -1 when there is no selection. The text
     * painters draw translucent highlights only when it is 1, and paintNode skips background fills
     * whenever it is not -1.
     */
    private int selectionMode = -1;

    /**
     * Index into selectionRange.segments of the first selected text node. Segments before it are
     * not drawn in the selection pass.
     */
    private int selStartIndex;

    /**
     * Index into selectionRange.segments of the last selected text node. Segments after it are not
     * drawn in the selection pass.
     */
    private int selEndIndex;

    /**
     * The text node where the selection starts. A segment whose index equals selStartIndex is
     * treated as a boundary segment.
     */
    private DomNode selStartNode;

    /**
     * Character position inside the start run at which the selection begins. It is measured from
     * the start of the run.
     */
    private int selStartChar;

    /**
     * Index of the line run, in the start node's lineRanges, that holds the selection start.
     */
    private int selStartOffset;

    /**
     * The text node where the selection ends. It may be the same node as selStartNode.
     */
    private DomNode selEndNode;

    /**
     * Character count from the start of the end run up to where the selection ends.
     */
    private int selEndChar;

    /**
     * Index of the line run, in the end node's lineRanges, that holds the selection end.
     */
    private int selEndOffset;

    /**
     * True only while an overlay pass for selection mode 1 is running. In that pass paintNode
     * paints text node types and nothing else.
     */
    private boolean selectionActive;

    /**
     * Refreshed from Engine.getScene() at the top of each paint. Every painting helper reads it,
     * so they all depend on paint having run first.
     */
    private Theme theme;

    /**
     * Cleared at the start of each replayed slide step in paint.
     */
    private boolean repaintNeeded = false;

    /**
     * Creates a renderer with zero-size viewport.
     * Call {@link #setSize(int, int)} before painting.
     */
    public PageRenderer() {
        // viewWidth and viewHeight are still 0 here, so the buffer starts empty until setSize
        // supplies real dimensions.
        this.scroller = new SlideView();
        this.scroller.setSize(0, 0, this.viewWidth, this.viewHeight);
    }

    /**
     * Paints the page represented by {@code page} onto {@code g}.
     */
    public final void paint(Graphics g, PageModel page) {
        // Cleared first so that the buffer repaints in the scroll loop below paint every node
        // type. It becomes true only later, once selection mode 1 is read for the overlay pass.
        selectionActive = false;
        theme = Engine.getScene();
        // With no root or no laid-out root there is nothing to draw. If a slide is still queued or
        // unfinished, the scroller is reset and its frame painted once, so the animation state
        // does not carry over to the next page.
        if (page == null || page.root == null || page.root.getScope() == null) {
            if (scroller.slidePending || scroller.slideRemaining > 0) {
                scroller.reset();
                scroller.beginFrame();
                scroller.paint(g);
            }
            return;
        }

        // The caller's clip is saved here and restored at the very end. Everything in between is
        // limited to the viewport rectangle.
        int saveX = g.getClipX();
        int saveY = g.getClipY();
        int saveW = g.getClipWidth();
        int saveH = g.getClipHeight();
        g.clipRect(0, 0, viewWidth, viewHeight);

        SlideView s = scroller;
        s.bgColor = theme.getBackgroundColor();

        // Content-space band currently on screen. scrollY is the offset added to content y to
        // reach screen y, so with scrollY -300 and a view height of 400 this band runs from 300 to
        // 700.
        int viewTop = -page.scrollY;
        int viewBot = viewTop + page.viewHeight;
        // page.ready is consumed once. A page that has just become ready cancels any slide in
        // progress through stopScroll, so its first frame is drawn without animation.
        if (page.ready) {
            page.ready = false;
            stopScroll();
        }

        int playCount;
        // Runs once for each queued slide step. scrollBy stores one or two offsets, and each pass
        // repaints the whole tree into a fresh frame and then advances scrollOffset by that step.
        // Clearing offsets after the last step ends the loop. With nothing queued the loop is
        // skipped and the existing buffer is shown unchanged.
        while ((playCount = (scroller.offsets != null) ? 1 : 0) != 0) {
            repaintNeeded = false;
            Graphics offG = scroller.beginFrame();
            // Each frame starts from the theme's font and text colour. The node painters change
            // both as they go, so this reset keeps one frame's last colour from leaking into the
            // next.
            offG.setFont(theme.getCurrentFont());
            offG.setColor(theme.getTextColor());
            paintNode(page, offG, page.root, viewTop, viewBot, false);
            SlideView sp = scroller;
            // Moves the buffer graphics back by the frame origin and restores a full-buffer clip,
            // so the next step starts from the buffer's own coordinates.
            sp.snapshotGraphics.translate(-sp.x, -sp.drawY);
            sp.snapshotGraphics.setClip(0, 0, sp.width, sp.height);
            if (sp.offsets != null) {
                // The buffer is circular. Adding pageHeight before the modulo keeps backward steps
                // non-negative: with pageHeight 400, scrollOffset 50 and a step of -120, the
                // result is (50 - 120 + 400) % 400 = 330. scrollBy splits steps so that none
                // exceeds pageHeight, so one added pageHeight is enough.
                sp.scrollOffset = (sp.scrollOffset + sp.offsets[sp.offsetIndex] + sp.pageHeight) % sp.pageHeight;
                if (sp.offsetIndex == sp.offsets.length - 1) {
                    sp.offsets = null;
                } else {
                    sp.offsetIndex++;
                }
            }
        }

        // Copies the buffer to the target. Everything drawn after this goes straight onto g, on
        // top of the page.
        scroller.paint(g);

        // Option-list overlay for a ±111 group that is the current node while viewportScale is
        // 102. The list geometry uses content coordinates, so g is translated by scrollY for the
        // duration of the overlay and translated back afterwards.
        if (page.viewportScale == 102 && (page.currentNode.getTypeCode() == -111 ||
                page.currentNode.getTypeCode() == 111)) {
            int scrollShift = page.scrollY;
            g.translate(0, scrollShift);
            GroupElement select = (GroupElement) page.currentNode;
            Font savedFont;
            // The list font comes from the group's style pool entry when there is one. Otherwise
            // it keeps the current face and style at the theme's current font size.
            if (select.poolEntry != null) {
                savedFont = Font.getFont(0, select.poolEntry.style.fontStyle,
                        select.poolEntry.style.fontSize);
            }
            else {
                savedFont = Font.getFont(g.getFont().getFace(), g.getFont().getStyle(),
                        theme.getCurrentFont().getSize());
            }
            g.setFont(savedFont);
            Bounds2 range = select.getScope();
            // listSpace is the room below the control on screen. listAbove is true when the room
            // above is no larger. In that case paintTextArea and drawSelectList open the list
            // downward from the control's bottom edge. Example: view 300 high, control on screen
            // from 100 to 120, so listSpace is 180, 100 <= 180 and the list opens downward.
            int listSpace = page.viewHeight - (range.bottom + page.scrollY);
            boolean listAbove = range.top + page.scrollY <= listSpace;
            // select.x is used as the number of visible rows. Single groups get the plain list,
            // and groups with multiple set get the checkbox list.
            if (!select.multiple) {
                paintTextArea(page, g, select, listAbove, select.x);
            }
            else {
                int visCount = select.x;
                drawSelectList(page, select, g, listAbove, visCount);
            }
            g.translate(0, -scrollShift);
        }

        // Selection state is re-read on every paint, so a selection that has been cleared on the
        // page stops being drawn on the next frame.
        selectionRange = page.layoutInfo;
        if (selectionRange != null) {
            selectionMode = selectionRange.trackingState;
        }
        else {
            selectionMode = -1;
        }
        // Selection overlay. The tree is painted again straight onto g with selectionPaint true,
        // in content coordinates shifted by scrollY, and then both carets are drawn. This pass
        // draws highlights, or in other modes boundary text, on top of the copied buffer.
        if (selectionMode != -1) {
            if (selectionMode == 1) {
                selectionActive = true;
            }
            // getSelectionRange returns start node, end node, and then six ints in this order:
            // start segment, start run, start char, end segment, end run, end char.
            Object[] rangeInfo = selectionRange.getSelectionRange();
            selStartNode = (DomNode) rangeInfo[0];
            selEndNode = (DomNode) rangeInfo[1];
            int[] rangeCoords = (int[]) rangeInfo[2];
            selStartIndex = rangeCoords[0];
            selStartOffset = rangeCoords[1];
            selStartChar = rangeCoords[2];
            selEndIndex = rangeCoords[3];
            selEndOffset = rangeCoords[4];
            selEndChar = rangeCoords[5];
            if (page != null) {
                int pageShift = page.scrollY;
                int contentTop = -page.scrollY;
                int contentBot = contentTop + page.viewHeight;
                g.translate(0, pageShift);
                paintNode(page, g, page.root, contentTop, contentBot, true);
                g.translate(0, -pageShift);
            }
            paintCaret(g, page, selStartNode, selStartOffset, selStartChar);
            paintCaret(g, page, selEndNode, selEndOffset, selEndChar);
        }
        else {
            // Without a selection, the current node is repainted on top when it is selected, the
            // theme is enabled and the scroller is idle, so no slide is in progress. The font size
            // and colour of g are saved first and restored after the repaint.
            boolean cursorActive = theme.isEnabled() && scroller.idle;
            if (page != null && cursorActive && page.currentNode != null &&
                    page.currentNode.isSelected()) {
                int savedSize = g.getFont().getSize();
                int savedColor = g.getColor();
                g.setFont(Font.getFont(g.getFont().getFace(), g.getFont().getStyle(),
                        theme.getCurrentFont().getSize()));
                int pageShift = page.scrollY;
                g.translate(0, pageShift);
                paintNode(page, g, page.currentNode, 0, page.targetY, true);
                g.translate(0, -pageShift);
                g.setColor(savedColor);
                g.setFont(Font.getFont(g.getFont().getFace(), g.getFont().getStyle(), savedSize));
            }
        }
        // Restores the clip saved at entry. The early return for an empty page leaves the clip
        // unchanged and so does not need this.
        g.setClip(saveX, saveY, saveW, saveH);
    }

    /**
     * Fallback style for nodes with no pool entry: plain style at the theme font size with a fresh
     * background record. A new object is built on every call, so changes to it are not kept.
     */
    private ComputedStyle createDefaultStyle() {
        ComputedStyle result = new ComputedStyle();
        result.background = new ItemInfo();
        result.style.fontSize = theme.getFontSize();
        result.style.fontStyle = 0;
        return result;
    }

    /**
     * Style used for every node when page.enabled is set. It is plain, at the theme font size,
     * with a background reset through ItemInfo.reset, so the node's own pool style is ignored.
     */
    private ComputedStyle createClearedStyle() {
        ComputedStyle result = new ComputedStyle();
        result.background = new ItemInfo();
        result.background.reset();
        result.style.fontStyle = 0;
        result.style.fontSize = theme.getFontSize();
        return result;
    }

    /**
     * Recursive painter. It skips the page's treeRoot marker, nodes without a scope and floating
     * nodes, each together with its subtree. It then tests visibility, fills the background,
     * paints by type code, walks the children and finally draws border decorations. A node that is
     * not visible gets updateTree() instead, and its subtree is not visited.
     */
    private void paintNode(PageModel page, Graphics g, DomNode node, int viewTop, int viewBot, boolean selectionPaint) {
        DomNode marker;
        if ((marker = page.treeRoot) != null && node == marker) {
            return;
        }
        Bounds2 cacheRect;
        if ((cacheRect = node.getScope()) == null) {
            return;
        }

        boolean drawChildren;
        ComputedStyle style;
        // When page.enabled is false the node's shared pool entry is used as the style, so the
        // meter changes made in the switch below stay on the node. When it is true a fresh cleared
        // style is used and those changes are discarded.
        if (!page.enabled) {
            if ((style = node.poolEntry) == null) {
                style = createDefaultStyle();
            }
        }
        else {
            style = createClearedStyle();
        }

        int nodeType = node.getTypeCode();
        // A floating value of 1 skips the node and all of its children.
        if (style.floating == 1) {
            return;
        }

        drawChildren = true;
        boolean isMainSelection = selectionPaint;
        DomNode subject = node;
        PageModel pageContext = page;
        PageRenderer renderer = this;
        boolean leafGroup;
        // In buffer passes visibility is checked against the scroller in screen y, which is
        // content top plus scrollY, and a zero width counts as the full view width. In selection
        // passes the page's own visibility test is used.
        if (!isMainSelection && renderer.scroller != null) {
            Bounds2 rect;
            int w = (rect = subject.getScope()).right - rect.left;
            leafGroup = renderer.scroller.isVisible(rect.left, rect.top + pageContext.scrollY, w == 0 ?
                    pageContext.viewWidth : w, rect.bottom - rect.top);
        }
        else {
            leafGroup = pageContext.isVisible(subject);
        }
        boolean inVisibleRange = leafGroup;
        if (inVisibleRange) {
            int savedColor = g.getColor();
            int bgColor = -1;
            if (style.background != null) {
                // The background code is scaled by the palette level. A scaled result of -1 counts
                // as no background.
                bgColor = ColorPalette.scaleColor(style.background.code, (byte) ColorPalette.level);
            }
            // Background fills happen only in normal buffer painting: they are skipped while the
            // theme is highlighted or any selection exists, and for the listed type codes, whose
            // painters draw their own boxes or nothing.
            if (bgColor != -1 && !theme.isHighlighted() && selectionMode == -1) {
                switch (node.getTypeCode()) {
                    case -730:
                    case -576:
                    case -456:
                    case -464:
                    case -67:
                    case -246:
                    case 17:
                    case 69:
                    case 67:
                    case 132:
                    case 196:
                    case 246:
                    case 425:
                    case 765:
                        break;
                    default:
                        g.setColor(bgColor);
                        // x is shifted by scrollX and y goes through toScreenY, so the fill lines
                        // up with the text painted for the same node in this pass.
                        g.fillRect(cacheRect.left + page.scrollX, toScreenY(page, cacheRect.top, selectionPaint), cacheRect.right - cacheRect.left, cacheRect.bottom - cacheRect.top);
                        break;
                }
            }

            g.setColor(savedColor);
            // In the mode-1 selection pass only text node types are painted, and form fields,
            // images and links are left as drawn in the buffer. Children are still walked, because
            // text nodes sit deeper in the tree.
            if (selectionActive) {
                switch (nodeType) {
                    case 196:
                    case -464:
                    case 83:
                        paintTextNode(page, g, node, style, selectionPaint);
                        break;
                }
            }
            else {
                switch (nodeType) {
                    case -464:
                    case 196:
                    case 83:
                        paintTextNode(page, g, node, style, selectionPaint);
                        break;
                    case -730:
                        paintFormField(page, g, (Control) node, style, selectionPaint);
                        break;
                    case -266:
                    case 266:
                    case 281:
                        // These cases paint nothing themselves. They only adjust the style's meter
                        // amounts before the children are painted and the decorations drawn.
                        style.style.fillMeterA((short) 100);
                        break;
                    case 661:
                        style.style.fillMeterB((short) 100);
                        break;
                    case -220:
                    case 220:
                        style.style.setAmount(8, (short) 100);
                        break;
                    case 1000:
                        paintShortcut(page, g, node, selectionPaint);
                        break;
                    case 197:
                    case 202:
                        style.style.fillMeterA((short) 100);
                        style.style.setAmount(0, (short) 100);
                        break;
                    case 187:
                    case 192:
                        style.style.fillMeterA((short) 100);
                        style.style.setAmount(8, (short) 100);
                        break;
                    case 138:
                    case 212:
                    case 217:
                        style.style.fillMeterA((short) 100);
                        style.style.setAmount(16, (short) 100);
                        break;
                    case 132:
                        // The link painter decides on its own whether to paint the link's
                        // children, so the generic child walk below is turned off.
                        paintLinkBox(page, g, (ButtonItem) node, style, viewTop, viewBot, selectionPaint);
                        drawChildren = false;
                        break;
                    case -568:
                    case 568:
                        paintImageBox(page, g, (DisplayItem) node, style, selectionPaint);
                        break;
                    case 207:
                    {
                        DomNode ruleNode = node;
                        if ((g == null) || (ruleNode == null)) {
                            throw new NullPointerException();
                        }
                        Bounds2 bx;
                        (bx = new Bounds2()).left = ruleNode.getScope().left + page.scrollX;
                        bx.right = ruleNode.getScope().right + page.scrollX;
                        bx.top = toScreenY(page, ruleNode.getScope().top, false);
                        bx.bottom = toScreenY(page, ruleNode.getScope().bottom, false);
                        if (bx.right >= page.viewWidth) {
                            bx.right = page.viewWidth - 2;
                        }
                        g.drawLine(bx.left, bx.top, bx.right, bx.top);
                        break;
                    }
                    case 111:
                    case -111:
                    {
                        GroupElement group;
                        Bounds2 panel;
                        if ((g == null) || ((group = (GroupElement) node) == null)) {
                            throw new NullPointerException();
                        }
                        panel = new Bounds2();
                        panel.left = group.getScope().left + page.scrollX;
                        panel.right = group.getScope().right + page.scrollX;
                        panel.top = toScreenY(page, group.getScope().top, selectionPaint);
                        panel.bottom = toScreenY(page, group.getScope().bottom, selectionPaint);
                        // A selectedIndex of -1 means the group has not been painted before. The
                        // first paint zeroes width and takes the starting selection from
                        // startOffset.
                        if (group.selectedIndex == -1) {
                            group.width = 0;
                            group.selectedIndex = group.startOffset;
                        }
                        char[] labelChars;
                        // The dropdown shows the selected label inset by one pixel at the sides
                        // and two at the top. It is drawn in its focused look only in the overlay
                        // pass, when the group is selected and the theme is enabled. The group's
                        // children are not walked.
                        if ((labelChars = group.selectedText()) != null && labelChars.length > 0) {
                            Font f = g.getFont();
                            g.setFont(Font.getFont(0, style.style.fontStyle, style.style.fontSize));
                            theme.drawDropdown(labelChars, group.isSelected() && theme.isEnabled() && selectionPaint, panel.left + 1, panel.top + 2, panel.right - panel.left - 2, panel.bottom - panel.top - 2, g);
                            g.setFont(f);
                        }
                        drawChildren = false;
                        break;
                    }
                    case 493:
                    {
                        StoredItem choiceLabel;
                        if ((g == null) || ((choiceLabel = (StoredItem) node) == null)) {
                            throw new NullPointerException();
                        }
                        Bounds2 singleRect;
                        (singleRect = new Bounds2()).left = choiceLabel.getScope().left + page.scrollX;
                        singleRect.right = choiceLabel.getScope().right + page.scrollX;
                        singleRect.top = toScreenY(page, choiceLabel.getScope().top, selectionPaint);
                        singleRect.bottom = toScreenY(page, choiceLabel.getScope().bottom, selectionPaint);
                        if (singleRect.right >= page.viewWidth) {
                            singleRect.right = page.viewWidth - 2;
                        }
                        Font font = g.getFont();
                        g.setFont(Font.getFont(0, style.style.fontStyle, style.style.fontSize));
                        Vector optionList = choiceLabel.children;
                        int optionLeft = singleRect.left + 2;
                        // Options are drawn inside a box inset 2 pixels left and right and by half
                        // the spacing at top and bottom. With spacing 6 the box starts 3 below the
                        // node top and is 6 shorter. Unlike the dropdown, the children are still
                        // walked afterwards.
                        int optionTop = singleRect.top + theme.getSpacing() / 2;
                        int optionWidth = singleRect.right - singleRect.left - 4;
                        int optionHeight = singleRect.bottom - singleRect.top - theme.getSpacing();
                        boolean rendered = choiceLabel.isSelected() && selectionPaint && theme.isEnabled();
                        Graphics contextGraphics = g;
                        boolean selectedFlag = rendered;
                        int listHeight = optionHeight;
                        int listWidth = optionWidth;
                        int listTop = optionTop;
                        int listLeft = optionLeft;
                        Vector optionsSnapshot = optionList;
                        PageRenderer listRenderer = renderer;
                        // The focus frame around the list is drawn only when the item is selected
                        // during the overlay pass with the theme enabled.
                        listRenderer.theme.drawList(optionsSnapshot, contextGraphics.getFont(),
                                listLeft, listTop, listWidth, listHeight, listRenderer.theme.getSpacing(), selectedFlag,
                                contextGraphics);
                        if (selectedFlag) {
                            listRenderer.theme.drawFocusFrame(listLeft, listTop, listWidth, listHeight, contextGraphics);
                        }
                        g.setFont(font);
                        break;
                    }
                    default:
                        break;
                }
            }

            // Children are painted after the node itself, so child content covers the parent's
            // background fill.
            if (drawChildren) {
                DomNode child = node.firstChild;
                while (child != null) {
                    paintNode(page, g, child, viewTop, viewBot, selectionPaint);
                    child = child.nextSibling;
                }
            }

            // Borders are drawn after the children so that they sit on top of child content. Type
            // -730 nodes get no decorations.
            if (node.getTypeCode() != -730) {
                paintDecorations(g, page, node, style, selectionPaint);
            }
            return;
        }
        // Only reached for nodes that failed the visibility test. Their subtree is not painted in
        // this pass.
        node.updateTree();
    }

    /**
     * Each row of border.values describes one edge: [0] thickness, [1] 1 when drawn, [2] colour
     * index. The row index picks the edge: 0 top, 1 right, 2 bottom, 3 left. Example: row 1 with
     * thickness 2 and a scope from 10 to 110 fills x 108 to 109 for the full node height. Palette
     * mode 2 scales every border colour at the fixed level 2.
     */
    private void paintDecorations(Graphics graphics, PageModel page, DomNode node, ComputedStyle style, boolean needSnapshot) {
        if (style.border != null) {
            for (int i = 0; i < style.border.values.length; i++) {
                int enabled;
                if ((enabled = style.border.values[i][1]) == 1) {
                    int position = style.border.values[i][0];
                    int styleIndex = style.border.values[i][2];
                    int x = 0;
                    int y = 0;
                    int width = 0;
                    int height = 0;
                    Bounds2 scope = node.getScope();
                    if (scope == null) {
                        continue;
                    }
                    switch (i) {
                        case 0:
                            x = node.getScope().left;
                            y = toScreenY(page, scope.top, needSnapshot);
                            width = scope.right - scope.left;
                            height = position;
                            break;
                        case 1:
                            x = node.getScope().right - position;
                            y = toScreenY(page, scope.top, needSnapshot);
                            width = position;
                            height = scope.bottom - scope.top;
                            break;
                        case 2:
                            x = scope.left;
                            y = toScreenY(page, scope.bottom, needSnapshot) - position;
                            width = scope.right - scope.left;
                            height = position;
                            break;
                        case 3:
                            x = scope.left;
                            y = toScreenY(page, scope.top, needSnapshot);
                            width = position;
                            height = scope.bottom - scope.top;
                            break;
                        default:
                            break;
                    }
                    int color;
                    if (ColorPalette.getMode() == 2) {
                        color = ColorPalette.scaleColor(styleIndex, (byte) 2);
                    }
                    else {
                        color = ColorPalette.scaleColor(styleIndex, (byte) ColorPalette.level);
                    }
                    graphics.setColor(color);
                    graphics.fillRect(x, y, width, height);
                }
            }
        }
    }

    /**
     * Draws a disc of up to 4 pixels, 6 pixels left of the node's left edge and 5 below top. Near
     * the left margin the start is clamped to 0 and the disc shrinks to the room that is left:
     * with left 3 the start becomes 0 and the diameter 3.
     */
    private static void paintBullet(Graphics graphics, DomNode liNode, int top, int color) {
        Bounds2 scope;
        if ((scope = liNode.getScope()) != null) {
            int bulletWidth = 4;
            int l = scope.left - 4 - 2;
            if (l < 0) {
                l = 0;
            }
            if (scope.left - l < 4) {
                bulletWidth = scope.left - l;
            }
            graphics.setColor(color);
            graphics.fillArc(l, top + 5, bulletWidth, bulletWidth, 0, 360);
        }
    }

    /**
     * Draws a single-choice option list. The list box is stored in select.style, and rows start at
     * index select.height and fill up to visCount of them. The row at select.endOffset is drawn
     * highlighted, and a slider is added when the options do not all fit. A null Graphics or group
     * throws NullPointerException.
     */
    private void paintTextArea(PageModel page, Graphics g, GroupElement select, boolean listAbove, int visCount) {
        if ((g != null) && (select != null)) {
            Bounds2 rect = new Bounds2();
            rect.left = (short) (select.getScope().left + page.scrollX);
            rect.right = (short) (select.getScope().right + page.scrollX);
            // Row height is the font height plus the theme spacing. Coordinates are cast to short,
            // so content positions beyond the short range wrap.
            short itemHeight = (short) (g.getFont().getHeight() + theme.getSpacing());
            if (listAbove) {
                rect.top = (short) (select.getScope().bottom - 4);
                rect.bottom = (short) (rect.top + itemHeight * visCount + 4);
            }
            else {
                rect.bottom = (short) (select.getScope().top);
                rect.top = (short) (rect.bottom - itemHeight * visCount - 4);
            }
            theme.fillHighlight(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top, g);
            select.style = rect;
            int scrollOffset = select.height;
            int rendered = Math.min(select.getChildCount(), visCount);
            // Centres the drawn rows inside the box when there are fewer options than rows.
            // Example: visCount 5 and itemHeight 20 give a box 104 high. With 3 children, drawY =
            // (104 - 60) / 2 = 22.
            int drawY = (rect.bottom - rect.top - rendered * itemHeight) / 2;
            for (int draw = scrollOffset; draw < scrollOffset + visCount && draw <= select.getChildCount() - 1; draw++) {
                char[] labelChars = new char[0];
                DomNode option = select.getChild(draw);
                // Two kinds of row are drawn: options whose first child is a -464 text node, and
                // type 343 rows whose label comes from their first attribute. Any other child
                // leaves its row blank.
                if (option.getTypeCode() != -464 && option != null && option.getChildCount() > 0) {
                    if (option.getChild(0) != null && option.getChild(0).getTypeCode() == -464) {
                        char[] text;
                        if ((text = ((TextNode) option.getChild(0)).chars) != null && text.length > 0) {
                            Bounds2 rlabel = new Bounds2();
                            rlabel.left = rect.left;
                            rlabel.right = rect.right;
                            rlabel.top = (short) (rect.top + itemHeight * (draw - scrollOffset) + drawY);
                            rlabel.bottom = (short) (rlabel.top + itemHeight);
                            int textLeft = rlabel.left + 2;
                            // The text width leaves 10 pixels at the right, clear of the slider
                            // drawn later.
                            theme.drawCharsField(text, select.endOffset == draw, textLeft, rlabel.top, rlabel.right - rlabel.left - 4 - 2 - 4, rlabel.bottom - rlabel.top, g);
                        }
                    }
                    else if (option.getTypeCode() == 343) {
                        DomNode n = option;
                        try {
                            // A label that cannot be converted leaves labelChars empty, so the row
                            // is skipped rather than failing the whole paint.
                            labelChars = GeneralUtils.bytesToString(n.attributes[0]).toCharArray();
                        } catch (Exception ex) {
                            // label stays empty
                        }
                        // While a 343 row is on screen, an endOffset of 0 is moved to 1, so row 0
                        // is not the highlighted row.
                        if (select.endOffset == 0) {
                            select.endOffset++;
                        }
                        if (labelChars != null && labelChars.length > 0) {
                            Bounds2 rlabel = new Bounds2();
                            rlabel.left = rect.left;
                            rlabel.right = rect.right;
                            rlabel.top = (short) (rect.top + itemHeight * (draw - scrollOffset) + drawY);
                            rlabel.bottom = (short) (rlabel.top + itemHeight);
                            Font f = g.getFont();
                            // The 343 label is drawn italic, since style 2 is Font.STYLE_ITALIC,
                            // at the current size and never highlighted.
                            g.setFont(Font.getFont(0, 2, f.getSize()));
                            theme.drawCharsField(labelChars, false, rlabel.left + 2, rlabel.top, rlabel.right - rlabel.left - 4 - 2 - 4, rlabel.bottom - rlabel.top, g);
                            g.setFont(f);
                        }
                    }
                }
            }

            // The slider is drawn only when there are more options than rows. It sits 6 pixels in
            // from the right edge, 1 pixel below the top and 2 pixels shorter than the box.
            if (visCount < select.getChildCount()) {
                int hintLeft = rect.right - 4;
                hintLeft -= 2;
                int hintTop = rect.top + 1;
                int hintHeight = rect.bottom - rect.top;
                hintHeight -= 2;
                fillBox(select.endOffset, select.getChildCount(), hintLeft, hintTop, hintHeight, g);
            }
            return;
        }
        else {
            throw new NullPointerException();
        }
    }

    /**
     * Forwards to the theme's slider with -1 as its third argument. curIndex marks the highlighted
     * option out of total.
     */
    private void fillBox(int curIndex, int total, int left, int top, int height, Graphics g) {
        theme.drawSlider(curIndex, total, -1, left, top, height, g);
    }

    /**
     * Multiple-choice version of the option list. The box rules are the same as in paintTextArea,
     * but only -356 children with a leading text node get a row, each drawn as a check item
     * carrying its OptionElement selected state. Rows are not centred, and the highlight fill is
     * shifted 1 pixel right.
     */
    private void drawSelectList(PageModel page, GroupElement select, Graphics g, boolean listAbove, int visCount) {
        if ((g == null) || (select == null)) {
            throw new NullPointerException();
        }
        int spacing = theme.getSpacing();
        Bounds2 rect;
        (rect = new Bounds2()).left = (short) (select.getScope().left + page.scrollX);
        rect.right = (short) (select.getScope().right + page.scrollX);
        short itemHeight = (short) (g.getFont().getHeight() + spacing);
        if (listAbove) {
            rect.top = (short) select.getScope().bottom - 4;
            rect.bottom = (short) (rect.top + itemHeight * visCount + 4);
        }
        else {
            rect.bottom = (short) (select.getScope().top);
            rect.top = (short) (rect.bottom - itemHeight * visCount - 4);
        }
        theme.fillHighlight(rect.left + 1, rect.top, rect.right - rect.left, rect.bottom - rect.top, g);
        select.style = rect;
        int scrollOffset = select.height;
        for (int i = scrollOffset; i < scrollOffset + visCount && i <= select.getChildCount() - 1; i++) {
            char[] chars = new char[0];
            DomNode child = select.getChild(i);
            // Children of any other type leave their row empty. chars starts as an empty array, so
            // a missing text child only skips drawing.
            if (child.getTypeCode() == -356) {
                if (child != null && child.getChildCount() > 0 && child.getChild(0) != null
                        && child.getChild(0).getTypeCode() == -464) {
                    chars = ((TextNode) child.getChild(0)).chars;
                }
                if ((chars != null) && (chars.length > 0)) {
                    Bounds2 rlabel;
                    (rlabel = new Bounds2()).left = rect.left;
                    rlabel.right = rect.right;
                    rlabel.top = (short) (rect.top + itemHeight * (i - scrollOffset));
                    rlabel.bottom = (short) (rlabel.top + itemHeight);
                    OptionElement option = (OptionElement) child;
                    theme.drawCheckItem(chars, option.selected, select.endOffset == i, rlabel.left + 1, rlabel.top + spacing / 2, rlabel.right - rlabel.left - 4 - 2, rlabel.bottom - rlabel.top - spacing, spacing, g);
                }
            }
        }
        if (visCount < select.getChildCount()) {
            fillBox(select.endOffset, select.getChildCount(), rect.right - 4, rect.top + 1, rect.bottom - rect.top - 1, g);
        }
    }

    /**
     * Paints one form control by its TypeNames code. Most coded types return after drawing, and
     * any other code falls through to the generic text field at the end. Focus styling generally
     * needs the control to be selected, the overlay pass and an enabled theme.
     */
    private void paintFormField(PageModel pageModel, Graphics g, Control form,
            ComputedStyle style, boolean isFocused) {
        Bounds2 rect;
        Font f;
        if ((g == null) || (form == null)) {
            throw new NullPointerException();
        }
        // Hidden controls draw nothing. The comparison ignores case.
        if (form.typeName != null && form.typeName.equalsIgnoreCase("hidden")) {
            return;
        }
        g.setColor(style.color);
        f = Font.getFont(0, style.style.fontStyle, style.style.fontSize);
        g.setFont(f);
        rect = new Bounds2();
        rect.left = form.getScope().left + pageModel.scrollX;
        rect.right = form.getScope().right + pageModel.scrollX;
        rect.top = toScreenY(pageModel, form.getScope().top, isFocused);
        // Controls shorter than the font height plus 4 are stretched: the bottom becomes the top
        // plus the default font's height plus 4. With a font 14 high, any scope under 18 pixels is
        // stretched.
        if ((form.getScope().bottom - form.getScope().top) < (f.getHeight() + 4)) {
            rect.bottom = rect.top + Font.getDefaultFont().getHeight() + 4;
        }
        else {
            rect.bottom = toScreenY(pageModel, form.getScope().bottom, isFocused);
        }
        // Keeps the right edge two pixels inside the view width.
        if (rect.right >= pageModel.viewWidth) {
            rect.right = pageModel.viewWidth - 2;
        }
        if (form.typeName != null) {
            int type = TypeNames.codeOf(form.typeName);
            switch (type) {
                case 160:
                    if (form.value == null) {
                        // A null value is replaced by an empty string in both value and
                        // defaultValue before the header is drawn, so later paints find a value.
                        form.value = form.defaultValue = "";
                    }
                    theme.drawSectionHeader(form.isSelected() && isFocused && theme.isEnabled(), rect.left + 2,
                            rect.top + 2, rect.right - rect.left - 4, rect.bottom - rect.top - 4, form.value,
                            g);

                    if (form.isSelected() && isFocused && theme.isEnabled()) {
                        theme.drawFocusFrame(rect.left + 2, rect.top + 2, rect.right - rect.left - 4,
                                rect.bottom - rect.top - 4, g);
                    }
                    return;
                case 580:
                {
                    // Centres a 16-pixel icon vertically: a box 24 high puts it 4 pixels below the
                    // top.
                    theme.drawOptionIcon(rect.left, rect.top + (rect.bottom - rect.top - 16) / 2,
                            form.checked, form.isSelected() && isFocused && theme.isEnabled(),
                            g);
                    return;
                }
                case 423:
                {
                    theme.drawCheckBox(form.isSelected() && isFocused && theme.isEnabled(),
                            form.checked, rect.left, rect.top + 2, g);
                    return;
                }
                case 226:
                case 489:
                {
                    // Type 489 draws its bottom line across the whole view width, but only in
                    // buffer passes.
                    if (type == 489 && !isFocused) {
                        theme.drawBottomLine(0, rect.top, pageModel.viewWidth, rect.bottom - rect.top, g);
                    }

                    if ((form.altText != null) && (form.value != null)) {
                        form.value.trim().length();
                    }

                    // The box is shrunk by 2 at the top, 4 at the right and 7 at the bottom, then
                    // inset again when the button is drawn.
                    rect.top += 2;
                    rect.right -= 4;
                    rect.bottom -= 7;
                    ((DisplayItem) form).icon = theme.loadIcon(form.typeName, false);
                    Image img = ((DisplayItem) form).icon;
                    String txt = theme.getLabel(form.typeName);

                    // Only these two type names are drawn. Other 226 or 489 controls return
                    // without drawing anything.
                    if ("mttsearch".equals(form.typeName)) {
                        drawTextLine(txt, img, form.isSelected() && isFocused && theme.isEnabled(), rect.left + 2,
                                rect.top + 2 + 2, rect.right - rect.left - 4,
                                rect.bottom - rect.top - 4 - 2, form.color, g);
                        return;
                    }

                    if ("mtturl".equals(form.typeName)) {
                        drawTextLine(txt, img, form.isSelected() && isFocused && theme.isEnabled(), rect.left + 2,
                                rect.top + 2 + 2, rect.right - rect.left - 4,
                                rect.bottom - rect.top - 4 - 2, form.color, g);
                    }
                    return;
                }
                case 560:
                {
                    if (form.isSelected() && isFocused && theme.isEnabled()) {
                        theme.drawSelection(g, rect.left + pageModel.scrollX,
                                rect.top,
                                rect.right - rect.left,
                                rect.bottom - rect.top);
                    }
                    Image img;
                    if ((img = Engine.getImage(form.label)) == null) {
                        return;
                    }
                    g.drawImage(img, rect.left + pageModel.scrollX, rect.top
                            + theme.getSpacing() / 2, Graphics.TOP | Graphics.LEFT);
                    // Dims the drawn image with a black fill whose alpha comes from the palette
                    // step. A step of 7 gives 255 * 3 / 10 = 76 as alpha, and a step of 10 gives
                    // no dimming.
                    DrawUtil.fillTiled(g, rect.left + pageModel.scrollX,
                            rect.top + theme.getSpacing() / 2, img.getWidth(),
                            img.getHeight(), 255 * (10 - ColorPalette.SCALE_STEPS[ColorPalette.level]) / 10
                            << 24);
                    return;
                }

                case 71:
                case 365:
                case 321:
                {
                    // A null value on submit and reset types is given a default label, and that
                    // value is written to the control. altText, when present, takes priority over
                    // value.
                    if (form.value == null) {
                        if (321 == type) {
                            form.value = "submit";
                        }
                        else if (365 == type) {
                            form.value = "reset";
                        }
                    }
                    String btnText;
                    if (form.altText != null) {
                        btnText = form.altText;
                    }
                    else {
                        btnText = form.value;
                    }
                    theme.drawMenuItem(form.isSelected() && isFocused,
                            rect.left + 2, rect.top + 2, rect.right - rect.left - 4,
                            rect.bottom - rect.top - 4, btnText, g);

                    return;
                }
                default:
                    break;
            }
        }

        String fieldValue;
        // The shown text is value, or defaultValue when value is null and defaultValue is not
        // empty, or an empty string.
        if (form.value == null) {
            if ((form.defaultValue != null) && (form.defaultValue.length() > 0)) {
                fieldValue = form.defaultValue;
            }
            else {
                fieldValue = "";
            }
        }
        else {
            fieldValue = form.value;
        }
        if (fieldValue != null) {
            // input type 5 is shown masked
            if (form.inputType == 5) {
                int i = 0;
                int l = fieldValue.length();
                fieldValue = "";
                // One asterisk per character, so "abc" is shown as "***".
                while (i < l) {
                    fieldValue += "*";
                    i++;
                }
            }
            int fieldLeft = rect.left + 2;
            // The field sits 2 pixels in from each side and is moved down by the theme spacing.
            // The focus frame uses the same box.
            int fieldTop = rect.top + theme.getSpacing();
            int fieldWidth = rect.right - rect.left - 4;
            int fieldHeight = rect.bottom - rect.top - theme.getSpacing();
            int color = form.color;
            boolean inFocus = form.isSelected() && isFocused && theme.isEnabled();
            boolean showCaret = form.showCaret;
            // The focus state is passed for two separate flags.
            theme.drawTextField(fieldValue, g.getFont(),
                    fieldLeft, fieldTop, fieldWidth, fieldHeight, color,
                    inFocus, inFocus, false, showCaret, null, g);

            if (inFocus) {
                theme.drawFocusFrame(fieldLeft, fieldTop, fieldWidth, fieldHeight, g);
            }
        }
    }

    /**
     * Draws a rounded button with text and icon, and restores the colour of g afterwards so the
     * caller's colour is unchanged.
     */
    private void drawTextLine(String txt, Image img, boolean isFocused, int x, int y, int width, int height,
            int color,
            Graphics g) {
        int save = g.getColor();
        theme.drawRoundedButton(txt, x, y, width, height, color,
                isFocused, true, true, false, isFocused, img, g);
        g.setColor(save);
    }

    /**
     * The box height comes from normalState, and the button spans the full view width starting at
     * scrollX. Homepages and modified pages get a tab button. Other pages get an image button
     * whose icon is loaded once into link.background.
     */
    private void paintLinkBox(PageModel page, Graphics g, ButtonItem link, ComputedStyle style, int viewTop, int viewBot, boolean isFocused) {
        g.setColor(style.color);
        Bounds2 box = link.normalState;
        String label = link.caption;
        if (box != null) {
            if (page.isHomepage() || page.modified) {
                theme.drawTabButton(label, link.isSelected() && theme.isEnabled() && isFocused,
                        link.focused, page.scrollX,
                        toScreenY(page, link.getScope().top, isFocused),
                        page.viewWidth,
                        box.bottom - box.top - 1, g);
            }
            else {
                if (link.background == null) {
                    link.background = theme.loadIcon(link.theme, link.focused);
                }
                theme.drawImageButton(label, link.background, link.isSelected() && theme.isEnabled() && isFocused, page.scrollX,
                        toScreenY(page, link.getScope().top, isFocused), page.viewWidth, box.bottom - box.top - 1, g);
            }
        }

        // Children are painted here only for focused links, and then only in buffer passes or
        // while a selection exists.
        if (link.focused && (!isFocused || selectionRange != null)) {
            DomNode child = ((DomNode) link).firstChild;
            while (child != null) {
                paintNode(page, g, child, viewTop, viewBot, isFocused);
                child = child.nextSibling;
            }
        }
    }

    /**
     * Paints an image item. If it has no usable image it falls back to a labelled outline, the
     * download icon, a loading image or short alt text, chosen by the theme alpha and the item's
     * enabled flag. The font of g is restored at the end.
     */
    private void paintImageBox(PageModel page, Graphics g, DisplayItem item, ComputedStyle style, boolean isFocused) {
        if (item == null) {
            return;
        }
        if (style.color != -1) {
            g.setColor(style.color);
        }
        else {
            g.setColor(theme.getTextColor());
        }
        Font savedFont = g.getFont();
        Font baseFont = g.getFont();
        Bounds2 dimensions = item.getScope();
        if (dimensions == null) {
            return;
        }
        Font adjustedFont = Font.getFont(savedFont.getFace(), style.style.fontStyle, style.style.fontSize);
        g.setFont(adjustedFont);
        Bounds2 rect;
        (rect = new Bounds2()).left = dimensions.left;
        rect.right = dimensions.right;
        rect.top = toScreenY(page, dimensions.top, isFocused);
        rect.bottom = toScreenY(page, dimensions.bottom, isFocused);
        // The image cache is consulted only while enabled is false. The out-of-memory path sets
        // enabled, which stops later lookups and shows the download icon instead.
        if (item.icon == null && !item.enabled) {
            item.icon = Engine.getImage(item.label);
        }
        if (item.icon == null && item.tooltip != null) {
            item.icon = theme.loadImage(item.tooltip);
        }
        Image image = item.icon;
        DomNode parent = item.getParent();
        int highlightColor;
        // The value is 1 when the item is selected, or when its parent is one of the four listed
        // types and selected. The frame is drawn only in the overlay pass with the theme enabled.
        if ((highlightColor = !item.isSelected() &&
                ((parent == null) ||
                        (parent.getTypeCode() != -246 &&
                                parent.getTypeCode() != -576 &&
                                parent.getTypeCode() != -456 &&
                                parent.getTypeCode() != 246 ||
                        !parent.isSelected())) ? 0 : 1) !=
                0 &&
                theme.isEnabled() &&
                isFocused) {
            g.setColor(theme.getFrameColor());
            g.drawRect(rect.left + page.scrollX - 2, rect.top + theme.getSpacing() / 2 - 2,
                    rect.right - rect.left + 3, rect.bottom - rect.top - theme.getSpacing() + 3);
        }
        if (image != null && theme.getAlpha() != 0 && item.height != 0 && item.width != 0) {
            try {
                Rect2 clip = new Rect2(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                // When the image width differs from item.height, targets narrower than half the
                // view are scaled to item.height by item.width. Wider ones are clipped to that box
                // instead, and the clip is restored after drawing.
                if (image.getWidth() != item.height) {
                    if (item.height < page.viewWidth / 2) {
                        image = DrawUtil.scaleImage(image, item.height, item.width);
                    }
                    else {
                        g.clipRect(rect.left + page.scrollX, rect.top + theme.getSpacing() / 2, item.height, item.width);
                    }
                }
                g.drawImage(image, rect.left + page.scrollX, rect.top + theme.getSpacing() / 2, Graphics.TOP |
                        Graphics.LEFT);
                DrawUtil.fillTiled(g, rect.left + page.scrollX, rect.top + theme.getSpacing() / 2,
                        image.getWidth(), image.getHeight(),
                        255 * (10 - ColorPalette.SCALE_STEPS[ColorPalette.level]) / 10 << 24);
                if (image.getWidth() != item.height) {
                    if (item.height >= page.viewWidth / 2) {
                        g.setClip(clip.x, clip.y, clip.width, clip.height);
                    }
                }
            }
            catch (OutOfMemoryError e) {
                // On running out of memory the icon reference is dropped and enabled is set. The
                // download icon is shown now and on later paints.
                item.icon = null;
                item.enabled = true;
                g.drawImage(getDownloadIcon(), rect.left + page.scrollX + 1, rect.top + theme.getSpacing() / 2 + 1, Graphics.TOP | Graphics.LEFT);
                e.printStackTrace();
            }
        }
        else if (theme.getAlpha() == 0) {
            g.setColor(theme.getScrollColor());
            g.drawRect(rect.left + page.scrollX, rect.top + theme.getSpacing() / 2,
                    rect.right - rect.left - 1, rect.bottom - rect.top - theme.getSpacing() - 1);
            String altText;
            if ((item.altText != null) && (item.altText.length() > 0)) {
                // Alt text longer than 4 characters is cut to 3 plus "...", so "Photo" becomes
                // "Pho...".
                if ((altText = item.altText).length() > 4) {
                    altText = altText.substring(0, 3) + "...";
                }
            }
            else {
                altText = theme.getImageType();
            }
            g.drawString(altText, rect.left + 1 + page.scrollX,
                    rect.top + 1 + theme.getSpacing() / 2, Graphics.TOP | Graphics.LEFT);
        }
        else if (item.enabled) {
            g.drawImage(getDownloadIcon(), rect.left + page.scrollX + 1, rect.top + theme.getSpacing() / 2 + 1, Graphics.TOP |
                    Graphics.LEFT);
        }
        else {
            String loadingImagePath = theme.getLoadingImagePath();
            Image loadingImage;
            // The loading image is used only when the box is exactly 4 pixels wider than it.
            // Otherwise alt text or "PIC" is drawn.
            if ((loadingImage = theme.loadImage(loadingImagePath)) != null && (rect.right - rect.left == loadingImage.getWidth() + 4)) {
                g.drawImage(loadingImage, rect.left + 1 + page.scrollX, rect.top + 1 + theme.getSpacing() / 2, Graphics.TOP |
                        Graphics.LEFT);
                DrawUtil.fillTiled(g, rect.left + 1 + page.scrollX, rect.top + 1 + theme.getSpacing() / 2,
                        loadingImage.getWidth(), loadingImage.getHeight(),
                        255 * (10 - ColorPalette.SCALE_STEPS[ColorPalette.level]) / 10 << 24);
            }
            else {
                String altText;
                if ((item.altText != null) && (item.altText.length() > 0)) {
                    if ((altText = item.altText).length() > 4) {
                        altText = altText.substring(0, 3) + "...";
                    }
                }
                else {
                    altText = "PIC";
                }
                g.drawString(altText, rect.left + 1 + page.scrollX,
                        rect.top + 1 + theme.getSpacing() / 2, Graphics.TOP |
                        Graphics.LEFT);
            }
        }
        g.setFont(baseFont);
    }

    private Image getDownloadIcon() {
        if (downloadIcon == null) {
            // Loaded at 16 by 16 on the first call and cached in the field.
            downloadIcon = WidgetRenderer.loadScaledImage("/download.png", 2, 0, 16, 16);
        }
        return downloadIcon;
    }

    /**
     * Maps a content y to a y in the current drawing pass. In overlay passes it returns the value
     * unchanged, because the caller has already translated g by scrollY. In buffer passes it
     * places the content relative to the slide step being replayed, then adds scrollY.
     */
    private int toScreenY(PageModel page, int contentY, boolean isFocused) {
        if (isFocused || scroller == null) {
            return contentY;
        }
        SlideView scroller = this.scroller;
        int screenY = contentY + scroller.y;
        int scrollY = scroller.baseY;
        int viewY = 0;
        int offset = screenY;
        // Buffer passes run inside the scroll loop, where offsets is set. Without offsets viewY
        // stays 0 and the result is just page.scrollY.
        if (scroller.offsets != null) {
            if (scroller.offsets.length > 1) {
                // On the second half of a split downward slide, the first step's length is taken
                // off, so content drawn in this frame lines up after the earlier shift.
                if (scroller.slideDirection > 0) {
                    if (scroller.offsetIndex == 1) {
                        scrollY = scroller.y;
                        offset = (screenY - (scroller.baseY - scrollY)) - scroller.offsets[0];
                    }
                }
                else if (scroller.slideDirection < 0) {
                    if (scroller.offsetIndex == 0) {
                        offset = screenY + scroller.offsets[1];
                    }
                }
            }
            // In the simple case this gives contentY + y - baseY. Example: y 0, pageHeight 400 and
            // a 30-pixel downward step give baseY 370, so content at 100 maps to -270 before
            // scrollY is added.
            viewY = offset - scrollY;
        }
        return viewY + page.scrollY;
    }

    /**
     * Starts a scroll animation by the given pixel amount.
     * Stops scrolling if the delta reaches the viewport height.
     */
    public final void scrollBy(int delta) {
        // A slide as large as the viewport is not animated: the scroller is reset and the next
        // paint redraws from scratch.
        if (Math.abs(delta) >= viewHeight) {
            stopScroll();
            return;
        }
        if (scroller != null) {
            SlideView s = scroller;
            if (delta != 0) {
                // Each new slide restarts the step index, and its sign is stored for toScreenY.
                s.offsetIndex = 0;
                s.slideDirection = delta;
                int abs;
                // A step as large as the buffer page cannot be replayed, so the scroller is reset
                // instead.
                if ((abs = Math.abs(delta)) >= s.pageHeight) {
                    s.reset();
                    return;
                }
                if (delta > 0) {
                    // A downward slide draws its new strip at the bottom of the page.
                    s.baseY = s.y + s.pageHeight - delta;
                    // the slide wraps around the buffer: split it into two steps
                    if (s.pageHeight - s.scrollOffset < abs) {
                        // Example: pageHeight 400, scrollOffset 380 and delta 50 give steps {20,
                        // 30}.
                        s.offsets = new int[]{s.pageHeight - s.scrollOffset, abs - (s.pageHeight - s.scrollOffset)};
                        return;
                    }
                    s.offsets = new int[]{abs};
                    return;
                }
                // An upward slide draws its new strip at the top.
                s.baseY = s.y;
                if (abs > s.pageHeight) {
                    s.scrollOffset = s.pageHeight;
                }
                else if (s.scrollOffset - abs < 0) {
                    // Example: scrollOffset 10 and delta -50 give steps {-10, -40}, so the offset
                    // reaches 0 before wrapping.
                    s.offsets = new int[]{-s.scrollOffset, -(abs - s.scrollOffset)};
                    return;
                }
                s.offsets = new int[]{-abs};
            }
        }
    }

    private void stopScroll() {
        if (scroller != null) {
            scroller.reset();
        }
    }

    /**
     * Sets the viewport width and height for rendering.
     * No-op if the size has not changed.
     */
    public final void setSize(int width, int height) {
        // The scroller is resized at the origin only when the size actually changes. This avoids
        // resizing on repeated calls with the same values.
        if (width != viewWidth || height != viewHeight) {
            if (scroller != null) {
                scroller.setSize(0, 0, width, height);
            }
            viewWidth = width;
            viewHeight = height;
        }
    }

    /**
     * Paints a shortcut tile. The attributes are [0] label, [1] fallback label, [2] icon location
     * and [5] snapshot index. The tile shows the icon or a plus placeholder, a label band at the
     * bottom and the palette dimming. Selecting it in the overlay pass also records the tile in
     * SpeedDialScreen.
     */
    private void paintShortcut(PageModel page, Graphics g, DomNode node, boolean isFocused) {
        Bounds2 cacheRect = node.getScope();
        Bounds2 rect = new Bounds2();
        String label = GeneralUtils.bytesToString(node.attributes[0]);
        String labelCopy = GeneralUtils.bytesToString(node.attributes[1]);
        boolean selected = node.isSelected();
        rect.left = cacheRect.left;
        rect.right = cacheRect.right;
        rect.top = toScreenY(page, cacheRect.top, isFocused);
        rect.bottom = toScreenY(page, cacheRect.bottom, isFocused);
        // The accent frame marks the selected tile in the overlay pass when the theme is enabled.
        if (selected && isFocused && theme.isEnabled()) {
            DrawUtil.drawFrame(rect.left + page.scrollX, rect.top + theme.getSpacing() / 2, rect.right - rect.left, rect.bottom - rect.top,
                    theme.getAccentColor(), g);

            String first = label;
            if (first == null || first.equals("")) {
                String second = labelCopy;
                if (second != null) {
                    second.equals("");
                }
            }
            if (SpeedDialScreen.mainDisplay == null) {
                SpeedDialScreen.mainDisplay = page;
            }
            if (SpeedDialScreen.homePanel == null) {
                // homePanel is seeded with a fresh node, which never equals a real tile, so the
                // first selected tile always triggers the repeat-key call below.
                SpeedDialScreen.homePanel = new DomNode();
            }
            // MenuController.handleRepeatKey runs only when the selected page or tile changes, not
            // on every repaint of the same selection.
            if (SpeedDialScreen.mainDisplay != page || SpeedDialScreen.homePanel != node) {
                SpeedDialScreen.mainDisplay = page;
                SpeedDialScreen.homePanel = node;
                MenuController.handleRepeatKey((byte) 13, 1);
            }

        }
        String iconUrl;
        Image iconImage = Engine.getImage(iconUrl = GeneralUtils.bytesToString(node.attributes[2]));
        if (iconImage == null) {
            if (iconUrl != null && iconUrl.startsWith("file://rms")) {
                int rmsIndex = GeneralUtils.readInt(node.attributes[5], 0);
                byte[] imgData = SpeedDialScreen.loadSnapshot(rmsIndex);
                iconImage = SlideView.decodeIcon(imgData, 53, 53);
            } else if (iconUrl != null && iconUrl.startsWith("file://")) {
                iconImage = WidgetRenderer.loadScaledImage("/shortcut.png", Integer.parseInt(iconUrl.substring(iconUrl.length() - 1)),
                        0, 53, 53);

            }
        }
        if (iconImage != null) {
            g.setColor(15660026);
            g.fillRect(rect.left + page.scrollX, rect.top + theme.getSpacing() / 2, rect.right - rect.left,
                    rect.bottom - rect.top);
            try {
                Rect2 clip = new Rect2(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                // As for image items, icons narrower than half the view are scaled to the tile,
                // and wider tiles clip instead, restoring the clip after drawing.
                if (iconImage.getWidth() != rect.right - rect.left) {
                    if (rect.right - rect.left < page.viewWidth / 2) {
                        iconImage = DrawUtil.scaleImage(iconImage, rect.right - rect.left, rect.bottom - rect.top);
                    } else {
                        g.clipRect(rect.left + page.scrollX, rect.top + theme.getSpacing() / 2,
                                rect.right - rect.left, rect.bottom - rect.top);
                    }
                }
                g.setColor(14086397);
                // A fixed 53 by 53 backing is filled under the icon, matching the decoded snapshot
                // size.
                g.fillRect(rect.left + page.scrollX, rect.top + theme.getSpacing() / 2,
                        53, 53);
                g.drawImage(iconImage, rect.left + page.scrollX, rect.top + theme.getSpacing() / 2, Graphics.TOP |
                        Graphics.LEFT);
                if (iconImage.getWidth() != rect.right - rect.left) {
                    if (rect.right - rect.left >= page.viewWidth / 2) {
                        g.setClip(clip.x, clip.y, clip.width, clip.height);
                    }
                }
            }
            catch (OutOfMemoryError e) {
                // An out-of-memory error while scaling or drawing shows the download icon instead.
                g.drawImage(getDownloadIcon(), rect.left + page.scrollX + 1, rect.top + theme.getSpacing() /
                        2 + 1, Graphics.TOP | Graphics.LEFT);
                e.printStackTrace();
            }
        }
        // Without an icon, the tile is drawn as a bevelled rounded box with a plus sign: a 10 by 2
        // bar and a 2 by 10 bar, both centred.
        if (iconImage == null) {
            DrawUtil.drawBevel(rect.left + page.scrollX, rect.top + theme.getSpacing() / 2, rect.right - rect.left,
                    rect.bottom - rect.top, 16777215, 15592684, g);
            g.setColor(11845318);
            g.drawRoundRect(rect.left + page.scrollX, rect.top + theme.getSpacing() / 2, rect.right - rect.left - 1,
                    rect.bottom - rect.top - 1, 4, 4);
            g.setColor(12238532);
            g.fillRect(rect.left + page.scrollX + (rect.right - rect.left) / 2 - 5,
                    rect.top + theme.getSpacing() / 2 + (rect.bottom - rect.top) / 2 - 1, 10, 2);
            g.fillRect(rect.left + page.scrollX + (rect.right - rect.left) / 2 - 1,
                    rect.top + theme.getSpacing() / 2 + (rect.bottom - rect.top) / 2 - 5, 2, 10);
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The label falls back to attributes[1] when the first label is empty, and is truncated to
        // the tile width in the small system font.
        String shortLabel = GraphicsClip.truncateText(label == null || label.length() == 0 ? labelCopy : label, font, rect.right - rect.left);
        if (shortLabel != null && !shortLabel.equals("")) {
            g.setColor(2069194);
            g.fillRect(rect.left + page.scrollX, rect.bottom - font.getHeight() + theme.getSpacing() / 2, rect.right - rect.left, font.getHeight());
            g.setColor(13363961);
            g.setFont(font);
            theme.getLineHeight();
            // The label is centred horizontally and its bottom aligned to the tile's bottom, over
            // a coloured band one font height tall.
            g.drawString(shortLabel, rect.left + (rect.right - rect.left) / 2, rect.bottom + theme.getSpacing() / 2,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
        // The dimming uses the same palette-step alpha as image items and covers the whole tile,
        // label included.
        DrawUtil.fillTiled(g, rect.left + page.scrollX, rect.top + theme.getSpacing() / 2, rect.right - rect.left,
                rect.bottom - rect.top, 255 * (10 - ColorPalette.SCALE_STEPS[ColorPalette.level]) / 10 << 24);
    }

    /**
     * Exposes the slide buffer so other code can read or drive its state directly.
     */
    public final SlideView getScroller() {
        return scroller;
    }

    /**
     * Returns the current slide snapshot, scaled to 53x53, as an ARGB byte array.
     *
     * @return ARGB pixel data as a byte array, or null if unavailable
     */
    public final byte[] captureArgb() {
        SlideView s = scroller;
        // Copies the top-left 53 by 53 of the buffer snapshot into a new image, then flattens it
        // row by row into bytes.
        int sw = 53;
        int sh = 53;
        int destW = 53;
        int destH = 53;
        int destX = 0;
        int destY = 0;
        Image img = Image.createImage(destW, destH);
        Graphics ig = img.getGraphics();
        ThemeRenderer.drawImagePart(s.snapshot, destX, destY, 0, 0, sw, sh, Graphics.LEFT | Graphics.TOP, ig);
        img = DrawUtil.scaleImage(img, 53, 53);
        Image img2 = img;
        if (img2 != null) {
            int width = img2.getWidth();
            int height = img2.getHeight();
            // Four bytes per pixel, so 53 * 53 * 4 = 11236 bytes.
            byte[] argb = new byte[width * height << 2];
            int index = 0;
            int w = width;
            int h = height;
            int x = 0;
            int y = 0;
            int[] rgb = new int[w];
            while (y < h) {
                int color;
                // One row is fetched at a time into a buffer as wide as the image, which keeps
                // memory to a single row.
                img2.getRGB(rgb, 0, w, x, y, w, 1);
                for (int i = 0; i < rgb.length; i++) {
                    color = rgb[i];
                    // Bytes are stored in alpha, red, green, blue order. A pixel 0x80FF0000
                    // becomes 0x80 (stored as -128), 0xFF, 0, 0.
                    argb[index++] = (byte) (color >> 24);
                    argb[index++] = (byte) (color >> 16 & 255);
                    argb[index++] = (byte) (color >> 8 & 255);
                    argb[index++] = (byte) (color & 255);
                }
                y++;
            }
            return argb;
        }
        return null;
    }

    /**
     * Text painter used when Engine.active is false. Unlike paintTextNode, its selection pass
     * draws the selected text itself, using selection colours. It clips boundary runs to the
     * selected characters, and in non-1 modes interior runs are skipped.
     */
    private void paintTextRun(PageModel page, Graphics g, TextNode textNode, ComputedStyle style, boolean selectMode) {
        if ((g == null) || (textNode == null)) {
            throw new NullPointerException();
        }
        // Text with no characters, or whose parent has type 295, is not drawn.
        if ((textNode.chars == null) || (textNode.getParent().getTypeCode() == 295)) {
            return;
        }
        boolean selected = false;
        if (selectionMode != -1 && selectMode) {
            int index;
            // In the selection pass only segments between selStartIndex and selEndIndex are drawn.
            // Example: with 3 to 5, segment 4 draws whole, segments 3 and 5 are boundary segments
            // that get trimmed, and 2 or 6 draw nothing.
            if (((index = selectionRange.segments.indexOf(textNode)) == -1) || (index < selStartIndex) || (index > selEndIndex)
                    || selStartIndex == selEndIndex && index != selEndIndex) {
                return;
            }
            selected = index == selStartIndex || index == selEndIndex;
        }

        boolean inverse = false;
        int fgColor = -1;
        Font f = Font.getFont(0, style.style.fontStyle, style.style.fontSize);
        if (style.height == 0) {
            style.computeHeight(f, theme.getSpacing());
        }
        int runHeight = f.getHeight();
        int height = style.height;
        // Centres the glyphs in the line: a style height of 20 with a font 14 high moves them 3
        // down. cY is the screen y used for visibility tests.
        int sY = toScreenY(page, textNode.getScope().top, selectMode) + (height - runHeight) / 2;
        int cY = textNode.getScope().top + page.scrollY;
        // The background box is 3 pixels taller than the font and starts 1 pixel above the glyphs.
        int realHeight = f.getHeight() + 3;
        g.setFont(f);

        // Inverse colours apply when any ancestor other than a type 132 node is selected. Types
        // 196 and 83 instead follow their own selected state, and other types go inverse when they
        // carry scriptText.
        if ((selectionMode == -1 || !selectMode) && theme.isEnabled()) {
            DomNode parent = textNode.getParent();
            while (parent != null) {
                if (parent.isSelected() && parent.getTypeCode() != 132) {
                    inverse = true;
                    break;
                }
                parent = parent.getParent();
            }
            if (textNode.getTypeCode() != 196 && textNode.getTypeCode() != 83) {
                if (textNode.scriptText != null) {
                    inverse = true;
                }
            }
            else {
                inverse = textNode.isSelected();
            }
        }
        if (style.color != -1 && style.colorPriority > 0) {
            fgColor = style.color;
        }
        // Highlighted text uses the page's visited colour when active. Otherwise it uses the link
        // colour, unless the style already gave a colour.
        if (textNode.highlighted) {
            if (textNode.active) {
                fgColor = page.pageInfo.visitedColor;
            } else if (fgColor < 0) {
                fgColor = page.pageInfo.linkColor;
            }
        }
        boolean bgHighlight = page.isSearchResult(textNode);
        int textColor = theme.selectColor(textNode.color, fgColor,
                textNode.highlighted, textNode.active, bgHighlight, theme.isEnabled(),
                inverse, selectMode);
        int bgColor = theme.selectFocusColor(textNode.highlighted, bgHighlight, inverse, selectMode);
        if (-1 == bgColor && style.background != null && 0 == ColorPalette.getMode()) {
            bgColor = style.background.code;
        }
        // Mode 1 forces the selected foreground and background colours, whatever was chosen above.
        if (selectionMode == 1 && selectMode) {
            textColor = theme.selectColor(textNode.color, fgColor, true, true, false, theme.isEnabled(), true, true);
            bgColor = theme.selectFocusColor(true, false, true, true);
        }
        // The palette scaling is applied only outside the selection pass.
        if (!selectMode) {
            textColor = ColorPalette.scaleColor(textColor, (byte) ColorPalette.level);
        }
        // The bullet is drawn for text on the first-child chain under a type 282 ancestor, in the
        // node's unselected colour.
        if (isFormOrLink(textNode)) {
            paintBullet(g, textNode, sY,
                    ColorPalette.scaleColor(theme.selectColor(textNode.color, fgColor,
                            false, false, false, theme.isEnabled(),
                            false, false), (byte) ColorPalette.level));
        }

        if ((textNode.lineRanges != null) && (textNode.lineRanges.size() != 0)) {
            int runCount = textNode.lineRanges.size();
            for (int i = 0; i < runCount; i++) {
                // Each run holds [0] first character, [1] character count, [2] x and [3] width,
                // and fills one line of style height.
                int[] run = (int[]) textNode.lineRanges.elementAt(i);
                int sT = run[0];
                int eT = run[1];
                int sX = run[2];
                int width = run[3];
                // Selection passes skip the scroller's visibility test, because they draw straight
                // onto the visible target.
                if (scroller == null || selectMode || scroller.isVisible(sX, cY, width, height)) {
                    if (selectionMode != -1 && selectMode) {
                        // Interior segments draw every run unchanged.
                        if (!selected) {
                            drawTextLine(g, textNode.chars, sT, eT, sX, sY, realHeight, width,
                                    runHeight, bgColor, textColor, textNode.highlighted, style.style.underline);
                        }
                        else if (selStartNode != selEndNode) {
                            if (textNode == selStartNode) {
                                if (i >= selStartOffset) {
                                    // On the start node, runs before the start run are skipped.
                                    // The start run is trimmed: for run "hello world" with
                                    // selStartChar 6, x moves by the width of "hello ", the first
                                    // character becomes 6 and the count 5.
                                    if (i == selStartOffset) {
                                        sX += CharMetrics.stringWidth(f, textNode.chars, sT, selStartChar);
                                        sT += selStartChar;
                                        eT -= selStartChar;
                                        width = CharMetrics.stringWidth(f, textNode.chars, sT, eT);
                                    }
                                    drawTextLine(g, textNode.chars, sT, eT, sX, sY, realHeight, width,
                                            runHeight, bgColor, textColor, textNode.highlighted, style.style.underline);
                                }
                            }
                            else if (textNode == selEndNode && i <= selEndOffset) {
                                if (i == selEndOffset) {
                                    eT = selEndChar;
                                    width = CharMetrics.stringWidth(f, textNode.chars, sT, selEndChar);
                                }
                                drawTextLine(g, textNode.chars, sT, eT, sX, sY, realHeight, width,
                                        runHeight, bgColor, textColor, textNode.highlighted, style.style.underline);
                            }
                        }
                        else if (i == selStartOffset && selStartOffset == selEndOffset) {
                            int skip = CharMetrics.stringWidth(f, textNode.chars, sT, selStartChar);
                            sT += selStartChar;
                            eT = selEndChar - selStartChar;
                            sX += skip;
                            width = CharMetrics.stringWidth(f, textNode.chars, sT, eT);
                            drawTextLine(g, textNode.chars, sT, eT, sX, sY, realHeight, width,
                                    runHeight, bgColor, textColor, textNode.highlighted, style.style.underline);
                        }
                        else if (i == selStartOffset) {
                            int skip = CharMetrics.stringWidth(f, textNode.chars, sT, selStartChar);
                            sT += selStartChar;
                            eT -= selStartChar;
                            sX += skip;
                            width -= skip;
                            drawTextLine(g, textNode.chars, sT, eT, sX, sY, realHeight, width,
                                    runHeight, bgColor, textColor, textNode.highlighted, style.style.underline);
                        }
                        else if (i == selEndOffset) {
                            eT = selEndChar;
                            width = CharMetrics.stringWidth(f, textNode.chars, sT, selEndChar);
                            drawTextLine(g, textNode.chars, sT, eT, sX, sY, realHeight, width,
                                    runHeight, bgColor, textColor, textNode.highlighted, style.style.underline);
                        }
                        else if (i > selStartOffset && i < selEndOffset && selectionMode == 1) {
                            drawTextLine(g, textNode.chars, sT, eT, sX, sY, realHeight, width,
                                    runHeight, bgColor, textColor, textNode.highlighted, style.style.underline);
                        }
                    }
                    else {
                        drawTextLine(g, textNode.chars, sT, eT, sX, sY, realHeight, width,
                                runHeight, bgColor, textColor, textNode.highlighted, style.style.underline);
                    }
                }
                // Both y values advance for every run, drawn or not, so later lines keep their
                // positions.
                sY += height;
                cY += height;
            }
            return;
        }

        // A text node without line runs is drawn as one line spanning its scope. The same boundary
        // trimming then applies to the whole character array.
        int sT = 0;
        int eT = textNode.chars.length;
        int sX = textNode.getScope().left;
        int width = textNode.getScope().right - sX;
        if (scroller == null || selectMode || scroller.isVisible(sX, cY, width, height)) {
            if (selectionMode != -1 && selectMode && selected) {
                if (selStartNode == selEndNode) {
                    sT = selStartChar;
                    eT = selEndChar - selStartChar;
                    sX += CharMetrics.stringWidth(f, textNode.chars, 0, selStartChar);
                    width = CharMetrics.stringWidth(f, textNode.chars, selStartChar,
                            selEndChar - selStartChar);
                }
                else if (textNode == selStartNode) {
                    sT = selStartChar;
                    eT = textNode.chars.length - selStartChar;
                    sX += CharMetrics.stringWidth(f, textNode.chars, 0, selStartChar);
                    width = CharMetrics.stringWidth(f, textNode.chars, selStartChar,
                            textNode.chars.length - selStartChar);
                }
                else if (textNode == selEndNode) {
                    sT = 0;
                    eT = selEndChar;
                    width = CharMetrics.stringWidth(f, textNode.chars, 0, selEndChar);
                }
            }
            drawTextLine(g, textNode.chars, sT, eT, sX, sY, realHeight, width,
                    runHeight, bgColor, textColor, textNode.highlighted, style.style.underline);
        }
    }

    /**
     * Draws one run of characters: an optional palette-scaled background box from y - 1, the
     * characters at x, y, and an underline one font height below y when the text is both
     * highlighted and underlined.
     */
    private static void drawTextLine(Graphics g, char[] chars, int offset, int count,
            int x, int y, int h, int width, int runHeight, int bgColor, int fgColor, boolean highlighted, boolean underline) {
        if (bgColor != -1) {
            int color = ColorPalette.scaleColor(bgColor, (byte) ColorPalette.level);
            g.setColor(color);
            g.fillRect(x, y - 1, width, h);
        }
        g.setColor(fgColor);
        g.drawChars(chars, offset, count, x, y, Graphics.LEFT | Graphics.TOP);
        if (highlighted && underline) {
            g.drawLine(x, y + runHeight, x + width - 1, y + runHeight);
        }
    }

    private void paintTextNode(PageModel page, Graphics g, DomNode node, ComputedStyle style, boolean selectMode) {
        // Engine.active selects this path. Its selection pass only lays translucent fills over
        // text already copied from the buffer, and its other passes draw the text. paintTextRun
        // handles the inactive case.
        if (Engine.active) {
            TextNode tnode = (TextNode) node;
            if ((g == null) || (tnode == null)) {
                throw new NullPointerException();
            }
            if ((tnode.chars == null) || (tnode.getParent().getTypeCode() == 295)) {
                return;
            }
            boolean selected = false;
            // The segment filter matches paintTextRun: only segments inside the selected index
            // range are processed, and the two boundary segments are flagged as selected.
            if (selectionMode != -1 && selectMode) {
                int index;
                if (((index = selectionRange.segments.indexOf(tnode)) == -1) || (index < selStartIndex) || (index > selEndIndex)
                        || selStartIndex == selEndIndex && index != selEndIndex) {
                    return;
                }
                selected = index == selStartIndex || index == selEndIndex;
            }

            boolean inverse = false;
            int fgColor = -1;
            boolean bgHighlight = false;
            int textColor = -1;
            int bgColor = -1;
            // Colours are worked out only for normal painting. The selection pass never draws
            // text, so it leaves them at -1.
            if ((selectionMode == -1) || (!selectMode)) {
                if (theme.isEnabled()) {
                    DomNode parent = tnode.getParent();
                    while (parent != null) {
                        if (parent.isSelected() && parent.getTypeCode() != 132) {
                            inverse = true;
                            break;
                        }
                        parent = parent.getParent();
                    }
                    if (tnode.getTypeCode() != 196 && tnode.getTypeCode() != 83) {
                        if (tnode.scriptText != null) {
                            inverse = true;
                        }
                    }
                    else {
                        inverse = tnode.isSelected();
                    }
                }
                if (style.color != -1 && style.colorPriority > 0) {
                    fgColor = style.color;
                }
                if (tnode.highlighted) {
                    if (tnode.active) {
                        fgColor = page.getPageInfo().visitedColor;
                    } else if (fgColor < 0) {
                        fgColor = page.getPageInfo().linkColor;
                    }
                }
                bgHighlight = page.isSearchResult(tnode);
                textColor = theme.selectColor(tnode.color, fgColor,
                        tnode.highlighted, tnode.active, bgHighlight, theme.isEnabled(),
                        inverse, selectMode);

                if (!selectMode) {
                    textColor = ColorPalette.scaleColor(textColor, (byte) ColorPalette.level);
                }
                bgColor = theme.selectFocusColor(tnode.highlighted, bgHighlight, inverse, selectMode);
                // A background taken from the style is scaled by the palette outside selection
                // passes. A colour from selectFocusColor is used as returned.
                if (-1 == bgColor && style.background != null && 0 == ColorPalette.getMode()) {
                    bgColor = style.background.code;
                    if (!selectMode) {
                        bgColor = ColorPalette.scaleColor(bgColor, (byte) ColorPalette.level);
                    }
                }
            }

            Font f = Font.getFont(0, style.style.fontStyle, style.style.fontSize);
            if (style.height == 0) {
                style.computeHeight(f, theme.getSpacing());
            }
            int runHeight = f.getHeight();
            int height = style.height;
            // Glyphs are centred in the line height as in paintTextRun. realHeight sets the fill
            // and highlight box height.
            int sY = toScreenY(page, tnode.getScope().top, selectMode) + (style.height - runHeight) / 2;
            int cY = tnode.getScope().top + page.scrollY;
            int realHeight = f.getHeight() + 3;

            g.setFont(f);
            if (isFormOrLink(tnode)) {
                paintBullet(g, tnode, sY,
                        ColorPalette.scaleColor(theme.selectColor(tnode.color, fgColor,
                                tnode.highlighted, false, bgHighlight, theme.isEnabled(),
                                false, false), (byte) ColorPalette.level));
            }
            // 0x4D0099CC is the translucent selection highlight
            if ((tnode.lineRanges != null) && (tnode.lineRanges.size() != 0)) {
                // Runs use the same layout as in paintTextRun: first character, count, x, width,
                // one line each.
                int runCount = tnode.lineRanges.size();
                for (int i = 0; i < runCount; i++) {
                    int[] run = (int[]) tnode.lineRanges.elementAt(i);
                    int sT = run[0];
                    int eT = run[1];
                    int sX = run[2];
                    int width = run[3];
                    if (scroller == null || selectMode || scroller.isVisible(sX, cY, width, height)) {
                        // Selection-pass fills are drawn only in mode 1. Other modes draw nothing
                        // for the segment here.
                        if (selectionMode != -1 && selectMode) {
                            int middlex = sX;
                            int right = width;
                            if (selected) {
                                // Within a single-node selection, the start run is filled from
                                // selStartChar and the end run up to selEndChar. Runs in between
                                // are filled whole, and a start and end in the same run fill just
                                // that span.
                                if (selStartNode == selEndNode) {
                                    if (i == selStartOffset && selStartOffset == selEndOffset) {
                                        int dx = middlex + CharMetrics.stringWidth(f, tnode.chars, sT, selStartChar);
                                        int w = CharMetrics.stringWidth(f, tnode.chars, sT + selStartChar,
                                                selEndChar - selStartChar);
                                        if (selectionMode == 1) {
                                            DrawUtil.fillTiled(g, dx, sY - 1, w, realHeight, 0x4D0099CC);
                                        }
                                    }
                                    else if (i == selStartOffset) {
                                        int skip = CharMetrics.stringWidth(f, tnode.chars, sT, selStartChar);
                                        int dx = middlex + skip;
                                        int w = right - skip;
                                        if (selectionMode == 1) {
                                            DrawUtil.fillTiled(g, dx, sY - 1, w, realHeight, 0x4D0099CC);
                                        }
                                    }
                                    else if (i == selEndOffset) {
                                        int w = CharMetrics.stringWidth(f, tnode.chars, sT, selEndChar);
                                        if (selectionMode == 1) {
                                            DrawUtil.fillTiled(g, middlex, sY - 1, w, realHeight, 0x4D0099CC);
                                        }
                                    }
                                    else if (i > selStartOffset && i < selEndOffset && selectionMode == 1) {
                                        DrawUtil.fillTiled(g, middlex, sY - 1, right, realHeight, 0x4D0099CC);
                                    }
                                }
                                else if (tnode == selStartNode) {
                                    if (i >= selStartOffset) {
                                        if (i == selStartOffset) {
                                            middlex += CharMetrics.stringWidth(f, tnode.chars, sT, selStartChar);
                                            right = CharMetrics.stringWidth(f, tnode.chars, sT + selStartChar,
                                                    eT - selStartChar);
                                        }
                                        if (selectionMode == 1 && selStartNode != selEndNode) {
                                            DrawUtil.fillTiled(g, middlex, sY - 1, right, realHeight, 0x4D0099CC);
                                        }
                                    }
                                }
                                else if (tnode == selEndNode && i <= selEndOffset) {
                                    if (i == selEndOffset) {
                                        right = CharMetrics.stringWidth(f, tnode.chars, sT, selEndChar);
                                    }
                                    if (selectionMode == 1) {
                                        DrawUtil.fillTiled(g, middlex, sY - 1, right, realHeight, 0x4D0099CC);
                                    }
                                }
                            }
                            else if (selectionMode == 1 && selectMode) {
                                DrawUtil.fillTiled(g, middlex, sY - 1, right, realHeight, 0x4D0099CC);
                            }
                        }
                        else {
                            // Normal painting: background box, characters and optional underline,
                            // as in the static drawTextLine but without palette scaling of the
                            // background.
                            if (bgColor != -1) {
                                g.setColor(bgColor);
                                g.fillRect(sX, sY - 1, width, realHeight);
                            }
                            g.setColor(textColor);
                            g.drawChars(tnode.chars, sT, eT, sX, sY, Graphics.LEFT | Graphics.TOP);
                            if (tnode.highlighted && style.style.underline) {
                                g.drawLine(sX, sY + runHeight, sX + width - 1, sY + runHeight);
                            }
                        }
                    }
                    sY += height;
                    cY += height;
                }
            }
            else {
                // A node without runs is one line over its scope. Outside the selection pass it is
                // drawn and the method returns.
                int eT = tnode.chars.length;
                int sX = tnode.getScope().left;
                int width = tnode.getScope().right - sX;
                if (!(scroller == null || selectMode || scroller.isVisible(sX, cY, width, height))) {
                    return;
                }
                if (selectionMode == -1 || !selectMode) {
                    if (bgColor != -1) {
                        g.setColor(bgColor);
                        g.fillRect(sX, sY - 1, width, realHeight);
                    }
                    g.setColor(textColor);
                    g.drawChars(tnode.chars, 0, eT, sX, sY, Graphics.LEFT | Graphics.TOP);
                    if (tnode.highlighted && style.style.underline) {
                        g.drawLine(sX, sY + runHeight, sX + width - 1, sY + runHeight);
                    }
                    return;
                }
                // Selection fills for a single-line node use character offsets measured from the
                // start of the array.
                if (selected) {
                    if (selStartNode == selEndNode) {
                        int x = sX + CharMetrics.stringWidth(f, tnode.chars, 0, selStartChar);
                        int w = CharMetrics.stringWidth(f, tnode.chars, selStartChar,
                                selEndChar - selStartChar);
                        if (selectionMode == 1) {
                            DrawUtil.fillTiled(g, x, sY - 1, w, realHeight, 0x4D0099CC);
                        }
                    }
                    else if (tnode == selStartNode) {
                        int x = sX + CharMetrics.stringWidth(f, tnode.chars, 0, selStartChar);
                        int w = CharMetrics.stringWidth(f, tnode.chars, selStartChar,
                                tnode.chars.length - selStartChar);
                        if (selectionMode == 1 && selStartNode != selEndNode) {
                            DrawUtil.fillTiled(g, x, sY - 1, w, realHeight, 0x4D0099CC);
                        }
                    }
                    else if (tnode == selEndNode) {
                        int w = CharMetrics.stringWidth(f, tnode.chars, 0, selEndChar);
                        if (selectionMode == 1) {
                            DrawUtil.fillTiled(g, sX, sY - 1, w, realHeight, 0x4D0099CC);
                        }
                    }
                }
                else if (selectionMode == 1 && selectMode) {
                    DrawUtil.fillTiled(g, sX, sY - 1, width, realHeight, 0x4D0099CC);
                }
            }
        }
        else {
            paintTextRun(page, g, (TextNode) node, style, selectMode);
        }
    }

    /**
     * Draws one selection caret at a run and character offset in a text node, in screen
     * coordinates: content y plus scrollY, x plus scrollX. In tracking mode 1 it also draws a
     * count label above or below the caret that applies.
     */
    private void paintCaret(Graphics guide, PageModel doc, DomNode node, int runIndex, int offset) {
        int fX;
        int fY;
        int scrollyY = doc.scrollY;
        ComputedStyle style;
        if (!doc.enabled) {
            if ((style = node.poolEntry) == null) {
                style = createDefaultStyle();
            }
        }
        else {
            style = createClearedStyle();
        }
        // The caret uses the same style choice as paintNode, so its font and line height match the
        // painted text.
        Font f = Font.getFont(0, style.style.fontStyle, style.style.fontSize);
        if (style.height == 0) {
            style.computeHeight(f, theme.getSpacing());
        }
        int height = style.height;
        // ideoChar's width sets the vertical centring: the caret top sits half of (line height
        // minus that width) below the line top.
        char ideoChar = '\u56fd';
        int ideoFontWidth = CharMetrics.charWidth2(f, ideoChar);
        TextNode tNode = (TextNode) node;
        Vector runs = tNode.lineRanges;
        if (runs != null && runs.size() != 0) {
            int[] run = (int[]) runs.elementAt(runIndex);
            int startx = run[2];
            // x is the run start plus the width of the characters before the offset, moved 2
            // pixels left so the 2-pixel bar sits across the boundary. y adds one line height for
            // each earlier run.
            int indentation = CharMetrics.stringWidth(f, tNode.chars, run[0], offset);
            fX = startx + indentation - 2;
            fY = tNode.getScope().top + (style.height - ideoFontWidth) / 2;
            for (int i = 0; i < runIndex; i++) {
                fY += height;
            }
        }
        else {
            fX = tNode.getScope().left + CharMetrics.stringWidth(f, tNode.chars, 0, offset) - 2;
            fY = tNode.getScope().top + (style.height - ideoFontWidth) / 2;
        }
        // The caret is kept within the viewport horizontally: below 0 becomes 0, and at or past
        // the width it becomes width minus 2.
        if (fX < 0) {
            fX = 0;
        }
        else if (fX >= viewWidth) {
            fX = viewWidth - 2;
        }
        guide.setColor(0x015785);
        guide.fillRect(fX + doc.scrollX, fY + scrollyY, 2, f.getHeight());
        // cStart is true only when this call is for the exact start node, run and character.
        boolean cStart = true;
        if (node != selStartNode) {
            cStart = false;
        }
        else if (runIndex != selStartOffset) {
            cStart = false;
        }
        else if (offset != selStartChar) {
            cStart = false;
        }
        // the count label is drawn at the caret that is being moved
        if (selectionRange.trackingState == 1
                && (!selectionRange.selectionReversed && !cStart || selectionRange.selectionReversed && cStart)) {
            int indent;
            String nUm;
            // The label text is the first value returned by getSelection(false), which is expected
            // to be an Integer.
            nUm = String.valueOf(indent = ((Integer) selectionRange.getSelection(false)[0]).intValue());
            char[] drIns = nUm.toCharArray();
            Font defaultFont;
            int nUmDelta = CharMetrics.stringWidth(defaultFont = Font.getDefaultFont(), drIns, 0, drIns.length);
            int nUmHeight = defaultFont.getHeight();
            // The label box is centred on the caret and shifted to stay inside the view:
            // left-aligned on the caret near the left edge, or ending at the view width near the
            // right edge.
            int boxX = fX - nUmDelta / 2;
            if (fX - nUmDelta / 2 < 0) {
                boxX = fX;
            }
            if ((fX + nUmDelta / 2) > viewWidth) {
                boxX = viewWidth - nUmDelta;
            }

            int boxY;
            // The box goes above the caret unless that would put it above the visible top.
            // Example: scrollY 0, caret y 10 and label height 16 give 10 - 16 < 0, so the box goes
            // below at y 26.
            if ((fY - nUmHeight) < -scrollyY) {
                boxY = fY + nUmHeight + scrollyY;
            }
            else {
                boxY = fY - nUmHeight + scrollyY;
            }

            int boxWidth = nUmDelta + 5;
            int boxHeight = nUmHeight;

            // When Engine.active is set, a translucent fill is used. Otherwise a rounded black box
            // is drawn, and white text is centred on it.
            if (Engine.active) {
                int color = 0x7F000000;
                DrawUtil.fillTiled(guide, boxX, boxY, boxWidth, boxHeight, color);
            }
            else {
                guide.setColor(0x00000000);
                guide.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 4, 4);
            }
            guide.setColor(0x00FFFFFF);
            guide.setFont(defaultFont);
            guide.drawString(nUm, boxX + boxWidth / 2, boxY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Walks up to the nearest ancestor with type code 282, then follows first-child links down
     * from it. The result is true only if the node lies on that first-child chain. A node that is
     * a later sibling anywhere on the path gives false, as does a node with no such ancestor.
     */
    private static boolean isFormOrLink(DomNode node) {
        if (node == null) {
            return false;
        }
        DomNode parent;
        for (parent = node.parent; parent != null; parent = parent.parent) {
            if (parent.getTypeCode() == 282) {
                break;
            }
        }
        if (parent != null) {
            DomNode child;
            for (child = parent.firstChild; child != null; child = child.firstChild) {
                if (child == node) {
                    return true;
                }
            }
        }
        return false;
    }
}
