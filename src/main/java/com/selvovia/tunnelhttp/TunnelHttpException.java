package com.selvovia.tunnelhttp;

import java.io.IOException;

/**
 * Thrown when the tunnel, an endpoint or the proxy negotiation fails. It is an IOException so that
 * the connection code can throw and catch it with the socket errors.
 */
public class TunnelHttpException extends IOException
{
    public TunnelHttpException(String message)
    {
        super(message);
    }

    public TunnelHttpException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
