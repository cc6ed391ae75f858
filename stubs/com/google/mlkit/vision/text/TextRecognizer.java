// Stands in for ML Kit's Chinese TextRecognizer, whose engine is an Android native library: the
// reading is handed to Debian's Tesseract (tesseract-ocr, tesseract-ocr-chi-sim).
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer {
  private final ExecutorService reader = Executors.newSingleThreadExecutor();

  TextRecognizer() {}

  public Task<Text> process(InputImage image) {
    File png;
    // Written on the caller's thread, since the caller recycles the bitmap once it stops waiting.
    try {
      png = File.createTempFile("mlkit-", ".png");
      try (FileOutputStream output = new FileOutputStream(png)) {
        image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, output);
      }
    } catch (IOException error) {
      return Tasks.forException(error);
    }
    return Tasks.call(reader, () -> {
      try {
        Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "chi_sim")
          .redirectError(ProcessBuilder.Redirect.DISCARD)
          .start();
        String output = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int status = tesseract.waitFor();
        if (status != 0) throw new IOException("tesseract exited with " + status);
        // Tesseract may end a page with a form feed, which is not part of the text.
        return new Text(output.endsWith("\f") ? output.substring(0, output.length() - 1) : output);
      } finally {
        //noinspection ResultOfMethodCallIgnored
        png.delete();
      }
    });
  }

  // Not shutdownNow: a reading already handed over still runs, so its temporary file is deleted.
  public void close() {
    reader.shutdown();
  }
}
