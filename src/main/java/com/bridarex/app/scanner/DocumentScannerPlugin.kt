/*
 * Exposes a Capacitor plugin that launches the ML Kit document scanner, post-processes each
 * returned page image and resolves the JavaScript call with JPEG pages, recognized text, quality
 * metrics and a PDF. A scan call is stored as the single pending call and guarded by two
 * main-thread timeouts. It is settled by whichever of the activity result, a timeout or a launch
 * failure clears it first. On a successful result, a background thread processes the pages in a
 * small worker pool: each page is resized, colour-enhanced, border-trimmed, padded to paper
 * proportions, read by text recognition, deskewed and scored for quality. The pages are then
 * deduplicated by normalized OCR text, and a PDF with near-invisible text over each page image is
 * built, with the scanner's own PDF as fallback.
 */
package com.bridarex.app.scanner

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

@CapacitorPlugin(
    name = "DocumentScanner",
    requestCodes = [DocumentScannerPlugin.SCAN_REQUEST_CODE],
)
class DocumentScannerPlugin : Plugin() {
    /**
     * Reports availability unconditionally: it resolves with available set to true without
     * querying the scanner module, so missing scanner support only shows up later as an
     * unavailable result from scan.
     */
    @PluginMethod
    fun isAvailable(call: PluginCall) {
        call.resolve(JSObject().apply { put("available", true) })
    }

    /**
     * Holds the one scan call awaiting an outcome. Every settling path copies it, sets it to null
     * and then settles the copy, so later callbacks or timeouts that find null do nothing.
     */
    private var pendingCall: PluginCall? = null
    /**
     * Per-call options captured by scan and read back when the result arrives; they are reset to
     * the defaults whenever the pending call is settled.
     */
    private var pendingScanColorMode: ScanColorMode = ScanColorMode.COLOR
    private var pendingIncludeOriginalPages: Boolean = false
    /**
     * Stays null when registration in load fails, in which case launchScanner falls back to the
     * activity's request-code based launch.
     */
    private var scanLauncher: ActivityResultLauncher<IntentSenderRequest>? = null
    private var startIntentTimeoutRunnable: Runnable? = null
    private var resultCallbackTimeoutRunnable: Runnable? = null
    /**
     * Both timeouts are posted here, so they run on the main thread, the same thread as the
     * start-intent success listener and the activity result callbacks that also touch the pending
     * fields.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun load() {
        super.load()
        // Registers the result launcher once when the plugin loads; the lambda forwards the result
        // code and data into the same handler used by the request-code path.
        scanLauncher = try {
            bridge.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
                handleScanActivityResult(result.resultCode, result.data)
            }
        } catch (error: Exception) {
            Log.w(LOG_TAG, "[BridaRex][DocumentScanner] scanner result launcher registration failed", error)
            null
        }
    }

    @PluginMethod
    fun scan(call: PluginCall) {
        val currentActivity = activity
        // Without an attached activity the scanner cannot be started, so the call is rejected at
        // once and no pending state is touched.
        if (currentActivity == null) {
            call.reject("no_activity")
            return
        }
        // Only one scan is tracked at a time; a previous unsettled call is resolved as cancelled,
        // which also clears its timeouts, before the new call takes its place.
        if (pendingCall != null) {
            Log.w(LOG_TAG, "[BridaRex][DocumentScanner] replacing stale pending scan call")
            resolvePending(cancelledResult())
        }

        // A missing pageLimit uses the default of 10, and any value below 1 is raised to 1 by the
        // builder call below, so 0 or -3 both request a single page.
        val pageLimit = call.getInt("pageLimit") ?: DEFAULT_PAGE_LIMIT
        val colorMode = scanColorModeFrom(call)
        // colorMode and includeOriginalPages do not affect the scanner options; they are only
        // applied in post-processing after the scanner returns.
        val includeOriginalPages = call.getBoolean("includeOriginalPages", false) ?: false
        val scanOptions = GmsDocumentScannerOptions.Builder().apply {
            // Gallery import is turned off, so pages can only come from the camera.
            setGalleryImportAllowed(false)
            setPageLimit(pageLimit.coerceAtLeast(1))
            // Request both a PDF and JPEG page images from the scanner module.
            setResultFormats(
                GmsDocumentScannerOptions.RESULT_FORMAT_PDF,
                GmsDocumentScannerOptions.RESULT_FORMAT_JPEG,
            )
            setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
        }.build()

        // The pending state and the start timeout are set before asking for the start intent, so a
        // Task that never completes is still settled after 15 seconds by the timeout runnable.
        pendingCall = call
        pendingScanColorMode = colorMode
        pendingIncludeOriginalPages = includeOriginalPages
        startStartIntentTimeout()
        Log.i(
            LOG_TAG,
            "[BridaRex][DocumentScanner] scan requested pageLimit=${pageLimit.coerceAtLeast(1)} colorMode=${colorMode.name.lowercase(Locale.ROOT)} includeOriginalPages=$includeOriginalPages",
        )

        val scanner = GmsDocumentScanning.getClient(scanOptions)
        val startIntentTask = scanner.getStartScanIntent(currentActivity)
        startIntentTask
            .addOnSuccessListener(TaskExecutors.MAIN_THREAD) { intentSender ->
                clearStartIntentTimeout()
                // The success listener runs on the main thread. It stops the start timeout first,
                // then launches the scanner and arms the five-minute result timeout; if launching
                // throws, the call is resolved as unavailable instead of rejected.
                try {
                    launchScanner(currentActivity, intentSender)
                    startResultCallbackTimeout(currentActivity)
                } catch (error: Exception) {
                    Log.w(LOG_TAG, "[BridaRex][DocumentScanner] starting the scanner activity failed", error)
                    resolveUnavailable("start_intent_failed")
                }
            }
            .addOnFailureListener { error ->
                Log.w(LOG_TAG, "[BridaRex][DocumentScanner] getStartScanIntent failed", error)
                // Failure to get the start intent resolves with unavailable and a reason string
                // instead of rejecting, so the JavaScript caller receives a normal result object.
                resolveUnavailable("scanner_module_unavailable")
            }
    }

    /**
     * Starts the scanner's IntentSender through the registered launcher when load succeeded, whose
     * result comes back through the lambda in load. Otherwise it uses startIntentSenderForResult
     * with SCAN_REQUEST_CODE, whose result arrives in handleOnActivityResult.
     */
    private fun launchScanner(currentActivity: Activity, intentSender: IntentSender) {
        val launcher = scanLauncher
        if (launcher != null) {
            launcher.launch(IntentSenderRequest.Builder(intentSender).build())
        } else {
            // A null fill-in intent and zero flag mask, flag values and extra flags start the
            // IntentSender unchanged.
            currentActivity.startIntentSenderForResult(
                intentSender,
                SCAN_REQUEST_CODE,
                null,
                0,
                0,
                0,
            )
        }
    }

