package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Layout, paint and themes: pages served on 127.0.0.1 are opened in a tab of the running browser
 * (Emulator.start()), laid out by the page view and painted into an offscreen Image; the tests read
 * the boxes the layout gave the nodes and the pixels the paint left.
 */
public class LayoutPageTest
{
    static BrowserController browser;
    static Pages site;

    static final String CSS = "<html><head><style>p{color:#ff0000;line-height:200%;font-weight:bold} a:link{color:#0000ff}</style></head><body>"
        + "<a href=\"/b\">top</a><p>Hello world, this is a long line of text that must wrap to the screen width.</p>"
        + "<a href=\"/c\">blue link</a></body></html>";

    static final String FORM = "<html><body><a href=\"/b\">top</a><form action=\"/f\">"
        + "<input type=\"text\" name=\"a\" value=\"abc\"/><input type=\"text\" name=\"b\" value=\"\"/><br/>"
        + "<input type=\"checkbox\" name=\"c\" checked=\"checked\"/><input type=\"checkbox\" name=\"d\"/><br/>"
        + "<input type=\"radio\" name=\"r\" value=\"1\" checked=\"checked\"/><input type=\"radio\" name=\"r\" value=\"2\"/><br/>"
        + "<input type=\"submit\" value=\"Go\"/><br/>"
        + "<select name=\"s\"><option>One</option><option selected=\"selected\">Two</option><option>Three</option></select><br/>"
        + "<textarea name=\"t\">area text</textarea></form></body></html>";

    static final Object slowImage = new Object();
    static boolean slowReleased;

