/*
 * Turns a DOM tree into pixel rectangles for a viewport of fixed width, storing each node's box
 * with setScope, and walks the tree without recursion. layoutFrom rebuilds the path from the root
 * to the resume node on a stack, and layoutLoop then enters and leaves nodes through the shared
 * state field. Open elements keep union boxes on a box stack, and padding saves and restores the
 * left and right margins on two more stacks. Leaves go to layoutNode, which gives fixed-size
 * boxes, wraps text through layoutText and fitChars (they share textPos and textLength), or sizes
 * lists in layoutContainer. trackFloat and flushFloats share the deferred vector and
 * lineTop/lineBottom, and use them to drop short elements to the bottom of their line.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Lays out a DOM tree into pixel boxes ({@link Bounds2}) on a fixed-width viewport.
 * The tree is walked with an explicit stack: in state 1 a node is entered, in state 2
 * it is left after its children have been placed, then its next sibling is pushed.
 */
public final class LayoutEngine implements Layouter {
    // layout width (pixels)
    private int width;
    // viewport height (pixels)
    private int height;

    // elements placed on the current line that may be moved down to the line's bottom
    private Vector deferred = new Vector();

    /**
     * Bottom of the line now being built; trackFloat raises it to the tallest deferred element,
     * and flushFloats moves the shorter ones down to it.
     */
    private int lineBottom;
    /**
     * Top of the current line, set each time flushFloats starts a new line; flushFloats compares
     * lineBottom - lineTop with one font height to decide whether anything needs moving.
     */
    private int lineTop;

    // start position and remaining length of the text being wrapped
    private int textPos, textLength;

    // side length of a grid cell (type 1000)
    private int cellSize;
    // gap between grid cells (px)
    private int cellGap;

    /**
     * Source of fonts, spacing, character widths and images for every measurement; layoutFrom
     * re-reads it at the start of each pass.
     */
    private Theme painter = Engine.getScene();

    // node reached by the last pass; the next pass starts from it
    private DomNode rootNode;

    /** Traversal state: 1 = entering a node, 2 = leaving a node. */
    private int state;

    /**
     * Runs one layout pass, starting from the node reached by the previous pass.
     *
     * @param pageModel page model (scroll, DOM root)
     * @param viewportWidth layout width
     * @param pageHeightArg viewport height
     */
    public final void layout(PageModel pageModel, int viewportWidth, int pageHeightArg) {
        // rootNode is null before the first pass, and also when the last pass pushed nothing, so
        // in those cases layout starts at the DOM root.
        layoutFrom(pageModel, rootNode, viewportWidth, pageHeightArg);
    }

    /**
     * Runs one layout pass starting from a DOM node.
     *
     * @param pageModel page model (scroll, DOM root)
     * @param startNode node to start from; null starts at the root
     * @param viewportWidth layout width
     * @param pageHeightArg viewport height
     */
    public final void layoutFrom(PageModel pageModel, DomNode startNode, int viewportWidth, int pageHeightArg) {
        // Re-read on every pass so that measurements use whatever Engine.getScene returns now, not
        // the scene held when the engine was built.
        painter = Engine.getScene();
        width = viewportWidth;
        height = pageHeightArg;
        // The left margin for the whole pass, passed to layoutLoop as startX. It is 5 px unless
        // the model is disabled and its URL differs from the one fixed home address, in which case
        // content starts at x = 0.
        int spacing = 5;

        if (!pageModel.enabled && !"app://home.example/".equals(pageModel.url)) {
            spacing = 0;
        }
        // Elements deferred by an earlier pass belong to old lines, so they are dropped here
        // before any line of this pass begins.
        deferred.removeAllElements();

        Bounds2 startBox = new Bounds2(0, 0, 0, 0);
        Point startPoint = new Point(0, 0);

        // Walk the tree in document order from the root until startNode is on top of the stack.
        Stack activeStack = new Stack();

        if (pageModel != null) {
            if (startNode == null) {
                activeStack.push(pageModel.root);
                state = 1;
            } else {
                if (null != pageModel.root) {
                    activeStack.push(pageModel.root);
                    state = 1;

                    // Stops when startNode is on top or the stack runs empty. The ancestors of
                    // startNode stay below it, and layoutLoop needs them to rebuild their boxes.
                    // Example: root R with children A and B, startNode B. R is pushed, A is pushed
                    // in state 1, A is a leaf so it is popped and B is pushed, and the loop ends
                    // with stack [R, B].
                    while (activeStack.size() > 0 && null != activeStack.peek() && activeStack.peek() != startNode) {
                        DomNode t = (DomNode)activeStack.peek();
                        if (t.firstChild == null) {
                            // Leaf: move on to the next sibling.
                            DomNode sibling = t.nextSibling;
                            activeStack.pop();
                            state = 2;
                            if (sibling != null) {
                                activeStack.push(sibling);
                                state = 1;
                            }
                            continue;
                        }

                        // State 2 on a non-leaf means its children are done, because a child
                        // without a next sibling was popped and left state at 2. So this node is
                        // popped as well and the walk goes on to its sibling.
                        if (state == 2) {
                            DomNode sibling = t.nextSibling;
                            activeStack.pop();
                            state = 2;
                            if (sibling != null) {
                                activeStack.push(sibling);
                                state = 1;
                            }
                            continue;
                        }

                        // Entering a non-leaf: step into its first child, which is the same
                        // document order layoutLoop uses later.
                        if (state == 1) {
                            DomNode firstChild = t.firstChild;
                            if (firstChild != null) {
                                activeStack.push(firstChild);
                                state = 1;
                            }
                        }
                    }

                    // startNode was not found: lay out from the root.
                    if (activeStack.size() == 0) {
                        activeStack.push(pageModel.root);
                        state = 1;
                    }
                }
            }
        }

        if (activeStack.size() != 0) {
            // The resume node continues from its previous sibling's box or from its parent's start
            // (see computeBox). The cursor is placed at that box's right edge on its top line.
            startBox = computeBox((DomNode)activeStack.peek());
            startPoint = new Point(startBox.right, startBox.top);
        }

        // The margin goes in as startX and the viewport width as the right edge. The returned node
        // becomes the resume point for the next layout() call.
        rootNode = layoutLoop(pageModel, spacing, viewportWidth, activeStack, startBox, startPoint);
    }

