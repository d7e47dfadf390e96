/*
 * Immutable copy of an operations row's fields except state: keys, aggregate, mutation, base
 * revision, payload hash, attempts, creation time.
 */
package com.valnevel.schoolpapers.data;

public record PendingOperation(
        String operationId,
        String idempotencyKey,
        String aggregateId,
        String mutation,
        int baseRevision,
        String payloadSha256,
        int attemptCount,
        String createdAt
) {
}
