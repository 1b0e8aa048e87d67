package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Side screens under the whole browser (Emulator.start()): speed dial, settings and "clear
 * history", key bindings, traffic, URL input and the clipboard, through the menu handlers.
 */
public class SideToolsTest
{
    static BrowserController browser;
    static Pages site;

    @BeforeClass
    public static void start() throws Exception
    {
        browser = Emulator.start();
        site = new Pages();
        site.put( "/a", "text/html", "<html><head><title>Page A</title></head><body><a href='/b'>b</a></body></html>" );
        site.put( "/form", "text/html", "<html><head><title>Form</title></head><body><form action='/f'>"
            + "<input type='text' name='q' value='x'><input type='submit' value='go'></form></body></html>" );
    }

    static ScreenController home() throws Exception
    {
        MainCanvas.getInstance().showScreen( browser.tabs, false );
        browser.tabs.selectTab( 0 );
        final ScreenController home = (ScreenController) browser.tabs.getSelectedItem();
        Side.waitFor( new Side.Cond() { public boolean ok() { return home.pageView.hasError(); } } );
        return home;
    }

    // Moves the focus of the home page to speed-dial cell `key` (cells run right, then down)
    static PageElement focusCell( ScreenController home, int key ) throws Exception
    {
        for ( int i = 0; i < 100; i++ )
        {
            PageElement e = home.pageView.getCurrentScreen();
            if ( e != null && e.type == 10 && e.dialKey == key )
                return e;
            if ( e == null || e.type != 10 )
                home.pageView.select();                           // down
            else if ( e.dialKey - key >= 4 )
                home.pageView.refresh();                          // up
            else if ( e.dialKey > key )
                home.pageView.cancel();                           // left
            else if ( key - e.dialKey >= 4 )
                home.pageView.select();
            else
                home.pageView.confirm();                          // right
            Thread.sleep( 50 );
        }
        PageElement e = home.pageView.getCurrentScreen();
        throw new AssertionError( "cell " + key + " not reached: " + ( e == null ? null : e.type + "/" + e.dialKey ) );
    }

    static ShortcutItem cell( int i )
    {
        return (ShortcutItem) SpeedDialScreen.getShortcuts().elementAt( i );
    }

    @Test
    public void speedDialCellsDeleteAddEditMove() throws Exception
    {
        ScreenController home = home();
        boolean[] seen = new boolean[8];
        for ( int k = 0; k < 8; k++ )
            seen[focusCell( home, k ).dialKey] = true;
        for ( int k = 0; k < 8; k++ )
            assertTrue( seen[k] );

        focusCell( home, 2 );
        browser.tabs.onValueChanged( 190, -1 );                   // delete the focused cell, Ok
        browser.tabs.onValueChanged( 98, -1 );
        assertEquals( "", cell( 2 ).url );

        Side.open( browser, site.url( "/a" ), "Page A" );
        browser.tabs.onValueChanged( 171, -1 );                   // "add to speed dial"
        assertTrue( cell( 2 ).url.endsWith( "/a" ) );
        assertEquals( "Page A", cell( 2 ).name );

        home = home();
        Thread.sleep( 500 );
        focusCell( home, 2 );
        browser.tabs.onValueChanged( 165, -1 );                   // edit the cell
        SpeedDialScreen editor = (SpeedDialScreen) Side.screen( SpeedDialScreen.class );
        Event fire = new Event( 257 );
        fire.lParam = javax.microedition.lcdui.Canvas.FIRE;
        editor.onKeyPress( fire );                                 // the name box
        TextBox box = (TextBox) PageViewTest.waitScreen( TextBox.class );
        box.setString( "Mine" );
        editor.commandAction( (Command) Side.get( editor, "okCommand" ), box );
        PageViewTest.waitScreen( MainCanvas.class );
        editor.onValueChanged( 168, -1 );                          // "Сохранить"
        assertEquals( "Mine", cell( 2 ).name );

        String second = cell( 3 ).url;
        home = home();
        Thread.sleep( 500 );
        focusCell( home, 2 );
        browser.tabs.onValueChanged( 167, -1 );                   // "Перемещение", right, Ok
        Component move = (Component) Side.get( home, "inputState" );
        move.contains( -4, 5 );
        home.onValueChanged( 172, -1 );
        assertEquals( "Mine", cell( 3 ).name );
        assertEquals( second, cell( 2 ).url );
        Vector stored = RecordStoreCache2.getInstance().loadRecordList( (byte) 7 );
        assertEquals( 8, stored.size() );
    }