    /**
     * Lays out every node left on the stack and its following content.
     * Returns the node on top of the stack after the last push.
     */
    private DomNode layoutLoop(PageModel model, int startX, int right, Stack activeStack, Bounds2 startBox, Point startPoint) {
        // A fixed copy of the initial margin. startX itself changes under padding and for type
        // 112, and later code returns to baseX when it wraps.
        int baseX = startX;
        // floatStack saves startX and rightStack saves right for each padded element, so state 2
        // can restore them. boxStack holds one growing union box per open element.
        Stack floatStack = new Stack();
        Stack rightStack = new Stack();
        // layoutStack is the same object as activeStack, so activeStack.peek() below always reads
        // the node just pushed.
        Stack layoutStack = activeStack;
        Stack boxStack = new Stack();

        // Boxes of the ancestors on the start path, so their extents grow with the content.
        if (layoutStack != null && !layoutStack.isEmpty()) {
            // Every element below the top is an ancestor of the resume node. Each one that already
            // has a scope gets a copy pushed, so the content laid out now widens those copies and
            // not the stored scopes. The top itself is excluded because it is about to be entered.
            for (int i = 0; i < layoutStack.size() - 1; i++) {
                DomNode ancestor = (DomNode)layoutStack.elementAt(i);
                Bounds2 ancestorBox = ancestor.getScope();
                if (ancestorBox != null) {
                    boxStack.push(new Bounds2(ancestorBox.left, ancestorBox.top, ancestorBox.right, ancestorBox.bottom));
                }
            }
        }

        DomNode prevNode = null;

        // Copies, so the loop can change activeBox and cursor without changing the caller's
        // startBox and startPoint.
        Bounds2 activeBox = new Bounds2(startBox.left, startBox.top, startBox.right, startBox.bottom);
        Point cursor = new Point(startPoint.x, startPoint.y);

        if (model != null) {
            while (!layoutStack.isEmpty() && null != layoutStack.peek()) {
                DomNode node = (DomNode)layoutStack.peek();
                ComputedStyle nodeStyle;
                // When the model is disabled, each node uses its own poolEntry, or a default style
                // if it has none. When enabled, every node gets a fresh style sized to the current
                // font, and poolEntry is ignored.
                if (!model.isEnabled()) {
                    nodeStyle = node.poolEntry;
                    if (nodeStyle == null) {
                        nodeStyle = defaultStyle();
                    }
                } else {
                    nodeStyle = sizedStyle();
                }

                // Floating value 1: the node gets a zero-size box at the cursor and is disabled.
                // resetChildBoxes gives the whole subtree that same box, and its children are
                // never pushed, so they are skipped entirely.
                if (nodeStyle.floating == 1) {
                    // Collapsed node: zero-size box at the cursor for it and its whole subtree.
                    cursor.x = activeBox.right;
                    cursor.y = activeBox.top;

                    Bounds2 floatBox = new Bounds2(activeBox.right, activeBox.top, activeBox.right, activeBox.top);
                    node.setScope(floatBox);
                    node.setEnabled(false);

                    resetChildBoxes(model, node, floatBox);

                    DomNode sibling = node.nextSibling;
                    layoutStack.pop();
                    state = 2;
                    if (sibling != null) {
                        layoutStack.push(sibling);
                        state = 1;
                        // prevNode tracks the node on top of the stack after each push; the loop
                        // returns it as the place to resume.
                        prevNode = (DomNode)activeStack.peek();
                    }
                } else {
                    boolean isLeaf = (node.firstChild == null);
                    // The grouping is (not a leaf and not type 493) or type 132. So non-leaf
                    // elements go through the element branch, type 132 always does (even with no
                    // children), and leaves and type 493 are placed inline in the else branch.
                    if (!isLeaf && node.getTypeCode() != 493 || node.getTypeCode() == 132) {
                        // Colours and meter amounts are set on the style before the type-specific
                        // layout, which then reads them.
                        applyStyle(node, nodeStyle, model);

                        switch (node.getTypeCode()) {
                            case -111:
                            case 111: {
                                // Type 111/-111 is laid out in one call as a GroupElement. Its
                                // children are never pushed, so the loop does not go down into
                                // them.
                                cursor = layoutContainer(model, activeBox, startX, right, (GroupElement)node, nodeStyle);
                                trackFloat(node, activeBox, cursor);
                                // Following content starts where the container ended. The line
                                // bottom follows the container's box, so the next line starts
                                // below it.
                                activeBox.right = cursor.x;
                                activeBox.top = cursor.y;

                                if (node.getScope() != null) {
                                    activeBox.bottom = node.getScope().bottom;
                                }
                                if (boxStack != null && boxStack.size() != 0) {
                                    // Adds the container's box to the enclosing element's union
                                    // box.
                                    mergeBox((Bounds2)boxStack.peek(), node.getScope());
                                }

                                DomNode containerSibling = node.nextSibling;
                                layoutStack.pop();
                                state = 2;
                                if (containerSibling != null) {
                                    layoutStack.push(containerSibling);
                                    state = 1;
                                    prevNode = (DomNode)activeStack.peek();
                                }
                                break;
                            }

                            case 132: {
                                ButtonItem button = (ButtonItem)node;

                                // Type 132 is visited twice, in state 1 when entered and in state
                                // 2 when its children are done. The boxStack entry pushed here is
                                // popped on leaving.
                                if (state == 1) {
                                    // Start the button on a new line and lay out its caption row.
                                    flushFloats(activeBox);
                                    // A button always starts a new line: if anything is on the
                                    // current line, the line moves down by one font height.
                                    if (activeBox.right != 0) {
                                        activeBox.right = 0;
                                        activeBox.top = activeBox.bottom;
                                        activeBox.bottom += painter.getCurrentFont().getHeight();
                                    }

                                    // The caption row runs from x = 0 to width + 2. Its height is
                                    // one line height plus two spacing units, or just one line
                                    // height when the page is neither the homepage nor modified.
                                    // Example: line height 16, spacing 3 gives a bottom 22 or 16
                                    // below the top.
                                    Bounds2 menuBox = new Bounds2();
                                    menuBox.left = 0;
                                    menuBox.right = menuBox.left + width + 2;
                                    menuBox.top = activeBox.top;
                                    boolean isFavorite = model.isHomepage();
                                    int favoriteNum = 2;
                                    StringBuffer textBuffer = new StringBuffer();
                                    if (!isFavorite && !model.modified) {
                                        favoriteNum = 0;
                                        button.caption = "";
                                    }
                                    menuBox.bottom = activeBox.top + painter.getLineHeight() + favoriteNum * painter.getSpacing();

                                    // Also clamps to a single line when the button's theme string
                                    // is empty, or when a negative spacing made the row shorter
                                    // than one line.
                                    if (menuBox.bottom < menuBox.top + painter.getLineHeight() || button.theme.length() <= 0) {
                                        menuBox.bottom = menuBox.top + painter.getLineHeight();
                                    }

                                    // normalState is a separate copy of the caption row, because
                                    // menuBox goes on boxStack and grows into pressedState as
                                    // children are merged into it.
                                    Bounds2 normalBox = new Bounds2(menuBox.left, menuBox.top, menuBox.right, menuBox.bottom);
                                    button.normalState = normalBox;
                                    button.normalState.innerLeft = normalBox.left;
                                    button.normalState.innerRight = normalBox.right;

                                    // Children start on a new line directly below the caption row,
                                    // at the current left margin.
                                    activeBox.left = startX;
                                    activeBox.right = startX;
                                    activeBox.top = menuBox.bottom;
                                    activeBox.bottom = menuBox.bottom;

                                    boxStack.push(menuBox);

                                    DomNode child = ((DomNode)button).firstChild;
                                    if (child != null) {
                                        layoutStack.push(child);
                                        state = 1;
                                        prevNode = (DomNode)activeStack.peek();

                                        // Follows first children down until it reaches a type
                                        // 246/-246 node or a leaf. The loop below then scans that
                                        // node's sibling chain.
                                        while (246 != child.typeCode && -246 != child.typeCode) {
                                            if (child.firstChild == null) {
                                                break;
                                            }
                                            child = child.firstChild;
                                        }

                                        // Shorten long texts and collect them for the caption.
                                        while (child != null) {
                                            DomNode grandchild = child.firstChild;
                                            // Only a 246/-246 node whose first child is a text
                                            // node (-464) counts. Texts longer than five
                                            // characters are cut to width - 5 px, and the DOM text
                                            // is replaced in place, so later passes see the
                                            // shortened text.
                                            if ((child.typeCode == -246 && grandchild != null && grandchild.typeCode == -464) ||
                                                (child.typeCode == 246 && grandchild != null && grandchild.typeCode == -464)) {

                                                if (((TextNode)grandchild).chars.length > 5) {
                                                    char[] chars = ((TextNode)grandchild).chars;
                                                    String value = GraphicsClip.truncateText(String.valueOf(chars), painter.getCurrentFont(), width - 5);
                                                    ((TextNode)grandchild).chars = value.toCharArray();
                                                }

                                                // Collects texts until the buffer holds 30
                                                // characters. The check comes before the append, so
                                                // the last text added can push it past 30.
                                                if (!isFavorite && textBuffer.length() < 30) {
                                                    textBuffer.append(((TextNode)grandchild).chars).append(" ");
                                                }
                                            }
                                            child = child.nextSibling;
                                        }

                                        // The caption is the collected text, cut to fit the row
                                        // width minus three spacing units and the width of the
                                        // theme icon. The icon depends on theme and focus; if it
                                        // fails to load its width counts as 0.
                                        if (!isFavorite && !model.modified) {
                                            int iconWidth = 0;
                                            button.background = painter.loadIcon(button.theme, button.focused);
                                            if (button.background != null) {
                                                iconWidth = button.background.getWidth();
                                            }
                                            button.caption = GraphicsClip.truncateText(
                                                textBuffer.toString(),
                                                painter.getCurrentFont(),
                                                width - 3 * painter.getSpacing() - iconWidth);
                                        }
                                    } else {
                                        // A button without children closes at once: pressedState
                                        // is the caption row itself, so index = pressed.bottom -
                                        // normal.bottom = 0.
                                        button.pressedState = (Bounds2)boxStack.pop();
                                        button.index = button.pressedState.bottom - button.normalState.bottom;

                                        if (button.focused) {
                                            button.setScope(button.pressedState);
                                        } else {
                                            button.setScope(button.normalState);
                                        }

                                        if (boxStack != null && boxStack.size() > 0) {
                                            mergeBox((Bounds2)boxStack.peek(), button.getScope());
                                        }

                                        DomNode sibling = ((DomNode)button).nextSibling;
                                        layoutStack.pop();
                                        state = 2;

                                        if (sibling != null) {
                                            layoutStack.push(sibling);
                                            state = 1;
                                            prevNode = (DomNode)activeStack.peek();
                                        }

                                        cursor.x = startX;
                                        cursor.y = button.getScope().bottom;
                                    }
                                } else if (state == 2) {
                                    // Close the button: its pressed box spans all of its content.
                                    button.pressedState = (Bounds2)boxStack.pop();
                                    if (button.theme.equalsIgnoreCase("mttsnapshot")) {
                                        button.pressedState.bottom += 5 + painter.getSpacing() / 2;
                                    }
                                    // index is the extra height of the content below the caption.
                                    // Example: normal bottom 40 and pressed bottom 120 give index
                                    // 80.
                                    button.index = button.pressedState.bottom - button.normalState.bottom;

                                    // A focused button takes its full box in the flow, while an
                                    // unfocused one takes only its caption row. The cursor follows
                                    // whichever scope was chosen.
                                    if (button.focused) {
                                        button.setScope(button.pressedState);
                                    } else {
                                        button.setScope(button.normalState);
                                    }

                                    cursor.x = startX;
                                    cursor.y = button.getScope().bottom;
                                    activeBox.right = cursor.x;
                                    activeBox.top = cursor.y;
                                    if (node.getScope() != null) {
                                        activeBox.bottom = node.getScope().bottom;
                                    }

                                    if (boxStack != null && boxStack.size() > 0) {
                                        mergeBox((Bounds2)boxStack.peek(), node.getScope());
                                    }

                                    DomNode sibling = node.nextSibling;
                                    layoutStack.pop();
                                    state = 2;

                                    if (sibling != null) {
                                        layoutStack.push(sibling);
                                        state = 1;
                                    }

                                    // Set even when there is no sibling, so here prevNode can be
                                    // the parent left on top of the stack.
                                    prevNode = (DomNode)activeStack.peek();
                                    // The button ends the line: lineBottom jumps to its bottom and
                                    // no earlier element stays deferred.
                                    this.lineBottom = button.getScope().bottom;
                                    deferred.removeAllElements();
                                }
                                break;
                            }

                            default:
                                if (state == 1) {
                                    // Enter the element: line break, padding and child box.
                                    if ((isBreaking(node) || node.getTypeCode() == 282) && activeBox.right > startX) {
                                        activeBox.right = startX;
                                        Bounds2 float_hint = new Bounds2(0, activeBox.bottom, 0, 0);
                                        flushFloats(float_hint);
                                        activeBox.top = activeBox.bottom;
                                        activeBox.bottom += painter.getCurrentFont().getHeight();
                                    }

                                    // Padding fields act as insets: padding.height on the left,
                                    // padding.x on the top, padding.y on the right and
                                    // padding.width on the bottom. State 1 shifts the line by the
                                    // left and top insets; state 2 grows the finished box by all
                                    // four.
                                    if (nodeStyle.padding != null) {
                                        activeBox.left += nodeStyle.padding.height;
                                        activeBox.right += nodeStyle.padding.height;
                                        activeBox.top += nodeStyle.padding.x;
                                        activeBox.bottom += nodeStyle.padding.x;

                                        // Saves the margins before narrowing them, so the matching
                                        // state 2 can restore them. Only padded elements push, and
                                        // only padded elements pop.
                                        floatStack.push(new Integer(startX));
                                        rightStack.push(new Integer(right));
                                        startX += nodeStyle.padding.height;
                                        right -= nodeStyle.padding.y;
                                    }

                                    // Type 112 elements sit side by side. Every one but the first
                                    // child gets a 2 px gap. When the start comes within one
                                    // character width of the right edge, the element wraps to
                                    // baseX below its previous sibling's box.
                                    if (node.getTypeCode() == 112) {
                                        if (((DomNode)node.parent).firstChild != node) {
                                            startX = activeBox.right + 2;
                                            activeBox.right += 2;
                                        } else {
                                            startX = activeBox.right;
                                        }

                                        if (startX >= right - painter.getCharWidth()) {
                                            startX = baseX;
                                            Bounds2 prevBox = computeBox(node);
                                            activeBox = new Bounds2(startX, prevBox.bottom, startX, prevBox.bottom);
                                        }
                                    }

                                    // On the homepage, type 246/-246 elements are indented 2 px.
                                    boolean isStyleFont = model.isHomepage() && (node.getTypeCode() == 246 || node.getTypeCode() == -246);
                                    if (isStyleFont) {
                                        activeBox.right += 2;
                                        cursor.x += 2;
                                    }

                                    // An empty box at the current position. The children's boxes
                                    // are merged into it, and state 2 pops it as this element's
                                    // box.
                                    Bounds2 childActive = new Bounds2(activeBox.right, activeBox.top, activeBox.right, activeBox.top);
                                    if (boxStack != null) {
                                        boxStack.push(childActive);
                                    }

                                    // Non-null here: the default branch is reached only by
                                    // non-leaf elements, since type 132 is handled above.
                                    layoutStack.push(node.firstChild);
                                    prevNode = (DomNode)activeStack.peek();
                                    state = 1;
                                } else if (state == 2) {
                                    // Leave the element: its box is the union of its children's boxes.
                                    Bounds2 mBox = (Bounds2)boxStack.pop();

                                    // Types 743, 435 and 127 always stretch to the right edge,
                                    // even when their content is narrower.
                                    if (node.getTypeCode() == 743 || node.getTypeCode() == 435 || node.getTypeCode() == 127) {
                                        if (mBox.right < right) {
                                            mBox.right = right;
                                            mBox.innerRight = right;
                                        }
                                    }

                                    // Elements whose needsValue() is true are widened 4 px, or 2
                                    // px on the homepage, and the cursor moves along so the next
                                    // content does not overlap.
                                    if (!model.isHomepage() && node != null && node.needsValue()) {
                                        mBox.right += 4;
                                        mBox.innerRight += 4;
                                        cursor.x += 4;
                                    } else if (node != null && node.needsValue()) {
                                        mBox.right += 2;
                                        mBox.innerRight += 2;
                                        cursor.x += 2;
                                    }

                                    if (nodeStyle.padding != null) {
                                        mBox.left -= nodeStyle.padding.height;
                                        mBox.right += nodeStyle.padding.y;
                                        mBox.bottom += nodeStyle.padding.width;
                                        mBox.top -= nodeStyle.padding.x;

                                        // Pops only when entries exist, and the matching push
                                        // happened only if this element was padded in state 1.
                                        if (floatStack.size() > 0) {
                                            startX = ((Integer)floatStack.pop()).intValue();
                                        }
                                        if (rightStack.size() > 0) {
                                            right = ((Integer)rightStack.pop()).intValue();
                                        }

                                        activeBox.bottom += nodeStyle.padding.width;
                                    }

                                    // The element's box is the union of its children plus padding,
                                    // and later layout reads it through getScope.
                                    node.setScope(mBox);

                                    // A breaking element ends its line: the cursor moves to the
                                    // left margin at the box bottom, unless it is already there,
                                    // and the deferred elements are flushed to a line starting at
                                    // that y.
                                    if (isBreaking(node) && (cursor.x != startX || cursor.y != mBox.bottom)) {
                                        cursor.x = startX;
                                        cursor.y = mBox.bottom;
                                        Bounds2 breakFloat = new Bounds2(0, cursor.y, 0, 0);
                                        flushFloats(breakFloat);
                                    }

                                    // Where the next sibling continues. Type 435 continues from
                                    // the element's full box, type 127 starts an empty line at
                                    // baseX below it, type 112 continues on its top line at its
                                    // right edge, and other types continue at the cursor.
                                    if (node.getTypeCode() == 435) {
                                        activeBox = new Bounds2(mBox.left, mBox.top, mBox.right, mBox.bottom);
                                    } else if (node.getTypeCode() == 127) {
                                        activeBox = new Bounds2(baseX, node.getScope().bottom, baseX, node.getScope().bottom);
                                    } else if (node.typeCode == 112) {
                                        Bounds2 scopeBox = node.getScope();
                                        if (scopeBox.right > right && scopeBox.left > baseX + 2) {
                                            // An overflowing type 112 element that does not
                                            // already start near the left edge is moved, with all
                                            // its descendants, to baseX + 2 and down by its own
                                            // height. Example: box 150..260 by 40..60, right 240,
                                            // baseX 5 gives dx -143 and dy 20, so the box becomes
                                            // 7..117 by 60..80.
                                            shiftBox(node, baseX + 2 - scopeBox.left, scopeBox.bottom - scopeBox.top);
                                        }

                                        startX = baseX;
                                        scopeBox = node.getScope();
                                        activeBox = new Bounds2(scopeBox.left, scopeBox.top, scopeBox.right, scopeBox.top);
                                        cursor = new Point(scopeBox.right, scopeBox.top);
                                    } else {
                                        activeBox.right = cursor.x;
                                        activeBox.top = cursor.y;
                                    }

                                    if (boxStack != null && boxStack.size() > 0) {
                                        mergeBox((Bounds2)boxStack.peek(), node.getScope());
                                    }

                                    DomNode sibling = node.nextSibling;
                                    layoutStack.pop();
                                    state = 2;

                                    if (sibling != null) {
                                        layoutStack.push(sibling);
                                        state = 1;
                                        prevNode = (DomNode)activeStack.peek();
                                    }
                                }
                                break;
                        }
                    } else {
                        // Leaf or text area: place the node inline.
                        if (activeBox.right == startX) {
                            flushFloats(activeBox);
                        } else if (deferred.size() > 0) {
                            DomNode lastFloat = (DomNode)deferred.lastElement();
                            Bounds2 lastBox = lastFloat.getScope();
                            this.lineBottom = this.lineBottom > lastBox.bottom ? this.lineBottom : lastBox.bottom;
                        }

                        if (node.poolEntry == null && node.parent != null && null != node.parent.poolEntry) {
                            // what text inherits from its parent, not the parent's border, background or padding
                            node.poolEntry = defaultStyle();
                            node.poolEntry.merge(node.parent.poolEntry);
                            nodeStyle = node.poolEntry;
                        }

                        // Returns where the next node starts, and has already stored this node's
                        // box with setScope.
                        cursor = layoutNode(model, activeBox, startX, right, node, nodeStyle);
                        // trackFloat reads activeBox.right before it is updated below, so it can
                        // tell whether the node wrapped to a new line.
                        trackFloat(node, activeBox, cursor);

                        // A node reaching the right edge ends the line, and the next line starts
                        // at the cursor's y.
                        if (node.getScope().right >= right) {
                            Bounds2 clearBox = new Bounds2(0, cursor.y, 0, 0);
                            flushFloats(clearBox);
                        }

                        activeBox.right = cursor.x;
                        activeBox.top = cursor.y;
                        if (node.getScope() != null) {
                            activeBox.bottom = node.getScope().bottom;
                        }

                        if (boxStack != null && boxStack.size() != 0) {
                            mergeBox((Bounds2)boxStack.peek(), node.getScope());
                        }

                        DomNode sibling = node.nextSibling;
                        layoutStack.pop();
                        state = 2;

                        if (sibling != null) {
                            layoutStack.push(sibling);
                            state = 1;
                            prevNode = (DomNode)activeStack.peek();
                        }
                    }
                }
            }

            // After the walk, any elements still deferred are moved down to their line bottom.
            Bounds2 finalClear = new Bounds2(0, 0, 0, 0);
            flushFloats(finalClear);

            // Pass the height of the laid-out root to the page model.
            DomNode rootScope = model.getRoot();
            if (null != rootScope) {
                Bounds2 total = rootScope.getScope();
                if (total != null) {
                    // The root box's height (bottom - top) goes to the model through scrollTo.
                    model.scrollTo(total.bottom - total.top);
                }
            }
        }

        // The last node pushed, or null if nothing was pushed, which makes the next pass start at
        // the root.
        return prevNode;
    }

