/*
 * Keeps a caret and selection over the page model's document as an anchor and a focus, each made
 * of a text node, a wrapped-line index and a character offset within that line. The constructor
 * flattens selectable text nodes into the ordered segments vector and places both ends near the
 * visible area, and every navigation method searches that vector. moveLeft, moveRight, moveUp,
 * moveDown and setCursorAt change only the focus. scrollTo then keeps the caret line on screen,
 * and commitCursor drags the anchor along unless trackingState is nonzero. getSelectionRange
 * orders the two ends and getSelection reads the characters between them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextSelection {

    /**
     * The constructor sets this to 0. commitCursor moves the anchor with the focus only while it
     * is 0, so any other value makes focus moves extend the selection.
     */
    public int trackingState = -1; // tracking selection 中

    /**
     * Holds selectable text nodes in depth-first document order; segment indexes used by
     * getSelectionRange and separatorBetween are positions in this vector.
     */
    public Vector segments; // 段落

    // 選択範囲
    private DomNode aN; // anchorNode
    private int aO; // anchorOffset
    /**
     * This is a line index into the anchor node's lineRanges, whose int[] entries are read as [0]
     * start offset in chars, [1] character count, [2] starting x and [3] a width that setCursorAt
     * divides by the count. aO counts characters from entry [0] of that line.
     */
    private int aI; // anchorIndex 行数
    private DomNode fN; // focusNode
    private int fO; // focusOffset
    /**
     * Follows the same scheme as aI and aO; when the node has no lineRanges, fI stays 0 and fO
     * indexes chars directly.
     */
    private int fI; // focusIndex 行数

    private PageModel pageModel;
    private Theme theme;

    /**
     * scrollTo refreshes this from isSelectionBackward on every caret move.
     */
    public boolean selectionReversed; //選択が逆方向かどうか focusNode のほうが前に来る場合に true

    public TextSelection(PageModel _pageModel) {
        trackingState = 0;
        this.pageModel = _pageModel;
        // Kept for the fallback font in fontOf.
        theme = Engine.getScene();
        if (null != this.pageModel) {
            DomNode n = this.pageModel.root;
            // The walk that follows also sets aN to the first visible selectable node, and that
            // node remains the anchor when the current node is not visible.
            this.segments = new Vector(0);
            // テキストノードを列挙する
            collectSegments(pageModel, n, this.segments);

            // カーソル位置を決定する
            // まず、 pageModel.currentNode を anchor とする
            DomNode cn = this.pageModel.currentNode;
            // anchorNode は Visible であるとする
            boolean ancnodeIsVisible = pageModel.isVisible(cn);
            if (ancnodeIsVisible) {
                // cn の中にテキストノードが含まれていれば、そのテキストノードをアンカーノードとする
                // (-464 と 464 はテキストノードの種別)
                this.aN = cn;
                // Follows first children only, so it finds a text node only along the leftmost
                // chain below cn and ends with null when there is none.
                while ((null != this.aN) && ((-464 != this.aN.typeCode) // 自分が TextNode ではない
                        && (464 != this.aN.typeCode)) // 自分が TextNode ではない
                        ) {
                    this.aN = ((DomNode) this.aN).firstChild;
                }
                // A null aN also fails this test, because only non-null nodes are ever added to
                // segments.
                if ((-1) == this.segments.indexOf(this.aN)) {
                    // 含まれないので、テキストノードが unvisible だったと考えられる
                    if (null == this.aN) {
                        // 子孫にテキストノードがないとき
                        this.aN = cn;
                    }
                    // スコープを持つ先祖を探す
                    Bounds2 sp = this.aN.getScope();
                    DomNode tmp = this.aN;
                    // Climbs from the node until some ancestor reports a scope, which gives a
                    // vertical position to compare segments against.
                    while ((null == sp) && (null != tmp.parent)) {
                        sp = (tmp = tmp.parent).getScope();
                    }
                    // そのスコープの上端より下で終わる最初のセグメントを探す
                    int sn = 0;
                    DomNode sn2 = null;
                    // Finds the first segment in the list whose bottom lies below the scope top;
                    // sn equals size when every segment ends above it.
                    while (sn < this.segments.size()) {
                        sn2 = (DomNode) this.segments.elementAt(sn);
                        if (sn2.getScope().bottom > sp.top) {
                            break;
                        }
                        sn++;
                    }
                    // Prefers segment sn when it is visible, else the one before it when that is
                    // visible; if neither is, aN keeps its earlier value.
                    if (sn < this.segments.size()) {
                        // segments の sn 番目の TextNode は画面上にあるか？
                        if (pageModel.isVisible((DomNode) this.segments.elementAt(sn))) {
                            // sn 番目をアンカーノードとする
                            this.aN = (DomNode) this.segments.elementAt(sn);
                        } else {
                            // sn - 1 番目は画面上にあるか？
                            if (((sn - 1) >= 0)
                                    && (pageModel.isVisible((DomNode) this.segments.elementAt(sn - 1)))) {
                                // sn - 1 番目をアンカーノードとする
                                this.aN = (DomNode) this.segments.elementAt(sn - 1);
                            }
                        }
                    } else {
                        // 一番後ろのセグメントをアンカーノードとする。
                        if (((sn - 1) >= 0) && ((sn - 1) < this.segments.size())) {
                            // With no segment below the scope the last segment is used, and
                            // nothing changes when the list is empty.
                            this.aN = (DomNode) this.segments.elementAt(sn - 1);
                        }
                    }
                }
            }

            // アンカーノードが決まらなければ何もしない
            if (null == this.aN) {
                // No caret can be placed here, and fN stays null too, so later move calls fall
                // into their NullPointerException handlers.
                return;
            }

            // アンカーオフセットを決めてみる
            int scopeY1 = ((this.aN.getScope().top));
            int scopeY2 = ((this.aN.getScope().bottom));
            // scrollTo never leaves scrollY above 0, so its negation is the document y of the
            // screen top.
            int screenY1 = ((-this.pageModel.scrollY));

            // 選択可能なテキストノードなら
            if (this.isSelectable(this.aN)) {
                // 画面上端がノードの途中にあれば、画面内に入る最初の行をアンカー行とする
                if ((!this.aN.getScope().isEmptyFlag()) && (scopeY1 < screenY1 && scopeY2 > screenY1)) {
                    // Example: with line height 20, node top 100 and screen top 145, r = 45 and
                    // (45 + 19) / 20 = 3, which is the first line whose top (160) is at or below
                    // the screen top; aO stays 0.
                    int r = (screenY1 - scopeY1);        // 条件から常に正のはず
                    Theme lineTheme = Engine.getScene();
                    this.aI = ((r + (lineTheme.getLineHeight()) - 1) / (lineTheme.getLineHeight()));
                    if (this.aI < 0) {
                        this.aI = 0;
                    }
                }
            } // 選択できないノードなら
            else {
                // セグメントがなければ何もしない
                if (this.segments.isEmpty()) {
                    // With no segments there is nothing to select, so the anchor is cleared and
                    // the focus stays null.
                    this.aN = null;
                    return;
                }
                // セグメントリストの先頭を anchorNode とする
                this.aN = (DomNode) this.segments.elementAt(0);

                // A non-selectable anchor is replaced by the first segment, with the caret at its
                // very start.
                this.aI = 0;
                this.aO = 0;
            }

            // 初期状態は focus offset = anchor offset
            fN = aN;
            // The focus starts equal to the anchor, so the selection is initially empty.
            fI = aI;
            fO = aO;
        }
    }

    /**
     * @param wi       ページモデル
     * @param theNode  探索するノード
     * @param list     セグメントの収納先
     */
    // 選択可能なテキストノードを列挙して list に収納する
    // 最初に見つかった可視のセグメントを anchorNode とする
    private void collectSegments(PageModel wi, DomNode theNode, Vector list) {
        // Works in pre-order, adding a node before its descendants, which keeps the vector in
        // document order.
        if (isSelectable(theNode)) {
            // Only the first visible selectable node claims aN; later ones leave it untouched.
            if ((null == aN) && wi.isVisible(theNode)) // 初めての可視Segmentかも
            {
                aN = theNode;
            }
            list.addElement(theNode);
        }

        // 再帰的に下位ノードを処理する
        // ただし、非选択なノードは無視する
        DomNode cur = theNode.firstChild;
        while (null != cur) {
            // Children with these type codes, and type-132 ButtonItems that are not focused, are
            // skipped together with their whole subtrees.
            if (!
                    (((132 == cur.typeCode) && !((ButtonItem) cur).focused) ||
                            (111 == cur.typeCode) ||
                            (-111 == cur.typeCode) ||
                            (295 == cur.typeCode) ||
                            (215 == cur.typeCode)
                    )) {
                collectSegments(wi, cur, list);
            }
            cur = cur.nextSibling;
        }
    }

    // カーソルのノードを指定して次のノードを取得する
    private DomNode nextInList(DomNode aNode) {
        int pos;
        // Returns null both for a node not in the list and for the last segment; nextNode and
        // moveDown treat null as meaning no further segment.
        if (((pos = this.segments.indexOf(aNode)) != -1) && (pos + 1 < this.segments.size())) {
            return (DomNode) this.segments.elementAt(pos + 1);
        } else {
            return null;
        }
    }

    // カーソルのノードを指定して前のノードを取得する
    private DomNode previousInList(DomNode aNode) {
        int pos;
        // Returns null for a node not in the list and for the first segment.
        if (((pos = this.segments.indexOf(aNode)) != -1) && (pos - 1 >= 0)) {
            return (DomNode) this.segments.elementAt(pos - 1);
        } else {
            return null;
        }
    }

    // スコープを持つテキストノードなら true
    // セグメントとして使用できないものは false
    private static boolean isSelectable(DomNode aNode) {
        if (null == aNode) {
            return false;
        }
        if (null == (aNode.getScope())) {
            return false;
        }
        int myType = aNode.getTypeCode();
        // Only the two type codes named as text node kinds in the constructor pass. A text node
        // without a scope has already failed above.
        if ((-464 != myType) && (464 != myType)) {
            return false;
        }
        return true;
    }

    // カーソルの右移動
    public final void moveRight() {
        // テキストノードに安全性確認してほしい
        try {
            // The offset is incremented first and corrected afterwards, because the checks below
            // decide whether it wraps to the next line or segment.
            this.fO += 1;
            // focusOffset が wrap するなら focusIndex++ してみなければならず
            // focusOffset が最終文字を越えていたら
            // 次の Segment の focusOffset=0 としなければならない

            Vector tmpSpans;
            // フォーカスノードにスパン情報が含まれているか？
            if (null != (tmpSpans = ((TextNode) this.fN).lineRanges) && (tmpSpans.size() > 0)) {
                int[] spInfo = (int[]) tmpSpans.elementAt(this.fI);
                int fonx = spInfo[1]; // charCount

                // Example: on a 5-character line, fO going from 4 to 5 gives 5 > 4, so the caret
                // moves to offset 0 of the next line. On middle lines, offset 5 itself is never
                // kept.
                if (this.fO > fonx - 1) {
                    this.fI += 1;

                    if (!(this.fI > (((TextNode) this.fN).lineRanges.size() - 1))) {
                        this.fO = 0;
                    } else {
                        // 最終行を越えたので次の Segment に移動する
                        // 移動できなければ最終行に戻す
                        if (!this.nextNode()) {
                            // On the last line of the last segment fI is restored and fO is capped
                            // at the line's count, so the caret can rest just after the final
                            // character but not beyond it.
                            this.fI -= 1;
                            spInfo = (int[]) tmpSpans.elementAt(this.fI);
                            int lineLength = spInfo[1];
                            if (lineLength < (this.fO)) {
                                this.fO -= 1;
                            }
                        }
                    }
                }
            } else // スパン情報がない場合
            {
                // 移動位置の検査
                char[] charArray2 = ((TextNode) this.fN).chars;
                // Without line data, the caret moves to the next segment once fO passes the last
                // index; in the last segment it stops at chars.length, the position after the
                // final character.
                if (((this.fO) > charArray2.length - 1) && (!this.nextNode())) {
                    if ((this.fO) > charArray2.length) {
                        this.fO -= 1;
                    }
                }
            }

            // Passing -1 tells scrollTo to derive its target from the focus line.
            this.scrollTo(-1);
            this.commitCursor();
        }catch(NullPointerException npe) {
            // Missing nodes and out-of-range indexes are only logged, and focus fields changed
            // before the exception keep their new values.
            npe.printStackTrace();
        }catch(ArrayIndexOutOfBoundsException oore) {
            oore.printStackTrace();
        }
    }

    // 次のセグメントの先頭に focus を移動する
    private boolean nextNode() {
        // Every segment is cast to TextNode; isSelectable admits only the text type codes.
        TextNode aNode = (TextNode) this.nextInList(this.fN);
        if (null != aNode) {
            this.fN = aNode;
            this.fI = 0; // this.spans が null の場合も想定し、ここでは spans を使わない
            this.fO = 0;
            return true;
        }
        return false;
    }

    // カーソルの下移動
    public final void moveDown() {
        // テキストノードに安全性確認してほしい
        try {
            // First finds the caret's x, then either steps to the next line or searches later
            // segments for the character under that x.
            char[] charArray = ((TextNode) this.fN).chars;
            Vector span = ((TextNode) this.fN).lineRanges;
            Font tmpFont = fontOf(((TextNode) this.fN));
            int currX = 0; // 開始 x 座標
            int z = 0;

            // スパン情報があるなら、現在のキャレット位置の x 座標を求める
            if ((null != span) && (span.size() > 0)) {
                int[] spInfo = ((int[]) span.elementAt(this.fI));
                int s = spInfo[0]; //offset
                currX = spInfo[2]; // 開始 x 座標
                for (z = 0; z < this.fO; z++) {
                    // s + z indexes chars because entry [0] is the line's start offset. Example:
                    // with start x 10, fO 2 and widths 6 and 6, currX = 22, the left edge of the
                    // third character.
                    currX += CharMetrics.charWidth2(tmpFont, charArray[s + z]);
                }
            } // スパン情報がないなら、現在のキャレット位置の x 座標を求める
            else {
                Bounds2 fb = ((TextNode) this.fN).getScope();
                currX = fb.left;
                for (z = 0; z < this.fO; z++) {
                    currX += CharMetrics.charWidth2(tmpFont, charArray[z]);
                }
            }

            // 移動先のノードを探す
            int tmpx = 0;

            // 今の行が最終行じゃなかったら、次の行に移動するだけだから楽勝
            if ((null != span) && ((this.fI) < (span.size() - 1))) {
                // fO is capped at the target line's count, so the caret can land just after that
                // line's last character.
                this.fI += 1;
                int[] spInfo = (int[]) span.elementAt(this.fI);
                if ((this.fO) > (spInfo[1])) {
                    this.fO = spInfo[1];
                }
            } else {
                // 後続のセグメントから、キャレットの x 座標に対応する位置を探す
                TextNode fromSegm = (TextNode) this.fN;
                // prevSegm is always the segment just before fromSegm, so the vertical tests
                // compare neighbours rather than fromSegm and the original focus.
                while (null != fromSegm) {
                    TextNode prevSegm = fromSegm;
                    fromSegm = (TextNode) this.nextInList(fromSegm);
                    // With no later segment the loop ends and the focus is left unchanged.
                    if (null == fromSegm) {
                        break;
                    }
                    span = (fromSegm).lineRanges;
                    tmpFont = fontOf((fromSegm));
                    charArray = (fromSegm).chars;
                    if ((null != span) && (span.size() != 0)) // 次のノードに SPAN 情報があるなら、先頭行の開始 x 座標で判断する
                    {
                        int[] spInfo = ((int[]) span.elementAt(0));
                        int temp = spInfo[2];
                        // Applies when the next segment's first line starts at or right of the
                        // caret x. A one-line segment on the previous segment's row is skipped;
                        // otherwise the caret goes to the second line if there is one, else to the
                        // first.
                        if (temp >= currX) {
                            // 1行だけで同じ行にあるセグメントは下ではない
                            if (span.size() == 1 && fromSegm.getScope().top < prevSegm.getScope().bottom) {
                                // Its top is above the previous segment's bottom, so it shares
                                // that row rather than lying below it.
                                continue;
                            }
                            // 2行目（なければ先頭行）の文字幅から位置を求める
                            int lineNo = (span.size() > 1) ? 1 : 0;
                            spInfo = ((int[]) span.elementAt(lineNo));
                            int temp2 = spInfo[2];
                            int charNum = spInfo[1];
                            int offst = spInfo[0];
                            z = 0;
                            // Counts the characters whose right edge stays at or left of currX.
                            // Example: with start x 10, widths 12 and currX 35, 22 ≤ 35 and 34 ≤
                            // 35 but 46 > 35, so z = 2.
                            while (z < charNum) {
                                if ((temp2 + CharMetrics.charWidth2(tmpFont, charArray[offst + z])) <= currX) {
                                    temp2 += CharMetrics.charWidth2(tmpFont, charArray[offst + z]);
                                } else {
                                    break;
                                }
                                z += 1;
                            }
                            this.fN = fromSegm; //移動先の TextNode
                            this.fI = lineNo;    //移動先の行の番号
                            this.fO = z;
                            break;
                        } else {
                            int temp2 = spInfo[2];
                            int charNum = spInfo[1];
                            int offst = spInfo[0];
                            z = 0;
                            while (z < charNum) {
                                if ((temp2 + CharMetrics.charWidth2(tmpFont, charArray[offst + z])) <= currX) {
                                    temp2 += CharMetrics.charWidth2(tmpFont, charArray[offst + z]);
                                } else {
                                    break;
                                }
                                z += 1;
                            }
                            this.fN = fromSegm; //移動先の TextNode
                            this.fI = 0;    //移動先の行の番号
                            this.fO = z;
                            break;
                        }
                    }

                    // スパン情報がない場合は、x 座標を見て判断する
                    Bounds2 fromSegmentBounds = (fromSegm).getScope();

                    // A segment without line data is treated as one line starting at its scope's
                    // left edge.
                    tmpx = (fromSegmentBounds.left); // 移動先の左端の X 座標
                    if (tmpx <= currX) /* 開始xよりも x 座標が小さい*/ {
                        // キャレットの位置と X 座標は等しいですか？
                        if (tmpx == currX)
                        {
                            // そのまま移動してよいはず
                            this.fN = fromSegm; //移動先の TextNode
                            // A segment starting exactly at the caret x takes the caret at offset
                            // 0.
                            this.fO = 0;
                            this.fI = 0;
                            break;
                        }

                        charArray = (fromSegm).chars;

                        int tempx = tmpx;
                        int offst = 0;
                        // Uses the same fitting rule as above, over the whole chars array because
                        // there is only one line.
                        while (offst < charArray.length) {
                            if ((tempx + CharMetrics.charWidth2(tmpFont, charArray[offst])) <= currX) {
                                tempx += CharMetrics.charWidth2(tmpFont, charArray[offst]);
                                offst += 1;
                            } else {
                                break;
                            }
                        }
                        this.fN = fromSegm; //移動先の TextNode
                        this.fI = 0;    //移動先の行の番号
                        this.fO = offst;//移動先
                        break;
                    } else /* 開始xよりも x 座標が大きい */ {
                        // 直前のセグメントより下にあるセグメントを探す
                        if (((fromSegm).getScope().top) < prevSegm.getScope().bottom) {
                            // A segment that starts right of the caret but begins above the
                            // previous segment's bottom shares that row and is skipped.
                            continue;
                        }

                        int offst = 0;
                        while (offst < charArray.length) {
                            if ((tmpx + CharMetrics.charWidth2(tmpFont, charArray[offst])) <= currX) {
                                tmpx += CharMetrics.charWidth2(tmpFont, charArray[offst]);
                                offst += 1;
                            } else {
                                break;
                            }
                        }
                        this.fN = fromSegm; //移動先の TextNode
                        this.fI = 0;    //移動先の行の番号
                        this.fO = offst;
                        break;
                    }
                }
            }

            this.scrollTo(-1);
            this.commitCursor();
        }catch(NullPointerException npe) {
            npe.printStackTrace();
        }catch(ArrayIndexOutOfBoundsException oore) {
            oore.printStackTrace();
        }

    }

    // カーソルの左移動
    public final void moveLeft() {
        // テキストノードに安全性確認してほしい
        try {
            // focusOffset が wrap するなら focusIndex-- してみなければならず
            // focusOffset が最初の文字より前にいったら
            // 前の Segment の focusOffset は 最終文字の位置でなければならない

            this.fO -= 1;

            // Only a negative offset crosses a line boundary; otherwise the decremented offset
            // stays on the same line.
            Vector temp = ((TextNode) this.fN).lineRanges;

            // スパン情報がある場合、focusOffset が負になったときだけ前の概念行に移動し、
            // それ以外は同一概念行内で移動する。
            if ((null != temp) && (temp.size() > 0)) {
                if ((this.fO) < 0) // 一つ上の概念行に移動
                {
                    this.fI -= 1;
                    if ((this.fI) >= 0) {
                        int[] spInfo = ((int[]) temp.elementAt(this.fI));
                        int lineLength = spInfo[1];
                        if (lineLength >= 0) {
                            this.fO = lineLength - 1;
                        } else {
                            // オフセットが - になってたらおかしい
                            if (!this.previousNode()) {
                                this.fI += 1;
                                this.fO += 1;
                            }
                        }
                    }

                    // focusIndex が 0 「未満」、つまり -1 になったら前のセグメントへ
                    if ((this.fI) < 0) {
                        // An fI of -1 means the caret has left the first line. If there is no
                        // previous segment, fI and fO are both restored to 0, so the caret stops
                        // at the very start.
                        if (!this.previousNode()) {
                            this.fI += 1;
                            this.fO += 1;
                        }
                    }
                } else if ((this.fO) < 0) {
                    if (!this.previousNode()) {
                        this.fO += 1;
                    }
                }
            } else {
                // スパン情報がないにも関わらず、focusOffset が - になってたら前のセグメントへ
                if ((this.fO) < 0) {
                    // Without line data, the caret moves to the last character of the previous
                    // segment, or back to 0 in the first segment.
                    if (!this.previousNode()) {
                        this.fO += 1;
                    }
                }
            }

            this.scrollTo(-1);
            this.commitCursor();
        }catch(NullPointerException npe) {
            npe.printStackTrace();
        }catch(ArrayIndexOutOfBoundsException oore) {
            oore.printStackTrace();
        }

    }

    // 前のセグメントの末尾に focus を移動する
    private boolean previousNode() {
        // Unlike nextNode, this places the caret on the last character (count - 1 or chars.length
        // - 1) rather than after it.
        TextNode aNode = (TextNode) this.previousInList(this.fN);
        if (null != aNode) {
            this.fN = aNode;
            Vector spans = aNode.lineRanges;
            if (null != spans && (spans.size() > 0)) {
                this.fI = spans.size() - 1;
                this.fO = ((int[]) spans.elementAt(this.fI))[1] - 1;
            } else {
                this.fI = 0;    // スパン情報がない場合
                this.fO = ((TextNode) this.fN).chars.length - 1;    // 前行末尾のインデックス
            }
            return true;
        }
        // On false the focus is left unchanged.
        return false;
    }

    // カーソルの上移動
    public final void moveUp() {
        // テキストノードに安全性確認してほしい
        try {

            // Mirrors moveDown: computes the caret's x on its current line, then either steps to
            // the line above or searches earlier segments.
            char[] charArray = ((TextNode) this.fN).chars;// カーソルがあるノードの文字列
            Vector span = ((TextNode) this.fN).lineRanges; //現在のノードのスパンのベクター
            Font tmpFont = fontOf(((TextNode) this.fN));
            int currX = 0;

            // スパン情報があるなら、現在のキャレット位置の x 座標を求める
            if ((null != span) && (span.size() > 0)) {
                int[] spInfo = ((int[]) span.elementAt(this.fI));
                int s = spInfo[0];
                currX = spInfo[2]; // 開始 x 座標
                for (int z = 0; z < this.fO; z += 1) {
                    currX += CharMetrics.charWidth2(tmpFont, charArray[s + z]);
                }
            } // スパン情報がないなら、現在のキャレット位置の x 座標を求める
            else {
                Bounds2 fb = ((TextNode) this.fN).getScope();
                currX = fb.left;
                for (int z = 0; z < this.fO; z += 1) {
                    currX += CharMetrics.charWidth2(tmpFont, charArray[z]);
                }
            }

            // 移動先のノードを探す
            TextNode nextSegm = null;
            int temp = 0;

            // 今の行が先頭行じゃなかったら、前の行に移動するだけだから楽勝
            if ((null != span) && ((this.fI) > 0)) {
                // fO is capped at the count of the line above.
                this.fI -= 1;
                int[] spInfo = (int[]) span.elementAt(this.fI);
                if ((this.fO) > (spInfo[1])) {
                    this.fO = spInfo[1];
                }
            } else {
                // 前のセグメントから、キャレットの x 座標に対応する位置を探す
                TextNode fromSegm = (TextNode) this.fN;
                // Scans earlier segments backwards until one is accepted; running off the start
                // leaves the focus where it was.
                while (null != fromSegm) {
                    if (null == (fromSegm = (TextNode) this.previousInList(fromSegm))) {
                        break;
                    }
                    Vector fromSpans = (fromSegm).lineRanges;
                    charArray = (fromSegm).chars;
                    // A previous segment that has line data is accepted at once, on its last line,
                    // without any vertical check.
                    if ((null != fromSpans) && (fromSpans.size() > 0)) {
                        int lastLineN = fromSpans.size() - 1;
                        int[] spInfo = (int[]) fromSpans.elementAt(lastLineN);// 最終行
                        int offst = spInfo[0];
                        int lineLength = spInfo[1];
                        temp = spInfo[2];
                        // If the last line starts at or right of the caret x, the caret goes to
                        // the start of that line.
                        if (temp >= currX) // 最終行の先頭へ
                        {
                            nextSegm = fromSegm; //移動先の TextNode
                            this.fN = nextSegm;
                            this.fI = lastLineN;//移動先の行の番号
                            this.fO = 0;
                            break;
                        } else {
                            // 最終行で x 座標を越えない文字数を求める
                            int tmpFontWidth = 0;
                            tmpFont = fontOf((fromSegm));
                            int offst2 = 0;
                            for (offst2 = 0; true; ) {
                                if (offst2 >= lineLength) {
                                    break;
                                }
                                // Uses the same rule as moveDown, adding characters while their
                                // right edge stays at or left of currX; offst + offst2 indexes
                                // chars from the line's start entry.
                                if ((temp + (tmpFontWidth = CharMetrics.charWidth2(tmpFont, charArray[offst + offst2]))) <= currX) {
                                    temp += tmpFontWidth;
                                    offst2 += 1;
                                } else
                                {
                                    break;
                                }
                            }
                            nextSegm = fromSegm;
                            this.fN = nextSegm;
                            this.fI = lastLineN;
                            this.fO = offst2;
                            break;
                        }
                    }

                    // 移動先の左端の X 座標
                    Bounds2 fromSegmentBounds = (fromSegm).getScope();
                    int tmpx = (fromSegmentBounds.left);
                    tmpFont = fontOf((fromSegm));
                    // The first character's width sets the tolerance used below for snapping to
                    // the segment's start.
                    int firstCharWidth = CharMetrics.charWidth2(tmpFont, charArray[0]);
                    // 自分より上にあるセグメントだけを対象にする
                    if ((null != span) && (span.size() > 0)) {
                        // span still holds the original focus node's line data. With it,
                        // candidates must start above the focus node's top; without it, they must
                        // end above its bottom.
                        if ((fromSegm).getScope().top >= ((TextNode) this.fN).getScope().top) {
                            continue;
                        }
                    } else if ((fromSegm).getScope().bottom >= ((TextNode) this.fN).getScope().bottom) {
                        continue;
                    }

                    // Example: with left edge 40, currX 48 and first character width 12, |40 - 48|
                    // = 8 < 12, so the caret goes to offset 0.
                    if ((tmpx == currX) || (Math.abs(tmpx - currX) < firstCharWidth)) // 左端がほぼキャレット位置
                    {
                        nextSegm = fromSegm;
                        this.fN = nextSegm;
                        this.fO = 0;
                        this.fI = 0;
                        break;
                    } // 左端がキャレットより左なら、文字単位で位置を求める
                    else if (tmpx < currX) {
                        // The whole chars array is treated as one line here.
                        int lineLength = charArray.length;
                        int offst = 0;
                        int tempx = tmpx;
                        while (offst < lineLength) {
                            int tmpFontWidth = 0;
                            if ((tempx + (tmpFontWidth = CharMetrics.charWidth2(tmpFont, charArray[offst]))) <= currX) {
                                tempx += tmpFontWidth;
                                offst += 1;
                            } else
                            {
                                break;
                            }
                        }
                        nextSegm = fromSegm; //移動先の TextNode
                        this.fN = nextSegm;
                        this.fO = offst;//移動先
                        this.fI = 0;  //移動先の行の番号
                        break;
                    } else /* 左端がキャレットより右 */ if (tmpx > currX) {
                        TextNode segBefore;
                        segBefore = (TextNode) previousInList(fromSegm);
                        // A segment starting right of the caret is taken only if it starts its
                        // row, meaning no earlier segment exists or that one ends higher;
                        // otherwise the scan continues to earlier segments.
                        if ((null == segBefore) || (segBefore.getScope().bottom) < (fromSegm.getScope().bottom)) // 行の先頭のセグメント
                        {
                            nextSegm = fromSegm;
                            this.fN = nextSegm;
                            this.fO = 0;
                            this.fI = 0;
                            break;
                        }
                    }
                }
            }

            this.scrollTo(-1);
            this.commitCursor();
        }catch(NullPointerException npe) {
            npe.printStackTrace();
        }catch(ArrayIndexOutOfBoundsException oore) {
            oore.printStackTrace();
        }

    }

    /** 選択範囲を取り出す
     * @param getText trueだったらテキストの取り出しも行う
     * @return Objectの2元配列 [0]選択された文字数, [1]選択された文字列 (getText が false なら null)
     */
    public final Object[] getSelection(boolean getText) {
        // Returns two elements: the selected character count as an Integer, then the text or null.
        // A newline inserted between segments counts as one character.
        StringBuffer result = new StringBuffer();
        int charLength = 0;

        // A NullPointerException or ArrayIndexOutOfBoundsException is logged, and whatever count
        // and text were built so far are returned.
        try {
            // 選択範囲の前側と後ろ側を取り出します。
            Object[] selInfo = getSelectionRange();

            DomNode an = (DomNode) selInfo[0];
            DomNode fn = (DomNode) selInfo[1];
            int[] idxOffsets = (int[]) selInfo[2];

            int ai = idxOffsets[0];
            int asi = idxOffsets[1];
            int ao = idxOffsets[2];
            int fi = idxOffsets[3];
            int fsi = idxOffsets[4];
            int fo = idxOffsets[5];

            String tempSep = "";

            char[] chars1 = ((TextNode) an).chars;
            Vector spans1 = ((TextNode) an).lineRanges;

            // ai and fi are segment indexes, so equal values mean both ends are in one node.
            if (ai == fi) // 始点と終点が同じノードの場合
            {
                if ((spans1 != null) && (spans1.size() > 0)) {
                    if (asi != fsi) {
                        // 始点の行より前の行の文字数を合計して、開始位置を求める
                        int aSpStart = 0;
                        // Lines are taken to cover chars back to back, so the start is the sum of
                        // earlier line counts plus ao. Example: with counts 5, 7, 4, asi 0, ao 3,
                        // fsi 2 and fo 2, the start is 3 and the length is (5 - 3) + 7 + 2 = 11.
                        for (int k = 0; k < asi; k += 1) {
                            aSpStart += ((int[]) spans1.elementAt(k))[1];
                        }
                        aSpStart += ao;

                        // 始点の行の残り + 間の行 + 終点の行の fo 文字
                        int selLen = ((int[]) spans1.elementAt(asi))[1] - ao;
                        for (int k = asi + 1; k < fsi; k += 1) {
                            selLen += ((int[]) spans1.elementAt(k))[1];
                        }
                        selLen += fo;
                        charLength = selLen;

                        tempSep = separatorBetween(fi, fi);
                        if (!tempSep.equals("")) {
                            charLength += 1;
                        }
                        if (getText == true) {
                            result.append(chars1, aSpStart, selLen);
                            result.append(tempSep);
                        }
                    } else {
                        // 同じ行の場合
                        charLength = fo - ao;

                        // On a single line the start is still the earlier line counts plus ao, and
                        // the length is simply fo - ao.
                        int aSpStart = 0;
                        for (int k = 0; k < asi; k += 1) {
                            aSpStart += ((int[]) spans1.elementAt(k))[1];
                        }
                        aSpStart += ao;

                        tempSep = separatorBetween(fi, fi);
                        if (!tempSep.equals("")) {
                            charLength += 1;
                        }
                        if (getText == true) {
                            result.append(chars1, aSpStart, fo - ao);
                            result.append(tempSep);
                        }
                    }
                } else {    //スパン情報のない場合の選択サイズを計算します。
                    // Without line data, the offsets index chars directly.
                    charLength = fo - ao;
                    String s = separatorBetween(fi, fi);
                    if (!s.equals("")) {
                        charLength += 1;
                    }

                    if (true == getText) {
                        result.append(chars1, ao, fo - ao);
                        result.append(s);
                    }
                }
            } else { //選択範囲の始点と終点が異なるノードの場合
                //まず始点のノードの選択開始位置から考えていきます。
                if ((spans1 != null) && (spans1.size() > 0)) {    //始点がスパン情報を持っている場合
                    // 始点のスパン文字数の計算を行います。
                    int aSpLen = ((int[]) spans1.elementAt(asi))[1] - ao;
                    // The length from ao to the end of the anchor node is the rest of line asi
                    // plus every later line.
                    for (int i = asi + 1; i < ((TextNode) an).lineRanges.size(); i += 1) {
                        aSpLen += ((int[]) spans1.elementAt(i))[1];
                    }
                    charLength = aSpLen;
                    tempSep = separatorBetween(ai, fi);
                    if (!tempSep.equals("")) {
                        charLength += 1;
                    }
                    // アンカーノードの最後の aSpLen 文字が選択範囲のものです
                    if (getText == true) {
                        // Because the selection runs to the node's end, it is the last aSpLen
                        // characters of chars1.
                        result.append(chars1, chars1.length - aSpLen, aSpLen);
                        result.append(tempSep);
                    }
                } else { //始点がスパン情報を持たない場合
                    // Without line data, the anchor side runs from ao to the end of the node.
                    charLength = chars1.length - ao;
                    tempSep = separatorBetween(ai, fi);
                    if (!tempSep.equals("")) {
                        charLength += 1;
                    }
                    if (getText == true) {
                        result.append(chars1, ao, chars1.length - ao);
                        result.append(tempSep);
                    }
                }
                //始点アンカーノードの文字計算終わり

                char[] tempc2 = null;

                // Segments strictly between the two ends are copied whole, each followed by a
                // newline when the next segment ends lower.
                for (int j = ai + 1; j < fi; j += 1) {
                    tempc2 = ((TextNode) this.segments.elementAt(j)).chars;
                    charLength += (tempc2.length);
                    tempSep = separatorBetween(j, fi);
                    if (!tempSep.equals("")) {
                        charLength += 1;
                    }
                    if (getText == true) {
                        result.append(tempc2);
                        result.append(tempSep);
                    }
                }

                // 最後のノードの先頭から fo 文字目までが選択範囲です
                char[] c = ((TextNode) fn).chars;
                Vector vc = ((TextNode) fn).lineRanges;

                if (vc != null && vc.size() > 0) {
                    // スパンのある場合は、行数をカウントして文字数を検出
                    int asi2 = 0;//先頭行からのオフセットになります
                    // The focus-side length is the counts of the lines before fsi plus fo, read
                    // from the node's start.
                    for (int k = 0; k < fsi; k += 1) {
                        int[] temp = (int[]) vc.elementAt(k);
                        asi2 += temp[1];
                    }

                    asi2 = asi2 + fo;

                    charLength += asi2;

                    tempSep = separatorBetween(fi, fi);
                    if (!tempSep.equals("")) {
                        charLength += 1;
                    }

                    if (getText == true) {
                        result.append(c, 0, asi2);
                        result.append(tempSep);
                    }
                } else {
                    // スパン情報のない場合
                    charLength += fo;
                    tempSep = separatorBetween(fi, fi);
                    if (!tempSep.equals("")) {
                        charLength += 1;
                    }
                    if (getText == true) {
                        result.append(c, 0, fo);
                        result.append(tempSep);
                    }
                }
            }
        }catch(NullPointerException npe) {
            npe.printStackTrace();
        }catch(ArrayIndexOutOfBoundsException oore) {
            oore.printStackTrace();
        }

        Object[] returnObject = new Object[2];
        returnObject[0] = new Integer(charLength);
        returnObject[1] = getText ? result.toString() : null;

        return returnObject;    // 選択された文字列を返します
    }

    //nodeからフォント情報を取得する
    private Font fontOf(TextNode node) {
        // Builds a font from the node's pool entry style; any missing link in that chain falls
        // back to the current font of the theme captured at construction.
        if (null != node && null != node.poolEntry && null != node.poolEntry.style) {
            FontSpec fs = node.poolEntry.style;
            int tmpFace = fs.face;
            int tmpSty = fs.fontStyle;
            int tmpSize = fs.fontSize;

            return Font.getFont(tmpFace, tmpSty, tmpSize);
        }
        return theme.getCurrentFont();
    }

    // トラッキング選択中でなければ、anchor を focus の位置に合わせる
    void commitCursor() {
        // With trackingState 0 the selection collapses to the caret after every move; any other
        // state leaves the anchor fixed, so moves extend the selection.
        if (this.trackingState == 0) {
            this.aN = this.fN;
            this.aI = this.fI;
            this.aO = this.fO;
        }
    }

    /* focusNode は anchorNode の前に位置するなら true, さもなくば false を返す */
    private boolean isSelectionBackward() {
        int _anchori = (this.segments.indexOf(this.aN));
        int _focusi = (this.segments.indexOf(this.fN));
        // Compares the segment index first, then the line, then the offset on the same line; equal
        // positions count as forward.
        if ((_anchori > _focusi) ||
                ((_anchori == _focusi) && (((aO > fO) && (aI == fI)) || (aI > fI)))
                ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 選択範囲を取り出す
     * 0: 選択範囲の前のノード(TextNode)
     * 1: 選択範囲の後ろのノード(TextNode)
     * 2: オフセットの配列 （前のセグメント番号, 前の行番号, 前のオフセット, 後ろのセグメント番号, 後ろの行番号, 後ろのオフセット）
     */
    public final Object[] getSelectionRange() {
        Object[] result = new Object[3];
        int[] idxOffsets = new int[6];

        // 選択範囲の始点となるアンカーを見つけます。
        int ai = segments.indexOf(aN);
        int fi = segments.indexOf(fN);

        // In both branches, element 0 and the first three offsets describe the earlier end, so
        // callers never need to know which end is the focus.
        if (isSelectionBackward()) // 逆転しているかどうかのチェック
        {
            // focus が前になる
            result[0] = this.fN;
            result[1] = this.aN;

            idxOffsets[0] = fi;
            idxOffsets[1] = fI;
            idxOffsets[2] = fO;
            idxOffsets[3] = ai;
            idxOffsets[4] = aI;
            idxOffsets[5] = aO;
        } else {
            // anchor が前になる
            result[0] = this.aN;
            result[1] = this.fN;

            idxOffsets[0] = ai;
            idxOffsets[1] = aI;
            idxOffsets[2] = aO;
            idxOffsets[3] = fi;
            idxOffsets[4] = fI;
            idxOffsets[5] = fO;
        }

        result[2] = idxOffsets;

        return result;
    }

    // idxBegin 番目と次のセグメントの間の区切り文字を返す。
    // idxBegin が idxEnd より前で、次のセグメントが下で終わるなら改行になる。
    private String separatorBetween(int idxBegin, int idxEnd) {
        // idxBegin must be below idxEnd, which also keeps idxBegin + 1 inside the vector when
        // idxEnd is a valid index. Example: a segment ending at y 120 followed by one ending at y
        // 140 gives "\n"; a neighbour ending at the same bottom or higher gives "".
        if (idxBegin >= 0 && idxBegin < idxEnd) {
            DomNode node1 = (DomNode) segments.elementAt(idxBegin);
            DomNode node2 = (DomNode) segments.elementAt(idxBegin + 1);

            if (node1.getScope().bottom < node2.getScope().bottom) {
                return "\n";
            }
        }

        return "";
    }

    // キャレットが画面の端から2行以内に来たらスクロールする
    // targetY が負ならキャレット行の位置から求める
    private void scrollTo(int targetY) {
        // Also refreshes selectionReversed, since every caret move passes through here.
        selectionReversed = this.isSelectionBackward();
        TextNode node = (TextNode) this.fN;
        Vector spInfo = node.lineRanges;
        int rowCount = 1;
        if (null != spInfo && spInfo.size() > 0) {
            rowCount = spInfo.size();
        }
        Bounds2 scope = node.getScope();
        // Every line of the node is taken to be the same height, and a node without line data
        // counts as one line.
        int rowHeight = (scope.bottom - scope.top) / rowCount;

        int scrollAmount = 0;
        int tempScroll = this.pageModel.scrollY;
        if (targetY < 0) {
            // scrollY is 0 or negative, so adding it turns the line's document y into a screen y.
            targetY = scope.top + (this.pageModel.scrollY) + rowHeight * (this.fI);
        }
        // Example: with rowHeight 20 and targetY 30, 30 < 40, so scrollY rises by 20 to move the
        // content down one row. scrollY is then capped at 0, so the view never goes above the page
        // top.
        if (targetY < rowHeight * 2) // 画面上端から2行以内なら上へ
        {
            if (targetY < 0) {
                // A line above the screen top is scrolled by exactly its overshoot, so it lands at
                // y 0.
                this.pageModel.scrollY -= targetY;
            } else {
                this.pageModel.scrollY += rowHeight;
            }

            if (this.pageModel.scrollY > 0) {
                this.pageModel.scrollY = 0;
            }
            // Upward scrolls are reported as a negative amount.
            scrollAmount -= Math.abs(this.pageModel.scrollY - tempScroll); // 上方向
        } // 画面下端から2行以内なら下へ
        else if (targetY > this.pageModel.viewHeight - (rowHeight * 2))
        {
            // Example: with viewHeight 300, rowHeight 20 and targetY 290, 290 > 260 and 310 > 300,
            // so scrollY falls by 10 and the line's bottom meets the screen bottom.
            if (targetY + rowHeight > this.pageModel.viewHeight) {
                this.pageModel.scrollY -= (targetY + rowHeight) - (this.pageModel.viewHeight);
            } else {
                this.pageModel.scrollY -= rowHeight;
            }

            // スクロール量の最大値を評価
            if (this.pageModel.scrollY < this.pageModel.viewHeight - this.pageModel.targetY) {
                // scrollY is raised to viewHeight - pageModel.targetY when it falls below that
                // bound, and then set to 0 if the bound is positive.
                this.pageModel.scrollY = this.pageModel.viewHeight - this.pageModel.targetY;

                // がけっぷちの場合
                if (this.pageModel.scrollY > 0) {
                    this.pageModel.scrollY = 0;
                }
            }

            scrollAmount = Math.abs(this.pageModel.scrollY - tempScroll); // 下方向
        }

        if (scrollAmount != 0) {
            // The renderer hears only about nonzero moves; a positive amount means downward.
            Engine.getRenderer().scrollBy(scrollAmount);
        }
    }

    // スクリーン上のタッチした座標からキャレットを設定する
    // shouldMoveFocus が false なら anchor も同じ位置にする
    public final void setCursorAt(final int pointedX, final int pointedY, final boolean shouldMoveFocus) {

        // タッチされた座標を含むセグメントを探す
        int rowCount = 1;
        Bounds2 scope;
        // The first segment whose isInRange accepts the point wins; if none does, fN keeps its
        // previous node.
        for (int si = 0; si < (this.segments.size()); si += 1) {
            DomNode cn = (DomNode) segments.elementAt(si);
            if (cn.isInRange(pointedX, pointedY)) {
                this.fN = cn;
                break;
            }
        }

        TextNode node = (TextNode) this.fN;
        Vector spInfo = node.lineRanges;
        if (null != spInfo && spInfo.size() > 0) {
            rowCount = spInfo.size();
        }
        scope = node.getScope();
        int rowHeight = (scope.bottom - scope.top) / rowCount; // 1 row の高さ

        // ノードの情報に従って、focusIndex と focusOffset を設定する
        if ((null != spInfo && spInfo.size() > 0)) {
            // Example: with top 100 and rowHeight 20, y 141 gives (141 - 100 - 1) / 20 = 2 while y
            // 140 gives 1, so a boundary pixel belongs to the upper line. The result is then
            // clamped to the existing lines.
            this.fI = (pointedY - scope.top - 1) / rowHeight;

            if ((this.fI) < 0) {
                this.fI = 0;
            }
            if ((this.fI) > spInfo.size() - 1) {
                this.fI = spInfo.size() - 1;
            }

            // focusIndex が決まったら focusOffset. そして超えたらクリッピング
            int[] tmpSpInfo = (int[]) spInfo.elementAt(this.fI);
            // Characters are taken as equal width: entry [3] divided by the count gives an average
            // width, x is mapped by plain division, and the result is clamped to the last
            // character.
            int charWidth = tmpSpInfo[3] / tmpSpInfo[1];
            this.fO = (pointedX - tmpSpInfo[2] - 1) / charWidth;
            if ((this.fO) < 0) {
                this.fO = 0;
            }
            if ((this.fO) > tmpSpInfo[1] - 1) {
                this.fO = tmpSpInfo[1] - 1;
            }
        } else {    // スパン情報のない場合
            this.fI = 0;
            char[] tmpChars = node.chars;
            // Without line data, the average width is the scope width divided by the character
            // count.
            int charWidth = (scope.right - scope.left) / (tmpChars.length);
            this.fO = (pointedX - scope.left - 1) / charWidth;
            if ((this.fO) < 0) {
                this.fO = 0;
            }
            if ((this.fO) > tmpChars.length - 1) {
                this.fO = tmpChars.length - 1;
            }
        }

        // With shouldMoveFocus false the anchor follows, so a tap places a bare caret; true keeps
        // the anchor and extends the selection.
        if (!shouldMoveFocus) {
            this.aN = this.fN;
            this.aI = this.fI;
            this.aO = this.fO;
        }

        // pointedY is compared with segment scopes directly, and adding scrollY gives the screen y
        // that scrollTo expects.
        this.scrollTo(pointedY + this.pageModel.scrollY); // タッチした位置でスクロール量を決める
    }
}
