package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The vendor protocol's codec: every JCE struct the client reads or writes survives a WUP packet,
 * the JCE head and length rules, and ResponseParser on a proxy reply cut anywhere.
 */
public class VendorJceTest
{
    @BeforeClass
    public static void boot()
    {
        Emulator.boot();
    }

    // a struct of the given id with the fields name, value, name, value, ...
    static JceStruct struct( int id, Object[] fields )
    {
        JceStruct s = JceStruct.create( (short) id );
        for ( int i = 0; i < fields.length; i += 2 )
            s.setField( (String) fields[i], fields[i + 1] );
        return s;
    }

    static Vector list( Object[] items )
    {
        Vector v = new Vector();
        for ( int i = 0; i < items.length; i++ )
            v.addElement( items[i] );
        return v;
    }

    static Hashtable map( String key, String value )
    {
        Hashtable h = new Hashtable();
        h.put( key, value );
        return h;
    }

    static byte[] encode( JceStruct s ) throws Exception
    {
        ByteSink os = new ByteSink();
        s.writeTo( os );
        return os.toByteArray();
    }

    static byte[] packet( String name, JceStruct s ) throws Exception
    {
        UniPacket p = new UniPacket();
        p.setEncoding( "UTF-8" );
        p.setServantName( "MTT" );
        p.setFuncName( "proxy" );
        p.setRequestType( 7 );
        p.put( name, s );
        return p.encode();
    }

    static JceStruct unpack( byte[] packet, String name, int id ) throws Exception
    {
        UniPacket p = new UniPacket();
        p.setEncoding( "utf-8" );
        p.decode( packet );
        assertEquals( 7, p.getRequestType() );
        return (JceStruct) p.getStruct( JceStruct.create( (short) id ), name );
    }

    @Test
    public void everyStructSurvivesAWupPacket() throws Exception
    {
        String longText = new String( new char[300] ).replace( '\0', 'ж' );
        JceStruct[] all = {
            struct( 30, new Object[] { "sURL", "http://127.0.0.1/a", "sMethod", "POST", "mHeader", map( "Referer", "http://r/" ),
                "vBody", new byte[] { 1, 2, 3 }, "cType", new Byte( (byte) 1 ), "vURL", list( new Object[] { "http://i/1.png", "http://i/2.png" } ),
                "vPushReq", list( new Object[] { struct( 43, new Object[] { "wAppId", new Short( (short) 101 ) } ) } ),
                "sGUID", "g", "sQUA", "MTT&VE=1.0.8", "sCookie", "a=1", "sReferer", "p1" } ),
            struct( 32, new Object[] { "vBookMark", list( new Object[] {
                struct( 31, new Object[] { "bType", new Byte( (byte) 1 ), "iID", new Integer( 70000 ), "iParentId", new Integer( -1 ), "sTitle", "Закладка", "sUrl", "http://b/" } ),
                struct( 31, new Object[] { "sTitle", longText } ) } ) } ),
            struct( 33, new Object[] { "iRspContentLen", new Integer( 123456 ), "cDirectWap", new Byte( (byte) 1 ), "sPageEncodeName", "UTF-8",
                "stPushResp", struct( 47, new Object[] { "iPushTime", new Integer( Integer.MAX_VALUE ), "vPushRespContentList", list( new Object[] {
                    struct( 48, new Object[] { "wStatusCode", new Short( (short) 0 ), "wAppId", new Short( (short) 102 ), "wWaitPushTime", new Short( (short) 300 ),
                        "cType", new Byte( (byte) -1 ), "vContent", new byte[300] } ) } ) } ),
                "stSecurityResp", struct( 50, new Object[] { "sURL", "http://bad/", "cLevel", new Byte( (byte) 2 ), "sMsg", "Опасно" } ) } ),
            struct( 34, new Object[] { "cContentType", new Byte( (byte) 5 ), "sHttpHeader", "HTTP/1.1 200 OK\r\nContent-Type: image/png",
                "iContentDataLen", new Integer( 32768 ), "sURL", "http://i/1.png", "wImgCacheFNV", new Short( (short) -12345 ) } ),
            struct( 35, new Object[] { "sGUID", "g", "sQUA", "q", "lRecvBytes", new Long( 123456789012L ), "lSentBytes", new Long( -5 ), "lUseTime", new Long( 2147483648L ) } ),
            struct( 36, new Object[] { "sGUID", "g", "sAuth", "a", "vSearchName", list( new Object[] { "Поиск" } ), "vSearchUrl", list( new Object[] { "http://s/?q=" } ),
                "vProxyUrl", list( new Object[] { "http://p/" } ), "vTrustedHost", list( new Object[] { "qq.com" } ), "mUrl", map( "myUrl", "http://my/" ),
                "vKeyword", list( new Object[] { "k" } ), "sUpdateUrl", "http://u/", "cForceUpdate", new Byte( (byte) 1 ), "sUpdateText", "Обновите" } )
        };
        int[] ids = { 30, 32, 33, 34, 35, 36 };
        for ( int i = 0; i < all.length; i++ )
        {
            JceStruct back = unpack( packet( "S", all[i] ), "S", ids[i] );
            assertArrayEquals( "struct " + ids[i], encode( all[i] ), encode( back ) );
        }
        // the decoded values have the types the code casts them to
        JceStruct rsp = unpack( packet( "Rsp", all[2] ), "Rsp", 33 );
        JceStruct item = (JceStruct) ( (Vector) ( (JceStruct) rsp.getField( "stPushResp" ) ).getField( "vPushRespContentList" ) ).elementAt( 0 );
        assertEquals( 300, ( (Short) item.getField( "wWaitPushTime" ) ).shortValue() );
        assertEquals( "Опасно", ( (JceStruct) rsp.getField( "stSecurityResp" ) ).getField( "sMsg" ) );
        JceStruct bookmark = (JceStruct) ( (Vector) unpack( packet( "B", all[1] ), "B", 32 ).getField( "vBookMark" ) ).elementAt( 1 );
        assertEquals( longText, bookmark.getField( "sTitle" ) );
        assertEquals( 0, ( (Integer) bookmark.getField( "iID" ) ).intValue() );
        assertEquals( 123456789012L, ( (Long) unpack( packet( "R", all[4] ), "R", 35 ).getField( "lRecvBytes" ) ).longValue() );
        // a struct left out of the reply stays null, not a blank one
        assertNull( unpack( packet( "Rsp", JceStruct.create( (short) 33 ) ), "Rsp", 33 ).getField( "stPushResp" ) );
        assertNull( unpack( packet( "Rsp", all[2] ), "Other", 33 ) );

        // the bookmarks as the program takes them from the server and gives them back
        int[] taken = BookmarkScreen.parseBookmarks( encode( all[1] ) );
        assertEquals( 0, taken[0] );
        assertEquals( 2, taken[1] );
        ByteSource is = new ByteSource( BookmarkScreen.serializeBookmarks() );
        JceStruct given = JceStruct.create( (short) 32 );
        given.readFrom( is );
        Vector marks = (Vector) given.getField( "vBookMark" );
        assertEquals( 2, marks.size() );
        assertEquals( "Закладка", ( (JceStruct) marks.elementAt( 0 ) ).getField( "sTitle" ) );
        assertEquals( "http://b/", ( (JceStruct) marks.elementAt( 0 ) ).getField( "sUrl" ) );
        assertEquals( longText, ( (JceStruct) marks.elementAt( 1 ) ).getField( "sTitle" ) );
        assertEquals( new Integer( 2 ), ( (JceStruct) marks.elementAt( 1 ) ).getField( "iID" ) );
    }

