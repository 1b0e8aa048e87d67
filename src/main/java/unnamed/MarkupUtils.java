/*
 * Turns markup text and form state into plain strings for a markup handling layer. decodeEntities
 * walks the text once as a small state machine that collapses whitespace and decodes named and
 * numeric entities. isTextContent and detectDocType classify a response from its content type and
 * the first 512 characters of its body. expandVariables and buildQueryString take values from
 * Control and GroupElement items in an ItemList2 and put them into "$name" or "$(name)" markers or
 * into "name=value&" pairs, with parseVariableSpec, matchesIgnoringArgs and extractValue as
 * helpers.
 */
package unnamed;

public class MarkupUtils {

    public String value;

    /**
     * Copies text into a new string, turning each run of spaces, tabs, CR and LF into one space
     * and replacing recognised entities with their characters; null input gives null. Example: "a
     * &lt;b" becomes "a <b".
     */
    public static String decodeEntities(String text) {
        if (text == null) {
            return null;
        }
        
        // A char array allows indexed lookahead (input[i + k]) when matching entity names, and
        // lets the loop move i forward or back.
        char[] input = text.toCharArray();
        StringBuffer output = new StringBuffer();
        // Holds the code point built up while reading a numeric entity; it is reset to 0 each time
        // "&#" is seen.
        int entityChar = 0;
        // divisor is the state of the machine: 0 plain text, 1 just after '&', 2 after "&#", 3 hex
        // digits, 4 decimal digits, 5 octal digits, 6 skipping more whitespace. digits counts the
        // digits read so far in a numeric entity.
        int divisor = 0, digits = 0;
        
        // Entity branches can move i forward and states 2 and 6 can step it back one, so the i++
        // of the loop is not the only thing that moves through the input.
        for (int i = 0; i < input.length; i++) {
            switch (divisor) {
                
                // not inside any entity
                case 0:
                    switch(input[i]) {

                        // The first whitespace char of a run is written as a single space, and
                        // state 6 then swallows the rest of the run, so "a \r\n\tb" becomes "a b".
                        case '\r':
                        case '\n':
                        case '\t':
                        case ' ':
                            
                            // we have consumed a free white space character
                            output.append(' ');
                            // we switch mode now to the mode where we skip
                            // successive white spaces
                            divisor = 6;
                            break;

                        // The '&' is not written yet; state 1 either replaces it with the decoded
                        // entity or writes it back if no name matches.
                        case '&':
                            
                            // we enter an entity
                            divisor = 1;
                            break;
                            
                        default:
                            
                            output.append(input[i]);
                            break;
                    }

                    break;

                // inside the entity
                case 1:
                    // numeric entity
                    if (input[i] == '#') {
                        // skip possible blanks
                        divisor = 2;
                        entityChar = 0;
                        digits = 0;
                        break;
                    }
                    // UTF or other named entities
                    else if (i + 4 <= input.length
                             && (input[i] == 'a' || input[i] == 'A')
                             && (input[i + 1] == 'm' || input[i + 1] == 'M')
                             && (input[i + 2] == 'p' || input[i + 2] == 'P')
                             && input[i + 3] == ';') {

                        // Each named branch moves i onto the last char of its match, and the
                        // loop's i++ then moves past it. Example: in "&amp;x" the '&' is at 0, i=1
                        // matches "amp;", i becomes 4 (the ';'), and the next pass reads 'x' at 5.
                        output.append("&");
                        i += 3;
                    }
                    else if (i + 3 <= input.length
                             && (input[i] == 'l' || input[i] == 'L')
                             && (input[i + 1] == 't' || input[i + 1] == 'T')
                             && input[i + 2] == ';') {

                        output.append("<");
                        i += 2;
                    }
                    else if (i + 3 <= input.length
                             && (input[i] == 'g' || input[i] == 'G')
                             && (input[i + 1] == 't' || input[i + 1] == 'T')
                             && input[i + 2] == ';') {

                        output.append(">");
                        i += 2;
                    }
                    else if (i + 5 <= input.length
                             && (input[i] == 'a' || input[i] == 'A')
                             && (input[i + 1] == 'p' || input[i + 1] == 'P')
                             && (input[i + 2] == 'o' || input[i + 2] == 'O')
                             && (input[i + 3] == 's' || input[i + 3] == 'S')
                             && input[i + 4] == ';') {

                        output.append("'");
                        i += 4;
                    }
                    else if (i + 5 <= input.length
                             && (input[i] == 'q' || input[i] == 'Q')
                             && (input[i + 1] == 'u' || input[i + 1] == 'U')
                             && (input[i + 2] == 'o' || input[i + 2] == 'O')
                             && (input[i + 3] == 't' || input[i + 3] == 'T')
                             && input[i + 4] == ';') {

                        output.append("\"");
                        i += 4;
                    }
                    else if (i + 7 <= input.length
                             && (input[i] == 'm' || input[i] == 'M')
                             && (input[i + 1] == 'i' || input[i + 1] == 'I')
                             && (input[i + 2] == 'd' || input[i + 2] == 'D')
                             && (input[i + 3] == 'd' || input[i + 3] == 'D')
                             && (input[i + 4] == 'o' || input[i + 4] == 'O')
                             && (input[i + 5] == 't' || input[i + 5] == 'T')
                             && input[i + 6] == ';') {

                        output.append(".");
                        i += 6;
                    }
                    else if (i + 5 <= input.length
                             && (input[i] == 'n' || input[i] == 'N')
                             && (input[i + 1] == 'b' || input[i + 1] == 'B')
                             && (input[i + 2] == 's' || input[i + 2] == 'S')
                             && (input[i + 3] == 'p' || input[i + 3] == 'P')
                             && input[i + 4] == ';') {

                        // The "nbsp;" form with the semicolon is tested before the form without
                        // it, so the ';' is used up here and not copied into the output.
                        output.append(" ");
                        i += 4;
                    }
                    else if (i + 4 <= input.length
                             && (input[i] == 'n' || input[i] == 'N')
                             && (input[i + 1] == 'b' || input[i + 1] == 'B')
                             && (input[i + 2] == 's' || input[i + 2] == 'S')
                             && (input[i + 3] == 'p' || input[i + 3] == 'P')) {
                        
                        // Without a trailing ';' only four chars are used, so in "&nbspx" the 'x'
                        // is read again as plain text.
                        output.append(" ");
                        i += 3;
                    }
                    // other symbol entities
                    else if (i + 4 <= input.length
                             && (input[i] == 'y' || input[i] == 'Y')
                             && (input[i + 1] == 'e' || input[i + 1] == 'E')
                             && (input[i + 2] == 'n' || input[i + 2] == 'N')
                             && input[i + 3] == ';') {

                        output.append("\u00A5");
                        i += 3;
                    }
                    else if (i + 5 <= input.length
                             && (input[i] == 'c' || input[i] == 'C')
                             && (input[i + 1] == 'o' || input[i + 1] == 'O')
                             && (input[i + 2] == 'p' || input[i + 2] == 'P')
                             && (input[i + 3] == 'y' || input[i + 3] == 'Y')
                             && input[i + 4] == ';') {

                        output.append("\u00A9");
                        i += 4;
                    }
                    else if (i + 6 <= input.length 
                             && (input[i] == 'l' || input[i] == 'L')
                             && (input[i + 1] == 'd' || input[i + 1] == 'D')
                             && (input[i + 2] == 'q' || input[i + 2] == 'Q')
                             && (input[i + 3] == 'u' || input[i + 3] == 'U')
                             && (input[i + 4] == 'o' || input[i + 4] == 'O')
                             && input[i + 5] == ';') {
                        
                        output.append("\u201C");
                        i += 5;
                    }
                    else if (i + 6 <= input.length 
                             && (input[i] == 'r' || input[i] == 'R')
                             && (input[i + 1] == 'd' || input[i + 1] == 'D')
                             && (input[i + 2] == 'q' || input[i + 2] == 'Q')
                             && (input[i + 3] == 'u' || input[i + 3] == 'U')
                             && (input[i + 4] == 'o' || input[i + 4] == 'O')
                             && input[i + 5] == ';') {
                        
                        output.append("\u201D");
                        i += 5;
                    }
                    else if (i + 5 <= input.length
                             && (input[i] == 'u' || input[i] == 'U')
                             && (input[i + 1] == 'a' || input[i + 1] == 'A')
                             && (input[i + 2] == 'r' || input[i + 2] == 'R')
                             && (input[i + 3] == 'r' || input[i + 3] == 'R')
                             && input[i + 4] == ';') {
                        
                        output.append("\u2191");
                        i += 4;
                    }
                    else if (i + 5 <= input.length
                             && (input[i] == 'r' || input[i] == 'R')
                             && (input[i + 1] == 'a' || input[i + 1] == 'A')
                             && (input[i + 2] == 'r' || input[i + 2] == 'R')
                             && (input[i + 3] == 'r' || input[i + 3] == 'R')
                             && input[i + 4] == ';') {
                        
                        output.append("\u2192");
                        i += 4;
                    }
                    else if (i + 5 <= input.length
                             && (input[i] == 'd' || input[i] == 'D')
                             && (input[i + 1] == 'a' || input[i + 1] == 'A')
                             && (input[i + 2] == 'r' || input[i + 2] == 'R')
                             && (input[i + 3] == 'r' || input[i + 3] == 'R')
                             && input[i + 4] == ';') {
                        
                        output.append("\u2193");
                        i += 4;
                    }
                    else if (i + 5 <= input.length
                             && (input[i] == 'l' || input[i] == 'L')
                             && (input[i + 1] == 'a' || input[i + 1] == 'A')
                             && (input[i + 2] == 'r' || input[i + 2] == 'R')
                             && (input[i + 3] == 'r' || input[i + 3] == 'R')
                             && input[i + 4] == ';') {
                        
                        output.append("\u2190");
                        i += 4;
                    }
                    else if (i + 6 <= input.length
                             && (input[i] == 't' || input[i] == 'T')
                             && (input[i + 1] == 'r' || input[i + 1] == 'R')
                             && (input[i + 2] == 'a' || input[i + 2] == 'A')
                             && (input[i + 3] == 'd' || input[i + 3] == 'D')
                             && (input[i + 4] == 'e' || input[i + 4] == 'e')
                             && input[i + 5] == ';') {

                        output.append("\u2122 ");
                        i += 5;
                    }
                    else if (i + 6 <= input.length
                        && (input[i] == 'n' || input[i] == 'N')
                        && (input[i + 1] == 'd' || input[i + 1] == 'D')
                        && (input[i + 2] == 'a' || input[i + 2] == 'A')
                        && (input[i + 3] == 's' || input[i + 3] == 'S')
                        && (input[i + 4] == 'h' || input[i + 4] == 'H')
                        && input[i + 5] == ';') {

                        output.append("\u2013");
                        i += 5;
                    }
                    else if (i + 6 <= input.length
                        && (input[i] == 'm' || input[i] == 'M')
                        && (input[i + 1] == 'd' || input[i + 1] == 'D')
                        && (input[i + 2] == 'a' || input[i + 2] == 'A')
                        && (input[i + 3] == 's' || input[i + 3] == 'S')
                        && (input[i + 4] == 'h' || input[i + 4] == 'H')
                        && input[i + 5] == ';') {

                        output.append("\u2014");
                        i += 5;
                    }
                    else if (i + 6 <= input.length
                             && (input[i] == 'r' || input[i] == 'R')
                             && (input[i + 1] == 'a' || input[i + 1] == 'A')
                             && (input[i + 2] == 'q' || input[i + 1] == 'Q')
                             && (input[i + 3] == 'u' || input[i + 1] == 'U')
                             && (input[i + 4] == 'o' || input[i + 1] == 'O')
                             && input[i + 5] == ';') {
                        
                        output.append("\u00BB");
                        i += 5;
                    }
                    // continue from the & char
                    else {
                        // Nothing matched: input[i - 1] is always the '&' that put the machine in
                        // state 1, so both chars are copied as they are and "&z" stays "&z". A '&'
                        // at the very end of the input is never written, because the loop stops
                        // while still in state 1.
                        output.append(input[i - 1]);
                        output.append(input[i]);
                    }
                    
                    // Every path out of state 1 except "&#" goes back to plain text, including a
                    // successful named match.
                    divisor = 0;
                    break;

                // skipping spaces in numeric entity
                case 2:
                    // Any char that is not 'x', 'o' or a digit leaves the machine in state 2 and
                    // is dropped, so "&# 65;" still decodes as 'A'.
                    if (input[i] == 'x' || input[i] == 'X') {
                        divisor = 3;
                        break;
                    }
                    if (input[i] == 'o' || input[i] == 'O') {
                        divisor = 5;
                        break;
                    }
                    // Stepping back one makes the first decimal digit be read again in state 4, so
                    // it is counted and added there and not lost.
                    if (input[i] <= '9' && input[i] >= '0') {
                        divisor = 4;
                        i --;
                    }

                    break;

                // inside HEX entity
                case 3:
                    // At most four hex digits are added (digits++ < 4). A fifth digit fails every
                    // test, reaches the else branch below, is copied literally, and the value
                    // built so far is thrown away. The first branch takes the char's value as
                    // input[i] - '0' whenever CharTypes.isDigitChar accepts it.
                    if (CharTypes.isDigitChar(input[i]) && digits++ < 4) {
                        entityChar = (entityChar << 4) + (input[i] - '0');
                        break;
                    }

                    if (input[i] <= 'F' && input[i] >= 'A' && digits++ < 4) {
                        // Example: "&#x4F;" gives 0x4 then (0x4 << 4) + ('F' - 'A' + 0xa) = 0x4F.
                        entityChar = (entityChar << 4) + (input[i] - 'A' + 0xa);
                        break;
                    }

                    if (input[i] <= 'f' && input[i] >= 'a' && digits++ < 4) {
                        entityChar = (entityChar << 4) + (input[i] - 'a' + 0xa);
                        break;
                    }

                    // Only a ';' ends the entity and emits the char, and then only if the value
                    // fits in one Java char. Larger values give no output.
                    if (input[i] == ';') {
                        if (entityChar <= 0xFFFF) {
                            output.append((char) entityChar);
                        }
                    }
                    else {
                        // Any other char ends the entity without emitting its value; that char is
                        // copied as plain text.
                        output.append(input[i]);
                    }

                    divisor = 0;
                    break;

                // inside ASCII decimal entity
                case 4:
                    // Up to five decimal digits are taken. Example: "&#65;" builds 6, then 65, and
                    // ';' appends 'A'. "&#70000;" builds 70000, which is over 0xFFFF, so the ';'
                    // appends nothing.
                    if (input[i] <= '9' && input[i] >= '0' && digits++ < 5) {
                        entityChar = (entityChar * 10) + (input[i] - '0');
                        break;
                    }

                    if (input[i] == ';') {
                        if (entityChar <= 0xFFFF) {
                            output.append((char) entityChar);
                        }
                    }
                    else {
                        output.append(input[i]);
                    }

                    divisor = 0;
                    break;
                
                // inside oct entity
                case 5:
                    // Octal takes up to eight digits, each shifting the value by three bits.
                    // Example: "&#o101;" gives 1, 8, then 65, which is 'A'.
                    if (input[i] <= '7' && input[i] >= '0' && digits++ < 8) {
                        entityChar = (entityChar << 3) + (input[i] - '0');
                        break;
                    }

                    if (input[i] == ';') {
                        if (entityChar <= 0xFFFF) {
                            output.append((char) entityChar);
                        }
                    }
                    else {
                        output.append(input[i]);
                    }

                    divisor = 0;
                    break;
                    
                // skipping white space
                case 6:
                    // Whitespace after the first char of a run is dropped without output.
                    if (input[i] == ' ' || input[i] == '\r' || input[i] == '\n'
                        || input[i] == '\t') {
                    
                        break;
                    }
                    
                    // we have reached a non-white-space character, rewind one
                    // character and switch back to the default state
                    i--;
                    // Because of the i-- above, the loop's i++ lands on the same non-whitespace
                    // char, which is then handled in state 0 (for example a '&' starts an entity).
                    divisor = 0;
            }
        }

        // Input that ends inside a numeric entity or after a lone '&' drops those pending chars,
        // because nothing is written once the loop has finished.
        return output.toString();
    }
    
