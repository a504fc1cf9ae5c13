package com.selvovia.tunnelhttp.client;

import com.selvovia.tunnelhttp.Slf4jOptionalLogger;
import com.selvovia.tunnelhttp.TunnelHttpException;
import com.selvovia.tunnelhttp.Util;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens on a local port and hands each accepted socket to a new TunnelClientEndpoint that
 * forwards it to forwardURL; the live endpoints are kept in endpList so that shutdown can close
 * them all.
 */
public class TunnelHttpClient
{
    private int port;
    private URL forwardURL;
    protected boolean isHttps;

    private final AcceptThread acceptThread = new AcceptThread();
    private ServerSocket serverSocket;
    private boolean authFailed = false;
    private boolean stop;
    private boolean debug = false;
    private final List endpList = new ArrayList();
    private String listenAddress = null;
    private InetAddress localAddress = null;
    private Slf4jOptionalLogger log = new Slf4jOptionalLogger(getClass());

    public TunnelHttpClient(int port, URL forwardURL)
    {
        // Save our parameters.
        this.port = port;
        this.forwardURL = forwardURL;
        isHttps = forwardURL.getProtocol().equalsIgnoreCase("https");
    }

    /* Startup the Tunnel Client Processing - setup the ServerSocket. */
    public void startup() throws TunnelHttpException
    {
        stop = false;
        try
        {
            // A null listenAddress makes getByName return the loopback address, which is why the
            // default listens only locally. A backlog of 0 leaves the queue length to the
            // implementation.
            serverSocket = new ServerSocket(port, 0, InetAddress.getByName(listenAddress));
            // Zero means accept blocks without limit; the accept loop ends only when shutdown
            // closes this socket or accept fails.
            serverSocket.setSoTimeout(0);
        }
        catch (Throwable t)
        {
            // Make sure our streams are closed properly.
            shutdown();
            // shutdown has already set stop, so calling startup again relies on it resetting stop
            // to false.
            throw new TunnelHttpException("Invalid port " +
                (listenAddress != null ? (listenAddress + ":") : "") +
                " specified: (" + t + ")");
        }

        // Startup the Accept Thread (wait for the new thread to notify us that
        // it is active before continuing).
        synchronized (acceptThread)
        {
            // The thread is started while this monitor is held, so its notifyAll cannot fire
            // before the wait below has begun; the new thread blocks on the same monitor until
            // wait releases it.
            new Thread(acceptThread, "Accept Thread").start();
            try
            {
                // Waits at most 5 seconds; a timeout is not treated as an error and startup
                // returns normally.
                acceptThread.wait(5000);
            }
            catch (InterruptedException e)
            { 
            	// Closing the server socket here makes the accept thread's blocked accept fail and
            	// end its loop.
            	shutdown(); 
            }
        }
    }

    /* Stop this thread and close the endpoint. */
    public void shutdown()
    {
        // shutdown runs from callers and again when the accept thread exits; only the first call
        // does the work.
        if (stop)
        {
            return;
        }
        stop = true;

        log.debug("TunnelHttpClient: shutdown started");

        // Close the Server Socket.
        try
        {
            // Closing the socket is what unblocks accept in AcceptThread.
            if (serverSocket != null)
                serverSocket.close();
        }
        catch (Throwable e)
        { }
        serverSocket = null;

        // Close all the endpoints.
        synchronized (endpList)
        {
            // Each endpoint removes itself as it shuts down, so the loop runs over a copy.
            Object[] endpoints = endpList.toArray();
            for (int i = 0; i < endpoints.length; i++)
                ((TunnelClientEndpoint)endpoints[i]).shutdown();
            endpList.clear();
        }
        log.debug("TunnelHttpClient: shutdown finished");
    }

    /* Called by a TunnelClientEndpoint when it has been shutdown. */
    public void removeEndpoint(TunnelClientEndpoint endpoint)
    {
        synchronized (endpList)
        {
            endpList.remove(endpoint);
        }
    }

    /* Log an error (with current date). */
    public synchronized void logErr(String err)
    {
        // Output the error.
        System.err.println(Util.getTime() + " HTTP Error: " + err);
    }

    /* Get whether authorization has failed. */
    public boolean getAuthFailed()
    {
        return authFailed;
    }

    /* Set whether authorization has failed. */
    public void setAuthFailed(boolean authFailed)
    {
        this.authFailed = authFailed;
    }

    /* Get Debug mode for Tunnel Client. */
    public boolean getDebug()
    {
        return debug;
    }

