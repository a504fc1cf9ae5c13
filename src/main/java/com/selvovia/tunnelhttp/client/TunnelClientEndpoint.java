/*
 * Bridges one local client socket to an HTTP tunnel server by turning its byte stream into a
 * series of short HTTP requests. startup finds a proxy and posts an "open" request that agrees on
 * a protocol version and may pick up a session cookie. It then starts an inbound thread, which
 * reads framed commands from successive GET "receive" responses into the socket, and an outbound
 * thread, which packs socket bytes into fixed-length POST "send" bodies and starts a keepalive
 * thread. Every request runs through TConnection, which handles proxies, TLS and proxy
 * authentication, and Response, which parses status and headers. The shared stop flag ends all
 * loops, and shutdown tears everything down once.
 */
package com.selvovia.tunnelhttp.client;

import com.selvovia.tunnelhttp.Base64Coder;
import com.selvovia.tunnelhttp.Slf4jOptionalLogger;
import com.selvovia.tunnelhttp.TunnelHttpException;
import com.selvovia.tunnelhttp.Util;
import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class encapsulates a single entity connected to the tunnel client. The arguments supplied via the constructor
 * identify the client (via a socket) as well as a forward URL to the HTTP Tunnel Server. Two threads are initiated, one
 * that handles creating an "inbound" http channel and one that creates "outbound" channels. Each thread maintains its
 * own tunnel and handles communication back and forth.
 */
public class TunnelClientEndpoint
{
    private static final Slf4jOptionalLogger log = new Slf4jOptionalLogger( TunnelClientEndpoint.class );
    private TunnelHttpClient tc;
    private Socket socket;
    private URL forwardURL;
    private String sessionCookie;
    /**
     * True while the endpoint is not running; startup clears it, shutdown sets it, and every
     * worker loop checks it to know when to end. It starts true so the first startup is allowed.
     */
    private boolean stop = true;
    /**
     * Guards closeTunnel: it is cleared only after a successful open exchange, so a shutdown after
     * a failed startup sends no close request.
     */
    private boolean tunnelClosed = true;
    /**
     * Protocol version proposed to the server; createTunnel lowers it to the server's reply when
     * that is smaller, e.g. a reply of 0 against 1 leaves 0.
     */
    private int version = 1;
    private boolean debug = false;
    private InboundWorker inboundWorker;
    private OutboundWorker outboundWorker;
    /**
     * Time of the last command byte read by the inbound thread; the keepalive thread compares it
     * with the clock to detect a silent server. Zero means nothing was received yet, which
     * disables that check.
     */
    private long lastRecvTime = 0;
    /**
     * Null means requests go straight to the forward URL; detectProxy fills this and proxyPort in
     * at each startup.
     */
    private String proxyHost = null;
    private int proxyPort = -1;
    /**
     * Set once an NTLM exchange begins; later connections then skip the probe request and go
     * straight to NTLM, and their "nop" handshake requests ask for keep-alive.
     */
    private boolean usingNTLM = false;
    /**
     * Proxy-Authorization value copied by every later TConnection in its constructor: a Basic
     * header, or "none" when the proxy issued no challenge. While it is null each new connection
     * authenticates again.
     */
    private String basicAuth = null;
    /**
     * Credentials from the first prompt, kept so the user is asked at most once per endpoint.
     */
    private PasswordAuthentication pwdAuth = null;
    /**
     * Set when a proxied connection fails and falls back to a direct one; from then on every
     * connection of this endpoint skips the proxy.
     */
    private boolean bypassProxy = false;


    /**
     * Only stores its arguments; no connection is made until startup.
     */
    public TunnelClientEndpoint( TunnelHttpClient tc, Socket socket, URL forwardURL )
    {
        this.tc = tc;
        this.socket = socket;
        this.forwardURL = forwardURL;
    }

    /**
     * Method to be called when this class should start up processing data connections.
     *
     * @throws TunnelHttpException if this method is called while the endpoint is currently running, or if the
     *             tunnel could not be created.
     */
    public void startup()
        throws TunnelHttpException
    {
        // The check and the clearing of stop happen under the lock so two concurrent startups
        // cannot both pass; the workers are created before stop turns false, so a shutdown that
        // sees stop false finds them in place.
        synchronized ( this )
        {
            if ( !stop )
            {
                throw new TunnelHttpException( "Tunnel Endpoint has not been Shut Down" );
            }
            log.debug( "startup" );
            inboundWorker = new InboundWorker();
            outboundWorker = new OutboundWorker();
            stop = false;
        }
        // Proxy detection and the open request run outside the lock; both may block on network
        // I/O.
        detectProxy();
        if ( proxyHost != null )
        {
            log.debug( "Connecting through proxy: " + proxyHost + ":" + proxyPort );
        }
        try
        {
            // The tunnel is opened before either thread starts, so the session cookie and agreed
            // version from the open response are in place when the first receive and send requests
            // build their headers. Any failure here, including an error status, is rethrown as a
            // TunnelHttpException.
            createTunnel();
            new Thread( inboundWorker, "Inbound Worker" ).start();
            new Thread( outboundWorker, "Outbound Worker" ).start();
        }
        catch ( Throwable t )
        {
            throw new TunnelHttpException( "Endpoint Startup Failed: " + t.getMessage(), t );
        }
    }

    /**
     * Method to be called when this class should shutdown and stop processing data. Unlike {@link #startup startup},
     * this method may be called as often as desired even if the endpoint is currently shutdown. This method does not
     * throw an exception.
     */
    public void shutdown()
    {
        // Only the first caller after a startup gets past this check; the inbound, outbound and
        // keepalive threads all call shutdown on errors, and later calls return at once.
        synchronized ( this )
        {
            if ( stop )
            {
                return;
            }
            stop = true;
        }
        log.debug( "shutdown started" );
        try
        {
            // The close message goes out first, then the worker connections and the local socket
            // streams are closed, which makes the workers' blocked reads fail; because stop is
            // already true their catch blocks exit without reporting.
            closeTunnel();
            inboundWorker.close();
            outboundWorker.close();
            try
            {
                socket.close();
            }
            catch ( Throwable e )
            {
                // ignore close errors
            }
        }
        catch ( Throwable t )
        {
            t.printStackTrace();
        }

        // Fields are cleared after teardown so a later startup builds fresh workers, and with the
        // cookie gone the next open request carries no Cookie header.
        sessionCookie = null;
        inboundWorker = null;
        outboundWorker = null;
        socket = null;
        tc.removeEndpoint( this );
        log.debug( "shutdown finished" );
    }

