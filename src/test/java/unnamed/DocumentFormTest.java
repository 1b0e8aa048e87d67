package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Forms: HtmlTagBuilder builds the form node (FormElement) with its fields and their defaults; the form
 * builds its url-encoded and multipart bodies from them and goes back to the defaults on reset.
 */
public class DocumentFormTest
{
    static final String FORM = "<html><body><form action=\"/post.cgi\" method=\"post\">"
            + "<input type=\"text\" name=\"user\" value=\"bob &amp; co\">"
            + "<input type=\"password\" name=\"pw\" value=\"x\"><input type=\"hidden\" name=\"h\" value=\"hid\">"
            + "<input type=\"checkbox\" name=\"cb\" value=\"yes\" checked><input type=\"checkbox\" name=\"cb2\" value=\"no\">"
            + "<input type=\"radio\" name=\"r\" value=\"1\"><input type=\"radio\" name=\"r\" value=\"2\" checked>"
            + "<select name=\"s\"><option value=\"a\">A</option><option value=\"b\" selected>B</option></select>"
            + "<select name=\"m\" multiple><option value=\"x\" selected>X<option>Y<option value=\"z\" selected>Z</select>"
            + "<textarea name=\"ta\">default text</textarea>";
    static final String END = "<input type=\"reset\" value=\"Reset\"><input type=\"submit\" name=\"go\" value=\"Send\">"
            + "</form></body></html>";

    @BeforeClass
    public static void boot()
    {
        Emulator.boot();
    }

    static Control field( Document doc, String type, int n )
    {
        for ( int i = 0; i < doc.fields.items.size(); i++ )
        {
            DomNode node = doc.fields.getItem( i );
            if ( node instanceof Control && type.equals( ( (Control) node ).typeName ) && n-- == 0 )
                return (Control) node;
        }
        return null;
    }

    @Test
    public void formFieldsWithTheirDefaultsAndTheUrlEncodedBody()
    {
        Document doc = DocumentHtmlTest.parse( FORM + "<input type=\"file\" name=\"f\">" + END, 0 );
        FormElement form = (FormElement) doc.forms.elementAt( 0 );
        assertEquals( "http://example.com/post.cgi", form.url );
        assertEquals( "post", form.method );

        assertEquals( 9, field( doc, "text", 0 ).inputType );
        assertEquals( "bob & co", field( doc, "text", 0 ).value );
        assertEquals( 5, field( doc, "password", 0 ).inputType );
        assertEquals( 3, field( doc, "hidden", 0 ).inputType );
        assertTrue( field( doc, "checkbox", 0 ).checked );
        assertFalse( field( doc, "checkbox", 1 ).checked );
        assertFalse( field( doc, "radio", 0 ).checked );
        assertTrue( field( doc, "radio", 1 ).checked );
        assertEquals( 10, field( doc, "filesubmit", 0 ).inputType );
        assertEquals( 7, field( doc, "reset", 0 ).inputType );
        assertEquals( 8, field( doc, "submit", 0 ).inputType );
        GroupElement one = (GroupElement) DocumentHtmlTest.find( doc, 111, 0 );
        GroupElement many = (GroupElement) DocumentHtmlTest.find( doc, 111, 1 );
        assertFalse( one.multiple );
        assertEquals( 1, one.selectedIndex );
        assertTrue( many.multiple );
        assertEquals( 3, many.getChildCount() );
        assertEquals( "default text", ( (StoredItem) DocumentHtmlTest.find( doc, 493, 0 ) ).note );

        assertEquals( "user=bob%20%26%20co&pw=x&h=hid&cb=yes&r=2&s=b&m=x&m=z&ta=default%20text&go=Send",
                form.encodeForm( field( doc, "submit", 0 ), "utf-8" ) );
    }

    @Test
    public void multipartBody() throws Exception
    {
        Document doc = DocumentHtmlTest.parse( FORM + END, 0 );
        FormElement form = (FormElement) doc.forms.elementAt( 0 );
        ByteArrayOutputStream body = new ByteArrayOutputStream();

        assertEquals( 1, form.encodeMultipart( null, body, field( doc, "submit", 0 ) ) );
        String sep = "--9200DF34328C1986EB810E75487ED2941EAC28CC6\r\nContent-Disposition: form-data; name=";
        assertEquals( sep + "\"user\"\r\n\r\nbob & co\r\n" + sep + "\"pw\"\r\n\r\nx\r\n" + sep + "\"h\"\r\n\r\nhid\r\n"
                + sep + "\"cb\"\r\n\r\nyes\r\n" + sep + "\"r\"\r\n\r\n2\r\n" + sep + "\"s\"\r\n\r\nb\r\n"
                + sep + "\"m\"\r\n\r\nx\r\n" + sep + "\"m\"\r\n\r\nz\r\n" + sep + "\"ta\"\r\n\r\ndefault text\r\n"
                + sep + "\"go\"\r\n\r\nSend\r\n--9200DF34328C1986EB810E75487ED2941EAC28CC6--\r\n",
                new String( body.toByteArray(), "UTF-8" ) );
    }

    // What the user changed goes back to the page's defaults; a radio checks only itself in its group.
    @Test
    public void resetRestoresTheDefaults()
    {
        Document doc = DocumentHtmlTest.parse( FORM + END, 0 );
        FormElement form = (FormElement) doc.forms.elementAt( 0 );
        field( doc, "text", 0 ).value = "eve";
        field( doc, "checkbox", 0 ).checked = false;
        field( doc, "checkbox", 1 ).checked = true;
        form.activateOnly( field( doc, "radio", 0 ) );
        assertFalse( field( doc, "radio", 1 ).checked );
        ( (GroupElement) DocumentHtmlTest.find( doc, 111, 0 ) ).selectedIndex = 0;
        ( (StoredItem) DocumentHtmlTest.find( doc, 493, 0 ) ).note = "typed";
        assertEquals( "user=eve&pw=x&h=hid&cb2=no&r=1&s=a&m=x&m=z&ta=typed", form.encodeForm( field( doc, "reset", 0 ), "utf-8" ) );

        form.restoreDefaults();
        assertEquals( "user=bob%20%26%20co&pw=x&h=hid&cb=yes&r=2&s=b&m=x&m=z&ta=default%20text",
                form.encodeForm( field( doc, "reset", 0 ), "utf-8" ) );
    }
}
