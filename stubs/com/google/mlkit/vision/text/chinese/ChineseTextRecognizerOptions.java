// Stands in for ML Kit's Chinese options: the recognizer always reads simplified Chinese (chi_sim).
package com.google.mlkit.vision.text.chinese;

public class ChineseTextRecognizerOptions {
  public static class Builder {
    public ChineseTextRecognizerOptions build() {
      return new ChineseTextRecognizerOptions();
    }
  }
}
