/*
 * Stores imported school papers as private file copies plus SQLite rows, and answers the listing,
 * search, page, OCR and sync queries built on them. Every import follows one sequence: stream the
 * source into a ".part" file while hashing it, check the hash and that the document can be read,
 * rename the file to ".original", then insert the paper, original, extraction, operation and
 * history rows in a single transaction. Local edits raise the paper's revision and queue pending
 * operations; the sync methods later mark those operations and apply remote state only when its
 * revision is not older. Papers are soft-deleted through a status that starts with "deleted",
 * which every lookup filters out.
 */
package com.valnevel.schoolpapers.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.valnevel.schoolpapers.BuildConfig;
import com.valnevel.schoolpapers.core.Hashing;
import com.valnevel.schoolpapers.core.InputPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds no caches. Each query opens the helper's database again, so results always reflect the
 * current rows and files.
 */
public final class PaperRepository {
    private final Context context;
    private final SchoolPapersDatabase helper;
    /**
     * The "originals" folder inside the private staging directory. Its parent is the vault root
     * returned by vaultDirectory(), and the relative_path values stored in the database resolve
     * against that root.
     */
    private final File originalsDirectory;

    /**
     * Keeps the application context rather than the caller's context. Creating the folder here
     * means every later write can assume it exists.
     */
    public PaperRepository(Context context) {
        this.context = context.getApplicationContext();
        helper = new SchoolPapersDatabase(this.context);
        originalsDirectory = new File(new File(this.context.getFilesDir(), BuildConfig.VAULT_NAME), "originals");
        // The "exists" check comes first because mkdirs returns false for a folder that is already
        // there. Only a real failure to create it reaches the throw.
        if (!originalsDirectory.exists() && !originalsDirectory.mkdirs()) throw new IllegalStateException("Unable to create private original vault");
    }

    /**
     * Uses the provider's display name as the title and allows duplicates, so picking the same
     * file twice creates two papers.
     */
    public PaperSummary importOriginal(Uri uri) throws IOException {
        return importOriginal(uri, queryDisplayName(context.getContentResolver(), uri), true);
    }

    public PaperSummary importOriginal(Uri uri, String title, boolean allowDuplicate) throws IOException {
        return importOriginal(uri, title, allowDuplicate, null);
    }

