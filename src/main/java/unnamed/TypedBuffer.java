package unnamed;

/**
 * Growable array of one element kind: 1 = bytes, 4 = ints, 8 = Objects.
 */
public final class TypedBuffer
{
    private byte kind;
    private int capacity;
    private int increment = 0;     // 0 doubles the storage
    private int count = 0;
    private byte[] bytes = null;
    private int[] ints = null;
    private Object[] objects = null;

    public TypedBuffer()
    {
        this((byte) 8, 10);
    }

    public TypedBuffer(byte kind, int capacity)
    {
        this.kind = kind;
        this.capacity = capacity > 0 ? capacity : 1;
        this.allocate(this.capacity);
    }

    private void allocate(int size)
    {
        if (kind == 1)
            bytes = new byte[size];
        else if (kind == 4)
            ints = new int[size];
        else
            objects = new Object[size];
    }

    public final void setIncrement(int increment)
    {
        this.increment = increment;
    }

    // Makes room for needed more elements.
    private void ensure(int needed)
    {
        int length = kind == 1 ? bytes.length : (kind == 4 ? ints.length : objects.length);
        if (count + needed <= length)
            return;
        int size = length + (increment > 0 ? increment : length);
        if (size < count + needed)
            size = count + needed;
        if (kind == 1) {
            byte[] b = new byte[size];
            System.arraycopy(bytes, 0, b, 0, count);
            bytes = b;
        } else if (kind == 4) {
            int[] n = new int[size];
            System.arraycopy(ints, 0, n, 0, count);
            ints = n;
        } else {
            Object[] o = new Object[size];
            System.arraycopy(objects, 0, o, 0, count);
            objects = o;
        }
    }

    public final int size()
    {
        return count;
    }

    public final void addBytes(byte[] data, int offset, int length)
    {
        ensure(length);
        System.arraycopy(data, offset, bytes, count, length);
        count += length;
    }

    public final byte[] toByteArray()
    {
        byte[] b = new byte[count];
        System.arraycopy(bytes, 0, b, 0, count);
        return b;
    }

    public final void addInt(int value)
    {
        ensure(1);
        ints[count++] = value;
    }

    public final int getInt(int index)
    {
        return ints[index];
    }

    public final void setInt(int index, int value)
    {
        ints[index] = value;
    }

    public final void removeInt(int index)
    {
        System.arraycopy(ints, index + 1, ints, index, count - index - 1);
        count--;
    }

    public final void add(Object value)
    {
        ensure(1);
        objects[count++] = value;
    }

    public final Object get(int index)
    {
        return objects[index];
    }

    public final void set(int index, Object value)
    {
        objects[index] = value;
    }

    public final void remove(int index)
    {
        System.arraycopy(objects, index + 1, objects, index, count - index - 1);
        objects[--count] = null;
    }

    public final Object[] toArray()
    {
        Object[] o = new Object[count];
        System.arraycopy(objects, 0, o, 0, count);
        return o;
    }

    // Empties the buffer, keeping its storage.
    public final void clear()
    {
        if (objects != null) {
            for (int i = 0; i < count; i++)
                objects[i] = null;
        }
        count = 0;
    }

    // Empties the buffer and gives its storage back.
    public final void wipe()
    {
        count = 0;
        allocate(capacity);
    }

    public final TypedBuffer copy()
    {
        TypedBuffer other = new TypedBuffer(kind, count > 0 ? count : capacity);
        other.increment = increment;
        other.count = count;
        if (kind == 1)
            System.arraycopy(bytes, 0, other.bytes, 0, count);
        else if (kind == 4)
            System.arraycopy(ints, 0, other.ints, 0, count);
        else
            System.arraycopy(objects, 0, other.objects, 0, count);
        return other;
    }
}
