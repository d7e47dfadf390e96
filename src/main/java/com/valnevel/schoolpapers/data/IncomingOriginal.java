/*
 * Name, media type, byte size and SHA-256 of a file offered for import.
 */
package com.valnevel.schoolpapers.data;

public record IncomingOriginal(
        String displayName,
        String mediaType,
        long byteCount,
        String sha256
) {
}
