package unnamed;

import java.util.Vector;

/**
 * Represents a CSS parsing engine.
 * Parses CSS syntax into StyleSheet and KeyValue objects.
 * Handles selectors, rules, and style application.
 */
public final class CssParser
{
    /**
     * Sheet built by the most recent parse call; a new one replaces it at the start of each call.
     */
    StyleSheet stylesheet = null;
    Document context = null;

    /**
     * Creates a new CssParser with document context.
     * @param noteDoc The Document context to apply styles to
     */
    public CssParser(Document noteDoc)
    {
        this.context = noteDoc;
    }

    /**
     * Parses CSS content and applies styles.
     * @param content CSS content as character array
     * @param origin Style origin
     */
    public final void parse(char[] content, byte origin)
    {
        // returnState remembers which state to resume after a comment; depth counts open braces
        // while an at-rule is skipped.
        int state = 0;
        int returnState = 0;
        int depth = 0;
        KeyValue rule = null;
        KeyValueList block = null;
        StringBuffer buffer = new StringBuffer();
        Vector selectors = new Vector();
        this.stylesheet = new StyleSheet();
        this.stylesheet.origin = origin;
        GeneralUtils.now();

        // Any exception thrown in the loop ends parsing early but is swallowed, so rules already
        // added still reach the document below.
        try {
            int len = content.length;
            for (int i = 0; i < len; i++) {
                switch (state) {
                case 0:
                    if ('@' == content[i]) {
                        state = 2;
                    } else if (i + 1 < len && '/' == content[i] && '*' == content[i + 1]) {
                        returnState = state;
                        state = 1;
                        i++;
                    } else {
                        char c = content[i];
                        boolean isSelectorChar = CharTypes.isAlphanumeric(c)
                            || '.' == c || '#' == c || '*' == c || '_' == c || ':' == c;
                        if (isSelectorChar) {
                            state = 3;
                            selectors.removeAllElements();
                            // Steps back one character so that the first selector character is
                            // read again in state 3 and lands in the buffer.
                            i--;
                        }
                    }
                    break;
                case 1:
                    // Inside a comment: on "*/" go back to the state before it
                    if (i + 1 < len && '*' == content[i] && '/' == content[i + 1]) {
                        state = returnState;
                        returnState = 1;
                        i++;
                    }
                    break;
                // Skips an at-rule: it ends at a ';' outside braces, as in an @import line, or
                // when the brace count returns to zero, so "@media x { a{b:c} }" counts 1, 2, 1, 0
                // and resumes at state 0 after the last brace.
                case 2:
                    if (i + 1 < len && '/' == content[i] && '*' == content[i + 1]) {
                        returnState = state;
                        state = 1;
                        i++;
                    } else if ('{' == content[i]) {
                        depth++;
                    } else if ('}' == content[i]) {
                        if (--depth <= 0) {
                            depth = 0;
                            state = 0;
                        }
                    } else if (';' == content[i] && depth == 0) {
                        state = 0;
                    }
                    break;
                case 3:
                    {
                        char c;
                        switch (c = content[i]) {
                        // The text since the last comma is trimmed, so "h1 , h2 {" yields
                        // selectors "h1" and "h2"; spaces inside a selector such as "div p" stay.
                        case '{':
                            {
                                String s = buffer.toString().trim();
                                buffer.setLength(0);
                                selectors.addElement(s);
                                state = 4;
                                break;
                            }
                        case ',':
                            {
                                String s = buffer.toString().trim();
                                buffer.setLength(0);
                                selectors.addElement(s);
                                break;
                            }

                        case '\t':
                        case '\n':
                        case '\r':
                        case ' ':
                            {
                                buffer.append(c);
                                break;
                            }
                        case '.':
                            {
                                buffer.append(c);
                                break;
                            }
                        case '#':
                            {
                                buffer.append(c);
                                break;
                            }
                        // A '/' that does not open a comment is dropped from the selector.
                        case '/':
                            if (i + 1 < len && '*' == content[i + 1]) {
                                returnState = state;
                                state = 1;
                                i++;
                            }
                            break;
                        default:
                            {
                                buffer.append(c);
                                break;
                            }
                        }
                        break;
                    }
                case 4:
                    {
                        char c;
                        switch (c = content[i]) {
                        // A closing brace also finishes a declaration with no trailing semicolon.
                        // A block with no named declaration leaves block null, and
                        // styleCheckInsert then returns true, so the selectors are added with a
                        // null block.
                        case '}':
                            {
                                if (rule != null) {
                                    rule.value = buffer.toString().trim();
                                    if (block == null) {
                                        block = new KeyValueList();
                                    }

                                    if (rule.name != null) {
                                        block.addEntry(rule);
                                    }

                                    rule = null;
                                }
                                if (selectors.size() > 0) {
                                    if (this.styleCheckInsert(selectors, block)) {
                                        this.stylesheet.addRule(selectors, block);
                                    }
                                }
                                selectors.removeAllElements();
                                block = null;
                                buffer.setLength(0);
                                state = 0;
                                break;
                            }
                        case ':':
                            {
                                // Only the first colon splits name from value; later ones stay in
                                // the value, so "background:url(a:b)" gives the name "background"
                                // and the value "url(a:b)". A colon before any other text of the
                                // declaration is dropped.
                                if (rule != null && rule.name == null) {
                                    rule.name = buffer.toString().trim();
                                    buffer.setLength(0);
                                } else if (rule != null) {
                                    buffer.append(c);
                                }
                                break;
                            }
                        case ';':
                            {
                                // Trims and stores the value; a declaration that never had a
                                // colon, such as "foo;", has a null name and is discarded. For
                                // "color: red;" the name is "color" and the value "red".
                                if (rule != null) {
                                    rule.value = buffer.toString().trim();
                                    if (block == null) {
                                        block = new KeyValueList();
                                    }
                                    if (rule.name != null) {
                                        block.addEntry(rule);
                                    }
                                    rule = null;
                                }
                                buffer.setLength(0);
                                break;
                            }
                        case '\t':
                        case '\n':
                        case '\r':
                        case ' ':
                            {
                                buffer.append(c);
                                break;
                            }
                        case '/':
                            if (i + 1 < len && '*' == content[i + 1]) {
                                returnState = state;
                                state = 1;
                                i++;
                            } else {
                                buffer.append(c);
                            }
                            break;
                        default:
                            // The first character that is not whitespace or one of the handled
                            // marks starts a new declaration; whitespace before it goes into the
                            // buffer but is trimmed away later.
                            if (rule == null) {
                                rule = new KeyValue(null, null, 0);
                            }
                            buffer.append(c);
                            break;
                        }
                        break;
                    }
                default:
                    break;
                }
            }
        } catch (Exception e) {
        }
        // Origin 0 replaces the document's main sheet, origin 1 becomes or is appended to its
        // imported sheet, and any other origin leaves the document unchanged.
        if (this.stylesheet != null && this.context != null) {
            Document note = this.context;
            StyleSheet sheet = this.stylesheet;
            if (note != null && sheet != null) {
                switch (sheet.origin) {
                case 0:
                    note.mainSheet = sheet;
                    break;
                case 1:
                    if (note.importedSheet == null) {
                        note.importedSheet = sheet;
                    } else {
                        note.importedSheet.appendSheet(sheet);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Applies link pseudo-class selectors to the document; returns whether the rule
     * still has to be added to the style sheet.
     */
    private final boolean styleCheckInsert(Vector selectors, KeyValueList block)
    {
        // Only the first selector of the group is checked, and only when a block exists. A
        // selector with a ':' after its first character keeps the whole rule out of the sheet;
        // only "a:link" and "a:visited" have an effect, setting the page's link and visited
        // colours from the block's color value, so a rule such as "a:hover" is simply dropped.
        // With no block or no selectors the method returns true.
        if (selectors != null && block != null && selectors.size() > 0) {
            String selector = (String)selectors.elementAt(0);
            boolean isSpecial = selector.indexOf(':') > 0;
            if (isSpecial) {
                String value;
                if (selector.equalsIgnoreCase("a:link")) {
                    value = block.getValue("color");
                    if (value != null && value.length() > 0) {
                        this.context.pageInfo.linkColor = ComputedStyle.parseColor(value);
                    }
                } else if (selector.equalsIgnoreCase("a:visited")) {
                    value = block.getValue("color");
                    if (value != null && value.length() > 0) {
                        this.context.pageInfo.visitedColor = ComputedStyle.parseColor(value);
                    }
                }
                return false;
            }
            return true;
        }
        return true;
    }

    // Setter for context
    public final void setContext(Document context)
    {
        this.stylesheet = null;
        this.context = context;
    }

}
