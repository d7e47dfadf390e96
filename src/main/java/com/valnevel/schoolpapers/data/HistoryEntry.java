/*
 * Immutable history row: event type, summary and occurrence time as text.
 */
package com.valnevel.schoolpapers.data;

public record HistoryEntry(String eventType, String summary, String occurredAt) {
}
