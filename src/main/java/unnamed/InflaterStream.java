package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a gzip (RFC 1952), zlib (RFC 1950) or raw deflate (RFC 1951) stream and returns the inflated bytes.
 * With format 1 the kind is told from the first bytes; format 0 is raw deflate.
 */
public final class InflaterStream extends InputStream {
    private static final int[] CLEN_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
    private static int[] crcTable = new int[256];

    private InputStream in;
    private byte[] buf;
    private int bufPos = 0;
    private int bufLen = 0;
    public int totalBytes = 0; // -- compressed bytes read

    private int format;
    private boolean check;
    private int kind = -1; // -- 0 raw, 1 gzip, 2 zlib; -1 before the header
    private long[] bits = new long[2]; // -- bit buffer, number of bits in it
    private byte[] window = new byte[32768];
    private int windowPos = 0;
    private short[] litTree;
    private short[] distTree;
    private boolean lastBlock = false;
    private boolean inBlock = false;
    private int storedLeft = 0;
    private int copyLeft = 0;
    private int copyDist = 0;
    private boolean eof = false;
    private int crc = 0;
    private long adler = 1L;

    public InflaterStream(InputStream in, int size, int format, boolean check) {
        this.in = in;
        this.buf = new byte[size];
        this.format = format;
        this.check = check;
    }

    private int nextByte() throws IOException {
        if (bufPos >= bufLen) {
            bufPos = 0;
            bufLen = in.read(buf, 0, buf.length);
            if (bufLen <= 0) {
                bufLen = 0;
                return -1;
            }
            totalBytes += bufLen;
        }
        return buf[bufPos++] & 255;
    }

    // fills the bit buffer with up to n bits; fewer only at the end of the input
    private void need(int n) throws IOException {
        while (bits[1] < n) {
            int b = nextByte();
            if (b < 0) return;
            bits[0] |= (long)b << (int)bits[1];
            bits[1] += 8;
        }
    }

    private int getBits(int n) throws IOException {
        need(n);
        if (bits[1] < n) throw new IOException("unexpected end of deflate stream");
        int v = (int)(bits[0] & ((1L << n) - 1));
        bits[0] >>>= n;
        bits[1] -= n;
        return v;
    }

    private int decode(short[] tree) throws IOException {
        need(15);
        int sym = DeflateCodec.decodeSymbol(bits, tree);
        if (bits[1] < 0) throw new IOException("unexpected end of deflate stream");
        return sym;
    }

    private void readHeader() throws IOException {
        kind = 0;
        if (format != 1) return;
        while (bufLen < buf.length) {
            int n = in.read(buf, bufLen, buf.length - bufLen);
            if (n <= 0) break;
            bufLen += n;
            totalBytes += n;
        }
        if (bufLen == 0) eof = true;
        if (bufLen >= 2 && (buf[0] & 255) == 31 && (buf[1] & 255) == 139) {
            ByteArrayInputStream header = new ByteArrayInputStream(buf, 0, bufLen);
            DeflateCodec.skipGzipHeader(header);
            bufPos = bufLen - header.available();
            kind = 1;
        } else if (bufLen >= 2 && (buf[0] & 15) == 8 && (((buf[0] & 255) << 8) | (buf[1] & 255)) % 31 == 0) {
            bufPos = 2;
            kind = 2;
        }
    }

    private static short[] makeTree(byte[] lens, int count) {
        int[] codes = new int[count];
        int[] vals = new int[count];
        byte[] l = new byte[count];
        for (int i = 0; i < count; i++) {
            vals[i] = i;
            l[i] = lens[i];
        }
        DeflateCodec.assignCodes(codes, l);
        DeflateCodec.reverseBits(codes, l);
        short[] tree = new short[4 * count + 64];
        DeflateCodec.buildTree(codes, l, vals, tree);
        return tree;
    }

