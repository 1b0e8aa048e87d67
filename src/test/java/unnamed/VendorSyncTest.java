package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import mtt.server.MttServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The browser's talks with the vendor's sync server (stood in for on loopback): the start-up verify,
 * the update check and the server's search sites.
 */
public class VendorSyncTest
{
    static MttServer server;
    static Pages site;
    static BrowserController browser;

    @BeforeClass
    public static void start() throws Exception
    {
        server = new MttServer( 0 );
        site = new Pages();
        server.searchNames.addElement( "Сайт А" );
        server.searchUrls.addElement( site.url( "/a?q=" ) );
        server.searchNames.addElement( "Сайт Б" );
        server.searchUrls.addElement( site.url( "/b?q=" ) );
        System.setProperty( "mtt.server", server.base );
        browser = Emulator.start();
        VendorProxyTest.browser = browser;
        VendorProxyTest.waitFor( "the start-up verify", new VendorProxyTest.Check() { public boolean ok() { return server.lastAuth != null; } } );
    }

    @Test
    public void theStartUpVerifySetsTheQAuthAndQGuidHeaders() throws Exception
    {
        site.put( "/v.html", "text/html", "<html><body>Проверено</body></html>" );
        browser.openPageInTab( -1, -1, site.url( "/v.html" ), null );
        VendorProxyTest.waitFor( "the page", new VendorProxyTest.Check() { public boolean ok() { return VendorProxyTest.text().indexOf( "Проверено" ) >= 0; } } );
        Pages.Request r = site.last();
        assertEquals( "/v.html", r.path );
        assertEquals( server.lastGuid, r.headers.getFirst( "Q-GUID" ) );
        assertEquals( server.lastAuth, r.headers.getFirst( "Q-AUTH" ) );
        // the GUID is kept for the next start
        assertEquals( server.lastGuid, new String( RecordStore2.readFirstRecord( "guid_db", 1 ) ) );
    }

    static String popupText() throws Exception
    {
        String text = (String) VendorProxyTest.field( browser.tabs.popup, "pendingText" );
        java.util.Vector lines = (java.util.Vector) VendorProxyTest.field( browser.tabs.popup, "lines" );
        for ( int i = 0; text == null && lines != null && i < lines.size(); i++ )
            text = ( i == 0 ? "" : text ) + new String( (char[]) lines.elementAt( i ) );
        return text;
    }

    // the check as the menu's "update" item starts it; waits for the answer's dialog
    static void checkForUpdate( final int dialog ) throws Exception
    {
        browser.tabs.onValueChanged( 61, -1 );
        VendorProxyTest.waitFor( "the update dialog", new VendorProxyTest.Check() { public boolean ok() {
            try { return browser.tabs.popup.getSelectedIndex() == dialog && !"Проверка обновлений...".equals( popupText() ); } catch ( Exception e ) { return false; } } } );
        browser.tabs.updateLayout();
    }

    @Test
    public void theUpdateCheckOffersAnUpdateAndAForcedOneAllowsOnlyUpdateOrExit() throws Exception
    {
        checkForUpdate( BrowserController.DIALOG_UPDATE_CHECK );
        assertTrue( popupText(), popupText().startsWith( "Установлена" ) );
        Emulator.press( -7 );
        VendorProxyTest.waitFor( "the dialog closed", new VendorProxyTest.Check() { public boolean ok() { return !browser.tabs.popup.isActive(); } } );

        server.latestVersion = "1.1";
        server.updateText = "Вышла версия 1.1";
        checkForUpdate( BrowserController.DIALOG_UPDATE_INFO );
        assertEquals( "Вышла версия 1.1", popupText() );
        assertEquals( label( "Узнать больше" ), browser.tabs.leftCommand.text );
        assertEquals( label( "Закрыть" ), browser.tabs.rightCommand.text );
        assertEquals( server.updateUrl, browser.navigator.getStatusText() );
        Emulator.press( -7 );
        VendorProxyTest.waitFor( "the dialog closed", new VendorProxyTest.Check() { public boolean ok() { return !browser.tabs.popup.isActive(); } } );
        assertNull( browser.navigator.getStatusText() );

        server.minVersion = "1.1";
        checkForUpdate( BrowserController.DIALOG_UPDATE_REQUIRED );
        assertEquals( label( "Узнать больше" ), browser.tabs.leftCommand.text );
        assertEquals( label( "Выход" ), browser.tabs.rightCommand.text );
        // "Узнать больше": a note whose only ways on are the update (Ок) and leaving the browser
        Emulator.press( -6 );
        VendorProxyTest.waitFor( "the note", new VendorProxyTest.Check() { public boolean ok() { return current() instanceof Form; } } );
        assertEquals( 2, commands( current() ).size() );
        assertTrue( browser.navigator.isReady() );
    }

    // A soft key's label as this host's font cuts it (at most ten widths of a Chinese character).
    static String label( String text )
    {
        return new MenuItem( text, 0, null, 0 ).text;
    }

    static Displayable current()
    {
        return Display.getDisplay( MainCanvas.getInstance().getMIDlet() ).getCurrent();
    }

    static java.util.Vector commands( Displayable d ) throws Exception
    {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod( "getCommands", new Class[0] );
        m.setAccessible( true );
        return (java.util.Vector) m.invoke( d, new Object[0] );
    }

    @Test
    public void theSearchFormListsTheServersSearchSites() throws Exception
    {
        // the start-up verify's reply brings the sites; the start waited only for its request
        VendorProxyTest.waitFor( "the verify reply", new VendorProxyTest.Check() { public boolean ok() { return ServerSyncManager.getProxyNames( 0 ).length == 2; } } );
        browser.tabs.onValueChanged( 35, -1 );
        VendorProxyTest.waitFor( "the search form", new VendorProxyTest.Check() { public boolean ok() { return current() instanceof Form; } } );
        Form form = (Form) current();
        TextField text = (TextField) form.get( 0 );
        ChoiceGroup sites = (ChoiceGroup) form.get( 1 );
        assertEquals( 2, sites.size() );
        assertEquals( "Сайт А", sites.getString( 0 ) );
        assertEquals( "Сайт Б", sites.getString( 1 ) );
        site.put( "/b", "text/html", "<html><body>Найдено</body></html>" );
        sites.setSelectedIndex( 1, true );
        text.setString( "kot" );
        java.util.Vector commands = commands( form );
        for ( int i = 0; i < commands.size(); i++ )
            if ( ( (Command) commands.elementAt( i ) ).getLabel().equals( "Поиск" ) )
                org.microemu.MIDletBridge.getMIDletAccess( MainCanvas.getInstance().getMIDlet() ).getDisplayAccess().commandAction( (Command) commands.elementAt( i ), form );
        VendorProxyTest.waitFor( "the search", new VendorProxyTest.Check() { public boolean ok() { return site.last() != null && site.last().path.startsWith( "/b?q=kot" ); } } );
    }
}
