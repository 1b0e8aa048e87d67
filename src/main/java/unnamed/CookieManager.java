/*
 * Keeps HTTP cookies per domain in memory and persists the ones that carry an expiry, encrypted,
 * in the RecordStore named by RMS_NAME. Responses come in through storeFromResponse or
 * storeParsed. There, Set-Cookie and Set-QCookie headers are collected, split and parsed into
 * CookieEntry objects, then merged into one Category per domain, and the category is rewritten to
 * the store. getCookieHeaders walks the request host and its parent domains to build Cookie and
 * QCookie header values. On https it puts a session id, taken from an msid cookie, into the sid
 * QCookie. The constructor and clear reload all state from the store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Manages cookies for HTTP connections.
 * Singleton with persistent storage in RecordStore.
 */
public final class CookieManager {

    /**
     * Set by the constructor and cleared by shutdown; only shutdown reads it, so a second shutdown
     * call does nothing.
     */
    private boolean enabled = false;
    /**
     * Maps a domain key (a host, an IP, or a dotted parent domain such as ".example.com") to its
     * Category of plain cookies (children) and QCookies (items).
     */
    private Hashtable domains;
    /**
     * One reusable serialization buffer; saveDomain resets it before writing each record.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private DataOutputStream output = new DataOutputStream(buffer);
    /**
     * Created lazily by openStore, then set back to null at the end of loadRecords, so every later
     * save goes through openStore first.
     */
    private CryptoCipher cipher = null;
    private byte[] key = null;
    private static CookieManager instance = null;
    /**
     * Static and shared by the open and close helpers; null means closed.
     */
    private static RecordStore store;
    /**
     * Held only in memory and never persisted. parseCookies sets it and clear resets it to null.
     */
    private String sessionId;
    private static final String RMS_NAME = "C1";

    /**
     * Loading starts here, so the first getInstance call reads the whole store before it returns.
     */
    private CookieManager() {
        enabled = true;
        resetDomains();
    }

    /**
     * Creates the instance lazily on first use and returns the same object after that, even after
     * shutdown.
     */
    public static CookieManager getInstance() {
        if (instance == null)
            instance = new CookieManager();
        return instance;
    }

    
    /**
     * Empties the map in place when it already exists, then refills it from the store.
     */
    private void resetDomains() {
        if (domains != null)
            domains.clear();
        else
            domains = new Hashtable();
        loadRecords();
    }

    /**
     * Appends "name=value; " for each live cookie whose path matches. Expired cookies are removed
     * from sourceList itself, so reading headers also prunes the stored lists. Callers ignore the
     * returned string.
     */
    private String appendCookies(StringBuffer result, Vector sourceList, String path, boolean https) {
        boolean sidFound = false;
        // Session-id handling applies only when both the request is https and an id is known.
        https &= sessionId != null;
        for (int i = 0; i < sourceList.size(); i++) {
            CookieEntry cookie = (CookieEntry) sourceList.elementAt(i);
            if (isExpired(cookie)) {
                sourceList.removeElementAt(i);
                // Steps back so the element shifted into slot i is not skipped.
                i--;
                continue;
            }
            // Path matching is a plain prefix test: cookie path "/a" matches request path "/ab" as
            // well as "/a/b".
            if (cookie.path == null || path == null || path.startsWith(cookie.path)) {
                String value = cookie.value;
                if (cookie.name.equalsIgnoreCase("sid")) {
                    // A stored sid keeps its own value on plain requests; on https the captured
                    // session id replaces it.
                    value = https ? sessionId : value;
                    sidFound = true;
                }
                result.append(cookie.name).append("=").append(value).append("; ");
            }
        }
        // If no list held a sid cookie, the session id is still sent as "sid=...".
        if (!sidFound && https)
            result.append("sid").append("=").append(sessionId).append("; ");
        return result.toString();
    }

