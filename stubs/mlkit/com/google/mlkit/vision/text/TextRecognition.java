/*
 * Stand-in for ML Kit's TextRecognition (see the README): ML Kit's recognizer is a native library
 * built only for Android, so recognition is handed to Debian's tesseract (tesseract-ocr with its
 * English data). process() writes the image as a PNG and returns a real Task that gives the text
 * that tesseract reads, or fails when tesseract fails.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) { return new Tesseract(); }

    private static final class Tesseract implements TextRecognizer {
        private final ExecutorService worker = Executors.newSingleThreadExecutor();

        @Override
        public Task<Text> process(InputImage image) {
            // The image is encoded at once, so the caller may recycle its bitmap when the task ends.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
            return Tasks.call(worker, () -> new Text(read(png.toByteArray())));
        }

        private static String read(byte[] png) throws IOException, InterruptedException {
            File file = File.createTempFile("ocr-", ".png");
            try {
                try (OutputStream out = new FileOutputStream(file)) { out.write(png); }
                Process process = new ProcessBuilder("tesseract", file.getPath(), "stdout")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String text;
                try (InputStream in = process.getInputStream()) { text = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
                if (process.waitFor() != 0) throw new IOException("tesseract failed");
                return text.trim();
            } finally { file.delete(); }
        }

        @Override
        public void close() { worker.shutdown(); }
    }
}