    private void readBlockHeader() throws IOException {
        lastBlock = getBits(1) == 1;
        int type = getBits(2);
        if (type == 0) {
            bits[0] >>>= (int)(bits[1] & 7);
            bits[1] -= bits[1] & 7;
            storedLeft = getBits(16);
            getBits(16);
            litTree = null;
        } else if (type == 1) {
            int[] ltree = new int[288];
            byte[] llens = new byte[288];
            int[] dtree = new int[30];
            byte[] dlens = new byte[30];
            DeflateCodec.fixedTables(ltree, llens, dtree, dlens);
            int[] lvals = new int[288];
            int[] dvals = new int[30];
            for (int i = 0; i < 288; i++) lvals[i] = i;
            for (int i = 0; i < 30; i++) dvals[i] = i;
            litTree = new short[4 * 288 + 64];
            distTree = new short[4 * 30 + 64];
            DeflateCodec.buildTree(ltree, llens, lvals, litTree);
            DeflateCodec.buildTree(dtree, dlens, dvals, distTree);
        } else if (type == 2) {
            int hlit = getBits(5) + 257;
            int hdist = getBits(5) + 1;
            int hclen = getBits(4) + 4;
            byte[] clens = new byte[19];
            for (int i = 0; i < hclen; i++) clens[CLEN_ORDER[i]] = (byte)getBits(3);
            short[] clenTree = makeTree(clens, 19);
            byte[] lens = new byte[hlit + hdist];
            int i = 0;
            while (i < lens.length) {
                int sym = decode(clenTree);
                if (sym < 16) {
                    lens[i++] = (byte)sym;
                } else {
                    int repeat;
                    byte value = 0;
                    if (sym == 16) {
                        if (i == 0) throw new IOException("bad code lengths");
                        value = lens[i - 1];
                        repeat = 3 + getBits(2);
                    } else if (sym == 17) {
                        repeat = 3 + getBits(3);
                    } else {
                        repeat = 11 + getBits(7);
                    }
                    if (i + repeat > lens.length) throw new IOException("bad code lengths");
                    while (repeat-- > 0) lens[i++] = value;
                }
            }
            byte[] dlens = new byte[hdist];
            System.arraycopy(lens, hlit, dlens, 0, hdist);
            litTree = makeTree(lens, hlit);
            distTree = makeTree(dlens, hdist);
        } else {
            throw new IOException("bad deflate block type");
        }
        inBlock = true;
    }

    private void readTrailer() throws IOException {
        bits[0] >>>= (int)(bits[1] & 7);
        bits[1] -= bits[1] & 7;
        if (kind == 1) {
            int sum = getBits(8) | getBits(8) << 8 | getBits(8) << 16 | getBits(8) << 24;
            getBits(16);
            getBits(16);
            if (check && sum != crc) throw new IOException("gzip crc error");
        } else if (kind == 2) {
            long sum = ((long)getBits(8) << 24) | getBits(8) << 16 | getBits(8) << 8 | getBits(8);
            if (check && sum != adler) throw new IOException("zlib adler32 error");
        }
    }

    private void put(byte[] b, int at, byte c) {
        window[windowPos] = c;
        windowPos = (windowPos + 1) & 32767;
        b[at] = c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len <= 0) return 0;
        if (eof) return -1;
        if (kind < 0) {
            readHeader();
            if (eof) return -1;
        }
        int n = 0;
        while (n < len) {
            if (n > 0 && bufPos >= bufLen && copyLeft == 0) break; // -- hand on what is here before waiting for input
            if (copyLeft > 0) {
                put(b, off + n++, window[(windowPos - copyDist) & 32767]);
                copyLeft--;
            } else if (storedLeft > 0) {
                put(b, off + n++, (byte)getBits(8));
                storedLeft--;
            } else if (!inBlock || litTree == null) {
                inBlock = false;
                if (lastBlock) {
                    sum(b, off, n);
                    readTrailer();
                    eof = true;
                    return n == 0 ? -1 : n;
                }
                readBlockHeader();
            } else {
                int sym = decode(litTree);
                if (sym < 256) {
                    put(b, off + n++, (byte)sym);
                } else if (sym == 256) {
                    inBlock = false;
                } else {
                    int i = (sym - 257) * 2;
                    copyLeft = DeflateCodec.lengthBase[i + 1] + getBits(DeflateCodec.lengthBase[i]);
                    int d = decode(distTree) * 2;
                    copyDist = DeflateCodec.distBase[d + 1] + getBits(DeflateCodec.distBase[d]);
                }
            }
        }
        sum(b, off, n);
        return n;
    }

    private void sum(byte[] b, int off, int n) {
        if (kind == 1) crc = DeflateCodec.crc32(crcTable, crc, b, off, n);
        else if (kind == 2) adler = Adler32.update(adler, b, off, n);
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        if (read(one, 0, 1) <= 0) return -1;
        return one[0] & 255;
    }

    public int available() throws IOException {
        return copyLeft;
    }

    public void close() throws IOException {
        in.close();
    }
}
