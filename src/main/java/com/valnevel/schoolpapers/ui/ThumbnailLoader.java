/*
 * Loads a record's image or the first page of its PDF on a single background thread and caches the
 * result by the record's sha256() value. into() checks the cache on the caller's thread; on a miss
 * it queues render() and posts the result back to the view, leaving the view unchanged when
 * rendering fails.
 */
package com.valnevel.schoolpapers.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;
import android.widget.ImageView;

import com.valnevel.schoolpapers.data.OriginalRecord;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shows the first-page colour thumbnail owned by a record without blocking the UI thread. */
final class ThumbnailLoader {
    /**
     * One shared worker for the whole app: renders run one at a time in submission order.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * With the default entry size, the limit is 24 bitmaps, not 24 bytes; LruCache synchronizes
     * its own methods, so the worker and UI thread can both use it.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(24);

    private ThumbnailLoader() {}

    static void into(ImageView view, OriginalRecord record) {
        if (record == null) return;
        String key = record.sha256();
        Bitmap cached = CACHE.get(key);
        // A cache hit sets the bitmap directly, so callers are expected to run on the view's own
        // thread.
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Failed renders are not cached, so a later call for the same record tries again.
        WORK.execute(() -> {
            Bitmap bitmap = render(record);
            if (bitmap != null) {
                CACHE.put(key, bitmap);
                // The decode happens off the main thread, but setImageBitmap must run on it, so it
                // is posted back to the view.
                view.post(() -> view.setImageBitmap(bitmap));
            }
        });
    }

    private static Bitmap render(OriginalRecord record) {
        try {
            File file = new File(record.path());
            if (!file.isFile()) return null;
            // Anything not declared as PDF is decoded as an image; reading only the bounds first
            // avoids loading the full bitmap just to measure it.
            if (!record.mediaType().equals("application/pdf")) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Sample size aims for about 160×200 pixels: a 3200×2400 image gives max(20, 12) =
                // 20, and anything smaller than the target keeps 1.
                options.inSampleSize = Math.max(1, Math.max(bounds.outWidth / 160, bounds.outHeight / 200));
                return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            }
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor);
                 PdfRenderer.Page page = renderer.openPage(0)) {
                Bitmap bitmap = Bitmap.createBitmap(160, 200, Bitmap.Config.ARGB_8888);
                // Filled white first so transparent areas of the PDF page show as white paper;
                // with no clip or transform, the page is scaled to the bitmap's size.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            }
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
    }
}
