/*
 * Collects byte arrays end to end in a growing buffer and copies out exactly the bytes written. A
 * static helper turns an int into four big-endian bytes.
 */
package unnamed;

public final class ByteBuilder
{
    private byte[] buffer = new byte[1024];
    private int length = 0;

    public final void append(byte[] src) {
        // The test is strictly less-than, so a chunk that would exactly fill the buffer also grows
        // it.
        if (this.length + src.length < this.buffer.length) {
            System.arraycopy(src, 0, this.buffer, this.length, src.length);
        } else {
            // The buffer grows by 512 bytes, plus the chunk's length when that is 512 or more;
            // e.g. a 1024-byte buffer given a 600-byte chunk becomes 2136 bytes.
            byte[] newBuf = new byte[this.buffer.length + 512 + (src.length >= 512 ? src.length : 0)];
            System.arraycopy(this.buffer, 0, newBuf, 0, this.length);
            System.arraycopy(src, 0, newBuf, this.length, src.length);
            this.buffer = newBuf;
        }

        this.length += src.length;
    }

    public static byte[] intToBytes(int value) {
        byte[] bytes;
        (bytes = new byte[4])[0] = (byte)(value >> 24);
        bytes[1] = (byte)(value >>> 16);
        bytes[2] = (byte)(value >>> 8);
        bytes[3] = (byte)value;
        return bytes;
    }

    public final byte[] toByteArray() {
        byte[] result = new byte[this.length];
        System.arraycopy(this.buffer, 0, result, 0, this.length);
        return result;
    }
}
