// Stand-in for GmsDocumentScanner of com.google.android.gms:play-services-mlkit-document-scanner
// (not served here). The scanner is the device's camera UI: the start intent targets the stand-in
// GmsDocumentScanningDelegateActivity, whose result (page images) the host program supplies.
// When that activity is not resolvable (not declared), the start task fails: no scanner module.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.documentscanner.internal.GmsDocumentScanningDelegateActivity;

public final class GmsDocumentScanner {
  public static final String EXTRA_GALLERY_IMPORT_ALLOWED = "gallery_import_allowed";
  public static final String EXTRA_PAGE_LIMIT = "page_limit";
  public static final String EXTRA_RESULT_FORMATS = "result_formats";
  public static final String EXTRA_SCANNER_MODE = "scanner_mode";

  private final GmsDocumentScannerOptions options;

  GmsDocumentScanner(GmsDocumentScannerOptions options) {
    this.options = options;
  }

  public Task<IntentSender> getStartScanIntent(Activity activity) {
    Intent intent = new Intent(activity, GmsDocumentScanningDelegateActivity.class)
        .putExtra(EXTRA_GALLERY_IMPORT_ALLOWED, options.galleryImportAllowed)
        .putExtra(EXTRA_PAGE_LIMIT, options.pageLimit)
        .putExtra(EXTRA_RESULT_FORMATS, options.resultFormats)
        .putExtra(EXTRA_SCANNER_MODE, options.scannerMode);
    if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
      return Tasks.forException(new ActivityNotFoundException(
          "document scanner activity not available: " + intent.getComponent().flattenToShortString()));
    }
    PendingIntent pendingIntent = PendingIntent.getActivity(
        activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return Tasks.forResult(pendingIntent.getIntentSender());
  }
}
