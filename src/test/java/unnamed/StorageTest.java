package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Storage: settings and the keyed values of db3/db4/db5, the typed lists in "D1",
 * timers and the message queue, under MicroEmulator's record store.
 */
public class StorageTest
{
    @BeforeClass
    public static void setUp()
    {
        Emulator.boot();
        RecordStoreCache2.getInstance();    // the first start: version record, stores wiped
    }

    static void drop( Class c, String field ) throws Exception
    {
        java.lang.reflect.Field f = c.getDeclaredField( field );
        f.setAccessible( true );
        f.set( null, null );
    }

    // What BrowserController.shutdown() closes, then the singletons a new start builds again.
    static void restart() throws Exception
    {
        RecordStoreCache2.getInstance().reset();
        RecordStoreCache2.getDb3().close();
        RecordStoreCache2.getDb4().close();
        RecordStoreCache2.getDb5().close();
        drop( RecordStoreCache2.class, "instance" );
        drop( RecordStoreCache2.class, "db3Store" );
        drop( RecordStoreCache2.class, "db4Store" );
        drop( RecordStoreCache2.class, "db5Store" );
        drop( Settings.class, "instance" );
        RecordStoreCache2.getInstance().init();
    }

    @Test
    public void settingsAreReadBackAfterARestart() throws Exception
    {
        Settings s = Settings.getInstance();
        s.dataSize = 16;
        s.difficulty = 1;
        s.showFps = true;
        s.vibrationOn = true;
        s.setEnabled( false );
        WidgetRenderer.setShowNetwork( false );
        s.save();
        restart();
        WidgetRenderer.setShowNetwork( true );
        Settings read = Settings.getInstance();
        assertNotSame( s, read );
        assertEquals( 16, read.dataSize );
        assertEquals( 1, read.difficulty );
        assertTrue( read.showFps && read.vibrationOn && !read.getEnabled() );
        assertFalse( WidgetRenderer.getShowNetwork() );
        assertNotNull( RecordStoreCache2.getDb3().getData( 0x10001 ) );
    }

    @Test
    public void keyedValuesOfDb3Db4Db5AreReadBackAfterARestart() throws Exception
    {
        RecordStoreCache2.getDb3().putInt( 65538, 2 );
        RecordStoreCache2.getDb3().putLong( 262152, 1234567890123L );
        RecordStoreCache2.getDb3().putBoolean( 524303, true );
        RecordStoreCache2.getDb3().putChars( 524304, "proxy".toCharArray() );
        RecordStoreCache2.getDb4().putBytes( 2097153, "<wml/>".getBytes() );
        RecordStoreCache2.getDb5().writeBytes( 1048576, new byte[] { 7, 8, 9 }, true );
        RecordStoreCache2.getDb3().putInt( 65538, 3 );    // a second write replaces the first
        restart();
        RecordStore2 db3 = RecordStoreCache2.getDb3();
        assertEquals( 3, db3.getInt( 65538 ) );
        assertEquals( 1234567890123L, db3.getLong( 262152 ) );
        assertTrue( db3.getBoolean( 524303 ) );
        assertEquals( "proxy", new String( db3.getChars( 524304 ) ) );
        assertEquals( "<wml/>", new String( RecordStoreCache2.getDb4().getData( 2097153 ) ) );
        assertEquals( 9, RecordStoreCache2.getDb5().getData( 1048576 )[2] );
        db3.remove( 262152 );
        restart();
        assertEquals( 0L, RecordStoreCache2.getDb3().getLong( 262152 ) );
        assertEquals( 3, RecordStoreCache2.getDb3().getInt( 65538 ) );
    }

    // removeByMask (the version update's wipe of db3) drops the 0x80000 keys and keeps the others.
    @Test
    public void db3MaskRemovalKeepsTheOtherKeys() throws Exception
    {
        RecordStore2 db3 = RecordStoreCache2.getDb3();
        db3.putInt( 0x80001, 1 );
        db3.putInt( 0x10005, 5 );
        db3.removeByMask( 0x80000 );
        restart();
        assertEquals( 0, RecordStoreCache2.getDb3().getInt( 0x80001 ) );
        assertEquals( 5, RecordStoreCache2.getDb3().getInt( 0x10005 ) );
    }

