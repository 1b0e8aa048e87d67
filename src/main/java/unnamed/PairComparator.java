package unnamed;

/**
 * Compares a PairComparator holding a pair buffer with a name/value string pair.
 */
final class PairComparator
implements KeyComparator
{
    // Kind of Type to compare for.
    public int kind;

    // The Pair buffer to compare.
    public TypedBuffer pair;

    public final int compareOrder( Object pair1,
                                   Object pair2 )
    {
        return -1;
    }

    public final int compareKeys( Object pair1,
                                  Object pair2 )
    {
        if ( pair1 == null ||
             pair2 == null )
            return -1;

        PairComparator secThis;
        secThis = (PairComparator) pair1;
        String[] val = (String[]) pair2;

        String n1 = val[ 0 ];
        String v1 = val[ 1 ];

        // Check.
        if ( secThis.kind == 2 )
        {
            String texto1 = (String) secThis.pair.get( 0 );
            String texto2 = (String) secThis.pair.get( 1 );

            if ( n1.equals( texto1 ) && v1.equals( texto2 ) )
                return 0;
        }

        return -1;
    }
}
