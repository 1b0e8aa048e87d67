package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Exit from the menu answering "Закрыть" to "open these pages next time?": nothing is kept for the next start.
 */
public class ShellExitCloseTest
{
    @Test
    public void exitWithoutKeepingSavesNoTabs() throws Exception
    {
        ShellExitTest.startWithTwoTabs();
        ShellExitTest.exit( 145, -7 );
        RecordStore2 hib = new RecordStore2();
        assertFalse( hib.open( "hib", false ) && hib.maxId > 0 );
    }
}
