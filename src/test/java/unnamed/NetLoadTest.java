package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Page loading over real HTTP: each job goes from RequestLoader through HttpCommunicator,
 * ConfigHolder and ResponseHandler to a parsed Document, against a web site on 127.0.0.1.
 */
public class NetLoadTest
{
    static final String HTML = "<html><head><title>Hello page</title><link rel=\"stylesheet\" type=\"text/css\" href=\"/s.css\"/></head>"
        + "<body><p class=\"hot\">Hello <b>world</b></p><img src=\"/i.png\"/><img src=\"/stale.png\"/></body></html>";
    static Pages site;
    static RequestLoader loader;
    static int pages;

    @BeforeClass
    public static void setUp() throws Exception
    {
        Emulator.boot();
        loader = RequestLoader.getInstance();
        loader.start();
        site = new Pages();
        site.put( "/hello.html", "text/html; charset=utf-8", "<html><head><title>Hello page</title></head><body><p>Hello <b>world</b></p></body></html>" );
    }

    // The events of one page id, as the page view gets them.
    static class Events implements ResultListener2
    {
        final Vector kinds = new Vector();

        public void onDataWithList( int kind, Object first, Vector rest ) { add( kind ); }
        public void onRecord( String id, String url, String referer ) { add( 1000 ); }
        public void onRecordWithParams( String url, String fileName, String length, Hashtable params ) { add( 1004 ); }
        public void onPair( String title, String url ) { add( 1005 ); }
        public void onList( int kind, Vector values ) { add( kind ); }
        public void onMessage( int kind, String text ) { add( kind ); }

        synchronized void add( int kind )
        {
            kinds.addElement( new Integer( kind ) );
            notifyAll();
        }

        boolean await( int kind ) throws InterruptedException
        {
            return await( kind, 10000 );
        }

        synchronized boolean await( int kind, long millis ) throws InterruptedException
        {
            long end = System.currentTimeMillis() + millis;
            while ( !kinds.contains( new Integer( kind ) ) && System.currentTimeMillis() < end )
                wait( 100 );
            return kinds.contains( new Integer( kind ) );
        }
    }

    // A fresh page id with its listener; the Document the loader registers for it is taken right after.
    static class Load
    {
        final String id = "net" + ( ++pages );
        final Events events = new Events();
        Document page;

        Load()
        {
            loader.statisticsReporter.addLabeled( id, 0, events );
        }

        Load fetch( String path ) throws InterruptedException
        {
            loader.fetch( id, site.url( path ), null );
            page = loader.sessionStore.getEntry( id );
            assertNotNull( "no page registered for " + path, page );
            boolean ended = events.await( 518 );
            assertTrue( "the load of " + path + " did not end: " + events.kinds, ended );
            return this;
        }
    }

    static String text( DomNode node )
    {
        StringBuffer sb = new StringBuffer();
        for ( DomNode n = node; n != null; n = n.nextSibling )
        {
            if ( n instanceof TextNode && ( (TextNode) n ).chars != null )
                sb.append( ( (TextNode) n ).chars ).append( ' ' );
            sb.append( text( n.firstChild ) );
        }
        return sb.toString();
    }

    static DomNode styled( DomNode node, int color )
    {
        for ( DomNode n = node; n != null; n = n.nextSibling )
        {
            if ( n.poolEntry != null && n.poolEntry.color == color )
                return n;
            DomNode found = styled( n.firstChild, color );
            if ( found != null )
                return found;
        }
        return null;
    }

