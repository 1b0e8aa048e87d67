package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Side screens under the whole browser (Emulator.start()): bookmarks, the password manager and
 * history, driven through the menu handlers the menus run.
 */
public class SideBookmarksTest
{
    static BrowserController browser;
    static Pages site;

    @BeforeClass
    public static void start() throws Exception
    {
        browser = Emulator.start();
        site = new Pages();
        site.put( "/a", "text/html", "<html><head><title>Page A</title></head><body><a href='/b'>b</a></body></html>" );
        site.put( "/b", "text/html", "<html><head><title>Page B</title></head><body>b</body></html>" );
        site.put( "/login", "text/html", "<html><head><title>Login</title></head><body><form action='/in'>"
            + "<input type='text' name='user' value='bob'><input type='password' name='pass' value='s3cret'>"
            + "<input type='submit' value='go'></form></body></html>" );
        site.put( "/login2", "text/html", "<html><head><title>Login</title></head><body><form action='/in'>"
            + "<input type='text' name='user'><input type='password' name='pass'><input type='submit' value='go'></form></body></html>" );
    }

    // Opens the bookmark list as the menu's "Закладки" does and returns its bookmark pane
    static BookmarkScreen bookmarkList() throws Exception
    {
        browser.tabs.onValueChanged( 108, -1 );
        PagedTabView tabs = (PagedTabView) Side.screen( PagedTabView.class );
        return (BookmarkScreen) Side.get( tabs, "leftPane" );
    }

    // Types a value into editor field i (0 title, 1 url/login, 2 password) through its TextBox
    static void type( BookmarkScreen s, int field, String text ) throws Exception
    {
        Rect2 r = (Rect2) Side.get( s, field == 0 ? "titleArea" : field == 1 ? "secondArea" : "passwordArea" );
        Event e = new Event( 260 );
        e.wParam = r.x + 2;
        e.lParam = r.y + 2;
        s.onKeyRelease( e );
        TextBox box = (TextBox) PageViewTest.waitScreen( TextBox.class );
        box.setString( text );
        s.commandAction( (javax.microedition.lcdui.Command) Side.get( s, "okCommand" ), box );
        PageViewTest.waitScreen( MainCanvas.class );
    }

    static String[] row( Vector v, int i )
    {
        return (String[]) v.elementAt( i );
    }

    @Test
    public void bookmarkTheCurrentPageAndOpenIt() throws Exception
    {
        Side.open( browser, site.url( "/a" ), "Page A" );
        int before = BookmarkScreen.bookmarkCount();
        browser.tabs.onValueChanged( 29, -1 );                 // "Сохр.как закладку"
        BookmarkScreen editor = (BookmarkScreen) Side.screen( BookmarkScreen.class );
        editor.onValueChanged( 85, -1 );                        // save
        Vector stored = new Vector();
        RecordStoreCache2.getInstance().loadStrings( stored, (byte) 2 );
        assertEquals( before + 1, stored.size() );
        assertEquals( "Page A", row( stored, stored.size() - 1 )[0] );
        assertTrue( row( stored, stored.size() - 1 )[1].endsWith( "/a" ) );

        BookmarkScreen list = bookmarkList();
        Side.get( list, "list" );
        ( (ScrollableList) Side.get( list, "list" ) ).setSelectedIndex( stored.size() - 1 );
        int asked = site.requests.size();
        list.onValueChanged( 38, -1 );                           // "Перейти"
        Side.until( site, asked, "/a" );
    }

