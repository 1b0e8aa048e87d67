package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Downloads, saving an image and uploading a file under the whole browser (Emulator.start()),
 * with MicroEmulator's JSR-75 roots (c/, e/) under a temporary user.home.
 */
public class SideDownloadsTest
{
    static BrowserController browser;
    static Pages site;
    static File root;                       // the host folder of file:///
    static byte[] big = new byte[400000];   // more than one 307200-byte range
    static final Vector ranges = new Vector();
    static volatile boolean holdSecondRange;

    @BeforeClass
    public static void start() throws Exception
    {
        browser = Emulator.start();
        String home = Side.tempDir( "home" );
        System.setProperty( "user.home", home );   // FileSystemFileConnection reads it on each open
        root = new File( home, ".microemulator/filesystem" );
        for ( int i = 0; i < big.length; i++ )
            big[i] = (byte) ( i * 7 );
        site = new Pages();
        site.server.createContext( "/big.bin", new HttpHandler()
        {
            public void handle( HttpExchange x ) throws java.io.IOException
            {
                String range = x.getRequestHeaders().getFirst( "Range" );
                ranges.addElement( range == null ? "" : range );
                int from = 0, to = big.length - 1;
                if ( range != null )
                {
                    from = Integer.parseInt( range.substring( 6, range.indexOf( '-' ) ) );
                    String end = range.substring( range.indexOf( '-' ) + 1 );
                    if ( end.length() > 0 )
                        to = Math.min( Integer.parseInt( end ), big.length - 1 );
                    for ( int i = 0; i < 200 && from > 0 && holdSecondRange; i++ )
                        try { Thread.sleep( 50 ); } catch ( InterruptedException e ) { }
                    x.getResponseHeaders().add( "Content-Range", "bytes " + from + "-" + to + "/" + big.length );
                }
                x.getResponseHeaders().add( "Content-Type", "application/octet-stream" );
                x.getResponseHeaders().add( "Accept-Ranges", "bytes" );
                x.sendResponseHeaders( range == null ? 200 : 206, to - from + 1 );
                OutputStream os = x.getResponseBody();
                os.write( big, from, to - from + 1 );
                os.close();
            }
        } );
        site.put( "/whole.bin", 200, new String[] { "Content-Type: application/octet-stream", "Accept-Ranges: bytes" }, big );   // but answers a Range with all
        site.put( "/img", "text/html", "<html><head><title>Img</title></head><body><img src='/p.png'></body></html>" );
        site.put( "/p.png", 200, new String[] { "Content-Type: image/png" }, png() );
        site.put( "/up", "text/html", "<html><head><title>Up</title></head><body><form action='/in' method='post' "
            + "enctype='multipart/form-data'><input type='file' name='f'><input type='submit' value='go'></form></body></html>" );
        site.put( "/in", "text/html", "<html><head><title>In</title></head><body>ok</body></html>" );
    }

    static byte[] png() throws Exception
    {
        java.io.InputStream in = SideDownloadsTest.class.getResourceAsStream( "/icon.png" );
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for ( int c; ( c = in.read() ) >= 0; )
            out.write( c );
        return out.toByteArray();
    }

    // Moves the focus of page down to the first element of type, or with url starting so
    static PageElement focus( ViewController page, int type, String url ) throws Exception
    {
        for ( int i = 0; i < 40; i++ )
        {
            PageElement e = page.getCurrentScreen();
            if ( e != null && e.type == type && ( url == null || ( e.url != null && e.url.startsWith( url ) ) ) )
                return e;
            if ( i % 10 == 9 )
                page.next();                                        // back to the top, once more
            else
                page.select();
            Thread.sleep( 50 );
        }
        throw new AssertionError( "no element " + type + " " + url + " in " + page.getLabel() );
    }

    // The chooser (BrowseDialog's List) once shown
    static List chooser() throws Exception
    {
        return (List) PageViewTest.waitScreen( List.class );
    }

    static void pick( List list, String entry ) throws Exception
    {
        for ( int i = 0; i < list.size(); i++ )
            if ( list.getString( i ).equals( entry ) )
            {
                list.setSelectedIndex( i, true );
                ( (javax.microedition.lcdui.CommandListener) Side.get( list, "listener" ) ).commandAction( List.SELECT_COMMAND, list );
                return;
            }
        throw new AssertionError( "no " + entry + " in the chooser" );
    }

    static DownloadTask task()
    {
        return (DownloadTask) Folder.getInstance().tasks.elementAt( 0 );
    }

