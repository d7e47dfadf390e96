/*
 * One paper's list view: its own columns plus fields for its original's name and hash, an
 * extraction status and a confirmed title.
 */
package com.valnevel.schoolpapers.data;

public record PaperSummary(
        String id,
        String title,
        String status,
        boolean inbox,
        String attentionReason,
        String capturedAt,
        String originalName,
        String originalSha256,
        String extractedStatus,
        String confirmedTitle
) {
}
