/*
 * Tokenizes HTML-like markup that arrives in chunks, using a character-level state machine that
 * collects tag names and attributes and passes each finished tag to the subclass through
 * handleTag. Text runs are entity-decoded and attached as text nodes to the element on top of the
 * stack. A chunk may split a token, so fragments that cannot yet be classified are kept in
 * pendingText and prepended on the next feed call, and all parser state carries over between
 * calls. Comments, declarations and script bodies each have their own states, and an mtt tag
 * inside a comment is parsed as a real tag. attachContext must come before feed, because text and
 * declaration handling write into the attached document.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

public abstract class HtmlTokenizer {
    /**
     * State 7 tests this as a bit mask, and (tagFlags & 1) is set for both 1 and 3, so a
     * self-closing script tag also enters script state.
     */
    private short tagFlags; // -- 1 открывающий тег, 2 закрывающий, 3 самозакрывающийся

    private short state; // -- состояние парсера

    private AttrList attributes; // -- атрибуты текущего тега

    /**
     * This is the quote that opened the current value; state 6 ends the value only on this same
     * character, so the other kind of quote may appear inside it.
     */
    private char quoteChar;
    private short attrIndex; // -- индекс последнего добавленного атрибута

    private boolean inMttBlock; // -- внутри комментария найден тег mtt
    private StringBuffer buffer; // -- внутренний текстовый буфер

    /**
     * Built lower-cased in state 2 and cleared in state 7 after dispatch.
     */
    String tagName;
    private String attrName;
    private String attrValue;

    private boolean attrValueStarted; // -- начат ввод значения атрибута без кавычек
    private boolean attrNameEnded; // -- после имени атрибута был пробел
    /**
     * Stays true until a character other than the opening dashes follows "<!"; "--" opens a
     * comment only while it holds, so a "--" later in a doctype stays part of the declaration.
     */
    private boolean commentStart;

    private char lastScriptChar; // -- предыдущий символ при вводе скрипта
    private boolean inScriptString; // -- флаг ввода строки при скрипте
    private char scriptQuote; // -- кавычка скрипта
    /**
     * Created on '?' in state 1 and dropped at the closing '>'; only its encoding value is used.
     */
    private StringBuffer declBuffer;

    private int matchIndex; // -- ранг лучшего совпадения текста ссылки

    private StringBuffer pendingText; // -- хвост прошлой порции, дописывается перед следующей
    private boolean pendingEnd; // -- закрыть блок mtt на следующем символе
    private int commentPhase; // -- счетчик символов внутри комментария

    DomNode current; // -- текущий элемент

    final Stack stack; // -- стек элементов

    /**
     * Checked by the running pass after each tag in state 7, where it stops the pass and empties
     * the stack.
     */
    private volatile boolean reparse; // -- флаг перезапуска парсинга

    volatile boolean parsing; // -- флаг парсинга

    public boolean done; // -- общий флаг завершенности

    String lang; // -- язык документа

    Document context; // -- документ, в который идет разбор

    /**
     * reset holds it while it clears state; feed does not take it.
     */
    final Object lock; // -- объект синхронизации

    {
        // reset repeats most of these assignments but leaves lang and done as they are and sets
        // context to null.
        parsing = false;
        done = false;
        lang = null;
        lock = new Object();
        tagFlags = 1;
        state = 0;
        attributes = new AttrList();
        tagName = null;
        attrIndex = -1;
        attrName = null;
        attrValue = null;
        attrValueStarted = false;
        inMttBlock = false;
        quoteChar = '\"';
        pendingText = new StringBuffer();
        pendingEnd = false;
        buffer = new StringBuffer();
        matchIndex = 0;
        inScriptString = false;
        current = null;
        stack = new Stack();
        reparse = false;
        commentStart = true;
        commentPhase = 0;

    }

    /**
     * The document's head is marked loaded even when the stack is empty, so an attached context is
     * required.
     */
    public final void closeCurrent() {
        if (stack.size() > 0) {
            stack.pop();
        }
        context.headLoaded = true;
    }

    public final void attachContext(Document context) {
        // reset runs first because it sets context to null; in the other order no document would
        // stay attached.
        this.reset();
        this.context = context;
        lang = context.originalUrl;
    }

    /**
     * The buffers are replaced rather than cleared, and the document is detached, so attachContext
     * is needed before the next feed.
     */
    public final void reset() {
        synchronized (lock) {
            current = null;
            matchIndex = 0;
            stack.removeAllElements();
            reparse = false;
            parsing = false;
            attrValueStarted = false;
            inMttBlock = false;
            commentStart = true;
            quoteChar = '\"';
            tagFlags = 1;
            state = 0;
            attributes.clear();
            tagName = null;
            attrIndex = -1;
            inScriptString = false;
            lastScriptChar = '\0';
            buffer = new StringBuffer();
            pendingText = new StringBuffer();
            pendingEnd = false;
            context = null;
        }
    }

    /**
     * The attribute list passed in is shared and is cleared right after the call, so an
     * implementation must copy anything it keeps.
     */
    protected abstract void handleTag(String s, AttrList alist, short flags);

    /**
     * Decides what a '/' at index i inside a tag means. If '>' or "-->" follows, the tag becomes
     * self-closing and false is returned. If the chunk ends right after "/", "/-" or "/--", those
     * characters go to pendingText and true is returned, so the caller jumps past the end of the
     * chunk. Anything else returns false and changes nothing.
     */
    private boolean handleSolidus(char[] arr, int i) {
        int len;
        if (((len = arr.length) > i + 1 && arr[i + 1] == '>')
                || (len > i + 3 && arr[i + 1] == '-' && arr[i + 2] == '-' && arr[i + 3] == '>')) {
            tagFlags = 3;
            return false;
        } else if (len == i + 3 && arr[i + 1] == '-' && arr[i + 2] == '-') {
            pendingText.append("/--");
            return true;
        } else if (len == i + 2 && arr[i + 1] == '-') {
            pendingText.append("/-");
            return true;
        } else if (len == i + 1) {
            pendingText.append("/");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Осуществляет обработку текста и добавление к текущему элементу
     */

    protected final void appendText(String text) {
        String temp;
        if (GeneralUtils.trimControlChars(text).length() == 0) {
            // -- одни пробелы: остаются одним пробелом только после строчного соседа ("</b> <i>")
            DomNode parent = stack.empty() ? null : (DomNode) stack.peek();
            int count = parent == null ? 0 : parent.getChildCount();
            // With an empty stack or a parent that has no children the switch sees 0, which goes
            // to default, so leading whitespace is dropped.
            switch (count == 0 ? 0 : parent.getChild(count - 1).getTypeCode()) {
            case -730: case 111: case -111: case 493: case 568: case -568: // -- поля, картинки
            case 246: case -246: case -576: case 177: case 425: case 484: // -- ссылки, span, label, nobr
            case 266: case -266: case 281: case -281: case 661: case -661: case 547: case -547:
            case 220: case -220: case 138: case -138: case -471: case 53: case 389: case 107:
            case 108: case 158: case 201: case 203: case 243: case 320: case 427: case 552:
                break;
            default:
                return;
            }
        }
        String run = text; // -- с пробелами по краям, как в разметке: слова соседних узлов не слипаются

        if (text != null) {
            // The trimmed copy is used only for alt text and keyword matching; text nodes always
            // receive the untrimmed run.
            text = text.trim();
        }

        if (!stack.empty()) {
            // When the stack is empty, current keeps its earlier value, so text that follows the
            // last pop goes to the last current node.
            current = (DomNode) stack.peek();
        }

        if (current != null) {
            switch (current.getTypeCode()) {
            // The trimmed text becomes the alt text of the control on top and the control is
            // popped, so only the first text run after it is captured and no text node is created.
            case -730:
                ((Control) current).altText = text;
                stack.pop();
                break;
            case -246:
            case 246: {
                // Ranking runs only for links without script text and only while prefetching is
                // enabled in the request loader.
                if (current.scriptText == null && RequestLoader.getInstance().prefetchEnabled) {
                    int index = 0;
                    String[] keywords;
                    if ((keywords = LinkKeywords.getKeywords()) != null && text != null) {
                        // -- меньший ранг --- лучшее совпадение: точное лучше вхождения
                        for (int k = 0; k < keywords.length; k++) {
                            if (text.equals(keywords[k])) {
                                // An exact match gives rank k*3+1 and a substring match gives
                                // k*3+2. For example, keyword 0 exact gives 1, keyword 0 contained
                                // gives 2 and keyword 1 exact gives 4. The loop stops at the first
                                // keyword that matches in either way, so an earlier keyword found
                                // inside the text wins over a later exact match.
                                index = k * 3 + 1;
                                break;
                            }
                            if (text.indexOf(keywords[k]) >= 0) {
                                index = k * 3 + 2;
                                break;
                            }
                        }
                    }
                    // A link replaces the stored one only with a strictly lower rank, so on a tie
                    // the first link keeps matchedLink; only reset clears matchIndex.
                    if (index > 0 && (matchIndex == 0 || index < matchIndex)) {
                        matchIndex = index;
                        // The link's URL comes from the element's own characters and is resolved
                        // against lang, which attachContext set to the document's original URL.
                        char[] chars = ((TextElement) current).text;
                        temp = chars == null ? null : new String(chars);
                        context.matchedLink = UrlUtils.resolveUrlDecoded(
                                temp, lang);
                    }
                }
                addTextNode(run, false, null);
                break;
            }
            case 69:
            case 187:
            case 192:
            case 197:
            case 202:
            case 212:
            case 217:
            case 282:
            case 326:
            case 743:
                // For these element types the text is marked scripted when the element has script
                // text, or else when an ancestor that has script text is found before any 246
                // element.
                if (current.scriptText != null) {
                    addTextNode(run, true, current.scriptText);
                } else {
                    // The walk stops at the root, at a 246 ancestor or at the first ancestor with
                    // script text, and the check below tells which one ended it.
                    DomNode dd = current.parent;
                    while (dd != null && dd.getTypeCode() != 246
                            && dd.scriptText == null) {
                        dd = dd.parent;
                    }

                    if (dd != null && dd.getTypeCode() != 246 && dd.scriptText != null) {
                        addTextNode(run, true, dd.scriptText);
                    } else {
                        addTextNode(run, false, null);
                    }
                }
                break;

            default:
                addTextNode(run, false, null);
                break;
            }
        }
    }

    /**
     * Creates a text node from the untrimmed run and appends it to current; appendText checks that
     * current is non-null before calling.
     */
    private void addTextNode(String text, boolean js, String script) {
        TextNode tn;
        (tn = new TextNode()).setTypeCode((short) -464); // -- создаем
        // классическую текстовую ноду
        tn.chars = text == null ? null : text.toCharArray();
        tn.scripted = js;
        tn.scriptText = script;
        current.appendChild(tn);
    }

    /**
     * Осуществляет запуск парсинга текста на входе. Если парсинг уже идет,
     * выставляется флаг перезапуска, и текущий проход прерывается после
     * ближайшего закрытого тега.
     */
    public final void feed(String input) {
        char ch;
        String temp;
        int i = 0;
        // The held-back characters are prepended so that a token split between chunks is seen
        // whole, and the holder is replaced first because this pass may save new characters into
        // it.
        if (pendingText.length() > 0) {
            input = new StringBuffer().append(pendingText.toString()).append(
                    input).toString();
            pendingText = new StringBuffer();
        }

        if (input == null) {
            return;
        }

        char[] chars = input.toCharArray();
        if (parsing) {
            reparse = true;
        }
        try {
            parsing = true; // -- принимаем флаг парсинга
            int len = chars.length;

            /*
             * -- состояния разбора:
             * 0) текст, ищем открывающую скобку тега
             * 1) после '<': ждем имя тега, '/' для закрывающего, '?' или '!'
             * 2) ввод имени тега до пробела или '>'
             * 3) ожидание начала имени атрибута
             * 4) ввод имени атрибута до '='
             * 5) ввод значения атрибута без кавычек
             * 6) ввод значения атрибута в кавычках
             * 7) закрытие тега
             * 8) ввод строки декларации
             * 9) подготовка ввода комментария
             * 10) ввод комментария
             * 13) ввод текста скрипта
             */

            while (i < len) {
                ch = chars[i];
                switch (state) {
                case 1:
                    if (CharTypes.isAsciiLetter(ch) || ch == ':' || ch == '_'
                            || (ch >= '\u00c0' && ch <= '\u00d6')
                            || (ch >= '\u00d8' && ch <= '\u00f6')
                            || (ch >= '\u00f8' && ch <= '\u00ff')
                            || (ch >= '\u0370' && ch <= '\u037d')
                            || (ch >= '\u037f' && ch <= '\u1fff')
                            || (ch >= '\u200c' && ch <= '\u200d')
                            || (ch >= '\u2070' && ch <= '\u218f')
                            || (ch >= '\u2c00' && ch <= '\u2fef')
                            || (ch >= '\u3001' && ch <= '\ud7ff')
                            || (ch >= '\uf900' && ch <= '\ufdcf')
                            || (ch >= '\ufdf0' && ch <= '\ufffd')) {
                        state = 2;
                        // i-- cancels the loop's i++, so this character is read again in state 2
                        // as the first character of the name.
                        i--;
                    } else if (ch == '/') {
                        tagFlags = 2;
                    } else if (ch == '?') {
                        state = 8;
                        declBuffer = new StringBuffer();
                    } else if (ch == '!') {
                        state = 9;
                    } else if (ch == '>') {
                        i--;
                        state = 7;
                    } else if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '=') {
                        // -- одиночная '<' перед пробелом - это текст
                        buffer.append(tagFlags == 2 ? "</" : "<").append(ch);
                        // For example, "a < b" gives the text runs "a " and "< b": the first is
                        // flushed at '<' and the second starts with "< ".
                        tagFlags = 1;
                        state = 0;
                    }
                    break;

                case 2: // -------------------------------------------------------------------------------

                    // Whitespace ends the name and starts attribute scanning; '>' ends it and goes
                    // to state 7 through the re-read.
                    if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
                        state = 3;
                        tagName = buffer.toString();
                        buffer.setLength(0);
                    } else if (ch == '>') { // --------------------
                        state = 7;
                        tagName = buffer.toString();
                        buffer = new StringBuffer(); // ------------
                        i--;

                        // Inside a comment's mtt block, a name ending in "--" comes from "mtt-->":
                        // the dashes are removed, and pendingEnd closes the comment on the next
                        // character.
                        if (inMttBlock && tagName.endsWith("--")) {
                            tagName = tagName.substring(0, tagName.length() - 2);
                            pendingEnd = true;
                        }
                    } else if (ch == '/') { // ---------------------------

                        // true means the '/' was among the last three characters and those were
                        // saved in pendingText, so i += 5 leaves the loop.
                        if (handleSolidus(chars, i)) {
                            i += 5;
                        }

                    } else {
                        // Upper-case characters are lowered by adding 32, so names are compared in
                        // lower case.
                        buffer.append(CharTypes.isUpperCase(ch) ? (char) (ch + 32)
                                : ch);
                    }
                    break;

                case 0:
                    switch (ch) {
                    case '<':
                        state = 1;
                        // temp keeps the trimmed raw text from before the flush, for the 493
                        // element below.
                        temp = GeneralUtils.trimControlChars(buffer
                                .toString());
                        // appendText gets the entity-decoded, untrimmed buffer, and the buffer is
                        // then emptied for the next run.
                        if (buffer.length() > 0) {
                            appendText(MarkupUtils.decodeEntities(buffer.toString()));
                            buffer.setLength(0);
                        }
                        DomNode dd;
                        // When the top of the stack is a 493 element, the same text is also
                        // stored, decoded, as both its note and its tag, even when it is empty.
                        if (stack.size() > 0
                                && (dd = ((DomNode) stack.peek()))
                                        .getTypeCode() == 493) {
                            StoredItem item;
                            (item = (StoredItem) dd).note = MarkupUtils.decodeEntities(temp);
                            item.tag = item.note;
                        }
                        break;
                    default:
                        buffer.append(ch);
                        break;
                    }
                    break;
                case 3:
                    // A name-start character (the same ranges as in state 1) begins an attribute
                    // name and is read again in state 4; any other character apart from '/' and
                    // '>' is skipped.
                    if (CharTypes.isAsciiLetter(ch) || ch == ':' || ch == '_'
                            || (ch >= '\u00c0' && ch <= '\u00d6')
                            || (ch >= '\u00d8' && ch <= '\u00f6')
                            || (ch >= '\u00f8' && ch <= '\u00ff')
                            || (ch >= '\u0370' && ch <= '\u037d')
                            || (ch >= '\u037f' && ch <= '\u1fff')
                            || (ch >= '\u200c' && ch <= '\u200d')
                            || (ch >= '\u2070' && ch <= '\u218f')
                            || (ch >= '\u2c00' && ch <= '\u2fef')
                            || (ch >= '\u3001' && ch <= '\ud7ff')
                            || (ch >= '\uf900' && ch <= '\ufdcf')
                            || (ch >= '\ufdf0' && ch <= '\ufffd')) {
                        state = 4;
                        --i;

                    } else if (ch == '/') {
                        if (handleSolidus(chars, i)) {
                            i += 4;
                        }
                    } else if (ch == '>') {
                        state = 7;
                        --i;
                        // Inside an mtt block, a tag that ends here also closes the comment on the
                        // next character.
                        if (inMttBlock) {
                            pendingEnd = true;
                        }
                    }
                    break;

                case 4:
                    // '=' stores the name with a null value at attrIndex, and the value states
                    // fill that value in.
                    if (ch == '=') {
                        state = 5;
                        attrName = buffer.toString();

                        if (attrName != null && attrName.length() > 0) {
                            attrIndex++;
                            attributes.add(attrName, null);
                        }
                        buffer.setLength(0);
                        attrNameEnded = false;
                    } else if (ch == '>' || ch == '/' || (attrNameEnded && ch != ' '
                            && ch != '\t' && ch != '\r' && ch != '\n')) {
                        // -- атрибут без значения: значением служит его имя
                        attrName = buffer.toString();
                        if (attrName.length() > 0) {
                            attrIndex++;
                            attributes.add(attrName, attrName);
                        }
                        buffer.setLength(0);
                        attrNameEnded = false;
                        state = 3;
                        --i;
                    } else if (ch != ' ' && ch != '\t' && ch != '\r'
                            && ch != '\n') {
                        buffer.append(CharTypes.isUpperCase(ch) ? (char) (ch + 32)
                                : ch);
                    } else if (buffer.length() > 0) {
                        attrNameEnded = true; // -- имя закончено, ждем '='
                    }
                    break;

                case 5:
                    // A quote opens a quoted value only before any unquoted character, so in a=x'y
                    // the quote becomes part of the value.
                    if ((ch == '\'' || ch == '"') && !attrValueStarted) {
                        quoteChar = ch;
                        state = 6;
                    } else if (ch == '>') {
                        state = 7;
                        attrValue = buffer.toString();

                        if (attrValue != null && attrValue.length() > 0) {
                            attributes.setValue(attrIndex, attrValue);
                        } else {
                            // -- атрибут без значения
                            attributes.setValue(attrIndex, "");
                        }

                        buffer.setLength(0);
                        --i;
                        attrValueStarted = false;
                        if (inMttBlock) {
                            pendingEnd = true;
                        }
                    } else if (ch == '/') {
                        // A '/' before any value character is first tested as the end of the tag:
                        // "a=/>" makes the tag self-closing with an empty value, while href=/path
                        // starts the value with '/'.
                        if (!attrValueStarted && handleSolidus(chars, i)) {
                            i += 4;
                        } else if (attrValueStarted || tagFlags != 3) { // -- косая черта внутри значения без кавычек
                            attrValueStarted = true;
                            buffer.append(ch);
                        }
                    } else if (ch != ' ' && ch != '\t' && ch != '\r'
                            && ch != '\n') { // -- не пробел и не таб
                        attrValueStarted = true;
                        buffer.append(ch);
                    } else if (attrValueStarted == true) {
                        state = 3;
                        attrValue = buffer.toString();

                        if (attrValue != null && attrValue.length() > 0) {
                            attributes.setValue(attrIndex, attrValue);
                        } else {
                            // -- атрибут без значения
                            attributes.setValue(attrIndex, "");
                        }

                        buffer.setLength(0);
                        attrValueStarted = false;
                    }

                    break;

                case 6:
                    // A quoted value runs to the matching quote, across whitespace and '>', and is
                    // entity-decoded, which unquoted values are not.
                    if (ch != quoteChar) {
                        buffer.append(ch);
                    } else { // -- кавычка закрыта, меняем состояние
                        state = 3;
                        attrValue = buffer.toString();
                        attrValue = MarkupUtils.decodeEntities(attrValue);

                        if (attrValue != null && attrValue.length() > 0) {
                            attributes.setValue(attrIndex, attrValue);
                        } else {
                            // -- атрибут без значения
                            attributes.setValue(attrIndex, "");
                        }

                        buffer.setLength(0);
                    }
                    break;

                case 8: // декларация
                    declBuffer.append(ch);

                    // Only an encoding="..." found in the lower-cased declaration is used. For
                    // example, <?xml encoding="UTF-8"?> passes "utf-8" to the document.
                    if (ch == '>') {
                        String test = declBuffer.toString().toLowerCase();

                        int xmlEncIndex = test.indexOf("encoding=\"");
                        if (xmlEncIndex > 0) {
                            // Offset 10 is the length of encoding=" including its quote, so the
                            // value starts just after the opening quote.
                            int xmlEnd = test.indexOf('\"', xmlEncIndex + 10);
                            if (xmlEnd > 0) {
                                String enc = test.substring(xmlEncIndex + 10,
                                        xmlEnd);
                                if (enc != null && enc.length() > 0) {
                                    context.setEncoding(enc.trim());
                                }
                            }
                        }

                        state = 0;
                        declBuffer = null;
                    }
                    break;

                case 7:
                    if (tagName != null) { // -- "<>" и "</>" не дают тега
                        handleTag(GeneralUtils
                                .trimControlChars(tagName), attributes,
                                tagFlags);
                    }

                    // A tag read from inside a comment returns to comment state instead of text,
                    // and a pendingEnd set during that tag then closes the comment.
                    if (inMttBlock) {
                        state = 10;
                        i--; // -- символ снова обработает состояние 10
                    } else if (((tagFlags & 1) > 0) && tagName != null && GeneralUtils
                            .equalsIgnoreCaseSafe(
                                    "script", 
                                    GeneralUtils
                                            .trimControlChars(tagName))) {
                        state = 13;
                        new StringBuffer();
                    } else {
                        state = 0;
                    }

                    // Per-tag state is cleared only after handleTag returns, because the attribute
                    // list is passed by reference.
                    tagName = null;
                    tagFlags = 1;
                    attributes.clear();
                    attrIndex = -1;
                    // -- запрошен перезапуск: прерываем текущий проход
                    if (reparse == true) {
                        stack.removeAllElements();
                        parsing = false;
                        reparse = false;
                        return;
                    }
                    break;

                // After "<!", "--" as the first characters starts a comment; any other first
                // character turns everything up to '>' into an ignored declaration such as a
                // doctype.
                case 9:
                    if (ch == '>') {
                        state = 0;
                        commentStart = true;
                        break;
                    } else if (ch == '-' && len > i + 1 && chars[i + 1] == '-'
                            && commentStart) {
                        state = 10;
                        commentPhase = 0;
                        commentStart = true;
                        // Together with the loop's i++, this skips both dashes.
                        i++;
                        break;
                    } else if (ch == '-' && len == i + 1 && commentStart
                            && pendingText.length() == 0) {
                        pendingText.append("-");
                        break;
                    }

                    commentStart = false;
                    break;

                case 10:
                    // This is the '>' of an mtt tag read again after state 7; it ends the comment
                    // and is consumed.
                    if (pendingEnd) {
                        pendingEnd = false;
                        inMttBlock = false;
                        state = 0;
                        break;
                    } else if (ch == '-' && len > i + 2 && chars[i + 1] == '-'
                            && chars[i + 2] == '>') {
                        state = 0;
                        inMttBlock = false;
                        i += 2;
                        break;
                    }

                    // At the first comment position, "/mtt" or "mtt" in any case switches to tag
                    // parsing with inMttBlock set. For "mtt" the 'm' is read again as the start of
                    // the name, while for "/mtt" the '/' is consumed as the closing mark.
                    if (len > i + 3 && ch == '/'
                            && (chars[i + 1] == 'm' || chars[i + 1] == 'M')
                            && (chars[i + 2] == 't' || chars[i + 2] == 'T')
                            && (chars[i + 3] == 't' || chars[i + 3] == 'T')
                            && commentPhase == 0) {
                        state = 2;
                        tagFlags = 2;
                        inMttBlock = true;
                    } else if (len > i + 2
                            && (ch == 'm' || ch == 'M')
                            && (chars[i + 1] == 't' || chars[i + 1] == 'T')
                            && (chars[i + 2] == 't' || chars[i + 2] == 'T')
                            && commentPhase == 0) {
                        state = 2;
                        tagFlags = 1;
                        inMttBlock = true;
                        i--;
                    } else if (len - 1 == i) {
                        switch (ch) {
                        case '-':
                            if (i > 0 && chars[i - 1] == '-') {
                                pendingText.append("--");
                            } else {
                                pendingText.append("-");
                            }
                            break;
                        case '/':
                            if (commentPhase == 1 || commentPhase == 0) {
                                pendingText.append("/");
                                commentPhase = -1;
                            }
                            break;
                        case 't':
                        case 'T':
                            if (i > 0 && (chars[i - 1] == 'm' || chars[i - 1]
                                    == 'M')
                                    && (commentPhase == 1 || commentPhase == 0)) {
                                pendingText.append("mt");
                                commentPhase = -1;
                            }
                            break;
                        case 'm':
                        case 'M':
                            if (commentPhase == 1 || commentPhase == 0) {
                                pendingText.append("m");
                                commentPhase = -1;
                            }
                            break;
                        default:
                            break;
                        }

                        if (pendingText.length() > 0) {
                            // i is the last index here, so i += 2 leaves the loop.
                            i += 2;
                            break;
                        }
                    }

                    // Counts the characters read inside the comment, which keeps the mtt checks to
                    // its start.
                    commentPhase++;
                    break;

                case 13:
                    // Quotes switch string mode on and off so that "</" inside a script string
                    // does not end the script, and a quote after a backslash does not close the
                    // string.
                    if (!inScriptString) {
                        if (ch == '"' || ch == '\'') {
                            inScriptString = true;
                            scriptQuote = ch;
                        } else if (lastScriptChar == '<' && ch == '/') {
                            state = 1;
                            i--;
                            lastScriptChar = ' ';
                            break;
                        }
                    } else if (inScriptString && lastScriptChar != '\\'
                            && ch == scriptQuote) {
                        inScriptString = false;
                    }

                    // Whitespace does not update lastScriptChar, so "< /" also ends the script.
                    if (!(ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r')) {
                        lastScriptChar = ch;
                    }
                    break;
                }

                i++;
            }

            return;
        } catch (Exception ee) { // -- при ошибке разбора сбрасываем стек
            stack.removeAllElements();
            // The stack is already empty, so the only effect is marking the head loaded, which
            // needs an attached context.
            closeCurrent();
        } finally { // -- проход завершен
            parsing = false;
            reparse = false;
        }
    }

    /**
     * Выводит историю посещений ссылками в текущий документ.
     */

    protected final void showHistory(AttrList attrList) {
        // Adds one link element per bookshelf entry, newest first, and uses entry element 1 as the
        // link's URL and element 0 as its label text, followed by a -67 node. Compact mode shows
        // only the three newest entries plus a link to more.
        Vector tempHash;
        int fin;
        String[] hist;
        if ((fin = (tempHash = BrowserController.getNavigator()
                .getBookshelf()).size()) == 0) {
            // With an empty bookshelf only this text run is added and nothing is pushed.
            appendText("Нет истории");
            return;
        }

        boolean compact = false;

        // -- определяем, включен ли компактный режим
        if (attrList != null) {
            try {
                /*
                 * -- эвристика: значение последнего атрибута тега равно 3
                 * и записей в истории больше трех
                 */
                if (Integer.parseInt(attrList.getValue(attrList.count - 1)) == 3
                        && fin > 3) {
                    compact = true;
                }
            } catch (Exception ex) {
                compact = false;
            }
        }

        int len = fin - 1;
       
        // In compact mode the loop stops when i reaches len - 3. For example, 5 entries (len 4)
        // show indexes 4, 3 and 2.
        for (int i = len; i >= 0 && (compact == false || i != len - 3); i--) {
          
            hist = (String[]) tempHash.elementAt(i);
            TextElement te;
            (te = new TextElement()).focusable = true;
            // Numbers entries from 1 at the newest: i == len gives 1 and i == len - 1 gives 2.
            te.flags2 = (len - i + 1); // -- для упрощения разборки события
            te.setTypeCode((short) -246);
            te.text = hist[1].toCharArray();

            // Only the first link is appended to current. Later ones go to current.parent, and by
            // then current is the previous link, because appendText set current to the pushed
            // link.
            if (i == len) {
                if (current != null) {
                    current.appendChild(te);
                }
            } else {
                if (current.parent != null) {
                    current.parent.appendChild(te);
                }
            }
            stack.push(te); // -- ссылка остается в стеке до вывода текста
            // Entries are labelled "1. title" style only when not compact and when there are more
            // than three entries.
            if (compact == false && tempHash.size() > 3) {
                appendText(new StringBuffer().append(te.flags2).append(". ")
                        .append(hist[0]).toString());
            } else {
                appendText(hist[0]);
            }

            DomNode dn;
            (dn = new DomNode())
                    .setTypeCode((short) -67);

            if (current.parent != null) {
                current.parent.appendChild(dn);
            }
            // Both the link and the -67 node stay pushed, so the stack grows by two per entry and
            // nothing is popped here.
            stack.push(dn);
        }

        // The extra link has a fixed relative URL and is attached to current.parent, like the
        // later history links.
        if (compact) {
            TextElement temp;
            (temp = new TextElement()).focusable = true;
            temp.setTypeCode((short) -246);
            temp.text = "n?action=more".toCharArray();

            if (current.parent != null) {
                current.parent.appendChild(temp);
            }
            stack.push(temp);
            appendText("Еще история ");
            DomNode dn;
            (dn = new DomNode())
                    .setTypeCode((short) -67);

            if (current.parent != null) {
                current.parent.appendChild(dn);
            }
            stack.push(dn);
        }
    }

    /**
     * append action tags to current dom
     */
    protected final void sendAction(AttrList alist) {
        // Builds a 1001 node with nine byte-encoded attribute slots, fills in defaults, overrides
        // them from the tag's attributes matched by case-insensitive name, then links the node
        // into the tree and passes it to the push manager.
        DomNode dn = new DomNode((short) 1001, 9);
        
        ViewController wc = ((ScreenController) BrowserController
                .getNavigator().tabs.getSelectedItem()).pageView;
        
        // Slot 7 defaults to "1"; a global value other than 1 replaces it with the URL of the
        // selected tab's page view.
        String sh = Integer.toString(1);
        String title = "";
        if (wc != null) {
            title = wc.getLabel();
        }
        dn.attributes[0] = GeneralUtils.intToBytes(0); // -- appid
        dn.attributes[1] = GeneralUtils.intToBytes(0); // -- tick
        dn.attributes[2] = GeneralUtils.stringToBytes(""); // -- action
        dn.attributes[3] = GeneralUtils.shortToBytes((short) 0); // -- global
        dn.attributes[4] = GeneralUtils.intToBytes(0); // -- auth
        dn.attributes[5] = GeneralUtils.stringToBytes(""); // -- feature
        dn.attributes[6] = GeneralUtils.stringToBytes(""); // -- target

        if (alist != null) {
            int len;
            // appid, tick, global and auth are parsed as numbers, so a non-numeric value throws a
            // NumberFormatException out of this method.
            for (int i = 0, counter = len = alist.count; i < counter; i++) {
                if (alist.getName(i).equalsIgnoreCase("appid")) {
                    dn.attributes[0] = GeneralUtils
                            .intToBytes(Integer.parseInt(alist.getValue(i)));
                } else if (alist.getName(i).equalsIgnoreCase("tick")) {
                    dn.attributes[1] = GeneralUtils
                            .intToBytes(Integer.parseInt(alist.getValue(i)));
                } else if (alist.getName(i).equalsIgnoreCase("action")) {
                    dn.attributes[2] = GeneralUtils.stringToBytes(alist
                            .getValue(i));
                } else if (alist.getName(i).equalsIgnoreCase("global")) {
                    dn.attributes[3] = GeneralUtils
                            .shortToBytes(Short.parseShort(alist.getValue(i)));
                    if (Short.parseShort(alist.getValue(i)) != 1) {
                        if (wc != null) {
                            sh = wc.getUrl();
                        }
                    }
                } else if (alist.getName(i).equalsIgnoreCase("auth")) {
                    dn.attributes[4] = GeneralUtils
                            .intToBytes(Integer.parseInt(alist.getValue(i)));
                } else if (alist.getName(i).equalsIgnoreCase("feature")) {
                    dn.attributes[5] = GeneralUtils.stringToBytes(alist
                            .getValue(i));
                } else if (alist.getName(i).equalsIgnoreCase("target")) {
                    dn.attributes[6] = GeneralUtils.stringToBytes(alist
                            .getValue(i));
                }
            }
        }

        // Slot 8 is left unset only when the page view returns a null label; with no page view it
        // holds an empty string.
        if (title != null) {
            dn.attributes[8] = GeneralUtils.stringToBytes(title); // -- title
        }

        dn.attributes[7] = GeneralUtils.stringToBytes(sh); // -- url

        if (current.parent != null) {
            current.parent.appendChild(dn); // -- добавляем к родителю текущей ноды
        }
        stack.push(dn);
        // The push manager receives the node only after it has been linked into the tree and
        // pushed.
        PushManager.getInstance().handleRequest(dn);
    }
}