    // Follows a link to /big.bin, "Сохранить", chooses the folder e/ and starts the download
    static void download( String path ) throws Exception
    {
        int tasks = Folder.getInstance().getCount();
        boolean again = Folder.getInstance().exists( site.url( path ) );
        final Object before = Side.get( browser, "downloadScreen" );
        browser.openPageInTab( 1, 1, site.url( path ), null );
        if ( again )
        {
            Side.waitFor( new Side.Cond() { public boolean ok() { return browser.tabs.popup.isActive(); } } );
            assertEquals( BrowserController.DIALOG_DOWNLOAD, browser.tabs.popup.getSelectedIndex() );
            browser.tabs.onValueChanged( 117, -1 );                 // "already downloaded: again?" Ok
        }
        Side.waitFor( new Side.Cond() { public boolean ok() throws Exception { return Side.get( browser, "downloadScreen" ) != before; } } );
        DownloadPage page = (DownloadPage) Side.screen( DownloadPage.class );
        final ViewController view = (ViewController) Side.get( page, "controller" );
        Side.waitFor( new Side.Cond() { public boolean ok() { return view.hasError(); } } );
        Thread.sleep( 300 );
        focus( view, 1, "download://save" );                       // "Сохранить"
        view.isLoaded();                                            // FIRE
        Side.waitFor( new Side.Cond() { public boolean ok() { return view.isAllowed() && view.hasError(); } } );
        Thread.sleep( 300 );                                        // laid out

        if ( Folder.getBaseDir().equals( "file:///e:/" ) )
        {
            page.onValueChanged( 115, -1 );                         // "Ок" with the default folder e:/
            assertTrue( page.popup.isActive() );                    // there is no such folder here: choose one
            page.popup.reset();
        }
        focus( view, 9, null );                                     // the folder field: the chooser
        view.isLoaded();                                            // FIRE
        List list = chooser();
        if ( list.size() > 0 && list.getString( 0 ).equals( ".." ) )
            pick( list, ".." );                                     // it opens in the folder chosen last
        pick( list, "e/" );
        javax.microedition.lcdui.CommandListener chooser = (javax.microedition.lcdui.CommandListener) Side.get( list, "listener" );
        chooser.commandAction( (Command) Side.get( chooser, "chooseCommand" ), list );
        page.onValueChanged( 115, -1 );
        assertEquals( tasks + 1, Folder.getInstance().getCount() );
    }

    @Test
    public void aFileLinkAsksWhereToSaveAndDownloadsInRanges() throws Exception
    {
        ranges.removeAllElements();
        download( "/big.bin" );
        Side.waitFor( new Side.Cond() { public boolean ok() { return Folder.getInstance().getCount() > 0 && task().status == 3; } } );
        DownloadTask t = task();
        assertEquals( "file:///e/", t.baseDir );
        assertEquals( big.length, t.total );
        assertEquals( "bytes=0-307200", ranges.elementAt( 1 ) );       // after the first look at the link
        assertEquals( "bytes=307201-" + big.length, ranges.elementAt( 2 ) );
        assertArrayEquals( big, java.nio.file.Files.readAllBytes( new File( root, "e/" + t.fileName ).toPath() ) );
        assertEquals( "file:///e/", Folder.getBaseDir() );
    }

    @Test
    public void aServerThatIgnoresRangesGetsTheWholeFile() throws Exception
    {
        download( "/whole.bin" );
        Side.waitFor( new Side.Cond() { public boolean ok() { return task().status == 3 || task().status == 4; } } );
        DownloadTask t = task();
        assertEquals( 3, t.status );
        assertFalse( t.resumable );
        Vector asked = new Vector();
        for ( int i = 0; i < site.requests.size(); i++ )
        {
            Pages.Request r = (Pages.Request) site.requests.elementAt( i );
            if ( r.path.equals( "/whole.bin" ) )
                asked.addElement( "" + r.headers.getFirst( "Range" ) );
        }
        assertEquals( "bytes=0-307200", asked.elementAt( 1 ) );   // ignored: asked again as a whole
        assertEquals( "null", asked.lastElement() );
        assertArrayEquals( big, java.nio.file.Files.readAllBytes( new File( root, "e/" + t.fileName ).toPath() ) );
    }

    @Test
    public void saveAnImageFromAPage() throws Exception
    {
        ScreenController tab = Side.open( browser, site.url( "/img" ), "Img" );
        focus( tab.pageView, 2, null );
        browser.tabs.onValueChanged( 139, -1 );                     // "Сохр. изображ."
        Side.waitFor( new Side.Cond() { public boolean ok() throws Exception { return Side.get( browser.tabs, "messageBox" ) != null; } } );
        browser.tabs.onValueChanged( 140, -1 );                     // Ok: where to
        List list = chooser();
        if ( list.size() > 0 && list.getString( 0 ).equals( ".." ) )
            pick( list, ".." );
        pick( list, "c/" );
        javax.microedition.lcdui.CommandListener chooser = (javax.microedition.lcdui.CommandListener) Side.get( list, "listener" );
        chooser.commandAction( (Command) Side.get( chooser, "chooseCommand" ), list );
        final File c = new File( root, "c" );
        Side.waitFor( new Side.Cond() { public boolean ok() { return c.list().length == 1; } } );
        assertArrayEquals( png(), java.nio.file.Files.readAllBytes( new File( c, c.list()[0] ).toPath() ) );
    }

