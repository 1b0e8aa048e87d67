package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WML decks in a tab of the running browser (PageViewTest's site and helpers): #card jumps, an anchor's
 * <go> with its postfields, and the timers and onenterforward events of a deck.
 */
public class PageViewWmlTest
{
    static final String WML = "text/vnd.wap.wml";

    static String deck( String cards )
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" "
            + "\"http://www.wapforum.org/DTD/wml_1.1.xml\"><wml>" + cards + "</wml>";
    }

    static String lines( String card )
    {
        StringBuffer p = new StringBuffer();
        for ( int i = 0; i < 25; i++ )
            p.append( card ).append( " line " ).append( i ).append( "<br/>" );
        return p.toString();
    }

    @BeforeClass
    public static void setUp() throws Exception
    {
        PageViewTest.setUp();
        PageViewTest.site.put( "/after.wml", WML, deck( "<card id=\"a\" title=\"After\"><p>Target</p></card>" ) );
    }

    static Pages site()
    {
        return PageViewTest.site;
    }

    @Test
    public void cardLinksAndTimersScrollToTheirCard()
    {
        site().put( "/cards.wml", WML, deck( "<card id=\"c1\" title=\"Cards\" ontimer=\"#c3\"><timer value=\"10\"/><p>"
            + lines( "one" ) + "</p></card><card id=\"c2\"><p>" + lines( "two" ) + "</p></card>"
            + "<card id=\"c3\"><p><a href=\"#c1\">To one</a><br/>" + lines( "three" ) + "</p></card>" ) );
        int asked = site().requests.size();
        // the timer of 1 s jumps to the third card: the page ends its progress there
        Browser view = PageViewTest.open( "/cards.wml", "Cards" );
        PageModel page = view.getPageModel();
        assertTrue( "scrolled to the third card " + page.scrollY, page.scrollY < -200 );
        PageViewTest.key( -2 );
        assertEquals( "the focus on the card's link", "#c1", view.getCurrentScreen().url );
        PageViewTest.key( -5 );
        assertEquals( 0, page.scrollY );
        assertEquals( "one request, no history entry", asked + 1, site().requests.size() );
        assertFalse( view.isAllowed() );
    }

    @Test
    public void anchorPostsItsPostfieldsWithTheDeckVariables()
    {
        site().put( "/form.wml", WML, deck( "<card id=\"f\" title=\"Wml form\"><p>Name: <input name=\"nm\" value=\"Ivan\"/><br/>"
            + "<anchor>Send<go href=\"/echo?n=$(nm)\" method=\"post\"><postfield name=\"who\" value=\"$(nm)\"/>"
            + "<postfield name=\"x\" value=\"42\"/></go></anchor></p></card>" ) );
        site().put( "/echo", "text/html", "<html><head><title>Echo</title></head><body><p>ok</p></body></html>" );
        Browser view = PageViewTest.open( "/form.wml", "Wml form" );
        PageViewTest.key( -2 );
        PageViewTest.focus( 4 );
        view.setInputText( "Petr I" );
        PageViewTest.key( -2 );
        assertEquals( "Send", view.getCurrentScreen().text );
        PageViewTest.key( -5 );
        PageViewTest.waitTitle( "Echo" );
        Pages.Request sent = site().last();
        assertEquals( "POST", sent.method );
        assertEquals( "/echo?n=Petr%20I", sent.path );
        assertEquals( "who=Petr%20I&x=42", new String( sent.body ) );
        assertEquals( site().url( "/form.wml" ), sent.headers.getFirst( "Referer" ) );
        PageViewTest.soft( -7, "\u041d\u0430\u0437\u0430\u0434" );
        PageViewTest.waitTitle( "Wml form" );
    }

    @Test
    public void timerShowsTheDeckForItsTimeThenItsTarget()
    {
        site().put( "/wait.wml", WML, deck( "<card id=\"w\" title=\"Wait\" ontimer=\"/after.wml\"><timer value=\"30\"/><p>Wait</p></card>" ) );
        int before = site().count( "/after.wml" );
        browserOpen( "/wait.wml" );
        for ( int i = 0; i < 100 && !"Wait".equals( PageViewTest.view().getPath() ); i++ )
            PageViewTest.sleep( 50 );
        long shown = System.currentTimeMillis();
        for ( int i = 0; i < 200 && site().count( "/after.wml" ) == before; i++ )
            PageViewTest.sleep( 50 );
        long waited = System.currentTimeMillis() - shown;
        assertTrue( "the deck showed for " + waited + " ms", waited > 2500 && waited < 4500 );
        PageViewTest.waitTitle( "After" );
        assertTrue( "Back goes to the deck", PageViewTest.view().isAllowed() );
    }

    @Test
    public void onenterforwardShowsThePageTheLoaderFollows()
    {
        site().put( "/enter.wml", WML, deck( "<card id=\"e\" title=\"Enter\"><onevent type=\"onenterforward\">"
            + "<go href=\"/after.wml\"/></onevent><p>Enter</p></card>" ) );
        browserOpen( "/enter.wml" );
        PageViewTest.waitTitle( "After" );
        assertEquals( site().url( "/after.wml" ), PageViewTest.view().getLabel() );
        assertTrue( "Back goes to the deck", PageViewTest.view().isAllowed() );
    }

    // c1 links to its third card by the deck's address and by #c3; c3 ends with a link
    static void putLongDeck()
    {
        site().put( "/long.wml", WML, deck( "<card id=\"c1\" title=\"Long deck\"><p><a href=\"long.wml#c3\">Deck c3</a><br/>"
            + "<a href=\"#c3\">Hash c3</a><br/>" + lines( "one" ) + "</p></card><card id=\"c2\"><p>" + lines( "two" )
            + "</p></card><card id=\"c3\"><p>" + lines( "three" ) + "<a href=\"/after.wml\">End of three</a></p></card>" ) );
    }

    @Test
    public void deckAddressWithinTheDeckScrollsToItsCard()
    {
        putLongDeck();
        Browser view = PageViewTest.open( "/long.wml", "Long deck" );
        int asked = site().requests.size();
        PageViewTest.key( -2 );
        assertEquals( site().url( "/long.wml#c3" ), view.getCurrentScreen().url );
        PageViewTest.key( -5 );
        int byAddress = view.getPageModel().scrollY;
        assertTrue( "scrolled to the third card " + byAddress, byAddress < -400 );
        PageViewTest.key( '3' );
        PageViewTest.key( -2 );
        assertEquals( "#c3", view.getCurrentScreen().url );
        PageViewTest.key( -5 );
        assertEquals( "the same card as #c3", byAddress, view.getPageModel().scrollY );
        assertEquals( "no request", asked, site().requests.size() );
        assertFalse( "no history entry", view.isAllowed() );
        // and on the deck reached through a redirect
        site().put( "/to-long", 302, new String[] { "Location: /long.wml" }, new byte[0] );
        view = PageViewTest.open( "/to-long", "Long deck" );
        asked = site().requests.size();
        PageViewTest.key( -2 );
        PageViewTest.key( -5 );
        assertEquals( "no request", asked, site().requests.size() );
        assertFalse( "no history entry", view.isAllowed() );
    }

    @Test
    public void deckAddressFromAnotherPageOpensTheDeckAtItsCard()
    {
        putLongDeck();
        site().put( "/from.html", "text/html", "<html><head><title>From</title></head><body><a href=\"/long.wml#c3\">Open</a></body></html>" );
        PageViewTest.open( "/from.html", "From" );
        PageViewTest.key( -2 );
        PageViewTest.key( -5 );
        PageViewTest.waitTitle( "Long deck" );
        assertEquals( "/long.wml", site().last().path );
        assertTrue( "scrolled to the third card", PageViewTest.view().getPageModel().scrollY < -400 );
        assertTrue( PageViewTest.view().isAllowed() );
    }

    @Test
    public void afterAJumpDownScrollsThroughTheCardToItsLink()
    {
        putLongDeck();
        Browser view = PageViewTest.open( "/long.wml", "Long deck" );
        PageViewTest.key( -2 );
        PageViewTest.key( -2 );
        PageViewTest.key( -5 );
        PageModel page = view.getPageModel();
        int jumped = page.scrollY;
        assertNull( "no focus off the screen", view.getCurrentScreen() );
        PageViewTest.key( -5 );
        assertEquals( "Return follows nothing", "Long deck", view.getPath() );
        for ( int i = 0; i < 20 && view.getCurrentScreen() == null; i++ )
            PageViewTest.key( -2 );
        assertEquals( site().url( "/after.wml" ), view.getCurrentScreen().url );
        assertTrue( "scrolled down to it", page.scrollY < jumped && page.isVisible( page.currentNode ) );
        PageViewTest.key( -5 );
        PageViewTest.waitTitle( "After" );
    }

    static void browserOpen( String path )
    {
        PageViewTest.browser.openPageInTab( -1, -1, site().url( path ), null );
    }
}
