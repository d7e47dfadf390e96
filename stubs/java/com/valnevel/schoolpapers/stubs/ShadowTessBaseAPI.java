/*
 * Stand-in for the native engine of tess-two's TessBaseAPI, whose libraries are Android's and
 * cannot load on this JVM. This Robolectric shadow replaces only those parts: it skips loading the
 * libraries, keeps the data path and language that init checked, writes the page image as a PNG
 * and hands it to Debian's tesseract command with that language data.
 */
package com.valnevel.schoolpapers.stubs;

import android.graphics.Bitmap;

import com.googlecode.tesseract.android.TessBaseAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

@Implements(TessBaseAPI.class)
public class ShadowTessBaseAPI {
    private String dataPath;
    private String language;
    private File image;

    @Implementation
    protected static void __staticInitializer__() {
        // The Android native libraries are not loaded.
    }

    @Implementation
    protected long nativeConstruct() {
        return 1;
    }

    @Implementation
    protected boolean nativeInitOem(long nativeData, String dataPath, String language, int ocrEngineMode) {
        this.dataPath = dataPath;
        this.language = language;
        return true;
    }

    @Implementation
    protected void setImage(Bitmap bitmap) {
        deleteImage();
        try {
            image = File.createTempFile("tess-page", ".png");
            try (FileOutputStream output = new FileOutputStream(image)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("Failed to read bitmap");
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    @Implementation
    protected String nativeGetUTF8Text(long nativeData) {
        if (image == null) throw new IllegalStateException("No image was set");
        try {
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout",
                    "--tessdata-dir", new File(dataPath, "tessdata").getPath(), "-l", language)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("tesseract exited with " + process.exitValue());
            return text;
        } catch (IOException | InterruptedException error) {
            throw new IllegalStateException("tesseract could not read the page", error);
        }
    }

    @Implementation
    protected void nativeClear(long nativeData) {
        deleteImage();
    }

    @Implementation
    protected void nativeEnd(long nativeData) {
        deleteImage();
    }

    private void deleteImage() {
        if (image != null) image.delete();
        image = null;
    }
}