    @Test
    public void bookmarksByHandEditMoveDeleteAndTheSameName() throws Exception
    {
        BookmarkScreen.clearBookmarks();
        BookmarkScreen list = bookmarkList();
        ScrollableList rows = (ScrollableList) Side.get( list, "list" );
        String[][] add = { { "one", "http://one.test/" }, { "two", "http://two.test/" }, { "three", "http://three.test/" } };
        for ( int i = 0; i < add.length; i++ )
        {
            list.onValueChanged( 39, -1 );                       // "Создать"
            type( list, 0, add[i][0] );
            type( list, 1, add[i][1] );
            list.onValueChanged( 85, -1 );
        }
        list.onValueChanged( 40, -1 );                           // back: kept
        assertEquals( 3, Side.stored( 2 ).size() );

        rows.setSelectedIndex( 2 );
        list.onValueChanged( 82, -1 );                           // "Начало"
        assertEquals( "three", row( Side.stored( 2 ), 0 )[0] );
        list.onValueChanged( 81, -1 );                           // "Вниз"
        assertEquals( "three", row( Side.stored( 2 ), 1 )[0] );
        list.onValueChanged( 83, -1 );                           // "Конец"
        assertEquals( "three", row( Side.stored( 2 ), 2 )[0] );
        list.onValueChanged( 80, -1 );                           // "Вверх"
        assertEquals( "three", row( Side.stored( 2 ), 1 )[0] );

        rows.setSelectedIndex( 0 );
        list.onValueChanged( 41, -1 );                           // "Изменить"
        type( list, 1, "http://uno.test/" );
        list.onValueChanged( 85, -1 );
        list.onValueChanged( 40, -1 );
        assertEquals( "http://uno.test/", row( Side.stored( 2 ), 0 )[1] );

        list.onValueChanged( 39, -1 );                           // a new one named "two": asked to replace
        type( list, 0, "two" );
        type( list, 1, "http://deux.test/" );
        list.onValueChanged( 85, -1 );
        assertTrue( list.popup.isActive() );
        list.onValueChanged( 98, -1 );
        list.onValueChanged( 40, -1 );
        Vector v = Side.stored( 2 );
        assertEquals( 3, v.size() );
        assertEquals( "http://deux.test/", row( v, 2 )[1] );

        rows.setSelectedIndex( 0 );
        list.onValueChanged( 42, -1 );                           // "Удалить", then Ok
        list.onValueChanged( 98, -1 );
        v = Side.stored( 2 );
        assertEquals( 2, v.size() );
        assertEquals( "three", row( v, 0 )[0] );
    }

    @Test
    public void fiftyBookmarksAtMostAndImportFromHistory() throws Exception
    {
        BookmarkScreen.clearBookmarks();
        HistoryScreen.addEntry( "Seen", "http://seen.test/" );
        BookmarkScreen list = bookmarkList();
        list.onValueChanged( 39, -1 );
        list.onValueChanged( 192, -1 );                          // "Импорт": the history list
        HistoryScreen history = (HistoryScreen) Side.screen( HistoryScreen.class );
        ( (ScrollableList) Side.get( history, "historyList" ) ).setSelectedIndex( 0 );
        history.onValueChanged( 192, -1 );                       // "Ок"
        list.onValueChanged( 85, -1 );
        assertEquals( "http://seen.test/", row( Side.stored( 2 ), 0 )[1] );

        for ( int i = 1; i < 50; i++ )
            BookmarkScreen.getBookmarks().addElement( new String[] { "b" + i, "http://b" + i + ".test/" } );
        assertFalse( BrowserController.canAddRecord() );
        list.onValueChanged( 39, -1 );
        assertTrue( list.popup.isActive() );                     // "Список закладок заполнен"
        assertEquals( 50, BookmarkScreen.getBookmarks().size() );
        list.popup.reset();
        BookmarkScreen.clearBookmarks();
    }

    @Test
    public void passwordsSavedEncryptedFilledAndDeleted() throws Exception
    {
        BookmarkScreen.clearAccounts();
        Side.open( browser, site.url( "/login" ), "Login" );
        browser.tabs.onValueChanged( 151, -1 );                  // save the account of the login form
        BookmarkScreen editor = (BookmarkScreen) Side.screen( BookmarkScreen.class );
        editor.onValueChanged( 85, -1 );
        Vector v = Side.stored( 6 );
        assertEquals( 1, v.size() );
        assertEquals( "bob", row( v, 0 )[1] );
        assertEquals( "s3cret", row( v, 0 )[2] );
        byte[] raw = Side.rawRecord( 6 );
        assertTrue( new String( raw, "ISO-8859-1" ).indexOf( "s3cret" ) < 0 );

        Side.open( browser, site.url( "/login2" ), "Login" );
        browser.tabs.onValueChanged( 154, 0 );                   // "Менеджер паролей": use account 0
        String[] filled = ( (ScreenController) browser.tabs.getSelectedItem() ).pageView.getItems2();
        assertEquals( "bob", filled[0] );
        assertEquals( "s3cret", filled[1] );

        BookmarkScreen.accounts = null;
        browser.tabs.onValueChanged( 154, -1 );                  // the list
        BookmarkScreen accounts = (BookmarkScreen) Side.screen( BookmarkScreen.class );
        ( (ScrollableList) Side.get( accounts, "list" ) ).setSelectedIndex( 0 );
        accounts.onValueChanged( 42, -1 );
        accounts.onValueChanged( 98, -1 );
        assertEquals( 0, Side.stored( 6 ).size() );
    }

