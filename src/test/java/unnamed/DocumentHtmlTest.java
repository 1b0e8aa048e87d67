package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTML pages through the program's own parser classes, joined as ResponseHandler.storeHtml joins them:
 * HtmlTagBuilder fed with a Document, the <style> sheets bound by ResponseHandler.bindParser, NodeWalker
 * to compute the styles.
 */
public class DocumentHtmlTest
{
    @BeforeClass
    public static void boot()
    {
        Emulator.boot();
        RequestLoader.getInstance().start();
    }

    // Feeds the markup in pieces of `chunk` characters (0: whole), as the network hands it over.
    static Document parse( String markup, int chunk )
    {
        Document doc = new Document();
        doc.setUrl( "http://example.com/dir/page.html" );
        HtmlTagBuilder parser = new HtmlTagBuilder( doc );
        parser.attachContext( doc );
        if ( chunk <= 0 )
            chunk = markup.length();
        for ( int i = 0; i < markup.length(); i += chunk )
            parser.feed( markup.substring( i, Math.min( markup.length(), i + chunk ) ) );
        if ( doc.pendingNodes != null && ResponseHandler.getInstance().bindParser( doc.pendingNodes, new CssParser( doc ) ) )
            NodeWalker.getInstance().layout( doc );
        parser.reset();
        return doc;
    }

    // The n-th node (from 0) of the given type code, in document order.
    static DomNode find( DomNode node, int code, int[] n )
    {
        for ( ; node != null; node = node.nextSibling )
        {
            if ( node.getTypeCode() == code && n[0]-- == 0 )
                return node;
            DomNode found = find( node.firstChild, code, n );
            if ( found != null )
                return found;
        }
        return null;
    }

    static DomNode find( Document doc, int code, int n )
    {
        return find( doc.root, code, new int[] { n } );
    }

    // The text of a node's subtree, and its shape: type codes with the text runs.
    static String text( DomNode node, boolean codes )
    {
        StringBuffer out = new StringBuffer();
        for ( DomNode child = node.firstChild; child != null; child = child.nextSibling )
        {
            if ( child instanceof TextNode && ( (TextNode) child ).chars != null )
                out.append( ( (TextNode) child ).chars );
            else if ( codes )
                out.append( '(' ).append( child.getTypeCode() ).append( text( child, true ) ).append( ')' );
            else
                out.append( text( child, false ) );
        }
        return out.toString();
    }

    @Test
    public void htmlPageBecomesDom()
    {
        Document doc = parse( "<html><head><title>Hello &amp; world</title>"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"></head>"
                + "<body><h1>Head</h1><p>Text &lt;b&gt; &copy;&#1055;&#x41; <b>bold</b><i>it</i><small>sm</small><br>"
                + "<a href=\"next.html\">Далее</a><img src=\"img/a.png\" alt=\"A pic\" width=\"20\" height=\"10\"></p>"
                + "<table><tr><td>c1</td><td>c2</td></tr></table><blink foo=bar>kept</blink></body></html>", 0 );

        assertEquals( "Hello & world", doc.getTitle() );
        assertEquals( "windows-1251", doc.charset );
        assertTrue( doc.headLoaded );
        DomNode h1 = find( doc, 217, 0 );
        assertEquals( "Head", text( h1, false ) );
        DomNode p = find( doc, 326, 0 );
        assertEquals( "Text <b> \u00a9\u041fA (266bold)(661it)(220sm)(67)(246Далее)(568)", text( p, true ) );

        TextElement link = (TextElement) find( doc, 246, 0 );
        assertEquals( "http://example.com/dir/next.html", new String( link.text ) );
        DisplayItem img = (DisplayItem) find( doc, 568, 0 );
        assertEquals( "http://example.com/dir/img/a.png", img.label );
        assertEquals( "A pic", img.altText );
        // LayoutEngine reads the width attribute from `height` and the height from `width`
        assertEquals( 20, img.height );
        assertEquals( 10, img.width );
        assertSame( img, doc.elements.getItem( 0 ) );

        assertEquals( "(127(112c1)(112c2))", text( find( doc, 636, 0 ), true ) );
        // an unknown tag is dropped, its content kept
        assertTrue( text( find( doc, 424, 0 ), true ).endsWith( ")kept" ) );
    }

