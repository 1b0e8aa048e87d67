package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads that fail end in the browser's error page in the tab, not in a hang: the browser
 * is started as a user starts it and the tab's page view opens the address.
 */
public class NetErrorTest
{
    static Pages site;
    static ViewController view;

    @BeforeClass
    public static void setUp() throws Exception
    {
        BrowserController browser = Emulator.start();
        view = ( (ScreenController) browser.tabs.getSelectedItem() ).pageView;
        site = new Pages();
    }

    // Opens the address in the tab and waits up to 10 s for the page with this title.
    static boolean open( String url, String title ) throws InterruptedException
    {
        view.openDialog( url, true, null );
        for ( int i = 0; i < 200 && !( title.equals( view.getPath() ) && url.equals( view.getLabel() ) ); i++ )
            Thread.sleep( 50 );
        return title.equals( view.getPath() );
    }

    @Test
    public void showsTheErrorPageForAMissingPageAndARefusedConnection() throws Exception
    {
        assertTrue( view.getPath(), open( site.url( "/missing" ), "Ошибка" ) );
        assertTrue( view.getText(), view.getText().indexOf( "404" ) >= 0 );
        java.net.ServerSocket closed = new java.net.ServerSocket( 0, 1, java.net.InetAddress.getByName( "127.0.0.1" ) );
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        site.put( "/ok.html", "text/html", "<html><head><title>Fine</title></head><body>ok</body></html>" );
        assertTrue( open( site.url( "/ok.html" ), "Fine" ) );
        assertTrue( view.getPath(), open( refused, "Ошибка" ) );
        assertTrue( view.getText(), view.getText().indexOf( "6007" ) >= 0 );
    }

    @Test
    public void followsFiveRedirectsButNotASixth() throws Exception
    {
        for ( int i = 1; i <= 5; i++ )
            site.put( "/hop" + i, 302, new String[] { "Location: /hop" + ( i + 1 ) }, new byte[0] );
        site.put( "/hop6", "text/html", "<html><head><title>Sixth</title></head><body>end</body></html>" );
        assertTrue( view.getPath(), open( site.url( "/hop1" ), "Sixth" ) );
        site.put( "/loop", 302, new String[] { "Location: /loop" }, new byte[0] );
        assertTrue( view.getPath(), open( site.url( "/loop" ), "Ошибка" ) );
        assertEquals( 6, site.count( "/loop" ) );
    }
}
