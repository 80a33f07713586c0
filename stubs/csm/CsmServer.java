/*
 * Stand-in for the CSM server, the ad-insertion service that serves master playlists, VMAP, VAST
 * and session headers and receives tracking pings. It is no ad service: it serves the files of a
 * folder, answers /csm/session, and records the requests it receives.
 */
package csm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CsmServer
{
    private final HttpServer mServer;
    private final File mFolder;
    private final List<String> mRequests = new ArrayList<String>();

    /**
     * Starts the server on 127.0.0.1.
     *
     * @param folder  The folder whose files are served.
     * @param port    The port, 0 for any free one.
     */
    public CsmServer( File folder, int port ) throws IOException
    {
        mFolder = folder;
        mServer = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        mServer.createContext( "/", this::handle );
        mServer.start();
    }

    /**
     * @return The server's own 127.0.0.1:port.
     */
    public String getNode()
    {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * @return The paths, with their queries, of the requests received so far, in order.
     */
    public synchronized List<String> getRequests()
    {
        return new ArrayList<String>( mRequests );
    }

    public void stop()
    {
        mServer.stop( 0 );
    }

    private void handle( HttpExchange exchange ) throws IOException
    {
        String request = exchange.getRequestURI().toString();
        synchronized( this )
        {
            mRequests.add( request );
        }
        System.out.println( "CsmServer - request: " + request );

        String path = exchange.getRequestURI().getPath().replaceFirst( ";jsessionid=.*", "" );
        File file = new File( mFolder, path );
        byte[] body = new byte[0];
        int status = 200;
        if( path.equals( "/csm/session" ) )
        {
            exchange.getResponseHeaders().add( "X-VELNODEX-CSM-SESSION-ID", UUID.randomUUID().toString() );
            exchange.getResponseHeaders().add( "X-VELNODEX-CSM-NODE", getNode() );
        }
        else if( file.isFile() )
        {
            String text = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
            body = text.replace( "{{NODE}}", getNode() ).getBytes( StandardCharsets.UTF_8 );
        }
        else
        {
            status = 404;
        }

        exchange.sendResponseHeaders( status, body.length == 0 ? -1 : body.length );
        try( OutputStream os = exchange.getResponseBody() )
        {
            os.write( body );
        }
    }
}