    /**
     * Takes the first proxy found from four sources in turn: the http.proxyHost property, the
     * browser plug-in ProxyService, the default ProxySelector, and the
     * javaplugin.proxy.config.list property. Each source returns as soon as it yields a host; if
     * none does, proxyHost stays null and connections go direct.
     */
    private void detectProxy()
    {
        // This lookup also resets proxyHost to null when the property is unset, clearing any value
        // left from an earlier startup.
        if ( ( proxyHost = System.getProperties().getProperty( "http.proxyHost" ) ) != null )
        {
            proxyPort = Util.str2int( System.getProperties().getProperty( "http.proxyPort" ), 80 );
            return;
        }

        // Ask the Java Plug-in proxy service, if it is present.
        try
        {
            // Class.forName throws when the plug-in class is absent, which the catch below logs
            // before moving on to the next source.
            Class.forName( "com.sun.java.browser.net.ProxyService" );
            // use the first proxy reported
            ProxyInfo[] pi = ProxyService.getProxyInfo( forwardURL );
            if ( pi != null && pi.length > 0 )
            {
                proxyHost = pi[0].getHost();
                proxyPort = pi[0].getPort();
                log.debug( "Sun Plugin Service found proxy: " + proxyHost + ":" + proxyPort );
                return;
            }
        }
        catch ( Throwable t )
        {
            log.debug( "Sun Plugin 1.4.X proxy detection class exception: " + t );
        }

        // Ask the ProxySelector; on runtimes without it this throws a NoClassDefFoundError.
        try
        {
            // Only the first proxy with an address is used; entries without one, such as
            // Proxy.NO_PROXY, are skipped.
            List proxyList = ProxySelector.getDefault().select( forwardURL.toURI() );
            for ( Iterator it = proxyList.iterator(); it.hasNext(); )
            {
                Proxy proxy = (Proxy) it.next();
                if ( proxy.address() != null )
                {
                    proxyHost = ( (InetSocketAddress) proxy.address() ).getHostName();
                    proxyPort = ( (InetSocketAddress) proxy.address() ).getPort();
                    log.debug( "Proxy Selector found proxy: " + proxyHost + ":" + proxyPort );
                    return;
                }
            }
        }
        catch ( Throwable t )
        {
            if ( t instanceof NoClassDefFoundError )
            {
                log.debug( "Proxy Selector not available in this version." );
            }
            else
            {
                log.debug( "Proxy Selector detection exception: " + t );
                t.printStackTrace();
            }
        }

        // If the Selector found nothing, look for a system property
        String configList = System.getProperties().getProperty( "javaplugin.proxy.config.list" );
        // Takes the first comma-separated entry starting with "http="; for example "http=h:3128"
        // gives host h and port 3128, and "http=h" with no port gives 80.
        if ( configList != null)
        {
            String[] plist = configList.split( "," );
            for ( int i = 0; i < plist.length; i++ )
            {
                if ( plist[i].startsWith( "http=" ) )
                {
                    String[] hostport = plist[i].substring( ( "http=" ).length() ).split( ":" );
                    proxyHost = hostport[0];
                    proxyPort = hostport.length > 1 ? Util.str2int( hostport[1], 80 ) : 80;
                    return;
                }
            }
        }
    }

    /**
     * Posts an "open" request whose four-byte body is the proposed version, then reads the status
     * and headers without closing, so the server's version int can be read from the same socket
     * after them. A 401 or 407 status also calls tc.setAuthFailed(true) before the error is
     * thrown. The finally block closes the connection on every path.
     */
    private void createTunnel()
        throws IOException, TunnelHttpException
    {
        log.debug( "creating tunnel" );
        TConnection connection = new TConnection( "POST", "open" );
        try
        {
            // Content length 4 matches the single writeInt below.
            connection.connect( 4 );
            DataOutputStream dos = connection.getDataOutputStream();
            dos.writeInt( version );
            dos.flush();
            Response resp = connection.getResponse();
            // False keeps the socket open; otherwise read would close it right after the headers,
            // before the body that holds the version.
            resp.read( false );
            int responseCode = resp.getResponseCode();
            String responseMessage = resp.getResponseMessage();
            if ( responseCode != 200 )
            {
                if ( responseCode == 401 )
                {
                    tc.logErr( "Access is Unauthorized, Proxy may be Required" );
                    tc.setAuthFailed( true );
                }
                else if ( responseCode == 407 )
                {
                    tc.logErr( "Proxy Authentication is Required: " + resp.getProxyAuth() );
                    tc.setAuthFailed( true );
                }
                else
                {
                    tc.logErr( "Failed to Connect: " + responseMessage );
                }
                throw new TunnelHttpException( "Http error: " + responseMessage );
            }
            try
            {
                DataInputStream dis = connection.getDataInputStream();
                int ver = dis.readInt();
                // Keeps the lower of the two versions, so the endpoint never uses a newer version
                // than the server reports.
                if ( ver < version )
                {
                    version = ver;
                }
            }
            catch ( Throwable t )
            {
                tc.logErr( "Exception Reading Version: " + t );
                throw new TunnelHttpException( "Http error: Failed to read version", t );
            }
            // Only from here on does shutdown send a close request.
            tunnelClosed = false;
            log.debug( "Connection version: " + version );
        }
        finally
        {
            connection.close();
        }
    }

    /**
     * Posts a "close" request with a 30 second watchdog around the connect and around reading the
     * reply. Errors and timeouts are only logged, so shutdown goes on regardless. The flag is set
     * before sending, so a second call returns at once even if this one fails.
     */
    private void closeTunnel()
    {
        if ( tunnelClosed )
        {
            return;
        }
        tunnelClosed = true;
        log.debug( "sending close message" );
        TConnection connection = new TConnection( "POST", "close" );
        Util.Watchdog watchdog = new Util.Watchdog( 30000 );
        try
        {
            watchdog.start();
            connection.connect();
            // A false result from stop() is treated as the watchdog having fired during connect,
            // and the reply is not read.
            if ( !watchdog.stop() )
            {
                log.debug( "closing tunnel: Connection timed out" );
                return;
            }
            Response resp = connection.getResponse();
            watchdog.start();
            resp.read();
            if ( !watchdog.stop() )
            {
                log.debug( "closing tunnel: Timed out reading response" );
                return;
            }
            log.debug( "close response: " + resp.getResponseCode() + " (" + resp.getResponseMessage() + ")" );
        }
        catch ( Throwable t )
        {
            watchdog.stop();
            log.debug( "Exception Closing Tunnel: " + t );
        }
        finally
        {
            connection.close();
        }
    }

