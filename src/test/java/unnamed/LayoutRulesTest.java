package unnamed;

import static org.junit.Assert.*;
import static unnamed.LayoutPageTest.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the layout and paint jobs rest on: plain (WML) against styled (HTML) pages, image sizes,
 * images off and dimmed, the night theme's page backgrounds, long select lists, the page slide.
 * Pages are opened in a tab of the running browser with LayoutPageTest's helpers.
 */
public class LayoutRulesTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        Pages site = LayoutPageTest.site = new Pages();
        site.put( "/w.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"c\" title=\"W\"><p>Plain WML text <a href=\"/b\">link</a></p></card></wml>" );
        site.put( "/h.html", "text/html", "<html><body><p>Plain WML text <a href=\"/b\">link</a></p></body></html>" );
        site.put( "/red.png", 200, new String[] { "Content-Type: image/png" }, LayoutPageTest.png( 30, 20, 0xff0000 ) );
        site.put( "/sized.html", "text/html", "<html><body><a href=\"/b\">top</a><br/><img src=\"/red.png\" width=\"60\" height=\"40\"/><br/>"
            + "<img src=\"/red.png\" width=\"120\" height=\"10\"/><br/><img src=\"/red.png\" alt=\"red\"/></body></html>" );
        site.put( "/bg.html", "text/html", "<html><body><a href=\"/b\">top</a><div style=\"background-color:#00ff00\">green block</div></body></html>" );
        site.put( "/pad.html", "text/html", "<html><body><div style=\"padding-left:20px;padding-top:10px\">padded text</div>"
            + "<p style=\"padding:8px\">boxed</p></body></html>" );
        StringBuffer options = new StringBuffer( "<html><body><form action=\"/f\"><select name=\"s\">" );
        for ( int i = 0; i < 30; i++ )
            options.append( "<option>Option " ).append( i ).append( "</option>" );
        site.put( "/list.html", "text/html", options.append( "</select></form></body></html>" ).toString() );
        LayoutPageTest.browser = Emulator.start();
    }

    // ---- plain and styled pages

    @Test
    public void aWmlPageIsDrawnPlainAndAnHtmlPageWithItsStyle()
    {
        PageModel wml = show( "/w.wml" );
        assertTrue( "WML: plain", wml.enabled );
        TextNode text = text( wml.root, "Plain WML text " );
        assertEquals( "the plain page's margin", 5, text.getScope().left );
        int ink = Engine.getScene().getTextColor();
        assertTrue( "text in the theme's colour", count( paint( wml ), wml, text.getScope(), ink ) > 20 );
        PageModel html = show( "/h.html" );
        assertFalse( "HTML: styled", html.enabled );
        assertEquals( 0, text( html.root, "Plain WML text " ).getScope().left );
    }

    @Test
    public void theFontSettingSizesAPlainPage()
    {
        Settings settings = Settings.getInstance();
        int was = settings.dataSize;
        try
        {
            int[] widths = new int[2];
            int[] sizes = { javax.microedition.lcdui.Font.SIZE_SMALL, javax.microedition.lcdui.Font.SIZE_LARGE };
            for ( int i = 0; i < 2; i++ )
            {
                settings.dataSize = sizes[i];
                browser.applySettings();
                PageModel page = show( i == 0 ? "/w.wml" : "/w.wml?large" );
                Bounds2 b = text( page.root, "Plain WML text " ).getScope();
                widths[i] = b.right - b.left;
            }
            assertTrue( "large letters are wider: " + widths[0] + " " + widths[1], widths[1] > widths[0] );
        }
        finally
        {
            settings.dataSize = was;
            browser.applySettings();
        }
    }

    @Test
    public void cssPaddingMovesTheTextInsideItsBox()
    {
        PageModel page = show( "/pad.html" );
        Bounds2 padded = text( page.root, "padded text" ).getScope(), div = text( page.root, "padded text" ).getParent().getScope();
        assertEquals( "padding-left", div.left + 20, padded.left );
        assertEquals( "padding-top", div.top + 10, padded.top );
        Bounds2 boxed = text( page.root, "boxed" ).getScope(), p = text( page.root, "boxed" ).getParent().getScope();
        assertEquals( p.left + 8, boxed.left );
        assertEquals( p.top + 8, boxed.top );
        assertEquals( "padding-bottom", boxed.bottom + 8, p.bottom );
    }

    // ---- images

    @Test
    public void anImageTakesTheSizeItsTagGives()
    {
        PageModel page = show( "/sized.html" );
        DisplayItem scaled = (DisplayItem) node( page, 568, 0 ), clipped = (DisplayItem) node( page, 568, 1 ), plain = (DisplayItem) node( page, 568, 2 );
        for ( int i = 0; i < 200 && ( scaled.icon == null || clipped.icon == null || plain.icon == null ); i++ )
            sleep( 50 );
        sleep( 300 );
        int spacing = Engine.getScene().getSpacing();
        Bounds2 box = scaled.getScope();
        assertEquals( 60, box.right - box.left );
        assertEquals( 40 + spacing, box.bottom - box.top );
        int[] px = paint( page );
        assertTrue( "scaled to 60x40", count( px, page, box, 0xff0000 ) >= 60 * 40 - 60 );
        box = clipped.getScope();
        assertEquals( 120, box.right - box.left );
        assertEquals( "wider than half the screen: cut, not scaled", 30 * 10, count( px, page, box, 0xff0000 ) );
        assertEquals( 30, plain.getScope().right - plain.getScope().left );
    }

    @Test
    public void imagesOffShowTheAltTextAndADimmedImageIsDarkened()
    {
        Settings settings = Settings.getInstance();
        byte was = settings.difficulty;
        PageModel page = show( "/sized.html" );
        DisplayItem plain = (DisplayItem) node( page, 568, 2 );
        for ( int i = 0; i < 200 && plain.icon == null; i++ )
            sleep( 50 );
        sleep( 300 );
        try
        {
            int[] dim = paintIn( page, 0, 3 );
            int r = dim[( plain.getScope().top + page.scrollY + Engine.getScene().getSpacing() / 2 + 5 ) * page.viewWidth + plain.getScope().left + 5];
            assertTrue( "darker red, not black: " + Integer.toHexString( r ), ( r & 0xffff ) == 0 && ( r >> 16 ) > 0x30 && ( r >> 16 ) < 0xc0 );
            paintIn( page, 0, 5 );
            settings.difficulty = 0;
            browser.applySettings();
            page = show( "/sized.html" );
            plain = (DisplayItem) node( page, 568, 2 );
            int[] px = paint( page );
            assertEquals( "no image", 0, count( px, page, page.root.getScope(), 0xff0000 ) );
            assertTrue( "its alt text in a frame", ink( px, page, plain.getScope() ) > 20 );
        }
        finally
        {
            settings.difficulty = was;
            browser.applySettings();
            paintIn( page, 0, 5 );
        }
    }

    // ---- themes

    @Test
    public void theNightThemeLeavesOutThePageBackgrounds()
    {
        PageModel page = show( "/bg.html" );
        try
        {
            assertTrue( "green in the blue theme", count( paintIn( page, 0, 5 ), page, page.root.getScope(), 0x00ff00 ) > 100 );
            assertEquals( "none at night", 0, count( paintIn( page, 2, 5 ), page, page.root.getScope(), 0x00ff00 ) );
        }
        finally
        {
            paintIn( page, 0, 5 );
        }
    }

    // ---- lists and slides

    @Test
    public void aSelectLongerThanTheScreenOpensAsAScrolledList()
    {
        PageModel page = show( "/list.html" );
        GroupElement list = (GroupElement) node( page, 111, 0 );
        assertSame( list, page.currentNode );
        key( -5 );
        assertEquals( 102, page.viewportScale );
        assertTrue( "rows that fit: " + list.x, list.x > 1 && list.x < 30 && list.x * list.spacing <= page.viewHeight );
        for ( int i = 0; i < list.x + 2; i++ )
            key( -2 );
        assertEquals( list.x + 2, list.endOffset );
        // PageRenderer draws x rows from row `height`
        assertTrue( "the list scrolled to the chosen row", list.height > 0 && list.endOffset < list.height + list.x );
        key( -5 );
        assertEquals( list.x + 2, list.selectedIndex );
        assertEquals( 101, page.viewportScale );
    }

    @Test
    public void aStartedSlideEnds()
    {
        PageModel page = show( "/h.html" );
        SlideView slide = Engine.getRenderer().getScroller();
        Engine.setDisplayFlag( true );
        try
        {
            paint( page );
            slide.startSlide( 1, 100 );
            assertFalse( slide.idle );
            for ( int i = 0; i < 8 && !slide.idle; i++ )
                paint( page );
            assertTrue( "the slide ended", slide.idle );
        }
        finally
        {
            Engine.setDisplayFlag( Settings.getInstance().showBackground );
        }
    }
}