    @Test
    public void speedDialCellsAreLabelledWithTheirNames() throws Exception
    {
        for ( int i = 6; i < 8; i++ )
        {
            cell( i ).url = "http://same.test/";
            cell( i ).iconPath = "file://shortcut/6";
            cell( i ).name = i == 6 ? "One" : "Two";
        }
        BrowserController.getNavigator().loadHomePage();
        ScreenController home = home();
        Thread.sleep( 500 );
        PageModel page = ( (Browser) home.pageView ).getPageModel();
        Bounds2[] boxes = new Bounds2[8];
        Vector cells = LayoutPageTest.nodes( page.root, 1000, new Vector() );
        for ( int i = 0; i < cells.size(); i++ )
            boxes[GeneralUtils.readInt( ( (DomNode) cells.elementAt( i ) ).attributes[5], 0 )] = ( (DomNode) cells.elementAt( i ) ).getScope();
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage( page.viewWidth, page.viewHeight );
        home.pageView.render( shot.getGraphics() );
        int[] px = new int[page.viewWidth * page.viewHeight];
        shot.getRGB( px, 0, page.viewWidth, 0, 0, page.viewWidth, page.viewHeight );
        assertFalse( "two cells of one address told apart by their names", LayoutPageTest.same( px, page, boxes[6], boxes[7] ) );
    }

    @Test
    public void clearHistoryClearsEachOwnData() throws Exception
    {
        BookmarkScreen.clearBookmarks();
        BookmarkScreen.clearAccounts();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write( new java.awt.image.BufferedImage( 2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB ), "png", png );
        String[] kept = { "Content-Type: text/html", "Cache-Control: max-age=600" };
        site.put( "/kept", 200, kept, "<html><head><title>Kept</title><link rel='stylesheet' type='text/css' href='/k.css'/></head><body><img src='/k.png'/></body></html>".getBytes() );
        site.put( "/k.css", 200, new String[] { "Content-Type: text/css", kept[1] }, "p { color: #00ff00 }".getBytes() );
        site.put( "/k.png", 200, new String[] { "Content-Type: image/png", kept[1] }, png.toByteArray() );
        String page = HttpCache.makeKey( Side.open( browser, site.url( "/kept" ), "Kept" ).pageView.getUrl(), site.url( "/kept" ) );
        HttpCache cache = HttpCache.getInstance();
        assertTrue( cache.getIndexCache().cache.containsKey( page ) && cache.getFileCache().cache.containsKey( site.url( "/k.css" ) )
            && cache.getMemoryCache().cache.containsKey( site.url( "/k.png" ) ) );
        Side.open( browser, site.url( "/a" ), "Page A" );
        Side.waitFor( new Side.Cond() { public boolean ok() { return HistoryScreen.getHistory().size() > 0; } } );
        BookmarkScreen.getBookmarks().addElement( new String[] { "k", "http://k.test/" } );
        BookmarkScreen.ensureAccountsLoaded();
        BookmarkScreen.accounts.addElement( new String[] { "t", "u", "p" } );
        assertTrue( LinkStore.getEntries().size() > 0 );

        browser.tabs.onValueChanged( 70, -1 );                    // "Очистить историю": first four ticked
        SettingsScreen settings = SettingsScreen.getInstance();
        ChoiceGroup boxes = (ChoiceGroup) Side.get( settings, "historyGroup" );
        PageViewTest.waitScreen( javax.microedition.lcdui.Form.class );
        settings.commandAction( (Command) Side.get( settings, "okCommand" ), null );
        assertEquals( 0, HistoryScreen.getHistory().size() );
        assertEquals( 0, LinkStore.getEntries().size() );
        assertEquals( 1, BookmarkScreen.getBookmarks().size() );
        assertEquals( 1, BookmarkScreen.accounts.size() );
        assertFalse( cache.getIndexCache().cache.containsKey( page ) );       // "Кэш страницы": page, stylesheet, image
        assertFalse( cache.getFileCache().cache.containsKey( site.url( "/k.css" ) ) );
        assertFalse( cache.getMemoryCache().cache.containsKey( site.url( "/k.png" ) ) );

        browser.tabs.onValueChanged( 70, -1 );
        boxes.setSelectedFlags( new boolean[] { false, false, false, false, false, true, true } );
        PageViewTest.waitScreen( javax.microedition.lcdui.Form.class );
        settings.commandAction( (Command) Side.get( settings, "okCommand" ), null );
        assertEquals( 0, Side.stored( 2 ).size() );
        assertEquals( 0, Side.stored( 6 ).size() );
    }

