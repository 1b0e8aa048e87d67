package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The browser as a user starts it (splash, first-run tip, the home tab with its speed dial), then driven by
 * keys: tabs, full screen, the main menu, hotkeys, search, themes, SMS, tel: links, popups.
 */
public class ShellStartTest
{
    static Pages site;
    static BrowserController browser;
    static MarkupPage tabs;

    @BeforeClass
    public static void start() throws Exception
    {
        site = new Pages();
        site.put( "/a.html", "text/html", "<html><head><title>A</title></head><body><a href=\"b.html\">to b</a><br/>"
                + "<a href=\"tel:5551234\">call</a><br/><a href=\"sms:5551234?body=hello\">sms</a></body></html>" );
        site.put( "/b.html", "text/html", "<html><head><title>B</title></head><body>page b</body></html>" );
        site.put( "/my", "text/html", "<html><head><title>My</title></head><body>my</body></html>" );
        site.put( "/search", "text/html", "<html><head><title>S</title></head><body>found</body></html>" );
        System.setProperty( "mtt.server", site.url( "/" ) );   // search sites and service urls on the test site
        System.setProperty( "probe.url", site.url( "/b.html" ) ); // the page the network check asks for
        browser = Emulator.start();
        tabs = browser.tabs;
        // the first page loaded on a first run brings a tip: "Ок" closes it
        waitFor( "first-run tip", new Condition() { public boolean holds() { return tabs.popup.isActive(); } } );
        Thread.sleep( 300 );                                // its soft keys come with the next paint
        key( -6 );
        assertFalse( tabs.popup.isActive() );
    }

    interface Condition
    {
        boolean holds();
    }

    static void waitFor( String what, Condition c ) throws InterruptedException
    {
        for ( int i = 0; i < 300 && !c.holds(); i++ )
            Thread.sleep( 50 );
        assertTrue( what, c.holds() );
    }

    // a key, and time for the UI thread to take it
    static void key( int code ) throws InterruptedException
    {
        Emulator.press( code );
        Thread.sleep( 150 );
    }

    static ViewController page( int tab )
    {
        return ( (ScreenController) tabs.getItem( tab ) ).pageView;
    }

    // Menu (left soft key), then the entry at row `top` (and in its submenu the entry at row `sub`, if >= 0).
    static void menu( int top, int sub ) throws InterruptedException
    {
        softKey( 87 );
        key( -6 );
        assertNotNull( "main menu", tabs.activeMenu );
        for ( int i = 0; i < top; i++ )
            key( -2 );
        key( -5 );
        for ( int i = 0; i < sub; i++ )
            key( -2 );
        if ( sub >= 0 )
            key( -5 );
    }

    static Object field( Object o, String name ) throws Exception
    {
        java.lang.reflect.Field f = o.getClass().getDeclaredField( name );
        f.setAccessible( true );
        return f.get( o );
    }

    // Waits until the next paint has put this command on the left soft key.
    static void softKey( final int id ) throws InterruptedException
    {
        waitFor( "soft key " + id, new Condition() { public boolean holds() { return tabs.leftCommand != null && tabs.leftCommand.width == id; } } );
    }

    static Displayable current()
    {
        return Display.getDisplay( MainCanvas.getInstance().getMIDlet() ).getCurrent();
    }

    // The command with this label on a form, as the user chooses it with a soft key.
    static void command( Displayable d, String label ) throws Exception
    {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod( "getCommands", new Class[0] );
        m.setAccessible( true );
        Vector commands = (Vector) m.invoke( d, new Object[0] );
        for ( int i = 0; i < commands.size(); i++ )
        {
            Command c = (Command) commands.elementAt( i );
            if ( c.getLabel().equals( label ) )
            {
                org.microemu.MIDletBridge.getMIDletAccess( MainCanvas.getInstance().getMIDlet() ).getDisplayAccess().commandAction( c, d );
                Thread.sleep( 200 );
                return;
            }
        }
        fail( "no command " + label + " on " + d );
    }

    // Closes the note (Alert) on the screen, as its "Done" does.
    static void dismiss() throws InterruptedException
    {
        org.microemu.MIDletBridge.getMIDletAccess( MainCanvas.getInstance().getMIDlet() ).getDisplayAccess().commandAction( javax.microedition.lcdui.Alert.DISMISS_COMMAND, current() );
        Thread.sleep( 200 );
    }

