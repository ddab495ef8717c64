/*
 * Keeps documents on the device for offline viewing and exposes this as a Capacitor plugin, with
 * files stored under paths built from SHA-256 hashes of the account, family and document ids. An
 * upload goes through beginWrite, then appendChunk calls in order, then commitWrite. Chunks are
 * staged in a temporary directory, hashed, given a manifest, and renamed into place as one
 * container per fingerprint. Reads go either by ids (inspect, readChunk) or by handle. Handle
 * reads need a short-lived in-memory grant, obtained through a biometric or device-credential
 * prompt and allowed only while the WebView shows the bridge's error page. Per-document policy
 * files and a per-family reconciliation marker decide what is readable. All disk work is
 * serialized on one executor thread, while the grant fields are shared with the UI thread and
 * prompt callbacks under offlineGrantLock.
 */
package com.bridarex.app.documents

import android.app.KeyguardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.Os
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.bridarex.app.R
import com.bridarex.app.widgets.WidgetSnapshotStore
import com.bridarex.app.withBridaRexLocale
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Each plugin method settles its call exactly once. Storage errors reject with their code as both
 * code and message, and any other throwable surfaces as WRITE_FAILED through onIo.
 */
@CapacitorPlugin(name = "DocumentOfflineStorage")
class DocumentOfflineStoragePlugin : Plugin() {
    /**
     * A single thread runs every storage operation in submission order, which is why writes and
     * validatedHandles can be plain, unsynchronized collections.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * In-progress uploads keyed by lowercase UUID writeId. There are at most MAX_PENDING_WRITES of
     * them, their declared sizes sum to at most MAX_PENDING_BYTES, and any left idle for
     * PENDING_WRITE_IDLE_MS is dropped before the next operation runs.
     */
    private val writes = mutableMapOf<String, PendingWrite>()
    /**
     * Handles whose content was re-hashed against the manifest during this process. Membership
     * lets ensureValidated skip hashing again, so the set is cleared whenever scope, policy or
     * reconciliation state changes.
     */
    private val validatedHandles = mutableSetOf<String>()
    /**
     * Guards offlineGrantGeneration and offlineAccessGrant, which are touched from the UI thread,
     * the executor and BiometricPrompt callbacks.
     */
    internal val offlineGrantLock = Any()

