/*
 * Builds and holds the resolved style of one rendered element: text color, font attributes,
 * background, line height, padding, border and a floating flag. applyProperty parses one
 * property/value pair, and each attribute keeps a priority so that a later value replaces an
 * earlier one only if its priority is higher. The constructor that takes a KeyValueList and
 * applyRule both feed entries into applyProperty, and merge lets a parent style fill in attributes
 * with the same priority rule. readFrom and writeTo store the style in one fixed binary layout,
 * and computeHeight turns the stored line-height text into a pixel height for a given Font.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class ComputedStyle {
    /**
     * Shared object reused by getInstanceFor; every caller gets the same instance, so a later call
     * changes the font size that earlier callers see.
     */
    private static ComputedStyle cachedInstance = null;
    /**
     * Lazily built shared default returned by getInstance; any change a caller makes to it is seen
     * by all later callers.
     */
    private static ComputedStyle defaultInstance = null;
    public Border border;
    public ItemInfo background;
    /**
     * Priority of the value in color; applyProperty and merge replace color only with a strictly
     * higher priority, and 0 means no rule has set it.
     */
    public short colorPriority;
    /**
     * Packed 0xRRGGBB value; -1 is the starting value and is also what parseColor returns for text
     * it cannot read.
     */
    public int color;
    public FontSpec style;
    /**
     * Starts at 0 and is only ever set to 1, by property code 522 with value code 254.
     */
    public byte floating;
    /**
     * Output of computeHeight; it is neither serialized nor compared in isSameAs.
     */
    public int height;
    /**
     * Raw line-height text kept unparsed until computeHeight reads it through parseLength.
     */
    private String lineHeight;
    /**
     * Padding in four slots plus its own priority in flags; stays null until a property whose name
     * contains "padding" is applied.
     */
    public Rect padding;

    /**
     * Starts with no color (-1, priority 0), an empty FontSpec and no background, so any priority
     * above 0 can set these attributes.
     */
    public ComputedStyle() {
        this.floating = 0;
        this.style = new FontSpec();
        this.color = -1;
        this.colorPriority = 0;
        this.background = null;
    }

    /**
     * Builds the default once with a fresh background and fontSize 8 and fontStyle 0
     * (Font.SIZE_SMALL, Font.STYLE_PLAIN), then returns that same object on every call.
     */
    public static ComputedStyle getInstance() {
        if (defaultInstance == null) {
            ComputedStyle.defaultInstance = new ComputedStyle();
            ComputedStyle.defaultInstance.background = new ItemInfo();
            ComputedStyle.defaultInstance.style.fontSize = 8;
            ComputedStyle.defaultInstance.style.fontStyle = 0;
        }
        return ComputedStyle.defaultInstance;
    }

    /**
     * Returns the shared cached style, created on first use with a reset background and plain font
     * style, after overwriting its font size with sizeMode.
     */
    public static ComputedStyle getInstanceFor(final int sizeMode) {
        if (cachedInstance == null) {
            (ComputedStyle.cachedInstance = new ComputedStyle()).background = new ItemInfo();
            ComputedStyle.cachedInstance.background.reset();
            ComputedStyle.cachedInstance.style.fontStyle = 0;
        }
        // Done on every call, not only the first, so a reference returned earlier now has the new
        // size as well.
        ComputedStyle.cachedInstance.style.fontSize = sizeMode;
        return ComputedStyle.cachedInstance;
    }

    /**
     * Pulls attributes from computedStyle into this one; background, padding, border and floating
     * are left untouched. Color and underline are copied whole when the source priority is higher,
     * so merging a child into a parent that reaches priority 5 from a source at 3 changes nothing.
     */
    public final void merge(final ComputedStyle computedStyle) {
        if (this.colorPriority < computedStyle.colorPriority) {
            this.color = computedStyle.color;
            this.colorPriority = computedStyle.colorPriority;
        }
        // each font attribute is taken over only when the other side set it with a higher priority
        final FontSpec target = this.style;
        final FontSpec source = computedStyle.style;
        if (target.italicPriority < source.italicPriority) {
            // The italic and bold bits are only ever added here: a higher-priority source without
            // the bit raises the priority but does not clear a bit the target already has.
            if ((source.fontStyle & 2) != 0) {
                target.fontStyle |= 2;
            }
            target.italicPriority = source.italicPriority;
        }
        if (target.boldPriority < source.boldPriority) {
            if ((source.fontStyle & 1) != 0) {
                target.fontStyle |= 1;
            }
            target.boldPriority = source.boldPriority;
        }
        if (target.boolPriority < source.boolPriority) {
            target.underline = source.underline;
            target.boolPriority = source.boolPriority;
        }
        if (target.sizePriority < source.sizePriority) {
            target.fontSize = source.fontSize;
            target.sizePriority = source.sizePriority;
        }
        // Line height has no priority; the first non-null value found wins and later merges cannot
        // replace it.
        if (this.lineHeight == null && computedStyle.lineHeight != null) {
            this.lineHeight = computedStyle.lineHeight;
        }
    }

    /**
     * Applies each entry in list order at the fixed priority 10000. Most checks in applyProperty
     * need a strictly higher priority, so for color, font and background the first entry for a
     * property wins; padding and border use >= and line height has no check, so there the last
     * entry wins.
     */
    public ComputedStyle(final KeyValueList keyValueList, final short flags) {
        this.floating = 0;
        this.style = new FontSpec();
        this.color = -1;
        this.colorPriority = 0;
        this.background = null;
        for (int list = 0, size = keyValueList.entries.size(); list < size; ++list) {
            final KeyValue rule = keyValueList.entryAt(list);
            this.applyProperty(rule.name, rule.value, (short)10000);
        }
    }

    /**
     * Matches the property by its TypeNames code, and for font properties the value as well, then
     * stores the result only if priority beats the stored priority for that attribute. After the
     * switch the padding and border checks run on the raw property name for every call, so names
     * that match no case still reach them.
     */
    public final void applyProperty(final String property, final String value, final short priority) {
        // property and keyword names are matched by their TypeNames codes
        propertySwitch:
        switch (TypeNames.codeOf(property.toLowerCase())) {
            // Bit 1 of fontStyle equals Font.STYLE_BOLD; two value codes set it, two others clear
            // it, and both paths then record the priority.
            case 76:
                if (priority > this.style.boldPriority) {
                    switch (TypeNames.codeOf(value.toLowerCase())) {
                        case 154:
                        case 171:
                            this.style.fontStyle |= 1;
                            break;
                        case 426:
                        case 452:
                            if ((this.style.fontStyle & 1) != 0) {
                                this.style.fontStyle = this.style.fontStyle & ~1;
                            }
                            break;
                        default:
                            // The labeled break leaves only the outer switch, so an unknown value
                            // records no priority but the padding and border checks below still
                            // run.
                            break propertySwitch;
                    }
                    this.style.boldPriority = priority;
                }
                break;
            // The sizes 0, 8 and 16 equal the lcdui constants Font.SIZE_MEDIUM, SIZE_SMALL and
            // SIZE_LARGE; keyword codes either set one size directly or step from the current one.
            case 84:
                if (priority > this.style.sizePriority) {
                    switch (TypeNames.codeOf(value.toLowerCase())) {
                        case 46:
                            this.style.fontSize = 0;
                            this.style.sizePriority = priority;
                            break;
                        // Steps one size down: medium becomes small and large becomes medium,
                        // while a size already small is left as it is and no priority is recorded.
                        case 147:
                            switch (this.style.fontSize) {
                                case 0:
                                    this.style.fontSize = 8;
                                    this.style.sizePriority = priority;
                                    break;
                                case 16:
                                    this.style.fontSize = 0;
                                    this.style.sizePriority = priority;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 175:
                        case 322:
                        case 323:
                            this.style.fontSize = 16;
                            this.style.sizePriority = priority;
                            break;
                        // Steps one size up: medium becomes large and small becomes medium; a size
                        // already large is left as it is.
                        case 186:
                            switch (this.style.fontSize) {
                                case 0:
                                    this.style.fontSize = 16;
                                    this.style.sizePriority = priority;
                                    break;
                                case 8:
                                    this.style.fontSize = 0;
                                    this.style.sizePriority = priority;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 220:
                        case 488:
                        case 557:
                            this.style.fontSize = 8;
                            this.style.sizePriority = priority;
                            break;
                        default:
                            break;
                    }
                    // A pixel value is sorted into three bands: up to CharMetrics.defaultCharWidth
                    // gives small, up to CharMetrics.wideCharWidth gives medium, and anything
                    // larger gives large.
                    if (value.endsWith("px")) {
                        // If the number before "px" does not parse, parseLength gives 0 here,
                        // which is then compared with the band limits like any other value.
                        final int n3 = parseLength(value)[1];
                        if (n3 <= CharMetrics.defaultCharWidth) {
                            this.style.fontSize = 8;
                            this.style.sizePriority = priority;
                            break;
                        }
                        if (n3 > CharMetrics.defaultCharWidth && n3 <= CharMetrics.wideCharWidth) {
                            this.style.fontSize = 0;
                            this.style.sizePriority = priority;
                            break;
                        }
                        this.style.fontSize = 16;
                        this.style.sizePriority = priority;
                    }
                }
                break;
            case 85:
                // Bit 2 of fontStyle equals Font.STYLE_ITALIC; one value code clears it, two set
                // it, and unknown values record no priority.
                if (priority > this.style.italicPriority) {
                    switch (TypeNames.codeOf(value.toLowerCase())) {
                        case 426:
                            if ((this.style.fontStyle & 2) != 0) {
                                this.style.fontStyle = this.style.fontStyle & ~2;
                            }
                            break;
                        case 442:
                        case 646:
                            this.style.fontStyle |= 2;
                            break;
                        default:
                            break propertySwitch;
                    }
                    this.style.italicPriority = priority;
                }
                break;
            // Handles a background given as several space-separated tokens, each read on its own;
            // the ItemInfo is created here even when the priority check below then fails.
            case 120:
                if (this.background == null) {
                    this.background = new ItemInfo();
                }
                // Only a token that parses as a color raises background.status, so a value with
                // only a url or keywords can be applied again at the same priority.
                if (priority > this.background.status) {
                    final String[] splitOnWhitespace = GeneralUtils.splitOnWhitespace(value);
                    for (int i = 0; i < splitOnWhitespace.length; ++i) {
                        // Tokens are matched as written, without lowercasing, unlike the property
                        // and most other values.
                        switch (TypeNames.codeOf(splitOnWhitespace[i])) {
                            case 51:
                            case 146:
                            case 398:
                            case 510:
                            case 549:
                                // The first token from this group sets stateA, the second sets
                                // stateB, and any further ones change nothing once both are
                                // filled.
                                if (this.background.stateA == ItemInfo.STATE_NONE) {
                                    this.background.stateA = ItemInfo.STATE_1;
                                    break;
                                }
                                if (this.background.stateB == ItemInfo.STATE_NONE) {
                                    this.background.stateB = ItemInfo.STATE_2;
                                }
                                break;
                            case 254:
                                this.background.label = null;
                                break;
                            case 264:
                                this.background.type = ItemInfo.TYPE_2;
                                break;
                            case 331:
                            case 420:
                                break;
                            case 336:
                                this.background.type = ItemInfo.TYPE_1;
                                break;
                            case 523:
                                this.background.type = ItemInfo.TYPE_4;
                                break;
                            case 693:
                                this.background.type = ItemInfo.TYPE_3;
                                break;
                            default:
                                // The label is the text between the first '(' and the first ')',
                                // e.g. "url(img/a.png)" gives "img/a.png"; without a ')' the label
                                // is not changed.
                                if (splitOnWhitespace[i].toLowerCase().startsWith("url(")) {
                                    final int index = splitOnWhitespace[i].indexOf(40);
                                    final int index2 = splitOnWhitespace[i].indexOf(41);
                                    if (index > 0 && index2 > 0) {
                                        this.background.label = splitOnWhitespace[i].substring(index + 1, index2);
                                    }
                                    break;
                                }
                                // Any other token is tried as a color, e.g. "#fff" sets code
                                // 16777215 and status to priority; a token that is not a color is
                                // skipped.
                                final int parseColor = parseColor(splitOnWhitespace[i]);
                                if (parseColor == -1) {
                                    break;
                                }
                                this.background.code = parseColor;
                                this.background.status = priority;
                                break;
                        }
                    }
                }
                break;
            case 136:
                // Stored with no priority check, so every call replaces the previous line height.
                this.lineHeight = value;
                break;
            // Unlike the shorthand above, the result of parseColor is stored even when it is -1,
            // and status still takes the priority.
            case 141:
                if (this.background == null) {
                    this.background = new ItemInfo();
                }
                if (priority > this.background.status) {
                    this.background.code = parseColor(value);
                    this.background.status = priority;
                }
                break;
            case 335:
                // An unparseable value sets color to -1 and still raises colorPriority, which then
                // blocks lower-priority colors.
                if (priority > this.colorPriority) {
                    this.color = parseColor(value);
                    this.colorPriority = priority;
                }
                break;
            case 495:
                // The value code is looked up without lowercasing; only codes 254 and 399 change
                // underline and record the priority.
                if (priority > this.style.boolPriority) {
                    switch (TypeNames.codeOf(value)) {
                        case 254:
                            this.style.underline = false;
                            this.style.boolPriority = priority;
                            break;
                        case 399:
                            this.style.underline = true;
                            this.style.boolPriority = priority;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 522:
                // Only value code 254 sets floating; nothing in this method sets it back to 0.
                switch (TypeNames.codeOf(value.toLowerCase())) {
                    case 254:
                        this.floating = 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Matched with case-sensitive indexOf on the property as passed in; padding and border use
        // >=, so a later value at equal priority replaces an earlier one, unlike the other
        // attributes.
        if (property.indexOf("padding") != -1) {
            if (this.padding == null) {
                this.padding = new Rect();
            }
            if (priority >= this.padding.flags) {
                this.padding.flags = priority;
                final Rect rect = this.padding;
                String paddingValue = value;
                if (property.equalsIgnoreCase("padding")) {
                    // The value is rewritten by replaceFrom before splitting, and the rewritten
                    // text is also what the per-side branches below receive.
                    paddingValue = GeneralUtils.replaceFrom(paddingValue, 0, "px", "px ");
                    final String[] parts = GeneralUtils.splitOnWhitespace(paddingValue);
                    final int count = parts.length;
                    // Each row holds the [kind, number] pair from parseLength, with kind 2 meaning
                    // pixels.
                    final int[][] lengths = new int[count][2];
                    for (int i = 0; i < count; i++) {
                        lengths[i] = parseLength(parts[i]);
                        // only non-negative pixel values are accepted
                        if (lengths[i][0] != 2 || lengths[i][1] < 0) {
                            lengths[i][1] = 0;
                        }
                    }
                    // One value fills all four slots, two alternate as a,b,a,b, three give a,b,c,b
                    // and four map in order, e.g. "4px 8px" gives 4,8,4,8. With more than four
                    // parts no slot changes, though flags has already taken the priority.
                    switch (parts.length) {
                        case 1:
                            rect.setBounds(lengths[0][1], lengths[0][1], lengths[0][1], lengths[0][1]);
                            break;
                        case 2:
                            rect.setBounds(lengths[0][1], lengths[1][1], lengths[0][1], lengths[1][1]);
                            break;
                        case 3:
                            rect.setBounds(lengths[0][1], lengths[1][1], lengths[2][1], lengths[1][1]);
                            break;
                        case 4:
                            rect.setBounds(lengths[0][1], lengths[1][1], lengths[2][1], lengths[3][1]);
                            break;
                        default:
                            break;
                    }
                }
                // Each side name writes one slot through setComponent, using indexes 0 to 3 for
                // top, right, bottom and left.
                if (property.indexOf("padding-top") != -1) {
                    rect.setComponent(0, paddingValue);
                }
                if (property.indexOf("padding-right") != -1) {
                    rect.setComponent(1, paddingValue);
                }
                if (property.indexOf("padding-bottom") != -1) {
                    rect.setComponent(2, paddingValue);
                }
                if (property.indexOf("padding-left") != -1) {
                    rect.setComponent(3, paddingValue);
                }
                // paddings above 50 are discarded
                if (rect.x > 50) {
                    rect.x = 0;
                }
                if (rect.y > 50) {
                    rect.y = 0;
                }
                if (rect.width > 50) {
                    rect.width = 0;
                }
                if (rect.height > 50) {
                    rect.height = 0;
                }
            }
        }
        // Like padding, the border is created on the first name containing "border", and its
        // priority is recorded before the value is handed on.
        if (property.indexOf("border") != -1) {
            if (this.border == null) {
                this.border = new Border();
            }
            if (priority >= this.border.priority) {
                this.border.priority = priority;
                if (property == null || value == null) {
                    return;
                }
                // Side and kind come from substrings of the name, with a later check overriding an
                // earlier match: "border-top-color" gives side 0 and kind 2, while plain "border"
                // leaves both at -1.
                int side = -1;
                int kind = -1;
                if (property.indexOf("top") != -1) {
                    side = 0;
                }
                if (property.indexOf("right") != -1) {
                    side = 1;
                }
                if (property.indexOf("bottom") != -1) {
                    side = 2;
                }
                if (property.indexOf("left") != -1) {
                    side = 3;
                }
                if (property.indexOf("width") != -1) {
                    kind = 0;
                }
                if (property.indexOf("style") != -1) {
                    kind = 1;
                }
                if (property.indexOf("color") != -1) {
                    kind = 2;
                }
                this.border.setProperty(side, kind, value);
            }
        }
    }

    /**
     * Returns a packed 0xRRGGBB int, or -1 for null, empty or unreadable text. It accepts
     * "#rrggbb", "#rgb", "rgb(...)" and names known to TypeNames.
     */
    public static int parseColor(final String s) {
        if (s != null && !s.equals("")) {
            if (s.charAt(0) == '#') {
                switch (s.length()) {
                    case 7:
                        try {
                            // Six hex digits are parsed directly, e.g. "#ff0000" gives 16711680.
                            return Integer.parseInt(s.substring(1, s.length()), 16);
                        }
                        catch (Exception ex2) {
                            return -1;
                        }
                    case 4:
                        // Each of the three digits is doubled before parsing, e.g. "#f80" becomes
                        // "ff8800", which gives 16746496.
                        final StringBuffer sb = new StringBuffer(8);
                        sb.append(s.charAt(1));
                        sb.append(s.charAt(1));
                        sb.append(s.charAt(2));
                        sb.append(s.charAt(2));
                        sb.append(s.charAt(3));
                        sb.append(s.charAt(3));
                        try {
                            return Integer.parseInt(sb.toString(), 16);
                        }
                        catch (Exception ex3) {
                            return -1;
                        }
                }
            }
            else {
                // The arguments are collected one by one, and only the first three are kept.
                if (s.startsWith("rgb(")) {
                    final String[] array = { null, null, null };
                    int n = 0;
                    final StringBuffer sb2 = new StringBuffer();
                    // Text after "rgb(" is cut at each ',' or ')', with whitespace kept in each
                    // piece, so each piece must be a plain integer that Integer.parseInt accepts.
                    for (int i = 4; i < s.length(); ++i) {
                        if (',' != s.charAt(i) && ')' != s.charAt(i)) {
                            sb2.append(s.charAt(i));
                        }
                        else {
                            if (n < 3) {
                                array[n++] = sb2.toString();
                            }
                            sb2.setLength(0);
                        }
                    }
                    int n2;
                    int n3;
                    int n4;
                    try {
                        // If any of the three ends with '%', each one has its last character
                        // removed and is scaled by 255/100, e.g. "rgb(100%,50%,0%)" gives
                        // 255,127,0. With fewer than three pieces a null entry throws here, and
                        // the catch returns -1.
                        if ('%' == array[0].charAt(array[0].length() - 1) || '%' == array[1].charAt(array[1].length() - 1) || '%' == array[2].charAt(array[2].length() - 1)) {
                            n2 = Integer.parseInt(array[0].substring(0, array[0].length() - 1), 10) * 255 / 100;
                            n3 = Integer.parseInt(array[1].substring(0, array[1].length() - 1), 10) * 255 / 100;
                            n4 = Integer.parseInt(array[2].substring(0, array[2].length() - 1), 10) * 255 / 100;
                        }
                        else {
                            n2 = Integer.parseInt(array[0], 10);
                            n3 = Integer.parseInt(array[1], 10);
                            n4 = Integer.parseInt(array[2], 10);
                        }
                    }
                    catch (Exception ex4) {
                        return -1;
                    }
                    // Red goes to bits 16-23, green to 8-15 and blue to 0-7, e.g. 255,127,0 gives
                    // 16744192.
                    return (n2 << 16) | (n3 << 8) | n4;
                }
                // named colors, looked up by their TypeNames code
                switch (TypeNames.codeOf(s.toLowerCase())) {
                    case -2142812598:
                        return 1644912;
                    case -2060319511:
                        return 16777200;
                    case -1988397842:
                        return 16416882;
                    case -1977561956:
                        return 16448210;
                    case -1969971728:
                        return 16775885;
                    case -1926656520:
                        return 13468991;
                    case -1893872906:
                        return 16761035;
                    case -1888797060:
                        return 7372944;
                    case -1882706076:
                        return 16119260;
                    case -1868629196:
                        return 14524637;
                    case -1867344354:
                        return 16643558;
                    case -1819941787:
                        return 14381203;
                    case -1793062230:
                        return 7048739;
                    case -1772232994:
                        return 16772045;
                    case -1769933796:
                        return 13789470;
                    case -1765313185:
                        return 14423100;
                    case -1749985674:
                        return 16767673;
                    case -1744286934:
                        return 9419915;
                    case -1742641869:
                        return 11591910;
                    case -1714536069:
                        return 8900331;
                    case -1667534426:
                        return 2263842;
                    case -1654686389:
                        return 6908265;
                    case -1635994117:
                        return 15794160;
                    case -1617987181:
                        return 6737322;
                    case -1588922065:
                        return 6266528;
                    case -1583164482:
                        return 14474460;
                    case -1545022829:
                        return 6970061;
                    case -1543569179:
                        return 4620980;
                    case -1467370094:
                        return 4915330;
                    case -1453244431:
                        return 16744272;
                    case -1438953506:
                        return 14329120;
                    case -1413337785:
                        return 16113331;
                    case -1388120563:
                        return 12632256;
                    case -1379045399:
                        return 16777215;
                    case -1374826628:
                        return 8388736;
                    case -1340489544:
                        return 12211667;
                    case -1337924459:
                        return 2003199;
                    case -1272490930:
                        return 16753920;
                    case -1187669573:
                        return 15761536;
                    case -1186337361:
                        return 10145074;
                    case -1154267421:
                        return 16729344;
                    case -1104576707:
                        return 13047173;
                    case -1069806086:
                        return 16316671;
                    case -1058811466:
                        return 65407;
                    case -1026589055:
                        return 16774638;
                    case -1021780511:
                        return 4251856;
                    case -930640476:
                        return 16752762;
                    case -877073407:
                        return 16032864;
                    case -779917409:
                        return 0;
                    case -721320011:
                        return 65280;
                    case -699625131:
                        return 13882323;
                    case -651227780:
                        return 65535;
                    case -622352651:
                        return 9699539;
                    case -527133283:
                        return 6591981;
                    case -524528930:
                        return 8087790;
                    case -356113296:
                        return 11393254;
                    case -328365965:
                        return 9109643;
                    case -302830876:
                        return 15308410;
                    case -279785280:
                        return 16766720;
                    case -274388458:
                        return 10824234;
                    case -255722333:
                        return 8421504;
                    case -253371263:
                        return 64154;
                    case -208439942:
                        return 16445670;
                    case -186128861:
                        return 16738740;
                    case -131732067:
                        return 8388352;
                    case -112661207:
                        return 3978097;
                    case -105278917:
                        return 9109504;
                    case -52979047:
                        return 16770229;
                    case -1286612:
                        return 4772300;
                    case 54786457:
                        return 14596231;
                    case 57403927:
                        return 11403055;
                    case 70641473:
                        return 4286945;
                    case 75396442:
                        return 15792383;
                    case 88051898:
                        return 255;
                    case 89473632:
                        return 16121850;
                    case 105984725:
                        return 16775920;
                    case 152522218:
                        return 2142890;
                    case 160002735:
                        return 14204888;
                    case 163641131:
                        return 11674146;
                    case 226413977:
                        return 11119017;
                    case 239245635:
                        return 14315734;
                    case 259699819:
                        return 16770273;
                    case 281644614:
                        return 7833753;
                    case 377062397:
                        return 16775388;
                    case 413076036:
                        return 16747520;
                    case 478970370:
                        return 16773077;
                    case 479604976:
                        return 8388608;
                    case 489261827:
                        return 16775930;
                    case 498673908:
                        return 16776960;
                    case 523001902:
                        return 3329330;
                    case 530561497:
                        return 14745599;
                    case 565301805:
                        return 25600;
                    case 570188208:
                        return 139;
                    case 585018575:
                        return 15794175;
                    case 614551225:
                        return 16773365;
                    case 626872495:
                        return 11584734;
                    case 637698983:
                        return 15132410;
                    case 657975070:
                        return 8388564;
                    case 735809143:
                        return 8190976;
                    case 774352758:
                        return 128;
                    case 872849160:
                        return 14381203;
                    case 914249285:
                        return 8900346;
                    case 937640130:
                        return 16716947;
                    case 948437169:
                        return 16711680;
                    case 964697793:
                        return 13808780;
                    case 974726691:
                        return 65535;
                    case 995614982:
                        return 3100495;
                    case 1044669859:
                        return 32768;
                    case 1168041135:
                        return 49151;
                    case 1194577084:
                        return 32896;
                    case 1203248842:
                        return 16444375;
                    case 1216854875:
                        return 8421376;
                    case 1310244717:
                        return 9498256;
                    case 1339389213:
                        return 4734347;
                    case 1340405489:
                        return 9662683;
                    case 1443558163:
                        return 12357519;
                    case 1445458536:
                        return 12092939;
                    case 1456863001:
                        return 35723;
                    case 1475096774:
                        return 16768685;
                    case 1529351642:
                        return 13458524;
                    case 1556431274:
                        return 16777184;
                    case 1558966260:
                        return 15657130;
                    case 1580001836:
                        return 12433259;
                    case 1618201238:
                        return 8388352;
                    case 1672201970:
                        return 10506797;
                    case 1693986868:
                        return 3050327;
                    case 1756050886:
                        return 16119285;
                    case 1758093999:
                        return 205;
                    case 1854458553:
                        return 9055202;
                    case 1862631531:
                        return 52945;
                    case 1917849968:
                        return 13047173;
                    case 1924812601:
                        return 10040012;
                    case 1956929196:
                        return 16758465;
                    case 1976139255:
                        return 11529966;
                    case 1987047679:
                        return 15631086;
                    case 2006576245:
                        return 16770244;
                    case 2059369890:
                        return 15787660;
                    case 2059384879:
                        return 9127187;
                    case 2094717881:
                        return 10025880;
                    case 2097266921:
                        return 16711935;
                    case 2098396158:
                        return 5597999;
                    case 2134384682:
                        return 16737095;
                    // A name with no entry in the table returns -1, like any other unreadable
                    // text.
                    default:
                        return -1;
                }
            }
        }
        // Reached for '#' strings whose length is neither 7 nor 4.
        return -1;
    }

    /**
     * Applies each property of the record at the record's own flags as priority, in list order,
     * with the same rules as applyProperty.
     */
    public final void applyRule(final ConfigRecord configRecord) {
        final KeyValueList properties = configRecord.properties;
        final short flags = configRecord.flags;
        if (properties != null) {
            for (int i = 0, size = properties.entries.size(); i < size; ++i) {
                final KeyValue rule = properties.entryAt(i);
                this.applyProperty(rule.name, rule.value, flags);
            }
        }
    }

    /**
     * Reads the layout that writeTo produces, in the same order. A section whose flag is false
     * leaves the current field as it is, and font priorities are not stored, so a style read back
     * has the default FontSpec priorities.
     */
    public final void readFrom(final DataInputStream dataInputStream) throws IOException {
        if (dataInputStream.readBoolean()) {
            (this.background = new ItemInfo()).readFrom(dataInputStream);
        }
        if (dataInputStream.readBoolean()) {
            this.style = new FontSpec();
            this.style.fontStyle = dataInputStream.readInt();
            this.style.fontSize = dataInputStream.readInt();
            this.style.underline = dataInputStream.readBoolean();
            this.style.face = dataInputStream.readInt();
        }
        // The color, its priority, floating and line height are always present in the stream, with
        // no leading flag.
        this.color = dataInputStream.readInt();
        this.colorPriority = dataInputStream.readShort();
        this.floating = dataInputStream.readByte();
        this.lineHeight = GeneralUtils.readNullableUtf(dataInputStream);
        if (dataInputStream.readBoolean()) {
            this.padding = new Rect();
            this.padding.x = dataInputStream.readInt();
            this.padding.y = dataInputStream.readInt();
            this.padding.width = dataInputStream.readInt();
            this.padding.height = dataInputStream.readInt();
            this.padding.flags = dataInputStream.readShort();
        }
        if (dataInputStream.readBoolean()) {
            this.border = new Border();
            // The number of values read depends on the shape of a new Border's values array, so it
            // must match the shape used when the stream was written.
            for (int i = 0; i < this.border.values.length; i++) {
                for (int j = 0; j < this.border.values[i].length; j++) {
                    this.border.values[i][j] = dataInputStream.readInt();
                }
            }
            this.border.priority = dataInputStream.readShort();
        }
    }

    /**
     * Each optional part is written as a boolean flag followed by its fields, in the order
     * readFrom expects; font priorities and height are not written.
     */
    public final void writeTo(final DataOutputStream dataOutputStream) throws IOException {
        if (this.background != null) {
            dataOutputStream.writeBoolean(true);
            this.background.writeTo(dataOutputStream);
        }
        else {
            dataOutputStream.writeBoolean(false);
        }
        if (this.style != null) {
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeInt(this.style.fontStyle);
            dataOutputStream.writeInt(this.style.fontSize);
            dataOutputStream.writeBoolean(this.style.underline);
            dataOutputStream.writeInt(this.style.face);
        }
        else {
            dataOutputStream.writeBoolean(false);
        }
        dataOutputStream.writeInt(this.color);
        dataOutputStream.writeShort(this.colorPriority);
        dataOutputStream.writeByte(this.floating);
        GeneralUtils.writeNullableUtf(dataOutputStream, this.lineHeight);
        if (this.padding != null) {
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeInt(this.padding.x);
            dataOutputStream.writeInt(this.padding.y);
            dataOutputStream.writeInt(this.padding.width);
            dataOutputStream.writeInt(this.padding.height);
            dataOutputStream.writeShort(this.padding.flags);
        }
        else {
            dataOutputStream.writeBoolean(false);
        }
        if (this.border != null) {
            dataOutputStream.writeBoolean(true);
            for (int i = 0; i < this.border.values.length; i++) {
                for (int j = 0; j < this.border.values[i].length; j++) {
                    dataOutputStream.writeInt(this.border.values[i][j]);
                }
            }
            dataOutputStream.writeShort(this.border.priority);
            return;
        }
        dataOutputStream.writeBoolean(false);
    }

    /**
     * Two styles match when color, colorPriority and floating are equal and each nullable part is
     * either null on both sides or accepted by sameAs from either side; line height is compared
     * ignoring case, and height is not compared.
     */
    public final boolean isSameAs(final ComputedStyle computedStyle) {
        return computedStyle != null && this.color == computedStyle.color && this.colorPriority == computedStyle.colorPriority && ((this.style == null && computedStyle.style == null) || (this.style != null && this.style.sameAs(computedStyle.style)) || (computedStyle.style != null && computedStyle.style.sameAs(this.style))) && ((this.background == null && computedStyle.background == null) || (this.background != null && this.background.sameAs(computedStyle.background)) || (computedStyle.background != null && computedStyle.background.sameAs(this.background))) && this.floating == computedStyle.floating && ((this.lineHeight == null && computedStyle.lineHeight == null) || (this.lineHeight != null && this.lineHeight.equalsIgnoreCase(computedStyle.lineHeight)) || (computedStyle.lineHeight != null && computedStyle.lineHeight.equalsIgnoreCase(this.lineHeight))) && ((this.padding == null && computedStyle.padding == null) || (this.padding != null && this.padding.sameAs(computedStyle.padding)) || (computedStyle.padding != null && computedStyle.padding.sameAs(this.padding))) && ((this.border == null && computedStyle.border == null) || (this.border != null && this.border.sameAs(computedStyle.border)) || (computedStyle.border != null && computedStyle.border.sameAs(this.border)));
    }

    /**
     * Sets height from lineHeight according to the kind returned by parseLength, using the measure
     * CharMetrics.charWidth2 gives for a fixed character in this font. With a measure of 12: no
     * usable value gives font height plus n, "2" gives 24, "150%" gives 18, and any px value gives
     * 12*150/100 = 18.
     */
    public final void computeHeight(final Font font, final int n) {
        final int[] parseLength = parseLength(this.lineHeight);
        final int charWidth2 = CharMetrics.charWidth2(font, '\u56fd');
        switch (parseLength[0]) {
            case -1:
                this.height = font.getHeight() + n;
                return;
            case 0:
                this.height = charWidth2 * parseLength[1];
                return;
            case 1:
                this.height = charWidth2 * parseLength[1] / 100;
                return;
            case 2:
                this.height = charWidth2 * 150 / 100;
            default:
        }
    }

    /**
     * Returns {kind, number}: kind 1 for a trailing "%", 2 for "px", 0 for text
     * GeneralUtils.isDigits accepts, and -1 otherwise, with number 0 when nothing parses.
     */
    public static int[] parseLength(final String s) {
        int int1 = 0;
        final int[] array = { -1, 0 };
        if (s != null && !s.equals("")) {
            try {
                if (s.endsWith("%")) {
                    // The number is parsed before kind is set, so "abc%" throws first and leaves
                    // the result at {-1, 0}.
                    int1 = Integer.parseInt(s.substring(0, s.length() - 1));
                    array[0] = 1;
                }
                else if (s.endsWith("px")) {
                    int1 = Integer.parseInt(s.substring(0, s.length() - 2));
                    array[0] = 2;
                }
                else if (GeneralUtils.isDigits(s)) {
                    array[0] = 0;
                    int1 = Integer.parseInt(s);
                }
            }
            catch (Exception ex) {}
        }
        array[1] = int1;
        return array;
    }
}