    /**
     * Recursively gives every descendant of parent its own copy of bounds and disables it. The
     * recursion depth equals the depth of the subtree.
     */
    private void resetChildBoxes(PageModel model, DomNode parent, Bounds2 bounds) {
        DomNode child = parent.firstChild;
        while (child != null) {
            child.setScope(new Bounds2(bounds.left, bounds.top, bounds.right, bounds.bottom));
            child.setEnabled(false);
            if (child.firstChild != null) {
                resetChildBoxes(model, child, bounds);
            }
            child = child.nextSibling;
        }
    }

    /** Box to continue from: the previous sibling's box, or the parent's start. */
    private static Bounds2 computeBox(DomNode node) {
        // The result is a new box, so callers can change it freely.
        Bounds2 box = new Bounds2(0, 0, 0, 0);
        if (node == null) {
            return box;
        }
        DomNode parent = node.parent;
        if (parent != null) {
            if (parent.firstChild != node) {
                DomNode firstChild = parent.firstChild;
                // Walks the sibling chain from the first child to the node just before this one;
                // it relies on node being in its parent's child list.
                while (firstChild.nextSibling != node) {
                    firstChild = firstChild.nextSibling;
                }
                if (firstChild != null) {
                    Bounds2 siblingScope = firstChild.getScope();
                    if (siblingScope != null) {
                        box = new Bounds2(siblingScope.left, siblingScope.top, siblingScope.right, siblingScope.bottom);
                    }
                }
            } else {
                Bounds2 pb = parent.getScope();
                if (pb != null) {
                    // For a first child the box is (0, parent.top, parent.left, parent.bottom).
                    // Its right edge is the parent's left, so the cursor starts there. Example:
                    // parent at left 10, top 30 gives a start point of (10, 30).
                    box = new Bounds2(0, pb.top, pb.left, pb.bottom);
                }
            }
        } else {
            box = new Bounds2(0, 0, 0, 0);
        }
        return box;
    }

