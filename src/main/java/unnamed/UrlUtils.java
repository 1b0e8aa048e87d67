/*
 * Parses, resolves and percent-encodes URL strings through static helpers that keep no state
 * between calls. Resolution starts with getProtocolType, which maps a scheme prefix to a small
 * code. resolveRelative then uses that code to join a relative reference to a base URL, and every
 * join it returns goes through addSlashBeforeQuery. resolveUrlDecoded and resolveUrlForRequest
 * both run that path and differ only in how they post-process the result. Whole strings are
 * encoded by percentEncodeBytes, while query text is encoded pair by pair in appendEncodedQuery.
 * Host, domain and path extraction all rely on getAuthorityStart to find where the host begins.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class UrlUtils
{

    private static String[] domainSuffixes = {".com", ".edu", ".net", ".org", ".gov", ".mobi", ".biz", ".info", ".cc", ".name", ".asia", ".cn", ".tv", ".hk", ".tw"};

    /**
     * Replaces each "&amp;" found at an index above 0, from start onward, with "&"; returns null
     * only when strUrl is null. Example: "a&amp;b" becomes "a&b".
     */
    public static String replaceAmpEntities(String strUrl, int start)
    {
        String strRet=strUrl;

        int pos;

        while (strRet != null) {
            pos=strRet.indexOf("&amp;",start);
            if (pos>0) {
                // An entity that ends the string is the last possible match, so the result is
                // returned at once.
                if (strRet.length()==pos+5)
                    return strRet.substring(0,pos)+"&";
                strRet=strRet.substring(0,pos)+"&"+strRet.substring(pos+5,strRet.length());
                // Scanning resumes just past the inserted "&", so text produced by a replacement
                // is not scanned again: "x&amp;amp;" becomes "x&amp;" in one call.
                start=pos+1;
            } else
                return strRet;
        }

        return null;
    }

    /**
     * Null or empty input gives ""; otherwise the bytes come from GeneralUtils.encodeUtf8 or, when
     * utf8 is false, from the platform default charset.
     */
    public static String encodeUrl(String str, boolean utf8)
    {
        String result = "";
        if (str == null || str.length() <= 0)
        {
            return result;
        }
        byte[] temp = null;
        if (utf8)
        {
            temp = GeneralUtils.encodeUtf8(str);
        }
        else
        {
            // String.getBytes() with no argument uses the platform default charset, so the output
            // can vary between machines.
            temp = str.getBytes();
        }

        return percentEncodeBytes(temp);
    }

    public static String encodeUrlWithCharset(String str, String charset)
    {
        String result = "";
        if (str == null || str.length() <= 0)
        {
            return result;
        }
        byte[] temp = null;
        try {
            // An unsupported charset leaves temp null, which percentEncodeBytes turns into an
            // empty result.
            temp = str.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
        }

        return percentEncodeBytes(temp);
    }

    /**
     * Keeps the bytes CharTypes.isAlphanumeric accepts plus '.', '-', '*' and '_', and writes
     * every other byte as '%' followed by two uppercase hex digits.
     */
    private static String percentEncodeBytes(byte[] bytes)
    {
        if (bytes == null) {
            return "";
        }

        // Each input byte yields at most three output bytes, so this size cannot overflow; offset
        // marks how much is used.
        byte[] E = new byte[bytes.length * 3+1];
        int i = 0;
        int offset = 0;
        for (i = 0; i < bytes.length; i++)
        {
            // The cast sign-extends bytes above 0x7F, so they reach the check as chars from 0xFF80
            // upward.
            if (!CharTypes.isAlphanumeric((char)bytes[i]) && bytes[i] != '.' && bytes[i] != '-' && bytes[i] != '*' && bytes[i] != '_')
            {
                if (bytes[i] == ' ')
                {
                    E[offset++] = '%';
                    E[offset++] = '2';
                    E[offset++] = '0';
                }
                else
                {
                    E[offset++] = '%';



                    int div;

                    // The mask drops the sign bits left by the shift: byte 0xE4 (-28) gives 14,
                    // written as 'E', and its low nibble gives '4', so the output is "%E4".
                    div = (bytes[i] >> 4) & 15;

                    if (div < 10) {
                        E[offset++] = (byte) (div + '0');
                    }
                    else {
                        div += 'A' - 10;
                        E[offset++] = (byte) div;
                    }

                    div = bytes[i] & 15;
                    if (div < 10) {
                        E[offset++] = (byte) (div  + '0');
                    }
                    else {
                        div += 'A' - 10;
                        E[offset++] = (byte) div;
                    }
                }
            }
            else
            {
                E[offset++] = bytes[i];
            }
        }

        return new String(E, 0, offset);
    }

    /**
     * Turns each "%XX" into one byte, converts every other char to bytes, and then decodes the
     * collected bytes as UTF-8 or in the platform charset. str must not be null.
     */
    public static String decodeUrl(String str, boolean utf8)
    {
        char[] chars = str.toCharArray();
        // Four bytes are reserved per char; the UTF-8 branch writes at most three for any Java
        // char.
        byte[] bytes = new byte[chars.length << 2];
        int index = 0;
        for (int i = 0; i < chars.length; i++)
        {
            // A '%' in either of the last two positions has no two chars after it and is copied
            // like any other char. Example: "%41" gives code 4*16+1 = 65, the byte for 'A'.
            if (chars[i] == '%' && i + 2 < chars.length)
            {
                int code = 0;
                for (int j = 1; j < 3; j++)
                {
                    if (CharTypes.isDigitChar(chars[i + j]))
                    {
                        code = (code << 4) + ((int) (chars[i + j]) - '0');
                    }
                    else if (chars[i + j] <= 'F' && chars[i + j] >= 'A')
                    {
                        code = (code << 4) + ((int)chars[i + j] - 'A' + 10);
                    }
                    else if (chars[i + j] <= 'f' && chars[i + j] >= 'a')
                    {
                        code = (code << 4) + ((int) chars[i + j] - 'a' + 10);
                    }
                }
                bytes[index++] = (byte) code;
                // Skips the two hex digits consumed above.
                i+=2;
            }
            else if (utf8)
            {
                // UTF-8 encode the character
                char c = chars[i];
                if (c < 0x80)
                {
                    bytes[index++] = (byte) c;
                }
                else if (c < 0x800)
                {
                    // Two-byte form. Example: 'é' (0xE9) gives 0xC3 and then 0xA9.
                    bytes[index++] = (byte) ((c >> 6) & 0x1f | 0xc0);
                    bytes[index++] = (byte) (c & 0x3f | 0x80);
                }
                else if (c < 0x10000)
                {
                    bytes[index++] = (byte) ((c >> 12) & 0xf | 0xe0);
                    bytes[index++] = (byte) ((c >> 6) & 0x3f | 0x80);
                    bytes[index++] = (byte) (c & 0x3f | 0x80);
                }
                else if (c < 0x200000)
                {
                    bytes[index++] = (byte) ((c >> 18) & 7 | 0xf0);
                    bytes[index++] = (byte) ((c >> 12) & 0x3f | 0x80);
                    bytes[index++] = (byte) ((c >> 6) & 0x3f | 0x80);
                    bytes[index++] = (byte) (c & 0x3f | 0x80);
                }
            }
            else
            {
                // The platform default charset supplies the bytes for this char.
                byte[] encoded = String.valueOf(chars[i]).getBytes();
                System.arraycopy(encoded, 0, bytes, index, encoded.length);
                index += encoded.length;
            }
        }

        String result = null;
        if (utf8)
        {
            try
            {
                // If decoding throws, the stack trace is printed and null is returned.
                result = GeneralUtils.readUtfFromBytes(bytes, 0, index);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            result = new String(bytes, 0, index);
        }

        return result;
    }

     /**
      * Codes: 1 for http, hotpre and dttp; 5 for https; 9 for page; 2 for wtai and tel; 3 for
      * mailto; 6 for sms and javascript; 8 for file; 0 otherwise, including null or strings
      * shorter than three chars. Matching ignores case.
      */
     public static short getProtocolType(String url)
    {
        short res = 0;
        if (url == null || url.length()<3)
            return 0;
        String lower=url.toLowerCase();
        // "https:" does not start with "http:", so it falls through to its own branch.
        if (lower.startsWith("http:")||lower.startsWith("hotpre:")||lower.startsWith("dttp:")) {
            res=1;
        } else if (lower.startsWith("https:")) {
            res=5;
        } else if (lower.startsWith("page:")) {
            res=9;
        } else if (lower.startsWith("wtai:")) {
            res=2;
        } else if (lower.startsWith("mailto:")) {
            res=3;
        } else if (lower.startsWith("sms:")) {
            res=6;
        } else if (lower.startsWith("javascript:")) {
            res=6;
        } else if (lower.startsWith("file:")) {
            res=8;
        } else if (lower.startsWith("tel:")) {
            res=2;
        } else {
            res=0;
        }

        return res;

    }



    /**
     * Trims str, which must not be null, resolves it against abUrl, and then passes the result to
     * GeneralUtils.replaceSpacesWithPlus.
     */
    public static String resolveUrlDecoded(String str, String abUrl)
    {
         str=str.trim();
         short protocol_type = getProtocolType(str);
         return GeneralUtils.replaceSpacesWithPlus(resolveRelative(str, protocol_type, abUrl));
    }


    public static String resolveUrlForRequest(String str, String abUrl)
    {
         str = str.trim();
         short protocol_type = getProtocolType(str);
         // Spaces in the resolved URL are encoded as %20
         String retStr = resolveRelative(str, protocol_type, abUrl);
         final int len = retStr.length();
         StringBuffer retbuf = new StringBuffer();
         for (int i = 0; i < len; ++i) {
             char curChar = retStr.charAt(i);
             if (curChar==' ')
                 retbuf.append("%20");
             else
                 retbuf.append(retStr.charAt(i));
         }
         return retbuf.toString();

    }

    public static String resolveRelative(String url, short protocol_type, String strUrl)
    {
        String res = "";

        boolean bAbsolute = false;

        // Code 0 is resolved against the base; codes 1, 5 and 9 are returned trimmed, after the
        // query-slash step; every other code returns url untouched.
        switch (protocol_type)
        {
            case 0:
                bAbsolute = false;
                break;

            case 9:
                bAbsolute = true;
                break;

            case 1:
            case 5:
                bAbsolute = true;
                break;

            default:
                return url;
        }

        try {
            if (url == null || url.length() <= 0)
            {
                if (strUrl == null || strUrl.length() <= 0)
                {
                    // With neither a reference nor a base, a fixed default home URL is the result.
                    res = "http://home.example/";
                }
                else
                {
                    res = strUrl;
                    return addSlashBeforeQuery(res);
                }
            }
            else
            {
                String r=url.trim();
                if (r.length() <= 0)
                {
                    // A reference made only of whitespace is returned as it was given, spaces
                    // included.
                    res=url;
                    return addSlashBeforeQuery(res);
                }

                if (bAbsolute)
                {
                    res=r;
                    return addSlashBeforeQuery(res);
                }
                else
                {
                    if (strUrl == null || strUrl.length() <= 0)
                    {
                        res=url;
                        return addSlashBeforeQuery(res);
                    }

                    String str = strUrl.trim();
                    if (str.length() <= 0)
                    {
                        res=url;
                        return addSlashBeforeQuery(res);
                    }

                    // Get rid of the query string, if any
                    int pos=str.indexOf('?');
                    // The query is removed only when '?' is at an index above 0.
                    if (pos>0) {
                        str=str.substring(0,pos);
                    }

                    // Skip the scheme when the base starts with "http"
                    int schemeEnd = 0;
                    // A base shorter than four chars makes substring throw, and the catch at the
                    // end turns that into the default home URL.
                    if (str.substring(0,4).toLowerCase().compareTo("http")==0) {
                        schemeEnd = 8;
                    }

                    // Get the end of the host part of the string
                    int hostEnd = 0;
                    if (schemeEnd>0) {
                        hostEnd = str.indexOf('/',8);
                    } else {
                        hostEnd = str.indexOf('/',0);
                    }
                    if (hostEnd<=0) {
                        hostEnd = str.length();
                    }

                    // pathEnd is the last '/', marking the end of the base's directory.
                    int pathEnd = str.lastIndexOf('/');
                    if (pathEnd<schemeEnd) { // no path
                        pathEnd = str.length();
                    }


                    int containerLength = str.length();;
                    // a fragment-only reference is returned as it is
                    if (url.startsWith("#"))
                    {
                        return url;
                    }

                    // A reference starting with '/' keeps only the scheme and host of the base.
                    if (r.length() > 0 && r.charAt(0) == '/')
                    {
                          containerLength = hostEnd;
                    } else
                    if (r.startsWith("./"))
                    {
                          containerLength = pathEnd;
                          r = r.substring(2);
                      } else
                      {
                        // count and strip the leading "../" parts
                        int levels = -1;
                        boolean more = true;
                        while (more) {
                          ++levels;
                          more = r.startsWith("../");
                          if (more) {
                              r = r.substring(3);
                          }
                        }

                         containerLength = pathEnd;
                         while (levels-- > 0) {
                             pathEnd=str.lastIndexOf('/',containerLength - 1);
                             if (pathEnd>0&&hostEnd<=pathEnd) {
                                containerLength = pathEnd;
                            }
                        }
                      }


                  str=str.substring(0,containerLength);

                    // Joins base and reference with exactly one '/': it adds one when neither side
                    // has it and drops the reference's when both do.
                    if (r == null || r.length() == 0)
                    {
                        res = str;
                        return addSlashBeforeQuery(res);
                    }
                    else if (r.charAt(0) != '/' && str.length() > 0 && str.charAt(str.length() - 1) != '/')
                    {
                        res = str + '/' + r;
                        return addSlashBeforeQuery(res);
                    }
                    else if (r.charAt(0) == '/' && str.length() > 0 && str.charAt(str.length() - 1) == '/')
                    {
                        res = str + r.substring(1, r.length());
                        return addSlashBeforeQuery(res);
                    }
                    else
                    {
                        res = str + r;
                        return addSlashBeforeQuery(res);
                    }
                }

            }
        } catch (Exception e) {
            // Any exception during resolution yields the default home URL.
            res = "http://home.example/";
        }
        return res;
    }


    /**
     * if the query string exists, and '/' should be inserted before the query string, insert it.
     * 
     * 
     * */
    private static String addSlashBeforeQuery(String str)
    {
        try
        {
            // Find query string start offset.
            final int queryStrStart = str.indexOf('?');
            // No query string, or it already follows a '/'.
            if (queryStrStart < 0 || str.indexOf("/?")>0)
            {
                return str;
            }

            // Hostname end.
            final int hostNameEnd = str.indexOf('/', 8);
            int end = hostNameEnd > 0 ? hostNameEnd : str.length();
            
            // 检查后面是否有斜杠
            int slashCnt = str.indexOf('/', end);
            if (slashCnt >= 0) {
                return str;
            }
            StringBuffer sb = new StringBuffer(str);
            sb.insert(queryStrStart, '/');
            return sb.toString();

        }
        catch (Exception e)
        {

        }
        // Exceptions are swallowed and the input is returned unchanged.
        return str;
    }

	public static String getBaseUrl(String str) {
		String baseUrl= str;

        int startPos = getAuthorityStart(str);
        // Find end of hostname.
        int hostNameEnd = str.indexOf('/', startPos);
        if (hostNameEnd > 0)
        {
            baseUrl = str.substring(0, hostNameEnd);
        }
        return baseUrl;
	}

    /**
     * Reads characters in two states: 0 collects a name up to '=', and 1 collects a value up to
     * '&'. Name chars are copied raw. In a value, chars accepted by isCharRight and existing "%XX"
     * triples are kept, and any other char is percent-encoded through encodeUrl. Example: "a=b
     * c&d" becomes "a=b%20c&d".
     */
    private static void appendEncodedQuery(StringBuffer formattedQueryStr,
            char[] queryChars, boolean utf8) {

        if (formattedQueryStr == null || queryChars == null) {
            return;
        }

        int flag = 0;
        StringBuffer name = new StringBuffer();
        StringBuffer value = new StringBuffer();
        for (int i = 0; i < queryChars.length; i++) {
            switch (flag) {
            case 0:
                // Only the first '=' switches state; a later '=' is kept in the value because
                // isCharRight accepts it.
                if (queryChars[i] == '=') {
                    flag = 1;
                    value = new StringBuffer();
                } else {
                    // In the name state an '&' is kept as part of the name, so "a&b=c" is written
                    // back as "a&b=c".
                    name.append(queryChars[i]);
                }
                break;

            case 1:
                if (queryChars[i] == '&') {
                    formattedQueryStr.append(name).append("=")
                            .append(value.toString()).append("&");
                    flag = 0;
                    name = new StringBuffer();
                    value = new StringBuffer();
                } else if (isCharRight(queryChars[i])) {
                    value.append(queryChars[i]);
                } else {
                    if (queryChars[i] == '%' && i < queryChars.length - 2
                            && CharTypes.isHexDigit(queryChars[i + 1])
                            && CharTypes.isHexDigit(queryChars[i + 2])) {

                        value.append(queryChars[i]).append(queryChars[i + 1])
                                .append(queryChars[i + 2]);
                        i += 2;
                    } else {
                        value.append(encodeUrl(String.valueOf(queryChars[i]),
                                utf8));
                    }

                }
                break;
            }
        }

        // A pair still open at the end is flushed without a trailing '&'.
        if (flag == 1) {
            formattedQueryStr.append(name).append("=").append(
                    value.toString());
        } else {
            // A trailing name with no '=' is written bare, and nothing is written when the input
            // ended with '&'.
            if (queryChars.length > 0 && queryChars[queryChars.length - 1] != '&') {
                formattedQueryStr.append(name);
            }
        }
    }

    /**
     * Returns the URL unchanged when it has no '?', has '?' at index 0, or ends with '?'; null
     * gives "".
     */
    public static String encodeQueryString(String url, boolean utf8) {

        if (url == null) {
            return "";
        }
        final int queryStart = url.indexOf("?");
        if (queryStart <= 0
                || (queryStart != -1 && queryStart == url.length() - 1)) {
            return url;
        }
        char[] fragmentChars = null;
        char[] queryChars = null;

        // Only a '#' after the '?' starts a fragment; a '#' before it stays in the prefix, which
        // is copied unchanged.
        int fragmentStart = url.lastIndexOf('#');
        if (fragmentStart > queryStart) {
            queryChars = url.substring(queryStart + 1, fragmentStart)
                    .toCharArray();
            fragmentChars = url.substring(fragmentStart + 1, url.length())
                    .toCharArray();
        } else {
            queryChars = url.substring(queryStart + 1, url.length())
                    .toCharArray();
        }

        StringBuffer formattedQueryStr = new StringBuffer();
        formattedQueryStr.append(url.substring(0, queryStart + 1));

        appendEncodedQuery(formattedQueryStr, queryChars, utf8);

        if (fragmentChars != null && fragmentChars.length > 0) {
            formattedQueryStr.append('#');
            // The fragment goes through the same name=value encoding as the query.
            appendEncodedQuery(formattedQueryStr, fragmentChars, utf8);
        }
        return formattedQueryStr.toString();
    }

    // Whether the char may stay unencoded in a query value.
	private static boolean isCharRight(char c) {
		// Character.isLowerCase and isUpperCase accept any Unicode letter, so non-ASCII letters
		// also stay unencoded.
		return (Character.isDigit(c) || Character.isLowerCase(c)
				|| Character.isUpperCase(c)
				|| (c == '-') || (c == '_') || (c == '.') || (c == '!')
				|| (c == '~') || (c == '+')) || (c == '$') || (c == '\'') || (c == '(') || (c == ')') || (c == '*') || (c == ',') 
			  || (c== ';') || (c=='=') || (c=='.') ||((c==':') || (c=='@') || (c=='/') || (c=='?'));
	}

	public static boolean isIpAddress(String url)
    {
        final String base = getBaseUrl(url).substring(getAuthorityStart(url));
        final String [] parts = GeneralUtils.splitBy(base, ".");
        if (parts.length != 4) return false;

        for (int i=0;i<4;i++) {
            final int j;
            try {
                j = Integer.parseInt(parts[i]);
                if (j<0 || j>=255) return false;
            }
            catch(Exception e) {
                return false;
            }
            // a zero first or last part is not accepted
            if (j == 0 && (i == 0 || i == 3)) {
                return false;
            }
        }
        return true;
    }

    public static String getHost(String url) {
    	final String [] info = splitUrl(url);
        return info != null && info.length > 1 ? info[1] : null;
	}

    public static String[] splitUrl(String url)
    {

        if (url == null || url.length() <= 0)
            return null;
        String [] info = new String[3];
        final String strOnlyPath = "/";
        final int startPos = getAuthorityStart(url);
        String path = strOnlyPath;
        int hostNameEnd = url.indexOf('/', startPos);
        // With no '/' after the host, the path stays "/".
        if (hostNameEnd < 0) // No path
            hostNameEnd = url.length();
        else {
            String strSubPath = url.substring(hostNameEnd);
            path = strSubPath;
            int querybegin = strSubPath.indexOf('?');
            // The path stops at '?'; only when there is no query does it stop at '#'.
            if (querybegin > 0)
                path = strSubPath.substring(0, querybegin);
            else {
                int fragmentbegin = strSubPath.indexOf('#');
                if (fragmentbegin > 0)
                    path = strSubPath.substring(0, fragmentbegin);
            }
        }
        if (hostNameEnd - startPos <= 0) {
            return null;
        }
        String strHost = null;
        if (hostNameEnd <= 0 && hostNameEnd == url.length()) {
            strHost = url.substring(startPos);
        } else {
            strHost = url.substring(startPos, hostNameEnd);
        }

        final int portIndex = strHost.indexOf(":");
        // Drops the port.
        if (portIndex > 0) {
            strHost = strHost.substring(0, portIndex);
        }
        // Get the domain from the host of the URL
        String [] segments = GeneralUtils.splitBy(strHost, ".");
        final int segmentCount = segments.length;
        String strDomain = null;

        if (segmentCount > 2) { // Cnn.com has 2, www.cnn.com has 3
            strDomain = "";
            for (int i = 1; i < segmentCount; i++) {
                strDomain = strDomain + "." + segments[i];
            }
        } else {
            strDomain = strHost;
        }
        
        info[0] = strDomain;
        info[1] = strHost;
        info[2] = path;
        return info;
    }
    

    private static int getAuthorityStart(String str)
    {
        int startPos = 0;
        final int end = str.length();
        for (int i = 0; i < end; i++) {
            final char currentChar = str.charAt(i);

            if (currentChar == '/') {
                if (i + 1 < end) {
                    if (str.charAt(i + 1) == '/') {
                        startPos = i + 2;
                        i++;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } else if (currentChar == '?') {
                break;
            }
        }
        return startPos;
    }

    public static boolean isValidUrl(String strUrl)
    {
        if (strUrl == null || strUrl.length() < 3) {
            return false;
        }
        if (strUrl.equals("http://") || strUrl.equals("http://http://")) {
          return false;
        }

        if (strUrl.startsWith("http://") && strUrl.length() < 11) {
            return false;
        }


        final int dotIndex = strUrl.indexOf('.');
        if (strUrl.startsWith("http://")) {
          if (dotIndex < 8) { // http://. but not http://a...
            return false;
          }
        } else {
          if (dotIndex <= 0) {
            return false;
          }
        }
        return true;
  }

    public static String getDomainSuffix(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        final int numDomainSuffixes = domainSuffixes.length;
        int dotLocation = -1;
        int i = 0;
        for (; i < numDomainSuffixes; i++) {
            dotLocation = url .indexOf(domainSuffixes[i]);
            if (dotLocation > 0) {
                break;
            }
        }

        if (i < numDomainSuffixes && dotLocation > 0) {
            String subUrl = url.substring(0, dotLocation);
            // The domain starts after the last '.' before the suffix, or after the last '/' when
            // there is no such '.'.
            dotLocation = subUrl.lastIndexOf('.');
            if (dotLocation <= 0) {
                dotLocation = subUrl.lastIndexOf('/');
            }

            String domain;
            if (dotLocation <= 0) {
                domain = url;
            } else {
                domain = url.substring(dotLocation + 1);
            }
            int colon = domain.indexOf(":");
            int slash = domain.indexOf("/");

            // When the text contains a '/', it is cut at the earlier of the first ':' and the
            // first '/'; otherwise it is left whole.
            if (colon < 0) {
                colon = slash;
            } else if (colon > slash) {
                colon = slash;
            }
            if (colon > 0) {
                domain = domain.substring(0, colon);
            }

            if (domain != null && !domain.startsWith(".")) {
                domain = "." + domain;
            }
            return domain;
        } else {
            // No known suffix found: take the host after "://"
            String strUrl = url;
            if (strUrl == null || strUrl.length() == 0) {
                return null;
            }

            int startPos = 0;
            startPos = strUrl.indexOf("://");
            if (startPos < 0) {
                return null;
            }

            String result = strUrl.substring(startPos + 3);

            int colon = result.indexOf(":");
            int slash = result.indexOf("/");

            if (colon < 0) {
                colon = slash;
            } else if (colon > slash) {
                colon = slash;
            }

            if (colon > 0) {
                result = result.substring(0, colon);
            }
            return result;
        }
    }
    
    /**
     * True only when the host from getHost ends with ".service.example"; a null url, or one with
     * no host, gives false.
     */
    public static final boolean isServiceDomain(String url) {
        if (url == null) 
            return false;
        
        String strHost = UrlUtils.getHost(url);
        if (strHost != null && strHost.endsWith(".service.example")) {
            return true;
        }
       
        return false;
    }
}