    /**
     * Says whether a response counts as markup or text. A known markup content type is enough;
     * otherwise the body decides, and a null body counts as text.
     */
    public static boolean isTextContent(String contentType, byte[] body) {
        boolean result = false;
        
        // A null or empty type becomes "", which matches none of the names below, so the decision
        // passes to the body check.
        if (contentType == null || contentType.length() <= 0) contentType = "";
        int splitPos;
        // Parameters after the first ';' are cut off, so "text/html; charset=UTF-8" is compared as
        // "text/html". A ';' at index 0 is not cut because the test is > 0.
        if ((splitPos = contentType.indexOf(';')) > 0)
            contentType = contentType.substring(0, splitPos);

        // check the content type
        if (contentType != null &&
            (GeneralUtils.equalsIgnoreCaseSafe(contentType,
                "text/vnd.wap.wml") ||
             GeneralUtils.equalsIgnoreCaseSafe(contentType,
                "text/html") ||
             GeneralUtils.equalsIgnoreCaseSafe(contentType,
                "text/css") ||
             GeneralUtils.equalsIgnoreCaseSafe(contentType,
                "application/xhtml+xml") ||
             GeneralUtils.equalsIgnoreCaseSafe(contentType,
                "application/vnd.wap.xhtml+xml") ||
             contentType.toLowerCase().indexOf("xhtml+xml") != -1))
            result = true;
        else {
            // analyze the content
            if (body == null) result = true;
            else {
                // get the first 512 chars, if we have them
                int len = body.length;
                if (len > 512) len = 512;
                // convert them to a string
                String tmp = new String(body, 0, len);
                // detectDocType returns -1 only when it finds no DOCTYPE or tag marker in the
                // first 512 chars, so any other value makes the body count as text. The bytes are
                // decoded with the platform default charset.
                byte docType = (byte) -1;
                // detect the doc type
                if ((docType =
                            MarkupUtils.detectDocType(docType, tmp)) != -1)
                    result = true;
            }
        }
        // Stays false only when the type is not in the list, the body is not null, and no marker
        // was found.
        return result;
    }
    
