package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Exit from the menu with "open these pages next time": the tabs are saved in the "hib" store on the way out,
 * and what the next start reads from it (BrowserController.initialize: tab count, selected tab, each tab's
 * page through ScreenController.setPageBytes) gives the same tabs back. (A second start in one JVM is not
 * possible: the program's worker threads can't be started twice.)
 */
public class ShellExitTest
{
    static boolean flag( Object o, String name )
    {
        try
        {
            return ( (Boolean) ShellStartTest.field( o, name ) ).booleanValue();
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    // Starts the browser on a test site, closes the first-run tip and opens pages a and b in tabs.
    static BrowserController startWithTwoTabs() throws Exception
    {
        ShellStartTest.start();
        ShellStartTest.open( "/a.html", "A" );
        ShellStartTest.open( "/b.html", "B" );
        ShellStartTest.tabs.applyOrientation();
        return ShellStartTest.browser;
    }

    // Menu / Выход, then the soft key of the popup "open these pages next time?" (144 Ок, 145 Закрыть).
    static void exit( int softKey, int keyCode ) throws Exception
    {
        final BrowserController browser = ShellStartTest.browser;
        ShellStartTest.menu( 7, -1 );
        assertEquals( BrowserController.DIALOG_RESTORE_PAGE, browser.tabs.popup.getSelectedIndex() );
        ShellStartTest.waitFor( "soft keys of the popup", new ShellStartTest.Condition() { public boolean holds() { return browser.tabs.leftCommand.width == 144; } } );
        assertEquals( softKey, ( keyCode == -6 ? browser.tabs.leftCommand : browser.tabs.rightCommand ).width );
        ShellStartTest.key( keyCode );
        ShellStartTest.waitFor( "quit", new ShellStartTest.Condition() { public boolean holds() { return !flag( browser, "ready" ) && !flag( browser.display, "uiThreadRunning" ); } } );
    }

    @Test
    public void exitKeepsTheTabsForTheNextStart() throws Exception
    {
        BrowserController browser = startWithTwoTabs();
        exit( 144, -6 );
        RecordStore2 hib = new RecordStore2();
        assertTrue( hib.open( "hib", false ) && hib.maxId > 0 );
        assertEquals( 2, hib.getData( 1 )[0] );             // tabs besides the home tab
        assertEquals( 2, hib.getData( 2 )[0] );             // the selected one
        browser.tabs.resetItems();
        for ( int i = 0; i < 2; i++ )
        {
            ScreenController tab = new ScreenController( -1, "", (byte) 0 );
            browser.tabs.addItem( tab );
            tab.setPageBytes( hib.getData( 3 + i ), false );
        }
        assertEquals( ShellStartTest.site.url( "/a.html" ), ( (ScreenController) browser.tabs.getItem( 1 ) ).pageView.getLabel() );
        assertEquals( ShellStartTest.site.url( "/b.html" ), ( (ScreenController) browser.tabs.getItem( 2 ) ).pageView.getLabel() );
    }
}
