package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A web site on 127.0.0.1 for tests: serves the pages put into it, with their headers, and
 * keeps each request it gets (method, path, headers, body) for the test to read.
 */
public class Pages implements HttpHandler
{
    public final HttpServer server;
    public final Vector requests = new Vector();      // Request, oldest first
    private final Hashtable pages = new Hashtable();  // path (with query) -> Object[] { status, headers, body }

    public static class Request
    {
        public String method, path;
        public com.sun.net.httpserver.Headers headers;
        public byte[] body;
    }

    public Pages() throws java.io.IOException
    {
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/", this );
        server.start();
    }

    public String url( String path )
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // headers: "Name: value" lines
    public Pages put( String path, int status, String[] headers, byte[] body )
    {
        pages.put( path, new Object[] { new Integer( status ), headers, body } );
        return this;
    }

    public Pages put( String path, String contentType, String body )
    {
        try
        {
            return put( path, 200, new String[] { "Content-Type: " + contentType }, body.getBytes( "UTF-8" ) );
        }
        catch ( java.io.UnsupportedEncodingException e )
        {
            throw new RuntimeException( e );
        }
    }

    // How many requests came in for a path.
    public synchronized int count( String path )
    {
        int n = 0;
        for ( int i = 0; i < requests.size(); i++ )
            if ( ( (Request) requests.elementAt( i ) ).path.equals( path ) )
                n++;
        return n;
    }

    public synchronized Request last()
    {
        return requests.isEmpty() ? null : (Request) requests.lastElement();
    }

    public void handle( HttpExchange x ) throws java.io.IOException
    {
        Request r = new Request();
        r.method = x.getRequestMethod();
        r.path = x.getRequestURI().toString();
        r.headers = x.getRequestHeaders();
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        InputStream is = x.getRequestBody();
        for ( int c; ( c = is.read() ) >= 0; )
            in.write( c );
        r.body = in.toByteArray();
        synchronized ( this )
        {
            requests.addElement( r );
        }
        Object[] page = (Object[]) pages.get( r.path );
        if ( page == null )
            page = (Object[]) pages.get( x.getRequestURI().getPath() );
        if ( page == null )
            page = new Object[] { new Integer( 404 ), new String[] { "Content-Type: text/html" }, "<html><body>Not found</body></html>".getBytes() };
        String[] headers = (String[]) page[1];
        for ( int i = 0; i < headers.length; i++ )
        {
            int colon = headers[i].indexOf( ':' );
            x.getResponseHeaders().add( headers[i].substring( 0, colon ), headers[i].substring( colon + 1 ).trim() );
        }
        byte[] body = (byte[]) page[2];
        x.sendResponseHeaders( ( (Integer) page[0] ).intValue(), body.length == 0 ? -1 : body.length );
        OutputStream os = x.getResponseBody();
        os.write( body );
        os.close();
    }
}
