package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cookies: Set-Cookie kept per domain and path in CookieManager, sent back on matching
 * requests only, persistent ones kept encrypted in "C1" across a restart.
 */
public class CookieTest
{
    static final String FUTURE = "Wed, 09 Jun 2038 10:18:14 GMT";
    static final String PAST = "Thu, 01 Jan 1998 00:00:00 GMT";
    static Pages site;

    @BeforeClass
    public static void setUp() throws Exception
    {
        Emulator.boot();
        site = new Pages();
    }

    // As HttpCommunicator joins them: the cookies for the URL go out, the reply's Set-Cookie come in.
    static HttpConnection get( String path ) throws Exception
    {
        String url = site.url( path );
        HttpConnection conn = (HttpConnection) Connector.open( url );
        Object cookie = CookieManager.getInstance().getCookieHeaders( url, false ).get( "Cookie" );
        if ( cookie != null )
            conn.setRequestProperty( "Cookie", cookie.toString() );
        conn.getResponseCode();
        CookieManager.getInstance().storeFromResponse( url, conn );
        conn.close();
        return conn;
    }

    static String sent( String path )
    {
        for ( int i = site.requests.size() - 1; i >= 0; i-- )
        {
            Pages.Request r = (Pages.Request) site.requests.elementAt( i );
            if ( r.path.equals( path ) )
                return r.headers.getFirst( "Cookie" );
        }
        return null;
    }

    // As BrowserController.shutdown() and the next start.
    static void restart() throws Exception
    {
        CookieManager.getInstance().shutdown();
        java.lang.reflect.Field f = CookieManager.class.getDeclaredField( "instance" );
        f.setAccessible( true );
        f.set( null, null );
    }

    static Vector[] setCookies( String[] lines )
    {
        Vector keys = new Vector(), values = new Vector();
        for ( int i = 0; i < lines.length; i++ )
        {
            int colon = lines[i].indexOf( ':' );
            keys.addElement( lines[i].substring( 0, colon ) );
            values.addElement( lines[i].substring( colon + 1 ).trim() );
        }
        return new Vector[] { keys, values };
    }

    static String cookies( String url )
    {
        return (String) CookieManager.getInstance().getCookieHeaders( url, false ).get( "Cookie" );
    }

    static boolean has( String header, String cookie )
    {
        return header != null && ( "; " + header + ";" ).indexOf( " " + cookie + ";" ) >= 0;
    }

    @Test
    public void cookiesAreSentBackOnMatchingRequestsAndKeptEncryptedAcrossARestart() throws Exception
    {
        site.put( "/shop/login", 200, new String[] { "Content-Type: text/html",
            "Set-Cookie: session=s1; path=/",
            "Set-Cookie: cart=c2; expires=" + FUTURE + "; path=/shop" }, "ok".getBytes() );
        site.put( "/shop/list", "text/html", "list" );
        site.put( "/news", "text/html", "news" );
        get( "/shop/login" );
        get( "/shop/list" );
        assertTrue( sent( "/shop/list" ), has( sent( "/shop/list" ), "session=s1" ) && has( sent( "/shop/list" ), "cart=c2" ) );
        get( "/news" );
        assertEquals( "session=s1", sent( "/news" ) );

        RecordStore store = RecordStore.openRecordStore( "C1", false );
        assertTrue( store.getNumRecords() > 0 );
        store.closeRecordStore();
        assertTrue( "a cookie is stored in the clear", !Emulator.storeHolds( "C1", "cart" ) && !Emulator.storeHolds( "C1", "c2" ) );

        restart();
        get( "/shop/list" );
        assertEquals( "the persistent cookie only", "cart=c2", sent( "/shop/list" ) );
        CookieManager.getInstance().clear();
        restart();
        get( "/shop/list" );
        assertNull( sent( "/shop/list" ) );
    }

    // Domain rules: a cookie without Domain is kept for the site's domain, Domain= widens it to the
    // subdomains; a Domain the host is not in, or a bare top-level domain, is refused.
    @Test
    public void cookiesGoOnlyToTheirDomain() throws Exception
    {
        CookieManager cm = CookieManager.getInstance();
        cm.storeParsed( "http://www.example.com/", setCookies( new String[] {
            "Set-Cookie: own=1",
            "Set-Cookie: wide=2; Domain=example.com",
            "Set-Cookie: foreign=3; Domain=other.com",
            "Set-Cookie: tld=4; Domain=.com" } ) );
        String www = cookies( "http://www.example.com/a" );
        assertTrue( www, has( www, "own=1" ) && has( www, "wide=2" ) );
        assertTrue( www, !has( www, "foreign=3" ) && !has( www, "tld=4" ) );
        assertTrue( has( cookies( "http://img.example.com/" ), "wide=2" ) );
        assertNull( cookies( "http://www.other.com/" ) );
        assertNull( cookies( "http://www.badexample.com/" ) );
        assertNull( cookies( "http://www.com/" ) );
        // a site on a two-part host name gets its own cookies back
        cm.storeParsed( "http://short.org/login", setCookies( new String[] { "Set-Cookie: id=5; path=/" } ) );
        assertEquals( "id=5", cookies( "http://short.org/home" ) );
        assertNull( cookies( "http://other.org/" ) );
    }

    // Path rules and the ways a cookie is replaced or deleted (same name and path; a past expiry; Max-Age=0).
    @Test
    public void cookiesFollowTheirPathAndAreReplacedAndDeleted() throws Exception
    {
        CookieManager cm = CookieManager.getInstance();
        cm.storeParsed( "http://paths.example.net/", setCookies( new String[] {
            "Set-Cookie: a=1; path=/docs",
            "Set-Cookie: b=2; path=/",
            "Set-Cookie: c=3; expires=" + FUTURE + "; path=/",
            "Set-Cookie: d=4; expires=" + FUTURE + "; path=/" } ) );
        assertEquals( "b=2; c=3; d=4", cookies( "http://paths.example.net/img/x.png" ) );
        String docs = cookies( "http://paths.example.net/docs/1?q=2" );
        assertTrue( docs, has( docs, "a=1" ) && has( docs, "b=2" ) );
        cm.storeParsed( "http://paths.example.net/", setCookies( new String[] {
            "Set-Cookie: b=22; path=/",
            "Set-Cookie: c=; expires=" + PAST + "; path=/",
            "Set-Cookie: d=4; Max-Age=0; path=/" } ) );
        assertEquals( "b=22", cookies( "http://paths.example.net/" ) );
        restart();
        assertNull( "a deleted cookie came back after a restart", cookies( "http://paths.example.net/" ) );
    }

    // Set-QCookie (the proxy's cookies) may hold several cookies in one header, split at commas
    // outside the dates; they go out as QCookie, not as Cookie.
    @Test
    public void qCookiesAreSplitAndSentApart() throws Exception
    {
        CookieManager.getInstance().storeParsed( "http://q.example.org/", setCookies( new String[] {
            "Set-QCookie: q1=a; expires=Wed, 09-Jun-2038 10:18:14 GMT; path=/, q2=b; path=/" } ) );
        Hashtable headers = CookieManager.getInstance().getCookieHeaders( "http://q.example.org/", false );
        assertNull( headers.get( "Cookie" ) );
        assertEquals( "q1=a; q2=b", headers.get( "QCookie" ) );
    }
}
