/*
 * Stand-in for the old Java browser plug-in's proxy information: the browser that hosted the plug-in is not
 * rebuilt. It holds one proxy host and port, as ProxyService reports them.
 */
package com.sun.java.browser.net;

public class ProxyInfo
{
    private final String host;
    private final int port;

    ProxyInfo( String host, int port )
    {
        this.host = host;
        this.port = port;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }
}
