// Stands in for ML Kit's InputImage: the bitmap that the recognizer reads.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
  private final Bitmap bitmap;

  private InputImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  // The plugin turns its bitmaps upright itself and always passes 0, so the rotation is not read.
  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return new InputImage(bitmap);
  }

  public Bitmap getBitmap() {
    return bitmap;
  }
}