    @BeforeClass
    public static void setUp() throws Exception
    {
        site = new Pages();
        site.put( "/css.html", "text/html", CSS );
        site.put( "/form.html", "text/html", FORM );
        String underline = "<html><head><style>a:link{color:#0000ff}</style></head><body><a href=\"/b\">top</a><br/><a href=\"/c\">underlined</a></body></html>";
        site.put( "/plain.html", "text/html", underline );
        site.put( "/lined.html", "text/html", underline );
        site.put( "/img.html", "text/html", "<html><body><a href=\"/b\">top</a><br/><img src=\"/red.png\"/><br/>"
            + "<img src=\"/gone.png\"/><br/><img src=\"/bad.png\"/><br/><img src=\"/slow.png\" alt=\"slow picture\"/></body></html>" );
        site.put( "/red.png", 200, new String[] { "Content-Type: image/png" }, png( 30, 20, 0xff0000 ) );
        // an image answered without bytes, with bytes that are no image or (at last) with 404 is broken; one not answered yet is loading
        site.put( "/bad.png", 200, new String[] { "Content-Type: image/png" }, "no picture".getBytes() );
        site.server.createContext( "/gone.png", new com.sun.net.httpserver.HttpHandler()
        {
            public void handle( com.sun.net.httpserver.HttpExchange x ) throws java.io.IOException
            {
                x.getResponseHeaders().add( "Content-Type", "image/png" );
                x.sendResponseHeaders( 200, -1 );
                x.close();
            }
        } );
        site.server.createContext( "/slow.png", new com.sun.net.httpserver.HttpHandler()
        {
            public void handle( final com.sun.net.httpserver.HttpExchange x )
            {
                // answered from a thread of its own: the site's one thread serves the other images meanwhile
                new Thread()
                {
                    public void run()
                    {
                        synchronized ( slowImage )
                        {
                            for ( int i = 0; i < 100 && !slowReleased; i++ )
                                try
                                {
                                    slowImage.wait( 100 );
                                }
                                catch ( InterruptedException e )
                                {
                                }
                        }
                        try
                        {
                            x.sendResponseHeaders( 404, -1 );
                        }
                        catch ( java.io.IOException e )
                        {
                        }
                        x.close();
                    }
                }.start();
            }
        } );
        StringBuffer links = new StringBuffer( "<html><body>" );
        for ( int i = 0; i < 12; i++ )
            links.append( "<a href=\"/l" ).append( i ).append( "\">link " ).append( i ).append( "</a><p>Some words between the links, long enough to wrap.</p>" );
        links.append( "<form action=\"/f\"><input type=\"text\" name=\"q\" value=\"x\"/><br/><input type=\"checkbox\" name=\"k\"/></form></body></html>" );
        site.put( "/links.html", "text/html", links.toString() );
        site.put( "/keep.html", "text/html", "<html><head><style>a:link{color:#0000ff} p{color:#ff0000}</style></head>" + links.substring( 6 ) );
        site.put( "/text.html", "text/html", "<html><body><p>The first line of a paragraph that goes on and on across lines.</p></body></html>" );
        site.put( "/visit.html", "text/html", "<html><head><style>a:link{color:#0000ff} a:visited{color:#00ff00}</style></head><body><a href=\"/b\">top</a><br/><a href=\"/v\">the link to follow</a></body></html>" );
        site.put( "/boxes.html", "text/html", "<html><head><style>.box{border:2px solid #0000ff}</style></head><body>"
            + "<div style=\"border:1px solid #ff0000\">Inline</div><div class=\"box\">First box text<br/>Second line</div>"
            + "<textarea name=\"t\" rows=\"4\" cols=\"5\">x</textarea><br/><textarea name=\"u\">y</textarea></body></html>" );
        // a page with a <style> block whose linked sheet is answered only once the page is laid out
        site.put( "/late.html", "text/html", "<html><head><style>.box{border:1px solid #ff0000}</style>"
            + "<link rel=\"stylesheet\" type=\"text/css\" href=\"/late.css\"/></head><body><h2>Green heading</h2>"
            + "<p class=\"pb\">Purple bold text</p></body></html>" );
        site.server.createContext( "/late.css", new com.sun.net.httpserver.HttpHandler()
        {
            public void handle( final com.sun.net.httpserver.HttpExchange x )
            {
                new Thread()    // as /slow.png: the site's one thread goes on meanwhile
                {
                    public void run()
                    {
                        try
                        {
                            sheetDue.await( 10, java.util.concurrent.TimeUnit.SECONDS );
                            byte[] css = "h2{color:#00c000} .pb{color:#800080;font-weight:bold}".getBytes();
                            x.getResponseHeaders().add( "Content-Type", "text/css" );
                            x.sendResponseHeaders( 200, css.length );
                            x.getResponseBody().write( css );
                        }
                        catch ( Exception e )
                        {
                        }
                        x.close();
                    }
                }.start();
            }
        } );
        browser = Emulator.start();
    }

    static final java.util.concurrent.CountDownLatch sheetDue = new java.util.concurrent.CountDownLatch( 1 );

    // ---- helpers

    static Browser view()
    {
        return (Browser) ( (ScreenController) browser.tabs.getSelectedItem() ).pageView;
    }

    static void sleep( long ms )
    {
        try
        {
            Thread.sleep( ms );
        }
        catch ( InterruptedException e )
        {
        }
    }

    // The page view's keys (ScreenController's key ids): 23 up, 24 down, FIRE on the focused element.
    static void key( int code )
    {
        synchronized ( Engine.getInstance().getLock() )
        {
            if ( code == -1 )
                view().refresh();
            else if ( code == -2 )
                view().select();
            else
                view().isLoaded();
        }
    }

    // Opens a page of the site in the shown tab and waits until it is laid out.
    static PageModel show( String path )
    {
        String url = site.url( path );
        synchronized ( Engine.getInstance().getLock() )
        {
            view().openDialog( url, true, null );
        }
        PageModel page = view().getPageModel();
        for ( int i = 0; i < 200 && !( url.equals( page.url ) && page.root != null && page.root.getScope() != null ); i++ )
        {
            sleep( 50 );
            page = view().getPageModel();
        }
        assertNotNull( "page " + path + " laid out", page.root );
        sleep( 200 );
        return page;
    }

