/*
 * Handles the Reply action of a chat notification: it reads the typed text, shows a sending state
 * in the same notification, then on a background thread exchanges the stored refresh token for an
 * ID token and posts the reply. goAsync keeps the broadcast alive until the thread calls finish,
 * which the finally block does on every path. Success cancels the notification, while missing
 * credentials, a failed exchange, a failed post or an exception redraw it as a dismissible error.
 * Each render reuses the notification id of the original push, so it replaces that notification
 * instead of adding one.
 */
package com.bridarex.app.messaging

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.bridarex.app.R
import com.bridarex.app.widgets.WidgetSnapshotStore
import com.bridarex.app.withBridaRexLocale
import java.util.UUID

/**
 * Receives "Reply" actions from chat message notifications and sends the
 * reply to the message HTTP API from native code.
 *
 * On any failure the notification flips to an error line instead of
 * disappearing, so a dropped reply is never silent.
 */
class ChatReplyReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Broadcasts with any other action are ignored, so only reply intents start network work.
    if (intent.action != ACTION_REPLY) return

    // Typed text from the system remote-input UI.
    val replyText = RemoteInput.getResultsFromIntent(intent)
      ?.getCharSequence(KEY_TEXT_REPLY)
      ?.toString()
      ?.trim()
    val threadId = intent.getStringExtra(EXTRA_THREAD_ID)
    val title = intent.getStringExtra(EXTRA_TITLE) ?: "BridaRex"
    // Without the extra, this falls back to the thread id's hash, the value the push was posted
    // with; a null thread id gives 0, but such intents return just below.
    val notificationId = intent.getIntExtra(
      EXTRA_NOTIFICATION_ID,
      threadId?.hashCode() ?: 0,
    )

    // A reply that is blank after trimming is dropped and the notification stays as it was.
    if (replyText.isNullOrEmpty() || threadId.isNullOrEmpty()) {
      return
    }

    val appContext = context.applicationContext
    val snapshot = WidgetSnapshotStore.readSnapshot(appContext)
    val localized = appContext.withBridaRexLocale(snapshot.locale)

    // Immediate feedback, then do the network work off the main thread.
    renderState(
      appContext,
      notificationId,
      title,
      localized.getString(R.string.notification_reply_preview, replyText),
      localized.getString(R.string.notification_reply_sending),
      ongoing = true,
    )

    // goAsync lets the network work outlive onReceive, which returns as soon as the thread is
    // started.
    val pendingResult = goAsync()
    Thread {
      var ok = false
      try {
        val creds = WidgetSnapshotStore.readRefreshCredentials(appContext)
        if (creds != null) {
          val idToken = ChatReplyNetworking.exchangeIdToken(appContext, creds)
          if (idToken != null) {
            ok = ChatReplyNetworking.postReply(
              creds,
              idToken,
              threadId,
              replyText,
              "reply-${UUID.randomUUID()}",
            )
          }
        }
      } catch (e: Exception) {
        ok = false
      } finally {
        if (ok) {
          // Success: clear the notification.
          NotificationManagerCompat.from(appContext).cancel(notificationId)
        } else {
          renderState(
            appContext,
            notificationId,
            title,
            localized.getString(R.string.notification_reply_failed),
            localized.getString(R.string.notification_tap_to_open),
            ongoing = false,
          )
        }
        // Runs on success, failure and exception alike, so the broadcast never stays pending.
        pendingResult.finish()
      }
    }.start()
  }

  /**
   * ongoing keeps the sending state from being swiped away, while the error state is not ongoing
   * and can be dismissed; setOnlyAlertOnce stops each redraw from alerting again.
   */
  private fun renderState(
    context: Context,
    notificationId: Int,
    title: String,
    line: String,
    subText: String,
    ongoing: Boolean,
  ) {
    // The channel is ensured first so notify works even if no push has created it yet.
    BridaRexMessagingService.ensureChannel(context)
    val builder = NotificationCompat.Builder(context, BridaRexMessagingService.CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_menu_send)
      .setContentTitle(title)
      .setContentText(line)
      .setSubText(subText)
      .setOnlyAlertOnce(true)
      .setAutoCancel(!ongoing)
      .setOngoing(ongoing)

    try {
      NotificationManagerCompat.from(context).notify(notificationId, builder.build())
    } catch (e: SecurityException) {
      // Notification permission may be missing; ignore.
    }
  }

  companion object {
    const val ACTION_REPLY = "com.bridarex.app.ACTION_CHAT_REPLY"
    const val KEY_TEXT_REPLY = "bridarex_key_text_reply"
    const val EXTRA_THREAD_ID = "bridarex_thread_id"
    const val EXTRA_TITLE = "bridarex_title"
    const val EXTRA_NOTIFICATION_ID = "bridarex_notification_id"
  }
}
