/*
 * Stages document bytes from the web layer as base64 chunks in a per-write cache directory, then
 * posts the finished file to the Firebase Storage REST endpoint as one multipart request on a
 * three-thread pool. The caller gets a writeId from beginStaging, appends chunks in offset order,
 * then calls commitStaging, which requires a lease token added by begin. The static ACTIVE_TOKENS
 * set is the lease shared with UploadExecutionService: begin starts that service, and end stops it
 * once the set is empty. Writes sit in stagingWrites until commit and in uploadOperations while
 * they are queued or sending.
 */
package com.bridarex.app.documents;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.bridarex.app.MainActivity;
import com.bridarex.app.R;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import androidx.core.app.NotificationCompat;

/**
 * Keeps app-originated Storage uploads alive through a foreground-service lease.
 */
@CapacitorPlugin(name = "DocumentUploadBackground")
public class DocumentUploadBackgroundPlugin extends Plugin {
    /**
     * 20 MiB, or 20,971,520 bytes, is the upper bound on one declared file size.
     */
    private static final long MAX_FILE_BYTES = 20L * 1024L * 1024L;
    private static final int MAX_CHUNK_BYTES = 512 * 1024;
    /**
     * Base64 length for a full chunk: (524288 + 2) / 3 = 174763, times 4 = 699,052 characters.
     * Longer strings are rejected before any decoding.
     */
    private static final int MAX_ENCODED_CHUNK_CHARACTERS = ((MAX_CHUNK_BYTES + 2) / 3) * 4;
    /**
     * Both limits count only entries still in stagingWrites. A committed write leaves that map
     * before it uploads, so running uploads count toward neither limit.
     */
    private static final int MAX_PENDING_WRITES = 6;
    /**
     * Six full-size files: 125,829,120 bytes of declared size across all staged writes.
     */
    private static final long MAX_PENDING_BYTES = 6L * MAX_FILE_BYTES;
    /**
     * Static, so every plugin instance shares it with UploadExecutionService, which checks it in
     * onStartCommand.
     */
    private static final Set<String> ACTIVE_TOKENS = ConcurrentHashMap.newKeySet();
    /**
     * At most three uploads transfer at once. Further commits wait in the pool's queue, where they
     * still hold their staged files.
     */
    private static final ExecutorService UPLOAD_EXECUTOR = Executors.newFixedThreadPool(3);

    /**
     * One staged upload written chunk by chunk into the cache directory. The
     * mutable byte counter is guarded by the object lock; the other fields are
     * fixed upload metadata.
     */
    public static final class PendingStagingWrite {
        final String writeId;
        final File directory;
        final File contentFile;
        final String storagePath;
        final String bucket;
        final String mimeType;
        final long expectedSize;
        final String authToken;
        final String appId;
        final String appCheckToken;
        /**
         * Running count of appended bytes. It is compared with each chunk's offset and with the
         * file length on disk before every append.
         */
        long bytesWritten;

        public PendingStagingWrite(
                String writeId,
                File directory,
                File contentFile,
                String storagePath,
                String bucket,
                String mimeType,
                long expectedSize,
                String authToken,
                String appId,
                String appCheckToken) {
            this.writeId = writeId;
            this.directory = directory;
            this.contentFile = contentFile;
            this.storagePath = storagePath;
            this.bucket = bucket;
            this.mimeType = mimeType;
            this.expectedSize = expectedSize;
            this.authToken = authToken;
            this.appId = appId;
            this.appCheckToken = appCheckToken;
            this.bytesWritten = 0L;
        }
    }

    /**
     * Keyed by writeId. An entry lives from beginStaging until commitStaging or cancelStaging
     * removes it.
     */
    private final Map<String, PendingStagingWrite> stagingWrites = new ConcurrentHashMap<>();

    /**
     * Per-commit handle that cancelStaging uses to stop an upload. The fields are volatile because
     * the worker thread sets connection while the plugin thread reads it in cancel.
     */
    public static final class UploadOperation {
        volatile Future<?> future;
        volatile HttpURLConnection connection;
        volatile boolean cancelled;

