package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * JCE 编码器: 把数据按 tag 写成 JCE 格式
 * <p>头字节为 tag<<4|type (tag 不小于 15 时为 0xF0|type 再跟一个 tag 字节)</p>
 */
public final class ByteSink {
    private ByteArrayOutputStream out = new ByteArrayOutputStream(128);
    private String encoding = "UTF-8";

    public final void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public final byte[] toByteArray() {
        return this.out.toByteArray();
    }

    // 写头: 类型和 tag
    private void writeHead(int type, int tag) {
        if (tag < 15) {
            this.out.write(tag << 4 | type);
        } else {
            this.out.write(0xF0 | type);
            this.out.write(tag);
        }
    }

    public final void write(boolean b, int tag) {
        write((byte) (b ? 1 : 0), tag);
    }

    public final void write(byte b, int tag) {
        if (b == 0) {
            writeHead(12, tag);
        } else {
            writeHead(0, tag);
            this.out.write(b);
        }
    }

    public final void write(short s, int tag) {
        if (s >= -128 && s <= 127) {
            write((byte) s, tag);
        } else {
            writeHead(1, tag);
            this.out.write(s >> 8);
            this.out.write(s);
        }
    }

    public final void write(int i, int tag) {
        if (i >= -32768 && i <= 32767) {
            write((short) i, tag);
        } else {
            writeHead(2, tag);
            writeRaw(i);
        }
    }

    public final void write(long l, int tag) {
        if (l >= -2147483648L && l <= 2147483647L) {
            write((int) l, tag);
        } else {
            writeHead(3, tag);
            writeRaw((int) (l >> 32));
            writeRaw((int) l);
        }
    }

    private void writeRaw(int i) {
        this.out.write(i >> 24);
        this.out.write(i >> 16);
        this.out.write(i >> 8);
        this.out.write(i);
    }

    public final void write(String s, int tag) throws IOException {
        byte[] bytes;
        try {
            bytes = s.getBytes(this.encoding);
        } catch (Exception e) {
            bytes = s.getBytes();
        }
        if (bytes.length > 255) {
            writeHead(7, tag);
            writeRaw(bytes.length);
        } else {
            writeHead(6, tag);
            this.out.write(bytes.length);
        }
        this.out.write(bytes);
    }

    // byte[] 以 SIMPLE_LIST 写出, 空值写成空数组
    public final void write(byte[] bytes, int tag) throws IOException {
        if (bytes == null) {
            bytes = new byte[0];
        }
        writeHead(13, tag);
        writeHead(0, 0);
        write(bytes.length, 0);
        this.out.write(bytes);
    }

    // map: 个数在 tag 0, 每项键在 tag 0, 值在 tag 1; 空值写成空 map
    public final void write(Hashtable map, int tag) throws IOException {
        writeHead(8, tag);
        write(map == null ? 0 : map.size(), 0);
        if (map != null) {
            for (Enumeration keys = map.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                write(key, 0);
                write(map.get(key), 1);
            }
        }
    }

    // list: 个数在 tag 0, 各元素在 tag 0
    public final void write(Vector list, int tag) throws IOException {
        writeHead(9, tag);
        write(list == null ? 0 : list.size(), 0);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                write(list.elementAt(i), 0);
            }
        }
    }

    public final void write(JceStruct struct, int tag) throws IOException {
        writeHead(10, tag);
        struct.writeTo(this);
        writeHead(11, 0);
    }

    // 按值的实际类型写出
    public final void write(Object o, int tag) throws IOException {
        if (o instanceof Byte) {
            write(((Byte) o).byteValue(), tag);
        } else if (o instanceof Short) {
            write(((Short) o).shortValue(), tag);
        } else if (o instanceof Integer) {
            write(((Integer) o).intValue(), tag);
        } else if (o instanceof Long) {
            write(((Long) o).longValue(), tag);
        } else if (o instanceof Boolean) {
            write(((Boolean) o).booleanValue(), tag);
        } else if (o instanceof String) {
            write((String) o, tag);
        } else if (o instanceof byte[]) {
            write((byte[]) o, tag);
        } else if (o instanceof Hashtable) {
            write((Hashtable) o, tag);
        } else if (o instanceof Vector) {
            write((Vector) o, tag);
        } else if (o instanceof JceStruct) {
            write((JceStruct) o, tag);
        } else {
            throw new IOException("write object error: unsupport type " + o);
        }
    }
}
