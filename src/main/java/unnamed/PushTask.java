/*
 * Holds the shared state of a task (text, index, deadline, elapsed time, an active flag and a
 * buffer), while subclasses define its type, its start and end steps, and how it is written and
 * read on data streams.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class PushTask {
    public int state = 0;
    public String text = null;
    /**
     * 索引, -1表示无
     */
    public int index = -1;
    public long deadline = Long.MAX_VALUE;
    public long elapsed = 0L;
    public boolean active = false;
    public TypedBuffer buffer = new TypedBuffer((byte) 8, 1);

    /**
     * 文本置空串, 并清空缓存
     */
    public final void reset() {
        // Only the buffer's contents are wiped; the buffer object itself stays.
        this.text = "";
        if (this.buffer != null) {
            this.buffer.wipe();
        }
    }

    public abstract void write(DataOutputStream os) throws IOException;

    public abstract int getType();

    public abstract void begin();

    public abstract void end();

    public abstract void read(DataInputStream is) throws IOException;
}
