/*
 * The calls follow the handshake: getType1Message gives the opening message, the proxy's challenge
 * goes through parseType2Message, and the Type2Message it returns feeds getType3Message along with
 * the credentials.
 */
package com.selvovia.tunnelhttp.client;

import java.io.IOException;
import java.util.Base64;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * The NTLM handshake's messages for the proxy authorization header, Base64 encoded; jcifs builds and parses them.
 */
public class NTLMAuth
{
    public String getType1Message( String host, String domain )
    {
        return encode( new Type1Message( Type1Message.getDefaultFlags(), domain, host ).toByteArray() );
    }

    public Type2Message parseType2Message( String type2 )
        throws IOException
    {
        // trim removes whitespace around the header token, which the Base64 decoder would reject
        // as illegal characters.
        return new Type2Message( Base64.getDecoder().decode( type2.trim() ) );
    }

    public String getType3Message( String user, String password, String host, String domain, Type2Message type2 )
    {
        return encode( new Type3Message( type2, password, domain, user, host, Type3Message.getDefaultFlags( type2 ) ).toByteArray() );
    }

    private static String encode( byte[] message )
    {
        return Base64.getEncoder().encodeToString( message );
    }
}