    @Test
    public void clearCookiesAndInputHistory() throws Exception
    {
        site.put( "/set", 200, new String[] { "Content-Type: text/html", "Set-Cookie: id=42; Path=/" },
            "<html><head><title>Set</title></head><body>s</body></html>".getBytes() );
        site.put( "/get", "text/html", "<html><head><title>Get</title></head><body>g</body></html>" );
        Side.open( browser, site.url( "/set" ), "Set" );
        int asked = site.requests.size();
        browser.tabs.onValueChanged( 8, -1 );                     // typed into the URL input: kept
        UrlInputForm input = (UrlInputForm) Side.screen( UrlInputForm.class );
        ( (EditableTarget) Side.get( input, "inputField" ) ).setText( site.url( "/get" ) );
        input.onValueChanged( 63, -1 );
        assertEquals( "id=42", Side.until( site, asked, "/get" ).headers.getFirst( "Cookie" ) );
        assertTrue( RecordStoreCache2.getDb3().getInt( 131074 ) > 0 );

        browser.tabs.onValueChanged( 70, -1 );
        SettingsScreen settings = SettingsScreen.getInstance();
        ( (ChoiceGroup) Side.get( settings, "historyGroup" ) ).setSelectedFlags( new boolean[] { false, false, false, true, true, false, false } );
        PageViewTest.waitScreen( javax.microedition.lcdui.Form.class );
        settings.commandAction( (Command) Side.get( settings, "okCommand" ), null );
        assertEquals( 0, RecordStoreCache2.getDb3().getInt( 131074 ) );
        site.put( "/get2", "text/html", "<html><head><title>Get2</title></head><body>g</body></html>" );
        asked = site.requests.size();
        Side.open( browser, site.url( "/get2" ), "Get2" );
        assertNull( Side.until( site, asked, "/get2" ).headers.getFirst( "Cookie" ) );
    }

    @Test
    public void settingsSavedAndKept() throws Exception
    {
        SettingsScreen settings = SettingsScreen.getInstance();
        settings.showSettings();
        ( (ChoiceGroup) Side.get( settings, "fontGroup" ) ).setSelectedIndex( 2, true );       // large
        ( (ChoiceGroup) Side.get( settings, "imageGroup" ) ).setSelectedIndex( 2, true );
        ( (ChoiceGroup) Side.get( settings, "protectionGroup" ) ).setSelectedIndex( 1, true ); // privacy off
        PageViewTest.waitScreen( javax.microedition.lcdui.Form.class );
        settings.commandAction( (Command) Side.get( settings, "saveSettingsCommand" ), null );
        assertEquals( 16, Settings.getInstance().dataSize );
        assertEquals( 2, Settings.getInstance().difficulty );
        java.lang.reflect.Constructor c = Settings.class.getDeclaredConstructor( new Class[0] );
        c.setAccessible( true );
        Settings kept = (Settings) c.newInstance( new Object[0] );
        assertEquals( 16, kept.dataSize );
        assertEquals( 2, kept.difficulty );

        browser.tabs.onValueChanged( 186, -1 );                   // quick image toggle: images, not the font
        assertEquals( 0, Settings.getInstance().difficulty );
        assertEquals( 16, Settings.getInstance().dataSize );
    }

