package unnamed;

/**
 * One cookie of a Set-Cookie header.
 */
public final class CookieEntry
{
    public String name = null;
    public String value = null;
    public String expires = null;    // Expires date, null for a session cookie
    public long maxAge = -1L;        // Max-Age, -1 when not given, 0 deletes the cookie
    public String path = null;
    public String extra = null;      // attribute without a value (secure, HttpOnly)
    public String domain = null;
}
