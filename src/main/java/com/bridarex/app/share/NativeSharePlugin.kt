/*
 * Receives files from the JavaScript side in Base64 chunks, stages them under the app cache
 * directory, and hands them to the Android share chooser. A client calls beginShare to reserve a
 * share id and create one empty file per entry, then appendChunk repeatedly to fill each file in
 * order, then presentShare or abortShare. The shares map and each file's bytesWritten are guarded
 * by lock, while file I/O for beginShare, appendChunk, abortShare and cleanup runs on one
 * background executor thread. Staged directories are removed on failure, on abort, about 15
 * minutes after presentation, by a sweep on the next beginShare, or when the plugin is destroyed.
 */
package com.bridarex.app.share

import android.app.PendingIntent
import android.content.ClipData
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

@CapacitorPlugin(name = "NativeShare")
class NativeSharePlugin : Plugin() {
    /**
     * bytesWritten starts at zero and is advanced only under lock in appendChunk; a file is
     * complete when it equals expectedSize.
     */
    data class StagedFile(
        val file: File,
        val mimeType: String,
        val expectedSize: Long,
        var bytesWritten: Long = 0L,
    )

    /**
     * directory is named after id and holds one numbered subdirectory per staged file.
     */
    data class PendingShare(
        val id: String,
        val directory: File,
        val title: String?,
        val files: List<StagedFile>,
    )

    /**
     * code becomes the rejection message through settle.
     */
    class ShareException(val code: String) : Exception(code)

    /**
     * One thread, so tasks queued through onIo, abortShare and queueCleanup run one at a time in
     * submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    /**
     * Keyed by share id; an entry leaves the map on presentShare, discard or destroy.
     */
    private val shares = mutableMapOf<String, PendingShare>()

    /**
     * Held in a property so the same function instance is passed to both attach and detach.
     */
    private val shareTargetListener: (String, String?) -> Unit =
        { shareId, activityType -> notifyShareTarget(shareId, activityType) }

    override fun load() {
        super.load()
        NativeShareTargetEvents.attach(shareTargetListener)
    }

    /**
     * Pending directories are deleted here; after shutdownNow, queueCleanup skips work, so
     * directories already presented are left for a later sweepStaleDirectories.
     */
    override fun handleOnDestroy() {
        NativeShareTargetEvents.detach(shareTargetListener)
        synchronized(lock) {
            shares.values.forEach { deleteDirectory(it.directory) }
            shares.clear()
        }
        executor.shutdownNow()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        call.resolve(JSObject().put("available", true))
    }

    @PluginMethod
    fun beginShare(call: PluginCall) = onIo(call) {
        // Runs before the new directory exists, so it can never sweep the share being created.
        sweepStaleDirectories()
        val rawFiles = call.getArray("files") ?: throw ShareException("INVALID_FILES")
        // Between 1 and MAX_FILES (12) entries are accepted.
        if (rawFiles.length() < 1 || rawFiles.length() > MAX_FILES) throw ShareException("INVALID_FILES")

        // The lowercase UUID is both the map key and the directory name, which is how the sweep
        // recognises active shares.
        val shareId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        val directory = File(stagingRoot(), shareId)
        if (!directory.mkdirs()) throw ShareException("STAGING_FAILED")

        val staged = mutableListOf<StagedFile>()
        try {
            var total = 0L
            for (index in 0 until rawFiles.length()) {
                val entry = rawFiles.optJSONObject(index) ?: throw ShareException("INVALID_FILES")
                val sizeBytes = entry.optLong("sizeBytes", 0L)
                // A missing sizeBytes defaults to 0 and is rejected; with two 40 MiB entries the
                // second brings the total to 80 MiB, above the 64 MiB cap.
                if (sizeBytes <= 0 || total + sizeBytes > MAX_TOTAL_BYTES) throw ShareException("INVALID_FILES")
                total += sizeBytes

                // Each file gets its own index-named subdirectory, so two entries with the same
                // sanitized name cannot collide.
                val fileDirectory = File(directory, index.toString())
                if (!fileDirectory.mkdirs()) throw ShareException("STAGING_FAILED")
                val file = File(fileDirectory, sanitizedFileName(entry.optString("fileName"), index))
                if (!file.createNewFile()) throw ShareException("STAGING_FAILED")
                staged.add(
                    StagedFile(
                        file = file,
                        mimeType = safeMimeType(entry.optString("mimeType")),
                        expectedSize = sizeBytes,
                    ),
                )
            }
        } catch (error: Throwable) {
            // Any failure removes the whole directory and the share is never registered.
            deleteDirectory(directory)
            throw error
        }

        // Blank titles become null; others are trimmed and cut to 240 characters.
        val title = call.getString("title")?.trim()?.takeIf { it.isNotEmpty() }?.take(240)
        // Registered only after every file is created, so appendChunk never sees a partial file
        // list.
        synchronized(lock) { shares[shareId] = PendingShare(shareId, directory, title, staged) }
        JSObject().put("shareId", shareId)
    }