    @Test
    public void keyBindingsSetOffDefaultsAndTheHashList() throws Exception
    {
        Side.open( browser, site.url( "/a" ), "Page A" );
        browser.tabs.onValueChanged( 162, -1 );                   // key bindings
        KeyBindingsScreen keys = (KeyBindingsScreen) Side.screen( KeyBindingsScreen.class );
        PairListView view = (PairListView) Side.get( keys, "menuView" );
        ( (String[]) view.getItems().elementAt( 16 ) )[1] = "5";  // "История" on 5
        keys.onValueChanged( 163, -1 );
        assertTrue( keys.enabled );

        MainCanvas.getInstance().showScreen( browser.tabs, false );
        browser.tabs.popup.reset();
        Emulator.press( '#' );
        Side.waitFor( new Side.Cond() { public boolean ok() { return browser.tabs.activeDialog != null && browser.tabs.activeDialog.isOpen(); } } );   // filled
        Vector items = (Vector) Side.get( browser.tabs.activeDialog, "items" );
        MenuItem history = null;
        for ( int i = 0; i < items.size(); i++ )
            if ( ( (MenuItem) items.elementAt( i ) ).width == 7 )
                history = (MenuItem) items.elementAt( i );
        assertEquals( '5', history.count );
        browser.tabs.activeDialog = null;

        byte[] data = RecordStoreCache2.getDb3().getData( 65541 );
        assertTrue( new String( data, "ISO-8859-1" ).indexOf( "\0\0\0\021\0\0\0\065" ) >= 0 );   // pair (17, '5')

        keys.showScreen();
        keys.onValueChanged( 164, -1 );                           // off
        assertFalse( keys.enabled );
        keys.showScreen();
        keys.onValueChanged( 165, -1 );                           // defaults
        view = (PairListView) Side.get( keys, "menuView" );
        assertEquals( " ", ( (String[]) view.getItems().elementAt( 16 ) )[1] );
    }

    @Test
    public void trafficShowsTotalsAndResets() throws Exception
    {
        Side.open( browser, site.url( "/a" ), "Page A" );
        browser.tabs.onValueChanged( 60, -1 );                    // "Данные"
        TrafficScreen traffic = (TrafficScreen) Side.screen( TrafficScreen.class );
        long used = HttpCommunicator.getTotalBytesSent() + HttpCommunicator.getTotalBytesReceived();
        assertTrue( used > 0 );
        assertFalse( GeneralUtils.formatSize( 0L ).equals( Side.stat( TrafficScreen.class, "totalTraffic" ) ) );
        traffic.onValueChanged( 100, -1 );                        // "Очистить", Ok
        traffic.onValueChanged( 98, -1 );
        TrafficScreen.refreshStats();
        assertEquals( GeneralUtils.formatSize( 0L ), Side.stat( TrafficScreen.class, "totalTraffic" ) );
        assertEquals( HttpCommunicator.getTotalBytesSent(), RecordStoreCache2.getDb3().getLong( 262150 ) );
    }

