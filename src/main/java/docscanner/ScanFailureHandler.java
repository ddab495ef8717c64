/*
 * Failure listener that logs the exception under the tag GmsDocScanDelAct when that tag's error
 * level is loggable, then calls g on the delegate activity. The activity is stored as Object and
 * cast on each failure, so a non-delegate object fails with ClassCastException.
 */
package docscanner;

import android.util.Log;

import com.google.mlkit.vision.documentscanner.internal.GmsDocumentScanningDelegateActivity;

import tasks.OnFailureListener;

public final class ScanFailureHandler implements OnFailureListener {
   public final Object activity;

   public ScanFailureHandler(Object activity) {
      this.activity = activity;
   }

   @Override
   public final void onFailure(Exception e) {
      GmsDocumentScanningDelegateActivity delegateActivity = (GmsDocumentScanningDelegateActivity)this.activity;
      if (Log.isLoggable("GmsDocScanDelAct", 6)) {
         Log.e("GmsDocScanDelAct", "Failed to handle scanning result", e);
      }

      // Runs whether or not the log line was written.
      delegateActivity.g();
   }
}