    @Test
    public void headsAndLengthsFollowTheJceRules() throws Exception
    {
        ByteSink os = new ByteSink();
        os.write( 0, 0 );              // zero: head only (type 12)
        os.write( 127, 1 );            // byte
        os.write( 128, 2 );            // short
        os.write( 32768, 3 );          // int
        os.write( 2147483648L, 4 );    // long
        os.write( "x", 15 );           // tag 15 and up: a second head byte
        os.write( 5, 200 );
        byte[] b = os.toByteArray();
        assertArrayEquals( new byte[] { 0x0C, 0x10, 127, 0x21, 0, (byte) 128, 0x32, 0, 0, (byte) 0x80, 0,
            0x43, 0, 0, 0, 0, (byte) 0x80, 0, 0, 0, (byte) 0xF6, 15, 1, 'x', (byte) 0xF0, (byte) 200, 5 }, b );
        ByteSource is = new ByteSource( b );
        assertEquals( 0, is.read( 9, 0, true ) );
        assertEquals( 32768, is.read( 0, 3, true ) );       // skips tags 1 and 2
        assertEquals( 2147483648L, is.read( 0L, 4, true ) );
        assertEquals( 5, is.read( 0, 200, true ) );         // skips the string at tag 15
        assertEquals( 7, is.read( 7, 201, false ) );        // absent, optional: the default
        try
        {
            new ByteSource( b ).read( 0, 5, true );
            fail( "an absent required field must throw" );
        }
        catch ( RuntimeException expected )
        {
        }

        // a string of 255 bytes keeps the one-byte length, 256 takes four
        os = new ByteSink();
        String s255 = new String( new char[255] ).replace( '\0', 'a' );
        os.write( s255, 0 );
        os.write( s255 + "b", 1 );
        os.write( "", 2 );
        os.write( 1, 3 );
        b = os.toByteArray();
        assertEquals( 0x06, b[0] );
        assertEquals( (byte) 255, b[1] );
        assertEquals( 0x17, b[257] );
        is = new ByteSource( b );
        assertEquals( s255 + "b", is.read( "", 1, true ) );
        assertEquals( "", is.read( "?", 2, true ) );
        assertEquals( 1, is.read( 0, 3, true ) );

        // a reader skips fields and nested structs it does not know, up to the struct's end
        os = new ByteSink();
        JceStruct ctn = struct( 34, new Object[] { "sURL", "http://x/" } );
        os.write( struct( 36, new Object[] { "mUrl", map( "a", "b" ), "vKeyword", list( new Object[] { "k" } ) } ), 0 );
        os.write( ctn, 1 );
        os.write( new byte[] { 9 }, 2 );
        is = new ByteSource( os.toByteArray() );
        assertEquals( "http://x/", ( (JceStruct) is.read( JceStruct.create( (short) 34 ), 1, true ) ).getField( "sURL" ) );
        assertArrayEquals( new byte[] { 9 }, is.readBytes( 2, true ) );
        // a struct with more fields than the reader's (a newer server) reads the known ones
        os = new ByteSink();
        os.write( struct( 47, new Object[] { "iPushTime", new Integer( 101 ), "vPushRespContentList", list( new Object[] { JceStruct.create( (short) 48 ) } ) } ), 0 );
        os.write( 3, 1 );
        is = new ByteSource( os.toByteArray() );
        assertEquals( new Short( (short) 101 ), ( (JceStruct) is.read( JceStruct.create( (short) 43 ), 0, true ) ).getField( "wAppId" ) );
        assertEquals( 3, is.read( 0, 1, true ) );
    }