    @Test
    public void urlInputCompletesOpensCopiesPastesAndRefusesEmpty() throws Exception
    {
        BookmarkScreen.getBookmarks().addElement( new String[] { "m", "http://marked.test/" } );
        HistoryScreen.addEntry( "seen", "http://seen.test/" );
        browser.tabs.onValueChanged( 8, -1 );                     // "Ввод URL"
        UrlInputForm input = (UrlInputForm) Side.screen( UrlInputForm.class );
        EditableTarget field = (EditableTarget) Side.get( input, "inputField" );

        input.prepareMenu();
        assertTrue( menuItem( input.activeMenu, 63 ).isEnabled() );   // flag 2, greyed: an empty entry is refused
        input.activeMenu = null;

        field.setText( site.url( "/typed" ) );
        int asked = site.requests.size();
        input.onValueChanged( 63, -1 );                           // "Открыть"
        Side.until( site, asked, "/typed" );

        browser.tabs.onValueChanged( 8, -1 );
        input = (UrlInputForm) Side.screen( UrlInputForm.class );
        field = (EditableTarget) Side.get( input, "inputField" );
        String[][] completes = { { "http://mar", "http://marked.test/" }, { "http://see", "http://seen.test/" },
            { site.url( "/ty" ), site.url( "/typed" ) } };
        for ( int i = 0; i < completes.length; i++ )
        {
            field.setText( completes[i][0] );
            input.onHide();
            assertTrue( completes[i][1], ( (Vector) Side.get( input, "suggestions" ) ).contains( completes[i][1] ) );
        }

        field.setText( "http://copy.test/" );
        input.onValueChanged( 65, -1 );                           // copy
        input.onValueChanged( 64, -1 );                           // clear
        assertEquals( "", field.getText() );
        input.onValueChanged( 66, -1 );                           // paste: the clipboard list
        List list = (List) PageViewTest.waitScreen( List.class );
        list.setSelectedIndex( 0, true );
        ClipboardManager clip = ClipboardManager.getInstance( 1 );
        clip.commandAction( (Command) Side.get( clip, "okCommand" ), list );
        assertEquals( "http://copy.test/", field.getText() );
    }

    @Test
    public void symbolPickerSelectInsertsTheSymbol() throws Exception
    {
        browser.tabs.onValueChanged( 8, -1 );
        UrlInputForm input = (UrlInputForm) Side.screen( UrlInputForm.class );
        EditableTarget field = (EditableTarget) Side.get( input, "inputField" );
        field.handleKey( '*' );                                   // the symbol picker
        assertTrue( field.isPickerOpen() );
        int mode = field.getMode();
        input.onValueChanged( 101, -1 );                          // "Выбор"
        assertFalse( field.isPickerOpen() );
        assertEquals( 1, field.getLength() );
        assertEquals( mode, field.getMode() );
    }

    @Test
    public void clipboardCopyPasteIntoAFieldEditAndDelete() throws Exception
    {
        ScreenController tab = Side.open( browser, site.url( "/form" ), "Form" );
        tab.onValueChanged( 31, -1 );                             // copy the page URL
        ClipboardManager clip = ClipboardManager.getInstance( 1 );
        Vector items = (Vector) Side.get( clip, "history" );
        assertEquals( site.url( "/form" ), items.elementAt( 0 ) );

        for ( int i = 0; i < 10 && ( tab.pageView.getCurrentScreen() == null || tab.pageView.getCurrentScreen().type != 4 ); i++ )
            tab.pageView.select();
        tab.onValueChanged( 33, -1 );                             // paste into the focused field
        List list = (List) PageViewTest.waitScreen( List.class );
        list.setSelectedIndex( 0, true );
        clip.commandAction( (Command) Side.get( clip, "okCommand" ), list );
        assertEquals( "x" + site.url( "/form" ), tab.pageView.getTitle() );
        PageViewTest.waitScreen( MainCanvas.class );

        browser.tabs.onValueChanged( 191, -1 );                   // "Буфер обмена": edit, delete
        list = (List) PageViewTest.waitScreen( List.class );
        list.setSelectedIndex( 0, true );
        clip.commandAction( (Command) Side.get( clip, "editCommand" ), list );
        TextBox box = (TextBox) PageViewTest.waitScreen( TextBox.class );
        box.setString( "edited" );
        clip.commandAction( (Command) Side.get( clip, "saveEditCommand" ), box );
        assertEquals( "edited", items.elementAt( 0 ) );
        int n = items.size();
        clip.commandAction( (Command) Side.get( clip, "deleteCommand" ), list );
        assertEquals( n - 1, items.size() );
        assertFalse( items.contains( "edited" ) );
    }

    static MenuItem menuItem( PopupMenu menu, int id ) throws Exception
    {
        Vector items = (Vector) Side.get( menu, "items" );
        for ( int i = 0; i < items.size(); i++ )
            if ( ( (MenuItem) items.elementAt( i ) ).width == id )
                return (MenuItem) items.elementAt( i );
        return null;
    }
}
