package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * InflaterStream, which unpacks the gzip and deflate replies of the transport (HttpCommunicator
 * reads each reply with Content-Encoding gzip or deflate through it, telling the format from the first bytes).
 */
public class NetInflateTest
{
    static final int GZIP = 0, ZLIB = 1, RAW = 2;

    static byte[] pack( byte[] data, int format, int level, int strategy ) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ( format == GZIP )
        {
            GZIPOutputStream g = new GZIPOutputStream( out );
            g.write( data );
            g.close();
        }
        else
        {
            Deflater d = new Deflater( level, format == RAW );
            d.setStrategy( strategy );
            DeflaterOutputStream z = new DeflaterOutputStream( out, d );
            z.write( data );
            z.close();
        }
        return out.toByteArray();
    }

    // A source that hands on at most three bytes a read, as a slow network does.
    static InputStream trickle( byte[] packed )
    {
        return new FilterInputStream( new ByteArrayInputStream( packed ) )
        {
            public int read( byte[] b, int off, int len ) throws IOException
            {
                return super.read( b, off, Math.min( len, 3 ) );
            }
        };
    }

    static byte[] unpack( InflaterStream in, int piece ) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[piece];
        for ( int n; ( n = in.read( buf ) ) >= 0; )
            out.write( buf, 0, n );
        return out.toByteArray();
    }

    static byte[] sample( Random r, int length, int kind )
    {
        byte[] data = new byte[length];
        String words = "<p>the quick brown fox jumps over the lazy dog</p>";
        for ( int i = 0; i < length; i++ )
            data[i] = kind == 0 ? (byte) r.nextInt( 256 ) : kind == 1 ? (byte) words.charAt( r.nextInt( words.length() ) ) : (byte) ( i / 300 );
        return data;
    }

    @Test
    public void unpacksGzipZlibAndRawDeflateArrivingInPieces() throws IOException
    {
        Random r = new Random( 7 );
        int[] lengths = { 0, 1, 700, 40000, 150000 };
        int[][] modes = { { 0, Deflater.DEFAULT_STRATEGY }, { 1, Deflater.DEFAULT_STRATEGY }, { 9, Deflater.DEFAULT_STRATEGY }, { 6, Deflater.HUFFMAN_ONLY }, { 6, Deflater.FILTERED } };
        for ( int l = 0; l < lengths.length; l++ )
            for ( int kind = 0; kind < 3; kind++ )
                for ( int format = GZIP; format <= RAW; format++ )
                    for ( int m = 0; m < modes.length; m++ )
                    {
                        byte[] data = sample( r, lengths[l], kind );
                        byte[] packed = pack( data, format, modes[m][0], modes[m][1] );
                        InflaterStream in = new InflaterStream( m % 2 == 0 ? trickle( packed ) : new ByteArrayInputStream( packed ), 1024, 1, true );
                        String what = "format " + format + " length " + lengths[l] + " kind " + kind + " mode " + m;
                        assertTrue( what, Arrays.equals( data, unpack( in, 1 + r.nextInt( 5000 ) ) ) );
                        assertEquals( what, packed.length, in.totalBytes );
                    }
    }

    @Test( timeout = 20000 )
    public void refusesABadChecksumOrACutStream() throws IOException
    {
        // a gzip header that ends inside the file name it carries
        byte[] cutName = { 31, (byte) 139, 8, 8, 0, 0, 0, 0, 0, 0, 'a', 'b' };
        try
        {
            unpack( new InflaterStream( new ByteArrayInputStream( cutName ), 1024, 1, true ), 512 );
            fail( "a header cut in its name passed" );
        }
        catch ( IOException expected )
        {
        }
        byte[] data = sample( new Random( 3 ), 5000, 1 );
        for ( int format = GZIP; format <= ZLIB; format++ )
        {
            byte[] packed = pack( data, format, 6, Deflater.DEFAULT_STRATEGY );
            // the CRC-32 of gzip sits 8 bytes from the end, the Adler-32 of zlib in the last 4
            packed[packed.length - ( format == GZIP ? 8 : 2 )] ^= 1;
            try
            {
                unpack( new InflaterStream( new ByteArrayInputStream( packed ), 1024, 1, true ), 512 );
                fail( "a bad checksum passed, format " + format );
            }
            catch ( IOException expected )
            {
            }
            assertTrue( Arrays.equals( data, unpack( new InflaterStream( new ByteArrayInputStream( packed ), 1024, 1, false ), 512 ) ) );
            byte[] cut = Arrays.copyOf( packed, packed.length / 2 );
            try
            {
                unpack( new InflaterStream( new ByteArrayInputStream( cut ), 1024, 1, true ), 512 );
                fail( "a cut stream passed, format " + format );
            }
            catch ( IOException expected )
            {
            }
        }
    }
}
