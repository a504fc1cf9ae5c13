/*
 * Builds the Proxy-Authorization parameters for HTTP Digest with MD5. processChallenge stores the
 * proxy's challenge parameters, createDigest hashes the credentials with them, and
 * createDigestHeader writes the header parameters around that hash. createDigest has to run before
 * createDigestHeader, because it sets or clears the cnonce that the header then names. Both use
 * the method and uri given to the constructor, so the uri in the header is always the one that was
 * hashed.
 */
package com.selvovia.tunnelhttp.client;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP Digest authorization (RFC 2617, MD5) of one request, given by its method and URI, answering a proxy's
 * challenge.
 */
public class DigestAuth
{
    /**
     * Matches name=value pairs whose value is either quoted (group 2, which may be empty or hold
     * commas) or bare up to a comma or space (group 3); the leading "Digest" has no "=" after it,
     * so it is skipped.
     */
    private static final Pattern PARAM = Pattern.compile( "(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))" );
    /**
     * Every digest counts as the first use of its nonce, and the same eight-hex-digit count goes
     * into both the hash and the nc parameter.
     */
    private static final String NONCE_COUNT = "00000001";
    private final String method;
    private final String uri;
    private final Map<String, String> challenge = new HashMap<>();
    private String cnonce = null;

    public DigestAuth( String method, String uri )
    {
        this.method = method;
        this.uri = uri;
    }

    /* Keep the parameters of a challenge such as: Digest realm="r", nonce="n", qop="auth", opaque="o" */
    public void processChallenge( String digestChallenge )
    {
        Matcher m = PARAM.matcher( digestChallenge );
        while ( m.find() )
        {
            // Names are lowercased so that the lookups by "realm", "nonce" and so on match
            // whatever case the proxy used; a repeated name keeps its last value, and values from
            // an earlier challenge stay until they are overwritten.
            challenge.put( m.group( 1 ).toLowerCase(), m.group( 2 ) != null ? m.group( 2 ) : m.group( 3 ) );
        }
    }

    /* The request digest: with qop=auth it takes a fresh cnonce, without qop it is the RFC 2069 form. */
    public String createDigest( String user, String password )
    {
        String ha1 = md5( user + ":" + challenge.get( "realm" ) + ":" + password );
        String ha2 = md5( method + ":" + uri );
        String qop = challenge.get( "qop" );
        // qop may list several options, as in "auth,auth-int"; only a listed auth selects the RFC
        // 2617 form, so a challenge that offers only auth-int falls back to the form without qop.
        if ( qop == null || !Arrays.asList( qop.split( "\\s*,\\s*" ) ).contains( "auth" ) )
        {
            // Cleared so that createDigestHeader leaves out qop, nc and cnonce, even after an
            // earlier challenge that had qop.
            cnonce = null;
            return md5( ha1 + ":" + challenge.get( "nonce" ) + ":" + ha2 );
        }
        // 64 random bits in hex without leading zeros, so at most 16 digits; it is kept for
        // createDigestHeader.
        cnonce = new BigInteger( 64, new SecureRandom() ).toString( 16 );
        return md5( ha1 + ":" + challenge.get( "nonce" ) + ":" + NONCE_COUNT + ":" + cnonce + ":auth:" + ha2 );
    }

    /* The parameters that follow "Digest " in the Proxy-Authorization header. */
    public String createDigestHeader( String user, String digest )
    {
        StringBuilder header = new StringBuilder( "username=\"" + user + "\", realm=\"" + challenge.get( "realm" )
            + "\", nonce=\"" + challenge.get( "nonce" ) + "\", uri=\"" + uri + "\", response=\"" + digest + "\"" );
        if ( cnonce != null )
        {
            header.append( ", qop=auth, nc=" + NONCE_COUNT + ", cnonce=\"" + cnonce + "\"" );
        }
        // opaque is sent back quoted, and algorithm unquoted, only when the challenge carried
        // them; the hash is MD5 whatever algorithm says.
        if ( challenge.containsKey( "opaque" ) )
        {
            header.append( ", opaque=\"" + challenge.get( "opaque" ) + "\"" );
        }
        if ( challenge.containsKey( "algorithm" ) )
        {
            header.append( ", algorithm=" + challenge.get( "algorithm" ) );
        }
        return header.toString();
    }

    private static String md5( String text )
    {
        try
        {
            // Each char becomes one byte, and chars outside Latin-1 become '?'.
            byte[] hash = MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.ISO_8859_1 ) );
            // %032x pads the unsigned hash to 32 lowercase hex digits, keeping the leading zeros
            // that BigInteger drops.
            return String.format( "%032x", new BigInteger( 1, hash ) );
        }
        catch ( NoSuchAlgorithmException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