        /**
         * The flag is set first so the copy loop stops even when the future is not assigned yet.
         * Disconnecting unblocks a write stuck on the socket, and cancel(true) interrupts the
         * worker thread of an upload under way. A commit still queued is not cancelled: it runs,
         * sees the flag, settles its call and deletes its staged files.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection active = connection;
            if (active != null) active.disconnect();
            Future<?> activeFuture = future;
            if (activeFuture != null && active != null) activeFuture.cancel(true);
        }
    }

    /**
     * Keyed by writeId. The entry is put before the task is submitted, so a queued upload can
     * already be cancelled, and the worker's finally block removes it.
     */
    private final Map<String, UploadOperation> uploadOperations = new ConcurrentHashMap<>();

    /**
     * Resolves fixed capability values without checking any state.
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", true);
        result.put("version", "2");
        result.put("backgroundTransfers", true);
        call.resolve(result);
    }

    /**
     * The token must be non-blank and at most 128 characters. Adding a token that is already
     * present leaves one entry, so a single end call releases it. Each call starts the service
     * again, and a running service then only receives onStartCommand.
     */
    @PluginMethod
    public void begin(PluginCall call) {
        String token = call.getString("token");
        if (token == null || token.trim().isEmpty() || token.length() > 128) {
            call.reject("Invalid upload token");
            return;
        }

        ACTIVE_TOKENS.add(token);
        startService(getContext());
        JSObject result = new JSObject();
        result.put("active", true);
        call.resolve(result);
    }

    /**
     * The lease is the set of tokens, not a counter. A null or unknown token changes nothing, but
     * the service is still stopped if the set is empty.
     */
    @PluginMethod
    public void end(PluginCall call) {
        String token = call.getString("token");
        if (token != null) ACTIVE_TOKENS.remove(token);
        if (ACTIVE_TOKENS.isEmpty()) {
            stopService(getContext());
        }
        call.resolve();
    }

    /**
     * Checks and records upload metadata, creates an empty content.part under a fresh directory,
     * and resolves with the writeId that later calls use.
     */
    @PluginMethod
    public void beginStaging(PluginCall call) {
        try {
            String familyId = required(call, "familyId", 1024);
            String storagePath = required(call, "storagePath", 4096);
            String bucket = required(call, "bucket", 512);
            // The type is lowercased before it is checked, so "Image/PNG" passes as image/png.
            String mimeType = required(call, "mimeType", 127).toLowerCase();
            String authToken = required(call, "authToken", 32_768);
            String appId = required(call, "appId", 1024);
            String appCheckToken = optional(call, "appCheckToken", 32_768);
            Integer declaredSize = call.getInt("sizeBytes");
            // Example: for familyId "f1", storagePath must start with
            // "families/f1/inbox/document-uploads/" and have at least one more character. Only a
            // PDF or image type is accepted.
            if (declaredSize == null || declaredSize <= 0 || declaredSize > MAX_FILE_BYTES
                    || !(mimeType.equals("application/pdf") || mimeType.startsWith("image/"))
                    || !bucket.matches("[A-Za-z0-9._-]+") || !validStoragePath(storagePath, familyId)) {
                throw new IllegalArgumentException("Invalid native document upload parameters");
            }

            // Quota is reserved from declared sizes at begin, not from bytes written. This check
            // reuses the validation message, so the caller cannot tell which test failed.
            if (stagingWrites.size() >= MAX_PENDING_WRITES
                    || pendingBytes() + declaredSize > MAX_PENDING_BYTES) {
                throw new IllegalArgumentException("Invalid native document upload parameters");
            }

            // The lowercase UUID is both the map key and the directory name.
            String writeId = UUID.randomUUID().toString().toLowerCase();
            File directory = new File(stagingRoot(), writeId);
            // mkdirs returns false when the directory already exists, so isDirectory accepts that
            // case.
            if (!directory.mkdirs() && !directory.isDirectory()) throw new IOException("Unable to prepare native document upload");
            File contentFile = new File(directory, "content.part");
            // createNewFile fails if the file exists, which guarantees that appending starts from
            // an empty file.
            if (!contentFile.createNewFile()) throw new IOException("Unable to prepare native document upload");

            stagingWrites.put(writeId, new PendingStagingWrite(
                    writeId, directory, contentFile, storagePath, bucket, mimeType,
                    declaredSize, authToken, appId, appCheckToken));
            JSObject result = new JSObject();
            result.put("writeId", writeId);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject(exception.getMessage() != null ? exception.getMessage() : "Unable to prepare native document upload");
        }
    }

