package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Test host: boots MicroEmulator's headless host once per test JVM (each test class runs in a
 * JVM of its own), on the system class loader, so that the program's classes under test share
 * record stores (kept in memory), lcdui and Connector with it. boot() hosts this bare MIDlet;
 * start() hosts the browser itself, from com.qq.main.MainMidlet, as a user starts it.
 */
public class Emulator extends MIDlet
{
    static MIDlet midlet;

    // MicroEmulator's JSR-75 extension: it sets microedition.io.file.FileConnection.version and keeps
    // the roots c/ and e/ under ${user.home}/.microemulator/filesystem (tests set user.home to a temp folder)
    static final String FILES = "org.microemu.cldc.file.FileSystem";

    public static synchronized MIDlet boot()
    {
        if ( midlet == null )
            org.microemu.app.Headless.main( new String[] { "--quiet", "--usesystemclassloader", "--impl", FILES, Emulator.class.getName() } );
        return midlet;
    }

    // Starts the browser, answers the first run's network question with mode 1 (direct) and
    // waits until the tab screen shows.
    public static synchronized BrowserController start() throws InterruptedException
    {
        if ( midlet == null )
        {
            org.microemu.app.Headless.main( new String[] { "--quiet", "--usesystemclassloader", "--impl", FILES, "com.qq.main.MainMidlet" } );
            midlet = MainCanvas.getInstance().getMIDlet();
        }
        BrowserController browser = BrowserController.getNavigator();
        MainCanvas canvas = MainCanvas.getInstance();
        for ( int i = 0; i < 1200 && !( browser.started && canvas.getCurrentScreen() == browser.tabs ); i++ )
        {
            if ( canvas.getCurrentScreen() instanceof SplashScreen && HttpCommunicator.isModeOff() )
                press( -5 );
            Thread.sleep( 50 );
        }
        if ( canvas.getCurrentScreen() != browser.tabs )
            throw new IllegalStateException( "the tab screen did not show" );
        return browser;
    }

    // Whether any record of a record store holds the text as it is (bytes read as ISO-8859-1).
    public static boolean storeHolds( String name, String text ) throws Exception
    {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore( name, false );
        try
        {
            for ( int id = 1; id < store.getNextRecordID(); id++ )
            {
                try
                {
                    if ( new String( store.getRecord( id ), "ISO-8859-1" ).indexOf( text ) >= 0 )
                        return true;
                }
                catch ( javax.microedition.rms.InvalidRecordIDException deleted )
                {
                }
            }
            return false;
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    // A key press and release on the phone's canvas, as MicroEmulator delivers them.
    public static void press( int keyCode )
    {
        MainCanvas.getInstance().keyPressed( keyCode );
        MainCanvas.getInstance().keyReleased( keyCode );
    }

    // A stand-in for MicroEmulator's platformRequest (what MIDlet.platformRequest and the JSR-211 stand-in
    // call): the URLs handed to the host go into requests instead. Returns the host's own, to put back.
    static org.microemu.MicroEmulator recordPlatformRequests( final java.util.Vector requests )
    {
        final org.microemu.MicroEmulator emulator = org.microemu.MIDletBridge.getMicroEmulator();
        org.microemu.MIDletBridge.setMicroEmulator( (org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                Emulator.class.getClassLoader(), new Class[] { org.microemu.MicroEmulator.class }, new java.lang.reflect.InvocationHandler()
                {
                    public Object invoke( Object proxy, java.lang.reflect.Method m, Object[] args ) throws Throwable
                    {
                        if ( m.getName().equals( "platformRequest" ) )
                        {
                            requests.addElement( args[0] );
                            return Boolean.FALSE;
                        }
                        return m.invoke( emulator, args );
                    }
                } ) );
        return emulator;
    }

    protected void startApp()
    {
        midlet = this;
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp( boolean unconditional )
    {
    }
}
