package unnamed;

/**
 * ASCII character classes.
 */
public final class CharTypes
{
    public static boolean isAsciiLetter(char c)
    {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static boolean isUpperCase(char c)
    {
        return c >= 'A' && c <= 'Z';
    }

    public static boolean isDigitChar(char c)
    {
        return c >= '0' && c <= '9';
    }

    public static boolean isAlphanumeric(char c)
    {
        return isAsciiLetter(c) || isDigitChar(c);
    }

    public static boolean isHexDigit(char c)
    {
        return isDigitChar(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
