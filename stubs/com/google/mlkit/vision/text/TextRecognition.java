// Stands in for ML Kit's TextRecognition: makes the Tesseract-backed recognizer.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public class TextRecognition {
  public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
    return new TextRecognizer();
  }
}