    /**
     * Chunks must arrive strictly in order. Example: with expectedSize 1000 and 600 bytes written,
     * the next call needs offset 600 and at most 400 bytes. The call resolves with this chunk's
     * length, not the running total.
     */
    @PluginMethod
    public void appendStagingChunk(PluginCall call) {
        try {
            String writeId = required(call, "writeId", 128);
            Integer offset = call.getInt("offset");
            String encodedData = call.getString("data");
            PendingStagingWrite write = stagingWrites.get(writeId);
            // A null write means the id is unknown or was already committed or cancelled.
            if (write == null || offset == null || offset < 0 || encodedData == null
                    || encodedData.isEmpty() || encodedData.length() > MAX_ENCODED_CHUNK_CHARACTERS) {
                throw new IllegalArgumentException("Invalid native document upload chunk");
            }

            byte[] bytes;
            try {
                // A malformed base64 string makes decode throw IllegalArgumentException. It is
                // rethrown with the generic chunk message.
                bytes = android.util.Base64.decode(encodedData, android.util.Base64.DEFAULT);
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("Invalid native document upload chunk");
            }

            // The lock serialises appends to one write, so two chunks with the same offset cannot
            // both pass the offset check.
            synchronized (write) {
                if (bytes.length == 0 || bytes.length > MAX_CHUNK_BYTES
                        || (long) offset != write.bytesWritten
                        || write.bytesWritten + bytes.length > write.expectedSize
                        || write.contentFile.length() != write.bytesWritten) {
                    throw new IllegalArgumentException("Invalid native document upload chunk");
                }

                try (FileOutputStream output = new FileOutputStream(write.contentFile, true)) {
                    output.write(bytes);
                }
                // The counter moves only after the write returns. A failed write leaves it
                // unchanged, and the next length check catches any partial bytes.
                write.bytesWritten += bytes.length;
            }

            JSObject result = new JSObject();
            result.put("bytesWritten", bytes.length);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject(exception.getMessage() != null ? exception.getMessage() : "Unable to write native document upload chunk");
        }
    }

    /**
     * Always resolves, even for a blank, too long or unknown id, so repeating a cancel is
     * harmless. It handles both a staged write and a committed upload under the same id.
     */
    @PluginMethod
    public void cancelStaging(PluginCall call) {
        String writeId = call.getString("writeId");
        if (writeId == null || writeId.trim().isEmpty() || writeId.length() > 128) {
            call.resolve();
            return;
        }

        PendingStagingWrite write = stagingWrites.remove(writeId.trim());
        // A committed write is no longer in stagingWrites, so its files are deleted by the
        // worker's finally block instead.
        if (write != null) deleteRecursively(write.directory);
        UploadOperation operation = uploadOperations.get(writeId.trim());
        if (operation != null) operation.cancel();
        call.resolve();
    }

