package com.selvovia.tunnelhttp.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.function.Consumer;

import tunnelserver.TunnelServer;

/** The tests' surroundings: free ports, TCP targets, the tunnelling server replacement and a round trip. */
class TunnelFixture
{
    static
    {
        // the test key store for localhost serves as the replacement's key and the client's trust
        String store = TunnelFixture.class.getResource( "/localhost.p12" ).getPath();
        System.setProperty( "javax.net.ssl.keyStore", store );
        System.setProperty( "javax.net.ssl.keyStorePassword", "changeit" );
        System.setProperty( "javax.net.ssl.trustStore", store );
        System.setProperty( "javax.net.ssl.trustStorePassword", "changeit" );
    }

    static int freePort()
        throws IOException
    {
        try ( ServerSocket s = new ServerSocket( 0 ) )
        {
            return s.getLocalPort();
        }
    }

    /* A TCP server on a free port that hands each accepted socket to its own thread. */
    static int startTarget( Consumer<Socket> session )
        throws IOException
    {
        ServerSocket server = new ServerSocket( 0 );
        daemon( () -> {
            while ( true )
            {
                try
                {
                    Socket s = server.accept();
                    daemon( () -> session.accept( s ) );
                }
                catch ( IOException e )
                {
                    return;
                }
            }
        } );
        return server.getLocalPort();
    }

    static int startEchoTarget()
        throws IOException
    {
        return startTarget( s -> {
            try ( s )
            {
                s.getInputStream().transferTo( s.getOutputStream() );
            }
            catch ( IOException e )
            {
                // the test's connection ended
            }
        } );
    }

    /* Starts the tunnelling server replacement in front of targetPort and returns its port. */
    static int startTunnelServer( boolean https, int targetPort )
        throws Exception
    {
        int port = freePort();
        String target = "127.0.0.1:" + targetPort;
        TunnelServer.main( https ? new String[] { "-s", "" + port, target } : new String[] { "" + port, target } );
        return port;
    }

    static void daemon( Runnable r )
    {
        Thread t = new Thread( r );
        t.setDaemon( true );
        t.start();
    }

    /* Writes length random bytes to the open socket and asserts that the same bytes come back. */
    static void assertEchoed( Socket socket, int length )
        throws IOException
    {
        byte[] sent = new byte[length];
        new Random( length ).nextBytes( sent );
        daemon( () -> {
            try
            {
                socket.getOutputStream().write( sent );
            }
            catch ( IOException e )
            {
                // the read below fails too
            }
        } );
        socket.setSoTimeout( 30000 );
        assertArrayEquals( sent, socket.getInputStream().readNBytes( length ) );
    }
}
