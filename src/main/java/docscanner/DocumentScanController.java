/*
 * Turns caller ScannerOptions into an immutable ScannerOptionsInfo used for telemetry and into the
 * list of optional features the scanner module needs. The constructor copies options into a
 * ScannerOptionsBuilder, converts the numeric result-format codes to ResultFormat values, and
 * builds the feature list from the filter and cleanup flags. logScanFinished later reuses that
 * same config when it logs a finish event with the elapsed time and outcome, and it also records
 * the session through UsageLogger.
 */
package docscanner;

import mlkitshared.EventBuilder;
import mlkitshared.EventLogger;
import mlkitshared.EventLoggers;
import mlkitshared.EventType;
import mlkitshared.ImmutableLists;
import mlkitshared.ListBuilder;
import mlkitshared.ResultFormat;
import mlkitshared.ScanOutcome;
import mlkitshared.ScannerFinishInfo;
import mlkitshared.ScannerMode;
import mlkitshared.ScannerOptionsBuilder;
import mlkitshared.ScannerOptionsInfo;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.common.api.OptionalModuleApi;

import gmscommon.Feature;

import java.util.Arrays;

import mlkitcore.ContextHolder;
import mlkitcore.ScannerFeatures;

import scanner.ScannerOptions;

import telemetry.FinishEventDetails;
import telemetry.LogEvent;
import telemetry.UsageLogger;

public final class DocumentScanController implements OptionalModuleApi {
   public final ScannerOptionsInfo config;
   public final Feature[] features;
   public final EventLogger eventLogger;
   public final ScannerOptions options;
   public final UsageLogger logger;
   public static boolean started = false;
   public static int sessionCount = 0;

   public DocumentScanController(ScannerOptions options) {
      EventLogger eventLogger = EventLoggers.get();
      Context context = ContextHolder.getInstance().getApplicationContext();
      UsageLogger usageLogger = new UsageLogger(context);
      this.options = options;
      ScannerOptionsBuilder builder = new ScannerOptionsBuilder();
      // Detection mode, UI, auto-capture and debug are fixed here whatever the caller passed; only
      // the fields that follow are taken from options.
      builder.detectionMode = ScannerMode.MODE_AUTO;
      builder.uiEnabled = true;
      builder.scannerMode = options.scannerMode;
      builder.pageLimit = options.pageLimit;
      builder.galleryImportAllowed = options.galleryImportAllowed;
      builder.autoCaptureEnabled = true;
      builder.captureMode = options.captureMode;
      builder.filtersEnabled = options.filtersEnabled;
      builder.cleanupEnabled = options.cleanupEnabled;
      builder.debugMode = false;
      builder.sessionTag = options.sessionTag;
      // Starts with room for 4 formats and grows in the loop when more codes are given.
      Object[] formats = new Object[4];
      int[] formatCodes = options.resultFormats;
      int count = 0;
      int codeCount = formatCodes.length;

      for(int index = 0; index < codeCount; ++index) {
         int code = formatCodes[index];
         // 101 maps to JPEG and 102 to PDF; any other code still takes a slot as FORMAT_UNKNOWN
         // and is not dropped.
         ResultFormat format = code != 101 ? code != 102 ? ResultFormat.FORMAT_UNKNOWN : ResultFormat.FORMAT_PDF : ResultFormat.FORMAT_JPEG;
         // Grow the backing array when it is full
         int capacity = formats.length;
         int newCount = count + 1;
         // count + 1 wraps to a negative value only when count is already Integer.MAX_VALUE.
         if (newCount < 0) {
            throw new IllegalArgumentException("cannot store more than Integer.MAX_VALUE elements");
         }

         int newCapacity;
         if (newCount <= capacity) {
            newCapacity = capacity;
         } else {
            // Grows by about half plus one: with 5 codes, the fifth arrives with capacity 4 and
            // count 4, so the new capacity is 2 + 4 + 1 = 7.
            newCapacity = (capacity >> 1) + capacity + 1;
            // If that growth still falls short, the capacity becomes twice the highest power of
            // two in count.
            if (newCapacity < newCount) {
               int highestOneBit = Integer.highestOneBit(count);
               newCapacity = highestOneBit + highestOneBit;
            }

            // A negative result means the arithmetic overflowed, so the capacity is clamped to the
            // largest int.
            if (newCapacity < 0) {
               newCapacity = Integer.MAX_VALUE;
            }
         }

         // The array is copied only when the capacity actually changed; otherwise the element is
         // written in place.
         if (newCapacity > capacity) {
            formats = Arrays.copyOf(formats, newCapacity);
         }

         formats[count] = format;
         count = newCount;
      }

      // Only the first count entries are used, so unused trailing slots in the array are ignored.
      builder.resultFormats = ImmutableLists.fromArray(count, formats);
      builder.testMode = false;
      this.config = new ScannerOptionsInfo(builder);
      this.logger = usageLogger;
      this.eventLogger = eventLogger;
      // The initial 4 slots are enough, because at most three features are added below.
      ListBuilder featureList = new ListBuilder();
      featureList.contents = new Object[4];
      featureList.size = 0;
      // The base scanner feature is always first, so the list holds one to three entries.
      featureList.add(ScannerFeatures.SCANNER);
      if (options.filtersEnabled) {
         featureList.add(ScannerFeatures.FILTERS);
      }

      if (options.cleanupEnabled) {
         featureList.add(ScannerFeatures.CLEANUP);
      }

      featureList.frozen = true;
      Object[] contents = (Object[])featureList.contents;
      // toArray with a typed empty array produces the Feature[] returned by getOptionalFeatures.
      this.features = (Feature[])ImmutableLists.fromArray(featureList.size, contents).toArray(new Feature[0]);
   }

   @Override
   public final Feature[] getOptionalFeatures() {
      // Returns the same array instance on every call.
      return this.features;
   }

   /**
    * startElapsedRealtime must come from SystemClock.elapsedRealtime and startTimeMillis from the
    * wall clock, because each one is subtracted from or paired with the matching clock read below.
    */
   public final void logScanFinished(ScanOutcome outcome, long startElapsedRealtime, long startTimeMillis) {
      long elapsedRealtime = SystemClock.elapsedRealtime();
      long currentTimeMillis = System.currentTimeMillis();
      EventBuilder event = new EventBuilder();
      FinishEventDetails details = new FinishEventDetails();
      // The mask clears the sign bit, so a negative difference turns into a large positive value
      // instead of its absolute value; for example, -1 becomes Long.MAX_VALUE.
      details.durationMs = 9223372036854775807L & elapsedRealtime - startElapsedRealtime;
      details.outcome = outcome;
      details.options = this.config;
      event.scannerUiFinish = new ScannerFinishInfo(details);
      LogEvent logEvent = new LogEvent(event);
      EventLogger eventLogger = this.eventLogger;
      eventLogger.log(logEvent, EventType.ON_DEVICE_DOCUMENT_SCANNER_UI_FINISH);
      UsageLogger logger = this.logger;
      // The session record uses wall-clock times and the outcome's numeric code, while the event
      // above uses the monotonic duration.
      logger.logSession(outcome.code, startTimeMillis, currentTimeMillis);
   }
}
