package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-canvas text field (EditableTarget, the URL input's field): multi-tap on the number keys,
 * the modes '#' steps through, the caret, deleting and the maximum size.
 */
public class PageViewEditTest
{
    @BeforeClass
    public static void boot()
    {
        Emulator.boot();
    }

    static void type( EditableTarget field, String keys )
    {
        for ( int i = 0; i < keys.length(); i++ )
            assertTrue( field.handleKey( keys.charAt( i ) ) );
    }

    @Test
    public void tapsOnOneKeyStepThroughItsLetters() throws Exception
    {
        EditableTarget field = new EditableTarget( "", 20, EditableTarget.DEFAULT_MODE );
        type( field, "44" );
        assertEquals( "h", field.getText() );
        type( field, "3" );
        assertEquals( "hd", field.getText() );
        type( field, "3333" );
        assertEquals( "4 taps past the end start again", "hd", field.getText() );
        Thread.sleep( 1100 );
        type( field, "3" );
        assertEquals( "a pause starts a new letter", "hdd", field.getText() );
    }

    @Test
    public void hashStepsThroughUpperCaseAndDigits()
    {
        EditableTarget field = new EditableTarget( "", 20, EditableTarget.DEFAULT_MODE );
        type( field, "#2" );
        assertEquals( EditableTarget.MODE_UPPER, field.getMode() );
        type( field, "#22" );
        assertEquals( 0, field.getMode() );
        type( field, "#" );
        assertEquals( EditableTarget.MODE_LOWER, field.getMode() );
        assertEquals( "A22", field.getText() );
    }

    @Test
    public void caretMovesAndClearDeletesBeforeIt()
    {
        EditableTarget field = new EditableTarget( "abc", 20, 0 );
        assertTrue( field.handleKey( -3 ) );
        assertTrue( field.handleKey( -3 ) );
        type( field, "9" );
        assertEquals( "a9bc", field.getText() );
        assertTrue( field.handleKey( 8 ) );
        assertTrue( field.handleKey( 8 ) );
        assertEquals( "bc", field.getText() );
        assertEquals( 0, field.getCaretPosition() );
        assertFalse( "nothing left of the caret", field.handleKey( -3 ) );
    }

    @Test
    public void textStaysWithinTheMaximumSize()
    {
        EditableTarget field = new EditableTarget( "abcdef", 4, 0 );
        assertEquals( "abcd", field.getText() );
        type( field, "1" );
        assertEquals( "abcd", field.getText() );
        field.setText( "ab" );
        field.insert( "xyz", 1 );
        assertEquals( "axyb", field.getText() );
    }
}