    /* Set Debug mode for Tunnel Client. */
    public void setDebug(boolean debugFlag)
    {
        // Only a change is pushed to existing endpoints; endpoints created later take the current
        // value when they are accepted.
        if (debug != debugFlag)
        {
            debug = debugFlag;
            synchronized (endpList)
            {
                for (int i = 0; i < endpList.size(); i++)
                    ((TunnelClientEndpoint)endpList.get(i)).setDebug(debug);
            }
            log.info("Tunnel Client Debug is " + (debug ? "Enabled." : "Disabled."));
        }
    }
    
    /* Get listen address for Tunnel Client. */
    public String getListenAddress()
    {
        return listenAddress;
    }

    /* Set listen address for Tunnel Client. */
    public void setListenAddress(String listenHost)
    {
        listenAddress = listenHost;
    }
    
    /* Get local address for Tunnel Client to use when connecting. */
    public InetAddress getLocalAddress()
    {
        return localAddress;
    }

    /* Set local address for Tunnel Client to use. */
    public void setLocalAddress(InetAddress inetAddress)
    {
        localAddress = inetAddress;
    }

    /* return true if client is using https to connect to server. */
    public boolean getIsHttps()
    {
        return isHttps;
    }

    public static void main(String[] args)
    {
        int port = -1;
        URL forwardURL = null;
        boolean debug = false;
        String proxyHost = null;
        int proxyPort = -1;
        String proxyUser = null;
        String proxyPassword = null;
        String listenAddress = null;

        // Parse Command-Line Options.
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equalsIgnoreCase("-d"))
            {
                // Enable Debug.
                debug = true;
            }
            else if (args[i].equalsIgnoreCase("-a"))
            {
                // Listen on all interfaces
                listenAddress = "0.0.0.0";
            }
            else if (args[i].equalsIgnoreCase("-p"))
            {
                // Set the proxy.
                int idx = 0;
                // The value must contain a colon after at least one character. Otherwise parsing
                // stops, and any remaining arguments, including the port and URL, are ignored. The
                // port text is parsed with 80 passed as the fallback.
                if ((++i < args.length) && (idx = args[i].indexOf(":")) > 0)
                {
                    proxyHost = args[i].substring(0, idx);
                    proxyPort = Util.str2int(args[i].substring(idx+1), 80);
                }
                else
                    break;
            }
            else if (args[i].equalsIgnoreCase("-u"))
            {
                // Set the proxy user id for authorization.
                int idx = 0;
                if ((++i < args.length) && (idx = args[i].indexOf(":")) > 0)
                {
                    proxyUser = args[i].substring(0, idx);
                    // The split is at the first colon, so the password itself may contain colons.
                    proxyPassword = args[i].substring(idx+1);
                }
                else
                    break;
            }
            else if (port < 0)
            {
                // Get the port (optionally prefixed by the listen address).
                try
                {
                    // The first positional argument is the port, and the second is the URL. A
                    // "host:" prefix sets listenAddress; whichever of this and -a comes later
                    // wins.
                    int idx = args[i].indexOf(":");
                    if (idx >= 0)
                    {
                        listenAddress = args[i].substring(0, idx);
                        port = Integer.parseInt(args[i].substring(idx+1));
                    }
                    else
                        port = Integer.parseInt(args[i]);
                }
                catch (Throwable t)
                {
                    // port stays -1, so the next positional argument is tried as the port again.
                    System.err.println("Invalid port specified: " + args[i]);
                }
            }
            else if (forwardURL == null)
            {
                // Get the forward URL.
                try
                {
                    forwardURL = new URL(args[i]);
                }
                catch (Throwable t)
                {
                    System.err.println("Invalid forward URL: " + args[i]);
                }
            }
            else
            {
                System.err.println("Unknown extra argument: " + args[i]);
            }
        }
        if (port < 0 || forwardURL == null)
        {
            usage();
            return;
        }

        // Set the proxy from the command line options for use later.
        if (proxyHost != null)
        {
            // These are JVM-wide properties and affect every http URL connection in this process.
            System.getProperties().put("http.proxyHost", proxyHost);
            System.getProperties().put("http.proxyPort", String.valueOf(proxyPort));
            // This installs the authenticator for the whole JVM.
            if (proxyUser != null)
                Authenticator.setDefault(new TunnelAuthenticator(proxyUser, proxyPassword));
        }

        // Create the TunnelHttpClient and start it up.
        TunnelHttpClient tClient = new TunnelHttpClient(port, forwardURL);
        if (debug)
            tClient.setDebug(debug);
        if (listenAddress != null)
            tClient.setListenAddress(listenAddress);

        try
        {
            tClient.startup();
        }
        catch (TunnelHttpException the)
        {
            System.err.println("Exception starting Tunnel: " + the);
            return;
        }

        // Log that the client is ready.
        System.out.println("Started TunnelHttpClient on port "
            + (listenAddress != null ? (listenAddress + ":") : "")
            + port);
        System.out.println("Incoming connections will be forwarded to  " + forwardURL);
        System.out.println("Proxy: " + (proxyHost == null ? "None" : ((proxyUser != null ? (proxyUser + "@") : "")
                + proxyHost + ":" + proxyPort)));
    }

    /* Display a Usage Message. */
    private static void usage()
    {
        System.out.println("Usage: [-d] [-a] [-p host:port [-u user:pword]] port forwardURL");
        System.out.println("\t-d  \t\t- enable diagnostics mode");
        System.out.println("\t-a  \t\t- listen on all interfaces (default: only 127.0.0.1)");
        System.out.println("\t-p host:port\t- set proxy host & port");
        System.out.println("\t-u user:pword\t- set proxy authorization user & password");
        System.out.println("\tport\t\t- local port on which incoming connections will be"); 
        System.out.println("\t\t\t  forwarded (may be specified as localInterface:port)");
        System.out.println("\tforwardURL\t- URL to the Tunneling Servlet");
    }

    /*
     * The Accept Thread - loops accepting connections to the Tunnel Client.
     * When a further connection is made, a new Endpoint is created for it.
     */
    private class AcceptThread implements Runnable
    {
        public void run()
        {
            log.debug("acceptThread: started");

            // Notify anyone waiting that we are active.
            synchronized (acceptThread)
            {
                acceptThread.notifyAll();
            }

            // Now loop looking for Connections.
            while (!stop)
            {
                // Wait for an endpoint to connect to us.
                Socket socket = null;
                try
                {
                    socket = serverSocket.accept();
                }
                catch (Throwable t)
                {
                    // Once stop is set, the accept failure is the expected result of shutdown
                    // closing the socket, so it is not logged.
                    if (!stop)
                    {
                        logErr("Failed to Accept Connection: " + t);
                        if (debug)
                            t.printStackTrace();
                    }
                    // Any accept failure ends the loop, and the code after the loop shuts the
                    // whole client down.
                    break;
                }

                // Got a connection request.  Create and startup an endpoint to
                // talk to this new connection.
                TunnelClientEndpoint tunnelClientEndpoint = new TunnelClientEndpoint(
                    TunnelHttpClient.this, socket, forwardURL);
                tunnelClientEndpoint.setDebug(debug);
                synchronized (endpList)
                {
                    // The endpoint is listed before startup, so a concurrent shutdown also reaches
                    // endpoints that are still starting.
                    endpList.add(tunnelClientEndpoint);
                }

                try
                {
                    // Reset the authorization state and startup the Endpoint.
                    authFailed = false;
                    tunnelClientEndpoint.startup();
                }
                catch (TunnelHttpException the)
                {
                    // Error starting the Endpoint.
                    logErr("Exception Starting Endpoint: " + the);
                    if (debug)
                        the.printStackTrace();

                    // If there is a cause, then dump the stack trace for it.
                    if (debug && the.getCause() != null)
                    {
                        logErr("Caused by Exception: " + the.getCause());
                        the.getCause().printStackTrace();
                    }

                    tunnelClientEndpoint.shutdown();
                    removeEndpoint(tunnelClientEndpoint);
                }
            }

            // Call shutdown to fully stop the client.
            shutdown();

            log.debug("acceptThread: finished");
        }
    }

    /** Authenticator class to provide authentication for proxy servers. */
    private static class TunnelAuthenticator extends Authenticator
    {
        final String proxyUser;
        final String proxyPassword;
        final Slf4jOptionalLogger log = new Slf4jOptionalLogger(getClass());
    
        public TunnelAuthenticator(String user, String password)
        {
            this.proxyUser = user;
            this.proxyPassword = password;
        }
    
        @Override
        protected PasswordAuthentication getPasswordAuthentication()
        {
            log.info("Providing proxy authorization for user: " + proxyUser);
            // A null password is sent as an empty one. The same credentials are returned for every
            // authentication request.
            return new PasswordAuthentication(proxyUser, (proxyPassword == null ? "" : proxyPassword).toCharArray());
        }
    }
}
