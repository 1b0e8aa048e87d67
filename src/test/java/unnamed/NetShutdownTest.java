package unnamed;

import static org.junit.Assert.*;

import java.util.Iterator;

import org.junit.Test;

/**
 * Leaving the browser stops the page loader's thread with the transport (Engine.stop).
 */
public class NetShutdownTest
{
    static boolean loaderRunning()
    {
        for ( Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext(); )
        {
            Thread t = (Thread) i.next();
            StackTraceElement[] stack = t.getStackTrace();
            for ( int j = 0; j < stack.length; j++ )
                if ( stack[j].getClassName().equals( RequestLoader.class.getName() ) && stack[j].getMethodName().equals( "run" ) )
                    return true;
        }
        return false;
    }

    @Test
    public void exitStopsTheLoaderThread() throws Exception
    {
        BrowserController browser = Emulator.start();
        assertTrue( loaderRunning() );
        // what MainMidlet.destroyApp does
        browser.shutdown();
        for ( int i = 0; i < 100 && loaderRunning(); i++ )
            Thread.sleep( 50 );
        assertFalse( loaderRunning() );
    }
}