    @Test
    public void uploadAFileThroughTheChooser() throws Exception
    {
        byte[] text = "file to send".getBytes();
        java.nio.file.Files.write( new File( root, "e/up.txt" ).toPath(), text );
        ScreenController tab = Side.open( browser, site.url( "/up" ), "Up" );
        focus( tab.pageView, 9, null );
        tab.pageView.isLoaded();
        List list = chooser();
        if ( list.size() > 0 && list.getString( 0 ).equals( ".." ) )
            pick( list, ".." );
        pick( list, "e/" );
        pick( list, "up.txt" );
        assertEquals( "file:///e/up.txt", tab.pageView.getCurrentScreen().text );
        int asked = site.requests.size();
        for ( int i = 0; i < 10 && tab.pageView.getCurrentScreen().type != 3; i++ )
            tab.pageView.confirm();                                 // right, to "go"
        tab.pageView.isLoaded();
        Pages.Request r = Side.until( site, asked, "/in" );
        assertEquals( "POST", r.method );
        String body = new String( r.body, "ISO-8859-1" );
        assertTrue( body, body.indexOf( "file to send" ) > 0 );
        assertTrue( body, body.indexOf( "up.txt" ) > 0 );
    }

    @Test
    public void pauseResumeRestartRenameDetailsOpenDelete() throws Exception
    {
        ranges.removeAllElements();
        holdSecondRange = true;
        download( "/big.bin" );
        final DownloadTask t = task();
        Side.waitFor( new Side.Cond() { public boolean ok() { return ranges.size() == 3; } } );
        MarkupPage tabs = browser.tabs;
        DownloadScreen screen = (DownloadScreen) tabs.getSelectedItem();
        FileListView list = DownloadScreen.getTaskList();
        list.setSelectedIndex( list.items.indexOf( t ) );
        screen.onValueChanged( 121, -1 );                           // pause
        assertEquals( 2, t.status );
        holdSecondRange = false;
        Thread.sleep( 300 );
        assertEquals( 2, t.status );
        assertEquals( 307201, t.downloaded );
        screen.onValueChanged( 121, -1 );                           // resume: from where it stopped
        Side.waitFor( new Side.Cond() { public boolean ok() { return t.status == 3; } } );
        assertEquals( "bytes=307201-" + big.length, ranges.lastElement() );
        assertArrayEquals( big, java.nio.file.Files.readAllBytes( new File( root, "e/" + t.fileName ).toPath() ) );

        screen.onValueChanged( 123, -1 );                           // "Загрузить снова", Ok
        tabs.onValueChanged( 128, -1 );
        Side.waitFor( new Side.Cond() { public boolean ok() { return t.status == 3; } } );
        assertEquals( "bytes=0-307200", ranges.elementAt( ranges.size() - 2 ) );

        list = DownloadScreen.getTaskList();
        list.setSelectedIndex( list.items.indexOf( t ) );
        screen.onValueChanged( 160, -1 );                           // "Переименовать"
        TextBox box = (TextBox) PageViewTest.waitScreen( TextBox.class );
        box.setString( "renamed.bin" );
        screen.commandAction( new Command( "Ок", 4, 0 ), box );
        PageViewTest.waitScreen( MainCanvas.class );
        assertEquals( "renamed.bin", t.fileName );
        assertTrue( new File( root, "e/renamed.bin" ).exists() );

        list = DownloadScreen.getTaskList();
        list.setSelectedIndex( list.items.indexOf( t ) );
        screen.onValueChanged( 124, -1 );                           // "Детали задачи"
        javax.microedition.lcdui.Form details = (javax.microedition.lcdui.Form) PageViewTest.waitScreen( javax.microedition.lcdui.Form.class );
        assertEquals( "renamed.bin", ( (javax.microedition.lcdui.StringItem) details.get( 0 ) ).getText() );
        assertEquals( "Завершено", ( (javax.microedition.lcdui.StringItem) details.get( 3 ) ).getText() );
        MainCanvas.getInstance().restoreScreen();

        list = DownloadScreen.getTaskList();
        list.setSelectedIndex( list.items.indexOf( t ) );
        Vector opened = new Vector();
        org.microemu.MicroEmulator host = Emulator.recordPlatformRequests( opened );
        screen.onValueChanged( 121, -1 );                           // a finished file: open it?
        assertTrue( tabs.popup.isActive() );
        tabs.onValueChanged( 181, -1 );                             // Ok: the JSR-211 stand-in hands it to the host
        org.microemu.MIDletBridge.setMicroEmulator( host );
        assertEquals( 1, opened.size() );
        assertEquals( "file:///e/renamed.bin", opened.elementAt( 0 ) );

        int n = Folder.getInstance().getCount();
        screen.onValueChanged( 122, -1 );                           // "Удалить", Ok
        tabs.onValueChanged( 126, -1 );
        assertEquals( n - 1, Folder.getInstance().getCount() );
        assertFalse( Folder.getInstance().tasks.contains( t ) );
    }
}
