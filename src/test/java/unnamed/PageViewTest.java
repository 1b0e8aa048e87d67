package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page view's jobs in a tab of the running browser (Emulator.start()), pages served on 127.0.0.1,
 * driven with the phone's keys and the screens the program opens.
 */
public class PageViewTest
{
    static BrowserController browser;
    static Pages site;

    static final String FORM = "<html><head><title>Form</title></head><body>"
        + "<p>Form page</p><form action=\"/reply\" method=\"get\">"
        + "<input type=\"text\" name=\"user\" value=\"abc\"/><br/>"
        + "<input type=\"password\" name=\"pw\"/><br/>"
        + "<input type=\"checkbox\" name=\"cb\" value=\"1\"/> tick<br/>"
        + "<input type=\"radio\" name=\"r\" value=\"x\" checked=\"checked\"/> X"
        + "<input type=\"radio\" name=\"r\" value=\"y\"/> Y<br/>"
        + "<select name=\"s\"><option value=\"o1\">One</option><option value=\"o2\">Two</option></select><br/>"
        + "<input type=\"submit\" name=\"go\" value=\"Send\"/></form></body></html>";

    @BeforeClass
    public static void setUp() throws Exception
    {
        System.setProperty( "user.home", Side.tempDir( "home" ) );   // the phone's file roots c/ and e/ under it
        site = new Pages();
        StringBuffer lines = new StringBuffer();
        for ( int i = 0; i < 60; i++ )
            lines.append( "<p>Line number " ).append( i ).append( " of the long page.</p>" );
        site.put( "/a.html", "text/html", "<html><head><title>Page A</title></head><body>"
            + "<div style=\"background-color:#ff0000\">Red block on page A</div>"
            + "<a href=\"/b.html\">Go to B</a><br/><a href=\"tel:12345\">Call me</a><br/>"
            + "<a href=\"sms:555?body=hi%20there\">Text me</a></body></html>" );
        site.put( "/b.html", "text/html", "<html><head><title>Page B</title></head><body><p>This is page B.</p></body></html>" );
        site.put( "/long.html", "text/html", "<html><head><title>Long</title></head><body>" + lines
            + "<a href=\"/b.html\">link at end</a></body></html>" );
        site.put( "/form.html", "text/html", FORM );
        site.put( "/reply", "text/html", "<html><head><title>Reply</title></head><body><p>Thanks</p></body></html>" );
        browser = Emulator.start();
        // the first load ends with a tip ("Советы: ...") that waits for its "Ок" soft key
        open( "/b.html", "Page B" );
        for ( int i = 0; i < 100 && !browser.tabs.popup.isActive(); i++ )
            sleep( 50 );
        if ( browser.tabs.popup.isActive() )
            key( -6 );
    }

    // ---- helpers

    static ScreenController tab()
    {
        return (ScreenController) browser.tabs.getSelectedItem();
    }

