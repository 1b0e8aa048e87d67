package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CSS: <style> sheets bound as ResponseHandler.storeHtml binds them, a linked sheet parsed when it arrives
 * as ResponseHandler.storeText parses it, style="" attributes; NodeWalker computes each node's style.
 */
public class DocumentCssTest
{
    @BeforeClass
    public static void boot()
    {
        Emulator.boot();
    }

    static ComputedStyle style( Document doc, int code, int n )
    {
        return DocumentHtmlTest.find( doc, code, n ).poolEntry;
    }

    @Test
    public void styleSheetCascade()
    {
        Document doc = DocumentHtmlTest.parse( "<html><head><style>p { color: red; font-size: large }"
                + " .note { color: #0f0; font-style: italic; text-decoration: underline }"
                + " #main { color: rgb(0,0,255); font-weight: bold; background-color: #ffff00; border: 2px solid black }"
                + " div { display: none } a:link { color: #123456 } a:visited { color: purple }</style></head><body>"
                + "<p>plain</p><p class=\"note\">noted</p><p class=\"note\" id=\"main\">main</p>"
                + "<p class=\"note\" style=\"color: navy; font-weight: bold\">inline</p><span>free</span><div>hidden</div>"
                + "<h1>H</h1><b>b</b><i>i</i><small>s</small></body></html>", 0 );

        assertEquals( 0xff0000, style( doc, 326, 0 ).color );
        assertEquals( Font.SIZE_LARGE, style( doc, 326, 0 ).style.fontSize );
        ComputedStyle note = style( doc, 326, 1 );
        assertEquals( 0x00ff00, note.color );
        assertEquals( Font.STYLE_ITALIC, note.style.fontStyle );
        assertTrue( note.style.underline );
        assertEquals( Font.SIZE_LARGE, note.style.fontSize );
        ComputedStyle main = style( doc, 326, 2 );
        assertEquals( 0x0000ff, main.color );
        assertEquals( Font.STYLE_BOLD | Font.STYLE_ITALIC, main.style.fontStyle );
        assertEquals( 0xffff00, main.background.code );
        assertEquals( 2, main.border.values[0][0] );
        assertEquals( 0x000000, main.border.values[0][2] );
        assertEquals( 0x000080, style( doc, 326, 3 ).color );
        assertEquals( Font.STYLE_BOLD | Font.STYLE_ITALIC, style( doc, 326, 3 ).style.fontStyle );
        assertNotEquals( 0xff0000, style( doc, 177, 0 ).color );
        assertEquals( 1, style( doc, 435, 0 ).floating );
        assertEquals( 0x123456, doc.pageInfo.linkColor );
        assertEquals( 0x800080, doc.pageInfo.visitedColor );

        assertEquals( Font.STYLE_BOLD, style( doc, 217, 0 ).style.fontStyle );
        assertEquals( Font.SIZE_LARGE, style( doc, 217, 0 ).style.fontSize );
        assertEquals( Font.STYLE_BOLD, style( doc, 266, 0 ).style.fontStyle );
        assertEquals( Font.STYLE_ITALIC, style( doc, 661, 0 ).style.fontStyle );
        assertEquals( Font.SIZE_SMALL, style( doc, 220, 0 ).style.fontSize );
        // a text run takes its element's style (LayoutEngine), none of its own
        assertNull( DocumentHtmlTest.find( doc, 326, 0 ).firstChild.poolEntry );
    }

    @Test
    public void linkedSheet()
    {
        Document doc = DocumentHtmlTest.parse( "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"css/site.css\">"
                + "<style>p { color: red }</style></head><body><p>x</p><em>y</em></body></html>", 0 );
        assertEquals( "http://example.com/dir/css/site.css", GeneralUtils.trimControlChars( doc.stylesheet.attributes[0] ) );

        new CssParser( doc ).parse( "p { color: blue; font-weight: bold } em { color: green }".toCharArray(), (byte) 0 );
        NodeWalker.getInstance().layout( doc );
        assertEquals( 0xff0000, style( doc, 326, 0 ).color );
        assertEquals( Font.STYLE_BOLD, style( doc, 326, 0 ).style.fontStyle );
        assertEquals( 0x008000, style( doc, 547, 0 ).color );
    }

    @Test
    public void badRulesAreSkipped()
    {
        Document doc = DocumentHtmlTest.parse( "<html><head><style>p { color: ; font-weight: bold } }} @media print { p { color: red } }"
                + " b { color: #12 } i { color: green</style></head><body><p>x</p><b>y</b><i>z</i></body></html>", 0 );
        assertEquals( Font.STYLE_BOLD, style( doc, 326, 0 ).style.fontStyle );
        assertNotEquals( 0xff0000, style( doc, 326, 0 ).color );
        // a block at-rule with rules of several declarations is skipped whole, the rule after it kept
        doc = DocumentHtmlTest.parse( "<html><head><style>@media print { p { color: red; font-weight: bold } }"
                + " b { color: green; background: url(/img/x.png) }</style></head><body><p>x</p><b>y</b></body></html>", 0 );
        assertNotEquals( 0xff0000, style( doc, 326, 0 ).color );
        assertEquals( 0x008000, style( doc, 266, 0 ).color );
        assertEquals( "/img/x.png", style( doc, 266, 0 ).background.label );
    }
}
