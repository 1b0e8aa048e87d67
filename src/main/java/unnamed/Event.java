package unnamed;

/**
 * Event with a type and two parameters.
 */
public final class Event
{
    public int wParam;
    public int lParam;
    private int type;
    /**
     * Both parameters start at 0; only the type is set here.
     */
    public Event( int type )
    {
        this.wParam = 0;
        this.lParam = 0;

        this.type = 0;
        this.type = type;
    }

    public final int getType()
    {
        return this.type;
    }

    /**
     * For example, type 5 with wParam 1 gives "{eType=5, wParam=1, lParam=0}".
     */
    public final String toString()
    {
        final StringBuffer buffer = new StringBuffer();
        buffer.append( "{eType=" );
        buffer.append( this.type );
        buffer.append( ", wParam=" ).append( this.wParam );
        buffer.append( ", lParam=" );
        buffer.append( this.lParam );
        buffer.append( "}" );
        return buffer.toString();
    }

}
