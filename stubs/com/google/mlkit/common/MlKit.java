// Stands in for ML Kit's entry point (not served here); the Tesseract-backed recognizer needs no
// set-up.
package com.google.mlkit.common;

import android.content.Context;

public class MlKit {
  public static void initialize(Context context) {}
}