    @Test
    public void historyRecordsPagesOpensAndDeletes() throws Exception
    {
        HistoryScreen.clearHistory();
        Side.open( browser, site.url( "/a" ), "Page A" );
        Side.waitFor( new Side.Cond() { public boolean ok() { return Side.stored( 1 ).size() == 1; } } );
        Settings.getInstance().showFps = true;                  // privacy mode: not recorded
        site.put( "/c", "text/html", "<html><head><title>Page C</title></head><body>c</body></html>" );
        Side.open( browser, site.url( "/c" ), "Page C" );
        Settings.getInstance().showFps = false;
        Side.open( browser, site.url( "/b" ), "Page B" );
        Side.waitFor( new Side.Cond() { public boolean ok() { return Side.stored( 1 ).size() == 2; } } );
        Vector v = Side.stored( 1 );
        assertEquals( "Page B", row( v, 0 )[0] );
        assertEquals( "Page A", row( v, 1 )[0] );

        browser.tabs.onValueChanged( 7, -1 );                    // "История"
        PagedTabView tabs = (PagedTabView) Side.screen( PagedTabView.class );
        HistoryScreen history = (HistoryScreen) Side.get( tabs, "rightPane" );
        ScrollableList rows = (ScrollableList) Side.get( history, "historyList" );
        rows.setSelectedIndex( 1 );
        int asked = site.requests.size();
        history.onValueChanged( 43, -1 );                        // "Открыть"
        Side.until( site, asked, "/a" );

        rows.setSelectedIndex( 0 );
        history.onValueChanged( 55, -1 );                        // "Удалить"
        assertEquals( 1, Side.stored( 1 ).size() );
        history.onValueChanged( 44, -1 );                        // "Удалить все", Ok
        history.onValueChanged( 98, -1 );
        assertEquals( 0, Side.stored( 1 ).size() );
    }

    // The speed-dial cell of this url, or null.
    static ShortcutItem cell( String url )
    {
        for ( int i = 0; i < 8; i++ )
            if ( url.equals( ( (ShortcutItem) SpeedDialScreen.getShortcuts().elementAt( i ) ).url ) )
                return (ShortcutItem) SpeedDialScreen.getShortcuts().elementAt( i );
        return null;
    }

    @Test
    public void bookmarkAndHistoryMenusAddToTheSpeedDial() throws Exception
    {
        for ( int i = 6; i < 8; i++ )
            ( (ShortcutItem) SpeedDialScreen.getShortcuts().elementAt( i ) ).url = "";   // two free cells
        BookmarkScreen.clearBookmarks();
        BookmarkScreen.getBookmarks().addElement( new String[] { "Marked", "http://marked.test/" } );
        BookmarkScreen list = bookmarkList();
        ( (ScrollableList) Side.get( list, "list" ) ).setSelectedIndex( 0 );
        list.prepareMenu();
        assertFalse( "offered, not greyed", SideToolsTest.menuItem( list.activeMenu, 171 ).isEnabled() );
        list.activeMenu = null;
        list.onValueChanged( 171, -1 );
        assertEquals( "Marked", cell( "http://marked.test/" ).name );

        HistoryScreen.addEntry( "Seen", "http://seen.test/" );
        browser.tabs.onValueChanged( 7, -1 );                    // "История"
        PagedTabView tabs = (PagedTabView) Side.screen( PagedTabView.class );
        HistoryScreen history = (HistoryScreen) Side.get( tabs, "rightPane" );
        ( (ScrollableList) Side.get( history, "historyList" ) ).setSelectedIndex( 0 );
        history.prepareMenu();
        assertFalse( "offered, not greyed", SideToolsTest.menuItem( history.activeMenu, 171 ).isEnabled() );
        history.activeMenu = null;
        history.onValueChanged( 171, -1 );
        assertEquals( "Seen", cell( "http://seen.test/" ).name );
        BookmarkScreen.clearBookmarks();
    }
}