    static Form form( final String title ) throws InterruptedException
    {
        waitFor( "form " + title, new Condition() { public boolean holds() { return current() instanceof Form && title.equals( ( (Form) current() ).getTitle() ); } } );
        return (Form) current();
    }

    // Opens a page of the site in a new tab, as a link does, and waits for its title.
    static void open( String path, final String title ) throws InterruptedException
    {
        browser.openPageInTab( -1, -1, site.url( path ), null );
        waitFor( "page " + title, new Condition() { public boolean holds() { return title.equals( page( tabs.getSelectedIndex() ).getPath() ); } } );
        Thread.sleep( 200 );
    }

    // Leaves only the home tab, the tab strip left.
    static void homeOnly() throws InterruptedException
    {
        tabs.onValueChanged( 54, -1 );
        tabs.applyOrientation();
        Thread.sleep( 200 );
    }

    // Moves the focus on the home page to the speed-dial cell of this url.
    static PageElement focusCell( String url ) throws InterruptedException
    {
        page( 0 ).next();                                   // from the top of the page
        for ( int i = 0; i < 14; i++ )
        {
            PageElement e = page( 0 ).getCurrentScreen();
            if ( e != null && e.type == 10 && url.equals( e.url ) )
                return e;
            key( e != null && e.type == 10 ? -4 : -2 );
        }
        fail( "no cell " + url );
        return null;
    }

    @org.junit.After
    public void backOnTheTabScreen() throws Exception
    {
        waitFor( "back on the tab screen", new Condition() { public boolean holds() { return current() == MainCanvas.getInstance(); } } );
    }

    @Test
    public void homeTabShowsTheSpeedDial() throws Exception
    {
        homeOnly();
        assertEquals( 0, tabs.getSelectedIndex() );
        Vector shortcuts = SpeedDialScreen.getShortcuts();
        String[] seen = new String[8];                      // cell url by its place
        int count = 0;
        page( 0 ).next();
        for ( int i = 0; i < 14 && count < 8; i++ )
        {
            PageElement e = page( 0 ).getCurrentScreen();
            if ( e != null && e.type == 10 && seen[e.dialKey] == null )
            {
                seen[e.dialKey] = e.url;
                count++;
            }
            key( e != null && e.type == 10 ? -4 : -2 );
        }
        assertEquals( 8, count );
        for ( int i = 0; i < 8; i++ )
        {
            ShortcutItem item = (ShortcutItem) shortcuts.elementAt( i );
            assertEquals( item.url, seen[item.index] );
        }
    }

    @Test
    public void tabsOpenSwitchListAndClose() throws Exception
    {
        homeOnly();
        open( "/a.html", "A" );
        assertEquals( 2, tabs.getItemCount() );
        tabs.setDisplayMode( 3 );                           // the tab strip focused, as a new tab leaves it
        assertTrue( tabs.isActive() );
        key( -2 );                                          // down leaves the tab strip for the page
        assertFalse( tabs.isActive() );
        if ( page( 1 ).getCurrentScreen() == null || page( 1 ).getCurrentScreen().type != 1 )
            key( -2 );
        assertEquals( site.url( "/b.html" ), page( 1 ).getCurrentScreen().url );
        menu( 2, 0 );                                       // Вкладки / Открыть в нов. вкладке
        waitFor( "link in a new tab", new Condition() { public boolean holds() { return tabs.getItemCount() == 3 && "B".equals( page( 2 ).getPath() ); } } );
        assertEquals( 2, tabs.getSelectedIndex() );
        tabs.applyOrientation();
        menu( 2, 1 );                                       // Пред. вкладка
        assertEquals( 1, tabs.getSelectedIndex() );
        menu( 2, 2 );                                       // След. вкладка
        assertEquals( 2, tabs.getSelectedIndex() );
        menu( 2, 3 );                                       // Вкладки: the tab list, up one row, choose
        key( -1 );
        key( -5 );
        assertEquals( 1, tabs.getSelectedIndex() );
        menu( 2, 4 );                                       // Закр. текущ. вкладку
        assertEquals( 2, tabs.getItemCount() );
        assertEquals( "B", page( 1 ).getPath() );
        open( "/a.html", "A" );
        tabs.onValueChanged( 78, -1 );                      // tab strip popup: Закр. другие вкладки (the home tab stays)
        assertEquals( 2, tabs.getItemCount() );
        assertEquals( "A", page( 1 ).getPath() );
        open( "/a.html", "A" );
        open( "/b.html", "B" );
        tabs.applyOrientation();
        menu( 2, 5 );                                       // Закр. все вкладки
        assertEquals( 1, tabs.getItemCount() );
        assertEquals( 0, tabs.getSelectedIndex() );
    }

