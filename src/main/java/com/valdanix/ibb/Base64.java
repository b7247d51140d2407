package com.valdanix.ibb;

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks) as the stored encrypted strings use it.
 */
public class Base64 {

    public String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * Line breaks and other whitespace in the input are ignored.
     */
    public byte[] decode(String s) {
        // The MIME decoder also skips any character outside the Base64 alphabet instead of
        // throwing.
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
