package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP cache: expiry from the reply's Cache-Control / Expires (HttpCache.computeExpiry),
 * and pages, stylesheets and images kept in HttpCache's caches by the page loads that fetch them.
 */
public class StorageCacheTest
{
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
    }

    static class Done implements ResultListener2
    {
        boolean ended;

        public void onDataWithList( int kind, Object first, Vector rest ) { end( kind ); }
        public void onRecord( String id, String url, String referer ) { }
        public void onRecordWithParams( String url, String fileName, String length, Hashtable params ) { }
        public void onPair( String title, String url ) { }
        public void onList( int kind, Vector values ) { end( kind ); }
        public void onMessage( int kind, String text ) { end( kind ); }

        synchronized void end( int kind )
        {
            if ( kind == 518 )
                ended = true;
            notifyAll();
        }
    }

    // Loads a page as the page view does and waits for its end (event 518).
    static Document load( String path ) throws Exception
    {
        String id = "cache" + ( ++pages );
        Done done = new Done();
        loader.statisticsReporter.addLabeled( id, 0, done );
        loader.fetch( id, site.url( path ), null );
        Document page = loader.sessionStore.getEntry( id );
        synchronized ( done )
        {
            long end = System.currentTimeMillis() + 10000;
            while ( !done.ended && System.currentTimeMillis() < end )
                done.wait( 100 );
        }
        assertTrue( "the load of " + path + " did not end", done.ended );
        return page;
    }

    static byte[] png() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write( new java.awt.image.BufferedImage( 2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB ), "png", out );
        return out.toByteArray();
    }

    static long gmt( int year, int month, int day, int hour, int minute, int second )
    {
        Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
        cal.clear();
        cal.set( year, month, day, hour, minute, second );
        return cal.getTime().getTime();
    }

    static long expiry( String cacheControl, String expires )
    {
        HttpRequest reply = new HttpRequest( "http://x/" );
        reply.putHeader( "cache-control", cacheControl );
        reply.putHeader( "Expires", expires );
        return HttpCache.computeExpiry( reply );
    }

    @Test
    public void pagesStylesheetsAndImagesAreKeptUntilTheirExpiry() throws Exception
    {
        site.put( "/kept.html", 200, new String[] { "Content-Type: text/html", "Cache-Control: max-age=600" },
            ( "<html><head><title>Kept</title><link rel=\"stylesheet\" type=\"text/css\" href=\"/k.css\"/></head>"
            + "<body><p class=\"k\">text</p><img src=\"/fresh.png\"/><img src=\"/stale.png\"/></body></html>" ).getBytes() );
        site.put( "/k.css", 200, new String[] { "Content-Type: text/css", "Expires: Wed, 09 Jun 2038 10:18:14 GMT" }, ".k { color: #00ff00 }".getBytes() );
        site.put( "/fresh.png", 200, new String[] { "Content-Type: image/png", "Expires: Wed, 09 Jun 2038 10:18:14 GMT" }, png() );
        site.put( "/stale.png", 200, new String[] { "Content-Type: image/png", "Expires: Thu, 01 Jan 1998 00:00:00 GMT" }, png() );
        site.put( "/gone.html", 200, new String[] { "Content-Type: text/html", "Cache-Control: no-cache" },
            "<html><head><title>Gone</title></head><body>x</body></html>".getBytes() );
        Document page = load( "/kept.html" );
        Document gone = load( "/gone.html" );

        HttpCache cache = HttpCache.getInstance();
        String css = site.url( "/k.css" );
        assertTrue( cache.getFileCache().cache.containsKey( css ) );
        assertEquals( gmt( 2038, Calendar.JUNE, 9, 10, 18, 14 ), cache.getFileCache().cache.get( css ).deadline, 999L );
        assertTrue( cache.getMemoryCache().cache.containsKey( site.url( "/fresh.png" ) ) );
        assertFalse( "an expired image is still served", cache.getMemoryCache().cache.containsKey( site.url( "/stale.png" ) ) );
        assertTrue( cache.getIndexCache().cache.containsKey( HttpCache.makeKey( page.id, site.url( "/kept.html" ) ) ) );
        long left = cache.getIndexCache().cache.get( HttpCache.makeKey( page.id, site.url( "/kept.html" ) ) ).deadline - System.currentTimeMillis();
        assertTrue( "page expiry " + left, left > 590000L && left <= 600000L );
        assertFalse( cache.getIndexCache().cache.containsKey( HttpCache.makeKey( gone.id, site.url( "/gone.html" ) ) ) );

        load( "/kept.html" );
        assertEquals( "a fresh image was fetched again", 1, site.count( "/fresh.png" ) );
        assertEquals( "an expired image was not fetched again", 2, site.count( "/stale.png" ) );
    }

    // Images past the memory limit go to the record store and are read back whole; a flush drops
    // the ones no page uses any more and keeps the others.
    @Test
    public void imagesSpillToTheStoreAndAreDroppedOnlyWhenNoPageUsesThem() throws Exception
    {
        ImageCache images = HttpCache.getInstance().getMemoryCache();
        String page = HttpCache.makeKey( "spill", "http://x/page" ), other = HttpCache.makeKey( "keep", "http://x/other" );
        for ( int i = 0; i < 4; i++ )
        {
            byte[] data = new byte[60000];
            data[0] = (byte) i;
            data[59999] = (byte) ( i + 10 );
            images.putImage( i == 3 ? other : page, "http://x/big" + i + ".png", data ).deadline = Long.MAX_VALUE;
        }
        for ( int i = 0; i < 4; i++ )
        {
            byte[] data = ( (ByteBlobRecord) images.cache.get( "http://x/big" + i + ".png" ) ).data;
            assertEquals( 60000, data.length );
            assertEquals( i, data[0] );
            assertEquals( i + 10, data[59999] );
        }
        images.cache.put( page, null );
        HttpCache.getInstance().flush( false );
        assertNull( images.cache.get( "http://x/big0.png" ) );
        assertFalse( images.cache.containsKey( "http://x/big2.png" ) );
        assertEquals( 3, ( (ByteBlobRecord) images.cache.get( "http://x/big3.png" ) ).data[0] );
    }

    // computeExpiry's order: no-cache, then max-age (the number up to the next directive), then Expires; else never.
    @Test
    public void expiryFollowsCacheControlThenExpires() throws Exception
    {
        long now = System.currentTimeMillis();
        assertEquals( Long.MAX_VALUE, expiry( null, null ) );
        assertEquals( 0L, expiry( "No-Cache", "Wed, 09 Jun 2038 10:18:14 GMT" ) );
        assertEquals( now + 3600000L, expiry( "public, max-age=3600", null ), 1000L );
        assertEquals( now + 3600000L, expiry( "max-age=3600, must-revalidate", null ), 1000L );
        assertEquals( now + 60000L, expiry( "max-age=60", "Wed, 09 Jun 2038 10:18:14 GMT" ), 1000L );
        assertEquals( gmt( 2038, Calendar.JUNE, 9, 10, 18, 14 ), expiry( "private", "Wed, 09 Jun 2038 10:18:14 GMT" ), 999L );
        assertEquals( Long.MAX_VALUE, expiry( null, "not a date" ) );
    }

    // The date forms of Expires (and of cookies' expires): RFC 1123, RFC 850, and two-digit years.
    @Test
    public void httpDatesAreParsedInTheirForms() throws Exception
    {
        long day = gmt( 1994, Calendar.NOVEMBER, 6, 8, 49, 37 );
        assertEquals( day, GeneralUtils.parseHttpDate( "Sun, 06 Nov 1994 08:49:37 GMT" ), 999L );
        assertEquals( day, GeneralUtils.parseHttpDate( "Sunday, 06-Nov-94 08:49:37 GMT" ), 999L );
        assertEquals( day, GeneralUtils.parseHttpDate( "Sun, 06-Nov-1994 08:49:37 GMT" ), 999L );
        assertEquals( gmt( 2030, Calendar.JANUARY, 1, 0, 0, 0 ), GeneralUtils.parseHttpDate( "Tue, 01-Jan-30 00:00:00 GMT" ), 999L );
        assertEquals( 0L, GeneralUtils.parseHttpDate( "Sun, 06 Nov" ) );
        // asctime, its day padded with a space, in the phone's own zone
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set( 1994, Calendar.NOVEMBER, 6, 8, 49, 37 );
        assertEquals( local.getTime().getTime(), GeneralUtils.parseHttpDate( "Sun Nov  6 08:49:37 1994" ), 999L );
    }
}