    @Test
    public void fullScreenFromTheMenuAndHotkeys() throws Exception
    {
        homeOnly();
        menu( 5, 0 );                                       // Настройки / Полный экран
        assertTrue( tabs.reverse );
        assertEquals( 1, tabs.displayMode );
        assertTrue( Settings.getInstance().showHints );
        menu( 5, 0 );
        assertFalse( tabs.reverse );
        assertEquals( 2, tabs.displayMode );
        key( '*' );                                         // the hotkey of MenuController
        assertTrue( tabs.reverse );
        key( '*' );
        assertFalse( tabs.reverse );
        open( "/a.html", "A" );
        tabs.applyOrientation();
        key( '7' );                                         // previous tab
        assertEquals( 0, tabs.getSelectedIndex() );
        key( '9' );                                         // next tab
        assertEquals( 1, tabs.getSelectedIndex() );
        int level = ColorPalette.level;
        key( '0' );                                         // brightness one step down
        assertEquals( level == 1 ? 5 : level - 1, ColorPalette.level );
        key( '#' );                                         // the tab list
        assertTrue( ( (TabListScreen) field( tabs, "contextMenu" ) ).isChanged() );
        key( -5 );                                          // Выбор: the tab it stands on
        assertFalse( ( (TabListScreen) field( tabs, "contextMenu" ) ).isChanged() );
        assertEquals( 1, tabs.getSelectedIndex() );
    }

    @Test
    public void mainMenuAndSubmenusOpen() throws Exception
    {
        homeOnly();
        int[] rows = { 3, 5, 6, 8, 6, 5, 6 };              // entries of Закладки, Открыть, Вкладки, Инструменты, Навигация, Настройки, Помощь
        for ( int top = 0; top < rows.length; top++ )
        {
            softKey( 87 );
            key( -6 );
            assertEquals( 8, tabs.activeMenu.getItemCount() );
            for ( int i = 0; i < top; i++ )
                key( -2 );
            key( -5 );
            PopupMenu sub = (PopupMenu) field( tabs.activeMenu, "subMenu" );
            assertNotNull( "submenu " + top, sub );
            assertEquals( "submenu " + top, rows[top], sub.getItemCount() );
            for ( int i = 0; i < 3 && tabs.activeMenu != null; i++ )
                key( -7 );                                  // Закрыть: the submenu, then the menu
            assertNull( tabs.activeMenu );
        }
        // entries that bring a screen of their own; the program's back (restoreScreen) returns to the tabs
        int[][] entries = { { 0, 0 }, { 1, 2 }, { 1, 3 }, { 1, 4 }, { 5, 3 }, { 5, 4 }, { 6, 0 }, { 6, 1 }, { 6, 5 } };
        for ( int i = 0; i < entries.length; i++ )
        {
            menu( entries[i][0], entries[i][1] );
            waitFor( "screen of entry " + entries[i][0] + "/" + entries[i][1], new Condition() { public boolean holds() { return current() != MainCanvas.getInstance() || MainCanvas.getInstance().getCurrentScreen() != tabs; } } );
            MainCanvas.getInstance().restoreScreen();
            waitFor( "back from " + entries[i][0] + "/" + entries[i][1], new Condition() { public boolean holds() { return current() == MainCanvas.getInstance() && MainCanvas.getInstance().getCurrentScreen() == tabs; } } );
        }
    }