    static byte[] shortcut( String url, String name, int hits ) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        out.writeUTF( url );
        out.writeUTF( name );
        out.writeUTF( "" );
        out.writeInt( hits );
        out.writeInt( 0 );
        out.writeInt( 0 );
        return bytes.toByteArray();
    }

    // History (1), bookmarks (2), accounts (6, encrypted) and speed dial (7) as their screens save them.
    @Test
    public void typedListsInD1AreReadBackAfterARestart() throws Exception
    {
        RecordStoreCache2 d1 = RecordStoreCache2.getInstance();
        Vector history = new Vector();
        history.addElement( new String[] { "Page one", "http://one.example/" } );
        history.addElement( new String[] { "Page two", "http://two.example/" } );
        Vector bookmarks = new Vector();
        bookmarks.addElement( new String[] { "Mark", "http://mark.example/" } );
        Vector accounts = new Vector();
        accounts.addElement( new String[] { "http://mail.example/login", "userX", "secretPw" } );
        Vector dial = new Vector();
        dial.addElement( shortcut( "http://dial.example/", "Dial", 4 ) );
        assertEquals( 0, d1.saveStrings( history, (byte) 1 ) );
        assertEquals( 0, d1.saveStrings( bookmarks, (byte) 2 ) );
        assertEquals( 0, d1.saveStrings( accounts, (byte) 6 ) );
        assertEquals( 0, d1.saveRecords( (byte) 7, dial ) );
        bookmarks.addElement( new String[] { "Second", "http://second.example/" } );
        assertEquals( 0, d1.saveStrings( bookmarks, (byte) 2 ) );    // replaces the list

        RecordStore store = RecordStore.openRecordStore( "D1", false );
        assertEquals( 4, store.getNumRecords() );
        store.closeRecordStore();
        assertTrue( "an account is stored in the clear", !Emulator.storeHolds( "D1", "secretPw" ) && !Emulator.storeHolds( "D1", "userX" ) );

        restart();
        d1 = RecordStoreCache2.getInstance();
        Vector read = new Vector();
        d1.loadStrings( read, (byte) 1 );
        assertEquals( 2, read.size() );
        assertEquals( "http://two.example/", ( (String[]) read.elementAt( 1 ) )[1] );
        read = new Vector();
        d1.loadStrings( read, (byte) 2 );
        assertEquals( 2, read.size() );
        assertEquals( "Second", ( (String[]) read.elementAt( 1 ) )[0] );
        read = new Vector();
        d1.loadStrings( read, (byte) 6 );
        assertEquals( 1, read.size() );
        String[] account = (String[]) read.elementAt( 0 );
        assertEquals( "userX", account[1] );
        assertEquals( "secretPw", account[2] );
        read = d1.loadRecordList( (byte) 7 );
        assertEquals( 1, read.size() );
        assertArrayEquals( shortcut( "http://dial.example/", "Dial", 4 ), (byte[]) read.elementAt( 0 ) );
        assertEquals( 0, d1.loadRecordList( (byte) 8 ).size() );
    }

    static class Fired implements PushListener
    {
        final Vector ids = new Vector();

        public synchronized void onSelect( int id )
        {
            ids.addElement( new Integer( id ) );
            notifyAll();
        }

        synchronized boolean await( int count ) throws InterruptedException
        {
            long end = System.currentTimeMillis() + 5000;
            while ( ids.size() < count && System.currentTimeMillis() < end )
                wait( 50 );
            return ids.size() >= count;
        }
    }

    // Scheduling an id again replaces the pending timer.
    @Test
    public void timersFireAfterTheirDelayAndNotAfterCancel() throws Exception
    {
        Fired fired = new Fired();
        long start = System.currentTimeMillis();
        Scheduler.getInstance().schedule( 201, 300L, fired );
        Scheduler.getInstance().schedule( 202, 100L, fired );
        Scheduler.getInstance().schedule( 203, 150L, fired );
        Scheduler.getInstance().cancel( 203 );
        Scheduler.getInstance().schedule( 204, 50L, fired );
        Scheduler.getInstance().schedule( 204, 200L, fired );
        assertTrue( fired.await( 3 ) );
        assertTrue( System.currentTimeMillis() - start >= 300L );
        assertEquals( "[202, 204, 201]", fired.ids.toString() );
        Thread.sleep( 200 );
        assertEquals( 3, fired.ids.size() );
    }

    // As a user runs the browser, MicroEmulator loads its classes through its MIDlet class loader,
    // which swaps java.util.Timer for its own; a listener that sets its timer again from the callback
    // (MainCanvas's message slide, push polls) must still be called each time.
    @Test
    public void timersSetFromTheirCallbackFireUnderTheMidletClassLoader() throws Exception
    {
        org.microemu.app.classloader.MIDletClassLoader loader = new org.microemu.app.classloader.MIDletClassLoader( StorageTest.class.getClassLoader() );
        loader.disableClassPreporcessing( org.microemu.Injected.class );
        loader.disableClassPreporcessing( org.microemu.app.util.MIDletThread.class );
        loader.disableClassPreporcessing( org.microemu.app.util.MIDletTimer.class );
        loader.disableClassPreporcessing( org.microemu.app.util.MIDletTimerTask.class );
        loader.addClassURL( "unnamed.Scheduler" );
        Class scheduler = loader.loadClass( "unnamed.Scheduler" );
        Class listener = loader.loadClass( "unnamed.PushListener" );
        assertNotSame( Scheduler.class, scheduler );
        final Object timers = scheduler.getMethod( "getInstance", new Class[0] ).invoke( null, new Object[0] );
        final Method schedule = scheduler.getMethod( "schedule", new Class[] { int.class, long.class, listener } );
        final Fired fired = new Fired();
        Object again = Proxy.newProxyInstance( loader, new Class[] { listener }, new InvocationHandler()
        {
            public Object invoke( Object self, Method m, Object[] args ) throws Throwable
            {
                if ( !m.getName().equals( "onSelect" ) )
                    return null;
                if ( fired.ids.size() < 2 )
                    schedule.invoke( timers, new Object[] { args[0], new Long( 50L ), self } );
                fired.onSelect( ( (Integer) args[0] ).intValue() );
                return null;
            }
        } );
        schedule.invoke( timers, new Object[] { new Integer( 211 ), new Long( 50L ), again } );
        boolean all = fired.await( 3 );
        assertTrue( "a timer set from its callback did not fire: " + fired.ids, all );
    }

    @Test
    public void messageQueueHandsOutByPriorityAndBlocksWhileEmpty() throws Exception
    {
        final MessageQueue queue = new MessageQueue();
        queue.put( "low", 1 );
        queue.put( "high", 10 );
        queue.put( "mid", 5 );
        assertEquals( "high", queue.take( 0, null, 0L ) );
        assertEquals( "mid", queue.take( 0, null, 0L ) );
        assertEquals( "low", queue.take( 0, null, 0L ) );
        final Object[] got = new Object[1];
        Thread taker = new Thread()
        {
            public void run()
            {
                got[0] = queue.take( 0, null, 0L );
            }
        };
        taker.start();
        Thread.sleep( 200 );
        assertTrue( "take did not wait on an empty queue", taker.isAlive() );
        queue.put( "late" );
        taker.join( 2000 );
        assertEquals( "late", got[0] );
    }

    // FetchThread's take: the shown page's requests first among equals, then the oldest;
    // items under minPriority wait; a timeout or clear() gives null; remove drops a page's items.
    @Test
    public void messageQueuePrefersTheShownPageAndHonoursMinPriorityTimeoutAndClear() throws Exception
    {
        final MessageQueue queue = new MessageQueue();
        HttpRequest a1 = new HttpRequest( "http://a/1" ), b1 = new HttpRequest( "http://b/1" ), a2 = new HttpRequest( "http://a/2" );
        a1.setKey( "A" );
        a2.setKey( "A" );
        b1.setKey( "B" );
        queue.put( a1, 5 );
        queue.put( b1, 5 );
        queue.put( a2, 5 );
        assertSame( b1, queue.take( 0, "B", 0L ) );
        assertSame( a1, queue.take( 0, "B", 0L ) );
        queue.put( b1, 1 );
        assertNull( queue.take( 6, null, 100L ) );
        queue.remove( "A" );
        assertSame( b1, queue.take( 0, null, 100L ) );
        assertNull( queue.take( 0, null, 100L ) );
        final Object[] got = new Object[] { "none" };
        Thread taker = new Thread()
        {
            public void run()
            {
                got[0] = queue.take( 0, null, 0L );
            }
        };
        taker.start();
        Thread.sleep( 100 );
        queue.clear();
        taker.join( 2000 );
        assertFalse( taker.isAlive() );
        assertNull( got[0] );
    }
}