    static Browser view()
    {
        return (Browser) tab().pageView;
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

    // Presses a key and waits until the UI thread has taken it.
    static void key( int code )
    {
        Emulator.press( code );
        settle();
    }

    // Waits until the UI thread has taken the key and pointer events from its queue.
    static void settle()
    {
        try
        {
            java.lang.reflect.Field f = MainCanvas.class.getDeclaredField( "eventQueue" );
            f.setAccessible( true );
            java.util.Vector queue = (java.util.Vector) f.get( MainCanvas.getInstance() );
            for ( int i = 0; i < 100 && !queue.isEmpty(); i++ )
                sleep( 20 );
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }
        sleep( 100 );
    }

    // Presses a soft key once it shows this label (-6 left, -7 right).
    static void soft( int code, String label )
    {
        MenuItem command = null;
        for ( int i = 0; i < 100; i++ )
        {
            command = code == -6 ? browser.tabs.leftCommand : browser.tabs.rightCommand;
            if ( command != null && label.equals( command.text ) )
                break;
            MainCanvas.getInstance().repaint();
            sleep( 50 );
        }
        assertEquals( label, command == null ? null : command.text );
        key( code );
    }

    static void waitTitle( String title )
    {
        for ( int i = 0; i < 200 && !( title.equals( view().getPath() ) && view().getPageModel().visibleNodes != null && !tab().progress.isActive() ); i++ )
            sleep( 50 );
        assertEquals( title, view().getPath() );
        sleep( 200 );
    }

    // Opens a page of the site in a new tab, as the URL input does, and waits until it shows.
    static Browser open( String path, String title )
    {
        browser.openPageInTab( -1, -1, site.url( path ), null );
        waitTitle( title );
        return view();
    }

    static Displayable current()
    {
        return Display.getDisplay( MainCanvas.getInstance().getMIDlet() ).getCurrent();
    }

    static Displayable waitScreen( Class kind )
    {
        for ( int i = 0; i < 200 && !kind.isInstance( current() ); i++ )
            sleep( 50 );
        assertTrue( "screen " + current(), kind.isInstance( current() ) );
        return current();
    }

    // Chooses the command with this label on a screen, as the user does with a soft key.
    static void command( Displayable d, String label ) throws Exception
    {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod( "getCommands", new Class[0] );
        m.setAccessible( true );
        java.util.Vector commands = (java.util.Vector) m.invoke( d, new Object[0] );
        for ( int i = 0; i < commands.size(); i++ )
        {
            Command c = (Command) commands.elementAt( i );
            if ( c.getLabel().equals( label ) )
            {
                org.microemu.MIDletBridge.getMIDletAccess( MainCanvas.getInstance().getMIDlet() ).getDisplayAccess().commandAction( c, d );
                sleep( 200 );
                return;
            }
        }
        fail( "no command " + label + " on " + d );
    }

    // Moves the focus down until it is on an element of this type (PageElement.type).
    static PageElement focus( int type )
    {
        for ( int i = 0; i < 20; i++ )
        {
            PageElement e = view().getCurrentScreen();
            if ( e != null && e.type == type )
                return e;
            key( -2 );
        }
        fail( "no element of type " + type );
        return null;
    }

    // Paints the phone's screen and counts its red pixels.
    static int redPixels() throws Exception
    {
        MainCanvas canvas = MainCanvas.getInstance();
        Image frame = Image.createImage( canvas.getWidth(), canvas.getHeight() );
        synchronized ( Engine.getInstance().getLock() )
        {
            canvas.paint( frame.getGraphics() );
        }
        java.awt.image.BufferedImage shot = (java.awt.image.BufferedImage) frame.getClass().getMethod( "getImage", new Class[0] ).invoke( frame, new Object[0] );
        int n = 0;
        for ( int y = 0; y < shot.getHeight(); y++ )
            for ( int x = 0; x < shot.getWidth(); x++ )
                if ( ( shot.getRGB( x, y ) & 0xc0e0e0 ) == 0x400000 )
                    n++;
        return n;
    }

    // ---- jobs

    @Test
    public void openShowsThePagePainted() throws Exception
    {
        Browser page = open( "/a.html", "Page A" );
        assertEquals( site.url( "/a.html" ), page.getLabel() );
        assertTrue( "the red block is painted", redPixels() > 20 );
        assertEquals( "/a.html", site.last().path );
    }

    @Test
    public void keysScrollTheLongPage()
    {
        PageModel page = open( "/long.html", "Long" ).getPageModel();
        assertEquals( 0, page.scrollY );
        key( -2 );
        key( -2 );
        int down = page.scrollY;
        assertTrue( "down scrolls " + down, down < 0 );
        key( -1 );
        assertTrue( "up scrolls back", page.scrollY > down );
        key( '4' );
        int pageDown = page.scrollY;
        assertTrue( "page down " + pageDown, pageDown < down );
        key( '1' );
        assertTrue( "page up", page.scrollY > pageDown );
        key( '6' );
        assertEquals( "bottom", page.viewHeight - page.targetY, page.scrollY );
        key( '3' );
        assertEquals( "top", 0, page.scrollY );
    }

    @Test
    public void linksAreFollowedBackForwardAndReloaded()
    {
        open( "/a.html", "Page A" );
        key( -2 );
        PageElement link = focus( 1 );
        assertEquals( site.url( "/b.html" ), link.url );
        key( -5 );
        waitTitle( "Page B" );
        assertEquals( site.url( "/a.html" ), site.last().headers.getFirst( "Referer" ) );
        soft( -7, "\u041d\u0430\u0437\u0430\u0434" );
        waitTitle( "Page A" );
        assertTrue( view().canGoForward() );
        key( '2' );
        waitTitle( "Page B" );
        int asked = site.requests.size();
        key( '8' );
        for ( int i = 0; i < 100 && site.requests.size() == asked; i++ )
            sleep( 50 );
        assertEquals( "/b.html", site.last().path );
        waitTitle( "Page B" );
    }

    @Test
    public void stopEndsALoadThatHangsAndShowsThePageBefore() throws Exception
    {
        java.net.ServerSocket silent = new java.net.ServerSocket( 0, 5, java.net.InetAddress.getByName( "127.0.0.1" ) );
        try
        {
            open( "/a.html", "Page A" );
            view().openDialog( "http://127.0.0.1:" + silent.getLocalPort() + "/hang.html", true, site.url( "/a.html" ) );
            java.net.Socket asked = silent.accept();
            for ( int i = 0; i < 100 && !tab().progress.isActive(); i++ )
                sleep( 50 );
            assertTrue( "loading shows", tab().progress.isActive() );
            // the soft keys are set anew when the screen paints: until then "Закрыть" closes the tab
            for ( int i = 0; i < 100 && ( browser.tabs.rightCommand == null || browser.tabs.rightCommand.width != 96 ); i++ )
            {
                MainCanvas.getInstance().repaint();
                sleep( 50 );
            }
            soft( -7, "\u0417\u0430\u043a\u0440\u044b\u0442\u044c" );
            assertFalse( "loading stopped", tab().progress.isActive() );
            assertNull( RequestLoader.getInstance().sessionStore.getEntry( view().getUrl() ) );
            assertEquals( "the page before is shown again", site.url( "/a.html" ), view().getLabel() );
            assertFalse( view().canGoForward() );
            key( -2 );
            assertEquals( "its links take the focus", site.url( "/b.html" ), focus( 1 ).url );
            asked.close();
        }
        finally
        {
            silent.close();
        }
    }

    @Test
    public void formIsFilledAndSubmitted() throws Exception
    {
        open( "/form.html", "Form" );
        key( -2 );
        assertEquals( "abc", focus( 4 ).text );
        key( -5 );
        TextBox box = (TextBox) waitScreen( TextBox.class );
        box.setString( "hello" );
        command( box, "\u041e\u043a" );
        assertEquals( "hello", view().getCurrentScreen().text );
        focus( 5 );
        key( -5 );
        box = (TextBox) waitScreen( TextBox.class );
        assertTrue( "password box", ( box.getConstraints() & javax.microedition.lcdui.TextField.PASSWORD ) != 0 );
        box.setString( "secret" );
        command( box, "\u041e\u043a" );
        key( -2 );
        key( -5 );
        key( -2 );
        assertEquals( "x", view().getCurrentScreen().text );
        key( -4 );
        key( -5 );
        assertEquals( 7, focus( 7 ).type );
        key( -5 );
        key( -2 );
        key( -5 );
        key( -2 );
        assertEquals( "Send", view().getCurrentScreen().text );
        key( -5 );
        // a login form asks first whether to keep the account for autofill: "Ок" opens the account editor
        // (the password manager's) and the submit goes on behind it
        for ( int i = 0; i < 100 && !browser.tabs.popup.isActive(); i++ )
            sleep( 50 );
        assertTrue( "save the account?", browser.tabs.popup.isActive() );
        soft( -6, "\u041e\u043a" );
        assertTrue( MainCanvas.getInstance().getCurrentScreen() instanceof BookmarkScreen );
        MainCanvas.getInstance().restoreScreen();
        waitTitle( "Reply" );
        assertEquals( "/reply?user=hello&pw=secret&cb=1&r=y&s=o2&go=Send", site.last().path );
    }

    static String clipboard() throws Exception
    {
        java.lang.reflect.Field f = ClipboardManager.class.getDeclaredField( "history" );
        f.setAccessible( true );
        java.util.Vector history = (java.util.Vector) f.get( ClipboardManager.getInstance( 1 ) );
        return history == null || history.isEmpty() ? null : (String) history.elementAt( 0 );
    }

    @Test
    public void freeCopyPutsTheSelectedTextOnTheClipboard() throws Exception
    {
        open( "/b.html", "Page B" );
        key( -2 );
        tab().onValueChanged( 180, -1 );
        assertEquals( 8, tab().inputState.priority );
        soft( -6, "\u0421\u0442\u0430\u0440\u0442" );
        assertEquals( 9, tab().inputState.priority );
        for ( int i = 0; i < 6; i++ )
            key( -4 );
        String selected = view().getDescription();
        assertTrue( selected, selected.length() > 2 && "This is page B.".startsWith( selected ) );
        // "Ок" opens the menu of the selection, its first item is "Копировать"
        soft( -6, "\u041e\u043a" );
        key( -5 );
        assertEquals( selected, clipboard() );
        assertNull( "free copy ended", tab().inputState );
    }

    @Test
    public void linkPageUrlAndPageTextAreCopied() throws Exception
    {
        open( "/a.html", "Page A" );
        key( -2 );
        focus( 1 );
        tab().onValueChanged( 32, -1 );
        assertEquals( site.url( "/b.html" ), clipboard() );
        tab().onValueChanged( 31, -1 );
        assertEquals( site.url( "/a.html" ), clipboard() );
        tab().onValueChanged( 30, -1 );
        assertTrue( clipboard(), clipboard().startsWith( "Red block on page A" ) && clipboard().indexOf( "Call me" ) > 0 );
    }

    @Test
    public void telAndSmsLinksOpenTheCallAndSmsScreens() throws Exception
    {
        open( "/a.html", "Page A" );
        key( -2 );
        focus( 1 );
        key( -2 );
        assertEquals( "tel:12345", view().getCurrentScreen().url );
        key( -5 );
        javax.microedition.lcdui.Form call = (javax.microedition.lcdui.Form) waitScreen( javax.microedition.lcdui.Form.class );
        assertTrue( ( (javax.microedition.lcdui.StringItem) call.get( 0 ) ).getText().indexOf( "12345" ) > 0 );
        MainCanvas.getInstance().restoreScreen();
        waitScreen( MainCanvas.class );
        key( -2 );
        key( -5 );
        javax.microedition.lcdui.Form sms = (javax.microedition.lcdui.Form) waitScreen( javax.microedition.lcdui.Form.class );
        String fields = "";
        for ( int i = 0; i < sms.size(); i++ )
            if ( sms.get( i ) instanceof javax.microedition.lcdui.TextField )
                fields += ( (javax.microedition.lcdui.TextField) sms.get( i ) ).getString() + "|";
        assertEquals( "555|hi there|", fields );
        command( sms, "\u0417\u0430\u043a\u0440\u044b\u0442\u044c" );
        waitScreen( MainCanvas.class );
    }

    // The timer of a page: { Long due time, PushListener } in the Scheduler, or null.
    static Object[] timer( Browser page ) throws Exception
    {
        java.lang.reflect.Field f = Scheduler.class.getDeclaredField( "tasks" );
        f.setAccessible( true );
        java.lang.reflect.Field id = Browser.class.getDeclaredField( "timerId" );
        id.setAccessible( true );
        return (Object[]) ( (java.util.Hashtable) f.get( Scheduler.getInstance() ) ).get( id.get( page ) );
    }

    static void setInterval( String seconds ) throws Exception
    {
        browser.tabs.onValueChanged( 148, -1 );
        TextBox box = (TextBox) waitScreen( TextBox.class );
        box.setString( seconds );
        command( box, "\u041e\u043a" );
    }

    @Test
    public void autoRefreshReloadsAtTheChosenInterval() throws Exception
    {
        Browser page = open( "/b.html", "Page B" );
        setInterval( "19" );
        assertFalse( "under 20 s is refused", page.isReady() );
        MainCanvas.getInstance().restoreScreen();
        setInterval( "20" );
        assertTrue( page.isReady() );
        // the timer is due in 20 s: bring its time forward rather than wait
        Scheduler timers = Scheduler.getInstance();
        int asked = site.requests.size();
        synchronized ( timers )
        {
            Object[] reload = timer( page );
            long due = ( (Long) reload[0] ).longValue() - System.currentTimeMillis();
            assertTrue( "due in " + due, due > 18000 && due <= 20000 );
            reload[0] = new Long( System.currentTimeMillis() );
            timers.notify();
        }
        for ( int i = 0; i < 100 && site.requests.size() == asked; i++ )
            sleep( 50 );
        assertEquals( "/b.html", site.last().path );
        for ( int i = 0; i < 100 && timer( page ) == null; i++ )
            sleep( 50 );
        long again = ( (Long) timer( page )[0] ).longValue() - System.currentTimeMillis();
        assertTrue( "the reloaded page is due again in " + again, again > 18000 && again <= 20000 );
        browser.tabs.onValueChanged( 149, -1 );
        assertFalse( page.isReady() );
        assertNull( timer( page ) );
    }

    // Picks an entry of a list screen, as the user does with FIRE.
    static void choose( javax.microedition.lcdui.List list, String entry ) throws Exception
    {
        for ( int i = 0; i < list.size(); i++ )
            if ( list.getString( i ).equals( entry ) )
            {
                list.setSelectedIndex( i, true );
                org.microemu.MIDletBridge.getMIDletAccess( MainCanvas.getInstance().getMIDlet() ).getDisplayAccess().commandAction( javax.microedition.lcdui.List.SELECT_COMMAND, list );
                sleep( 200 );
                return;
            }
        fail( "no " + entry + " in the list" );
    }

    @Test
    public void fileFieldPicksTheFileThatTheFormUploads() throws Exception
    {
        java.io.File dir = new java.io.File( System.getProperty( "user.home" ), ".microemulator/filesystem/e" );
        dir.mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream( new java.io.File( dir, "up.txt" ) );
        out.write( "file body".getBytes() );
        out.close();
        site.put( "/up.html", "text/html", "<html><head><title>Upload</title></head><body>"
            + "<form action=\"/uploaded\" method=\"post\" enctype=\"multipart/form-data\">"
            + "<input type=\"text\" name=\"who\" value=\"me\"/><br/><input type=\"file\" name=\"doc\"/><br/>"
            + "<input type=\"submit\" name=\"go\" value=\"Send\"/></form></body></html>" );
        site.put( "/uploaded", "text/html", "<html><head><title>Uploaded</title></head><body><p>ok</p></body></html>" );
        open( "/up.html", "Upload" );
        key( -2 );
        focus( 4 );
        key( -2 );
        key( -5 );
        javax.microedition.lcdui.List files = (javax.microedition.lcdui.List) waitScreen( javax.microedition.lcdui.List.class );
        assertEquals( 6, tab().inputState.priority );
        if ( files.getString( 0 ).equals( ".." ) )
            choose( files, ".." );
        choose( files, "e/" );
        choose( files, "up.txt" );
        waitScreen( MainCanvas.class );
        assertEquals( "file:///e/up.txt", view().getCurrentScreen().text );
        assertNull( "chooser mode ended", tab().inputState );
        key( -2 );
        assertEquals( "Send", view().getCurrentScreen().text );
        key( -5 );
        waitTitle( "Uploaded" );
        Pages.Request sent = site.last();
        assertEquals( "multipart/form-data; boundary=9200DF34328C1986EB810E75487ED2941EAC28CC6", sent.headers.getFirst( "Content-Type" ) );
        String body = new String( sent.body, "UTF-8" );
        assertTrue( body, body.indexOf( "name=\"doc\"; filename=\"up.txt\"" ) > 0 && body.indexOf( "\r\n\r\nfile body\r\n" ) > 0 );
        assertTrue( body, body.indexOf( "name=\"who\"\r\n\r\nme\r\n" ) > 0 );
    }

    static String counter( int n )
    {
        return "<html><head><title>Counter " + n + "</title></head><body><p>Request number " + n
            + "</p><a href=\"/b.html\">To B</a></body></html>";
    }

    @Test
    public void aReloadedPageShowsItsNewTitleAndIsTheOneBackShows()
    {
        site.put( "/counter", "text/html", counter( 1 ) );
        open( "/counter", "Counter 1" );
        key( -2 );
        toBAndBack( "Counter 1" );
        site.put( "/counter", "text/html", counter( 2 ) );
        key( '8' );
        for ( int i = 0; i < 100 && !"Counter 2".equals( tab().title ); i++ )
            sleep( 50 );
        assertEquals( "the tab's title", "Counter 2", tab().title );
        int asked = site.count( "/counter" );
        toBAndBack( "Counter 2" );
        assertTrue( view().getText(), view().getText().startsWith( "Request number 2" ) );
        assertEquals( "Counter 2", tab().title );
        assertEquals( "no request", asked, site.count( "/counter" ) );
    }

    @Test
    public void thePreviewOfANextPageThatComesLateLeavesTheShownPagesTitle() throws Exception
    {
        site.put( "/late/p.html", "text/html", "<html><head><title>Sub Page</title></head><body>"
            + "<a href=\"/b.html\">To B</a><br/><a href=\"next.html\">Next</a></body></html>" );
        site.put( "/late/next.html", "text/html", "<html><head><title>Sub Next</title></head><body><p>n</p></body></html>" );
        final boolean[] answered = new boolean[1];
        site.server.createContext( "/late/next.html", new com.sun.net.httpserver.HttpHandler() {
            public void handle( com.sun.net.httpserver.HttpExchange x ) throws java.io.IOException
            {
                sleep( 1000 );
                site.handle( x );
                answered[0] = true;
            } } );
        open( "/late/p.html", "Sub Page" );
        // the preview's load ends (its entry closed) after the page is shown; then its message is handled
        for ( int i = 0; i < 200 && !( answered[0] && RequestLoader.getInstance().sessionStore.getEntry( view().getUrl() ) == null ); i++ )
            sleep( 50 );
        assertEquals( 1, site.count( "/late/next.html" ) );
        sleep( 500 );
        key( -2 );
        toBAndBack( "Sub Page" );
        assertEquals( "Sub Page", tab().title );
        focus( 1 );
        key( -2 );
        assertEquals( site.url( "/late/next.html" ), focus( 1 ).url );
        key( -5 );
        waitTitle( "Sub Next" );
    }

    // Follows the link to Page B and comes back with Назад.
    static void toBAndBack( String title )
    {
        focus( 1 );
        key( -5 );
        waitTitle( "Page B" );
        soft( -7, "\u041d\u0430\u0437\u0430\u0434" );
        waitTitle( title );
    }

    @Test
    public void aLinkToAFileLeavesItsTabOnThePageWithTheLink()
    {
        site.put( "/files/pic.bin", 200, new String[] { "Content-Type: application/octet-stream" }, new byte[2000] );
        site.put( "/files.html", "text/html", "<html><head><title>Files</title></head><body><a href=\"/files/pic.bin\">Picture</a></body></html>" );
        open( "/files.html", "Files" );
        key( -2 );
        key( -5 );
        for ( int i = 0; i < 200 && !( MainCanvas.getInstance().getCurrentScreen() instanceof DownloadPage
            && site.url( "/files.html" ).equals( view().getLabel() ) ); i++ )
            sleep( 50 );
        assertTrue( "the download dialog", MainCanvas.getInstance().getCurrentScreen() instanceof DownloadPage );
        assertEquals( "the page with the link", site.url( "/files.html" ), view().getLabel() );
        assertTrue( view().hasError() );
        assertFalse( "no entry for the file", view().canGoForward() );
        MainCanvas.getInstance().restoreScreen();
    }

    // ---- the rules these rest on

    @Test
    public void postFormSendsItsFieldsInTheBody()
    {
        site.put( "/post.html", "text/html", "<html><head><title>Post</title></head><body><form action=\"/posted\" method=\"post\">"
            + "<input type=\"text\" name=\"q\" value=\"a b\"/><br/><input type=\"hidden\" name=\"h\" value=\"1\"/>"
            + "<input type=\"submit\" name=\"go\" value=\"Send\"/></form></body></html>" );
        site.put( "/posted", "text/html", "<html><head><title>Posted</title></head><body><p>ok</p></body></html>" );
        open( "/post.html", "Post" );
        key( -2 );
        focus( 4 );
        key( -2 );
        assertEquals( "Send", view().getCurrentScreen().text );
        key( -5 );
        waitTitle( "Posted" );
        Pages.Request sent = site.last();
        assertEquals( "POST", sent.method );
        assertEquals( "/posted", sent.path );
        assertEquals( "q=a%20b&h=1&go=Send", new String( sent.body ) );
        assertEquals( site.url( "/post.html" ), sent.headers.getFirst( "Referer" ) );
        assertTrue( "back to the form", view().isAllowed() );
    }

    @Test
    public void aLinkFollowedAfterBackDropsTheForwardPages()
    {
        open( "/a.html", "Page A" );
        key( -2 );
        focus( 1 );
        key( -5 );
        waitTitle( "Page B" );
        soft( -7, "\u041d\u0430\u0437\u0430\u0434" );
        waitTitle( "Page A" );
        assertTrue( view().canGoForward() );
        view().openDialog( site.url( "/long.html" ), true, null );
        waitTitle( "Long" );
        assertFalse( view().canGoForward() );
        soft( -7, "\u041d\u0430\u0437\u0430\u0434" );
        waitTitle( "Page A" );
        assertFalse( view().isAllowed() );
    }

    @Test
    public void textFieldKeepsToItsMaxLength() throws Exception
    {
        site.put( "/max.html", "text/html", "<html><head><title>Max</title></head><body><form action=\"/reply\">"
            + "<input type=\"text\" name=\"t\" maxlength=\"3\"/></form></body></html>" );
        open( "/max.html", "Max" );
        key( -2 );
        focus( 4 );
        key( -5 );
        TextBox box = (TextBox) waitScreen( TextBox.class );
        assertEquals( 3, box.getMaxSize() );
        command( box, "\u041d\u0430\u0437\u0430\u0434" );
        waitScreen( MainCanvas.class );
        assertTrue( "cut", view().setInputText( "abcdef" ) );
        assertEquals( "abc", view().getTitle() );
    }

    @Test
    public void backReturnsToThePlaceOnThePage()
    {
        PageModel long1 = open( "/long.html", "Long" ).getPageModel();
        key( -2 );
        key( '6' );
        int bottom = long1.scrollY;
        assertTrue( bottom < 0 );
        PageElement link = focus( 1 );
        assertEquals( site.url( "/b.html" ), link.url );
        key( -5 );
        waitTitle( "Page B" );
        soft( -7, "\u041d\u0430\u0437\u0430\u0434" );
        waitTitle( "Long" );
        assertEquals( bottom, view().getPageModel().scrollY );
        assertEquals( site.url( "/b.html" ), view().getCurrentScreen().url );
    }

    @Test
    public void aTapFollowsALinkAndADragScrolls()
    {
        PageModel long1 = open( "/long.html", "Long" ).getPageModel();
        MainCanvas canvas = MainCanvas.getInstance();
        int top = tab().bounds.y;
        canvas.pointerPressed( 20, top + 100 );
        canvas.pointerDragged( 20, top + 60 );
        canvas.pointerReleased( 20, top + 60 );
        settle();
        assertTrue( "dragged up by 40 " + long1.scrollY, long1.scrollY <= -40 );
        key( '6' );
        PageElement link = focus( 1 );
        int x = link.x + 2;
        int y = top + link.y + link.height / 2;
        key( '3' );
        key( '6' );
        canvas.pointerPressed( x, y );
        canvas.pointerReleased( x, y );
        waitTitle( "Page B" );
    }
}