    /**
     * Resolves or rejects the call later, from the worker thread, once the upload ends. It rejects
     * at once if the file is incomplete, no lease token is held, or another commit took the write
     * first.
     */
    @PluginMethod
    public void commitStaging(PluginCall call) {
        try {
            String writeId = required(call, "writeId", 128);
            PendingStagingWrite write = stagingWrites.get(writeId);
            if (write == null || write.bytesWritten != write.expectedSize || write.contentFile.length() != write.expectedSize) {
                throw new IllegalArgumentException("Native document upload is incomplete");
            }
            // The lease is checked only here. An end call during the upload does not stop the
            // transfer.
            if (ACTIVE_TOKENS.isEmpty()) {
                throw new IllegalStateException("Native background upload lease is inactive");
            }
            // The conditional remove lets only one of two concurrent commits for the same id claim
            // the write.
            if (!stagingWrites.remove(writeId, write)) {
                throw new IllegalStateException("Native document upload is already running");
            }

            UploadOperation operation = new UploadOperation();
            uploadOperations.put(writeId, operation);
            try {
                // The finally block runs on success, failure and cancellation, so the operation
                // entry and the staged directory are always cleared.
                operation.future = UPLOAD_EXECUTOR.submit(() -> {
                    try {
                        uploadStagedFile(write, operation);
                        JSObject result = new JSObject();
                        result.put("uploaded", true);
                        call.resolve(result);
                    } catch (Exception exception) {
                        call.reject(exception.getMessage() == null ? "Native document upload failed" : exception.getMessage());
                    } finally {
                        uploadOperations.remove(writeId);
                        deleteRecursively(write.directory);
                    }
                });
            } catch (RuntimeException exception) {
                uploadOperations.remove(writeId);
                deleteRecursively(write.directory);
                throw exception;
            }
        } catch (Exception exception) {
            call.reject(exception.getMessage() == null ? "Unable to start native document upload" : exception.getMessage());
        }
    }

    /**
     * The subfolder under the cache directory is created on demand, and the method throws if it is
     * missing and cannot be made.
     */
    private File stagingRoot() throws IOException {
        File root = new File(getContext().getCacheDir(), "document-upload-staging");
        if (!root.mkdirs() && !root.isDirectory()) throw new IOException("Upload cache unavailable");
        return root;
    }

    /**
     * Sums declared sizes of staged writes only, which reserves space before any bytes arrive.
     */
    private long pendingBytes() {
        long total = 0L;
        for (PendingStagingWrite write : stagingWrites.values()) total += write.expectedSize;
        return total;
    }

    /**
     * Confines the object name to the family's upload inbox. It also rejects "..", backslashes and
     * empty segments ("//").
     */
    private static boolean validStoragePath(String storagePath, String familyId) {
        String expectedPrefix = "families/" + familyId + "/inbox/document-uploads/";
        return storagePath.startsWith(expectedPrefix)
                && storagePath.length() > expectedPrefix.length()
                && !storagePath.contains("..")
                && !storagePath.contains("\\")
                && !storagePath.contains("//");
    }

    /**
     * Length is checked before trimming, but the returned value is trimmed. A null or blank value
     * throws "Invalid " plus the parameter name.
     */
    private static String required(PluginCall call, String name, int maxLength) {
        String value = call.getString(name);
        if (value == null || value.trim().isEmpty() || value.length() > maxLength) {
            throw new IllegalArgumentException("Invalid " + name);
        }
        return value.trim();
    }

    /**
     * A blank or absent value gives null rather than an error, and only an over-long value throws.
     */
    private static String optional(PluginCall call, String name, int maxLength) {
        String value = call.getString(name);
        if (value == null || value.trim().isEmpty()) return null;
        if (value.length() > maxLength) throw new IllegalArgumentException("Invalid " + name);
        return value.trim();
    }

