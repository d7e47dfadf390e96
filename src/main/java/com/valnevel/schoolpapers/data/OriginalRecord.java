/*
 * A stored original tied to a paper, with its object id, relative path, name, type, size and hash.
 */
package com.valnevel.schoolpapers.data;

public record OriginalRecord(
        String objectId,
        String paperId,
        String path,
        String displayName,
        String mediaType,
        long byteCount,
        String sha256
) {
}