    @PluginMethod
    fun appendChunk(call: PluginCall) = onIo(call) {
        val shareId = requiredString(call, "shareId", 64)
        val fileIndex = call.getInt("fileIndex") ?: throw ShareException("INVALID_CHUNK")
        val offset = readShareChunkOffset(call) ?: throw ShareException("INVALID_CHUNK")
        val encoded = call.getString("data") ?: throw ShareException("INVALID_CHUNK")
        // Size checks on the encoded text happen before any decoding.
        if (offset < 0L || encoded.isEmpty() || encoded.length > MAX_ENCODED_CHUNK_CHARACTERS) {
            throw ShareException("INVALID_CHUNK")
        }

        try {
            val staged = synchronized(lock) {
                val share = shares[shareId] ?: throw ShareException("NOT_FOUND")
                share.files.getOrNull(fileIndex) ?: throw ShareException("INVALID_CHUNK")
            }
            // Chunks must arrive strictly in sequence: after two 512 KiB chunks bytesWritten is
            // 1048576, so the next offset must be exactly 1048576.
            if (staged.bytesWritten != offset) throw ShareException("INVALID_CHUNK")
            val bytes = try {
                Base64.decode(encoded, Base64.DEFAULT)
            } catch (_: Throwable) {
                throw ShareException("INVALID_CHUNK")
            }
            // A chunk may not run past the declared size: expectedSize 1000, offset 800 and 300
            // decoded bytes gives 1100 and is rejected.
            if (bytes.isEmpty() || bytes.size > MAX_CHUNK_BYTES || offset + bytes.size > staged.expectedSize) {
                throw ShareException("INVALID_CHUNK")
            }

            RandomAccessFile(staged.file, "rw").use { output ->
                output.seek(offset)
                output.write(bytes)
            }
            // The share may have been discarded or advanced while writing outside the lock.
            synchronized(lock) {
                val current = shares[shareId]?.files?.getOrNull(fileIndex) ?: throw ShareException("NOT_FOUND")
                if (current.bytesWritten != offset) throw ShareException("INVALID_CHUNK")
                current.bytesWritten = offset + bytes.size.toLong()
            }
            // Reports the size of this chunk only, not the running total.
            JSObject().put("bytesWritten", bytes.size)
        } catch (error: Throwable) {
            // Any failure drops the whole share, so the client must start again with beginShare.
            discard(shareId)
            throw error
        }
    }

