package unnamed;

/**
 * Compares two objects: by order, or by key (0 when the keys match).
 */
interface KeyComparator
{
}