    /**
     * Results for other request codes go to the base class only; only SCAN_REQUEST_CODE results
     * reach the shared handler.
     */
    override fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleOnActivityResult(requestCode, resultCode, data)
        if (requestCode != SCAN_REQUEST_CODE) return
        handleScanActivityResult(resultCode, data)
    }

    /**
     * The pending call and its options are copied and reset, and both timeouts are cancelled,
     * before anything else. A duplicate or late result then sees a null call and returns without
     * effect.
     */
    private fun handleScanActivityResult(resultCode: Int, data: Intent?) {
        val call = pendingCall
        val colorMode = pendingScanColorMode
        val includeOriginalPages = pendingIncludeOriginalPages
        pendingCall = null
        pendingScanColorMode = ScanColorMode.COLOR
        pendingIncludeOriginalPages = false
        clearScanTimeouts()
        if (call == null) return

        when (resultCode) {
            // The scanning result is read as a parcelable extra. If data or the extra is missing,
            // payload is null and processing yields no pages and no PDF, so the call resolves with
            // an empty pages array rather than failing.
            Activity.RESULT_OK -> {
                val payload = data?.getParcelableExtra<GmsDocumentScanningResult>("extra_scanning_result")
                val currentActivity = getActivity()
                // Decoding, enhancement, OCR and PDF building are too slow for the main thread.
                // The call is resolved back on the UI thread when an activity is still attached,
                // and rejected when page processing fails.
                Thread {
                    // Any exception from page processing, including one rethrown from a worker
                    // future, becomes a rejection with document_scan_failed, and the thread ends
                    // without resolving.
                    val result = try {
                        buildPagesResult(payload, colorMode, includeOriginalPages)
                    } catch (_: Exception) {
                        call.reject("document_scan_failed")
                        return@Thread
                    }
                    // The activity is captured before the thread starts; when it was null, the
                    // resolve happens directly on the worker thread.
                    if (currentActivity != null) {
                        currentActivity.runOnUiThread { call.resolve(result) }
                    } else {
                        call.resolve(result)
                    }
                }.start()
            }
            // A cancel from the scanner resolves with an empty pages array and cancelled true, not
            // a rejection; any other result code rejects.
            Activity.RESULT_CANCELED -> call.resolve(cancelledResult())
            else -> call.reject("document_scan_failed")
        }
    }

    /**
     * Assembles the JavaScript result from the deduplicated pages: one object per page with base64
     * JPEG, optional original JPEG, its own text and quality metrics. A top-level recognizedText
     * joins every page's lines with newlines.
     */
    private fun buildPagesResult(
        payload: GmsDocumentScanningResult?,
        colorMode: ScanColorMode,
        includeOriginalPages: Boolean,
    ): JSObject {
        // Deduplication runs after all pages are processed, so duplicate pages still cost a full
        // OCR pass but never reach the output or the PDF.
        val processedPages = dedupeProcessedPages(
            processPages(payload, colorMode, includeOriginalPages),
        )
        val pagesArray = JSArray()
        processedPages.forEach { page ->
            pagesArray.put(
                JSObject().apply {
                    put("base64", Base64.encodeToString(page.jpegBytes, Base64.NO_WRAP))
                    put("mimeType", "image/jpeg")
                    // originalBase64 appears only when includeOriginalPages was requested, because
                    // originalJpegBytes is null otherwise.
                    page.originalJpegBytes?.let { originalJpeg ->
                        put("originalBase64", Base64.encodeToString(originalJpeg, Base64.NO_WRAP))
                        put("originalMimeType", "image/jpeg")
                    }
                    put("recognizedText", recognizedText(page))
                    put("quality", page.quality.toJsObject())
                },
            )
        }
        val result = JSObject().apply {
            put("pages", pagesArray)
            put("cancelled", false)
            put(
                "recognizedText",
                processedPages.flatMap { page ->
                    page.lines.map { it.text }
                }.joinToString("\n").trim(),
            )
        }
        // buildSearchablePdf returns null for an empty page list or when PDF writing throws; only
        // then is the scanner's native PDF read from its URI.
        val pdfBytes = buildSearchablePdf(processedPages)
            ?: readNativePdfBytes(payload)
        // An empty byte array from either source is treated like no PDF, so the pdf key is
        // omitted.
        if (pdfBytes != null && pdfBytes.isNotEmpty()) {
            result.put(
                "pdf",
                JSObject().apply {
                    put("base64", Base64.encodeToString(pdfBytes, Base64.NO_WRAP))
                    put("mimeType", "application/pdf")
                    put("fileName", PDF_FILE_NAME)
                },
            )
        }
        return result
    }

    /**
     * Arms a 15-second guard for getStartScanIntent; clearing first keeps at most one such
     * runnable posted. When it fires with a call still pending, the call resolves as unavailable
     * with start_intent_timeout; if the call already settled, it does nothing.
     */
    private fun startStartIntentTimeout() {
        clearStartIntentTimeout()
        val runnable = Runnable {
            if (pendingCall == null) return@Runnable
            Log.w(LOG_TAG, "[BridaRex][DocumentScanner] getStartScanIntent timed out; falling back to camera picker")
            resolveUnavailable("start_intent_timeout")
        }
        startIntentTimeoutRunnable = runnable
        mainHandler.postDelayed(runnable, START_INTENT_TIMEOUT_MS)
    }

    private fun clearStartIntentTimeout() {
        // removeCallbacks has no effect on a runnable that already ran, and nulling the field lets
        // the next start post a fresh one.
        startIntentTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        startIntentTimeoutRunnable = null
    }

    private fun clearResultCallbackTimeout() {
        resultCallbackTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        resultCallbackTimeoutRunnable = null
    }

    /**
     * Called by every settling path, so neither timer stays posted after the call it guards has
     * been settled.
     */
    private fun clearScanTimeouts() {
        clearStartIntentTimeout()
        clearResultCallbackTimeout()
    }

    /**
     * One finished page. bitmap is the final image drawn into the PDF, and the boxes in lines are
     * in that bitmap's pixel coordinates because OCR is rerun whenever deskewing changed the
     * image.
     */
    data class ProcessedPage(
        val jpegBytes: ByteArray,
        val originalJpegBytes: ByteArray?,
        val bitmap: Bitmap,
        val lines: List<RecognizedLine>,
        val quality: PageQuality,
    )

    /**
     * One OCR line; lines with blank text or no box are dropped before this is built. confidence
     * lies within 0 to 1, with 0.75 substituted for values outside that range.
     */
    data class RecognizedLine(
        val text: String,
        val boundingBox: Rect,
        val angleDegrees: Float,
        val confidence: Float,
    )

    /**
     * brightness, contrast, sharpness and glareRatio come from analyzePageQuality on a downscaled
     * copy with luminance in 0 to 1. width and height are the full bitmap's, and warnings lists
     * the threshold checks that failed.
     */
    data class PageQuality(
        val width: Int,
        val height: Int,
        val brightness: Double,
        val contrast: Double,
        val sharpness: Double,
        val glareRatio: Double,
        val warnings: List<String>,
    ) {
        fun toJsObject(): JSObject =
            JSObject().apply {
                put("width", width)
                put("height", height)
                put("brightness", brightness)
                put("contrast", contrast)
                put("sharpness", sharpness)
                put("glareRatio", glareRatio)
                put("warnings", JSArray().apply { warnings.forEach { put(it) } })
            }
    }

    /**
     * Selects the enhancement applied after scanning. GRAYSCALE and BLACK_WHITE both drop
     * saturation to zero, and only BLACK_WHITE also thresholds every pixel to pure black or white.
     */
    enum class ScanColorMode {
        COLOR,
        GRAYSCALE,
        BLACK_WHITE,
    }

    /**
     * Normalized page text and its set of distinct tokens longer than one character, built only
     * for pages with enough text to compare.
     */
    data class DuplicatePageFingerprint(
        val text: String,
        val tokens: Set<String>,
    )

    /**
     * changed is true exactly when a deskew angle was returned, which tells processPage to rerun
     * OCR on the rotated bitmap.
     */
    data class GeometryPolishResult(
        val bitmap: Bitmap,
        val changed: Boolean,
        val deskewAngleDegrees: Float?,
    )

    /**
     * Any other string, or no colorMode at all, falls back to COLOR.
     */
    private fun scanColorModeFrom(call: PluginCall): ScanColorMode =
        when (call.getString("colorMode")) {
            "grayscale" -> ScanColorMode.GRAYSCALE
            "blackWhite" -> ScanColorMode.BLACK_WHITE
            else -> ScanColorMode.COLOR
        }

    /**
     * Settles the pending call as a normal result after clearing timers and resetting options;
     * with no pending call it only clears state.
     */
    private fun resolvePending(data: JSObject) {
        clearScanTimeouts()
        val call = pendingCall
        pendingCall = null
        pendingScanColorMode = ScanColorMode.COLOR
        pendingIncludeOriginalPages = false
        call?.resolve(data)
    }

    /**
     * Resolves, not rejects, with an empty pages list, unavailable true and the given reason;
     * unlike a cancellation it sets no cancelled key.
     */
    private fun resolveUnavailable(reason: String) {
        clearScanTimeouts()
        val call = pendingCall
        pendingCall = null
        pendingScanColorMode = ScanColorMode.COLOR
        pendingIncludeOriginalPages = false
        call?.resolve(
            JSObject().apply {
                put("pages", JSArray())
                put("unavailable", true)
                put("reason", reason)
            },
        )
    }

    /**
     * Arms the five-minute guard once the scanner activity has been launched; the activity is
     * captured so the runnable can close it.
     */
    private fun startResultCallbackTimeout(currentActivity: Activity) {
        clearResultCallbackTimeout()
        val runnable = Runnable {
            resultCallbackTimeout(currentActivity)
        }
        resultCallbackTimeoutRunnable = runnable
        mainHandler.postDelayed(runnable, RESULT_CALLBACK_TIMEOUT_MS)
    }

    /**
     * If the scanner never reported back, finishActivity with SCAN_REQUEST_CODE is attempted and
     * failures are only logged. The call then resolves as unavailable with
     * result_callback_timeout, and a result arriving later finds no pending call and is dropped.
     */
    private fun resultCallbackTimeout(currentActivity: Activity) {
        if (pendingCall == null) return
        Log.w(LOG_TAG, "[BridaRex][DocumentScanner] scanner result callback timed out; closing scanner and falling back")
        try {
            currentActivity.finishActivity(SCAN_REQUEST_CODE)
        } catch (error: Exception) {
            Log.w(LOG_TAG, "[BridaRex][DocumentScanner] finishActivity after scanner timeout failed", error)
        }
        resolveUnavailable("result_callback_timeout")
    }

    /**
     * Processes pages concurrently with at most two worker threads. Each task creates and closes
     * its own text recognizer, so no recognizer is shared between threads.
     */
    private fun processPages(
        payload: GmsDocumentScanningResult?,
        colorMode: ScanColorMode,
        includeOriginalPages: Boolean,
    ): List<ProcessedPage> {
        val pages = payload?.pages ?: return emptyList()
        val startedAt = SystemClock.elapsedRealtime()
        val executor = Executors.newFixedThreadPool(MAX_PAGE_PROCESSING_WORKERS)
        try {
            // Futures are created in page order and awaited in that order, so the output keeps the
            // scanner's page order even when a later page finishes first.
            val futures = pages.map { page ->
                executor.submit<ProcessedPage?> {
                    val recognizer = TextRecognition.getClient(
                        TextRecognizerOptions.DEFAULT_OPTIONS,
                    )
                    try {
                        processPage(
                            uri = page.imageUri,
                            recognizer = recognizer,
                            colorMode = colorMode,
                            includeOriginalPages = includeOriginalPages,
                        )
                    } finally {
                        recognizer.close()
                    }
                }
            }
            // future.get blocks this background thread and drops pages that returned null. An
            // exception inside a task surfaces here as an ExecutionException and aborts the whole
            // result.
            return futures.mapNotNull { future -> future.get() }
        } finally {
            // shutdownNow in finally also interrupts any tasks still running when an earlier get
            // threw.
            executor.shutdownNow()
            Log.i(
                LOG_TAG,
                "[BridaRex][DocumentScanner] processing pages=${pages.size} durationMs=${SystemClock.elapsedRealtime() - startedAt}",
            )
        }
    }

    /**
     * Runs the per-page pipeline in a fixed order: read, decode, cap size, optionally keep an
     * unenhanced copy, enhance colour, trim leftover border, pad to paper proportions, OCR,
     * deskew, re-OCR if rotated, encode and score. Returns null when the image cannot be read or
     * decoded, which drops the page.
     */
    private fun processPage(
        uri: Uri,
        recognizer: com.google.mlkit.vision.text.TextRecognizer,
        colorMode: ScanColorMode,
        includeOriginalPages: Boolean,
    ): ProcessedPage? {
        val originalBytes = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (_: Exception) {
            null
        }
        if (originalBytes == null || originalBytes.isEmpty()) return null
        val bitmap = BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.size)
            ?: return null
        val normalizedBitmap = resizeForScanOutput(bitmap)
        // The original copy is the resized but unenhanced bitmap re-encoded at JPEG quality 80; if
        // encoding fails, the raw scanner bytes are used instead.
        val originalJpegBytes = if (includeOriginalPages) {
            encodeJpeg(normalizedBitmap) ?: originalBytes
        } else {
            null
        }
        // Border trimming works on the enhanced image, so its paper-brightness thresholds see the
        // adjusted contrast and brightness; the padded canvas then feeds OCR.
        val displayBitmap = normalizeLikelyIsoPaperAspect(
            trimResidualPaperBorder(enhanceScannedBitmap(normalizedBitmap, colorMode)),
        )
        val ocrLines = recognizeLines(displayBitmap, recognizer)
        // Deskewing relies on the line angles from the first OCR pass. When it rotates, those
        // boxes no longer match the pixels, which is why OCR runs again on the rotated image.
        val polishedDisplay = polishScannedGeometry(displayBitmap, ocrLines)
        val finalBitmap = polishedDisplay.bitmap
        val finalLines = if (polishedDisplay.changed) {
            recognizeLines(finalBitmap, recognizer)
        } else {
            ocrLines
        }
        polishedDisplay.deskewAngleDegrees?.let { angle ->
            Log.i(LOG_TAG, "[BridaRex][DocumentScanner] residual deskew angle=${angle}")
        }
        // If JPEG encoding fails, the page falls back to the raw bytes read from the scanner, so
        // the image in the result may then differ from the bitmap in the PDF.
        val enhancedBytes = encodeJpeg(finalBitmap) ?: originalBytes
        return ProcessedPage(
            jpegBytes = enhancedBytes,
            originalJpegBytes = originalJpegBytes,
            bitmap = finalBitmap,
            lines = finalLines,
            quality = analyzePageQuality(finalBitmap),
        )
    }

    /**
     * Runs ML Kit text recognition synchronously by waiting on the task for up to 12 seconds,
     * which requires a non-main thread. A timeout or any other failure yields an empty list rather
     * than an error, leaving that page without text.
     */
    private fun recognizeLines(
        bitmap: Bitmap,
        recognizer: com.google.mlkit.vision.text.TextRecognizer,
    ): List<RecognizedLine> =
        try {
            val task = recognizer.process(InputImage.fromBitmap(bitmap, 0))
            val text = Tasks.await(task, OCR_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            text.textBlocks.flatMap { block ->
                block.lines.mapNotNull { line ->
                    val cleaned = line.text.orEmpty().trim()
                    val boundingBox = line.boundingBox
                    // Lines whose trimmed text is empty or that have no bounding box are skipped,
                    // since both the hidden text layer and deskewing read the box.
                    if (cleaned.isEmpty() || boundingBox == null) {
                        null
                    } else {
                        RecognizedLine(
                            text = cleaned,
                            boundingBox = boundingBox,
                            angleDegrees = line.angle,
                            confidence = line.confidence.takeIf { it in 0f..1f } ?: 0.75f,
                        )
                    }
                }
            }
        } catch (_: Exception) {
            emptyList()
        }

    /**
     * Joins a page's lines with newlines; used for the per-page output and for duplicate
     * fingerprints.
     */
    private fun recognizedText(page: ProcessedPage): String =
        page.lines.joinToString("\n") { it.text }.trim()

    /**
     * Lays each OCR line at its scaled position in PDF units with alpha 1 of 255. Text size is 82
     * percent of the scaled box height, clamped to 4..28, with the baseline one text size below
     * the box top. For example, a 40-pixel-tall box on a 2000-pixel-wide page drawn 595 units wide
     * scales by 0.2975, giving 9.76.
     */
    private fun drawHiddenText(
        canvas: Canvas,
        lines: List<RecognizedLine>,
        sourceWidth: Int,
        sourceHeight: Int,
        pdfWidth: Int,
        pdfHeight: Int,
    ) {
        // Nothing is drawn for a page without lines or with a non-positive source size, which also
        // avoids dividing by zero below.
        if (lines.isEmpty() || sourceWidth <= 0 || sourceHeight <= 0) return
        val scaleX = pdfWidth.toFloat() / sourceWidth
        val scaleY = pdfHeight.toFloat() / sourceHeight
        // Nearly transparent text over the page image makes the PDF searchable.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(1, 0, 0, 0)
        }
        lines.forEach { line ->
            val box = line.boundingBox
            // Boxes with zero width or height are skipped.
            if (box.width() > 0 && box.height() > 0) {
                paint.textSize = max(4f, (box.height() * scaleY * 0.82f).coerceAtMost(28f))
                canvas.drawText(line.text, box.left * scaleX, (box.top * scaleY) + paint.textSize, paint)
            }
        }
    }

    /**
     * Builds one PDF page per processed page in order, numbered from 1, drawing the final bitmap
     * stretched to the page rectangle and then the hidden text layer. Any exception discards the
     * whole document and returns null, and the document is closed in every case.
     */
    private fun buildSearchablePdf(pages: List<ProcessedPage>): ByteArray? {
        if (pages.isEmpty()) return null
        val document = PdfDocument()
        return try {
            pages.forEachIndexed { index, page ->
                val bitmap = page.bitmap
                // Wider-than-tall images get width 842, others 595, and height follows the
                // bitmap's aspect ratio, at least 1. For a 2000 x 2828 bitmap the width is 595 and
                // the height rounds 841.3 to 841.
                val pdfWidth = if (bitmap.width > bitmap.height) 842 else 595
                val pdfHeight = max(
                    1,
                    ((pdfWidth.toFloat() / bitmap.width.toFloat()) * bitmap.height.toFloat()).roundToInt(),
                )
                val pdfPage = document.startPage(
                    PdfDocument.PageInfo.Builder(pdfWidth, pdfHeight, index + 1).create(),
                )
                pdfPage.canvas.drawBitmap(
                    bitmap,
                    null,
                    RectF(0f, 0f, pdfWidth.toFloat(), pdfHeight.toFloat()),
                    null,
                )
                drawHiddenText(
                    canvas = pdfPage.canvas,
                    lines = page.lines,
                    sourceWidth = bitmap.width,
                    sourceHeight = bitmap.height,
                    pdfWidth = pdfWidth,
                    pdfHeight = pdfHeight,
                )
                document.finishPage(pdfPage)
            }
            val output = ByteArrayOutputStream()
            document.writeTo(output)
            output.toByteArray()
        } catch (_: Exception) {
            null
        } finally {
            document.close()
        }
    }

    /**
     * Reads the PDF the scanner module wrote. Returns null when there is no payload, no PDF entry,
     * no openable stream, or reading throws.
     */
    private fun readNativePdfBytes(payload: GmsDocumentScanningResult?): ByteArray? {
        val uri = payload?.pdf?.uri ?: return null
        return try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Scores the page on a copy whose long side is at most 160 pixels; for 2800 x 1980 the scale
     * is 160/2800, giving a 160 x 113 sample. brightness is the mean luminance (weights 0.2126,
     * 0.7152, 0.0722) in 0..1 and contrast its standard deviation. sharpness is the mean absolute
     * luminance difference between horizontally and vertically adjacent samples, and glareRatio
     * the share of near-white, nearly colourless samples.
     */
    private fun analyzePageQuality(bitmap: Bitmap): PageQuality {
        // Empty bitmaps get all-zero metrics and no warnings.
        if (bitmap.width <= 0 || bitmap.height <= 0) {
            return PageQuality(0, 0, 0.0, 0.0, 0.0, 0.0, emptyList())
        }
        val sampleScale = min(1.0, QUALITY_SAMPLE_SIZE.toDouble() / max(bitmap.width, bitmap.height).toDouble())
        val sampleWidth = max(1, (bitmap.width * sampleScale).roundToInt())
        val sampleHeight = max(1, (bitmap.height * sampleScale).roundToInt())
        val sample = if (sampleWidth == bitmap.width && sampleHeight == bitmap.height) {
            bitmap
        } else {
            Bitmap.createScaledBitmap(bitmap, sampleWidth, sampleHeight, true)
        }
        val pixels = IntArray(sampleWidth * sampleHeight)
        sample.getPixels(pixels, 0, sampleWidth, 0, 0, sampleWidth, sampleHeight)
        val luminance = DoubleArray(pixels.size)
        var lumSum = 0.0
        var lumSqSum = 0.0
        var glarePixels = 0
        pixels.forEachIndexed { index, color ->
            val r = Color.red(color) / 255.0
            val g = Color.green(color) / 255.0
            val b = Color.blue(color) / 255.0
            val y = (0.2126 * r) + (0.7152 * g) + (0.0722 * b)
            luminance[index] = y
            lumSum += y
            lumSqSum += y * y
            val maxChannel = maxOf(r, g, b)
            val minChannel = minOf(r, g, b)
            val saturation = if (maxChannel <= 0.0) 0.0 else (maxChannel - minChannel) / maxChannel
            // A sample counts as glare when its luminance is above 0.92 and its saturation below
            // 0.12.
            if (y > 0.92 && saturation < 0.12) {
                glarePixels += 1
            }
        }
        val count = max(1, pixels.size).toDouble()
        val mean = lumSum / count
        // Variance is computed as the mean of squares minus the squared mean and clamped at zero,
        // so rounding cannot put a negative value under the square root.
        val variance = max(0.0, (lumSqSum / count) - (mean * mean))
        val contrast = sqrt(variance)
        var edgeSum = 0.0
        var edgeCount = 0
        for (y in 0 until sampleHeight) {
            for (x in 0 until sampleWidth) {
                val index = y * sampleWidth + x
                val value = luminance[index]
                if (x > 0) {
                    edgeSum += abs(value - luminance[index - 1])
                    edgeCount += 1
                }
                if (y > 0) {
                    edgeSum += abs(value - luminance[index - sampleWidth])
                    edgeCount += 1
                }
            }
        }
        val sharpness = if (edgeCount > 0) edgeSum / edgeCount else 0.0
        val glareRatio = glarePixels / count
        val warnings = mutableListOf<String>()
        // too_small checks the full bitmap's shorter side, not the sample; the other warnings
        // compare the sampled metrics with fixed thresholds.
        if (min(bitmap.width, bitmap.height) < 900) warnings += "too_small"
        if (mean < 0.22) warnings += "too_dark"
        if (mean > 0.86) warnings += "too_bright"
        if (contrast < 0.10) warnings += "low_contrast"
        if (sharpness < 0.035) warnings += "possibly_blurry"
        if (glareRatio > 0.035) warnings += "possible_glare"
        return PageQuality(
            width = bitmap.width,
            height = bitmap.height,
            brightness = mean,
            contrast = contrast,
            sharpness = sharpness,
            glareRatio = glareRatio,
            warnings = warnings,
        )
    }

    /**
     * Caps the long side at 2800 pixels and keeps the aspect ratio; smaller bitmaps are returned
     * unchanged. For 4000 x 3000 the scale is 0.7, giving 2800 x 2100.
     */
    private fun resizeForScanOutput(bitmap: Bitmap): Bitmap {
        val longSide = maxOf(bitmap.width, bitmap.height)
        if (longSide <= MAX_SCAN_PIXEL_SIDE) return bitmap
        if (longSide <= 0) return bitmap
        val scale = MAX_SCAN_PIXEL_SIDE.toFloat() / longSide.toFloat()
        return Bitmap.createScaledBitmap(
            bitmap,
            max(1, (bitmap.width * scale).roundToInt()),
            max(1, (bitmap.height * scale).roundToInt()),
            true,
        )
    }

    /**
     * Encodes at JPEG quality 80 and returns null when compress reports failure or throws; each
     * caller then falls back to the original scanner bytes.
     */
    private fun encodeJpeg(bitmap: Bitmap): ByteArray? =
        try {
            val output = ByteArrayOutputStream()
            val didCompress = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
            if (!didCompress) null else output.toByteArray()
        } catch (_: Exception) {
            null
        }

    /**
     * Removes a thin strip of non-paper pixels along the page edges. It works on a copy with long
     * side 240, measures paper brightness in the centre, and finds for each edge how many sample
     * rows or columns to drop, at most 1.25 percent of that dimension (3 of 240). The result is
     * scaled back to full resolution, and the crop is abandoned if it would remove more than 5
     * percent of width or height.
     */
    private fun trimResidualPaperBorder(bitmap: Bitmap): Bitmap {
        val sample = bitmapPixelSample(bitmap, BORDER_SAMPLE_LONG_SIDE) ?: return bitmap
        val width = sample.width
        val height = sample.height
        val pixels = sample.pixels

        val centreLuminance = centrePaperLuminance(pixels, width, height)
        // Pages whose centre is below 184 on a 0..255 scale are not treated as paper and are left
        // untouched.
        if (centreLuminance < MIN_PAPER_LUMINANCE) return bitmap
        // Pixels count as clean paper at the centre luminance minus 48 or above, with 128 as the
        // floor; a centre of 230 gives a threshold of 182.
        val threshold = max(128, centreLuminance - PAPER_LUMINANCE_TOLERANCE)
        val maxHorizontalTrim = max(1, (width * MAX_BORDER_TRIM_RATIO).roundToInt())
        val maxVerticalTrim = max(1, (height * MAX_BORDER_TRIM_RATIO).roundToInt())
        val left = stableEdgeTrim(maxHorizontalTrim) { index ->
            columnCleanRatio(pixels, width, height, index, threshold)
        }
        val right = stableEdgeTrim(maxHorizontalTrim) { index ->
            columnCleanRatio(pixels, width, height, width - 1 - index, threshold)
        }
        val top = stableEdgeTrim(maxVerticalTrim) { index ->
            rowCleanRatio(pixels, width, height, index, threshold)
        }
        val bottom = stableEdgeTrim(maxVerticalTrim) { index ->
            rowCleanRatio(pixels, width, height, height - 1 - index, threshold)
        }

        // No edge found a strip, so no inset is applied either.
        if (left + right + top + bottom == 0) return bitmap

        // Trim at least a small inset from every paper edge.
        val paperInsetX = max(1, (width * MIN_PAPER_EDGE_INSET_RATIO).roundToInt())
        val paperInsetY = max(1, (height * MIN_PAPER_EDGE_INSET_RATIO).roundToInt())
        // Once any edge is trimmed, all four get at least the inset; on a 240-wide sample the
        // inset is 240 × 0.004 = 0.96, rounded to 1 sample.
        val safeLeft = max(left, paperInsetX)
        val safeRight = max(right, paperInsetX)
        val safeTop = max(top, paperInsetY)
        val safeBottom = max(bottom, paperInsetY)

        // Sample counts are scaled back to full-size pixels; with a 2800-wide bitmap and a
        // 240-wide sample each sample column is about 11.7 pixels, so a trim of 3 becomes 35.
        val scaleX = bitmap.width.toFloat() / width.toFloat()
        val scaleY = bitmap.height.toFloat() / height.toFloat()
        val cropLeft = (safeLeft * scaleX).roundToInt().coerceAtLeast(0)
        val cropRight = (safeRight * scaleX).roundToInt().coerceAtLeast(0)
        val cropTop = (safeTop * scaleY).roundToInt().coerceAtLeast(0)
        val cropBottom = (safeBottom * scaleY).roundToInt().coerceAtLeast(0)
        val cropWidth = bitmap.width - cropLeft - cropRight
        val cropHeight = bitmap.height - cropTop - cropBottom
        // The 95 percent check on the pixel crop is a second limit on top of the per-edge maximum.
        if (cropWidth < bitmap.width * 0.95f ||
            cropHeight < bitmap.height * 0.95f ||
            cropWidth <= 0 ||
            cropHeight <= 0
        ) {
            return bitmap
        }
        Log.i(
            LOG_TAG,
            "[BridaRex][DocumentScanner] trimmed scanner border left=$cropLeft top=$cropTop right=$cropRight bottom=$cropBottom",
        )
        return Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropWidth, cropHeight)
    }

    /**
     * Returns how many lines to drop from one edge, with index 0 at the edge itself. If the
     * outermost line is at least 86 percent clean, there is no strip and 0 is returned. Otherwise
     * it returns the first index inward where that line and the next are both at least 92 percent
     * clean, or 0 if none appears within maxTrim. With maxTrim 3 and ratios 0.5, 0.7, 0.95, 0.96
     * the result is 2.
     */
    private fun stableEdgeTrim(
        maxTrim: Int,
        cleanRatio: (Int) -> Double,
    ): Int {
        if (cleanRatio(0) >= DIRTY_EDGE_CLEAN_RATIO) return 0
        for (index in 1..maxTrim) {
            // At the last index the next line is clamped to maxTrim itself, so the final candidate
            // only needs to be clean on its own.
            val nextIndex = min(maxTrim, index + 1)
            if (cleanRatio(index) >= STABLE_PAPER_CLEAN_RATIO && cleanRatio(nextIndex) >= STABLE_PAPER_CLEAN_RATIO) {
                return index
            }
        }
        return 0
    }

    /**
     * Fraction of a sample row at or above the paper threshold, skipping 4 percent at each end,
     * which leaves the corners out; for width 240 it checks x 10 through 229. Out-of-range rows
     * count as fully clean.
     */
    private fun rowCleanRatio(
        pixels: IntArray,
        width: Int,
        height: Int,
        y: Int,
        threshold: Int,
    ): Double {
        if (width <= 0 || height <= 0 || y < 0 || y >= height) return 1.0
        val start = (width * 0.04f).roundToInt().coerceIn(0, max(0, width - 1))
        val end = (width * 0.96f).roundToInt().coerceIn(start + 1, width)
        var clean = 0
        for (x in start until end) {
            if (pixelLuminance(pixels[(y * width) + x]) >= threshold) clean += 1
        }
        return clean.toDouble() / max(1, end - start).toDouble()
    }

    /**
     * Column counterpart of rowCleanRatio, with the same 4 percent margins taken from the height.
     */
    private fun columnCleanRatio(
        pixels: IntArray,
        width: Int,
        height: Int,
        x: Int,
        threshold: Int,
    ): Double {
        if (width <= 0 || height <= 0 || x < 0 || x >= width) return 1.0
        val start = (height * 0.04f).roundToInt().coerceIn(0, max(0, height - 1))
        val end = (height * 0.96f).roundToInt().coerceIn(start + 1, height)
        var clean = 0
        for (y in start until end) {
            if (pixelLuminance(pixels[(y * width) + x]) >= threshold) clean += 1
        }
        return clean.toDouble() / max(1, end - start).toDouble()
    }

    /**
     * Asks DocumentScanGeometry for a deskew angle from each OCR line's angle, confidence and box
     * width together with the bitmap width. A null angle leaves the bitmap as is and marks it
     * unchanged.
     */
    private fun polishScannedGeometry(
        bitmap: Bitmap,
        lines: List<RecognizedLine>,
    ): GeometryPolishResult {
        if (bitmap.width <= 0 || bitmap.height <= 0) {
            return GeometryPolishResult(bitmap, changed = false, deskewAngleDegrees = null)
        }
        val rotationDegrees = DocumentScanGeometry.estimateDeskewAngleDegrees(
            lines.map {
                ScanTextAngleSample(
                    it.angleDegrees,
                    it.confidence,
                    it.boundingBox.width(),
                )
            },
            bitmap.width,
        )
        val polishedBitmap = rotationDegrees
            ?.let { rotateAndCoverScannedBitmap(bitmap, it) }
            ?: bitmap
        return GeometryPolishResult(
            bitmap = polishedBitmap,
            changed = rotationDegrees != null,
            deskewAngleDegrees = rotationDegrees,
        )
    }

    /**
     * Produces a bitmap of the same size on a white background. Canvas transforms apply to drawing
     * in reverse order, so the source is first rotated by the negative angle about the centre and
     * then scaled about the centre by DocumentScanGeometry.coverageScale.
     */
    private fun rotateAndCoverScannedBitmap(
        bitmap: Bitmap,
        rotationDegrees: Float,
    ): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val centerX = width / 2f
        val centerY = height / 2f
        val scale = DocumentScanGeometry.coverageScale(width, height, rotationDegrees)
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // The white fill shows only where the scaled, rotated image does not reach the canvas.
        canvas.drawColor(Color.WHITE)
        canvas.save()
        canvas.scale(scale, scale, centerX, centerY)
        canvas.rotate(-rotationDegrees, centerX, centerY)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        canvas.restore()
        return output
    }

    /**
     * Returns the 75th-percentile luminance, 0..255, of the middle 60 percent of the sample in
     * each direction, so a few dark text pixels in the centre do not pull the paper estimate down.
     * With 100 values the result is the sorted value at index 74.
     */
    private fun centrePaperLuminance(pixels: IntArray, width: Int, height: Int): Int {
        val left = (width * 0.20f).roundToInt().coerceIn(0, max(0, width - 1))
        val right = (width * 0.80f).roundToInt().coerceIn(left + 1, width)
        val top = (height * 0.20f).roundToInt().coerceIn(0, max(0, height - 1))
        val bottom = (height * 0.80f).roundToInt().coerceIn(top + 1, height)
        // The coercions keep at least one row and one column, and index counts the values actually
        // filled.
        val values = IntArray(max(1, (bottom - top) * (right - left)))
        var index = 0
        for (y in top until bottom) {
            for (x in left until right) {
                values[index] = pixelLuminance(pixels[(y * width) + x])
                index += 1
            }
        }
        if (index == 0) return 0
        values.sort(0, index)
        return values[((index - 1) * 3) / 4]
    }

    /**
     * Row-major ARGB pixels of a sample, with width times height entries.
     */
    data class BitmapPixelSample(
        val width: Int,
        val height: Int,
        val pixels: IntArray,
    )

    /**
     * Scales a bitmap down, never up, so its long side equals longSide, and reads all its pixels;
     * a 2800 x 1980 bitmap at 240 becomes 240 x 170. Returns null for an empty bitmap or a
     * non-positive longSide.
     */
    private fun bitmapPixelSample(bitmap: Bitmap, longSide: Int): BitmapPixelSample? {
        val sourceLongSide = max(bitmap.width, bitmap.height)
        if (sourceLongSide <= 0 || longSide <= 0) return null
        val scaleDown = (longSide.toFloat() / sourceLongSide.toFloat()).coerceAtMost(1f)
        val sampleWidth = max(1, (bitmap.width * scaleDown).roundToInt())
        val sampleHeight = max(1, (bitmap.height * scaleDown).roundToInt())
        val sample = if (sampleWidth == bitmap.width && sampleHeight == bitmap.height) {
            bitmap
        } else {
            Bitmap.createScaledBitmap(bitmap, sampleWidth, sampleHeight, true)
        }
        val pixels = IntArray(sampleWidth * sampleHeight)
        sample.getPixels(pixels, 0, sampleWidth, 0, 0, sampleWidth, sampleHeight)
        return BitmapPixelSample(sampleWidth, sampleHeight, pixels)
    }

    /**
     * DocumentScanGeometry supplies the target canvas size; a null result leaves the bitmap
     * unchanged.
     */
    private fun normalizeLikelyIsoPaperAspect(bitmap: Bitmap): Bitmap {
        val target = DocumentScanGeometry.likelyIsoPaperCanvasSize(bitmap.width, bitmap.height)
            ?: return bitmap

        // If the centre of the image looks like bright paper, place the image
        // centred on a white canvas with ISO paper proportions.
        val sample = bitmapPixelSample(bitmap, 96) ?: return bitmap
        val centreLuminance = centrePaperLuminance(sample.pixels, sample.width, sample.height)
        // The centre must reach 225, stricter than the 184 used for border trimming, before
        // padding is applied.
        if (centreLuminance < MIN_ISO_PAPER_LUMINANCE) return bitmap

        val output = Bitmap.createBitmap(
            target.width,
            target.height,
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(output)
        canvas.drawColor(Color.WHITE)
        // The image is drawn at its own size, not scaled, at offsets of half the size difference,
        // computed with integer division before conversion to float.
        val left = ((target.width - bitmap.width) / 2).toFloat()
        val top = ((target.height - bitmap.height) / 2).toFloat()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(bitmap, left, top, paint)
        Log.i(
            LOG_TAG,
            "[BridaRex][DocumentScanner] normalized ISO paper canvas ${bitmap.width}x${bitmap.height} -> ${target.width}x${target.height}",
        )
        return output
    }

    /**
     * Redraws the page through a colour filter: red, green and blue each become contrast times the
     * channel plus brightness, in 0..255 units, with alpha unchanged, and saturation is applied
     * after. COLOR uses 1.18 and 9, so a channel of 200 becomes 245. BLACK_WHITE uses 1.45 and 14,
     * so 200 would be 304, clamped to 255.
     */
    private fun enhanceScannedBitmap(bitmap: Bitmap, colorMode: ScanColorMode): Bitmap {
        if (bitmap.width <= 0 || bitmap.height <= 0) return bitmap
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val isBlackWhite = colorMode == ScanColorMode.BLACK_WHITE
        val contrast = if (isBlackWhite) BLACK_WHITE_CONTRAST else ENHANCED_CONTRAST
        val brightness = if (isBlackWhite) BLACK_WHITE_BRIGHTNESS else ENHANCED_BRIGHTNESS
        val colorMatrix = ColorMatrix(
            floatArrayOf(
                contrast,
                0f,
                0f,
                0f,
                brightness,
                0f,
                contrast,
                0f,
                0f,
                brightness,
                0f,
                0f,
                contrast,
                0f,
                brightness,
                0f,
                0f,
                0f,
                1f,
                0f,
            ),
        )
        val saturation = when (colorMode) {
            ScanColorMode.COLOR -> 1.04f
            ScanColorMode.GRAYSCALE, ScanColorMode.BLACK_WHITE -> 0f
        }
        val saturationMatrix = ColorMatrix().apply {
            setSaturation(saturation)
        }
        // postConcat makes the saturation step run after contrast and brightness; saturation 1.04
        // slightly boosts colour, and 0 turns the image grey.
        colorMatrix.postConcat(saturationMatrix)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = ColorMatrixColorFilter(colorMatrix)
        }
        Canvas(output).drawBitmap(bitmap, 0f, 0f, paint)
        // Only BLACK_WHITE continues to a hard threshold.
        return if (isBlackWhite) thresholdBlackWhite(output) else output
    }

    /**
     * Replaces each pixel with white when its rounded luminance (weights 0.299, 0.587, 0.114) is
     * at least 178, and with black otherwise, returning a new bitmap. Because BLACK_WHITE already
     * applied contrast 1.45 and brightness 14, an input grey of 120 arrives as 188 and turns
     * white, while 110 arrives as about 174 and turns black.
     */
    private fun thresholdBlackWhite(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (index in pixels.indices) {
            val color = pixels[index]
            val luminance = (
                Color.red(color) * 0.299 +
                    Color.green(color) * 0.587 +
                    Color.blue(color) * 0.114
                ).roundToInt()
            pixels[index] = if (luminance >= BLACK_WHITE_THRESHOLD) {
                Color.WHITE
            } else {
                Color.BLACK
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Keeps the first of any group of pages with nearly the same OCR text and preserves order.
     * Each page is compared only with fingerprints of pages already kept. Pages with too little
     * text get no fingerprint, so they are always kept and never used for comparison.
     */
    private fun dedupeProcessedPages(pages: List<ProcessedPage>): List<ProcessedPage> {
        val kept = mutableListOf<ProcessedPage>()
        val keptFingerprints = mutableListOf<DuplicatePageFingerprint>()
        var duplicateCount = 0

        pages.forEach { page ->
            val pageFingerprint = duplicateFingerprint(page)
            val isDuplicate = pageFingerprint != null &&
                keptFingerprints.any { existing ->
                    isLikelyDuplicatePage(pageFingerprint, existing)
                }
            if (isDuplicate) {
                duplicateCount += 1
            } else {
                kept.add(page)
                if (pageFingerprint != null) {
                    keptFingerprints.add(pageFingerprint)
                }
            }
        }

        if (duplicateCount > 0) {
            Log.i(
                LOG_TAG,
                "[BridaRex][DocumentScanner] removed duplicate scanner pages count=$duplicateCount",
            )
        }
        return kept
    }

    /**
     * Returns null unless the normalized text has at least 120 characters and at least 18 distinct
     * tokens longer than one character, so short or sparse pages are never treated as duplicates.
     */
    private fun duplicateFingerprint(page: ProcessedPage): DuplicatePageFingerprint? {
        val text = normalizedDuplicatePageText(recognizedText(page))
        if (text.length < DUPLICATE_PAGE_TEXT_MIN_CHARS) return null
        val tokens = text
            .split(" ")
            .filter { it.length > 1 }
            .toSet()
        if (tokens.size < DUPLICATE_PAGE_TOKEN_MIN_OVERLAP) return null
        return DuplicatePageFingerprint(text = text, tokens = tokens)
    }

    /**
     * Identical normalized text is a duplicate outright. Otherwise the shorter text must be at
     * least 90 percent of the longer, and the shared tokens must number at least 18 and make up at
     * least 94 percent of the larger token set. For token sets of 50 and 52 sharing 49, similarity
     * is 49/52 ≈ 0.942, so the page counts as a duplicate.
     */
    private fun isLikelyDuplicatePage(
        pageFingerprint: DuplicatePageFingerprint,
        existing: DuplicatePageFingerprint,
    ): Boolean {
        if (pageFingerprint.text == existing.text) return true

        val lengthSimilarity = minOf(
            pageFingerprint.text.length,
            existing.text.length,
        ).toDouble() / maxOf(
            pageFingerprint.text.length,
            existing.text.length,
            1,
        ).toDouble()
        if (lengthSimilarity < DUPLICATE_PAGE_LENGTH_MIN_RATIO) return false

        val overlap = pageFingerprint.tokens
            .intersect(existing.tokens)
            .size
        val similarity = overlap.toDouble() /
            maxOf(pageFingerprint.tokens.size, existing.tokens.size, 1).toDouble()
        return overlap >= DUPLICATE_PAGE_TOKEN_MIN_OVERLAP &&
            similarity >= DUPLICATE_PAGE_TOKEN_SIMILARITY
    }

    /**
     * Lowercases with German locale rules, decomposes to NFD and strips combining marks so
     * accented letters match their bare forms. Each run of characters that are neither letters nor
     * digits becomes one space, then the text is trimmed and whitespace runs are collapsed.
     */
    private fun normalizedDuplicatePageText(text: String): String =
        text
            .lowercase(Locale.GERMANY)
            .let { value ->
                Normalizer.normalize(value, Normalizer.Form.NFD)
                    .replace(DIACRITICS_REGEX, "")
            }
            .replace(NON_ALPHANUMERIC_SPACE_REGEX, " ")
            .trim()
            .replace(REPEATED_WHITESPACE_REGEX, " ")

    /**
     * Rounded luminance, 0..255, with weights 0.299, 0.587 and 0.114; the border and paper checks
     * compare it against integer thresholds.
     */
    private fun pixelLuminance(color: Int): Int =
        (
            Color.red(color) * 0.299 +
                Color.green(color) * 0.587 +
                Color.blue(color) * 0.114
            ).roundToInt()

    /**
     * Result for a cancelled or replaced scan: no pages and cancelled set to true.
     */
    private fun cancelledResult(): JSObject =
        JSObject().apply {
            put("pages", JSArray())
            put("cancelled", true)
        }

    companion object {
        /**
         * Used both for the fallback startIntentSenderForResult launch and for finishActivity on
         * the result timeout.
         */
        private const val SCAN_REQUEST_CODE = 53445
        private const val DEFAULT_PAGE_LIMIT = 10
        private const val JPEG_QUALITY = 80
        private const val ENHANCED_CONTRAST = 1.18f
        private const val ENHANCED_BRIGHTNESS = 9f
        private const val BLACK_WHITE_CONTRAST = 1.45f
        private const val BLACK_WHITE_BRIGHTNESS = 14f
        private const val BLACK_WHITE_THRESHOLD = 178
        /**
         * Long-side cap applied by resizeForScanOutput before any enhancement.
         */
        private const val MAX_SCAN_PIXEL_SIDE = 2_800
        private const val BORDER_SAMPLE_LONG_SIDE = 240
        private const val MIN_PAPER_LUMINANCE = 184
        private const val MIN_ISO_PAPER_LUMINANCE = 225
        private const val DIRTY_EDGE_CLEAN_RATIO = 0.86
        private const val STABLE_PAPER_CLEAN_RATIO = 0.92
        private const val PAPER_LUMINANCE_TOLERANCE = 48
        private const val MAX_BORDER_TRIM_RATIO = 0.0125f
        private const val MIN_PAPER_EDGE_INSET_RATIO = 0.004f
        private const val QUALITY_SAMPLE_SIZE = 160
        private const val DUPLICATE_PAGE_TEXT_MIN_CHARS = 120
        private const val DUPLICATE_PAGE_TOKEN_MIN_OVERLAP = 18
        private const val DUPLICATE_PAGE_LENGTH_MIN_RATIO = 0.90
        private const val DUPLICATE_PAGE_TOKEN_SIMILARITY = 0.94
        private const val PDF_FILE_NAME = "dokument.pdf"
        /**
         * Size of the fixed worker pool in processPages.
         */
        private const val MAX_PAGE_PROCESSING_WORKERS = 2
        /**
         * 15 seconds to obtain the start intent, and 300000 ms (five minutes) for the scanner
         * activity to report a result.
         */
        private const val START_INTENT_TIMEOUT_MS = 15000L
        private const val RESULT_CALLBACK_TIMEOUT_MS = 300000L
        /**
         * Per-recognition wait in recognizeLines, so a deskewed page may spend up to two such
         * waits.
         */
        private const val OCR_TIMEOUT_SECONDS = 12L
        private const val LOG_TAG = "BridaRexDocumentScanner"
        /**
         * The three regexes are used only by normalizedDuplicatePageText.
         */
        private val NON_ALPHANUMERIC_SPACE_REGEX = Regex("[^\\p{L}\\p{N}]+")
        private val DIACRITICS_REGEX = Regex("\\p{M}+")
        private val REPEATED_WHITESPACE_REGEX = Regex("\\s+")
    }
}
