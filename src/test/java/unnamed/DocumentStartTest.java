package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Document jobs that need the started browser: the home page's mtt blocks (the parsers ask the shell which
 * tab shows) and the events of a WML deck loaded in the shown tab.
 */
public class DocumentStartTest
{
    static Pages site;

    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
        site = new Pages();
    }

    // Waits up to 10 s for the site to be asked for the path.
    static boolean asked( String path ) throws InterruptedException
    {
        for ( int i = 0; i < 200; i++ )
        {
            for ( int j = 0; j < site.requests.size(); j++ )
                if ( path.equals( ( (Pages.Request) site.requests.elementAt( j ) ).path ) )
                    return true;
            Thread.sleep( 50 );
        }
        return false;
    }

    static void open( String path )
    {
        synchronized ( Engine.getInstance().getLock() )
        {
            ( (Browser) ( (ScreenController) BrowserController.getNavigator().tabs.getSelectedItem() ).pageView ).openDialog( site.url( path ), true, null );
        }
    }

    static ButtonItem block( String id, String markup )
    {
        RequestLoader loader = RequestLoader.getInstance();
        loader.requestHomepage( id, markup, true );
        Document doc = loader.sessionStore.getEntry( id );
        assertEquals( 1, doc.anchors.size() );
        return (ButtonItem) doc.anchors.elementAt( 0 );
    }

    static int cells( ButtonItem block )
    {
        int count = 0;
        for ( DomNode child = block.firstChild; child != null; child = child.nextSibling )
            if ( child.getTypeCode() == 1000 )
                count++;
        return count;
    }

    // The kind comes from `type` in both markups (ThemeRenderer.loadIcon reads the same names as <input type>)
    @Test
    public void speedDialBlockIsFilledInHtmlAndWml()
    {
        ButtonItem html = block( "docHomeHtml", "<html><body><mtt type=\"mttsnapshot\" caption=\"Dial\" focus=\"true\"></mtt></body></html>" );
        assertEquals( "mttsnapshot", html.theme );
        assertEquals( "Dial", html.caption );
        assertTrue( html.focused );
        assertEquals( 8, cells( html ) );

        ButtonItem wml = block( "docHomeWml", "<?xml version=\"1.0\"?><wml><card><p><mtt type=\"mttsnapshot\" caption=\"Dial\"></mtt></p></card></wml>" );
        assertEquals( "mttsnapshot", wml.theme );
        assertEquals( "Dial", wml.caption );
        assertEquals( 8, cells( wml ) );
    }

    // When a deck shows, ResponseHandler.prefetchLinks runs its onenterforward event and starts its timer
    @Test
    public void wmlDeckRunsItsEnterEventAndTimer() throws Exception
    {
        String head = "<?xml version=\"1.0\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">";
        site.put( "/event.wml", "text/vnd.wap.wml", head + "<wml><card id=\"a\"><onevent type=\"onenterforward\">"
                + "<go href=\"/entered.wml\"/></onevent><p>event</p></card></wml>" );
        site.put( "/timer.wml", "text/vnd.wap.wml", head + "<wml><card id=\"a\" ontimer=\"/timed.wml\"><timer value=\"5\"/>"
                + "<p>timer</p></card></wml>" );
        site.put( "/entered.wml", "text/vnd.wap.wml", head + "<wml><card><p>entered</p></card></wml>" );
        site.put( "/timed.wml", "text/vnd.wap.wml", head + "<wml><card><p>timed</p></card></wml>" );

        open( "/event.wml" );
        assertTrue( asked( "/entered.wml" ) );
        open( "/timer.wml" );
        assertTrue( asked( "/timed.wml" ) );
    }
}