    /**
     * Returns 3, 1 or 2 for the DOCTYPE marker found, 3 for plain tag markers, or the given
     * docType unchanged when there are none; null content returns docType at once.
     */
    public static byte detectDocType(byte docType, String contentStr) {

        if (contentStr == null) return docType;

        // should be enough to detect the doc type
        String tmp =
            contentStr.substring(0, contentStr.length() > 512 ? 512 :
                    contentStr.length());
        // convert to upper case and trim
        tmp = tmp.toUpperCase().trim();

        // HTML
        boolean hasHtml = tmp.indexOf("<!DOCTYPE HTML") >= 0;
        // WML
        boolean hasWml = tmp.indexOf("<!DOCTYPE WML") >= 0;
        // XHTML MP
        boolean hasXhtmlMp =
            tmp.indexOf("-//WAPFORUM//DTD XHTML MOBILE") >= 0;

        // 3: HTML, 1: WML, 2: XHTML MP
        if (hasHtml) docType = 3;
        // The checks run in a fixed order and the later ones win, so if several markers are
        // present the XHTML MP marker wins over WML, and WML wins over HTML.
        if (hasWml) docType = 1;
        if (hasXhtmlMp) docType = 2;

        // check if plain HTML
        if (docType == (byte)-1) {
            // Used only when the caller passed -1 and no DOCTYPE was found. Any of these
            // upper-cased openings, such as "<html>" or "<!--", makes the content count as HTML
            // (3).
            if (tmp.indexOf("<HTML") >= 0 ||
                tmp.indexOf("<BODY") >= 0 ||
                tmp.indexOf("<HEAD") >= 0 ||
                tmp.indexOf("<!DOCTYPE") >= 0 ||
                tmp.indexOf("<SCRIPT") >= 0 ||
                tmp.indexOf("<IFRAME") >= 0 ||
                tmp.indexOf("<WML") >= 0 ||
                tmp.indexOf("<CARD") >= 0 ||
                tmp.indexOf("<!--") >= 0 )
                docType = 3;
        }

        // Passing a docType other than -1 turns off the plain-tag check, so that value comes back
        // unless a DOCTYPE marker overrides it.
        return docType;
    }
     
