package unnamed;

import java.util.Vector;

/**
 * A message posted to a MessageDispatcher: its code and its parameters.
 */
public final class Message2
{
    public int code = 0;
    public Vector params = null;
}