    /**
     * Runs on its own thread and copies server-to-client data: it keeps one GET "receive"
     * connection, reads one command byte at a time from its body, and opens the next receive
     * connection when a body ends, is fully consumed, or contains padding.
     */
    private class InboundWorker
        implements Runnable
    {
        private TConnection inConnection = null;
        private DataInputStream inStream = null;
        private OutputStream socketOut = null;
        /**
         * Content-Length of the current receive response; once inReadSoFar reaches it, readData
         * switches to a new connection.
         */
        private int recvDataLength;
        /**
         * Payload bytes of data commands read from the current receive response; the command byte
         * and length int of each command are not counted.
         */
        private int inReadSoFar;
        /**
         * Sequence number for the next receive request, sent as the _Tunnel-Sequence header; it
         * starts at 1 and rises by one per receive connection, so the third receive connection
         * sends 3.
         */
        private long inSeqNumber = 1;

        public void run()
        {
            log.debug( "started" );
            try
            {
                // socketOut is the local client's socket output; the first receive connection is
                // opened before the loop so the first command read has a stream.
                socketOut = socket.getOutputStream();
                openInbound();
                while ( !stop )
                {
                    byte command;
                    try
                    {
                        // Each command byte, keepalives included, refreshes lastRecvTime, which
                        // the keepalive thread's session-timeout check reads.
                        command = inStream.readByte();
                        lastRecvTime = System.currentTimeMillis();
                    }
                    catch ( EOFException e )
                    {
						/* EOFException means we got all the data from this 
						   inbound channel and should create a new one */
                        log.debug( "read EOF from tunnel server after " + inReadSoFar + " bytes" );
                        // End of one receive body: unless shutting down, a new receive request
                        // replaces it and the loop reads the next command from there.
                        if ( !stop )
                        {
                            openInbound();
                        }
                        continue;
                    }
                    switch ( command )
                    {
                        // A data command carries a length int and that many payload bytes, which
                        // are copied to the client socket and flushed at once.
                        case 3: // data
                            byte[] data = readData();
                            socketOut.write( data, 0, data.length );
                            socketOut.flush();
                            break;
                        // Padding ends the current receive body; readPadding skips it and opens a
                        // new connection.
                        case 4: // padding with a length byte
                            readPadding( true );
                            break;
                        case 5: // single byte padding
                            readPadding( false );
                            break;
                        case 6: // keepalive
                            break;
                        // An unknown command leaves the stream unparseable; shutdown sets stop,
                        // which ends this loop.
                        default:
                            tc.logErr( "Unknown Command Processing Inbound data: " + command );
                            shutdown();
                            break;
                    }
                }
            }
            catch ( Throwable t )
            {
                // When stop is already set the failure comes from shutdown closing the streams and
                // is not reported.
                if ( !stop )
                {
                    tc.logErr( "Exception processing Inbound data after " + inReadSoFar + " bytes: " + t );
                    shutdown();
                }
            }
            log.debug( "finished" );
        }

        /**
         * Closes the previous receive connection, then issues a GET with the next sequence number
         * and reads the headers without closing, so the body stays readable through inStream. A
         * non-200 status shuts the endpoint down unless it is already stopping, and is then
         * thrown. On success the byte counters restart for the new body.
         */
        private void openInbound()
            throws IOException, TunnelHttpException
        {
            log.debug( "open inbound connection" );
            if ( inConnection != null )
            {
                log.debug( "Closing previous inbound connection after " + inReadSoFar + " bytes" );
                inConnection.close();
            }
            inConnection = new TConnection( "GET", "receive" );
            inConnection.setReqSequence( inSeqNumber++ );
            inConnection.connect();
            inStream = inConnection.getDataInputStream();
            Response resp = inConnection.getResponse();
            resp.read( false );
            int responseCode = resp.getResponseCode();
            log.debug( "openInbound() response from server: " + responseCode + " (" + resp.getResponseMessage() + ")" );
            if ( responseCode != 200 )
            {
                if ( !stop )
                {
                    tc.logErr( "Error Response creating Inbound Tunnel: " + responseCode + " (" + resp.getResponseMessage() + ")" );
                    shutdown();
                }
                throw new TunnelHttpException( "Inbound Tunnel Failed with response code: " + responseCode );
            }
            recvDataLength = resp.getContentLength();
            inReadSoFar = 0;
            // getDataInputStream returns the same cached stream Response.read used, so body reads
            // continue exactly where the headers ended.
            inStream = inConnection.getDataInputStream();
        }

        /**
         * Reads the rest of a data command: a length int, then that many bytes through readBytes;
         * a length of zero or less yields an empty array. If the payload read from this receive
         * body then reaches its Content-Length, the next receive connection is opened before
         * returning; with Content-Length 1000 and 996 bytes read, a 10-byte payload brings
         * inReadSoFar to 1006 and triggers the switch.
         */
        private byte[] readData()
            throws IOException
        {
            byte[] dataBuffer = new byte[0];
            int dataLength = inStream.readInt();
            try
            {
                if ( dataLength > 0 )
                {
                    dataBuffer = readBytes( dataLength );
                    inReadSoFar += dataLength;
                }
            }
            catch ( IOException ioe )
            {
                if ( !stop )
                {
                    tc.logErr( "Exception reading " + dataLength + " bytes: " + ioe );
                }
                throw ioe;
            }
            if ( inReadSoFar >= recvDataLength )
            {
                openInbound();
            }
            return dataBuffer;
        }

        /**
         * Collects exactly length bytes, looping because read may return fewer than asked into a
         * reused buffer of at most 4096 bytes, so 10000 bytes take at least three reads. A stream
         * end before that raises EOFException.
         */
        private byte[] readBytes( int length )
            throws IOException
        {
            byte[] chunk = new byte[Math.min( length, 4096 )];
            ByteArrayOutputStream out = new ByteArrayOutputStream( chunk.length );
            int remaining = length;
            while ( remaining > 0 )
            {
                int n = inStream.read( chunk, 0, Math.min( remaining, chunk.length ) );
                if ( n < 0 )
                {
                    throw new EOFException();
                }
                out.write( chunk, 0, n );
                remaining -= n;
            }
            return out.toByteArray();
        }

        /**
         * Command 4 carries a count byte followed by that many filler bytes, which are skipped;
         * command 5 has no count. Either way a new receive connection is opened afterwards.
         */
        private void readPadding( boolean multibyte )
            throws IOException
        {
            log.debug( "read padding" );
            if ( multibyte )
            {
                int padLength = inStream.readByte();
                if ( padLength > 0 )
                {
                    inStream.skipBytes( padLength );
                }
            }
            openInbound();
        }

        /**
         * Called from shutdown on another thread; closing the receive connection and the socket
         * output makes this worker's blocked read fail, so its loop ends.
         */
        public void close()
        {
            log.debug( "close" );
            if ( inConnection != null )
            {
                inConnection.close();
            }
            if ( socketOut != null )
            {
                try
                {
                    socketOut.close();
                }
                catch ( Throwable e )
                {
                    // ignore close errors
                }
                socketOut = null;
            }
        }

        private void logDbgMsg( String msg )
        {
            log.debug( "InboundWorker: " + msg );
        }
    }

