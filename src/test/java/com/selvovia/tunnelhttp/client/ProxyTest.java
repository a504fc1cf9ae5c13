/*
 * Tests the client's proxy support end to end. Most tests set up a Relay as the HTTP proxy, point
 * the client at it through command-line options, system properties or the plug-in's config list,
 * and send 1000 bytes through the tunnelling server to the echo target. The Relay records every
 * request head it reads, so after the round trip a test can check what the client sent, in what
 * order and with which credentials. The proxy settings apply to the whole JVM, so they are cleared
 * after each test. The last test checks DigestAuth directly against the RFC 2617 example.
 */
package com.selvovia.tunnelhttp.client;

import static com.selvovia.tunnelhttp.client.TunnelFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProxyTest
{
    /**
     * Ports of the two tunnelling servers, plain and HTTPS, started once for all tests.
     */
    private static int httpServer;
    private static int httpsServer;
    private static String httpURL;

    @BeforeAll
    static void startServers()
        throws Exception
    {
        // Both servers share one echo target, and each tunnelled connection gets its own echo
        // session.
        int echo = startEchoTarget();
        httpServer = startTunnelServer( false, echo );
        httpURL = "http://127.0.0.1:" + httpServer + "/tunnel";
        httpsServer = startTunnelServer( true, echo );
    }

    @AfterEach
    void clearProxySettings()
    {
        // System properties and the default Authenticator are JVM-wide, so clearing them keeps one
        // test's proxy and credentials out of the next test.
        System.clearProperty( "http.proxyHost" );
        System.clearProperty( "http.proxyPort" );
        System.clearProperty( "javaplugin.proxy.config.list" );
        Authenticator.setDefault( null );
    }

    /* Starts the client from the command line and carries one connection through it. */
    private static void tunnelFromCommandLine( String forwardURL, String... proxyOptions )
        throws Exception
    {
        int port = freePort();
        // The proxy options come first, followed by the two positional arguments from the usage
        // line: the listen port, then the forward URL.
        String[] args = new String[proxyOptions.length + 2];
        System.arraycopy( proxyOptions, 0, args, 0, proxyOptions.length );
        args[args.length - 2] = "" + port;
        args[args.length - 1] = forwardURL;
        TunnelHttpClientTest.runMain( args );
        // The connection right after runMain expects main to have left the client listening on
        // port.
        try ( Socket s = new Socket( "127.0.0.1", port ) )
        {
            assertEchoed( s, 1000 );
        }
    }

    /* Starts a client for forwardURL and carries one connection through it. */
    private static void tunnel( String forwardURL )
        throws Exception
    {
        int port = freePort();
        // Unlike tunnelFromCommandLine, the client learns of the proxy only from the JVM's
        // settings, and it is shut down after the round trip.
        TunnelHttpClient client = new TunnelHttpClient( port, new URL( forwardURL ) );
        client.startup();
        try ( Socket s = new Socket( "127.0.0.1", port ) )
        {
            assertEchoed( s, 1000 );
        }
        finally
        {
            client.shutdown();
        }
    }

    private static void assertAbsoluteUri( Relay proxy )
    {
        // The open request's line has to name the full forward URL, as requests through an HTTP
        // proxy do, followed by the ?time= query.
        assertTrue( proxy.heads.stream().anyMatch( h -> h.startsWith( "POST " + httpURL + "?time=" )
            && h.contains( "_Tunnel-Request: open" ) ), proxy.heads.toString() );
    }

    private static String answer( String status, String headers, String body )
    {
        // Content-Length counts chars, which equals bytes for the ASCII bodies used here, so the
        // client can read exactly the body and reuse the connection.
        return "HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body;
    }

    @Test
    void proxyFromCommandLineGetsAbsoluteUri()
        throws Exception
    {
        // A null answer passes every request on, so this proxy only records the heads.
        Relay proxy = new Relay( ( n, head ) -> null );
        tunnelFromCommandLine( httpURL, "-p", "127.0.0.1:" + proxy.port );
        assertAbsoluteUri( proxy );
    }

    @Test
    void proxyFromPluginConfigList()
        throws Exception
    {
        Relay proxy = new Relay( ( n, head ) -> null );
        // The https entry points at port 1 and the http entry at the relay, so with an http
        // forward URL the test expects the client to pick the http entry.
        System.setProperty( "javaplugin.proxy.config.list", "https=127.0.0.1:1,http=127.0.0.1:" + proxy.port );
        tunnel( httpURL );
        assertAbsoluteUri( proxy );
    }

    @Test
    void httpsGoesThroughConnectOrDirectWhenProxyRefuses()
        throws Exception
    {
        String forwardURL = "https://localhost:" + httpsServer + "/tunnel";
        for ( boolean refuse : new boolean[] { false, true } )
        {
            // When refuse is false the CONNECT is passed on and the tunnel runs inside it; when it
            // is true every head gets a 403 and the connection closes, so the echo can only reach
            // the server without the proxy.
            Relay proxy = new Relay( ( n, head ) -> refuse ? answer( "403 Forbidden", "", "" ) : null );
            System.setProperty( "http.proxyHost", "127.0.0.1" );
            System.setProperty( "http.proxyPort", "" + proxy.port );
            tunnel( forwardURL );
            assertTrue( proxy.heads.get( 0 ).startsWith( "CONNECT localhost:" + httpsServer + " " ), proxy.heads.toString() );
        }
    }

    @Test
    void basicCredentialsFromCommandLine()
        throws Exception
    {
        // The exact header expected for user:pass; this ASCII text gives the same bytes in any
        // common charset.
        String credentials = "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString( "user:pass".getBytes() ) + "\r\n";
        // Any request without these credentials gets a 407 Basic challenge without keep-alive,
        // which closes that connection.
        Relay proxy = new Relay( ( n, head ) -> head.contains( credentials ) ? null
            : answer( "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"t\"\r\n", "" ) );
        tunnelFromCommandLine( httpURL, "-p", "127.0.0.1:" + proxy.port, "-u", "user:pass" );
        // The first head goes out without credentials and draws the challenge; the retry comes on
        // a new connection and has to carry them.
        assertFalse( proxy.heads.get( 0 ).contains( "Proxy-Authorization" ) );
        assertTrue( proxy.heads.get( 1 ).contains( credentials ) );
    }

    @Test
    void digestCredentialsForHttpsConnect()
        throws Exception
    {
        String target = "localhost:" + httpsServer;
        // With no qop in the challenge the response takes the RFC 2069 form, and for a CONNECT the
        // digest uri is the host:port target rather than a path.
        String credentials = "uri=\"" + target + "\", response=\"" + md5( md5( "user:r:pass" ) + ":n:" + md5( "CONNECT:" + target ) ) + "\"";
        Relay proxy = new Relay( ( n, head ) -> head.contains( credentials ) ? null
            : answer( "407 Proxy Authentication Required", "Proxy-Authenticate: Digest realm=\"r\", nonce=\"n\"\r\n", "" ) );
        tunnelFromCommandLine( "https://" + target + "/tunnel", "-p", "127.0.0.1:" + proxy.port, "-u", "user:pass" );
        // heads 0 is the unauthorized CONNECT, so heads 1 has to be the retried CONNECT carrying
        // these credentials.
        assertTrue( proxy.heads.get( 1 ).startsWith( "CONNECT " + target ) && proxy.heads.get( 1 ).contains( credentials ), proxy.heads.toString() );
    }

    /* Type 1, a 407 with the Type 2 challenge and a body, then Type 3 with the request, all on one connection. */
    @Test
    void ntlmHandshakeOnOneConnection()
        throws Exception
    {
        // The relay's connection threads write to this list and the test thread reads it, so it
        // has to be thread-safe.
        List<String> users = new CopyOnWriteArrayList<>();
        Pattern authorization = Pattern.compile( "Proxy-Authorization: NTLM (\\S+)" );
        Relay proxy = new Relay( ( n, head ) -> {
            Matcher m = authorization.matcher( head );
            if ( !m.find() )
            {
                return answer( "407 Proxy Authentication Required", "Proxy-Authenticate: NTLM\r\n", "" );
            }
            byte[] message = Base64.getDecoder().decode( m.group( 1 ) );
            // Byte 8, just after the 8-byte NTLM signature, begins the message type, and 1 is the
            // client's negotiate message; the challenge is only given when the client asks to keep
            // the connection alive.
            if ( message[8] == 1 && head.contains( "Connection: keep-alive" ) )
            {
                // jcifs builds the Type 2 challenge from the Type 1, with an 8-byte server
                // challenge and DOM as the target.
                Type2Message type2 = new Type2Message( new Type1Message( message ), "8bytes!!".getBytes(), "DOM" );
                // The client has to read past this body before it can parse the next head on the
                // same connection.
                return answer( "407 Proxy Authentication Required", "Proxy-Authenticate: NTLM "
                    + Base64.getEncoder().encodeToString( type2.toByteArray() ) + "\r\nConnection: keep-alive\r\n", "<html>Access Denied</html>" );
            }
            // Type 3 is accepted only as the second head on a connection, the one that follows the
            // challenge, since NTLM authenticates the connection rather than the request.
            if ( message[8] == 3 && n == 1 )
            {
                Type3Message type3 = new Type3Message( message );
                users.add( type3.getDomain() + "\\" + type3.getUser() );
                return null;
            }
            // as squid does, no challenge on a connection that closes, or out of turn
            return answer( "407 Proxy Authentication Required", "", "" );
        } );
        tunnelFromCommandLine( httpURL, "-p", "127.0.0.1:" + proxy.port, "-u", "DOM\\user:pass" );
        assertEquals( "DOM\\user", users.get( 0 ) );
    }

    @Test
    void refusedOpenSetsAuthFailed()
        throws Exception
    {
        // Every credential prompt gets the same wrong password, so a proxy that refuses them all
        // keeps refusing.
        Authenticator.setDefault( new Authenticator()
        {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
                return new PasswordAuthentication( "user", "wrong".toCharArray() );
            }
        } );
        // a proxy that refuses every credential (407), and a server that refuses the open (401)
        String[] refusals = { answer( "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"t\"\r\n", "" ),
            answer( "401 Unauthorized", "", "" ) };
        for ( String refusal : refusals )
        {
            // In the 401 case the nop probe is passed on to the server, which answers it with 200,
            // while every other request, the open among them, gets the 401; in the 407 case every
            // head gets the 407.
            Relay proxy = new Relay( ( n, head ) -> head.contains( "_Tunnel-Request: nop" ) && refusal.contains( "401" ) ? null : refusal );
            System.setProperty( "http.proxyHost", "127.0.0.1" );
            System.setProperty( "http.proxyPort", "" + proxy.port );
            int port = freePort();
            TunnelHttpClient client = new TunnelHttpClient( port, new URL( httpURL ) );
            client.startup();
            try ( Socket s = new Socket( "127.0.0.1", port ) )
            {
                s.setSoTimeout( 30000 );
                // The client is expected to close the local connection without sending any data,
                // and to report the failed authorization.
                assertEquals( -1, s.getInputStream().read() );
                assertTrue( client.getAuthFailed() );
            }
            finally
            {
                client.shutdown();
            }
        }
    }

    @Test
    void digestResponseFollowsRfc2617()
        throws Exception
    {
        String uri = "/dir/index.html";
        DigestAuth auth = new DigestAuth( "GET", uri );
        // The values are the RFC 2617 worked example; qop lists auth along with auth-int, so the
        // qop form is chosen.
        auth.processChallenge( "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
            + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"" );
        Map<String, String> p = params( auth.createDigestHeader( "Mufasa", auth.createDigest( "Mufasa", "Circle Of Life" ) ) );
        String ha1 = md5( "Mufasa:testrealm@host.com:Circle Of Life" );
        String ha2 = md5( "GET:" + uri );
        // The cnonce is random, so the expected response is rebuilt from the cnonce that the
        // header reports.
        assertEquals( md5( ha1 + ":dcd98b7102dd2f0e8b11d0f600bfb0c093:00000001:" + p.get( "cnonce" ) + ":auth:" + ha2 ), p.get( "response" ) );
        assertEquals( "Mufasa|testrealm@host.com|" + uri + "|auth|00000001|5ccc069c403ebaf9f0171e9517f40e41",
            String.join( "|", p.get( "username" ), p.get( "realm" ), p.get( "uri" ), p.get( "qop" ), p.get( "nc" ), p.get( "opaque" ) ) );

        // without qop, the RFC 2069 form
        DigestAuth plain = new DigestAuth( "GET", uri );
        plain.processChallenge( "Digest realm=\"r\", nonce=\"n\"" );
        // Without qop the header has no qop, nc or cnonce, and with no opaque or algorithm in the
        // challenge it ends right after response.
        assertEquals( "username=\"u\", realm=\"r\", nonce=\"n\", uri=\"" + uri + "\", response=\"" + md5( md5( "u:r:p" ) + ":n:" + ha2 ) + "\"",
            plain.createDigestHeader( "u", plain.createDigest( "u", "p" ) ) );
    }

    private static Map<String, String> params( String header )
    {
        Map<String, String> params = new HashMap<>();
        // Takes name=value pairs with or without quotes; a value stops at a comma or a quote,
        // which is enough for the values in these headers.
        Matcher m = Pattern.compile( "(\\w+)=\"?([^\",]*)\"?" ).matcher( header );
        while ( m.find() )
        {
            params.put( m.group( 1 ), m.group( 2 ) );
        }
        return params;
    }

    private static String md5( String text )
        throws Exception
    {
        // Padded to 32 hex digits like DigestAuth's own md5, so the two strings compare equal.
        return String.format( "%032x", new BigInteger( 1, MessageDigest.getInstance( "MD5" ).digest( text.getBytes() ) ) );
    }

    /*
     * A small HTTP proxy: each request head goes to answer, with the number of heads before it on its connection;
     * the proxy writes the answer, or passes the request on when the answer is null (CONNECT: a tunnel to its host).
     * A connection stays open after an answer that says keep-alive.
     */
    static class Relay
    {
        /**
         * Gets n, the number of heads before this one on the same connection, and the head itself;
         * it returns the raw reply to write, or null to pass the request on.
         */
        interface Answer
        {
            String apply( int n, String head )
                throws IOException;
        }

        /**
         * Every head from every connection, in the order the relay read them, for the tests to
         * check afterwards.
         */
        final List<String> heads = new CopyOnWriteArrayList<>();
        final int port;

        Relay( Answer answer )
            throws IOException
        {
            // Each accepted connection runs on its own thread, and the try closes it once the loop
            // ends.
            port = startTarget( client -> {
                try ( client )
                {
                    InputStream in = new BufferedInputStream( client.getInputStream() );
                    String head;
                    for ( int n = 0; ( head = readHead( in ) ) != null; n++ )
                    {
                        heads.add( head );
                        String reply = answer.apply( n, head );
                        if ( reply == null )
                        {
                            // After a request is passed on, the relay only copies bytes, so it
                            // reads no further heads on that connection.
                            passOn( head, in, client );
                            return;
                        }
                        client.getOutputStream().write( reply.getBytes() );
                        // Without keep-alive the connection closes, so the client has to retry on
                        // a new one, where n starts again at 0.
                        if ( !reply.contains( "Connection: keep-alive" ) )
                        {
                            return;
                        }
                    }
                }
                catch ( IOException e )
                {
                    // the client's connection ended
                }
            } );
        }

        private static void passOn( String head, InputStream in, Socket client )
            throws IOException
        {
            String[] target = head.split( " " )[1].replaceFirst( "^http://", "" ).replaceFirst( "/.*", "" ).split( ":" );
            try ( Socket server = new Socket( target[0], Integer.parseInt( target[1] ) ) )
            {
                // A CONNECT is answered by the relay itself and its head is not forwarded; other
                // requests go to the server with their head as read, absolute URI included.
                if ( head.startsWith( "CONNECT" ) )
                {
                    client.getOutputStream().write( "HTTP/1.1 200 Connection established\r\n\r\n".getBytes() );
                }
                else
                {
                    server.getOutputStream().write( head.getBytes() );
                }
                // Bytes from the client to the server, such as the POST body, are copied on
                // another thread while this thread copies the server's answer back; closing server
                // afterwards makes the other copy fail and stop.
                daemon( () -> {
                    try
                    {
                        in.transferTo( server.getOutputStream() );
                    }
                    catch ( IOException e )
                    {
                        // one side closed
                    }
                } );
                server.getInputStream().transferTo( client.getOutputStream() );
            }
        }

        private static String readHead( InputStream in )
            throws IOException
        {
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time so that nothing past the blank line is taken from in, since
            // the next head or the passed-on body still needs it; each byte becomes one char.
            while ( head.indexOf( "\r\n\r\n" ) < 0 )
            {
                int c = in.read();
                if ( c < 0 )
                {
                    // End of stream before a complete head, even partway through one, ends the
                    // connection's loop.
                    return null;
                }
                head.append( (char) c );
            }
            return head.toString();
        }
    }
}
