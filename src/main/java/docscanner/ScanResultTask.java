/*
 * Turns a scanner activity result into a ScanningResult and completes the TaskCompletionSource
 * with either that result or an IllegalStateException. Only RESULT_OK (-1) with non-null data is
 * processed. Each image Uri and the optional PDF Uri pass through helper.e, and a null from any of
 * those calls fails the whole result. The finally block passes the intent's session id to helper.d
 * whenever data is non-null, even when completing the task throws.
 */
package docscanner;

import android.content.Intent;
import android.net.Uri;

import androidx.biometric.u_2;

import scanner.ScanningResult;

import tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public final class ScanResultTask implements Runnable {
   public final u_2 helper;
   public final Intent data;
   public final TaskCompletionSource completer;
   public final int resultCode;

   public ScanResultTask(u_2 helper, int resultCode, Intent data, TaskCompletionSource completer) {
      this.helper = helper;
      this.resultCode = resultCode;
      this.data = data;
      this.completer = completer;
   }

   @Override
   public final void run() {
      try {
         Intent data = this.data;
         u_2 helper = this.helper;
         Object result = null;
         if (this.resultCode == -1 && data != null) {
            List imageUris = data.getParcelableArrayListExtra("uri_array_extra_result_image_uris");
            ArrayList<String> imageHashes = data.getStringArrayListExtra("string_array_extra_result_image_hashes");
            Uri pdfUri = (Uri)data.getParcelableExtra("uri_extra_result_pdf_uri");
            // When the page count is missing, it defaults to 0.
            int pageCount = data.getIntExtra("int_extra_result_page_count", 0);
            ArrayList copiedImages = new ArrayList<>();
            boolean imagesCopied = true;
            // A null or empty image list leaves copiedImages empty, and processing still goes on
            // to the PDF step.
            if (imageUris != null && !imageUris.isEmpty()) {
               int size = imageUris.size();
               for (int i = 0; i < size; i++) {
                  // Stops at the first null: with three images and a null for the second,
                  // imagesCopied becomes false and no result is built.
                  Uri copiedImage = helper.e((Uri)imageUris.get(i), ".jpg");
                  if (copiedImage == null) {
                     imagesCopied = false;
                     break;
                  }

                  copiedImages.add(copiedImage);
               }
            }

            if (imagesCopied) {
               Uri copiedPdf = null;
               // With no PDF Uri the result is built with a null PDF; a PDF Uri that helper.e maps
               // to null leaves result null, so the task fails.
               if (pdfUri != null) {
                  copiedPdf = helper.e(pdfUri, ".pdf");
                  if (copiedPdf != null) {
                     result = ScanningResult.create(copiedImages, imageHashes, copiedPdf, pageCount);
                  }
               } else {
                  result = ScanningResult.create(copiedImages, imageHashes, copiedPdf, pageCount);
               }
            }
         }

         TaskCompletionSource completer = this.completer;
         // Covers every failure path: a cancelled result, missing data, or a null from helper.e.
         if (result == null) {
            completer.setException(new IllegalStateException("Failed to handle result"));
         } else {
            completer.setResult(result);
         }
      } finally {
         // The scanning session is released whether or not the result was handled
         Intent sessionData = this.data;
         if (sessionData != null) {
            u_2 helper = this.helper;
            // If the session id extra is absent, null is passed to helper.d as is.
            String sessionId = sessionData.getStringExtra("string_extra_session_id");
            helper.d(sessionId);
         }

      }

   }
}