    /**
     * Runs on its own thread and copies client-to-server data: socket bytes are framed as data
     * commands into a POST "send" body whose Content-Length is fixed at 262144. Once that body is
     * full it is padded to the exact length, the reply is read and a new send connection opened.
     * The keepalive thread writes into the same send connection, so sendLock serialises the two
     * writers.
     */
    private class OutboundWorker
        implements Runnable
    {
        private TConnection outConnection = null;
        private InputStream socketIn = null;
        private DataOutputStream outStream = null;
        /**
         * Bytes written into the current send body, command and length bytes included; sendData
         * keeps it at or below 262144, the declared body length.
         */
        private int outSentSoFar;
        /**
         * Time the last sendData call finished; zero until the first send, which holds back
         * keepalives until then.
         */
        private long lastSendTime = 0;
        private long outSeqNumber = 1;
        /**
         * True while one thread is inside sendData's write loop; read and written under sendLock.
         */
        private boolean isSendActive = false;
        private final Object sendLock = new Object();
        private Runnable keepAlive = new Runnable()
        {
            public void run()
            {
                OutboundWorker.this.doKeepAlive();
            }
        };

        public void run()
        {
            log.debug( "started" );

            try
            {
                // The keepalive thread starts first; it waits five seconds and sends nothing until
                // lastSendTime is set.
                new Thread( keepAlive, "KeepAlive Thread" ).start();
                socketIn = socket.getInputStream();
                openOutbound();
                while ( !stop )
                {
                    byte buffer[] = new byte[4096];
                    // A result of -1 means the client closed its side; shutdown then sets stop and
                    // ends this loop.
                    int buflen = socketIn.read( buffer );
                    if ( buflen > 0 )
                    {
                        sendData( buffer, buflen );
                    }
                    else
                    {
                        log.debug( "End of File Received from Client." );
                        shutdown();
                    }
                }
            }
            catch ( Throwable t )
            {
                if ( !stop )
                {
                    tc.logErr( "Exception processing Outbound data after " + outSentSoFar + " bytes: " + t );
                    if ( debug )
                    {
                        t.printStackTrace();
                    }
                    shutdown();
                }
            }
            log.debug( "finished" );
        }

        /**
         * Starts a new send request whose headers declare the full 262144-byte body up front, so
         * the body can be streamed in pieces before the server replies; the byte counter restarts
         * for the new body.
         */
        private void openOutbound()
            throws IOException
        {
            log.debug( "open outbound connection, sequence: " + outSeqNumber );
            outConnection = new TConnection( "POST", "send" );
            outConnection.setReqSequence( outSeqNumber++ );
            outConnection.connect( 262144 );
            outStream = outConnection.getDataOutputStream();
            outSentSoFar = 0;
        }

        /**
         * Writes dataLength bytes from dataBuffer as data commands, or one keepalive when
         * dataBuffer is null. Only one caller at a time may write: a second waits up to 15 seconds
         * for the first to finish and fails if it has not. Each pass sends as much as the body has
         * room for after a 5-byte header; when there is no room the body is padded and replaced,
         * and the loop goes on with the rest.
         */
        private void sendData( byte[] dataBuffer, int dataLength )
            throws IOException, TunnelHttpException
        {
            int sendLength;
            int bufIndex;
            synchronized ( sendLock )
            {
                if ( isSendActive )
                {
                    try
                    {
                        sendLock.wait( 15000 );
                    }
                    catch ( InterruptedException e )
                    {
                        // still active is reported below
                    }
                }
                if ( isSendActive )
                {
                    throw new TunnelHttpException( "Timeout waiting for send to server" );
                }
                isSendActive = true;
                bufIndex = 0;
            }
            while ( true )
            {
                // each data command costs 5 bytes: the command byte and the length
                if ( ( sendLength = 262144 - outSentSoFar - 5 ) <= 0 )
                {
                    sendPadding();
                }
                else if ( dataBuffer == null )
                {
                    // With room left and no data this is a keepalive from doKeepAlive: one command
                    // byte, then the loop ends.
                    sendKeepAlive();
                    break;
                }
                else
                {
                    // Example: with outSentSoFar 262000 the room is 139 bytes, so a 4096-byte read
                    // sends 139 bytes, filling the body to exactly 262144; the next pass pads zero
                    // bytes, reopens and sends the remaining 3957.
                    if ( sendLength >= dataLength )
                    {
                        sendLength = dataLength;
                    }
                    try
                    {
                        outStream.writeByte( 3 );
                        outStream.writeInt( sendLength );
                        outStream.write( dataBuffer, bufIndex, sendLength );
                        outStream.flush();
                        outSentSoFar += ( sendLength + 5 );
                        bufIndex += sendLength;
                        dataLength -= sendLength;
                    }
                    catch ( IOException ioe )
                    {
                        if ( !stop )
                        {
                            tc.logErr( "Exception sending " + sendLength + " bytes to server: " + ioe );
                        }
                        throw ioe;
                    }
                }
                // stop ends the loop early, so a shutdown during a large write stops the sending.
                if ( dataLength <= 0 || stop )
                {
                    break;
                }
            }
            // Recorded after the whole buffer is written; doKeepAlive measures idle time from
            // here.
            lastSendTime = System.currentTimeMillis();
            synchronized ( sendLock )
            {
                // Wakes a caller waiting above and frees the slot for it.
                sendLock.notifyAll();
                isSendActive = false;
            }
        }

        /**
         * Fills what remains of the 262144-byte body: one byte left takes a lone command 5, more
         * takes command 4, a count byte and count zero bytes. sendData calls this only when 5 or
         * fewer bytes remain, so the count fits one byte; outSentSoFar 262140 leaves 4, written as
         * 4, 2, 0, 0. With nothing left only the reply is read. A non-200 reply is thrown;
         * otherwise a new send connection is opened.
         */
        private void sendPadding()
            throws IOException
        {
            int padLength = 262144 - outSentSoFar;
            if ( padLength > 0 )
            {
                if ( padLength == 1 )
                {   // only one byte left: single byte padding command
                    this.outStream.writeByte( 5 );
                }
                else
                {
                    this.outStream.writeByte( 4 );
                    padLength -= 2; // the command and count bytes are part of the padding
                    this.outStream.writeByte( padLength );
                    while ( padLength-- > 0 )
                    {
                        this.outStream.writeByte( 0 );
                    }
                }
                this.outStream.flush();
            }
            // Read the server's response, which closes this connection, then open a new one.
            Response resp = outConnection.getResponse();
            // read() closes the send connection after the headers; openOutbound below replaces it.
            resp.read();
            int code = resp.getResponseCode();
            log.debug( "sendPadding() response from server: " + code + " after " + outSentSoFar + " bytes sent" );
            if ( code != 200 )
            {
                throw new TunnelHttpException( "Outbound data send failed. Code = " + resp.getResponseCode() );
            }
            openOutbound();
        }

        private void sendKeepAlive()
            throws IOException
        {
            outStream.writeByte( 6 );
            outStream.flush();
            // Counts the one keepalive byte toward the body so later padding still ends the body
            // at exactly 262144.
            outSentSoFar++;
        }

        /**
         * Checks about once a second until stop: after more than five whole idle seconds since the
         * last send it writes a keepalive through sendData, and after more than sixty whole
         * seconds since the last received command it shuts the endpoint down. Integer division
         * puts the thresholds at 6 and 61 seconds; 5999 ms idle gives 5 and sends nothing.
         */
        private void doKeepAlive()
        {
            Util.sleep( 5000 );
            while ( !stop )
            {
                if ( lastSendTime > 0 && ( System.currentTimeMillis() - lastSendTime ) / 1000 > 5 )
                {
                    try
                    {
                        sendData( null, 0 );
                    }
                    catch ( Throwable t )
                    {
                        if ( !stop )
                        {
                            tc.logErr( "Exception sending keepalive: " + t );
                            shutdown();
                        }
                    }
                }
                if ( lastRecvTime > 0 && ( System.currentTimeMillis() - lastRecvTime ) / 1000 > 60 )
                {
                    tc.logErr( "Server Session Timeout, Shutting Down." );
                    shutdown();
                }
                Util.sleep( 1 * 1000 );
            }
        }

        /**
         * Closing the local socket input makes run's blocked read fail, ending its loop once stop
         * is set.
         */
        public void close()
        {
            log.debug( "close" );
            if ( outConnection != null )
            {
                outConnection.close();
            }
            if ( socketIn != null )
            {
                try
                {
                    socketIn.close();
                }
                catch ( Throwable e )
                {
                    // ignore close errors
                }
                socketIn = null;
            }
        }

        private void logDbgMsg( String msg )
        {
            log.debug( "OutboundWorker: " + msg );
        }
    }

