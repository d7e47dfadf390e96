package com.valnevel.schoolpapers.export;

/** Summary of a recovery import. */
public record RecoveryImportResult(int importedPapers, int reusedPapers, int importedAttachments) {}