    /**
     * Incremented by every authorization attempt and every revocation. A prompt callback or
     * authorized operation that captured an older value can neither install nor use a grant.
     */
    internal var offlineGrantGeneration = 0L
    /**
     * Only the hash of the issued token and its expiry are kept; null means no handle-based
     * access.
     */
    internal var offlineAccessGrant: OfflineAccessGrant? = null

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        // Creates the root with its tmp and accounts directories and purges leftovers from
        // interrupted writes. It then reports the storage format VERSION; a failure to create the
        // root rejects as UNAVAILABLE.
        onIo(call) {
            val root = ensureRootDirectory()
            cleanupAbandonedTemporaryDirectories(root)
            JSObject().put("available", true).put("version", VERSION)
        }
    }

    @PluginMethod
    fun authorizeOfflineAccess(call: PluginCall) {
        // The prompt and the WebView URL check both need the UI thread, so everything after this
        // runs there.
        val activity = activity
        if (activity == null) {
            call.reject(ERROR_UNAVAILABLE, ERROR_UNAVAILABLE)
            return
        }
        activity.runOnUiThread {
            if (!isOfflineDocumentPage()) {
                call.reject(ERROR_UNAVAILABLE, ERROR_UNAVAILABLE)
                return@runOnUiThread
            }
            // Starting an attempt bumps the generation and drops any current grant. An earlier
            // token stops working even if this prompt is later cancelled, and the captured number
            // identifies this attempt.
            val grantGeneration = synchronized(offlineGrantLock) {
                offlineGrantGeneration += 1L
                offlineAccessGrant = null
                offlineGrantGeneration
            }
            try {
                // From API 30 the device credential is accepted alongside strong biometrics. Older
                // versions probe BIOMETRIC_STRONG only and enable the credential through the
                // deprecated builder flag below.
                val authenticators = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                else BiometricManager.Authenticators.BIOMETRIC_STRONG
                val biometricsAvailable = BiometricManager.from(activity).canAuthenticate(authenticators) ==
                    BiometricManager.BIOMETRIC_SUCCESS
                val keyguard = activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                // The prompt is shown when strong biometrics are usable or the device has a secure
                // lock screen; with neither, the call is rejected without prompting.
                if (!biometricsAvailable && keyguard?.isDeviceSecure != true) {
                    call.reject(ERROR_UNAVAILABLE, ERROR_UNAVAILABLE)
                    return@runOnUiThread
                }
                // Activity.getMainExecutor exists from API 28. Earlier versions wrap a main-looper
                // Handler, so prompt callbacks always run on the main thread.
                val executor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity.mainExecutor
                } else {
                    val handler = Handler(activity.mainLooper)
                    Executor { command -> handler.post(command) }
                }
                val prompt = BiometricPrompt(activity, executor, OfflineAccessPromptCallback(this, activity, grantGeneration, call))
                // Prompt strings use the locale from the widget snapshot rather than the system
                // locale.
                val localizedContext = context.withBridaRexLocale(WidgetSnapshotStore.readSnapshot(context).locale)
                prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
                    .setTitle(localizedContext.getString(R.string.offline_documents_unlock_title))
                    .setSubtitle(localizedContext.getString(R.string.offline_documents_unlock_subtitle))
                    .apply {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            setAllowedAuthenticators(authenticators)
                        } else {
                            @Suppress("DEPRECATION")
                            setDeviceCredentialAllowed(true)
                        }
                    }.build())
            } catch (_: Throwable) {
                // Any failure building or showing the prompt ends this attempt's generation and
                // rejects.
                revokeOfflineAccessGrant(grantGeneration)
                call.reject(ERROR_UNAVAILABLE, ERROR_UNAVAILABLE)
            }
        }
    }

    @PluginMethod
    fun activateFamily(call: PluginCall) {
        onIo(call) {
            // Makes the hashed pair the active scope, deletes this account's other families from
            // disk and discards their pending writes. It then revokes the grant so handles from
            // the previous family need a fresh prompt.
            activateScope(
                hash(required(call, "accountId", MAX_ID_CHARACTERS)),
                hash(required(call, "familyId", MAX_ID_CHARACTERS))
            )
            revokeOfflineAccessGrant()
            JSObject()
        }
    }

    @PluginMethod
    fun revokeOfflineAccess(call: PluginCall) {
        // Runs on the calling thread rather than the executor; it only touches the lock-guarded
        // grant fields.
        revokeOfflineAccessGrant()
        call.resolve()
    }

    @PluginMethod
    fun clearAccount(call: PluginCall) {
        onIo(call) {
            // Deletes every family of the account and its pending writes. The active scope is
            // revoked only when it belongs to this account.
            clearAccountHash(hash(required(call, "accountId", MAX_ID_CHARACTERS)))
            JSObject()
        }
    }

    @PluginMethod
    fun clearAll(call: PluginCall) {
        onIo(call) {
            // In-memory state is dropped first, then the grant and active scope are revoked, then
            // the whole versioned root is deleted. A root that cannot be fully deleted rejects
            // with WRITE_FAILED.
            writes.clear()
            validatedHandles.clear()
            revokeOfflineAccessGrant()
            revokeActiveScope()
            val root = rootDirectory(false)
            deleteRecursivelyVerified(root)
            JSObject()
        }
    }

    @PluginMethod
    fun setPolicy(call: PluginCall) {
        onIo(call) {
            val scope = scope(call)
            // A missing keepOffline flag means false, so the call then withdraws the document.
            val keepOffline = call.getBoolean("keepOffline") ?: false
            val policyRevision = hash(required(call, "policyRevision", MAX_POLICY_CHARACTERS))
            val fingerprint = if (keepOffline) hash(required(call, "fingerprint", MAX_FINGERPRINT_CHARACTERS)) else null
            // Only enabling needs the active scope; disabling is accepted for any account and
            // family so content can always be withdrawn.
            if (keepOffline && !scopeIsActive(scope)) throw StorageException(ERROR_POLICY_MISMATCH)
            val record = JSONObject()
                .put("keepOffline", keepOffline)
                .put("revisionHash", policyRevision)
                .put("fingerprintHash", fingerprint ?: JSONObject.NULL)
            // When the stored policy already kept a different fingerprint offline, the old content
            // is purged before the new record replaces the deny policy. For example, stored
            // fingerprint hash A and new B deletes A.fcdoc and its pending writes, then writes the
            // record naming B.
            if (keepOffline && fingerprint != null) {
                val previous = runCatching { JSONObject(policyFile(scope, false).readText()) }.getOrNull()
                if (previous?.optBoolean("keepOffline", false) == true &&
                    previous.optString("fingerprintHash") != fingerprint
                ) denyAndPurge(scope, fingerprint)
            }
            // atomicWrite leaves either the old or the new policy on disk, never a partial file.
            atomicWrite(record.toString().toByteArray(), policyFile(scope, true))
            // Disabling keeps a keepOffline=false record but removes every stored version and
            // pending upload of the document.
            if (!keepOffline) {
                discardWrites(scope)
                deleteRecursivelyVerified(documentDirectory(scope, false))
                validatedHandles.clear()
            }
            JSObject()
        }
    }

    @PluginMethod
    fun beginAuthorityRefresh(call: PluginCall) {
        onIo(call) {
            val accountHash = hash(required(call, "accountId", MAX_ID_CHARACTERS))
            val familyHash = hash(required(call, "familyId", MAX_ID_CHARACTERS))
            val authorityToken = required(call, "authorityToken", MAX_AUTHORITY_TOKEN_CHARACTERS)
            // Only the active pair may start a refresh. With no readable active-scope file,
            // activeScope throws a non-storage error that surfaces as WRITE_FAILED.
            if (activeScope() != Pair(accountHash, familyHash)) throw StorageException(ERROR_POLICY_MISMATCH)
            // Writes the family's reconciliation marker keyed to the token's hash. While the
            // marker exists, policyAllows returns false and activeContainers is empty, so nothing
            // in the family is readable.
            beginFamilyReconciliation(
                accountHash,
                familyHash,
                authorityToken,
                call.getBoolean("supersedeExisting") == true
            )
            // The token is echoed back so the caller can pass it to reconcileActiveDocuments.
            JSObject().put("authorityToken", authorityToken)
        }
    }

    @PluginMethod
    fun reconcileActiveDocuments(call: PluginCall) {
        onIo(call) {
            val accountHash = hash(required(call, "accountId", MAX_ID_CHARACTERS))
            val familyHash = hash(required(call, "familyId", MAX_ID_CHARACTERS))
            val authorityToken = required(call, "authorityToken", MAX_AUTHORITY_TOKEN_CHARACTERS)
            if (activeScope() != Pair(accountHash, familyHash))
                throw StorageException(ERROR_POLICY_MISMATCH)
            // The token must match the marker written by beginAuthorityRefresh. A superseding
            // refresh or a quarantine replaces the hash, so older tokens fail here.
            if (!familyReconciliationMatches(accountHash, familyHash, authorityToken))
                throw StorageException(ERROR_POLICY_MISMATCH)
            // The whole list is validated before any file is touched, so an invalid entry leaves
            // disk state unchanged.
            val documents = call.getArray("documents") ?: throw StorageException(ERROR_INVALID)
            if (documents.length() > MAX_RECONCILIATION_DOCUMENTS)
                throw StorageException(ERROR_INVALID)
            val authoritative = mutableMapOf<String, AuthoritativeDocument>()
            var reconciliationBytes = 0L
            for (index in 0 until documents.length()) {
                val item = documents.optJSONObject(index) ?: throw StorageException(ERROR_INVALID)
                val documentId = item.optString("documentId").trim()
                val fingerprint = item.optString("fingerprint").trim()
                // An empty title falls back to the localized default, and every title is cut to
                // 240 characters.
                val title = item.optString("title").trim()
                    .ifEmpty { localizedText(R.string.default_document_title) }
                    .take(MAX_NATIVE_TITLE_CHARACTERS)
                if (documentId.isEmpty() ||
                    documentId.length > MAX_ID_CHARACTERS ||
                    fingerprint.isEmpty() ||
                    fingerprint.length > MAX_FINGERPRINT_CHARACTERS
                ) throw StorageException(ERROR_INVALID)
                // Running UTF-8 byte total of ids, fingerprints and titles, capped at
                // MAX_RECONCILIATION_BYTES (8 MiB). For example, id "d1" (2 bytes), a 64-byte
                // fingerprint and title "Scan" (4 bytes) add 70.
                reconciliationBytes += documentId.toByteArray(Charsets.UTF_8).size.toLong() +
                    fingerprint.toByteArray(Charsets.UTF_8).size.toLong() +
                    title.toByteArray(Charsets.UTF_8).size.toLong()
                if (reconciliationBytes > MAX_RECONCILIATION_BYTES)
                    throw StorageException(ERROR_INVALID)
                val documentHash = hash(documentId)
                val value = AuthoritativeDocument(hash(fingerprint), title)
                // A repeated document id is accepted only with the same fingerprint, and the later
                // entry's title replaces the earlier one.
                val previous = authoritative.put(documentHash, value)
                if (previous != null && previous.fingerprintHash != value.fingerprintHash)
                    throw StorageException(ERROR_INVALID)
            }
            // The returned count covers every purge, fingerprint change and stale version removed,
            // not title rewrites.
            val removedCount = reconcileActiveFamily(accountHash, familyHash, authoritative)
            // The marker is deleted only after reconciliation succeeds. If any step throws, the
            // marker stays and the family remains unreadable.
            finishFamilyReconciliation(accountHash, familyHash, authoritativeToken = authorityToken)
            JSObject().put("removedCount", removedCount)
        }
    }

    @PluginMethod
    fun quarantineFamily(call: PluginCall) {
        onIo(call) {
            val account = hash(required(call, "accountId", MAX_ID_CHARACTERS))
            val family = hash(required(call, "familyId", MAX_ID_CHARACTERS))
            if (activeScope() != Pair(account, family)) throw StorageException(ERROR_POLICY_MISMATCH)
            val pending = reconciliationPendingFile(account, family, true)
            // An existing emergency marker is left as it is. Any other marker, including one from
            // a refresh in progress, is replaced, which voids that refresh's token.
            val emergency = runCatching {
                val value = JSONObject(pending.readText())
                value.optInt("version") == RECONCILIATION_VERSION &&
                    value.optBoolean("emergency", false) &&
                    value.optString("authorityTokenHash").isNotEmpty()
            }.getOrDefault(false)
            if (!emergency) {
                // A random token nobody holds keeps the family locked until a new refresh supersedes it.
                val token = hash(UUID.randomUUID().toString().lowercase())
                atomicWrite(JSONObject()
                    .put("version", RECONCILIATION_VERSION)
                    .put("authorityTokenHash", token)
                    .put("emergency", true)
                    .toString()
                    .toByteArray(), pending)
            }
            // The validation cache is cleared whether or not a new marker was written.
            validatedHandles.clear()
            JSObject()
        }
    }

    @PluginMethod
    fun beginWrite(call: PluginCall) {
        onIo(call) {
            // Ids are hashed before use, so raw ids never reach the file system.
            val scope = scope(call)
            val fingerprint = hash(required(call, "fingerprint", MAX_FINGERPRINT_CHARACTERS))
            val policyRevision = hash(required(call, "policyRevision", MAX_POLICY_CHARACTERS))
            if (!scopeIsActive(scope)) throw StorageException(ERROR_POLICY_MISMATCH)
            // The stored policy must keep the document offline with exactly this revision and
            // fingerprint, and the family must not be pending reconciliation.
            if (!policyAllows(scope, policyRevision, fingerprint)) throw StorageException(ERROR_POLICY_MISMATCH)
            val kind = required(call, "kind", MAX_KIND_CHARACTERS)
            if (kind != "image" && kind != "pdf") throw StorageException(ERROR_INVALID)
            val sizeBytes = positiveLong(call, "sizeBytes", MAX_BYTES)
            // At most four uploads may be open, and their declared sizes may total at most 80 MiB.
            // For example, open uploads of 20, 20 and 30 MiB plus a new 15 MiB request gives 85
            // MiB, so the new one is refused.
            if (writes.size >= MAX_PENDING_WRITES ||
                writes.values.sumOf { it.expectedSize } + sizeBytes > MAX_PENDING_BYTES
            ) {
                throw StorageException(ERROR_WRITE_FAILED)
            }
            // For PDFs the supplied MIME type is ignored.
            val mimeType = safeMimeType(call.getString("mimeType"), kind)
            val title = call.getString("title")?.trim().orEmpty()
                .ifEmpty { localizedText(R.string.default_document_title) }
                .take(MAX_NATIVE_TITLE_CHARACTERS)
            // pageCount is optional and clamped to 1..10000; it is stored as given and not checked
            // against the content.
            val pageCount = call.getInt("pageCount")?.coerceIn(1, 10_000)
            val root = ensureRootDirectory()
            // Abandoned .partial directories are swept before a new one is added so they do not
            // pile up.
            cleanupAbandonedTemporaryDirectories(root)
            val writeId = UUID.randomUUID().toString().lowercase()
            val temporary = File(File(root, "tmp"), "$writeId.partial")
            // mkdirs returns false when the directory already exists, so a colliding id fails
            // instead of reusing another upload's directory.
            if (!temporary.mkdirs()) throw StorageException(ERROR_WRITE_FAILED)
            // The empty content.part file exists from the start, so the first appendChunk with
            // offset 0 finds a zero-length file.
            if (!File(temporary, PARTIAL_CONTENT_FILE).createNewFile()) throw StorageException(ERROR_WRITE_FAILED)
            writes[writeId] = PendingWrite(
                writeId = writeId,
                temporaryDirectory = temporary,
                scope = scope,
                fingerprintHash = fingerprint,
                policyRevisionHash = policyRevision,
                kind = kind,
                mimeType = mimeType,
                title = title,
                expectedSize = sizeBytes,
                pageCount = pageCount
            )
            JSObject().put("writeId", writeId)
        }
    }

    @PluginMethod
    fun appendChunk(call: PluginCall) {
        onIo(call) {
            val writeId = writeId(call)
            val write = writes[writeId] ?: throw StorageException(ERROR_NOT_FOUND)
            val offset = nonNegativeLong(call, "offset")
            // The offset must equal the bytes already accepted, so the chunks arrive strictly in
            // order. Replaying an applied chunk is rejected; for example, after 524288 bytes the
            // next offset must be exactly 524288.
            if (offset != write.bytesWritten) throw StorageException(ERROR_INVALID)
            val encoded = call.getString("data") ?: throw StorageException(ERROR_INVALID)
            // MAX_ENCODED_CHUNK_CHARS is ceil(524288 / 3) * 4 = 699052. The regex limits the text
            // to the standard alphabet with at most two trailing '=' characters.
            if (encoded.length > MAX_ENCODED_CHUNK_CHARS ||
                encoded.length % 4 != 0 ||
                !Regex("^[A-Za-z0-9+/]*={0,2}$").matches(encoded)
            ) {
                throw StorageException(ERROR_INVALID)
            }
            val bytes = try {
                Base64.decode(encoded, Base64.NO_WRAP)
            } catch (_: IllegalArgumentException) {
                throw StorageException(ERROR_INVALID)
            }
            // Only the canonical encoding of the decoded bytes is accepted.
            if (Base64.encodeToString(bytes, Base64.NO_WRAP) != encoded) throw StorageException(ERROR_INVALID)
            // A decoded chunk must hold 1 to 524288 bytes and must not carry the upload past its
            // declared size.
            if (bytes.isEmpty() || bytes.size > MAX_CHUNK_BYTES) throw StorageException(ERROR_INVALID)
            if (write.bytesWritten + bytes.size > write.expectedSize) throw StorageException(ERROR_INVALID)
            FileOutputStream(File(write.temporaryDirectory, PARTIAL_CONTENT_FILE), true).channel.use {
                // The on-disk length is checked too, so the file and the counter agree. If an
                // earlier append wrote only part of its bytes and failed, the file is longer than
                // bytesWritten and every later append is rejected.
                if (it.size() != offset) throw StorageException(ERROR_INVALID)
                val buffer = ByteBuffer.wrap(bytes)
                while (buffer.hasRemaining()) it.write(buffer)
                // Data is forced to storage before bytesWritten advances, so an acknowledged chunk
                // is durable.
                it.force(true)
            }
            write.bytesWritten += bytes.size
            write.lastActivityAtMs = System.currentTimeMillis()
            // Reports the size of this chunk only; the caller adds it to its own running offset.
            JSObject().put("bytesWritten", bytes.size)
        }
    }

    @PluginMethod
    fun commitWrite(call: PluginCall) {
        onIo(call) {
            val writeId = writeId(call)
            val write = writes[writeId] ?: throw StorageException(ERROR_NOT_FOUND)
            // Any failure from here on removes the pending write and its temporary directory
            // before rejecting, so a failed commit cannot be retried.
            try {
                if (write.bytesWritten != write.expectedSize) throw StorageException(ERROR_WRITE_FAILED)
                // Policy and scope are checked again because setPolicy, activateFamily or a
                // reconciliation may have run since beginWrite.
                if (!policyAllows(write.scope, write.policyRevisionHash, write.fingerprintHash)) {
                    throw StorageException(ERROR_POLICY_MISMATCH)
                }
                if (!scopeIsActive(write.scope)) throw StorageException(ERROR_POLICY_MISMATCH)
                val partial = File(write.temporaryDirectory, PARTIAL_CONTENT_FILE)
                // The digest of the assembled file goes into the manifest, and validateContainer
                // recomputes and compares it before content is served.
                val digest = sha256File(partial)
                atomicRename(partial, File(write.temporaryDirectory, CONTENT_FILE))
                // Each commit draws a new random handle, which is what listActiveDocuments exposes
                // and locateActive looks up.
                val manifest = StoredManifest(
                    version = 1,
                    handle = UUID.randomUUID().toString().lowercase(),
                    accountHash = write.scope.accountHash,
                    familyHash = write.scope.familyHash,
                    documentHash = write.scope.documentHash,
                    fingerprintHash = write.fingerprintHash,
                    policyRevisionHash = write.policyRevisionHash,
                    kind = write.kind,
                    mimeType = write.mimeType,
                    title = write.title,
                    sizeBytes = write.expectedSize,
                    pageCount = write.pageCount,
                    contentSha256 = digest
                )
                atomicWrite(manifestJson(manifest).toString().toByteArray(), File(write.temporaryDirectory, MANIFEST_FILE))
                // The content file is forced once more after the rename so the data is on storage
                // before the container moves into place.
                FileOutputStream(File(write.temporaryDirectory, CONTENT_FILE), true).channel.use { it.force(true) }

                val finalParent = documentDirectory(write.scope, true)
                val finalDirectory = File(finalParent, "${write.fingerprintHash}.fcdoc")
                // A container already under this fingerprint is kept only if its manifest reads,
                // matches the scope and passes the size and hash check. Otherwise it is deleted
                // and replaced by the new upload.
                if (finalDirectory.exists()) {
                    val existing = runCatching { readManifest(finalDirectory) }.getOrNull()
                    val existingMatches = existing != null &&
                        manifestMatches(existing, write.scope, write.fingerprintHash) &&
                        runCatching { validateContainer(finalDirectory, existing) }.isSuccess
                    if (!existingMatches) deleteRecursivelyVerified(finalDirectory)
                    else {
                        // A valid existing container must hold byte-identical content; different
                        // bytes under the same fingerprint reject with CONTENT_CONFLICT.
                        if (existing!!.contentSha256 != digest) {
                            throw StorageException(ERROR_CONTENT_CONFLICT)
                        }
                        // Changed metadata rewrites the manifest in place with the new handle, and
                        // the old handle stops counting as validated. When nothing differs, the
                        // existing manifest and handle stay and the new handle is dropped.
                        if (existing.policyRevisionHash != write.policyRevisionHash ||
                            existing.title != write.title ||
                            existing.mimeType != write.mimeType ||
                            existing.pageCount != write.pageCount
                        ) {
                            atomicWrite(
                                manifestJson(manifest).toString().toByteArray(),
                                File(finalDirectory, MANIFEST_FILE)
                            )
                            validatedHandles.remove(existing.handle)
                            validatedHandles.add(manifest.handle)
                        }
                        deleteRecursivelyVerified(write.temporaryDirectory)
                        writes.remove(writeId)
                        // Other .fcdoc versions of the same document are removed, leaving one
                        // container per document.
                        removeStaleVersions(finalParent, finalDirectory)
                        return@onIo JSObject().put("stored", true)
                    }
                }
                // The temporary directory and its destination both lie under the same root, so the
                // whole container appears through a single rename.
                atomicRename(write.temporaryDirectory, finalDirectory)
                writes.remove(writeId)
                validatedHandles.add(manifest.handle)
                removeStaleVersions(finalParent, finalDirectory)
                JSObject().put("stored", true)
            } catch (error: Throwable) {
                discardWrite(writeId)
                throw error
            }
        }
    }

    @PluginMethod
    fun abortWrite(call: PluginCall) {
        onIo(call) {
            // A missing or unknown writeId is ignored and the call still resolves.
            call.getString("writeId")?.let { discardWrite(it) }
            JSObject()
        }
    }

    @PluginMethod
    fun inspect(call: PluginCall) {
        // Runs on the executor directly, without onIo, so expired pending writes are not swept
        // first and no failure ever rejects.
        executor.execute {
            try {
                val located = locateScoped(call)
                // Content is always hashed again here, regardless of validatedHandles; success
                // also marks the handle as validated.
                validateContainer(located.directory, located.manifest)
                validatedHandles.add(located.manifest.handle)
                call.resolve(JSObject()
                    .put("available", true)
                    .put("kind", located.manifest.kind)
                    .put("mimeType", located.manifest.mimeType)
                    .put("sizeBytes", located.manifest.sizeBytes))
            } catch (_: Throwable) {
                // Inactive scope, missing container, policy mismatch and hash mismatch all
                // collapse to available=false.
                call.resolve(JSObject().put("available", false))
            }
        }
    }

    @PluginMethod
    fun readChunk(call: PluginCall) = onIo(call) {
        // Reads by ids need only the active scope and a matching policy, not the offline grant.
        readChunk(locateScoped(call), nonNegativeLong(call, "offset"), call.getInt("length") ?: MAX_CHUNK_BYTES)
    }

    @PluginMethod
    fun listActiveDocuments(call: PluginCall) = onAuthorizedIo(call) {
        val array = JSArray()
        // Empty while the family is pending reconciliation. Only containers whose manifest matches
        // and whose policy still allows them are listed, sorted by title.
        activeContainers()
            .sortedWith(DocumentTitleComparator())
            .forEach { located ->
                array.put(JSObject()
                    .put("handle", located.manifest.handle)
                    .put("title", located.manifest.title)
                    .put("kind", located.manifest.kind)
                    .put("mimeType", located.manifest.mimeType)
                    .put("sizeBytes", located.manifest.sizeBytes)
                    .put("pageCount", located.manifest.pageCount ?: JSONObject.NULL))
            }
        JSObject().put("documents", array)
    }

    @PluginMethod
    fun readChunkByHandle(call: PluginCall) = onAuthorizedIo(call) {
        // The handle must belong to a container that activeContainers currently lists, so a
        // revoked policy or pending reconciliation hides it.
        readChunk(
            locateActive(required(call, "handle", MAX_HANDLE_CHARACTERS)),
            nonNegativeLong(call, "offset"),
            call.getInt("length") ?: MAX_CHUNK_BYTES
        )
    }

    @PluginMethod
    fun renderPageByHandle(call: PluginCall) = onAuthorizedIo(call) {
        val located = locateActive(required(call, "handle", MAX_HANDLE_CHARACTERS))
        // Content is hashed before rendering unless this handle was already validated in this
        // process.
        ensureValidated(located)
        val pageIndex = call.getInt("pageIndex") ?: 0
        // Requested width is clamped to 320..1800 with a default of 1200; height is bounded
        // separately by MAX_PAGE_DIMENSION.
        val maxWidth = (call.getInt("maxWidth") ?: DEFAULT_PAGE_WIDTH).coerceIn(320, MAX_PAGE_WIDTH)
        if (located.manifest.kind == "image") {
            // An image counts as one page, so any other index is NOT_FOUND.
            if (pageIndex != 0) throw StorageException(ERROR_NOT_FOUND)
            renderImagePreview(located, maxWidth)
        } else if (located.manifest.kind == "pdf") {
            ParcelFileDescriptor.open(File(located.directory, CONTENT_FILE), ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { document ->
                    if (pageIndex !in 0 until document.pageCount) throw StorageException(ERROR_NOT_FOUND)
                    document.openPage(pageIndex).use { page ->
                        if (page.width <= 0 || page.height <= 0) throw StorageException(ERROR_CORRUPT)
                        // Uses the smallest of the width limit, the 2400 height limit and the 8
                        // million pixel budget. For a 612x792 page at maxWidth 1200, the three
                        // factors are 1.96, 3.03 and 4.06, which yields a 1200x1552 bitmap.
                        val scale = minOf(
                            maxWidth.toDouble() / page.width,
                            MAX_PAGE_DIMENSION.toDouble() / page.height,
                            sqrt(MAX_BITMAP_PIXELS.toDouble() / (page.width.toDouble() * page.height.toDouble()))
                        )
                        val pixelWidth = maxOf(1, (page.width * scale).toInt())
                        val pixelHeight = maxOf(1, (page.height * scale).toInt())
                        val bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888)
                        try {
                            // JPEG has no alpha channel, so the page is drawn over white; areas
                            // left transparent would not come out white.
                            bitmap.eraseColor(Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            val output = ByteArrayOutputStream()
                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)) {
                                throw StorageException(ERROR_CORRUPT)
                            }
                            JSObject()
                                .put("data", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))
                                .put("pageCount", document.pageCount)
                                .put("width", bitmap.width)
                                .put("height", bitmap.height)
                        } finally {
                            // The bitmap is recycled whether compression succeeds or throws; the
                            // encoded bytes are already copied into the result.
                            bitmap.recycle()
                        }
                    }
                }
            }
        } else {
            throw StorageException(ERROR_INVALID)
        }
    }

    @PluginMethod
    fun remove(call: PluginCall) = onIo(call) {
        val scope = scope(call)
        // Removal is refused for families other than the active one.
        if (!scopeIsActive(scope)) throw StorageException(ERROR_POLICY_MISMATCH)
        // Writes a deny policy with no fingerprint, discards pending uploads and deletes every
        // stored version.
        denyAndPurge(scope, null)
        JSObject()
    }

    /**
     * Each field holds 64 lowercase hex characters from hash(). Family-level helpers pass an empty
     * documentHash, which familyDirectory never reads.
     */
    data class ScopeHashes(val accountHash: String, val familyHash: String, val documentHash: String)
    /**
     * Holds the hash of the issued token, never the token itself, and an absolute expiry in epoch
     * milliseconds.
     */
    data class OfflineAccessGrant(val tokenHash: String, val expiresAtMs: Long)
    /**
     * Pairs the hashed fingerprint the caller declared with the title to show for a document.
     */
    data class AuthoritativeDocument(val fingerprintHash: String, val title: String)

    private fun beginFamilyReconciliation(
        accountHash: String,
        familyHash: String,
        authorityToken: String,
        supersedeExisting: Boolean = false
    ) {
        /**
         * Passing create=true ensures the account and family directories exist before the marker
         * is written.
         */
        val pendingFile = reconciliationPendingFile(accountHash, familyHash, true)
        if (pendingFile.exists()) {
            val existing = runCatching { JSONObject(pendingFile.readText()) }.getOrNull()
            // A current-version marker without a token hash can be claimed by any token.
            val pendingLegacy = existing?.optInt("version") == RECONCILIATION_VERSION &&
                !existing.has("authorityTokenHash")
            val sameAuthority = familyReconciliationMatches(
                accountHash,
                familyHash,
                authorityToken
            )
            // A different token may take over an existing marker only with supersedeExisting or a
            // legacy marker. For example, with refresh A pending, a call for B without supersede
            // rejects, while supersede makes B the owner and A's reconcile then fails. Emergency
            // markers carry a hash, so they also need supersede.
            if (!supersedeExisting && !pendingLegacy && !sameAuthority) {
                throw StorageException(ERROR_POLICY_MISMATCH)
            }
            // Record the new authority token unless it already owns the pending reconciliation.
            if (!sameAuthority) {
                atomicWrite(
                    JSONObject()
                        .put("version", RECONCILIATION_VERSION)
                        .put("authorityTokenHash", hash(authorityToken))
                        .toString()
                        .toByteArray(),
                    pendingFile
                )
            }
            // Repeating a refresh with the owning token leaves the marker untouched but still
            // clears the validation cache.
            validatedHandles.clear()
            return
        }

        atomicWrite(
            JSONObject()
                .put("version", RECONCILIATION_VERSION)
                .put("authorityTokenHash", hash(authorityToken))
                .toString()
                .toByteArray(),
            pendingFile
        )
        validatedHandles.clear()
    }

    private fun reconcileActiveFamily(
        accountHash: String,
        familyHash: String,
        authoritative: Map<String, AuthoritativeDocument>
    ): Int {
        // Only the family is resolved here; the empty document hash is never used.
        val family = familyDirectory(
            ScopeHashes(accountHash, familyHash, ""),
            true
        )
        val documents = File(family, "documents")
        val policies = File(family, "policies")
        val referencedDocuments = mutableSetOf<String>()
        // Candidate documents are the union of stored document directory names and policy file
        // names that look like SHA-256 hex.
        referencedDocuments += (documents.listFiles() ?: emptyArray())
            .map(File::getName)
            .filter(::isSha256FileName)
        referencedDocuments += (policies.listFiles() ?: emptyArray())
            .filter { it.isFile && it.extension == "json" }
            .map { it.nameWithoutExtension }
            .filter(::isSha256FileName)

        var changedCount = 0
        for (documentHash in referencedDocuments) {
            val scope = ScopeHashes(accountHash, familyHash, documentHash)
            val authority = authoritative[documentHash]
            val policy = runCatching {
                JSONObject(policyFile(scope, false).readText())
            }.getOrNull()
            val directory = documentDirectory(scope, false)
            val hasRetainedFiles = directory.exists()

            if (authority == null) {
                // Unlisted documents are purged unless they already have a readable
                // keepOffline=false policy and no files. A missing or unreadable policy also leads
                // to a purge.
                if (policy != null && !policy.optBoolean("keepOffline", false) && !hasRetainedFiles) {
                    continue
                }
                denyAndPurge(scope, null)
                changedCount += 1
                continue
            }

            // Listed documents that are not kept offline, or have no readable policy, lose any
            // retained files under a deny policy naming the authoritative fingerprint.
            if (policy?.optBoolean("keepOffline", false) != true) {
                if (hasRetainedFiles) {
                    denyAndPurge(scope, authority.fingerprintHash)
                    changedCount += 1
                }
                continue
            }

            // A changed fingerprint updates the policy in place, keeping keepOffline and the
            // revision, and deletes the stored content so it has to be uploaded again.
            if (policy.optString("fingerprintHash") != authority.fingerprintHash) {
                policy.put("fingerprintHash", authority.fingerprintHash)
                atomicWrite(policy.toString().toByteArray(), policyFile(scope, true))
                discardWrites(scope)
                deleteRecursivelyVerified(documentDirectory(scope, false))
                validatedHandles.clear()
                changedCount += 1
                continue
            }

            // Drop retained versions stored under any other fingerprint.
            val staleVersions = (directory.listFiles() ?: emptyArray()).filter {
                it.isDirectory &&
                    it.extension == "fcdoc" &&
                    it.nameWithoutExtension != authority.fingerprintHash
            }
            staleVersions.forEach {
                deleteRecursivelyVerified(it)
                // Each stale version deleted counts as one change.
                changedCount += 1
                validatedHandles.clear()
            }

            // Titles are brought in line with the authority by rewriting only the manifest. The
            // handle stays the same, and a missing or unreadable container is left alone.
            val current = File(directory, "${authority.fingerprintHash}.fcdoc")
            val manifest = runCatching { readManifest(current) }.getOrNull()
            if (manifest != null && manifest.title != authority.title) {
                atomicWrite(
                    manifestJson(manifest.copy(title = authority.title)).toString().toByteArray(),
                    File(current, MANIFEST_FILE)
                )
            }
        }
        return changedCount
    }

    private fun finishFamilyReconciliation(
        accountHash: String,
        familyHash: String,
        authoritativeToken: String
    ) {
        // The token is checked again so a refresh superseded during reconciliation cannot clear
        // the new owner's marker.
        if (!familyReconciliationMatches(accountHash, familyHash, authoritativeToken)) {
            throw StorageException(ERROR_POLICY_MISMATCH)
        }
        // If the marker cannot be removed this throws and the family stays locked.
        deleteFileVerified(reconciliationPendingFile(accountHash, familyHash, false))
    }

    private fun reconciliationPendingFile(
        accountHash: String,
        familyHash: String,
        create: Boolean
    ): File {
        // Only the account and family hashes matter here; the document hash is left empty.
        val scope = ScopeHashes(
            accountHash,
            familyHash,
            ""
        )
        return File(familyDirectory(scope, create), RECONCILIATION_PENDING_FILE)
    }

    private fun familyReconciliationIsPending(scope: ScopeHashes): Boolean =
        runCatching {
            reconciliationPendingFile(
                scope.accountHash,
                scope.familyHash,
                false
            ).exists()
        }.getOrDefault(true)

    private fun familyReconciliationMatches(
        accountHash: String,
        familyHash: String,
        authoritativeToken: String
    ): Boolean = runCatching {
        // Returns false for a missing marker, unparsable JSON, a different version or a different
        // token hash.
        val pending = reconciliationPendingFile(accountHash, familyHash, false)
        if (!pending.isFile) return@runCatching false
        val value = JSONObject(pending.readText())
        value.optInt("version") == RECONCILIATION_VERSION &&
            value.optString("authorityTokenHash") == hash(authoritativeToken)
    }.getOrDefault(false)

    private fun isSha256FileName(value: String): Boolean =
        value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }

    private fun renderImagePreview(located: LocatedContainer, maxWidth: Int): JSObject {
        val content = File(located.directory, CONTENT_FILE)
        val exif = runCatching { ExifInterface(content) }.getOrNull()
        // With no EXIF data the orientation is 0, which means no flip and no rotation.
        val orientation = exif?.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        ) ?: ExifInterface.ORIENTATION_UNDEFINED
        // EXIF orientations 2, 4, 5 and 7 are the mirrored ones; 4, 5 and 7 combine the mirror
        // with a rotation of 180, 270 and 90 degrees.
        val flipHorizontally = when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
            ExifInterface.ORIENTATION_FLIP_VERTICAL,
            ExifInterface.ORIENTATION_TRANSPOSE,
            ExifInterface.ORIENTATION_TRANSVERSE -> true
            else -> false
        }
        val rotationDegrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSVERSE -> 90
            ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        // A quarter turn swaps width and height, so the limits are checked against the displayed
        // orientation.
        val swapsDimensions = rotationDegrees == 90 || rotationDegrees == 270
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads dimensions without allocating pixels. An unreadable file
        // yields non-positive sizes, which the check below rejects.
        BitmapFactory.decodeFile(content.absolutePath, bounds)
        val orientedWidth = if (swapsDimensions) bounds.outHeight else bounds.outWidth
        val orientedHeight = if (swapsDimensions) bounds.outWidth else bounds.outHeight
        if (orientedWidth <= 0 || orientedHeight <= 0) throw StorageException(ERROR_CORRUPT)

        // Picks the smallest power-of-two sample that meets every limit. A 4000x3000 photo at
        // maxWidth 1200 fails at 1 and 2 (widths 4000 and 2000) and stops at 4 (1000x750, 750000
        // pixels).
        var sample = 1
        while (
            orientedWidth / sample > maxWidth ||
            orientedHeight / sample > MAX_PAGE_DIMENSION ||
            (orientedWidth / sample).toLong() * (orientedHeight / sample).toLong() > MAX_BITMAP_PIXELS
        ) {
            // 1,073,741,824 is 2^30, so the doubling never overflows Int.
            if (sample >= 1_073_741_824) throw StorageException(ERROR_CORRUPT)
            sample *= 2
        }

        val decoded = BitmapFactory.decodeFile(
            content.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        ) ?: throw StorageException(ERROR_CORRUPT)

        val decodedWidth = if (swapsDimensions) decoded.height else decoded.width
        val decodedHeight = if (swapsDimensions) decoded.width else decoded.height
        // Fine scaling after the coarse sample, never enlarging. In the 4000x3000 example the
        // sampled 1000x750 already fits, so the scale is 1.0.
        val scale = minOf(
            1.0,
            maxWidth.toDouble() / decodedWidth,
            MAX_PAGE_DIMENSION.toDouble() / decodedHeight,
            sqrt(MAX_BITMAP_PIXELS.toDouble() / (decodedWidth.toDouble() * decodedHeight.toDouble()))
        )
        // Post-operations apply in sequence: mirror first, then rotate, then shrink. With nothing
        // to do, the decoded bitmap is used as is.
        val oriented = if (flipHorizontally || rotationDegrees != 0 || scale < 1.0) {
            val matrix = Matrix()
            if (flipHorizontally) matrix.postScale(-1f, 1f)
            if (rotationDegrees != 0) matrix.postRotate(rotationDegrees.toFloat())
            if (scale < 1.0) matrix.postScale(scale.toFloat(), scale.toFloat())
            val transformed = try {
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            } catch (error: Throwable) {
                decoded.recycle()
                throw error
            }
            // createBitmap may hand back the source itself, so the source is recycled only when a
            // distinct bitmap was made.
            if (transformed !== decoded) decoded.recycle()
            transformed
        } else decoded

        return try {
            val output = ByteArrayOutputStream()
            if (!oriented.compress(Bitmap.CompressFormat.JPEG, 84, output)) {
                throw StorageException(ERROR_CORRUPT)
            }
            JSObject()
                .put("data", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP))
                .put("pageCount", 1)
                .put("width", oriented.width)
                .put("height", oriented.height)
        } finally {
            // The bitmap is recycled after encoding whether or not compression succeeded.
            oriented.recycle()
        }
    }

    private fun readChunk(located: LocatedContainer, offset: Long, length: Int): JSObject {
        // Content is hashed before the first read of a handle in this process.
        ensureValidated(located)
        // An offset equal to the size is allowed and returns empty data; anything past it is
        // INVALID_ARGUMENT.
        if (offset > located.manifest.sizeBytes) throw StorageException(ERROR_INVALID)
        // The length is clamped to 1..524288 and then to the bytes left. With a size of 1000000,
        // offset 900000 and the default length, the read returns 100000 bytes; a length of 0 or
        // less reads 1 byte.
        val byteCount = minOf(
            maxOf(1, minOf(MAX_CHUNK_BYTES, length)).toLong(),
            maxOf(0L, located.manifest.sizeBytes - offset)
        ).toInt()
        if (byteCount == 0) {
            return JSObject().put("data", "").put("bytesRead", 0)
        }
        val bytes = ByteArray(byteCount)
        RandomAccessFile(File(located.directory, CONTENT_FILE), "r").use {
            it.seek(offset)
            // readFully throws when the file is shorter than the manifest size, and the call
            // rejects through onIo.
            it.readFully(bytes)
        }
        return JSObject()
            .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .put("bytesRead", byteCount)
    }

    private fun activateScope(accountHash: String, familyHash: String) {
        // The active scope is recorded first, so it is already switched even if deleting the other
        // families fails.
        writeActiveScope(accountHash, familyHash)
        // Every other family directory of this account is deleted, so at most one family per
        // account stays on disk; other accounts are untouched.
        val inactiveFamilies = File(accountDirectory(accountHash, true), "families")
            .listFiles()
            ?.filter { it.name != familyHash }
            .orEmpty()
        inactiveFamilies.forEach(::deleteRecursivelyVerified)

        // Pending uploads of this account's other families are dropped; uploads of other accounts
        // stay.
        val stalePendingWrites = writes.values
            .filter { it.scope.accountHash == accountHash && it.scope.familyHash != familyHash }
        stalePendingWrites.forEach { write ->
            writes.remove(write.writeId)
            deleteRecursivelyVerified(write.temporaryDirectory)
        }
        validatedHandles.clear()
    }

    private fun activeScope(): Pair<String, String> {
        // Throws when the file is missing or not JSON. A revoked record lacks both hashes and
        // fails the length check as CORRUPT.
        val record = JSONObject(activeScopeFile(false).readText())
        val accountHash = record.optString("accountHash")
        val familyHash = record.optString("familyHash")
        if (accountHash.length != 64 || familyHash.length != 64) throw StorageException(ERROR_CORRUPT)
        return Pair(accountHash, familyHash)
    }

    private fun activeScopeFile(create: Boolean): File = File(rootDirectory(create), "active-scope.json")

    private fun activeContainers(): List<LocatedContainer> {
        val (accountHash, familyHash) = activeScope()
        // A pending reconciliation hides every document of the active family.
        if (familyReconciliationIsPending(ScopeHashes(accountHash, familyHash, ""))) return emptyList()
        val familyDirectory = File(
            File(accountDirectory(accountHash, false), "families"),
            familyHash
        )
        if (!familyDirectory.isDirectory) return emptyList()
        // Walks documents/<documentHash>/<fingerprint>.fcdoc. Unreadable manifests, scope
        // mismatches and containers the policy no longer allows are skipped; content is not hashed
        // here.
        return (File(familyDirectory, "documents").listFiles() ?: emptyArray()).flatMap { documentDirectory ->
            (documentDirectory.listFiles() ?: emptyArray()).mapNotNull { candidate ->
                if (!candidate.isDirectory || !candidate.name.endsWith(".fcdoc")) return@mapNotNull null
                val manifest = runCatching { readManifest(candidate) }.getOrNull() ?: return@mapNotNull null
                val scope = ScopeHashes(
                    accountHash,
                    familyHash,
                    documentDirectory.name
                )
                if (!manifestMatches(
                        manifest,
                        scope,
                        candidate.name.removeSuffix(".fcdoc")
                    ) ||
                    !policyAllows(scope, manifest.policyRevisionHash, manifest.fingerprintHash)
                ) return@mapNotNull null
                LocatedContainer(candidate, manifest)
            }
        }
    }

    private fun clearAccountHash(accountHash: String) {
        revokeOfflineAccessGrant()
        // The active scope is revoked only when it belongs to this account; an unreadable scope
        // counts as another account's.
        if (runCatching { activeScope() }.getOrNull()?.first == accountHash) {
            revokeActiveScope()
        }
        deleteRecursivelyVerified(accountDirectory(accountHash, false))
        writes.values.filter { it.scope.accountHash == accountHash }.forEach {
            deleteRecursivelyVerified(it.temporaryDirectory)
        }
        writes.entries.removeAll { it.value.scope.accountHash == accountHash }
        // What tmp holds beyond the other accounts' pending writes is deleted, and tmp is recreated
        // if missing so later beginWrite calls find it.
        val temporary = File(rootDirectory(false), "tmp")
        temporary.listFiles().orEmpty()
            .filter { candidate ->
                writes.values.none { it.temporaryDirectory.name == candidate.name }
            }
            .forEach(::deleteRecursivelyVerified)
        if (!temporary.mkdirs() && !temporary.isDirectory) throw StorageException(ERROR_WRITE_FAILED)
        validatedHandles.clear()
    }

    private fun cleanupAbandonedTemporaryDirectories(root: File) {
        val activeTemporaryDirectories = writes.values
            .map { it.temporaryDirectory.name }
            .toSet()
        // .partial directories that no live PendingWrite owns are deleted.
        File(root, "tmp").listFiles().orEmpty().forEach { candidate ->
            if (
                candidate.name.endsWith(".partial") &&
                candidate.name !in activeTemporaryDirectories
            ) {
                deleteRecursivelyVerified(candidate)
            }
        }
        // Leftover ".<uuid>.tmp" files from interrupted atomic writes.
        root.walkTopDown()
            .filter {
                it.isFile &&
                    it.name.contains('.') &&
                    it.name.endsWith(".tmp") &&
                    runCatching {
                        // Only names that parse as a UUID once the leading dot and ".tmp" are
                        // stripped are deleted, so other files ending in .tmp remain.
                        UUID.fromString(it.name.removePrefix(".").removeSuffix(".tmp"))
                    }.isSuccess
            }
            .forEach { deleteFileVerified(it) }
    }

    private fun cleanupExpiredPendingWrites(nowMs: Long = System.currentTimeMillis()) {
        writes.values.filter {
            // Runs before every onIo operation. An upload idle for two minutes or more is gone by
            // its next chunk, which then gets NOT_FOUND.
            nowMs - it.lastActivityAtMs >= PENDING_WRITE_IDLE_MS
        }.map(PendingWrite::writeId).forEach(::discardWrite)
    }

    private fun revokeActiveScope() {
        // The revoked record has no hashes, so activeScope throws and scopeIsActive returns false
        // until activateFamily writes a new scope.
        atomicWrite(JSONObject().put("revoked", true).toString().toByteArray(), activeScopeFile(true))
        deleteFileVerified(File(rootDirectory(false), "active-account.json"))
    }

    private fun writeActiveScope(accountHash: String, familyHash: String) {
        atomicWrite(
            JSONObject()
                .put("accountHash", accountHash)
                .put("familyHash", familyHash)
                .toString()
                .toByteArray(),
            activeScopeFile(true)
        )
        deleteFileVerified(File(rootDirectory(false), "active-account.json"))
    }

    private fun accountDirectory(accountHash: String, create: Boolean): File =
        File(File(rootDirectory(create), "accounts"), accountHash).also {
            if (create && !it.exists() && !it.mkdirs()) throw StorageException(ERROR_WRITE_FAILED)
        }

    private fun familyDirectory(scope: ScopeHashes, create: Boolean): File =
        File(File(accountDirectory(scope.accountHash, create), "families"), scope.familyHash)
            .also {
                if (create && !it.exists() && !it.mkdirs()) throw StorageException(ERROR_WRITE_FAILED)
            }

    private fun documentDirectory(scope: ScopeHashes, create: Boolean): File =
        File(File(familyDirectory(scope, create), "documents"), scope.documentHash).also {
            if (create && !it.exists() && !it.mkdirs()) throw StorageException(ERROR_WRITE_FAILED)
        }

    private fun policyFile(scope: ScopeHashes, create: Boolean): File {
        // Policies sit beside documents as policies/<documentHash>.json, so they survive deletion
        // of the document directory.
        val directory = File(familyDirectory(scope, create), "policies")
        if (create && !directory.exists() && !directory.mkdirs()) throw StorageException(ERROR_WRITE_FAILED)
        return File(directory, "${scope.documentHash}.json")
    }

    private fun policyAllows(
        scope: ScopeHashes,
        policyRevisionHash: String,
        fingerprintHash: String
    ): Boolean {
        // A pending reconciliation denies every document of the family before the policy file is
        // even read.
        if (familyReconciliationIsPending(scope)) return false

        // A missing or unreadable policy denies. Access needs keepOffline plus an exact match on
        // both revision and fingerprint hashes.
        return runCatching {
            val record = JSONObject(policyFile(scope, false).readText())
            record.optBoolean("keepOffline", false) &&
                record.optString("revisionHash") == policyRevisionHash &&
                record.optString("fingerprintHash") == fingerprintHash
        }.getOrDefault(false)
    }

    /**
     * Any failure reading the active scope counts as inactive.
     */
    private fun scopeIsActive(scope: ScopeHashes): Boolean = runCatching {
        val active = activeScope()
        active.first == scope.accountHash && active.second == scope.familyHash
    }.getOrDefault(false)

    private fun denyAndPurge(scope: ScopeHashes, fingerprintHash: String?) {
        // The deny policy is written first, so even if a deletion below fails, the document is
        // already refused.
        writeDenyPolicy(scope, fingerprintHash)
        discardWrites(scope)
        deleteRecursivelyVerified(documentDirectory(scope, false))
        validatedHandles.clear()
    }

    private fun writeDenyPolicy(scope: ScopeHashes, fingerprintHash: String?) {
        // The random revision hash matches no value a caller can send, so beginWrite and
        // commitWrite fail until setPolicy writes a new revision.
        atomicWrite(JSONObject()
            .put("keepOffline", false)
            .put("revisionHash", hash("revoked:${UUID.randomUUID()}"))
            .put("fingerprintHash", fingerprintHash ?: JSONObject.NULL)
            .toString()
            .toByteArray(), policyFile(scope, true))
    }

    private fun locateScoped(call: PluginCall): LocatedContainer {
        val scope = scope(call)
        if (!scopeIsActive(scope)) throw StorageException(ERROR_POLICY_MISMATCH)
        val fingerprintHash = hash(required(call, "fingerprint", MAX_FINGERPRINT_CHARACTERS))
        // The container path comes from the active scope and the hashed fingerprint, not from any
        // handle.
        val directory = File(documentDirectory(scope, false), "$fingerprintHash.fcdoc")
        val manifest = readManifest(directory)
        // A manifest naming another scope or fingerprint is treated as corrupt rather than
        // missing.
        if (!manifestMatches(manifest, scope, fingerprintHash)) throw StorageException(ERROR_CORRUPT)
        if (!policyAllows(scope, manifest.policyRevisionHash, manifest.fingerprintHash)) {
            throw StorageException(ERROR_POLICY_MISMATCH)
        }
        return LocatedContainer(directory, manifest)
    }

    private fun locateActive(handle: String): LocatedContainer {
        // Anything that does not parse as a UUID is rejected before the directory scan.
        runCatching { UUID.fromString(handle) }.getOrElse { throw StorageException(ERROR_INVALID) }
        // Linear scan of every active container, each with its manifest read from disk.
        return activeContainers().firstOrNull { it.manifest.handle == handle }
            ?: throw StorageException(ERROR_NOT_FOUND)
    }

    private fun ensureValidated(located: LocatedContainer) {
        // A cached handle skips re-hashing, so the cache must be cleared whenever content may have
        // changed.
        if (located.manifest.handle in validatedHandles) return
        validateContainer(located.directory, located.manifest)
        validatedHandles.add(located.manifest.handle)
    }

    private fun validateContainer(directory: File, manifest: StoredManifest) {
        val content = File(directory, CONTENT_FILE)
        // The size is checked first so a truncated or grown file fails without being hashed.
        if (!content.isFile || content.length() != manifest.sizeBytes) throw StorageException(ERROR_CORRUPT)
        if (sha256File(content) != manifest.contentSha256) throw StorageException(ERROR_CORRUPT)
    }

    private fun readManifest(directory: File): StoredManifest {
        // A missing container is NOT_FOUND. A missing manifest file or key throws a non-storage
        // error, which callers either catch or surface as WRITE_FAILED.
        if (!directory.isDirectory) throw StorageException(ERROR_NOT_FOUND)
        val value = JSONObject(File(directory, MANIFEST_FILE).readText())
        return StoredManifest(
            version = value.getInt("version"),
            handle = value.getString("handle"),
            accountHash = value.getString("accountHash"),
            familyHash = value.getString("familyHash"),
            documentHash = value.getString("documentHash"),
            fingerprintHash = value.getString("fingerprintHash"),
            policyRevisionHash = value.getString("policyRevisionHash"),
            kind = value.getString("kind"),
            mimeType = value.getString("mimeType"),
            title = value.getString("title"),
            sizeBytes = value.getLong("sizeBytes"),
            pageCount = if (value.isNull("pageCount")) null else value.getInt("pageCount"),
            contentSha256 = value.getString("contentSha256")
        )
    }

    private fun manifestMatches(
        manifest: StoredManifest,
        scope: ScopeHashes,
        fingerprintHash: String
    ): Boolean {
        // Only version 1 is accepted, and the kind and size are rechecked against the same limits
        // beginWrite enforces.
        if (manifest.version != 1 ||
            manifest.accountHash != scope.accountHash ||
            manifest.familyHash != scope.familyHash ||
            manifest.documentHash != scope.documentHash ||
            manifest.fingerprintHash != fingerprintHash ||
            manifest.kind !in setOf("image", "pdf") ||
            manifest.sizeBytes !in 1..MAX_BYTES
        ) return false
        return runCatching { UUID.fromString(manifest.handle) }.isSuccess
    }

    /**
     * Mirrors readManifest key for key, with a null page count written as JSON null.
     */
    private fun manifestJson(manifest: StoredManifest): JSONObject = JSONObject()
        .put("version", manifest.version)
        .put("handle", manifest.handle)
        .put("accountHash", manifest.accountHash)
        .put("familyHash", manifest.familyHash)
        .put("documentHash", manifest.documentHash)
        .put("fingerprintHash", manifest.fingerprintHash)
        .put("policyRevisionHash", manifest.policyRevisionHash)
        .put("kind", manifest.kind)
        .put("mimeType", manifest.mimeType)
        .put("title", manifest.title)
        .put("sizeBytes", manifest.sizeBytes)
        .put("pageCount", manifest.pageCount ?: JSONObject.NULL)
        .put("contentSha256", manifest.contentSha256)

    private fun removeStaleVersions(parent: File, current: File) {
        // Deletes every .fcdoc sibling except the current one; other entries in the directory are
        // left.
        parent.listFiles()?.forEach {
            if (it != current && it.name.endsWith(".fcdoc")) deleteRecursivelyVerified(it)
        }
    }

    private fun discardWrites(scope: ScopeHashes) {
        // filter copies the matches first, so removing from writes inside forEach does not disturb
        // the iteration.
        writes.values.filter { it.scope == scope }.forEach {
            deleteRecursivelyVerified(it.temporaryDirectory)
            writes.remove(it.writeId)
        }
    }

    private fun discardWrite(writeId: String) {
        // Unknown ids are ignored. The map entry goes only after the directory is deleted, so a
        // failed deletion leaves the upload registered.
        val write = writes[writeId] ?: return
        deleteRecursivelyVerified(write.temporaryDirectory)
        writes.remove(writeId)
    }

    private fun rootDirectory(create: Boolean): File {
        // The no-backup directory is excluded from Android backups, and the v1 suffix versions the
        // on-disk layout.
        val directory = File(context.applicationContext.noBackupFilesDir, "bridarex-document-offline/v1")
        if (create && !directory.exists() && !directory.mkdirs()) throw StorageException(ERROR_UNAVAILABLE)
        return directory
    }

    private fun ensureRootDirectory(): File =
        rootDirectory(true).also { root ->
            listOf(File(root, "tmp"), File(root, "accounts")).forEach {
                if (!it.exists() && !it.mkdirs()) throw StorageException(ERROR_UNAVAILABLE)
            }
        }

    private fun atomicWrite(bytes: ByteArray, destination: File) {
        // The parent is created if needed. The temporary sibling shares its directory, so the
        // rename stays on one file system.
        if (destination.parentFile?.let { !it.exists() && !it.mkdirs() } == true) {
            throw StorageException(ERROR_WRITE_FAILED)
        }
        val parent = destination.parentFile
        val temporary = File(parent, ".${UUID.randomUUID().toString().lowercase()}.tmp")
        try {
            FileOutputStream(temporary).channel.use { channel ->
                val buffer = ByteBuffer.wrap(bytes)
                while (buffer.hasRemaining()) channel.write(buffer)
                // Bytes are forced to storage before the rename publishes them.
                channel.force(true)
            }
            atomicRename(temporary, destination)
        } finally {
            // After a successful rename the temporary file no longer exists; after a failure it is
            // removed here.
            if (temporary.exists()) temporary.delete()
        }
    }

    private fun atomicRename(temporary: File, destination: File) {
        try {
            // Os.rename replaces an existing destination file in one step. Every errno becomes
            // WRITE_FAILED.
            Os.rename(temporary.absolutePath, destination.absolutePath)
        } catch (_: Throwable) {
            throw StorageException(ERROR_WRITE_FAILED)
        }
    }

    private fun deleteRecursivelyVerified(path: File) {
        // Success is judged by the path being gone afterwards, not only by the return value.
        if (path.exists() && (!path.deleteRecursively() || path.exists())) {
            throw StorageException(ERROR_WRITE_FAILED)
        }
    }

    private fun deleteFileVerified(path: File) {
        if (path.exists() && (!path.delete() || path.exists())) {
            throw StorageException(ERROR_WRITE_FAILED)
        }
    }

    /**
     * Streams the file through a 1 MiB buffer, so large content is never loaded whole.
     */
    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * UTF-8 bytes hashed into 64 lowercase hex characters. Used for ids, fingerprints, revisions
     * and tokens alike, so equal inputs always land on the same paths.
     */
    internal fun hash(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun scope(call: PluginCall) = ScopeHashes(
        hash(required(call, "accountId", MAX_ID_CHARACTERS)),
        hash(required(call, "familyId", MAX_ID_CHARACTERS)),
        hash(required(call, "documentId", MAX_ID_CHARACTERS))
    )

    private fun writeId(call: PluginCall): String {
        // Lowercased before parsing, so ids differing only in letter case refer to the same
        // upload.
        val raw = required(call, "writeId", MAX_WRITE_ID_CHARACTERS).lowercase()
        runCatching { UUID.fromString(raw) }.getOrElse { throw StorageException(ERROR_INVALID) }
        return raw
    }

    private fun required(call: PluginCall, name: String, maximum: Int): String {
        // Values are trimmed before the emptiness and length checks, so whitespace-only input is
        // invalid.
        val value = call.getString(name)?.trim()
            ?: throw StorageException(ERROR_INVALID)
        if (value.isEmpty() || value.length > maximum) throw StorageException(ERROR_INVALID)
        return value
    }

    private fun localizedText(resourceId: Int): String {
        val applicationContext = context.applicationContext
        // Reads the locale from the widget snapshot on each call, matching the prompt strings.
        val locale = WidgetSnapshotStore.readSnapshot(applicationContext).locale
        return applicationContext.withBridaRexLocale(locale).getString(resourceId)
    }

    private fun nonNegativeLong(call: PluginCall, name: String): Long {
        // A missing value becomes -1 and is rejected.
        val value = call.getLong(name) ?: call.getInt(name)?.toLong() ?: -1L
        if (value < 0L) throw StorageException(ERROR_INVALID)
        return value
    }

    private fun positiveLong(call: PluginCall, name: String, maximum: Long): Long {
        // A missing value becomes 0 and is rejected, as is anything above the maximum.
        val value = call.getLong(name) ?: call.getInt(name)?.toLong() ?: 0L
        if (value <= 0L || value > maximum) throw StorageException(ERROR_INVALID)
        return value
    }

    private fun safeMimeType(raw: String?, kind: String): String {
        if (kind == "pdf") return "application/pdf"
        val mimeType = raw?.trim()?.lowercase().orEmpty()
        return if (mimeType.startsWith("image/") && mimeType.length <= MAX_MIME_TYPE_CHARACTERS) {
            mimeType
        } else {
            "image/jpeg"
        }
    }

    private fun onIo(call: PluginCall, operation: () -> JSObject) {
        executor.execute {
            try {
                // Idle uploads are swept before every operation, including this one's own write.
                cleanupExpiredPendingWrites()
                call.resolve(operation())
            } catch (error: Throwable) {
                // Non-storage exceptions, such as JSON or I/O errors, are reported as
                // WRITE_FAILED.
                val code = (error as? StorageException)?.code ?: ERROR_WRITE_FAILED
                call.reject(code, code)
            }
        }
    }

    private fun onAuthorizedIo(call: PluginCall, operation: () -> JSObject) {
        // Handle-based reads need the activity for the page and lifecycle checks on its UI thread.
        val activity = activity
        if (activity == null) {
            call.reject(ERROR_UNAVAILABLE, ERROR_UNAVAILABLE)
            return
        }
        activity.runOnUiThread {
            // The page and token are checked on the UI thread first, and the generation returned
            // ties the later executor work to this grant.
            val generation = try {
                requireOfflineAccess(call)
            } catch (_: Throwable) {
                call.reject(ERROR_UNAVAILABLE, ERROR_UNAVAILABLE)
                return@runOnUiThread
            }
            onIo(call) {
                // Checked again on the executor, because queued operations may run after a
                // revocation or a newer authorization.
                requireOfflineAccessToken(call, generation)
                val result = operation()
                // If the user left the page or the activity stopped being resumed during the
                // operation, the result is discarded and this grant is revoked.
                if (!isOfflineDocumentPageAndActiveSync(activity)) {
                    revokeOfflineAccessGrant(generation)
                    throw StorageException(ERROR_UNAVAILABLE)
                }
                // Confirm the grant is still valid after the operation.
                requireOfflineAccessToken(call, generation)
                result
            }
        }
    }

    private fun requireOfflineAccess(call: PluginCall): Long {
        // Leaving the offline document page revokes the grant.
        if (!isOfflineDocumentPage()) {
            revokeOfflineAccessGrant()
            throw StorageException(ERROR_UNAVAILABLE)
        }
        return requireOfflineAccessToken(call)
    }

    private fun requireOfflineAccessToken(
        call: PluginCall,
        expectedGeneration: Long? = null
    ): Long {
        val accessToken = call.getString("accessToken")?.trim().orEmpty()
        return synchronized(offlineGrantLock) {
            val grant = offlineAccessGrant
            // Any mismatch revokes the whole grant, so one wrong or expired token ends access for
            // every caller.
            if (
                accessToken.isEmpty() ||
                (expectedGeneration != null && offlineGrantGeneration != expectedGeneration) ||
                grant == null ||
                grant.expiresAtMs <= System.currentTimeMillis() ||
                grant.tokenHash != hash(accessToken)
            ) {
                offlineGrantGeneration += 1L
                offlineAccessGrant = null
                throw StorageException(ERROR_UNAVAILABLE)
            }
            // Sliding expiry: a grant expiring at t+120 s and used at t+100 s now expires at t+220
            // s.
            offlineAccessGrant = grant.copy(
                expiresAtMs = System.currentTimeMillis() + OFFLINE_GRANT_IDLE_MS
            )
            offlineGrantGeneration
        }
    }

    internal fun revokeOfflineAccessGrant(expectedGeneration: Long? = null) {
        synchronized(offlineGrantLock) {
            // With an expected generation, only that exact grant is revoked, leaving a newer one
            // in place.
            if (expectedGeneration == null || offlineGrantGeneration == expectedGeneration) {
                offlineGrantGeneration += 1L
                offlineAccessGrant = null
            }
        }
    }

    internal fun isOfflineDocumentPage(): Boolean = try {
        val errorUrl = bridge.errorUrl
        // True only when the bridge has an errorUrl and the WebView currently shows it; any
        // exception counts as false.
        errorUrl != null && bridge.webView.url == errorUrl
    } catch (_: Throwable) {
        false
    }

    private fun isOfflineDocumentPageAndActiveSync(activity: FragmentActivity): Boolean {
        val check = {
            isOfflineDocumentPage() && activity.lifecycle.currentState.isAtLeast(
                Lifecycle.State.RESUMED
            ) && !activity.isFinishing && !activity.isDestroyed
        }
        // On the main thread the check runs directly.
        if (Looper.myLooper() == Looper.getMainLooper()) return check()
        val completed = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        activity.runOnUiThread {
            completed.set(check())
            latch.countDown()
        }
        // Other threads post the check to the UI thread and wait up to two seconds; a timeout
        // counts as false.
        return latch.await(2, TimeUnit.SECONDS) && completed.get()
    }

    public override fun handleOnPause() {
        // Pausing the activity always revokes the grant, so returning requires a new prompt.
        revokeOfflineAccessGrant()
        super.handleOnPause()
    }

    /**
     * The code string doubles as the message and becomes the reject code in onIo.
     */
    class StorageException(val code: String) : Exception(code)
    /**
     * Pairs a container directory with the manifest read from it.
     */
    data class LocatedContainer(val directory: File, val manifest: StoredManifest)

    /**
     * Serialized by manifestJson and read back by readManifest. Hash fields are lowercase hex,
     * sizeBytes must be within 1..MAX_BYTES, and handle must parse as a UUID.
     */
    data class StoredManifest(
        val version: Int,
        val handle: String,
        val accountHash: String,
        val familyHash: String,
        val documentHash: String,
        val fingerprintHash: String,
        val policyRevisionHash: String,
        val kind: String,
        val mimeType: String,
        val title: String,
        val sizeBytes: Long,
        val pageCount: Int?,
        val contentSha256: String
    )

    /**
     * Only bytesWritten and lastActivityAtMs change after creation, both on the executor inside
     * appendChunk.
     */
    data class PendingWrite(
        val writeId: String,
        val temporaryDirectory: File,
        val scope: ScopeHashes,
        val fingerprintHash: String,
        val policyRevisionHash: String,
        val kind: String,
        val mimeType: String,
        val title: String,
        val expectedSize: Long,
        val pageCount: Int?,
        var bytesWritten: Long = 0L,
        var lastActivityAtMs: Long = System.currentTimeMillis()
    )

    companion object {
        private const val VERSION = "1"
        /**
         * 20 MiB is the largest single document; MAX_PENDING_BYTES allows four of these at once.
         */
        private const val MAX_BYTES = 20L * 1024L * 1024L
        private const val MAX_CHUNK_BYTES = 512 * 1024
        /**
         * Base64 length of a full chunk: four characters for every started group of three bytes.
         */
        private const val MAX_ENCODED_CHUNK_CHARS = ((MAX_CHUNK_BYTES + 2) / 3) * 4
        private const val MAX_HANDLE_CHARACTERS = 128
        private const val MAX_WRITE_ID_CHARACTERS = 64
        private const val MAX_KIND_CHARACTERS = 16
        private const val MAX_ID_CHARACTERS = 1024
        private const val MAX_POLICY_CHARACTERS = 128
        private const val MAX_FINGERPRINT_CHARACTERS = 8192
        private const val MAX_MIME_TYPE_CHARACTERS = 127
        private const val MAX_NATIVE_TITLE_CHARACTERS = 240
        private const val MAX_AUTHORITY_TOKEN_CHARACTERS = 256
        private const val RECONCILIATION_VERSION = 1
        private const val RECONCILIATION_PENDING_FILE = "reconciliation-pending.json"
        private const val MANIFEST_FILE = "manifest.json"
        private const val CONTENT_FILE = "content.bin"
        private const val PARTIAL_CONTENT_FILE = "content.part"
        private const val DEFAULT_PAGE_WIDTH = 1_200
        private const val MAX_PAGE_WIDTH = 1_800
        private const val MAX_PAGE_DIMENSION = 2_400
        private const val MAX_BITMAP_PIXELS = 8_000_000L
        private const val MAX_RECONCILIATION_DOCUMENTS = 10_000
        /**
         * Limits the UTF-8 bytes of ids, fingerprints and titles together.
         */
        private const val MAX_RECONCILIATION_BYTES = 8 * 1024 * 1024
        internal const val OFFLINE_GRANT_IDLE_MS = 2L * 60L * 1000L
        private const val PENDING_WRITE_IDLE_MS = 2L * 60L * 1000L
        private const val MAX_PENDING_WRITES = 4
        private const val MAX_PENDING_BYTES = 4L * MAX_BYTES

        private const val ERROR_UNAVAILABLE = "UNAVAILABLE"
        private const val ERROR_INVALID = "INVALID_ARGUMENT"
        private const val ERROR_NOT_FOUND = "NOT_FOUND"
        private const val ERROR_POLICY_MISMATCH = "POLICY_MISMATCH"
        private const val ERROR_CONTENT_CONFLICT = "CONTENT_CONFLICT"
        private const val ERROR_CORRUPT = "CORRUPT"
        private const val ERROR_WRITE_FAILED = "WRITE_FAILED"
    }
}