    @PluginMethod
    fun presentShare(call: PluginCall) {
        val shareId = call.getString("shareId")?.trim().orEmpty()
        // Removing the entry first means a share can be presented once; an unknown id is rejected
        // the same way as an incomplete one.
        val share = synchronized(lock) { shares.remove(shareId) } ?: run {
            call.reject("share_incomplete"); return
        }
        if (share.files.any { it.bytesWritten != it.expectedSize }) {
            deleteDirectory(share.directory)
            call.reject("share_incomplete")
            return
        }
        val activity = activity ?: run {
            deleteDirectory(share.directory)
            call.reject("share_not_presentable")
            return
        }
        // Intent building and startActivity run on the UI thread; call is settled from there.
        activity.runOnUiThread {
            try {
                val authority = "${context.packageName}.fileprovider"
                // getUriForFile throws if a file is outside the provider's configured paths; the
                // catch below handles that.
                val uris = share.files.map { FileProvider.getUriForFile(context, authority, it.file) }
                val mimeType = commonMimeType(share.files)
                val sendAction = if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE
                val intent = Intent(sendAction).apply {
                    type = mimeType
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (uris.size == 1) putExtra(Intent.EXTRA_STREAM, uris[0])
                    else putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                    share.title?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
                    // Every URI goes into clipData as well as EXTRA_STREAM so the read grant flag
                    // covers each item.
                    clipData = ClipData.newUri(context.contentResolver, share.title ?: "BridaRex", uris[0]).apply {
                        for (index in 1 until uris.size) addItem(ClipData.Item(uris[index]))
                    }
                }
                val targetIntent = Intent(context, NativeShareTargetReceiver::class.java)
                    .putExtra(NativeShareTargetReceiver.EXTRA_SHARE_ID, share.id)
                // The request code comes from the id's hash; FLAG_UPDATE_CURRENT replaces extras
                // on a colliding code and FLAG_MUTABLE lets the system fill in the chosen target.
                val receiver = PendingIntent.getBroadcast(
                    context,
                    share.id.hashCode(),
                    targetIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                // When a target is picked, the system sends the broadcast to
                // NativeShareTargetReceiver through the chooser's intentSender.
                activity.startActivity(Intent.createChooser(intent, share.title, receiver.intentSender))
                // Files stay readable for STAGING_IDLE_MS so the receiving app can open them, then
                // are deleted.
                scheduleCleanup(share.directory)
                // Only presentation is known here; target selection arrives later as a
                // shareFinished event.
                call.resolve(
                    JSObject()
                        .put("presented", true)
                        .put("completed", false)
                        .put("cancelled", false)
                        .put("completionTracked", true),
                )
            } catch (_: Throwable) {
                deleteDirectory(share.directory)
                call.reject("share_not_presentable")
            }
        }
    }

    @PluginMethod
    fun abortShare(call: PluginCall) {
        val shareId = call.getString("shareId")?.trim().orEmpty()
        // Queued behind pending chunk writes, and resolves even when shareId is unknown.
        executor.execute {
            discard(shareId)
            call.resolve()
        }
    }

    private fun discard(shareId: String) {
        synchronized(lock) { shares.remove(shareId) }?.let { deleteDirectory(it.directory) }
    }

    private fun commonMimeType(files: List<StagedFile>): String {
        val values = files.map { it.mimeType }.distinct()
        if (values.size == 1) return values[0]
        val types = values.mapNotNull { it.substringBefore('/', "").takeIf(String::isNotEmpty) }.distinct()
        return if (types.size == 1) "${types[0]}/*" else "*/*"
    }

    private fun requiredString(call: PluginCall, key: String, limit: Int): String {
        val value = call.getString(key)?.trim().orEmpty()
        if (value.isEmpty() || value.length > limit) throw ShareException("INVALID_ARGUMENT")
        return value
    }

    /**
     * For index 0, ".pdf" becomes "BridaRex-1.pdf", ".." becomes "BridaRex-1", and "a/b.txt"
     * becomes "a-b.txt".
     */
    private fun sanitizedFileName(rawValue: String?, index: Int): String {
        val fallback = "BridaRex-${index + 1}"
        val value = rawValue
            .orEmpty()
            .replace("\u0000", "")
            .replace('/', '-')
            .replace('\\', '-')
            .trim()
            .take(MAX_FILE_NAME_CHARACTERS)
        return when {
            value.isEmpty() || value == "." || value == ".." -> fallback
            // Names that are only an extension (or hidden files) get the fallback prefix.
            value.startsWith('.') -> "$fallback$value"
            else -> value
        }
    }

    private fun safeMimeType(value: String?): String {
        val safe = value.orEmpty().trim().lowercase(Locale.ROOT).take(127)
        // Values without a slash or carrying parameters fall back: "Text/Plain; charset=utf-8"
        // becomes application/octet-stream.
        return if (safe.contains('/') && ';' !in safe) safe else "application/octet-stream"
    }

    /**
     * completed stays false because picking a target does not show whether the share finished.
     */
    private fun notifyShareTarget(shareId: String, activityType: String?) {
        val data = JSObject()
            .put("shareId", shareId)
            .put("completed", false)
            .put("targetSelected", true)
            .put("cancelled", false)
        if (!activityType.isNullOrBlank()) data.put("activityType", activityType)
        notifyListeners("shareFinished", data)
    }

    private fun onIo(call: PluginCall, action: () -> JSObject?) {
        // Returns immediately; the call is settled later on the executor thread.
        executor.execute { settle(action, call) }
    }

    private fun stagingRoot(): File {
        return File(context.cacheDir, STAGING_DIRECTORY).apply { if (!exists()) mkdirs() }
    }

    /**
     * Deletes top-level staging entries that are not in the map and whose last-modified time is at
     * least STAGING_IDLE_MS old.
     */
    private fun sweepStaleDirectories() {
        val active = synchronized(lock) { shares.values.mapTo(mutableSetOf()) { it.id } }
        val expiresBefore = System.currentTimeMillis() - STAGING_IDLE_MS
        stagingRoot().listFiles()?.forEach { entry ->
            if (entry.name !in active && entry.lastModified() <= expiresBefore) deleteDirectory(entry)
        }
    }

    private fun deleteDirectory(directory: File) {
        directory.deleteRecursively()
    }

    private fun scheduleCleanup(directory: File) {
        // The delay runs on the main looper; the deletion itself is handed back to the executor.
        mainHandler.postDelayed({ queueCleanup(directory) }, STAGING_IDLE_MS)
    }

    private fun queueCleanup(directory: File) {
        if (!executor.isShutdown) executor.execute { deleteDirectory(directory) }
    }

    companion object {
        @JvmStatic
        fun settle(action: () -> JSObject?, call: PluginCall) {
            try {
                action()?.let(call::resolve) ?: call.resolve()
            } catch (error: ShareException) {
                call.reject(error.code)
            } catch (_: Throwable) {
                call.reject("native_share_failed")
            }
        }

        private const val STAGING_DIRECTORY = "bridarex-share"
        private const val MAX_FILES = 12
        private const val MAX_TOTAL_BYTES = 64L * 1024L * 1024L
        private const val MAX_CHUNK_BYTES = 512 * 1024
        /**
         * (524288 + 2) / 3 = 174763 groups of four characters, so 699052 characters, the padded
         * Base64 length of 512 KiB.
         */
        private const val MAX_ENCODED_CHUNK_CHARACTERS = ((MAX_CHUNK_BYTES + 2) / 3) * 4
        private const val MAX_FILE_NAME_CHARACTERS = 180
        /**
         * 15 minutes, 900000 ms.
         */
        private const val STAGING_IDLE_MS = 15L * 60L * 1000L
    }
}

/**
 * Read through getInt, so values outside Int range are not accepted; the upper bound 67108864
 * equals MAX_TOTAL_BYTES, and null makes appendChunk reject with INVALID_CHUNK.
 */
fun readShareChunkOffset(call: PluginCall): Long? {
    val value = call.getInt("offset")?.toLong() ?: return null
    if (value < 0L || value > 67_108_864L) return null
    return value
}
