package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the side screens rest on, under MicroEmulator's bare host (Emulator.boot()): the
 * history and clipboard lists, key-binding order, file names in a folder, the task store.
 */
public class SideRulesTest
{
    static File root;

    @BeforeClass
    public static void boot() throws Exception
    {
        Emulator.boot();
        String home = Side.tempDir( "home" );
        System.setProperty( "user.home", home );
        root = new File( home, ".microemulator/filesystem" );
        new File( root, "e" ).mkdirs();
    }

    @Test
    public void historyKeepsOneEntryAUrlNewestFirstAtMostFifty()
    {
        HistoryScreen.clearHistory();
        for ( int i = 0; i < 55; i++ )
            HistoryScreen.addEntry( "t" + i, "http://h" + i + ".test/" );
        assertEquals( 50, Side.stored( 1 ).size() );
        assertEquals( "t54", ( (String[]) Side.stored( 1 ).elementAt( 0 ) )[0] );
        HistoryScreen.addEntry( "again", "http://h10.test/" );     // a visited URL moves up, renamed
        Vector v = Side.stored( 1 );
        assertEquals( 50, v.size() );
        assertEquals( "again", ( (String[]) v.elementAt( 0 ) )[0] );
        assertEquals( "t54", ( (String[]) v.elementAt( 1 ) )[0] );
        HistoryScreen.addEntry( "t53", "http://other.test/" );     // the same title replaces its entry
        assertEquals( "http://other.test/", ( (String[]) Side.stored( 1 ).elementAt( 0 ) )[1] );
        assertEquals( 50, Side.stored( 1 ).size() );
        HistoryScreen.addEntry( "none", "" );                      // no URL: not recorded
        assertEquals( "t53", ( (String[]) Side.stored( 1 ).elementAt( 0 ) )[0] );
    }

    @Test
    public void clipboardKeepsTenNewestFirstAndSkipsEmpty() throws Exception
    {
        ClipboardManager clip = ClipboardManager.getInstance( 1 );
        Vector items = (Vector) Side.get( clip, "history" );
        items.removeAllElements();
        for ( int i = 0; i < 12; i++ )
            clip.addItem( "c" + i );
        clip.addItem( "" );
        clip.addItem( null );
        assertEquals( 10, items.size() );
        assertEquals( "c11", items.elementAt( 0 ) );
        assertEquals( "c2", items.elementAt( 9 ) );
    }

    @Test
    public void theHashListShowsPhoneKeysInKeypadOrder() throws Exception
    {
        KeyBindingsScreen keys = KeyBindingsScreen.getInstance();
        Vector list = keys.getSettingsList();                      // the defaults: #, 0..9, *; the rest unset
        int[] order = new int[list.size()];
        for ( int i = 0; i < order.length; i++ )
            order[i] = ( (int[]) list.elementAt( i ) )[1];
        assertArrayEquals( new int[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#' }, order );
        assertEquals( 1, ( (int[]) list.lastElement() )[0] );      // '#': the tab list
    }

    @Test
    public void aTakenFileNameGetsANumberAndBadNamesAreRefused() throws Exception
    {
        new File( root, "e/song.mp3" ).createNewFile();
        new File( root, "e/song(1).mp3" ).createNewFile();
        assertEquals( "song(2).mp3", FileUtil.uniqueFileName( "file:///e/", "song.mp3" ) );
        assertEquals( "new.mp3", FileUtil.uniqueFileName( "file:///e/", "new.mp3" ) );
        assertFalse( FileUtil.isValidFileName( "a:b.txt" ) );
        assertFalse( FileUtil.isValidFileName( " " ) );
        assertTrue( FileUtil.isValidFileName( "a b.txt" ) );
    }

    @Test
    public void downloadTasksAreKeptAcrossStarts() throws Exception
    {
        Folder folder = Folder.getInstance();
        DownloadTask t = new DownloadTask( folder );
        t.url = "http://files.test/a.zip";
        t.fileName = "a.zip";
        t.baseDir = "file:///e/";
        t.total = 1234;
        t.downloaded = 100;
        t.status = 2;
        folder.tasks.insertElementAt( t, 0 );
        folder.flush();
        Side.set( Folder.class, "instance", null );
        Folder again = Folder.getInstance();
        assertNotSame( folder, again );
        DownloadTask back = (DownloadTask) again.tasks.elementAt( 0 );
        assertEquals( "http://files.test/a.zip", back.url );
        assertEquals( "a.zip", back.fileName );
        assertEquals( "file:///e/", back.baseDir );
        assertEquals( 1234, back.total );
        assertEquals( 100, back.downloaded );
        assertTrue( again.exists( "http://files.test/a.zip" ) );
    }
}