    /**
     * Replaces "$name" or "$(name)" markers in value with the current values of the matching items
     * in props, each passed through UrlUtils.encodeUrl with the encode flag. Null or empty input
     * gives "".
     */
    public static String expandVariables(ItemList2 props, String value,
                                         boolean encode) {
        if (value == null || value.length() == 0) return "";
        
        // result is rebuilt after every substitution, and each item is searched for in the text
        // that earlier items have already changed.
        String result = value;
        // Before each item, a "$(" anywhere in result selects bracket mode for that item. With no
        // "$" left at all, the method returns at once and skips the remaining items.
        int markerPosition = -1;
        
        // interate through the properties
        for (int i = 0; i < props.items.size(); i++) {
            // try to replace the markers
            boolean bracketsIncluded = false;
            // see if we have markers around the variable names
            if ((markerPosition = result.indexOf("$(")) >= 0)
                bracketsIncluded = true;
            // see if this is just a plain properties
            else if ((markerPosition = result.indexOf("$")) < 0)
                return result;
            
            // check the item type
            switch (props.getItem(i).getTypeCode()) {
                // input control
                case -730:
                    // Items with type code -730 are cast to Control, and their styleName is the
                    // variable name searched for.
                    Control input = (Control)props.getItem(i);
                    if (input.styleName != null &&
                        input.styleName.length() > 0) {
                        // set the position to the beginning (rest the start)
                        int position = -1;
                        // repeat as long as we find the property name
                        while (true) {
                            // The search starts at position, which is -1 the first time
                            // (String.indexOf treats this as 0) and later the end of the previous
                            // marker, so one name can be replaced several times.
                            if (bracketsIncluded) {
                                // try to replace the first marker
                                if ((markerPosition =
                                        result.indexOf("$(" + input.styleName,
                                            position)) >= 0) {
                                    // set the marker to the last char in the marker
                                    position = result.indexOf(')', markerPosition);
                                }
                            }
                            else if ((markerPosition =
                                    result.indexOf("$" + input.styleName,
                                        position)) >= 0) {
                                // set the marker to the last char in the marker
                                position = markerPosition + input.styleName.length();
                            }

                            // exit the loop
                            if (markerPosition < 0 || position < 0) break;

                            // extract string before and after the marker
                            String pre = result.substring(0, markerPosition);
                            // position points to the last char of the marker, the ')' or the
                            // name's last letter. Example: in "a=$x&b" with name "x",
                            // markerPosition is 2 and position is 3, so pre is "a=", post is "&b",
                            // and the result is "a=" + value + "&b".
                            String post = result.substring(position + 1);

                            // build the replacement string from the current value
                            String replStr = "";
                            // A null value is stored back on the Control as "", so the item itself
                            // changes, and an empty value replaces the marker with nothing.
                            if (input.value == null) input.value = "";
                            if (input.value.length() != 0)
                                replStr += UrlUtils.encodeUrl(input.value, encode);

                            // build this replacement string again
                            result = pre + replStr + post;
                        }
                    }
                    break;
                // selection control
                case -111:
                case 111:
                    // Type codes -111 and 111 are both handled as GroupElement, using the same
                    // marker search as the Control branch.
                    GroupElement select = (GroupElement)props.getItem(i);
                    if (select.styleName != null &&
                        select.styleName.length() > 0) {
                        // set the position to the beginning (rest the start)
                        int position = -1;
                        // repeat as long as we find the property name
                        while (true) {
                            if (bracketsIncluded) {
                                // try to replace the first marker
                                if ((markerPosition =
                                        result.indexOf("$(" + select.styleName,
                                            position)) >= 0) {
                                    // set the marker to the last char in the marker
                                    position = result.indexOf(')', markerPosition);
                                }
                            }
                            else if ((markerPosition =
                                    result.indexOf("$" + select.styleName,
                                        position)) >= 0) {
                                // set the marker to the last char in the marker
                                position = markerPosition + select.styleName.length();
                            }

                            // exit the loop
                            if (markerPosition < 0 || position < 0) break;

                            // extract string before and after the marker
                            String pre = result.substring(0, markerPosition);
                            String post = result.substring(position + 1);

                            // build the replacement string from the selection
                            String replStr = "";
                            // The option at selectedIndex supplies the value. With no selection (a
                            // negative index), the group's own value is used.
                            if (select.selectedIndex >= 0) {
                                // get the selected item
                                replStr += UrlUtils.encodeUrl(((OptionElement)(select.getChild(select.selectedIndex))).value,
                                                    encode);
                            }
                            else
                                replStr += UrlUtils.encodeUrl(select.value, encode);

                            // build this replacement string again
                            result = pre + replStr + post;
                        }
                    }
                    break;
            }
        }
        
        // Markers whose name matched no item are left in the text as they are.
        return result;
    }
    