    // one proxy reply: Rsp, then Ctn + bytes for each item
    static byte[] reply( byte type, String[] urls, byte[][] data ) throws Exception
    {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        for ( int i = 0; i < urls.length; i++ )
        {
            items.write( packet( "Ctn", struct( 34, new Object[] { "cContentType", new Byte( type ), "iContentDataLen", new Integer( data[i].length ), "sURL", urls[i],
                "sHttpHeader", "HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nSet-Cookie: n=" + i } ) ) );
            items.write( data[i] );
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write( packet( "Rsp", struct( 33, new Object[] { "iRspContentLen", new Integer( items.size() ), "sPageEncodeName", "UTF-8" } ) ) );
        items.writeTo( all );
        return all.toByteArray();
    }

    // feeds the reply in two pieces cut at 'cut'; returns the requests that got data, each once
    static Vector feed( ResponseParser parser, HttpRequest task, byte[] reply, int cut )
    {
        Vector got = new Vector();
        byte[] bs = new byte[1];
        Object[][] parts = { parser.feedData( task, reply, 0, cut, true, bs ), parser.feedData( task, reply, cut, reply.length - cut, false, bs ) };
        for ( int p = 0; p < 2; p++ )
            for ( int i = 0; parts[p] != null && i < parts[p].length; i++ )
                if ( !got.contains( parts[p][i] ) )
                    got.addElement( parts[p][i] );
        return got;
    }

    @Test
    public void responseParserGivesTheSameContentWhereverTheStreamIsCut() throws Exception
    {
        byte[] page = new byte[3000];
        for ( int i = 0; i < page.length; i++ )
            page[i] = (byte) i;
        byte[] one = reply( (byte) 0, new String[] { "http://p/" }, new byte[][] { page } );
        byte[][] images = { { 1, 2, 3 }, new byte[700] };
        byte[] batch = reply( (byte) 5, new String[] { "http://i/1.png", "http://i/2.png" }, images );
        for ( int cut = 1; cut < batch.length; cut++ )
        {
            // the page: all its bytes go to the asked request, complete at the end
            if ( cut < one.length )
            {
                HttpRequest task = new HttpRequest( 51, "http://p/", null );
                ResponseParser parser = new ResponseParser();
                Vector got = feed( parser, task, one, cut );
                assertEquals( "cut " + cut, 1, got.size() );
                assertSame( task, got.elementAt( 0 ) );
                task.nextChunk();
                assertArrayEquals( "cut " + cut, page, task.getRawBody() );
                assertTrue( task.isComplete() );
                assertEquals( "image/png", task.getHeader( "Content-Type" ) );
                assertEquals( "n=0", parser.cookies[1].elementAt( 0 ) );
            }
            // an image batch: one new request per image with its url and bytes
            HttpRequest task = new HttpRequest( 52, "http://i/1.png", null );
            Vector got = feed( new ResponseParser(), task, batch, cut );
            assertEquals( "cut " + cut, 2, got.size() );
            for ( int i = 0; i < 2; i++ )
            {
                HttpRequest image = (HttpRequest) got.elementAt( i );
                assertEquals( "http://i/" + ( i + 1 ) + ".png", image.getOriginalUrl() );
                image.nextChunk();
                assertArrayEquals( images[i], image.getRawBody() );
            }
        }
    }
}
