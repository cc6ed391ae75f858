/*
 * Exercises the ReportOCR plugin end to end under Robolectric: each test starts MainActivity,
 * sends a JSObject through the bridge's call method, and waits on the returned PluginCall for a
 * resolved text and page count or a rejection message. recognizeOnNewStart builds a fresh activity
 * and stores it in app, and recognize then reuses that stored activity, so within a test recognize
 * works only after a recognizeOnNewStart. Report samples come from the test classpath as base64
 * data URLs.
 */
package cn.jalnelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.util.Base64;

// Every job goes through MainActivity and the bridge, as the app joins the plugin.
@RunWith(RobolectricTestRunner.class)
public class ReportOCRPluginTest {
  /**
   * Rejection messages the plugin must send word for word.
   */
  private static final String INVALID = "报告文件无效或过大";
  private static final String FAILED = "报告没有识别完成，请换一张清晰图片或拆分 PDF 后重试";
  /**
   * Text expected from lines.png and turned.jpg once all whitespace is removed, as text() compares
   * it.
   */
  private static final String LINES = "血常规检查报告白细胞计数正常";

  /**
   * The plugin's job files are looked for here under the report-ocr- prefix.
   */
  private final File cache = RuntimeEnvironment.getApplication().getCacheDir();
  private ActivityController<MainActivity> app;

  /**
   * The resource must exist on the test classpath; the data URL has an empty media type.
   */
  private static String resource(String name) throws Exception {
    try (InputStream input = ReportOCRPluginTest.class.getResourceAsStream("/" + name)) {
      return "data:;base64," + Base64.getEncoder().encodeToString(input.readAllBytes());
    }
  }

  // A new start each time, since the plugin frees its slot only after sending the outcome.
  private PluginCall recognizeOnNewStart(String data) throws Exception {
    app = Robolectric.buildActivity(MainActivity.class).setup();
    return recognize(data);
  }

  private PluginCall recognize(String data) throws Exception {
    JSObject arguments = new JSObject();
    if (data != null) arguments.put("data", data);
    return app.get().call("ReportOCR", "recognize", arguments);
  }

  /**
   * Fails the test when neither resolve nor reject arrives within 120 seconds.
   */
  private static PluginCall outcome(PluginCall call) throws Exception {
    assertTrue("no outcome", call.await(120));
    return call;
  }

  /**
   * Expects a resolved call, and strips spaces and line breaks so OCR layout does not affect
   * comparisons.
   */
  private static String text(PluginCall call) throws Exception {
    return outcome(call).getResolved().getString("text").replaceAll("\\s", "");
  }

  @Test
  public void startDeletesOnlyLeftOverReportFiles() throws Exception {
    File orphan = new File(cache, "report-ocr-old.pdf");
    File other = new File(cache, "notes.txt");
    // Both files must be new, or the check below would prove nothing.
    assertTrue(orphan.createNewFile() && other.createNewFile());
    Robolectric.buildActivity(MainActivity.class).setup();
    assertFalse(orphan.exists());
    assertTrue(other.exists());
  }

  @Test
  public void refusesReportsThatCannotBeRead() throws Exception {
    // The first four calls share one start, so these refusals must not leave the slot taken; the
    // oversized body is 22 MiB of characters.
    assertEquals(INVALID, outcome(recognizeOnNewStart(null)).getRejected());
    assertEquals(INVALID, outcome(recognize("lines.png")).getRejected());
    assertEquals(INVALID, outcome(recognize("data:," + "A".repeat(22 * 1024 * 1024))).getRejected());
    assertEquals(FAILED, outcome(recognize("data:no-comma")).getRejected());
    // Undecodable data and a blank picture each need a fresh start.
    assertEquals(FAILED, outcome(recognizeOnNewStart("data:;base64,bm90IGEgcGljdHVyZQ==")).getRejected());
    assertEquals("没有识别到文字，请换一张清晰图片或 PDF", outcome(recognizeOnNewStart(resource("blank.png"))).getRejected());
  }

  @Test
  public void readsPictureWhileRefusingASecondJob() throws Exception {
    PluginCall first = recognizeOnNewStart(resource("lines.png"));
    // Refused while the first job still runs, which assumes reading lines.png outlasts this call.
    assertEquals("正在识别另一份报告，请稍候", outcome(recognize(resource("lines.png"))).getRejected());
    assertTrue(text(first).contains(LINES));
    assertEquals(1, first.getResolved().getInt("pages"));
  }

  @Test
  public void readsTurnedJpegUpright() throws Exception {
    assertTrue(text(recognizeOnNewStart(resource("turned.jpg"))).contains(LINES));
  }

  @Test
  public void readsEachPdfPageUnderItsHeader() throws Exception {
    // pages.pdf has two pages; the regex below wants each page's text after a "第 N 页" header line
    // and a blank line after it, and the page text may not contain 第.
    PluginCall call = recognizeOnNewStart(resource("pages.pdf"));
    assertEquals("第1页血常规检查报告第2页肝功能检查报告", text(call));
    assertEquals(2, call.getResolved().getInt("pages"));
    assertTrue(call.getResolved().getString("text").matches("第 1 页\n[^第]+\n\n第 2 页\n[^第]+\n\n"));
  }

  @Test
  public void cancelResolvesAtOnceAndTheJobRejects() throws Exception {
    PluginCall job = recognizeOnNewStart(resource("lines.png"));
    // Cancel resolves without waiting, while the job itself ends with a rejection.
    assertNotNull(app.get().call("ReportOCR", "cancel", new JSObject()).getResolved());
    assertEquals("已取消识别", outcome(job).getRejected());
  }

  @Test
  public void destroyDuringAJobRejectsItAndRemovesItsFile() throws Exception {
    PluginCall job = recognizeOnNewStart(resource("lines.png"));
    app.pause().stop().destroy();
    assertNotNull(outcome(job).getRejected());
    // The file is deleted just after the rejection is sent.
    Thread.sleep(500);
    // Only names with the plugin's prefix count, so unrelated cache files do not fail the test.
    assertEquals(0, cache.list((dir, name) -> name.startsWith("report-ocr-")).length);
  }
}
