/*
 * Computes a running Adler-32 checksum over buf[off..off+len-1], starting from the previous value
 * passed as adler (1 for a fresh checksum), so results over several buffers chain by feeding each
 * return value back in.
 */
package unnamed;

final class Adler32 {
	static long update( long adler, byte[] buf, int off, int len) {
    	// A null buffer yields 1, the starting value, and the incoming checksum is dropped.
    	if ( buf == null ) return 1L;
    	
  		long s1 = adler & 0xffff;
  		long s2 = (adler >> 16) & 0xffff;
  		int k;

  		while ( len > 0 ) {
  			// Bytes are taken in blocks of at most 5552 and both sums are reduced modulo 65521
  			// after each block; the 16-way unrolled loop and the tail loop add the same per-byte
  			// terms.
  			k = len < 5552 ? len : 5552;
  			len -= k;
  			while ( k >= 16 ) {
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			s1 += (buf[ off++ ] & 0xff);    s2 += s1;
    			k -= 16;
  			}
  			if ( k != 0 ) {
    			do{
      				s1 += (buf[ off++ ] & 0xff);
      				s2 += s1;
    			} while( --k != 0 );
  			}
  			s1 %= 65521;
  			s2 %= 65521;
  		}
  		// Example: from 1 with the single byte 97, s1 = 1 + 97 = 98 and s2 = 0 + 98 = 98, giving
  		// 0x00620062.
  		return ( s2 << 16 ) | s1;
  	}
}