    // The page view painted into an offscreen image: its pixels, row by row (0xRRGGBB).
    static int[] paint( PageModel page )
    {
        Image img = Image.createImage( page.viewWidth, page.viewHeight );
        view().render( img.getGraphics() );
        int[] px = new int[page.viewWidth * page.viewHeight];
        img.getRGB( px, 0, page.viewWidth, 0, 0, page.viewWidth, page.viewHeight );
        for ( int i = 0; i < px.length; i++ )
            px[i] &= 0xffffff;
        return px;
    }

    // Pixels of this colour inside the node's box, as it shows on the screen.
    static int count( int[] px, PageModel page, Bounds2 b, int rgb )
    {
        int n = 0;
        for ( int y = Math.max( 0, b.top + page.scrollY ); y < Math.min( page.viewHeight, b.bottom + page.scrollY ); y++ )
            for ( int x = Math.max( 0, b.left ); x < Math.min( page.viewWidth, b.right ); x++ )
                if ( px[y * page.viewWidth + x] == rgb )
                    n++;
        return n;
    }

    // Pixels inside the box that differ from its top left corner (the ink drawn over the box's ground).
    static int ink( int[] px, PageModel page, Bounds2 b )
    {
        int ground = px[( b.top + page.scrollY + 1 ) * page.viewWidth + b.left + 1];
        int all = ( b.right - b.left ) * ( b.bottom - b.top );
        return all - count( px, page, b, ground );
    }

    // The two boxes (same size) painted alike?
    static boolean same( int[] px, PageModel page, Bounds2 a, Bounds2 b )
    {
        for ( int y = 0; y < a.bottom - a.top; y++ )
            for ( int x = 0; x < a.right - a.left; x++ )
                if ( px[( a.top + page.scrollY + y ) * page.viewWidth + a.left + x] != px[( b.top + page.scrollY + y ) * page.viewWidth + b.left + x] )
                    return false;
        return true;
    }

    static TextNode text( DomNode n, String s )
    {
        if ( n instanceof TextNode && ( (TextNode) n ).chars != null && new String( ( (TextNode) n ).chars ).equals( s ) )
            return (TextNode) n;
        for ( DomNode c = n.firstChild; c != null; c = c.nextSibling )
        {
            TextNode t = text( c, s );
            if ( t != null )
                return t;
        }
        return null;
    }

    // The nodes of this type code, in document order.
    static Vector nodes( DomNode n, int type, Vector out )
    {
        if ( n.getTypeCode() == type )
            out.addElement( n );
        for ( DomNode c = n.firstChild; c != null; c = c.nextSibling )
            nodes( c, type, out );
        return out;
    }

    static DomNode node( PageModel page, int type, int nth )
    {
        return (DomNode) nodes( page.root, type, new Vector() ).elementAt( nth );
    }

    static byte[] png( int w, int h, int rgb ) throws java.io.IOException
    {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage( w, h, java.awt.image.BufferedImage.TYPE_INT_RGB );
        for ( int y = 0; y < h; y++ )
            for ( int x = 0; x < w; x++ )
                img.setRGB( x, y, rgb );
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write( img, "png", out );
        return out.toByteArray();
    }

    // A row of the box painted all in this colour (an underline)?
    static boolean line( int[] px, PageModel page, Bounds2 b, int rgb )
    {
        for ( int y = b.top + page.scrollY; y < b.bottom + page.scrollY; y++ )
        {
            int n = 0;
            for ( int x = b.left; x < b.right; x++ )
                if ( px[y * page.viewWidth + x] == rgb )
                    n++;
            if ( n >= b.right - b.left - 1 )
                return true;
        }
        return false;
    }

    // ---- jobs

