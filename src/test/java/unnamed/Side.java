package unnamed;

import java.util.Vector;

/**
 * What the side-screen tests (Side*Test) share: bounded waits for a screen, a page or a request,
 * a look into the stores the screens keep, and private fields of the screens under test.
 */
class Side
{
    interface Cond
    {
        boolean ok() throws Exception;
    }

    // Waits up to 10 s for c
    static void waitFor( Cond c ) throws Exception
    {
        for ( int i = 0; i < 200 && !c.ok(); i++ )
            Thread.sleep( 50 );
        if ( !c.ok() )
            throw new AssertionError( "timed out" );
    }

    static String tempDir( String name ) throws java.io.IOException
    {
        java.io.File f = java.nio.file.Files.createTempDirectory( "side-" + name ).toFile();
        f.deleteOnExit();
        return f.getAbsolutePath();
    }

    static Object get( Object o, String name ) throws Exception
    {
        for ( Class c = o.getClass(); c != null; c = c.getSuperclass() )
        {
            try
            {
                java.lang.reflect.Field f = c.getDeclaredField( name );
                f.setAccessible( true );
                return f.get( o );
            }
            catch ( NoSuchFieldException e )
            {
            }
        }
        throw new NoSuchFieldException( name );
    }

    static Object stat( Class c, String name ) throws Exception
    {
        java.lang.reflect.Field f = c.getDeclaredField( name );
        f.setAccessible( true );
        return f.get( null );
    }

    static void set( Class c, String name, Object value ) throws Exception
    {
        java.lang.reflect.Field f = c.getDeclaredField( name );
        f.setAccessible( true );
        f.set( null, value );
    }

    // Waits up to 10 s until the canvas shows a screen of class c
    static ViewElement screen( Class c ) throws InterruptedException
    {
        for ( int i = 0; i < 200; i++ )
        {
            ViewElement s = MainCanvas.getInstance().getCurrentScreen();
            if ( c.isInstance( s ) )
                return s;
            Thread.sleep( 50 );
        }
        throw new AssertionError( "no " + c.getName() + " shown, but " + MainCanvas.getInstance().getCurrentScreen() );
    }

    // Opens url in a new tab, as the URL input does, and waits until the page has the title
    static ScreenController open( BrowserController browser, String url, String title ) throws InterruptedException
    {
        MainCanvas.getInstance().showScreen( browser.tabs, false );
        browser.openPageInTab( 1, 1, url, null );
        ScreenController tab = (ScreenController) browser.tabs.getSelectedItem();
        for ( int i = 0; i < 200; i++ )
        {
            PageInfo info = tab.pageView.getItems();
            if ( info != null && title.equals( info.label ) && tab.pageView.hasError() )
            {
                Thread.sleep( 200 );
                return tab;
            }
            Thread.sleep( 50 );
        }
        throw new AssertionError( "page " + url + " did not load" );
    }

    // Waits up to 10 s for a request to path after the first `asked` ones
    static Pages.Request until( Pages site, int asked, String path ) throws InterruptedException
    {
        for ( int i = 0; i < 200; i++ )
        {
            synchronized ( site )
            {
                for ( int j = asked; j < site.requests.size(); j++ )
                    if ( ( (Pages.Request) site.requests.elementAt( j ) ).path.startsWith( path ) )
                        return (Pages.Request) site.requests.elementAt( j );
            }
            Thread.sleep( 50 );
        }
        throw new AssertionError( "no request for " + path );
    }

    // The string rows kept in db2 under type, read back from the store
    static Vector stored( int type )
    {
        Vector v = new Vector();
        RecordStoreCache2.getInstance().loadStrings( v, (byte) type );
        return v;
    }

    static byte[] rawRecord( int type ) throws Exception
    {
        java.lang.reflect.Method m = RecordStoreCache2.class.getDeclaredMethod( "loadRecordData", new Class[] { byte.class } );
        m.setAccessible( true );
        return (byte[]) m.invoke( RecordStoreCache2.getInstance(), new Object[] { new Byte( (byte) type ) } );
    }
}
