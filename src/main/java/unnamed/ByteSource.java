package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * JCE 解码器: 按 tag 从 JCE 格式的数据中读出值
 * <p>数值按传入值的类型返回: byte, short, int, long; 对象按原型返回
 * Byte, Short, Integer, Long, String, byte[], Vector, Hashtable, JceStruct</p>
 */
public final class ByteSource {
    private byte[] data;
    private int pos;
    private String encoding = "UTF-8";
    // 最近读到的头
    private int type;
    private int tag;

    public ByteSource(byte[] data) {
        this(data, 0);
    }

    public ByteSource(byte[] data, int pos) {
        this.data = data;
        this.pos = pos;
    }

    public final void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    // 读头, 返回头的长度
    private int readHead() {
        int b = this.data[this.pos] & 0xFF;
        this.type = b & 0x0F;
        this.tag = b >> 4;
        if (this.tag == 15) {
            this.tag = this.data[this.pos + 1] & 0xFF;
            this.pos += 2;
            return 2;
        }
        this.pos++;
        return 1;
    }

    /** 跳到指定 tag 的头之后; 没有该 tag 时位置不变, 返回 false */
    private boolean skipToTag(int wanted) {
        try {
            while (this.pos < this.data.length) {
                int start = this.pos;
                readHead();
                if (this.type == 11 || this.tag > wanted) {
                    this.pos = start;
                    return false;
                }
                if (this.tag == wanted) {
                    return true;
                }
                skipField(this.type);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return false;
    }

    private void skipField(int type) throws ArrayIndexOutOfBoundsException {
        int count;
        switch (type) {
        case 0: this.pos += 1; break;
        case 1: this.pos += 2; break;
        case 2: case 4: this.pos += 4; break;
        case 3: case 5: this.pos += 8; break;
        case 6: this.pos += 1 + (this.data[this.pos] & 0xFF); break;
        case 7: this.pos += 4 + GeneralUtils.readInt(this.data, this.pos); break;
        case 8:
            count = readCount() * 2;
            for (int i = 0; i < count; i++) {
                readHead();
                skipField(this.type);
            }
            break;
        case 9:
            count = readCount();
            for (int i = 0; i < count; i++) {
                readHead();
                skipField(this.type);
            }
            break;
        case 10: skipToStructEnd(); break;
        case 12: break;
        case 13:
            readHead();
            this.pos += readCount();
            break;
        default:
            throw new ArrayIndexOutOfBoundsException("skip field error: type " + type);
        }
    }

    // 跳过结构体余下的字段和结束头
    private void skipToStructEnd() {
        for (;;) {
            readHead();
            if (this.type == 11) {
                return;
            }
            skipField(this.type);
        }
    }

    // 读 tag 0 的个数
    private int readCount() {
        int n = read(0, 0, true);
        if (n < 0) {
            throw new ArrayIndexOutOfBoundsException("size invalid: " + n);
        }
        return n;
    }

    private static void missing(int tag, boolean required) {
        if (required) {
            throw new RuntimeException("require field not exist, tag: " + tag);
        }
    }

    // 读一个整数, 按实际写入的类型
    private long readNumber() {
        switch (this.type) {
        case 12: return 0;
        case 0: return this.data[this.pos++];
        case 1:
            this.pos += 2;
            return (short) ((this.data[this.pos - 2] << 8) | (this.data[this.pos - 1] & 0xFF));
        case 2:
            this.pos += 4;
            return GeneralUtils.readInt(this.data, this.pos - 4);
        case 3:
            this.pos += 8;
            return ((long) GeneralUtils.readInt(this.data, this.pos - 8) << 32)
                    | (GeneralUtils.readInt(this.data, this.pos - 4) & 0xFFFFFFFFL);
        default:
            throw new RuntimeException("type mismatch, tag: " + this.tag + ", type: " + this.type);
        }
    }

    public final boolean read(boolean b, int tag, boolean required) {
        return read((byte) (b ? 1 : 0), tag, required) != 0;
    }

    public final byte read(byte b, int tag, boolean required) {
        if (!skipToTag(tag)) {
            missing(tag, required);
            return b;
        }
        return (byte) readNumber();
    }

    public final short read(short s, int tag, boolean required) {
        if (!skipToTag(tag)) {
            missing(tag, required);
            return s;
        }
        return (short) readNumber();
    }

    public final int read(int i, int tag, boolean required) {
        if (!skipToTag(tag)) {
            missing(tag, required);
            return i;
        }
        return (int) readNumber();
    }

    public final long read(long l, int tag, boolean required) {
        if (!skipToTag(tag)) {
            missing(tag, required);
            return l;
        }
        return readNumber();
    }

    public final String read(String s, int tag, boolean required) {
        if (!skipToTag(tag)) {
            missing(tag, required);
            return s;
        }
        int len;
        if (this.type == 6) {
            len = this.data[this.pos++] & 0xFF;
        } else if (this.type == 7) {
            len = GeneralUtils.readInt(this.data, this.pos);
            this.pos += 4;
        } else {
            throw new RuntimeException("type mismatch, tag: " + tag + ", type: " + this.type);
        }
        this.pos += len;
        try {
            return new String(this.data, this.pos - len, len, this.encoding);
        } catch (Exception e) {
            return new String(this.data, this.pos - len, len);
        }
    }

    public final byte[] readBytes(int tag, boolean required) {
        if (!skipToTag(tag)) {
            missing(tag, required);
            return null;
        }
        byte[] bytes;
        if (this.type == 13) {
            readHead();
            bytes = new byte[readCount()];
            System.arraycopy(this.data, this.pos, bytes, 0, bytes.length);
            this.pos += bytes.length;
        } else if (this.type == 9) {
            // 按普通 list 写的字节数组
            bytes = new byte[readCount()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = read(bytes[i], 0, true);
            }
        } else {
            throw new RuntimeException("type mismatch, tag: " + tag + ", type: " + this.type);
        }
        return bytes;
    }

    /** 读 map, 键和值的类型取原型中的第一项 */
    public final Object readMap(Hashtable proto, int tag, boolean required) {
        if (!skipToTag(tag)) {
            missing(tag, required);
            return proto;
        }
        if (this.type != 8) {
            throw new RuntimeException("type mismatch, tag: " + tag + ", type: " + this.type);
        }
        Enumeration keys = proto.keys();
        Object keyProto = keys.nextElement();
        Object valueProto = proto.get(keyProto);
        int count = readCount();
        Hashtable map = new Hashtable(count + 1);
        for (int i = 0; i < count; i++) {
            Object key = read(keyProto, 0, true);
            map.put(key, read(valueProto, 1, true));
        }
        return map;
    }

    /** 读 list, 元素类型取原型的第一个元素 */
    public final Vector readList(Vector proto, int tag, boolean required) {
        if (!skipToTag(tag)) {
            missing(tag, required);
            return proto;
        }
        if (this.type != 9) {
            throw new RuntimeException("type mismatch, tag: " + tag + ", type: " + this.type);
        }
        Object elementProto = proto.elementAt(0);
        int count = readCount();
        Vector list = new Vector(count + 1);
        for (int i = 0; i < count; i++) {
            list.addElement(read(elementProto, 0, true));
        }
        return list;
    }

    /** 读结构体: 按原型的结构号新建一个, 读其字段 */
    public final JceStruct readStruct(JceStruct proto, int tag, boolean required) {
        if (!skipToTag(tag)) {
            missing(tag, required);
            return null;
        }
        if (this.type != 10) {
            throw new RuntimeException("type mismatch, tag: " + tag + ", type: " + this.type);
        }
        JceStruct struct = JceStruct.create(proto.id);
        try {
            struct.readFrom(this);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        skipToStructEnd();
        return struct;
    }

    /** 按原型的类型读出一个值 */
    public final Object read(Object proto, int tag, boolean required) {
        if (proto instanceof Byte) {
            return new Byte(read(((Byte) proto).byteValue(), tag, required));
        } else if (proto instanceof Short) {
            return new Short(read(((Short) proto).shortValue(), tag, required));
        } else if (proto instanceof Integer) {
            return new Integer(read(((Integer) proto).intValue(), tag, required));
        } else if (proto instanceof Long) {
            return new Long(read(((Long) proto).longValue(), tag, required));
        } else if (proto instanceof Boolean) {
            return new Boolean(read(((Boolean) proto).booleanValue(), tag, required));
        } else if (proto instanceof String) {
            return read((String) proto, tag, required);
        } else if (proto instanceof byte[]) {
            byte[] bytes = readBytes(tag, required);
            return bytes != null ? bytes : proto;
        } else if (proto instanceof Hashtable) {
            return readMap((Hashtable) proto, tag, required);
        } else if (proto instanceof Vector) {
            return readList((Vector) proto, tag, required);
        } else if (proto instanceof JceStruct) {
            return readStruct((JceStruct) proto, tag, required);
        }
        throw new RuntimeException("read object error: unsupport type " + proto);
    }
}