    /**
     * Builds "name=value&" pairs from the children of node whose type code is -369. Each pair uses
     * the child's styleName as the key and its first attribute as the value, and the value is
     * replaced from styles when it is a "$" variable. The result keeps a trailing '&'; it is ""
     * when no child qualifies.
     */
    public static String buildQueryString(DomNode node, ItemList2 styles,
            boolean encode) {
        
        String tagName = null;
        StringBuffer query = new StringBuffer();
        
        // loop through the children of this node and check if there are
        // attributes
        for (DomNode child = node.firstChild; child != null;
            child = child.nextSibling) {
            
            // we are dealing only with arguments
            if (child.getTypeCode() != -369) continue;
            
            DomNode attr = child;
            // get the name
            try {
                // If reading or converting attributes[0] throws, the exception is swallowed and
                // tagName keeps its value from the previous child, or null for the first.
                tagName = GeneralUtils.bytesToString(attr.attributes[0]).trim();
            }
            catch (Exception e) {}
            
            // see if we have markers around the variable names
            String[] sepRes = null;
            // Only values that begin with '$' are treated as variables. Other values are sent,
            // URL-encoded, as literal text.
            if ((sepRes = parseVariableSpec(tagName)) != null) {
                // sepRes[0] is the variable name and sepRes[1] is the modifier ("noesc" unless
                // given after a ':').
                tagName = sepRes[0];
                // get the mode
                String repMode = sepRes[1];
            
                // search for a property with the right name
                int i = 0;
                // replStr stays null when the matching control's value is empty; the null is
                // turned into "" further down.
                String replStr = null;
                // Stops at the first item whose name matches, so later items with the same name
                // are ignored.
                boolean replaced = false;
            
                // repeat as long as we find a property
                while (i < styles.items.size() && !replaced) {
                    // check the item type
                    switch (styles.getItem(i).getTypeCode()) {
                        // input control
                        case -730:
                            // matchesIgnoringArgs lets a styleName such as "f(city)" match the
                            // variable "city".
                            Control input = (Control)styles.getItem(i);
                            if (input.styleName != null &&
                                input.styleName.length() > 0 &&
                                matchesIgnoringArgs(input.styleName, tagName)) {
                                // A missing value is filled in from defaultValue, or "" if there
                                // is none, and stored on the Control, which changes later reads of
                                // it.
                                if (input.value == null) {
                                    if (input.defaultValue != null) 
                                        input.value = input.defaultValue;
                                    else
                                        input.value = "";
                                }
                            
                                // use the current value, if any
                                if (input.value.length() > 0)
                                    replStr = input.value;

                                // remember that that we found it
                                replaced = true;
                            }
                            break;
                        // selection control
                        case -111:
                        case 111:
                            GroupElement select = (GroupElement)styles.getItem(i);
                            if (select.styleName != null &&
                                select.styleName.length() > 0 &&
                                matchesIgnoringArgs(select.styleName, tagName)) {
                                // multi-choice
                                if (select.multiple) {
                                    // A multiple-choice group collects every selected option and
                                    // not just selectedIndex.
                                    DomNode curChoice = select.firstChild;
                                    replStr = "";
                                
                                    // read the pot. values
                                    while (curChoice != null) {
                                        // Only children with type code -356 are read as
                                        // OptionElement; other children are skipped.
                                        if (curChoice.getTypeCode() != -356) {
                                            curChoice = curChoice.nextSibling;
                                            continue;
                                        }
                                    
                                        OptionElement option = (OptionElement)curChoice;
                                    
                                        if (option.selected) {
                                            // get the option's value
                                            String repStr = extractValue(option);

                                            // Example: selected options "a" and "b" build "a;b;".
                                            replStr += repStr + ";";
                                        }
                                        curChoice = curChoice.nextSibling;
                                    }
                                
                                    // Removes the trailing ';', so "a;b;" becomes "a;b". With
                                    // nothing selected replStr stays "".
                                    if (replStr.length() > 1)
                                        replStr = replStr.substring(0,
                                                    replStr.length() - 1);
                                
                                }
                                // just one choice: get the selected item
                                else if (select.selectedIndex >= 0)
                                    replStr = ((OptionElement)(select.getChild(
                                            select.selectedIndex))).value;
                                else
                                    replStr = select.value;

                                // remember that that we found it
                                replaced = true;
                            }
                            break;
                    }
                
                    i++;
                }

                // A variable that matches no item gives an empty value, and no modifier is applied
                // to it.
                if (!replaced) replStr = "";
                else {
                    // process the variable modifier
                    if ("escape".equals(repMode))
                        replStr = UrlUtils.encodeUrl(replStr, encode);
                    else if ("unesc".equals(repMode))
                        replStr = UrlUtils.decodeUrl(replStr, encode);
                
                    // Guards against a null value from the control or from the encode/decode call,
                    // so the pair is still written.
                    if (replStr == null) replStr = "";
                }

                // The resolved value takes the place of the variable text and goes through the
                // same final encoding as a literal value.
                tagName = replStr;
            }
            
            // Also covers a first child whose attribute could not be read.
            if (tagName == null) tagName = "";
            // Every value is passed through encodeUrl with the encode flag here, so one marked
            // "escape" has gone through encodeUrl twice.
            tagName = UrlUtils.encodeUrl(tagName, encode);
            
            // The key is the child's styleName and not its attribute text.
            query.append(attr.styleName).append('=').append(tagName).append('&');
        }
        
        return query.toString();
    }
    
