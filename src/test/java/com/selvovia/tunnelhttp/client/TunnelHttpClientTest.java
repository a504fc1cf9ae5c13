/*
 * Tests the client's command line and its tunnelling. runMain runs main with standard output
 * captured, so the tests can check the usage and startup messages; ProxyTest also uses it. The
 * other tests start a client in front of a tunnelling server from TunnelFixture and check that
 * bytes come back from the target and that closing either end ends the connection.
 */
package com.selvovia.tunnelhttp.client;

import static com.selvovia.tunnelhttp.client.TunnelFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;

import org.junit.jupiter.api.Test;

class TunnelHttpClientTest
{
    static String runMain( String... args )
    {
        // System.out is shared by the whole JVM, so it is restored in finally, even when main
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut( new PrintStream( printed, true ) );
        try
        {
            TunnelHttpClient.main( args );
        }
        finally
        {
            System.setOut( out );
        }
        return printed.toString();
    }

    @Test
    void commandLineWithoutForwardUrlPrintsUsage()
    {
        // A lone port argument has no forward URL, so main has to print the usage and start
        // nothing.
        String printed = runMain( "8080" );
        assertTrue( printed.startsWith( "Usage: [-d] [-a] [-p host:port [-u user:pword]] port forwardURL" ), printed );
        assertFalse( printed.contains( "Started" ) );
    }

    @Test
    void commandLineStartsClientOnItsListenAddress()
        throws Exception
    {
        int port = freePort();
        // The listen argument may carry an address as host:port; nothing listens at the forward
        // URL's free port, and it is never reached because no data is sent.
        String printed = runMain( "127.0.0.1:" + port, "http://127.0.0.1:" + freePort() + "/tunnel" );
        assertTrue( printed.contains( "Started TunnelHttpClient on port 127.0.0.1:" + port ), printed );
        assertTrue( printed.contains( "Proxy: None" ), printed );
        // Connecting shows that the client is listening on the given address.
        new Socket( "127.0.0.1", port ).close();
    }

    @Test
    void tunnelsConnectionsOverHttp()
        throws Exception
    {
        assertTunnels( "http://127.0.0.1:" + startTunnelServer( false, startEchoTarget() ) + "/tunnel" );
    }

    @Test
    void tunnelsConnectionsOverHttpsWithHostNameChecked()
        throws Exception
    {
        assertTunnels( "https://localhost:" + startTunnelServer( true, startEchoTarget() ) + "/tunnel" );
    }

    /*
     * Two connections at once, both past a full POST body (262144 bytes) both ways; shutdown ends both. Connection
     * b goes one block at a time, so each block is one data command: 63 of 4096 bytes and one of 4092 leave 4 bytes
     * of the body to padding.
     */
    private void assertTunnels( String forwardURL )
        throws Exception
    {
        int port = freePort();
        TunnelHttpClient client = new TunnelHttpClient( port, new URL( forwardURL ) );
        client.startup();
        try ( Socket a = new Socket( "127.0.0.1", port ); Socket b = new Socket( "127.0.0.1", port ) )
        {
            // 600000 bytes go past two POST bodies of 262144 bytes both ways, and back over
            // several receive answers of 65536 bytes each.
            assertEchoed( a, 600000 );
            for ( int i = 0; i < 64; i++ )
            {
                // 4091 data bytes plus the 5 bytes of a data command's header make one 4096-byte
                // block, and the last block, 4087 plus 5, makes 4092.
                assertEchoed( b, i < 63 ? 4091 : 4087 );
            }
            // These bytes fall into the next POST body, after the padding.
            assertEchoed( b, 1000 );
            // Shutdown while both connections are still open has to end each of them with end of
            // stream.
            client.shutdown();
            assertEquals( -1, a.getInputStream().read() );
            assertEquals( -1, b.getInputStream().read() );
        }
        // After shutdown the listening port is closed as well, so a new connection is refused.
        assertThrows( ConnectException.class, () -> new Socket( "127.0.0.1", port ) );
    }

    @Test
    void targetClosingFirstEndsTheLocalConnection()
        throws Exception
    {
        // The target writes three bytes and closes at once, so the server's receive reaches end of
        // stream and drops the session.
        int target = startTarget( s -> {
            try ( s )
            {
                s.getOutputStream().write( "bye".getBytes() );
            }
            catch ( Exception e )
            {
                fail( e );
            }
        } );
        int port = freePort();
        TunnelHttpClient client = new TunnelHttpClient( port, new URL( "http://127.0.0.1:" + startTunnelServer( false, target ) + "/tunnel" ) );
        client.startup();
        try ( Socket s = new Socket( "127.0.0.1", port ) )
        {
            s.setSoTimeout( 30000 );
            InputStream in = s.getInputStream();
            // The three bytes have to arrive before the close does, and then the client has to end
            // the local connection.
            assertEquals( "bye", new String( in.readNBytes( 3 ) ) );
            assertEquals( -1, in.read() );
        }
        finally
        {
            client.shutdown();
        }
    }
}