    /**
     * Gets Cookie and QCookie headers for a URL.
     */
    public final synchronized Hashtable getCookieHeaders(String url, boolean https) {
        // Returns a table with at most "Cookie" and "QCookie" keys. A URL that cannot be split, or
        // any exception, yields an empty or partly filled table.
        Hashtable headers = new Hashtable();
        StringBuffer key = new StringBuffer(30);
        StringBuffer cookies = new StringBuffer();
        StringBuffer qcookies = new StringBuffer();
        try {
            String[] parsed;
            if ((parsed = UrlUtils.splitUrl(url)) == null)
                return headers;
            int startIndex = 0;
            String domain = parsed[1];
            String path = parsed[2];
            String[] segments = null;
            int domainLen = 0;
            boolean isIP;
            // An IP address is looked up only as a whole; hostnames are also matched against their
            // parent domains.
            if (!(isIP = UrlUtils.isIpAddress(domain))) {
                segments = GeneralUtils.splitBy(domain, ".");
                domainLen = segments.length;
            }
            do {
                String domainKey = null;
                if (isIP)
                    domainKey = domain;
                else {
                    key.setLength(0);
                    // Only parent domains get a leading dot; the full host is looked up without
                    // one.
                    if (startIndex > 0)
                        key.append('.');
                    for (int i = startIndex; i < domainLen; i++)
                        key.append(segments[i]).append('.');
                    // Drops the '.' left after the last segment.
                    key.deleteCharAt(key.length() - 1);
                    domainKey = key.toString();
                }
                if (domains.containsKey(domainKey)) {
                    Category node = (Category) domains.get(domainKey);
                    if (node.children != null && node.children.size() > 0)
                        appendCookies(cookies, node.children, path, false);
                    // Only QCookies get the https flag, so sid substitution never touches the
                    // Cookie header.
                    if (node.items != null && node.items.size() > 0)
                        appendCookies(qcookies, node.items, path, https);
                }
            } while (!isIP && startIndex++ < domainLen - 2);
            if (cookies.length() > 0) {
                // Removes the final "; " separator that appendCookies left behind.
                cookies.delete(cookies.length() - 2, cookies.length());
                headers.put("Cookie", cookies.toString());
            }
            if (qcookies.length() > 0) {
                qcookies.delete(qcookies.length() - 2, qcookies.length());
                headers.put("QCookie", qcookies.toString());
            }
        } catch (Exception ignored) {
        }
        return headers;
    }

