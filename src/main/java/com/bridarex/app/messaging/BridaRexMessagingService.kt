package com.bridarex.app.messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.capacitorjs.plugins.pushnotifications.MessagingService
import com.bridarex.app.R
import com.bridarex.app.widgets.WidgetSnapshotStore
import com.bridarex.app.withBridaRexLocale
import com.google.firebase.messaging.RemoteMessage

/**
 * Native FCM handling for chat pushes.
 *
 * Default path (no canReply): delegate to PushNotifications.MessagingService.
 *
 * Reply path (canReply=true with a threadId): build the notification ourselves
 * so it can carry a native "Reply" action.
 */
class BridaRexMessagingService : MessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = remoteMessage.data
    val threadId = data["threadId"]
    // The reply path is used only when the value is exactly the string "true".
    val canReply = data["canReply"] == "true"

    if (!canReply || threadId.isNullOrEmpty()) {
      // Plain push — let the stock plugin service handle it.
      super.onMessageReceived(remoteMessage)
      return
    }

    showReplyNotification(threadId, data)
  }

  private fun showReplyNotification(threadId: String, data: Map<String, String>) {
    ensureChannel(this)
    val snapshot = WidgetSnapshotStore.readSnapshot(this)
    val localized = withBridaRexLocale(snapshot.locale)

    val title = data["title"]?.takeIf { it.isNotEmpty() } ?: "BridaRex"
    val body = data["body"] ?: ""
    // Stable per-thread id: repeated messages in one chat update the same
    // notification and its reply target instead of stacking separate actions.
    val notificationId = threadId.hashCode()

    val remoteInput = RemoteInput.Builder(ChatReplyReceiver.KEY_TEXT_REPLY)
      .setLabel(localized.getString(R.string.notification_reply))
      .build()

    val replyIntent = Intent(this, ChatReplyReceiver::class.java).apply {
      action = ChatReplyReceiver.ACTION_REPLY
      putExtra(ChatReplyReceiver.EXTRA_THREAD_ID, threadId)
      putExtra(ChatReplyReceiver.EXTRA_NOTIFICATION_ID, notificationId)
      putExtra(ChatReplyReceiver.EXTRA_TITLE, title)
    }

    // FLAG_MUTABLE is needed because RemoteInput adds the typed text to this intent.
    // FLAG_UPDATE_CURRENT refreshes extras such as the title on each new message.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    // Using notificationId as the request code gives each thread its own PendingIntent instead of
    // one shared by every thread.
    val replyPending = PendingIntent.getBroadcast(this, notificationId, replyIntent, flags)

    val action = NotificationCompat.Action.Builder(
      android.R.drawable.ic_menu_send,
      localized.getString(R.string.notification_reply),
      replyPending,
    )
      .addRemoteInput(remoteInput)
      // Allow system-generated smart replies.
      .setAllowGeneratedReplies(true)
      .build()

    // Tap opens the app.
    val openIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
    val openPending = openIntent?.let {
      PendingIntent.getActivity(
        this,
        notificationId,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    val builder = NotificationCompat.Builder(this, BridaRexMessagingService.CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(body)
      .setAutoCancel(true)
      .setGroup("msg")
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .addAction(action)

    if (openPending != null) {
      builder.setContentIntent(openPending)
    }

    try {
      NotificationManagerCompat.from(this).notify(notificationId, builder.build())
    } catch (e: SecurityException) {
      // Never crash if POST_NOTIFICATIONS is missing on Android 13+.
    }
  }

  companion object {
    const val CHANNEL_ID = "bridarex_messages"

    /**
     * Creates the localized chat message channel (Android 8+).
     */
    fun ensureChannel(context: Context) {
      // Channels do not exist before Android 8.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val snapshot = WidgetSnapshotStore.readSnapshot(context)
      val localized = context.withBridaRexLocale(snapshot.locale)

      val channel = NotificationChannel(
        CHANNEL_ID,
        localized.getString(R.string.notification_channel_messages),
        NotificationManager.IMPORTANCE_DEFAULT,
      ).apply {
        description = localized.getString(R.string.notification_channel_messages_description)
      }
      // Calling this again for an existing id updates its name and description, so the labels
      // follow the current locale. The importance the user chose is kept.
      manager.createNotificationChannel(channel)
    }
  }
}