    /**
     * When set, outbound failures and SSL context errors also print their stack traces.
     */
    public void setDebug( boolean debug )
    {
        this.debug = debug;
    }

    /**
     * Parses the status line and headers of one HTTP response from its TConnection's input stream,
     * keeping the status, message, Content-Length, preferred proxy challenge and any session
     * cookie; the body is left unread for the caller.
     */
    private class Response
    {
        private TConnection connection;
        private int responseCode = 0;
        private String responseMessage = null;
        private int contentLength = 0;
        private String proxyAuth = null;
        private String authType = null;

        public Response( TConnection connection )
            throws IOException
        {
            this.connection = connection;
        }

        public void read()
            throws IOException, TunnelHttpException
        {
            read( true );
        }

        /**
         * Reads the status line, then header lines up to the first blank one. closeFlag true
         * closes the connection after the headers, for replies whose body is not needed; false
         * leaves the stream at the start of the body. A missing or non-HTTP status line, or a code
         * or Content-Length that Util.str2int turns negative, throws TunnelHttpException.
         */
        public void read( boolean closeFlag )
            throws IOException, TunnelHttpException
        {
            DataInputStream inStream = connection.getDataInputStream();
            String inLine = readLine( inStream );
            if ( inLine != null && inLine.startsWith( "HTTP/" ) )
            {
                StringTokenizer st = new StringTokenizer( inLine );
                String httpVersion = st.nextToken();
                // For "HTTP/1.1 200 OK" this leaves httpVersion "1.1", responseCode 200 and the
                // rest of the line as the message.
                httpVersion = httpVersion.substring( httpVersion.indexOf( "/" ) + 1 );
                if ( ( responseCode = Util.str2int( st.nextToken(), -1 ) ) < 0 )
                {
                    throw new TunnelHttpException( "Failed to parse response code from response" );
                }
                responseMessage = st.nextToken( "\r\n" );
                int connectionAlive = -1;
                int proxyConnectionAlive = -1;
                while ( ( inLine = readLine( inStream ) ) != null )
                {
                    st = new StringTokenizer( inLine );
                    // A line with no tokens is the blank line that ends the headers.
                    if ( !st.hasMoreTokens() )
                    {
                        break;
                    }
                    String headerName = st.nextToken().toLowerCase();
                    // Header order does not matter: a later digest replaces ntlm or basic, ntlm
                    // replaces basic, and basic never replaces another scheme; unknown schemes are
                    // skipped.
                    if ( headerName.equals( "proxy-authenticate:" ) )
                    {
                        String scheme = st.nextToken().toLowerCase();
                        if ( scheme.equals( "digest" ) )
                        {
                            // Digest is preferred over NTLM, which is preferred over basic
                            authType = "digest";
                        }
                        else if ( scheme.equals( "ntlm" ) )
                        {
                            if ( authType != null && authType.equals( "digest" ) )
                            {
                                continue;
                            }
                            authType = "ntlm";
                        }
                        else if ( scheme.equals( "basic" ) )
                        {
                            if ( authType != null )
                            {
                                continue;
                            }
                            authType = "basic";
                        }
                        else
                        {
                            continue;
                        }
                        // Keeps the whole value of the chosen header, e.g. "Basic realm=x" from
                        // "Proxy-Authenticate: Basic realm=x".
                        proxyAuth = inLine.substring( inLine.indexOf( " " ) + 1 );
                    }
                    else if ( headerName.equals( "content-length:" ) )
                    {
                        if ( ( contentLength = Util.str2int( st.nextToken(), -1 ) ) < 0 )
                        {
                            throw new TunnelHttpException( "Failed to parse content length from response" );
                        }
                    }
                    else if ( headerName.equals( "set-cookie:" ) )
                    {
                        // The cookie will look something like "JSESSIONID=0123456789abcdef9fdbab964; path=/"
                        // But we only want the "JSESSIONID=0123456789abcdef9fdbab964" part.
                        sessionCookie = st.nextToken();
                        // Strip off anything from the first semicolon onward.
                        int idx = sessionCookie.indexOf( ";" );
                        // idx > 0 leaves a token starting with ';' unchanged. The field belongs to
                        // the endpoint, so whichever response set it last supplies the Cookie
                        // header of every later request.
                        if ( idx > 0 )
                        {
                            sessionCookie = sessionCookie.substring( 0, idx );
                        }
                    }
                }
                log.debug( "Read Response: version " + httpVersion + ", status: " + responseCode );
                // Closing also nulls the TConnection's socket, so a later openSocket on the same
                // TConnection makes a fresh connection; authenticateToProxy relies on this after
                // its probe.
                if ( closeFlag )
                {
                    if ( inStream != null )
                    {
                        inStream.close();
                    }
                    connection.close();
                }
                return;
            }
            log.debug( "Failed to parse response line: " + inLine );
            throw new TunnelHttpException( "Failed to parse response headers" );
        }

