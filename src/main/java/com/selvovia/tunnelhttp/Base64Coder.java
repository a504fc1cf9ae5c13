package com.selvovia.tunnelhttp;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 of text, as the Basic proxy authorization sends it. */
public class Base64Coder
{
    public static String encode(String text)
    {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