    static byte[] png() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write( new java.awt.image.BufferedImage( 2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB ), "png", out );
        return out.toByteArray();
    }

    static Pages.Request request( String path )
    {
        for ( int i = site.requests.size() - 1; i >= 0; i-- )
            if ( ( (Pages.Request) site.requests.elementAt( i ) ).path.equals( path ) )
                return (Pages.Request) site.requests.elementAt( i );
        return null;
    }

    @Test
    public void loadsHtmlAndWmlPages() throws Exception
    {
        site.put( "/card.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"Wml card\"><p>Hi wml</p></card></wml>" );
        Document html = new Load().fetch( "/hello.html" ).page;
        assertEquals( "Hello page", html.getTitle() );
        assertTrue( text( html.root ), text( html.root ).indexOf( "world" ) >= 0 );
        Document wml = new Load().fetch( "/card.wml" ).page;
        assertEquals( "Wml card", wml.getTitle() );
        assertTrue( text( wml.root ), text( wml.root ).indexOf( "Hi wml" ) >= 0 );
    }

    @Test
    public void followsRedirectsKeepingTheirCookies() throws Exception
    {
        site.put( "/r1", 302, new String[] { "Location: /r2", "Set-Cookie: first=1; path=/" }, new byte[0] );
        site.put( "/r2", 301, new String[] { "Location: " + site.url( "/landed.html" ), "Set-Cookie: second=2; path=/" }, new byte[0] );
        site.put( "/landed.html", "text/html", "<html><head><title>Landed</title></head><body>here</body></html>" );
        site.put( "/next.html", "text/html", "<html><head><title>Next</title></head><body>next</body></html>" );
        Document page = new Load().fetch( "/r1" ).page;
        assertEquals( "Landed", page.getTitle() );
        assertEquals( site.url( "/landed.html" ), page.originalUrl );
        assertEquals( "first=1", request( "/r2" ).headers.getFirst( "Cookie" ) );
        String cookie = request( "/landed.html" ).headers.getFirst( "Cookie" );
        assertTrue( cookie, cookie.indexOf( "first=1" ) >= 0 && cookie.indexOf( "second=2" ) >= 0 );
        // a form posted to an address that redirects is fetched again by GET
        site.put( "/moved", 302, new String[] { "Location: /next.html" }, new byte[0] );
        Load post = new Load();
        loader.submitRequest( post.id, site.url( "/moved" ), "POST", new Hashtable(), "a=1".getBytes() );
        assertTrue( post.events.await( 518 ) );
        assertEquals( "POST", request( "/moved" ).method );
        assertEquals( "GET", request( "/next.html" ).method );
        assertEquals( site.url( "/moved" ), request( "/next.html" ).headers.getFirst( "Referer" ) );
        // and on the next request to the same site
        new Load().fetch( "/next.html" );
        cookie = request( "/next.html" ).headers.getFirst( "Cookie" );
        assertTrue( cookie, cookie != null && cookie.indexOf( "first=1" ) >= 0 && cookie.indexOf( "second=2" ) >= 0 );
    }

    @Test
    public void resolvesARedirectedPageAgainstTheFolderItCameFrom() throws Exception
    {
        site.put( "/go", 302, new String[] { "Location: /sub/p.html" }, new byte[0] );
        site.put( "/sub/p.html", "text/html", "<html><head><title>Sub page</title></head><body>"
            + "<img src=\"pic.png\"/><a href=\"more.html\">More</a></body></html>" );
        site.put( "/sub/pic.png", 200, new String[] { "Content-Type: image/png" }, png() );
        Document page = new Load().fetch( "/go" ).page;
        assertEquals( "the image asked for in the folder", 1, site.count( "/sub/pic.png" ) );
        assertEquals( site.url( "/sub/more.html" ), new String( ( (TextElement) find( page.root, 246 ) ).text ) );
    }

    @Test
    public void decodesThePageCharsetFromTheHeaderOrTheMetaTag() throws Exception
    {
        site.put( "/cp.html", 200, new String[] { "Content-Type: text/html; charset=windows-1251" },
            "<html><head><title>Привет</title></head><body>мир</body></html>".getBytes( "windows-1251" ) );
        site.put( "/meta.html", 200, new String[] { "Content-Type: text/html" },
            "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\"/><title>你好</title></head><body>世界</body></html>".getBytes( "GB2312" ) );
        Document page = new Load().fetch( "/cp.html" ).page;
        assertEquals( "Привет", page.getTitle() );
        assertTrue( text( page.root ), text( page.root ).indexOf( "мир" ) >= 0 );
        // a charset named in the page itself counts when it is gb2312 or utf-8
        assertEquals( "你好", new Load().fetch( "/meta.html" ).page.getTitle() );
        // a gb2312 page whose text fills whole 8 KB chunks of the unpacked reply
        StringBuffer chinese = new StringBuffer();
        for ( int i = 0; i < 10000; i++ )
            chinese.append( i % 2 == 0 ? '世' : '界' );
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream g = new GZIPOutputStream( gz );
        g.write( ( "<html><body><p>" + chinese + "</p><p>end</p></body></html>" ).getBytes( "GB2312" ) );
        g.close();
        site.put( "/gb.html", 200, new String[] { "Content-Type: text/html; charset=gb2312", "Content-Encoding: gzip" }, gz.toByteArray() );
        assertEquals( chinese + " end ", text( new Load().fetch( "/gb.html" ).page.root ) );
    }

    @Test
    public void decodesGzipAndDeflateReplies() throws Exception
    {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream g = new GZIPOutputStream( gz );
        g.write( "<html><head><title>Gzip page</title></head><body>packed</body></html>".getBytes( "UTF-8" ) );
        g.close();
        ByteArrayOutputStream zl = new ByteArrayOutputStream();
        DeflaterOutputStream d = new DeflaterOutputStream( zl );
        d.write( "<html><head><title>Deflate page</title></head><body>packed</body></html>".getBytes( "UTF-8" ) );
        d.close();
        site.put( "/gz", 200, new String[] { "Content-Type: text/html", "Content-Encoding: gzip" }, gz.toByteArray() );
        site.put( "/zl", 200, new String[] { "Content-Type: text/html", "Content-Encoding: deflate" }, zl.toByteArray() );
        assertEquals( "Gzip page", new Load().fetch( "/gz" ).page.getTitle() );
        assertTrue( request( "/gz" ).headers.getFirst( "Accept-Encoding" ).indexOf( "gzip" ) >= 0 );
        assertEquals( "Deflate page", new Load().fetch( "/zl" ).page.getTitle() );
    }

    @Test
    public void fetchesImagesAndStylesheetsAndCachesThem() throws Exception
    {
        site.put( "/styled.html", "text/html", HTML );
        site.put( "/s.css", "text/css", ".hot { color: #ff0000 }" );
        site.put( "/i.png", 200, new String[] { "Content-Type: image/png", "Cache-Control: max-age=600" }, png() );
        site.put( "/stale.png", 200, new String[] { "Content-Type: image/png", "Cache-Control: no-cache" }, png() );
        Load first = new Load().fetch( "/styled.html" );
        assertEquals( 1, site.count( "/s.css" ) );
        assertEquals( 1, site.count( "/i.png" ) );
        assertNotNull( "the stylesheet was not applied", styled( first.page.root, 0xff0000 ) );
        assertTrue( first.events.kinds.contains( new Integer( 101 ) ) );
        assertNotNull( "the image was not stored", loader.imageCache.getImage( site.url( "/i.png" ) ) );
        Load second = new Load().fetch( "/styled.html" );
        assertEquals( 2, site.count( "/styled.html" ) );
        assertEquals( "a fresh image was fetched again", 1, site.count( "/i.png" ) );
        assertEquals( "a stale image was not fetched again", 2, site.count( "/stale.png" ) );
        assertNotNull( ( (DisplayItem) second.page.elements.getItem( 0 ) ).icon );
    }

    @Test
    public void submitsFormsByGetAndPost() throws Exception
    {
        site.put( "/form", "text/html", "<html><head><title>Got it</title></head><body>ok</body></html>" );
        new Load().fetch( "/form?q=hello+world&n=1" );
        assertEquals( "GET", request( "/form?q=hello+world&n=1" ).method );
        Hashtable headers = new Hashtable();
        headers.put( "Referer", site.url( "/hello.html" ) );
        Load post = new Load();
        loader.submitRequest( post.id, site.url( "/form" ), "POST", headers, "q=hello+world&n=1".getBytes() );
        post.page = loader.sessionStore.getEntry( post.id );
        assertTrue( post.events.await( 518 ) );
        assertEquals( "Got it", post.page.getTitle() );
        Pages.Request r = request( "/form" );
        assertEquals( "POST", r.method );
        assertEquals( "q=hello+world&n=1", new String( r.body ) );
        assertEquals( "application/x-www-form-urlencoded", r.headers.getFirst( "Content-Type" ) );
    }

    @Test
    public void countsTheTrafficOfAPageArrivingInChunks() throws Exception
    {
        StringBuffer big = new StringBuffer( "<html><head><title>Big</title></head><body>" );
        for ( int i = 0; i < 2000; i++ )
            big.append( "<p>line " ).append( i % 10 ).append( "</p>" );
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream g = new GZIPOutputStream( gz );
        g.write( big.append( "<p>the end</p></body></html>" ).toString().getBytes( "UTF-8" ) );
        g.close();
        site.put( "/big", 200, new String[] { "Content-Type: text/html", "Content-Encoding: gzip" }, gz.toByteArray() );
        long received = HttpCommunicator.getTotalBytesReceived();
        long sent = HttpCommunicator.getTotalBytesSent();
        Document page = new Load().fetch( "/big" ).page;
        // some 30 KB reach the parser in 8 KB chunks: all of the page is there
        assertTrue( text( page.root ).indexOf( "the end" ) > 0 );
        // the bytes on the wire (packed body and headers), not the unpacked page
        long got = HttpCommunicator.getTotalBytesReceived() - received;
        assertTrue( got + " for " + gz.size(), got > gz.size() && got < gz.size() + 500 );
        long put = HttpCommunicator.getTotalBytesSent() - sent;
        assertTrue( String.valueOf( put ), put > site.url( "/big" ).length() && put < 1000 );
        assertEquals( HttpCommunicator.getTotalBytesReceived(), RecordStoreCache2.getDb3().getLong( 0x40001 ) );
        assertEquals( HttpCommunicator.getTotalBytesSent(), RecordStoreCache2.getDb3().getLong( 0x40002 ) );
    }

    @Test
    public void stopCancelsALoad() throws Exception
    {
        final Object gate = new Object();
        final boolean[] open = new boolean[1];
        site.server.createContext( "/slow", new com.sun.net.httpserver.HttpHandler()
        {
            public void handle( com.sun.net.httpserver.HttpExchange x ) throws java.io.IOException
            {
                x.getResponseHeaders().add( "Content-Type", "text/html" );
                x.sendResponseHeaders( 200, 0 );
                x.getResponseBody().write( "<html><head><title>Slow</title></head><body><p>first</p>".getBytes() );
                x.getResponseBody().flush();
                synchronized ( gate )
                {
                    for ( long end = System.currentTimeMillis() + 10000; !open[0] && System.currentTimeMillis() < end; )
                        try { gate.wait( 100 ); } catch ( InterruptedException e ) { }
                }
                for ( int i = 0; i < 100; i++ )
                    x.getResponseBody().write( "<p>more of the slow page</p>".getBytes() );
                x.getResponseBody().write( "</body></html>".getBytes() );
                x.close();
            }
        } );
        Load load = new Load();
        loader.fetch( load.id, site.url( "/slow" ), null );
        assertTrue( load.events.await( 511 ) );
        loader.clearUrl( load.id );
        synchronized ( gate )
        {
            open[0] = true;
            gate.notifyAll();
        }
        assertFalse( "a stopped load went on: " + load.events.kinds, load.events.await( 518, 2000 ) );
        assertNull( loader.sessionStore.getEntry( load.id ) );
        assertEquals( "Hello page", new Load().fetch( "/hello.html" ).page.getTitle() );
    }

    static DomNode find( DomNode node, int type )
    {
        for ( DomNode n = node; n != null; n = n.nextSibling )
        {
            if ( n.getTypeCode() == type )
                return n;
            DomNode found = find( n.firstChild, type );
            if ( found != null )
                return found;
        }
        return null;
    }
}
