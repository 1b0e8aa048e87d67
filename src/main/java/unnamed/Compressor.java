package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Small LZ77 coder for the page snapshot. A control byte below 0x80 starts a
 * run of (c + 1) literal bytes; from 0x80 on it is a copy of (c - 0x80 + 3)
 * bytes from a two-byte distance back.
 */
public final class Compressor {

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
        int[] table = new int[4096];
        int literal = 0;
        int i = 0;
        while (i < data.length) {
            int length = 0;
            int distance = 0;
            if (i + 2 < data.length) {
                int hash = (((data[i] & 255) << 8 ^ (data[i + 1] & 255) << 4 ^ (data[i + 2] & 255)) * 40503 >> 4) & 4095;
                int candidate = table[hash] - 1;
                table[hash] = i + 1;
                if (candidate >= 0 && i - candidate < 65536) {
                    while (length < 130 && i + length < data.length && data[candidate + length] == data[i + length]) {
                        length++;
                    }
                    distance = i - candidate;
                }
            }
            if (length >= 3) {
                flushLiterals(out, data, i - literal, literal);
                literal = 0;
                out.write(0x80 + length - 3);
                out.write(distance >> 8);
                out.write(distance);
                i += length;
            } else {
                literal++;
                i++;
                if (literal == 128) {
                    flushLiterals(out, data, i - literal, literal);
                    literal = 0;
                }
            }
        }
        flushLiterals(out, data, i - literal, literal);
        return out.toByteArray();
    }

    private static void flushLiterals(ByteArrayOutputStream out, byte[] data, int offset, int count) {
        if (count > 0) {
            out.write(count - 1);
            out.write(data, offset, count);
        }
    }

    public static byte[] decompress(byte[] data) {
        byte[] window = new byte[data.length * 2 + 16];
        int size = 0;
        int i = 0;
        while (i < data.length) {
            int control = data[i++] & 255;
            int count = control < 128 ? control + 1 : control - 128 + 3;
            if (size + count > window.length) {
                byte[] grown = new byte[(size + count) * 2];
                System.arraycopy(window, 0, grown, 0, size);
                window = grown;
            }
            if (control < 128) {
                System.arraycopy(data, i, window, size, count);
                i += count;
            } else {
                int from = size - ((data[i] & 255) << 8 | (data[i + 1] & 255));
                i += 2;
                for (int k = 0; k < count; k++) {
                    window[size + k] = window[from + k];
                }
            }
            size += count;
        }
        byte[] result = new byte[size];
        System.arraycopy(window, 0, result, 0, size);
        return result;
    }
}