        /**
         * Reads bytes up to and including a newline and returns them without the trailing \n or
         * \r\n, decoded with the platform charset; null only when the stream ends before any byte.
         * "Content-Length: 4\r\n" returns "Content-Length: 4", and a bare "\r\n" gives an empty
         * string.
         */
        public String readLine( InputStream inStream )
            throws IOException
        {
            int ch;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            while ( ( ch = inStream.read() ) >= 0 )
            {
                buf.write( ch );
                if ( ch == '\n' )
                {
                    break;
                }
            }
            if ( buf.size() == 0 )
            {
                return null;
            }
            byte[] byteLine = buf.toByteArray();
            int len = byteLine.length;
            int offset = 0;
            if ( len > 0 && byteLine[len - 1] == '\n' )
            {
                ++offset;
                if ( len > 1 && byteLine[len - 2] == '\r' )
                {
                    ++offset;
                }
            }
            return new String( byteLine, 0, len - offset );
        }

        public int getResponseCode()
        {
            return responseCode;
        }

        public String getResponseMessage()
        {
            return responseMessage;
        }

        public int getContentLength()
        {
            return contentLength;
        }

        public String getProxyAuth()
        {
            return proxyAuth;
        }

        public String getAuthType()
        {
            return authType;
        }
    }

    /**
     * Carries one HTTP request on its own socket: it connects directly or through the proxy, adds
     * TLS in HTTPS mode, writes the request headers and then hands out the socket streams for the
     * body and the reply. The input stream is created lazily and dropped whenever the socket
     * changes, so reads go to the current socket.
     */
    private class TConnection
    {
        private String method;
        private String requestType;
        private Socket socket = null;
        private DataInputStream inStream = null;
        private DataOutputStream outStream = null;
        private Response response = null;
        private String proxyAuth;
        private String requestURI;
        private long reqSequence = 0;
        private SSLSocketFactory factory = null;

        /**
         * Copying the shared basicAuth lets a connection made after a Basic or "none" result skip
         * authentication. Through a proxy the request target is the full URL, directly it is only
         * the path; "?time=" and the current milliseconds are appended, so targets made in
         * different milliseconds differ.
         */
        public TConnection( String method, String requestType )
        {
            this.method = method;
            this.requestType = requestType;
            proxyAuth = basicAuth;
            if ( proxyHost != null )
            {
                requestURI = forwardURL.toString();
            }
            else
            {
                requestURI = forwardURL.getPath();
            }
            requestURI += "?time=" + System.currentTimeMillis();
        }

        private void connect()
            throws IOException, TunnelHttpException
        {
            connect( 0 );
        }

