// Stand-in for TextRecognizerOptions of com.google.mlkit:text-recognition (ML Kit's on-device Latin
// script recognizer, runs only on a device): selects the Tesseract language the stand-in reads with.
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
  public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("eng");

  private final String tesseractLanguages;

  private TextRecognizerOptions(String tesseractLanguages) {
    this.tesseractLanguages = tesseractLanguages;
  }

  public String getTesseractLanguages() {
    return tesseractLanguages;
  }
}
