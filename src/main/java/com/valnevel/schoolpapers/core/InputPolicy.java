/*
 * Holds the import limits and the title rules applied to user input. Media types are checked
 * against a fixed set without regard to case. suggestedTitle turns a file name into a default
 * title, and cleanTitle trims a title and enforces its rules by throwing IllegalArgumentException.
 */
package com.valnevel.schoolpapers.core;

import java.util.Locale;
import java.util.Set;

public final class InputPolicy {
    public static final int MAX_TITLE_LENGTH = 160;
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes.
     */
    public static final long MAX_ORIGINAL_BYTES = 100L * 1024L * 1024L;
    private static final Set<String> MEDIA_TYPES = Set.of(
            "application/pdf",
            "image/jpeg",
            "image/png"
    );

    private InputPolicy() {
    }

    public static boolean supportsMediaType(String mediaType) {
        // Lowercasing first lets "Image/PNG" match "image/png".
        return mediaType != null && MEDIA_TYPES.contains(mediaType.toLowerCase(Locale.ROOT));
    }

    public static String suggestedTitle(String displayName) {
        if (displayName == null || displayName.isBlank()) {
            return "Imported paper";
        }
        int dot = displayName.lastIndexOf('.');
        // Only the last extension is cut, so "notes.v2.pdf" becomes "notes.v2"; dot <= 0 keeps
        // names like ".pdf" or "README" whole.
        return dot <= 0 ? displayName : displayName.substring(0, dot);
    }

    public static String cleanTitle(String rawTitle) {
        // Trimming happens before the checks, so a title of only spaces is rejected and outer
        // spaces don't count toward the 160 limit.
        String title = rawTitle == null ? "" : rawTitle.trim();
        if (title.isEmpty()) {
            throw new IllegalArgumentException("A title is required");
        }
        if (title.length() > MAX_TITLE_LENGTH) {
            throw new IllegalArgumentException("Titles must be " + MAX_TITLE_LENGTH + " characters or fewer");
        }
        return title;
    }
}