    /**
     * Each record holds one list of one category. Any failure other than a single cookie's
     * IOException deletes the whole store, so corrupt data is discarded rather than half loaded.
     */
    private void loadRecords() {
        try {
            RecordStore store = openStore();
            RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] data = store.getRecord(recordId);
                if (data != null && data.length > 0) {
                    // Loading passes mode 0 to the cipher, while saveDomain passes 1.
                    data = cipher.crypt(key, data, 0);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    // Layout: flag byte, category name, cookie count, then per cookie name, value,
                    // expires, a long maxAge, path, extra and domain. This matches what saveDomain
                    // writes.
                    byte isSecure = dis.readByte();
                    String category = dis.readUTF();
                    Category cat;
                    // Both records of a domain (flag 0 and flag 1) merge into the same Category.
                    if (domains.containsKey(category))
                        cat = (Category) domains.get(category);
                    else {
                        cat = new Category(category);
                        domains.put(category, cat);
                    }
                    int length = dis.readInt();
                    Vector children = new Vector();
                    for (int i = 0; i < length; i++) {
                        CookieEntry cookie = new CookieEntry();
                        // An IOException partway through leaves the remaining fields at their
                        // defaults, and the entry is still considered for adding.
                        try {
                            cookie.name = GeneralUtils.readNullableUtf(dis);
                            cookie.value = GeneralUtils.readNullableUtf(dis);
                            cookie.expires = GeneralUtils.readNullableUtf(dis);
                            cookie.maxAge = dis.readLong();
                            cookie.path = GeneralUtils.readNullableUtf(dis);
                            cookie.extra = GeneralUtils.readNullableUtf(dis);
                            cookie.domain = GeneralUtils.readNullableUtf(dis);
                        } catch (IOException ignored) {
                        }
                        // Expired cookies are dropped at load; the record is not rewritten until
                        // that list is saved again.
                        if (!isExpired(cookie))
                            children.addElement(cookie);
                    }
                    // The record id is kept so saveDomain can delete this record before writing
                    // its replacement; a flag other than 0 or 1 leaves the category unchanged.
                    if (isSecure == 1) {
                        cat.parentIndex = recordId;
                        cat.items = children;
                    } else if (isSecure == 0) {
                        cat.index = recordId;
                        cat.children = children;
                    }
                }
            }
        } catch (Exception e) {
            closeStore();
            RecordStore2.deleteStore(RMS_NAME);
        } finally {
            // Runs before the closeStore below, so the key is gone once loading ends, whether it
            // succeeded or not.
            cipher = null;
            key = null;
        }
        closeStore();
    }

    /**
     * Writes one list of a category as a single record: the QCookie list with flag 1 when
     * isSecure, otherwise the plain list with flag 0. Only cookies with an expires value are
     * written, so session cookies stay in memory only.
     */
    private void saveDomain(RecordStore store, Category category, boolean isSecure) throws Exception {
        if (category == null)
            return;
        Vector items;
        int index = -1;
        byte flag = 0;
        if (isSecure) {
            flag = 1;
            index = category.parentIndex;
            items = category.items;
        } else {
            index = category.index;
            items = category.children;
        }
        if (items != null) {
            int count = items.size();
            // count ends as the number of cookies with an expires value; it is written as the
            // record's cookie count and must match the loop below.
            for (int i = 0; i < items.size(); i++) {
                CookieEntry cookie = (CookieEntry) items.elementAt(i);
                if (cookie.expires == null)
                    count--;
            }
            if (count <= 0) {
                // no persistent cookie left: drop the stored one
                if (index >= 0)
                    store.deleteRecord(index);
                // A -1 index tells later saves there is no record to delete.
                if (isSecure)
                    category.parentIndex = -1;
                else
                    category.index = -1;
                return;
            }
            // Reset first, so no bytes from a previous record remain in the buffer.
            buffer.reset();
            output.writeByte(flag);
            output.writeUTF(category.name);
            output.writeInt(count);
            for (int i = 0; i < items.size(); i++) {
                CookieEntry cookie = (CookieEntry) items.elementAt(i);
                if (cookie.expires != null) {
                    cookie = (CookieEntry) items.elementAt(i);
                    try {
                        GeneralUtils.writeNullableUtf(output, cookie.name);
                        GeneralUtils.writeNullableUtf(output, cookie.value);
                        GeneralUtils.writeNullableUtf(output, cookie.expires);
                        output.writeLong(cookie.maxAge);
                        GeneralUtils.writeNullableUtf(output, cookie.path);
                        GeneralUtils.writeNullableUtf(output, cookie.extra);
                        GeneralUtils.writeNullableUtf(output, cookie.domain);
                    } catch (IOException ignored) {
                    }
                }
            }
            byte[] data = buffer.toByteArray();
            // Expects cipher and key to be set, which holds when the store came from openStore.
            byte[] encrypted = cipher.crypt(key, data, 1);
            if (data != null && data.length > 0) {
                // The old record is deleted and a new one added, so the record id changes on every
                // save and is written back to the category.
                if (index >= 0)
                    store.deleteRecord(index);
                int recordId = store.addRecord(encrypted, 0, encrypted.length);
                if (isSecure)
                    category.parentIndex = recordId;
                else
                    category.index = recordId;
            }
        }
    }

    /**
     * Returns two parallel vectors: slot 0 holds the header names ("Set-Cookie" or "Set-QCookie")
     * and slot 1 the matching values, whatever the local names suggest.
     */
    private static Vector[] extractSetCookies(HttpConnection conn) {
        Vector[] result = new Vector[2];
        Vector normal = new Vector();
        Vector qcookies = new Vector();
        try {
            String key;
            // Header indexes are read until the connection reports no key; an IOException keeps
            // whatever was gathered so far.
            for (int i = 0; (key = conn.getHeaderFieldKey(i)) != null; i++) {
                if (key.equalsIgnoreCase("Set-Cookie") || key.equalsIgnoreCase("Set-QCookie")) {
                    String value;
                    if ((value = conn.getHeaderField(i)) != null && value.length() > 0) {
                        normal.addElement(key);
                        qcookies.addElement(value);
                    }
                }
            }
        } catch (IOException ignored) {
        }
        result[0] = normal;
        result[1] = qcookies;
        return result;
    }

    /**
     * Splits a Set-QCookie header value into individual cookies.
     */
    private static String[] splitCookieHeader(String header) {
        // A comma splits two cookies only when the next '=' after it is not preceded by an
        // attribute name. Commas inside attribute values, such as an expires date, therefore stay
        // within one cookie.
        boolean isNextCookie = false;
        int length = header.length();
        int start = 0;
        int end = length;
        Vector result = new Vector();
        for (int i = 0; i < length; i++) {
            char next;
            if ((next = header.charAt(i)) == ',') {
                end = i;
                // A trailing comma closes the current cookie and adds nothing after it.
                if (i == length - 1)
                    isNextCookie = true;
                else {
                    for (int j = i + 1; j < length; j++) {
                        char c;
                        if ((c = header.charAt(j)) == '=') {
                            String prevWord = null;
                            // Checks at most the 7 characters before '='; seven is the length of
                            // the longest names tested ("expires", "max-age", "comment",
                            // "version").
                            if (j - 7 > 0)
                                prevWord = header.substring(j - 7, j).toLowerCase();
                            else
                                prevWord = header.substring(0, j).toLowerCase();
                            // The '=' belongs to an attribute of the same cookie, so scanning goes
                            // on to the next '='.
                            if (prevWord == null || prevWord.endsWith("path") || prevWord.endsWith("domain") || prevWord.endsWith("expires") || prevWord.endsWith("max-age") || prevWord.endsWith("comment") || prevWord.endsWith("version"))
                                continue;
                            isNextCookie = true;
                            break;
                        } else if (j == length - 1) {
                            // No cookie start was found before the end, so this segment runs to
                            // the end of the header, comma included.
                            end = length;
                            isNextCookie = true;
                            break;
                        } else if (c == ',') {
                            // Another comma comes first; setting i to j - 1 makes the outer loop's
                            // i++ land on it and test it afresh.
                            i = j - 1;
                            break;
                        }
                    }
                }
                if (isNextCookie) {
                    result.addElement(header.substring(start, end));
                    // Skips the comma. For "a=1; path=/, b=2", the comma at 11 yields "a=1;
                    // path=/", start becomes 12 and the tail gives " b=2".
                    start = ++end;
                    isNextCookie = false;
                }
            }
        }
        // No split happened, so the text up to end is the only cookie; otherwise the remaining
        // text after the last split is added.
        if (start == 0)
            result.addElement(header.substring(start, end));
        else if (start < length)
            result.addElement(header.substring(start));
        String[] out = new String[result.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = (String) result.elementAt(i);
        return out;
    }

    /**
     * Returns {plain cookies, QCookies}. An exception, such as a non-numeric Max-Age, leaves both
     * slots null; storeVectors then stores nothing from this response.
     */
    private Vector[] parseCookies(String host, Vector[] headers) {
        Vector[] result = new Vector[2];
        Vector normal = new Vector();
        Vector qcookies = new Vector();
        // msid values are captured as the session id only for hosts that TrafficHelper.isValid
        // accepts.
        boolean checkSid = TrafficHelper.isValid(host);
        try {
            Vector keys = headers[0];
            Vector values = headers[1];
            for (int i = 0; i < keys.size(); i++) {
                String key = (String) keys.elementAt(i);
                boolean isQCookie;
                if (key.equalsIgnoreCase("Set-Cookie"))
                    isQCookie = false;
                else if (key.equalsIgnoreCase("Set-QCookie"))
                    isQCookie = true;
                else
                    continue;
                String value = (String) values.elementAt(i);
                if (value != null && value.length() > 0) {
                    String[] cookieLines;
                    // Set-QCookie values may hold several cookies joined by commas; a Set-Cookie
                    // value is always treated as a single cookie.
                    if (isQCookie)
                        cookieLines = splitCookieHeader(value);
                    else {
                        cookieLines = new String[1];
                        cookieLines[0] = value;
                    }
                    for (int j = 0; j < cookieLines.length; j++) {
                        CookieEntry cookie = new CookieEntry();
                        String[] attributes = GeneralUtils.splitBy(cookieLines[j], ";");
                        for (int k = 0; k < attributes.length; k++) {
                            int eq;
                            // Only the name is trimmed, not the value. A part without '=' after
                            // the first position (such as a flag like "secure") is stored whole in
                            // extra, and the last such part wins.
                            if ((eq = attributes[k].indexOf("=")) > 0) {
                                String prop = attributes[k].substring(0, eq).trim();
                                value = attributes[k].substring(eq + 1);
                                // The first part is always the cookie's own name and value.
                                if (k == 0) {
                                    if (checkSid && prop.equalsIgnoreCase("msid"))
                                        sessionId = value;
                                    cookie.name = prop;
                                    cookie.value = value;
                                } else if (prop.equalsIgnoreCase("expires"))
                                    cookie.expires = value;
                                else if (prop.equalsIgnoreCase("Domain")) {
                                    // A domain that is neither the host itself nor already dotted
                                    // gets a leading dot: "example.com" becomes ".example.com".
                                    if (value != null && !value.equalsIgnoreCase(host) && !value.startsWith("."))
                                        value = new StringBuffer().append(".").append(value).toString();
                                    cookie.domain = value;
                                } else if (prop.equalsIgnoreCase("Max-Age"))
                                    cookie.maxAge = Integer.parseInt(value);
                                else if (prop.equalsIgnoreCase("Path"))
                                    cookie.path = value;
                            } else
                                cookie.extra = attributes[k];
                        }
                        // Accept cookies without a domain, or whose domain matches the host and is not a bare public suffix
                        if (cookie.domain == null || cookie.domain.length() <= 0 || host.endsWith(cookie.domain) && cookie.domain.indexOf('.', 1) > 0 && !".com.cn".equals(cookie.domain) && !"com.cn".equals(cookie.domain)) {
                            if (isQCookie) {
                                qcookies.addElement(cookie);
                            } else {
                                normal.addElement(cookie);
                            }
                        }
                    }
                }
            }
            result[0] = normal;
            result[1] = qcookies;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Merges each cookie into its domain's list and rewrites that domain's record once per cookie.
     * A cookie without a domain is filed under base.
     */
    private void storeCookies(String base, Vector cookies, boolean isSecure) {
        // Closes the shared store first; the first saveDomain call below reopens it, along with
        // cipher and key.
        closeStore();
        if (cookies == null || cookies.size() <= 0)
            return;
        for (int i = 0; i < cookies.size(); i++) {
            CookieEntry cookie = (CookieEntry) cookies.elementAt(i);
            String domain;
            if (cookie != null && cookie.domain != null) {
                domain = cookie.domain;
            } else {
                domain = base;
            }
            Category category;
            if (domains.containsKey(domain)) {
                category = (Category) domains.get(domain);
                Vector list;
                if (isSecure)
                    list = category.items;
                else
                    list = category.children;
                if (list == null) {
                    list = new Vector(1, 1);
                    if (isSecure)
                        category.items = list;
                    else
                        category.children = list;
                }
                boolean replaced = false;
                // An expired incoming cookie (for example Max-Age=0) that matches an existing one
                // deletes it. An unmatched one is appended whatever its expiry.
                boolean expired = isExpired(cookie);
                for (int j = 0; j < list.size(); j++) {
                    CookieEntry existing = (CookieEntry) list.elementAt(j);
                    boolean matches = false;
                    if (cookie != null) {
                        // Identity is name plus path, both case-insensitive, with null matching
                        // only null. Domain is not part of the match, so it is overwritten on
                        // update.
                        matches = ((existing.name != null && existing.name.equalsIgnoreCase(cookie.name)) || (existing.name == null && cookie.name == null)) && ((existing.path != null && existing.path.equalsIgnoreCase(cookie.path)) || (existing.path == null && cookie.path == null));
                    }
                    if (!matches)
                        continue;
                    if (expired)
                        list.removeElementAt(j);
                    else {
                        if (cookie != null) {
                            existing.value = cookie.value;
                            existing.expires = cookie.expires;
                            existing.maxAge = cookie.maxAge;
                            existing.extra = cookie.extra;
                            existing.domain = cookie.domain;
                        }
                        list.setElementAt(existing, j);
                    }
                    replaced = true;
                    break;
                }
                if (!replaced)
                    list.addElement(cookie);
            } else {
                category = new Category(domain);
                if (isSecure) {
                    if (category.items == null)
                        category.items = new Vector(1, 1);
                    category.items.addElement(cookie);
                } else {
                    if (category.children == null)
                        category.children = new Vector(1, 1);
                    category.children.addElement(cookie);
                }
                domains.put(domain, category);
            }
            try {
                // openStore runs before saveDomain's body, so cipher and key are present when
                // encrypting. A failed save leaves memory updated and the store unchanged.
                saveDomain(openStore(), category, isSecure);
            } catch (Exception e) {
            }
        }
    }

    
    /**
     * Reads the Set-Cookie and Set-QCookie headers straight from an open connection.
     */
    public final synchronized void storeFromResponse(String url, HttpConnection conn) {
        storeVectors(url, extractSetCookies(conn));
    }

    
    /**
     * headers must have the shape extractSetCookies returns: header names in slot 0, values in
     * slot 1.
     */
    public final synchronized void storeParsed(String url, Vector[] headers) {
        storeVectors(url, headers);
    }

    private void storeVectors(String url, Vector[] headers) {
        String encoded;
        String[] parsed;
        // The URL is run through encodeQueryString before splitting; an unparseable URL stores
        // nothing.
        if ((parsed = UrlUtils.splitUrl(encoded = UrlUtils.encodeQueryString(url, true))) == null)
            return;
        String scheme = parsed[0];
        String domain = parsed[1];
        // For an IP host the fallback category key is the address itself; otherwise it is the
        // first part returned by splitUrl.
        if (UrlUtils.isIpAddress(domain))
            scheme = domain;
        Vector[] parsedCookies = parseCookies(domain, headers);
        String finalDomain = scheme;
        CookieManager self = this;
        boolean dirty = false;
        try {
            if (parsedCookies == null || parsedCookies.length < 2)
                return;
            Vector standard;
            if ((standard = parsedCookies[0]) != null && standard.size() > 0) {
                self.storeCookies(finalDomain, standard, false);
                dirty = true;
            }
            Vector secure;
            if ((secure = parsedCookies[1]) != null && secure.size() > 0) {
                self.storeCookies(finalDomain, secure, true);
                dirty = true;
            }
            // Releases the store that saveDomain left open.
            if (dirty)
                closeStore();
        } catch (Exception e) {
        }
    }

    
    /**
     * Deletes the store, then resetDomains reloads from a freshly opened, empty store, so memory
     * ends empty as well.
     */
    public final synchronized void clear() {
        closeStore();
        RecordStore2.deleteStore(RMS_NAME);
        resetDomains();
        sessionId = null;
    }

    /**
     * A null cookie never expires. maxAge 0 always counts as expired, and a cookie with no expires
     * value lives on. Otherwise the parsed expires time is compared with
     * TrafficHelper.getElapsedMillis().
     */
    private static boolean isExpired(CookieEntry cookie) {
        if (cookie == null)
            return false;
        if (cookie.maxAge == 0)
            return true;
        if (cookie.expires == null)
            return false;
        if (GeneralUtils.parseHttpDate(cookie.expires) >= TrafficHelper.getElapsedMillis())
            return false;
        return true;
    }

    /**
     * Shuts down the CookieManager.
     */
    public final synchronized void shutdown() {
        // Clears memory and closes the store but leaves the records. The instance stays reachable
        // and afterwards returns empty headers until data is stored again.
        try {
            if (!enabled)
                return;
            enabled = false;
            closeStore();
            if (domains != null)
                domains.clear();
        } catch (Exception ignored) {
        }
    }

    /**
     * May return null if opening fails; callers rely on the resulting exception being caught.
     */
    private RecordStore openStore() {
        if (cipher == null)
            cipher = new CryptoCipher();
        // The key is derived from the cipher object by TrafficHelper.serialize, so a new cipher
        // means a new key.
        if (key == null)
            key = TrafficHelper.serialize(cipher);
        if (store != null)
            return store;
        try {
            store = RecordStore2.openStore(RMS_NAME, true);
        } catch (Exception ignored) {
        }
        return store;
    }

    /**
     * Static and tolerant of failure; store is set to null even when closing throws.
     */
    private static void closeStore() {
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception ignored) {
        }
        store = null;
    }
}
