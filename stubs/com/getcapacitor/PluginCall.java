// Stands in for Capacitor's PluginCall: one call from the web page, with its data and its outcome,
// which the caller can wait for.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {
  private final JSObject data;
  // Counted down by resolve or reject, which plugins call from their own threads.
  private final CountDownLatch done = new CountDownLatch(1);
  private JSObject resolved;
  private String rejected;

  PluginCall(JSObject data) {
    this.data = data;
  }

  /** Null when the key is absent or holds no string. */
  public String getString(String key) {
    Object value = data.opt(key);
    return value instanceof String ? (String) value : null;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    resolved = result;
    done.countDown();
  }

  public void reject(String message) {
    rejected = message;
    done.countDown();
  }

  /** For the caller: false when neither resolve nor reject came within the time. */
  public boolean await(long seconds) throws InterruptedException {
    return done.await(seconds, TimeUnit.SECONDS);
  }

  public JSObject getResolved() {
    return resolved;
  }

  public String getRejected() {
    return rejected;
  }
}