        /**
         * Opens the socket only on the first call for this instance, then writes the request
         * headers with the given Content-Length, which the caller's body must match. For HTTPS the
         * plain socket, direct or already tunnelled through the proxy by CONNECT, is wrapped in
         * TLS here. The socket's local address is passed to tc.setLocalAddress.
         */
        private void connect( int contentLength )
            throws IOException, TunnelHttpException
        {
            if ( socket == null )
            {
                if ( proxyHost != null && !bypassProxy )
                {
                    connectToProxy();
                }
                else
                {
                    openSocket( forwardURL.getHost(), getURLPort() );
                }
                if ( tc.isHttps )
                {
                    log.debug( "Wrapping socket in an SSLSocket for HTTPS connection to " + forwardURL.getHost() + ":" + getURLPort() );
                    // Convert to SSLSocket
                    SSLSocket sslSocket = (SSLSocket)getFactory().createSocket( socket, forwardURL.getHost(), getURLPort(), true );
                    // Check that the server certificate matches the host name
                    SSLParameters sslParams = sslSocket.getSSLParameters();
                    sslParams.setEndpointIdentificationAlgorithm( "HTTPS" );
                    sslSocket.setSSLParameters( sslParams );
                    try
                    {
                        // Force handshake to make sure the connection was accepted
                        sslSocket.startHandshake();
                    }
                    catch ( IOException e )
                    {
                        sslSocket.close();
                        throw e;
                    }
                    // The output stream is rebuilt on the TLS socket and the input stream cleared;
                    // autoClose true means closing the TLS socket also closes the plain one
                    // beneath.
                    socket = sslSocket;
                    outStream = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream() ) );
                    inStream = null;
                }
                tc.setLocalAddress( socket.getLocalAddress() );
            }
            writeHeaders( requestType, method + " " + requestURI, contentLength );
        }

        /**
         * Authenticates first if no Proxy-Authorization value is known yet, then opens the proxy
         * socket; for HTTPS it sends CONNECT and needs a 200 before TLS is layered on. An
         * IOException on this path sets bypassProxy, so all later connections of this endpoint go
         * direct too.
         */
        private void connectToProxy()
            throws IOException
        {
            try
            {
                if ( proxyAuth == null )
                {
                    authenticateToProxy();
                }

                // openSocket does nothing if authentication left the socket open, as the NTLM path
                // does, so the authenticated request goes out on that same connection.
                openSocket( proxyHost, proxyPort );
                if ( tc.isHttps )
                {
                    // Ask the proxy to open a tunnel to the server
                    writeHeaders( "nop", "CONNECT " + forwardURL.getHost() + ":" + getURLPort(), 0 );
                    Response resp = new Response( this );
                    // False keeps the socket open, since TLS is then started on it.
                    resp.read( false );
                    if ( resp.getResponseCode() != 200 )
                    {
                        throw new TunnelHttpException( "response: " + resp.getResponseCode() );
                    }
                }
            }
            catch ( IOException ioe )
            {
                // If connecting through the proxy failed, close it and try going directly.
                tc.logErr( "Failed to CONNECT through Proxy for HTTPS (" + ioe.getMessage() + "), attempting to connect directly." );
                close();
                openSocket( forwardURL.getHost(), getURLPort() );
                bypassProxy = true;
            }
        }

        /**
         * Without NTLM state, sends a probe (CONNECT for HTTPS, the real request line otherwise)
         * and reads the challenge: 200 stores "none" and ends, anything but 407 fails. The user is
         * then prompted at most once per endpoint and the chosen scheme builds proxyAuth. Basic is
         * also stored in the shared basicAuth; digest stays on this connection, so later
         * connections probe again; NTLM sets usingNTLM and runs its exchange on a kept-alive
         * socket.
         */
        private void authenticateToProxy()
            throws IOException
        {
            log.debug( "Authenticating to proxy server: " + proxyHost + ":" + proxyPort );
            // The probe's read() closes this socket, so the later openSocket calls open new ones.
            openSocket( proxyHost, proxyPort );
            String authType;
            if ( usingNTLM )
            {
                authType = "ntlm";
            }
            else
            {
                // Connect to the proxy and send a request to figure out what authentication type we should use
                // If this is an HTTPS connection, send the CONNECT so that authentication will work correctly
                // If this is an HTTP connection, just request the URL.
                String requestString = tc.isHttps ? "CONNECT " + forwardURL.getHost() + ":" + getURLPort() : method + " " + requestURI;
                writeHeaders( "nop", requestString, 0 );

                Response resp = new Response( this );
                resp.read();

                if ( resp.getResponseCode() == 200 )
                {
                    // No authentication challenge, skip all of the auth stuff
                    proxyAuth = basicAuth = "none";
                    return;
                }

                if ( resp.getResponseCode() != 407 )
                {
                    throw new TunnelHttpException( "Tunneling through proxy failed. Code = " + resp.getResponseCode() );
                }
                if ( ( authType = resp.getAuthType() ) == null )
                {
                    throw new TunnelHttpException( "Failed to negotiate a supported Auth scheme" );
                }
                proxyAuth = resp.getProxyAuth();
            }

            // Here proxyAuth holds the challenge from the 407 response, if one was read.
            if ( pwdAuth == null )
            {
                // Authenticator.requestPasswordAuthentication returns null when no default
                // Authenticator is installed, which counts as failed authentication here.
                pwdAuth = Authenticator.requestPasswordAuthentication( proxyHost, null, proxyPort, "HTTP", "Password:", authType );
                if ( pwdAuth == null )
                {
                    tc.setAuthFailed( true );
                    throw new TunnelHttpException( "User ID and password required." );
                }
            }

            if ( authType.equals( "basic" ) )
            {
                // Example: user a with password b gives "Basic " followed by the Base64 of "a:b".
                proxyAuth = basicAuth = "Basic " + Base64Coder.encode( pwdAuth.getUserName() + ":" + new String( pwdAuth.getPassword() ) );
                log.debug( "Using Basic authorization" );
            }
            else if ( authType.equals( "digest" ) )
            {
                log.debug( "Using Digest authorization: " + proxyAuth );
                // An HTTPS connection authenticates its CONNECT, so the digest covers that request
                DigestAuth auth = tc.isHttps ? new DigestAuth( "CONNECT", forwardURL.getHost() + ":" + getURLPort() ) : new DigestAuth( method, requestURI );
                auth.processChallenge( proxyAuth );
                proxyAuth = "Digest " + auth.createDigestHeader( pwdAuth.getUserName(), auth.createDigest( pwdAuth.getUserName(), new String( pwdAuth.getPassword() ) ) );
                log.debug( "Created Digest authorization" );
            }
            else
            {
                usingNTLM = true;
                NTLMAuth auth = new NTLMAuth();
                // http.auth.ntlm.domain falls back to "domain" when unset; it is used unless the
                // user name carries its own domain.
                String defaultDomain = System.getProperties().getProperty( "http.auth.ntlm.domain", "domain" );
                proxyAuth = "NTLM " + auth.getType1Message( "securelink", defaultDomain );
                log.debug( "Using NTLM authorization, Stage1: " + proxyAuth );

                // Send the Stage1 message and read the Stage2 challenge; the probe's read closed its socket
                openSocket( proxyHost, proxyPort );
                // With usingNTLM set this "nop" request asks for keep-alive, so after its 407 the
                // proxy keeps the socket for the Type 3 request that connect sends next. On a
                // later connection no probe ran, the socket from the start of this method is still
                // open, and the openSocket above does nothing.
                writeHeaders( "nop", method + " " + requestURI, 0 );
                Response resp = new Response( this );
                // False because the 407 body must be skipped and the socket reused.
                resp.read( false );
                if ( resp.getResponseCode() != 407 )
                {
                    throw new TunnelHttpException( "NTLM Stage2 failed. Code = " + resp.getResponseCode() );
                }
                if ( resp.getAuthType() == null || !resp.getAuthType().equals( "ntlm" ) )
                {
                    throw new TunnelHttpException( "NTLM Stage2 failed. authType = " + resp.getAuthType() );
                }
                // The challenge's body (the proxy's error page) is skipped before the Type 3 request
                getDataInputStream().skipBytes( resp.getContentLength() );
                // The value after the scheme word is the Type 2 challenge, e.g. "NTLM abc" yields
                // "abc".
                String authenticate = resp.getProxyAuth().substring( resp.getProxyAuth().indexOf( " " ) + 1 );
                log.debug( "Read Stage2 NTLM authorization: " + authenticate );
                if ( authenticate != null )
                {
                    // A user name of the form DOMAIN\\user carries its own domain
                    String name, ntDomain;
                    // Example: "CORP\alice" gives idx 4, name alice and domain CORP; "alice" alone
                    // gives idx -1, name alice and the default domain.
                    int idx = pwdAuth.getUserName().indexOf( '\\' );
                    name = pwdAuth.getUserName().substring( idx + 1 );
                    ntDomain = idx < 0 ? defaultDomain : pwdAuth.getUserName().substring( 0, idx );
                    proxyAuth = "NTLM " + auth.getType3Message( name, new String( pwdAuth.getPassword() ), "securelink", ntDomain, auth.parseType2Message( authenticate ) );
                    log.debug( "Sending Stage3 NTLM authorization" );
                }
                else
                {
                    throw new TunnelHttpException( "Failed to negotiate NTLM Stage2 Authorization" );
                }
            }
        }

        /**
         * Writes the request line and headers, ending with the blank line, and flushes so the
         * request reaches the peer before any body. Content-Length is whatever the caller passes,
         * 0 for probes and CONNECT. Proxy headers appear only when a proxy is configured,
         * Proxy-Authorization only with a value other than "none", and _Tunnel-Sequence only for
         * sequenced receive and send requests.
         */
        private void writeHeaders( String requestType, String requestString, int contentLength )
            throws IOException, TunnelHttpException
        {
            String httpAgent;
            outStream.writeBytes( requestString + " HTTP/1.1\r\n" );
            // Host names the forward server even on proxy requests, with the port only when the
            // URL has an explicit one.
            outStream.writeBytes( "Host: " + forwardURL.getHost() + ( forwardURL.getPort() < 0 ? "" : ":" + forwardURL.getPort() ) + "\r\n" );

            outStream.writeBytes( "Content-Type: application/octet-stream\r\n" );
            outStream.writeBytes( "Content-Length: " + contentLength + "\r\n" );
            outStream.writeBytes( "Cache-Control: no-cache\r\n" );
            outStream.writeBytes( "Pragma: no-cache\r\n" );
            // Every request asks for the connection to close, so each TConnection carries one HTTP
            // exchange; only the NTLM handshake's own request keeps it for the Type 3 message.
            String connection = usingNTLM && requestType.equals( "nop" ) ? "keep-alive" : "close";
            outStream.writeBytes( "Connection: " + connection + "\r\n" );
            // The value is the requestType passed in: "open", "close", "receive", "send", or "nop"
            // for proxy handshakes.
            outStream.writeBytes( "_Tunnel-Request: " + requestType + "\r\n" );
            if ( proxyHost != null )
            {
                if ( proxyAuth != null && !proxyAuth.equals( "none" ) )
                {
                    outStream.writeBytes( "Proxy-Authorization: " + proxyAuth + "\r\n" );
                }
                outStream.writeBytes( "Proxy-Connection: " + connection + "\r\n" );
            }
            if ( sessionCookie != null )
            {
                outStream.writeBytes( "Cookie: " + sessionCookie + "\r\n" );
            }
            if ( ( httpAgent = System.getProperties().getProperty( "http.agent" ) ) != null )
            {
                outStream.writeBytes( "User-Agent: " + httpAgent + "\r\n" );
            }
            if ( reqSequence > 0 )
            {
                outStream.writeBytes( "_Tunnel-Sequence: " + reqSequence + "\r\n" );
            }
            outStream.writeBytes( "\r\n" );
            outStream.flush();
        }

        /**
         * Connects with a 10 second timeout only when no socket is open, so repeated calls reuse
         * the current one; TCP_NODELAY turns off Nagle's algorithm so small command writes are not
         * held back.
         */
        private void openSocket( String host, int port )
            throws IOException
        {
            if ( socket == null )
            {
                socket = new Socket();
                socket.connect( new InetSocketAddress( host, port ), 10000 );
                socket.setTcpNoDelay( true );
                outStream = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream() ) );
                inStream = null;
            }
        }

        /**
         * Builds a TLS context with the default key and trust managers on first use and caches the
         * factory for this TConnection; any failure is rethrown as an IOException.
         */
        private SSLSocketFactory getFactory()
            throws IOException
        {
            try
            {
                if ( factory == null )
                {

                    SSLContext ctx = SSLContext.getInstance( "TLS" );
                    // use the default trust managers
                    ctx.init( null, null, null );
                    factory = ctx.getSocketFactory();
                }
                return factory;
            }
            catch ( Throwable t )
            {
                if ( debug )
                {
                    log.error( "", t );
                }
                throw new IOException( t );
            }
        }

        /**
         * Closes and clears the streams and the socket, ignoring errors; clearing them lets
         * openSocket and getDataInputStream start again on this instance.
         */
        void close()
        {
            if ( inStream != null )
            {
                try
                {
                    inStream.close();
                }
                catch ( Throwable e )
                {
                    // ignore close errors
                }
                inStream = null;
            }
            if ( outStream != null )
            {
                try
                {
                    outStream.close();
                }
                catch ( Throwable e )
                {
                    // ignore close errors
                }
                outStream = null;
            }
            if ( socket != null )
            {
                try
                {
                    socket.close();
                }
                catch ( Throwable e )
                {
                    // ignore close errors
                }
                socket = null;
            }
        }

        private int getURLPort()
        {
            // Without an explicit port in the URL this gives 443 in HTTPS mode and 80 otherwise.
            return forwardURL.getPort() >= 0 ? forwardURL.getPort() : ( tc.isHttps ? 443 : 80 );
        }

        /**
         * Wraps the socket input in a buffered stream on first use; Response and the workers share
         * this one stream, so bytes buffered while reading headers stay available to the body
         * readers. Returns null when there is no socket.
         */
        public DataInputStream getDataInputStream()
            throws IOException
        {
            if ( socket != null && inStream == null )
            {
                inStream = new DataInputStream( new BufferedInputStream( socket.getInputStream() ) );
            }
            return inStream;
        }

        public DataOutputStream getDataOutputStream()
        {
            return outStream;
        }

        public Response getResponse()
            throws IOException
        {
            // One Response per connection, created on the first call; null when there is no
            // socket.
            if ( socket != null && response == null )
            {
                response = new Response( this );
            }
            return response;
        }

        public void setReqSequence( long reqSequence )
        {
            this.reqSequence = reqSequence;
        }
    }
}