    /**
     * Splits "$name" or "$(name:mode)" into {name, mode}, with mode "noesc" when no ':' is given.
     * Returns null for null or empty input, or when the first char is not '$'.
     */
    public static String[] parseVariableSpec(String expr) {
        if (expr == null || expr.length() <= 0 || expr.charAt(0) != '$')
            return null;
        
        int lastBrePosition = -1;
        String[] result = null;
        String varName = null, varMode = "noesc";
        
        // The '(' is searched for from index 1, just after the '$'. After the increment,
        // lastBrePosition is the first char of the name.
        if ((lastBrePosition = expr.indexOf('(', 1)) >= 0) {
            lastBrePosition++;
            
            // Uses the last ')' so the name and mode run up to the final bracket. Example:
            // "$(city:escape)" has '(' at 1, the name starting at 2, ':' at 6 and ')' at 13, which
            // gives {"city", "escape"}.
            int tailBracketPos = expr.lastIndexOf(')');
            // When there is no closing bracket, the spec runs to the end of the string, so
            // "$(city" gives {"city", "noesc"}.
            if (tailBracketPos < lastBrePosition) tailBracketPos = expr.length();
            int colonPos = -1;
            
            // Only a ':' after the '(' counts as the modifier separator.
            if ((colonPos = expr.indexOf(':', lastBrePosition)) >= 0) {
                varName = expr.substring(lastBrePosition, colonPos);
                varMode = expr.substring(colonPos + 1, tailBracketPos);
            }
            else {
                varName = expr.substring(lastBrePosition, tailBracketPos);
            }
        }
        else {
            varName = expr.substring(1);
        }
        
        // A bare "$city" reaches here with name "city" and mode "noesc"; a lone "$" gives an empty
        // name.
        result = new String[2];
        result[0] = varName;
        result[1] = varMode;
        
        return result;
    }
    
