/*
 * Takes a report passed from JavaScript as a data URL, decodes it and writes it to a temporary
 * cache file. It then runs ML Kit Chinese text recognition on either one rendered bitmap per PDF
 * page or a single orientation-corrected image. The call resolves with the combined text and the
 * page count. All work runs on one background thread. The `running` flag admits only one job at a
 * time, and the `cancelled` flag is checked between pages and once more at the end.
 */
package cn.jalnelix.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKit;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "ReportOCR")
public class ReportOCRPlugin extends Plugin {
  /**
   * Every temporary file gets this prefix, which is how load() finds and deletes files left behind
   * by a run that never reached its cleanup.
   */
  private static final String CACHE_PREFIX = "report-ocr-";
  private static final int MAX_INPUT_BYTES = 15 * 1024 * 1024;
  /**
   * Checked on the whole data URL before decoding. Base64 turns 3 bytes into 4 characters, so
   * MAX_INPUT_BYTES of payload is about 20 MiB of text, leaving room for the header.
   */
  private static final int MAX_BASE64_LENGTH = 22 * 1024 * 1024;
  /**
   * Only checked after each PDF page, so the text can exceed this by up to one page before the run
   * stops; image text is not checked.
   */
  private static final int MAX_TEXT_CHARS = 100_000;
  /**
   * Pixel budget for images only; PDF pages are sized by RENDER_LONG_EDGE instead.
   */
  private static final long MAX_OCR_PIXELS = 9_000_000;
  private static final int RENDER_LONG_EDGE = 3072;

  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Claimed with compareAndSet in recognize and cleared only in the worker's finally block, so
   * overlapping calls are rejected rather than queued.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  private final AtomicBoolean cancelled = new AtomicBoolean(false);

  @Override
  public void load() {
    File cacheDir = getContext().getCacheDir();
    // listFiles returns null when the directory cannot be read, hence the check below.
    File[] orphaned = cacheDir.listFiles((dir, name) -> name.startsWith(CACHE_PREFIX));
    if (orphaned != null) {
      for (File file : orphaned) {
        //noinspection ResultOfMethodCallIgnored
        file.delete();
      }
    }
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    // Only sets the flag and resolves at once. A page already inside ML Kit still runs to
    // completion, and recognize clears the flag when it starts, so a cancel sent before a job has
    // no effect on it.
    cancelled.set(true);
    call.resolve();
  }

