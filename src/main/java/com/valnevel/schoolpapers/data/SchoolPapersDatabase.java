/*
 * Owns the app's SQLite schema at version 2, stored in a file named by the build constants. Fresh
 * installs build every table in onCreate, while version 1 databases reach version 2 in onUpgrade,
 * which adds only the attachment and migration tables; both paths call createMigrationTables, so
 * they end with the same schema. Foreign keys are switched on in onConfigure, which the helper
 * runs before either path.
 */
package com.valnevel.schoolpapers.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnevel.schoolpapers.BuildConfig;

public final class SchoolPapersDatabase extends SQLiteOpenHelper {
    public SchoolPapersDatabase(Context context) {
        super(context, BuildConfig.DATABASE_NAME, null, 2);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign keys off per connection, so without this the REFERENCES clauses
        // below would not be enforced.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE papers (id TEXT PRIMARY KEY, title TEXT NOT NULL, status TEXT NOT NULL," +
                " inbox INTEGER NOT NULL, attention_reason TEXT," +
                " captured_at TEXT NOT NULL, revision INTEGER NOT NULL DEFAULT 1)");
        // The UNIQUE paper_id allows at most one original per paper.
        db.execSQL("CREATE TABLE originals (id TEXT PRIMARY KEY," +
                " paper_id TEXT NOT NULL UNIQUE REFERENCES papers(id)," +
                " relative_path TEXT NOT NULL UNIQUE, display_name TEXT NOT NULL," +
                " media_type TEXT NOT NULL, byte_count INTEGER NOT NULL," +
                " sha256 TEXT NOT NULL, created_at TEXT NOT NULL)");
        db.execSQL("CREATE TABLE extractions (id TEXT PRIMARY KEY," +
                " paper_id TEXT NOT NULL REFERENCES papers(id)," +
                " status TEXT NOT NULL, processor_name TEXT," +
                " processor_version TEXT, created_at TEXT NOT NULL)");
        // A field can hold several confirmed values, but only one per revision.
        db.execSQL("CREATE TABLE confirmed_facts (id TEXT PRIMARY KEY," +
                " paper_id TEXT NOT NULL REFERENCES papers(id)," +
                " field_name TEXT NOT NULL, value_text TEXT NOT NULL," +
                " revision INTEGER NOT NULL, confirmed_at TEXT NOT NULL," +
                " UNIQUE(paper_id, field_name, revision))");
        // The UNIQUE idempotency_key makes a second insert with the same key fail instead of
        // queueing a duplicate.
        db.execSQL("CREATE TABLE operations (operation_id TEXT PRIMARY KEY," +
                " idempotency_key TEXT NOT NULL UNIQUE," +
                " aggregate_id TEXT NOT NULL," +
                " mutation TEXT NOT NULL," +
                " base_revision INTEGER NOT NULL," +
                " payload_sha256 TEXT NOT NULL," +
                " state TEXT NOT NULL," +
                " attempt_count INTEGER NOT NULL DEFAULT 0," +
                " created_at TEXT NOT NULL)");
        // Lets pending work be read by state in creation order.
        db.execSQL("CREATE INDEX operations_pending ON operations(" +
                "state, created_at)");
        // paper_id is nullable here, so history can hold events tied to no paper.
        db.execSQL("CREATE TABLE history (" +
                "id TEXT PRIMARY KEY, paper_id TEXT REFERENCES papers(id)," +
                " event_type TEXT NOT NULL, summary TEXT NOT NULL," +
                " occurred_at TEXT NOT NULL)");
        // Without this, new installs at version 2 would lack tables that upgraded databases have.
        createMigrationTables(db);
        db.execSQL("CREATE INDEX papers_search ON papers(title, captured_at)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only 1 to 2 is supported; for example, an upgrade from 1 to 3 throws.
        if (oldVersion != 1 || newVersion != 2) {
            throw new IllegalStateException(
                    "No upgrade path from schema " + oldVersion + " to " + newVersion
            );
        }
        createMigrationTables(db);
    }

    /**
     * Plain CREATE statements, so this must run once per database; a second call fails because the
     * tables exist.
     */
    private static void createMigrationTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE attachments (id TEXT PRIMARY KEY," +
                " paper_id TEXT NOT NULL REFERENCES papers(id)," +
                " relative_path TEXT NOT NULL UNIQUE, role TEXT NOT NULL," +
                " display_name TEXT NOT NULL, media_type TEXT NOT NULL," +
                " byte_count INTEGER NOT NULL, sha256 TEXT NOT NULL," +
                " created_at TEXT NOT NULL)");
        db.execSQL("CREATE INDEX attachments_paper ON attachments(" +
                "paper_id, role)");
        // paper_id as key allows one migration record per paper, and the source pair can't be
        // migrated twice.
        db.execSQL("CREATE TABLE migration_metadata (" +
                "paper_id TEXT PRIMARY KEY REFERENCES papers(id)," +
                " source_system TEXT NOT NULL, source_id TEXT NOT NULL," +
                " payload_json TEXT NOT NULL, migrated_at TEXT NOT NULL," +
                " UNIQUE(source_system, source_id))");
    }
}
