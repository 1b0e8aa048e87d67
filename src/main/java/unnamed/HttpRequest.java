/*
 * Holds one outgoing request (type code, method, URL, headers, body, flags and queue priority)
 * together with its reply as it arrives. Reply bytes enter through appendData and pile up in a
 * buffer until nextChunk moves them to the body read by getRawBody. reset clears that reply state
 * before a retry, and the synchronized methods let one thread append while another takes chunks.
 * getDataLength sizes a POST including an upload file part, whose handle releaseConnection closes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A network request as the transport queues it, and the reply data it collects.
 */
public final class HttpRequest {
    // bytes buffered before a streamed (cacheable) reply is handed on
    public static int bufferLimit = 8192;

    private int type;                  // 51 page, 52 image, 53 css, 54 file, 55 prefetch, 56 download, 57 form, 100
    private String method = "GET";
    private String url;                // the URL asked for
    private String originalUrl;        // the URL fetched, after redirects
    private Hashtable headers = new Hashtable(4);
    private byte[] body;
    private String requestId;
    private String pageId;
    private String pageKey = NamedItem.nextId(); // -- a new page until the loader binds it to one
    private boolean viaProxy = false;
    private boolean async = false;
    private boolean cacheable = false;
    private int retryCount = 5;        // queue priority
    private boolean followRedirects = false;
    private int statusCode = -1;
    private String location;
    private long createdAt = GeneralUtils.now();
    private boolean closed = false;

    private ByteArrayOutputStream data; // reply bytes not yet handed on
    private byte[] chunk;              // reply bytes handed on
    private boolean complete = false;
    private int chunkCount = 0;
    private String response;

    public long elapsed;               // reply bytes read
    public int weight;                 // reply header size
    public int priority;               // request size estimate
    public UploadFile cacheEntry;      // file part of a multipart upload
    public Vector chunks;              // batched image URLs
    public Vector cookies;
    public Vector redirectChain;
    public String comment;
    public boolean secure;
    public boolean trusted;
    public boolean verbose;
    public boolean strict;
    public boolean streaming;
    public boolean cached;

    public HttpRequest(int type, String url, byte[] body) {
        this.type = type;
        this.url = url;
        this.originalUrl = url;
        this.body = body;
    }

    public HttpRequest(String url) {
        this(51, url, null);
    }

    /**
     * Returns the type field that the constructor sets.
     */
    public final int getMaxRedirects() {
        return type;
    }

    public final void setMaxRedirects(int type) {
        this.type = type;
    }

    public final String getMethod() {
        return method;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final String getUrl() {
        return url;
    }

    /**
     * Sets both the requested and the fetched URL; setOriginalUrl changes only the latter.
     */
    public final void setUrl(String url) {
        this.url = url;
        this.originalUrl = url;
    }

    public final String getOriginalUrl() {
        return originalUrl;
    }

    public final void setOriginalUrl(String url) {
        this.originalUrl = url;
    }

    public final void putHeader(String key, String value) {
        // Hashtable takes no null keys or values, so a null key is ignored and a null value
        // removes the header.
        if (key == null) return;
        if (value == null) headers.remove(key);
        else headers.put(key, value);
    }

    /**
     * Tries an exact match first, then scans for a case-insensitive one, so Content-Type is found
     * when asked for content-type.
     */
    public final String getHeader(String key) {
        String value = (String)headers.get(key);
        if (value != null || key == null) return value;
        for (Enumeration e = headers.keys(); e.hasMoreElements();) {
            String k = (String)e.nextElement();
            if (k.equalsIgnoreCase(key)) return (String)headers.get(k);
        }
        return null;
    }

    /**
     * Returns the live table; changes to it change this request.
     */
    public final Hashtable getHeaders() {
        return headers;
    }

    /**
     * Copies the entries into a fresh table, so later changes to the argument are not seen; null
     * leaves no headers.
     */
    public final void setHeaders(Hashtable table) {
        headers = new Hashtable(4);
        if (table == null) return;
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            headers.put(k, table.get(k));
        }
    }

