/*
 * Two digest helpers over UTF-8 text: MD5 written as 32 lower-case hex digits, and a raw
 * HMAC-SHA256 of data keyed with key.
 */
package com.download.ytb.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digest helpers: MD5 as lower-case hex, and the HMAC-SHA256 signature of the login token.
 */
public class MD5Util {

    public static String md5LowerCase(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // b & 0xff turns the signed byte into 0..255, so %02x always gives two digits: byte -1
            // becomes ff and 5 becomes 05.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] hmacSHA256Signature(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Returns the 32 raw MAC bytes; any text encoding is left to the caller.
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }
}
