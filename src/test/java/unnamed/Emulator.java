package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Test host: boots MicroEmulator's headless host once per test JVM, with this MIDlet on the
 * system class loader, so that the program's classes under test share record stores, lcdui
 * and Connector with it (record stores are kept in memory for the life of the JVM).
 */
public class Emulator extends MIDlet
{
    static Emulator midlet;

    public static synchronized MIDlet boot()
    {
        if ( midlet == null )
            org.microemu.app.Headless.main( new String[] { "--quiet", "--usesystemclassloader", Emulator.class.getName() } );
        return midlet;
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
