// Stand-in for GmsDocumentScanningDelegateActivity of
// com.google.android.gms:play-services-mlkit-document-scanner (not served here): the activity the
// scanner's start intent targets, on a device the camera UI. There is no camera here: the host
// program answers the launch with page images (GmsDocumentScanningResult.toActivityResultIntent());
// an instance that is really started closes as cancelled, as the UI does when the user backs out.
package com.google.mlkit.vision.documentscanner.internal;

import android.app.Activity;
import android.os.Bundle;

public class GmsDocumentScanningDelegateActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setResult(RESULT_CANCELED);
    finish();
  }
}