    /**
     * Computes the row height and the number of visible rows (at most 5) of a
     * drop-down list so that it fits above or below its box on screen.
     *
     * @param model page model
     * @param o list element
     * @param viewportWidth layout width
     * @param viewportHeight viewport height
     */
    public final void fitRows(PageModel model, GroupElement o, int viewportWidth, int viewportHeight) {
        if (model == null || o == null) {
            return;
        }
        width = viewportWidth;
        height = viewportHeight;

        Font taskFont = painter.getCurrentFont();
        // Row font: the list's own pooled style if present, otherwise the current font's face,
        // style and size.
        Font uiFont = o.poolEntry == null ? Font.getFont(taskFont.getFace(), taskFont.getStyle(), taskFont.getSize()) :
                Font.getFont(0, o.poolEntry.style.fontStyle, o.poolEntry.style.fontSize);
        int rows = o.getChildCount();
        int ih = uiFont.getHeight();
        int sh = ih + painter.getSpacing();
        int offsetY = sh * rows + 4;
        Bounds2 border = o.getScope();
        // Space on screen below the list box, after scrolling. If the space above the box is
        // larger, that is used instead, since the list may open upward.
        int maxHeight = height - (border.bottom + model.scrollY);

        if (border.top + model.scrollY > maxHeight) {
            maxHeight = border.top + model.scrollY;
        }

        // Drops rows until rows * rowHeight + 4 fits. Example: row height 16, 8 rows, 200 px
        // screen, box bottom at 120 gives 80 below, but 100 above; 6 rows need exactly 100, and
        // the cap below cuts that to 5.
        while (offsetY > maxHeight && rows > 0) {
            rows--;
            offsetY = sh * rows + 4;
        }

        final int MAX_ROWS = 5;
        if (rows > MAX_ROWS) {
            rows = MAX_ROWS;
        }

        // The results go into the element: spacing holds the row height and x the number of
        // visible rows.
        o.spacing = sh;
        o.x = rows;
    }

    /**
     * A style with a fresh background, plain font style and the theme's base font size; the
     * copy-up of parent styles in layoutLoop starts from it.
     */
    private ComputedStyle defaultStyle() {
        ComputedStyle style = new ComputedStyle();
        style.background = new ItemInfo();
        style.style.fontSize = painter.getFontSize();
        style.style.fontStyle = 0;
        return style;
    }

    /**
     * Like defaultStyle, but the background is reset and the size comes from the font now in use.
     */
    private ComputedStyle sizedStyle() {
        ComputedStyle style = new ComputedStyle();
        style.background = new ItemInfo();
        style.background.reset();
        style.style.fontStyle = 0;
        style.style.fontSize = painter.getCurrentFont().getSize();
        return style;
    }

    /** Moves the deferred elements down to the line's bottom and starts a new line at the given box. */
    private void flushFloats(Bounds2 boundingBox) {
        // Nothing deferred, or a line no taller than one font height: there is nothing to align,
        // so only a new line begins at the given box.
        if (deferred.size() <= 0) {
            lineTop = boundingBox.top;
            lineBottom = boundingBox.bottom;
            deferred.removeAllElements();
            return;
        }
        if (lineBottom - lineTop <= painter.getCurrentFont().getHeight()) {
            lineTop = boundingBox.top;
            lineBottom = boundingBox.bottom;
            deferred.removeAllElements();
            return;
        }

        int size = deferred.size();

        // Each deferred element whose scope reports isEmptyFlag and ends above lineBottom is moved
        // down so its bottom lines up. Example: lineBottom 50 and a box 20..36 give offset 14, and
        // the box becomes 34..50. Only the element's own box moves, not its children's.
        for (int i = 0; i < size; i++) {
            DomNode neighbor = (DomNode)deferred.elementAt(i);
            Bounds2 scope = neighbor.getScope();
            if (scope.isEmptyFlag() && scope.bottom < lineBottom) {
                int offset = lineBottom - scope.bottom;
                scope.top += offset;
                scope.bottom += offset;
                neighbor.setScope(scope);
            }
        }

        // The next line takes its top and bottom from the given box, and the deferred list starts
        // empty.
        lineTop = boundingBox.top;
        lineBottom = boundingBox.bottom;
        deferred.removeAllElements();
    }

    /**
     * Decides whether a placed node joins the deferred list or ends the line.
     */
    private void trackFloat(DomNode node, Bounds2 activeBox, Point cursor) {
        Bounds2 nb = node.getScope();
        // A box whose isEmptyFlag is set is deferred. If it starts left of the line's previous
        // right edge, it wrapped, so the old line is flushed first. lineBottom then grows to
        // include it.
        if (nb.isEmptyFlag()) {
            if (nb.left < activeBox.right) {
                flushFloats(nb);
            }
            lineBottom = lineBottom > nb.bottom ? lineBottom : nb.bottom;
            deferred.addElement(node);
        } else {
            // Any other box ends the line, and the next line starts at the cursor's y.
            Bounds2 box5 = new Bounds2(0, cursor.y, 0, 0);
            flushFloats(box5);
        }
    }

    /**
     * Grows a in place to include b, and callers rely on that change to a. A null b leaves a
     * unchanged and returns a fresh box instead.
     */
    private Bounds2 mergeBox(Bounds2 a, Bounds2 b) {
        if (b == null) {
            return new Bounds2(0xffff, 0xffff, 0, 0);
        }
        a.left = a.left > b.left ? b.left : a.left;
        a.top = a.top > b.top ? b.top : a.top;
        a.right = a.right < b.right ? b.right : a.right;
        // Bottom rule: when b starts at a's merged left or at x = 5, b's bottom is taken as it is,
        // even if smaller. Otherwise the larger bottom wins. Example: a (5,10,100,40) and b
        // (5,40,80,60) give bottom 60, and then left 5 snaps to 0.
        a.bottom = b.left == a.left || b.left == 5 ? b.bottom : (a.bottom < b.bottom ? b.bottom : a.bottom);

        if (a.left <= 5) {
            a.left = 0;
        }
        return a;
    }