    /**
     * Deletes children first, because File.delete fails on a non-empty directory. Failed deletes
     * are ignored.
     */
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes and line breaks are not
     * doubled.
     */
    private static String jsonEscape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * Body layout: boundary, a JSON metadata part with the object name and content type, the file
     * part, then the closing boundary. A cancel flag set while the upload waited in the queue
     * stops it before any connection opens.
     */
    private void uploadStagedFile(PendingStagingWrite write, UploadOperation operation) throws IOException {
        if (operation.cancelled) throw new IOException("Native document upload cancelled");
        String boundary = "bridarex-" + UUID.randomUUID().toString().toLowerCase();
        byte[] prefix = ("--" + boundary + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n\r\n"
                + "{\"name\":\"" + jsonEscape(write.storagePath) + "\",\"contentType\":\""
                + jsonEscape(write.mimeType) + "\"}\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Type: " + write.mimeType + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        byte[] suffix = ("\r\n--" + boundary + "--").getBytes(StandardCharsets.UTF_8);
        // Example: a 100-byte prefix, a 1,000-byte file and a 40-byte suffix give 1,140. In
        // fixed-length mode the connection fails if a different number of bytes is written, and
        // commitStaging has already checked the file length.
        long contentLength = prefix.length + write.expectedSize + suffix.length;
        // URLEncoder form-encodes spaces as "+", which is turned into %20. Slashes become %2F, so
        // the whole path is a single query value.
        String encodedPath = URLEncoder.encode(write.storagePath, StandardCharsets.UTF_8.name()).replace("+", "%20");
        URL url = new URL("https://firebasestorage.googleapis.com/v0/b/"
                + write.bucket + "/o?name=" + encodedPath);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // Published before any bytes are sent, so that cancel can disconnect a blocked write.
            operation.connection = connection;
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(60_000);
            connection.setReadTimeout(300_000);
            // Streams the body instead of buffering the whole request in memory.
            connection.setFixedLengthStreamingMode(contentLength);
            connection.setRequestProperty("Authorization", "Firebase " + write.authToken);
            connection.setRequestProperty("X-Firebase-GMPID", write.appId);
            connection.setRequestProperty("X-Firebase-Storage-Version", "android-native/2");
            connection.setRequestProperty("X-Goog-Upload-Protocol", "multipart");
            connection.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
            if (write.appCheckToken != null && !write.appCheckToken.isEmpty()) {
                connection.setRequestProperty("X-Firebase-AppCheck", write.appCheckToken);
            }

            try (OutputStream rawOutput = new BufferedOutputStream(connection.getOutputStream());
                 InputStream input = new BufferedInputStream(new FileInputStream(write.contentFile))) {
                rawOutput.write(prefix);
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Cancellation is checked between 64 KiB blocks. A write already blocked on
                    // the socket is released by cancel's disconnect.
                    if (operation.cancelled || Thread.currentThread().isInterrupted()) {
                        throw new IOException("Native document upload cancelled");
                    }
                    rawOutput.write(buffer, 0, read);
                }
                rawOutput.write(suffix);
                rawOutput.flush();
            }

            // Blocks until the server answers, for up to the 300-second read timeout.
            int statusCode = connection.getResponseCode();
            try (InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (stream != null) {
                    byte[] buffer = new byte[8 * 1024];
                    while (stream.read(buffer) != -1) {
                        // Drain and ignore the response body.
                    }
                }
            }
            // A status outside 200 to 299 becomes an IOException whose message reaches the call's
            // rejection.
            if (statusCode < 200 || statusCode >= 300) {
                throw new IOException("Native document upload rejected (HTTP " + statusCode + ")");
            }
        } finally {
            // Cleared before disconnecting, so a later cancel does not touch a finished
            // connection.
            operation.connection = null;
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * On Android O and later, startForegroundService requires the service to call startForeground
     * soon after, which onCreate does.
     */
    private static void startService(Context context) {
        Intent intent = new Intent(context, UploadExecutionService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            androidx.core.content.ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    private static void stopService(Context context) {
        context.stopService(new Intent(context, UploadExecutionService.class));
    }

    /**
     * Hosts no upload work itself. It only keeps a foreground notification
     * visible while uploads run on the plugin's executor.
     */
    public static class UploadExecutionService extends Service {
        private static final String CHANNEL_ID = "bridarex_document_upload";
        private static final int NOTIFICATION_ID = 9137;

        /**
         * Creates the low-importance channel on O and later, then enters the foreground at once
         * with the fixed notification id.
         */
        @Override
        public void onCreate() {
            super.onCreate();
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        getString(R.string.notification_channel_document_upload),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(getString(R.string.notification_channel_document_upload_description));
                manager.createNotificationChannel(channel);
            }
            startForeground(NOTIFICATION_ID, notification());
        }

        /**
         * Stops itself if the lease was released before this start arrived. START_NOT_STICKY keeps
         * the system from recreating the service after the process is killed.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (ACTIVE_TOKENS.isEmpty()) stopSelf();
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Tapping the notification opens MainActivity. The notification is ongoing, so it cannot
         * be swiped away, and it alerts only once.
         */
        private Notification notification() {
            Intent launchIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(getString(R.string.document_upload_background_title));
            builder.setContentText(getString(R.string.document_upload_background_text));
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
            return builder.build();
        }
    }
}
