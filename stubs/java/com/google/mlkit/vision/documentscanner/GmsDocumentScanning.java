// Stand-in for GmsDocumentScanning of com.google.android.gms:play-services-mlkit-document-scanner
// (not served here): hands out a scanner client for the given options.
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {
  private GmsDocumentScanning() {}

  public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
    return new GmsDocumentScanner(options);
  }
}
