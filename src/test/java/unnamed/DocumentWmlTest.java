package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WML decks through WmlTagParser fed with a Document as ResponseHandler.storeWml feeds it; the <go> request
 * built as ResponseHandler.openLink builds it (MarkupUtils.expandVariables / buildQueryString over the deck's
 * variables).
 */
public class DocumentWmlTest
{
    @BeforeClass
    public static void boot()
    {
        Emulator.boot();
    }

    static Document parse( String deck )
    {
        Document doc = new Document();
        doc.setUrl( "http://example.com/dir/deck.wml" );
        WmlTagParser parser = new WmlTagParser( doc );
        parser.attachContext( doc );
        parser.feed( deck );
        parser.reset();
        return doc;
    }

    static String attr( DomNode node, int i )
    {
        return GeneralUtils.trimControlChars( node.attributes[i] );
    }

    @Test( timeout = 20000 )
    public void wmlDeck()
    {
        Document doc = parse( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">"
                + "<wml><card id=\"c1\" title=\"First\" ontimer=\"#c2\"><timer value=\"50\"/>"
                + "<onevent type=\"onenterforward\"><go href=\"/ev.wml\"/></onevent>"
                + "<p>Hello <a href=\"page2.wml\">Link</a><br/><input name=\"name\" value=\"Vasya\" maxlength=\"20\"/>"
                + "<select name=\"s\" value=\"2\"><option value=\"1\">One</option><option value=\"2\">Two</option></select>"
                + "<anchor>Send<go href=\"/submit?u=$(name)\" method=\"post\">"
                + "<postfield name=\"n\" value=\"$(name)\"/><postfield name=\"s\" value=\"$s\"/></go></anchor>"
                + "<img src=\"pic.gif\" alt=\"Pic\" width=\"30\" height=\"40\"/><blink>x</blink></p></card>"
                + "<card id=\"c2\" title=\"Second\"><p>Two</p></card></wml>" );

        assertEquals( "First", doc.getTitle() );
        DomNode c1 = DocumentHtmlTest.find( doc, -39, 0 );
        assertEquals( "c1", attr( c1, 0 ) );
        assertEquals( "c2", attr( DocumentHtmlTest.find( doc, -39, 1 ), 0 ) );
        assertEquals( "http://example.com/dir/page2.wml", new String( ( (TextElement) DocumentHtmlTest.find( doc, -246, 0 ) ).text ) );
        assertTrue( doc.headLoaded );

        // the timer and the events the page runs when it shows (ResponseHandler.prefetchLinks)
        assertEquals( "#c2", attr( c1, 6 ) );
        assertEquals( "50", attr( DocumentHtmlTest.find( doc, -235, 0 ), 0 ) );
        DomNode onevent = DocumentHtmlTest.find( doc, -527, 0 );
        assertEquals( "onenterforward", attr( onevent, 2 ) );
        assertEquals( "onenterforward", attr( onevent, 1 ) );
        assertEquals( "http://example.com/ev.wml", attr( onevent.firstChild, 0 ) );
        assertSame( c1, doc.eventNodes.getItem( 0 ) );
        assertSame( onevent, doc.eventNodes.getItem( 1 ) );

        DomNode go = DocumentHtmlTest.find( doc, -497, 1 );
        assertEquals( "post", attr( go, 2 ) );
        assertEquals( "http://example.com/submit?u=Vasya", MarkupUtils.expandVariables( doc.fields, attr( go, 0 ), true ) );
        assertEquals( "Vasya", MarkupUtils.expandVariables( doc.fields, "$(name)", true ) );
        // bare names, the select's one too, after another '$'
        assertEquals( "/x?p=2&q=Vasya", MarkupUtils.expandVariables( doc.fields, "/x?p=$s&q=$name", true ) );
        assertEquals( "n=Vasya&s=2&", MarkupUtils.buildQueryString( go, doc.fields, true ) );

        DisplayItem img = (DisplayItem) DocumentHtmlTest.find( doc, -568, 0 );
        assertEquals( "http://example.com/dir/pic.gif", img.label );
        assertEquals( "Pic", img.altText );
        assertEquals( 30, img.height );
        assertEquals( 40, img.width );
        assertEquals( "blink", ( (TitledItem) DocumentHtmlTest.find( doc, 765, 0 ) ).title );
    }
}