  @PluginMethod
  public void recognize(PluginCall call) {
    String data = call.getString("data");
    // These checks run before the running slot is claimed, so a bad argument never blocks a later
    // call.
    if (data == null || !data.startsWith("data:") || data.length() > MAX_BASE64_LENGTH) {
      call.reject("报告文件无效或过大");
      return;
    }
    if (!running.compareAndSet(false, true)) {
      call.reject("正在识别另一份报告，请稍候");
      return;
    }
    // Cleared only after winning the slot, so a stale cancel from an earlier job cannot stop this
    // one.
    cancelled.set(false);
    worker.execute(() -> {
      TextRecognizer recognizer = null;
      File source = null;
      try {
        // Everything after the first comma is the payload; the declared media type is ignored, and
        // the format is detected from the bytes.
        int commaIndex = data.indexOf(',');
        if (commaIndex < 0) throw new IllegalArgumentException();
        byte[] bytes = Base64.decode(data.substring(commaIndex + 1), Base64.DEFAULT);
        if (bytes.length > MAX_INPUT_BYTES) throw new IllegalArgumentException();
        // A PDF file starts with the "%PDF" signature
        boolean pdf = bytes.length >= 4
          && bytes[0] == '%'
          && bytes[1] == 'P'
          && bytes[2] == 'D'
          && bytes[3] == 'F';

        // Written to disk because PdfRenderer needs a file descriptor, while BitmapFactory and
        // ExifInterface read from a path.
        source = File.createTempFile(CACHE_PREFIX, pdf ? ".pdf" : ".image", getContext().getCacheDir());
        try (FileOutputStream output = new FileOutputStream(source)) {
          output.write(bytes);
        }

        MlKit.initialize(getContext());
        recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
        StringBuilder combined = new StringBuilder();
        int pageCount = 1;
        boolean hasCharacters = false;

        if (pdf) {
          try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
               PdfRenderer renderer = new PdfRenderer(descriptor)) {
            pageCount = renderer.getPageCount();
            for (int index = 0; index < pageCount; index += 1) {
              if (cancelled.get()) throw new CancellationException();
              PdfRenderer.Page page = renderer.openPage(index);
              try {
                int width = page.getWidth();
                int height = page.getHeight();
                // Pages are scaled up or down so the long edge is 3072. For example, a 612x792
                // page gets scale 3072/792 ≈ 3.879, giving a 2374x3072 bitmap.
                float scale = RENDER_LONG_EDGE / (float) Math.max(width, height);
                Bitmap bitmap = Bitmap.createBitmap(
                  Math.max(1, Math.round(width * scale)),
                  Math.max(1, Math.round(height * scale)),
                  Bitmap.Config.ARGB_8888
                );
                try {
                  // A new bitmap starts transparent, so it is filled white first to give the page
                  // an opaque background.
                  new Canvas(bitmap).drawColor(Color.WHITE);
                  page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                  combined.append("第 ").append(index + 1).append(" 页\n");
                  String pageText = recognizeBitmap(recognizer, bitmap);
                  // Blank pages still add their header, so this flag, not the builder's length,
                  // decides whether anything was read.
                  hasCharacters = hasCharacters || !pageText.trim().isEmpty();
                  combined.append(pageText).append("\n\n");
                } finally {
                  bitmap.recycle();
                }
              } finally {
                page.close();
              }
              if (combined.length() > MAX_TEXT_CHARS) {
                throw new IllegalArgumentException("报告文字较多，请分成几份整理");
              }
            }
          }
        } else {
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          bounds.inJustDecodeBounds = true;
          // Reads only the dimensions; non-positive values mean the file is not a decodable image.
          BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
          if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IllegalArgumentException();
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = 1;
          // The long cast keeps the product from overflowing int. For example, 4000x3000 is
          // 12,000,000 pixels, so the sample size doubles to 2, giving 2000x1500 = 3,000,000.
          while ((long) bounds.outWidth * bounds.outHeight / options.inSampleSize / options.inSampleSize > MAX_OCR_PIXELS) {
            options.inSampleSize *= 2;
          }
          Bitmap sampled = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
          if (sampled == null) throw new IllegalArgumentException();
          try {
            Matrix orientation = orientationOf(source);
            Bitmap corrected = Bitmap.createBitmap(sampled, 0, 0, sampled.getWidth(), sampled.getHeight(), orientation, true);
            try {
              String text = recognizeBitmap(recognizer, corrected);
              hasCharacters = !text.trim().isEmpty();
              combined.append(text);
            } finally {
              if (corrected != sampled) corrected.recycle();
            }
          } finally {
            sampled.recycle();
          }
        }

        // Catches a cancel made while the single image or the last page was being recognized.
        if (cancelled.get()) throw new CancellationException();
        if (!hasCharacters) {
          call.reject("没有识别到文字，请换一张清晰图片或 PDF");
          return;
        }
        JSObject result = new JSObject();
        result.put("text", combined.toString());
        result.put("pages", pageCount);
        call.resolve(result);
      } catch (CancellationException error) {
        call.reject("已取消识别");
      } catch (Exception error) {
        // Every other failure, including the text-limit exception and its own message, is reported
        // with this one generic message.
        call.reject("报告没有识别完成，请换一张清晰图片或拆分 PDF 后重试");
      } finally {
        if (recognizer != null) recognizer.close();
        if (source != null) {
          //noinspection ResultOfMethodCallIgnored
          source.delete();
        }
        // Cleared last, so a new job cannot start before this one's recognizer and file are
        // released.
        running.set(false);
      }
    });
  }

  private String recognizeBitmap(TextRecognizer recognizer, Bitmap bitmap) throws Exception {
    InputImage image = InputImage.fromBitmap(bitmap, 0);
    // Blocks the worker for up to 60 seconds. A timeout or interruption throws and ends in the
    // generic rejection.
    Text result = Tasks.await(recognizer.process(image), 60, TimeUnit.SECONDS);
    return result.getText();
  }

  /**
   * Returns a matrix that undoes the EXIF orientation; a missing tag or a failed read leaves the
   * identity matrix.
   */
  private Matrix orientationOf(File file) {
    Matrix matrix = new Matrix();
    try {
      ExifInterface exif = new ExifInterface(file.getAbsolutePath());
      switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
        case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
        case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
        // Transpose is built as a 90-degree rotation followed by a horizontal mirror; transverse
        // uses 270 degrees.
        case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
        case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
        default: break;
      }
    } catch (Exception ignored) {}
    return matrix;
  }

  @Override
  protected void handleOnDestroy() {
    cancelled.set(true);
    // Interrupts the worker, so a job blocked in Tasks.await fails and still runs its cleanup.
    worker.shutdownNow();
    super.handleOnDestroy();
  }
}
