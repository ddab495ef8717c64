// Stand-in for TextRecognition of com.google.mlkit:text-recognition (ML Kit's on-device text
// recognition, native code that runs only on a device): hands out a recognizer that reads the
// image with Debian's tesseract.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
  private TextRecognition() {}

  public static TextRecognizer getClient(TextRecognizerOptions options) {
    return new TextRecognizer(options);
  }
}