    /** Places a single node after lineBox.right and returns where the next node starts. */
    private Point layoutNode(PageModel model, Bounds2 lineBox, int left, int right, DomNode node, ComputedStyle style) {
        Bounds2 box = new Bounds2();
        Point end = new Point();

        // Every measurement in this method uses the font given by the node's style.
        Font font = Font.getFont(0, style.style.fontStyle, style.style.fontSize);
        int lineHeight = font.getHeight();

        switch (node.getTypeCode()) {
            // Type -730 is a Control and is placed 2 px after the line content. The sub-case comes
            // from its typeName through TypeNames.codeOf.
            case -730: {
                lineBox.right += 2;
                Control element = (Control)node;
                int code = TypeNames.codeOf(element.typeName);

                switch (code) {
                    case 71:
                    case 321:
                    case 365: {
                        // Codes 321 and 365 get default value strings when none is set. The label
                        // is altText when present, otherwise the value.
                        if (element.value == null) {
                            if (321 == code) {
                                element.value = "submit";
                            } else if (365 == code) {
                                element.value = "reset";
                            }
                        }

                        char[] inputText;
                        if (element.altText != null) {
                            inputText = element.altText.toCharArray();
                        } else {
                            inputText = element.value.toCharArray();
                        }

                        int btnWidth = CharMetrics.stringWidth(font, inputText, 0, inputText.length);

                        // The item is label width + 8 px. Example: line right 200, label 30, right
                        // edge 234 gives 238 >= 234, so it wraps to x = 2 on the next line, 32 px
                        // wide.
                        if (lineBox.right + btnWidth + 8 >= right) {
                            end.x = btnWidth + 2;
                            end.y = lineBox.top + lineHeight + 4;
                            box.left = 2;
                            box.right = box.left + btnWidth + 2;
                            box.top = lineBox.bottom;
                            box.bottom = lineBox.bottom + lineHeight + 8;
                        } else {
                            end.x = lineBox.right + btnWidth + 8;
                            end.y = lineBox.top;
                            box.left = lineBox.right;
                            box.right = box.left + btnWidth + 8;
                            box.top = lineBox.top;
                            box.bottom = lineBox.top + lineHeight + 8;
                        }

                        box.innerLeft = box.left;
                        box.innerRight = box.right;
                        node.setScope(box);
                        break;
                    }

                    case 160: {
                        if (element.value == null) {
                            element.value = "";
                            element.text = "";
                        }
                        // Code 160 takes a full row below the current line, one plain text line
                        // plus 8 px high, and the next node starts at left below it.
                        box.left = left;
                        box.right = right;
                        box.top = lineBox.bottom;
                        box.bottom = lineBox.bottom + TextRenderer.fontPlain.getHeight() + 8;
                        box.innerLeft = box.right;
                        box.innerRight = box.right;
                        element.setScope(box);
                        end.x = left;
                        end.y = box.bottom;
                        box.innerLeft = box.left;
                        box.innerRight = box.right;
                        node.setScope(box);
                        break;
                    }

                    case 221: {
                        // Code 221 takes back the 2 px gap and gets a zero-width box at the line's
                        // right edge.
                        lineBox.right -= 2;
                        int x = lineBox.right;
                        box.right = x;
                        box.left = x;
                        end.x = x;
                        box.top = lineBox.top;
                        end.y = lineBox.top;
                        box.bottom = lineBox.bottom;
                        box.innerLeft = box.left;
                        box.innerRight = box.right;
                        node.setScope(box);
                        break;
                    }

                    case 226:
                    case 489: {
                        if (((DisplayItem)element).icon == null && element.tooltip != null) {
                            ((DisplayItem)element).icon = painter.loadImage(element.tooltip);
                        }

                        // Width in fifths of the layout width minus 6 px: three fifths for one
                        // particular typeName, two fifths otherwise. Example: width 240 gives a
                        // unit of 46, so 138 or 92 px. The height is font height + 20.
                        int unit = (width - 6) / 5;
                        int pw;
                        if (element.typeName.equalsIgnoreCase("mtturl")) {
                            pw = unit * 3;
                        } else {
                            pw = unit + unit;
                        }

                        if (lineBox.right + pw > right) {
                            box.left = left;
                            box.top = lineBox.bottom;
                        } else {
                            box.left = lineBox.right;
                            box.top = lineBox.top;
                        }

                        end.x = box.right = box.left + pw;
                        box.bottom = box.top + painter.getCurrentFont().getHeight() + 8 + 2 + 10;
                        end.y = box.top;

                        if (box.bottom < lineBox.bottom) {
                            box.bottom = lineBox.bottom;
                        }

                        node.setScope(box);
                        box.innerLeft = box.left;
                        box.innerRight = box.right;
                        end.x += 2;
                        break;
                    }

                    case 423:
                        // Code 423 is an 18 px wide box (16 + 2), 16 + spacing high. It stays on
                        // the line only when 16 + spacing px are left before the right edge.
                        if (lineBox.right + 16 + painter.getSpacing() < right) {
                            box.left = lineBox.right;
                            end.x = box.right = box.left + 16 + 2;
                            end.y = box.top = lineBox.top;
                            box.bottom = lineBox.top + 16 + painter.getSpacing();
                            box.innerLeft = box.left;
                            box.innerRight = box.right;
                            node.setScope(box);
                            break;
                        }
                        box.left = left;
                        end.x = box.right = box.left + 16 + 2;
                        end.y = box.top = lineBox.bottom;
                        box.bottom = end.y + 16 + painter.getSpacing();
                        box.innerLeft = box.left;
                        box.innerRight = box.right;
                        node.setScope(box);
                        break;

                    case 560: {
                        DisplayItem item = (DisplayItem)element;
                        Image img = Engine.getImage(element.label);

                        if (img != null) {
                            int imgWidth = img.getWidth();
                            int imgHeight = img.getHeight();

                            // Scale factors in 1/256 units so the image fits the viewport.
                            int hfix = imgHeight > height ? (height << 8) / imgHeight : 256;
                            int available = right - left;
                            int wfix = imgWidth > available ? (available << 8) / imgWidth : 256;
                            int fix = hfix > wfix ? wfix : hfix;

                            if (fix < 256) {
                                int hscaleTo = imgHeight * fix >> 8;
                                int wscaleTo = imgWidth * fix >> 8;

                                item.hoverIcon = painter.scaleImage(img, wscaleTo, hscaleTo);
                                if (item.hoverIcon != null) {
                                    // item.width receives the scaled height and item.height the
                                    // scaled width, and the box code below reads them that way:
                                    // box width from item.height, box height from item.width + 4.
                                    item.width = hscaleTo;
                                    item.height = wscaleTo;
                                } else {
                                    item.width = imgHeight;
                                    item.height = imgWidth;
                                }
                            } else {
                                item.width = imgHeight;
                                item.height = imgWidth;
                            }

                            if (lineBox.right + item.height > right) {
                                box.left = left;
                                box.top = lineBox.bottom;
                            } else {
                                box.left = lineBox.right;
                                box.top = lineBox.top;
                            }

                            end.x = box.right = box.left + item.height;
                            box.bottom = box.top + item.width + 4;
                            end.y = box.top;
                        } else if (element.enabled) {
                            if (lineBox.right + 18 >= right) {
                                box.left = left;
                                box.top = lineBox.bottom;
                                box.right = right;
                                box.bottom = box.top + 22;
                                end.x = left;
                                end.y = box.bottom;
                            } else {
                                box.left = lineBox.right;
                                end.y = box.top = lineBox.top;
                                end.x = box.right = box.left + 18;
                                box.bottom = box.top + 22 + 4;
                            }
                        } else {
                            // Otherwise the box is sized to the loading image, or 10x10 when it
                            // cannot be loaded, plus 4 px on each axis.
                            int imgWidth = 10;
                            int imgHeight = 10;
                            String rdPath = painter.getLoadingImagePath();
                            Image loading = painter.loadImage(rdPath);

                            if (loading != null) {
                                imgWidth = loading.getWidth();
                                imgHeight = loading.getHeight();
                            }

                            if (lineBox.right + imgWidth >= right) {
                                box.left = left;
                                box.top = lineBox.bottom;
                                box.right = imgWidth + 4;
                                box.bottom = box.top + imgHeight + 4 + 4;
                                end.x = left;
                                end.y = box.bottom;
                            } else {
                                box.left = lineBox.right;
                                end.y = box.top = lineBox.top;
                                end.x = box.right = box.left + imgWidth + 4;
                                box.bottom = box.top + imgHeight + 4 + 4;
                            }
                        }

                        if (box.bottom < lineBox.bottom) {
                            box.bottom = lineBox.bottom;
                        }

                        node.setScope(box);
                        box.innerLeft = box.left;
                        box.innerRight = box.right;
                        end.x += 2;
                        break;
                    }

                    case 580: {
                        // Code 580 is a 16x16 swatch plus a 4 px margin (20x20 in all). When it
                        // does not fit, it moves to left one text line plus 4 px lower.
                        int colorRectWidth = 16;
                        int colorRectHeight = 16;

                        if (lineBox.right + 16 + 4 < right) {
                            end.x = lineBox.right + 16 + 4;
                            end.y = lineBox.top;
                            box.left = lineBox.right;
                            box.right = box.left + colorRectWidth + 4;
                            box.top = lineBox.top;
                            box.bottom = lineBox.top + colorRectHeight + 4;
                        } else {
                            end.x = left + colorRectWidth + 4;
                            end.y = lineBox.top + lineHeight + 4;
                            box.left = left;
                            box.right = box.left + colorRectWidth + 4;
                            box.top = end.y;
                            box.bottom = end.y + 4 + colorRectHeight;
                        }

                        box.innerLeft = box.left;
                        box.innerRight = box.right;
                        node.setScope(box);
                        break;
                    }

                    default: {
                        // The field is as wide as its size attribute (8 when unset) times the
                        // character width, plus 4, or as wide as its text if that is wider. It is
                        // capped at 80% of the available width. Example: size 0 and char width 6
                        // give 52; with 230 px available the cap is 184.
                        long tcount = element.size <= 0L ? 8L : element.size;
                        int pw = 0;

                        if (element.text != null && element.text.length() > 0) {
                            pw = CharMetrics.stringWidth(font, element.text.toCharArray(), 0, element.text.length());
                        }

                        int minWidth = (int)(tcount * painter.measureCharWidth(font) + 4L);
                        if (pw > minWidth) {
                            minWidth = pw;
                        }

                        if (minWidth > (right - left) * 80 / 100) {
                            minWidth = (right - left) * 80 / 100;
                        }

                        if (lineBox.right + minWidth > right) {
                            box.left = left;
                            box.top = lineBox.bottom;
                        } else {
                            box.left = lineBox.right;
                            box.top = lineBox.top;
                        }

                        end.x = box.right = box.left + minWidth + 4;
                        box.bottom = box.top + lineHeight + 8;
                        end.y = box.top;

                        if (box.bottom < lineBox.bottom) {
                            box.bottom = lineBox.bottom;
                        }

                        node.setScope(box);
                        box.innerLeft = box.left;
                        box.innerRight = box.right;
                        end.x += 2;
                        break;
                    }
                }
                break;
            }

            case -568:
            case 568: {
                // Pulls the line start up to the left margin before the 2 px gap.
                if (lineBox.right < left) {
                    lineBox.right = left;
                }

                lineBox.right += 2;

                DisplayItem item = (DisplayItem)node;

                // A non-zero alpha lays the item out as an image; with zero alpha only its text
                // label is measured.
                if (painter.getAlpha() != 0) {
                    // Dimensions that are not yet known are read from the image resource's header
                    // bytes, or from an icon loaded through the tooltip path. They are stored
                    // swapped as elsewhere: item.height holds the width and item.width the height.
                    if (item.width == 0 || item.height == 0) {
                        if (item.label != null) {
                            byte[] d = Engine.getResourceBytes(item.label);
                            ImageInfo imgInfo = ImageInfo.parse(d);
                            if (imgInfo != null) {
                                item.height = imgInfo.width;
                                item.width = imgInfo.height;
                            }
                        } else if (item.tooltip != null) {
                            item.icon = painter.loadImage(item.tooltip);
                            if (item.icon != null) {
                                item.height = item.icon.getWidth();
                                item.width = item.icon.getHeight();
                            }
                        }
                    }

                    if (item.width != 0 && item.height != 0) {
                        int labelWidth = measureLabel(item, font);

                        if (item.icon == null && !item.enabled) {
                            item.icon = Engine.getImage(item.label);
                        }

                        if (item.icon == null && item.tooltip != null) {
                            item.icon = painter.loadImage(item.tooltip);
                        }

                        // Width is the icon's width when an icon exists, otherwise the label's.
                        // Height is the image height plus one spacing unit.
                        int twidth = item.icon == null ? labelWidth : item.height;

                        if (lineBox.right + twidth > right) {
                            box.left = left;
                            box.top = lineBox.bottom;
                        } else {
                            box.left = lineBox.right;
                            box.top = lineBox.top;
                        }

                        end.x = box.right = box.left + twidth;
                        box.bottom = box.top + item.width + painter.getSpacing();
                        end.y = box.top;
                    } else if (item.enabled) {
                        // Size not yet known but enabled: the same 18x22 placeholder used for
                        // Control images.
                        if (lineBox.right + 18 >= right) {
                            box.left = left;
                            box.top = lineBox.bottom;
                            box.right = right;
                            box.bottom = box.top + 22;
                            end.x = left;
                            end.y = box.bottom;
                        } else {
                            box.left = lineBox.right;
                            end.y = box.top = lineBox.top;
                            end.x = box.right = box.left + 18;
                            box.bottom = box.top + 22 + painter.getSpacing();
                        }
                    } else {
                        int dwidth = 10;
                        int dheight = 10;

                        // Not enabled: the box is as wide as the loading image or the label,
                        // whichever is wider, and one text line high; it stays 10x10 when the
                        // loading image is missing.
                        int labelWidth = measureLabel(item, font);
                        String rdPath = painter.getLoadingImagePath();
                        Image rdImage = painter.loadImage(rdPath);

                        if (rdImage != null) {
                            dwidth = rdImage.getWidth() > labelWidth ? rdImage.getWidth() : labelWidth;
                            dheight = lineHeight;
                        }

                        if (lineBox.right + dwidth >= right) {
                            box.left = left;
                            box.top = lineBox.bottom;
                            box.right = dwidth + 4;
                            box.bottom = box.top + dheight + 4 + painter.getSpacing();
                            end.x = left;
                            end.y = box.bottom;
                        } else {
                            box.left = lineBox.right;
                            end.y = box.top = lineBox.top;
                            end.x = box.right = box.left + dwidth + 4;
                            box.bottom = box.top + dheight + 4 + painter.getSpacing();
                        }
                    }
                } else {
                    int labelWidth = measureLabel(item, font);

                    if (lineBox.left + labelWidth >= right) {
                        box.left = left;
                        box.top = lineBox.bottom;
                        box.right = labelWidth + 4;
                        box.bottom = box.top + lineHeight + 4 + painter.getSpacing();
                        end.x = left;
                        end.y = box.bottom;
                    } else {
                        box.left = lineBox.right;
                        end.y = box.top = lineBox.top;
                        end.x = box.right = box.left + labelWidth + 4;
                        box.bottom = box.top + lineHeight + painter.getSpacing() + 4;
                    }
                }

                if (box.bottom < lineBox.bottom) {
                    box.bottom = lineBox.bottom;
                }

                node.setScope(box);

                box.innerLeft = box.left;
                box.innerRight = box.right;
                end.x += 2;
                break;
            }

            case -464:
            case 83:
                // Text inside containers of type 295 or 215 takes the line box as it is.
                if (node.getParent().getTypeCode() != 295 && node.getParent().getTypeCode() != 215) {
                    // A copy, so wrapping does not move the caller's lineBox; its right edge is
                    // raised to the left margin.
                    Bounds2 innerBox = new Bounds2(lineBox.left, lineBox.top, lineBox.right, lineBox.bottom);

                    if (innerBox.right < left) {
                        innerBox.right = left;
                    }

                    end = layoutText((TextNode)node, left, right, font, innerBox, style);
                } else {
                    node.setScope(lineBox);
                    end.x = lineBox.right;
                    end.y = lineBox.top;
                }

                // Type 83 always ends the line after its text: the next node starts at left below
                // the text box.
                if (node.getTypeCode() == 83) {
                    end.x = left;
                    end.y = node.getScope().bottom;
                }
                break;

            case -326:
            case -67:
            case 67:
            case 187:
            case 192:
            case 197:
            case 202:
            case 212:
            case 217:
            case 282:
            case 326:
                // These types end the current line: the box fills the rest of the line, both inner
                // edges are -1, and the next node starts at left on the next line.
                end.x = left;
                end.y = lineBox.bottom;
                box.left = lineBox.right;
                box.right = right;
                box.top = lineBox.top;
                box.bottom = lineBox.bottom;
                box.innerRight = -1;
                box.innerLeft = -1;
                node.setScope(box);
                break;

            case -111:
            case 111:
                end = layoutContainer(model, lineBox, left, right, (GroupElement)node, style);
                break;

            case 127:
            case 435:
            case 743:
                // Types 127, 435 and 743 get a zero-height, full-width box at the line bottom, and
                // the next node starts at left there.
                box.innerLeft = left;
                box.left = left;
                box.innerRight = right;
                box.right = right;
                box.bottom = box.top = lineBox.bottom;
                end.x = box.left;
                end.y = box.bottom;
                node.setScope(box);
                break;

            case 196: {
                TextNode text = (TextNode)node;
                // Type 196 text is marked highlighted and wrapped like plain text, except under a
                // type 295 parent, where it takes the line box as it is.
                text.highlighted = true;

                if (node.getParent().getTypeCode() != 295) {
                    end = layoutText((TextNode)node, left, right, font, lineBox, style);
                    break;
                }
                node.setScope(lineBox);
                end.x = lineBox.right;
                end.y = lineBox.top;
                break;
            }

            case 207:
                // Type 207 is a zero-height, full-width box at the line bottom, and the next node
                // starts at left there.
                end.x = left;
                end.y = lineBox.bottom;
                box.left = left;
                box.right = right;
                box.bottom = box.top = lineBox.bottom;
                box.innerLeft = box.left;
                box.innerRight = box.right;
                node.setScope(box);
                break;

            case 493: {
                lineBox.right += 2;
                StoredItem dItem = (StoredItem)node;
                box.left = left;
                box.top = lineBox.bottom;

                int rows;
                try {
                    // Row count comes from the value and column count from parentId. An unparsable
                    // or non-positive row count becomes 1; an unparsable or non-positive column
                    // count makes the box span to the right edge.
                    rows = Integer.parseInt(dItem.value);
                } catch (Exception e) {
                    rows = 1;
                }
                if (rows <= 0) {
                    rows = 1;
                }

                int cols;
                try {
                    cols = Integer.parseInt(dItem.parentId);
                } catch (Exception e) {
                    cols = -1;
                }
                if (cols <= 0) {
                    box.right = right;
                } else {
                    box.right = box.left + painter.getCharWidth() * cols;
                    if (box.right > right) {
                        box.right = right;
                    }
                }

                // Height is rows * (line height + spacing). Example: 3 rows with line height 14
                // and spacing 2 give 48 px below the line.
                box.bottom = lineBox.bottom + rows * (lineHeight + painter.getSpacing());
                if (box.bottom < lineBox.bottom) {
                    box.bottom = lineBox.bottom;
                }

                node.setScope(box);
                // The note is pre-split into lines that fit this box, using a small fixed font;
                // wrapText stops adding lines when they no longer fit vertically.
                dItem.children = wrapText(dItem.note, Font.getFont(0, 0, 8), dItem.getScope());
                box.innerLeft = box.left;
                box.innerRight = box.right;
                end.x += 2;
                end.x = left;
                end.y = box.bottom;
                break;
            }

            case 1000: {
                // Grid of four cells per row: find a gap that divides the row evenly.
                if (cellSize == 0) {
                    int gap = 2;
                    while (true) {
                        // Finds the gap by counting up from 2 until the row width left after three
                        // gaps, right - 2 * left - 3 * gap, divides by 4 and the cell is at most
                        // 20 gaps wide. Example: right 240, left 5: gap 2 gives 56 but 56/2 > 20,
                        // and gap 6 gives 53. The result is kept across passes because cellSize
                        // stays non-zero.
                        if ((right - left - left - gap * 3) % 4 == 0) {
                            cellGap = gap;
                            cellSize = (right - left - left - gap * 3) / 4;
                            if (cellSize / cellGap <= 20) {
                                // Cells wider than 53 px are capped at 53, and the gap is
                                // recomputed to spread the spare width over the three gaps.
                                if (cellSize > 53) {
                                    cellSize = 53;
                                    cellGap = (right - left - left - (cellSize << 2)) / 3;
                                }
                                break;
                            }
                        }
                        gap++;
                    }
                }

                int index = GeneralUtils.readInt(node.attributes[5], 0);
                if (index % 4 == 0) {
                    lineBox.top += 5;
                    lineBox.bottom += 5;
                }

                box.left = lineBox.right;
                box.top = lineBox.top;
                box.right = lineBox.right + cellSize;
                box.bottom = lineBox.top + cellSize;
                end.x = box.right + cellGap;
                end.y = box.top;

                node.setScope(box);
                break;
            }

            default: {
                // Any other type gets a zero-width box at the current position, with inner edges
                // -1, and the cursor does not move.
                int x = lineBox.right;
                box.right = x;
                box.left = x;
                end.x = x;
                end.y = box.top = lineBox.top;
                box.bottom = lineBox.bottom;
                box.innerRight = -1;
                box.innerLeft = -1;
                node.setScope(box);
                break;
            }
        }

        return end;
    }