    public final Enumeration getHeaderNames() {
        return headers.keys();
    }

    public final byte[] getBodyBytes() {
        return body;
    }

    // Content-Length of a POST: the file part (header, file, CRLF) goes before the body
    public final int getDataLength() {
        int length = body == null ? 0 : body.length;
        // Example: a 100-byte body, an 80-byte part header and a 1000-byte file give 1182.
        if (cacheEntry != null) length += cacheEntry.data.length + cacheEntry.size + 2;
        return length;
    }

    /**
     * Called as reply bytes arrive; the buffer is created at the size of the first non-empty
     * piece.
     */
    public final synchronized void appendData(byte[] b, int off, int len, boolean more) {
        if (b != null && len > 0) {
            if (data == null) data = new ByteArrayOutputStream(len);
            data.write(b, off, len);
        }
        // Set even when nothing is appended, so a final call with no bytes marks the reply
        // complete.
        complete = !more;
    }

    public final synchronized int getDataSize() {
        return data == null ? 0 : data.size();
    }

    // hands the bytes appended so far on as the body; true for the first chunk since reset()
    public final synchronized boolean nextChunk() {
        // Empties the buffer so the next call returns only newer bytes; chunk becomes null when
        // nothing was appended.
        chunk = data == null ? null : data.toByteArray();
        data = null;
        return chunkCount++ == 0;
    }

    public final byte[] getRawBody() {
        return chunk;
    }

    public final int getResponseLength() {
        return chunk == null ? 0 : chunk.length;
    }

    public final boolean isComplete() {
        return complete;
    }

    public final String getResponse() {
        return response;
    }

    /**
     * Text replies are stored whole and mark completion the same way as appendData.
     */
    public final void setResponse(String text, boolean more) {
        response = text;
        complete = !more;
    }

    /**
     * Returns the requestId field, which setRedirectUrl writes.
     */
    public final String getRedirectUrl() {
        return requestId;
    }

    public final void setRedirectUrl(String id) {
        requestId = id;
    }

    public final String getContentType() {
        return pageId;
    }

    public final void setContentType(String id) {
        pageId = id;
    }

    public final String getKey() {
        return pageKey;
    }

    public final void setKey(String key) {
        pageKey = key;
    }

    public final boolean isGzip() {
        return viaProxy;
    }

    public final void setGzip(boolean b) {
        viaProxy = b;
    }

    public final boolean isAsync() {
        return async;
    }

    public final void setAsync(boolean b) {
        async = b;
    }

    public final boolean isCacheable() {
        return cacheable;
    }

    public final void setCacheable(boolean b) {
        cacheable = b;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setRetryCount(int i) {
        retryCount = i;
    }

    public final boolean isFollowRedirects() {
        return followRedirects;
    }

    public final void setFollowRedirects(boolean b) {
        followRedirects = b;
    }

    public final void setStatusCode(int code) {
        statusCode = code;
    }

    public final int getStatusCodeValue() {
        return statusCode;
    }

    public final void setLocation(String s) {
        location = s;
    }

    public final long getCreatedAt() {
        return createdAt;
    }

    public final void setCreatedAt(long t) {
        createdAt = t;
    }

    // drops the reply of an earlier try
    public final synchronized void reset() {
        // Leaves the URL, headers, body, response text and closed flag as they are.
        data = null;
        chunk = null;
        chunkCount = 0;
        complete = false;
        elapsed = 0L;
        statusCode = -1;
    }

    public final void close() {
        // Only sets a flag; nothing here stops reading or frees resources.
        closed = true;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final void releaseConnection() {
        // Closes the file handle of the upload part, if there is one.
        if (cacheEntry != null) FileUtil.closeHandle(cacheEntry.handle);
    }
}
