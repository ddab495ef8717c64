// Stand-in for GmsDocumentScannerOptions of com.google.android.gms:play-services-mlkit-document-scanner
// (not served here): the settings the scanner activity is started with.
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScannerOptions {
  public static final int SCANNER_MODE_FULL = 1;
  public static final int RESULT_FORMAT_JPEG = 101;
  public static final int RESULT_FORMAT_PDF = 102;

  final boolean galleryImportAllowed;
  final int pageLimit;
  final int[] resultFormats;
  final int scannerMode;

  private GmsDocumentScannerOptions(Builder builder) {
    galleryImportAllowed = builder.galleryImportAllowed;
    pageLimit = builder.pageLimit;
    resultFormats = builder.resultFormats;
    scannerMode = builder.scannerMode;
  }

  public static final class Builder {
    private boolean galleryImportAllowed;
    private int pageLimit;
    private int[] resultFormats = {RESULT_FORMAT_JPEG};
    private int scannerMode = SCANNER_MODE_FULL;

    public Builder setGalleryImportAllowed(boolean allowed) {
      galleryImportAllowed = allowed;
      return this;
    }

    public Builder setPageLimit(int limit) {
      pageLimit = limit;
      return this;
    }

    public Builder setResultFormats(int format, int... moreFormats) {
      int[] formats = new int[moreFormats.length + 1];
      formats[0] = format;
      System.arraycopy(moreFormats, 0, formats, 1, moreFormats.length);
      resultFormats = formats;
      return this;
    }

    public Builder setScannerMode(int mode) {
      scannerMode = mode;
      return this;
    }

    public GmsDocumentScannerOptions build() {
      return new GmsDocumentScannerOptions(this);
    }
  }
}