    @Test
    public void textWrapsToTheScreenWithTheCssLineHeightFontAndColour()
    {
        PageModel page = show( "/css.html" );
        assertFalse( "an HTML page is drawn with its CSS", page.enabled );
        TextNode para = text( page.root, "Hello world, this is a long line of text that must wrap to the screen width." );
        Vector lines = para.lineRanges;
        assertTrue( "wrapped: " + lines.size(), lines.size() >= 3 );
        for ( int i = 0; i < lines.size(); i++ )
        {
            int[] run = (int[]) lines.elementAt( i );
            assertTrue( "line " + i + " inside the screen", run[2] >= 0 && run[2] + run[3] <= page.viewWidth );
        }
        assertEquals( Font.STYLE_BOLD, para.poolEntry.style.fontStyle & Font.STYLE_BOLD );
        Font bold = Font.getFont( 0, Font.STYLE_BOLD, para.poolEntry.style.fontSize );
        int[] run = (int[]) lines.elementAt( 0 );
        assertEquals( "measured in bold", CharMetrics.stringWidth( bold, para.chars, run[0], run[1] ), run[3] );
        int lineHeight = 2 * CharMetrics.charWidth2( bold, '\u56fd' );
        Bounds2 box = para.getScope();
        assertEquals( "line-height 200%", lines.size() * lineHeight, box.bottom - box.top );
        int[] px = paint( page );
        assertTrue( "red text", count( px, page, box, 0xff0000 ) > 100 );
        Bounds2 link = text( page.root, "blue link" ).getScope();
        assertTrue( "a:link colour", count( px, page, link, 0x0000ff ) > 20 );
        assertFalse( "links not underlined by default", line( px, page, link, 0x0000ff ) );
    }

    @Test
    public void linksAreUnderlinedWhenTheSettingSaysSo()
    {
        PageModel page = show( "/plain.html" );
        Bounds2 link = text( page.root, "underlined" ).getScope();
        assertFalse( line( paint( page ), page, link, 0x0000ff ) );
        Settings.getInstance().vibrationOn = true;
        try
        {
            page = show( "/lined.html" );
            link = text( page.root, "underlined" ).getScope();
            assertTrue( "underlined", line( paint( page ), page, link, 0x0000ff ) );
        }
        finally
        {
            Settings.getInstance().vibrationOn = false;
        }
    }

    @Test
    public void imagesTakeTheirSizeOrTheBrokenOrLoadingPlaceholder()
    {
        PageModel page = show( "/img.html" );
        DisplayItem red = (DisplayItem) node( page, 568, 0 );
        DisplayItem gone = (DisplayItem) node( page, 568, 1 );
        DisplayItem bad = (DisplayItem) node( page, 568, 2 );
        DisplayItem slow = (DisplayItem) node( page, 568, 3 );
        for ( int i = 0; i < 200 && ( red.icon == null || !gone.enabled || !bad.enabled ); i++ )
            sleep( 50 );
        sleep( 300 );
        int spacing = Engine.getScene().getSpacing();
        Bounds2 box = red.getScope();
        assertEquals( "image width", 30, box.right - box.left );
        assertEquals( "image height", 20 + spacing, box.bottom - box.top );
        assertNull( "still loading", slow.icon );
        assertFalse( slow.enabled );
        Image loading = Engine.getScene().loadImage( Engine.getScene().getLoadingImagePath() );
        assertEquals( "loading placeholder", loading.getWidth() + 4, slow.getScope().right - slow.getScope().left );
        int[] px = paint( page );
        assertTrue( "the image painted", count( px, page, box, 0xff0000 ) >= 30 * 20 - 30 );
        synchronized ( slowImage )
        {
            slowReleased = true;
            slowImage.notifyAll();
        }
        for ( int i = 0; i < 200 && !slow.enabled; i++ )
            sleep( 50 );
        sleep( 300 );
        DisplayItem[] broken = { gone, bad, slow };
        String[] cases = { "no data", "undecodable", "404" };
        for ( int i = 0; i < broken.length; i++ )
        {
            assertEquals( "broken placeholder: " + cases[i], 18, broken[i].getScope().right - broken[i].getScope().left );
            assertEquals( "broken placeholder: " + cases[i], 22 + spacing, broken[i].getScope().bottom - broken[i].getScope().top );
        }
    }