    /**
     * The source is read twice: once by inspectOriginal to get the name, type and size, and once
     * by copyDurably, whose hash is the one stored. When expectedSha256 is given, usually the hash
     * shown in a preview, a copy whose bytes differ from it is rejected.
     */
    public PaperSummary importOriginal(Uri uri, String title, boolean allowDuplicate, String expectedSha256) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        IncomingOriginal incoming = inspectOriginal(uri);
        String displayName = incoming.displayName();
        String cleanTitle = cleanTitle(title);
        // All rows written by this import share one timestamp, "now". The original's UUID also
        // names its file on disk.
        String mediaType = incoming.mediaType(); String paperId = UUID.randomUUID().toString(); String originalId = UUID.randomUUID().toString(); String now = Instant.now().toString();
        // Both names sit in the same folder, so the rename at the finalize step stays within one
        // directory.
        File temporary = new File(originalsDirectory, originalId + ".part"); File destination = new File(originalsDirectory, originalId + ".original");
        // A failed or oversized copy can leave a partial ".part" file behind, so it is deleted
        // before the error is rethrown.
        CopyResult copied; try { copied = copyDurably(resolver, uri, temporary); } catch (IOException error) { temporary.delete(); throw error; }
        if (expectedSha256 != null && !expectedSha256.equalsIgnoreCase(copied.sha256())) { temporary.delete(); throw new IOException("The selected file changed after its preview"); }
        try { validateDocument(temporary, mediaType); } catch (IOException error) { temporary.delete(); throw error; }
        // When duplicates are refused, an existing non-deleted paper with the same content hash is
        // returned in place of a new one. The fresh copy is discarded, and no rows or history are
        // written.
        if (!allowDuplicate) {
            PaperSummary existing = findByOriginalHash(copied.sha256());
            if (existing != null) { temporary.delete(); return existing; }
        }
        // The file only gets its final name after the hash and readability checks pass. A
        // ".original" file therefore always holds a complete, verified copy.
        if (!temporary.renameTo(destination)) { temporary.delete(); throw new IOException("Unable to finalize private original"); }
        // From this point the file exists under its final name. The catch deletes it again if any
        // insert fails, so no finished file is left without its rows.
        SQLiteDatabase database = helper.getWritableDatabase(); database.beginTransaction();
        try {
            ContentValues paper = new ContentValues(); paper.put("id", paperId); paper.put("title", cleanTitle); paper.put("status", "inbox"); paper.put("inbox", 1); paper.put("attention_reason", "Extraction not run"); paper.put("captured_at", now); database.insertOrThrow("papers", null, paper);
            ContentValues original = new ContentValues(); original.put("id", originalId); original.put("paper_id", paperId); original.put("relative_path", "originals/" + destination.getName()); original.put("display_name", displayName); original.put("media_type", mediaType); original.put("byte_count", copied.byteCount()); original.put("sha256", copied.sha256()); original.put("created_at", now); database.insertOrThrow("originals", null, original);
            ContentValues extraction = new ContentValues(); extraction.put("id", UUID.randomUUID().toString()); extraction.put("paper_id", paperId); extraction.put("status", "not_run"); extraction.putNull("processor_name"); extraction.putNull("processor_version"); extraction.put("created_at", now); database.insertOrThrow("extractions", null, extraction);
            // The queued "create" operation has base revision 0. Only the SHA-256 of the payload
            // string is stored, and that string joins the paper id and the original's hash.
            insertPendingOperation(database, paperId, "create", 0, "paper=" + paperId + "&original_sha256=" + copied.sha256(), now); insertHistory(database, paperId, "ORIGINAL_SAVED", "Original saved privately", now); database.setTransactionSuccessful();
        } catch (Throwable error) { database.endTransaction(); destination.delete(); throw error; }
        // Reached only after setTransactionSuccessful, so this call commits. The catch path ends
        // the transaction without that mark, which rolls it back.
        database.endTransaction();
        // findPaper searches through the normal listing query, so the result carries the joined
        // original name, extraction status and confirmed title.
        return findPaper(paperId);
    }

    /**
     * Reads the whole stream without storing it. A missing MIME type becomes
     * "application/octet-stream".
     */
    public IncomingOriginal inspectOriginal(Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        String mediaType = resolver.getType(uri); if (mediaType == null) mediaType = "application/octet-stream";
        MessageDigest digest; try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException error) { throw new IllegalStateException("SHA-256 is unavailable", error); }
        // The limit is 100 × 1024 × 1024 = 104,857,600 bytes, checked after each 64 KiB read. A
        // file of exactly that size passes, and one byte more throws before that chunk is hashed.
        long byteCount = 0; try (InputStream input = resolver.openInputStream(uri)) { if (input == null) throw new IOException("Selected file could not be opened"); byte[] buffer = new byte[65536]; int count; while ((count = input.read(buffer)) != -1) { byteCount += count; if (byteCount > InputPolicy.MAX_ORIGINAL_BYTES) throw new IOException("Files larger than 100 MB are not supported yet"); digest.update(buffer, 0, count); } }
        return new IncomingOriginal(queryDisplayName(resolver, uri), mediaType, byteCount, Hashing.hex(digest.digest()));
    }

    /**
     * Makes a paper with no original. It still needs an extraction row, because search joins
     * extractions with an inner JOIN; without that row findPaper could not find the paper and
     * would throw "Unknown paper".
     */
    public PaperSummary createManualPaper(String title) {
        String cleanTitle = cleanTitle(title); String paperId=UUID.randomUUID().toString(); String now=Instant.now().toString(); SQLiteDatabase database=helper.getWritableDatabase(); database.beginTransaction();
        try { ContentValues paper=new ContentValues(); paper.put("id",paperId); paper.put("title",cleanTitle); paper.put("status","inbox"); paper.put("inbox",1); paper.put("attention_reason","Original not attached \u00b7 OCR not run"); paper.put("captured_at",now); database.insertOrThrow("papers",null,paper); ContentValues extraction=new ContentValues(); extraction.put("id",UUID.randomUUID().toString()); extraction.put("paper_id",paperId); extraction.put("status","not_run"); extraction.putNull("processor_name"); extraction.putNull("processor_version"); extraction.put("created_at",now); database.insertOrThrow("extractions",null,extraction); insertPendingOperation(database,paperId,"create",0,"manual="+cleanTitle,now); insertHistory(database,paperId,"MANUAL_PAPER_CREATED","Paper record created manually",now); database.setTransactionSuccessful(); } finally { database.endTransaction(); }
        return findPaper(paperId);
    }

    /**
     * Ignores soft-deleted papers. When several papers share the hash, the earliest captured one
     * wins.
     */
    public PaperSummary findByOriginalHash(String sha256) { try (Cursor cursor=helper.getReadableDatabase().rawQuery("SELECT p.id FROM papers p JOIN originals o ON o.paper_id=p.id WHERE o.sha256=? AND p.status NOT LIKE 'deleted%' ORDER BY p.captured_at LIMIT 1",new String[]{sha256})) { return cursor.moveToFirst()?findPaper(cursor.getString(0)):null; } }

    /**
     * Idempotent: the sample PDF is built the same way every time, so its hash is stable. A second
     * call finds the first sample by title, file name and hash, and returns it instead of adding
     * another.
     */
    public PaperSummary createSyntheticSample() {
        // Build flavour check
        if (!"DEV".equals(BuildConfig.CHANNEL)) throw new SecurityException("Synthetic acceptance samples are available in DEV only");
        String paperId=UUID.randomUUID().toString();
        String originalId=UUID.randomUUID().toString();
        String now=Instant.now().toString();
        // Builds the PDF in memory. Its SHA-256 is used both for the lookup below and for the
        // stored original row.
        byte[] samplePdf=syntheticSamplePdf();
        String sha256=Hashing.sha256(samplePdf);
        try (Cursor existing=helper.getReadableDatabase().rawQuery("SELECT p.id FROM papers p JOIN originals o ON o.paper_id=p.id WHERE p.title='Synthetic School Notice' AND o.display_name=? AND o.sha256=? AND p.status NOT LIKE 'deleted%' LIMIT 1",new String[]{"synthetic-school-notice.pdf",sha256})) {
            if (existing.moveToFirst()) return findPaper(existing.getString(0));
        }
        File destination=new File(originalsDirectory,originalId+".original");
        File temporary=new File(originalsDirectory,originalId+".part");
        // Writes, flushes and syncs the ".part" file before the rename, the same order copyDurably
        // uses for imports.
        try(FileOutputStream output=new FileOutputStream(temporary)){output.write(samplePdf);output.flush();output.getFD().sync();} catch (IOException error){ temporary.delete(); throw new IllegalStateException("Unable to create synthetic acceptance sample", error);} 
        // If the rename fails, no rows are written. The paper only appears once both the file and
        // the transaction succeed.
        if(!temporary.renameTo(destination)){temporary.delete();throw new IllegalStateException("Unable to finalize synthetic acceptance sample");}
        SQLiteDatabase database=helper.getWritableDatabase();
        database.beginTransaction();
        try{ContentValues paper=new ContentValues();paper.put("id",paperId);paper.put("title","Synthetic School Notice");paper.put("status","inbox");paper.put("inbox",1);paper.put("attention_reason","Extraction not run");paper.put("captured_at",now);database.insertOrThrow("papers",null,paper);ContentValues original=new ContentValues();original.put("id",originalId);original.put("paper_id",paperId);original.put("relative_path","originals/"+destination.getName());original.put("display_name","synthetic-school-notice.pdf");original.put("media_type","application/pdf");original.put("byte_count",samplePdf.length);original.put("sha256",sha256);original.put("created_at",now);database.insertOrThrow("originals",null,original);ContentValues extraction=new ContentValues();extraction.put("id",UUID.randomUUID().toString());extraction.put("paper_id",paperId);extraction.put("status","not_run");extraction.putNull("processor_name");extraction.putNull("processor_version");extraction.put("created_at",now);database.insertOrThrow("extractions",null,extraction);insertPendingOperation(database,paperId,"create",0,"paper="+paperId+"&original_sha256="+sha256,now);insertHistory(database,paperId,"SYNTHETIC_SAMPLE_CREATED","Synthetic acceptance sample created",now);database.setTransactionSuccessful();}
        catch(Throwable error){database.endTransaction();destination.delete();throw error;}
        database.endTransaction();
        return findPaper(paperId);
    }

    /**
     * Assembles a one-page PDF with five numbered objects. Each object's start offset is read from
     * out.size() just before it is written, and the xref table lists those offsets. Every xref
     * entry is exactly 20 bytes, for example "0000000009 00000 n \n", with a 10-digit offset.
     * offsets[0] stays unused because entry 0 is the fixed free entry. The trailer's /Size is
     * objs.length + 1 = 6, and startxref points at the byte where "xref" begins.
     */
    private byte[] syntheticSamplePdf() {
        try{String text="BT /F1 18 Tf 72 720 Td (SYNTHETIC TEST DOCUMENT) Tj 0 -32 Td /F1 12 Tf (Not a real school paper.) Tj 0 -20 Td (Created only for DEV device acceptance.) Tj ET";byte[] bytes=text.getBytes(StandardCharsets.US_ASCII);String[]objs={"<< /Type /Catalog /Pages 2 0 R >>","<< /Type /Pages /Kids [3 0 R] /Count 1 >>","<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>","<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>","<< /Length "+bytes.length+" >>\nstream\n"+text+"\nendstream"};ByteArrayOutputStream out=new ByteArrayOutputStream();out.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));long[]offsets=new long[objs.length+1];for(int i=0;i<objs.length;i++){offsets[i+1]=out.size();out.write(((i+1)+" 0 obj\n"+objs[i]+"\nendobj\n").getBytes(StandardCharsets.US_ASCII));}long xref=out.size();out.write(("xref\n0 "+(objs.length+1)+"\n0000000000 65535 f \n").getBytes(StandardCharsets.US_ASCII));for(int i=1;i<=objs.length;i++)out.write(String.format(Locale.ROOT,"%010d 00000 n \n",offsets[i]).getBytes(StandardCharsets.US_ASCII));out.write(("trailer\n<< /Size "+(objs.length+1)+" /Root 1 0 R >>\nstartxref\n"+xref+"\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));return out.toByteArray();}catch(IOException error){throw new IllegalStateException("Unable to generate synthetic PDF",error);}
    }

    /**
     * Trims the title but does not pass it through cleanTitle; only an empty result is rejected.
     * The read of the revision, the fact insert and the update all run in one transaction, so the
     * revision rises by exactly one.
     */
    public void confirmTitle(String paperId, String title) {
        String cleanTitle=title.trim(); if(cleanTitle.isEmpty()) throw new IllegalArgumentException("Confirmed title cannot be empty"); SQLiteDatabase database=helper.getWritableDatabase(); database.beginTransaction();
        // The new revision is the stored one plus one; for example, 3 becomes 4.
        try { int revision; try(Cursor cursor=database.rawQuery("SELECT revision FROM papers WHERE id=?",new String[]{paperId})){ if(!cursor.moveToFirst()) throw new IllegalArgumentException("Unknown paper"); revision=cursor.getInt(0)+1; }
            String now=Instant.now().toString(); ContentValues fact=new ContentValues(); fact.put("id",UUID.randomUUID().toString()); fact.put("paper_id",paperId); fact.put("field_name","title"); fact.put("value_text",cleanTitle); fact.put("revision",revision); fact.put("confirmed_at",now); database.insertOrThrow("confirmed_facts",null,fact);
            ContentValues updates=new ContentValues(); updates.put("title",cleanTitle); updates.put("revision",revision); database.update("papers",updates,"id=?",new String[]{paperId});
            // The operation's base revision is the revision before this edit, 3 in the example
            // above. The history summary does not include the title.
            insertPendingOperation(database,paperId,"confirm_title",revision-1,"paper="+paperId+"&title="+cleanTitle,now); insertHistory(database,paperId,"CONFIRMED_CHANGED","Confirmed title updated",now); database.setTransactionSuccessful(); }
        finally { database.endTransaction(); }
    }

    public List<PaperSummary> search(String query) { return search(query,"all"); }
    /**
     * Section names choose an extra SQL filter. "upcoming", "all" and any unknown name add none,
     * and "upcoming" is narrowed later in Java.
     */
    public List<PaperSummary> search(String query, String section) {
        String normalized=query.trim().toLowerCase(Locale.ROOT); List<PaperSummary> results=new ArrayList<>();
        // The completed and archived filters compare lowercased status. The attention filter
        // treats a blank or whitespace-only reason as no reason.
        String where=""; switch(section){case "inbox":where=" AND p.inbox=1";break;case "attention":where=" AND p.attention_reason IS NOT NULL AND trim(p.attention_reason)<>''";break;case "completed":where=" AND lower(p.status)='completed'";break;case "archived":where=" AND lower(p.status)='archived'";break;case "upcoming":case "all":default:where="";}
        // The LEFT JOIN keeps papers that have no original, such as manual papers, while the inner
        // JOIN on extractions drops papers without an extraction row. confirmed_title is the
        // highest-revision confirmed "title" fact. Both LIKE parameters are bound to "%", so the
        // text match is done in Java below.
        String sql="SELECT p.id, p.title, p.status, p.inbox, p.attention_reason, p.captured_at, o.display_name, o.sha256, e.status, (SELECT value_text FROM confirmed_facts c WHERE c.paper_id=p.id AND c.field_name='title' ORDER BY c.revision DESC LIMIT 1) confirmed_title FROM papers p LEFT JOIN originals o ON o.paper_id=p.id JOIN extractions e ON e.paper_id=p.id WHERE p.status NOT LIKE 'deleted%'"+where+" AND (lower(p.title) LIKE ? OR lower(o.display_name) LIKE ?) ORDER BY p.captured_at DESC";
        // "upcoming" keeps papers whose confirmed event_date is today or later, by string
        // comparison; this matches calendar order for ISO dates like "2024-05-09". A query such as
        // " Trip " becomes "trip" and matches the title, the original file name or the saved OCR
        // text. An empty query keeps every row.
        try (Cursor cursor=helper.getReadableDatabase().rawQuery(sql,new String[]{"%","%"})) { while(cursor.moveToNext()) { PaperSummary paper=fromCursor(cursor); if("upcoming".equals(section)){String due=confirmedField(paper.id(),"event_date");if(due==null||due.compareTo(LocalDate.now().toString())<0)continue;} if(normalized.isEmpty()||paper.title().toLowerCase(Locale.ROOT).contains(normalized)||(paper.originalName()!=null&&paper.originalName().toLowerCase(Locale.ROOT).contains(normalized))||ocrText(paper.id()).toLowerCase(Locale.ROOT).contains(normalized)) results.add(paper); } }
        return results;
    }

    /**
     * Scans the full non-deleted list. A paper that was soft-deleted, or that has no extraction
     * row, gives "Unknown paper".
     */
    public PaperSummary findPaper(String paperId) { for(PaperSummary paper:search("")) if(paper.id().equals(paperId)) return paper; throw new IllegalArgumentException("Unknown paper"); }

    public List<HistoryEntry> history() { List<HistoryEntry> rows=new ArrayList<>(); try(Cursor cursor=helper.getReadableDatabase().rawQuery("SELECT event_type, summary, occurred_at FROM history ORDER BY occurred_at DESC",null)) { while(cursor.moveToNext()) rows.add(new HistoryEntry(cursor.getString(0),cursor.getString(1),cursor.getString(2))); } return rows; }

    /**
     * Counts only rows still marked 'pending'. Rows moved to 'synced', or to any other state by
     * markOperationAttempt, are not counted.
     */
    public int pendingOperationCount() { try(Cursor cursor=helper.getReadableDatabase().rawQuery("SELECT count(*) FROM operations WHERE state='pending'",null)) { cursor.moveToFirst(); return cursor.getInt(0); } }

    public List<PendingOperation> pendingOperations() { List<PendingOperation> rows=new ArrayList<>(); try(Cursor cursor=helper.getReadableDatabase().rawQuery("SELECT operation_id,idempotency_key,aggregate_id,mutation,base_revision,payload_sha256,attempt_count,created_at FROM operations WHERE state='pending' ORDER BY created_at",null)) { while(cursor.moveToNext()) rows.add(new PendingOperation(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getInt(4),cursor.getString(5),cursor.getInt(6),cursor.getString(7))); } return rows; }

    /**
     * For anything but a delete, the payload is built from the paper's current title when this
     * method is called, not from the title at the time the operation was queued. The title is
     * escaped so quotes and newlines keep the JSON valid.
     */
    public String operationPayload(PendingOperation operation) { if(operation.mutation().equals("delete")) return "{}"; try(Cursor cursor=helper.getReadableDatabase().rawQuery("SELECT title FROM papers WHERE id=?",new String[]{operation.aggregateId()})) { if(!cursor.moveToFirst()) throw new IllegalStateException("Pending operation references an unknown paper"); return "{\"title\":\""+jsonEscape(cursor.getString(0))+"\"}"; } }

    /**
     * The stored relative path, such as "originals/<id>.original", resolves against the staging
     * directory, which is the same root as vaultDirectory(). Returns null when the paper has no
     * original, and reads only the first matching row.
     */
    public OriginalRecord originalForPaper(String id) { try(Cursor c=helper.getReadableDatabase().rawQuery("SELECT id,paper_id,relative_path,display_name,media_type,byte_count,sha256 FROM originals WHERE paper_id=?",new String[]{id})) { if(!c.moveToFirst()) return null; return new OriginalRecord(c.getString(0),c.getString(1),new File(new File(context.getFilesDir(),BuildConfig.VAULT_NAME),c.getString(2)).getAbsolutePath(),c.getString(3),c.getString(4),c.getLong(5),c.getString(6)); } }

    /**
     * The original, when present, is always page one. Attachment pages follow, sorted by role;
     * because the number is zero-padded, "page:000002" sorts before "page:000010".
     */
    public List<OriginalRecord> pagesForPaper(String id) { List<OriginalRecord> pages=new ArrayList<>(); OriginalRecord first=originalForPaper(id); if(first!=null) pages.add(first); try(Cursor c=helper.getReadableDatabase().rawQuery("SELECT id,paper_id,relative_path,display_name,media_type,byte_count,sha256 FROM attachments WHERE paper_id=? AND role LIKE 'page:%' ORDER BY role,id",new String[]{id})) { while(c.moveToNext()) pages.add(new OriginalRecord(c.getString(0),c.getString(1),new File(vaultDirectory(),c.getString(2)).getAbsolutePath(),c.getString(3),c.getString(4),c.getLong(5),c.getString(6))); } return pages; }

    public OriginalRecord pageById(String paperId,String pageId){for(OriginalRecord page:pagesForPaper(paperId))if(page.objectId().equals(pageId))return page;return null;}

    /**
     * Uses the same copy, hash check, validation and rename steps as an import, but stores the
     * file under "attachments". The page number is the current page count plus one. With one
     * original, the first added page gets role "page:000002", and the 999999 cap keeps numbers
     * within six digits. After commit, the saved OCR file is deleted and the extraction goes back
     * to "not_run", since its text no longer covers every page.
     */
    public OriginalRecord addNextPage(String paperId,Uri uri,String sourceSha)throws IOException{IncomingOriginal incoming=inspectOriginal(uri);if(!InputPolicy.supportsMediaType(incoming.mediaType()))throw new IOException("Choose a PDF, JPEG, or PNG file");String attachmentId=UUID.randomUUID().toString();File directory=new File(vaultDirectory(),"attachments");if(!directory.exists()&&!directory.mkdirs())throw new IOException("Unable to create page vault");File temporary=new File(directory,attachmentId+".part");File destination=new File(directory,attachmentId+".original");CopyResult copied;try{copied=copyDurably(context.getContentResolver(),uri,temporary);}catch(IOException error){temporary.delete();throw error;}if(sourceSha!=null&&!sourceSha.equalsIgnoreCase(copied.sha256())){temporary.delete();throw new IOException("The selected page changed after preview");}try{validateDocument(temporary,incoming.mediaType());}catch(IOException error){temporary.delete();throw error;}if(!temporary.renameTo(destination)){temporary.delete();throw new IOException("Unable to finalize page");}SQLiteDatabase database=helper.getWritableDatabase();database.beginTransaction();try{int nextPage=pagesForPaper(paperId).size()+1;if(nextPage>999999)throw new IOException("Too many pages");String now=Instant.now().toString();ContentValues attachment=new ContentValues();attachment.put("id",attachmentId);attachment.put("paper_id",paperId);attachment.put("relative_path","attachments/"+destination.getName());attachment.put("role",String.format(Locale.ROOT,"page:%06d",nextPage));attachment.put("display_name",incoming.displayName());attachment.put("media_type",incoming.mediaType());attachment.put("byte_count",copied.byteCount());attachment.put("sha256",copied.sha256());attachment.put("created_at",now);database.insertOrThrow("attachments",null,attachment);insertHistory(database,paperId,"PAGE_ADDED","Page "+nextPage+" added",now);database.setTransactionSuccessful();}catch(Throwable error){database.endTransaction();destination.delete();throw error;}database.endTransaction();File staleOcr=new File(new File(vaultDirectory(),"ocr"),paperId+".txt");if(staleOcr.exists())staleOcr.delete();ContentValues stale=new ContentValues();stale.put("status","not_run");database.update("extractions",stale,"paper_id=?",new String[]{paperId});return pageById(paperId,attachmentId);}

    /**
     * Only the five listed field names are accepted. The paper's revision rises as in
     * confirmTitle, but no pending operation is queued, so these facts are recorded only locally
     * and in history.
     */
    public void confirmField(String paperId,String field,String value){if(!List.of("signed","returned","payment","event_date","cover_object_id").contains(field))throw new IllegalArgumentException("Unsupported confirmed field");SQLiteDatabase database=helper.getWritableDatabase();database.beginTransaction();try{int revision;try(Cursor cursor=database.rawQuery("SELECT revision FROM papers WHERE id=?",new String[]{paperId})){if(!cursor.moveToFirst())throw new IllegalArgumentException("Unknown paper");revision=cursor.getInt(0)+1;}String now=Instant.now().toString();ContentValues fact=new ContentValues();fact.put("id",UUID.randomUUID().toString());fact.put("paper_id",paperId);fact.put("field_name",field);fact.put("value_text",value);fact.put("revision",revision);fact.put("confirmed_at",now);database.insertOrThrow("confirmed_facts",null,fact);ContentValues updates=new ContentValues();updates.put("revision",revision);database.update("papers",updates,"id=?",new String[]{paperId});insertHistory(database,paperId,"CONFIRMED_CHANGED",field+" updated",now);database.setTransactionSuccessful();}finally{database.endTransaction();}}
    /**
     * Returns the newest value by revision, or null when the field was never confirmed.
     */
    public String confirmedField(String paperId,String field){try(Cursor c=helper.getReadableDatabase().rawQuery("SELECT value_text FROM confirmed_facts WHERE paper_id=? AND field_name=? ORDER BY revision DESC LIMIT 1",new String[]{paperId,field})){return c.moveToFirst()?c.getString(0):null;}}
    /**
     * Text over 1,000,000 UTF-8 bytes is refused, so it never goes past the limit ocrText reads.
     * The file is synced as ".part" and then renamed. The attention reason changes only if it is
     * still exactly "Extraction not run"; any other reason, such as the one on manual papers,
     * stays as it is.
     */
    public void saveOcrText(String paperId,String text)throws IOException{byte[] bytes=text.getBytes(StandardCharsets.UTF_8);if(bytes.length>1000000)throw new IOException("OCR text is too large");File directory=new File(vaultDirectory(),"ocr");if(!directory.exists()&&!directory.mkdirs())throw new IOException("Unable to save OCR result");File temporary=new File(directory,paperId+".part");File destination=new File(directory,paperId+".txt");try(FileOutputStream output=new FileOutputStream(temporary)){output.write(bytes);output.getFD().sync();}if(!temporary.renameTo(destination)){temporary.delete();throw new IOException("Unable to finish OCR result");}ContentValues values=new ContentValues();values.put("status","ready");values.put("processor_name","on-device-tesseract-english");values.put("processor_version","16.0.1");helper.getWritableDatabase().update("extractions",values,"paper_id=?",new String[]{paperId});ContentValues paper=new ContentValues();paper.put("attention_reason","Review OCR suggestions");helper.getWritableDatabase().update("papers",paper,"id=? AND attention_reason='Extraction not run'",new String[]{paperId});}
    /**
     * Returns an empty string when the file is missing, larger than 1,000,000 bytes, or
     * unreadable. Search then simply finds no OCR match for that paper.
     */
    public String ocrText(String paperId){File file=new File(new File(vaultDirectory(),"ocr"),paperId+".txt");if(!file.isFile()||file.length()>1000000)return "";try(FileInputStream input=new FileInputStream(file);ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[] buffer=new byte[8192];int count;while((count=input.read(buffer))!=-1)output.write(buffer,0,count);return output.toString(StandardCharsets.UTF_8.name());}catch(IOException error){return "";}}

    /**
     * A confirmed cover_object_id that matches a current page wins. Otherwise the first page is
     * used, which is the original when there is one, and null is returned when the paper has no
     * pages.
     */
    public OriginalRecord coverForPaper(String paperId){List<OriginalRecord>pages=pagesForPaper(paperId);String selected=confirmedField(paperId,"cover_object_id");if(selected!=null)for(OriginalRecord page:pages)if(page.objectId().equals(selected))return page;return pages.isEmpty()?null:pages.get(0);}

    /**
     * The attempt count is raised here too, so a synced operation records how many tries it took.
     * No history row is written.
     */
    public void markOperationSynced(String operationId) { helper.getWritableDatabase().execSQL("UPDATE operations SET state='synced',attempt_count=attempt_count+1 WHERE operation_id=?",new Object[]{operationId}); }
    /**
     * The given state replaces 'pending' as written, so any other value takes the operation out of
     * the pending list. The history row has a null paper id and an event named from the uppercased
     * state, such as "SYNC_FAILED".
     */
    public void markOperationAttempt(String operationId,String state,String message) { SQLiteDatabase db=helper.getWritableDatabase(); db.execSQL("UPDATE operations SET state=?,attempt_count=attempt_count+1 WHERE operation_id=?",new Object[]{state,operationId}); insertHistory(db,null,"SYNC_"+state.toUpperCase(Locale.ROOT),message,Instant.now().toString()); }
    /**
     * Soft delete: the status becomes "deleted_pending_sync" and inbox is cleared, while the
     * revision, files and other rows stay. The delete operation takes the current revision as its
     * base, unlike edits, which use the revision before their own increment.
     */
    public void deletePaper(String paperId) {
        SQLiteDatabase database=helper.getWritableDatabase(); database.beginTransaction();
        try { int revision; try(Cursor cursor=database.rawQuery("SELECT revision FROM papers WHERE id=?",new String[]{paperId})) { if(!cursor.moveToFirst()) throw new IllegalArgumentException("Unknown paper"); revision=cursor.getInt(0); } String now=Instant.now().toString(); ContentValues values=new ContentValues(); values.put("status","deleted_pending_sync"); values.put("inbox",0); database.update("papers",values,"id=?",new String[]{paperId}); insertPendingOperation(database,paperId,"delete",revision,"{}",now); insertHistory(database,paperId,"DELETE_REQUESTED","Deletion queued for synchronization",now); database.setTransactionSuccessful(); }
        finally { database.endTransaction(); }
    }
    /**
     * Applies only when the local revision is not newer. With local 5, an incoming 4 changes
     * nothing, while an incoming 5 or 6 overwrites the title. The status is left untouched.
     */
    public void applyRemotePaperState(String paperId,int revision,String title) { helper.getWritableDatabase().execSQL("UPDATE papers SET title=?,revision=? WHERE id=? AND revision<=?",new Object[]{title,revision,paperId,revision}); }
    /**
     * Uses the same revision guard. The final status "deleted" still starts with "deleted", so the
     * paper stays hidden from every lookup.
     */
    public void applyRemoteDelete(String paperId,int revision) { helper.getWritableDatabase().execSQL("UPDATE papers SET status='deleted',inbox=0,revision=? WHERE id=? AND revision<=?",new Object[]{revision,paperId,revision}); }

    public SQLiteDatabase readableDatabase(){return helper.getReadableDatabase();}
    public SQLiteDatabase writableDatabase(){return helper.getWritableDatabase();}
    public File originalsDirectory(){return originalsDirectory;}
    /**
     * The staging directory, which is the root for both "originals/..." and "attachments/..."
     * relative paths and for the "ocr" folder.
     */
    public File vaultDirectory(){return originalsDirectory.getParentFile();}
    /**
     * Column indexes follow the SELECT order in search; inbox is true only for the stored value 1.
     */
    private PaperSummary fromCursor(Cursor cursor){return new PaperSummary(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getInt(3)==1,cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),cursor.getString(8),cursor.getString(9));}
    /**
     * Each call makes a fresh operation id and idempotency key. The payload itself is not stored,
     * only its SHA-256.
     */
    private void insertPendingOperation(SQLiteDatabase database,String paperId,String mutation,int baseRevision,String payload,String now){ContentValues operation=new ContentValues();operation.put("operation_id",UUID.randomUUID().toString());operation.put("idempotency_key",UUID.randomUUID().toString());operation.put("aggregate_id",paperId);operation.put("mutation",mutation);operation.put("base_revision",baseRevision);operation.put("payload_sha256",Hashing.sha256(payload));operation.put("state","pending");operation.put("created_at",now);database.insertOrThrow("operations",null,operation);}
    /**
     * paperId may be null for events that do not belong to a paper, as used by
     * markOperationAttempt.
     */
    private void insertHistory(SQLiteDatabase database,String paperId,String event,String summary,String now){ContentValues history=new ContentValues();history.put("id",UUID.randomUUID().toString());history.put("paper_id",paperId);history.put("event_type",event);history.put("summary",summary);history.put("occurred_at",now);database.insertOrThrow("history",null,history);}
    /**
     * Falls back to "Imported paper" when the provider returns no cursor, no row or a null name.
     */
    private String queryDisplayName(ContentResolver resolver,Uri uri){try(Cursor cursor=resolver.query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){if(cursor!=null&&cursor.moveToFirst()&&!cursor.isNull(0))return cursor.getString(0);}return "Imported paper";}
    private static String cleanTitle(String value) { return InputPolicy.cleanTitle(value); }
    /**
     * Backslashes are escaped first, so the backslashes added by the later replacements are not
     * doubled.
     */
    private String jsonEscape(String value){return value.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n").replace("\r","\\r").replace("\t","\\t");}

    /**
     * Writes and hashes the same bytes in one pass, under the same 100 MB limit as
     * inspectOriginal. The flush and fsync happen before the result is returned, so the later
     * rename publishes content that is already on disk.
     */
    private CopyResult copyDurably(ContentResolver resolver,Uri source,File target)throws IOException{try{MessageDigest digest=MessageDigest.getInstance("SHA-256");long count=0;try(InputStream input=resolver.openInputStream(source);FileOutputStream output=new FileOutputStream(target)){if(input==null)throw new IOException("Selected document could not be opened");byte[]buffer=new byte[65536];int read;while((read=input.read(buffer))!=-1){count+=read;if(count>InputPolicy.MAX_ORIGINAL_BYTES)throw new IOException("Files larger than 100 MB are not supported yet");output.write(buffer,0,read);digest.update(buffer,0,read);}output.flush();output.getFD().sync();}return new CopyResult(count,Hashing.hex(digest.digest()));}catch(NoSuchAlgorithmException error){throw new IllegalStateException("SHA-256 is unavailable",error);}}

    /**
     * A PDF must open in PdfRenderer and have at least one page. An image is decoded for its
     * bounds only, without allocating pixels, and must report a positive width and height. Runtime
     * failures from either decoder are turned into IOException, so the callers' IOException
     * handlers delete the ".part" file.
     */
    private void validateDocument(File document,String mediaType)throws IOException{try{if("application/pdf".equals(mediaType)){try(ParcelFileDescriptor descriptor=ParcelFileDescriptor.open(document,ParcelFileDescriptor.MODE_READ_ONLY);PdfRenderer renderer=new PdfRenderer(descriptor)){if(renderer.getPageCount()<1)throw new IOException("PDF has no pages");}}else if(mediaType.startsWith("image/")){BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;BitmapFactory.decodeFile(document.getAbsolutePath(),options);if(options.outWidth<1||options.outHeight<1)throw new IOException("Image could not be read");}}catch(RuntimeException error){throw new IOException("Selected document could not be read",error);}}

    /**
     * The size and hex SHA-256 of the bytes actually written to the target file.
     */
    private record CopyResult(long byteCount,String sha256){}
}
