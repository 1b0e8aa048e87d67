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

    /**
     * Always -1, so no ordering is defined between entries.
     */
    public final int compareOrder( Object pair1,
                                   Object pair2 )
    {
        return -1;
    }

    /**
     * pair1 must be a PairComparator and pair2 a String array of at least two. Returns 0 only for
     * kind 2 with equal name and value, otherwise -1, never 1.
     */
    public final int compareKeys( Object pair1,
                                  Object pair2 )
    {
        if ( pair1 == null ||
             pair2 == null )
            return -1;

        PairComparator entry;
        entry = (PairComparator) pair1;
        String[] nameValue = (String[]) pair2;

        String name = nameValue[ 0 ];
        String value = nameValue[ 1 ];

        // Check.
        if ( entry.kind == 2 )
        {
            String pairName = (String) entry.pair.get( 0 );
            String pairValue = (String) entry.pair.get( 1 );

            if ( name.equals( pairName ) && value.equals( pairValue ) )
                return 0;
        }

        return -1;
    }
}
