/*
 * Holds one captured target and a branch number, and routes every callback method it implements to
 * the behaviour that branch selects. The behaviours include SQLite upkeep on an event store, a
 * gzip JSON POST over HttpURLConnection, handling picked URIs, window insets and IME content, and
 * settling plugin calls when a task completes. Both fields are fixed at construction and never
 * change, so one instance always runs the same branch for its lifetime. Each method casts target
 * to the type its branch expects, so the branch given to the constructor must match the interface
 * method that the caller will invoke.
 */
package androidx.credentials.playservices.controllers.CreateRestoreCredential

import a6.p_2
import a6.rd

import a8.k_2

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View

import androidx.core.view.c2_2
import androidx.core.view.g_2
import androidx.core.view.n0_2
import androidx.core.view.u0_2
import androidx.core.view.u_2

import b6.wg

import c8.e_2

import com.capacitorjs.plugins.geolocation.GeolocationPlugin
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin
import com.bridarex.app.knowledgevault.KnowledgeVaultFolderPlugin
import com.bridarex.app.recipe.RecipeTextRecognizerPlugin
import com.bridarex.app.scanner.DocumentScannerPlugin
import com.bridarex.app.scanner.ScanLaunchHandler
import com.getcapacitor.JSObject
import com.getcapacitor.plugin.SystemBars
import com.google.android.gms.internal.auth.o1_2
import com.google.firebase.encoders.EncodingException

import ee.forgr.capacitor.social.login.OAuth2Provider
import ee.forgr.capacitor.social.login.SocialLoginPlugin

import i6.d_2
import i6.f_2

import io.ionic.libs.ioncameralib.view.IONCAMRImageEditorActivity
import io.ionic.libs.ioncameralib.view.IONCAMRImageEditorView
import io.ionic.libs.ioncameralib.view.IONCAMROpenPhotoPickerActivity

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import k3.i
import k3.n_2

import l.v_2

import l1.h

import n4.j_2

import org.apache.cordova.SplashScreenPlugin

/**
 * Shared callback object; [branch] selects which behaviour runs and [target] is the captured target.
 */