    @Test
    public void metaRefreshSchedulesTheReload()
    {
        parse( "<html><head><meta http-equiv=\"refresh\" content=\"300; url=next.html\"></head><body>x</body></html>", 0 );

        TextItem task = null;
        Vector queue = RequestLoader.getInstance().taskQueue.queue;
        for ( int i = 0; i < queue.size(); i++ )
            if ( "http://example.com/dir/next.html".equals( ( (TextItem) queue.elementAt( i ) ).subtitle ) )
                task = (TextItem) queue.elementAt( i );
        assertNotNull( task );
        assertEquals( "http://example.com/dir/page.html", task.tag );
    }

    @Test
    public void malformedMarkupParses()
    {
        Document doc = parse( "<html><body><p><div class=x id=y>broken <b>bold <i>both</b> after"
                + "<A HREF=foo.html target=_blank>unquoted</A> <img src=x.png alt=> <p =bad \"attr>"
                + "<table><tr><td>1<td>2</tr><tr><td>3</table> <<>> <!-- comment <b> --> end"
                + "<select><option>o1<option>o2</select><input value='single quoted' name=q>", 0 );

        assertEquals( "y", find( doc, 435, 0 ).tagName );
        assertEquals( "http://example.com/dir/foo.html", new String( ( (TextElement) find( doc, 246, 0 ) ).text ) );
        assertEquals( "both", text( find( doc, 661, 0 ), false ) );
        assertEquals( "(127(11212))(127(1123))", text( find( doc, 636, 0 ), true ) );
        assertEquals( "single quoted", ( (Control) find( doc, -730, 0 ) ).value );
        assertEquals( 2, find( doc, 111, 0 ).getChildCount() );
    }

    // ---- the rules the tokenizer rests on

    @Test
    public void piecesOfAnyLengthGiveTheSameTree()
    {
        String page = "<html><body><p class=\"a b\">Hello <b>bold</b> &amp; <a href=a/b.html>x</a></p>"
                + "<!-- c --><script>var s = 'a<b';</script><form><input name=n value=\"v w\" checked>"
                + "<textarea name=t>some text</textarea></form></body></html>";
        String whole = text( parse( page, 0 ).root, true );
        for ( int chunk = 1; chunk < 9; chunk++ )
            assertEquals( "pieces of " + chunk, whole, text( parse( page, chunk ).root, true ) );
    }

    @Test
    public void textRunsKeepOneSpaceAtEachEnd()
    {
        assertEquals( "Hello (266bold) world", text( find( parse( "<p>Hello\n  <b>bold</b>   world</p>", 0 ), 326, 0 ), true ) );
        // a run of spaces alone is one space after an inline sibling, and nothing between blocks or options
        Document doc = parse( "<body>\n<p> <b>a</b>\n <i>b</i></p>\n<p>c</p><select name=s> <option>1</option> <option>2</option></select></body>", 0 );
        assertEquals( "(326(266a) (661b))(326c)(111(-3561)(-3562))", text( find( doc, 424, 0 ), true ) );
    }

    @Test
    public void unquotedValuesKeepTheirSlashes()
    {
        Document doc = parse( "<p><a href=a/b/c.html>x</a><a href=/d/>y</a></p>", 0 );
        assertEquals( "http://example.com/dir/a/b/c.html", new String( ( (TextElement) find( doc, 246, 0 ) ).text ) );
        assertEquals( "http://example.com/d/", new String( ( (TextElement) find( doc, 246, 1 ) ).text ) );
    }

    @Test
    public void lessThanBeforeSpaceIsText()
    {
        assertEquals( "x < y </ > z (266w)", text( find( parse( "<p>x < y </ > z <b>w</b></p>", 0 ), 326, 0 ), true ) );
    }
}
