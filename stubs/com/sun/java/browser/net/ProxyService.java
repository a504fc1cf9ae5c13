/*
 * Stand-in for the old Java browser plug-in's proxy service: the browser that hosted the plug-in is not rebuilt.
 * It reports the browser's configured HTTP proxy from the plug-in's own settings, the system properties
 * deployment.proxy.http.host and deployment.proxy.http.port (default 80), and none when no host is set.
 */
package com.sun.java.browser.net;

import java.net.URL;

public class ProxyService
{
    public static ProxyInfo[] getProxyInfo( URL url )
    {
        String host = System.getProperty( "deployment.proxy.http.host" );
        if ( host == null )
        {
            return new ProxyInfo[0];
        }
        return new ProxyInfo[] { new ProxyInfo( host, Integer.getInteger( "deployment.proxy.http.port", 80 ) ) };
    }
}
