/*
 * Replacement for the tunnelling server ("Tunneling Servlet") that the client's forwardURL names: that server is
 * not part of this project and can't be had. Written from the protocol as the client speaks it, it carries each
 * tunnel session to its own TCP connection to targetHost:targetPort.
 * Usage: java -cp target/tunnelhttp.jar tunnelserver.TunnelServer [-s] port targetHost:targetPort
 * With -s it serves HTTPS with the key of the JVM's default SSL context (javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword).
 */
package tunnelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class TunnelServer
{
    private static final int VERSION = 1;
    // the Content-Length of every receive answer
    private static final int RECEIVE_LENGTH = 65536;
    // a keepalive goes to the client when the target has been quiet this long
    private static final int KEEPALIVE_MS = 5000;
    private final String targetHost;
    private final int targetPort;
    private final Map<String, Socket> sessions = new ConcurrentHashMap<>();

    private TunnelServer( String targetHost, int targetPort )
    {
        this.targetHost = targetHost;
        this.targetPort = targetPort;
    }

    public static void main( String[] args )
        throws Exception
    {
        boolean https = args.length == 3 && args[0].equals( "-s" );
        int idx;
        if ( args.length != ( https ? 3 : 2 ) || ( idx = args[args.length - 1].lastIndexOf( ':' ) ) <= 0 )
        {
            System.out.println( "Usage: [-s] port targetHost:targetPort" );
            return;
        }
        String target = args[args.length - 1];
        TunnelServer tunnelServer = new TunnelServer( target.substring( 0, idx ), Integer.parseInt( target.substring( idx + 1 ) ) );
        InetSocketAddress address = new InetSocketAddress( Integer.parseInt( args[args.length - 2] ) );
        HttpServer server;
        if ( https )
        {
            HttpsServer httpsServer = HttpsServer.create( address, 0 );
            httpsServer.setHttpsConfigurator( new HttpsConfigurator( SSLContext.getDefault() ) );
            server = httpsServer;
        }
        else
        {
            server = HttpServer.create( address, 0 );
        }
        server.createContext( "/", tunnelServer::handle );
        server.setExecutor( Executors.newCachedThreadPool() );
        server.start();
        System.out.println( "TunnelServer on port " + address.getPort() + ( https ? " (https)" : "" ) + ", forwarding to " + target );
    }

    private void handle( HttpExchange exchange )
        throws IOException
    {
        try
        {
            String request = String.valueOf( exchange.getRequestHeaders().getFirst( "_Tunnel-Request" ) );
            String cookie = String.valueOf( exchange.getRequestHeaders().getFirst( "Cookie" ) );
            Socket target = sessions.get( cookie );
            if ( request.equals( "open" ) )
            {
                open( exchange );
            }
            else if ( !request.matches( "receive|send|close" ) )
            {
                // such as the nop probe that a proxy passes on
                exchange.sendResponseHeaders( 200, -1 );
            }
            else if ( target == null )
            {
                exchange.sendResponseHeaders( 404, -1 );
            }
            else if ( request.equals( "receive" ) )
            {
                receive( exchange, cookie, target );
            }
            else if ( request.equals( "send" ) )
            {
                send( exchange, target );
            }
            else
            {
                drop( cookie );
                exchange.sendResponseHeaders( 200, -1 );
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private void open( HttpExchange exchange )
        throws IOException
    {
        new DataInputStream( exchange.getRequestBody() ).readInt();
        Socket target = new Socket( targetHost, targetPort );
        target.setSoTimeout( KEEPALIVE_MS );
        String cookie = "TUNNEL=" + UUID.randomUUID();
        sessions.put( cookie, target );
        exchange.getResponseHeaders().add( "Set-Cookie", cookie + "; path=/" );
        exchange.sendResponseHeaders( 200, 4 );
        new DataOutputStream( exchange.getResponseBody() ).writeInt( VERSION );
    }

    /* Streams the target's bytes as data commands, keepalives while it is quiet, and ends with padding. */
    private void receive( HttpExchange exchange, String cookie, Socket target )
        throws IOException
    {
        exchange.sendResponseHeaders( 200, RECEIVE_LENGTH );
        DataOutputStream out = new DataOutputStream( exchange.getResponseBody() );
        InputStream in = target.getInputStream();
        byte[] buffer = new byte[RECEIVE_LENGTH];
        int room = RECEIVE_LENGTH;
        // a data command takes 5 bytes beside its data
        while ( room > 5 )
        {
            try
            {
                int n = in.read( buffer, 0, room - 5 );
                if ( n < 0 )
                {
                    // The target has closed: the answer ends short and the next receive finds no session.
                    drop( cookie );
                    return;
                }
                out.writeByte( 3 );
                out.writeInt( n );
                out.write( buffer, 0, n );
                room -= n + 5;
            }
            catch ( SocketTimeoutException e )
            {
                out.writeByte( 6 );
                room--;
            }
            out.flush();
        }
        if ( room == 1 )
        {
            out.writeByte( 5 );
        }
        else
        {
            out.writeByte( 4 );
            out.writeByte( room - 2 );
            out.write( new byte[room - 2] );
        }
    }

    /* Carries the data commands of the body to the target until the body's Content-Length is read. */
    private void send( HttpExchange exchange, Socket target )
        throws IOException
    {
        DataInputStream in = new DataInputStream( exchange.getRequestBody() );
        OutputStream out = target.getOutputStream();
        int command;
        while ( ( command = in.read() ) >= 0 )
        {
            if ( command == 3 )
            {
                byte[] data = new byte[in.readInt()];
                in.readFully( data );
                out.write( data );
            }
            else if ( command == 4 )
            {
                int count = in.readByte();
                if ( in.readNBytes( count ).length < count )
                {
                    // the padding runs past the body's Content-Length
                    exchange.sendResponseHeaders( 400, -1 );
                    return;
                }
            }
        }
        exchange.sendResponseHeaders( 200, -1 );
    }

    private void drop( String cookie )
        throws IOException
    {
        Socket target = sessions.remove( cookie );
        if ( target != null )
        {
            target.close();
        }
    }
}