    @Test
    public void formFieldsAreDrawnWithTheirValues()
    {
        PageModel page = show( "/form.html" );
        int[] px = paint( page );
        Control text = (Control) node( page, -730, 0 ), empty = (Control) node( page, -730, 1 );
        assertEquals( "abc", text.value );
        assertFalse( "a text input shows its value", same( px, page, text.getScope(), empty.getScope() ) );
        assertFalse( "a ticked checkbox", same( px, page, node( page, -730, 2 ).getScope(), node( page, -730, 3 ).getScope() ) );
        assertFalse( "a chosen radio", same( px, page, node( page, -730, 4 ).getScope(), node( page, -730, 5 ).getScope() ) );
        assertTrue( "the button's label", ink( px, page, node( page, -730, 6 ).getScope() ) > 10 );
        assertTrue( "the textarea's text", ink( px, page, node( page, 493, 0 ).getScope() ) > 10 );
        GroupElement select = (GroupElement) node( page, 111, 0 );
        Bounds2 closed = select.getScope();
        assertTrue( "the closed select's choice", ink( px, page, closed ) > 10 );
        for ( int i = 0; i < 10 && page.currentNode != select; i++ )
            key( -2 );
        assertSame( select, page.currentNode );
        key( -5 );
        assertEquals( "the select opened", 102, page.viewportScale );
        assertEquals( "its rows", 3, select.x );
        int[] open = paint( page );
        int below = 0;
        for ( int i = ( closed.bottom + page.scrollY ) * page.viewWidth; i < ( closed.bottom + page.scrollY + select.spacing * 2 ) * page.viewWidth; i++ )
            if ( open[i] != px[i] )
                below++;
        assertTrue( "the open list painted " + below, below > 50 );
        key( -2 );
        key( -5 );
        assertEquals( 101, page.viewportScale );
        assertEquals( "the next option chosen", 2, select.selectedIndex );
    }

    // The focused element lies wholly on the screen.
    static void assertInView( PageModel page )
    {
        Bounds2 b = page.currentNode.getScope();
        assertTrue( "focus " + b.top + ".." + b.bottom + " in view at " + page.scrollY,
            b.top + page.scrollY >= 0 && b.bottom + page.scrollY <= page.viewHeight );
    }

    @Test
    public void focusMovesLinkToLinkAndFieldToFieldAndThePageFollows()
    {
        PageModel page = show( "/links.html" );
        Vector order = new Vector();
        for ( int i = 0; i < page.visibleNodes.size(); i++ )
        {
            DomNode n = (DomNode) page.visibleNodes.elementAt( i );
            if ( n.getTypeCode() == 246 || n.getTypeCode() == -730 )
                order.addElement( n );
        }
        assertEquals( "12 links and 2 fields", 14, order.size() );
        assertSame( order.elementAt( 0 ), page.currentNode );
        assertEquals( 0, page.scrollY );
        int at = 0;
        for ( int i = 0; i < 60 && at < order.size() - 1; i++ )
        {
            key( -2 );
            int now = order.indexOf( page.currentNode );
            assertTrue( "down goes on in order: " + at + " -> " + now, now == at || now == at + 1 );
            if ( now != at )
                assertInView( page );
            at = now;
        }
        assertEquals( "down reaches the last field", order.size() - 1, at );
        assertTrue( "the page scrolled", page.scrollY < -page.viewHeight );
        for ( int i = 0; i < 60 && at > 0; i++ )
        {
            key( -1 );
            int now = order.indexOf( page.currentNode );
            assertTrue( "up goes back in order: " + at + " -> " + now, now == at || now == at - 1 );
            if ( now != at )
                assertInView( page );
            at = now;
        }
        assertEquals( "up reaches the first link", 0, at );
        assertEquals( 0, page.scrollY );
    }