class SharedCallback(@JvmField val target: Any?, @JvmField val branch: Int) :
        f_2<Any?>,
        s2.a_2,
        d_2<Any?>,
        d.b_2<Any?>,
        u_2,
        OAuth2Provider.AuthBrowserSessionGuard,
        p4.b_2<Any?>,
        h {

    /**
     * Fixes branch at 22, so only the last branch of g applies, where target must be an x3.b_2.
     * The Boolean only tells this constructor apart and is ignored.
     */
    constructor(target: x3.b_2, marker: Boolean) : this(target, 22)

    /**
     * Branches 13 and 14 read and prune tables in the database returned by store.a(). Branch 15
     * resets the dropped-event table, and any other branch walks the events that d() returns on
     * the store held in uploader.b.
     */
    @Suppress("UNCHECKED_CAST")
    override fun a(): Any? {
        // Each branch casts target to its own type, so a branch that does not match the captured
        // object fails with ClassCastException.
        return when (branch) {
            13 -> {
                val store = target as o4.h
                // The builder starts with k and m null, an empty list in l and an empty string in
                // n. It and the map go to the m4.a_2 callback, which o4.h.n receives together with
                // the query cursor.
                val builder = n_2()
                builder.k = null
                builder.l = ArrayList()
                builder.m = null
                builder.n = ""
                val map = HashMap<Any?, Any?>()
                val database = store.a()
                database.beginTransaction()
                val metrics = try {
                    val loaded = o4.h.n(
                        database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>()),
                        m4.a_2(store, map, builder, 3)
                    ) as k4.a_2
                    // Success is marked only after o4.h.n returns, so if it throws, endTransaction
                    // in the finally block ends the transaction without committing.
                    database.setTransactionSuccessful()
                    loaded
                } finally {
                    database.endTransaction()
                }
                metrics
            }
            14 -> {
                val store = target as o4.h
                // Rows older than the cutoff are counted and then removed. For example, if
                // store.l.a() gives 1000000 and store.n.d is 600000, the cutoff is 400000 and
                // every row with timestamp_ms below 400000 is affected.
                val cutoff = store.l.a() - store.n.d
                val database = store.a()
                database.beginTransaction()
                val deleted = try {
                    val args = arrayOf(cutoff.toString())
                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args
                    )
                    // Each transport_name group gets one store.g call with its count and
                    // MESSAGE_TOO_OLD. The cursor is closed in its own finally before the delete,
                    // so it is released even if store.g throws.
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            store.g(count, k4.c_2.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    // The delete reuses args, so it applies the same cutoff as the count inside
                    // the same transaction. The number of rows it deletes becomes the result of
                    // a().
                    val removed = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                    removed
                } finally {
                    database.endTransaction()
                }
                deleted
            }
            15 -> {
                val store = (target as j_2).i as o4.h
                val database = store.a()
                database.beginTransaction()
                // Both statements share one transaction, so clearing log_event_dropped and
                // stamping last_metrics_upload_ms are committed together or not at all.
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.l.a())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                null
            }
            else -> {
                val uploader = target as i
                // Each event returned by d(g_2(14)) is passed to G on uploader.c with 1 and false.
                // This branch always returns null.
                for (event in (uploader.b as o4.h).d(g_2(14)) as Iterable<h4.j_2>) {
                    (uploader.c as p_2).G(event, 1, false)
                }
                null
            }
        }
    }

    override fun b(): Boolean {
        return when (branch) {
            // Branch 17 defers to the plugin, and any other branch returns true when either e or f
            // is set on the state.
            17 -> SplashScreenPlugin.a(target as SplashScreenPlugin)
            else -> {
                val state = target as y3.g_2
                state.e || state.f
            }
        }
    }

    override fun c(result: Any?) {
        when (branch) {
            4 -> KnowledgeVaultFolderPlugin.onFolderPicked(target as KnowledgeVaultFolderPlugin, result as Uri?)
            12 -> {
                val activity = target as IONCAMROpenPhotoPickerActivity
                val uri = result as Uri?
                if (uri != null) {
                    Log.d("PhotoPicker", "Selected URI: $uri")
                    val intent = Intent()
                    intent.data = uri
                    // Assigning flags replaces any earlier flags, leaving only the read grant so
                    // the receiver of the result may read the URI. f(uri) is then called before
                    // setResult and finish.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    activity.f(uri)
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                } else {
                    Log.d("PhotoPicker", "No media selected")
                    activity.setResult(Activity.RESULT_CANCELED)
                    activity.finish()
                }
            }
            else -> GeolocationPlugin.e(target as GeolocationPlugin, result as d.a_2)
        }
    }

    override fun d(configuration: e_2): s2.b_2 {
        val context = target as Context
        val databaseName = configuration.d as String?
        val callback = configuration.e as wg
        // A null or empty configuration.d is rejected with IllegalArgumentException before any
        // helper is built.
        if (databaseName.isNullOrEmpty()) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return t2.g_2(context, databaseName, callback, true, true)
    }

    override fun e(result: Any?) {
        when (branch) {
            // Branch 0 passes the result to the restore-credential controller, branch 1 to the
            // recipe plugin, and any other branch to the scanner handler.
            0 -> CredentialProviderCreateRestoreCredentialController.a(target as f9.c_2, result)
            1 -> RecipeTextRecognizerPlugin.invokeCallback(target as b4.a_2, result)
            else -> DocumentScannerPlugin.invokeCallback(target as ScanLaunchHandler, result)
        }
    }

    @Throws(IOException::class)
    fun f(request: p_2): o1_2 {
        // Sends one POST and turns the outcome into an o1_2 of status code, redirect URL and a
        // millisecond value, which is 0 for every outcome except a 200.
        val backend = target as f4.b_2
        val url = request.l_3 as URL
        val tag = rd.c("CctTransportBackend")
        if (Log.isLoggable(tag, 4)) {
            Log.i(tag, String.format("Making request to: %s", *arrayOf(url)))
        }
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 30000
            readTimeout = backend.g
            doOutput = true
            // Redirects are not followed here. A 301, 302 or 307 is instead returned below
            // together with its Location URL.
            instanceFollowRedirects = false
            requestMethod = "POST"
            setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
            setRequestProperty("Content-Encoding", "gzip")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept-Encoding", "gzip")
            // The X-Goog-Api-Key header is added only when request.n is not null.
            val apiKey = request.n as String?
            if (apiKey != null) {
                setRequestProperty("X-Goog-Api-Key", apiKey)
            }
        }
        try {
            // The request body from request.m is written through backend.a into a gzip stream over
            // the connection, matching the Content-Encoding header set above.
            conn.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    backend.a.encode(request.m as g4.j_2, BufferedWriter(OutputStreamWriter(stream)))
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException are subclasses of IOException, so their
            // catches must come first or they would be reported as 400. Connection failures map to
            // 500, and encoding or other write failures map to 400.
            rd.b("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return o1_2(500, null, 0L)
        } catch (e: UnknownHostException) {
            rd.b("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return o1_2(500, null, 0L)
        } catch (e: EncodingException) {
            rd.b("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return o1_2(400, null, 0L)
        } catch (e: IOException) {
            rd.b("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return o1_2(400, null, 0L)
        }
        // Reading responseCode sits outside the try, so an IOException thrown here reaches the
        // caller, as the @Throws annotation declares.
        val responseCode = conn.responseCode
        val statusStr = rd.c("CctTransportBackend")
        if (Log.isLoggable(statusStr, 4)) {
            Log.i(statusStr, String.format("Status Code: %d", responseCode))
        }
        rd.a("CctTransportBackend", "Content-Type: %s", conn.getHeaderField("Content-Type"))
        rd.a("CctTransportBackend", "Content-Encoding: %s", conn.getHeaderField("Content-Encoding"))
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            return o1_2(responseCode, URL(conn.getHeaderField("Location")), 0L)
        }
        // Any status other than 200 or those three redirects comes back with no URL and 0.
        if (responseCode != 200) {
            return o1_2(responseCode, null, 0L)
        }
        return conn.inputStream.use { inputStream ->
            val decodeStream = if ("gzip" == conn.getHeaderField("Content-Encoding")) GZIPInputStream(inputStream) else inputStream
            decodeStream.use {
                val nextRequestMillis = g4.n_2.a(BufferedReader(InputStreamReader(it))).a
                o1_2(responseCode, null, nextRequestMillis)
            }
        }
    }

    override fun g(view: View, insets: c2_2): c2_2 {
        return when (branch) {
            6 -> SystemBars.g(target as SystemBars, view, insets)
            11 -> {
                val activity = target as IONCAMRImageEditorActivity
                // The editor view is padded by the four sides of the insets taken from
                // insets.a.f(647). The insets are returned unchanged, so they still pass on to
                // other views.
                val bars = insets.a.f(647)
                val editorView: View = activity.k.a() as IONCAMRImageEditorView
                editorView.setPadding(bars.a, bars.b, bars.c, bars.d)
                insets
            }
            else -> {
                // This branch is reached through the x3.b_2 constructor. It calls o(8) on the
                // result of n0_2.a for the decor view, passes insets.f() to the view's own
                // onApplyWindowInsets, and returns the original insets.
                val decorView = (target as x3.b_2).b
                n0_2.a(decorView).a.o(8)
                view.onApplyWindowInsets(insets.f())
                insets
            }
        }
    }

    fun h(contentInfo: b3.i, flags: Int, opts: Bundle?): Boolean {
        val editText = target as v_2
        var extras = opts
        val sdk = Build.VERSION.SDK_INT
        // On API 25 and above with bit 1 of flags set, b() must succeed first. If it throws, the
        // method logs a warning and returns false without inserting anything.
        if (sdk >= 25 && (flags and 1) != 0) {
            try {
                (contentInfo.target as p1.g_2).b()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val inputContentInfo = (contentInfo.target as p1.g_2).d() as Parcelable
            // The caller's Bundle is copied rather than changed, and the Parcelable from d() is
            // added to the copy under the INPUT_CONTENT_INFO key.
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo)
        }
        val info = contentInfo.target as p1.g_2
        val clip = ClipData(info.description, ClipData.Item(info.a()))
        val builder: androidx.core.view.c_2
        // API 31 and above builds through k_2. Older versions fill the fields of d_2 directly.
        // Both receive the same clip and the value 2.
        if (sdk >= 31) {
            builder = k_2(clip, 2)
        } else {
            val compatBuilder = androidx.core.view.d_2(0)
            builder = compatBuilder
            compatBuilder.l = clip
            compatBuilder.m = 2
        }
        builder.b(info.c())
        builder.setExtras(extras)
        // Returns true only when u0_2.j returns null for the edit text and the built content.
        return u0_2.j(editText, builder.build()) == null
    }

    override fun isAnotherSessionInProgress(): Boolean {
        // This ignores branch, so any instance used as this guard must hold a SocialLoginPlugin.
        return SocialLoginPlugin.f(target as SocialLoginPlugin)
    }

    override fun onComplete(task: i6.i<Any?>) {
        when (branch) {
            // Branch 3 hands the task to the push plugin. Any other branch settles the call in
            // e8.c_2 from the token task.
            3 -> PushNotificationsPlugin.c(target as PushNotificationsPlugin, task)
            else -> {
                val call = target as e8.c_2
                // A failed task rejects the call with its exception's message, after logging the
                // exception.
                if (!task.k()) {
                    val ex = task.h()
                    Log.w("FirebaseMessaging", "Fetching FCM registration token failed", ex)
                    val message = ex.message
                    call.a.reject(message)
                } else {
                    // On success, the token is put under "token" in a JSObject as returned by i(),
                    // even when it is null, and the call is resolved with that object.
                    val token = task.i() as String?
                    val result = JSObject()
                    result.put("token", token)
                    call.a.resolve(result)
                }
            }
        }
    }
}
