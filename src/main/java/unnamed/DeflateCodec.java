/*
 * Canonical Huffman and gzip helpers for an inflater that reads bits from the low bit up.
 * assignCodes turns code lengths into canonical codes, reverseBits flips each code into stream bit
 * order, and buildTree packs the reversed codes into a flat short array that decodeSymbol walks
 * one bit at a time. fixedTables produces the reversed fixed deflate codes directly.
 * skipGzipHeader consumes a gzip member header up to the compressed data, and crc32 keeps a
 * running CRC over byte ranges with a table it fills itself.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class DeflateCodec {
  public static final int[] lengthBase = new int[] { 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 1, 11, 1, 13, 1, 15, 1, 17, 2, 19, 2, 23, 2, 27, 2, 31, 3, 35, 3, 43, 3, 51, 3, 59, 4, 67, 4, 83, 4, 99, 4, 115, 5, 131, 5, 163, 5, 195, 5, 227, 0, 258 };
  public static final int[] distBase = new int[] { 0, 1, 0, 2, 0, 3, 0, 4, 1, 5, 1, 7, 2, 9, 2, 13, 3, 17, 3, 25, 4, 33, 4, 49, 5, 65, 5, 97, 6, 129, 6, 193, 7, 257, 7, 385, 8, 513, 8, 769, 9, 1025, 9, 1537, 10, 2049, 10, 3073, 11, 4097, 11, 6145, 12, 8193, 12, 12289, 13, 16385, 13, 24577 };

  /**
   * Builds canonical codes in three passes: it counts how many symbols use each length, derives
   * the first code of each length, then hands out consecutive codes in symbol order. Example:
   * lengths {2,1,3,3} give first codes 0, 2 and 6 for lengths 1, 2 and 3, so the symbols get 2, 0,
   * 6 and 7. codes must not be longer than lengths.
   */
  public static final void assignCodes(int[] codes, byte[] lengths) {
    int maxLen = 0;
    int i = 0;
    int code = 0;

    for (i = 0; i < lengths.length; ++i) {
      byte len;
      maxLen = maxLen > (len = lengths[i]) ? maxLen : (int) len;
    }

    short[] lenCount = new short[++maxLen ^ 0];
    int[] nextCode = new int[maxLen ^ 0];

    for (i = 0; i < lengths.length; ++i)
      lenCount[lengths[i]]++;

    // Zero-length symbols are unused, and counting them would push the first codes of real lengths
    // upward.
    lenCount[0] = 0;

    for (i = 1; i < maxLen; ++i) {
      // Parsed as (code + lenCount[i - 1]) << 1, since + binds tighter than <<.
      code = code + lenCount[i - 1] << 1;
      nextCode[i] = code;
    }

    for (i = 0; i < codes.length; ++i) {
      int len;
      if ((len = lengths[i]) != 0) {
        codes[i] = nextCode[len];
        nextCode[len]++;
      }
    }
  }

  /**
   * Reverses the low nbits[i] bits of each code in place. Example: code 6 (110) with 3 bits
   * becomes 3 (011); the loop shifts once too many, and the final shift right undoes it.
   */
  public static final void reverseBits(int[] codes, byte[] nbits) {
    for (int i = 0; i < codes.length; ++i) {
      int code = codes[i];
      int rCode = 0;

      for (int j = 0; j < nbits[i]; ++j)
        rCode = (rCode | code >>> j & 1) << 1;

      codes[i] = rCode >>> 1;
    }
  }

  /**
   * Fills the fixed deflate tables, already reversed. Literals 0-143 take 8-bit codes from 48,
   * 144-255 take 9-bit codes from 400, 256-279 take 7-bit codes from 0, and 280-285 take 8-bit
   * codes from 192. Each distance symbol gets its own index in 5 bits. ltree and llens need at
   * least 286 entries.
   */
  public static final void fixedTables(int[] ltree, byte[] llens, int[] dtree, byte[] dlens) {
    int i;
    for (i = 0; i <= 143; ++i) {
      ltree[i] = i + 48;
      llens[i] = 8;
    }

    for (i = 144; i <= 255; ++i) {
      ltree[i] = i + 400 - 144;
      llens[i] = 9;
    }

    for (i = 256; i <= 279; ++i) {
      ltree[i] = i - 256;
      llens[i] = 7;
    }

    for (i = 280; i < 286; ++i) {
      ltree[i] = i + 192 - 280;
      llens[i] = 8;
    }

    reverseBits(ltree, llens);

    for (i = 0; i < dtree.length; ++i) {
      dtree[i] = i;
      dlens[i] = 5;
    }

    reverseBits(dtree, dlens);
  }

  // each node takes two slots: its two children, or -1 followed by the symbol for a leaf
  public static final void buildTree(int[] codes, byte[] lens, int[] vals, short[] tree) {
    int i;
    for (i = 0; i < tree.length; ++i)
      tree[i] = 0;

    short end = 1;

    for (i = 0; i < codes.length; ++i) {
      if (lens[i] != 0) {
        short j = 0;

        for (short k = 0; k < lens[i]; k = (short) (k + 1)) {
          if (tree[j << 1] == 0) {
            tree[j << 1] = end;
            ++end;
            tree[(j << 1) + 1] = end;
            ++end;
          }

          j = tree[(j << 1) + (codes[i] >>> k & 1)];
        }

        tree[j << 1] = -1;
        tree[(j << 1) + 1] = (short) vals[i];
      }
    }
  }

  // stream[0] holds the bit buffer, stream[1] the number of bits left in it
  public static final int decodeSymbol(long[] stream, short[] tree) throws IOException {
    short adr = 0;
    // Consumes one bit per tree level without refilling stream[0], so the caller must have enough
    // bits buffered for the longest code.
    while (tree[adr << 1] != -1) {
      adr = tree[(adr << 1) + (int) (stream[0] & 1L)];
      stream[0] >>>= 1;
      stream[1] -= 1L;
      // Zero means the bits led to an unallocated slot, so no code matches them.
      if (adr == 0)
        throw new IOException("5");
    }

    return tree[(adr << 1) + 1];
  }

  /**
   * Requires the gzip magic bytes and the deflate method. It then skips the 6 bytes of time, extra
   * flags and OS, followed by the optional fields in FLG order: the extra field with its
   * little-endian length, the zero-terminated name and comment, and the header CRC. Any other
   * start throws.
   */
  public static final void skipGzipHeader(InputStream in) throws IOException {
    if (in.read() == 31 && in.read() == 139 && in.read() == 8) {
      int flg = in.read();
      in.skip(6L);
      if ((flg & 4) == 4)
        in.skip(in.read() | in.read() << 8);
      if ((flg & 8) == 8)
        while (in.read() > 0) ;
      if ((flg & 16) == 16)
        while (in.read() > 0) ;
      if ((flg & 2) == 2)
        in.skip(2L);
    } else throw new IOException("0");
  }

  // the table is filled on first use, while it is still empty
  public static final int crc32(int[] t, int c, byte[] b, int o, int l) {
    // Entry 0 of a filled table is zero, so a later entry serves as the filled flag.
    if (t[2] == 0) {
      for (int n = 0; n < 256; ++n) {
        int v = n;

        for (int k = 0; k < 8; ++k) {
          if ((v & 1) == 1)
            v = -306674912 ^ v >>> 1;
          else v >>>= 1;
        }

        t[n] = v;
      }
    }

    // Inverting on entry and on exit lets a returned CRC be passed back as c to continue over the
    // next range; start with 0.
    c = c ^ -1;

    for (int i = 0; i < l; ++i)
      c = c >>> 8 ^ t[(c ^ b[i + o]) & 255];

    return -1 ^ c;
  }
}
