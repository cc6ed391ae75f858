// The start as users run it: mvn -q test -Dtest=ReportOCRExample -Dreport=FILE[,FILE...]
// Does the host's part only: starts MainActivity as Android would, sends each file to
// ReportOCR.recognize as the web page does, and prints the outcome.
package cn.jalnelix.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ReportOCRExample {
  @Test
  public void run() throws Exception {
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    for (String name : System.getProperty("report", "").split(",")) {
      if (name.isEmpty()) continue;
      JSObject data = new JSObject();
      data.put("data", "data:application/octet-stream;base64,"
        + Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(name))));
      PluginCall call = app.get().call("ReportOCR", "recognize", data);
      call.await(600);
      // The plugin frees its slot just after sending the outcome; a page waits as long.
      Thread.sleep(500);
      System.out.println(name);
      System.out.println(call.getRejected() != null ? "rejected: " + call.getRejected()
        : "pages=" + call.getResolved().getInt("pages") + "\n" + call.getResolved().getString("text"));
    }
    app.pause().stop().destroy();
  }
}
