/*
 * Turns bytes, or a string's UTF-8 bytes, into the lower-case hex of their SHA-256 digest; the
 * string form encodes and delegates, and the byte form digests and passes the result to hex.
 */
package com.valnevel.schoolpapers.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Lower-case hex SHA-256, as stored for originals, pages and operation payloads. */
public final class Hashing {
    private Hashing() {}

    public static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        // Each byte gives exactly two digits: 0x0a becomes "0a", and a negative byte such as -1 is
        // formatted as unsigned "ff".
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item));
        return value.toString();
    }

    public static String sha256(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException error) {
            // Java platforms must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    // Strings are hashed as their UTF-8 bytes.
    public static String sha256(String value) {
        return sha256(value.getBytes(StandardCharsets.UTF_8));
    }
}
