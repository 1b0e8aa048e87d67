package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The first run asks for the network mode (SplashScreen mode 2) before the tab screen, and keeps the answer.
 */
public class ShellFirstRunTest
{
    @Test
    public void firstRunAsksForTheNetworkModeAndKeepsIt() throws Exception
    {
        org.microemu.app.Headless.main( new String[] { "--quiet", "--usesystemclassloader", "--impl", Emulator.FILES, "com.qq.main.MainMidlet" } );
        ShellStartTest.waitFor( "network question", new ShellStartTest.Condition() { public boolean holds() { return MainCanvas.getInstance().getCurrentScreen() instanceof SplashScreen && HttpCommunicator.isModeOff(); } } );
        Thread.sleep( 300 );
        assertEquals( 2, ShellStartTest.field( MainCanvas.getInstance().getCurrentScreen(), "mode" ) );
        ShellStartTest.key( -2 );
        ShellStartTest.key( -2 );
        ShellStartTest.key( -2 );                             // three rows: round to the first, "Интернет (прямое)"
        ShellStartTest.key( -5 );
        Emulator.midlet = MainCanvas.getInstance().getMIDlet();
        BrowserController browser = Emulator.start();
        assertEquals( 1, HttpCommunicator.getNetworkMode() );
        assertEquals( 1, RecordStoreCache2.getDb3().getInt( 0x10003 ) );
        assertFalse( HttpCommunicator.isModeOff() );
        assertSame( browser.tabs, MainCanvas.getInstance().getCurrentScreen() );
    }
}
