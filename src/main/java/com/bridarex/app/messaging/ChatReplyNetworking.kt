/*
 * Performs the two HTTP calls behind a notification reply: trading the stored refresh token for an
 * ID token, then posting the reply text with that token as a Bearer credential. Callers run
 * exchangeIdToken first and pass its result, with the same credentials, to postReply. Each
 * function opens a fresh connection with 20-second connect and read timeouts and turns every
 * exception or unaccepted status into null or false instead of throwing. The exchange also writes
 * a rotated refresh token back through WidgetSnapshotStore, so the next exchange sends the newer
 * token.
 */
package com.bridarex.app.messaging

import android.content.Context
import com.bridarex.app.widgets.WidgetSnapshotStore
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Native REST client for the reply path: securetoken refresh and
 * POST /api/notifications/reply.
 */
object ChatReplyNetworking {
  /**
   * refresh_token -> ID token via securetoken. Persists a rotated refresh
   * token if the server returns one.
   */
  fun exchangeIdToken(
    context: Context,
    creds: WidgetSnapshotStore.RefreshCredentials,
  ): String? {
    // The API key travels in the query string, while the token request itself is sent as a
    // form-encoded body below.
    val endpoint = URL("https://securetoken.googleapis.com/v1/token?key=${creds.apiKey}")
    val connection = endpoint.openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.connectTimeout = 20000
    connection.readTimeout = 20000
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

    try {
      // The refresh token is URL-encoded so characters such as + or & inside it cannot split or
      // corrupt the form fields.
      val body = "grant_type=refresh_token&refresh_token=${
        URLEncoder.encode(creds.refreshToken, "UTF-8")
      }"
      OutputStreamWriter(connection.outputStream).use { it.write(body) }

      // Only 200 counts here, so any other status, even another 2xx, returns null without reading
      // the error body.
      if (connection.responseCode != HttpURLConnection.HTTP_OK) {
        return null
      }

      val raw = BufferedReader(
        InputStreamReader(connection.inputStream, Charsets.UTF_8),
      ).use { it.readText() }

      val data = JSONObject(raw)
      val newRefresh = data.optString("refresh_token", "")
      // A token is saved only when it is non-empty and differs from the stored one, so an echoed
      // token causes no write; copy keeps the API key and base URL unchanged.
      if (newRefresh.isNotEmpty() && newRefresh != creds.refreshToken) {
        WidgetSnapshotStore.saveRefreshCredentials(
          context,
          creds.copy(refreshToken = newRefresh),
        )
      }

      val idToken = data.optString("id_token", "")
      // A response without id_token yields null, the same result as a network failure.
      return if (idToken.isEmpty()) null else idToken
    } catch (e: Exception) {
      return null
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Sends an outbound message into an existing thread. Returns true on any
   * 2xx response; any false result must surface as an error notification.
   */
  fun postReply(
    creds: WidgetSnapshotStore.RefreshCredentials,
    idToken: String,
    threadId: String,
    text: String,
    clientId: String,
  ): Boolean {
    // Trailing slashes are trimmed so a base URL ending in / does not produce a double slash
    // before api.
    val base = creds.baseUrl.trimEnd('/')
    val endpoint = URL("$base/api/notifications/reply")
    val connection = endpoint.openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.connectTimeout = 20000
    connection.readTimeout = 20000
    connection.setRequestProperty("Authorization", "Bearer $idToken")
    connection.setRequestProperty("Content-Type", "application/json")
    connection.setRequestProperty("Accept", "application/json")

    try {
      val body = JSONObject()
        .put("threadId", threadId)
        .put("text", text)
        .put("clientId", clientId)
      OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
      // Reading responseCode sends the request; any status from 200 to 299, for example 201 or
      // 204, counts as success and the response body is ignored.
      return connection.responseCode in 200..299
    } catch (e: Exception) {
      return false
    } finally {
      connection.disconnect()
    }
  }
}