    @Test
    public void searchWithAChosenSiteOpensANewTab() throws Exception
    {
        homeOnly();
        menu( 1, 1 );                                       // Открыть / Поиск
        Form f = form( "Поиск" );
        command( f, "Поиск" );                              // an empty word is refused
        assertTrue( "refused with a note", current() instanceof javax.microedition.lcdui.Alert );
        assertEquals( 1, tabs.getItemCount() );
        dismiss();
        form( "Поиск" );
        ( (TextField) f.get( 0 ) ).setString( "qq browser" );
        ( (ChoiceGroup) f.get( 1 ) ).setSelectedIndex( 0, true );
        command( f, "Поиск" );
        waitFor( "search tab", new Condition() { public boolean holds() { return tabs.getItemCount() == 2 && "S".equals( page( 1 ).getPath() ); } } );
        assertEquals( "/search?q=qq%20browser", site.last().path );
    }

    // Free copy's "Поиск": the text selected in the page is searched with the default site.
    @Test
    public void selectedTextIsSearchedWithTheDefaultSite() throws Exception
    {
        homeOnly();
        open( "/b.html", "B" );
        ( (ScreenController) tabs.getSelectedItem() ).onValueChanged( 180, -1 );
        softKey( 176 );                                     // "Старт"
        key( -6 );
        softKey( 178 );                                     // "Ок"
        key( -4 );
        key( -4 );
        final String selected = ( (ScreenController) tabs.getSelectedItem() ).pageView.getDescription();
        assertTrue( selected, selected.length() > 1 && selected.indexOf( ' ' ) < 0 && "page b".startsWith( selected ) );
        key( -6 );                                          // Копировать, Поиск, Отправить SMS
        key( -2 );
        key( -5 );
        waitFor( "search tab", new Condition() { public boolean holds() { return tabs.getItemCount() == 3 && "S".equals( page( 2 ).getPath() ); } } );
        assertEquals( "/search?q=" + selected, site.last().path );
    }

    @Test
    public void themeColourAndBrightnessAreKept() throws Exception
    {
        homeOnly();
        menu( 5, 1 );                                       // Настройки / Темы
        Form f = form( "Темы" );
        ( (ChoiceGroup) f.get( 0 ) ).setSelectedIndex( 2, true );
        ( (ChoiceGroup) f.get( 1 ) ).setSelectedIndex( 1, true );
        command( f, "Сохранить" );
        assertEquals( 2, ColorPalette.getMode() );
        assertEquals( 2, RecordStoreCache2.getDb3().getInt( 65538 ) );
        assertEquals( 2, RecordStoreCache2.getDb3().getInt( 65545 ) );
    }

    @Test
    public void smsLinkFillsTheSmsFormWhichRefusesAnEmptyNumber() throws Exception
    {
        homeOnly();
        open( "/a.html", "A" );
        key( -2 );
        for ( int i = 0; i < 4 && !page( 1 ).getCurrentScreen().url.startsWith( "sms:" ); i++ )
            key( -2 );
        key( -5 );                                          // sms:5551234?body=hello
        Form f = form( "Отправить SMS" );
        assertEquals( "5551234", ( (TextField) f.get( 1 ) ).getString() );
        assertEquals( "hello", ( (TextField) f.get( 3 ) ).getString() );
        ( (TextField) f.get( 1 ) ).setString( "" );
        int sent = org.microemu.cldc.sms.Connection.sent.size();
        command( f, "Отправить" );
        assertTrue( "refused with a note", current() instanceof javax.microedition.lcdui.Alert );
        assertEquals( sent, org.microemu.cldc.sms.Connection.sent.size() );
        dismiss();
        form( "Отправить SMS" );
        ( (TextField) f.get( 1 ) ).setString( "+865551234" );
        command( f, "Отправить" );
        waitFor( "sms sent", new Condition() { public boolean holds() { return org.microemu.cldc.sms.Connection.sent.size() > 0; } } );
        assertEquals( "5551234", org.microemu.cldc.sms.Connection.lastNumber );   // without the country code
        assertEquals( "hello" + TrafficHelper.getServerUrl(), org.microemu.cldc.sms.Connection.lastText );
    }

