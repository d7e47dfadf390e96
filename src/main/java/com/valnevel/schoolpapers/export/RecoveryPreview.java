/*
 * Holds the versions, identity strings, per-kind item counts and total object bytes of a recovery
 * snapshot, and compares two such values component by component.
 */
package com.valnevel.schoolpapers.export;

public record RecoveryPreview(
        int formatVersion,
        int schemaVersion,
        String channel,
        String backupId,
        String exportedAt,
        int paperCount,
        int extractionCount,
        int confirmedFactCount,
        int pendingOperationCount,
        int attachmentCount,
        int migrationMetadataCount,
        int historyCount,
        int objectCount,
        long objectBytes
) {

    /**
     * Returns true only when every one of the fourteen components matches; a null argument gives
     * false, and this instance's channel, backupId and exportedAt must be non-null because equals
     * is called on them.
     */
    public boolean sameSnapshot(RecoveryPreview other) {
        // The null test comes first so that short-circuiting stops before any other component is
        // read.
        return other != null
                && formatVersion == other.formatVersion
                && schemaVersion == other.schemaVersion
                && channel.equals(other.channel)
                && backupId.equals(other.backupId)
                && exportedAt.equals(other.exportedAt)
                && paperCount == other.paperCount
                && extractionCount == other.extractionCount
                && confirmedFactCount == other.confirmedFactCount
                && pendingOperationCount == other.pendingOperationCount
                && attachmentCount == other.attachmentCount
                && migrationMetadataCount == other.migrationMetadataCount
                && historyCount == other.historyCount
                && objectCount == other.objectCount
                && objectBytes == other.objectBytes;
    }
}
