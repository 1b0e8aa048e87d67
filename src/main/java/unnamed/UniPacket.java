/*
 * Wraps a RequestPacket so that the fields inherited from JceStruct travel as the request's
 * buffer. encode() first writes the inherited struct into request.buffer, then writes the request
 * and prefixes a 4-byte big-endian total length. decode() skips those 4 bytes, reads the request,
 * and then reads the inherited struct back out of its buffer. The servant and function names must
 * be set before encode().
 */
package unnamed;

import java.io.IOException;

/**
 * 通信协议数据包
 */
public final class UniPacket
        extends JceStruct {

    private RequestPacket request;

    /**
     * 初始化一个新创建的 <code>UniPacket</code> 对象
     */
    public UniPacket() {
        this.request=new RequestPacket();
        // Every new packet starts with request version 2.
        this.request.version=2;
    }

    /**
     * 编码协议包
     * <p>返回值为带 4 字节长度头的数据包</p>
     * @return 编码后的数据包
     * @throws IOException
     */
    public final byte[] encode()
            throws IOException {
        // Empty names are rejected here. A null name makes the equals call throw
        // NullPointerException instead.
        if (this.request.servantName.equals("")) {
            throw new IllegalArgumentException("servantName can not is null");
        }
        if (this.request.funcName.equals("")) {
            throw new IllegalArgumentException("funcName can not is null");
        }
        ByteSink jceencoder = new ByteSink();
        jceencoder.setEncoding(this.encoding);
        // The inherited struct is encoded first because its bytes must be in request.buffer before
        // the request itself is written.
        super.writeTo(jceencoder);
        this.request.buffer = jceencoder.toByteArray();
        jceencoder = new ByteSink();
        jceencoder.setEncoding(this.encoding);
        writeTo(jceencoder);
        byte abyte2[] = jceencoder.toByteArray();
        int i = abyte2.length;
        byte abyte3[] = new byte[i + 4];
        // The length header counts itself, so a 30-byte body gives a header value of 34.
        System.arraycopy(UniPacket.encodeHead(i + 4), 0, abyte3, 0, 4);
        if (i > 0) {
            System.arraycopy(abyte2, 0, abyte3, 4, i);
        }
        return abyte3;
    }

    /**
     * 解码数据包
     * <p>数据包必须包含 4 字节的长度头。</p>
     * @param data 待解码的数据包
     * @throws IOException
     */
    public final void decode(byte data[])
            throws IOException {
        if (data.length < 4) {
            throw new IllegalArgumentException("decode package must include size head");
        }
        // Reading starts at offset 4, just past the length header.
        ByteSource jcedecoder = new ByteSource(data, 4);
        jcedecoder.setEncoding(this.encoding);
        readFrom(jcedecoder);
        jcedecoder = new ByteSource(this.request.buffer);
        jcedecoder.setEncoding(this.encoding);
        super.readFrom(jcedecoder);
    }

    /**
     * 设置服务器/服务名称
     * @param name 服务器/服务名称
     */
    public final void setServantName(String name) {
        this.request.servantName = name;
    }


    /**
     * 设置调用的服务器的函数名称
     * @param name 函数名称
     */
    public final void setFuncName(String name) {
        this.request.funcName = name;
    }


    /**
     * 获取请求的数据类型
     * @return 请求的数据类型
     */
    public final int getRequestType() {
        return this.request.messageType;
    }

    /**
     * 设置请求数据包的类型
     * @param type
     */
    public final void setRequestType(int type) {
        this.request.messageType=type;
    }

    /**
     * 将协议结构内容写入到流中
     * @param stream 内容写入的流
     * @throws IOException
     */
    public final void writeTo(ByteSink stream) throws IOException {
        request.writeTo(stream);
    }

    /**
     * 从流中将数据读入到协议结构变量
     * @param data 数据来源的流
     * @throws IOException
     */
    public final void readFrom(ByteSource data) throws IOException {
        request.readFrom(data);
    }

    // 将长度按大端序编码为 4 字节
    private static byte[] encodeHead(int size) {
        byte data[] = new byte[4];
        for (int i = 0; i < 4; i++) {
            // A shift of 24 - 8i puts the most significant byte first, so 34 becomes 0, 0, 0, 34.
            data[i] = (byte) (size >>> 24 - (i << 3));
        }
        return data;
    }

    public final String getClassName() {
        return "com.qq.jce.wup.UniPacket";
    }
}