    @Test
    public void textSelectedAcrossLinesIsReturned()
    {
        PageModel page = show( "/text.html" );
        TextNode para = text( page.root, "The first line of a paragraph that goes on and on across lines." );
        int[] first = (int[]) para.lineRanges.elementAt( 0 ), second = (int[]) para.lineRanges.elementAt( 1 );
        // free copy: the start point moves right four letters and is fixed (EndPointKeyHandler), the end point one line down and right
        synchronized ( Engine.getInstance().getLock() )
        {
            view().reload();
            TextSelection selection = page.layoutInfo;
            for ( int i = 0; i < 4; i++ )
                selection.moveRight();
            selection.trackingState = 1;
            selection.commitCursor();
            selection.moveDown();
            selection.moveRight();
        }
        String chosen = view().getDescription();
        String all = new String( para.chars );
        assertTrue( "two lines", first[1] > 4 && second[0] == first[0] + first[1] );
        assertEquals( "the text from the start point on", all.substring( 4, 4 + chosen.length() ), chosen );
        assertTrue( "down to the next line: " + chosen, chosen.length() > second[0] - 4 );
    }

    @Test
    public void aFollowedLinkIsDrawnInTheVisitedColourOnReturn()
    {
        PageModel page = show( "/visit.html" );
        Bounds2 go = text( page.root, "the link to follow" ).getScope();
        int[] px = paint( page );
        assertTrue( count( px, page, go, 0x0000ff ) > 10 );
        key( -2 );
        key( 0 );
        synchronized ( Engine.getInstance().getLock() )
        {
            view().goBack();
        }
        page = view().getPageModel();
        assertEquals( site.url( "/visit.html" ), page.url );
        key( -1 );
        px = paint( page );
        assertTrue( "a:visited colour", count( px, page, go, 0x00ff00 ) > 10 );
        assertEquals( 0, count( px, page, text( page.root, "top" ).getScope(), 0x00ff00 ) );
    }

    // The theme and brightness the theme screen saves (BrowserController's save command), then the page laid out anew.
    static int[] paintIn( PageModel page, int mode, int level )
    {
        synchronized ( Engine.getInstance().getLock() )
        {
            ColorPalette.setLevel( level );
            ColorPalette.setMode( mode );
            view().setFocused( true );
        }
        return paint( page );
    }

    static int brightness( int[] px )
    {
        long sum = 0;
        for ( int i = 0; i < px.length; i++ )
            sum += ( px[i] >> 16 & 255 ) + ( px[i] >> 8 & 255 ) + ( px[i] & 255 );
        return (int) ( sum / px.length / 3 );
    }

    static boolean differ( int[] a, int[] b )
    {
        for ( int i = 0; i < a.length; i++ )
            if ( a[i] != b[i] )
                return true;
        return false;
    }

    @Test
    public void theThreeThemesAndTheBrightnessChangeThePaint()
    {
        PageModel page = show( "/visit.html" );
        try
        {
            int[] blue = paintIn( page, 0, 5 ), pink = paintIn( page, 1, 5 ), night = paintIn( page, 2, 5 );
            assertTrue( "pink differs from blue", differ( blue, pink ) );
            assertTrue( "night differs from pink", differ( pink, night ) );
            assertTrue( "night is dark", brightness( night ) < 100 && brightness( blue ) > 150 );
            int[] dim = paintIn( page, 0, 2 );
            assertTrue( "a lower brightness level paints darker", brightness( dim ) < brightness( blue ) );
        }
        finally
        {
            paintIn( page, 0, 5 );
        }
    }

    // The laid-out tree: each node's type, box and wrapped lines, in document order.
    static String layout( DomNode n, StringBuffer out )
    {
        Bounds2 b = n.getScope();
        out.append( n.getTypeCode() );
        if ( b != null )
            out.append( " [" + b.left + "," + b.top + "," + b.right + "," + b.bottom + "," + b.innerLeft + "," + b.innerRight + "]" );
        if ( n instanceof TextNode && ( (TextNode) n ).lineRanges != null )
            for ( int i = 0; i < ( (TextNode) n ).lineRanges.size(); i++ )
            {
                int[] run = (int[]) ( (TextNode) n ).lineRanges.elementAt( i );
                out.append( " " + run[0] + "+" + run[1] + "@" + run[2] + "/" + run[3] );
            }
        out.append( '\n' );
        for ( DomNode c = n.firstChild; c != null; c = c.nextSibling )
            layout( c, out );
        return out.toString();
    }

