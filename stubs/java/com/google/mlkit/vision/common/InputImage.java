// Stand-in for InputImage of com.google.mlkit:vision-common, which comes with ML Kit's on-device
// text recognition (runs only on a device): an image handed to the recognizer stand-in.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
  private final Bitmap bitmap;
  private final int rotationDegrees;

  private InputImage(Bitmap bitmap, int rotationDegrees) {
    this.bitmap = bitmap;
    this.rotationDegrees = rotationDegrees;
  }

  /** rotationDegrees: clockwise turn (0, 90, 180 or 270) that makes the bitmap upright. */
  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    if (rotationDegrees % 90 != 0 || rotationDegrees < 0 || rotationDegrees > 270) {
      throw new IllegalArgumentException("rotationDegrees must be 0, 90, 180 or 270: " + rotationDegrees);
    }
    return new InputImage(bitmap, rotationDegrees);
  }

  public Bitmap getBitmapInternal() {
    return bitmap;
  }

  public int getRotationDegrees() {
    return rotationDegrees;
  }
}