    /** Wraps a text node into lines between left and right, starting after lineBox.right. */
    private Point layoutText(TextNode textNode, int left, int right, Font font, Bounds2 lineBox, ComputedStyle style) {
        Point cursor = new Point();
        Bounds2 box = new Bounds2();
        // A copy, so adjusting the first line's top does not change the caller's box.
        Bounds2 start = new Bounds2(lineBox.left, lineBox.top, lineBox.right, lineBox.bottom);
        int available = right - start.right;
        font.getHeight();
        if (available < 0) {
            available = 0;
        }

        // The style's line height is computed once from the font and spacing, then reused.
        if (style.height == 0) {
            style.computeHeight(font, painter.getSpacing());
        }

        try {
            // Unless the text keeps its height, a line taller than one text line has its top moved
            // down so the text sits at the line's bottom.
            if (!textNode.keepHeight && start.bottom > start.top + style.height) {
                start.top = start.bottom - style.height;
            }

            char[] dchars = textNode.chars;
            int length = dchars.length;
            // textPos and textLength are shared with fitChars, which advances them as it takes
            // each line.
            textPos = 0;
            textLength = length;

            // Empty text gets a 2 px wide box on the current line.
            if (length == 0) {
                box.left = lineBox.right;
                box.right = lineBox.right + 2;
                box.top = lineBox.top;
                box.bottom = lineBox.bottom;
                cursor.x = box.right;
                cursor.y = lineBox.top;
                textNode.setScope(box);
                return cursor;
            }

            int cWidth = painter.getCharWidth();
            // Estimates how many characters fit on the rest of the current line. At least one is
            // tried, so fitChars can shrink from there.
            int maxvisible = available / cWidth;

            int estimated_n = dchars.length * cWidth / (right - left) + 1;
            Vector linesCollection = new Vector(estimated_n, 1);

            if (maxvisible == 0) {
                maxvisible = 1;
            }

            int lineWidth = fitChars(dchars, font, maxvisible, start.right, right, cursor.y, linesCollection);

            // Nothing fits on the rest of the line: the first line is left empty, and wrapping
            // starts at left on the next line.
            if (lineWidth == 0) {
                cursor.x = left;
                box.left = left;
                box.right = left;
                int bottom = start.bottom;
                cursor.y = bottom;
                box.top = bottom;
                box.bottom = bottom;
            } else {
                if (lineWidth <= 0) {
                    throw new Exception("the lineWidth invalide!");
                }
                if (textPos < length) {
                    cursor.x = box.left;
                } else {
                    box.left = start.right;
                    cursor.x = box.left + lineWidth;
                }

                // cursor.y becomes the top of the line after the first; at the very top of the
                // page (bottom 0) it is simply one line height.
                if (start.bottom == 0) {
                    cursor.y = style.height;
                } else {
                    cursor.y = start.top + style.height;
                }

                box.left = start.right;
                box.top = start.top;
                box.right = start.right + lineWidth;
                box.innerLeft = start.right;
                box.innerRight = box.right;
            }

            int linesCount = 0;

            // Each remaining line starts at left and may use the full width, and each call adds
            // one range to linesCollection.
            while (textPos < length) {
                maxvisible = (right - left) / cWidth;
                if (maxvisible == 0) {
                    maxvisible = 1;
                }

                lineWidth = fitChars(dchars, font, maxvisible, left, right, cursor.y, linesCollection);
                linesCount++;

                cursor.x = left + lineWidth;
                cursor.y += style.height;
            }

            // cursor.y steps back to the top of the last line, and the box ends one line below it.
            // Example: line height 16, first line at 20, three more lines give cursor.y 68 and
            // bottom 84.
            cursor.y -= style.height;
            box.bottom = cursor.y + style.height;

            // innerRight marks where the last wrapped line ends, which can be left of box.right.
            if (linesCount > 0) {
                box.innerRight = cursor.x;
            }

            // When the first line was empty (box.right still at left) and one more line was laid
            // out, the box takes that line's width.
            if (linesCount == 1 && box.right == left) {
                box.right = box.left + lineWidth;
            }

            // A single line keeps no ranges: lineRanges is null then, and holds all {start, count,
            // x, width} entries otherwise.
            if (linesCollection.size() == 1) {
                textNode.lineRanges = null;
            } else {
                textNode.lineRanges = linesCollection;
            }

            textNode.setScope(box);
            return cursor;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Splits text into the lines that fit inside the box; returns null for null text. */
    private Vector wrapText(String text, Font font, Bounds2 box) {
        int charWidth = painter.getCharWidth();
        int boxWidth = box.right - box.left;
        // Starts from as many characters as the box width holds at the average character width, at
        // least one. Lines must stay under the box width minus 8 px.
        int maxvisible = boxWidth / charWidth;

        if (maxvisible == 0) {
            maxvisible = 1;
        }

        Vector lines = null;
        int mw = boxWidth - 8;

        if (text == null) {
            return lines;
        }

        lines = new Vector();

        char[] dchars = text.toCharArray();
        int lineY = box.top;
        int offset = 0;
        int dcount;

        if (dchars.length > maxvisible) {
            dcount = maxvisible;
        } else {
            dcount = dchars.length;
        }

        int fh = font.getHeight();

        while (true) {
            int lineWidth = CharMetrics.stringWidth(font, dchars, offset, dcount);

            // Grows the line one character at a time while it still fits, or shrinks it until it
            // fits.
            if (lineWidth < mw) {
                while ((offset + dcount + 1 < dchars.length) && CharMetrics.stringWidth(font, dchars, offset, dcount + 1) <= mw) {
                    dcount++;
                }
            } else if (lineWidth > mw) {
                while (lineWidth > mw) {
                    dcount--;
                    lineWidth = CharMetrics.stringWidth(font, dchars, offset, dcount);
                }
            }

            // Stops when the next line would cross the box bottom, so the list never holds more
            // lines than fit vertically.
            if (lineY + fh + painter.getSpacing() > box.bottom) {
                return lines;
            }

            lines.addElement(new String(dchars, offset, dcount));
            lineY = lineY + fh + painter.getSpacing();
            offset += dcount;

            if (dchars.length <= offset) {
                break;
            }
            // The next line again starts from the estimated count, or from whatever text is left
            // when that is less.
            if (dchars.length > offset + maxvisible) {
                dcount = maxvisible;
                continue;
            }
            dcount = dchars.length - offset;
        }

        return lines;
    }

    /**
     * Takes as many characters from textPos as fit between x and maxLineWidthArg,
     * breaking before an ASCII word that does not fit, and records
     * {start, count, x, width} in lines. Returns the width of the line.
     */
    private int fitChars(char[] chars, Font font, int maxvisibleArg, int x, int maxLineWidthArg, int y, Vector lines) {
        int maxvisible = maxvisibleArg;
        int maxLineWidth = maxLineWidthArg;

        while (true) {
            int dChars = chars.length;

            // Shrinks the prefix one character at a time until it fits between x and the right
            // limit. If nothing fits it returns 0, and textPos does not move.
            if (maxvisible == 0) {
                return 0;
            }
            if (maxvisible > textLength) {
                maxvisible = textLength;
            }

            int lineWidth = CharMetrics.stringWidth(font, chars, textPos, maxvisible);

            if (lineWidth <= maxLineWidth - x) {
                // All the remaining text fits: one range is recorded, and textPos and textLength
                // mark the text as used up.
                if (maxvisible == textLength) {
                    int[] range = {textPos, maxvisible, x, lineWidth};
                    textPos = dChars;
                    lines.addElement(range);
                    textLength = 0;
                    return lineWidth;
                }

                int totalWidth = lineWidth;
                int lastIndex;
                // Extends the fitting prefix one character at a time while the total width stays
                // within the limit; lastIndex ends on the first character that does not fit.
                for (lastIndex = maxvisible + textPos;
                        lastIndex < dChars && (totalWidth += CharMetrics.charWidth2(font, chars[lastIndex])) <= maxLineWidth - x;
                        lastIndex++) {
                }

                int breakIndex = lastIndex;
                char lastChar;
                // When that character is printable ASCII, the break would split a word, so it
                // moves back to just after the nearest space or non-ASCII character after textPos.
                // If there is none, the word is split. Example: "hello world" with 6 px characters
                // and a 50 px limit breaks after "hello ".
                if (lastIndex < dChars && (lastChar = chars[breakIndex]) > ' ' && lastChar < '\u007f') {
                    for (int i = breakIndex - 1; i > textPos; i--) {
                        if (chars[i] <= ' ' || chars[i] >= '\u007f' || i < textPos) {
                            breakIndex = i + 1;
                            break;
                        }
                    }
                }

                int visibleChars = breakIndex - textPos;
                // Records {start, count, x, width} for the line, then advances textPos past it and
                // lowers textLength by the same count.
                if (visibleChars > 0) {
                    int width = CharMetrics.stringWidth(font, chars, textPos, visibleChars);
                    int[] range = {textPos, visibleChars, x, width};
                    textPos = breakIndex;
                    lines.addElement(range);
                    textLength -= visibleChars;
                    return width;
                }
                return 0;
            }
            maxvisible--;
        }
    }

    /** Lays out a drop-down list: its width fits the widest option label. */
    private Point layoutContainer(PageModel model, Bounds2 lineBox, int left, int right, GroupElement group, ComputedStyle style) {
        // cursor.x collects the widest entry's right edge, and cursor.y the row the box goes on.
        Font font = Font.getFont(0, style.style.fontStyle, style.style.fontSize);
        Point cursor = new Point(0, 0);

        Bounds2 box = new Bounds2();
        box.right = lineBox.right;
        box.bottom = lineBox.bottom;
        box.left = lineBox.left;
        box.top = lineBox.top;
        boolean overflow = false;

        cursor.y = box.bottom;

        for (DomNode n = ((DomNode)group).firstChild; n != null; n = n.nextSibling) {
            // Children of any other type are removed. Option children (-356) with no children get
            // a 32-character text node so they can be measured.
            if (n.getTypeCode() != -356 && n.getTypeCode() != 343) {
                group.removeChild(n);
            } else if (n.getChildCount() <= 0) {
                TextNode emptyText = new TextNode();
                emptyText.setTypeCode((short)-464);
                emptyText.chars = new char[32];
                n.appendChild(emptyText);
            } else if (n.getTypeCode() == -356) {
                DomNode o = n.firstChild;
                if (o.getTypeCode() == -464) {
                    box.right = lineBox.right + 2;
                    char[] text = ((TextNode)o).chars;

                    // label plus room for the arrow image
                    int itemWidth = CharMetrics.stringWidth(font, text, 0, text.length) + 8 + painter.measureCharWidth(font) + 4;

                    // An entry wider than the space left moves the box to the next line and sets
                    // overflow; cursor.x then holds a plain width measured from left. An entry
                    // wider than the whole width pins cursor.x to width and ends the scan.
                    if (itemWidth > width - box.right) {
                        cursor.y = box.bottom;
                        if (itemWidth >= width) {
                            cursor.x = width;
                            overflow = true;
                            break;
                        }
                        if (!overflow || (overflow && itemWidth > cursor.x)) {
                            cursor.x = itemWidth;
                        }
                        overflow = true;
                    } else if (!overflow && itemWidth > cursor.x - box.right) {
                        cursor.x = box.right + itemWidth;
                        cursor.y = box.top;
                    }
                }
            } else if (n.getTypeCode() == 343) {
                DomNode o = n.firstChild;
                DomNode options = n;
                box.right = lineBox.right + 2;

                char[] text = null;
                try {
                    // A 343 group is measured by its label from attribute 0, or by the fixed text
                    // used when no label is present, and then by each of its option texts.
                    String label = GeneralUtils.trimControlChars(GeneralUtils.bytesToString(options.attributes[0]));
                    if (label != null) {
                        text = label.toCharArray();
                    } else {
                        text = "disabled".toCharArray();
                    }
                } catch (Exception e) {
                }

                int itemWidth = CharMetrics.stringWidth(font, text, 0, text.length) + 8 + painter.measureCharWidth(font) + 4;

                if (itemWidth > width - box.right) {
                    cursor.y = box.bottom;
                    if (itemWidth >= width) {
                        cursor.x = width;
                        overflow = true;
                        break;
                    }
                    if (!overflow || (overflow && itemWidth > cursor.x)) {
                        cursor.x = itemWidth;
                    }
                    overflow = true;
                } else {
                    // Once overflow is set, a group whose label fits is skipped along with its
                    // options.
                    if (overflow) {
                        continue;
                    }
                    if (itemWidth > cursor.x - box.right) {
                        cursor.x = box.right + itemWidth;
                        cursor.y = box.top;
                    }
                }

                while (o != null) {
                    DomNode t = o.firstChild;

                    if (t.getTypeCode() == -464) {
                        box.right = lineBox.right + 2;

                        char[] optionText = ((TextNode)t).chars;

                        int optionWidth = CharMetrics.stringWidth(font, optionText, 0, optionText.length) + 8 + painter.measureCharWidth(font) + 4;

                        if (optionWidth > width - box.right) {
                            cursor.y = box.bottom;
                            if (optionWidth >= width) {
                                cursor.x = width;
                                overflow = true;
                                // Ends only the option walk for this group; the outer loop goes on
                                // to the next child.
                                break;
                            }
                            if (!overflow || (overflow && optionWidth > cursor.x)) {
                                cursor.x = optionWidth;
                            }
                            overflow = true;
                        } else if (!overflow && optionWidth > cursor.x - box.right) {
                            cursor.x = box.right + optionWidth;
                            cursor.y = box.top;
                        }
                    }

                    o = o.nextSibling;
                }
            }
        }

        if (overflow) {
            box.left = left;
        } else {
            box.left = lineBox.right + 2;
        }
        box.top = cursor.y;
        // Room for the arrow: one character width + 2 past the widest entry. Example: no overflow,
        // line right 50, widest entry 60 give left 52, cursor.x 110, right 118.
        box.right = cursor.x = cursor.x + painter.measureCharWidth(font) + 2;
        box.bottom = box.top + font.getHeight() + 4 + painter.getSpacing();

        if (box.bottom < lineBox.bottom) {
            box.bottom = lineBox.bottom;
        }

        // The box is kept at least 5 px wide, and its right edge at least 5 px inside the right
        // limit, but never left of box.left.
        if (box.right < box.left + 4 + 1) {
            box.right = box.left + 4 + 1;
        }

        if (box.right >= right) {
            box.right = (short)(right - 4 - 1);
            if (box.right < box.left) {
                box.right = box.left + 1;
            }
        }

        box.innerLeft = box.left;
        box.innerRight = box.right;
        group.setScope(box);

        GroupElement option = group;

        int childCount = group.getChildCount();

        // Select the option whose value matches the preset value.
        if (option.selectedIndex < 0 && option.value != null && option.value.length() > 0) {
            for (int i = 0; i < childCount; i++) {
                DomNode optionNode = option.getChild(i);
                if (optionNode.getTypeCode() == -356) {
                    if (optionNode.getChildCount() <= 0) {
                        option.appendChild(new TextNode());
                    } else if (optionNode.getChild(0).getTypeCode() == -464 && option.value.equals(((OptionElement)optionNode).value)) {
                        option.selectedIndex = i;
                    }
                }
            }
        }

        // endOffset starts equal to the selected index, or stays negative when nothing is
        // selected.
        option.endOffset = option.selectedIndex;

        Font font2 = painter.getCurrentFont();

        Font font_1;

        if (((DomNode)group).poolEntry == null) {
            font_1 = Font.getFont(font2.getFace(), font2.getStyle(), font2.getSize());
        } else {
            font_1 = Font.getFont(0, ((DomNode)group).poolEntry.style.fontStyle, ((DomNode)group).poolEntry.style.fontSize);
        }

        int children = group.getChildCount();

        int lineHeight = font_1.getHeight() + painter.getSpacing();

        // Same sizing as fitRows: drop rows until they fit on the larger side of the box on
        // screen, then cap at 5.
        int offsetY = lineHeight * children + 4;

        Bounds2 bound_1 = group.getScope();
        int maxHeight = height - (bound_1.bottom + model.scrollY);

        // the list may also open above its box
        if (bound_1.top + model.scrollY > maxHeight) {
            maxHeight = bound_1.top + model.scrollY;
        }

        while ((offsetY > maxHeight) && (children > 0)) {
            children--;
            offsetY = lineHeight * children + 4;
        }

        if (children > 5) {
            children = 5;
        }

        group.spacing = lineHeight;
        group.x = children;

        return cursor;
    }

    private void applyStyle(DomNode node, ComputedStyle style, PageModel ctx) {
        // Only for enabled models: fixed meter amounts of 100 are set on the style according to
        // the node's type code.
        if (ctx.enabled) {
            switch (node.getTypeCode()) {
                case -266:
                case 266:
                case 281:
                    style.style.fillMeterA((short)100);
                    break;

                case -220:
                case 220:
                    style.style.setAmount(8, (short)100);
                    break;

                case 138:
                case 212:
                case 217:
                    style.style.fillMeterA((short)100);
                    style.style.setAmount(16, (short)100);
                    break;

                case 187:
                case 192:
                    style.style.fillMeterA((short)100);
                    style.style.setAmount(8, (short)100);
                    break;

                case 197:
                case 202:
                    style.style.fillMeterA((short)100);
                    style.style.setAmount(0, (short)100);
                    break;

                case 661:
                    style.style.fillMeterB((short)100);
                    break;

                default:
                    break;
            }
        }

        switch (node.getTypeCode()) {
            case -576:
            case -456:
                // Types -576 and -456 always colour their text children. Types 246/-246 do so only
                // when they carry script text or text.
                applyFontToChildren(ctx, baseFont(), node, style);
                break;

            case -246:
            case 246: {
                Font font = baseFont();
                if (node.scriptText == null && ((TextElement)node).text == null) {
                    break;
                }
                applyFontToChildren(ctx, font, node, style);
                return;
            }

            default:
                break;
        }
    }

    /**
     * A font with the current face, the style of the shared ComputedStyle instance, and the
     * theme's base size.
     */
    private Font baseFont() {
        return Font.getFont(painter.getCurrentFont().getFace(),
                ComputedStyle.getInstance().style.fontStyle,
                painter.getFontSize());
    }

    /** Sets the colour of every text node below parent. */
    private void applyFontToChildren(PageModel pageModel, Font font, DomNode parent, ComputedStyle style) {
        if (parent == null) {
            return;
        }

        DomNode childNode = parent.firstChild;
        while (childNode != null) {
            switch (childNode.getTypeCode()) {
                case -464:
                    // Direct text children take the style's colour when it has a positive
                    // priority, otherwise the theme's text colour. Both cases mark them
                    // highlighted.
                    if (style.colorPriority > 0) {
                        ((TextNode)childNode).highlighted = true;
                        ((TextNode)childNode).color = style.color;
                        break;
                    }
                    ((TextNode)childNode).highlighted = true;
                    ((TextNode)childNode).color = painter.getTextColor();
                    break;
                default: {
                    ComputedStyle childStyle;
                    // Other children are walked recursively with their own style. Deeper text
                    // nodes are coloured from that style, not from the parent's.
                    if (!pageModel.enabled) {
                        childStyle = childNode.poolEntry;
                        if (childStyle == null) {
                            childStyle = ComputedStyle.getInstance();
                        }
                    } else {
                        childStyle = ComputedStyle.getInstanceFor(painter.getCurrentFont().getSize());
                    }
                    applyFontToChildren(pageModel, font, childNode, childStyle);
                    break;
                }
            }

            childNode = childNode.nextSibling;
        }
    }

    private static boolean isBreaking(DomNode node) {
        // These types start a new line when entered with content already on the line, and end it
        // after their box in layoutLoop.
        switch (node.getTypeCode()) {
            case -326:
            case 127:
            case 187:
            case 192:
            case 197:
            case 202:
            case 212:
            case 217:
            case 259:
            case 326:
            case 435:
            case 743:
                return true;
            default:
                return false;
        }
    }

    /**
     * Moves the node's box and every descendant's box by dx, dy in place. Each node in the subtree
     * must already have a scope.
     */
    private void shiftBox(DomNode node, int dx, int dy) {
        Bounds2 bounds = node.getScope();
        bounds.left += dx;
        bounds.right += dx;
        bounds.top += dy;
        bounds.bottom += dy;

        DomNode childNode = node.firstChild;
        while (childNode != null) {
            shiftBox(childNode, dx, dy);
            childNode = childNode.nextSibling;
        }
    }

    private int measureLabel(DisplayItem item, Font font) {
        char[] labelText;

        // Measures the item's name, or the theme's image type text when the name is null or empty.
        if (item.name != null && item.name.length() != 0) {
            labelText = item.name.toCharArray();
        } else {
            labelText = painter.getImageType().toCharArray();
        }

        int labelWidth = CharMetrics.stringWidth(font, labelText, 0, labelText.length);
        return labelWidth;
    }
}
