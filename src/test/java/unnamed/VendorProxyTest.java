package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import mtt.server.MttServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The browser, started as a user starts it, with the vendor's servers stood in for on loopback:
 * "Сжатие WAP" (the compression proxy), push, and the security check of "Безопасный режим".
 */
public class VendorProxyTest
{
    static MttServer server;
    static Pages site;
    static BrowserController browser;

    @BeforeClass
    public static void start() throws Exception
    {
        server = new MttServer( 0 );
        site = new Pages();
        System.setProperty( "mtt.server", server.base );
        browser = Emulator.start();
    }

    @After
    public void directAgain()
    {
        Settings.getInstance().debugMode = false;
        browser.applySettings();
    }

    interface Check
    {
        boolean ok();
    }

    static void waitFor( String what, Check check ) throws InterruptedException
    {
        for ( int i = 0; i < 200; i++ )
        {
            if ( check.ok() )
                return;
            Thread.sleep( 50 );
        }
        fail( "timed out waiting for " + what );
    }

    static Browser page()
    {
        return (Browser) ( (ScreenController) browser.tabs.getSelectedItem() ).pageView;
    }

    static String text()
    {
        String text = page().getText();
        return text == null ? "" : text;
    }

    static byte[] png() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write( new java.awt.image.BufferedImage( 4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB ), "png", out );
        return out.toByteArray();
    }

    static int count( String func )
    {
        int n = 0;
        for ( int i = 0; i < server.calls.size(); i++ )
            if ( func.equals( server.calls.elementAt( i ) ) )
                n++;
        return n;
    }

    @Test
    public void withCompressionAPageAndItsImagesComeThroughTheProxy() throws Exception
    {
        site.put( "/p.png", 200, new String[] { "Content-Type: image/png" }, png() );
        // the site's page is windows-1251: the proxy hands it on as UTF-8
        site.put( "/p.html", 200, new String[] { "Content-Type: text/html; charset=windows-1251" },
            "<html><head><title>Прокси</title></head><body><p>Страница через прокси</p><img src=\"/p.png\" alt=\"pic\"></body></html>".getBytes( "windows-1251" ) );
        Settings.getInstance().debugMode = true;
        browser.applySettings();
        int before = count( "proxy" );
        browser.openPageInTab( -1, -1, site.url( "/p.html" ), null );
        waitFor( "the page", new Check() { public boolean ok() { return text().indexOf( "Страница через прокси" ) >= 0; } } );
        waitFor( "the image", new Check() { public boolean ok() { return Engine.getImage( site.url( "/p.png" ) ) != null; } } );
        assertTrue( count( "proxy" ) >= before + 2 );
        for ( int i = 0; i < site.requests.size(); i++ )
            if ( ( (Pages.Request) site.requests.elementAt( i ) ).path.startsWith( "/p." ) )
                assertNull( "no direct request", ( (Pages.Request) site.requests.elementAt( i ) ).headers.getFirst( "Q-UA" ) );
    }

    @Test
    public void aDirectRequestThatFailsIsRetriedThroughTheProxy() throws Exception
    {
        final Vector seen = new Vector();
        site.server.createContext( "/flaky", new com.sun.net.httpserver.HttpHandler()
        {
            public void handle( com.sun.net.httpserver.HttpExchange x ) throws java.io.IOException
            {
                seen.addElement( x.getRequestHeaders().getFirst( "Q-UA" ) == null ? "proxy" : "direct" );
                byte[] body = "<html><body>Вторая попытка</body></html>".getBytes( "UTF-8" );
                x.getResponseHeaders().add( "Content-Type", "text/html; charset=utf-8" );
                x.sendResponseHeaders( seen.size() == 1 ? 503 : 200, body.length );
                x.getResponseBody().write( body );
                x.close();
            }
        } );
        browser.openPageInTab( -1, -1, site.url( "/flaky" ), null );
        waitFor( "the page", new Check() { public boolean ok() { return text().indexOf( "Вторая попытка" ) >= 0; } } );
        assertEquals( "direct", seen.elementAt( 0 ) );
        assertEquals( "proxy", seen.elementAt( 1 ) );
    }

    static Object field( Object o, String name ) throws Exception
    {
        java.lang.reflect.Field f = o.getClass().getDeclaredField( name );
        f.setAccessible( true );
        return f.get( o );
    }

    static Object banner() throws Exception
    {
        return field( browser.tabs.getSelectedItem(), "banner" );
    }

    static int selection()
    {
        try
        {
            return banner() == null ? -9 : ( (ConfirmDialog) banner() ).selection;
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    // the message MainCanvas shows over the screen
    static String message()
    {
        try
        {
            return String.valueOf( field( MainCanvas.getInstance(), "message" ) );
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    @Test
    public void anMttpushTagSubscribesAndThePushedCountIsShown() throws Exception
    {
        waitFor( "the start-up verify", new Check() { public boolean ok() { return server.calls.contains( "verify" ); } } );
        server.queuePush( 101, "offlinemsgnum=3" );
        site.put( "/push.html", "text/html; charset=utf-8", "<html><body><p>Почта</p><mttpush appid=\"101\" tick=\"90\" global=\"1\" target=\"" + site.url( "/mbox" ) + "\"></mttpush></body></html>" );
        browser.openPageInTab( -1, -1, site.url( "/push.html" ), null );
        // the tag books the poll on the timer, at the tag's tick
        final Hashtable tasks = (Hashtable) field( Scheduler.getInstance(), "tasks" );
        final int[] id = { -1 };
        waitFor( "the push timer", new Check() { public boolean ok() {
            for ( Enumeration e = tasks.keys(); e.hasMoreElements(); )
            {
                Object key = e.nextElement();
                Object[] task = (Object[]) tasks.get( key );
                if ( task != null && task[1] == PushManager.getInstance() )
                    id[0] = ( (Integer) key ).intValue();
            }
            return id[0] >= 0; } } );
        long due = ( (Long) ( (Object[]) tasks.get( new Integer( id[0] ) ) )[0] ).longValue() - System.currentTimeMillis();
        assertTrue( "due in " + due, due > 80000 && due <= 90000 );
        // its time comes: the poll goes out and the count it brings is shown
        Scheduler.getInstance().schedule( id[0], 0, PushManager.getInstance() );
        waitFor( "the push poll", new Check() { public boolean ok() { return server.calls.contains( "push" ); } } );
        waitFor( "the count", new Check() { public boolean ok() {
            return message().startsWith( "3" ); } } );
        // and the poll is booked again
        waitFor( "the next poll", new Check() { public boolean ok() { return tasks.get( new Integer( id[0] ) ) != null; } } );
    }

    @Test
    public void inSafeModeABlockedSiteGetsTheWarningAndDontWarnIsKept() throws Exception
    {
        // www.bad.com is the site on 127.0.0.1, reached through the JVM's http proxy setting
        System.setProperty( "http.proxyHost", "127.0.0.1" );
        System.setProperty( "http.proxyPort", String.valueOf( site.server.getAddress().getPort() ) );
        server.blockList.addElement( "www.bad.com" );
        server.securityText = "Сайт в чёрном списке";
        site.put( "/bad.html", "text/html; charset=utf-8", "<html><body><p>Плохой сайт</p></body></html>" );
        assertTrue( Settings.getInstance().hapticOn );
        browser.openPageInTab( -1, -1, "http://www.bad.com/bad.html", null );
        waitFor( "the page", new Check() { public boolean ok() { return text().indexOf( "Плохой сайт" ) >= 0; } } );
        waitBanner( "the warning", true );
        assertEquals( "Сайт в чёрном списке", new String( (char[]) ( (Vector) field( banner(), "lines" ) ).elementAt( 0 ) ).trim() );
        // "don't warn for this site" with the keys: into the page (the banner takes the focus), over to its
        // second choice, fire; kept for the next visit
        if ( browser.tabs.popup.isActive() )
            Emulator.press( -6 );    // a tip the failed loads of other tests left open
        waitFor( "no popup", new Check() { public boolean ok() { return !browser.tabs.popup.isActive(); } } );
        assertTrue( browser.tabs.active );
        Emulator.press( -2 );
        waitFor( "the banner's focus", new Check() { public boolean ok() { return selection() == 0; } } );
        Emulator.press( -4 );
        waitFor( "don't warn", new Check() { public boolean ok() { return selection() == 1; } } );
        Emulator.press( -5 );
        waitFor( "the message", new Check() { public boolean ok() { return message().startsWith( "Браузер больше не будет" ); } } );
        Thread.sleep( 300 );    // the UI thread ends the key's work
        assertNull( banner() );
        int checks = count( "security" );
        browser.openPageInTab( -1, -1, "http://www.bad.com/bad.html?again", null );
        waitFor( "the page again", new Check() { public boolean ok() { return text().indexOf( "Плохой сайт" ) >= 0; } } );
        Thread.sleep( 500 );
        assertNull( banner() );
        assertEquals( checks, count( "security" ) );
    }

    // Waits until the warning shows (or is gone).
    static void waitBanner( String what, final boolean shown ) throws InterruptedException
    {
        waitFor( what, new Check() { public boolean ok() { try { return ( banner() != null ) == shown; } catch ( Exception e ) { return false; } } } );
    }

    // A page of a blocked host, then one of a safe host in the same tab, then Back and Forward between them:
    // the hosts are the site on 127.0.0.1, reached through the JVM's http proxy setting.
    static void flaggedThenSafe( String blocked, String safe ) throws Exception
    {
        System.setProperty( "http.proxyHost", "127.0.0.1" );
        System.setProperty( "http.proxyPort", String.valueOf( site.server.getAddress().getPort() ) );
        server.blockList.addElement( "www." + blocked + ".com" );
        site.put( "/" + blocked + ".html", "text/html; charset=utf-8", "<html><body><p>Злой сайт</p></body></html>" );
        site.put( "/" + safe + ".html", "text/html; charset=utf-8", "<html><body><p>Хороший сайт</p></body></html>" );
        browser.openPageInTab( -1, -1, "http://www." + blocked + ".com/" + blocked + ".html", null );
        waitBanner( "the warning", true );
        waitFor( "the flagged page", new Check() { public boolean ok() { return text().indexOf( "Злой сайт" ) >= 0; } } );
        page().openDialog( "http://www." + safe + ".com/" + safe + ".html", true, null );
        waitFor( "the safe page", new Check() { public boolean ok() { return text().indexOf( "Хороший сайт" ) >= 0; } } );
        waitBanner( "no warning", false );
        page().goBack();
        waitBanner( "the warning on Back", true );
        page().isKeyHandled( 0 );
        waitBanner( "no warning on Forward", false );
    }

    @Test
    public void aSafePageAfterAFlaggedOneInTheSameTabClearsTheWarning() throws Exception
    {
        flaggedThenSafe( "evil", "fine" );
    }

    @Test
    public void withCompressionASafePageAfterAFlaggedOneClearsTheWarning() throws Exception
    {
        Settings.getInstance().debugMode = true;
        browser.applySettings();
        int before = count( "proxy" );
        flaggedThenSafe( "vile", "good" );
        assertEquals( "both through the proxy, Back and Forward with no request", before + 2, count( "proxy" ) );
    }

    @Test
    public void withCompressionAPageOnTheProxysOwnAddressEndsAndTheProxyGoesOn() throws Exception
    {
        site.put( "/after.html", "text/html", "<html><body><p>После</p></body></html>" );
        Settings.getInstance().debugMode = true;
        browser.applySettings();
        int before = count( "proxy" );
        // the proxy fetches an address of its own while it answers the browser: the answer, no page, is
        // offered as a download
        browser.openPageInTab( -1, -1, server.base + "own", null );
        waitFor( "the proxy's answer", new Check() { public boolean ok() { return MainCanvas.getInstance().getCurrentScreen() instanceof DownloadPage; } } );
        assertTrue( count( "proxy" ) > before );
        MainCanvas.getInstance().restoreScreen();
        browser.openPageInTab( -1, -1, site.url( "/after.html" ), null );
        waitFor( "the next page", new Check() { public boolean ok() { return text().indexOf( "После" ) >= 0; } } );
    }
}