    @Test
    public void clipboardTextGoesBySms() throws Exception
    {
        homeOnly();
        ClipboardManager.getInstance( 1 ).addItem( "copied words" );
        menu( 3, 3 );                                       // Инструменты / Буфер обмена
        waitFor( "clipboard list", new Condition() { public boolean holds() { return current() instanceof javax.microedition.lcdui.List; } } );
        ( (javax.microedition.lcdui.List) current() ).setSelectedIndex( 0, true );
        command( current(), "Отправить SMS" );
        Form f = form( "Отправить SMS" );
        ( (TextField) f.get( 1 ) ).setString( "5550000" );
        command( f, "Отправить" );
        waitFor( "sms sent", new Condition() { public boolean holds() { return "5550000".equals( org.microemu.cldc.sms.Connection.lastNumber ); } } );
        assertEquals( "copied words", org.microemu.cldc.sms.Connection.lastText );
    }

    @Test
    public void telLinkCallsTheNumber() throws Exception
    {
        final Vector requests = new Vector();
        final org.microemu.MicroEmulator emulator = Emulator.recordPlatformRequests( requests );
        try
        {
            homeOnly();
            open( "/a.html", "A" );
            key( -2 );
            for ( int i = 0; i < 3 && !"tel:5551234".equals( page( 1 ).getCurrentScreen().url ); i++ )
                key( -2 );
            key( -5 );
            Form f = form( "Извещение: " );
            command( f, "Ок" );
            assertEquals( 1, requests.size() );
            assertEquals( "tel:5551234", requests.elementAt( 0 ) );
        }
        finally
        {
            org.microemu.MIDletBridge.setMicroEmulator( emulator );
        }
    }

    @Test
    public void speedDialCellOpensItsPageAndHomeComesBack() throws Exception
    {
        homeOnly();
        focusCell( site.url( "/my" ) );
        key( -5 );
        waitFor( "cell page", new Condition() { public boolean holds() { return "My".equals( page( 0 ).getPath() ); } } );
        assertEquals( "/my", site.last().path );
        menu( 1, 0 );                                       // Открыть / Дом. страница
        waitFor( "home again", new Condition() { public boolean holds() { return "tencent://homepage/".equals( page( 0 ).getLabel() ); } } );
        focusCell( site.url( "/my" ) );                     // a home page loaded again has its speed dial too
    }

    @Test
    public void homeSearchBoxOpensTheSearchForm() throws Exception
    {
        homeOnly();
        page( 0 ).next();                                   // the top of the page: the URL box, then the search box
        Thread.sleep( 150 );
        key( -4 );
        key( -5 );
        Form f = form( "Поиск" );
        command( f, "Назад" );
        assertSame( tabs, MainCanvas.getInstance().getCurrentScreen() );
    }

    @Test
    public void speedDialDeletePopupCloseKeepsOkClears() throws Exception
    {
        homeOnly();
        final String url = site.url( "/nd" );
        final ShortcutItem cell = (ShortcutItem) SpeedDialScreen.getShortcuts().elementAt( 4 );
        assertEquals( url, cell.url );
        focusCell( url );
        key( -8 );                                          // Clear on a cell: "delete this speed dial?"
        assertTrue( tabs.popup.isActive() );
        softKey( 98 );
        assertEquals( BrowserController.DIALOG_DELETE_SPEED_DIAL, tabs.popup.getSelectedIndex() );
        key( -7 );                                          // Закрыть
        assertFalse( tabs.popup.isActive() );
        assertEquals( url, cell.url );
        key( -8 );
        softKey( 98 );
        key( -6 );                                          // Ок
        assertFalse( tabs.popup.isActive() );
        assertEquals( "", cell.url );
    }

    @Test
    public void networkCheckFindsTheDirectMode() throws Exception
    {
        homeOnly();
        menu( 6, 2 );                                       // Помощь, Проверить сеть
        final SplashScreen check = (SplashScreen) MainCanvas.getInstance().getCurrentScreen();
        waitFor( "the check's answer", new Condition() { public boolean holds() {
            try
            {
                return !"\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0441\u0435\u0442\u0438...".equals( field( check, "status" ) );
            }
            catch ( Exception e )
            {
                throw new RuntimeException( e );
            }
        } } );
        assertEquals( "\u0421\u0435\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430: \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442 (\u043f\u0440\u044f\u043c\u043e\u0435)", field( check, "status" ) );
        key( -5 );
    }
}