    /**
     * Returns the option's value if set; otherwise the text of its first child with type code -464
     * (read as TextNode); otherwise null.
     */
    public static String extractValue(OptionElement option) {
        String resTmp = null;
        
        if (option.value == null) {
            // we need to extract the value, if any
            DomNode txtCur = option.firstChild;

            // Skips children of other types until the first text child.
            while (txtCur != null && txtCur.getTypeCode() != -464)
                txtCur = txtCur.nextSibling;

            // An option with no value and no text child gives null, which the multi-choice join in
            // buildQueryString writes as "null".
            if (txtCur == null) return resTmp;

            TextNode text = (TextNode)txtCur;
            // chars is copied into a new String; null chars give null.
            resTmp = text.chars == null ? null : new String(text.chars);
        }
        else {
            resTmp = option.value;
        }
        
        return resTmp;
    }

    /**
     * Checks if the two names match, comparing only the part inside the
     * parentheses where there is one.
     * 
     * @param id1 the first string
     * @param id2 the second string
     * @return <code>true</code> if the two strings match, otherwise
     * <code>false</code>
     */
    public static boolean matchesIgnoringArgs(String id1, String id2) {
        // Null on either side never matches.
        if (id1 == null || id2 == null) return false;
        // get the first '(' and ')' indices
        int i1 = -1, i2 = -1;
        
        // Only the first '(' and the first ')' are used, and only when the ')' comes after the
        // '('. Otherwise the whole string is compared. Example: "sel(city)" is reduced to "city".
        if ((i1 = id1.indexOf('(')) >= 0 && (i2 = id1.indexOf(')')) > i1) {
            id1 = id1.substring(i1 + 1, i2);
        }
        
        if ((i1 = id2.indexOf('(')) >= 0 && (i2 = id2.indexOf(')')) > i1) {
            id2 = id2.substring(i1 + 1, i2);
        }
        
        // The comparison is case-sensitive after trimming, so "city " matches "city" but "City"
        // does not.
        if (id1.trim().equals(id2.trim())) return true;
        else return false;
    }

}