    @Test
    public void aPageKeptWithTheTabIsRestoredToTheSameLayout()
    {
        PageModel page = show( "/keep.html" );
        for ( int i = 0; i < 6; i++ )
            key( -2 );
        assertTrue( page.scrollY < 0 );
        String before = layout( page.root, new StringBuffer() );
        int[] shown = paint( page );
        int scrollY = page.scrollY, focus = page.currentIndex;
        byte[] kept;
        synchronized ( Engine.getInstance().getLock() )
        {
            kept = view().readData();
            assertNull( "the tree is let go", page.root );
            view().writeData( kept, true );
        }
        PageModel restored = view().getPageModel();
        assertNotSame( page, restored );
        assertEquals( before, layout( restored.root, new StringBuffer() ) );
        assertEquals( scrollY, restored.scrollY );
        assertEquals( focus, restored.currentIndex );
        assertFalse( "painted as before", differ( shown, paint( restored ) ) );
    }

    // The pixels of one frame of this width around the box.
    static int frame( Bounds2 b, int width )
    {
        return 2 * width * ( b.right - b.left ) + 2 * width * ( b.bottom - b.top ) - 4 * width * width;
    }

    @Test
    public void anInlineBorderShorthandIsDrawn()
    {
        PageModel page = show( "/boxes.html" );
        Bounds2 box = text( page.root, "Inline" ).getParent().getScope();
        assertEquals( "one red frame", frame( box, 1 ), count( paint( page ), page, box, 0xff0000 ) );
    }

    @Test
    public void aBorderedBoxIsFramedOnceAroundItsText()
    {
        PageModel page = show( "/boxes.html" );
        TextNode first = text( page.root, "First box text" );
        Bounds2 box = first.getParent().getScope();
        assertNull( "the text has no border of its own", first.poolEntry.border );
        assertEquals( "one blue frame", frame( box, 2 ), count( paint( page ), page, box, 0x0000ff ) );
    }

    @Test
    public void aTextareaTakesItsRowsAndColumns()
    {
        PageModel page = show( "/boxes.html" );
        Bounds2 sized = node( page, 493, 0 ).getScope();
        Bounds2 plain = node( page, 493, 1 ).getScope();
        assertEquals( "5 characters wide", 5 * Engine.getScene().getCharWidth(), sized.right - sized.left );
        assertEquals( "4 rows high", 4 * ( plain.bottom - plain.top ), sized.bottom - sized.top );
    }

    @Test
    public void textTakesTheColourAndWeightOfALinkedSheetThatCameLate()
    {
        PageModel page = show( "/late.html" );
        Bounds2 heading = text( page.root, "Green heading" ).getScope();
        assertEquals( "laid out before the sheet came", 0, count( paint( page ), page, heading, 0x00c000 ) );
        sheetDue.countDown();
        for ( int i = 0; i < 200 && count( paint( page ), page, heading, 0x00c000 ) == 0; i++ )
            sleep( 50 );
        sleep( 200 );
        assertTrue( "green heading", count( paint( page ), page, heading, 0x00c000 ) > 10 );
        TextNode purple = text( page.root, "Purple bold text" );
        assertTrue( "purple", count( paint( page ), page, purple.getScope(), 0x800080 ) > 10 );
        assertEquals( Font.STYLE_BOLD, purple.poolEntry.style.fontStyle & Font.STYLE_BOLD );
        show( "/text.html" );
        synchronized ( Engine.getInstance().getLock() )
        {
            view().goBack();
        }
        page = view().getPageModel();
        assertTrue( "green on Back", count( paint( page ), page, text( page.root, "Green heading" ).getScope(), 0x00c000 ) > 10 );
    }
}
