package unnamed;

/**
 * Reversible cipher for data kept in the record stores (cookies, saved accounts):
 * XTEA in 64 bit cipher feedback mode, so the output has the length of the input.
 */
public final class CryptoCipher
{
    private static final int DELTA = 0x9E3779B9;

    // Encrypts (mode 1) or decrypts (mode 0) data with the key.
    public final byte[] crypt(byte[] key, byte[] data, int mode)
    {
        if (data == null)
            return null;
        int[] k = new int[4];
        if (key != null && key.length > 0) {
            for (int i = 0; i < 16; i++)
                k[i >> 2] = (k[i >> 2] << 8) | (key[i % key.length] & 0xFF);
        }
        byte[] out = new byte[data.length];
        byte[] register = new byte[8];    // previous cipher block, zero at start
        byte[] stream = new byte[8];
        for (int i = 0; i < data.length; i++) {
            int j = i & 7;
            if (j == 0)
                encipher(register, stream, k);
            out[i] = (byte) (data[i] ^ stream[j]);
            register[j] = mode == 1 ? out[i] : data[i];
        }
        return out;
    }

    private static void encipher(byte[] in, byte[] out, int[] k)
    {
        int v0 = GeneralUtils.readInt(in, 0);
        int v1 = GeneralUtils.readInt(in, 4);
        int sum = 0;
        for (int i = 0; i < 32; i++) {
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
        }
        for (int i = 0; i < 4; i++) {
            out[i] = (byte) (v0 >>> (24 - 8 * i));
            out[i + 4] = (byte) (v1 >>> (24 - 8 * i));
        }
    }
}
